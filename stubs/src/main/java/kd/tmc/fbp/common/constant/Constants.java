package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

/**
 * Stand-in of the shared treasury module's constants.
 */
public class Constants {

    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
}
