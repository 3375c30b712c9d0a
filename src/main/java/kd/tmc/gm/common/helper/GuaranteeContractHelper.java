/*
 * Keeps guarantee contract data and the linked collateral bills in step, and totals a contract's
 * duty amount. handleEntryByWay clears detail entries whose guarantee way is not selected.
 * pledgebillWriteBack passes every collateral row to getPledgeBill, which loads the collateral
 * bill, checks its status and takes a mutex before handlePledgeBill adjusts values, rate, dates
 * and status and saves. getContractDutyAmtExcludeCreditLimit first builds three lookups from the
 * same guarantee-use rows (split or paid payable bills, letter-of-credit remainders, loan
 * remainders) and then uses them to skip or re-price each row. updateGuaranteeType copies
 * first-row guarantor and guaranteed data into header fields.
 */
package kd.tmc.gm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeWayEnum;
import kd.tmc.gm.common.enums.PledgeStatusEnum;

/**
 * @description:  担保合同工具类
 */
public class GuaranteeContractHelper {

	/**
	 * Prefix for the algo keys passed to queryDataSet, joined with the queried entity name.
	 */
	private static final String CLASS_NAME = "GuaranteeContractHelper";
	/**
	 * Operation key for the mutex taken on a gm_pledgebill id; request and release must use the
	 * same bill id, entity and key.
	 */
	public static final String OPERNAME = "plege";

	public static final List<String> CONTRACT_ENTRY_NAMES = Arrays.asList("entry_guaranteeorg", "entry_guaranteedorg",
			"ensureentity", "ensureamtentity", "morentity", "pletgageentity", "censureentity", "cmorentity", "cpletgageentity");
	/**
	 * Arrays.asList gives a fixed-size list: elements can be replaced but add and remove throw
	 * UnsupportedOperationException.
	 */
	public static final List<String> CHANGEFIELDS = Arrays.asList("guarantee", "creditortype", "creditor", "creditortext", "amount", "dutyamount", "currency", "guaranteeamount", "begindate", "enddate", "guaranteeway", "guaranteelimit", "isneedreg", "countorguaway", "description");

	/**
	 * 根据担保方式处理表体分录
	 */
	public static void handleEntryByWay(DynamicObject bill) {
		// guaranteeway must not be null. Each way is tested by substring containment, so a value
		// holding several way codes keeps the entry of every code it contains.
		String guaWay = bill.getString("guaranteeway");
		// 担保方式不包含保证，删除保证主信息
		if (!guaWay.contains(GuaranteeWayEnum.ENSURE.getValue())) {
			deleteEntry(bill, "ensureentity");
		}
		// 担保方式不包含保证金，删除保证金主信息
		if (!guaWay.contains(GuaranteeWayEnum.ENSUAMT.getValue())) {
			deleteEntry(bill, "ensureamtentity");
		}
		// 担保方式不包含抵押，删除抵押主信息
		if (!guaWay.contains(GuaranteeWayEnum.MORTGAGE.getValue())) {
			deleteEntry(bill, "morentity");
		}
		// 担保方式不包含质押，删除质押主信息
		if (!guaWay.contains(GuaranteeWayEnum.PLEDGE.getValue())) {
			deleteEntry(bill, "pletgageentity");
		}
		
	}
	
	/**
	 * 删除某一类型的分录行
	 */
	private static void deleteEntry(DynamicObject bill, String entity) {
		// Sets the entry to null only when it has rows; an empty collection is left untouched.
		DynamicObjectCollection entitys = bill.getDynamicObjectCollection(entity);
		if (entitys.size() > 0) {
			bill.set(entity, null);
		}
	}

