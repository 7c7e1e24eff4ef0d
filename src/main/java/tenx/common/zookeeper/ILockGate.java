/*
 * Lock and unlock operations; one lock overload also takes an IGateCallback, which receives the
 * lock node's path.
 */
package tenx.common.zookeeper;

import org.apache.zookeeper.KeeperException;

public interface ILockGate
{
	public void lock() throws KeeperException,InterruptedException,Exception;
	public void lock(IGateCallback lockNodeCallback) throws KeeperException,InterruptedException,Exception;
	public void unlock() throws KeeperException;
}
