/*
 * Callback that ILockGate.lock(IGateCallback) accepts; it receives a lock node path.
 */
package tenx.common.zookeeper;

public interface IGateCallback
{
	public void onLockNodeCreation(String lockNodePath) throws Exception;

}