	/**
	 * 抵质押物回写
	 */
	public static void pledgebillWriteBack(DynamicObject pleBill, boolean isCancel) {
		//只修改状态为已审核的抵押物
		DynamicObjectCollection morEntity = pleBill.getDynamicObjectCollection("morentity");
		DynamicObjectCollection pleEntity = pleBill.getDynamicObjectCollection("pletgageentity");
		// Each row loads, locks, updates and saves its own collateral bill in turn. The contract's
		// begindate and enddate are passed for every row, and an exception on a later row stops
		// the loop after earlier rows have already gone to save.
		morEntity.forEach(m -> getPledgeBill(m.getDynamicObject("m_pleg").getLong("id"), m.getBigDecimal("m_amount"), isCancel, pleBill.getDate("begindate"), pleBill.getDate("enddate")));
		pleEntity.forEach(m -> getPledgeBill(m.getDynamicObject("p_pleg").getLong("id"), m.getBigDecimal("p_amount"), isCancel, pleBill.getDate("begindate"), pleBill.getDate("enddate")));
		
		// Same write-back for the c-prefixed mortgage and pledge entries, read through the cm_ and
		// cp_ field names.
		DynamicObjectCollection cmorEntity = pleBill.getDynamicObjectCollection("cmorentity");
		DynamicObjectCollection cpleEntity = pleBill.getDynamicObjectCollection("cpletgageentity");
		cmorEntity.forEach(m -> getPledgeBill(m.getDynamicObject("cm_pleg").getLong("id"), m.getBigDecimal("cm_amount"), isCancel, pleBill.getDate("begindate"), pleBill.getDate("enddate")));
		cpleEntity.forEach(m -> getPledgeBill(m.getDynamicObject("cp_pleg").getLong("id"), m.getBigDecimal("cp_amount"), isCancel, pleBill.getDate("begindate"), pleBill.getDate("enddate")));
	}

	/**
	 * 根据抵质押物id获取数据库数据
	 * @param billId 抵质押物id
	 * @param pleAmt  担保金额
	 * @param isCancel  是否撤销
	 * @param beginDate 额度的起始日期,如果无额度，合同生效日
	 * @param endDate 额度的到期日期, 如果无额度，则合同终止日
	 */
	private static void getPledgeBill(Long billId, BigDecimal pleAmt, boolean isCancel, Date beginDate, Date endDate) {
		
		// Loads only the fields in getPledgeBillSelector. Any field that handlePledgeBill reads or
		// sets must be listed there.
		DynamicObject[] pledgeBills = TmcDataServiceHelper.load("gm_pledgebill", String.join(",", getPledgeBillSelector()), new QFilter[]{
				new QFilter("id", "=", billId)
		});
		// An id with no matching bill fails the whole write-back instead of skipping the row.
		if (EmptyUtil.isEmpty(pledgeBills)) {
			throw new KDBizException(ResManager.loadKDString("抵质押物单据不存在.", "GuaranteeContractHelper_0", 
					"tmc-gm-common"));
		}
		DynamicObject pledgeBill = pledgeBills[0];
		// The cancelled status is checked first, so a bill that is both cancelled and unaudited
		// reports the cancellation. Only audited, non-cancelled bills reach the lock.
		String bizStatus = pledgeBill.getString("pledgestatus");
		String billStatus = pledgeBill.getString("billstatus");

		// 非已注销状态才能回写担保合同信息
		if (PledgeStatusEnum.CACELPLEDGE.getValue().equals(bizStatus)) {
			throw new KDBizException(ResManager.loadKDString("抵质押物已被注销。", "GuaranteeContractHelper_1", 
					"tmc-gm-common"));
		} else if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
			throw new KDBizException(ResManager.loadKDString("抵质押物单据状态非已审核。", "GuaranteeContractHelper_2", 
					"tmc-gm-common"));
		}
		
		// The lock is not awaited: if another holder has it, the call fails at once with the bill
		// number in the message.
		boolean isGetLock = MutexServiceHelper.request(pledgeBill.getString("id"), "gm_pledgebill", OPERNAME);
		if (!isGetLock) {
			throw new KDBizException(String.format(ResManager.loadKDString("抵质押物%s正在被更新, 请稍后重试。", 
					"GuaranteeContractHelper_4", "tmc-gm-common"), pledgeBill.getString("billno")));
		}

