/*
 * Integration tests for the ingester, the search domain, PostgresQuery and the corpus-structure
 * lookups, run against a local PostgreSQL server. fillSearchDatabase runs once before all tests.
 * It rebuilds the corpusnodes table from a stub SQL file, inserts a small node tree whose
 * transcription nodes point to the sample files, runs the ingester over it, and then points
 * AnnexUtil at the corpus-structure database. The helpers build a TierCollection for a user and
 * top nodes, run simple or encoded queries, and poll until a query stops. All tests share the
 * ingested tables, and removeAndAddNodeOnLiveTables adds back the node it removes.
 */
package nl.zendatix.annex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import nl.zendatix.annex.data.AnnexParserTest;
import nl.zendatix.annex.util.AnnexUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against the PostgreSQL server that .ci/run starts: user annex, password annex, databases
 * annex and corpusstructure.
 */
public class CorpusSearchTest {
    /**
     * Search database URL shared by count and the query helpers.
     */
    static final String SEARCH_URL = "jdbc:postgresql://localhost/annex";
    /**
     * Separator between the fields of an encoded query.
     */
    static final String S = "xxxSAFE_SPLITTERxxx";
    /**
     * Mode fields of one layer of an encoded query: annotation target, case sensitive and exact
     * match, joined by the mode separator.
     */
    static final String MODE = " AnnotationxxxMODE_SPLITTERxxx case sensitivexxxMODE_SPLITTERxxx exact match";

    @BeforeClass
    public static void fillSearchDatabase() throws Exception {
        String data = new File("src/test/resources/data").getAbsolutePath();
        // Columns in insert order: node id, parent id, name, a numeric column stored as an
        // integer, MIME type, file name or null, and access list.
        String[][] nodes = {
            {"MPI1", null, "root", "1", null, null, "everybody"},
            {"MPI2", "MPI1", "corpusA", "2", null, null, "everybody"},
            {"MPI3", "MPI2", "two", "8", "text/x-eaf+xml", "two.eaf", "everybody"},
            {"MPI4", "MPI2", "sub", "1", null, null, "everybody"},
            {"MPI5", "MPI4", "aligned", "8", "text/x-chat", "aligned.cha", "everybody"},
            {"MPI6", "MPI4", "text", "8", "text/x-shoebox-text", "text.sbx", "anna, piet"},
            {"MPI7", "MPI4", "plain", "8", "text/plain", "text.txt", "everybody"},
            {"MPI8", "MPI4", "table", "8", "text/csv", "table.csv", "everybody"},
            {"MPI9", "MPI4", "gone", "8", "text/x-eaf+xml", "gone.eaf", "everybody"},
            {"MPI10", "MPI4", "clip", "16", "audio/x-wav", "clip.wav", "everybody"}};
        Connection con = DriverManager.getConnection("jdbc:postgresql://localhost/corpusstructure", "annex", "annex");
        Statement st = con.createStatement();
        st.executeUpdate("DROP TABLE IF EXISTS corpusnodes");
        st.executeUpdate(new String(Files.readAllBytes(new File("stubs/corpusstructure.sql").toPath()), "UTF-8"));
        PreparedStatement ps = con.prepareStatement("INSERT INTO corpusnodes VALUES (?, ?, ?, ?, ?, ?, ?)");
        for (String[] node : nodes) {
            for (int i = 0; i < 7; i++) {
                // Column 6 becomes a file URL under the absolute data directory when a file name
                // is given; the other columns are inserted as they stand.
                ps.setString(i + 1, i == 5 && node[5] != null ? "file://" + data + "/" + node[5] : node[i]);
            }
            // Parameter 4 is bound again as an integer, replacing the string bound just before.
            ps.setInt(4, Integer.parseInt(node[3]));
            ps.executeUpdate();
        }
        con.close();
        // AnnexUtil's corpus-structure connection is closed around the ingester run. setCorpusDB
        // afterwards sets the database that the lookup tests use.
        AnnexUtil.closeCorpusStructureDBImpl();
        SearchCorpusDB.main(new String[] {"localhost", "annex", "annex", "localhost/annex", "annex", "annex"});
        AnnexUtil.closeCorpusStructureDBImpl();
        AnnexUtil.setCorpusDB("jdbc:postgresql://localhost/corpusstructure", "annex", "annex");
    }

