/*
 * Keeps letters of guarantee in step with the credit limits, surety bills and guarantee usage
 * records that depend on them. The credit methods compare the credit limit on the in-memory bill
 * with the one stored in gm_letterofguarantee. From that they decide whether to confirm, cancel,
 * or cancel-then-confirm an occupation. Before that, they return any amount pre-occupied by a
 * source application. Guarantee usage is rebuilt either from the bill's own contract entries or
 * from the usage records of its credit limit, then handed to DebtRegisterUseHelper. Cancellation
 * and beneficiary helpers only write fields onto the passed objects; saving is left to the caller
 * except where a save or update is called here.
 */
package kd.tmc.gm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.DynamicObjectCompareHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.fbp.common.model.surety.SuretyDebtEntryStatusInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.BizStatusEnum;

public class LetterOfGuaranteeHelper {

    /**
     * Fixed-size list of operation keys: Arrays.asList backs it with an array, so add or remove
     * throws UnsupportedOperationException and extending it means editing this literal.
     */
    public static final List<String> NOTNEED_PERMISSIONOP = Arrays.asList("refresh", "modify", "new", "viewflowchart",
    		"trackup", "trackdown", "printpreview", "printsetting");
    /**
     * Header field keys of the guarantee, also fixed-size. Three of them (beneficiarytype,
     * beneficiary, textbeneficiary) are the fields updateBeneficiaryType overwrites from the first
     * beneficiary entry row.
     */
    public static final List<String> CHANGEFIELDS = Arrays.asList("beneficiarytype", "beneficiary","textbeneficiary", "currency", "contractno",
            "contractamount", "amount", "startdate", "expiredate", "guaranteeterm", "comprehfeerate", "estimatedtotalfee",
            "feepaymentmethod", "isrevokableinadv", "hasunfrozenfund", "unfrozenfundbank");

    /**
     * 更新取消/取消重新注册时，自身字段
     * @param lgDOs
     * @param op : 区别取消操作(cancel) 和 取消（取消重新注册）操作
     */
    public static void updateCancelRelFields(DynamicObject[] lgDOs, String op){

        // User and time are captured once, so every bill in the batch gets identical modifier and
        // modify-time values.
        Long opUserId = RequestContext.get().getCurrUserId();
        Date opTime = new Date();

        // Defaults assume the cancel op. Any other op value, not only a re-register key, takes the
        // else branch and restores REGISTERED. In that branch cancelledby and cancelledtime stay
        // null, so the earlier canceller and cancel time are erased.
        String bizStatus = BizStatusEnum.CANCELLED.getValue();
        Long cancelledById = null;
        Date cancelledTime = null;
        if ("cancel".equals(op)) {
            cancelledById = opUserId;
            cancelledTime = opTime;
        } else {
            // 取消重新注册, 恢复业务状态
            bizStatus = BizStatusEnum.REGISTERED.getValue();
        }

        for (DynamicObject lgDO : lgDOs) {
            // 更新保函业务状态
            lgDO.set("bizstatus",bizStatus);
            lgDO.set("cancelledby", cancelledById);
            lgDO.set("cancelledtime", cancelledTime);

            lgDO.set("modifier", opUserId);
            lgDO.set("modifytime", opTime);

            // Each bill makes its own call to the surety service, so a batch of n bills makes n
            // calls. If a call throws, the loop stops and the earlier bills keep their new values
            // in memory.
            updateSuretyStatus(lgDO, bizStatus);
        }

    }

    /**
     * 归还保函对应的授信
     * @param lgDO 保函对象
     */
    public static void returnCreditlimit(DynamicObject lgDO) {
        // The bill is passed as both the business and the source object. Its full current amount
        // is returned under its own id. A bill with no credit limit makes this a no-op.
        DynamicObject clDO = lgDO.getDynamicObject("creditlimit");
        if(EmptyUtil.isNoEmpty(clDO)){//归还授信额度
            CreditLimitServiceHelper.returnCreditLimit(lgDO, lgDO, false, lgDO.getBigDecimal("amount"), lgDO.getLong("id"), true);
        }
    }

