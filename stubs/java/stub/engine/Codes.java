/*
 * Part of the stand-in for the native engine (see Engine): the codes it reads and makes.
 *
 * A contact code is "lxma://" + the 32 hex digits of an address, optionally followed by
 * "?n=" + the URL-encoded name, and for a mailbox card "&k=mailbox&c=" + the home code that joins
 * it, which parse() hands on as the card's code. A home code is "lqxh1"
 * followed by at least eight letters or digits, optionally "@" + the server. QR codes are
 * encoded and scanned with ZXing.
 */
package stub.engine;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.WriterException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stub.engine.Values.*;

final class Codes {
    private Codes() {}

    static final String PREFIX = "lxma://";
    private static final Pattern LXMA =
            Pattern.compile("(?i)lxma://([0-9a-f]{32})/?(?:\\?(.*))?");
    private static final Pattern HOME = Pattern.compile("(?i)(lqxh1[0-9a-z]{8,})(?:@([\\w.-]+(?::\\d+)?))?");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A new secret. */
    static byte[] secret() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return b;
    }

    /** The address a secret stands for: the first 16 bytes of its SHA-256, in hex. */
    static String address(byte[] secret) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(secret);
            return HexFormat.of().formatHex(h, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String lxma(String address, String name) {
        String code = PREFIX + address;
        return name.isEmpty() ? code : code + "?n=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
    }

    /** Core.lxma's answer: kind, lxma, address and known name, or an error. */
    static Map<String, Object> parse(String code) {
        String c = code == null ? "" : code.trim();
        if (!c.regionMatches(true, 0, PREFIX, 0, PREFIX.length()))
            return error("This is not a Loquax contact code.");
        Matcher m = LXMA.matcher(c);
        if (!m.matches()) return error("This contact code is damaged or incomplete.");
        String address = m.group(1).toLowerCase();
        String name = "";
        boolean mailbox = false;
        String join = "";
        if (m.group(2) != null)
            for (String pair : m.group(2).split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                if (k.equals("n")) name = v;
                else if (k.equals("k")) mailbox = v.equals("mailbox");
                else if (k.equals("c")) join = v;
            }
        return map("kind", mailbox ? "mailbox" : "member", "lxma", mailbox ? join : lxma(address, name),
                "address", address, "known", name);
    }

    /** The home code and its server, or null when the text is not one. */
    static String[] home(String code) {
        Matcher m = HOME.matcher(code == null ? "" : code.trim());
        if (!m.matches()) return null;
        return new String[] {m.group(1), m.group(2) == null ? "" : m.group(2)};
    }

    /** The QR code of a text: "qr" one byte per module, row-major, 1 dark; "qr_size" modules a side. */
    static Map<String, Object> qr(String text) {
        try {
            ByteMatrix matrix = Encoder.encode(text, ErrorCorrectionLevel.M,
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8")).getMatrix();
            int n = matrix.getWidth();
            byte[] modules = new byte[n * n];
            for (int y = 0; y < n; y++)
                for (int x = 0; x < n; x++) modules[y * n + x] = (byte) (matrix.get(x, y) == 1 ? 1 : 0);
            return map("qr", modules, "qr_size", (long) n);
        } catch (WriterException e) {
            return ok();
        }
    }

    /** Decodes a QR code in a luminance frame, or null when there is none. */
    static String scan(byte[] lum, int width, int height, int rowStride) {
        if (lum == null || width <= 0 || height <= 0) return null;
        int stride = Math.max(width, rowStride);
        // A camera's plane ends with the last row's pixels, without its padding.
        if ((long) stride * (height - 1) + width > lum.length) return null;
        var source = new PlanarYUVLuminanceSource(lum, stride, height, 0, 0, width, height, false);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (NotFoundException | ChecksumException | FormatException e) {
            return null;
        }
    }
}
