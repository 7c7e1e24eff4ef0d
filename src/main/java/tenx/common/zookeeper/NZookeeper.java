/*
 * Wraps a ZooKeeper client with node create, read, write, delete, subtree removal, watches and
 * transactions. It tracks the connection in a state machine that process() feeds from session
 * events. connect() must be called first, and every operation then checks that the session has not
 * expired. A failing operation passes its exception to handle(). On a connection loss, handle()
 * waits for reconnection and returns, and the operation retries itself; anything else propagates.
 * A counter shared by all operations caps these retries and is reset after each successful retry.
 */
package tenx.common.zookeeper;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Base32;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Transaction;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.common.utils.stm.StateTransitionMachine;

/**
 * Passes itself as the watcher in connect(), so the client's session events, and any watch set
 * with a true flag as in write(), arrive at process().
 */
public class NZookeeper implements Watcher
{
	/**
	 * Every node created here gets this list, and ZooDefs.Ids.OPEN_ACL_UNSAFE grants all
	 * permissions to anyone. It is public and non-final, so reassigning it affects all later
	 * creates of every instance.
	 */
	public static ArrayList<ACL> ACL = ZooDefs.Ids.OPEN_ACL_UNSAFE;
	private static final String className = NZookeeper.class.getSimpleName();
	/**
	 * handle() throws once the shared count goes past this, so the eleventh connection loss
	 * without a successful retry in between ends the operation.
	 */
	private static final int MAX_DISCONNECT_EVENT_HANDLING_COUNT = 10;	
	/**
	 * Shared by all operations and threads of this instance. Each connection loss handled
	 * increments it, and every retry that succeeds sets it back to 0.
	 */
	private AtomicInteger _disconnectEventHandlingCount = new AtomicInteger(0);	
	private String _connString;
	private int _sessionTimeout;
	/**
	 * Multiplies the session timeout to give the total wait in waitForReconnection; only
	 * setNumberOfReconnectAttempts changes it, and only upward.
	 */
	private int _reconnectAttempts = 2;
	private ZooKeeper _zk;
	/**
	 * Guards the state machine between process(), which runs on the client's event thread, and the
	 * check at the start of waitForReconnection.
	 */
	protected final Object _lock = new Object();
	private Tracer _t;
	private String _appName;
	private Watcher _watcher;
	
	public static final int[][] ZOOKEEPER_STATE_TRANSITIONS = new int[][] {{1, 1, 1, 0}, 
																	   	   {1, 1, 1, 1},
																	   	   {1, 1, 1, 1},
																	       {0, 0, 0, 0}};
	
	/**
	 * Holds the state that process() sets and that handle(), waitForReconnection and the throwIf
	 * checks read.
	 */
	private StateTransitionMachine<ZkConnection> _stateMachine;
	
	public NZookeeper(String connectString, int sessionTimeout, String appName)
	{
		this(connectString, sessionTimeout, appName, null);
	}
	
	/**
	 * The watcher, if not null, is handed each event that process() receives, after its own
	 * handling.
	 */
	public NZookeeper(String connectString, int sessionTimeout, String appName, Watcher watcher)
	{
		_watcher = watcher;
		
		Snippets.ThrowIfNullOrEmptyString(connectString, "connectString cannot be null or mepty!");
		_connString = connectString;
		
		Snippets.ThrowIfLessThan(0, sessionTimeout);		
		_sessionTimeout = sessionTimeout;
		
		_stateMachine = new StateTransitionMachine<ZkConnection>(ZOOKEEPER_STATE_TRANSITIONS, new ZkConnectionState());
		
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or mepty!");
		_appName = appName;	
				
		// The tracer records the id of the constructing thread, not of later callers.
		_t = new Tracer(_appName, className, String.valueOf(Thread.currentThread().getId()));
	}
	
	/**
	 * Only ever raises the count: with the default of 2, a call with 1 leaves 2 and a call with 5
	 * sets 5. Returns this so calls can be chained.
	 */
	public NZookeeper setNumberOfReconnectAttempts(int attempts)
	{
		if (_reconnectAttempts < attempts)
			_reconnectAttempts = attempts;
		
		return this;
	}
	
