/*
 * Support routines for pledge/mortgage bills. checkGcByPledgeBill builds a warning text when
 * pledge bills are still linked to open guarantee contracts. getUpdateDepositBizStatus and
 * getBackDepositBizStatus move the linked deposit or finance-subscription record into, and back
 * out of, the "pledge_ing" status. The changed objects are appended to a caller-supplied list and
 * nothing is saved here. handlePledgeBillImport fills derived fields on imported rows from the
 * right-holder name and from the pledge source record.
 */
package kd.tmc.gm.common.helper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.bean.BillIdAndBillNo;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;
import kd.tmc.gm.common.enums.PledgeSourceEnum;
import kd.tmc.gm.common.enums.RealRightEnum;

/**
 * 抵质押物单plugin帮助类
 */

public class PledgeBillHelper {
	
    private static final Log logger = LogFactory.getLog(PledgeBillHelper.class);

	/**
	 * 校验抵质押单关联的担保合同业务状态
	 * @param billIdAndBillNos ids
	 */
	public static String checkGcByPledgeBill(Set<BillIdAndBillNo> billIdAndBillNos) {
		// The result is one concatenated message for all bills. An empty string means no pledge
		// bill is tied to an unclosed guarantee contract.
		StringBuilder stringBuilder = new StringBuilder();
		for (BillIdAndBillNo billIdAndBillNo : billIdAndBillNos) {
			Long id = billIdAndBillNo.getId();
			String pledgeBillNo = billIdAndBillNo.getBillNo();
			String selectProperties = new StringJoiner(",").add("id").add("bizstatus").add("billno").toString();
			String mFilterProperty = "morentity.m_pleg.id";
			QFilter mEntityQFilter = new QFilter(mFilterProperty, "=", id);
			QFilter bizStatusQFilter = new QFilter("bizstatus", "!=", GuaConBizStatusEnum.CLOSED.getValue());
			String pFilterProperty = "pletgageentity.p_pleg.id";
			QFilter pEntityQFilter = new QFilter(pFilterProperty, "=", id);
			// A contract matches when it is not closed and the pledge ID appears in either its
			// mortgage entry (m_pleg) or its pledge entry (p_pleg).
			QFilter gcBillQFilter = bizStatusQFilter.and(mEntityQFilter.or(pEntityQFilter));
			DynamicObjectCollection gcBills = QueryServiceHelper.query("gm_guaranteecontract",
					selectProperties, new QFilter[] { gcBillQFilter });
			Set<String> gcBillNoSet = null;
			if (EmptyUtil.isNoEmpty(gcBills)) {
				// The query returns one row per matching entry line. Collecting bill numbers in a
				// set means a contract that lists the pledge twice still produces one message; for
				// example, two entry rows in contract G1 give a single "G1" line.
				gcBillNoSet = new HashSet<>(gcBills.size());
				for (DynamicObject gcBill : gcBills) {
					gcBillNoSet.add(gcBill.getString("billno"));
				}
				for (String gcBillNo : gcBillNoSet) {
					String info = String.format(ResManager
							.loadKDString("当前选择的抵质押物单“%1$s”关联的担保单“%2$s”还未关闭。", "PledgeBillCancel_01", "tmc-gm-common"),
							pledgeBillNo, gcBillNo);
					stringBuilder.append(info);
				}
			}
		}
		if (EmptyUtil.isNoEmpty(stringBuilder.toString())) {
			// 存在未关闭的担保单时追加确认提示
			stringBuilder.append(ResManager.loadKDString("是否继续？", "PledgeBillCancel_02", "tmc-gm-common"));
		}
		return stringBuilder.toString();
	}
	
