package tenx.common.zookeeper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

/**
 * Wraps one root gate and reuses its ZooKeeper connection for every path. Per-path locks live in
 * two maps: path to Lock, and key to path.
 */
public class GeneralLockGate
{
	private static final String	className	= "GeneralLockGate";
	private final String _appName;
	private Tracer _t;
	private BasicLockGate _lockGate;
	private HashMap<String,Lock> _nodeAndlock;
	private HashMap<UUID,String> _keyAndNode;
		
	public GeneralLockGate(String appName) throws Exception
	{
		Snippets.ThrowIfNullOrEmptyString(appName,"appName cannot be null or empty!");
		this._appName = appName;
		// The root gate is created at "/" with create-if-missing true. Every later per-path gate
		// shares this gate's _zk.
		this._lockGate = new BasicLockGate("/",this._appName,true);
		this._nodeAndlock = new HashMap<String,Lock>();
		this._keyAndNode = new HashMap<UUID,String>();		
		this._t = new Tracer(this._appName,className);
	}
	private class Lock
	{
		BasicLockGate _gate;
		String _nodePath;
		UUID _key;
		public Lock(String nodePath,BasicLockGate gate) throws Exception
		{
			this._nodePath = nodePath;
			// The key is made once per Lock, so one path keeps the same key for the life of this
			// object.
			this._key = UUID.randomUUID();
			this._gate = getLockGate(_nodePath,false);
		}
		/**
		 * Synchronized on this Lock, so threads that share one path take turns, while other paths
		 * and the maps are not held up.
		 */
		synchronized void lock() throws Exception
		{
			this._gate.lock();
		}
		synchronized String unlock(UUID key) throws KeeperException
		{
			if(key.equals(this._key))
			{
				this._gate.unlock();
				return this._nodePath;				
			}
			else
			{
				throw new IllegalArgumentException("Uable to unlock : Invlaid key");
			}
		}
		void dispose()
		{
			String my_name = "dispose";
			try
			{
				_t.debug(my_name,"Disposing the lcok on the node : " + _nodePath);
			}
			catch(Exception e)
			{
				_t.warn(my_name,e);
			}
		}
	}

