/*
 * Part of the stand-in for the native engine (see Engine): the MessagePack wire, read and
 * written with msgpack-core. Values come out as Long, Double, String, byte[], ArrayList and
 * LinkedHashMap, the same shapes the app's own codec uses.
 */
package stub.engine;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ValueType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Wire {
    private Wire() {}

    static byte[] pack(Object value) {
        try (MessageBufferPacker out = MessagePack.newDefaultBufferPacker()) {
            write(out, value);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Object unpack(byte[] bytes) {
        try (MessageUnpacker in = MessagePack.newDefaultUnpacker(bytes)) {
            return read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(MessageBufferPacker out, Object v) throws IOException {
        if (v == null) out.packNil();
        else if (v instanceof Boolean b) out.packBoolean(b);
        else if (v instanceof Double || v instanceof Float) out.packDouble(((Number) v).doubleValue());
        else if (v instanceof Number n) out.packLong(n.longValue());
        else if (v instanceof String s) out.packString(s);
        else if (v instanceof byte[] b) {
            out.packBinaryHeader(b.length);
            out.writePayload(b);
        } else if (v instanceof List<?> list) {
            out.packArrayHeader(list.size());
            for (Object item : list) write(out, item);
        } else if (v instanceof Map<?, ?> map) {
            out.packMapHeader(map.size());
            for (var e : map.entrySet()) {
                write(out, String.valueOf(e.getKey()));
                write(out, e.getValue());
            }
        } else throw new IllegalArgumentException("no msgpack for " + v.getClass());
    }

    private static Object read(MessageUnpacker in) throws IOException {
        ValueType type = in.getNextFormat().getValueType();
        switch (type) {
            case NIL: in.unpackNil(); return null;
            case BOOLEAN: return in.unpackBoolean();
            case INTEGER: return in.unpackLong();
            case FLOAT: return in.unpackDouble();
            case STRING: return in.unpackString();
            case BINARY: return in.readPayload(in.unpackBinaryHeader());
            case ARRAY: {
                int n = in.unpackArrayHeader();
                List<Object> out = new ArrayList<>(n);
                for (int i = 0; i < n; i++) out.add(read(in));
                return out;
            }
            case MAP: {
                int n = in.unpackMapHeader();
                Map<String, Object> out = new LinkedHashMap<>();
                for (int i = 0; i < n; i++) out.put(String.valueOf(read(in)), read(in));
                return out;
            }
            default: throw new IllegalArgumentException("msgpack type " + type);
        }
    }
}
