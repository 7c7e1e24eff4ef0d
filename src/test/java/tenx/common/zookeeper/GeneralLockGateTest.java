/*
 * Exercises the keyed lock gate, where lock returns a UUID that read, write and unlock must
 * present. Keys are per path and counted, a wait on one path does not block other calls, paths are
 * lowercased and normalised, and the node helpers, watches and transactions reach the server.
 */
package tenx.common.zookeeper;

import static org.junit.Assert.*;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.junit.Test;

public class GeneralLockGateTest extends ZkTestBase
{
	@Test
	public void keyedLocksGuardReadsAndWrites() throws Exception
	{
		GeneralLockGate gate = new GeneralLockGate(APP);
		gate.createPersistentNode("/keyed/a", true);
		gate.createPersistentNode("/keyed/b", false);
		UUID a = gate.lock("/keyed/a");
		// Locking a path the gate already holds returns the same key and adds to its count, so
		// unlock(a) below succeeds twice.
		assertEquals(a, gate.lock("/keyed/a"));
		UUID b = gate.lock("/keyed/b");
		
		gate.write("/keyed/a", "data", a);
		assertEquals("data", gate.read("/keyed/a", a));
		// A key for another path, or an unknown key, is refused with IllegalStateException on read
		// and write; unlocking an unknown key throws IllegalArgumentException instead.
		assertThrows(IllegalStateException.class, () -> gate.read("/keyed/a", b));
		assertThrows(IllegalStateException.class, () -> gate.write("/keyed/a", "x", UUID.randomUUID()));
		assertThrows(IllegalArgumentException.class, () -> gate.unlock(UUID.randomUUID()));
		
		assertEquals("/keyed/a", gate.unlock(a));
		assertEquals("/keyed/a", gate.unlock(a));
		assertEquals("/keyed/b", gate.unlock(b));
		gate.close();
	}
	
	@Test
	public void waitingForOnePathDoesNotHoldUpTheOthers() throws Exception
	{
		GeneralLockGate gate = new GeneralLockGate(APP);
		BasicLockGate other = new BasicLockGate(connect(), "/held", APP, true);
		gate.createPersistentNode("/free", true);
		UUID free = gate.lock("/free");
		other.lock();
		// The lock on /held blocks on another thread while the other gate holds it.
		CompletableFuture<UUID> held = async(() -> gate.lock("/held"));
		await(() -> other._zk.getChildren("/held/locks").size() == 2);
		// Unlocking /free on a third thread must finish within five seconds while that wait is
		// still in progress.
		assertEquals("/free", async(() -> gate.unlock(free)).get(5, TimeUnit.SECONDS));
		other.unlock();
		assertEquals("/held", gate.unlock(held.get(10, TimeUnit.SECONDS)));
		gate.close();
	}
	
	@Test
	public void managesNodes() throws Exception
	{
		GeneralLockGate gate = new GeneralLockGate(APP);
		gate.createPersistentNode("/Nodes/a/b", "data", true);
		// Paths are lowercased, so /Nodes/a/b made /nodes/a/b; /nodes/x does not exist, and with
		// false this create throws.
		assertThrows(IllegalStateException.class, () -> gate.createPersistentNode("/nodes/x/y", false));
		gate.createPersistentNodeIfNotExist("/nodes/a/b", "other");
		assertEquals("data", gate.readEphemeralNode("/nodes/a/b"));
		assertTrue(gate.createPersistentSequentialNode("/nodes/a/s", null).matches("/nodes/a/s_[a-z2-7]{13}_\\d{10}"));
		assertTrue(gate.createEphemeralSequentialNode("/nodes/a/e", null).startsWith("/nodes/a/e_"));
		gate.createEphemeralNode("/nodes/a/eph", "x");
		assertEquals("x", gate.readEphemeralNode("/nodes/a/eph"));
		
		gate.unlock(gate.lock("/nodes/a"));
		assertTrue(gate.exists("/nodes/a/locks"));
		List<String> children = gate.getChildren("/nodes/a");
		// The four children are b, s, e and eph; the locks node that lock made is left out.
		assertEquals(4, children.size());
		assertFalse(children.contains("locks"));
		assertEquals("/nodes", gate.getTree("/nodes").get(0));
		
		gate.deleteChildren("/nodes/a");
		assertTrue(gate.getChildren("/nodes/a").isEmpty());
		gate.remove("/nodes");
		assertFalse(gate.exists("/nodes"));
		// A second remove of a path that is already gone does not throw.
		gate.remove("/nodes");
		// Qualifying lowercases, collapses the double slash and drops the trailing one.
		assertEquals("/a/b", gate.getQualifiedNodePath("/A//B/"));
		gate.close();
	}
	
	@Test
	public void watchesAndTransactions() throws Exception
	{
		GeneralLockGate gate = new GeneralLockGate(APP);
		assertTrue(gate.isConnected());
		gate.createPersistentNode("/watched", true);
		CountDownLatch children = new CountDownLatch(1);
		CountDownLatch data = new CountDownLatch(1);
		gate.watchChildren("/watched", event -> children.countDown());
		gate.watchNode("/watched", event -> data.countDown());
		
		ZkTransaction t = gate.getTransaction();
		t.create("/watched/t", null, CreateMode.PERSISTENT);
		t.write("/watched", "x".getBytes(), -1);
		gate.commit(t);
		assertTrue(children.await(10, TimeUnit.SECONDS));
		assertTrue(data.await(10, TimeUnit.SECONDS));
		assertTrue(gate.exists("/watched/t"));
		gate.close();
	}
}