    /**
     * 取消归还保函对应的授信
     * @param lgDO 保函对象
     */
    public static void cancelReturnCreditlimit(DynamicObject lgDO) {
        // Undoes returnCreditlimit for the same full amount and id. The arguments match that
        // method except that the trailing flag is absent here.
        DynamicObject clDO = lgDO.getDynamicObject("creditlimit");
        if(EmptyUtil.isNoEmpty(clDO)){//取消归还授信额度
            CreditLimitServiceHelper.cancelReturnCreditLimit(lgDO, lgDO, false, lgDO.getBigDecimal("amount"), lgDO.getLong("id"));
        }
    }
    /**
     * 授信额度改变时,释放之前占用并重新占用
     * 来源为申请单的, 归还预占的额度
     * @param dataEntities
     */
    public static void preUseCreditLimit(DynamicObject[] dataEntities) {
        for (DynamicObject lgDO : dataEntities) {
        	// isPreUse is true only when billstatus equals the SAVE value. It is passed unchanged
        	// to every confirm and cancel call further down.
        	boolean isPreUse=BillStatusEnum.SAVE.getValue().equals(lgDO.getString("billstatus"));
            // 判断是否有申请单
            Long applyId = lgDO.getLong("sourcebillid");
            String srcBillType = lgDO.getString("sourcebilltype");
            DynamicObject applyDO = null;
            // The application is loaded only when the bill names a source id and its source type
            // is gm_letterofguaapply. Otherwise applyDO stays null and tryCreateCreditUse builds a
            // fresh usage bill.
            if (EmptyUtil.isNoEmpty(applyId)
            		&& "gm_letterofguaapply".equals(srcBillType)) {
                QFilter applyQFilter = new QFilter("id", "=", applyId);
                applyDO = TmcDataServiceHelper.loadSingle("gm_letterofguaapply", "id, billno, creditlimit, currency,amount", applyQFilter.toArray());
            }
            // 归还预占
            if (applyDO != null 
            		&& EmptyUtil.isNoEmpty(applyDO.getDynamicObject("creditlimit"))
            		&& !checkBillHasReturn(lgDO.getLong("id"), applyDO.getDynamicObject("creditlimit").getLong("id"))) {
                // 归还占用原始金额
                CreditLimitServiceHelper.returnCreditLimit(lgDO, applyDO, true, applyDO.getBigDecimal("amount"),  lgDO.getLong("id"), true);
            }
            // 生成授信占用单
            tryCreateCreditUse(lgDO, applyDO);
            
            // The stored row shows which credit limit was saved before this edit. For a bill not
            // yet in the database the query finds nothing, and origClId stays null, which the
            // branches below read as no prior limit.
            DynamicObjectCollection lgFromDbDO = QueryServiceHelper.query("gm_letterofguarantee", "creditlimit", new QFilter[] {new QFilter("id", "=", lgDO.getPkValue())});
            Long origClId = null;
            if (EmptyUtil.isNoEmpty(lgFromDbDO)){
            	origClId = lgFromDbDO.get(0).getLong("creditlimit");
            }
            DynamicObject clDO = lgDO.getDynamicObject("creditlimit");
            //无授信,新增有授信额度
            if(EmptyUtil.isEmpty(origClId) && clDO != null){
            	CreditLimitServiceHelper.confirmCreditLimit(lgDO, null, isPreUse);
            }
            //有授信,取消授信额度;
            else if (EmptyUtil.isNoEmpty(origClId) && clDO == null){
            	CreditLimitServiceHelper.cancelCreditLimit(lgDO, null, isPreUse);
            }
            //有授信额度,额度改变
            else if (EmptyUtil.isNoEmpty(origClId) && clDO != null){
            	CreditLimitServiceHelper.cancelCreditLimit(lgDO, null, isPreUse);
            	CreditLimitServiceHelper.confirmCreditLimit(lgDO, null, isPreUse);
            }
        }
    }

    /**
     * True if any cfm_credituse on the given credit limit already has a return entry whose
     * e_returnid equals returnId. The two callers use it to avoid returning the same
     * pre-occupation twice.
     */
    private static boolean checkBillHasReturn(Long returnId, Long creditLimitId) {
        QFilter returnIdFilter = new QFilter("returnentry.e_returnid", "=", returnId);
        QFilter creditLimitFilter = new QFilter("creditlimit", "=", creditLimitId);
        return TmcDataServiceHelper.exists("cfm_credituse", new QFilter[]{creditLimitFilter, returnIdFilter});
    }

