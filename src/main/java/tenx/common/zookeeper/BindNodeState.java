/*
 * Converts NodeStates to and from indexes 0 to 6, which follow the INITIALIZED-to-UNLOCKED column
 * order of the binding transition table.
 */
package tenx.common.zookeeper;

import tenx.common.utils.stm.IState;

public class BindNodeState implements IState<NodeStates> {
	
	@Override
	public int value(NodeStates state) 
	{
		// Depends on enum declaration order, whereas state() uses a fixed switch, so reordering
		// NodeStates would break the round trip.
		return state.ordinal();
	}
	
	public String name(int value)
	{
		return state(value).name();
	}

	@Override
	public NodeStates state(int value) 
	{
		switch(value)
		{
		case 0:
		{
			return NodeStates.INITIALIZED;
		}
		case 1:
		{
			return NodeStates.CREATED;
		}
		
		case 2:
		{
			return NodeStates.BOUND;
		}
		case 3:
		{
			return NodeStates.UNBOUND;
		}
		case 4:
		{
			return NodeStates.DELETED;
		}
		case 5:
		{
			return NodeStates.LOCKED;
		}
		case 6:
		{
			return NodeStates.UNLOCKED;
		}
		
		default:
			
			// Indexes outside 0 to 6 are rejected here.
			throw new IllegalArgumentException("Invalid value !!");
		}
		
	} 
	 

	
	

}