	/**
	 * The client constructor returns before the session is established; the CONNECTED state
	 * arrives later through process().
	 */
	public NZookeeper connect() throws IOException
	{
		final String my_name = "connect";
		
		try
		{
			_zk = new ZooKeeper(_connString, _sessionTimeout, this);
		}
		catch (IOException e)
		{
			_t.error(my_name, e);
			throw e;
		}
		
		return this;
	}
	
	
	/**
	 * Polls every 500 ms until the state leaves DISCONNECTED or the budget of session timeout
	 * times reconnect attempts runs out. For a 3000 ms timeout and 2 attempts that is at most 12
	 * sleeps, or 6000 ms. It returns in either case and leaves the caller to read the state.
	 */
	private void waitForReconnection()
	{
		final String my_name = "reConnect";
		
		int wait = 0;
		
		// Forced first, while the client is not connected, so the loop waits for a new SyncConnected
		// or Expired event rather than a stale CONNECTED state. Checked under _lock, so a reconnect
		// that process() already handled is kept: no further event would follow it.
		synchronized (_lock)
		{
			if (!_zk.getState().isConnected())
				_stateMachine.transitionTo(ZkConnection.DISCONNECTED);
		}
		
		while (wait < _sessionTimeout * _reconnectAttempts && 
				_stateMachine.currentState().equals(ZkConnection.DISCONNECTED))
		{
			try
			{
				// The 500 ms is counted before sleeping, so an interrupted sleep still uses up its
				// share of the budget and the loop goes on.
				wait += 500;
				Thread.sleep(500);
			}
			catch (InterruptedException ex)
			{
				_t.warn(my_name, ex);
			}
		}
	}
	
	/**
	 * Returns normally only for a connection loss after which the state is back to CONNECTED; the
	 * caller then retries its operation. Every other outcome throws. NODEEXISTS is logged and
	 * rethrown, and other keeper codes and non-keeper exceptions are rethrown unchanged.
	 */
	private void handle(Exception e) throws Exception
	{
		final String my_name = "handle"; 		
		
		try
		{			
			if (e instanceof KeeperException)
			{
				KeeperException ee = (KeeperException)e;
				KeeperException.Code code = ee.code();	
				
				switch (code)
				{
					case CONNECTIONLOSS :
					{
						// The count goes up before the check, so with a limit of 10 the eleventh
						// consecutive loss throws without waiting.
						_disconnectEventHandlingCount.incrementAndGet();
								
						if (_disconnectEventHandlingCount.get() > MAX_DISCONNECT_EVENT_HANDLING_COUNT)
							throw new IllegalStateException("After " + MAX_DISCONNECT_EVENT_HANDLING_COUNT + " attempts to " +
															" reconnect to zookeeper servers," +
															"terminating the connection!!!"); 
						_t.debug(my_name, "Trying to reconnect to the zk server....");
						
						waitForReconnection();
						
						// Check again if the session was reconnected to the zookeeper server
						if (_stateMachine.currentState().equals(ZkConnection.DISCONNECTED))
						{
							// Still DISCONNECTED after the full wait. Marking the session expired
							// makes every later operation fail in throwIfSessionExpired.
							_stateMachine.transitionTo(ZkConnection.SESSION_EXPIRED);
							throw new IllegalStateException("Failed to reconnect to the zookeeper server...");
						}
												
						if (_stateMachine.currentState().equals(ZkConnection.SESSION_EXPIRED))
							throw new IllegalStateException("Zookeeper session expired !");
						
						return;
					}
					case NODEEXISTS : 
					{
						_t.warn(my_name, "NODE EXISTS :" + ee.getPath());
						break;
					}
					
					default: throw e;
				}
				
				// Reached only from NODEEXISTS, so that code is logged and still propagates.
				throw e;
			}
			else throw e;	
		}
		catch (Exception ex)
		{
			throw ex;
		}
		
	}
	
