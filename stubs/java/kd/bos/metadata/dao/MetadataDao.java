// Stand-in for the platform: reads metadata by id; in the stand-in an entity's id is its number.
package kd.bos.metadata.dao;

import host.Meta;
import kd.bos.metadata.entity.EntityMetadata;

public final class MetadataDao {
    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.exists(number) ? number : null;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return id == null ? null : new EntityMetadata(Meta.entityOf(id));
    }
}
