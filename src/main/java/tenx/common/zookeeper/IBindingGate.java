package tenx.common.zookeeper;

/**
 * Each instance works with one bound node. getBoundNodeName, unbind and delete all act on the node
 * that the last successful bind chose.
 */
public interface IBindingGate
{
	/**
	 * Creates a new node to be used for binding purpose.
	 * Pass null data , if there is no data you want stored in this node.
	 * @param nodePath
	 * @param data
	 * @throws Exception
	 */
	void create (String nodePath,String data) throws Exception ;
	/**
	 * Binds to an un-claimed node if exists.
	 * @return true if it succeded to create a node otherwise false.
	 * @throws Exception
	 */
	boolean bind() throws Exception;
	/**
	 * Binds to the node, creates if doesn't exist;
	 * @param nodePath
	 * @return  true if it succeeded to bind to the node
	 * @throws Exception
	 */
	boolean bind(String nodePath) throws Exception;
	/**
	 * Gets the node that this instance of binding gate has bounded to
	 * @return
	 */
	String getBoundNodeName();
	/**
	 * Unbinds/Deletes the node
	 * @throws Exception
	 */
	void unbind() throws Exception;
	/**
	 * Deletes the node that this instance of binding gate has bounded to.
	 * @throws Exception
	 */
	void delete() throws Exception;
}
