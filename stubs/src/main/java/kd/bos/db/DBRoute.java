// Stand-in for the platform: names a database route; every route maps to the same in-memory H2 database.
package kd.bos.db;

import java.io.Serializable;
import java.util.Objects;

public class DBRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && Objects.equals(routeKey, ((DBRoute) o).routeKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