	public static void getUpdateDepositBizStatus(DynamicObject pledgeBill, List<DynamicObject> list) {
		DynamicObject pledgeType = pledgeBill.getDynamicObject("pledgetypeid");
		Long pledgeNo = pledgeBill.getLong("pledgeno");
		// Only pledge types sourced from deposit management or investment finance, with a
		// non-empty pledgeno, touch another record. Other sources leave the list untouched.
		if (EmptyUtil.isNoEmpty(pledgeType) 
				&& EmptyUtil.isNoEmpty(pledgeNo)
				&& PledgeSourceEnum.DEPOSIT_MANAGEMENT.getValue().equals(pledgeType.getString("source"))) {
			QFilter idFilter = new QFilter("id", "=", pledgeNo);
			// pledgeno holds the ID of the source record. If no record has that ID, nothing is
			// marked or added.
			DynamicObject depositData = TmcDataServiceHelper.loadSingle("cim_deposit", "id, bizstatus", idFilter.toArray());
			if (EmptyUtil.isNoEmpty(depositData)) {
				depositData.set("bizstatus", "pledge_ing");
				list.add(depositData);
			}
		} else if (EmptyUtil.isNoEmpty(pledgeType) 
				&& EmptyUtil.isNoEmpty(pledgeNo)
				&& PledgeSourceEnum.INVESTMENT_FINANCE.getValue().equals(pledgeType.getString("source"))) {
			QFilter idFilter = new QFilter("id", "=", pledgeNo);
			DynamicObject finSubscribeData = TmcDataServiceHelper
					.loadSingle("cim_finsubscribe", "id, finservicestatus", idFilter.toArray());
			if (EmptyUtil.isNoEmpty(finSubscribeData)) {
				finSubscribeData.set("finservicestatus", "pledge_ing");
				list.add(finSubscribeData);
			}
		}
	}

