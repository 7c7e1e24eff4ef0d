package tenx.common.utils.config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * The application's settings, read once from app.properties: the working directory first, then
 * the class path. A comma-separated value gives several list entries.
 */
public final class AppConfig
{
	private static final String FILE_NAME = "app.properties";
	private static PropertiesConfiguration _config;
	
	private AppConfig()
	{
	}
	
	private static synchronized PropertiesConfiguration config() throws ConfigurationException
	{
		if (_config == null)
			_config = new PropertiesConfiguration(FILE_NAME);
		
		return _config;
	}
	
	public static List<String> getList(String key) throws ConfigurationException
	{
		List<String> values = new ArrayList<String>();
		
		for (Object o : config().getList(key))
		{
			String value = String.valueOf(o).trim();
			if (!value.isEmpty())
				values.add(value);
		}
		
		return values;
	}
	
	public static int getInt(String key) throws ConfigurationException
	{
		return config().getInt(key);
	}
}
