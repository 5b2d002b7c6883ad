/*
 * Builds a guarantee-contract report of guaranteed amounts and occupied exposure, converted into a
 * chosen statistics currency and grouped by a chosen dimension. reDealResultDataSet first calls
 * init, which fills paramMap, groupString, orderString, statCurrency and filterList; every later
 * method reads that state, so init must run first. queryBillData loads audited contracts and their
 * audited guarantee-use rows. It prices each use from the outstanding balance of its source bill
 * as of the cut-off date, converts that balance, and spreads it onto each guarantee-org entry as
 * dutyamount. The rows are then grouped and shaped either into a flat list with optional subtotals
 * and a grand total, or into a tree split by counterparty category.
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

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.gm.common.enums.DebtChangeTypeEnum;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.constant.GmReportResConst;
import kd.tmc.gm.helper.GmReportHelper;

/**
 * <p>担保合同报表插件</p>
 *
 */
public class GuaranteeContractRptDataListPlugin extends AbstractTmcTreeReportDataPlugin {

	/**
	 * Fields flatten the entry_guaranteeorg entries, so each contract yields one row per
	 * guarantee-org entry. The entry's ratio later scales the occupied balance into dutyamount.
	 */
	private static final String GUARANTEECONTRACT_FIELDS = "id,bizdate,org,entry_guaranteeorg.id as entryid,entry_guaranteeorg.a_guaranteeorg as guaranteeorg" +
			",entry_guaranteeorg.a_guaranteeorgtext as guaranteeorgtext,creditor,entry_guaranteeorg.a_guaranteetype as guaranteetype" +
			",creditortype,creditortext,guarantee,guarantee.name as guaranteetext,currency,currency.name currencytext,amount" +
			",entry_guaranteeorg.a_gratio as ratio,iscrossguarantee";
	private static final String TOTAL_FIELDS = "org,guaranteeorg,creditor,guarantee,guaranteeorgtext,creditortext,currency,guaranteetext" +
			",currencytext,id,tarcurrency,rate,amount,dutyamount,amount_report,dutyamount_report";
	/**
	 * Fallback org view used by dealBillDataSetByOrg when the filter_orgview parameter is empty.
	 */
	private static final Long DEFAULTORGVIEWID = 8L; //管理组织视图
	// 属性
	private Map<String,Object> paramMap = null;
	/**
	 * Grouping columns, built in init as the statdim dimensions followed by each dimension plus
	 * "text". For example, "creditor_currency" becomes
	 * "creditor,currency,creditortext,currencytext".
	 */
	private String groupString = null;
	/**
	 * The statdim dimensions joined with commas, used as the sort order of the contract query.
	 */
	private String orderString = null;
	/**
	 * Primary key of the filter_statcurrency parameter; it is written into every result row as the
	 * statcurrency column.
	 */
	private Long statCurrency = null;
	/**
	 * Contract query conditions, filled only by init and read by queryBillData.
	 */
	private final List<QFilter> filterList = new ArrayList<QFilter>(12);

	/**
	 * Supplies no rows; the report's data is produced in reDealResultDataSet, which also ignores
	 * the dataSet it is given.
	 */
	@Override
	public DataSet queryDataSet(ReportQueryParam queryParam) {
		return null;
	}

	/**
	 * Entry point for the report rows: initialise state, query and price the contracts, then shape
	 * them as a tree or a list depending on statdim.
	 */
	@Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
		//给this 的公共变量赋值
		this.init(queryParam);

		//第一步：查询数据
		DataSet billDataSet = queryBillData();

		// The check runs on a copy, as elsewhere in this class, so billDataSet is left for the
		// shaping steps below.
		if (billDataSet.copy().isEmpty()) {
			//无数据直接返回
			return billDataSet;
		}

