package com.raldaro.wcf.services.performance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@link RequestInfo} represents information about a render or an action request.
 */
public class RequestInfo {
    /**
     * All fields are final, so the hash stays stable while an instance sits in a hash-based
     * collection.
     */
    private final String sessionId;
    private final String subsessionId;
    private final String pageId;
    private final String viewId;
    private final String requestPath;
    private final long startTime;
    private final long timeoutTime;

    public RequestInfo(@NotNull final String sessionId, @NotNull final String subsessionId, @Nullable final String pageId, @Nullable final String viewId,
                       @Nullable final String requestPath, final long startTime, final long timeoutTime) {
        this.sessionId = sessionId;
        this.subsessionId = subsessionId;
        this.pageId = pageId;
        this.viewId = viewId;
        this.requestPath = requestPath;
        this.startTime = startTime;
        this.timeoutTime = timeoutTime;
    }

    /**
     * Get the session id.
     *
     * @return the session id.
     */
    @NotNull
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Get the sub-session id.
     *
     * @return the sub-session id.
     */
    @NotNull
    public String getSubsessionId() {
        return subsessionId;
    }

    /**
     * Get the page id.
     *
     * @return the page id.
     */
    @Nullable
    public String getPageId() {
        return pageId;
    }

    /**
     * Get the view id.
     *
     * @return the view id.
     */
    @Nullable
    public String getViewId() {
        return viewId;
    }

    /**
     * Get the request path.
     *
     * @return the request path.
     */
    @Nullable
    public String getRequestPath() {
        return requestPath;
    }

    /**
     * Get the start time of this request.
     *
     * @return the start time of this request.
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Get the timeout time of this request.
     *
     * @return the timeout time of this request.
     */
    public long getTimeoutTime() {
        return timeoutTime;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Using getClass rather than instanceof means a subclass instance never equals a plain
        // RequestInfo, which keeps equals symmetric.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final RequestInfo info = (RequestInfo) o;

        // All seven fields must match, and a nullable field matches only if both are null or both
        // hold equal strings. sessionId and subsessionId are dereferenced directly, so they must
        // not be null.
        return sessionId.equals(info.sessionId) && subsessionId.equals(info.subsessionId)
                && ((pageId != null) ? pageId.equals(info.pageId) : (info.pageId == null))
                && ((viewId != null) ? viewId.equals(info.viewId) : (info.viewId == null))
                && ((requestPath != null) ? requestPath.equals(info.requestPath) : (info.requestPath == null))
                && (startTime == info.startTime) && (timeoutTime == info.timeoutTime);
    }

    @Override
    public int hashCode() {
        int result;
        // Uses the same fields as equals, so equal objects get equal hashes; each null field adds
        // 0.
        result = sessionId.hashCode();
        result = (31 * result) + subsessionId.hashCode();
        result = (31 * result) + ((pageId != null) ? pageId.hashCode() : 0);
        result = (31 * result) + ((viewId != null) ? viewId.hashCode() : 0);
        result = (31 * result) + ((requestPath != null) ? requestPath.hashCode() : 0);
        // Folds the 64-bit value into 32 bits like Long.hashCode, so 0x1_00000002 gives 1 ^ 2 = 3.
        result = (31 * result) + (int) (startTime ^ (startTime >>> 32));
        result = (31 * result) + (int) (timeoutTime ^ (timeoutTime >>> 32));
        return result;
    }
}
