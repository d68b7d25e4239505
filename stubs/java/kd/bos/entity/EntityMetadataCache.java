// Stand-in for the platform: entity types by id, read from the metadata files.
package kd.bos.entity;

import host.Meta;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.entity(entityNumber);
    }
}
