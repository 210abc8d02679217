/*
 * Exercises AnnexParser and AnnexTranscription on the sample files in src/test/resources/data and
 * on small files written at run time. The static helpers are shared with the other parser tests:
 * data resolves a sample file, write puts bytes into a temporary file, capture records what a
 * block prints, and values turns a tier into a compact "value begin-end;" string for the
 * assertions to compare. Each test either runs AnnexParser.main and inspects its printed report,
 * or builds a transcription of a given type and checks its tiers, times and media descriptors.
 */
package nl.zendatix.annex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.Test;

public class AnnexParserTest {

    public static File data(String name) {
        return new File("src/test/resources/data/" + name);
    }

    public static File write(String name, byte[] bytes) throws Exception {
        // The "annex-test-" prefix is part of expected media names: tail.eaf is written as
        // annex-test-tail.eaf, and its derived media is expected as "annex-test-tail.wav". A file
        // of the same name is overwritten.
        File file = new File(System.getProperty("java.io.tmpdir"), "annex-test-" + name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    public static String capture(Runnable run) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped for a buffer while run executes and is restored in finally even
        // when run throws, so later output reaches the console again.
        System.setOut(new PrintStream(buf));
        try {
            run.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    public static String values(AnnexTier tier) {
        StringBuilder sb = new StringBuilder();
        for (AnnexAnnotation a : tier.annotations) {
            // Each annotation becomes value, space, begin, dash, end and semicolon, for example
            // "zit 1400-1600;".
            sb.append(a.value).append(' ').append(a.beginTime).append('-').append(a.endTime).append(';');
        }
        return sb.toString();
    }

    @Test
    public void mainPrintsTiersOfEachType() {
        // Each row gives the type argument for main, the sample file, and a fragment that must
        // appear in the printed result.
        String[][] runs = {{"eaf", "two.eaf", "Tier[1] 'gloss-A' type='gloss' who='Anna' [RealTime] [below 'words-A']"},
            {"chat", "aligned.cha", "0\t1200\t2500\tANNO:= [dag schat]"},
            {"box", "text.sbx", "1\t3250\t5000\tANNO:= [jumps high]"},
            {"txt", "text.txt", "8\t2400\t2700\tANNO: [regel]"},
            {"html", "page.html", "0\t0\t300\tANNO: [caf\u00e9]"},
            {"xml", "doc.xml", "1\t300\t600\tANNO: [<twee>]"},
            {"csv", "table.csv", "Tier[1] 'gloss' type='text' who='unknown' [VirtualTime] [TOP] 1 annot."}};
        for (final String[] run : runs) {
            String out = capture(new Runnable() {
                public void run() {
                    AnnexParser.main(new String[] {run[0], data(run[1]).getPath()});
                }
            });
            assertTrue(out, out.startsWith("Parse result: OKAY"));
            assertTrue(run[1] + ": " + out, out.contains(run[2]));
        }
    }

    @Test
    public void emptyOrMalformedFileFails() {
        String out = capture(new Runnable() {
            public void run() {
                AnnexParser.main(new String[] {"eaf", data("empty.eaf").getPath()});
                AnnexParser.main(new String[] {"eaf", data("text.txt").getPath()});
            }
        });
        // Splitting with limit -1 keeps trailing empty parts, so occurrences equal parts minus one
        // even when the output ends with the marker. Two failing runs give 2.
        assertEquals(2, out.split("Parse result: FAIL", -1).length - 1);
    }

    @Test
    public void parseByUrl() throws Exception {
        // A type of -1 gives a transcription that is not valid. parse then fills it from a URL and
        // returns whether the content was read as the given type.
        AnnexTranscription t = new AnnexTranscription("n", -1, data("text.txt"));
        assertFalse(t.isValid());
        assertTrue(AnnexParser.parse(data("text.txt").toURI().toURL(), AnnexParser.TEXT_PLAIN_TYPE, t));
        assertEquals(9, t.getTiers().get(0).annotations.size());
        assertTrue(AnnexParser.parse(data("two.eaf").toURI().toURL(), AnnexParser.EAF_TYPE, t));
        // text.sbx is rejected when parsed through a URL as SHOEBOX_TYPE, although the
        // transcription constructor reads the same file as that type in ShoeboxParserTest.
        assertFalse(AnnexParser.parse(data("text.sbx").toURI().toURL(), AnnexParser.SHOEBOX_TYPE, t));
    }

    @Test
    public void eafTimesAreInterpolatedAndSubdivided() {
        AnnexTranscription t = new AnnexTranscription("n", AnnexParser.EAF_TYPE, data("two.eaf"));
        ArrayList<AnnexTier> tiers = t.getTiers();
        assertEquals("de kat 1000-1200;zit 1400-1600;op de mat 2000-2900;", values(tiers.get(0)));
        assertTrue(tiers.get(0).annotations.get(0).interpolatedTime);
        // The dependent tier splits "op de mat" at 2000-2900 into three equal parts of 900 / 3 =
        // 300 ms, and its middle part refers back to that parent annotation.
        assertEquals("on 2000-2300;the 2300-2600;mat 2600-2900;", values(tiers.get(1)));
        assertEquals(tiers.get(0).annotations.get(2), tiers.get(1).annotations.get(1).refAnnotation);
        assertEquals("two.mpg", t.getMediaDescriptors().get(0).fileName);
    }

    @Test
    public void eafTrailingUnknownSlotEndsAtLastTime() throws Exception {
        // Slot t3 has no TIME_VALUE and is the last slot, so annotation y, which runs from t1 to
        // t3, is expected to end at 900, the last known time.
        String eaf = "<ANNOTATION_DOCUMENT><HEADER/><TIME_ORDER><TIME_SLOT TIME_SLOT_ID=\"t1\" TIME_VALUE=\"0\"/>"
            + "<TIME_SLOT TIME_SLOT_ID=\"t2\" TIME_VALUE=\"900\"/><TIME_SLOT TIME_SLOT_ID=\"t3\"/></TIME_ORDER>"
            + "<TIER TIER_ID=\"a\" LINGUISTIC_TYPE_REF=\"u\"><ANNOTATION><ALIGNABLE_ANNOTATION ANNOTATION_ID=\"a1\" "
            + "TIME_SLOT_REF1=\"t1\" TIME_SLOT_REF2=\"t2\"><ANNOTATION_VALUE>x</ANNOTATION_VALUE></ALIGNABLE_ANNOTATION></ANNOTATION>"
            + "<ANNOTATION><ALIGNABLE_ANNOTATION ANNOTATION_ID=\"a2\" TIME_SLOT_REF1=\"t1\" TIME_SLOT_REF2=\"t3\">"
            + "<ANNOTATION_VALUE>y</ANNOTATION_VALUE></ALIGNABLE_ANNOTATION></ANNOTATION></TIER></ANNOTATION_DOCUMENT>";
        AnnexTranscription t = new AnnexTranscription("n", AnnexParser.EAF_TYPE, write("tail.eaf", eaf.getBytes("UTF-8")));
        assertTrue(t.isValid());
        assertEquals("x 0-900;y 0-900;", values(t.getTiers().get(0)));
        // The second media descriptor is expected to be named after the transcription file with
        // the extension .wav.
        assertEquals("annex-test-tail.wav", t.getMediaDescriptors().get(1).fileName);
    }

    @Test
    public void chatParticipantsDependentTiersAndOverlap() throws Exception {
        AnnexTranscription t = new AnnexTranscription("n", AnnexParser.CHAT_TYPE, data("aligned.cha"));
        assertEquals("Target_Child", t.getTiers().get(0).participant);
        assertEquals("*CHI-mor", t.getTiers().get(1).name);
        assertEquals(t.getTiers().get(0), t.getTiers().get(1).parentTier);
        assertEquals("clip", t.getMediaDescriptors().get(0).fileName);

        // The second utterance starts at 1000 while the first runs to 1500, so the first is cut
        // back to 1000 and its %mor line follows it. The second %snd line has no tab after the
        // colon and is still read.
        String chat = "@UTF8\n*CHI:\tone\n%mor:\tn|one\n%snd:\t\"c\" 0 1500\n*CHI:\ttwo\n%snd:\"c\" 1000 2000\n";
        t = new AnnexTranscription("n", AnnexParser.CHAT_TYPE, write("overlap.cha", chat.getBytes("UTF-8")));
        assertEquals("one 0-1000;two 1000-2000;", values(t.getTiers().get(0)));
        assertEquals("n|one 0-1000;", values(t.getTiers().get(1)));

        t = new AnnexTranscription("n", AnnexParser.CHAT_TYPE, data("plain.cha"));
        // plain.cha has no %snd times, so its utterances get virtual times of 1000 ms each.
        assertTrue(t.getTiers().get(0).hasVirtualTime);
        assertEquals("een 0-1000;twee 1000-2000;", values(t.getTiers().get(0)));
    }

    @Test
    public void chatClaimingUtf8IsReadAsLatin1() throws Exception {
        // The bytes are Latin-1 although the header claims UTF8, and the é must still come out
        // correctly.
        byte[] bytes = "@UTF8\n*CHI:\tcaf\u00e9\n".getBytes("ISO-8859-1");
        AnnexTranscription t = new AnnexTranscription("n", AnnexParser.CHAT_TYPE, write("latin.cha", bytes));
        assertEquals("caf\u00e9", t.getTiers().get(0).annotations.get(0).value);
        // A %snd line with only a begin time makes the transcription invalid.
        byte[] snd = "*CHI:\tx\n%snd:\t\"c\" 0\n".getBytes("UTF-8");
        assertFalse(new AnnexTranscription("n", AnnexParser.CHAT_TYPE, write("bad.cha", snd)).isValid());
    }

    @Test
    public void textIsDetectedAndEntitiesFiltered() throws Exception {
        // The text is Latin-1, and only its first whitespace-separated word is checked.
        byte[] bytes = "na\u00efef &amp;  tab\tbed\n".getBytes("ISO-8859-1");
        AnnexTranscription t = new AnnexTranscription("n", AnnexParser.TEXT_PLAIN_TYPE, write("latin.txt", bytes));
        assertEquals("na\u00efef", t.getTiers().get(0).annotations.get(0).value);
        // The last word has no trailing newline and is still read.
        t = new AnnexTranscription("n", AnnexParser.TEXT_PLAIN_TYPE, write("end.txt", "kat caf\u00e9".getBytes("ISO-8859-1")));
        assertEquals("caf\u00e9", t.getTiers().get(0).annotations.get(1).value);
        String html = "<p>before</p>\n<BODY>a&nbsp;b &lt;c&gt; &zork; d\n</body>\nafter\n";
        t = new AnnexTranscription("n", AnnexParser.TEXT_HTML_TYPE, write("e.html", html.getBytes("UTF-8")));
        // Only the text between the body tags, matched in either case, is used, and each word gets
        // 300 ms. &nbsp; becomes a no-break space that does not split "a b", known entities are
        // decoded, and the unknown &zork; loses its semicolon.
        assertEquals("a\u00a0b 0-300;<c> 300-600;&zork 600-900;d 900-1200;", values(t.getTiers().get(0)));
    }
}
