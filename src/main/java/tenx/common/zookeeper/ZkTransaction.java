/*
 * Wraps a ZooKeeper Transaction and checks arguments before queuing create, delete and setData
 * operations, which are applied together only when commit is called. Every queued create uses the
 * ACL held in NZookeeper.ACL.
 */
package tenx.common.zookeeper;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base32;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Transaction;

import tenx.common.utils.Snippets;

public class ZkTransaction  {

    private Transaction _transaction;

    public ZkTransaction(Transaction transaction) {
        Snippets.ThrowIfNull(transaction, "transaction cannot be null !");
        _transaction = transaction;
    }

    /**
     * Sequential names become, for example, "/jobs/task_<id>_" before ZooKeeper appends its
     * counter; modes other than the four listed throw IllegalArgumentException.
     */
    public void create(String nodePath, byte[] data, CreateMode mode) {
        Snippets.ThrowIfNullOrEmptyString(nodePath, "nodePath cannot be null or empty !");
        Snippets.ThrowIfNull(mode, "mode cannot be null !");

        switch (mode) {
            case PERSISTENT_SEQUENTIAL:
            case EPHEMERAL_SEQUENTIAL:
                // sequential nodes get a random id between the path and the sequence number
                String node = nodePath + "_" + generateTransactionId() + "_";
                _transaction.create(node, data, NZookeeper.ACL, mode);
                break;
            case PERSISTENT:
            case EPHEMERAL:
                _transaction.create(nodePath, data, NZookeeper.ACL, mode);
                break;
            default:
                throw new IllegalArgumentException("Invalid node create mode !");
        }
    }

    /**
     * A version of -1 matches any node version; otherwise the whole commit fails if the node's
     * version differs.
     */
    public void delete(String nodePath, int version) {
        Snippets.ThrowIfNullOrEmptyString(nodePath, "nodePath cannot be null or empty !");
        _transaction.delete(nodePath, version);
    }

    public void write(String nodePath, byte[] data, int version) {
        Snippets.ThrowIfNullOrEmptyString(nodePath, "nodePath cannot be null or empty !");
        _transaction.setData(nodePath, data, version);
    }

    /**
     * All queued operations apply atomically; if one fails, KeeperException is thrown and none
     * take effect.
     */
    public void commit() throws InterruptedException, KeeperException {
        _transaction.commit();
    }

    /**
     * Eight random bytes give 13 Base32 characters once the three padding '=' are stripped.
     */
    private String generateTransactionId() {
        SecureRandom sr = new SecureRandom();
        byte[] random = new byte[8];
        sr.nextBytes(random);
        String id = new Base32().encodeToString(random).replace("=", "");
        return id.toLowerCase();
    }
}