	public UUID lock(String nodePath) throws Exception 
	{
		Snippets.ThrowIfNullOrEmptyString(nodePath,"nodePath cannot be null or empty!");
		throwIfZkSessionExpired();
		
		Lock lck;
		// Only the maps are used under this object's monitor. The wait for the lock runs outside
		// it, so unlock() and the other paths go on meanwhile.
		synchronized(this)
		{
			// A path already seen reuses its Lock. Relocking returns the key issued the first time.
			lck = this._nodeAndlock.get(nodePath);
			if(lck == null)
			{
				lck = new Lock(nodePath,this._lockGate);
				this._nodeAndlock.put(nodePath,lck);
			}
		}
		// The key is recorded only once the lock is taken. If lock() throws, the key stays
		// invalid and the next call tries this Lock again.
		lck.lock();
		synchronized(this)
		{
			this._keyAndNode.put(lck._key, nodePath);
		}
		return lck._key;
	}	
	/**
	 * Entries are never removed here. After unlock, the key still maps to its path, and a later
	 * lock() on that path returns the same key.
	 */
	public synchronized String unlock(UUID key) throws KeeperException
	{
		// The session check runs before the null check. On an expired session, a null key gets
		// IllegalStateException rather than the null error.
		throwIfZkSessionExpired();
		Snippets.ThrowIfNull(key,"key cannot be null!");
		if(this._keyAndNode.containsKey(key))
		{
			Lock lck =this._nodeAndlock.get(_keyAndNode.get(key));
			return lck.unlock(key);
		}
		else
		{
			throw new IllegalArgumentException("Uable to unlock : Invlaid key");
		}		
	}
	public List<String> getChildren(String nodePath) throws Exception 
	{
		String my_name = "getAllChildren";
		try
		{	
			 throwIfZkSessionExpired();
			 BasicLockGate gate = getLockGate(nodePath,false);
			 return gate.getChildren();
		}	
		catch(Exception  e)
		{
			_t.error(my_name,"");
			throw e;
		}
	}	
	/** 
	 * Sets a watch on a node. Once set, you'll get an event for children being added/deleted.
	 * @param nodePath
	 * @param watcher
	 * @throws Exception
	 */
	public void watchChildren(String nodePath,Watcher watcher) throws Exception 
	{
		String my_name = "watchChildren";
		try
		{	
			throwIfZkSessionExpired();
			BasicLockGate gate = getLockGate(nodePath,false);
			gate.watchChildren(watcher);
		}	
		catch(InterruptedException e)
		{
			_t.error(my_name,e);
			throw e;
		}
	}	
	/** 
	 * Sets a watch on node's data. Once set, you'll get an event for data on this node getting updated.
	 * @param nodePath
	 * @param watcher
	 * @throws Exception
	 */
	public void watchNode(String nodePath,Watcher watcher) throws Exception 
	{
		String my_name = "watchNode";
		try
		{	
			throwIfZkSessionExpired();
			BasicLockGate gate = getLockGate(nodePath,false);
			gate.watch(watcher);
		}	
		catch(InterruptedException e)
		{
			_t.error(my_name,e);
			throw e;
		}
	}	
	/** 
	 * Reads data for a node for which you have the lock.
	 * @param nodePath
	 * @param key
	 * @throws Exception
	 */
	public synchronized String read(String nodePath,UUID key) throws Exception
	{
		String my_name = "read";
		try
		{
			throwIfZkSessionExpired();
			// The key must be one that lock() issued for exactly this nodePath. A key for another
			// path fails even if that lock is held.
			if(!this._keyAndNode.containsKey(key) || !this._keyAndNode.get(key).equals(nodePath))
			{
				throw new IllegalStateException("Wrong key passed or you dont have the lock on this node..");
			}
			Lock lck =this._nodeAndlock.get(nodePath);
			return lck._gate.readString();
		}
		catch(KeeperException | InterruptedException e)
		{
			_t.error(my_name, e);
			throw e;
		}
	}
	/** 
	 * Reads data from a node, Doesn't matter if you have a lock or not..
	 * @param nodePath
	 * @throws Exception
	 */
	public String readEphemeralNode (String nodePath) throws Exception
	{
		String my_name = "unsafeRead";
		try
		{
			throwIfZkSessionExpired();

			// Reads through the shared connection with no per-path gate and no key check.
			byte[] bytes = this._lockGate._zk.read(nodePath);
			if(bytes == null)
			{
				return null ;
			}
			// Decoded with the platform default charset.
			return new String(bytes);
		}
		catch(KeeperException | InterruptedException e)
		{
			_t.error(my_name, e);
			throw e;
		}
	}
	/**
	 * Checks whether this node exists or not.
	 * @param nodePath
	 * @return
	 * @throws Exception
	 */
	public boolean exists(String nodePath) throws Exception
	{
		// The session check comes first, so an expired session wins over a null or empty path.
		throwIfZkSessionExpired();
		Snippets.ThrowIfNullOrEmptyString(nodePath,"nodePath cannot be null or empty !");	
		return  this._lockGate._zk.exists(nodePath);
	}
	/**
	 * Writes data on a ndoe of whcih you have the lock.
	 * @param nodePath
	 * @param data
	 * @param key
	 * @throws Exception
	 */
	public synchronized void write(String nodePath,String data,UUID key) throws Exception 
	{
		String my_name = "write";
		try
		{	
			throwIfZkSessionExpired();
			// Same rule as read: the key must map to this exact nodePath.
			if(!this._keyAndNode.containsKey(key) || !this._keyAndNode.get(key).equals(nodePath))
			{
				throw new IllegalStateException("Wrong key passed or you dont have the lock on this node..");
			}
			Lock lck =this._nodeAndlock.get(nodePath);
			lck._gate.writeString(data);
		}	
		catch(Exception e)
		{
			_t.error(my_name,e);
			throw e;
		}
	}
	/**
	 * Creates a persistent node without data.
	 * @param nodePath
	 * @param createIfParentNotExists
	 * @throws Exception
	 */
	public void createPersistentNode(String nodePath,boolean createIfParentNotExists) throws Exception 
	{
		String my_name = "createPersistentNode";
		try 
		{	
			createPersistentNode(nodePath,null,createIfParentNotExists);
		}	
		catch(Exception e)
		{
			_t.error(my_name,e);
			throw e;
		}
	}
	/**
	 *  Creates a persistent node with the given data.
	 * @param nodePath
	 * @param data
	 * @param createIfParentNotExists
	 * @throws Exception
	 */
	public void createPersistentNode(String nodePath,String data,boolean createIfParentNotExists) throws Exception
	{
		String my_name = "createPersistentNode";
		try 
		{	
			throwIfZkSessionExpired();
			this._lockGate.createPersistentNode(nodePath,data,createIfParentNotExists);
		}	
		catch(Exception e)
		{
			_t.error(my_name,e);
			throw e;
		}
	}	
	/**
	 * Creates the node if it doesn't exist.
	 * @param nodePath
	 * @param data
	 * @throws Exception
	 */
	public void createPersistentNodeIfNotExist(String nodePath,String data) throws Exception
	{
		String my_name = "createPersistentNodeIfNotExist";
		try
		{
			Snippets.ThrowIfNullOrEmptyString(nodePath,"nodePath cannot be null or empty !");
			// Existence is checked directly. The session check happens inside
			// createPersistentNode, and only when the node is missing.
			if(! this._lockGate._zk.exists(nodePath))
			{
				createPersistentNode(nodePath,data,true);
			}
		}
		catch(Exception e)
		{
			_t.error(my_name, e);
			throw e;
		}		
	}
	/**
	 * Creates a persistent sequential node.
	 * @param nodePath
	 * @param data
	 * @throws Exception
	 */
	public String createPersistentSequentialNode(String nodePath,String data) throws Exception 
	{
		String my_name = "createPersistentNode";
		try 
		{
			throwIfZkSessionExpired();
			return this._lockGate.createPersistentSequentialNode(nodePath, data);
		}	
		catch(Exception e)
		{
			_t.error(my_name,e);
			throw e;
		}
	}
	/**
	 * Creates a ephemeral sequential node.
	 * @param nodePath
	 * @param data
	 * @throws Exception
	 */
	public String createEphemeralSequentialNode(String nodePath,String data) throws Exception 
	{
		String my_name = "createPersistentNode";
		try 
		{
			throwIfZkSessionExpired();
			return this._lockGate.createEphemeralSequentialNode(nodePath, data);
			
		}	
		catch(Exception e)
		{
			_t.error(my_name,e);
			throw e;
		}
	}
	/**
	 * Returns the fully qualified node path.
	 * @param nodePath
	 * @return
	 */
	public String getQualifiedNodePath(String nodePath)
	{
		throwIfZkSessionExpired();
		return this._lockGate.getQualifiedNodePath(nodePath);
	}
	/**
	 * Deletes children of a node, does not delete itself.
	 * @param nodePath
	 * @throws Exception
	 */
	public void deleteChildren(String nodePath) throws Exception 
	{
		String my_name = "deleteChildren";
		try 
		{
			throwIfZkSessionExpired();
			List<String> children = this.getChildren(nodePath);

			for (String c : children)
			{
				// Children are names relative to nodePath. For example, "a" with child "b" gives
				// "a/b". Only direct children are deleted.
				String node = nodePath+"/"+c;												
				this._lockGate._zk.delete(node);
			}
		}	
		catch(Exception e)
		{
			_t.error(my_name,e);
			throw e;
		}
	}
	/**
	 * Creates an ephemral  node.
	 * @param nodePath
	 * @param data
	 * @throws Exception
	 */
	public void createEphemeralNode (String nodePath,String data) throws Exception 
	{
		String my_name = "createPersistentNode";
		try 
		{
			throwIfZkSessionExpired();
			this._lockGate.createEphemeralNode(nodePath,  data);
		}	
		catch(Exception e)
		{
			_t.error(my_name,e);
			throw e;
		}
	}
	/**
	 * Deletes the node. A node that doesn't exist is ignored.
	 * @param nodePath
	 * @throws Exception
	 */
	public void remove(String nodePath) throws Exception 
	{
		String my_name = "remove";
		
		try
		{
			throwIfZkSessionExpired();
			this._lockGate._zk.remove(nodePath);
		}
		catch(KeeperException e)
		{			
			_t.error(my_name,e);
			// A missing node is logged and then ignored. Every other KeeperException is rethrown.
			if(e.code() != KeeperException.Code.NONODE)
			{
				throw e;
			}
		}
		catch(Exception e)
		{
			_t.error(my_name,e);
			throw e;
		}
		
	}	
	/**
	 * Returns a new instance of LockGate on a node path.
	 * @param nodePath
	 * @param createIfNotExists
	 * @return
	 * @throws Exception
	 */
	private BasicLockGate getLockGate(String nodePath,boolean createIfNotExists) throws Exception
	{
		Snippets.ThrowIfNullOrEmptyString(nodePath,"nodePath cannot be null or empty!");
		// A new gate is built on every call, never cached. It shares the root connection. In this
		// class it is always called with createIfNotExists false.
		return new BasicLockGate(this._lockGate._zk,nodePath,this._appName,createIfNotExists);
	}
	public synchronized void close()
	{
		String my_name = "close";
		try
		{
			// The root gate is closed before the locks are disposed. Any exception is only logged,
			// so close() never throws.
			this._lockGate.close();
			for(Map.Entry<String,Lock> item : this._nodeAndlock.entrySet() )
			{
				item.getValue().dispose();
			}
		}
		catch(Exception e)
		{
			_t.error(my_name,e);
		}
	}
	/**
	 *  Gets all the nodes under a specific  node as the root.
	 * @param nodePath
	 * @return
	 */
	public List<String> getTree(String nodePath) throws Exception
	{
		String my_name = "getTree";
		try
		{
			throwIfZkSessionExpired();
			return this._lockGate._zk.getTree(nodePath);
		}
		catch(Exception e )
		{
			_t.error(my_name,e);
			throw e;
		}
	}
	/**
	 * The exception is unchecked, so methods without a throws clause, such as
	 * getQualifiedNodePath, can call this.
	 */
	private void throwIfZkSessionExpired()
	{
		if(this._lockGate._zk.hasSessionExpired())
		{
			throw new IllegalStateException("ZOOKEEPER SESSION EXPIRED !!!");			
		}		
	}
	public boolean isConnected()
	{
		// Reports only session expiry, not a live link.
		return (!this._lockGate._zk.hasSessionExpired());
	}
	public ZkTransaction getTransaction()
	{
		return this._lockGate._zk.getNewTransactionInstance();
	}
	public void commit(ZkTransaction t) throws Exception
	{
		String my_name = "commit";
		try
		{
			// Unlike most operations here, commit does no session-expiry check first.
			this._lockGate._zk.commit(t);
		}
		catch(Exception e)
		{
			_t.error(my_name,e);
			throw e;
		}
	}
	
}
