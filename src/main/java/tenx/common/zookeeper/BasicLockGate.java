package tenx.common.zookeeper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;

/**
 * The <code>BasicLockGate</code> implements synchronized access to data across a
 * network. This is basic recipe for a lock gate from zookeeper's
 * recipe. This lock gate is greedy/non-fair
 * 
 * To use a lock:
 * 
 * 
 * <code>
        BasicLockGate lss = new BasicLockGate("/book", "new_york_library", true);
        
        lss.lock();
        
        ...
        
        lss.unlock();
        
    </code>
 * 
 * Here new_york_library is the name of the application using the gate rooted at
 * /book.
 * 
 * 
 */

public class BasicLockGate extends BaseGate implements ILockGate
{
	/**
	 * This is the reentrancy count. The lock node is deleted only when it drops to zero.
	 */
	private AtomicInteger _lockctr = new AtomicInteger(0);

	private boolean _createIfNotExists = false;

	private String _lockRootPath = "";

	private String _lockPath;

	/**
	 * This constructor uses the application name so that you can use the same zookeeper ensemble 
	 * for multiple applications without having to start multiple zookeeper ensembles.
	 * 
	 * 
	 * @param gateRootPath - the path of the gate
	 * @param appName - the name of the application
	 * @param createIfNotExists - create the gate if it doesn't exist
	 * @throws Exception
	 */
	public BasicLockGate(String gateRootPath, String appName,
			boolean createIfNotExists) throws Exception 
	{
		super(gateRootPath, appName);

		_createIfNotExists = createIfNotExists;

		initialize();
	}

	/**
	 * Use this ctr if you have an instance of NZookeeper ready to be used.
	 * 
	 * @param zk - a started instance of NZookeeper
	 * @param gateRootPath - the path of the gate
	 * @param appName - the name of the application
	 * @param createIfNotExists - create the gate if it doesn't exist
	 * @throws Exception
	 */
	public BasicLockGate(NZookeeper zk, String gateRootPath, String appName,
			boolean createIfNotExists) throws Exception {
		super(zk, gateRootPath, appName);

		_createIfNotExists = createIfNotExists;

		initialize();
	}

	private void initialize() throws Exception {
		if (_createIfNotExists) {
			createPersistentNode(_rootPath, true);
		}

		_lockRootPath = getQualifiedNodePath(_rootPath + "/" + "locks");
	}

	@Override
	public void lock() throws Exception {
		lock(null);
	}
	
