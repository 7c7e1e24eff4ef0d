package tenx.common.zookeeper;

import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.KeeperException;

import tenx.common.utils.Snippets;
import tenx.common.utils.stm.StateTransitionMachine;

/**
 * Implements the binding gate recipe.
 * 
 * 
 * This recipe provides a gate for binding to a resource and acts as a super set
 * of the lock gate recipe. Binding a resource implies that you have a lock AND
 * that you also own that resource.
 * 
 * 
 */
public class BasicBindingGate extends BaseGate implements IBindingGate 
{ 
	/**
	 * Rows and columns are indexed by BindNodeState.value(), which is the NodeStates ordinal, so
	 * both must stay in the enum's order. A 1 marks a permitted transition. The LOCKED and
	 * UNLOCKED rows are all zero.
	 */
	public static final int[][] BINDING_STATE_TRANSITIONS = {
			// INITIALIZED , CREATED  ,BOUND	,UNBOUND	,DELETED    ,LOCKED     ,UNLOCKED  --> STATES
			     {1			    	,1 			,1      	,0			,0			,0	  		,0},
			     {1					,0	 		,0	    	,0	        ,0	    	,0	  		,0},
			     {0					,0 			,0      	,1 			,1    		,0	  		,0},
			     {1					,0			,0	    	,0       	,0		 	,0	 		,0},
			     {1					,0			,0			,0     		,0		 	,0	 		,0},
			     {0					,0			,0			,0			,0			,0			,0},
			     {0					,0			,0			,0			,0			,0			,0},
	 	       }
	;
	
	
	
	private StateTransitionMachine<NodeStates> _stateMachine;
	
	private String _currentNodePath; 
	private String _currentNodeName;
	private String _boundNodePath;
	private String _lockNodePath; 
	private boolean _isBound = false;
	
	
	
	/**
	 * This constructor uses the application name so that you can use the same zookeeper ensemble 
	 * for multiple applications without having to start up multiple zookeeper ensembles.
	 * 
	 * 
	 * @param gateRootPath - the path of the gate
	 * @param appName - the name of the application
	 * @throws Exception
	 */
	public BasicBindingGate(String gateRootPath,String appName) throws Exception 
	{
		super(gateRootPath, appName);
		initialize();
	}
	
	/**
	 * Use this ctr if you have an instance of NZookeeper ready to be used.
	 * 
	 * @param zk - a started instance of NZookeeper
	 * @param gateRootPath - the path of the gate
	 * @param appName - the name of the application
	 * @throws Exception
	 */
	public BasicBindingGate(NZookeeper zk,String gateRootPath,String appName) throws Exception 
	{
		super(zk, gateRootPath, appName);
		initialize();
	}
	
	
	private void initialize() throws Exception
	{
		// BindNodeState maps each NodeStates value to its row and column index in
		// BINDING_STATE_TRANSITIONS.
		_stateMachine = new StateTransitionMachine<NodeStates>(BINDING_STATE_TRANSITIONS, new BindNodeState());
		
		//create root:
		createPersistentNode(_rootPath, true);
	}
	
	private String getNodePath(String nodeName)
	{
		return getQualifiedNodePath(_rootPath + "/" + nodeName);
	}
	
	/**
	 * Returns the node path of the root of the binding gate.
	 *  
	 * @return - the root node path of the binding gate
	 */
	public String getRootPath()
	{
		return _rootPath;
	}
	
