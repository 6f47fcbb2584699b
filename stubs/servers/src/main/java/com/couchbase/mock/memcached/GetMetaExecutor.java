// Stand-in addition to CouchbaseMock: the GetMeta command (opcode 0xa0, sent by exists()), which
// Couchbase Server answers and the mock does not know. Lives in the mock's package to wrap its
// package-private executor type.
package com.couchbase.mock.memcached;

import com.couchbase.mock.memcached.protocol.BinaryCommand;
import com.couchbase.mock.memcached.protocol.BinaryResponse;
import com.couchbase.mock.memcached.protocol.ErrorCode;

import java.lang.reflect.Field;
import java.net.ProtocolException;
import java.nio.ByteBuffer;

/**
 * Answers GetMeta with the document's CAS, flags and expiry (or "not found"); every other
 * command the mock does not know goes on to its own handler.
 */
public class GetMetaExecutor implements CommandExecutor {

    private static final byte GET_META = (byte) 0xa0;

    private final CommandExecutor unknown;

    private GetMetaExecutor(CommandExecutor unknown) {
        this.unknown = unknown;
    }

    /** Puts this executor in front of the mock's handler of unknown commands (one for all servers). */
    public static synchronized void install() throws ReflectiveOperationException {
        Field field = MemcachedServer.class.getDeclaredField("unknownHandler");
        field.setAccessible(true);
        Object current = field.get(null);
        if (!(current instanceof GetMetaExecutor)) {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field),
                    new GetMetaExecutor((CommandExecutor) current));
        }
    }

    @Override
    public BinaryResponse execute(BinaryCommand command, MemcachedServer server, MemcachedConnection client) throws ProtocolException {
        if (command.getOpcode() != GET_META) {
            return unknown.execute(command, server, client);
        }
        Item item = server.getCache(command).get(command.getKeySpec());
        if (item == null) {
            return new BinaryResponse(command, ErrorCode.KEY_ENOENT);
        }
        // header (24 bytes) + extras: deleted, flags, expiry (4 bytes each), sequence number (8)
        ByteBuffer buffer = ByteBuffer.allocate(24 + 20);
        buffer.put((byte) 0x81).put(GET_META).putShort((short) 0).put((byte) 20).put((byte) 0)
                .putShort((short) 0).putInt(20).putInt(command.getOpaque()).putLong(item.getCas());
        buffer.putInt(0).putInt(item.getFlags())
                .putInt(item.getExpiryTimeInMillis() > 0 ? (int) (item.getExpiryTimeInMillis() / 1000) : 0)
                .putLong(1);
        buffer.rewind();
        BinaryResponse response = new BinaryResponse(command, ErrorCode.SUCCESS);
        response.setBuffer(buffer);
        return response;
    }
}
