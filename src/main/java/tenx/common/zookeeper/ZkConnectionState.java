/*
 * Maps ZkConnection values to ints for the state machine and back. value uses the ordinal and
 * state switches on the same numbers, so both must follow the enum's declaration order.
 */
package tenx.common.zookeeper;

import tenx.common.utils.stm.IState;

public class ZkConnectionState implements IState<ZkConnection> 
{
	@Override
	public int value(ZkConnection state) 
	{
		return state.ordinal();
	}

	public String name(int value) 
	{
		return state(value).name();
	}

	@Override
	public ZkConnection state(int value) 
	{
		switch (value)
		{
			case 0 :
				return ZkConnection.NONE;
			
			case 1 :
				return ZkConnection.CONNECTED;
			
			case 2 :
				return ZkConnection.DISCONNECTED;
			
			case 3 :
				return ZkConnection.SESSION_EXPIRED;
			
			// Any number outside 0 to 3 throws.
			default :
				throw new IllegalArgumentException("Invalid value !!");
		}		
	}
}
