/*
 * Converts between Java values and MessagePack bytes. pack walks a value recursively through
 * write, which picks a header form for each string, list and map and appends big-endian lengths
 * and payloads via be into one growing buffer. unpack hands the bytes to a Reader whose single
 * cursor advances through u8, be and take, so each nested array or map consumes exactly its own
 * elements before the caller resumes. The writer emits only some header kinds, while the reader
 * accepts every fix, 8/16/32/64-bit integer, float, string, binary, array and map header.
 */
package network.leviculum.loquax;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The MessagePack codec that carries the service contract: plain values,
 * no extension types.
 */
final class MsgPack {
    private MsgPack() {}

    /** Encode a value built of nulls, booleans, numbers, strings,
     *  binaries, lists, and maps. Integers and longs encode as integers. */
    static byte[] pack(Object value) {
        var out = new ByteArrayOutputStream();
        write(out, value);
        return out.toByteArray();
    }

    /** Decode a value: integers come back as {@code Long}, floats as
     *  {@code Double}, binaries as {@code byte[]}, and maps as
     *  {@code LinkedHashMap} with their keys rendered to strings.
     *  Throws on any byte it does not know. */
    static Object unpack(byte[] bytes) {
        return new Reader(bytes).read();
    }

    /**
     * Dispatches on the runtime type. A value of any other type, even one nested deep inside a
     * list or map, ends in IllegalArgumentException, and pack never returns the partial buffer.
     */
    private static void write(ByteArrayOutputStream out, Object value) {
        switch (value) {
            case null ->  out.write(0xC0);
            case Boolean b -> out.write(b ? 0xC3 : 0xC2);
            case Integer i -> writeInt(out, i);
            case Long l -> writeInt(out, l);
            case Double d-> {
                out.write(0xCB);
                be(out, Double.doubleToLongBits(d), 8);
            }
            // A Float is widened to double and written as a 64-bit float, so it decodes as a
            // Double rather than a 32-bit value.
            case Float f -> {
                out.write(0xCB);
                be(out, Double.doubleToLongBits(f), 8);
            }
            case String s -> {
                // The length header counts UTF-8 bytes, not chars: "é" is one char but two bytes,
                // so its header is 0xA2.
                byte[] u =
                        s.getBytes(StandardCharsets.UTF_8);
                int n = u.length;
                if (n < 32) out.write(0xA0 | n);
                else if (n < 256) { out.write(0xD9); be(out, n, 1); }
                else if (n < 65536) { out.write(0xDA); be(out, n, 2); }
                else { out.write(0xDB); be(out, n, 4); }
                out.write(u, 0, n);
            }
            // Binaries always use the 32-bit length form, even when empty: an empty array encodes
            // as C6 00 00 00 00.
            case byte[] b -> {
                out.write(0xC6);
                be(out, b.length, 4);
                out.write(b, 0, b.length);
            }
            case List<?> list -> {
                // Lists use 0x90 for fix counts, then DC or DD; maps use the same scheme at 0x80,
                // DE and DF.
                header(out, list.size(), 0x90, 0xDC, 0xDD);
                for (Object item : list) write(out, item);
            }
            case Map<?, ?> map -> {
                header(out, map.size(), 0x80, 0xDE, 0xDF);
                for (var e : map.entrySet()) {
                    write(out, e.getKey());
                    write(out, e.getValue());
                }
            }
            default -> throw new IllegalArgumentException(
                    "no msgpack for " + value.getClass());
        }
    }

    /**
     * Only the two fix ranges stay one byte. Everything else takes the nine-byte signed 64-bit
     * form, so 200 becomes D3 00 00 00 00 00 00 00 C8. For -5, masking the low byte gives 0xFB.
     */
    private static void writeInt(ByteArrayOutputStream out, long v) {
        if (v >= 0 && v < 128) out.write((int) v);
        else if (v < 0 && v >= -32) out.write((int) (v & 0xFF));
        else { out.write(0xD3); be(out, v, 8); }
    }

