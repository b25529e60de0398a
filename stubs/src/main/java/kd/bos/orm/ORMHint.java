// Stand-in for the platform: query hints of one ORM instance (join type per entry path).
package kd.bos.orm;

import java.util.function.Function;

public class ORMHint {

    public enum JoinHint {
        DEFAULT, INNER
    }

    private Function<String, JoinHint> joinHinter;

    /** Called with each entry path joined by a query ("billentry", "billentry.subentry"). */
    public void setJoinHinter(Function<String, JoinHint> joinHinter) {
        this.joinHinter = joinHinter;
    }

    /** Stand-in internal: INNER or DEFAULT (a LEFT join) for an entry path. */
    public JoinHint getJoinHint(String entryPath) {
        JoinHint hint = joinHinter == null ? null : joinHinter.apply(entryPath);
        return hint == null ? JoinHint.DEFAULT : hint;
    }
}
