/*
 * Wraps a ZooKeeper connection around one root node and gives subclasses typed reads and writes of
 * that node's data, creation of persistent, ephemeral and sequential nodes, child listing and
 * watches. Construction normalizes the root path, builds a tracer and either uses a supplied
 * NZookeeper or opens one from AppConfig with this gate as its watcher. Reads and writes hold the
 * shared lock and need both an unexpired session and a true _isGated. When process receives an
 * Expired event it clears both conditions, and from then on those calls throw
 * IllegalStateException.
 */
package tenx.common.zookeeper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.joda.time.DateTime;

import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.utils.logs.Tracer;

public abstract class BaseGate implements Watcher, AutoCloseable
{
	/************************* Variables ******************************************/
	protected final Object lock = new Object();
	/**
	 * Cleared when the session expires, so a gate has to be acquired again before data access
	 * works. Volatile, so isGated() sees a change made on the event thread.
	 */
	protected volatile boolean _isGated = false;
	/**
	 * Normalized by getQualifiedNodePath and required to start with '/'. Every read, write, watch
	 * and child listing targets this node.
	 */
	protected String _rootPath;
	protected NZookeeper _zk;
	protected Tracer _t;
	protected String _appName;
	/**
	 * Id of the thread that constructed the gate, used only as the tracer's task id.
	 */
	private String _taskId;
	/**
	 * Set by process on an Expired event and never reset in this class. After that, the sequential
	 * and ephemeral creates, reads, writes, watches and child listings all throw.
	 */
	private boolean _hasSessionExpired;
	
	/************************* Constructors & Initializers *********************************/
	public BaseGate(String rootNodePath,String appName) throws Exception
	{
		// A null connection makes initialize open its own connection from config.
		initialize(null,rootNodePath,appName);
	}
	
	public BaseGate(NZookeeper zk,String rootNodePath,String appName) throws Exception
	{
		Snippets.ThrowIfNull(zk, "zk cannot be null or empty!");
		initialize(zk,rootNodePath,appName);
	}
	
	private void initialize(NZookeeper zk,String rootNodePath,String appName) throws Exception
	{
		String my_name = "Initialize";
	
		synchronized(lock)
		{
			Snippets.ThrowIfNullOrEmptyString(rootNodePath,"rootNodePath cannot be null or empty!!");
			_rootPath = getQualifiedNodePath(rootNodePath);

			_taskId = String.valueOf(Thread.currentThread().getId());
			
			Snippets.ThrowIfNullOrEmptyString(appName,"appName cannot be null or empty!!");
			_appName = appName;
			
			// Runs after normalization, so '/App//x/' passes as '/app/x' while 'app/x' fails; '//'
			// normalizes to the empty string and also fails.
			throwIfNotValidPath();
					
			_t = new Tracer(_appName,"BaseGate",_taskId);
			
			if (Snippets.IsNull(zk))
			{
				// Registering this gate as the watcher lets process observe an Expired session on
				// the connection it opened.
				_zk = getZooKeeper(this,_appName);
			}
			else
			{
				_zk = zk;
			}
			
			_t.info(my_name, "Using ZK root path = " + _rootPath);
			_t.debug(my_name,"Initialization done.");

		}
	}
	/************************* Protected Methods **********************************/
	String getQualifiedNodePath(String nodePath)
	{
		// Lower-cases the path. Unless it is the bare root, it then strips trailing slashes and
		// replaces each '//' pair with one slash, e.g. '/App//Locks/' becomes '/app/locks'. A run
		// of three slashes only shrinks to two.
		Snippets.ThrowIfNull(nodePath, "nodePath cannot be null!");
		String qualifiedPath = nodePath.toLowerCase();
		
		//Unless the path is the root "/", strip trailing slashes and collapse double slashes...
		if (!qualifiedPath.equals("/"))
		{
			qualifiedPath = StringUtils.stripEnd(qualifiedPath, "/");	
			qualifiedPath = qualifiedPath.replace("//","/");
		}
		return qualifiedPath;
	}
	
