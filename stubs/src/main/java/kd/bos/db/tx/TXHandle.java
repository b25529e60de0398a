// Stand-in for the platform: one transaction scope; closing it commits, or rolls back when marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

    private final String name;
    /** Own JDBC connection; null for a handle that joined an outer transaction or suspends one. */
    private final Connection connection;
    /** The transaction this handle joined (TX.required inside a transaction), else null. */
    private final TXHandle outer;
    private final List<CommitListener> listeners = new ArrayList<>();
    private boolean rollback;

    TXHandle(String name, Connection connection, TXHandle outer) {
        this.name = name;
        this.connection = connection;
        this.outer = outer;
    }

    Connection getConnection() {
        return connection;
    }

    void addListener(CommitListener listener) {
        listeners.add(listener);
    }

    public void markRollback() {
        rollback = true;
        if (outer != null) {
            outer.markRollback();
        }
    }

    /** Marks the transaction for rollback when the argument is true. */
    public TXHandle setRollback(boolean rollback) {
        if (rollback) {
            markRollback();
        }
        return this;
    }

    /** Ends the scope; the listeners hear the outcome after the connection is closed. */
    @Override
    public void close() {
        if (outer != null) {
            return;
        }
        TX.remove(this);
        if (connection == null) {
            return;
        }
        boolean committed = false;
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
                committed = true;
            }
        } catch (SQLException e) {
            throw new KDException(new ErrorCode("bos.tx.commit", "transaction " + name + ": " + e.getMessage()), null, e);
        } finally {
            for (CommitListener l : listeners) {
                if (committed) {
                    l.onCommitted();
                } else {
                    l.onRollbacked();
                }
            }
        }
    }
}
