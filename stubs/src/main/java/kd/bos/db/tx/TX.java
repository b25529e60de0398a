// Stand-in for the platform: per-thread stack of JDBC transactions on the shared H2 database.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    /** Joins the thread's current transaction, or opens one when none is active. */
    public static TXHandle required() {
        return currentConnection() != null ? new TXHandle("required", null, STACK.get().peek()) : begin("required");
    }

    public static TXHandle requiresNew() {
        return begin("requiresNew");
    }

    public static TXHandle requiresNew(String name) {
        return begin(name);
    }

    /** Suspends the current transaction until the handle is closed: DB calls run auto-committed. */
    public static TXHandle notSupported(String name) {
        TXHandle h = new TXHandle(name, null, null);
        STACK.get().push(h);
        return h;
    }

    /** Attaches the listener to the current transaction; with none active it hears a commit at once. */
    public static void addCommitListener(CommitListener listener) {
        if (currentConnection() != null) {
            STACK.get().peek().addListener(listener);
        } else {
            listener.onCommitted();
        }
    }

    /** The connection of the thread's active transaction, or null outside any transaction. */
    public static Connection currentConnection() {
        TXHandle top = STACK.get().peek();
        return top == null ? null : top.getConnection();
    }

    private static TXHandle begin(String name) {
        Connection c = DB.openConnection();
        try {
            c.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDException(new ErrorCode("bos.tx.begin", e.getMessage()), null, e);
        }
        TXHandle h = new TXHandle(name, c, null);
        STACK.get().push(h);
        return h;
    }

    static void remove(TXHandle h) {
        STACK.get().remove(h);
    }
}