	protected void throwIfNotValidPath()
	{
		if (!_rootPath.startsWith("/"))
		{
			throw new IllegalArgumentException("Invalid Zookeeper node path - Should start with a '/' !!!");
		}
	}
	
	protected void throwIfNotGated() throws IllegalStateException
	{
		if (!_isGated)
		{
			throw new IllegalStateException("You need to acquire the lock before you can call this method!");
		}
	}
	
	protected void throwIfSessionHasExpired() throws IllegalStateException
	{
		if (_hasSessionExpired)
		{
			throw new IllegalStateException("ZooKeeper session has expired!!");
		}
	}
	/************************* All other Methods **********************************/
	public String createPersistentNode(String path,boolean createParentIfNotExists) throws Exception
	{
		return createPersistentNode(path,null,createParentIfNotExists);
	}
	
	String createPersistentNode(String path,String data,boolean createParentIfNotExists) throws Exception 
	{
		String my_name = "createPersistentNode";
		
		synchronized(lock)
		{
			Snippets.ThrowIfNullOrEmptyString(path, "path cannot be null or empty!");
						
			String nodePath = null;
			// Only lower-cased here. Unlike the other create methods, the path is not passed
			// through getQualifiedNodePath, so trailing or doubled slashes reach ZooKeeper as
			// given.
			path = path.toLowerCase();
			
			StringBuilder pathBuilder = new StringBuilder();
			// StringUtils.split drops empty tokens, so '/a/b/c' gives [a, b, c] and the loop
			// builds parentPath '/a/b'. A single-segment path leaves parentPath empty, and the
			// parent check below is skipped.
			String[] pathSegments = StringUtils.split(path,"/");
			String parentPath = "";
			
			for (int i = 0; i < pathSegments.length - 1; i++)
			{
				pathBuilder.append("/").append(pathSegments[i]);
				parentPath = pathBuilder.toString();
			}
			
			if (createParentIfNotExists)
			{
				pathBuilder = new StringBuilder();
				// Creates each missing ancestor from the top down. If another client creates one
				// between exists and create, the resulting NODEEXISTS is logged and ignored.
				for (int i = 0; i < pathSegments.length - 1; i++)
				{
					pathBuilder.append("/").append(pathSegments[i]);
					
					String currentPath = pathBuilder.toString();

					try
					{
						if(!_zk.exists(currentPath))
						{
							nodePath = _zk.createPersistentNode(currentPath,null);
							_t.info(my_name,"Created zk node: " + currentPath);	
						}	
					}
					catch(KeeperException e)
					{
						if(e.code() != KeeperException.Code.NODEEXISTS)
						{
							throw e;
						}
						else
						{
							_t.info(my_name, 	"Node " + currentPath + "already exists!");
						}
					}
				}
			}
			
			try
			{
				// Without createParentIfNotExists, a missing parent fails here. The generic
				// handler below catches this IllegalStateException, logs it and rethrows it.
				if (!Snippets.IsStringNullOrEmpty(parentPath) && !_zk.exists(parentPath))
				{
					throw new IllegalStateException("Parent node does not exist...Failed to create child node :" + path);
				}
				
				// getBytes uses the platform default charset, and so does new String in the
				// readers, so writer and reader must share the same default.
				byte[] dataBytes = data == null ? null : data.getBytes();
				nodePath = _zk.createPersistentNode(path,dataBytes);
				_t.info(my_name,"Created zk child node: " + path);	
			}
			catch(KeeperException e)
			{
				// An existing target node is only logged, so the method returns normally; nodePath
				// is then null unless an ancestor was created above.
				if(e.code() != KeeperException.Code.NODEEXISTS)
				{
					throw e;
				}
				else
				{
					_t.info(my_name, "Node " + path + "already exists!");
				}
			}
			catch (Exception e)
			{
				_t.error(my_name, e);
				throw e;
			}
				
			
			return nodePath;
		}
	}