    /**
     * 授信额度改变时,释放之前占用并确认现占用
     * 来源为申请单的, 归还预占的额度
     * @param dataEntities
     */
    public static void useCreditLimit(DynamicObject[] dataEntities) {
        // Differs from preUseCreditLimit in three ways. The application lookup depends only on
        // sourcebillid. No usage bill is generated. The pre-occupation is returned only when the
        // bill had no limit before and has none now.
        for (DynamicObject lgDO : dataEntities) {
            DynamicObject clDO = lgDO.getDynamicObject("creditlimit");
            // 判断是否有申请单
            Long applyId = lgDO.getLong("sourcebillid");
            DynamicObject applyDO = null;
            if (EmptyUtil.isNoEmpty(applyId)) {
                QFilter applyQFilter = new QFilter("id", "=", applyId);
                applyDO = TmcDataServiceHelper.loadSingle("gm_letterofguaapply", "id, billno, creditlimit, currency,amount", applyQFilter.toArray());
            }

            //取数据库创建占用的授信与保函占用增的授信判断是否修改了授信额度
            DynamicObjectCollection lgFromDbDO = QueryServiceHelper.query("gm_letterofguarantee", "creditlimit", new QFilter[] {new QFilter("id", "=", lgDO.getPkValue())});
            // origClId is the saved limit. The branches below pass fixed flags rather than a
            // status-derived one: the cancels use true and the confirms use false. Only the
            // none-to-some branch passes applyDO to confirmCreditLimit.
            Long origClId = null;
            if (EmptyUtil.isNoEmpty(lgFromDbDO)){
                origClId = lgFromDbDO.get(0).getLong("creditlimit");
            }
            //原无授信,现无授信
            if(EmptyUtil.isEmpty(origClId) && clDO == null){
                // 归还预占
                if (applyDO != null && EmptyUtil.isNoEmpty(applyDO.getDynamicObject("creditlimit"))
                        && !checkBillHasReturn(lgDO.getLong("id"), applyDO.getDynamicObject("creditlimit").getLong("id"))){
                    // 归还占用原始金额
                    CreditLimitServiceHelper.returnCreditLimit(lgDO, applyDO, true, applyDO.getBigDecimal("amount"),  lgDO.getLong("id"));
                }
            }
            //无授信,新增有授信额度
            else if (EmptyUtil.isEmpty(origClId) && clDO != null){
                //修改申请的授信额度,或者新增申请的授信额度 都需要占用授信
                CreditLimitServiceHelper.confirmCreditLimit(lgDO, applyDO, false);
            }
            //有授信,取消授信额度
            else if (EmptyUtil.isNoEmpty(origClId) && clDO == null){
                //释放原授信额度; 是否预占不影响,只需要知道是否有原始占用额度即可
                CreditLimitServiceHelper.cancelCreditLimit(lgDO, null, true);
            }
            //有授信额度,额度改变
            else if (EmptyUtil.isNoEmpty(origClId) && clDO != null){
                //释放原授信额度; 是否预占不影响,只需要知道是否有原始占用额度即可
                CreditLimitServiceHelper.cancelCreditLimit(lgDO, null, true);
                //确认现授信额度占用
                CreditLimitServiceHelper.confirmCreditLimit(lgDO, null, false);
            }

        }
    }

    /**
     * 释放已确认的授信占用, 重新预占授信额度
     * @param dataEntities
     */
    public static void change2PreUseCreditLimt(DynamicObject[] dataEntities) {
        for (DynamicObject lgDO : dataEntities) {
            DynamicObject clDO = lgDO.getDynamicObject("creditlimit");
            // Only bills with a credit limit are touched. Each one is cancelled with flag false
            // and then confirmed with flag true, the reverse of the flags in useCreditLimit's
            // kept-limit branch.
            if(clDO != null){
                CreditLimitServiceHelper.cancelCreditLimit(lgDO, null, false);
                CreditLimitServiceHelper.confirmCreditLimit(lgDO, null, true);
            }
        }
    }

