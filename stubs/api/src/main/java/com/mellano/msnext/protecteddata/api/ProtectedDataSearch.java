// Stand-in: the protected-data search library, which no registry serves.
package com.mellano.msnext.protecteddata.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the protected-data library's search API (the library is not served by any
 * registry). The encrypted fields of each domain are given by the host; a searched field maps to
 * the blind index {@code <field>_bidx} and a value to the hex SHA-256 of
 * {@code <domain>:<field>:<value>}.
 */
public class ProtectedDataSearch {

	private static final String BINDEX_SUFFIX = "_bidx";

	private final Map<String, List<String>> encryptedFieldsByDomain;

	/**
	 * @param encryptedFieldsByDomain the encrypted field names per domain
	 */
	public ProtectedDataSearch(Map<String, List<String>> encryptedFieldsByDomain) {
		this.encryptedFieldsByDomain = encryptedFieldsByDomain;
	}

	/**
	 * The searchable encrypted fields of a domain; empty for an unknown domain.
	 */
	public List<SearchFilter> getSearchFilters(String domain) {
		return encryptedFieldsByDomain.getOrDefault(domain, Collections.emptyList()).stream()
				.map(SearchFilter::new)
				.collect(Collectors.toList());
	}

	/**
	 * The blind-index name of the field and, when a value is given, the hash to search for.
	 */
	public HashFilter hashFilter(String domain, String field, String value) {
		String hash = value == null ? null : sha256Hex(domain + ":" + field + ":" + value);
		return new HashFilter(field + BINDEX_SUFFIX, hash);
	}

	private static String sha256Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

}