	String createPersistentSequentialNode(String nodePath,String data) throws Exception
	{
		String my_name = "createPersistentSequentialNode";
		
		// Unlike createPersistentNode, these creators check for an expired session but take no
		// lock.
		throwIfSessionHasExpired();
		String node = null;
		byte[] dataBytes = data == null ? null : data.getBytes();
		nodePath = getQualifiedNodePath(nodePath);
		
		try
		{
			node = _zk.createPersistentSequentialNode(nodePath,dataBytes);
		}
		catch(KeeperException | InterruptedException e)
		{
			_t.error(my_name,e);
			throw e;
		}
		
		return node;
	}
	
	String createEphemeralSequentialNode(String nodePath,String data) throws Exception
	{
		String my_name = "createSequentialEphemeralNode";

		throwIfSessionHasExpired();
		String node = null;
		nodePath = getQualifiedNodePath(nodePath);
		byte[] dataBytes = data == null ? null : data.getBytes();

		try
		{
			node = _zk.createEphemeralSequentialNode(nodePath,dataBytes);
		}
		catch(KeeperException | InterruptedException e)
		{
			_t.error(my_name,e);
			throw e;
		}
		
		return node;	
	}
	
	String createEphemeralNode(String nodePath,String data) throws Exception
	{
		String my_name = "createEphemeralNode";

		throwIfSessionHasExpired();
		String node = null;
		nodePath = getQualifiedNodePath(nodePath);
		byte[] dataBytes = data == null ? null : data.getBytes();
		
		try
		{
			node = _zk.createEphemeralNode(nodePath,dataBytes);
		}
		catch(KeeperException | InterruptedException e)
		{
			_t.error(my_name,e);
			throw e;
		}
		
		return node;
	}

	List<String> getChildren() throws Exception
	{
		String my_name = "getAllChildren";
		try
		{
			// Keeps every child, including the coordination nodes.
			return getChildren(false);
		}
		catch(Exception e)
		{
			_t.error(my_name,"");
			throw e;
		}
	}
	
	List<String> getChildren(boolean removeCoordinationNodes) throws Exception
	{
		String my_name = "getAllChildren";
		
		try
		{
			throwIfSessionHasExpired();
			List<String> children = _zk.getChildren(_rootPath);
			
			if(removeCoordinationNodes)
			{
				// List.remove(Object) drops only the first entry with each name and does nothing
				// when the name is absent.
				children.remove("locks");
				children.remove("bound");
			}
			
			return children;
		}
		catch(Exception e)
		{
			_t.error(my_name,"");
			throw e;
		}
	}

	void watchChildren(Watcher watcher) throws Exception
	{
		String my_name = "watchChildren";
		
		try
		{
			throwIfSessionHasExpired();
			Snippets.ThrowIfNull(watcher,"watcher cannot be null!");
			_zk.watchChildren(_rootPath,watcher);
		}
		catch (InterruptedException e) 
		{
			_t.error(my_name, e);
			throw e;
		}
	}
	
	void watch(Watcher watcher) throws Exception
	{
		String my_name = "watchNode";
		
		try
		{
			throwIfSessionHasExpired();
			Snippets.ThrowIfNull(watcher,"watcher cannot be null!");
			_zk.watchNode(_rootPath,watcher);
		}
		catch (InterruptedException e) 
		{
			_t.error(my_name, e);
			throw e;
		}
	}
	
	void writeBytes(byte[] data) throws Exception
	{
		String my_name = "writeBytes";
		
		synchronized(lock)
		{
			throwIfSessionHasExpired();
			// The expiry check runs first, so after a session expires the caller sees that cause
			// rather than the gate message.
			throwIfNotGated();
			Snippets.ThrowIfNull(data,"Please pass in a valid, non-null data object!");
			try
			{
				_zk.write(_rootPath, data);
			}
			catch(Exception e)
			{
				_t.error(my_name,e);
				throw e;
			}
		}
	}
	
