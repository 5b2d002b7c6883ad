/* Stand-in for the host's report model (kd.bos.entity.report): the rows a report list shows. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    DynamicObject getRowData(int rowIndex);

    int getRowCount();
}
