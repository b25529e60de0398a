// Stand-in for the platform: one transaction scope; closing it commits, or rolls back when marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(TXHandle.class.getName());

    private final String name;
    /** Own JDBC connection; null for a handle that joined an outer transaction or suspends one. */
    private final Connection connection;
    /** The transaction this handle joined (TX.required inside a transaction), else null. */
    private final TXHandle outer;
    private final List<CommitListener> listeners = new ArrayList<>();
    private boolean rollback;
    private boolean closed;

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

    public TXHandle setRollback(boolean rollback) {
        if (rollback) {
            markRollback();
        } else {
            this.rollback = false;
        }
        return this;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (outer != null) {
            return;
        }
        TX.remove(this);
        if (connection == null) {
            return;
        }
        boolean committed = false;
        SQLException error = null;
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
                committed = true;
            }
        } catch (SQLException e) {
            error = e;
            try {
                connection.rollback();
            } catch (SQLException ignore) {
                // the commit error is reported
            }
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                LOG.log(Level.WARNING, "closing connection of transaction " + name, e);
            }
        }
        for (CommitListener l : listeners) {
            try {
                if (committed) {
                    l.onCommitted();
                } else {
                    l.onRollbacked();
                }
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "commit listener failed after transaction " + name, e);
            }
        }
        if (error != null) {
            throw new KDException(new ErrorCode("bos.tx.commit", "{0}"),
                    new Object[] {"transaction " + name + ": " + error.getMessage()}, error);
        }
    }
}
