package kd.bos.context;

/**
 * Stand-in of the host platform's request context, and so of its sign-in: the signed-in user's id
 * is whatever was set last.
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