	public static void getBackDepositBizStatus(DynamicObject pledgeBill, List<DynamicObject> list) {
		DynamicObject pledgeType = pledgeBill.getDynamicObject("pledgetypeid");
		Long pledgeNo = pledgeBill.getLong("pledgeno");
		logger.info("回退定期存款业务状态，pledgeType={}，pledgeNo={}", pledgeType, pledgeNo);
		if (EmptyUtil.isNoEmpty(pledgeType) && EmptyUtil.isNoEmpty(pledgeNo)
				&& PledgeSourceEnum.DEPOSIT_MANAGEMENT.getValue().equals(pledgeType.getString("source"))) {
			// Rolling back applies only to records currently in "pledge_ing". A record in any
			// other status is left alone and not added to the list.
			DynamicObject depositData = TmcDataServiceHelper.loadSingle(pledgeNo, "cim_deposit", "id, bizstatus, redeemamount");
			if (EmptyUtil.isNoEmpty(depositData)
					&& "pledge_ing".equals(depositData.getString("bizstatus"))) {
				// The status starts at "subscribe_part" and is lowered to "subscribe_done" only
				// when redeemamount is exactly zero. For example, 0 gives subscribe_done, while
				// 500 stays subscribe_part.
				depositData.set("bizstatus", "subscribe_part");
				BigDecimal redeemAmount = depositData.getBigDecimal("redeemamount");
				if (redeemAmount.compareTo(BigDecimal.ZERO) == 0) {
					depositData.set("bizstatus", "subscribe_done");
				}
				list.add(depositData);
			}
		} else if (EmptyUtil.isNoEmpty(pledgeType) && EmptyUtil.isNoEmpty(pledgeNo)
				&& PledgeSourceEnum.INVESTMENT_FINANCE.getValue().equals(pledgeType.getString("source"))) {
			DynamicObject finSubscribeData = TmcDataServiceHelper.loadSingle(pledgeNo, "cim_finsubscribe",
					"id, finservicestatus, redeemamount");
			if (EmptyUtil.isNoEmpty(finSubscribeData) && "pledge_ing"
					.equals(finSubscribeData.getString("finservicestatus"))) {
				finSubscribeData.set("finservicestatus", "subscribe_part");
				BigDecimal redeemAmount = finSubscribeData.getBigDecimal("redeemamount");
				if (redeemAmount.compareTo(BigDecimal.ZERO) == 0) {
					finSubscribeData.set("finservicestatus", "subscribe_done");
				}
				list.add(finSubscribeData);
			}
		}
	}

	
	/**
	 * 对抵质押单进行特殊处理，为导入做准备。
	 *        1. 权利人：相关字段赋值处理
	 *        2. 类型来源为‘固定资产’、‘存款管理’、‘投资理财’时，处理对应的数据。
	 * @param dynamicObjects
	 */
	public static void handlePledgeBillImport(DynamicObject[] dynamicObjects) {
		for (DynamicObject data : dynamicObjects) {
			Long realRightPersonId = data.getLong("realrightpersonid");
			// The right holder is resolved only when no ID was imported. The realright value is
			// used directly as the entity to search, with the ORG value swapped for the USER_ORG
			// entity first. An unmatched name leaves the ID empty.
			if (EmptyUtil.isEmpty(realRightPersonId)) {
				String realRight = data.getString("realright");
				realRight = RealRightEnum.ORG.getValue().equals(realRight) ? RealRightEnum.USER_ORG.getValue() : realRight;
				String realRightPersonText = data.getString("realrightpersontext");
				DynamicObject realRightPersonDo = QueryServiceHelper.queryOne(realRight, "id", new QFilter[] {new QFilter("name", "=", realRightPersonText)});
				if (EmptyUtil.isNoEmpty(realRightPersonDo)) {
					data.set("realrightpersonid", realRightPersonDo.getLong("id"));
				}
			}
			
			DynamicObject pledgeType = data.getDynamicObject("pledgetypeid");
			Long pledgeNo = data.getLong("pledgeno");
			String pledgeTextNo = data.getString("pledgetextno");
			// Source data is pulled only when both the pledge type and pledgeno are set. Otherwise
			// the row keeps whatever was imported.
			if (!EmptyUtil.isEmpty(pledgeType) && !EmptyUtil.isEmpty(pledgeNo)) {
				Object source = pledgeType.get("source");
				if (PledgeSourceEnum.FIXED_ASSETS.getValue().equals(source)) {
					// Fixed-asset pledges take their name from the imported text number; no asset
					// record is queried.
					data.set("pledgename", pledgeTextNo);
				} else if (PledgeSourceEnum.DEPOSIT_MANAGEMENT.getValue().equals(source)) {
					QFilter qFilter = new QFilter("id", "=", pledgeNo);
					DynamicObject depositDo = QueryServiceHelper.queryOne("cim_deposit", // 实体
							"investvarieties.name,surplusamount,intdate,expiredate", // 查询字段
							qFilter.toArray());
					// No deposit has that id: the row keeps its imported values.
					if (EmptyUtil.isEmpty(depositDo)) {
						continue;
					}
					data.set("pledgename", depositDo.get("investvarieties.name"));
					// The deposit's remaining amount serves as both the original value and the
					// initial appraised value.
					data.set("originalvalue", depositDo.get("surplusamount"));
					data.set("initialappraisedvalue", depositDo.get("surplusamount"));
					data.set("begindate", depositDo.get("intdate"));
					data.set("enddate", depositDo.get("expiredate"));
				} else if (PledgeSourceEnum.INVESTMENT_FINANCE.getValue().equals(source)) {
					QFilter qFilter = new QFilter("id", "=", pledgeNo);
					DynamicObject finSubscribeDo = QueryServiceHelper.queryOne("cim_finsubscribe", // 实体
							"investvarieties.name,redeemway,surplusamount,surpluscopies,iopv,intdate,expiredate", // 查询字段
							qFilter.toArray());
					// No subscription has that id: the row keeps its imported values.
					if (EmptyUtil.isEmpty(finSubscribeDo)) {
						continue;
					}
					data.set("pledgename", finSubscribeDo.get("investvarieties.name"));
					// Amount-based redemption uses the remaining amount as is. Any other redeem
					// way values the holding as remaining copies times iopv; for example, 1000
					// copies at 1.05 gives 1050 for both value fields.
					if ("amount_redeem".equals(finSubscribeDo.getString("redeemway"))) {
						data.set("originalvalue", finSubscribeDo.get("surplusamount"));
						data.set("initialappraisedvalue", finSubscribeDo.get("surplusamount"));
					}else {
						data.set("originalvalue", finSubscribeDo.getBigDecimal("surpluscopies").multiply(finSubscribeDo.getBigDecimal("iopv")));
						data.set("initialappraisedvalue", finSubscribeDo.getBigDecimal("surpluscopies").multiply(finSubscribeDo.getBigDecimal("iopv")));
					}
					data.set("begindate", finSubscribeDo.get("intdate"));
					data.set("enddate", finSubscribeDo.get("expiredate"));
				}
			}
		}
	}
}