		// finally releases the lock even when handlePledgeBill throws, so the next caller can
		// acquire it.
		try {
			handlePledgeBill(pledgeBill, pleAmt, isCancel, beginDate, endDate);
		} finally {
			MutexServiceHelper.release(pledgeBill.getString("id"), "gm_pledgebill", OPERNAME);
		}
	}


	/**
	 * Collects messages instead of throwing, and the two checks are independent. Example:
	 * pledgeValue 0 and pleAmt 10 return both messages; pledgeValue 50 and pleAmt 50 return none.
	 * Null arguments throw NullPointerException.
	 */
	public static List<String> checkPleValue(BigDecimal pledgeValue, BigDecimal pleAmt, String billNo) {
		List<String> errorList = new ArrayList<>();
		if (pledgeValue.compareTo(BigDecimal.ZERO) <= 0) {
			errorList.add(ResManager.loadKDString("抵质押物无可抵押价值。", "GuaranteeContractHelper_3", 
					"tmc-gm-common"));
		}
		// 担保金额 > 可抵押价值
		if (pleAmt.compareTo(pledgeValue) > 0) {
			errorList.add(String.format(ResManager.loadKDString("抵质押物%s的可抵押价值小于当前抵押价值。", "GuaranteeContractHelper_5", "tmc-gm-common"), billNo));
		}
		return errorList;
	}

	/**
	 * Applies one contract row to a locked collateral bill. Worked example for pledging:
	 * currentVal 1000, total 300, available 700, pleAmt 200 gives total 500, available 500, rate
	 * 50. Cancelling 200 from the same start gives total 100, available 900, rate 10.
	 */
	private static void handlePledgeBill(DynamicObject pledgeBill, BigDecimal pleAmt, boolean isCancel, Date beginDate, Date endDate) {
		BigDecimal currentVal = pledgeBill.getBigDecimal("currentappraisedvalue");                    //  当前评估价值
		BigDecimal totalPledgeValue = pledgeBill.getBigDecimal("totalpledgevalue");                   //  累计抵押价值
		BigDecimal pleValue = pledgeBill.getBigDecimal("pledgevalue");                                //  可抵押价值
		// 累计抵押价值 < 当前抵押价值
		if (isCancel && totalPledgeValue.compareTo(pleAmt) < 0) {
			throw new KDBizException(String.format(ResManager.loadKDString("抵质押物%s的累计抵押价值小于当前撤销担保抵押价值。", "GuaranteeContractHelper_6", "tmc-gm-common"), pledgeBill.getString("billno")));
		}

		// Total and available move by pleAmt in opposite directions, so their sum stays unchanged.
		// Cancelling requires total >= pleAmt, so a cancel never drives total below zero.
		pledgeBill.set("totalpledgevalue", totalPledgeValue.add(isCancel ? pleAmt.negate() : pleAmt));
		pledgeBill.set("pledgevalue", pleValue.add(isCancel ? pleAmt : pleAmt.negate()));
		
		// 抵质押率：重新计算，需要进位
		
		pledgeBill.set("pledgerate", pledgeBill.getBigDecimal("totalpledgevalue")
				.multiply(Constants.ONE_HUNDRED).divide(currentVal, 0, RoundingMode.UP));
		
		
		// On pledging, the end date widens to the later of the stored and incoming dates, and the
		// begin date to the earlier. A null stored date takes the incoming value even if that is
		// null. Cancelling leaves both dates unchanged.
		Date pleEndDate = pledgeBill.getDate("enddate");
		Date pleBeginDate = pledgeBill.getDate("begindate");
		// 抵质押物下次评估日期<额度的到期日期时更新, 撤销不修改
		if (!isCancel && (pleEndDate == null || (endDate != null && pleEndDate.before(endDate)))) {
			pledgeBill.set("enddate", endDate);
		}
		// 抵质押物的起始日期,和额度的起始日期,哪个早取哪个,撤销不修改起始日期
		if (!isCancel && (pleBeginDate == null || (beginDate != null && beginDate.before(pleBeginDate)))) {
			pledgeBill.set("begindate", beginDate);
		}
		// 累计担保抵押价值是否为0:不为0，保存为质押中；为0，保存为解押
		BigDecimal totalPlegVal = pledgeBill.getBigDecimal("totalpledgevalue");
		// Status follows the new total: above zero means pledging, zero means released. Cancelling
		// the last 200 of a 200 total therefore releases the bill.
		pledgeBill.set("pledgestatus", totalPlegVal.compareTo(BigDecimal.ZERO) > 0 ? PledgeStatusEnum.PLEDGING.getValue()
				: PledgeStatusEnum.RELEASEPLEDGE.getValue());
		
		// Persists every change above in a single save, while the caller still holds the mutex.
		SaveServiceHelper.save(new DynamicObject[]{pledgeBill});
	}

	/**
	 * Field list for the collateral load. A HashSet has no fixed order, but the result is only
	 * joined into a selector string.
	 */
	private static Set<String> getPledgeBillSelector() {
		Set<String> sel = new HashSet<>();
		sel.add("id");
		sel.add("pledgestatus");
		sel.add("billstatus");
		sel.add("billno");
		sel.add("pledgevalue");                             // 可抵押价值
		sel.add("currentappraisedvalue");                   // 当前评估价值
		sel.add("totalpledgevalue");                        // 累计抵押价值
		sel.add("pledgerate");                              // 抵质押率
		sel.add("enddate");                                 // 下次评估日期
		sel.add("begindate");
		return sel;
	}

	/**
	 * 通过合同获取表体责任金额
	 */
	public static BigDecimal getContractDutyAmt(Long contractId) {
		// Sums gdebtbalance × gexchrate over audited guarantee-use rows of the contract. Example:
		// 1000 × 7 + 500 × 1 = 7500. No rows gives zero.
		QFilter gcFilter = new QFilter("gcontract.id","=",contractId);
		gcFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
		DynamicObjectCollection gcUseBills =
				QueryServiceHelper.query("gm_guaranteeuse", String.join(",", "gdebtbalance", "gexchrate"), new QFilter[] { gcFilter });
		BigDecimal totalDutyAmt = BigDecimal.ZERO;
		for (DynamicObject gcUse : gcUseBills) {
			BigDecimal balance = gcUse.getBigDecimal("gdebtbalance");
			balance = balance.multiply(gcUse.getBigDecimal("gexchrate"));
			totalDutyAmt = totalDutyAmt.add(balance);
		}
		return totalDutyAmt;
	}

	/**
	 * 通过合同获取表体责任金额(排除授信额度类来源单据)
	 * @param contractId 担保合同id
	 * @return 责任金额
	 */
	public static BigDecimal getContractDutyAmtExcludeCreditLimit(Long contractId) {
		// Same audited filter as getContractDutyAmt, minus rows whose source is one of the two
		// credit-limit bill types.
		QFilter gcFilter = new QFilter("gcontract.id","=",contractId);
		// 已审核的保函使用信息
		gcFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
		gcFilter.and(new QFilter("gsrcbilltype", "not in", new String[]{"cfm_creditlimit", "creditm_limit_framework"}));
		DynamicObjectCollection gcUseBills =
				QueryServiceHelper.query("gm_guaranteeuse", String.join(",", "gdebtbalance", "gratio", "gexchrate", "gsrcbilltype", "gsrcbillid","gcontract"), new QFilter[] { gcFilter });

		// 查询网银支付单是否已做资金分割，由资金分割与付款，产生的单据是否全部进行了付款与登记来源
		Set<Long> cdmIds = getDraftIds(gcUseBills);

		// 信用证
		Map<Long, BigDecimal> letterCreditMap = getLetterCreditMap(gcUseBills);
		// 借款单
		Map<Long, BigDecimal> loanBillMap = getLoanBillMap(gcUseBills);

		BigDecimal totalDutyAmt = BigDecimal.ZERO;
		for (DynamicObject gcUse : gcUseBills) {
			// Payable bills whose draft status is split or paid off add nothing to the duty
			// amount.
			if ("cdm_payablebill".equals(gcUse.get("gsrcbilltype")) && cdmIds.contains(gcUse.getLong("gsrcbillid"))) {
				continue;
			}
			// Letter-of-credit and loan rows replace gdebtbalance with their remaining amount ×
			// gratio / 100, kept to 4 decimals (10000 × 60 / 100 = 6000.0000). If the id is
			// missing from the lookup map, gdebtbalance is kept. getLoanBillMap only collects b_l,
			// e_l and invest loan ids, so cfm_loanbill and cfm_loanbill_bond rows keep
			// gdebtbalance.
			BigDecimal balance = gcUse.getBigDecimal("gdebtbalance");
			// 信用证
			if ("lc_lettercredit".equals(gcUse.get("gsrcbilltype"))
					&& EmptyUtil.isNoEmpty(letterCreditMap.get(gcUse.getLong("gsrcbillid")))) {
				// 可用金额*占用比例/100
				balance = letterCreditMap.get(gcUse.getLong("gsrcbillid")).multiply(gcUse.getBigDecimal("gratio"))
						.divide(Constants.ONE_HUNDRED, 4, RoundingMode.HALF_UP);
			}
			// 借款单
			else if (Arrays.asList("cfm_loanbill_b_l", "cfm_loanbill_e_l", "cfm_loanbill", "cfm_loanbill_bond", "cim_invest_loanbill").contains(gcUse.get("gsrcbilltype"))
					&& EmptyUtil.isNoEmpty(loanBillMap.get(gcUse.getLong("gsrcbillid")))) {
				// 可用金额*占用比例/100
				balance = loanBillMap.get(gcUse.getLong("gsrcbillid")).multiply(gcUse.getBigDecimal("gratio"))
						.divide(Constants.ONE_HUNDRED, 4, RoundingMode.HALF_UP);
			}
			// Every counted row, whether re-priced or not, is converted by its own exchange rate
			// before it is added.
			balance = balance.multiply(gcUse.getBigDecimal("gexchrate"));
			totalDutyAmt = totalDutyAmt.add(balance);
		}

		return totalDutyAmt;
	}

	/**
	 * 获取网银支付单是否已做资金分割，由资金分割与付款，
	 * 产生的单据是否全部进行了付款与登记来源
	 *
	 * @param gcUseBills 合同使用
	 * @return 支付单id
	 */
	private static Set<Long> getDraftIds(DynamicObjectCollection gcUseBills) {
		Set<Long> cdmIds = new HashSet<>(16);
		// Source ids of payable-bill rows. With none, no query runs and an empty set is returned.
		Set<Long> ids = gcUseBills.stream().filter(f -> "cdm_payablebill"
				.equals(f.getString("gsrcbilltype"))).map(g -> g.getLong("gsrcbillid")).collect(Collectors.toSet());
		if (ids.isEmpty()) {
			return cdmIds;
		}
		// Only ids whose draft status is splited or payoffed come back. These become the skipped
		// rows.
		QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", ids),
				new QFilter("draftbillstatus", "in", Arrays.asList("splited", "payoffed"))};
		String selectProperties = "id";
		DataSet dataSet = QueryServiceHelper.queryDataSet(CLASS_NAME + "cdm_payablebill",
				"cdm_payablebill", selectProperties, qFilters, null);
		if (dataSet.isEmpty()) {
			return cdmIds;
		}
		// copy() is iterated so the original DataSet stays untouched.
		for (Row payableBill : dataSet.copy()) {
			cdmIds.add(payableBill.getLong("id"));
		}
		return cdmIds;
	}

	/**
	 * 获取借款单可用金额Map(可用金额需要减去已还)
	 *
	 * @param gcUseBills 合同使用
	 * @return map
	 */
	public static Map<Long, BigDecimal> getLoanBillMap(DynamicObjectCollection gcUseBills) {
		// Maps each loan id to draw amount minus audited repayments, for the three listed loan
		// types only.
		Map<Long, BigDecimal> map = new HashMap<>(16);
		// 借款单数据
		Set<Long> ids = gcUseBills.stream().filter(f ->
				Arrays.asList("cfm_loanbill_b_l", "cfm_loanbill_e_l", "cim_invest_loanbill")
						.contains(f.getString("gsrcbilltype"))
		).map(g -> g.getLong("gsrcbillid")).collect(Collectors.toSet());
		if (ids.isEmpty()) {
			return map;
		}
		// Loans of type sl are excluded, so their ids are absent from the map.
		QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", ids), new QFilter("loantype", "!=", "sl")};
		String selectProperties = "id,drawamount";
		DataSet dataSet = QueryServiceHelper.queryDataSet(CLASS_NAME + "cfm_loanbill",
				"cfm_loanbill", selectProperties, qFilters, null);
		// Ids actually found become the filter for the repayment query.
		Set<Long> cfmIds = new HashSet<>(16);
		for (Row loanBill : dataSet.copy()) {
			cfmIds.add(loanBill.getLong("id"));
		}
		// 查询还款金额
		QFilter[] repaymentFilters = new QFilter[]{new QFilter("loans.e_loanbill.id", "in", cfmIds),
				new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())};
		// Repayment entries are summed per loan id, so several repayment bills for one loan
		// collapse into one total.
		DataSet repaymentDs = QueryServiceHelper.queryDataSet(CLASS_NAME + "cfm_repaymentbill",
				"cfm_repaymentbill", "id,loans.e_loanbill.id as loanbillid,loans.e_repayamount as repayamount", repaymentFilters, null);
		DataSet repaymentGroupDs = repaymentDs.groupBy(new String[]{"loanbillid"}).sum("repayamount").finish();
		// A left join keeps loans with no repayment, and a null repayamount counts as 0. Example:
		// draw 1000 with repayments 300 and 200 gives 500; with none it stays 1000.
		dataSet = dataSet.leftJoin(repaymentGroupDs).on("id", "loanbillid")
				.select(new String[]{"id", "drawamount-case when repayamount = null then 0 else repayamount end as amount"}).finish();
		if (dataSet.isEmpty()) {
			return map;
		}
		for (Row loanBill : dataSet.copy()) {
			map.put(loanBill.getLong("id"), loanBill.getBigDecimal("amount"));
		}
		return map;
	}

	/**
	 * 获取合同对应的产品是否为信用担保
	 *
	 * @param guaranteeContractSet 保函合同ID
	 * @return 合同id 与 是否信用担保的Map
	 */
	public static Map<Long, Boolean> getExtCreditGuarantee(Set<Long> guaranteeContractSet) {
		// Maps each found contract id to its product's credit-guarantee flag. Ids with no matching
		// contract are absent from the map, not false.
		DynamicObjectCollection guaranteeContractCol = QueryServiceHelper.query("gm_guaranteecontract",
				String.join(",", "id", "guarantee", "guarantee.creditguarantee"),
				new QFilter[]{new QFilter("id", "in", guaranteeContractSet)});
		Map<Long, Boolean> varietiesMap = new HashMap<>(guaranteeContractSet.size());
		for (DynamicObject guaranteeContract : guaranteeContractCol) {
			varietiesMap.put(guaranteeContract.getLong("id"), guaranteeContract.getBoolean("guarantee.creditguarantee"));
		}
		return varietiesMap;
	}

	/**
	 * Maps each letter-of-credit id to its ceiling minus audited arrival amounts.
	 */
	public static Map<Long, BigDecimal> getLetterCreditMap(DynamicObjectCollection gcUseBills) {
		Map<Long, BigDecimal> map = new HashMap<>(16);
		//信用证数据
		Set<Long> ids = gcUseBills.stream().filter(f -> "lc_lettercredit"
				.equals(f.getString("gsrcbilltype"))).map(g -> g.getLong("gsrcbillid")).collect(Collectors.toSet());
		if (ids.isEmpty()) {
			return map;
		}
		QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", ids)};
		// The ceiling adds the upper tolerance percentage: amount 1000 with amountscaleupper 10
		// gives 1100.
		String selectProperties = "id,amount*(1+amountscaleupper/100) as debtamount";
		DataSet dataSet = QueryServiceHelper.queryDataSet(CLASS_NAME + "lc_lettercredit",
				"lc_lettercredit", selectProperties, qFilters, null);
		Set<Long> lcIds = new HashSet<>(16);
		for (Row letterCredit : dataSet.copy()) {
			lcIds.add(letterCredit.getLong("id"));
		}
		// 查到信用证的到单金额
		QFilter[] arrivalFilters = new QFilter[]{new QFilter("lettercredit.id", "in", lcIds), new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())};
		DataSet arrivalDs = QueryServiceHelper.queryDataSet(CLASS_NAME + "lc_arrival",
				"lc_arrival", "id,lettercredit.id as lettercreditid,doneamount", arrivalFilters, null);
		// Arrivals are summed per letter of credit. A left join keeps credits with no arrival,
		// treating a null sum as 0, so 1100 with arrivals 400 gives 700.
		DataSet arrivalGroupDs = arrivalDs.groupBy(new String[]{"lettercreditid"}).sum("doneamount").finish();
		dataSet = dataSet.leftJoin(arrivalGroupDs).on("id", "lettercreditid")
				.select(new String[]{"id", "debtamount-case when doneamount = null then 0 else doneamount end as amount"}).finish();
		if (dataSet.isEmpty()) {
			return map;
		}
		for (Row letterCredit : dataSet.copy()) {
			map.put(letterCredit.getLong("id"), letterCredit.getBigDecimal("amount"));
		}
		return map;
	}

	
	/**
	 * 获取保函
	 */
	public static DynamicObject getLetterOfGua(Long id) {
		// Loads the full letter-of-guarantee bill and passes it through
		// GuaranteeUseHelper.genContractUseInfo before returning it.
		DynamicObject letterOfGuarantee = TmcDataServiceHelper.loadSingle(id, "gm_letterofguarantee");
		GuaranteeUseHelper.genContractUseInfo(letterOfGuarantee);
		return letterOfGuarantee;
	}
	
	/**
	 * 根据保函合同表体 更新表头担保类型、被担保人、担保人信息
	 */
	public static void updateGuaranteeType(DynamicObject[] dataEntities) {
		for (DynamicObject dataEntity : dataEntities) {
			DynamicObjectCollection guaOrgCollection = dataEntity.getDynamicObjectCollection("entry_guaranteeorg");
			if (EmptyUtil.isNoEmpty(guaOrgCollection)) {
				// Header guarantor type, org and text come from the first entry row only, whatever
				// the later rows contain.
				dataEntity.set("guaranteetype", guaOrgCollection.get(0).getString("a_guaranteetype"));
				dataEntity.set("guaranteeorg", guaOrgCollection.get(0).getString("a_guaranteeorg"));
				dataEntity.set("guaranteeorgtext", guaOrgCollection.get(0).getString("a_guaranteeorgtext"));
				// 如果大于1个担保人，则表头担保人需要在文本框后面添加 等 字符
				if (guaOrgCollection.size() > 1) {
					// With two or more guarantors, the header text is the first row's text
					// followed by LetterOfGuaranteeHelper.getEndFlag().
					dataEntity.set("guaranteeorgtext", guaOrgCollection.get(0).getString("a_guaranteeorgtext")
							+ LetterOfGuaranteeHelper.getEndFlag());
				}
			} else {
				// No guarantor rows: the type and text are cleared, and the org is set to 0L
				// instead of null.
				dataEntity.set("guaranteetype", null);
				dataEntity.set("guaranteeorg", 0L);
				dataEntity.set("guaranteeorgtext", null);
			}

			DynamicObjectCollection guaranteedCollection = dataEntity.getDynamicObjectCollection("entry_guaranteedorg");
			if (EmptyUtil.isNoEmpty(guaranteedCollection)) {
				// Guaranteed-side header fields follow the same first-row rule, end-flag suffix
				// and empty reset as the guarantor side.
				dataEntity.set("reguaranteetype", guaranteedCollection.get(0).getString("b_reguaranteetype"));
				dataEntity.set("guaranteedorg", guaranteedCollection.get(0).getString("b_guaranteedorg"));
				dataEntity.set("guaranteedorgtext", guaranteedCollection.get(0).getString("b_guaranteedorgtext"));
				// 如果大于1个被担保人，则表头被担保人需要在文本框后面添加 等 字符
				if (guaranteedCollection.size() > 1) {
					dataEntity.set("guaranteedorgtext", guaranteedCollection.get(0).getString("b_guaranteedorgtext")
							+ LetterOfGuaranteeHelper.getEndFlag());
				}
			} else {
				dataEntity.set("reguaranteetype", null);
				dataEntity.set("guaranteedorg", 0L);
				dataEntity.set("guaranteedorgtext", null);
			}
		}
	}

}
