/*
 * Exercises the search panels, the HSQLDB search engine, the ingester, the time-string helpers and
 * the search history from JUnit. The panel tests build a panel over a SearchMediator tied to a
 * temporary properties file. They point the first SearchDomainPanel at the test data folder and
 * poll until the tier chooser has filled. Each search clicks Find and polls the result panel's
 * status label for "Done" before reading the first JTable. The helpers find components by walking
 * the container tree, so the combo and field indexes the tests use follow that walk order.
 */
package nl.zendatix.annex.swingsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nl.zendatix.annex.data.AnnexParser;
import nl.zendatix.annex.data.AnnexTranscription;
import nl.zendatix.annex.search.FrequencyInfo;
import nl.zendatix.annex.search.HSQLDBQuery;
import nl.zendatix.annex.search.SearchHit;

import org.junit.Test;

/**
 * The search panels as DesktopSearch joins them, headless.
 */
public class DesktopSearchTest {
    /**
     * Separates the fields of a query string, both for panel.setQuery and HSQLDBQuery.doQuery; the
     * tests put it before each field and end the string with a number field.
     */
    static final String S = "xxxSAFE_SPLITTERxxx";
    /**
     * Relative path, so the tests only find the data when run from the project root.
     */
    static final File DATA = new File("src/test/resources/data");

