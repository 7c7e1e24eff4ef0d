/*
 * Drives the gates through the in-process server: a client built from app.properties, data round
 * trips allowed only while locked, session expiry, blocked and interrupted waiters, reentrant
 * locking with a callback, and the offset default of -1.
 */
package tenx.common.zookeeper;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.joda.time.DateTime;
import org.junit.Test;

import tenx.common.utils.config.AppConfig;

public class GateTest extends ZkTestBase
{
	@Test
	public void connectsFromConfigAndRefusesBadSettings() throws Exception
	{
		NZookeeper zk = BaseGate.getZooKeeper(null, APP);
		assertTrue(zk.exists("/"));
		zk.close();
		
		// Loads the configuration first, since AppConfig fills its static _config lazily and the
		// reflection below would otherwise read null.
		AppConfig.getInt("common.lks.zk.sessionTimeout.milliseconds");
		Field f = AppConfig.class.getDeclaredField("_config");
		f.setAccessible(true);
		PropertiesConfiguration config = (PropertiesConfiguration) f.get(null);
		// The configuration object is shared by the whole run, so the finally block puts both
		// values back.
		try
		{
			config.setProperty("common.lks.zk.sessionTimeout.milliseconds", "0");
			assertThrows(IllegalArgumentException.class, () -> BaseGate.getZooKeeper(null, APP));
			config.setProperty("common.zk.hosts", "");
			assertThrows(IllegalArgumentException.class, () -> BaseGate.getZooKeeper(null, APP));
		}
		finally
		{
			config.setProperty("common.lks.zk.sessionTimeout.milliseconds", "10000");
			config.setProperty("common.zk.hosts", HOSTS);
		}
	}
	
	@Test
	public void dataRoundTripsUnderTheLockOnly() throws Exception
	{
		BasicLockGate gate = new BasicLockGate("/data", APP, true);
		assertThrows(IllegalStateException.class, () -> gate.writeString("x"));
		assertThrows(IllegalStateException.class, () -> gate.readString());
		
		gate.lock();
		DateTime now = DateTime.now();
		gate.writeDateTime(now);
		// isEqual compares the instant only, so a zone that differs in the stored text does not
		// fail the check.
		assertTrue(now.isEqual(gate.readDateTime()));
		// 1L << 40 is 1099511627776, past the int range, so this checks that the upper bits
		// survive.
		gate.writeLong(1L << 40);
		assertEquals(1L << 40, gate.readLong(-1));
		gate.writeInt(7);
		assertEquals(7, gate.readInt(-1));
		gate.writeString("text");
		assertEquals("text", gate.readString());
		gate.unlock();
		
		assertThrows(IllegalStateException.class, () -> gate.readLong(-1));
		gate.close();
	}
	
	@Test
	public void sessionExpiryReachesAGateWithItsOwnClient() throws Exception
	{
		// Snapshots the session ids first, so only the session of this gate's own client is
		// expired below.
		Set<Long> before = sessions();
		BasicLockGate gate = new BasicLockGate("/expiry", APP, true);
		gate.lock();
		expireSessionsSince(before);
		await(() -> !gate.isGated());
		
		assertFalse(gate.isGated());
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> gate.lock());
		assertEquals("ZooKeeper session has expired!!", e.getMessage());
	}
	
	@Test
	public void lockBlocksUntilTheHolderUnlocks() throws Exception
	{
		BasicLockGate holder = new BasicLockGate("/lock", APP, true);
		// The waiter runs on a separate client, so the two hold distinct sessions and compete for
		// the lock.
		BasicLockGate waiter = new BasicLockGate(connect(), "/lock", APP, true);
		holder.lock();
		CompletableFuture<Object> acquired = async(() ->
		{
			waiter.lock();
			return null;
		});
		// A timeout here shows the waiter is still blocked while the holder keeps the lock.
		assertThrows(TimeoutException.class, () -> acquired.get(1, TimeUnit.SECONDS));
		holder.unlock();
		acquired.get(10, TimeUnit.SECONDS);
		assertTrue(waiter.isGated());
		waiter.unlock();
		holder.close();
		waiter.close();
	}
	
	@Test
	public void anInterruptedWaiterLeavesTheQueue() throws Exception
	{
		BasicLockGate holder = new BasicLockGate("/interrupted", APP, true);
		BasicLockGate waiter = new BasicLockGate(connect(), "/interrupted", APP, true);
		holder.lock();
		Thread t = new Thread(() ->
		{
			try
			{
				waiter.lock();
			}
			catch (Exception e)
			{
			}
		});
		t.start();
		// Two lock nodes mean the waiter has queued behind the holder before it is interrupted.
		await(() -> holder._zk.getChildren("/interrupted/locks").size() == 2);
		t.interrupt();
		t.join(10000);
		holder.unlock();
		
		// This gate can only get the lock within ten seconds if the interrupted waiter's node is
		// gone, since that node would be queued ahead of it.
		BasicLockGate next = new BasicLockGate(connect(), "/interrupted", APP, true);
		async(() ->
		{
			next.lock();
			return null;
		}).get(10, TimeUnit.SECONDS);
		assertTrue(next.isGated());
	}
	
	@Test
	public void lockIsReentrantAndTakesACallback() throws Exception
	{
		BasicLockGate gate = new BasicLockGate("/reentrant", APP, true);
		assertThrows(IllegalStateException.class, () -> gate.unlock());
		String[] lockNode = new String[1];
		// The callback gets the lock node's path; its exception does not undo the lock, as the
		// asserts after it show.
		gate.lock(path ->
		{
			lockNode[0] = path;
			throw new Exception("a failing callback does not stop the lock");
		});
		assertTrue(gate.isGated());
		assertTrue(lockNode[0].startsWith("/reentrant/locks/lock_"));
		
		gate.lock();
		// Locks are counted: one unlock after two locks keeps the node, and the second unlock
		// deletes it.
		gate.unlock();
		assertTrue(gate.isGated());
		assertTrue(gate._zk.exists(lockNode[0]));
		gate.unlock();
		assertFalse(gate.isGated());
		assertFalse(gate._zk.exists(lockNode[0]));
		gate.close();
	}
	
	@Test
	public void offsetIsMinusOneUntilWritten() throws Exception
	{
		OffsetGate gate = new OffsetGate("/offset", APP);
		gate.lock();
		assertEquals(-1, gate.read());
		gate.write(42);
		assertEquals(42, gate.read());
		gate.unlock();
		gate.dispose();
	}
}
