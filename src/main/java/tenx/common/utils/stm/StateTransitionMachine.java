package tenx.common.utils.stm;

import tenx.common.utils.Snippets;

/**
 * A state machine over a transition table: transitions[from][to] == 1 permits moving from one
 * state to the other. It starts at mapper.state(0). Its methods are synchronized, so ZooKeeper's
 * event thread and the caller's thread can share it.
 */
public class StateTransitionMachine<T>
{
	private final int[][] _transitions;
	private final IState<T> _mapper;
	private T _currentState;
	
	public StateTransitionMachine(int[][] transitions, IState<T> mapper)
	{
		Snippets.ThrowIfNull(transitions, "transitions cannot be null !");
		Snippets.ThrowIfNull(mapper, "mapper cannot be null !");
		_transitions = transitions;
		_mapper = mapper;
		_currentState = mapper.state(0);
	}
	
	public synchronized T currentState()
	{
		return _currentState;
	}
	
	public synchronized boolean isValidTransition(T to)
	{
		return _transitions[_mapper.value(_currentState)][_mapper.value(to)] == 1;
	}
	
	/**
	 * Moves only along a permitted transition; otherwise the state stays as it is.
	 */
	public synchronized void transitionTo(T to)
	{
		if (isValidTransition(to))
			_currentState = to;
	}
	
	public synchronized void throwInvalidTransition(T to)
	{
		throw new IllegalStateException("Invalid state transition from " + _currentState + " to " + to + " !");
	}
}
