/*
 * Helpers for guarantee documents. getCurrencyByOrg resolves an organization's base currency
 * through three lookups in turn: getStandardCurrency, then getBookInfoCurByOrg, then
 * getAccountOrg. copyValue copies selected header fields and whole entry collections from one
 * document to another. checkBaseIdFromName fills a base-data ID by matching a typed name.
 * getContractUseIds reports which guarantee contracts are referenced by audited guarantee-use
 * bills. The methods share no state.
 */
package kd.tmc.gm.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;

/**
 * 授信担保公共帮助类
 */

public class GuaranteeHelper {
	
	/**
	 * 通过组织获取可用本位币
	 * @param orgId
	 * @return
	 */
	public static Long getCurrencyByOrg(long orgId) {
		// The system-status standard currency wins when present. Only when it is empty do the
		// account-book and then the company accounting lookups run. The result is null if all
		// three come back empty.
		DynamicObject defaultCur = SystemStatusCtrolHelper.getStandardCurrency(orgId);
		if (EmptyUtil.isNoEmpty(defaultCur)) {
			return defaultCur.getLong("id");
		}
		
		Long baseCurrencyId = getBookInfoCurByOrg(orgId);
		if (EmptyUtil.isEmpty(baseCurrencyId)) {
			return getAccountOrg(orgId);
		}
		return baseCurrencyId;
	}
	
	/**
	 * 查询会计核算体系可用本位币
	 * @param orgId
	 * @return
	 */
	public static Long getBookInfoCurByOrg(long orgId) {
		QFilter filterOrg = new QFilter("ORG.id", "=", orgId);
		// Only books whose book type has account type "1" are considered. queryOne returns a
		// single row, so with several matches just one book's base currency is used.
		QFilter filterAccountType = new QFilter("bookstype.accounttype", "=", "1");
		DynamicObject oneBook = QueryServiceHelper.queryOne(
				"gl_accountbook", "id,basecurrency.id", new QFilter[] { filterOrg, filterAccountType });
		if (!EmptyUtil.isEmpty(oneBook)) {
			return oneBook.getLong("basecurrency.id");
		}
		return null;
	}
	
	/**
	 * 获取组织的核算组织默认本位币
	 * 
	 * @param orgId
	 * @return Long
	 */
	public static Long getAccountOrg(long orgId) {
		Map<String, Object> compMap = OrgUnitServiceHelper.getCompanyByOrg(orgId);
		// A null or empty company map means the organization has no owning company, so there is no
		// accounting info to read.
		if (null == compMap || compMap.size() == 0) {
			return null;
		}
		Map<String, Long> accountMap = BaseDataServiceHelper.getBaseAccountingInfo((Long) compMap.get("id"));
		if (null == accountMap || accountMap.size() == 0) {
			return null;
		}
		return accountMap.get("baseCurrencyID");
	}
	
	
	private static DynamicObject getFieldRelation(DynamicObject guaranteeContract) {
		// It loads the field-relation record from gm_guaranteecontract to gm_guaranteeapply with
		// biztype B. That happens only when the given object really is a gm_guaranteecontract; any
		// other type, or an empty object, yields null.
		if (!EmptyUtil.isEmpty(guaranteeContract)
				&& "gm_guaranteecontract".equals(guaranteeContract.getDynamicObjectType().getName())) {
			QFilter filter = new QFilter("srcentity.number", "=", "gm_guaranteecontract");
			filter.and("tagentity.number", "=", "gm_guaranteeapply");
			filter.and("biztype", "=", "B");
			return TmcDataServiceHelper.loadSingleFromCache("fbd_fieldrelation",
					"number,ishasentry,entryentity,entryentity.srcfield,entryentity.targetfield", filter.toArray());
		}
		return null;
	}
	
	
	/**
	 * 复制表头指定字段及分录数据
	 * @param fromObj
	 * @param toObj
	 * @param needCopyHeadField
	 * @param entryNames
	 */
	public static void copyValue(DynamicObject fromObj, DynamicObject toObj,
			List<String> needCopyHeadField, List<String> entryNames) {
		DataEntityPropertyCollection fromProperties = fromObj.getDataEntityType().getProperties();
		for (IDataEntityProperty property : fromProperties) {
			String prop = property.getName();
			DataEntityPropertyCollection properties = toObj.getDataEntityType().getProperties();
			// A header field is copied only when it exists on both types and is named in
			// needCopyHeadField. A field on the list that the target lacks is silently skipped.
			if (properties.containsKey(prop)&&needCopyHeadField.contains(prop)) {
				toObj.set(prop, fromObj.get(prop));
			}
		}
		if(entryNames!=null){
			for(String entryName:entryNames){
				boolean isMulGuarantee = ("entry_guaranteeorg".equals(entryName) || "entry_guaranteedorg".equals(entryName));
				// The target entry is cleared before the source is checked. If the source has no
				// such entry, the target ends up with an empty collection rather than keeping its
				// old rows.
				toObj.getDynamicObjectCollection(entryName).clear();
				if(!fromObj.containsProperty(entryName)){
					continue;
				}
				for (DynamicObject fromEntry : fromObj.getDynamicObjectCollection(entryName)) {
					DynamicObject toEntry = toObj.getDynamicObjectCollection(entryName).addNew();
					for (IDataEntityProperty property : fromEntry.getDataEntityType().getProperties()) {
						if (toEntry.getDataEntityType().getProperties().containsKey(property.getName())) {
							toEntry.set(property, fromEntry.get(property));
						}
					}
					// Entry IDs are normally carried over unchanged. Guarantor and
					// guaranteed-party rows get a fresh global ID instead, so the copy never
					// shares their row IDs with the source.
					toEntry.set("id", fromEntry.get("id"));
					// 担保方、被担保方分录重新生成分录ID
					if(isMulGuarantee) {
						toEntry.set("id", DBServiceHelper.genGlobalLongId());
					}
				}
			}
		}
	}
	
	
	