	@Override
	public void lock(final IGateCallback callback) throws Exception {

		String my_name = "lock";

		throwIfSessionHasExpired();

		final Object notificationlock = new Object();

		// Reentrant path: a holder only increments the counter and creates no second lock node.
		if (!_isGated) 
		{

			try {

				createPersistentNode(_lockRootPath, false);

				String baseLockPath = getQualifiedNodePath(_lockRootPath + "/"
						+ "lock");

				_lockPath = _zk.createEphemeralSequentialNode(baseLockPath,
						null);

				_t.debug(my_name, "Lock node created: " + _lockPath);
				
				
				// Callback failures are logged and swallowed, so lock acquisition continues.
				if (callback != null)
				{
					try 
					{
						callback.onLockNodeCreation(_lockPath);
					} catch (Exception e) {
						
						_t.warn(my_name, "Caught exception...");
						_t.warn(my_name, e);
					}
				}
				

				Stat statBeforeSetWatch = new Stat();

				// The monitor is held from the children read through wait(). The watcher's
				// notifyAll blocks until wait() releases the monitor, so a change cannot be missed
				// between the check and the wait.
				synchronized (notificationlock)
				{

					while (true)
					{

						throwIfSessionHasExpired();

						// ZooKeeper watches fire once, so a new watcher is registered on every
						// pass.
						List<String> lockNodes = _zk.getChildren(
								_lockRootPath, new Watcher() {

									public void process(WatchedEvent event) {

										synchronized (notificationlock) {

											String my_name = "root.children.watcher.callback";

											_t.debug(my_name,
													"---- Something changed @ root.children ----");
											_t.debug(my_name, "event.getPath() ='"
													+ event.getPath() + "'");
											

											_t.debug(my_name,"event.getState() = " + event.getState().toString());
											_t.debug(my_name,"event.getType() = " + event.getType().toString());

											_t.debug(my_name,"---- Telling all waiting threads to attempt acquiring the lock ----");

											notificationlock.notifyAll();

										}
									}
								}, statBeforeSetWatch);

						_t.debug(my_name, "Before setting watcher :");
						_t.debug(my_name, "Children version : "
								+ statBeforeSetWatch.getCversion());
						_t.debug(my_name, "No of lock nodes : "
								+ lockNodes.size());
						_t.debug(my_name,
								"Lock Nodes : "
										+ StringUtils.join(lockNodes, ","));

						Stat statAfterSetWatch = new Stat();
						
						// This second read sets no watch. It only supplies a cversion, which
						// increases on every child create or delete, for comparison below.
						List<String> lockNodesAfterWatch = _zk.getChildren(_lockRootPath ,false, statAfterSetWatch);
						
						_t.debug(my_name, "After setting watcher :");
						_t.debug(my_name, "Children version : "
								+ statAfterSetWatch.getCversion());
						_t.debug(my_name, "No of lock nodes : "
								+ lockNodesAfterWatch.size());
						_t.debug(my_name,
								"Lock Nodes : "
										+ StringUtils.join(lockNodes, ","));

						_t.debug(my_name, _lockRootPath + " has "
								+ lockNodes.size() + " children.");

						// Our own node was just created, so an empty list means it is gone.
						// _isGated is reset before failing.
						if (lockNodes.size() == 0) { // should never happen
							_isGated = false;

							throw new IllegalStateException(
									"No children found under the zk root node. Try calling lock() again...");
						}

						Collections.sort(lockNodes,
								NZookeeper.ZK_SEQUENTIAL_NODE_COMPARATOR);

						// _lockPath is a full path and children are bare names. The lowest
						// sequence number holds the lock.
						if (_lockPath.endsWith(lockNodes.get(0))) {
							// We have the Lock:

							_isGated = true;

							int lc = _lockctr.incrementAndGet();
							_t.info(my_name, "SUCCESS! I have the LOCK! _lockctr="
									+ lc + ", lockNode=" + lockNodes.get(0));

							break;

						}

						_t.debug(my_name,
								"Still don't have the lock. Will continue WAITING...");
						_t.debug(my_name, "Lowest numbered node is: "
								+ lockNodes.get(0));

						// Wait only if the children did not change between the two reads:
						int cvBefore = statBeforeSetWatch.getCversion();
						int cvAfter = statAfterSetWatch.getCversion();

						// If cversion moved between the two reads, the list is stale, so the loop
						// re-reads instead of waiting.
						if (cvBefore == cvAfter) {
							notificationlock.wait();
						}

					}
				}
			} catch (Exception e) {
				_isGated = false;
				_t.error(my_name, e);
				// The lock node of a failed wait leaves the queue, so it does not block later
				// waiters while this session lives.
				try {
					if (_lockPath != null && _zk.exists(_lockPath)) {
						_zk.delete(_lockPath);
					}
				} catch (Exception ex) {
					_t.warn(my_name, ex);
				}
				throw e;
			}
		} else {
			int lc = _lockctr.incrementAndGet();
			_t.info(my_name, "I have the lock already and am reusing lock! _lockctr="
					+ lc);
		}

	}

	@Override
	public void unlock() throws KeeperException {
		String my_name = "Unlock";

		throwIfSessionHasExpired();

		throwIfNotGated();

		int lc = _lockctr.decrementAndGet();

		_t.info(my_name, "Unlock called! Decremented _lockctr to " + lc);

		// The check is <= 0 rather than == 0. Reaching here requires _isGated, which
		// throwIfNotGated enforces.
		if (lc <= 0) {
			try {
				_zk.delete(_lockPath);
				_isGated = false;
				_t.info(my_name, "SUCCESS! I have UNLOCKED lockPath=" + _lockPath);
			} catch (KeeperException e) {
				_t.warn(my_name, e);
				
				// Rethrown, so the caller knows the lock node is still there. _isGated stays true
				// with the counter already decremented, and a later unlock() tries the delete again.
				throw e;

			} catch (Exception e) {
				_t.warn(my_name, e);
			}
		}

	}

	@Override
	List<String> getChildren() throws Exception
	{
		String my_name = "getQualifiedChildren";

		try {
			return super.getChildren(true);

		} catch (Exception e) {
			_t.error(my_name, "");
			throw e;
		}

	}

	List<String> getAllChildren() throws Exception
	{

		return super.getChildren();
	}

}
