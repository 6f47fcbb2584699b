/*
 * Builds an event id from three parts: an optional cbkc prefix, the hex MD5 digest of the document
 * bytes, and a suffix taken from cas or else revision.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency;

import com.mellano.msbase.persistence.couchbase.dataconsistency.interfaces.ICBKCEventIdGenerator;

import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;

public class CBKCEventIdGenerator implements ICBKCEventIdGenerator {
	
	@Override
	public String generateEventId(String cbkc, byte[] documentBytes, long cas, long revision) {
		String revisionSuffix;
		// cas takes priority over revision. With cas 5 and revision 3 the suffix is "-c5". With
		// cas 0 and revision 3 it is "-r3". When both are zero or negative there is no suffix.
		if (cas > 0) {
			revisionSuffix = new StringBuilder("-c" ).append( cas ).toString();
		} else if (revision > 0) {
			revisionSuffix =new StringBuilder("-r" ).append( revision ).toString();
		} else {
			revisionSuffix = "";
		}
		
		String documentHashcode = DigestUtils.md5DigestAsHex(documentBytes);	
		StringBuilder eventId = new StringBuilder();

		// A null or empty cbkc adds neither the prefix nor its dash, so the id then starts
		// directly with the hash, e.g. "<md5>-c5".
		if (StringUtils.hasLength(cbkc)) {
			eventId.append(cbkc).append('-');
		}
		
		eventId.append(documentHashcode).append(revisionSuffix);
		
		return eventId.toString();
	}
}