	void writeLong(long data) throws Exception
	{
		String my_name = "writeLong";
		
		// ByteBuffer is big-endian by default, so writeLong(1) stores 00 00 00 00 00 00 00 01, and
		// readLong decodes it back to 1.
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
		buffer.putLong(data);
				
		writeBytes(buffer.array());
		_t.info(my_name,"Wrote long-data @ " + _rootPath + " - data=" + data );
	}
	
	void writeInt(int data) throws Exception
	{
		String my_name = "writeInt";

		ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
		buffer.putInt(data);
				
		writeBytes(buffer.array());
		_t.info(my_name,"Wrote integer-data @ " + _rootPath + " - data=" + data );
	}
	
	protected void writeString(String data) throws Exception
	{
		String my_name = "writeString";
		
		Snippets.ThrowIfNull(data,"data cannot be null!");
		
		writeBytes(data.getBytes());
		_t.info(my_name, "Wrote string-data @ " + _rootPath + " - data=" + data);
	}
	
	void writeDateTime(DateTime data) throws Exception
	{
		String my_name = "writeString";
		
		Snippets.ThrowIfNull(data,"data cannot be null!");
		
		// readDateTime parses with this same pattern, so changing one pattern without the other
		// makes stored values unreadable.
		String d = DateTimeUtilities.GetStringFromDate(data,"yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ");		
		writeBytes(d.getBytes());
		_t.info(my_name, "Wrote string-data @ " + _rootPath + " - data=" + data);
	}
	
