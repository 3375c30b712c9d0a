package kd.bos.orm.query;

/**
 * Stand-in of the host platform's comparison operators of a filter.
 */
public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
}
