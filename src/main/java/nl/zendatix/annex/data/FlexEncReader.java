package nl.zendatix.annex.data;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads a Shoebox file line by line, each line decoded in the charset of its marker. A marker
 * without an entry, or a continuation line, is decoded as UTF-8 when its bytes are valid UTF-8,
 * else as ISO-8859-1.
 */
public class FlexEncReader {
    private InputStream in;
    private HashMap<String, String> encodings;

    public FlexEncReader(File file) throws IOException {
        this(new FileInputStream(file), new HashMap<String, String>());
    }

    public FlexEncReader(InputStream in, HashMap<String, String> encodings) {
        this.in = new BufferedInputStream(in);
        this.encodings = encodings;
    }

    /**
     * The line without its line end, or null at the end of the input.
     */
    public String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        byte[] bytes = line.toByteArray();
        int length = bytes.length;
        if (length > 0 && bytes[length - 1] == '\r') {
            length--;
        }
        String charset = encodings.get(getMarker(bytes, length));
        if (charset == null) {
            charset = DataUtil.utf8OrLatin1(bytes, length);
        }
        return new String(bytes, 0, length, charset);
    }

    public void close() throws IOException {
        in.close();
    }

    private static String getMarker(byte[] bytes, int length) {
        if (length == 0 || bytes[0] != '\\') {
            return null;
        }
        int end = 1;
        while (end < length && bytes[end] != ' ' && bytes[end] != '\t') {
            end++;
        }
        return new String(bytes, 1, end - 1, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
