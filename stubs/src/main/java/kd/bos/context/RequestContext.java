package kd.bos.context;

/**
 * 平台替身：请求上下文。当前用户与当前组织是替身的普通设置（登录不在替身之内），测试可以改。
 */
public class RequestContext {

    /**
     * This stub shares one context across all threads, unlike the platform, which keeps one per
     * request thread.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;
    private String clientFullContextPath = "http://localhost/ierp";
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /** 客户端访问的地址（替身的普通设置，不会被访问） */
    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