    /**
     * Returns the first column of the first row, so the query must yield at least one row. A
     * connection is opened and closed on each call.
     */
    static int count(String sql) throws SQLException {
        Connection con = DriverManager.getConnection(SEARCH_URL, "annex", "annex");
        ResultSet rs = con.createStatement().executeQuery(sql);
        rs.next();
        int n = rs.getInt(1);
        con.close();
        return n;
    }

    /**
     * The client is only used to build the collection and is closed before the collection is
     * returned.
     */
    static TierCollection domain(String user, String... topNodes) throws SQLException {
        SearchClient client = new SearchClient(SEARCH_URL, "annex", "annex");
        TierCollection domain = new TierCollection(client, user, new ArrayList<String>(Arrays.asList(topNodes)));
        client.close();
        return domain;
    }

    /**
     * Polls every 20 ms with no time limit, so a query that never stops hangs the test.
     */
    static PostgresQuery finish(PostgresQuery query) throws InterruptedException {
        while (query.isRunning()) {
            Thread.sleep(20);
        }
        return query;
    }

    static PostgresQuery run(TierCollection domain, String encodedQuery) throws Exception {
        PostgresQuery query = new PostgresQuery(SEARCH_URL, "annex", "annex");
        query.doQuery(domain, null, encodedQuery);
        return finish(query);
    }

    /**
     * Runs a simple query over the whole domain and returns only the hit count from its
     * statistics.
     */
    static int hits(TierCollection domain, String pattern, String target, boolean caseInsensitive, String match) throws Exception {
        PostgresQuery query = new PostgresQuery(SEARCH_URL, "annex", "annex");
        query.setSimpleQuery(pattern, target, caseInsensitive, match, null);
        query.doQuery(domain, null, null);
        return finish(query).getSearchStatistics().nHits;
    }

    @Test
    public void ingesterFillsTablesAndSimulationWritesNothing() throws Exception {
        // The sample files give 13 tiers and 31 annotations in total, and the eaf node has 3 tiers
        // of transcription type 0.
        assertEquals(13, count("SELECT COUNT(*) FROM search.tiers"));
        assertEquals(31, count("SELECT COUNT(*) FROM search.annotations"));
        assertEquals(3, count("SELECT COUNT(*) FROM search.tiers WHERE node_id = 'MPI3' AND transcription_type = 0"));
        assertEquals(1, count("SELECT COUNT(*) FROM search.vpaths WHERE node_id = 'MPI5' AND vpath = '/MPI1/MPI2/MPI4'"));
        assertEquals(1, count("SELECT COUNT(*) FROM search.tiers WHERE tier_name = 'gloss-A' AND ref_tier_id = "
                + "(SELECT tier_id FROM search.tiers WHERE tier_name = 'words-A')"));
        // With "simulate" among the arguments the ingester writes nothing, so the tier count stays
        // 13.
        SearchCorpusDB.main(new String[] {"localhost", "annex", "annex", "localhost", "simulate", "x"});
        AnnexUtil.setCorpusDB("jdbc:postgresql://localhost/corpusstructure", "annex", "annex");
        assertEquals(13, count("SELECT COUNT(*) FROM search.tiers"));
    }

    @Test
    public void removeAndAddNodeOnLiveTables() throws Exception {
        SearchCorpusDB ingester = new SearchCorpusDB(SEARCH_URL, "annex", "annex");
        ingester.removeNode("MPI7");
        assertEquals(0, count("SELECT COUNT(*) FROM search.tiers WHERE node_id = 'MPI7'"));
        // The plain text node holds 9 of the 31 annotations, so removing it leaves 22 and adding
        // it back restores 9.
        assertEquals(22, count("SELECT COUNT(*) FROM search.annotations"));
        ingester.addNode("MPI7");
        assertEquals(9, count("SELECT COUNT(*) FROM search.annotations a JOIN search.tiers t ON a.ann_tier_id = t.tier_id WHERE t.node_id = 'MPI7'"));
        try {
            // Adding a node that is already present must throw SQLException.
            ingester.addNode("MPI7");
            fail("added twice");
        } catch (SQLException expected) {
        }
        ingester.close();
    }

