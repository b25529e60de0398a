/*
 * Serializable holder for a repair run's break point: the id to resume from, and a time point in
 * epoch milliseconds that toString prints both raw and as a local date-time.
 */
package kd.bos.bal.business.core;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 记录断点位置
 */
class RepairPoint implements Serializable{

	private static final long serialVersionUID = 2125619058360519545L;
	
	/** 以id为标准的断点 */
	private long idPonit;
	
	/** 以时间为标准的断点 */
	private long timePoint;
	


	public RepairPoint(long idPonit, long timePoint) {
		this.idPonit = idPonit;
		this.timePoint = timePoint;
	}
	

	/**
	 * 供序列化和反序列化使用
	 */
	public RepairPoint(){}

	public long getIdPonit() {
		return idPonit;
	}

	public void setIdPonit(long idPonit) {
		this.idPonit = idPonit;
	}

	public long getTimePoint() {
		return timePoint;
	}

	public void setTimePoint(long timePoint) {
		this.timePoint = timePoint;
	}

	@Override
	public String toString() {
		// Built on each call, so no SimpleDateFormat, which is not thread-safe, is shared across
		// calls; output uses the JVM default time zone.
		SimpleDateFormat formart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		return "[idPonit=" + idPonit + ", timePoint=" + timePoint+"("+formart.format(new Date(this.timePoint))+")]";
	}
	
}
