/*
 * Tests the client wrapper against the in-process server: session state driven by hand-fed events,
 * argument checks, node creation with sequential naming, reads, writes and tree walks, watches,
 * all-or-none transactions, retries across a server restart, and the ordering of sequential names.
 */
package tenx.common.zookeeper;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.data.Stat;
import org.junit.Test;

public class NZookeeperTest extends ZkTestBase
{
	@Test
	public void connectsAndTracksTheSession() throws Exception
	{
		NZookeeper zk = connect();
		assertTrue(zk.exists("/"));
		assertFalse(zk.hasSessionExpired());
		
		// Events go to process directly; a Disconnected followed by SyncConnected leaves the
		// client usable.
		zk.process(new WatchedEvent(EventType.None, KeeperState.Disconnected, null));
		zk.process(new WatchedEvent(EventType.None, KeeperState.SyncConnected, null));
		assertTrue(zk.exists("/"));
		
		zk.process(new WatchedEvent(EventType.None, KeeperState.Expired, null));
		assertTrue(zk.hasSessionExpired());
		// Once Expired is seen, a later SyncConnected does not bring the client back, and calls
		// throw IllegalStateException.
		zk.process(new WatchedEvent(EventType.None, KeeperState.SyncConnected, null));
		assertTrue("SESSION_EXPIRED is final", zk.hasSessionExpired());
		assertThrows(IllegalStateException.class, () -> zk.exists("/"));
		zk.close();
	}
	
	@Test
	public void refusesBadArgumentsAndUseBeforeConnect()
	{
		assertThrows(IllegalArgumentException.class, () -> new NZookeeper("", 1000, APP));
		assertThrows(IllegalArgumentException.class, () -> new NZookeeper(HOSTS, 1000, ""));
		assertThrows(IllegalArgumentException.class, () -> new NZookeeper(HOSTS, -1, APP));
		// A client that was built but never connected refuses calls with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> new NZookeeper(HOSTS, 1000, APP).exists("/"));
	}
	
	@Test
	public void createsNodes() throws Exception
	{
		NZookeeper zk = connect();
		assertEquals("/create", zk.createPersistentNode("/create", null));
		// The server's KeeperException reaches the caller unwrapped, with its NODEEXISTS code.
		KeeperException e = assertThrows(KeeperException.class, () -> zk.createPersistentNode("/create", null));
		assertEquals(KeeperException.Code.NODEEXISTS, e.code());
		// Sequential names are the base, an underscore, 13 characters from a-z and 2-7, an
		// underscore and the ten-digit counter.
		assertTrue(zk.createPersistentSequentialNode("/create/p", null).matches("/create/p_[a-z2-7]{13}_\\d{10}"));
		assertTrue(zk.createEphemeralSequentialNode("/create/e", null).matches("/create/e_[a-z2-7]{13}_\\d{10}"));
		
		NZookeeper other = connect();
		other.createEphemeralNode("/create/gone", null);
		assertTrue(zk.exists("/create/gone"));
		other.close();
		// The check runs straight after close, so the node must be gone by the time close returns.
		assertFalse("an ephemeral node goes with its session", zk.exists("/create/gone"));
		zk.close();
	}
	
	@Test
	public void readsWritesAndWalksTheTree() throws Exception
	{
		NZookeeper zk = connect();
		// Writing to a node that does not exist yet throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> zk.write("/tree", "x".getBytes()));
		zk.createPersistentNode("/tree", null);
		zk.createPersistentNode("/tree/a", null);
		zk.createPersistentNode("/tree/a/b", null);
		zk.createPersistentNode("/tree/c", null);
		zk.write("/tree/a", "data".getBytes());
		assertEquals("data", new String(zk.read("/tree/a")));
		
		assertTrue(zk.exists("/tree/a/b"));
		assertEquals(2, zk.getChildren("/tree").size());
		Stat stat = new Stat();
		assertEquals(1, zk.getChildren("/tree/a", false, stat).size());
		assertEquals(1, stat.getNumChildren());
		assertEquals(List.of("b"), zk.getChildren("/tree/a", (Watcher) null, null));
		
		List<String> tree = zk.getTree("/tree");
		assertEquals("/tree", tree.get(0));
		assertTrue(tree.indexOf("/tree/a") < tree.indexOf("/tree/a/b"));
		// The walk lists /tree first and each parent before its children: /tree, /tree/a,
		// /tree/a/b and /tree/c make four; a missing root gives an empty list.
		assertEquals(4, tree.size());
		assertTrue(zk.getTree("/missing").isEmpty());
		
		zk.delete("/tree/c");
		assertFalse(zk.exists("/tree/c"));
		// remove takes /tree together with /tree/a/b beneath it, where delete took a single node.
		zk.remove("/tree");
		assertFalse(zk.exists("/tree"));
		zk.close();
	}
	
	@Test
	public void watchesFireOnChanges() throws Exception
	{
		NZookeeper zk = connect();
		zk.createPersistentNode("/watch", null);
		CountDownLatch data = new CountDownLatch(1);
		CountDownLatch added = new CountDownLatch(1);
		CountDownLatch removed = new CountDownLatch(1);
		zk.watchNode("/watch", event -> data.countDown());
		zk.watchChildren("/watch", event -> added.countDown());
		zk.write("/watch", "x".getBytes());
		zk.createPersistentNode("/watch/child", null);
		assertTrue(data.await(10, TimeUnit.SECONDS));
		assertTrue(added.await(10, TimeUnit.SECONDS));
		
		// A new watcher is set for the removal, so its own latch records that event.
		zk.watchChildren("/watch", event -> removed.countDown());
		zk.delete("/watch/child");
		assertTrue(removed.await(10, TimeUnit.SECONDS));
		zk.close();
	}
	