	/**
	 * Looks in the parent of path for a child whose name contains the transaction id, and returns
	 * the first match as a full path, or null. For "/a/lock" and id "abc" the parent is "/a", and
	 * a child "lock_abc_0000000007" gives "/a/lock_abc_0000000007".
	 */
	private String findCreatedSequentialNode(String path, String tId) throws Exception
	{
		String parent = path.substring(0, path.lastIndexOf("/"));
		String node = null;					
		List<String> children = getChildren(parent);
		
		for (String c : children)		
			if (c.contains(tId))
			{
				node = parent +"/"+c;	
				break;
			}							
		
		return node;			
	}
	
	/**
	 * Gives the prefix that a sequential create uses. For example, "/a/lock" becomes
	 * "/a/lock_<id>_", and the server appends its counter.
	 */
	public String getStdSequentialNodeName(String node) 
	{
		Snippets.ThrowIfNullOrEmptyString(node, "node cannot be null or mepty !");
		
		throwIfSessionExpired();
		
		// Each call draws a new id, so two calls with the same name give different prefixes.
		String tranId = generateTransactionId();
		
		return node + "_" + tranId + "_";
	}
	
	/**
	 * Called first with retrying false. The catch calls it again with true and the same tranId, so
	 * a create that reached the server before the connection dropped is found rather than made
	 * twice.
	 */
	private String createNode(String path, 
						      byte[] data, 
						      CreateMode mode, boolean retrying, String tranId) throws Exception
	{
		String nodePath = path;
		
		try
		{			
			throwIfnotConnected();
			throwIfSessionExpired();						
			
			String node = null;
			
			switch (mode)
			{
				case PERSISTENT :
				case EPHEMERAL  : 
				{
					if (retrying && exists(nodePath)) //the previous attempt may already have created this node
						return path;
					
					nodePath = _zk.create(path, data, ACL, mode);
					break;
				}				
				
				case EPHEMERAL_SEQUENTIAL :
				case PERSISTENT_SEQUENTIAL : 
				{
					// Sequential modes need the id to find their own node on a retry; the public
					// callers always pass a fresh one from generateTransactionId.
					Snippets.ThrowIfNullOrEmptyString(tranId, "tranId cannot be null or mepty!");
					if (retrying)
					{
						node = findCreatedSequentialNode(path,tranId);  
						if (!Snippets.IsStringNullOrEmpty(node))
							return node; //probably the last time creation call didn't return from server
					}
										
					// The layout is name_tranId_ followed by the server counter, for example
					// "lock_abc_0000000007". ZK_SEQUENTIAL_NODE_COMPARATOR reads the counter after
					// the last "_".
					String internalPath = path + "_" + tranId + "_";									
					// The returned path carries the server's counter, so it differs from
					// internalPath.
					nodePath = _zk.create(internalPath, data, ACL, mode);
					break;
				}
			}
		}
		catch (Exception e)
		{	
			// If handle returns, the connection is back. The retry runs with retrying true, and
			// the counter is reset only after it succeeds, so nested failures keep adding to it.
			handle(e);			
			nodePath = createNode(path, data, mode, true, tranId);
			_disconnectEventHandlingCount.set(0);	
		}
		
		return nodePath;
	}
	
	/**
	 * Returns child names only, not full paths, and sets no watch. A connection loss is retried by
	 * calling itself after handle returns.
	 */
	public List<String> getChildren(String parent) throws Exception 
	{
		final String my_name = "getChildren";
		
		List<String> children = null;		
		try
		{
			throwIfnotConnected();
			throwIfSessionExpired();						
			
			children = _zk.getChildren(parent, false);
		}		
		catch (Exception e)
		{
			_t.warn(my_name, e);
			
			handle(e);		
			
			children = getChildren(parent);
			_disconnectEventHandlingCount.set(0);		
		}
			
		return children;
	}
	
