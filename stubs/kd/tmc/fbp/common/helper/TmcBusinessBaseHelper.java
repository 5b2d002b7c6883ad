/*
 * Stand-in for the treasury base library (kd.tmc.fbp): exchange rates. The stand-in keeps one rate
 * table, bd_exrate (srccurrency, tarcurrency, rate, effdate), so it reads neither the org nor the
 * query-way flag.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcBusinessBaseHelper {

    /**
     * One row per distinct listed currency that has a rate: tarcurrency is that currency's id and
     * rate converts an amount in it into tarCurrencyId (1 for the same currency, else the rate with
     * the latest effdate on or before date).
     */
    public static DataSet getExChangeDataSet(List<Long> currencyIds, Long tarCurrencyId, Long orgId, Date date, boolean isOrgQuery) {
        DataSet rates = QueryServiceHelper.queryDataSet("TmcBusinessBaseHelper.bd_exrate", "bd_exrate", "srccurrency,rate,effdate",
                new QFilter[]{new QFilter("srccurrency", "in", currencyIds), new QFilter("tarcurrency", "=", tarCurrencyId),
                        new QFilter("effdate", "<=", date)}, "effdate");
        Map<Long, Object> latest = new HashMap<>();
        for (Row rate : rates) {
            latest.put(rate.getLong("srccurrency"), rate.get("rate"));
        }
        DataSetBuilder builder = Algo.create("ExChangeDataSet").createDataSetBuilder(
                new RowMeta(new String[]{"tarcurrency", "rate"}, new DataType[]{DataType.LongType, DataType.BigDecimalType}));
        for (Long currencyId : new LinkedHashSet<>(currencyIds)) {
            Object rate = currencyId.equals(tarCurrencyId) ? BigDecimal.ONE : latest.get(currencyId);
            if (rate != null) {
                builder.append(new Object[]{currencyId, rate});
            }
        }
        return builder.build();
    }
}
