/*
 * Tests ShoeboxParser and the Shoebox side of AnnexTranscription. It covers the command-line entry
 * point, the tier hierarchy taken from a .typ file, marker files with per-line charsets and column
 * alignment, and time parsing. It reuses the data, values and write helpers of AnnexParserTest.
 */
package nl.zendatix.annex.data;

import static nl.zendatix.annex.data.AnnexParserTest.data;
import static nl.zendatix.annex.data.AnnexParserTest.values;
import static nl.zendatix.annex.data.AnnexParserTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

public class ShoeboxParserTest {

    @Test
    public void mainParsesFileTypFileAndDirectory() throws Exception {
        ShoeboxParser.main(new String[] {data("text.sbx").getPath()});
        ShoeboxParser.main(new String[] {data("text.sbx").getPath(), data("text.typ").getPath()});
        String out = AnnexParserTest.capture(new Runnable() {
            public void run() {
                // In directory mode every entry of the data directory is counted, so the expected
                // "Parsed N files." takes N from a listing of that directory.
                ShoeboxParser.main(new String[] {"-d", data("").getPath()});
            }
        });
        assertTrue(out, out.contains("Parsed " + new File(data("").getPath()).list().length + " files."));
        assertTrue(out, out.contains("Exceptions in: []"));
    }

    @Test
    public void typFileGivesTierHierarchy() throws Exception {
        AnnexTranscription t = new AnnexTranscription("n", data("text.sbx"), data("text.typ"));
        assertTrue(t.isValid());
        // The .typ file makes tier mb a child of tier tx.
        assertEquals("tx", t.getTiers().get(2).parentTier.name);
        assertEquals("mb", t.getTiers().get(2).name);
        String sbx = "\\ref 1\n\\mb a\n\\ref 2\n\\mb b\n";
        t = new AnnexTranscription("n", write("noparent.sbx", sbx.getBytes("UTF-8")), data("text.typ"));
        assertTrue(t.isValid());
        // These records hold only mb lines, so the parent named by the .typ file is absent and
        // parentTier stays null.
        assertEquals(null, t.getTiers().get(1).parentTier);
    }

    @Test
    public void oneRecordFileIsValid() throws Exception {
        String sbx = "\\_sh v3.0 400 Text\n\\ref 1\n\\tx a b\n";
        AnnexTranscription t = new AnnexTranscription("n", AnnexParser.SHOEBOX_TYPE, write("one.sbx", sbx.getBytes("UTF-8")));
        assertTrue(t.isValid());
        // A single record gets a span of 0-1000, and tier 1 is the tx tier here.
        assertEquals("a b 0-1000;", values(t.getTiers().get(1)));
    }

    @Test
    public void markerFileCharsetsAndAlignment() throws Exception {
        ByteArrayOutputStream sbx = new ByteArrayOutputStream();
        sbx.write("\\_sh v3.0 400 Text\n\\ref 1\n\\tx caf\u00e9 kat\n\\mb a    b\n".getBytes("UTF-8"));
        // The ge line is Latin-1 while the lines before it are UTF-8, and both must decode.
        sbx.write("\\ge na\u00efef\n".getBytes("ISO-8859-1"));
        AnnexTranscription t = new AnnexTranscription("n", write("mixed.sbx", sbx.toByteArray()), data("text.mkr"));
        assertTrue(t.isValid());
        assertEquals("caf\u00e9 kat", t.getTiers().get(1).annotations.get(0).value);
        assertEquals("na\u00efef", t.getTiers().get(3).annotations.get(0).value);
        AnnexTier mb = t.getTiers().get(2);
        assertEquals("ALIGNED", mb.type);
        // Alignment follows character columns. b starts at column 5 of the 6-character "a    b",
        // so 5 / 6 of 1000 ms gives 833.
        assertEquals("a 0-833;b 833-1000;", values(mb));
        assertEquals(t.getTiers().get(1).annotations.get(0), mb.annotations.get(1).refAnnotation);
    }

    @Test
    public void timesAreParsedAndGuessed() {
        // 13:56:40.6 gives (13 * 3600 + 56 * 60 + 40) * 1000 + 600 = 50200600. Two fields are read
        // as minutes and seconds, and text that is not a time gives -1.
        assertEquals(50200600, ShoeboxRecord.parseTimeString("13:56:40.6"));
        assertEquals(127000, ShoeboxRecord.parseTimeString("2:07"));
        assertEquals(-1, ShoeboxRecord.parseTimeString("12/Jan/2004"));
        assertEquals(3723000, ShoeboxRecord.parseTimeString("1:02:03"));
        AnnexTranscription t = new AnnexTranscription("n", AnnexParser.SHOEBOX_TYPE, data("text.sbx"));
        assertEquals("001 1500-3250;002 3250-5000;", values(t.getTiers().get(0)));
    }
}
