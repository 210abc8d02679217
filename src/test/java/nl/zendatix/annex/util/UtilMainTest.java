/*
 * Runs the main methods of UTF8Validator and UnicodeNormalizer and checks their printed reports,
 * captured through AnnexParserTest.capture. It also calls their static file and string checks
 * directly.
 */
package nl.zendatix.annex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import nl.zendatix.annex.data.AnnexParserTest;

import org.junit.Test;

public class UtilMainTest {

    @Test
    public void validatorFingerprintsAndChecksFiles() throws Exception {
        String out = AnnexParserTest.capture(new Runnable() {
            public void run() {
                UTF8Validator.main(new String[] {"kat"});
            }
        });
        assertTrue(out, out.startsWith("Fingerprinting 'kat':"));
        assertTrue(out, out.contains("Unigrams in 'kat': X'"));
        assertTrue(UTF8Validator.validateFile("src/test/resources/data/two.eaf"));
        // 0xE9 followed by the ASCII 'b' is not valid UTF-8, since 'b' is not a continuation byte.
        File latin = AnnexParserTest.write("latin.bin", new byte[] {'a', (byte) 0xE9, 'b'});
        assertFalse(UTF8Validator.validateFile(latin.getPath()));
    }

    @Test
    public void normalizerReadsStandardInput() throws Exception {
        // System.in is swapped for the test input and put back in finally, so later tests read the
        // real stream.
        InputStream old = System.in;
        // The first line is "e" plus a combining acute accent, which NFC composes to é. The second
        // line is plain ASCII and already in NFC, giving the counts 1, 1 and 0.
        System.setIn(new ByteArrayInputStream("e\u0301te\nal ok\n".getBytes("UTF-8")));
        try {
            String out = AnnexParserTest.capture(new Runnable() {
                public void run() {
                    try {
                        UnicodeNormalizer.main(new String[0]);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            assertTrue(out, out.startsWith("1 lines already were in NFC normal form, normalized 1 and failed for 0"));
        } finally {
            System.setIn(old);
        }
        assertEquals("\u00e9te", UnicodeNormalizer.normalizeToNFC("e\u0301te"));
    }
}
