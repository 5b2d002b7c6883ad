/* Stand-in for the host's entity model (kd.bos.dataentity): a field of an entity. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