    @Test
    public void domainPerTypeLeavesOutUnreadableNodes() throws Exception {
        TierCollection domain = domain("anonymous", "MPI3", "MPI4");
        // For the anonymous user, nodes marked everybody count while the Shoebox node with a named
        // access list does not. Type 2 therefore gives 0 here, but 1 for a user on that list.
        assertEquals(1, domain.getNodeCountForType(0));
        assertEquals(1, domain.getNodeCountForType(1));
        assertEquals(0, domain.getNodeCountForType(2));
        assertEquals(3, domain.getTierNamesForType(0).size());
        assertEquals("1 nodes, 7 annotations, 2 participants, 3 tier names, 2 tier types, 2 tier annotators", domain.getInfoForType(0));
        assertEquals(1, domain("piet", "MPI2").getNodeCountForType(2));
        assertEquals(0, domain("piet", "MPI1").getNodeCountForType(0));
        // Top nodes that do not exist yield "No data!".
        assertEquals("No data!", domain("piet", "MPI10", "nonexistent").getInfoForType(0));
    }

    @Test
    public void simpleQueriesInEveryMode() throws Exception {
        TierCollection domain = domain("everybody", "MPI2");
        // zit occurs twice. Exact matching is case sensitive unless the flag is set, so ZIT finds
        // 0 and then 2.
        assertEquals(2, hits(domain, "zit", " Annotation", false, " exact match"));
        assertEquals(0, hits(domain, "ZIT", " Annotation", false, " exact match"));
        assertEquals(2, hits(domain, "ZIT", " Annotation", true, " exact match"));
        assertEquals(5, hits(domain, "de", " Annotation", true, " substring match"));
        assertEquals(4, hits(domain, "de", " Annotation", false, " substring match"));
        assertEquals(3, hits(domain, "^[a-z]+ [a-z]+$", " Annotation", false, " regular expression"));
        assertEquals(21, hits(domain, "NOT(zit)", " Annotation", false, " exact match"));
        assertEquals(3, hits(domain, "de #", " N-gram within annotation", false, " exact match"));
        assertEquals(1, hits(domain, "op de", " N-gram over annotations", true, " exact match"));
    }

    @Test
    public void hitsFrequenciesAndViewerParameters() throws Exception {
        TierCollection domain = domain("everybody", "MPI3", "MPI4");
        PostgresQuery query = new PostgresQuery(SEARCH_URL, "annex", "annex");
        query.setSimpleQuery("de", " Annotation", true, " substring match", new ArrayList<String>(Arrays.asList(" Tier Name: text")));
        // With the tier-name filter and the list passed to doQuery, 2 case-insensitive hits of
        // "de" remain.
        query.doQuery(domain, Arrays.asList(3), null);
        assertEquals(2, finish(query).getSearchStatistics().nHits);
        // With this call two context entries are expected on each side of the hit, together with
        // its position, node and times.
        SearchHit hit = query.getHits(1, 2, 2).get(0);
        assertEquals("de", hit.annotation);
        assertEquals(Arrays.asList("Op", "zit"), hit.leftContext);
        assertEquals(Arrays.asList("mat", "Nog"), hit.rightContext);
        assertEquals(5, hit.positionInTier);
        assertEquals("MPI7", hit.transcriptionNodeId);
        assertEquals(1200, hit.beginTime);
        assertEquals(0, hit.hitPositionInAnnotation);
        // With false, the frequency rows put "De" before "de", so forms that differ in case are
        // counted separately.
        ArrayList<FrequencyInfo> byName = query.getFrequencyInfo(0, 10, false);
        assertEquals("De", byName.get(0).annotation);
        assertEquals("de", byName.get(1).annotation);
        // The viewer parameters of a frequency row are node id, tier name, begin time and end
        // time.
        ArrayList<Object> viewer = query.getViewerParametersFor(byName.get(1).annId, byName.get(1).fileIndex);
        assertEquals(Arrays.asList((Object) "MPI7", "text", 1200L, 1500L), viewer);

        query.setSimpleQuery("d", " Annotation", false, " substring match", null);
        query.doQuery(domain("everybody", "MPI2"), null, null);
        // A query cancelled right after it starts must report at once that it is not running.
        query.cancelQuery();
        assertFalse(query.isRunning());
    }

