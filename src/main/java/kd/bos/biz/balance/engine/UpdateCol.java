/*
 * Gathers the occurred and cover column names for one table suffix; each LinkedHashSet drops
 * repeats and keeps first-added order.
 */
package kd.bos.biz.balance.engine;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 一张物理表(主表或扩展表)上需要更新的发生字段和覆盖字段
 */
public class UpdateCol {

    /** 表后缀：主表为""，扩展表为"_分组名" */
    private final String tbSuffix;
    /** 发生字段 */
    private final Set<String> occCols = new LinkedHashSet<>(8);
    /** 覆盖字段 */
    private final Set<String> coverCols = new LinkedHashSet<>(8);

    public UpdateCol(String tbSuffix) {
        this.tbSuffix = tbSuffix;
    }

    /**
     * Adding a name already present changes nothing.
     */
    public void addOccCol(String col) {
        occCols.add(col);
    }

    public void addCoverCol(String col) {
        coverCols.add(col);
    }
}