	protected String createNode(String nodeName,String data) throws Exception 
	{
		
		String nodePath = getNodePath(nodeName);
	
		// Matches by prefix because stored names carry the sequential suffix. Creating "job" is
		// refused if any child starts with "job", for example "job_<id>_0000000003" or
		// "jobs_<id>_0000000001".
		List<String> nodes = _zk.getChildren(_rootPath);
		
		if(nodes != null && nodes.size() > 0)
		{
			for(String node : nodes)
			{
				if(node.startsWith(nodeName))
				{
					throw new IllegalArgumentException("Node with name :" + nodeName + " already exists!!");
				}
			}
		}
		
		// data must be non-null. It is encoded with the platform default charset, which read()
		// uses to decode.
		String createdNodePath = _zk.createPersistentSequentialNode(nodePath, data.getBytes());
		
		// This is the name with the id and the counter appended. For example, ".../job" becomes
		// "job_<id>_0000000007".
		return createdNodePath.substring(nodePath.lastIndexOf("/") + 1);
	}
	
	
	@Override
	public void create(String nodeName,String data) throws Exception {
		
		
		String my_name = "create";
		
		/*
		 * Create is always available once we are initialized:
		 * 
		 * INITIALZIED --> CREATED --> BOUND --> CREATED ....
		 * 
		 */
		NodeStates myEndState = NodeStates.CREATED;
		
		Snippets.ThrowIfNullOrEmptyString(nodeName, "nodeName cannot be null or empty!");
		
		try {
			
			
			if( _stateMachine.isValidTransition(myEndState))
			{
				String nodePath = getNodePath(nodeName);
				// nodeName now holds the suffixed name. nodePath, logged below, is still the path
				// without the suffix.
				nodeName = createNode(nodeName,data);
				
				_stateMachine.transitionTo(myEndState);
			
				_t.debug(my_name,"Node : " + nodeName + " is created!");
				_t.debug(my_name, "Path : " + nodePath );
				_t.debug(my_name, "Data : " + data);
			}
			else
			{
				_stateMachine.throwInvalidTransition(myEndState);
			}
				
			
		
		} catch (Exception e) {
			
			_t.error(my_name, e);
			
			throw e;
		}
	}
	
	private void resetCurrentNodeInfo()
	{
		// Fields are reset to "" rather than null.
		_boundNodePath = "";  
		_lockNodePath = ""; 
		_currentNodePath = "";
		_currentNodeName = "";
		_isBound = false;
	}
	
	/**
	 * Only clears local fields and state. No ZooKeeper node is deleted here.
	 */
	public void newAction() {
		
		
		/*
		 * Clears the current node info and returns the gate to the INITIALIZED state.
		 */
		NodeStates myEndState = NodeStates.INITIALIZED;
		
		if( _stateMachine.isValidTransition(myEndState))
		{
			resetCurrentNodeInfo();
			
			_stateMachine.transitionTo(myEndState);
		 
		}
		else
		{
			_stateMachine.throwInvalidTransition(myEndState);
		}
		
	}
	
	
	
	private List<String> getChildren(String node) throws Exception
	{
		String my_name = "getChildren";
		
		try {
			
			List<String> children = _zk.getChildren(node);
			
			// Drops the "locks" and "bound" bookkeeping children so they are never taken for gate
			// members or lock contenders.
			children.remove("locks");
			children.remove("bound");
			
			return children;
		} catch (KeeperException e) {
			_t.error(my_name, e);
			throw e;
		} catch (InterruptedException e) { 
			_t.error(my_name, e);
			throw e;
		}
		
	}
	
