/*
 * Carries the source table, its key column, the database route and the entity table name used by
 * SparseSeq. These are read from entity metadata or given directly, and every string field is
 * lowercased at the end of either constructor.
 */
package kd.bos.bal.business.sparse;

import java.io.Serializable;
import java.util.Locale;

import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public class SparseSeqParam implements Serializable {

	private static final long serialVersionUID = 8014293469570073888L;

	private String entity;

	private String entityTb;

	private String actualtb;

	private DBRoute dbRoute;

	private String sparseCol;

	private int sparseSize;

	/**
	 * The key column is the alias of the entity's primary key, the route comes from the metadata
	 * route key, and entityTb is the entity alias.
	 */
	public SparseSeqParam(String entity, String actualtb) {
		this.entity = entity;
		MainEntityType meta = MetadataServiceHelper.getDataEntityType(entity);
		this.sparseCol = meta.getPrimaryKey().getAlias();
		this.dbRoute = DBRoute.of(meta.getDBRouteKey());
		this.entityTb = meta.getAlias();
		this.actualtb = actualtb;
		toLowerCase();
	}

	private void toLowerCase() {
		if (this.entity != null) {
			this.entity = this.entity.toLowerCase(Locale.ENGLISH);
		}
		if (this.sparseCol != null) {
			this.sparseCol = this.sparseCol.toLowerCase(Locale.ENGLISH);
		}
		if (this.entityTb != null) {
			this.entityTb = this.entityTb.toLowerCase(Locale.ENGLISH);
		}
		if (this.actualtb != null) {
			this.actualtb = this.actualtb.toLowerCase(Locale.ENGLISH);
		}
	}

	/**
	 * Leaves entity null, so a bal_sparse_seq record created from this form stores no entity.
	 */
	public SparseSeqParam(DBRoute dbRoute, String entityTb, String actualtb, String idCol) {
		this.dbRoute = dbRoute;
		this.entityTb = entityTb;
		this.actualtb = actualtb;
		this.sparseCol = idCol;
		toLowerCase();
	}

	public String getEntity() {
		return this.entity;
	}

	public String getEntityTb() {
		return this.entityTb;

	}

	public String getActualtb() {
		return this.actualtb;
	}

	public DBRoute getDBRoute() {
		return this.dbRoute;
	}

	public int getSparseSize() {
		return this.sparseSize;
	}

	public String getSparseCol() {
		return this.sparseCol;
	}

	/**
	 * Rounds down to a multiple of 1000 and falls back to 10000 outside 1000 to 100000. For
	 * example, 25500 gives 25000, 999 gives 0 and so 10000, and 150000 gives 10000.
	 */
	public void setSparseSize(int sparseSize) {
		sparseSize = sparseSize / 1000 * 1000;
		this.sparseSize = sparseSize > 100000 || sparseSize < 1000 ? 10000 : sparseSize;
	}

}
