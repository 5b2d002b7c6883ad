/* Stand-in for the host's form model (kd.bos.entity.datamodel): the event of a field edited by the user. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {
    private final String name;

    public PropertyChangedArgs(String name) {
        this.name = name;
    }

    public IDataEntityProperty getProperty() {
        return () -> name;
    }
}
