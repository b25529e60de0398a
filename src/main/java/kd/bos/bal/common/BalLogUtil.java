/*
 * Writes balance log lines through java.util.logging under the logger "kd.bos.bal", using a small
 * placeholder formatter for info and warn. saveError and saveWarn also insert a row into T_BAL_LOG
 * with the type, source, text, current trace id and time. That insert runs in a new transaction
 * opened with TX.requiresNew, and any failure of it is logged as a warning and swallowed.
 * isUniqueError and parseMsg help callers classify and shorten exceptions.
 */
package kd.bos.bal.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.biz.balance.model.IBalance;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.trace.util.TraceIdUtil;

/**
 * 余额日志工具：普通日志走 java.util.logging，saveError/saveWarn 另外落库到 T_BAL_LOG。
 */
public class BalLogUtil {

    private static final Logger LOGGER = Logger.getLogger("kd.bos.bal");

    /**
     * SQLState of a unique or primary-key violation.
     */
    private static final String UNIQUE_SQL_STATE = "23505";

    private static final String INSERT_LOG =
            "INSERT INTO T_BAL_LOG (FID,FTYPE,FBAL,FMSG,FTRACEID,FCREATETIME) VALUES (?,?,?,?,?,?)";

    private BalLogUtil() {
    }

    /**
     * Step traces, at level FINE. Placeholders are "{}" in order, or "{0}", "{1}" by index.
     */
    public static void info(String fmt, Object... args) {
        // The level check skips the formatting work when FINE is off.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(format(fmt, args));
        }
    }

    /**
     * Formatted only when WARNING is loggable.
     */
    public static void warn(String fmt, Object... args) {
        if (LOGGER.isLoggable(Level.WARNING)) {
            LOGGER.warning(format(fmt, args));
        }
    }

    public static void error(String msg, Throwable e) {
        LOGGER.log(Level.SEVERE, msg, e);
    }

    public static void error(String source, String param, String method, Throwable e) {
        LOGGER.log(Level.SEVERE, buildHead(source, param, method), e);
    }

    /**
     * Logs the error and stores it in T_BAL_LOG in a transaction of its own. Never throws: it is
     * called from catch blocks.
     */
    public static void saveError(String source, String param, String method, Throwable e) {
        String head = buildHead(source, param, method);
        LOGGER.log(Level.SEVERE, head, e);
        // The stored text is the head line followed by the full stack trace.
        saveLog("error", source, head + "\n" + getStackTrace(e));
    }

    /**
     * Logs the warning and stores it in T_BAL_LOG in a transaction of its own. Never throws.
     */
    public static void saveWarn(String source, String param, String method, String msg) {
        String head = buildHead(source, param, method);
        LOGGER.warning(head + ", msg=" + msg);
        saveLog("warn", source, head + "\n" + msg);
    }

    /**
     * True when the cause chain holds an SQLException of a unique or primary-key violation.
     */
    public static boolean isUniqueError(Throwable e) {
        // Walks getCause() link by link, so a violation wrapped inside other exceptions is still
        // found.
        for (Throwable cur = e; cur != null; cur = cur.getCause()) {
            if (cur instanceof SQLException && UNIQUE_SQL_STATE.equals(((SQLException) cur).getSQLState())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Message and stack text of the exception and its causes, cut to maxLen characters.
     */
    public static String parseMsg(Throwable e, int maxLen) {
        // A null message adds no line. maxLen must not be negative, since substring(0, maxLen) is
        // taken once the text is longer.
        String text = (e.getMessage() == null ? "" : e.getMessage() + "\n") + getStackTrace(e);
        return text.length() > maxLen ? text.substring(0, maxLen) : text;
    }

    private static void saveLog(String type, String source, String msg) {
        try {
            List<Object[]> params = new ArrayList<>(1);
            // One parameter row in INSERT_LOG column order; the id comes from DB.genGlobalLongId.
            params.add(new Object[] {DB.genGlobalLongId(), type, source, msg,
                TraceIdUtil.getCurrentTraceIdString(), new Date()});
            try (TXHandle tx = TX.requiresNew("BalLogUtil.saveLog")) {
                try {
                    DB.executeBatch(IBalance.BAL_DB, INSERT_LOG, params);
                } catch (Throwable t) {
                    // Marks the new transaction for rollback before rethrowing, so the failed
                    // insert is rolled back rather than committed when the handle closes.
                    tx.markRollback();
                    throw t;
                }
            }
        } catch (Throwable t) {
            // Catches everything so logging cannot break the caller; the message text goes into
            // the warning so it is not lost.
            LOGGER.log(Level.WARNING, "BalLogUtil.saveLog failed: " + msg, t);
        }
    }

    private static String buildHead(String source, String param, String method) {
        return "source=" + source + ", method=" + method + ", param=" + param;
    }

    private static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        try (PrintWriter pw = new PrintWriter(writer)) {
            e.printStackTrace(pw);
        }
        return writer.toString();
    }

    private static String format(String fmt, Object... args) {
        if (args.length == 0) {
            return fmt;
        }
        StringBuilder sb = new StringBuilder(fmt.length() + 32);
        int argIdx = 0;
        int i = 0;
        int len = fmt.length();
        while (i < len) {
            char c = fmt.charAt(i);
            if (c == '{') {
                // Looks for the next '}' from i. Brace text that is neither empty nor a number
                // below args.length is copied as it is, starting with the '{'.
                int end = fmt.indexOf('}', i);
                if (end > i) {
                    String inner = fmt.substring(i + 1, end);
                    // An empty "{}" takes the next sequential argument; once all arguments are
                    // used, it is copied literally.
                    if (inner.isEmpty() && argIdx < args.length) {
                        sb.append(args[argIdx++]);
                        i = end + 1;
                        continue;
                    }
                    // Indexed placeholders do not move the sequential counter, so format("a {} b
                    // {0}", "x") gives "a x b x", while "{5}" with one argument stays literal.
                    if (inner.matches("\\d{1,3}") && Integer.parseInt(inner) < args.length) {
                        sb.append(args[Integer.parseInt(inner)]);
                        i = end + 1;
                        continue;
                    }
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
