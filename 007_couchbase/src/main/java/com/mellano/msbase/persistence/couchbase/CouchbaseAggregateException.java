/*
 * Gathers several errors, each optionally tied to a document key, into one runtime exception. The
 * constructors replace any cause whose error is itself a CouchbaseAggregateException with that
 * exception's own causes, then store the result as an unmodifiable list. The first original
 * cause's error becomes the standard RuntimeException cause. Both printStackTrace overrides print
 * the usual trace and then one numbered section per inner cause.
 */
package com.mellano.msbase.persistence.couchbase;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This class represents errors that can be aggregated.
 */
public class CouchbaseAggregateException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private static final String DEFAULT_MESSAGE = "One or more errors occurred.";

    /**
     * A single error, optionally associated with a key.
     */
    public static class Cause {

        private String m_Key;
        private Throwable m_Error;

        public Cause(Throwable error) {
            this(null, error);
        }

        /**
         * Leaves the error null, so printStackTrace prints only the number and key for this cause.
         */
        public Cause(String key) {
            m_Key = key;
        }

        public Cause(String key, Throwable error) {
            m_Key = key;
            // Unwrap CompletionException, if needed.
            m_Error = error instanceof CompletionException ? error.getCause() : error;
        }

        /**
         * Returns the Key (CouchbaseID) for this error.
         */
        public String getKey() {
            return m_Key;
        }

        /**
         * Returns a Throwable which caused this error.
         */
        public Throwable getError() {
            return m_Error;
        }
    }

    /**
     * Transient, so this list is not part of the serialized form.
     */
    private transient List<Cause> m_Causes;

    public CouchbaseAggregateException(Throwable th) {
        this(null, th);
    }

    public CouchbaseAggregateException(String key, Throwable th) {
        this(Arrays.asList(new Cause(key, th)));
    }

    public CouchbaseAggregateException(List<Cause> causes) {
        this(DEFAULT_MESSAGE, causes);
    }

    /**
     * Initializes a new instance for an error (and, possibly, its inner errors).
     */
    public CouchbaseAggregateException(String message, List<Cause> causes) {
        // Uses the first cause before flattening, so if that cause wraps a nested aggregate, the
        // nested aggregate itself becomes the standard cause; an empty list gives a null cause.
        super(message, !causes.isEmpty() ? causes.get(0).getError() : null);
        m_Causes = Collections.unmodifiableList(flat(causes));
    }

    /**
     * No standard cause and an empty causes list, so this exception adds nothing when it is
     * flattened into another aggregate.
     */
    public CouchbaseAggregateException(String message) {
        super(message, null);
        m_Causes = Collections.emptyList();
    }

    /**
     * Returns the causes (inner exceptions) of this error.
     */
    public List<Cause> getCauses() {
        return m_Causes;
    }

    @Override
    public void printStackTrace(PrintStream err) {
        super.printStackTrace(err);
        // The counter is pre-incremented, so three causes print as "Inner throwable #1", "#2" and
        // "#3", each with " for Key [k]" only when a key is set.
        int i = 0;
        for (Cause cause : m_Causes) {
            err.append("\n");
            err.append("  Inner throwable #");
            err.append(Integer.toString(++i));
            final String key = cause.getKey();
            if (key != null) {
                err.append(" for Key [");
                err.append(key);
                err.append("]");
            }
            err.append(": ");
            final Throwable th = cause.getError();
            if (th != null) {
                th.printStackTrace(err);
            }
            err.append("\n");
        }
    }

    @Override
    public void printStackTrace(PrintWriter err) {
        super.printStackTrace(err);
        int i = 0;
        for (Cause cause : m_Causes) {
            err.append("\n");
            err.append("  Inner throwable #");
            err.append(Integer.toString(++i));
            final String key = cause.getKey();
            if (key != null) {
                err.append(" for Key [");
                err.append(key);
                err.append("]");
            }
            err.append(": ");
            final Throwable th = cause.getError();
            if (th != null) {
                th.printStackTrace(err);
            }
            err.append("\n");
        }
    }

    private List<Cause> flat(List<Cause> causes) {
        // replace nested aggregate exceptions by their own causes.
        return causes.stream().flatMap(this::stream).collect(Collectors.toList());
    }

    /**
     * Expanding one level is enough because the nested aggregate's list was already flattened by
     * its own constructor. Example: causes [A, (k1, Agg[B, C])] become [A, B, C], and the key k1
     * is dropped while B and C keep their own keys.
     */
    private Stream<Cause> stream(Cause cause) {
        final Throwable error = cause.getError();
        if (error instanceof CouchbaseAggregateException) {
            CouchbaseAggregateException nested = (CouchbaseAggregateException) error;
            return nested.getCauses().stream();
        }
        return Stream.of(cause);
    }
}
