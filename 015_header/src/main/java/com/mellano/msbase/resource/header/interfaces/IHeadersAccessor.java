package com.mellano.msbase.resource.header.interfaces;

import java.util.Map;

/**
 * Per-thread store of headers to be added to the next outgoing REST request,
 * and a flag telling whether the headers of the next REST response should be retained.
 */
public interface IHeadersAccessor {

    /**
     * Stores headers for the current thread.
     * @param headers the map of headers to be set
     */
    void set(Map<String, String> headers);

    /**
     * Returns the stored headers of the current thread and clears them.
     * @return the stored headers, or null if none are stored
     */
    Map<String, String> getAndClear();

    /**
     * @return true when the headers of the next REST response should be retained
     */
    boolean isRetainResponseHeaders();

    /**
     * Marks whether the headers of the next REST response should be retained.
     * @param retain true to retain the response headers
     */
    void setRetainResponseHeaders(boolean retain);
}
