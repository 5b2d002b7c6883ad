/*
 * Builds a tree report of audited guarantee contracts, either per guaranteeing organization or per
 * guaranteed organization depending on the statistics dimension, and gives each contract a duty
 * amount: its share of the debt it secures that is still outstanding on the cutoff date.
 * queryDataSet calls init first, which fills paramMap, groupString, orderString and filterList;
 * every other method reads that state, so nothing works before init runs. queryBillData loads the
 * contract rows and the audited guarantee-use records, then asks one helper per source bill type
 * for that bill's remaining balance at the cutoff date. It unions those balances, converts them
 * into the duty currency, sums them per contract and multiplies the sum by the contract's ratio.
 * The base class then builds the grouped tree from groupFields, sumNameField and sumAmountFields.
 */
package kd.tmc.gm.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.gm.common.enums.DebtChangeTypeEnum;
import kd.tmc.gm.helper.GmReportHelper;

/**
 * 担保、被担保合同明细（列表）
 */
public class GuaranteeContractDetailDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * Report parameters from transQueryParam merged with the custom parameters; null until init
     * runs, and read by almost every method below.
     */
    private Map<String, Object> paramMap = null;
    /**
     * Comma-separated grouping columns: each underscore-separated dimension part, then each part
     * with "text" appended, e.g. "guaranteeorg_currency" gives
     * "guaranteeorg,currency,guaranteeorgtext,currencytext".
     */
    private String groupString = null;
    private String orderString = null;
    /**
     * Conditions for the contract query, added by init and passed as an array to whichever
     * contract query queryBillData runs.
     */
    private final List<QFilter> filterList = new ArrayList<>(12);

	/**
	 * Guarantor view: one row per guarantor entry, with ratio taken from that entry and the
	 * guaranteed-side regratio and regamount fixed at 0, so the columns line up with
	 * GUARANTEEDCONTRACT_FIELDS.
	 */
	private static final String GUARANTEECONTRACT_FIELDS = "id,billno,org,entry_guaranteeorg.a_guaranteeorg as guaranteeorg,entry_guaranteeorg.a_guaranteeorgtext as guaranteeorgtext," +
			"guaranteedorg,guaranteedorgtext,creditor,entry_guaranteeorg.a_guaranteetype as guaranteetype,creditortype,creditortext,guarantee,guarantee.name as guaranteetext," +
			"currency,currency.name currencytext,amount,entry_guaranteeorg.a_gratio as ratio,begindate,enddate,bizstatus,iscrossguarantee,entry_guaranteeorg.a_gratio as gratio, entry_guaranteeorg.a_gamount as gamount," +
			" 0 as regratio, 0 as regamount";

	/**
	 * Guaranteed view: one row per guaranteed-organization entry, with ratio and regratio from
	 * that entry and gratio and gamount fixed at 0.
	 */
	private static final String GUARANTEEDCONTRACT_FIELDS = "id,billno,org,guaranteeorg,guaranteeorgtext," +
			"entry_guaranteedorg.b_guaranteedorg as guaranteedorg,entry_guaranteedorg.b_guaranteedorgtext as guaranteedorgtext,creditor,guaranteetype,creditortype,creditortext," +
			"guarantee,guarantee.name as guaranteetext," +
			"currency,currency.name currencytext,amount,entry_guaranteedorg.b_gratio as ratio,begindate,enddate,bizstatus,iscrossguarantee, entry_guaranteedorg.b_gratio as regratio," +
			" entry_guaranteedorg.b_gamount as regamount, 0 as gratio, 0 as gamount";

	/**
	 * Output columns. delayed is 1 when today, compared by day after formatting both dates as
	 * yyyy-MM-dd, is later than a non-null enddate; closed is 1 for bizstatus 'closed'; dutyamount
	 * is added by queryBillData.
	 */
	private static final String TOTAL_FIELDS = "id,billno,org,guaranteeorg,creditor,guarantee," +
			"guaranteeorgtext,guaranteedorg,guaranteedorgtext,creditortext," +
			"currency,guaranteetext,currencytext," +
			"amount,dutyamount," +
			"begindate,enddate," +
			"case when to_date(to_char(date(),'yyyy-MM-dd'),'yyyy-MM-dd') > to_date(to_char(enddate,'yyyy-MM-dd'),'yyyy-MM-dd') and enddate is not null then 1 else 0 end delayed," +
			"case when bizstatus = 'closed' then 1 else 0 end closed, gratio, gamount, regratio, regamount";

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        init(queryParam);
        DataSet sourceDS = queryBillData();
        // An empty result is returned without narrowing it to TOTAL_FIELDS.
        if(sourceDS.copy().isEmpty()){
            return sourceDS;
        }
		// 返回列
		return sourceDS.select(TOTAL_FIELDS);
    }

    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        // Adds the selected duty currency's id as a constant dutycurrency column on every row;
        // filter_dutycurrency must be present in paramMap.
        return dataSet.addField(((DynamicObject)paramMap.get("filter_dutycurrency")).getString("id"),"dutycurrency");
    }

    @Override
    public String sumNameField(){
        // 获取维度文本字段
        String dimension = (String)paramMap.get("filter_statdim");
		// The first dimension part names the label column, e.g. "guaranteeorg_currency" gives
		// "guaranteeorgtext".
		String[] split = dimension.split("_");
		return split[0]+"text";
    }

    @Override
    protected List<String> orinalAmountField(){
        // gamount and regamount are listed as amount columns here, but sumAmountFields returns
        // only amount and dutyamount.
        return Arrays.asList("amount", "dutyamount", "gamount", "regamount");
    }

    @Override
    public List<String> groupFields(){
        // Splits groupString from init, e.g. "creditor,creditortext" becomes two group columns.
        return Arrays.stream(groupString.split(",")).collect(Collectors.toList());
    }

    @Override
    public List<String> sumAmountFields(){
        List<String> fields = new ArrayList<>();
		fields.add("amount");
		fields.add("dutyamount");
        return fields;
    }

    @Override
    protected boolean isNeedDimCurrency(){
        return false;
    }

    /**
     * 查合同数据
     * @return 合同数据（含担保责任金额）
     */
    private DataSet queryBillData() {
        DataSet sourceDS = null;
		// Only the guaranteedorg dimension reads the guaranteed-organization entries; every other
		// dimension uses the guarantor field list. distinct drops identical rows in either case.
		if("guaranteedorg".equals(paramMap.get("filter_statdim"))){
			sourceDS = QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_guaranteecontract",
					"gm_guaranteecontract", GUARANTEEDCONTRACT_FIELDS, filterList.toArray(new QFilter[0]), orderString).distinct();
        }
		else {
			sourceDS = QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_guaranteecontract",
					"gm_guaranteecontract", GUARANTEECONTRACT_FIELDS, filterList.toArray(new QFilter[0]), orderString).distinct();
		}
        // With no contracts, an empty bill data set is returned and no usage queries run.
        if(sourceDS == null || sourceDS.copy().isEmpty()){
            return GmReportHelper.createEmptyBillDataSet();
        }
        Set<Long> ids = GmReportHelper.getDataIds(sourceDS);
		// Usages must be audited and linked to the loaded contracts; usages whose source type is
		// cfm_creditlimit or creditm_limit_framework are left out.
		QFilter qFilter = new QFilter("gsrcbilltype", "!=", "cfm_creditlimit").and("gsrcbilltype", "!=", "creditm_limit_framework")
				.and("gcontract.id", "in", ids).and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // The three loan bill types are renamed cfm_loanbill, so they share one id set and match
        // the billtype that queryLoanBillDs returns.
        DataSet guaranteeUse = QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_guaranteeuse",
				"gm_guaranteeuse", "gcontract.id gcontractid,gdebtcurrency,case when gsrcbilltype in ('cfm_loanbill_b_l','cfm_loanbill_e_l','cim_invest_loanbill') then 'cfm_loanbill' else gsrcbilltype end as gsrcbilltype,gsrcbillid,gratio,gdebtbalance",
				new QFilter[]{qFilter}, null);
		// Groups source bill ids by their renamed type, so each bill type is queried once.
		Map<String, Set<Long>> guaranteeUseMap = getGuaranteeUseMap(guaranteeUse.copy());

		// Types without usages get this empty set, and each helper then returns an empty bill data
		// set for it.
		Set<Long> emptySet = new HashSet<>(16);
		// 各单据反向关联查询剩余余额
		DataSet lgDS = queryLetterOfGuaranteeDs(guaranteeUseMap.get("gm_letterofguarantee")==null?emptySet:guaranteeUseMap.get("gm_letterofguarantee"));
		// queryPayableBillDs removes settled or split drafts from the set it receives, which is
		// the set stored in guaranteeUseMap.
		DataSet payableBillDs = queryPayableBillDs(guaranteeUseMap.get("cdm_payablebill")==null ? emptySet:guaranteeUseMap.get("cdm_payablebill"));
		DataSet lcDS = queryLetterCreditDs(guaranteeUseMap.get("lc_lettercredit") == null ? emptySet : guaranteeUseMap.get("lc_lettercredit"));
		DataSet loanBillDs = queryLoanBillDs(guaranteeUseMap.get("cfm_loanbill") == null ? emptySet : guaranteeUseMap.get("cfm_loanbill"));
		DataSet debtRegisterDs = queryDebtRegister(guaranteeUseMap.get("gm_debt_register")==null? emptySet:guaranteeUseMap.get("gm_debt_register"));
		DataSet leaseContractDs = queryLeaseContract(guaranteeUseMap.get("fl_receiptbill")==null? emptySet:guaranteeUseMap.get("fl_receiptbill"));
		// Every helper selects billtype, id and camount, so the six results can be unioned and
		// joined on id plus billtype.
		lgDS = lgDS.copy().union(new DataSet[]{payableBillDs, lcDS, loanBillDs, debtRegisterDs, leaseContractDs});
		// The left join keeps usages whose bill was filtered out by a helper. Types outside the
		// six keep their stored gdebtbalance, gm_debt_register takes camount whole, and the rest
		// take camount*gratio/100, e.g. camount 1,000,000 at gratio 40 gives 400,000.
		guaranteeUse = guaranteeUse.copy().leftJoin(lgDS).on("gsrcbillid", "id").on("gsrcbilltype", "billtype").select(new String[]{"gcontractid", "gdebtcurrency", "gsrcbilltype",
				"gsrcbillid", "gratio", "case when gsrcbilltype not in ('gm_letterofguarantee','cdm_payablebill','lc_lettercredit','cfm_loanbill','fl_receiptbill','gm_debt_register')" +
				" then gdebtbalance when gsrcbilltype='gm_debt_register' then camount when camount=null then 0 else camount*gratio/100 end as gdebtbalance"}
		).finish();
		// 查询汇率
		DataSet exchangeRateDataSet = getExchangeRateDataSet(guaranteeUse.copy());
		// 汇率转换
		guaranteeUse = guaranteeUse.copy().join(exchangeRateDataSet).on("gdebtcurrency", "tarcurrency").select(new String[]{"gcontractid", "rate*gdebtbalance gdebtbalance"} ).finish();
		// 进行汇总
		DataSet guaranteeUseGroup = guaranteeUse.groupBy(new String[]{"gcontractid"}).sum("gdebtbalance").finish();

		// 加上担保责任金额字段
		RowMeta rowMeta = sourceDS.getRowMeta();
		// rowMeta is read before the join so the select keeps exactly the contract columns and
		// adds dutyamount. dutyamount is gdebtbalance*ratio/100, e.g. 56,000 at ratio 50 gives
		// 28,000; a cross-guarantee row where guaranteeorg equals org gets 0.
		return sourceDS.leftJoin(guaranteeUseGroup).on("id", "gcontractid").select(rowMeta.getFieldNames(),
				new String[]{"case when iscrossguarantee=true and guaranteeorg=org then 0 else gdebtbalance*ratio/100 end dutyamount"}
		).finish();
    }

	/**
	 * 根据单据类型分组，并返回各单据id
	 * @param joinedDS
	 * @return key：单据类型名称  value: 单据id列表
	 */
	private Map<String, Set<Long>> getGuaranteeUseMap(DataSet joinedDS) {
		Map<String, Set<Long>> map = new HashMap<>(8);
		if (joinedDS.isEmpty()) {
			return map;
		}
		// Each usage row adds its bill id to the set for its type; repeated ids collapse in the
		// set.
		for (Row row : joinedDS.copy()) {
			String gSrcBillType = row.getString("gsrcbilltype");
			Long gSrcBillId = row.getLong("gsrcbillid");
			Set<Long> ids = map.get(gSrcBillType);
			if (ids == null) {
				ids = new HashSet<>(16);
			}
			ids.add(gSrcBillId);
			map.put(gSrcBillType, ids);
		}
		return map;
	}

	/**
	 * 租赁合同：
	 * 	提款金额 - 租金支付单还款金额合计
	 */
	private DataSet queryLeaseContract(Set<Long> ids) {
		if (EmptyUtil.isEmpty(ids)) {
			return GmReportHelper.createEmptyBillDataSet();
		}
		Date filterCutOffDate = (Date) paramMap.get("filter_cutoffdate");
		// Only lease bills with a business date on or before the cutoff count.
		QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", ids).and("bizdate", "<=", filterCutOffDate) };
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "fl_receiptbill", "fl_receiptbill","'fl_receiptbill' as billtype,id,drawamount", qFilters, null);
		// 查还款单并进行汇总
		Set<Long> flIds = GmReportHelper.getDataIds(dataSet);
		// Repayments count only from audited rent-pay bills dated by the cutoff, matched through
		// each entry's loan bill id.
		QFilter[] rentPayFilters = new QFilter[]{new QFilter("loans.e_loanbill.id", "in", flIds).and("bizdate", "<=", filterCutOffDate).and("billstatus", "=", BillStatusEnum.AUDIT.getValue())};
		DataSet rentPayDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "fl_rentpaybill",
				"fl_rentpaybill","id,loans.e_loanbill.id as loanbillid,loans.e_repayamount as repayamount",rentPayFilters, null);
		DataSet rentPayGroupDs = rentPayDs.groupBy(new  String[]{"loanbillid"}).sum("repayamount").finish();
		// camount is drawamount minus the summed repayments, e.g. 500,000 drawn and 200,000 repaid
		// gives 300,000; a bill with no repayments keeps its drawamount.
		return dataSet.leftJoin(rentPayGroupDs).on("id","loanbillid").select(new String[]{"billtype","id","drawamount-case when repayamount = null then 0 else repayamount end as camount"}).finish();
	}

	/**
	 * 融资登记
	 * 占用金额合计 - 释放金额合计
	 */
	private DataSet queryDebtRegister(Set<Long> ids) {
		if (EmptyUtil.isEmpty(ids)) {
			return GmReportHelper.createEmptyBillDataSet();
		}
		Date filterCutOffDate = (Date) paramMap.get("filter_cutoffdate");
		// Only occupy records that began on or before the cutoff are read for the given ids.
		QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", ids).and("changetype", "=", DebtChangeTypeEnum.DEBT_OCCUPY.getValue())
				.and("begindate", "<=", filterCutOffDate) };
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_debt_register", "gm_debt_register","bindid,'gm_debt_register' as billtype,id,occupyamount", qFilters, null);
		// 根据bindid 分组查询释放金额
		Set<String> debtIds = new HashSet<>(16);
		// bindid links an occupy record to its release records, so it is collected to query the
		// releases.
		for(Row row: dataSet.copy()){
			debtIds.add(row.getString("bindid"));
		}
		// Releases count only when they are audited and registered on or before the cutoff.
		QFilter[] releaseFilters = new QFilter[] { new QFilter("bindid", "in", debtIds).and("changetype", "=", DebtChangeTypeEnum.DEBT_RELEASE.getValue())
				.and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
				.and("registerdate", "<=", filterCutOffDate) };
		DataSet releaseDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_debt_register",
				"gm_debt_register","id,bindid,releaseamount",releaseFilters, null);
		// 把各分组的释放金额汇总一下
		DataSet releaseGroupDs = releaseDataSet.groupBy(new  String[]{"bindid"}).sum("releaseamount").finish();
		// The join is on bindid, so all releases sharing a bindid reduce every occupy row with
		// that bindid.
		return dataSet.leftJoin(releaseGroupDs).on("bindid","bindid").select(new String[]{"billtype","id","occupyamount-case when releaseamount = null then 0 else releaseamount end as camount"}).finish();
	}

	/**
	 * 借款单
	 * 提款金额 - 已确认还款单还款金额合计
	 */
	private DataSet queryLoanBillDs(Set<Long> ids ) {
		if (EmptyUtil.isEmpty(ids)) {
			return GmReportHelper.createEmptyBillDataSet();
		}
		Date filterCutOffDate = (Date) paramMap.get("filter_cutoffdate");
		// Loan bills of loantype "sl" are excluded, as are bills with a business date after the
		// cutoff.
		QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", ids).and("loantype", "!=", "sl").and("bizdate", "<=", filterCutOffDate) };
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "cfm_loanbill", "cfm_loanbill","'cfm_loanbill' as billtype,id,drawamount", qFilters, null);
		// 查还款单并进行汇总
		Set<Long> cfmIds = GmReportHelper.getDataIds(dataSet);
		if(EmptyUtil.isEmpty(ids)){
			return GmReportHelper.createEmptyBillDataSet();
		}
		// Only audited repayments marked "yetconfirm" and dated by the cutoff reduce a loan's
		// balance.
		QFilter[] repaymentFilters = new QFilter[]{new QFilter("loans.e_loanbill.id", "in", cfmIds).and("bizdate", "<=", filterCutOffDate).and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
				.and("confirmstatus", "=", "yetconfirm")};
		DataSet repaymentDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "cfm_repaymentbill",
				"cfm_repaymentbill","id,loans.e_loanbill.id as loanbillid,loans.e_repayamount as repayamount",repaymentFilters, null);
		// 根据借款单id进行汇总
		DataSet repaymentGroupDs = repaymentDs.groupBy(new  String[]{"loanbillid"}).sum("repayamount").finish();
		// camount is drawamount minus confirmed repayments, or drawamount alone when there are
		// none.
		return dataSet.leftJoin(repaymentGroupDs).on("id","loanbillid").select(new String[]{"billtype","id","drawamount-case when repayamount = null then 0 else repayamount end as camount"}).finish();
	}

	/**
	 * 信用证
	 * 开证金额（含上浮比例） - 到单付款金额合计
	 * */
	private DataSet queryLetterCreditDs(Set<Long> ids) {
		if (EmptyUtil.isEmpty(ids)) {
			return GmReportHelper.createEmptyBillDataSet();
		}
		Date filterCutOffDate = (Date) paramMap.get("filter_cutoffdate");
		QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", ids).and("bizdate", "<=", filterCutOffDate) };
		// debtamount includes the upper tolerance, e.g. amount 1,000,000 with amountscaleupper 10
		// gives 1,100,000.
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "lc_lettercredit",
				"lc_lettercredit","'lc_lettercredit' as billtype,id,amount*(1+amountscaleupper/100) as debtamount", qFilters, null);
		// 查到单付款并进行汇总
		Set<Long> lcIds = GmReportHelper.getDataIds(dataSet);
		if(EmptyUtil.isEmpty(ids)){
			return GmReportHelper.createEmptyBillDataSet();
		}
		// The real payment date is compared with 23:59:59 on the cutoff day, so payments made at
		// any time that day count, while the arrival date is compared with the cutoff value as
		// passed.
		QFilter[] arrivalFilters = new QFilter[]{new QFilter("lettercredit.id", "in", lcIds)
				.and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
				.and("arrivaldate", "<=", filterCutOffDate)
				.and("entrys.realpaydate", "<=", DateUtils.stringToDate(DateUtils.formatString(filterCutOffDate,"yyyy-MM-dd")+" 23:59:59", "yyyy-MM-dd HH:mm:ss"))};
		DataSet arrivalDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "lc_arrival",
				"lc_arrival","id,lettercredit.id as lettercreditid, entrys.arrpayamount as doneamount",arrivalFilters, null);
		DataSet arrivalGroupDs = arrivalDs.groupBy(new  String[]{"lettercreditid"}).sum("doneamount").finish();
		// camount is debtamount minus the summed arrival payments.
		return dataSet.leftJoin(arrivalGroupDs).on("id","lettercreditid").select(new String[]{"billtype","id","debtamount-case when doneamount = null then 0 else doneamount end as camount"}).finish();
	}

	/**
	 * 应付票据
	 */
	private DataSet queryPayableBillDs(Set<Long> ids) {
		if (EmptyUtil.isEmpty(ids)) {
			return GmReportHelper.createEmptyBillDataSet();
		}
		// 排除截止日前已拆分、已结清的票据
		Date filterCutOffDate = (Date) paramMap.get("filter_cutoffdate");
		// Audited split or payoff trades dated strictly before the cutoff remove their drafts from
		// the id set.
		QFilter[] draftFilters = new QFilter[]{new QFilter("entrys.draftbill.id", "in", ids)
				.and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
				.and("tradetype", "in", Arrays.asList("billsplit","payoff"))
				.and("bizdate", "<", filterCutOffDate)};
		DataSet draftDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "cdm_drafttradebill",
				"cdm_drafttradebill","entrys.draftbill.id as draftbillid",draftFilters,null);
		for(Row row : draftDs.copy()){
			Long  draftBillId = row.getLong("draftbillid");
			ids.remove(draftBillId);
		}
		// If every draft was split or settled, no payable bill query runs.
		if(EmptyUtil.isEmpty(ids)){
			return GmReportHelper.createEmptyBillDataSet();
		}
		// Each remaining draft issued by the cutoff contributes its full amount as camount; the
		// guarantee ratio is applied later in queryBillData.
		QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", ids).and("issuedate", "<=", filterCutOffDate) };
		return QueryServiceHelper.queryDataSet(this.getClass().getName() + "cdm_payablebill",
				"cdm_payablebill","'cdm_payablebill' as billtype,id,amount camount", qFilters, null);
	}

	/**
	 * 保函：截止日仍有效的保函金额
	 */
	private DataSet queryLetterOfGuaranteeDs(Set<Long> ids) {
		if (EmptyUtil.isEmpty(ids)) {
			return GmReportHelper.createEmptyBillDataSet();
		}
		Date filterCutOffDate = (Date) paramMap.get("filter_cutoffdate");
		// The filters must all hold: started by the cutoff, and neither claimed nor cancelled by
		// then, meaning each date is empty or later than the cutoff. A valid letter contributes
		// its full amount.
		QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", ids), new QFilter("startdate", "<=", filterCutOffDate),
				new QFilter("claimdate", ">", filterCutOffDate).or(new QFilter("claimdate","is null",null)),
				new QFilter("canceldate", ">", filterCutOffDate).or(new QFilter("canceldate","is null",null))};
		return QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_letterofguarantee",
				"gm_letterofguarantee","'gm_letterofguarantee' as billtype,id,amount camount", qFilters, null);
	}

    /**
     * 获取汇率数据
     * @param  joinedDS 查询到的数据集
     * @return 汇率数据集
     */
    private DataSet getExchangeRateDataSet(DataSet joinedDS){
        // 目标币别
		Long dutyCurrencyId = ((DynamicObject)paramMap.get("filter_dutycurrency")).getLong("id");
		// 原币集合
        List<Long> currencyIdList = new ArrayList<>(16);
        // Rows without a debt currency are skipped; repeated currencies stay in the list.
        joinedDS.copy().iterator().forEachRemaining(v -> {
            if (EmptyUtil.isNoEmpty(v.getLong("gdebtcurrency"))) {
                currencyIdList.add(v.getLong("gdebtcurrency"));
            }
        });
		String queryType = (String)paramMap.get("filter_queryway");
        // Rates are taken at the current date, not the cutoff; the last argument is true when
        // filter_queryway equals the ORG query way.
        return TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, dutyCurrencyId, TmcOrgDataHelper.getCurrentOrgId(), DateUtils.getCurrentDate(),
                ReportOrgQueryWayEnum.ORG.getValue().equals(queryType));
    }

    /**
     * 报表初始化
     * @param reportQueryParam 查询参数
     */
    private void init(ReportQueryParam reportQueryParam) {
        paramMap = transQueryParam(reportQueryParam);
        // Custom parameters overwrite any keys with the same name from transQueryParam.
        paramMap.putAll(reportQueryParam.getCustomParam());
        FilterInfo filters = reportQueryParam.getFilter();
        String dimension = (String)paramMap.get("filter_statdim");
        StringBuilder group = new StringBuilder(dimension.replaceAll("_", ","));
        String[] dimensions = dimension.split("_");
        for (String s : dimensions) {
            group.append(",").append(s).append("text");
        }
        groupString = group.toString();
        orderString = dimension.replaceAll("_", ",");
        DynamicObjectCollection guarantees = (DynamicObjectCollection)paramMap.get("filter_guarantee");
        FilterItemInfo beginDate = filters.getFilterItem("filter_begindate");
        FilterItemInfo endDate = filters.getFilterItem("filter_enddate");
        FilterItemInfo cutOffDate = filters.getFilterItem("filter_cutoffdate");
        FilterItemInfo currency = filters.getFilterItem("filter_currency");
        FilterItemInfo closed = filters.getFilterItem("filter_closed");
        List<Long> orgIds = getQueryOrgIds(reportQueryParam);
        if (EmptyUtil.isNoEmpty(guarantees)) {
            // Restricts contracts to the chosen guarantee types by their primary keys, but only
            // when some are chosen.
            filterList.add(new QFilter("guarantee", "in", guarantees.stream().map(DataEntityBase::getPkValue).toArray()));
        }
        GmReportHelper.getOrgFilter(orgIds, filterList);
        GmReportHelper.getGuaranFilter(paramMap, filterList);
        // Begin date and cutoff date go through the helper as one combined date filter.
        filterList.add(GmReportHelper.getDateFilter(beginDate, cutOffDate));
        // The end-date bound applies only when an end date is given.
        if(EmptyUtil.isNoEmpty(endDate.getValue())){
            filterList.add(new QFilter("enddate", "<=", endDate.getValue()));
        }
        GmReportHelper.dealFilter(filterList, "currency", currency);
		filterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
		// 是否含已关闭的数据
        if(!(Boolean) closed.getValue()){
            filterList.add(new QFilter("bizstatus", "!=", "closed"));
        }
        else {
			filterList.add(new QFilter("closetime", ">", cutOffDate.getValue()).or("closetime","is null",null));
        }
        // Only for the plain creditor dimension, contracts whose creditor text is a single space
        // or empty are dropped so they do not form a blank group.
        if("creditor".equals(dimension)) {
			filterList.add(new QFilter("creditortext", "!=", " ").and("creditortext", "!=", ""));
        }
    }
}
