/* Stand-in for the host's entity model (kd.bos.dataentity): a list of records, as a multi-select field holds. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