	/**
	 * 验证担保人、被担保人字段信息是否正确
	 * @param info
	 * @param baseTypeProp
	 * @param baseNameProp
	 * @param baseIdProp
	 * @return
	 */
	public static boolean checkBaseIdFromName(DynamicObject info, String baseTypeProp, String baseNameProp, String baseIdProp) {
		String baseName = info.getString(baseNameProp).trim();
		// True means "nothing to fix". That is the case when an ID is already set or the name is
		// blank; the lookup only runs for a name without an ID.
		if (EmptyUtil.isNoEmpty(info.getLong(baseIdProp)) || EmptyUtil.isEmpty(baseName)) {
			return true;
		}
		String baseType = info.getString(baseTypeProp);
		String formId = GuaranteeTypeEnum.getFormId(baseType);
		// A guarantee type with no mapped form cannot be resolved, so it is accepted as is.
		if (EmptyUtil.isEmpty(formId)) {
			return true;
		}
		// 按名称查找基础资料并回填ID
		DynamicObject baseData = TmcDataServiceHelper.loadSingleFromCache(formId, "id",
				new QFilter[] { new QFilter("name", "=", baseName) });
		if (EmptyUtil.isNoEmpty(baseData)) {
			info.set(baseIdProp, baseData.getPkValue());
			return true;
		}
		// False only when the type maps to a form but no record has exactly that trimmed name.
		return false;
	}
	
	/**
	 * 查询担保合同是否被使用
	 * @param contractIds
	 * @return
	 */
	public static Set<Long> getContractUseIds(List<Long> contractIds) {
		Set<Long> contractUseIds = new HashSet<>(contractIds.size());
		QFilter gcUseFilter = new QFilter("gcontract.id", "in", contractIds).and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		// The query selects only audited use bills, and groupBy on gcontract collapses repeats.
		// The try-with-resources closes the DataSet. Contracts with no audited use are simply
		// absent from the returned set.
		try (DataSet ds = QueryServiceHelper.queryDataSet("getContractUseIds", "gm_guaranteeuse", "gcontract", new QFilter[] {gcUseFilter}, null).groupBy(new String[]{"gcontract"}).finish()) {
			ds.forEach(d -> contractUseIds.add(d.getLong("gcontract")));
		}
		return contractUseIds;
	}

}
