/*
 * Keeps a header map and a retain flag for each thread, so code running on the same thread can
 * hand headers along without passing them as arguments. Stored headers are consumed once, by
 * getAndClear.
 */
package com.mellano.msbase.resource.header.implementation;

import com.mellano.msbase.resource.header.interfaces.IHeadersAccessor;

import java.util.Map;

public class HeadersAccessor implements IHeadersAccessor {

    // per-thread storage
    private ThreadLocal<Map<String, String>> tlsHeaders = new ThreadLocal<>();
    private ThreadLocal<Boolean> tlsRetain = new ThreadLocal<>();

    @Override
    public void set(Map<String, String> headers) {
        tlsHeaders.set(headers);
    }

    @Override
    public Map<String, String> getAndClear() {
        Map<String, String> headers = tlsHeaders.get();
        tlsHeaders.remove();
        return headers;
    }

    @Override
    public boolean isRetainResponseHeaders() {
        // A flag that was never set on this thread reads as false.
        return (tlsRetain.get() != null ? tlsRetain.get() : false);
    }

    @Override
    public void setRetainResponseHeaders(boolean retain) {
        tlsRetain.set(retain);
    }

    /**
     * Clears the retain flag of the current thread.
     */
    public void unload() {
        // Only the flag is removed here; stored headers stay until getAndClear is called.
        tlsRetain.remove();
    }

}
