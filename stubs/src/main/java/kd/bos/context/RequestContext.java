/*
 * Stands in for the host platform's RequestContext: the context of the current request, whose user
 * here is the operating-system user running the process.
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserName() {
        return System.getProperty("user.name");
    }
}
