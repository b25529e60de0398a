// Stand-in for the platform: query hints of one ORM instance (join type per entry path).
package kd.bos.orm;

import java.util.function.Function;

public class ORMHint {

    public enum JoinHint {
        DEFAULT, INNER
    }

    private Function<String, JoinHint> joinHinter;

    /** Called with each entry path a query joins (e.g. "billentry"). */
    public void setJoinHinter(Function<String, JoinHint> joinHinter) {
        this.joinHinter = joinHinter;
    }

    /** Stand-in internal: the hint for an entry path; null when there is no hinter. */
    public JoinHint getJoinHint(String entryPath) {
        return joinHinter == null ? null : joinHinter.apply(entryPath);
    }
}