	DateTime readDateTime() throws Exception
	{
		String my_name = "readDateTime";

		synchronized(lock)
		{
			byte[] rawDataBytes = readBytes();
			// A node with no data yields null instead of a parse attempt.
			if (Snippets.IsNull(rawDataBytes))
			{
				return null;
			}

		    String rawData = new String(rawDataBytes);
		    DateTime date = DateTimeUtilities.GetDateFromString(rawData, new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"});
		    _t.debug(my_name, "READ: DateTime from " + _rootPath + ":" + rawData);
		    return date;
			
		}
	}
	
	byte[] readBytes() throws Exception
	{
		String my_name = "readBytes";
		
		byte[] rawDataBytes = null;

		synchronized(lock)
		{
			throwIfSessionHasExpired();
			throwIfNotGated();
			
			try
			{
				rawDataBytes = _zk.read(_rootPath);
			}
			catch(Exception e)
			{
				_t.error(my_name,e);
				throw e;
			}
		}
			
		return rawDataBytes;
	}
	
	protected String readString() throws Exception
	{
		String my_name = "readString";

		synchronized(lock)
		{	
			byte[] rawDataBytes = readBytes();
			if (Snippets.IsNull(rawDataBytes))
			{
				return null;
			}
			
		    String rawData = new String(rawDataBytes);
		    _t.debug(my_name, "READ: String from " + _rootPath + ":" + rawData);
		    return rawData;
		}
	}
	
	long readLong(long defaultVal) throws Exception
	{
		String my_name = "readLong";
		
		synchronized(lock)
		{
			byte[] rawDataBytes = readBytes();
			// Only null data falls back to defaultVal; a zero-length array reaches getLong and
			// throws BufferUnderflowException.
			if (Snippets.IsNull(rawDataBytes))
			{
				return defaultVal;
			}
						
			// Decodes the first eight bytes big-endian and ignores any extra bytes. Data shorter
			// than eight bytes throws BufferUnderflowException.
			long rawData = ByteBuffer.wrap(rawDataBytes).getLong();
			_t.debug(my_name, "READ: Long from " + _rootPath + ":" + rawData);
			
			return rawData;
		}
	}
	
	int readInt(int defaultVal) throws Exception
	{
		String my_name = "readInt";
		
		synchronized(lock)
		{
			byte[] rawDataBytes = readBytes();
			if (Snippets.IsNull(rawDataBytes))
			{
				return defaultVal;
			}
						
			// Reads only the first four bytes, so a value stored by writeLong(1) reads back here
			// as 0, its high half.
			int rawData = ByteBuffer.wrap(rawDataBytes).getInt();
			_t.debug(my_name, "READ: Integer from " + _rootPath + ":" + rawData);
			
			return rawData;
		}
	}
	
	public boolean isGated()
	{
		return _isGated;
	}

	public void process(WatchedEvent event) 
	{
		String my_name = "process(WatchedEvent)";
		
		synchronized(lock)
		{
			_t.debug(my_name, "Event received with event.getPath() = " + event.getPath());
			// The event type is only logged; no node event changes state.
			switch(event.getType())
			{
	        case None:
	          _t.debug(my_name,"Event received with event.getType() = None");
	          break;
	        case NodeDeleted:
	          _t.debug(my_name, "Event received with event.getType() = NodeDeleted");
	          break;
	        case NodeChildrenChanged:
	          _t.debug(my_name, "Event received with event.getType() = NodeChildrenChanged");
	          break;
	        case NodeCreated:
	            _t.debug(my_name, "Event received with event.getType() = NodeCreated");
	          break;
	        case NodeDataChanged:
	            _t.debug(my_name, "Event received with event.getType() = NodeDataChanged");
	          break;
	        default:
	        	_t.debug(my_name, "Event received with event.getType() = <unknown>");
	          break;
			}				

			// The connection state is the only part of an event that can change fields, and only
			// in the Expired case.
			switch(event.getState())
			{
			case AuthFailed:
				 _t.debug(my_name, "Event received with event.getState() = AuthFailed");
	          break;
			case Disconnected:
		          _t.debug(my_name, "Event received with event.getState() = Disconnected");
		          break;
			case Expired:
					_t.error(my_name, "ZooKeeper session has expired!!");
			          // Both flags are changed under the lock, so a read or write already holding
			          // it finishes before the gate is dropped.
			          _hasSessionExpired = true;
			          _isGated = false;
			          break;
			case SyncConnected:
		          _t.debug(my_name, "Event received with event.getState() = SyncConnected");
		          break;
			default:
		          _t.debug(my_name, "Event received with event.getState() = <unknown>");
		          break;
			}
		}
	}

	@Override
	public void close() throws InterruptedException 
	{
		// After this _zk is null, so any later call on this gate fails with a
		// NullPointerException.
		_zk.close();
		_zk = null;
	}
	
	/************************* Static Methods **********************************/
	public static NZookeeper getZooKeeper(Watcher watcher,String appName) throws IOException, ConfigurationException
	{
		Snippets.ThrowIfNullOrEmptyString(appName,"appName cannot be null or empty!");
		
		// Joins the configured hosts into the comma-separated connect string, e.g. [h1:2181,
		// h2:2181] becomes 'h1:2181,h2:2181'.
		List<String> zkHostArray = AppConfig.getList("common.zk.hosts");
		if (!zkHostArray.isEmpty())
		{
			String zkHosts = StringUtils.join(zkHostArray,",");
			
			// A zero or negative timeout is rejected before any connection is attempted.
			int sessionTimeoutMilliseconds = AppConfig.getInt("common.lks.zk.sessionTimeout.milliseconds");
			if (sessionTimeoutMilliseconds <= 0)
			{
				throw new IllegalArgumentException("common.lks.zk.sessionTimeout.milliseconds needs to be greater than 0!");
			}
			
			NZookeeper zk = new NZookeeper(zkHosts,sessionTimeoutMilliseconds,appName,watcher);
			// Sets three reconnect attempts before connecting, so the returned connection is
			// already connected.
			zk.setNumberOfReconnectAttempts(3).connect();
			return zk;
		}
		else
		{
			throw new IllegalArgumentException("common.zk.hosts has not be set in the config file!");
		}
	}
}