    /**
     * Walks depth first: a component is added before its own descendants, and siblings keep
     * getComponents order. An index such as combos.get(4) therefore depends on this order and on
     * how the panel lays itself out. Without a match the list is empty, and a following get(0)
     * throws IndexOutOfBoundsException.
     */
    static <T> ArrayList<T> all(Container root, Class<T> type) {
        ArrayList<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    /**
     * Returns the first button in walk order whose text equals the given text exactly; a button
     * with null text never matches. Throwing AssertionError makes a missing button fail the test
     * with its label.
     */
    static AbstractButton button(Container root, String text) {
        for (AbstractButton b : all(root, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Setting the domain starts the tier chooser filling. The loop gives up after 200 × 50 ms = 10
     * s without failing, so a slow load shows up later as a failed assertion.
     */
    static void waitFor(Container panel, JComboBox tierChooser) throws Exception {
        all(panel, SearchDomainPanel.class).get(0).setDomain(new File[] {DATA});
        for (int i = 0; i < 200 && (tierChooser.getItemCount() < 2 || !tierChooser.isEnabled()); i++) {
            Thread.sleep(50);
        }
        settle();
    }

    /** Waits for the event being handled, which may be filling a combo or a table. */
    static void settle() throws Exception {
        // The empty task returns only after the events queued before it have run. invokeAndWait
        // throws if called on the event dispatch thread, so these helpers must run on the test
        // thread.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * The status label is the first JLabel in the first SearchResultPanel. After up to 10 s of
     * polling for "Done", the method sleeps 100 ms and settles before returning the first JTable
     * in the panel.
     */
    static JTable find(Container panel) throws Exception {
        button(panel, "Find").doClick();
        JLabel status = all(all(panel, SearchResultPanel.class).get(0), JLabel.class).get(0);
        for (int i = 0; i < 200 && !status.getText().startsWith("Done"); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        settle();
        return all(panel, JTable.class).get(0);
    }

    @Test
    public void singleLayerSearchWithHistoryKeptBetweenRuns() throws Exception {
        // createTempFile makes the file and the delete removes it, leaving only a path; the second
        // panel below reads whatever the first one stored there.
        File settings = File.createTempFile("annex-search", ".properties");
        settings.delete();
        SingleLayerSearchPanel panel = new SingleLayerSearchPanel(new SearchMediator(settings));
        ArrayList<JComboBox> combos = all(panel, JComboBox.class);
        // The fifth combo in walk order is the tier chooser.
        JComboBox tiers = combos.get(4);
        waitFor(panel, tiers);
        // All Tiers comes first, then tier types, tier names, participants and annotators, each
        // group in alphabetical order.
        assertEquals(Arrays.asList(" All Tiers ", " Tier Type: gloss", " Tier Type: utterance", " Tier Name: gloss-A",
                " Tier Name: words-A", " Tier Name: words-B", " Participant: Anna", " Participant: Bert",
                " Annotator: Joke", " Annotator: Piet"), items(tiers));

        JTextField field = all(panel, JTextField.class).get(0);
        // With an empty field, Find puts the error text into the query field itself.
        button(panel, "Find").doClick();
        assertEquals("Error, empty query string", field.getText());

        field.setText("de");
        combos.get(3).setSelectedItem(" substring match");
        JTable hits = find(panel);
        // A substring "de" gives three hit rows, and the second table in walk order also gets
        // three rows.
        assertEquals(3, hits.getRowCount());
        assertEquals("de kat zit", hits.getValueAt(1, 0));
        assertEquals("op de mat", hits.getValueAt(1, 1));
        assertEquals(3, all(panel, JTable.class).get(1).getRowCount());

        field.setText("# blaft");
        combos.get(1).setSelectedItem(" N-gram within annotation");
        // Restricting to participant Bert leaves one of the "blaft" n-gram hits.
        tiers.setSelectedItem(" Participant: Bert");
        hits = find(panel);
        assertEquals(1, hits.getRowCount());
        assertEquals("de hond blaft", hits.getValueAt(0, 1));

        // A new panel on the same settings file sees the kept history. Two entries means the
        // empty-query click stored nothing.
        panel = new SingleLayerSearchPanel(new SearchMediator(settings));
        JComboBox history = all(panel, JComboBox.class).get(0);
        assertEquals(2, history.getItemCount());
        // Entries run latest first, so index 1 is the earlier "de" search; selecting it restores
        // both the text and the match mode.
        history.setSelectedIndex(1);
        assertEquals("de", all(panel, JTextField.class).get(0).getText());
        assertEquals(" substring match", all(panel, JComboBox.class).get(3).getSelectedItem());
    }

    @Test
    public void multipleLayerSearchWithRelationsTimesAndGrid() throws Exception {
        File settings = File.createTempFile("annex-search", ".properties");
        // The grid starts at two text fields: one More Columns plus one More Layers gives 6, and
        // one of each Fewer brings it back to 2.
        MultipleLayerSearchPanel panel = new MultipleLayerSearchPanel(new SearchMediator(settings), 2, 1);
        JComboBox layerTiers = all(panel, JComboBox.class).get(3);
        waitFor(panel, layerTiers);
        // A whole saved query: two-layer settings with texts "op de mat" and "the" and the
        // relation "cns within". The number field appended to it is also part of the query.
        String saved = S + " case sensitive" + S + " exact match" + S + "op de mat" + S + "the" + S + "Within" + S + "cns within" + S
                + " Must be in same file All Tiers " + S + " Must be in same file All Tiers " + S;
        // Column 1 joins the two layers' hits with " | ", and column 5 shows 2000 ms as
        // 00:00:02.000.
        panel.setQuery(saved + "0:0:0:0:1:2");
        JTable hits = find(panel);
        assertEquals(1, hits.getRowCount());
        assertEquals("op de mat | the", hits.getValueAt(0, 1));
        assertEquals("00:00:02.000", hits.getValueAt(0, 5));

        // Raising the first number from 0 to 1000 drops the single hit, as does changing the
        // relation to "cns no overlap".
        panel.setQuery(saved + "1000:0:0:0:1:2");
        assertEquals(0, find(panel).getRowCount());
        panel.setQuery(saved.replace("cns within", "cns no overlap") + "0:0:0:0:1:2");
        assertEquals(0, find(panel).getRowCount());

        button(panel, "More Columns").doClick();
        button(panel, "More Layers").doClick();
        assertEquals(6, all(panel, JTextField.class).size());
        // Growing the grid keeps the text already in the first field.
        assertEquals("op de mat", all(panel, JTextField.class).get(0).getText());
        button(panel, "Fewer Columns").doClick();
        button(panel, "Fewer Layers").doClick();
        assertEquals(2, all(panel, JTextField.class).size());
        button(panel, "Clear").doClick();
        assertEquals("", all(panel, JTextField.class).get(0).getText());
        // After Clear, only the second field ("hond") and the third combo's substring mode define
        // the search.
        all(panel, JTextField.class).get(1).setText("hond");
        all(panel, JComboBox.class).get(2).setSelectedItem(" substring match");
        hits = find(panel);
        assertEquals(1, hits.getRowCount());
        assertEquals("de hond blaft", hits.getValueAt(0, 1));
        // A query ending in 1:1 shrinks the grid to one text field, where the tails ending in 1:2
        // kept two.
        panel.setQuery(S + "x" + S + "0:0:0:0:1:1");
        assertEquals(1, all(panel, JTextField.class).size());
    }

    /**
     * Copies the combo's items in index order so a whole list can be compared with assertEquals.
     */
    static ArrayList<Object> items(JComboBox combo) {
        ArrayList<Object> items = new ArrayList<Object>();
        for (int i = 0; i < combo.getItemCount(); i++) {
            items.add(combo.getItemAt(i));
        }
        return items;
    }

    @Test
    public void localEngineUsedDirectly() throws Exception {
        // The constructor number names the schema: with 60, the ingest test below reads tables
        // under search60.
        HSQLDBQuery query = new HSQLDBQuery(50);
        query.setDomain(new ArrayList<File>(Arrays.asList(new File(DATA, "two.eaf"), new File(DATA, "empty.eaf"), new File(DATA, "gone.eaf"))));
        while (query.getDomainInitializationProgress() < 1) {
            Thread.sleep(20);
        }
        // Two of the three files cannot be loaded, and getProblemFiles lists them in the order the
        // domain gave them.
        assertEquals(Arrays.asList(new File(DATA, "empty.eaf"), new File(DATA, "gone.eaf")), query.getProblemFiles());
        // The mode field has its own separator joining search unit, case and match type. The regex
        // needs a word then a space at the start, and on tier words-A this gives two hits.
        query.doQuery("0, 0, 0, 0, 1, 1, 1" + S + "^(de|op) " + S + " AnnotationxxxMODE_SPLITTERxxx case sensitivexxxMODE_SPLITTERxxx regular expression"
                + S + "cns none" + S + "cns none" + S + " Tier Name: words-A");
        while (query.isRunning()) {
            Thread.sleep(20);
        }
        assertEquals(2, query.getSearchStatistics().nHits);
        // The second hit is "op de mat", with the annotation "zit" as its only left context.
        SearchHit hit = query.getHits(1, 2, 1).get(0);
        assertEquals("op de mat", hit.annotation);
        assertEquals(Arrays.asList("zit"), hit.leftContext);
        assertEquals(3, hit.hitLength);
        assertEquals(3, hit.positionInTier);
        assertEquals("Anna", hit.participant);
        FrequencyInfo info = query.getFrequencyInfo(0, 2, false).get(1);
        assertEquals("op de mat", info.annotation);
        // Viewer parameters are the file's absolute path, the tier name and the annotation's begin
        // and end in ms as Longs (2000 to 2900).
        assertEquals(Arrays.asList((Object) new File(DATA, "two.eaf").getAbsolutePath(), "words-A", 2000L, 2900L),
                query.getViewerParametersFor(info.annId, info.fileIndex));

        query.doQuery("0, 0, 0, 0, 1, 1, 1" + S + "de # #" + S + " N-gram over annotationsxxxMODE_SPLITTERxxx case sensitivexxxMODE_SPLITTERxxx exact match"
                + S + "cns none" + S + "cns none" + S + " All Tiers ");
        // isRunning is false as soon as cancelQuery returns, so the test needs no polling here.
        query.cancelQuery();
        assertTrue(!query.isRunning());
    }

    @Test
    public void ingestGivesStableIdsAndPositions() throws Exception {
        HSQLDBQuery query = new HSQLDBQuery(60);
        // A named in-memory HSQLDB that the ingester writes into through the given connection.
        Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:doQuery", "sa", "");
        AnnexTranscription transcription = new AnnexTranscription("two.eaf", AnnexParser.EAF_TYPE, new File(DATA, "two.eaf"));
        assertEquals(7, query.getIngester().ingestCounting(transcription, con));
        // Ingesting the same transcription again still counts 7, and the ids checked below are
        // read after both runs.
        assertEquals(7, query.getIngester().ingestCounting(transcription, con));
        ResultSet rs = con.createStatement().executeQuery("SELECT t.tier_id, t.ref_tier_id, t.aligned_annotations, t.node_id, a.ann_id, a.ann_position"
                + " FROM search60.tiers t JOIN search60.annotations a ON a.ann_tier_id = t.tier_id WHERE a.annotation = 'the'");
        assertTrue(rs.next());
        // Packs the six columns into one string so one assertion shows them all: tier 2 refers to
        // tier 1, and "the" has ann_id 5 at position 1.
        assertEquals("2 1 0 two.eaf 5 1", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getString(4) + " " + rs.getInt(5) + " " + rs.getInt(6));
        con.close();
    }

    @Test
    public void timeStrings() {
        assertEquals(1500, SearchUtil.parseTimeString("1500"));
        // 1·3 600 000 + 2·60 000 + 3·1 000 + 4 = 3 723 004 ms.
        assertEquals(3723004, SearchUtil.parseTimeString("01:02:03.004"));
        // The fraction after the dot is read as part of a second: 1 min + 2.5 s = 62 500 ms.
        assertEquals(62500, SearchUtil.parseTimeString("1:02.5"));
        // Both an h:m:s string with one-digit parts and plain text give NOT_A_TIME.
        assertEquals(SearchUtil.NOT_A_TIME, SearchUtil.parseTimeString("1:2:3"));
        assertEquals(SearchUtil.NOT_A_TIME, SearchUtil.parseTimeString("soon"));
        assertEquals("01:02:03.004", SearchUtil.HHMMSSmmmFormat(3723004));
        // 63 004 ms prints as unpadded minutes, two-digit seconds and three-digit ms: 1:03.004.
        assertEquals("1:03.004", SearchUtil.formatShortTimeString(63004));
    }

    @Test
    public void historyKeepsLatestFirstWithoutDuplicates() {
        final ArrayList<String> restored = new ArrayList<String>();
        // The listener only records setQuery calls, so the test can check when the history pushes
        // a query back.
        SearchHistoryPanel history = new SearchHistoryPanel(new SearchListener() {
            public void domainChanged() {
            }

            public void queryStopped() {
            }

            public void setQuery(String query) {
                restored.add(query);
            }
        }, null);
        // The history is newline-separated, latest first. Remembering "a" moves it to the front
        // without a second copy, and "c" then goes before it.
        history.setHistory("b\na");
        history.remember("a");
        history.remember("c");
        assertEquals("c\na\nb", history.getHistory());
        // remember does not push a query to the listener.
        assertTrue(restored.isEmpty());
        // Combo indexes follow the history order, so index 2 is "b", and selecting it sends "b" to
        // setQuery.
        all(history, JComboBox.class).get(0).setSelectedIndex(2);
        assertEquals(Arrays.asList("b"), restored);
    }
}
