// Stand-in for the platform: metadata categories.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