    @Test
    public void layersRelationsAndTimeLimits() throws Exception {
        TierCollection domain = domain("everybody", "MPI2");
        // A two-layer encoded query for "op de mat" and "the", related as parent and child, gives
        // 1 hit. Its frequency text lists the layers as "#1 |...|  #2 |...|".
        PostgresQuery query = run(domain, "0,0,0,0,2, 1, 1, 2" + S + "op de mat" + S + MODE + S + "cns none" + S + "cns within" + S
                + " All Tiers " + S + "the" + S + MODE + S + "cns none" + S + "cns none" + S + " Must be parent and child" + S + " All Tiers " + S);
        assertEquals(1, query.getSearchStatistics().nHits);
        assertEquals("#1 |op de mat|  #2 |the|", query.getFrequencyInfo(0, 1, true).get(0).annotation.trim());
        query = run(domain, "0,0,0,0,1, 2, 1" + S + "Op" + S + MODE + S + "cns an=:0" + S + "cns none" + S + "de" + S + MODE + S
                + "cns none" + S + "cns none" + S + " All Tiers " + S);
        assertEquals(1, query.getSearchStatistics().nHits);
        String substring = " AnnotationxxxMODE_SPLITTERxxx case sensitivexxxMODE_SPLITTERxxx substring match";
        // A one-layer substring query for "de" whose encoded header starts with 500 gives 2 hits.
        query = run(domain, "500,0,0,0,1, 1, 1" + S + "de" + S + substring + S + "cns none" + S + "cns none" + S + " All Tiers " + S);
        assertEquals(2, query.getSearchStatistics().nHits);
    }

    @Test
    public void dissectsRegularExpressions() {
        String out = AnnexParserTest.capture(new Runnable() {
            public void run() {
                // main prints each argument followed by the literal pieces found in it.
                // "de\\s+kat.?" gives 'de' and 'kat'. The "***=" prefix marks the rest as a
                // literal string in PostgreSQL regular expressions, so 'a.b' stays whole.
                PostgresQuery.main(new String[] {"de\\s+kat.?", "***=a.b"});
            }
        });
        assertTrue(out, out.startsWith("Dissecting regexp: 'de\\s+kat.?'\n\t'de'\n\t'kat'\n"));
        assertTrue(out, out.endsWith("Dissecting regexp: '***=a.b'\n\t'a.b'\n"));
    }

    @Test
    public void corpusStructureLookups() throws Exception {
        assertEquals("two", AnnexUtil.getNameFor("MPI3"));
        // An unknown node id gives "UNKNOWN", and the wav media node has type -1.
        assertEquals("UNKNOWN", AnnexUtil.getNameFor("MPI99"));
        assertEquals("/root/corpusA/sub/aligned", AnnexUtil.getNamePathFor("MPI5"));
        assertEquals(1, AnnexUtil.getTypeFor("MPI5"));
        assertEquals(-1, AnnexUtil.getTypeFor("MPI10"));
        assertTrue(AnnexUtil.getFilePathFor("MPI3").endsWith("/data/two.eaf"));
        assertEquals("file", AnnexUtil.getURLFor("MPI3").getProtocol());
        // The possible media of the CHAT node is "clip", the same name as the media descriptor
        // read from aligned.cha.
        assertEquals(Arrays.asList("clip"), AnnexUtil.getPossibleMediaFor("MPI5"));
        // Access follows the node's access list: the anonymous user is refused and a listed user
        // is allowed.
        assertFalse(AnnexUtil.hasAccessTo("anonymous", "MPI6"));
        assertTrue(AnnexUtil.hasAccessTo("piet", "MPI6"));
    }
}
