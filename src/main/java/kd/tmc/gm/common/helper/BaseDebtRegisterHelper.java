/*
 * Loads debt register records from gm_debt_register by primary key, by unique code or by group id.
 * Every loader asks for the same fixed field list from getSelectProperties, so callers get back
 * only those fields.
 */
package kd.tmc.gm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDebtRegisterHelper {

    public static DynamicObject loadSingleDebtRegisterById(Long debtRegisterId) {
        return BusinessDataServiceHelper.loadSingle(debtRegisterId, "gm_debt_register",getSelectProperties());
    }

    /**
     * Filters on uniquecode through loadSingle, whereas loadDebtRegisterByUniqueCode loads an
     * array and picks its first element.
     */
    public static DynamicObject loadSingleDebtRegisterByUniqueCode(String uniqueCode) {
        return BusinessDataServiceHelper.loadSingle("gm_debt_register", getSelectProperties(),
                new QFilter("uniquecode", QCP.equals,uniqueCode).toArray());
    }

    public static DynamicObject loadDebtRegisterByUniqueCode(String uniqueCode) {
        // Gets the entity name from the metadata cache instead of using the literal form id.
        DynamicObject[] load = BusinessDataServiceHelper.load(EntityMetadataCache.getDataEntityType("gm_debt_register").getName(),
                getSelectProperties(),
                new QFilter("uniquecode", QCP.equals,uniqueCode).toArray());
        // Returns null when no record has the code; if several match, the first one the query
        // returns is used.
        return load.length>0? load[0]:null;
    }

    /**
     * Returns every record in the group, which may be an empty array.
     */
    public static DynamicObject[] loadDebtRegisterByGroupId(String groupId) {
        return BusinessDataServiceHelper.load(EntityMetadataCache.getDataEntityType("gm_debt_register").getName(),
                getSelectProperties(),
                new QFilter("groupid", QCP.equals,groupId).toArray());
    }

    /**
     * The comma-joined list is the only set of fields these loaders request, so any new field a
     * caller reads must be added here.
     */
    private static String getSelectProperties() {
        return String.join( ",","id",
                "description",
                "org",
                "registerdate",
                "registerpeople",
                "billno",
                "billstatus",
                "remark",
                "gmbillno",
                "changetype",
                "reguaranteetype",
                "guaranteedorg",
                "guaranteedorgtext",
                "creditortext",
                "begindate",
                "enddate",
                "businesscode",
                "currency",
                "convertrate",
                "amount",
                "guaranteerate",
                "occupyamount",
                "releaseamount",
                "isfinance",
                "bindid",
                "groupid",
                "uniquecode",
                "rootid");
    }

}
