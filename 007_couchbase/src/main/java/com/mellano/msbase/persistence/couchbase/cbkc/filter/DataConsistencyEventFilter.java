/*
 * Decides which Couchbase Kafka connector document events are passed on. An event passes only if
 * all three checks hold: its type is neither expiration nor unknown, its key lacks the
 * data-consistency prefix, and its JSON content has no "type" field equal to the temporary
 * data-consistency marker. The checks are chained with short-circuit &&, so the content is parsed
 * only for events that survived the cheaper type and key tests. Each check logs at debug level
 * when it rejects an event.
 */
package com.mellano.msbase.persistence.couchbase.cbkc.filter;

import com.couchbase.connect.kafka.filter.Filter;
import com.couchbase.connect.kafka.handler.source.DocumentEvent;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is filtering out Expired and Unknown events, as well as Data Consistency documents.
 */
public class DataConsistencyEventFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(DataConsistencyEventFilter.class);
    private final Set<DocumentEvent.Type> eventsToFilter = Set.of(DocumentEvent.Type.EXPIRATION, DocumentEvent.Type.UNKNOWN);
    private static final String DATA_CONSISTENCY_DOCUMENT_KEY_PATTERN = "DC-EVENTS::";
    private static final String DATA_CONSISTENCY_DOCUMENT_TYPE = "DC-EVENTS-TMP";
    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    public boolean pass(DocumentEvent documentEvent) {
        // Order matters for cost: once an earlier check returns false, the later ones, including
        // the JSON parse, are skipped.
        if (this.isNotExpiredOrUnknownEvent(documentEvent) &&
            this. hasNotDataConsistencyDocumentKeyPrefix(documentEvent) &&
            this.isNotTemporaryDataConsistencyDocumentEvent(documentEvent)) {
            return true;
        }
        return false;
    }

    private boolean isNotExpiredOrUnknownEvent(DocumentEvent documentEvent){
        boolean isContaining = eventsToFilter.contains(documentEvent.type());
        if (isContaining && logger.isDebugEnabled()) {
            logger.debug("Ignoring event type '{}' for document key '{}' .", documentEvent.type(), documentEvent.key());
        }

        return !isContaining;
    }

    private boolean hasNotDataConsistencyDocumentKeyPrefix(DocumentEvent documentEvent){
        // Prefix match is case-sensitive, so a key such as "dc-events::1" is not rejected here.
        boolean isMatching = documentEvent.key().startsWith(DATA_CONSISTENCY_DOCUMENT_KEY_PATTERN);
        if (isMatching && logger.isDebugEnabled()) {
            logger.debug("Ignoring Data Consistency event with document key '{}' because key is matched.",
                documentEvent.key());
        }

        return !isMatching;
    }

    private boolean isNotTemporaryDataConsistencyDocumentEvent(DocumentEvent documentEvent) {
        try {
            // Content that is not valid JSON throws IOException, which is caught below, so such
            // events are rejected.
            JsonNode jsonNode = mapper.readTree(documentEvent.content());
            // A missing "type" field yields null from get, which empties the Optional and lets the
            // event pass. For example, {"type":"DC-EVENTS-TMP"} is rejected while {"type":"order"}
            // or {} passes.
            boolean isDocTypeMatching = Optional.ofNullable(jsonNode)
                .map(j -> j.get("type"))
                .map(JsonNode::asText)
                .filter(k -> k.equals(DATA_CONSISTENCY_DOCUMENT_TYPE))
                .isPresent();

            if (isDocTypeMatching && logger.isDebugEnabled()) {
                logger.debug("Ignoring Data Consistency event with document type '{}', document key '{}'",
                    DATA_CONSISTENCY_DOCUMENT_TYPE,
                    documentEvent.key());
            }
            return !isDocTypeMatching;
        } catch (IOException e) {
            logger.error("Unable to parse the document");
        }
        // Reached only after a parse failure, so an unparseable document is filtered out rather
        // than forwarded.
        return false;
    }
}