    private static void header(
            ByteArrayOutputStream out, int n,
            int fix, int c16, int c32) {
        // Fix forms hold counts 0..15 in the low nibble: a 3-element list is 0x93, and a 20-entry
        // map is DE 00 14.
        if (n < 16) out.write(fix | n);
        else if (n < 65536) { out.write(c16); be(out, n, 2); }
        else { out.write(c32); be(out, n, 4); }
    }

    private static void be(
            ByteArrayOutputStream o, long v, int bytes) {
        // Writes the low `bytes` bytes of v, most significant first: be(out, 300, 2) writes 01 2C.
        for (int shift = 8 * (bytes - 1);
             shift >= 0; shift -= 8)
            o.write((int) (v >>> shift) & 0xFF);
    }

    /** A forward-only reader over one frame's bytes. */
    private static final class Reader {
        private final byte[] b;
        /**
         * Index of the next unread byte; only u8 and take advance it.
         */
        private int at;

        Reader(byte[] bytes) { b = bytes; }

        private int u8() {
            if (at >= b.length)
                throw new IllegalArgumentException("msgpack cut short");
            // Masking turns the signed Java byte into an unsigned 0..255 tag or digit.
            return b[at++] & 0xFF;
        }

        private long be(int bytes) {
            long v = 0;
            // Assembles a big-endian value one byte at a time: 01 2C read with be(2) gives 300.
            for (int i = 0; i < bytes; i++) v = (v << 8) | u8();
            return v;
        }

        private byte[] take(long n) {
            // The length is checked against the remaining bytes before allocating, so a corrupt
            // length fails instead of allocating. at + n is computed as a long and cannot wrap.
            if (n < 0 || at + n > b.length)
                throw new IllegalArgumentException("msgpack cut short");
            byte[] out = new byte[(int) n];
            System.arraycopy(b, at, out, 0, out.length);
            at += out.length;
            return out;
        }

        Object read() {
            // Fix ranges are tested before the switch, which covers only 0xC0..0xDF. A positive
            // fixint is its own value.
            int tag = u8();
            if (tag <= 0x7F) return (long) tag;
            // Negative fixint: casting 0xFB to byte sign-extends it to -5.
            if (tag >= 0xE0) return (long) (byte) tag;
            if ((tag & 0xF0) == 0x80) return map(tag & 0x0F);
            if ((tag & 0xF0) == 0x90)
                return array(tag & 0x0F);
            if ((tag & 0xE0) == 0xA0)
                return str(tag & 0x1F);
            return switch (tag) {
                case 0xC0 -> null;
                case 0xC2 -> Boolean.FALSE;
                case 0xC3 -> Boolean.TRUE;
                case 0xC4 -> take(be(1));
                case 0xC5 -> take(be(2));
                case 0xC6 -> take(be(4));
                // A 32-bit float is widened, so every float comes back as a Double.
                case 0xCA -> (double) Float.intBitsToFloat((int) be(4));
                case 0xCB -> Double.longBitsToDouble(be(8));
                case 0xCC -> be(1);
                case 0xCD -> be(2);
                case 0xCE -> be(4);
                case 0xCF -> be(8);
                // Signed forms cast to the narrower type to restore the sign: D0 FF reads as -1.
                case 0xD0 -> (long) (byte) be(1);
                case 0xD1 -> (long) (short) be(2);
                case 0xD2 -> (long) (int) be(4);
                case 0xD3 -> be(8);
                case 0xD9 -> str(be(1));
                case 0xDA -> str(be(2));
                case 0xDB -> str(be(4));
                case 0xDC -> array(be(2));
                case 0xDD -> array(be(4));
                case 0xDE -> map(be(2));
                case 0xDF -> map(be(4));
                default -> throw new IllegalArgumentException(
                        "msgpack type " + tag);
            };
        }

        private String str(long n) {
            return new String(take(n), StandardCharsets.UTF_8);
        }

        private List<Object> array(long n) {
            var out = new ArrayList<Object>();
            for (long i = 0; i < n; i++) out.add(read());
            return out;
        }

        private Map<String, Object> map(long n) {
            var out = new LinkedHashMap<String, Object>();
            for (long i = 0; i < n; i++)
                out.put(String.valueOf(read()), read());
            return out;
        }
    }
}
