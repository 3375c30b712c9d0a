/*
 * Maintains guarantee-use records in gm_guaranteeuse, which link upstream business bills to
 * guarantee contracts, and keeps each contract's business status in step with them.
 * saveGuaranteeUse replaces a bill's use records with new ones. confirmGuaranteeUse marks them
 * audited and cancelGuaranteeUse sets them back to submitted, and both then recompute contract
 * status from the stored audited records. returnGuaranteeUse and cancelReturnGuaranteeUse add or
 * remove return entries and recompute each debt balance as the debt amount minus total returns,
 * floored at zero. deleteGuaranteeUse drops a bill's records outright. Every operation except
 * cancelReturnGuaranteeUse finds records by source bill id.
 */
package kd.tmc.gm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;

/**
 * 债务登记占用属性操作工具类
 *
 */
public class DebtRegisterUseHelper {

    /**
     * Fields loaded by the return operations: the return_entry child fields let entries be edited
     * and summed, and gdebtamount is the base the balance is recomputed from.
     */
    private static String[] gcProps = {"gcomment", "gcontract", "gamount", "gcontract.amount", "gcontract.currency",
            "gratio", "gsrcbillid", "gsrcbilltype", "gsrcbillbizamount", "gexchrate", "gdebtamount", "gdebtbalance",
            "return_entry", "return_entry.e_returnamount", "return_entry.e_returnbillid",
            "return_entry.e_returnbilltype"};
    /**
     * 占用回写，生成占用单
     *
     * @param gUseBeanList GuaranteeUseBean
     */
    public static void saveGuaranteeUse(List<GuaranteeUseBean> gUseBeanList) {
        // Builds one new, unsaved use record per bean, so several beans for the same source bill
        // give several records.
        List<DynamicObject> gUseDOList = new ArrayList<>(gUseBeanList.size());
        List<Long> srcBillIds = new ArrayList<>(gUseBeanList.size());
        for (GuaranteeUseBean gUse : gUseBeanList) {
            DynamicObject newDO = TmcDataServiceHelper.newDynamicObject("gm_guaranteeuse");
            // 担保合同
            newDO.set("gcontract", gUse.getgContractId());
            // 占用比例
            newDO.set("gratio", gUse.getgRatio());
            // 说明
            newDO.set("gcomment", gUse.getComment());
            // 担保额度
            newDO.set("gamount", gUse.getgAmount());
            // 汇率
            newDO.set("gexchrate", gUse.getExchrate());
            // 来源单据业务金额
            newDO.set("gsrcbillbizamount", gUse.getBizAmount());
            // 被担保债务额度 = 业务金额*占用比例/100
            BigDecimal debtAmt = gUse.getBizAmount().multiply(gUse.getgRatio()).divide(Constants.ONE_HUNDRED);
            // Dividing by 100 always terminates, so divide needs no rounding mode. For example, a
            // business amount of 1000 at ratio 60 gives 600. Amount and balance both start at 600
            // because there are no returns yet.
            newDO.set("gdebtamount", debtAmt);
            newDO.set("gdebtbalance", debtAmt);
            // 债务组织
            newDO.set("gdebtorg", gUse.getDebtOrgId());
            newDO.set("gdebtorgtext", gUse.getDebtOrgText());
            // 债务币别
            newDO.set("gdebtcurrency", gUse.getDebtCurrencyId());
            // 债务开始日期
            newDO.set("gdebtstartdate", gUse.getDebtStartDate());
            // 债务结束日期
            newDO.set("gdebtenddate", gUse.getDebtEndDate());
            // 债权人
            newDO.set("gcparty", gUse.getCparty());
            // 来源单据Id
            newDO.set("gsrcbillid", gUse.getSrcBillId());
            newDO.set("gsrcbillno", gUse.getSrcBillNo());
            newDO.set("gsrcbilltype", gUse.getSrcBillType());
            gUseDOList.add(newDO);
            // Source ids are collected so that earlier records for these bills can be removed
            // before saving.
            srcBillIds.add(gUse.getSrcBillId());
        }
        // 删除业务单据的占用记录，保证占用实体数据的唯一性
        if (EmptyUtil.isNoEmpty(srcBillIds)) {
            // Deletes every existing record for these bills whatever its status, together with its
            // return entries, so after the save each bill has only the records from this call.
            DeleteServiceHelper.delete("gm_guaranteeuse",
                    new QFilter[]{new QFilter("gsrcbillid", QCP.in, srcBillIds)});
        }
        // 保存占用数据
        if (EmptyUtil.isNoEmpty(gUseDOList)) {
            SaveServiceHelper.save(gUseDOList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 确认占用
     *
     * @param bizIds 上游业务单主键Id集合
     */
    public static void confirmGuaranteeUse(List<Long> bizIds) {
        // Selects every use record of the given upstream bills, whichever contract it belongs to.
        QFilter idFilter = new QFilter("gsrcbillid", QCP.in, bizIds);
        DynamicObject[] gcUseBills = TmcDataServiceHelper.load("gm_guaranteeuse",
                String.join(",", "gcontract", "billstatus"),
                new QFilter[]{idFilter});
        if (EmptyUtil.isEmpty(gcUseBills)) {
            return;
        }
        Set<Long> contractIds = new HashSet<>(gcUseBills.length);
        // 确认占用
        for (DynamicObject gcUseBill : gcUseBills) {
            gcUseBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            // A set is used because one contract can appear on many use records and should be
            // recomputed once.
            contractIds.add(gcUseBill.getDynamicObject("gcontract").getLong("id"));
        }
        // Must be saved before the status update, because updateGuaranteeContract reloads audited
        // records from storage and would otherwise see the old statuses.
        SaveServiceHelper.save(gcUseBills);
        updateGuaranteeContract(contractIds);
    }

    /**
     * 更新担保合同的执行状态
     *
     * @param contractIds 担保合同Id集合
     */
    private static void updateGuaranteeContract(Set<Long> contractIds) {
        // Recomputes each contract's status from the audited use records now stored. A contract
        // with at least one audited record becomes DOING and one with none becomes REGISTED, while
        // CLOSED and CHANGING contracts are left alone.
        QFilter idFilter = new QFilter("id", QCP.in, contractIds);
        DynamicObject[] gContracts = TmcDataServiceHelper.load("gm_guaranteecontract",
                "bizstatus", new QFilter[]{idFilter});
        QFilter gcUseFilter = new QFilter(
                String.join(".", "gcontract", "id"), QCP.in, contractIds);
        gcUseFilter.and("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        // Only audited records count, so records set back to SUBMIT drop out of the count.
        DynamicObject[] gcUseBills = TmcDataServiceHelper.load("gm_guaranteeuse", String
                .join(",", "gcontract", "gdebtbalance", "gexchrate"), new QFilter[]{gcUseFilter});
        // Groups audited records by contract id, so a contract with no entry here has no audited
        // use.
        Map<Long, List<DynamicObject>> contractIdToUseBills = new HashMap<>(16);
        for (DynamicObject gcUseBill : gcUseBills) {
            Long contractId = gcUseBill.getDynamicObject("gcontract").getLong("id");
            List<DynamicObject> useBills = contractIdToUseBills.computeIfAbsent(contractId, k -> new ArrayList<>(10));
            useBills.add(gcUseBill);
        }
        for (DynamicObject contract : gContracts) {
            Long contractId = contract.getLong("id");
            List<DynamicObject> useBills = contractIdToUseBills.get(contractId);
            // Closed or changing contracts are never changed by use confirmation or cancellation.
            if (GuaConBizStatusEnum.CLOSED.getValue().equals(contract.getString("bizstatus"))
                    || GuaConBizStatusEnum.CHANGING.getValue().equals(contract.getString("bizstatus"))) {
                continue;
            }
            // For example, once a contract's first use is confirmed, it moves from REGISTED to
            // DOING.
            if (!EmptyUtil.isEmpty(useBills) && !GuaConBizStatusEnum.DOING.getValue()
                    .equals(contract.getString("bizstatus"))) {
                contract.set("bizstatus", GuaConBizStatusEnum.DOING.getValue());
            }
            // When a cancellation leaves a contract with no audited uses, it goes back to
            // REGISTED.
            if (EmptyUtil.isEmpty(useBills)) {
                contract.set("bizstatus", GuaConBizStatusEnum.REGISTED.getValue());
            }
        }
        // Saves every loaded contract, including the skipped ones, which stay unchanged.
        SaveServiceHelper.save(gContracts);
    }

    /**
     * 回退占用(单个单据可能存在多条退回记录)
     *
     * @param returns 需要回退的占用属性列表
     */
    public static void returnGuaranteeUse(List<GuaranteeUseReturnBean> returns) {
        // A null or empty list is a no-op.
        if(EmptyUtil.isEmpty(returns)){
            return;
        }
        List<Long> srcIdSet = new ArrayList<>(returns.size());
        for (GuaranteeUseReturnBean ret : returns) {
            srcIdSet.add(ret.getBizBillId());
        }
        QFilter idFilter = new QFilter("gsrcbillid", QCP.in, srcIdSet);
        DynamicObject[] gcUseBills = TmcDataServiceHelper.load("gm_guaranteeuse",
                String.join(",", gcProps), new QFilter[]{idFilter});
        if (EmptyUtil.isEmpty(gcUseBills)) {
            return;
        }
        // Groups records by source bill, because one bill can have several use records, for
        // example one per contract.
        Map<Long, List<DynamicObject>> idToDOMap = new HashMap<>(16);
        for (DynamicObject gcUse : gcUseBills) {
            Long srcBizBillId = gcUse.getLong("gsrcbillid");
            List<DynamicObject> gcUseList = idToDOMap.get(srcBizBillId);
            if (gcUseList == null) {
                gcUseList = new ArrayList<>();
                idToDOMap.put(srcBizBillId, gcUseList);
            }
            gcUseList.add(gcUse);
        }
        // Each return bean is applied to every use record of its bill, each getting an entry with
        // the same amount, and beans whose bill has no records are skipped.
        for (GuaranteeUseReturnBean ret : returns) {
            Long bizId = ret.getBizBillId();
            String billType = ret.getReturnBillType();
            Long returnBillId = ret.getReturnBillId();
            List<DynamicObject> gcUseList = idToDOMap.get(bizId);
            if (gcUseList == null) {
                continue;
            }
            for (DynamicObject gcUse : gcUseList) {
                // 填写回退记录
                DynamicObjectCollection returnDC = gcUse.getDynamicObjectCollection("return_entry");
                // 移除下游重新提交占用的情况（如下游多个维度提交）
                Iterator<DynamicObject> retEntryIt = returnDC.iterator();
                // Removing entries with the same return bill id first means a resubmission from
                // that downstream bill replaces its entry instead of adding to it. A later bean
                // with the same return bill id therefore overwrites an earlier one.
                while (retEntryIt.hasNext()) {
                    if (returnBillId.equals(retEntryIt.next().getLong("e_returnbillid"))) {
                        retEntryIt.remove();
                    }
                }
                DynamicObject newRet = returnDC.addNew();
                newRet.set("e_returnamount", ret.getReturnAmount());
                newRet.set("e_returnbillid", returnBillId);
                newRet.set("e_returnbilltype", billType);
                // 重新计算债务余额
                BigDecimal totalRet = BigDecimal.ZERO;
                // The balance is recomputed from all entries rather than by subtracting only the
                // new amount.
                for (DynamicObject retEntry : returnDC) {
                    totalRet = totalRet.add(retEntry.getBigDecimal("e_returnamount"));
                }
                BigDecimal debtAmt = gcUse.getBigDecimal("gdebtamount");
                BigDecimal balanceDebt = debtAmt.subtract(totalRet);
                // For example, debt 600 with returns of 200 and 500 totals 700, which gives -100,
                // so the balance is floored to 0.
                gcUse.set("gdebtbalance",
                        balanceDebt.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : balanceDebt);
            }
        }
        // Saves all loaded records, including those whose bill had no matching bean, which stay
        // unchanged.
        SaveServiceHelper.save(gcUseBills);
    }

    /**
     * 作废占用
     *
     * @param bizIdSet 上游业务单据Id集合
     */
    public static void cancelGuaranteeUse(List<Long> bizIdSet) {
        // Mirrors confirmGuaranteeUse but reverses the status.
        QFilter idFilter = new QFilter("gsrcbillid", QCP.in, bizIdSet);
        DynamicObject[] gcUseBills = TmcDataServiceHelper.load("gm_guaranteeuse",
                String.join(",", "gcontract", "billstatus"), new QFilter[]{idFilter});
        if (EmptyUtil.isEmpty(gcUseBills)) {
            return;
        }
        Set<Long> contractIds = new HashSet<>(gcUseBills.length);
        // 作废占用
        for (DynamicObject gcUseBill : gcUseBills) {
            // Setting records back to SUBMIT, rather than deleting them, removes them from the
            // audited count used for contract status.
            gcUseBill.set("billstatus", BillStatusEnum.SUBMIT.getValue());
            contractIds.add(gcUseBill.getDynamicObject("gcontract").getLong("id"));
        }
        // Saved before the status update for the same reason as in confirmGuaranteeUse.
        SaveServiceHelper.save(gcUseBills);
        updateGuaranteeContract(contractIds);
    }

    /**
     * 撤销退回记录
     *
     * @param returns 需要撤销的退回记录的属性
     */
    public static void cancelReturnGuaranteeUse(List<GuaranteeUseReturnBean> returns) {
        List<Long> returnBillIdSet = new ArrayList<>(returns.size());
        for (GuaranteeUseReturnBean ret : returns) {
            returnBillIdSet.add(ret.getReturnBillId());
        }
        // Filtering on the child entry field selects each use record that has at least one entry
        // from the given return bills, whichever source bill it belongs to.
        QFilter returnFilter = new QFilter(
                String.join(".", "return_entry", "e_returnbillid"), QCP.in,
                returnBillIdSet);
        DynamicObject[] gcUseBills = TmcDataServiceHelper.load("gm_guaranteeuse",
                String.join(",", gcProps), new QFilter[]{returnFilter});
        if (EmptyUtil.isEmpty(gcUseBills)) {
            return;
        }
        // 撤销退回记录
        for (DynamicObject gcUse : gcUseBills) {
            // 移除撤销的退回记录
            DynamicObjectCollection returnDC = gcUse.getDynamicObjectCollection("return_entry");
            Iterator<DynamicObject> iter = returnDC.iterator();
            while (iter.hasNext()) {
                // Removes every entry from any of the given return bills, so one call can undo
                // several returns on the same record.
                if (returnBillIdSet.contains(iter.next().getLong("e_returnbillid"))) {
                    iter.remove();
                }
            }
            // 重新计算债务余额
            BigDecimal totalRet = BigDecimal.ZERO;
            // Continuing the earlier example, cancelling the 500 return leaves only 200, so the
            // balance goes from 0 back to 400.
            for (DynamicObject retEntry : returnDC) {
                totalRet = totalRet.add(retEntry.getBigDecimal("e_returnamount"));
            }
            BigDecimal debtAmt = gcUse.getBigDecimal("gdebtamount");
            BigDecimal balanceDebt = debtAmt.subtract(totalRet);
            gcUse.set("gdebtbalance",
                    balanceDebt.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : balanceDebt);
        }
        SaveServiceHelper.save(gcUseBills);
    }

    /**
     * 撤销提交或者重新反审核，移除上游业务单据对应的占用
     *
     * @param bizIdSet 上游业务单据Id
     */
    public static void deleteGuaranteeUse(List<Long> bizIdSet) {
        // Returns early on empty input, so no delete runs with an empty IN filter.
        if (EmptyUtil.isEmpty(bizIdSet)) {
            return;
        }
        QFilter idFilter = new QFilter("gsrcbillid", QCP.in, bizIdSet);
        // Deletes the records whatever their status, and contract status is not recomputed here.
        DeleteServiceHelper.delete("gm_guaranteeuse", new QFilter[]{idFilter});
    }

}
