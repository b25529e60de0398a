// Stand-in for the platform: reads runtime entity metadata by id.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {

    /** Returns an {@link EntityMetadata}; throws when the entity has no metadata. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        JSONObject json = MetadataStore.get(id);
        if (json == null) {
            throw new KDBizException("Metadata " + id + " does not exist.");
        }
        return new EntityMetadata(json);
    }
}
