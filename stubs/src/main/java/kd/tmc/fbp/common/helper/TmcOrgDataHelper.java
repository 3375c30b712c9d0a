package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in of the shared treasury module's org permission helper: the orgs where the user holds the
 * permission item on that entity of that app, read from the stored bos_userpermission records.
 */
public class TmcOrgDataHelper {

    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entity, String permItem) {
        QFilter filter = new QFilter("user", "=", userId).and("appid", "=", appId)
                .and("entitynum", "=", entity).and("permitem", "=", permItem);
        return QueryServiceHelper.query("bos_userpermission", "org", filter.toArray()).stream()
                .map(p -> p.getLong("org")).collect(Collectors.toList());
    }
}
