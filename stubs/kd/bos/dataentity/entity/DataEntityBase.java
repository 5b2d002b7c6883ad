/* Stand-in for the host's entity model (kd.bos.dataentity): the base of an entity record. */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
