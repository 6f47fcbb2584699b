/*
 * Holds a map of lock keys to lock values and converts it to and from the key=value,key=value text
 * of If-Match and ETag headers. setFromIfMatch and setFromIfMatchAllowStar parse header text into
 * the map. getValueSetFromIfMatch and add read and fill the map while data is mapped.
 * addETagToHeaders, addETagToFeignHeaders and buildEtagValue turn it back into header text. Both
 * flags are fixed at construction: one makes reads compare lock values, the other switches clause
 * quoting on.
 */
package com.mellano.msbase.resource.lock.implementation;

import feign.RequestTemplate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.tomcat.util.buf.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;

public class OptimisticLocksHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(OptimisticLocksHandler.class);

  static final String EQUAL_SIGN = "=";
  static final String SEPARATOR = ",";
  private static final String QUOTE = "\"";
  private boolean checkLockValEnabled;
  /**
   * Stays false when the one-argument constructor is used.
   */
  private boolean quotesEnabled;

  public OptimisticLocksHandler(boolean checkLockValEnabled) {
    this.checkLockValEnabled = checkLockValEnabled;
  }

  public OptimisticLocksHandler(boolean checkLockValEnabled, boolean quotesEnabled) {
    this.checkLockValEnabled = checkLockValEnabled;
    this.quotesEnabled = quotesEnabled;
  }

  /**
   * lock key to lock value, in insertion order
   */
  private Map<String, String> dtoKeyStrToLockVal = new LinkedHashMap<String, String>();

  /**
   * Parses an If-Match value of the form key=value,key=value into the lock map.
   */
  public void setFromIfMatch(String ifMatch) {
    // The map can be parsed into only once: a second call fails as soon as the first one has
    // stored any pair.
    if (!dtoKeyStrToLockVal.isEmpty()) {
      throw new OptimisticLocksMappingException("dtoKeyStrToLockVal is not empty");
    }
    String ifMatchWithoutQuote = cleanQuoteFromIfMatch(ifMatch);
    // should not pass empty string
    if (isStarIfMatch(ifMatchWithoutQuote)) {
      throw new OptimisticLocksMappingException("Non-empty Non-* is required in If-Match");
    }
    if (ifMatchWithoutQuote != null) {
      // String.split drops trailing empty parts, so a=1,b=2, gives two pairs. By contrast
      // a=1,,b=2, a= or a=b=c fail as Malformed If-Match, because some part lacks exactly one
      // equals sign.
      String[] pairsStr = ifMatchWithoutQuote.split(SEPARATOR);
      for (String pairStr : pairsStr) {
        String[] elements = pairStr.split(EQUAL_SIGN);
        if (elements.length != 2) {
          throw new OptimisticLocksMappingException("Malformed If-Match");
        }
        // A repeated key keeps its last value, for example a=1,a=2 stores a=2.
        dtoKeyStrToLockVal.put(elements[0], elements[1]);
      }
    }
  }

  private String cleanQuoteFromIfMatch(String ifMatch) {
    // With quotes on, each comma-separated part loses its own quotes, so "a=1","b=2" becomes
    // a=1,b=2. With quotes off, only the first and last character of the whole string are stripped
    // when they are quotes.
    if (!quotesEnabled) {
      return cleanQuoteFromIfMatchQuotesDisabled(ifMatch);
    }

    if (ifMatch == null) {
      return null;
    }
    if (ifMatch.contains(SEPARATOR)) {
      ArrayList<String> eTags = new ArrayList<>();
      String[] pairsStr = ifMatch.split(SEPARATOR);
      for (String pair : pairsStr) {
        eTags.add(innerCleanQuote(pair));
      }
      return StringUtils.join(eTags, ',');
    }
    return innerCleanQuote(ifMatch);
  }

  private String cleanQuoteFromIfMatchQuotesDisabled(String ifMatch) {
    String cleanIfMatch = ifMatch;
    if (cleanIfMatch != null) {
      if (ifMatch.startsWith(QUOTE)) {
        cleanIfMatch = ifMatch.substring(1);
      }
      if (cleanIfMatch.endsWith(QUOTE)) {
        cleanIfMatch = cleanIfMatch.substring(0, cleanIfMatch.length() - 1);
      }
    }
    return cleanIfMatch;
  }

  private String innerCleanQuote(String ifMatch) {
    String cleanIfMatch = ifMatch;
    if (cleanIfMatch != null) {
      if (ifMatch.startsWith(QUOTE)) {
        cleanIfMatch = ifMatch.substring(1);
      }
      if (cleanIfMatch.endsWith(QUOTE)) {
        cleanIfMatch = cleanIfMatch.substring(0, cleanIfMatch.length() - 1);
      }
    }
    return cleanIfMatch;
  }

  boolean isStarIfMatch(String ifMatch) {
    return ifMatch == null || ifMatch.length() == 0 ||
        "*".equals(ifMatch);
  }

  /**
   * Same as setFromIfMatch, but an empty or * If-Match is ignored.
   */
  public void setFromIfMatchAllowStar(String ifMatch) {
    // The star test runs on the de-quoted text, so a quoted * or a pair of bare quotes is ignored
    // too.
    if (isStarIfMatch(cleanQuoteFromIfMatch(ifMatch))) {
      return;
    }
    setFromIfMatch(ifMatch);
  }

  public String getValueSetFromIfMatch(String lockKey, String lockValue) {

    LOGGER.debug("getValueSetFromIfMatch lockKey:{} lockValue:{}", lockKey, lockValue);

    String lockVal = dtoKeyStrToLockVal.get(lockKey);
    String valToBeSet = null;
    // Without a match, an empty map (nothing parsed) or a null key yields null silently. A missing
    // key in a filled map throws, with the key as entity id.
    if (lockVal == null) {
      if (lockKey != null && !dtoKeyStrToLockVal.isEmpty()) {
        throw new OptimisticLocksMappingException("Invalid If-Match for " + lockKey,
            lockKey);
      }
    } else {
      valToBeSet = lockVal;
    }
    // With checking on, a known lock value must equal the parsed one: map {a=3}, key a, value 2
    // throws IllegalStateException with old=2 new=3. A null known value passes.
    if (checkLockValEnabled) {
      checkLockVal(lockKey, valToBeSet, lockValue);
    }
    return valToBeSet;
  }

  private boolean checkLockVal(String lockKey, String lockVal, String priorLockVal) {
    if (priorLockVal != null && !priorLockVal.equals(lockVal)) {
      throw new IllegalStateException(
          "Inconsistent optimistic locking values for: " + lockKey + ". old=" +
              priorLockVal + " new=" + lockVal);
    }
    return true;
  }

  public String get(String key) {
    return dtoKeyStrToLockVal.get(key);
  }

  /**
   * Adds a lock value; adding the same key again with a different value fails.
   */
  public void add(String lockKey, String newLockVal) {
    // The new value is already stored when a conflict is detected and thrown; re-adding an equal
    // value is accepted.
    String priorLockVal = dtoKeyStrToLockVal.put(lockKey, newLockVal);
    if (priorLockVal != null && !priorLockVal.equals(newLockVal)) {
      throw new IllegalStateException(
          lockKey + " has been added more than once with different lock values: " + priorLockVal +
              ", " + newLockVal);
    }
  }

  /*
   * adds an ETag header built from the lock map
   */
  public HttpHeaders addETagToHeaders(HttpHeaders headers) {
    // A null argument gets a fresh header set; an empty map adds no ETag header.
    if (headers == null) {
      headers = new HttpHeaders();
    }
    if (!dtoKeyStrToLockVal.isEmpty()) {
      String etagValue = buildEtagValue();
      headers.add(HttpHeaders.ETAG, etagValue);
    }
    return headers;
  }

  public void addETagToFeignHeaders(RequestTemplate requestTemplate) {
    if (!dtoKeyStrToLockVal.isEmpty()) {
      String etagValue = buildEtagValue();
      requestTemplate.header(HttpHeaders.IF_MATCH, etagValue);
    }
  }

  /*
   * builds up ETag key/value pairs from the lock map
   */
  protected String buildEtagValue() {
    //It is okay to return ""
    StringBuilder buf = new StringBuilder(dtoKeyStrToLockVal.size() * 64);
    for (Map.Entry<String, String> entry : dtoKeyStrToLockVal.entrySet()) {
      String optLock = entry.getValue();
      // Entries with a null value produce no clause.
      if (optLock != null) {
        String id = entry.getKey();
        addIfMatchEntityClause(buf, id, optLock);
      }
    }
    return finishIfMatch(buf);
  }

  private String finishIfMatch(StringBuilder buf) {
    // Each clause ends in a separator, so the last one is cut: a=1,b=2, becomes a=1,b=2, and an
    // empty map gives the empty string.
    if (buf.length() > 0) {
      // remove the last separator
      buf.setLength(buf.length() - SEPARATOR.length());
    }
    return buf.toString();
  }

  private void addIfMatchEntityClause(StringBuilder buf, String id, String optimisticLockValue) {
    if (quotesEnabled) {
      buf.append(quoteEtag(id + EQUAL_SIGN + optimisticLockValue) + SEPARATOR);
    } else {
      buf.append(id + EQUAL_SIGN + optimisticLockValue + SEPARATOR);
    }
  }

  private String quoteEtag(String rawEtag) {
    // Existing outer quotes are stripped first, so an already quoted clause such as "a=1" is not
    // quoted a second time.
    String etag = cleanQuoteFromIfMatch(rawEtag);
    return new StringBuilder()
        .append(QUOTE)
        .append(etag)
        .append(QUOTE)
        .toString();
  }

}
