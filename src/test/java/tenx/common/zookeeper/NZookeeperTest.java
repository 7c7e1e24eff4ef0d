package tenx.common.zookeeper;

import static org.junit.Assert.*;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.junit.Test;

public class NZookeeperTest extends ZkTestBase
{
	@Test
	public void connectsAndTracksTheSession() throws Exception
	{
		NZookeeper zk = connect();
		assertTrue(zk.exists("/"));
		assertFalse(zk.hasSessionExpired());
		
		zk.process(new WatchedEvent(EventType.None, KeeperState.Disconnected, null));
		zk.process(new WatchedEvent(EventType.None, KeeperState.SyncConnected, null));
		assertTrue(zk.exists("/"));
		
		zk.process(new WatchedEvent(EventType.None, KeeperState.Expired, null));
		assertTrue(zk.hasSessionExpired());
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
		assertThrows(IllegalStateException.class, () -> new NZookeeper(HOSTS, 1000, APP).exists("/"));
	}
}
