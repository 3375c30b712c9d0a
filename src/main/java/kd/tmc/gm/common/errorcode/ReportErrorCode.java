/*
 * Supplies the error codes used to validate report date ranges. Each method builds a new code
 * through ErrorCodeUtils, so the code carries the "tmc." prefix, and the message is loaded from
 * localized resources on every call.
 */
package kd.tmc.gm.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class ReportErrorCode {

    public ErrorCode DEFINEDATE_NULL() {
        return ErrorCodeUtils.create("DEFINEDATE_NULL",
                ResManager.loadKDString("自定义时间范围不能为空。", "ReportErrorCode_0", "tmc-gm-common"));
    }

    public ErrorCode BEGINDATE_AFTER() {
        return ErrorCodeUtils.create("BEGINDATE_AFTER",
                ResManager.loadKDString("开始日期不能大于结束日期。", "ReportErrorCode_1", "tmc-gm-common"));
    }
}
