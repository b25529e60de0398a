// Stand-in for the platform: looks up a metadata id by entity number.
package kd.bos.metadata.dao;

public class MetadataReader {

    /** The stand-in's metadata id is the entity number; null when the entity has no metadata. */
    public String loadIdByNumber(String number, MetaCategory category) {
        return MetadataStore.get(number) == null ? null : number;
    }
}
