package tenx.common.utils.stm;

/**
 * Maps each state to its row and column index in a transition table, and back.
 */
public interface IState<T>
{
	int value(T state);
	
	T state(int value);
}
