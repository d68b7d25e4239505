// Stand-in for the platform: the entity types the metadata files describe.
package kd.bos.servicehelper;

import host.Meta;
import kd.bos.entity.MainEntityType;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    /** The type of an entity, or null when no metadata file describes it. */
    public static MainEntityType getDataEntityType(String entity) {
        return Meta.exists(entity) ? Meta.entity(entity) : null;
    }
}
