/*
 * Connection states that NZookeeper's state machine moves between.
 */
package tenx.common.zookeeper;

public enum ZkConnection 
{
	NONE,
	CONNECTED,
	DISCONNECTED,
	SESSION_EXPIRED
}
