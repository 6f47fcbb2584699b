/*
 * Works out the application domain as the first segment of the current request path. For example,
 * "/orders/items" gives "orders". findCurrentDomain takes the request from Spring's thread-bound
 * RequestContextHolder and caches the answer in the instance, so it is computed once per finder.
 */
package com.mellano.msbase.queryparameters.utils;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class ApplicationDomainFinder {
    private static final Pattern versionPattern = Pattern.compile("^v\\d.*|^\\d.*");
    private String domainCache = null;

    public ApplicationDomainFinder() {
    }

    public String findCurrentDomain() {
        if (this.domainCache == null) {
            try {
                RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
                HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
                this.domainCache = this.getDomainFromRequest(request);
            } catch (Exception e) {
                // Any failure is rewrapped here, whether there is no request bound to the thread
                // or getDomainFromRequest rejects the path.
                throw new RuntimeException("Request is not in a Web context!", e);
            }
        }

        return this.domainCache;
    }

    public String getDomainFromRequest(HttpServletRequest request) {
        String path = request.getRequestURI();
        if (!StringUtils.hasLength(path)) {
            throw new IllegalArgumentException("No path found in request");
        } else if (!path.startsWith("/")) {
            throw new IllegalArgumentException(String.format("path '%s' is not valid: expected to start with '/'", path));
        } else {
            // Splitting leaves an empty element before the leading slash, so index 1 holds the
            // first segment. A segment starting with a digit, or with "v" and a digit, such as
            // "v1" or "2", is treated as a version and rejected. "/" yields no elements, and "//x"
            // yields an empty segment; both throw.
            String[] basePathList = path.split("/");
            if (basePathList.length >= 2 && !versionPattern.matcher(basePathList[1]).find() && !basePathList[1].isEmpty()) {
                return basePathList[1];
            } else {
                throw new IllegalArgumentException("Cannot extract domain from base-path " + path);
            }
        }
    }
}