	@Test
	public void transactionsApplyAllOrNone() throws Exception
	{
		NZookeeper zk = connect();
		zk.createPersistentNode("/tx", null);
		zk.createPersistentNode("/tx/old", null);
		ZkTransaction t = zk.getNewTransactionInstance();
		t.create("/tx/a", null, CreateMode.PERSISTENT);
		t.create("/tx/s", null, CreateMode.PERSISTENT_SEQUENTIAL);
		t.write("/tx", "x".getBytes(), -1);
		t.delete("/tx/old", -1);
		zk.commit(t);
		assertTrue(zk.exists("/tx/a"));
		assertFalse(zk.exists("/tx/old"));
		assertEquals("x", new String(zk.read("/tx")));
		assertTrue(zk.getChildren("/tx").contains("a"));
		assertTrue(zk.getChildren("/tx").stream().anyMatch(c -> c.matches("s_[a-z2-7]{13}_\\d{10}")));
		
		ZkTransaction failing = zk.getNewTransactionInstance();
		failing.create("/tx/b", null, CreateMode.PERSISTENT);
		failing.delete("/tx/missing", -1);
		// Deleting a missing node fails the whole commit, so /tx/b, created earlier in the same
		// transaction, is absent afterwards.
		assertThrows(KeeperException.class, () -> zk.commit(failing));
		assertFalse(zk.exists("/tx/b"));
		zk.close();
	}
	
	@Test
	public void retriesAfterConnectionLossUntilTheSessionExpires() throws Exception
	{
		Set<Long> before = sessions();
		NZookeeper zk = connect();
		assertTrue(zk.exists("/"));
		// With the server stopped the create keeps retrying; the server restarts on the same data
		// dir two seconds later and the ten-second session survives, so the create completes.
		stop();
		CompletableFuture<String> create = async(() -> zk.createPersistentNode("/retry", null));
		Thread.sleep(2000);
		start();
		assertEquals("/retry", create.get(30, TimeUnit.SECONDS));
		assertTrue(zk.exists("/retry"));
		
		// Expiring the session at the server is final: the client reports it and refuses further
		// calls.
		expireSessionsSince(before);
		await(() -> zk.hasSessionExpired());
		assertThrows(IllegalStateException.class, () -> zk.exists("/retry"));
	}
	
	@Test
	public void aReconnectProcessedBeforeTheRetryWaitsIsKept() throws Exception
	{
		CountDownLatch inHandler = new CountDownLatch(1);
		CountDownLatch reconnected = new CountDownLatch(2);
		Logger logger = Logger.getLogger(APP + ".NZookeeper");
		// Blocks the thread that logs the first "Trying to reconnect" record until the watcher has
		// seen two SyncConnected events, the first connect and the one after the restart, so the
		// reconnect is processed before the retry goes on to wait.
		Handler pause = new Handler()
		{
			public void publish(LogRecord record)
			{
				if (record.getMessage().contains("Trying to reconnect") && inHandler.getCount() > 0)
				{
					inHandler.countDown();
					try
					{
						reconnected.await(30, TimeUnit.SECONDS);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
			public void flush()
			{
			}
			public void close()
			{
			}
		};
		// FINE lets records of that level and above reach the handler, since Tracer drops records
		// the logger would not keep; the logger name matches how Tracer builds it, app.NZookeeper.
		logger.setLevel(Level.FINE);
		logger.addHandler(pause);
		try
		{
			NZookeeper zk = new NZookeeper(HOSTS, 10000, APP, event ->
			{
				if (event.getState() == KeeperState.SyncConnected)
					reconnected.countDown();
			}).connect();
			assertTrue(zk.exists("/"));
			stop();
			CompletableFuture<Boolean> exists = async(() -> zk.exists("/"));
			assertTrue(inHandler.await(30, TimeUnit.SECONDS));
			start();
			// The exists call must still finish, showing a reconnect seen before the retry starts
			// waiting is not lost.
			assertTrue(exists.get(60, TimeUnit.SECONDS));
			assertFalse(zk.hasSessionExpired());
			zk.close();
		}
		finally
		{
			logger.removeHandler(pause);
			logger.setLevel(null);
		}
	}
	
	@Test
	public void ordersSequentialNames()
	{
		List<String> names = Arrays.asList("n_bbb_0000000010", null, "n_aaa_0000000002", "");
		names.sort(NZookeeper.ZK_SEQUENTIAL_NODE_COMPARATOR);
		assertTrue(names.get(0) == null || names.get(0).isEmpty());
		assertTrue(names.get(1) == null || names.get(1).isEmpty());
		assertEquals(Arrays.asList("n_aaa_0000000002", "n_bbb_0000000010"), names.subList(2, 4));
		// Plain string order would put my_n_ccc first; the comparator orders by the counter, 3
		// after 2, even when the base holds underscores.
		assertTrue("a base name may hold \"_\"", NZookeeper.ZK_SEQUENTIAL_NODE_COMPARATOR.compare("my_n_ccc_0000000003", "n_aaa_0000000002") > 0);
		// The standard name ends at the trailing underscore, leaving the ten-digit counter for the
		// server to add.
		assertTrue(new NZookeeper(HOSTS, 1000, APP).getStdSequentialNodeName("/a/node").matches("/a/node_[a-z2-7]{13}_"));
	}
}