	/**
	 * Checks without setting a watch, so no event follows from this call.
	 */
	public boolean exists(String nodePath) throws Exception
	{
		final String my_name = "exists";
		boolean res = false;
		
		try
		{
			throwIfnotConnected();
			throwIfSessionExpired();						
			
			if (_zk.exists(nodePath, false) != null)
				res = true;			
			else res = false;
		}		
		catch (Exception e)
		{
			_t.warn(my_name, e);
			
			handle(e);		
			
			res = exists(nodePath);
			_disconnectEventHandlingCount.set(0);		
		}
		
		return res;
	}
	
	public String createEphemeralNode(String nodePath, byte[] data) throws Exception
	{
		try
		{
			return createNode(nodePath, data, CreateMode.EPHEMERAL, false, null);
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	public String createPersistentNode(String nodePath, byte[] data) throws Exception
	{
		return createNode(nodePath, data, CreateMode.PERSISTENT, false, null);
	}
	
	/**
	 * 8 random bytes (64 bits) Base32-encode to 13 characters plus 3 "=" pads. The pads are
	 * dropped and the result lowercased, so the id is 13 characters from a–z and 2–7, with no "_"
	 * or "/".
	 */
	private String generateTransactionId()
	{
		SecureRandom sr = new SecureRandom();
        byte[] random = new byte[8];
        sr.nextBytes(random);        
        String id = new Base32().encodeToString(random).replace("=", "");
        
        return id.toLowerCase();
	}
	
	public String createEphemeralSequentialNode(String nodePath, byte[] data) throws Exception 
	{		
		try
		{
			String tId = generateTransactionId();
			return createNode(nodePath, data, CreateMode.EPHEMERAL_SEQUENTIAL, false, tId);
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	public String createPersistentSequentialNode(String nodePath, byte[] data) throws Exception 
	{
		try
		{			
			String tId = generateTransactionId();
			return createNode(nodePath, data, CreateMode.PERSISTENT_SEQUENTIAL, false, tId);
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Overwrites only at the version just read, and that exists call sets a watch with the default
	 * watcher, so a later change to the node reaches process(). If the node changes between the
	 * two calls, setData fails with a version error, which handle rethrows.
	 */
	public void write(String nodePath, byte[] data) throws Exception 
	{
		final String my_name = "write";
		
		try
		{
			Stat stat = null;
			
			throwIfnotConnected();
			throwIfSessionExpired();
			
			Snippets.ThrowIfNullOrEmptyString(nodePath, "nodePath cannot be null or empty !");
				
			if ((stat =  _zk.exists(nodePath, true)) == null)
				throw new IllegalArgumentException("Node : " + nodePath + " does not exist !");
			
			_zk.setData(nodePath, data, stat.getVersion());
			
		}
		catch (Exception e)
		{
			_t.warn(my_name, e);
			
			handle(e);
			
			write(nodePath, data);
			
			_disconnectEventHandlingCount.set(0);			
		}
	}

	public byte[] read(String nodePath) throws Exception 
	{
		final String my_name = "read";
		byte[] rawDataBytes = null;
		
		try
		{
			throwIfnotConnected();
			throwIfSessionExpired();
			
			Snippets.ThrowIfNullOrEmptyString(nodePath, "nodePath cannot be null or empty !");				
						
			// No watcher or Stat is passed, so only the data comes back.
			rawDataBytes = _zk.getData(nodePath, null, null);
		}
		catch (Exception e)
		{
			_t.warn(my_name, e);
			
			handle(e);
			
			rawDataBytes = read(nodePath);
			
			_disconnectEventHandlingCount.set(0);			
		}
		
		return rawDataBytes;
	}
	
	/**
	 * Sets a watch on the children of parent that goes to watcher instead of process(). ZooKeeper
	 * fires it once, so the caller must set it again after each event. The returned list is
	 * dropped.
	 */
	public void watchChildren(String parent, Watcher watcher) throws Exception
	{
		final String my_name = "watchChildren";
		
		try
		{
			throwIfnotConnected();
			throwIfSessionExpired();
			
			Snippets.ThrowIfNullOrEmptyString(parent, "parent cannot be null or empty !");
			Snippets.ThrowIfNull(watcher, "watcher cannot be null !");
			
			_zk.getChildren(parent, watcher);
		}
		catch (Exception e)
		{
			_t.warn(my_name, e);
			
			handle(e);
			
			watchChildren(parent, watcher);
			
			_disconnectEventHandlingCount.set(0);			
		}	
	}
	
	/**
	 * Uses exists so the watch is set whether or not the node is there yet; it fires on the node's
	 * creation, deletion or data change.
	 */
	public void watchNode(String nodePath, Watcher watcher) throws Exception
	{
		final String my_name = "watchNode";
		
		try
		{
			throwIfnotConnected();
			throwIfSessionExpired();
			
			Snippets.ThrowIfNullOrEmptyString(nodePath, "nodePath cannot be null or empty !");
			Snippets.ThrowIfNull(watcher, "watcher cannot be null !");
			
			_zk.exists(nodePath, watcher);
		}
		catch (Exception e)
		{
			_t.warn(my_name, e);
			
			handle(e);
			
			watchNode(nodePath, watcher);
			
			_disconnectEventHandlingCount.set(0);			
		}
	}
	
	public void delete(String nodePath) throws Exception
	{
		final String my_name = "delete";
		
		try
		{
			throwIfnotConnected();
			throwIfSessionExpired();
			
			Snippets.ThrowIfNullOrEmptyString(nodePath, "nodePath cannot be null or empty !");				
						
			// Version -1 deletes the node whatever its version.
			_zk.delete(nodePath, -1);
		}
		catch (Exception e)
		{
			_t.warn(my_name, e);
			
			handle(e);
			
			// The first attempt may have deleted the node before the connection was lost, so the
			// retry deletes only a node that is still there. It calls the client directly, so a
			// second failure propagates without another reconnect.
			if (_zk.exists(nodePath, false) != null)
				_zk.delete(nodePath, -1);
			
			_disconnectEventHandlingCount.set(0);			
		}	
	}
	
	/**
	 * Deletes the node and its whole subtree in one transaction, so either all go or none. getTree
	 * lists each node before its children, and reversing puts every child before its parent: [/a,
	 * /a/b, /a/b/c, /a/d] becomes [/a/d, /a/b/c, /a/b, /a]. A missing node gives an empty list and
	 * an empty transaction.
	 */
	public void remove(String nodePath) throws Exception
	{
		try
		{
			throwIfnotConnected();
			throwIfSessionExpired();
			
			List<String> tree = getTree(nodePath);
			
			//we have to delete this tree from leaf-to-branches-to-root
			
			Collections.reverse(tree);
			
			Transaction t = _zk.transaction();
			
			for (String n : tree)
			{
				t.delete(n, -1);
			}
			
			t.commit();
		}
		catch (Exception e)
		{
			handle(e);			
			// The retry rebuilds the tree, so nodes deleted or added in the meantime are taken
			// into account.
			remove(nodePath);			
			_disconnectEventHandlingCount.set(0);
		}
	}
	
	public List<String> getTree(String nodePath) throws Exception
	{
		final String my_name = "getTree";
		
		List<String> tree = new ArrayList<String>();
		
		try
		{
			throwIfnotConnected();
			throwIfSessionExpired();
			
			Snippets.ThrowIfNullOrEmptyString(nodePath, "nodePath cannot be null or empty !");				
						
			getTreeUtility(nodePath, tree);
		}
		catch (Exception e)
		{
			_t.warn(my_name, e);
			
			handle(e);
			
			tree = getTree(nodePath);
			
			_disconnectEventHandlingCount.set(0);			
		}
		
		return tree;
	}
	
	/**
	 * Walks depth first, adding each node before its children; a path that does not exist adds
	 * nothing. exists and getChildren each retry connection losses themselves, so this method sees
	 * only the failures they rethrow.
	 */
	private void getTreeUtility(String nodePath,
								List<String> tree) throws Exception
	{
		final String my_name = "getTreeUtility";
		
		try
		{
			throwIfnotConnected();
			
			Snippets.ThrowIfNullOrEmptyString(nodePath, "nodePath cannot be null or empty !");	
			Snippets.ThrowIfNull(tree, "tree cannot be null !");		
			
			if (exists(nodePath))
			{
				tree.add(nodePath);
			
				List<String> children = getChildren(nodePath);
				
				for (String c : children)
				{					
					String n = nodePath + "/" + c;
					getTreeUtility(n, tree);
				}
			}
		}
		catch (Exception e)
		{
			_t.error(my_name, e);			
			throw e; 
		}
	}
	
	/**
	 * Moves the state to NONE only after the client closes. If the close is interrupted, the
	 * exception is logged and the state is left as it was.
	 */
	public void close()
	{
		final String my_name = "close";
		
		try
		{
			_zk.close();
			_stateMachine.transitionTo(ZkConnection.NONE);
		}
		catch (InterruptedException e)
		{
			_t.warn(my_name, e);
		}
	}
	
	/**
	 * Runs on the client's event thread. Only connection-state events change the state machine;
	 * node events are only logged, then every event goes on to the watcher given at construction.
	 * Watchers passed to watchNode and watchChildren receive their own events.
	 */
	@Override
	public void process(WatchedEvent event) 
	{
		final String my_name = "process";
		
		// Held while the state changes, so an event cannot interleave with the check-and-set in
		// waitForReconnection. The watcher below is called outside the lock.
		synchronized (_lock)
		{
			_t.debug(my_name, "Event received with event.getPath() = " + event.getPath());
    		
    		switch (event.getType())
    		{
    			case None : 
    				_t.debug(my_name, "Event received with event.getType() = None");    				
    				break;
    			
    			case NodeDeleted :
    				_t.debug(my_name, "Event received with event.getType() = NodeDeleted");
    				break;
    				
    			case NodeChildrenChanged : 
    				_t.debug(my_name, "Event received with event.getType() = NodeChildrenChanged");
    				break;
    				
    			case NodeCreated :
    				_t.debug(my_name, "Event received with event.getType() = NodeCreated");
    				break;
    				
    			case NodeDataChanged :
    				_t.debug(my_name, "Event received with event.getType() = NodeDataChanged");
    				break;
    			
    			default  :
    				_t.debug(my_name, "Event received with event.getType() = <unknown>");
    				break;
    		}
    		
    		switch (event.getState())
    		{
    			case AuthFailed :
    				_t.debug(my_name, "Event received with event.getState() = AuthFailed");
    				break;
    			
    			case Disconnected :    				
    				_t.debug(my_name, "Event received with event.getState() = Disconnected");
    				//ZK Client handles this event, to reconnect to the zookeeper servers.
    				System.out.println("Disconnected event...");
    				// Operations that hit a connection loss wait in waitForReconnection for this
    				// state to change.
    				_stateMachine.transitionTo(ZkConnection.DISCONNECTED);   				
    				
    				break;
    				
    			case Expired :
    				_t.error(my_name, "ZooKeeper session has expired!!");
    				_stateMachine.transitionTo(ZkConnection.SESSION_EXPIRED); 
    				break;
    				
    			case SyncConnected : 
    				_t.debug(my_name, "Event received with event.getState() = SyncConnected");
    				// Ends the wait in waitForReconnection, after which handle lets the operation
    				// retry.
    				_stateMachine.transitionTo(ZkConnection.CONNECTED);
    				break;
    			
    			default : 
    				_t.debug(my_name, "Event received with event.getState() = <unknown>");
    				break;
    		}
		}
		
		// Receives every event, including session events already applied to the state.
		if (_watcher != null)
			_watcher.process(event);
	}
	
	/**
	 * Null or empty names sort first. Any other name must end in a numeric part after its last "_",
	 * or this throws. The server's zero-padded counter fits in an int.
	 */
	public static Comparator<String> ZK_SEQUENTIAL_NODE_COMPARATOR =
	 						 (String node1, String node2) ->
							 {					
								// "lock_abc_0000000007" against "lock_xyz_0000000012" keeps the
								// last parts "0000000007" and "0000000012", that is 7 and 12, so
								// the first sorts before the second. The generated transaction id
								// has no "_", so it never changes which part is last.
								if (Snippets.IsStringNullOrEmpty(node1) && Snippets.IsStringNullOrEmpty(node2))
									return 0;
								else if (Snippets.IsStringNullOrEmpty(node1) && !Snippets.IsStringNullOrEmpty(node2))
									return -1;
								else if (!Snippets.IsStringNullOrEmpty(node1) && Snippets.IsStringNullOrEmpty(node2))
									return 1;
												
								String[] splits1 = node1.split("_");
								String[] splits2 = node2.split("_");
								
								int node1_seqNo = Integer.parseInt(splits1[splits1.length - 1]);
								int node2_seqNo = Integer.parseInt(splits2[splits2.length - 1]);
								
								return Integer.compare(node1_seqNo, node2_seqNo);									    													
							};
							
	/**
	 * Like the one-argument getChildren, but it can set a watch with the default watcher and fill
	 * stat with the parent's metadata.
	 */
	public List<String> getChildren(String nodePath, boolean watch, Stat stat) throws Exception
	{
		final String my_name = "getChildren";
		
		List<String> children = null;
		
		try
		{
			throwIfnotConnected();
			throwIfSessionExpired();
			
			Snippets.ThrowIfNullOrEmptyString(nodePath, "nodePath cannot be null or empty !");
			children = _zk.getChildren(nodePath, watch, stat);
		}
		catch (Exception e)
		{
			_t.warn(my_name, e);
			
			handle(e);
			
			children = getChildren(nodePath, watch, stat);
			
			_disconnectEventHandlingCount.set(0);			
		}
		
		return children;
	}
	
	public List<String> getChildren(String nodePath, final Watcher watcher, final Stat stat) throws Exception
	{
		final String my_name = "getChildren";
		
		List<String> children = null;
		
		try
		{
			throwIfnotConnected();
			throwIfSessionExpired();
			
			Snippets.ThrowIfNullOrEmptyString(nodePath, "nodePath cannot be null or empty !");
			children = _zk.getChildren(nodePath, watcher, stat);
		}		
		catch (Exception e)
		{
			_t.warn(my_name, e);
			
			handle(e);
			
			// Retries the client call once directly, so a second failure propagates without
			// another handle.
			children = _zk.getChildren(nodePath, watcher, stat);
			
			_disconnectEventHandlingCount.set(0);			
		}
		
		return children;
	}	
	
	/**
	 * Wraps a new client transaction; the client's Transaction collects operations and sends
	 * nothing until it is committed.
	 */
	public ZkTransaction getNewTransactionInstance()
	{
		throwIfnotConnected();
		throwIfSessionExpired();
		
		return new ZkTransaction(_zk.transaction());
	}
	
	/**
	 * The state becomes SESSION_EXPIRED through an Expired event in process(), or through handle()
	 * after a wait that fails.
	 */
	private void throwIfSessionExpired()
	{
		if (_stateMachine.currentState().equals(ZkConnection.SESSION_EXPIRED))
			throw new IllegalStateException("ZOOKEEPER SESSION EXPIRED !!!");
	}
	
	public boolean hasSessionExpired()
	{
		return _stateMachine.currentState().equals(ZkConnection.SESSION_EXPIRED);
	}
	
	/**
	 * After a reconnection, the retry commits the same transaction object again.
	 */
	public void commit(ZkTransaction transaction) throws Exception
	{
		final String my_name = "commit";
		
		try
		{
			throwIfnotConnected();
			throwIfSessionExpired();
			
			Snippets.ThrowIfNull(transaction, "transaction cannot be null !");			
			
			transaction.commit();
		}
		catch (Exception e)
		{
			_t.warn(my_name, e);
			
			handle(e);
			
			commit(transaction);
			
			_disconnectEventHandlingCount.set(0);			
		}
	}
	
	/**
	 * Checks only that connect() has been called, not whether the session is currently connected.
	 */
	private void throwIfnotConnected() 
	{
		if (_zk == null)
			throw new IllegalStateException("Zookeeper is not connected ! Please use connect() method to connect...");
	}
}
