package io.github.torravan.economiesmod.core.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Packs lines into one gzipped, base64-encoded field, and unpacks them again.
 */
public final class LineCodec {

    /** The most {@link #unpack} will inflate, so a small payload cannot be built to exhaust memory. */
    static final int MAX_INFLATED_BYTES = 32 * 1024 * 1024;

    private LineCodec() {}

    /**
     * The lines as one gzipped, base64d field, joined by newlines. A null or empty list is the empty
     * string.
     */
    public static String pack(List<String> lines) {
        if (lines == null || lines.isEmpty()) return "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream gz = new GZIPOutputStream(bytes)) {
            boolean first = true;
            for (String line : lines) {
                // Newlines go only between lines. unpack splits on them and drops empty lines, so
                // a line holding '\n' comes back as several lines, and empty lines do not come
                // back.
                if (!first) gz.write('\n');
                gz.write(line.getBytes(StandardCharsets.UTF_8));
                first = false;
            }
        } catch (IOException e) {
            // Everything is in memory, so this is not expected to fail.
            throw new IllegalStateException("gzip into memory failed", e);
        }
        // The buffer is read only after the gzip stream is closed, which writes its trailer.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * The non-empty lines in a packed field. Null or empty gives no lines. Throws on anything that is not
     * base64 gzip, or that inflates past {@link #MAX_INFLATED_BYTES}.
     */
    public static List<String> unpack(String packed) throws IOException {
        List<String> out = new ArrayList<>();
        if (packed == null || packed.isEmpty()) return out;
        byte[] compressed;
        try {
            compressed = Base64.getDecoder().decode(packed);
        } catch (IllegalArgumentException e) {
            throw new IOException("packed lines are not base64");
        }
        ByteArrayOutputStream inflated = new ByteArrayOutputStream();
        try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream.
            while ((n = gz.read(buf)) > 0) {
                // Checked before writing, so the buffer never grows past 33,554,432 bytes. A
                // stream of exactly that size still passes.
                if (inflated.size() + n > MAX_INFLATED_BYTES)
                    throw new IOException("packed lines inflate past " + MAX_INFLATED_BYTES + " bytes");
                inflated.write(buf, 0, n);
            }
        }
        for (String line : new String(inflated.toByteArray(), StandardCharsets.UTF_8).split("\n"))
            if (!line.isEmpty()) out.add(line);
        return out;
    }
}
