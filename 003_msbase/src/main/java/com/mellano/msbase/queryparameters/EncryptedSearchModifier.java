/*
 * Rewrites a parsed filter condition so that it targets a hashed index field when that field is
 * encrypted in the current application domain. updateConditionForEncryptedSearch gets the domain
 * from the optional ApplicationDomainFinder. It checks the field against that domain's set of
 * search filter names, which is cached in encryptedFieldsByDomain. On a match it builds a new
 * condition whose field name comes from ProtectedDataSearch.hashFilter and whose values are each
 * hashed through the inner ValueHasher. Unencrypted fields, or a missing domain finder, get the
 * original condition back unchanged.
 */
package com.mellano.msbase.queryparameters;

import com.mellano.msbase.queryparameters.utils.ApplicationDomainFinder;
import com.mellano.msnext.protecteddata.api.HashFilter;
import com.mellano.msnext.protecteddata.api.ProtectedDataSearch;
import com.mellano.msnext.protecteddata.api.SearchFilter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * This class provide support to modify the filter conditions when deal with encrypted fields
 */
public class EncryptedSearchModifier implements IEncryptedSearchModifier {

    @Inject
    private ProtectedDataSearch protectedDataSearch;
    @Inject
    private Provider<Optional<ApplicationDomainFinder>> domainFinderProvider;
    /**
     * Filled lazily by getEncryptedFields, one entry per domain; once an entry is stored, this
     * class never replaces it.
     */
    private Map<String, Set<String>> encryptedFieldsByDomain = new HashMap<>();

    @Override
    public FilterCondition updateConditionForEncryptedSearch(FilterCondition condition) {

        // With no domain finder bound there is no domain to check against, so the condition passes
        // through untouched.
        if (domainFinderProvider.get().isEmpty()) {
            return condition;
        }

        ApplicationDomainFinder domainFinder = domainFinderProvider.get().get();
        String fieldName = condition.getFieldName();
        String domain = domainFinder.findCurrentDomain();

        if (!isFieldEncrypted(domain, fieldName)) {
            return condition;
        }

        // Called with a null value only to learn the index field name; the per-value hashing
        // happens in ValueHasher.
        HashFilter hashFilter = protectedDataSearch.hashFilter(domain, fieldName, null);
        ValueHasher hasher = new ValueHasher(domain, fieldName);
        // A fresh condition is built rather than editing the input, so the caller's condition
        // keeps its plain field name and values.
        FilterCondition modified = new FilterCondition();
        modified.setFieldName(hashFilter.getBindexName());
        modified.setOperator(condition.getOperator());
        List<String> hashedValues = condition.getValues().stream()
                .map(hasher::hashValue)
                .collect(Collectors.toList());
        modified.setValues(hashedValues);

        return modified;

    }

    private boolean isFieldEncrypted(String domain, String field) {
        return getEncryptedFields(domain).contains(field);
    }

    private Set<String> getEncryptedFields(String domain) {
        Set<String> fields = encryptedFieldsByDomain.get(domain);
        // A null entry means the domain has not been looked up yet; an empty set is cached as
        // well, so a domain with no search filters is queried only once.
        if (fields == null) {
            List<SearchFilter> filters = protectedDataSearch.getSearchFilters(domain);
            fields = new HashSet<>();
            for (SearchFilter filter : filters) {
                fields.add(filter.getName());
            }
            encryptedFieldsByDomain.put(domain, fields);
        }
        return fields;
    }

    private class ValueHasher {

        private final String domain;
        private final String filter;

        public ValueHasher(String domain, String filter) {
            this.domain = domain;
            this.filter = filter;
        }

        /**
         * When hashFilter returns null for a value, the plain value is kept, so the resulting list
         * can mix hashed and unhashed entries.
         */
        public String hashValue(String value) {
            HashFilter filtered = protectedDataSearch.hashFilter(domain, filter, value);
            if (filtered == null) {
                return value;
            } else {
                return filtered.getHashValue();
            }
        }
    }

}