	/**
	 * Performs a lock acquisition on the locks node associated with the specified nodeName
	 * and, if the lock is won, marks the node as bound.
	 *      
	 * 
	 * @return
	 * 			return true if the bind is successful, else return false.
	 * @throws Exception
	 * 
	 */
	private boolean bindToNode(String nodeName) throws Exception 
	{
		String my_name = "bindToNode";
		
		NodeStates myEndState = NodeStates.BOUND;
		
		String path = getNodePath(nodeName);
		
		
		if( _stateMachine.isValidTransition(myEndState))
		{
				String boundNodePath = getQualifiedNodePath(path + "/" + "bound");
				
				// An existing "bound" node means another session holds this member. The attempt
				// fails without creating a lock node.
				if(!_zk.exists(boundNodePath))
				{
					
					String locksRootPath = getQualifiedNodePath(path + "/" + "locks");
					
					
					createPersistentNode(locksRootPath,false);
					
					String baseLockPath = getQualifiedNodePath(locksRootPath + "/" + "lock");
					
					// The lock node is ephemeral, so it disappears if this session ends.
					_lockNodePath = _zk.createEphemeralSequentialNode(baseLockPath, null);
					
					_t.debug(my_name, "Lock node created: " + _lockNodePath);
					

				 
						List<String> lockNodes = getChildren(locksRootPath);
						
						_t.debug(my_name,locksRootPath + " has " + lockNodes.size() + " children.");
						
						
						
						
						// Empty cannot occur unless our lock node vanished between creation and
						// this read.
						if(lockNodes.size() == 0) // should never happen
						{
							throw new IllegalStateException("No children found under the 'locks' root node. Try calling 'bind' again..."); 
						}
												
						// sort by sequence number:
						
						Collections.sort(lockNodes, NZookeeper.ZK_SEQUENTIAL_NODE_COMPARATOR);
						
											
					// _lockNodePath is a full path while children are bare names, hence endsWith.
					// The lowest sequence number wins.
					if (_lockNodePath.endsWith(lockNodes.get(0))) 
					{
										
						// Our lock node has the lowest sequence number, so we won the race
						// and can mark the node as bound.
						
						markAsBound(nodeName);
					
						// These fields and the BOUND state are set only after markAsBound
						// succeeds. If it throws, they keep their previous values.
						_isBound = true;
						_currentNodePath = path;
						_currentNodeName = nodeName;
						_stateMachine.transitionTo(myEndState);
											
						_t.info(my_name,"SUCCESSFULLY BOUND to node : " + path); 			
					}
					else 
					{
						// I lost the race so will need to abort. Our lock node is deleted, so it does
						// not stay in the queue and win over the next binder once the winner unbinds.
						
						_t.info(my_name,"LOST RACE in binding to node : " + path);
						
						_zk.delete(_lockNodePath);
						resetCurrentNodeInfo();
						
						
					}
					
				}
				else
				{
					// This also clears fields set by an earlier create.
					resetCurrentNodeInfo();

				}
		}
		else
		{
			_stateMachine.throwInvalidTransition(myEndState);
		}
		
		
		
		
		
		// Returns false both when the race is lost and when the member was already bound.
		return _isBound;
		
	}
	
	
	/**
	 * This method is called by the code with the lock. 
	 * 
	 * Creates the ephemeral 'bound' node under the specified node.
	 *  
	 *      
	 * @throws Exception
	 */
	private void markAsBound(String nodeName) throws Exception 
	{
		String my_name = "markAsBound";
		
		try {
						
			String boundNode = getNodePath(nodeName) + "/" + "bound";
			
			// The node is ephemeral, so the binding ends with the session even without unbind().
			_boundNodePath = createEphemeralNode(boundNode,null);
					
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
		
		
	}
	
	
	
	@Override
	public boolean bind(String nodeName) throws Exception 
	{
		boolean bindStatus = false;
		
		String my_name = "bind";
		
		try {
			
			List<String> nodes = getChildren(_rootPath); // Fully qualified path:
			
			if(nodes != null && nodes.size() > 0)
			{
				for(String n : nodes)
				{
					// Only the first matching child triggers an attempt, and the method returns
					// false if none matches.
					if(n.startsWith(nodeName))
					{
						bindStatus = bindToNode(n);
						break;
					}

				}
				
			}
			else
			{
				// gate has no members:
				bindStatus = false;
			}
			
			return bindStatus;
			
		} catch (Exception e) {

			_t.error(my_name, e);
			throw e;
		}
		
		
		
		
	}
	
	@Override
	public boolean bind() throws Exception 
	{
		String my_name = "bind";
		
		boolean bindStatus = false;
		
		try {
			
			List<String> nodes = getChildren(_rootPath);
			
						
			
			// Members are tried in sequence order, and the first successful bind stops the loop. A
			// lost race leaves the state valid for the next attempt. An exception aborts the loop.
			Collections.sort(nodes,NZookeeper.ZK_SEQUENTIAL_NODE_COMPARATOR);
			
			for(String node : nodes)
			{
			  if(bindToNode(node))
			  {
				  bindStatus = true;
				  break;
			  } 
			  
			}
				
			
			return bindStatus;
			
		} catch (Exception e) {

			_t.error(my_name, e);
			throw e;
		}
		
		
		
		
	}


	@Override
	public String getBoundNodeName() {
		
		return _currentNodeName;
	}


	@Override
	public void unbind() throws Exception
	{
		String my_name = "unbind";
		
		
		
		NodeStates myEndState = NodeStates.UNBOUND; 
		
		try {
						
			if( _stateMachine.isValidTransition(myEndState))
			{
				// If either delete throws, the fields below are not cleared and the state stays as
				// it was.
				_zk.delete(_boundNodePath);
				_zk.delete(_lockNodePath);
			
				_lockNodePath = "";  
				_boundNodePath = "";
				_currentNodePath = "";
				_currentNodeName = "";
				_isBound = false;
				// _isGated is also cleared so BaseGate's view matches.
				_isGated = false;
				
				_stateMachine.transitionTo(myEndState);
				
			}
			else
			{
				_stateMachine.throwInvalidTransition(myEndState);
			}
				
			
				
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
		
	}


	public String read() throws Exception 
	{
		
		String my_name = "read";
		try {
						
			// Reading requires the BOUND state. null is returned both when not bound and when the
			// node holds no data.
			if(_stateMachine.currentState() == NodeStates.BOUND)
			{
				byte[] data = _zk.read(_currentNodePath);
				
				if(data != null)
				{
					return new String(data);
				}
				else
				{
					return null;
				}
				
			}
			else
			{
				_t.warn(my_name,"Tried to read without binding....");
				return null;
			}
			
						
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
		
		
	}
	
	
	private void remove(String path) throws Exception
	{
		String my_name = "Delete";
		
		try 
		{
			
			// Deletes run in the reverse of getTree's order. ZooKeeper refuses to delete a node
			// that still has children.
			List<String> nodes = _zk.getTree(path);
			
			Collections.reverse(nodes);
			
			ZkTransaction t = _zk.getNewTransactionInstance();
			
			for(String n:nodes)
			{
				// Version -1 deletes regardless of the node's current version.
				t.delete(n, -1);
			}
			
			t.commit();
			
			
		} catch (KeeperException e) 
		{
			// A missing node is only logged, so deleting an already removed member does not fail.
			if(e.code() == KeeperException.Code.NONODE)
			{
				_t.warn(my_name,"NO Node : " + path);
			}
			else
			{
				_t.error(my_name,e);
				
				throw e;
			}
			
			
		} 
	}
	
	
	
	
	@Override
	public void delete() throws Exception
	{
		/*
		 * You can delete this node and set it anywhere since it
		 * doesn't affect any further state changes (ZK tree is updated
		 * by the time this method returns):
		 * 
		 */
		
		NodeStates myEndState = NodeStates.DELETED; 
		
		if( _stateMachine.isValidTransition(myEndState))
		{
			// This removes the bound member along with its "locks" and "bound" children.
			remove(_currentNodePath);	
			resetCurrentNodeInfo();		
			_stateMachine.transitionTo(myEndState);
			
		}
		else
		{
			_stateMachine.throwInvalidTransition(myEndState);
		}
		
	}
	
	
	@Override
	public boolean isGated() {
		
		return _isBound;
	}

	public int getChildrenCount() throws Exception {
		
		String my_name = "getChildrenCount";
		
		try {
			
		
			// This is unfiltered, so "locks" or "bound" under the root would be counted.
			List<String> children = _zk.getChildren(_rootPath);
			
			if(Snippets.IsNull(children))
				return 0;
			
			return children.size();
			
		} catch (Exception e) {
			
			
			_t.error(my_name, e);
			throw e;
		}
		
	}
	
	
	
	
}
