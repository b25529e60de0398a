// Stand-in for the platform: physical tables of a (sharded) logical table.
package kd.bos.xdb;

public interface TableManager {

    String[] getShardingTable(String table);
}
