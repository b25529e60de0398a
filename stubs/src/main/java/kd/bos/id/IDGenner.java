// Stand-in for the platform: reads back the creation time carried by an id from DB.genGlobalLongId.
package kd.bos.id;

import java.util.Date;

public class IDGenner {

    private static final long EPOCH = 1577836800000L; // 2020-01-01T00:00Z, as in DB.genGlobalLongId

    /** The arguments (worker and data-centre numbers on the platform) do not affect reading times. */
    public IDGenner(int workerId, long dataCenterId) {
    }

    /** Ids are (millis since 2020-01-01) << 22 | sequence. */
    public Date getCreateTime(long id) {
        return new Date((id >> 22) + EPOCH);
    }
}