		//树形与列表处理
		if (this.needTreeList()) {
			// Reached only when statdim has no currency part and is not exactly "guarantee", for
			// example "creditor" or "guaranteeorg".
			return handleTreeDataSet(billDataSet);
		} else {
			return this.handleListDataSet(billDataSet);
		}
    }

	/**
	 * Original-currency amount columns; the converted counterparts used for all totals here are
	 * amount_report and dutyamount_report.
	 */
	@Override
	protected List<String> orinalAmountField() {
		// These are the columns that carry a matching _report column after currency conversion in
		// groupByStatdim.
		return Arrays.asList("amount", "dutyamount");
	}

	// 列表数据转换
	private DataSet handleListDataSet(DataSet billDataSet) {
		// 表头 或 【合计】分录行， 是否需要显示合计行
		boolean isTotal = (boolean) paramMap.get("filter_istotal");
		//合同币金额、原币金额汇总
		DataSet groupDataSet = groupByStatdim(billDataSet);
		// Detail rows take the group's max contract id as rowid and a fixed detail caption. They
		// are stamped with sumlevel 0 so the total helpers can tell them apart from subtotal and
		// total rows.
		groupDataSet = groupDataSet.select("id rowid,amount,dutyamount,amount_report,dutyamount_report,'"+ GmReportResConst.getGmReportResConst16() +"' detail," + groupString)
				.addFields(new String[]{statCurrency + "","0"}
							, new String[]{"statcurrency", "sumlevel"});

		// When totals are on, subtotal rows and a grand-total row with sumlevel 2 are appended.
		if (isTotal) {
			//增加表头合计行
			groupDataSet = this.sumDataSet(groupDataSet);
		}
		// Original-currency columns are kept only when currency is a dimension, because only then
		// does each row hold a single currency.
		String statDim = (String)paramMap.get("filter_statdim");
		// pid is fixed to '0', so every list row sits at the root.
		String select = "amount_report,dutyamount_report,rowid,'0' pid,sumlevel,'"+ GmReportResConst.getGmReportResConst16() +"' detail," + groupString;
		DataSet allDataSet;
		if (statDim.contains("currency")) {
			allDataSet = groupDataSet.select("amount,dutyamount,"+ select);
		} else {
			allDataSet = groupDataSet.select(select);
		}
		//添加统计币别
		return allDataSet.addField(statCurrency + "","statcurrency");
	}

	/**
	 * Combines the detail rows with their subtotals, then appends one grand-total row. That row is
	 * marked sumlevel 2 and given a fresh global id as rowid.
	 */
	private DataSet sumDataSet(DataSet dataSet) {
		//获取合计列
		List<String> sumFields = this.sumFields();
		//增加子合计
		DataSet subSumDataSet = genSubTotalDataSet(dataSet, sumFields);
		//增加全合计
		DataSet sumDataSet = addAllTotalDataSet(dataSet, sumFields, getTotalField());
		//子合计与全合计 返回值
		sumDataSet = sumDataSet.updateFields(new String[]{"sumlevel", "rowid", "statcurrency"}
						, new String[]{"2", DBServiceHelper.genGlobalLongId() + "", statCurrency + ""});
		// Result order: the detail and subtotal rows from genSubTotalDataSet first, then the
		// grand-total row.
		return subSumDataSet.union(sumDataSet);
	}

	//子合计字段获取
	private DataSet genSubTotalDataSet(DataSet billDataSet, List<String> sumFields) {
		String[] dimensions = ((String)paramMap.get("filter_statdim")).split("_");
		int dimensionLength = dimensions.length;
		DataSet subTotalDs = billDataSet.copy();
		//子合计处理，类似下标方式处理
		if (dimensionLength >= 2) {
			for (int i = 0; i < (dimensionLength - 1); i++) {
				List<String> groups = getSubGroups(i);
				//按照统计维度(即groupBy基准字段)，分组汇总
				subTotalDs = addSubTotalDataSet(subTotalDs, groups, sumFields, getTotalField());
				// The row layout is read from a copy so the mapped data set keeps the same
				// columns.
				RowMeta newRowMetas = subTotalDs.copy().getRowMeta();
				// Rewrites every subtotal row with a fresh global rowid. Otherwise a subtotal
				// would carry the rowid of a detail row and the row ids would no longer be unique.
				subTotalDs = subTotalDs.map(new MapFunction() {
					@Override
					public RowMeta getResultRowMeta() {
						return newRowMetas;
					}

					@Override
					public Object[] map(Row row) {
						String[] fieldNames = newRowMetas.getFieldNames();
						Object[] values = new Object[fieldNames.length];
						for (int j = 0; j < fieldNames.length; j++) {
							// 子合计行使用新的行id
							if ("rowid".equals(fieldNames[j])) {
								values[j] = DBServiceHelper.genGlobalLongId();
							} else {
								values[j] = row.get(fieldNames[j]);
							}
						}
						return values;
					}
				});
				// Re-sorts the combined rows by the same leading dimensions used for grouping, so
				// each pass's subtotals are ordered among their group's rows.
				billDataSet = billDataSet.union(subTotalDs).orderBy(getSubOrderBy(i));
			}
		}
		return billDataSet;
	}

	// 为子级合计排序
	private String[] getSubOrderBy(int i) {
		String dimension = (String)paramMap.get("filter_statdim");
		String[] dimensions = dimension.split("_");
		if (dimensions.length < i) {
			return dimensions;
		}
		String[] orders = new String[dimensions.length -i -1];
		System.arraycopy(dimensions, 0, orders, 0, dimensions.length - i -1 );
		return orders;
	}

	// 获取总计
	private String getTotalField() {
		// Returns the text column of the first dimension, such as "creditortext" for
		// "creditor_currency". The total helpers receive this as the column that holds the total
		// caption.
		String dimension = (String) paramMap.get("filter_statdim");
		String[] split = dimension.split("_");
		return split[0] + "text";
	}

	// 子合计，作为基准的字段
	private List<String> getSubGroups(int i) {
		String[] dimensions = ((String) paramMap.get("filter_statdim")).split("_");
		List<String> groups = new ArrayList<String>(3);
		for (int j = 0; j < (dimensions.length - i - 1); j++) {
			groups.add(dimensions[j]);
			groups.add(dimensions[j] + "text");
		}
		return groups;
	}

	// 是否是分组
	private boolean needTreeList() {
		String dimensions = (String) paramMap.get("filter_statdim");
		return !dimensions.contains("currency") && !dimensions.equals("guarantee");

	}

	/**
	 * Only guaranteeorg and creditor have tree handling; any other dimension that reaches here is
	 * returned as queried, without grouping or conversion.
	 */
	private DataSet handleTreeDataSet(DataSet dataSet) {
		// 统计维度
		String statdim = (String)paramMap.get("filter_statdim");
		if ("guaranteeorg".equals(statdim)) {
			return handleTreeDataSet(dataSet,"guaranteeorg", "guaranteetype");

		} else if ("creditor".equals(statdim)) {
			return handleTreeDataSet(dataSet,"creditor", "creditortype");
		}
		return dataSet;
	}

	/**
	 * Splits rows by the category value held in filterField and builds one block per category. The
	 * blocks are unioned in a fixed order through the temporary sort column: org 0, bank 1,
	 * financial institution 2, partner 3, other 4.
	 */
	private DataSet handleTreeDataSet(DataSet dataSet, String idField, String filterField) {
		// 表头 或 【合计】分录行， 是否需要显示合计行
		boolean isTotal = (boolean)paramMap.get("filter_istotal");
		DataSet allDataSet;
		DataSet ds = dataSet.copy();
		//按类型拆分数据：组织、银行、金融机构、往来单位、其他
		DataSet orgDs = ds.filter(filterField+ "='bos_org' or " + filterField + "='tmc_org'");
		DataSet bankDs = ds.filter(filterField+ "='tmc_bank'");
		DataSet finOrgDs = ds.filter(filterField+ "='tmc_otherbank'");
		DataSet customDs = ds.filter(filterField+ "='bd_bizpartner'");
		DataSet otherDs = ds.filter(filterField+ "='other'");

		// type is the name of the column that receives each row's category value in every block.
		String type = GmReportHelper.getType(idField);

		//银行
		DataSet bankTreeDs = createBankTree(groupByStatdim(bankDs), statCurrency, idField, type).addField("1", "sort");
		//金融机构
		DataSet finOrgTreeDs = createFinOrgTree(groupByStatdim(finOrgDs), statCurrency, idField, type).addField("2", "sort");
		//组织
		DataSet orgTreeDs = dealBillDataSetByOrg(groupByStatdim(orgDs), idField, GuaranteeTypeEnum.ORG.getValue(), type).addField("0", "sort");
		//往来单位类
		DataSet customListDs = getCustom(customDs, type, GuaranteeTypeEnum.PARTNER.getValue()).addField("3", "sort");
		//其他
		DataSet otherListDs = getCustom(otherDs, type, GuaranteeTypeEnum.OTHER.getValue()).addField("4", "sort");

		//汇总
		allDataSet = bankTreeDs.union(finOrgTreeDs).union(orgTreeDs).union(customListDs).union(otherListDs).orderBy(new String[]{"sort"}).removeFields(new String[]{"sort"});

		// The overall total row goes at the root (pid '0', level 1) with a fresh rowid, and is cut
		// to the same columns as the category blocks so the union lines up.
		if (isTotal) {
			// 【合计】分录独有字段
			DataSet totalDs = addAllTotalDataSet(allDataSet, sumFields(), null, getTotalField(), GmReportResConst.getGmReportResConst14())
						.addField("'0'", "pid")
						.addField("'" + DBServiceHelper.genGlobalLongId() + "'", "rowid")
						.addField("1", "level")
						.addField("'0'", "isgroupnode")
						.addNullField("detail")
						.addNullField(type)
						.select("rowid,pid,isgroupnode,level,sumlevel,amount_report,dutyamount_report,detail," + type + "," + groupString);

			//添加总计行
			allDataSet = allDataSet.union(totalDs);
		}
		//返回总值
		return allDataSet.addField(statCurrency + "", "statcurrency");
	}

	/** 组织 树处理 **/
	private DataSet dealBillDataSetByOrg(DataSet billDataSet, String idField
										, String totalCaptionKey, String type) {
		// An empty category still returns a data set with the common column layout, so the union
		// in handleTreeDataSet does not fail on mismatched columns.
		if (billDataSet.copy().isEmpty()) {
			//列表返回空值
			return emptyDataSet(billDataSet, type);
		}

		DynamicObject companyView = (DynamicObject) paramMap.get("filter_orgview");
		// Uses the org view chosen in the filter when present, otherwise DEFAULTORGVIEWID.
		Long companyViewId = EmptyUtil.isNoEmpty(companyView) ? (Long) companyView.getPkValue() : DEFAULTORGVIEWID;
		DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(companyViewId);
		String[] fieldNames = billDataSet.getRowMeta().getFieldNames();
		// The whole org tree of the view is left-joined to the grouped data, so every node is
		// present even without amounts. The org node's rowid becomes the org column. Ids are cast
		// to String to match the string ids of the other category blocks.
		DataSet ds = orgDateSet.leftJoin(billDataSet).on("rowid", idField)
				.select(new String[]{"rowid org","orgname","rowid","pid","isgroupnode","level", "0 sumlevel"}, fieldNames)
				.finish().addField(statCurrency +"","statcurrency")
				.updateFields(new String[]{"rowid", "pid"}
						, new String[]{"cast(rowid as String)", "cast(pid as String)"});
		// Rolls the converted amounts up the org hierarchy by level. subsort 1 is carried along
		// for ordering.
		DataSet sumDataSet = getSumDataSet(ds, "org,orgname," + groupString).addField("1","subsort");
		//子级汇总
		DataSet subDataSet = getSubDataSet(ds.copy(), sumFields(), sumDataSet);

		// subDataSet is reordered to sumDataSet's columns so the union aligns column by column.
		sumDataSet = sumDataSet.union(subDataSet.select(sumDataSet.getRowMeta().getFieldNames()));

		// Renames the org id and name columns to the active dimension's id and text columns, so
		// org rows fit the same groupString layout as the other categories.
		String str = "";
		if (groupString.contains("guaranteeorg")) {
			str = "org guaranteeorg,orgname guaranteeorgtext";
		} else if (groupString.contains("creditor")) {
			str = "org creditor,orgname creditortext";
		}

		// Every org row gets totalCaptionKey as its category value in the type column.
		String select = "rowid,pid,isgroupnode,level,sumlevel,amount_report," +
				"dutyamount_report,subsort,'" + GmReportResConst.getGmReportResConst16() + "' detail,'" + totalCaptionKey + "' " + type + "," + str;
		sumDataSet = sumDataSet.select(select).orderBy(new String[]{"subsort"});

		boolean isTotal = (boolean)paramMap.get("filter_istotal");
		// The category total row is placed at the root with a fresh rowid cast to String. It is
		// then pruned together with the tree by removeNoDataTreeDs, which drops nodes without
		// amounts.
		if (isTotal) {
			// 添加汇总行
			DataSet totalDs = addSubTotalDataSet(ds, new ArrayList<String>()
						, sumFields(), getTotalField(), GmReportHelper.getTotalCaption(totalCaptionKey))
							.updateField("isgroupnode", "'0'")
							.updateField("rowid", DBServiceHelper.genGlobalLongId() + "")
							.updateField("pid", "'0'")
							.updateField("rowid", "cast(rowid as String)")
							.addNullField("detail")
							.addField("'" + GuaranteeTypeEnum.TMCORG.getValue() + "'", type)
							.addField("1", "subsort")
							.select("rowid,pid,isgroupnode,level,sumlevel,amount_report,dutyamount_report," +
									"subsort, detail," + type + "," + groupString);
			//有合计行，结果 还需要union下
			sumDataSet = sumDataSet.union(totalDs);
		}
		// 删除无数据的树节点
		return removeNoDataTreeDs(sumDataSet.removeFields(new String[]{"subsort"}), sumFields()).removeFields(new String[]{"parentid"});
	}

	/**
	 *
	 * 往来单位类债权人 或 其他 树形处理
	 * */
	private DataSet getCustom(DataSet ds, String type, String guarantType) {
		// One id is generated up front and shared by the single summary row this method returns.
		long globalId = DBServiceHelper.genGlobalLongId();

		// Groups the category's rows and adds the inherited sumField column set to 0.
		DataSet rows = groupByStatdim(ds).addField("0", sumField);

		// 空数据处理
		if (rows.copy().isEmpty()) {
			// An empty category still yields the shared column layout.
			return emptyDataSet(rows, type);
		}

		// 获取总计
		String totalCaption = GmReportHelper.getTotalCaption(guarantType);
		// 合计行
		return addAllTotalDataSet(rows, sumFields(),null, getTotalField(), totalCaption)
				.addField("'" + globalId + "'", "rowid")
				.addField("'0'", "pid")
				.addField("1", "level")
				.addField("'0'", "isgroupnode")
				.addNullField("detail")
				.addField("'" + guarantType + "'", type)
				.updateField("sumlevel", "0")
				.select("rowid,pid,isgroupnode,level,sumlevel,amount_report,dutyamount_report,'" + GmReportResConst.getGmReportResConst16() + "' detail," + type + "," + groupString);
	}

	//空数据处理
	private DataSet emptyDataSet(DataSet ds, String type) {
		// Adds root-level placeholder columns with rowid '0' and a null category, then selects the
		// shared layout, so empty blocks union cleanly with the others.
		return ds.addField("'0'", "pid")
				.addField("'0'", "rowid")
				.addField("0", "sumlevel")
				.addField("1", "level")
				.addField("'0'", "isgroupnode")
				.addNullField("detail")
				.addNullField(type)
				.select("rowid,pid,isgroupnode,level,sumlevel,amount_report,dutyamount_report,detail," + type + "," + groupString);
	}

	/**
	 *
	 * 银行 树处理
	 * */
	private DataSet createBankTree(DataSet bankDs, Long tarCurrencyId, String idField, String type) {
		// Builds a bank tree: creditor rows become leaves under bank category nodes, amounts are
		// rolled up by level, and an optional bank total row is appended. Empty input returns the
		// shared empty layout.
		if (bankDs.copy().isEmpty()) {
			return emptyDataSet(bankDs, type);
		}
		// 组成树 的 债权人数据集
		Set<Long> bankIds = getDataSetFieldIds(bankDs, idField);
		// Loads the bd_finorginfo records for the creditor ids, passing bank_cate. Their pid
		// values identify the parent nodes fetched next.
		DataSet bdFinOrgInfoDs = getBaseDataSetOfChilds(bankIds, "bd_finorginfo", "bank_cate");
		// 获取源数据字段
		String[] fieldNames = bankDs.getRowMeta().getFieldNames();

		//包括树的 根节点、父节点、子节点2+
		Set<Long> bankTypeIds = getDataSetFieldIds(bdFinOrgInfoDs, "pid");
		// Parent category nodes from bd_bankcgsetting take the statistics currency as their
		// currency. genRootTypeFileds supplies the remaining data columns, so they can be unioned
		// with the leaf rows.
		DataSet bankCgSettingDs = getBaseDataSetOfParent(bankTypeIds, "bd_bankcgsetting")
									.addField(tarCurrencyId + "", "currency")
									.select(GmReportHelper.genRootTypeFileds(bankDs, groupString) + ",rowid,name orgname,pid,isgroupnode,level,0 sumlevel");
		// 债权人
		DataSet creditorDs = bankDs.leftJoin(bdFinOrgInfoDs).on(idField, "id")
									.select(fieldNames, new String[]{"rowid","name orgname","pid","isgroupnode","level","0 sumlevel"})
									.finish();
		// 最终银行树
		DataSet bankTreeDs = creditorDs.union(bankCgSettingDs)
									.updateFields(new String[]{"rowid","pid"}
											, new String[]{"cast(rowid as String)","cast(pid as String)"});
		//按层级汇总
		DataSet sumDataSet = getSumDataSet(bankTreeDs, groupString);
		// Every bank row gets 'tmc_bank' as its category value in the type column.
		String select = "rowid,pid,isgroupnode,level,sumlevel," +
				"amount_report,dutyamount_report,'" + GmReportResConst.getGmReportResConst16() + "' detail,'" +
				"tmc_bank' " + type + "," + groupString;
		sumDataSet = sumDataSet.select(select);
		// 是否需要显示合计行，表头，或分录合计行
		boolean isTotal = (boolean) paramMap.get("filter_istotal");
		// Optional bank total row at the root, with a fresh rowid and an empty detail column.
		if (isTotal) {
			// 添加汇总行
			DataSet totalDs = addSubTotalDataSet(bankTreeDs, new ArrayList<String>()
					,sumFields(), getTotalField(), GmReportHelper.getTotalCaption(GuaranteeTypeEnum.TMCBANK.getValue()))
					.updateField("isgroupnode", "'0'")
					.updateField("rowid", "'" + DBServiceHelper.genGlobalLongId() + "'")
					.updateField("pid", "'0'")
					.addNullField("detail")
					.addField("'" + GuaranteeTypeEnum.TMCBANK.getValue() + "'", type)
					.select("rowid,pid,isgroupnode,level,sumlevel,amount_report," +
							"dutyamount_report, detail," + type + "," + groupString);
			sumDataSet = sumDataSet.union(totalDs);
		}

		// Drops tree nodes that carry no amounts, then removes the parentid column from the
		// result.
		return removeNoDataTreeDs(sumDataSet, sumFields()).removeFields(new String[]{"parentid"});
	}

	/**
	 *
	 * 金融机构 树处理
	 * */
	private DataSet createFinOrgTree(DataSet finOrgDs, Long tarCurrencyId, String idField, String type) {
		// Same construction as createBankTree, but leaves come from bd_finorginfo linked through
		// finorgtype, and parent nodes come from bd_finorgtype.
		if (finOrgDs.copy().isEmpty()) {
			return emptyDataSet(finOrgDs, type);
		}
		// 组成树 的 债权人数据集
		Set<Long> finOrgIds = getDataSetFieldIds(finOrgDs, idField);

		// The pid values of these records select the institution-type nodes used as parents.
		DataSet bdFinOrgInfoDs = getBaseDataSetOfChilds(finOrgIds, "bd_finorginfo", "finorgtype");
		// 获取源数据字段
		String[] fieldNames = finOrgDs.getRowMeta().getFieldNames();
		Set<Long> finTypeIds = getDataSetFieldIds(bdFinOrgInfoDs, "pid");
		// 树的 顶节点、父节点、子节点2+
		DataSet finOrgTypeDs = getBaseDataSetOfParent(finTypeIds, "bd_finorgtype")
				.addField(tarCurrencyId + "", "currency")
				.select(GmReportHelper.genRootTypeFileds(finOrgDs, groupString) + ",rowid,name orgname,pid,isgroupnode,level,0 sumlevel");

		// 树 子节点完成
		DataSet creditorDs = finOrgDs.leftJoin(bdFinOrgInfoDs).on(idField, "id")
				.select(fieldNames, new String[]{"rowid","name orgname","pid","isgroupnode","level","0 sumlevel"})
				.finish();

		// 最终 金融机构树
		DataSet finOrgTreeDs = creditorDs.union(finOrgTypeDs)
				.updateFields(new String[]{"rowid","pid"}
						, new String[]{"cast(rowid as String)","cast(pid as String)"});

		// Every financial-institution row gets 'tmc_otherbank' as its category value in the type
		// column.
		String select = "rowid,pid,isgroupnode,level,sumlevel,amount_report," +
				"dutyamount_report,'" + GmReportResConst.getGmReportResConst16() + "' detail,'" +
				"tmc_otherbank' " + type + "," + groupString;

		// 按层级汇总
		DataSet sumDataSet = getSumDataSet(finOrgTreeDs, groupString);
		sumDataSet = sumDataSet.select(select);

		// 是否需要显示合计行，表头，或分录合计行
		boolean isTotal = (boolean)paramMap.get("filter_istotal");
		// Optional financial-institution total row at the root, built like the bank total.
		if (isTotal) {
			// 添加汇总行
			DataSet totalDs = addSubTotalDataSet(finOrgTreeDs,new ArrayList<String>()
					, sumFields(),getTotalField(), GmReportHelper.getTotalCaption(GuaranteeTypeEnum.TMCNOTBANK.getValue()))
					.updateField("isgroupnode", "'0'")
					.updateField("rowid", "'" + DBServiceHelper.genGlobalLongId() + "'")
					.updateField("pid", "'0'")
					.addNullField("detail")
					.addField("'" + GuaranteeTypeEnum.TMCNOTBANK.getValue() + "'", type)
					.select("rowid,pid,isgroupnode,level,sumlevel,amount_report," +
							"dutyamount_report, detail," + type + "," + groupString);
			sumDataSet = sumDataSet.union(totalDs);
		}
		return removeNoDataTreeDs(sumDataSet, sumFields()).removeFields(new String[]{"parentid"});
	}

	//按层级汇总合计列
	private DataSet getSumDataSet(DataSet treeData, String customFields) {
		// Passes a copy and rolls only the converted columns from sumFields up the tree levels.
		return getSumDataSetByLevel(treeData.copy(), sumFields(), customFields);
	}

	/**
	 * Only the converted amounts are ever totalled, because original-currency amounts in different
	 * currencies cannot be added together.
	 */
	private List<String> sumFields() {
		List<String> fields = new ArrayList<>();
		fields.add("amount_report");
		fields.add("dutyamount_report");
		return fields;
	}

	//获取dataset 中某一个字段的值
	private Set<Long> getDataSetFieldIds(DataSet billDataSet, String field) {
		Set<Long> billIds = new HashSet<>();
		billDataSet.copy().forEach(o -> billIds.add(o.getLong(field)));
		return billIds;
	}

	// 按查询维度 groupBy 汇总
	private DataSet groupByStatdim(DataSet billDataSet) {
		// When EmptyUtil reports the input as empty, returns a one-column placeholder data set
		// instead of converting.
		if (EmptyUtil.isEmpty(billDataSet)) {
			return DataSetHelper.createEmptyDataSet(new String[]{"empty"}
												, new DataType[]{DataType.StringType});
		}
		String statDim = (String)paramMap.get("filter_statdim");
		// addExchangeRateAndCurrencyUnit from the base class adds the target currency, the rate
		// and the _report columns. The select fixes the column set before grouping.
		DataSet exBillDataSet = this.addExchangeRateAndCurrencyUnit(billDataSet, paramMap).select(("org,guaranteeorg,creditor," +
				"guarantee,guaranteeorgtext,creditortext,currency,guaranteetext,currencytext" +
				",id,tarcurrency,rate,amount,dutyamount,amount_report,dutyamount_report").split(","));

		// Groups by groupString and sums both original and converted amounts. max("id") keeps one
		// contract id per group, which later serves as the detail rowid.
		exBillDataSet = exBillDataSet.groupBy(groupString.split(","))
				.sum("amount")
				.sum("amount_report")
				.sum("dutyamount")
				.sum("dutyamount_report")
				.max("id")
				.finish();
		// For creditor_currency, rows with creditor 0 are split off and summed into one row per
		// creditor across all currencies. They are captioned with a fixed text, and their
		// original-currency amounts and currency are set to null.
		if ("creditor_currency".equals(statDim)) {
			DataSet otherDs = exBillDataSet.filter("creditor=0");
			exBillDataSet = exBillDataSet.filter("creditor!=0");
			DataSet billGroup = exBillDataSet.groupBy(groupString.split(","))
					.sum("amount")
					.sum("amount_report")
					.sum("dutyamount")
					.sum("dutyamount_report")
					.max("id")
					.finish();
			Object[] field = Arrays.stream(groupString.split(","))
					.filter(o -> !"currency" .equals(o) && !"creditortext".equals(o) && !"creditor".equals(o))
					.toArray();
			DataSet otherGroup = otherDs.groupBy(new String[]{"creditor"})
					.sum("amount_report")
					.sum("dutyamount_report")
					.max("id")
					.finish()
					.addField("'" + GmReportResConst.getGmReportResConst23() + "'", "creditortext")
					.addNullField(new String[]{"amount", "dutyamount", "currency"});

			for (Object o : field) {
				otherGroup = otherGroup.addNullField(o + "");
			}

			// Columns are reordered to billGroup's layout so the union aligns.
			otherGroup = otherGroup.select(billGroup.getRowMeta().getFieldNames());
			return billGroup.union(otherGroup);
		}

		return exBillDataSet;
	}

	// 第一步： 查询数据
	private DataSet queryBillData() {
		// The dataset name combines the class name and entity. distinct drops repeated flattened
		// rows.
		DataSet guaranteeContracts = QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_guaranteecontract"
				, "gm_guaranteecontract"
				, GUARANTEECONTRACT_FIELDS
				, filterList.toArray(new QFilter[0]), orderString).distinct();

		// No matching contracts means no guarantee-use lookup is needed.
		if (guaranteeContracts.isEmpty()) {
			return guaranteeContracts;
		}


		//获取担保明细
		Set<Long> ids = GmReportHelper.getDataIds(guaranteeContracts);
		//非额度类型
		QFilter[] qFilters = new QFilter[]{
				new QFilter("gsrcbilltype", "!=", "cfm_creditlimit")
						.and("gsrcbilltype", "!=", "creditm_limit_framework")
						.and("gcontract.id", "in", ids)
						.and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
		};
		// Three loan-like source types are mapped to 'cfm_loanbill', so they match the billtype
		// emitted by queryLoanBillDs in the join below.
		DataSet guaranteeUse = QueryServiceHelper.queryDataSet(this.getClass().getName()+"gm_guaranteeuse"
					, "gm_guaranteeuse"
					, "gcontract.id gcontractid,gdebtcurrency,case when gsrcbilltype in ('cfm_loanbill_b_l','cfm_loanbill_e_l','cim_invest_loanbill') "
				  + "then 'cfm_loanbill' else gsrcbilltype end as gsrcbilltype,gsrcbillid,gratio,gdebtbalance"
					, qFilters, null);
		//获取担保使用单据id
		Map<String, Set<Long>> guaranteeUseMap = getGuaranteeUseMap(guaranteeUse.copy());

		//无对应单据时使用空集合
		Set<Long> emptySet = new HashSet<>(16);

		DataSet letterOfGuaranteeDs = queryLetterOfGuaranteeDs(guaranteeUseMap.get("gm_letterofguarantee") == null ? emptySet : guaranteeUseMap.get("gm_letterofguarantee"));
		DataSet payableBillDs = queryPayableBillDs(guaranteeUseMap.get("cdm_payablebill") == null ? emptySet : guaranteeUseMap.get("cdm_payablebill"));
		DataSet letterCreditDs = queryLetterCreditDs(guaranteeUseMap.get("lc_lettercredit") == null ? emptySet : guaranteeUseMap.get("lc_lettercredit"));
		DataSet loanBillDs = queryLoanBillDs(guaranteeUseMap.get("cfm_loanbill") == null ? emptySet : guaranteeUseMap.get("cfm_loanbill"));
		DataSet debtRegisterDs = queryDebtRegister(guaranteeUseMap.get("gm_debt_register") == null ? emptySet : guaranteeUseMap.get("gm_debt_register"));
		// Each source query returns billtype, id and camount. After the union, the uses are
		// left-joined on source id and type. For the six known types the balance is camount scaled
		// by gratio percent, except debt registrations, which use camount directly. Other types
		// keep gdebtbalance. Example: camount 1000 and gratio 60 give 600.
		DataSet leaseContractDs = queryLeaseContract(guaranteeUseMap.get("fl_receiptbill") == null ? emptySet : guaranteeUseMap.get("fl_receiptbill"));

		// 组合为所有单据的余额信息，包括保函、应付票据、信用证、融资工具类、债权申报 ，租赁
		letterOfGuaranteeDs = letterOfGuaranteeDs.copy().union(payableBillDs).union(letterCreditDs).union(loanBillDs).union(debtRegisterDs).union(leaseContractDs);
		//计算担保占用余额
		guaranteeUse = guaranteeUse.copy().leftJoin(letterOfGuaranteeDs).on("gsrcbillid", "id").on("gsrcbilltype", "billtype")
						.select(new String[]{"gcontractid", "gdebtcurrency", "gsrcbilltype", "gsrcbillid", "gratio"
								, "case when gsrcbilltype not in ('gm_letterofguarantee','cdm_payablebill','lc_lettercredit','cfm_loanbill','fl_receiptbill','gm_debt_register') "
										+ "then gdebtbalance when gsrcbilltype='gm_debt_register' then camount when camount=null then 0 else camount*gratio/100 end as gdebtbalance"})
						.finish();

		// Rates from each debt currency to the statistics currency. The inner join drops uses
		// whose currency has no rate row.
		DataSet exchangeRateDataSet = getExchangeRateDataSet(guaranteeUse.copy());
		guaranteeUse = guaranteeUse.copy().join(exchangeRateDataSet)
						.on("gdebtcurrency", "tarcurrency")
						.select(new String[]{"gcontractid", "rate*gdebtbalance gdebtbalance"})
						.finish();

		// Total converted occupied balance per contract.
		DataSet guaranteeUseGroup = guaranteeUse.groupBy(new String[]{"gcontractid"}).sum("gdebtbalance").finish();
		// 计算敞口占用余额金额
		RowMeta rowMeta =  guaranteeContracts.getRowMeta();
		// dutyamount is the contract's occupied balance times the entry ratio percent; for
		// example, 500 at ratio 40 gives 200. A cross guarantee whose guarantee org equals the
		// contract org gets 0.
		return guaranteeContracts.leftJoin(guaranteeUseGroup)
				.on("id", "gcontractid")
				.select(rowMeta.getFieldNames()
					,new String[] {"case when iscrossguarantee=true and guaranteeorg=org then 0 "
									+ "else gdebtbalance*ratio/100 end dutyamount"})
				.finish();
  }

	//获取汇率数据集
	private DataSet getExchangeRateDataSet(DataSet joinedDS) {
		// Gathers the non-empty debt currency ids (repeats are kept) and asks for rates to the
		// statistics currency at the current date, not the cut-off date. The final flag is true
		// when the query way equals the ORG option.
		Long statCurrencyId = ((DynamicObject) paramMap.get("filter_statcurrency")).getLong("id");
		List<Long> currencyIdList = new ArrayList<>(16);
		joinedDS.copy().iterator().forEachRemaining(v -> {
			if (EmptyUtil.isNoEmpty(v.getLong("gdebtcurrency"))) {
				currencyIdList.add(v.getLong("gdebtcurrency"));
			}
		});

		String queryType = (String)paramMap.get("filter_queryway");
		return TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, statCurrencyId, TmcOrgDataHelper.getCurrentOrgId()
				, DateUtils.getCurrentDate(), ReportOrgQueryWayEnum.ORG.getValue().equals(queryType));
	}

	//获取担保对象使用，即 源单Id
	private Map<String, Set<Long>> getGuaranteeUseMap(DataSet joinedDS) {
		// Maps each source bill type to the set of its source bill ids. Empty input gives an empty
		// map, and then every type falls back to the empty set.
		Map<String, Set<Long>> map = new HashMap<>(8);
		if (joinedDS.isEmpty()) {
			return map;
		}

		for (Row guaranteeUse : joinedDS) {
			Set<Long> ids = map.get(guaranteeUse.getString("gsrcbilltype"));
			if (ids == null) {
				ids = new HashSet<>(16);
			}
			//源单Id
			ids.add(guaranteeUse.getLong("gsrcbillid"));

			map.put(guaranteeUse.getString("gsrcbilltype"), ids);
		}
		return map;
	}
	// 租赁合同
	private DataSet queryLeaseContract(Set<Long> ids) {
		if (EmptyUtil.isEmpty(ids)) {
			return GmReportHelper.createEmptyBillDataSet();
		}
		Date filterCutOffDate = (Date)paramMap.get("filter_cutoffdate");
		QFilter[] qFilters = new QFilter[]{
				new QFilter("id", "in", ids)
						.and("bizdate", "<=", filterCutOffDate)
		};
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "fl_receiptbill"
				,"fl_receiptbill"
				,"'fl_receiptbill' as billtype,id,drawamount"
				,qFilters, null);

		Set<Long> flIds = GmReportHelper.getDataIds(dataSet);

		QFilter[] rentPayFilters = new QFilter[]{
				new QFilter("loans.e_loanbill.id", "in", flIds)
						.and("bizdate", "<=", filterCutOffDate)
						.and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
		};
		//查询已审核的租赁付款单
		DataSet rentPayDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "fl_rentpaybill"
				,"fl_rentpaybill"
				,"id,loans.e_loanbill.id as loanbillid,loans.e_repayamount as repayamount"
				, rentPayFilters, null);
		// Payments are summed per receipt bill before the join, so each bill keeps one row.
		DataSet rentPayGroupDs = rentPayDs.groupBy(new String[]{"loanbillid"}).sum("repayamount").finish();
		// 扣减已付款金额
		return dataSet.leftJoin(rentPayGroupDs).on("id", "loanbillid")
				.select(new String[]{"billtype", "id", "drawamount-case when repayamount = null then 0 else repayamount end as camount"}).finish();
	}

	//债权申报
	private DataSet queryDebtRegister(Set<Long> ids) {
		// Debt registration balance: occupation records starting by the cut-off, minus audited
		// release records sharing the same bindid and registered by the cut-off. Example: occupy
		// 800 with releases of 200 and 100 gives 500.
		if (EmptyUtil.isEmpty(ids)) {
			return GmReportHelper.createEmptyBillDataSet();
		}
		Date filterCutOffDate = (Date)paramMap.get("filter_cutoffdate");

		QFilter[] qFilters = new QFilter[]{
				new QFilter("id", "in", ids)
						.and("changetype", "=", DebtChangeTypeEnum.DEBT_OCCUPY.getValue())
						.and("begindate", "<=", filterCutOffDate)
		};

		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_debt_register"
				, "gm_debt_register"
				, "bindid,'gm_debt_register' as billtype,id,occupyamount"
				, qFilters, null);

		// bindid values are gathered as strings to select the matching release records.
		Set<String> debtIds = new HashSet<>(16);
		for (Row debtRegister : dataSet.copy()) {
			debtIds.add(debtRegister.getString("bindid"));
		}
		//释放 债权申报单关联的单据
		QFilter[] releaseFilters = new QFilter[]{
				new QFilter("bindid", "in", debtIds)
						.and("changetype", "=", DebtChangeTypeEnum.DEBT_RELEASE.getValue())
						.and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
						.and("registerdate", "<=", filterCutOffDate)
		};

		DataSet releaseDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_debt_register"
							, "gm_debt_register"
							, "id,bindid,releaseamount"
						, releaseFilters, null);

		DataSet releaseGroupDs = releaseDataSet.groupBy(new String[]{"bindid"}).sum("releaseamount").finish();
		// Releases are summed per bindid, so several releases reduce a single occupation once in
		// total.
		return dataSet.leftJoin(releaseGroupDs).on("bindid","bindid")
				.select(new String[]{"billtype", "id", "occupyamount-case when releaseamount = null then 0 else releaseamount end as camount"}).finish();
	}

	//借款
	private DataSet queryLoanBillDs(Set<Long> ids) {
		// Loan balance: loans of any type except 'sl' dated by the cut-off, minus repayments that
		// are audited, confirmed as 'yetconfirm' and dated by the cut-off.
		if (EmptyUtil.isEmpty(ids)) {
			return GmReportHelper.createEmptyBillDataSet();
		}
		Date filterCutOffDate = (Date)paramMap.get("filter_cutoffdate");
		QFilter[] qFilters = new QFilter[]{
				new QFilter("id", "in", ids)
						.and("loantype", "!=", "sl")
						.and("bizdate", "<=", filterCutOffDate)
		};
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "cfm_loanbill"
				, "cfm_loanbill"
				, "'cfm_loanbill' as billtype,id,drawamount"
				, qFilters, null);

		Set<Long> cfmIds = GmReportHelper.getDataIds(dataSet);
		QFilter[] repaymentFilters = new QFilter[]{
				new QFilter("loans.e_loanbill.id", "in", cfmIds)
						.and("bizdate", "<=", filterCutOffDate)
						.and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
						.and("confirmstatus", "=", "yetconfirm")
		};
		//偿还
		DataSet repaymentDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "cfm_repaymentbill"
				, "cfm_repaymentbill"
				, "id,loans.e_loanbill.id as loanbillid,loans.e_repayamount as repayamount"
				, repaymentFilters, null);
		DataSet repaymentGroupDs = repaymentDs.groupBy(new String[]{"loanbillid"}).sum("repayamount").finish();
		return dataSet.leftJoin(repaymentGroupDs).on("id", "loanbillid")
				.select(new String[]{"billtype", "id", "drawamount-case when repayamount = null then 0 else repayamount end as camount"}).finish();

	}

	//信用证
	private DataSet queryLetterCreditDs(Set<Long> ids) {
		// Letter-of-credit balance allows the upper tolerance: amount 1000 with amountscaleupper
		// 10 gives 1100. Arrival payments made by the end of the cut-off day are then subtracted.
		if (EmptyUtil.isEmpty(ids)) {
			return GmReportHelper.createEmptyBillDataSet();
		}
		Date filterCutOffDate = (Date)paramMap.get("filter_cutoffdate");
		QFilter[] qFilters = new QFilter[]{
				new QFilter("id", "in", ids)
						.and("bizdate", "<=", filterCutOffDate)
		};
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "lc_lettercredit"
				, "lc_lettercredit"
				, "'lc_lettercredit' as billtype,id,amount*(1+amountscaleupper/100) as debtamount"
				, qFilters, null);

		Set<Long> lcIds = GmReportHelper.getDataIds(dataSet);
		QFilter[] arrivalFilters = new QFilter[]{
				new QFilter("lettercredit.id", "in", lcIds)
						.and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
						.and("arrivaldate", "<=", filterCutOffDate)
						.and("entrys.realpaydate", "<=", DateUtils.stringToDate(DateUtils.formatString(filterCutOffDate, "yyyy-MM-dd") + " 23:59:59", "yyyy-MM-dd HH:mm:ss"))//实际付款日期不晚于截止日 23:59:59
		};
		// 到单付款
		DataSet arrivalDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "lc_arrival"
				, "lc_arrival"
				, "id,lettercredit.id as lettercreditid,entrys.arrpayamount as doneamount"
				, arrivalFilters, null);
		//使用汇总
		DataSet arrivalGroupDs = arrivalDs.groupBy(new String[]{"lettercreditid"}).sum("doneamount").finish();
		// Payments are summed per letter of credit; a credit with no payments keeps its full
		// debtamount.
		return dataSet.leftJoin(arrivalGroupDs).on("id", "lettercreditid")
				.select(new String[]{"billtype", "id", "debtamount-case when doneamount = null then 0 else doneamount end as camount"}).finish();
	}

	// 应付票据
	private DataSet queryPayableBillDs(Set<Long> ids) {
		// Payable-bill balance is the full bill amount, issued by the cut-off, unless the draft
		// took part in an audited split or payoff trade strictly before the cut-off date.
		if (EmptyUtil.isEmpty(ids)) {
			return GmReportHelper.createEmptyBillDataSet();
		}
		Date filterCutOffDate = (Date)paramMap.get("filter_cutoffdate");
		QFilter[] draftFilters = new QFilter[]{
				new QFilter("entrys.draftbill.id", "in", ids)
						.and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
						.and("tradetype", "in", Arrays.asList("billsplit", "payoff"))
						.and("bizdate", "<", filterCutOffDate)
		};
		DataSet draftDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "cdm_drafttradebill"
				, "cdm_drafttradebill"
				, "entrys.draftbill.id as draftbillid"
				, draftFilters, null);

		// Removes traded drafts from the passed set itself, so the caller's set changes too.
		for (Row draftBill : draftDs.copy()) {
			ids.remove(draftBill.getLong("draftbillid"));
		}
		// If every draft was traded, there is no payable-bill balance.
		if (EmptyUtil.isEmpty(ids)) {
			return GmReportHelper.createEmptyBillDataSet();
		}
		QFilter[] qFilters = new QFilter[]{
				new QFilter("id", "in", ids),
				new QFilter("issuedate", "<=", filterCutOffDate)
		};

		return QueryServiceHelper.queryDataSet(this.getClass().getName() + "cdm_payablebill"
				, "cdm_payablebill"
				, "'cdm_payablebill' as billtype,id,amount camount"
				, qFilters, null);
	}

	// 保函
	private DataSet queryLetterOfGuaranteeDs(Set<Long> ids) {
		// A guarantee letter counts at full amount once started by the cut-off, provided its claim
		// and cancel dates are each empty or not earlier than the cut-off.
		if (EmptyUtil.isEmpty(ids)) {
			return GmReportHelper.createEmptyBillDataSet();
		}
		Date filterCutOffDate = (Date)paramMap.get("filter_cutoffdate");
		QFilter[] qFilters = new QFilter[]{
				new QFilter("id", "in", ids)
				,new QFilter("startdate", "<=", filterCutOffDate)
				,new QFilter("claimdate", ">=", filterCutOffDate).or( new QFilter("claimdate", "is null", null))// 索赔日期
				,new QFilter("canceldate", ">=", filterCutOffDate).or( new QFilter("canceldate", "is null", null)) //注销日
		};

		return QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_letterofguarantee"
					, "gm_letterofguarantee"
					, "'gm_letterofguarantee' as billtype,id,amount camount"
					, qFilters,null);
	}

	// 初始化成员变量
	private void init(ReportQueryParam reportQueryParam) {
		// Custom parameters are added after the translated filters and replace any entries with
		// the same key.
		this.paramMap = transQueryParam(reportQueryParam);
		this.paramMap.putAll(reportQueryParam.getCustomParam());
		FilterInfo filters = reportQueryParam.getFilter();
		statCurrency = (Long) ((DynamicObject) paramMap.get("filter_statcurrency")).getPkValue();
		String dimension = (String)paramMap.get("filter_statdim");
		//分组（基础）
		StringBuilder group = new StringBuilder(dimension.replaceAll("_", ","));
		String[] dimensions = dimension.split("_");

		for (String s : dimensions) {
			group.append(',').append(s).append("text");
		}

		this.groupString = group.toString();
		this.orderString = dimension.replaceAll("_", ",");
		DynamicObjectCollection guarantees =  (DynamicObjectCollection)paramMap.get("filter_guarantee");
		FilterItemInfo cutOffDate = filters.getFilterItem("filter_cutoffdate");
		FilterItemInfo currency = filters.getFilterItem("filter_currency");

		// 担保对象 条件
		if (EmptyUtil.isNoEmpty(guarantees)) {
			// Restricts contracts to the chosen guarantee objects by their primary keys.
			this.filterList.add(new QFilter("guarantee", "in", guarantees.stream().map(DataEntityBase::getPkValue).toArray()));
		}
		// A contract with no begin date always qualifies. Without a cut-off value, only this
		// is-null condition remains.
		QFilter beginDateFilter = QFilter.isNull("begindate");

		if (EmptyUtil.isNoEmpty(cutOffDate.getValue())) {
			Date filterCutOffDate = (Date)cutOffDate.getValue();
			beginDateFilter.or(new QFilter("begindate", "<=", filterCutOffDate));
		}

		// 生效日期在截止日期前或不存在
		this.filterList.add(beginDateFilter);
		// Org ids come from the base class and are turned into the org condition by
		// GmReportHelper.
		List<Long> orgIds = this.getQueryOrgIds(reportQueryParam);

		//公司条件,存在几个公司的情况
		GmReportHelper.getOrgFilter(orgIds, this.filterList);

		GmReportHelper.getGuaranFilter(paramMap, this.filterList);
		//币别 条件
		GmReportHelper.dealFilter(this.filterList, "currency.id", currency);
		//审核状态
		this.filterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
		//未终止
		this.filterList.add(new QFilter("bizstatus", "!=", "closed"));

		if ("creditor".equals(dimension)) {
			this.filterList.add(new QFilter("creditortext", "!=", " ").and("creditortext", "!=", ""));
		}
	}
}
