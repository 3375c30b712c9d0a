package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in of the host platform's org service: the company of an org, read from the stored bos_org
 * record's company.
 */
public class OrgUnitServiceHelper {

    public static Map<String, Object> getCompanyByOrg(Long orgId) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "company");
        if (org != null && org.get("company") != null) {
            company.put("id", DynamicObject.toLong(org.get("company")));
        }
        return company;
    }
}
