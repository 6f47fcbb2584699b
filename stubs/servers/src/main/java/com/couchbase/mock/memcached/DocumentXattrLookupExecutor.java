// Stand-in addition to CouchbaseMock: the "$document" virtual extended attribute (exptime and
// flags) for sub-document lookups, which Couchbase Server offers and the mock lacks (used by
// get(withExpiry)). Lives in the mock's package to wrap its package-private executor type.
package com.couchbase.mock.memcached;

import com.couchbase.mock.memcached.protocol.BinaryCommand;
import com.couchbase.mock.memcached.protocol.BinaryResponse;
import com.couchbase.mock.memcached.protocol.CommandCode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Field;
import java.net.ProtocolException;
import java.util.Map;

/**
 * Runs the mock's multi-lookup with the document's "$document" attribute added to its extended
 * attributes for the time of the lookup; the stored document is left as it was.
 */
public class DocumentXattrLookupExecutor implements CommandExecutor {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final CommandExecutor lookup;

    private DocumentXattrLookupExecutor(CommandExecutor lookup) {
        this.lookup = lookup;
    }

    /** Puts this executor in front of the server's multi-lookup. */
    public static void install(MemcachedServer server) throws ReflectiveOperationException {
        Field field = MemcachedServer.class.getDeclaredField("executors");
        field.setAccessible(true);
        CommandExecutor[] executors = (CommandExecutor[]) field.get(server);
        int code = CommandCode.SUBDOC_MULTI_LOOKUP.cc() & 0xff;
        if (!(executors[code] instanceof DocumentXattrLookupExecutor)) {
            executors[code] = new DocumentXattrLookupExecutor(executors[code]);
        }
    }

    @Override
    public BinaryResponse execute(BinaryCommand command, MemcachedServer server, MemcachedConnection client) throws ProtocolException {
        VBucketStore cache = server.getCache(command);
        Item item = cache.get(command.getKeySpec());
        if (item == null) {
            return lookup.execute(command, server, client);
        }
        Map<KeySpec, Item> kv = items(cache);
        try {
            ObjectNode xattrs = item.getXattr() == null || item.getXattr().length == 0
                    ? MAPPER.createObjectNode() : (ObjectNode) MAPPER.readTree(item.getXattr());
            ObjectNode document = xattrs.putObject("$document");
            document.put("exptime", item.getExpiryTimeInMillis() > 0 ? item.getExpiryTimeInMillis() / 1000 : 0);
            document.put("flags", item.getFlags());
            kv.put(item.getKeySpec(), new Item(item.getKeySpec(), item.getFlags(), item.getExpiryTime(), item.getValue(),
                    MAPPER.writeValueAsBytes(xattrs), item.getCas(), item.getDatatype()));
            return lookup.execute(command, server, client);
        } catch (java.io.IOException e) {
            return lookup.execute(command, server, client);
        } finally {
            kv.put(item.getKeySpec(), item);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<KeySpec, Item> items(VBucketStore cache) {
        try {
            Field field = VBucketStore.class.getDeclaredField("kv");
            field.setAccessible(true);
            return (Map<KeySpec, Item>) field.get(cache);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
