package nl.zendatix.annex.data;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;

import nl.zendatix.annex.util.UTF8Validator;

import org.xml.sax.InputSource;

/**
 * Reading lines in a charset, guessing the charset of bytes, media types and tab expansion.
 */
public class DataUtil {

    private static final String[] mediaTypes = {
        "wav", "audio/x-wav", "mp3", "audio/mpeg", "aif", "audio/x-aiff", "aiff", "audio/x-aiff",
        "ogg", "audio/ogg", "mpg", "video/mpeg", "mpeg", "video/mpeg", "mp4", "video/mp4",
        "mov", "video/quicktime", "avi", "video/x-msvideo", "wmv", "video/x-ms-wmv"};

    /**
     * A named charset decodes strictly, so bytes that don't fit it throw a
     * MalformedInputException. A null name reads in the charset the bytes show.
     */
    public static String[] readLines(File file, String charsetName) throws IOException {
        return readLines(file.toURI().toURL(), charsetName);
    }

    public static String[] readLines(URL url, String charsetName) throws IOException {
        InputStream in = url.openStream();
        try {
            return readLines(readAll(in), charsetName);
        } finally {
            in.close();
        }
    }

    public static String[] readLines(InputSource source, String charsetName) throws IOException {
        if (source.getByteStream() == null) {
            return readLines(source.getCharacterStream());
        }
        return readLines(readAll(source.getByteStream()), charsetName);
    }

    /**
     * "UTF-8" for valid UTF-8 (or a UTF-8 byte order mark), "UTF-16" for a UTF-16 byte order
     * mark, else "ISO-8859-1".
     */
    public static String getCharsetName(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return getCharsetName(readAll(in));
        } finally {
            in.close();
        }
    }

    /**
     * The bytes read are put back into the source, so a later readLines still gets all of them.
     */
    public static String getCharsetName(InputSource source) throws IOException {
        if (source.getByteStream() == null) {
            return null;
        }
        byte[] bytes = readAll(source.getByteStream());
        source.setByteStream(new ByteArrayInputStream(bytes));
        return getCharsetName(bytes);
    }

    /**
     * The MIME type for the extension of the name, "unknown" for an extension not listed.
     */
    public static String getMediaTypeFromName(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        for (int i = 0; i < mediaTypes.length; i += 2) {
            if (mediaTypes[i].equals(extension)) {
                return mediaTypes[i + 1];
            }
        }
        return "unknown";
    }

    public static String expandTabs(String line, int tabSize) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\t') {
                do {
                    sb.append(' ');
                } while (sb.length() % tabSize != 0);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static String getCharsetName(byte[] bytes) {
        if (bytes.length >= 2 && ((bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF)
                || (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE))) {
            return "UTF-16";
        }
        return utf8OrLatin1(bytes, bytes.length);
    }

    /**
     * "UTF-8" when the first length bytes are valid UTF-8, else "ISO-8859-1".
     */
    static String utf8OrLatin1(byte[] bytes, int length) {
        return UTF8Validator.validateUTF8(bytes, length, false) < 0 ? "ISO-8859-1" : "UTF-8";
    }

    private static String[] readLines(byte[] bytes, String charsetName) throws IOException {
        if (charsetName == null) {
            charsetName = getCharsetName(bytes);
        }
        CharsetDecoder decoder = Charset.forName(charsetName).newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        String text = decoder.decode(java.nio.ByteBuffer.wrap(bytes)).toString();
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        return readLines(new StringReader(text));
    }

    private static String[] readLines(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        ArrayList<String> lines = new ArrayList<String>();
        String line;
        while ((line = in.readLine()) != null) {
            lines.add(line);
        }
        return lines.toArray(new String[lines.size()]);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
