/*
 * Stand-in for the treasury base library (kd.tmc.fbp): the signed-in user's org and the org views.
 * The sign-in context of the stand-in is the system property kd.orgid.
 */
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {

    public static Long getCurrentOrgId() {
        return Long.getLong("kd.orgid");
    }

    /**
     * The orgs of one view (bos_org_structure: view, org, parent): rowid (org id), orgname, pid
     * (0 at the root), isgroupnode ('1' when the org has children in the view) and level (1 at the root).
     */
    public static DataSet getOrgDateSet(Long viewId) {
        DataSet structure = QueryServiceHelper.queryDataSet("TmcOrgDataHelper.bos_org_structure", "bos_org_structure",
                "org rowid,org.name orgname,case when parent = null then 0 else parent end pid",
                new QFilter[]{new QFilter("view", "=", viewId)}, null);
        Map<String, String> parentOf = new LinkedHashMap<>();
        structure.forEach(row -> parentOf.put(row.getString("rowid"), row.getString("pid")));
        DataSetBuilder builder = Algo.create("OrgDataSet").createDataSetBuilder(new RowMeta(
                new String[]{"rowid", "orgname", "pid", "isgroupnode", "level"},
                new DataType[]{DataType.LongType, DataType.StringType, DataType.LongType, DataType.StringType, DataType.LongType}));
        for (Row row : structure) {
            String id = row.getString("rowid");
            builder.append(new Object[]{row.getLong("rowid"), row.get("orgname"), row.getLong("pid"),
                    parentOf.containsValue(id) ? "1" : "0", DataSetHelper.depth(parentOf, id)});
        }
        return builder.build();
    }
}
