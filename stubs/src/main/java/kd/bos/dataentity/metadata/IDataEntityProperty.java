package kd.bos.dataentity.metadata;

/**
 * Stand-in of the host platform's property of a data entity type: its name.
 */
public interface IDataEntityProperty {

    String getName();
}
