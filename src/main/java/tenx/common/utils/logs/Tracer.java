/*
 * Prefixes each message with app, class and task, then the method, and hands it to a
 * java.util.logging logger named app.class at the level the calling method picks; an exception
 * goes along as the record's thrown value.
 */
package tenx.common.utils.logs;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes trace lines through java.util.logging, each naming the app, class, task and method.
 */
public class Tracer
{
	private final Logger _logger;
	private final String _prefix;
	
	public Tracer(String appName, String className)
	{
		// A task id of "-" fills the slot when no task is given.
		this(appName, className, "-");
	}
	
	public Tracer(String appName, String className, String taskId)
	{
		_logger = Logger.getLogger(appName + "." + className);
		_prefix = "[" + appName + "][" + className + "][" + taskId + "]";
	}
	
	private void log(Level level, String method, String message, Exception e)
	{
		// Checks the level first, so the prefixed string is only built when the record will be
		// kept.
		if (_logger.isLoggable(level))
			_logger.log(level, _prefix + "[" + method + "] " + message, e);
	}
	
	public void debug(String method, String message)
	{
		log(Level.FINE, method, message, null);
	}
	
	public void info(String method, String message)
	{
		log(Level.INFO, method, message, null);
	}
	
	public void warn(String method, String message)
	{
		log(Level.WARNING, method, message, null);
	}
	
	public void warn(String method, Exception e)
	{
		log(Level.WARNING, method, String.valueOf(e), e);
	}
	
	public void error(String method, String message)
	{
		log(Level.SEVERE, method, message, null);
	}
	
	public void error(String method, Exception e)
	{
		log(Level.SEVERE, method, String.valueOf(e), e);
	}
}
