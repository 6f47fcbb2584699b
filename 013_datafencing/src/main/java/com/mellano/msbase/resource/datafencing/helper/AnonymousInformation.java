/*
 * Reads anonymous-user details from the claims supplied by IRetrieveCustomerInformation and from
 * the current HTTP request. isAnonymous gates anonymousId, which strips the configured prefix from
 * the subject claim. anonymousIdFromHeader reads a request header and does not use the claims.
 */
package com.mellano.msbase.resource.datafencing.helper;

import com.mellano.msbase.resource.datafencing.properties.AnonymousProperties;
import com.mellano.msbase.resource.datafencing.validation.IRetrieveCustomerInformation;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class AnonymousInformation implements IAnonymousInformation {

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(AnonymousInformation.class);

    @Inject
    private AnonymousProperties anonymousProperties;
    @Inject
    private IRetrieveCustomerInformation customerInformation;

    /** Anonymous Claim */
    final private static String IS_ANONYMOUS_CLAIM = "anonymous";
    /** Anonymous id header name*/
    final private static String ANONYMOUS_ID_HEADER_NAME = "Mellano-Client-Id";
    /** Anonymous id claim*/
    final private static String ANONYMOUS_ID_CLAIM = "sub";


    @Override
    public boolean isAnonymous() {
        Object anonymousValue = customerInformation.getCustomerInformation().get(IS_ANONYMOUS_CLAIM);
        // Boolean.valueOf on the text is true only for "true" in any letter case, so a Boolean
        // TRUE claim or the string "TRUE" passes, while "yes" does not.
        if(anonymousValue != null && BooleanUtils.isTrue(Boolean.valueOf(anonymousValue.toString()))){
            return true;
        }
        return false;
    }

    @Override
    public String anonymousId() {
        // Callers who are not anonymous get null; the subject claim must be a String, or the cast
        // throws here, outside the catch.
        return isAnonymous() ? cleanAnonymousId((String) customerInformation.getCustomerInformation().get(ANONYMOUS_ID_CLAIM)) : null;
    }
    
    @Override
	public String anonymousIdFromHeader() {
	    // Throws IllegalStateException when no request is bound to the current thread.
	    RequestAttributes attrs = RequestContextHolder.currentRequestAttributes();
	    HttpServletRequest request = ((ServletRequestAttributes)attrs).getRequest();
		return request.getHeader(ANONYMOUS_ID_HEADER_NAME);
	}

	/**
     * Extract the id from anonymous token
     * @return anonymousId
     */
    private String cleanAnonymousId(String anonymousId) {
        String result = null;
        try {
            // The prefix is used as a regex anchored at the start: prefix "anon-" turns "anon-42"
            // into "42". Any exception is logged and null is returned.
            result =  !StringUtils.isEmpty(anonymousId) ?
                    anonymousId.replaceFirst(  "^" + anonymousProperties.getAnonymousIdTokenPrefix(), "") : null;
        } catch ( Exception e){
            LOGGER.error("Failed to clean the anonymousId",e);
        }
        return result;
    }
}