    /**
     * 自动生成占用单, 保证新增, 修改情况下使用占用单的数据量一致
     * @param applyDO : 申请单
     * @param lgDO : 保函注册单
     */
    private static void tryCreateCreditUse(DynamicObject lgDO, DynamicObject applyDO) {
        DynamicObject clDO = lgDO.getDynamicObject("creditlimit");
        if(clDO == null){//无授信额度,直接返回
            return;
        }
        // Any cfm_credituse whose sourcebillid is this bill makes the method return early, so
        // repeated calls create at most one usage bill per guarantee.
        QFilter filter = new QFilter("sourcebillid", "=", lgDO.getLong("id"));
        DynamicObjectCollection creditUseBill = QueryServiceHelper.query("cfm_credituse", "id", filter.toArray());

        // 存在则跳过生成占用单
        if (EmptyUtil.isNoEmpty(creditUseBill)) {
            return;
        }

        if (applyDO == null) {
            // 无申请单, 直接生成占用单
            CreditLimitUseBean useBean = new CreditLimitUseBean();
            useBean.setPkId(lgDO.getLong("id"));
            useBean.setEntityName("gm_letterofguarantee");
            // applyorg, finorginfo, currency and guaranteevariety are dereferenced without null
            // checks in this branch. They must therefore be filled before a bill with a credit
            // limit reaches here.
            useBean.setOrgId(lgDO.getDynamicObject("applyorg").getLong("id"));
            useBean.setFinOrgId(lgDO.getDynamicObject("finorginfo").getLong("id"));
            useBean.setCurrencyId(lgDO.getDynamicObject("currency").getLong("id"));
            DynamicObject finProduct = lgDO.getDynamicObject("guaranteevariety");//产品种类
            //取融资品种的授信类型, 为空时取综合授信
            DynamicObject finVar = TmcDataServiceHelper.loadSingle(finProduct.getPkValue(), "cfm_financingvarieties");
            // The credit type comes from the financing variety loaded for the bill's
            // guaranteevariety. If that variety has none, the cfm_credittype loaded with
            // iscomprehensive equal to 1 is used instead.
            DynamicObject creditType = finVar.getDynamicObject("credittype");
            if(creditType == null) {
                creditType = TmcDataServiceHelper.loadSingle("cfm_credittype", "iscomprehensive", new QFilter[] {new QFilter("iscomprehensive", "=", "1")});
            }

            Long creditTypeId = (Long)creditType.getPkValue();
            useBean.setCreditTypeId(creditTypeId);
            useBean.setCreditVariety(finProduct.getString("name"));

            // 记录本次使用金额
            useBean.setBizAmt(lgDO.getBigDecimal("amount"));
            // 没有申请额度, 不关注此占比
            useBean.setCreditRatio(Constants.ONE_HUNDRED);
            // With no application, the whole guarantee amount serves as both business amount and
            // maximum, at a ratio of 100.
            useBean.setMaxAmt(lgDO.getBigDecimal("amount"));
            useBean.setStartDate(lgDO.getDate("startdate"));
            useBean.setEndDate(lgDO.getDate("expiredate"));
            useBean.setCreditLimitNo(clDO.getString("number"));
            // Source id 0 and an empty source type mark the usage bill as having no upstream
            // document.
            useBean.setSourceBillId(0L);
            useBean.setSourceType("");
            // 保函注册单, 预占设为true
            useBean.setPreOccupy(Boolean.TRUE);
            CreditLimitServiceHelper.autoUseCreditLimit(useBean);
        } else {
            // With an application, the guarantee reuses the application's usage bill instead of
            // building one. It returns silently in three cases: the application has no credit
            // limit, there is no usage bill on that limit, or the guarantee now points at a
            // different limit.
            DynamicObject applyClDO = applyDO.getDynamicObject("creditlimit");
            if (applyClDO == null) {
                return;
            }
            // 申请单没有对应的授信则无需处理
            Long applyId = applyDO.getLong("id");
            Long clId = applyClDO.getLong("id");
            QFilter clQFilter = new QFilter("sourcebillid", "=", applyId);
            clQFilter.and("creditlimit.id", "=", clId);
            DynamicObjectCollection applyUseBills = QueryServiceHelper.query("cfm_credituse", "id,billno", clQFilter.toArray());

            if (EmptyUtil.isEmpty(applyUseBills)) {
                return;
            }
            // If several usage bills match the application and limit, only the first one returned
            // is cloned.
            DynamicObject applyUseBill
                    = TmcDataServiceHelper.loadSingle(applyUseBills.get(0).getLong("id"), "cfm_credituse");
            DynamicObject cl = applyUseBill.getDynamicObject("creditlimit");
            // getLong yields primitive longs, so this compares id values, not object identity.
            if (clDO.getLong("id") != cl.getLong("id")) {
                return;
            }


            // The clone becomes the guarantee's own usage bill. realamt takes the application's
            // preamount, returnamt and amount are zeroed, return rows are dropped, and the source
            // fields point at the guarantee. Example: an application usage with preamount 500
            // yields a clone with realamt 500, returnamt 0 and amount 0.
            DynamicObject newUseBill = TmcDataServiceHelper.clone(applyUseBill);
            newUseBill.set("realamt", newUseBill.get("preamount"));
            newUseBill.set("returnamt", BigDecimal.ZERO);
            newUseBill.set("amount", BigDecimal.ZERO);
            newUseBill.set("sourcetype", "gm_letterofguarantee");
            newUseBill.set("sourcebillno", lgDO.get("billno"));
            // The entity's display name can be null, hence the guard before reading its locale
            // value.
            newUseBill.set("sourcename", lgDO.getDataEntityType().getDisplayName() == null ? null
                    : lgDO.getDataEntityType().getDisplayName().getLocaleValue());
            newUseBill.set("sourcebillid", lgDO.getLong("id"));
            newUseBill.set("sourcebillentryid", lgDO.getLong("id"));
            // Status is reset to SAVE whatever the status of the application's usage bill was.
            newUseBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            newUseBill.set("returnentry", null);
            newUseBill.set("createtime", new Date());
            newUseBill.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{newUseBill});
        }
    }

    /**
     * Rebuilds guarantee usage for a batch of bills. A bill with contract rows gives one
     * GuaranteeUseBean per row; a bill with none has its id queued for deletion of any old usage.
     * Header values (debtor org, currency, counterparty, dates, amount) are shared by all rows of
     * a bill, and a missing org, currency or financing org falls back to 0 or empty text. Deletion
     * runs before saving.
     */
    public static void saveGuaranteeUse(DynamicObject[] dataEntities) {
        // 按担保合同分录生成担保使用信息
        List<GuaranteeUseBean> gUseList = new ArrayList<>(dataEntities.length);
        List<Long> deleteBizIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject srcBill : dataEntities) {
            Long srcBillId = srcBill.getLong("id");
            DynamicObjectCollection gContractDC = srcBill.getDynamicObjectCollection("entry_gcontract");
            // 担保合同信息为空, 则无需生成担保使用信息
            if (EmptyUtil.isEmpty(gContractDC)) {
                deleteBizIds.add(srcBillId);
                continue;
            }


            String srcBillType = srcBill.getDataEntityType().getName();
            String billNo = srcBill.getString("billno");

            DynamicObject cParty = srcBill.getDynamicObject("finorginfo");
            DynamicObject bizOrg = srcBill.getDynamicObject("applyorg");
            DynamicObject bizCurrency = srcBill.getDynamicObject("currency");

            Long debtOrgId = bizOrg == null ? 0L : bizOrg.getLong("id");
            String debtOrgText = bizOrg == null ? "" : bizOrg.getString("name");
            Long debtCcyId = bizCurrency == null ? 0L : bizCurrency.getLong("id");
            String cPartName = cParty == null ? "" : cParty.getString("name");
            Date startDate = srcBill.getDate("startdate");
            Date endDate = srcBill.getDate("expiredate");

            BigDecimal bizAmount = srcBill.getBigDecimal("amount");
            // 转换生成担保使用信息
            for (DynamicObject gc : gContractDC) {
                GuaranteeUseBean gUse = new GuaranteeUseBean();
                gUse.setSrcBillId(srcBillId);
                gUse.setSrcBillType(srcBillType);
                gUse.setSrcBillNo(billNo);

                // Every contract row must have gcontract set; a row without it throws
                // NullPointerException here.
                gUse.setgContractId(gc.getDynamicObject("gcontract").getLong("id"));
                gUse.setComment(gc.getString("gcomment"));
                // Each row carries the full bill amount as bizAmount next to its own gamount,
                // gratio and gexchrate as entered. No apportioning is done here, unlike
                // createGuaranteeUseByCredit.
                gUse.setBizAmount(bizAmount);
                gUse.setgAmount(gc.getBigDecimal("gamount"));
                gUse.setgRatio(gc.getBigDecimal("gratio"));
                gUse.setExchrate(gc.getBigDecimal("gexchrate"));

                gUse.setDebtOrgId(debtOrgId);
                gUse.setDebtOrgText(debtOrgText);
                gUse.setDebtCurrencyId(debtCcyId);
                gUse.setCparty(cPartName);
                gUse.setDebtStartDate(startDate);
                gUse.setDebtEndDate(endDate);

                gUseList.add(gUse);
            }
        }

        // 调用工具类, 删除无担保合同单据的担保使用信息
        DebtRegisterUseHelper.deleteGuaranteeUse(deleteBizIds);
        // 调用工具类, 保存担保使用信息
        DebtRegisterUseHelper.saveGuaranteeUse(gUseList);
    }

    /**
     * 授信占用金额修改处理（预占、确认占用）
     */
    public static void changeCreditLimit(DynamicObject bill, DynamicObject apply, boolean isAudit){
        // Re-occupies credit for a changed bill. The current occupation is released. Next, a
        // partial (setPart true), not pre-occupied usage is auto-created for the full bill amount,
        // and then it is confirmed. A bill without a credit limit is left alone.
        if(EmptyUtil.isEmpty(bill.getDynamicObject("creditlimit"))) {
            return;
        }
        //释放占用
        CreditLimitServiceHelper.cancelCreditLimit(bill, null, false);
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setPkId(bill.getLong("id"));
        useBean.setEntityName(bill.getDataEntityType().getName());
        useBean.setOrgId(bill.getDynamicObject("applyorg").getLong("id"));
        useBean.setFinOrgId(bill.getDynamicObject("finorginfo").getLong("id"));
        useBean.setCurrencyId(bill.getDynamicObject("currency").getLong("id"));
        DynamicObject finProduct = bill.getDynamicObject("guaranteevariety");//产品种类
        // Unlike tryCreateCreditUse, a missing variety or credit type gives credit type id 0 and
        // an empty variety name rather than falling back to the comprehensive type.
        DynamicObject creditType = finProduct != null ? finProduct.getDynamicObject("credittype") : null;
        useBean.setCreditTypeId(creditType != null ? creditType.getLong("id") : 0L);
        useBean.setCreditVariety(finProduct != null ? finProduct.getString("name") : "");
        useBean.setStartDate(bill.getDate("startdate"));
        useBean.setEndDate(bill.getDate("expiredate"));
        // apply must not be null. On audit the ratio comes from the bill's existing usage bill, or
        // 100 if there is none, and is written to apply's creditgratio without saving it.
        // Otherwise apply's stored ratio is used, or 100 when empty. Example: an audit that finds
        // ratio 60 sets creditgratio to 60, which a later non-audit call then reads.
        if(isAudit) {
            DynamicObject creditUseBill = CreditLimitServiceHelper.getCreditUseBill(bill.getLong("id"), bill.getDataEntityType().getName());
            useBean.setCreditRatio(creditUseBill != null ? creditUseBill.getBigDecimal("creditratio"): Constants.ONE_HUNDRED);
            apply.set("creditgratio", useBean.getCreditRatio());
        }else {
            BigDecimal creditRatio = apply.getBigDecimal("creditgratio");
            useBean.setCreditRatio(EmptyUtil.isEmpty(creditRatio) ? Constants.ONE_HUNDRED : creditRatio);
        }
        useBean.setBizAmt(bill.getBigDecimal("amount"));
        useBean.setMaxAmt(bill.getBigDecimal("amount"));
        useBean.setCreditLimitNo(bill.getDynamicObject("creditlimit").getString("number"));
        useBean.setPreOccupy(false);
        useBean.setPart(true);
        CreditLimitServiceHelper.autoUseCreditLimit(useBean);
        CreditLimitServiceHelper.confirmCreditLimit(bill, null, false);
    }

    /**
     * 保函变更，同步修改保函担保单
     */
    public static void changeSuretyBill(DynamicObject bill, DynamicObject apply){
        // Finds the fbd_suretybill that has an entry row for this guarantee. It copies the start
        // date, expiry date and amount from apply onto that row, then updates the surety bill. If
        // no surety bill or matching row exists, nothing changes.
        Long debtBillId = bill.getLong("id");
        QFilter idFilter = new QFilter("entry.debtbillid", "=", debtBillId);
        DynamicObject suretyBill =
                TmcDataServiceHelper.loadSingle(
                        "fbd_suretybill",
                        String.join(",",
                                "id", "entry.debtbillid", "entry.debtamt", "entry.debtstartdate", "entry.debtenddate"
                        ),
                        new QFilter[]{idFilter});
        if (EmptyUtil.isEmpty(suretyBill)) {
            return;
        }
        DynamicObjectCollection entry = suretyBill.getDynamicObjectCollection("entry");
        if (EmptyUtil.isEmpty(entry)){
            return;
        }
        // The surety bill can hold rows for other debts, so its rows are filtered again here. The
        // Long debtBillId is unboxed for the == comparison with each row's long value.
        List<DynamicObject> debtEntries = entry.stream()
                .filter(d -> d.getLong("debtbillid") == debtBillId)
                .collect(Collectors.toList());
        if (debtEntries.isEmpty()) {
            return;
        }
        // Only the first matching row is updated if several match.
        DynamicObject debtEntry = debtEntries.get(0);
        debtEntry.set("debtstartdate", apply.getDate("startdate"));
        debtEntry.set("debtenddate", apply.getDate("expiredate"));
        debtEntry.set("debtamt", apply.getBigDecimal("amount"));

        SaveServiceHelper.update(suretyBill);
    }

    /**
     * Returns false as soon as any selected guarantee is a reissue whose applyorg is among the
     * user's authorized orgs but whose org is not. Non-reissues and reissues with no applyorg
     * always pass. Example: a reissue with applyorg 10 and org 20, with authorized orgs {10},
     * gives false.
     */
    public static boolean checkPermisionForIsreissue(List<Long> selectedIdList, String appId) {
        QFilter qFilter = new QFilter("id", "in", selectedIdList);
        DynamicObjectCollection letterOfGuarantees = QueryServiceHelper.query("gm_letterofguarantee", "isreissue,org,applyorg", new QFilter[]{qFilter});
        // Authorized orgs are fetched once for the current user, the app and the guarantee entity,
        // not per row.
        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "gm_letterofguarantee","47150e89000000ac");
        for (DynamicObject letterOfGuarantee : letterOfGuarantees) {
            long org = letterOfGuarantee.getLong("org");
            long applyOrg = letterOfGuarantee.getLong("applyorg");
            boolean isReissue = letterOfGuarantee.getBoolean("isreissue");
            if(isReissue && EmptyUtil.isNoEmpty(applyOrg) && comIdList.contains(applyOrg) && !comIdList.contains(org)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports whether the named entry grid differs between two versions of a bill, matching rows
     * by the value of field entryKey. A lastBill row counts as changed if it has no match in
     * nextBill or if any field other than id and seq differs. If nextBill has several rows with
     * the same key, the last of them wins in the map.
     */
    public static  boolean isChangePropForEntryGrid(DynamicObject lastBill, DynamicObject nextBill, String entryName, String entryKey) {
        DynamicObjectCollection lastEntitys = lastBill.getDynamicObjectCollection(entryName);
        DynamicObjectCollection nextEntitys = nextBill.getDynamicObjectCollection(entryName);
        Map<Object, Map<String, Object>> nextRecord = new HashMap<>(nextEntitys.size());
        // nextRecord is filled only when lastBill has rows. With an empty lastBill the loop below
        // never runs and the result is false.
        if (lastEntitys.size() > 0) {
            for (DynamicObject nextEntity : nextEntitys) {
                Map<String, Object> nextEntityMap = DynamicObjectCompareHelper.dynamicObj2Map(nextEntity, true);
                nextRecord.put(nextEntityMap.get(entryKey), nextEntityMap);
            }
        }
        // There is no early return, so every lastBill row is visited even after a change is found.
        boolean change = false;
        for (DynamicObject entry : lastEntitys) {
            Map<String, Object> lastObjMap = DynamicObjectCompareHelper.dynamicObj2Map(entry, true);
            // If nextBill has no rows, every row of lastBill has been deleted. Rows that exist only
            // in nextBill are never reported.
            if (nextRecord.isEmpty()) {
                change = true;
                continue;
            }
            Map<String, Object> nextObjMap = nextRecord.get(lastObjMap.get(entryKey));
            //不存在已被删除
            if (CollectionUtils.isEmpty(nextObjMap)) {
                change = true;
                continue;
            }
            Map<String, List<Object>> entriesDiffering = DynamicObjectCompareHelper.entriesDiffering(lastObjMap, nextObjMap);
            if (CollectionUtils.isEmpty(entriesDiffering)) {
                continue;
            }
            // Differences only in id or seq are ignored, so a row that was re-saved or reordered
            // is not reported as changed.
            entriesDiffering.remove("id");
            entriesDiffering.remove("seq");
            if (CollectionUtils.isEmpty(entriesDiffering)) {
                continue;
            }
            change = true;
        }
        return change;
    }

    /**
     * Checks several grids in order and stops at the first one that changed. entryKey is paired
     * with entryNames by index, so it must be at least as long. A null or empty entryNames gives
     * false.
     */
    public static boolean isChangePropForEntryGrid(DynamicObject lastBill, DynamicObject nextBill, List<String> entryNames, List<String> entryKey) {
        if (entryNames != null && entryNames.size() > 0) {
            for (int i = 0; i < entryNames.size(); i++) {
                if(isChangePropForEntryGrid(lastBill, nextBill, entryNames.get(i), entryKey.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends the bill id, its entity name and the given status to the fbd surety service's
     * updateDebtStatus through a dispatched biz service call. lgbill itself is not modified.
     */
    public static void updateSuretyStatus(DynamicObject lgbill, String bizStatus) {
        SuretyDebtEntryStatusInfo param = new SuretyDebtEntryStatusInfo();
        param.setId(lgbill.getLong("id"));
        param.setEntityName(lgbill.getDataEntityType().getName());
        param.setBizStatus(bizStatus);
        DispatchServiceHelper.invokeBizService("tmc", "fbd", "suretyService", "updateDebtStatus", new Object[] {param});
    }

    /**
     * Mirrors the first beneficiary entry row into the header fields. With no rows the header
     * fields are cleared, beneficiary being set to 0 rather than null.
     */
    public static void updateBeneficiaryType(DynamicObject[] dataEntities){
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection beneficiaryCollection = dataEntity.getDynamicObjectCollection("entryentity");
            if (EmptyUtil.isNoEmpty(beneficiaryCollection)) {
                dataEntity.set("beneficiarytype", beneficiaryCollection.get(0).getString("e_beneficiarytype"));
                dataEntity.set("beneficiary", beneficiaryCollection.get(0).getString("e_beneficiary"));
                dataEntity.set("textbeneficiary", beneficiaryCollection.get(0).getString("e_textbeneficiary"));
                if (beneficiaryCollection.size() > 1) {
                    // With more than one beneficiary row, the first row's text gets the getEndFlag
                    // suffix to show that further rows exist. Example: rows A and B give
                    // textbeneficiary equal to A followed by the suffix.
                    dataEntity.set("textbeneficiary", beneficiaryCollection.get(0).getString("e_textbeneficiary") + getEndFlag());
                }
            }else {
                dataEntity.set("beneficiarytype", null);
                dataEntity.set("beneficiary", 0L);
                dataEntity.set("textbeneficiary", null);
            }
        }
    }
    
    public static String getEndFlag() {
		// The suffix text is fetched through ResManager under key LetterOfGuaranteeHelper_0 of
		// project tmc-gm-common.
		return ResManager.loadKDString("...", "LetterOfGuaranteeHelper_0", "tmc-gm-common");
	}

    /**
     * 根据授信额度对应的担保使用信息, 生成保函的担保使用单
     * @param letterOfGuaranteeBill 保函单
     */
    public static void createGuaranteeUseByCredit(DynamicObject letterOfGuaranteeBill){
        // Copies the credit limit's guarantee split onto this guarantee. Each gm_guaranteeuse row
        // whose source is the credit limit yields a new row for this bill with the same contract,
        // ratio, comment and rate. The amounts on the new row are recomputed from the bill's
        // amount, and a bill without a credit limit or with no such rows is left alone.
        DynamicObject creditLimitBill = letterOfGuaranteeBill.getDynamicObject("creditlimit");
        if (EmptyUtil.isEmpty(creditLimitBill)) {
            return;
        }

        //查找授信额度对应的担保使用单
        DynamicObjectCollection guaranteeUseBills = QueryServiceHelper.query(
                "gm_guaranteeuse",
                String.join(",",
                        "gcomment", "gcontract", "gamount",
                        "gcontract.amount", "gcontract.currency",
                        "gratio", "gexchrate"),
                new QFilter[]{new QFilter("gsrcbillid", "=", creditLimitBill.getPkValue())},
                "id");
        if (EmptyUtil.isEmpty(guaranteeUseBills)) {
            return;
        }
        // gcontract is read as an id, and the contracts are loaded so that each id maps to its
        // currency for the new rows.
        List<Long> gContractIds = guaranteeUseBills.stream()
                .map(v -> v.getLong("gcontract"))
                .collect(Collectors.toList());
        //获取担保合同中的币别
        QFilter idFilter = new QFilter("id", "in", gContractIds);
        DynamicObject[] gContracts = TmcDataServiceHelper.load(
                "gm_guaranteecontract", "id,currency", new QFilter[]{idFilter});
        Map<Object, DynamicObject> gContractMap = new HashMap<>(gContracts.length);
        Arrays.stream(gContracts).forEach(v -> gContractMap.put(v.get("id"), v.getDynamicObject("currency")));
        // The ratios are summed first so the loop can tell whether they cover exactly 100.
        BigDecimal ratioTotal = BigDecimal.ZERO;
        for (DynamicObject gUse : guaranteeUseBills) {
            ratioTotal = ratioTotal.add(gUse.getBigDecimal("gratio"));
        }
        Long srcBillId = letterOfGuaranteeBill.getLong("id");
        String srcBillType = letterOfGuaranteeBill.getDataEntityType().getName();
        String billNo = letterOfGuaranteeBill.getString("billno");

        DynamicObject bizOrg = letterOfGuaranteeBill.getDynamicObject("applyorg");
        DynamicObject bizCurrency = letterOfGuaranteeBill.getDynamicObject("currency");
        DynamicObject cParty = letterOfGuaranteeBill.getDynamicObject("finorginfo");
        Long debtOrgId = bizOrg == null ? 0L : bizOrg.getLong("id");
        String debtOrgText = bizOrg == null ? "" : bizOrg.getString("name");
        Long debtCcyId = bizCurrency == null ? 0L : bizCurrency.getLong("id");
        String cPartName = cParty == null ? "" : cParty.getString("name");
        Date startDate = letterOfGuaranteeBill.getDate("startdate");
        Date endDate = letterOfGuaranteeBill.getDate("expiredate");
        BigDecimal bizAmount = letterOfGuaranteeBill.getBigDecimal("amount");

        BigDecimal debtAmtTotal = BigDecimal.ZERO;
        //保存每个担保合同的使用
        List<DynamicObject> gUseDOList = new ArrayList<>(guaranteeUseBills.size());
        for (int i = 0; i < guaranteeUseBills.size(); i++) {
            DynamicObject gc = guaranteeUseBills.get(i);
            DynamicObject newDO = TmcDataServiceHelper.newDynamicObject("gm_guaranteeuse");
            newDO.set("gcontract", gc.getLong("gcontract"));
            DynamicObject currency = gContractMap.get(gc.getLong("gcontract"));
            newDO.set("gcurrency", currency);
            newDO.set("gratio", gc.getBigDecimal("gratio"));
            newDO.set("gcomment", gc.getString("gcomment"));
            //担保金额按照保函币别精度四舍五入
            BigDecimal gAmount = bizAmount.multiply(gc.getBigDecimal("gratio"))
                    .divide(
                            Constants.ONE_HUNDRED,
                            bizCurrency == null? 6
                                    : bizCurrency.getInt("amtprecision"),
                            RoundingMode.HALF_UP);
            // gAmount is rounded HALF_UP to the bill currency's amtprecision, or to 6 places when
            // the bill has no currency. bizAmount must not be null here.
            newDO.set("gamount", gAmount);
            newDO.set("gexchrate", gc.getBigDecimal("gexchrate"));
            newDO.set("gsrcbillbizamount", bizAmount);

            BigDecimal debtAmt;
            // When the ratios total exactly 100, the last row takes the remainder so the debt
            // amounts add up to the bill amount despite rounding. Example: amount 10.00 at 2
            // places with ratios 33.33, 33.33 and 33.34 rounds each gAmount to 3.33. The last
            // debtAmt is then 10.00 minus 6.66, which is 3.34, while its gamount stays 3.33.
            if(Constants.ONE_HUNDRED.compareTo(ratioTotal) == 0
                    && i == guaranteeUseBills.size() - 1){
                //比例总和为100%,且最后一个时,用保函总金额-已生成保证使用金额之和
                debtAmt = bizAmount.subtract(debtAmtTotal);
            } else {
                //否则按比例计算
                debtAmt = gAmount;
                debtAmtTotal = debtAmtTotal.add(debtAmt);
            }
            newDO.set("gdebtamount", debtAmt);
            // The debt balance starts equal to the debt amount.
            newDO.set("gdebtbalance", debtAmt);
            newDO.set("gdebtorg", debtOrgId);
            newDO.set("gdebtorgtext", debtOrgText);
            newDO.set("gdebtcurrency", debtCcyId);
            newDO.set("gdebtstartdate", startDate);
            newDO.set("gdebtenddate", endDate);
            newDO.set("gcparty", cPartName);
            newDO.set("gsrcbillid", srcBillId);
            newDO.set("gsrcbillno", billNo);
            newDO.set("gsrcbilltype", srcBillType);
            gUseDOList.add(newDO);
        }
        if (EmptyUtil.isNoEmpty(gUseDOList)) {
            SaveServiceHelper.save(gUseDOList.toArray(new DynamicObject[0]));
        }
        //单据状态已提交和已审核的，直接确认担保占用
        String billStatus = letterOfGuaranteeBill.getString("billstatus");
        // Confirmation runs through DebtRegisterUseHelper for this bill's id only, after the new
        // rows have been saved.
        if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)
                || BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            DebtRegisterUseHelper
                    .confirmGuaranteeUse(
                            Collections.singletonList(srcBillId));
        }
    }
}
