/*
 * Stores a single long offset behind a BasicLockGate, built with true like the gate in QuartzGate.
 * The lock and write overrides only log an exception through the inherited tracer and rethrow it.
 * read passes -1 as the default to readLong, and dispose just calls close.
 */
package tenx.common.zookeeper;

import org.apache.zookeeper.KeeperException;

public class OffsetGate extends BasicLockGate
{
	public OffsetGate(String zkRootPath, String appName) throws Exception
	{
		super(zkRootPath, appName, true);
	}
	
	public long read() throws Exception
	{
		long defaultOffset = -1;
		return super.readLong(defaultOffset);
	}
	
	public void write(long offset) throws Exception
	{
		final String my_name = "write";
		
		try
		{
			super.writeLong(offset);
		}
		catch (Exception e)
		{
			_t.error(my_name, e);
			throw e;
		}
	}
	
	@Override
	public void lock(IGateCallback callback) throws Exception
	{
		final String my_name = "lock";
		
		try
		{
			super.lock(callback);
		}
		catch (Exception e)
		{
			_t.error(my_name, e);
			throw e;
		}
	}
	
	@Override
	public void lock() throws Exception
	{
		final String my_name = "lock";
		
		try
		{
			super.lock();
		}
		catch (Exception e)
		{
			_t.error(my_name, e);
			throw e;
		}
	}
	
	@Override
	public void unlock() throws KeeperException 
	{
		super.unlock();
	}
		
	public void dispose() throws InterruptedException
	{
		close();
	}	
}
