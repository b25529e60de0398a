// Stand-in for the platform: sharding configuration; no table is sharded, so a table is its own only shard.
package kd.bos.xdb;

public class XDBConfig {

    private static final TableManager TABLE_MANAGER = table -> new String[] {table};

    public static TableManager getTableManager() {
        return TABLE_MANAGER;
    }
}
