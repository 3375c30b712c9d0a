/*
 * Builds platform error codes whose code string is a prefix joined to the given code, with "tmc."
 * as the default prefix, so create("X", m) yields "tmc.X".
 */
package kd.tmc.gm.common.errorcode;

import kd.bos.exception.ErrorCode;

public class ErrorCodeUtils {

    private static final String PREFIX = "tmc.";

    public static final ErrorCode create(String code, String message) {
        return create(PREFIX, code, message);
    }

    public static ErrorCode create(String prefix, String code, String message) {
        return new ErrorCode(prefix + code, message);
    }
}
