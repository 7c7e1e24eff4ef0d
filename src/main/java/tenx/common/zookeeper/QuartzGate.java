/*
 * Decides whether a scheduled job may run now, using a BasicLockGate at
 * /tenx/<groupId>/<jobId>/quartz that stores the last time a run was allowed. canRun takes the
 * lock and compares that time with the job's queue tolerance period. When it allows a run it
 * records the current time, and it always releases the lock afterward; dispose closes the gate.
 */
package tenx.common.zookeeper;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;

import tenx.common.json.JobJson;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

public class QuartzGate
{	
	private final String _appName;
	private static final String _className = QuartzGate.class.getSimpleName();	
	private BasicLockGate _quartzGate;
	private JobJson _job;
	private Tracer _t;
	
	public QuartzGate(JobJson job, String appName) throws Exception
	{
		final String my_name = "QuartzGate";
		
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !!");
		_appName = appName;
		
		Snippets.ThrowIfNull(job, "job cannot be null or empty !!");
		_job = job;
		
		String quartzPath = new StringBuilder().append("/tenx/")
												.append(_job.getGroupId()).append("/")
												.append(_job.getJobId()).append("/")
												.append("quartz").toString();
	
		_quartzGate = new BasicLockGate(quartzPath, _appName, true);
		
		_t = new Tracer(_appName, _className);
		
		_t.debug(my_name, "Initialization done...");
	}
	
	/**
	 * Suppose the last allowed run was three minutes ago and the tolerance is two minutes. Three
	 * minutes is longer than two, so this returns true and stores now. One minute ago would return
	 * false and leave the stored time alone. A two-minute period is passed as the default to
	 * getQueueTolerancePeriod.
	 */
	public boolean canRun() throws Exception
	{
		final String my_name = "canRun";
		boolean canRun = false;
		
		try
		{
			_quartzGate.lock();
			
			DateTime quartzJobFiredTime = _quartzGate.readDateTime();
			
			if (quartzJobFiredTime == null)
			{
				_quartzGate.writeDateTime(DateTime.now());
				canRun = true;
			}
			else
			{
				Period actualPeriod = new Period(quartzJobFiredTime, DateTime.now());
				Period queue_tp = _job.getQueueTolerancePeriod(new Period().plusMinutes(2));
				
				// Both periods are turned into durations counted from now, so the comparison is
				// between lengths of time.
				Duration actualDuration = actualPeriod.toDurationFrom(DateTime.now());
				Duration queueDuration = queue_tp.toDurationFrom(DateTime.now());
				
				if (actualDuration.isLongerThan(queueDuration))
				{
					_quartzGate.writeDateTime(DateTime.now());
					canRun = true;
				}
				else canRun = false;
			}
		}
		catch (Exception e)
		{
			_t.error(my_name, e);
			throw e;
		}
		finally
		{
			// Unlocks in finally so an exception does not leave the gate held, and only when
			// isGated reports that it is held.
			if (_quartzGate != null && _quartzGate.isGated())
				_quartzGate.unlock();
		}
		
		return canRun;
	}
	
	/**
	 * Nulls the field after closing, so a second dispose does nothing.
	 */
	public void dispose() throws InterruptedException
	{
		if (_quartzGate != null)
		{
			_quartzGate.close();
			_quartzGate = null;
		}
	}
}
