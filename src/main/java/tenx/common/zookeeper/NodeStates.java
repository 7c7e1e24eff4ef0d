/*
 * Seven node states, declared in order from INITIALIZED to UNLOCKED.
 */
package tenx.common.zookeeper;

public enum NodeStates 
{
	INITIALIZED, 
	CREATED, 
	BOUND, 
	UNBOUND,
	DELETED,
	LOCKED, 
	UNLOCKED
}
