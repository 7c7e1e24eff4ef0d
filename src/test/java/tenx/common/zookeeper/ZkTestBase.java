package tenx.common.zookeeper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.apache.zookeeper.server.ServerCnxn;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.BeforeClass;

/**
 * Runs one real ZooKeeper server in-process on the port that src/test/resources/app.properties
 * names, shared by all test classes of the run.
 */
public abstract class ZkTestBase
{
	static final int PORT = 21818;
	static final String HOSTS = "127.0.0.1:" + PORT;
	static final String APP = "test";
	private static File _dataDir;
	private static ZooKeeperServer _server;
	private static ServerCnxnFactory _factory;
	
	@BeforeClass
	public static synchronized void startServer() throws Exception
	{
		if (_server == null)
		{
			_dataDir = Files.createTempDirectory("zk").toFile();
			start();
		}
	}
	
	/**
	 * Starts the server on the same port and data dir, so sessions survive a stop().
	 */
	static void start() throws Exception
	{
		_server = new ZooKeeperServer(_dataDir, _dataDir, 2000);
		_factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", PORT), 100);
		_factory.startup(_server);
	}
	
	static void stop()
	{
		_factory.shutdown();
		_server.shutdown();
	}
	
	static NZookeeper connect() throws Exception
	{
		return new NZookeeper(HOSTS, 10000, APP).connect();
	}
	
	static Set<Long> sessions()
	{
		Set<Long> ids = new HashSet<Long>();
		for (ServerCnxn c : _factory.getConnections())
			ids.add(c.getSessionId());
		return ids;
	}
	
	/**
	 * Expires, at the server, every session opened since the given ones.
	 */
	static void expireSessionsSince(Set<Long> before)
	{
		for (long id : sessions())
			if (!before.contains(id))
				_server.expire(id);
	}
	
	static void await(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(100);
	}
	
	/**
	 * Runs the call on another thread; a checked exception comes back wrapped.
	 */
	static <T> CompletableFuture<T> async(Callable<T> call)
	{
		return CompletableFuture.supplyAsync(() ->
		{
			try
			{
				return call.call();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}
}
