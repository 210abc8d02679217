/*
 * Builds the PostgreSQL search tables in schema search (vpaths, tiers, annotations and the
 * prog_data counter row) from parsed transcription files of corpus nodes, and also maintains them
 * one node at a time. In the bulk run, main opens a connection and calls fillDatabase, which
 * creates empty new_* tables and then calls process once per searchable format. process checks and
 * parses each file and hands it through a bounded queue to a writer thread, a second instance of
 * this class that runs ingest on the same connection. After every format is done, the new tables
 * are indexed, the old ones are dropped, and the new ones are renamed into place. addNode and
 * removeNode work directly on the live tables. Every ingest takes its next tier and annotation ids
 * from the prog_data row labelled 'indices' and writes them back in the same transaction.
 */
package nl.zendatix.annex.search;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import nl.zendatix.annex.data.AnnexAnnotation;
import nl.zendatix.annex.data.AnnexTier;
import nl.zendatix.annex.data.AnnexTranscription;
import nl.zendatix.annex.util.AnnexUtil;
import nl.zendatix.annex.util.UTF8Validator;
import nl.zendatix.annex.util.UnicodeNormalizer;
import nl.zendatix.corpusstructure.CorpusStructureDB;

import org.apache.log4j.Logger;

/**
 * Ingest corpus annotations into derived Postgres search database tables.
 * Comes in two flavors: .fillDatabase() for bulk work, .addNode() for
 * incremental processing while a service runs.
 */
public class SearchCorpusDB extends Thread /* writer service */ {

    /**
     * Volatile because the writer thread and the thread that feeds it both log through their own
     * instance; the logger name tells ingester and writer instances apart.
     */
    private volatile Logger _log = null;
    // Configure the following options
    final private static boolean _storeLongTimes = false;
    /**
     * In ingest the annotation batch is flushed when the position j is a multiple of this or is
     * the tier's last one; for 2500 annotations that is at j=0 (1 row), 1000, 2000 (1000 rows
     * each) and 2499 (499 rows).
     */
    final private static int BATCHSIZE = 1000; // number of annotations to go per batchupdate
    /**
     * When true, process prints the format name and a rough percentage to stderr while it walks
     * the files.
     */
    final private boolean _showProgress = true; // false: silent console mode, true: stderr feedback
    // End of configuration options - code (only) below
    // slots used for progress reporting
    private ArrayList<String> permissionDenied;
    /**
     * Filled by process and listed by fillDatabase; each entry is the MIME type, a two-letter code
     * (ne, pd, em or np) and the file path.
     */
    private ArrayList<String> notExisting;
    private ArrayList<String> emptyTranscriptions;
    private ArrayList<String> notParsable;
    /**
     * Counts ingest calls that hit an exception and rolled back; each instance keeps its own
     * count, and the writer logs it when its loop ends.
     */
    private int _rollbacks = 0;
    // Ingestion Service (writer thread)
    private Stats _writerStats = null;
    /**
     * Volatile so the producer's writes and the writer's state changes are seen across threads;
     * getStats and run step through 1, 0, -1 and then -3 (or -2 when there are no stats).
     */
    private volatile int _keepIngesting = 0; // synchronize caller - writer: 1 active, 0 stop requested, -1 queue drained, -2/-3 done
    /**
     * Capacity 42 with fair ordering, so a producer that gets ahead blocks in put and
     * transcriptions reach the database in the order they were queued.
     */
    private BlockingQueue<AnnexTranscription> _ingestQueue = null;
    /**
     * A writer instance gets the same connection object as the instance that created it; it is
     * null in simulation mode.
     */
    private Connection _con = null;
    /**
     * When true, no SQL is executed and files are only checked and parsed, so statistics can be
     * gathered without a search database.
     */
    private boolean _simulate = false;

    static {
        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
            System.out.println("org.postgresql.Driver not found - provide JARs, see Class-Path header if running via -jar");
            Logger.getLogger("SearchCorpusDB").error("org.postgresql.Driver not found - provide JARs, see Class-Path header if running via -jar");
        }
    }

    /**
     * Ingester constructor used by main; the user name "simulate" skips opening a connection, and
     * otherwise a failed connection throws SQLException, which main reports together with the
     * usage text.
     */
    public SearchCorpusDB(String url, String usr, String pwd) throws SQLException {
        _log = Logger.getLogger("SearchCorpusDB-ingester");
        _log.debug("SearchCorpusDB ingester created");
        
        if (usr == null || url == null || pwd == null) {
            _log.error("SearchCorpusDB Constructor recieved null strings as parameters for username, url, and/or password.");
            _simulate = true;
        }
        
        _simulate = _simulate || usr.equals("simulate");
        if (!_simulate) {
            _con = DriverManager.getConnection(url, usr, pwd);
        }
    }

    /**
     * Writer constructor used by process; setting up the stats, the queue and state 1 is what lets
     * run loop and getStats wait, and a null connection switches to simulation.
     */
    public SearchCorpusDB(Connection dbcon) {
        super();
        _log = Logger.getLogger("SearchCorpusDB-writer");
        _log.debug("SearchCorpusDB writer created");
        _writerStats = new Stats(); // signal getstats
        _ingestQueue = new ArrayBlockingQueue<AnnexTranscription>(42, true); // signal fifo
        _con = dbcon; // signal active
        if (_con == null) {
            _simulate = true;
        }
        _rollbacks = 0;
        _keepIngesting = 1; // signal alive/drain
    }

    /**
     * Writer loop: it polls without blocking and sleeps 5 ms when the queue is empty. It keeps
     * going while the state is 1 and, after a stop request, until the queue is drained. Each
     * transcription goes through ingest with inCurrent false, so rows land in the new_* tables.
     * The thread then announces -1 and waits until getStats has taken its stats.
     */
    @Override
    public void run() {
        // writer thread: 1 active, 0 stop requested (drain remaining queue), -1 queue drained, -2/-3 stats delivered
        while (_keepIngesting == 1 || !_ingestQueue.isEmpty()) {
            try {
                AnnexTranscription transcription = _ingestQueue.poll();
                if (transcription != null) {
                    Stats st = ingest(transcription, false);
                    // ingest returns null only after it has rolled back its transaction, so the
                    // file leaves no rows behind and only counts as a database problem.
                    if (st == null) { // problem
                        String filePath = AnnexUtil.getFilePathFor(transcription.getNodeId());
                        _log.error("Database problem with: " + filePath);
                        _writerStats.nDBProblems++;
                        continue;
                    }
                    if (_writerStats == null) {
                        continue;
                    }
                    // update local stats
                    if (st.nEmpty > 0) {
                        _writerStats.nEmpty++;
                    } else {
                        _writerStats.nTiers += st.nTiers;
                        _writerStats.nAnnotations += st.nAnnotations;
                        _writerStats.annotationsSize += st.annotationsSize;
                    }
                    // sleep is the static Thread.sleep and pauses the writer thread itself for 5
                    // ms between files.
                    sleep(5);
                    continue;
                }
                // The queue is empty but no stop has been requested yet, so the writer waits for
                // more work; once state is 0 and the queue is empty, control reaches the break
                // below.
                if (_keepIngesting == 1) {
                    sleep(5);
                    continue;
                }
            } catch (InterruptedException ie) { // ignored; no harm
                continue;
            }
            break;
        }
        if (_rollbacks > 0) {
            _log.error("Needed " + _rollbacks + " rollbacks");
        }
        // writer thread alive: queue drained
        _keepIngesting = -1;
        _log.debug("writer thread: waiting for getStats...");
        // Keeps the thread alive until getStats has read the counters and nulled the field; only
        // then does the thread end, which lets the join loop in process finish.
        while (_writerStats != null) {
            try {
                sleep(5);
            } catch (InterruptedException ie) { // ignored; no harm
            }
        }
        // writer thread: found that stats have been delivered
        _log.debug("writer thread: done.");
    }

    /**
     * Called on the producer's thread after the last sendFileToDb. It requests a stop and waits
     * until the writer reports a drained queue. It then adds the writer's counters to input, or to
     * fresh stats when input is null, and releases the writer by nulling its stats. The writer
     * only counts DB problems, empty files, tiers, annotations and sizes, so the file, existence,
     * permission and parse counts the caller passes in go through unchanged.
     */
    public Stats getStats(Stats input) {
        // ask writer to stop and wait until its queue is drained, then fetch its local stats
        _log.debug("writer thread: got shutdown signal");
        _keepIngesting = 0; // cancel run loop
        if (input == null) { // start with fresh stats
            input = new Stats();
        }
        // Instances built by the URL constructor never have writer stats, and a second call finds
        // them already taken; in both cases there is nothing to wait for.
        if (_writerStats == null) { // no stats no queue
            _keepIngesting = -2;
            return input;
        }
        // Busy-waits in 5 ms steps; the static sleep here pauses the calling thread, not the
        // writer.
        while (_keepIngesting != -1) {
            try {
                _log.debug("writer thread: status " + _keepIngesting);
                sleep(5);
            } catch (InterruptedException ie) { // ignored; no harm
            }
        }
        _log.debug("writer thread: queue empty");
        input.nFiles += _writerStats.nFiles;
        input.nExist += _writerStats.nExist;
        input.nPermissionDenied += _writerStats.nPermissionDenied;
        input.nNotParsable += _writerStats.nNotParsable;
        input.nDBProblems += _writerStats.nDBProblems;
        input.nEmpty += _writerStats.nEmpty;
        input.nTiers += _writerStats.nTiers;
        input.nAnnotations += _writerStats.nAnnotations;
        input.annotationsSize += _writerStats.annotationsSize;
        // Nulling the stats ends the writer's final wait in run; no counters may be read from the
        // writer after this.
        _writerStats = null;
        _keepIngesting = -3;
        return input;
    }

    /**
     * Hands a parsed transcription to the writer thread. When 42 are already queued, put blocks
     * the producer until the writer has taken one, and an interrupt only retries the put.
     */
    public void sendFileToDb(AnnexTranscription transcription) {
        if (_ingestQueue.remainingCapacity() == 0) { // queue full: put() below blocks until space becomes available
        }
        while (true) {
            try {
                _ingestQueue.put(transcription);
                break;
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * Closes the connection unless in simulation; fillDatabase already closes it at its end, and
     * closing an already closed JDBC connection has no effect.
     */
    public void close() {
        if (!_simulate) {
            try {
                _con.close();
            } catch (SQLException sqle) {
            }
        }
    }

    /**
     * A failed CREATE SCHEMA is ignored so that an existing search schema is reused. new_* tables
     * left over from an earlier run are dropped before being created again.
     */
    private void initTables(Statement st) throws SQLException {
        try {
            st.executeUpdate("CREATE SCHEMA search");
        } catch (SQLException sqle) {
            // try recycling possibly existing schema
        }
        // clean up any old data - cascade to remove possibly existing older versions of indexes
        st.executeUpdate("DROP TABLE IF EXISTS search.new_annotations CASCADE");
        st.executeUpdate("DROP TABLE IF EXISTS search.new_tiers CASCADE");
        st.executeUpdate("DROP TABLE IF EXISTS search.new_vpaths CASCADE");
        st.executeUpdate("DROP TABLE IF EXISTS search.new_prog_data CASCADE");
        // create new tables
        st.executeUpdate("CREATE TABLE search.new_vpaths (node_id TEXT NOT NULL, vpath TEXT NOT NULL )");
        // The widths of the three BIT columns come from the length of the bit string the
        // fingerprint functions produce for a sample word, so they always match what ingest
        // stores; ingest's ::bit casts use the same expressions and must stay in step with these.
        st.executeUpdate("CREATE TABLE search.new_tiers ("
                + "tier_id INTEGER NOT NULL, "
                + "tier_name TEXT NOT NULL, tier_type TEXT NOT NULL, default_locale TEXT, annotator TEXT, participant TEXT NOT NULL, "
                + "n_annotations INTEGER NOT NULL, ref_tier_id INTEGER NOT NULL, "
                + "transcription_type INTEGER NOT NULL, node_id TEXT NOT NULL, "
                + "aligned_annotations INTEGER NOT NULL, "
                + "unigram_bits INTEGER, "
                + "bigram_bits BIT(" + UTF8Validator.stringifyBits(UTF8Validator.fingerprintBigrams("bogus")).length() + "), "
                + "trigram_bits BIT(" + UTF8Validator.stringifyBits(UTF8Validator.fingerprintTrigrams("bogus")).length() + "), "
                + "fourgram_bits BIT(" + UTF8Validator.stringifyBits(UTF8Validator.fingerprint4grams("bogus")).length() + ") )");
        // Begin and end times are stored as 32-bit integers, which is why ingest clamps times that
        // fall outside the int range.
        String timeType = "INTEGER";
        st.executeUpdate("CREATE TABLE search.new_annotations ("
                + "ann_id INTEGER NOT NULL, ann_position INTEGER NOT NULL, "
                + "begin_time " + timeType + " NOT NULL, "
                + "end_time " + timeType + " NOT NULL, "
                + "ann_tier_id INTEGER NOT NULL, "
                + "annotation TEXT NOT NULL )");
        // misc progress data
        st.executeUpdate("CREATE TABLE search.new_prog_data (label TEXT, tier_id INTEGER, ann_id INTEGER)");
        // Seeds the one counter row that ingest reads and advances, so the first tier and the
        // first annotation of a bulk run both get id 0.
        st.executeUpdate("INSERT INTO search.new_prog_data (label, tier_id, ann_id) VALUES ('indices', 0, 0)");
    }

    /**
     * Runs after all rows are loaded, so the inserts do not have to maintain indexes; the new_
     * prefix keeps the names clear of the live indexes until renameTables.
     */
    private void createIndexes(Statement st) throws SQLException {
        // create annotations indexes
        _log.debug("creating annotation id index....");
        long stm = start_stopwatch();
        st.executeUpdate("CREATE INDEX new_ann_id_index ON search.new_annotations( ann_id )");
        stop_stopwatch("anno id index", stm);
        _log.debug("creating annotation tier id index....");
        stm = start_stopwatch();
        st.executeUpdate("CREATE INDEX new_ann_tier_id_index ON search.new_annotations( ann_tier_id )");
        stop_stopwatch("anno tier id index", stm);

        // Create tier indexes
        _log.debug("creating tier indexes....");
        stm = start_stopwatch();
        st.executeUpdate("CREATE INDEX new_node_id_index ON search.new_tiers( node_id )");
        st.executeUpdate("CREATE INDEX new_tier_id_index ON search.new_tiers( tier_id )");
        st.executeUpdate("CREATE INDEX new_tier_name_index ON search.new_tiers( tier_name )");
        st.executeUpdate("CREATE INDEX new_tier_type_index ON search.new_tiers( tier_type )");
        st.executeUpdate("CREATE INDEX new_default_locale_index ON search.new_tiers( default_locale )");
        st.executeUpdate("CREATE INDEX new_participant_index ON search.new_tiers( participant )");
        st.executeUpdate("CREATE INDEX new_transcription_type_index ON search.new_tiers( transcription_type )");
        stop_stopwatch("tier indexes", stm);
        // Create vpaths indexes
        stm = start_stopwatch();
        _log.debug("creating node vpath indexes...");
        st.executeUpdate("CREATE INDEX new_vpaths_node_index ON search.new_vpaths( node_id )");
        st.executeUpdate("CREATE INDEX new_vpaths_vpath_index ON search.new_vpaths( vpath )");
        stop_stopwatch("node vpath indexes", stm);
    }

    /**
     * Removes the live tables and their indexes; this must run before renameTables, because the
     * renames would otherwise clash with the existing names. CASCADE also removes objects that
     * depend on these tables.
     */
    private void dropOldData(Statement st) throws SQLException {
        // clean up any old data
        _log.info("Dropping old data...");
        // annotations
        st.executeUpdate("DROP TABLE IF EXISTS search.annotations CASCADE");
        st.executeUpdate("DROP INDEX IF EXISTS search.ann_id_index CASCADE");
        st.executeUpdate("DROP INDEX IF EXISTS search.ann_tier_id_index CASCADE");
        // tiers
        st.executeUpdate("DROP TABLE IF EXISTS search.tiers CASCADE");
        st.executeUpdate("DROP INDEX IF EXISTS search.node_id_index CASCADE");
        st.executeUpdate("DROP INDEX IF EXISTS search.tier_id_index CASCADE");
        st.executeUpdate("DROP INDEX IF EXISTS search.tier_name_index CASCADE");
        st.executeUpdate("DROP INDEX IF EXISTS search.tier_type_index CASCADE");
        st.executeUpdate("DROP INDEX IF EXISTS search.default_locale_index CASCADE");
        st.executeUpdate("DROP INDEX IF EXISTS search.participant_index CASCADE");
        st.executeUpdate("DROP INDEX IF EXISTS search.transcription_type_index CASCADE");
        // vpaths
        st.executeUpdate("DROP TABLE IF EXISTS search.vpaths CASCADE");
        st.executeUpdate("DROP INDEX IF EXISTS search.vpaths_vpath_index CASCADE");
        st.executeUpdate("DROP INDEX IF EXISTS search.vpaths_node_index CASCADE");
        // progress data
        st.executeUpdate("DROP TABLE IF EXISTS search.prog_data CASCADE");
    }

    /**
     * Gives the new tables and indexes their live names; the renamed objects stay in schema
     * search, and each statement depends on the matching new_ object having been created earlier
     * in the same run.
     */
    private void renameTables(Statement st) throws SQLException {
        st.executeUpdate("ALTER TABLE search.new_annotations RENAME TO annotations");
        st.executeUpdate("ALTER INDEX search.new_ann_id_index RENAME TO ann_id_index");
        st.executeUpdate("ALTER INDEX search.new_ann_tier_id_index RENAME TO ann_tier_id_index");
        st.executeUpdate("ALTER TABLE search.new_tiers RENAME TO tiers");
        st.executeUpdate("ALTER INDEX search.new_node_id_index RENAME TO node_id_index");
        st.executeUpdate("ALTER INDEX search.new_tier_id_index RENAME TO tier_id_index");
        st.executeUpdate("ALTER INDEX search.new_tier_name_index RENAME TO tier_name_index");
        st.executeUpdate("ALTER INDEX search.new_tier_type_index RENAME TO tier_type_index");
        st.executeUpdate("ALTER INDEX search.new_default_locale_index RENAME TO default_locale_index");
        st.executeUpdate("ALTER INDEX search.new_participant_index RENAME TO participant_index");
        st.executeUpdate("ALTER INDEX search.new_transcription_type_index RENAME TO transcription_type_index");
        st.executeUpdate("ALTER TABLE search.new_vpaths RENAME TO vpaths");
        st.executeUpdate("ALTER INDEX search.new_vpaths_node_index RENAME TO vpaths_node_index");
        st.executeUpdate("ALTER INDEX search.new_vpaths_vpath_index RENAME TO vpaths_vpath_index");
        st.executeUpdate("ALTER TABLE search.new_prog_data RENAME TO prog_data");
    }

    /**
     * Bulk rebuild. It creates the new tables, processes every searchable format in turn, and logs
     * per-format statistics and problem files. Only after that does it index the new tables, swap
     * them in for the live ones and analyze them. If table setup fails it returns before touching
     * any file, and the live tables stay as they were. An SQLException during the swap skips the
     * remaining swap steps and is only logged.
     */
    private void fillDatabase() {
        long totalDuration = start_stopwatch();
        Statement st = null;

        if (!_simulate) {
            try {
                st = _con.createStatement();
                initTables(st);
            } catch (SQLException sqle) {
                _log.error("Error creating database tables, giving up: " + sqle, sqle);
                return;
            } finally {
                try {
                    if (st != null) {
                        st.close();
                    }
                } catch (SQLException ignored) {
                }
            }
        }
        stop_stopwatch("DB table setup", totalDuration);
        _log.info("Database tables created" + (_simulate ? " (simulation)" : ""));

        permissionDenied = new ArrayList<String>();
        notExisting = new ArrayList<String>();
        notParsable = new ArrayList<String>();
        emptyTranscriptions = new ArrayList<String>();
        // Reset so the rollback count covers only this run.
        _rollbacks = 0;

        // Process files, ingest annotations
        long stm = -1;
        String[] mimetypes = SearchClient.getSearchableFormats();
        Stats[] stats = new Stats[mimetypes.length];
        for (int i = 0; i < mimetypes.length; i++) {
            stm = start_stopwatch();
            stats[i] = process(mimetypes[i]);
            // Shortens the MIME type for log labels by stripping a leading "text/", a leading "x-"
            // and a trailing "-text"; for example "text/x-foo-text" becomes "foo".
            String type = mimetypes[i].replaceAll("^text/", "").replaceAll("^x-", "").replaceAll("-text$", "");
            stop_stopwatch("read " + stats[i].nFiles + " " + type + " files", stm);
        }

        _log.info("Ready parsing at " + new Date());
        // list statistics per mime type, and totals
        Stats totalStats = new Stats();
        for (int i = 0; i < mimetypes.length; i++) {
            String type = mimetypes[i].replaceAll("^text/", "").replaceAll("^x-", "").replaceAll("-text$", "");
            printStats(stats[i], type, totalStats);
        }
        // The totals are printed through the same routine, with a throwaway accumulator as its
        // third argument.
        printStats(totalStats, "*/*", new Stats());
        // list problem files
        _log.warn("Overview of problematic files: "
                + (notExisting.size() > 0 ? "" + notExisting.size() + " missing, " : "[all exist], ")
                + (permissionDenied.size() > 0 ? "" + permissionDenied.size() + " not readable, " : "[all readable], ")
                + (emptyTranscriptions.size() > 0 ? "" + emptyTranscriptions.size() + " without transcriptions, " : "[none empty], ")
                + (notParsable.size() > 0 ? "" + notParsable.size() + " not parseable" : "[all parse okay]"));
        // problem lists
        if (notExisting.size() > 0) {
            _log.error("Not exisiting: " + notExisting.size());
        }
        for (int i = 0; i < notExisting.size(); i++) {
            _log.warn(notExisting.get(i));
        }
        if (permissionDenied.size() > 0) {
            _log.error("Permission denied: " + permissionDenied.size());
        }
        for (int i = 0; i < permissionDenied.size(); i++) {
            _log.warn(permissionDenied.get(i));
        }
        if (emptyTranscriptions.size() > 0) {
            _log.error("Empty Transcriptions: " + emptyTranscriptions.size());
        }
        for (int i = 0; i < emptyTranscriptions.size(); i++) {
            _log.warn(emptyTranscriptions.get(i));
        }
        if (notParsable.size() > 0) {
            _log.error("Not parsable: " + notParsable.size());
        }
        for (int i = 0; i < notParsable.size(); i++) {
            _log.warn(notParsable.get(i));
        }

        // Create DB indexes
        if (!_simulate) {
            try {
                st = _con.createStatement();
                _log.info("Creating indexes, dropping old tables, renaming tables at: " + new Date());
                createIndexes(st);
                long stw = start_stopwatch();
                dropOldData(st);
                renameTables(st);
                stop_stopwatch("drop / move tables", stw);
                stw = start_stopwatch();
                // Analyze new tables
                st.execute("ANALYZE search.vpaths");
                st.execute("ANALYZE search.tiers");
                st.execute("ANALYZE search.annotations");
                stop_stopwatch("analyze tables", stw);
            } catch (SQLException sqle) {
                _log.error("Error swapping database content: " + sqle, sqle);
            } finally {
                try {
                    st.close();
                } catch (SQLException ignored) {
                }
            }
        }

        _log.info("Ready!!");
        stop_stopwatch("all " + totalStats.nFiles + " done", totalDuration);
        // The connection is used up at this point; main's later close call has no further effect.
        if (!_simulate) {
            try {
                _con.close();
            } catch (SQLException sqle) {
            }
        }
    }

    /**
     * For one MIME type, it lists the matching descendants of the corpus root and starts a
     * dedicated writer thread for them. Each file is checked for existence, readability and size
     * and then parsed; every valid transcription is queued to the writer. At the end it collects
     * the merged counters through getStats and waits for the writer thread to end. The stats it
     * returns describe this format only.
     */
    private Stats process(String annotationFormat) {
        CorpusStructureDB csdb = AnnexUtil.getCorpusStructureDB();
        String[] format = new String[1];
        format[0] = annotationFormat;
        String[] desc = csdb.getDescendants(csdb.getRootNodeId(),
                8,
                format,
                "ignore",
                true);
        String shortFormat = annotationFormat.replaceAll("^text/", "").replaceAll("^x-", "").replaceAll("-text$", "");
        _log.info(shortFormat + " processing: " + desc.length + " '" + annotationFormat + "' files");
        // Progress is printed about every 1% of the files, with a floor of one file; 250 files
        // give a step of 2, and 50 files print at every file with the values 0, 2, 4 and so on.
        int feedBackStep = desc.length / 100;
        if (feedBackStep < 1) {
            feedBackStep = 1;
        }
        AnnexTranscription transcription = null;
        Stats stats = new Stats();
        if (_showProgress) {
            System.err.print(annotationFormat + ": ");
        }
        _log.debug("writer thread: constructing for " + annotationFormat);
        // The writer shares this instance's connection, so its transactions run on the same
        // database session; only the writer uses it while this method is filling the queue.
        SearchCorpusDB writerThread = new SearchCorpusDB(_con);
        // one writer thread per file type
        writerThread.setName("Process_" + annotationFormat + "_writer");
        writerThread.start();
        writerThread.setName("Process_" + annotationFormat + "_writer");
        for (int i = 0; i < desc.length; i++) {
            if (_showProgress) {
                if ((i % feedBackStep) == 0) {
                    System.err.print((100 * i / desc.length) + " ");
                }
            }
            stats.nFiles++;
            String filePath = AnnexUtil.getFilePathFor(desc[i]);
            File file = new File(filePath);
            if (!file.exists()) {
                notExisting.add(annotationFormat + "  ne  " + filePath);
                continue;
            }
            stats.nExist++;
            if (!file.canRead()) {
                permissionDenied.add(annotationFormat + "  pd  " + filePath);
                stats.nPermissionDenied++;
                continue;
            }
            // Files over 10,000,000 bytes are never parsed and count as not parsable.
            if (file.length() > 10000000L) {
                // ignore extraordinary large files
                _log.warn("Too big file, skipped: " + file.length() + " bytes in: " + file.getAbsolutePath());
                notParsable.add(annotationFormat + "  np  " + filePath);
                stats.nNotParsable++;
                continue;
            }

            // parse
            transcription = null;
            int type = -1;
            try {
                // Any RuntimeException raised while typing or parsing the file is logged and
                // counted as not parsable, so one bad file does not stop the run.
                type = AnnexUtil.getTypeFor(desc[i]);
                transcription = new AnnexTranscription(desc[i], type, file);
            } catch (RuntimeException re) {
                _log.error("process: Exception in AnnexTranscription for: " + file + " " + type + " " + desc[i] + ": " + re, re);
                notParsable.add(annotationFormat + "  np  " + filePath);
                stats.nNotParsable++;
                continue;
            }
            if (transcription == null || !transcription.isValid()) {
                // not parsable
                notParsable.add(annotationFormat + "  np  " + filePath);
                stats.nNotParsable++;
                continue;
            }
            // Files without tiers are still queued; the writer counts them as empty, while this
            // list only records their paths for the final report.
            if (transcription.getTiers().size() == 0) {
                // empty transcription
                emptyTranscriptions.add(annotationFormat + "  em  " + filePath);
            }
            writerThread.sendFileToDb(transcription);
        }
        _log.debug("writer thread: fetching stats / draining queue");
        // Blocks until the writer has drained its queue, and adds the writer's counts into this
        // format's stats.
        stats = writerThread.getStats(stats);
        _log.debug("writer thread: fetched stats / drained queue");
        // The writer thread ends only after getStats has released it; joining here ensures it is
        // finished before the next format starts a new writer on the same connection.
        while (true) {
            try {
                writerThread.join(10);
            } catch (InterruptedException ie) {
            }
            _log.debug("writer thread: waiting for join");
            if (writerThread.isAlive()) {
                continue; // wait a tiny bit more
            }
            break;
        }
        _log.debug("writer thread: completed");
        if (_showProgress) {
            System.err.println(annotationFormat + " done.");
        }
        return stats;
    }

    // synchronized ingestion - called by service or fillDatabase()
    private Stats ingest(AnnexTranscription transcription, boolean inCurrent) {
        // Writes one transcription in a single transaction; inCurrent picks the live tables
        // (addNode) or the new_* tables (bulk run). It reads the next ids from prog_data, stores
        // the node's vpaths, and maps each tier to an id so parent links can be resolved. Then it
        // writes each tier's annotations and tier row and saves the advanced counters before
        // committing. Example: counters tier 10 and annotation 500 with tiers A (3 annotations)
        // and B (0) give A=10, B=11, annotations 500-502, and counters 12 and 503. It returns null
        // after a rollback.
        Stats stats = new Stats();
        HashMap<Object, Integer> ids = new HashMap<Object, Integer>();
        boolean acm = false;
        int nTiers = transcription.getTiers().size();
        // With no tiers nothing is written, not even vpaths, and the stats report one empty file.
        if (nTiers == 0) {
            stats.nEmpty++;
            return (stats);
        }

        String prog_dataTable = "search.new_prog_data";
        if (inCurrent) {
            prog_dataTable = "search.prog_data";
        }

        // store in database
        PreparedStatement stVPaths = null;
        PreparedStatement stAnnotation = null;
        PreparedStatement stTier = null;
        Statement st = null;
        try { /* construct tables */
            // prepare variables
            ResultSet rs = null;
            int tierId = -1;
            int annotationId = -1;
            if (!_simulate) {
                // The caller's auto-commit setting is saved so it can be restored after commit or
                // rollback.
                acm = _con.getAutoCommit();
                _con.setAutoCommit(false);
                st = _con.createStatement();
                rs = st.executeQuery("SELECT tier_id, ann_id FROM " + prog_dataTable + " WHERE label = 'indices'"); // current progress variables
                // Relies on the 'indices' row seeded by initTables existing in the chosen table.
                rs.next();
                tierId = rs.getInt("tier_id");
                annotationId = rs.getInt("ann_id");
                // prepare update tables
                stAnnotation = _con.prepareStatement("INSERT INTO " + (inCurrent ? "search.annotations" : "search.new_annotations") + " (ann_id, ann_position, begin_time, end_time, ann_tier_id, annotation)"
                        + " VALUES(?, ?, ?, ?, ?, ?)");
                stTier = _con.prepareStatement("INSERT INTO " + (inCurrent ? "search.tiers" : "search.new_tiers") + " (tier_id, tier_name, tier_type, default_locale, annotator, participant, n_annotations,"
                        + " ref_tier_id, transcription_type, node_id, aligned_annotations, unigram_bits, bigram_bits, trigram_bits, fourgram_bits )"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?,   ?, ?, ?, ?, ?, ?::bit(" + UTF8Validator.stringifyBits(UTF8Validator.fingerprintBigrams("bogus")).length()
                        + "), ?::bit(" + UTF8Validator.stringifyBits(UTF8Validator.fingerprintTrigrams("bogus")).length()
                        + "), ?::bit(" + UTF8Validator.stringifyBits(UTF8Validator.fingerprint4grams("bogus")).length() + ") )");
                stVPaths = _con.prepareStatement("INSERT INTO " + (inCurrent ? "search.vpaths" : "search.new_vpaths") + " ( node_id, vpath ) VALUES ( ?, ? )");
            }
            // add vpaths
            String[] vpaths = AnnexUtil.getCorpusStructureDB().getCorpusNode(transcription.getNodeId()).getVPaths();
            // One vpaths row is written per virtual path of the node.
            for (int i = 0; i < vpaths.length; i++) {
                if (!_simulate) {
                    stVPaths.clearParameters();
                    stVPaths.setString(1, transcription.getNodeId());
                    stVPaths.setString(2, vpaths[i]);
                    stVPaths.executeUpdate();
                }
            }
            stats.nTiers = nTiers;
            // prepare ids / hierarchy completion
            for (int i = 0; i < nTiers; i++) {
                AnnexTier tier = transcription.getTiers().get(i);
                // Assigns ids in tier order and keys them by the tier object, so parentTier
                // references can later be turned into ref_tier_id values.
                ids.put(tier, tierId++);
            }
            if (!_simulate) {
                // Re-reading the counter resets tierId to the first id handed out above, so the
                // write loop below gives each tier the same id the map holds.
                rs = st.executeQuery("SELECT tier_id, ann_id FROM " + prog_dataTable + " WHERE label = 'indices'");
                rs.next();
                tierId = rs.getInt("tier_id");
                annotationId = rs.getInt("ann_id");
            }
            // write tables
            for (int i = 0; i < nTiers; i++) {
                AnnexTier tier = transcription.getTiers().get(i);
                int ref_tier_id = -1;
                // A parent that is not one of this transcription's tiers is logged and stored as
                // -1, the same value used for a tier without a parent.
                if (tier.parentTier != null) {
                    if (ids.get(tier.parentTier) != null) {
                        ref_tier_id = ids.get(tier.parentTier).intValue();
                    } else {
                        _log.warn("Ignored bad parent tier reference: " + tier.name + " ==> " + tier.parentTier.name + " in: " + AnnexUtil.getFilePathFor(transcription.getNodeId()));
                    }
                }
                int nAnnotations = tier.annotations.size();
                // The fingerprint arrays are taken from a sample word only to get the right
                // length, and are then cleared so they can act as OR accumulators.
                int unigram_bits = 0;
                int[] bigram_bits = UTF8Validator.fingerprintBigrams("bogus");
                for (int j = 0; j < bigram_bits.length; j++) {
                    bigram_bits[j] = 0;
                }
                int[] trigram_bits = UTF8Validator.fingerprintTrigrams("bogus");
                for (int j = 0; j < trigram_bits.length; j++) {
                    trigram_bits[j] = 0;
                }
                int[] fourgram_bits = UTF8Validator.fingerprint4grams("bogus");
                for (int j = 0; j < fourgram_bits.length; j++) {
                    fourgram_bits[j] = 0;
                }
                stats.nAnnotations += nAnnotations;
                int nAlignedAnnotations = 0;
                // one annotation heuristic for building bigram_bits, trigram_bits
                for (int j = 0; j < nAnnotations; j++) {
                    AnnexAnnotation annotation = tier.annotations.get(j);
                    if (annotation != null && annotation.isTimeAligned) {
                        nAlignedAnnotations++;
                    }
                    String anno = annotation.value;
                    // The size counts characters before NUL replacement and NFC normalization.
                    stats.annotationsSize += anno.length();
                    if (nAnnotations > 1) {
                        anno = " " + anno + " ";
                    }
                    // Each tier's fingerprints are the bitwise OR over all its annotations, so a
                    // bit is set when any annotation in the tier sets it.
                    unigram_bits |= UTF8Validator.fingerprintChars(annotation.value);
                    int[] bigram_bits_anno = UTF8Validator.fingerprintBigrams(annotation.value);
                    for (int k = 0; k < bigram_bits.length; k++) {
                        bigram_bits[k] |= bigram_bits_anno[k];
                    }
                    int[] trigram_bits_anno = UTF8Validator.fingerprintTrigrams(annotation.value);
                    for (int k = 0; k < trigram_bits.length; k++) {
                        trigram_bits[k] |= trigram_bits_anno[k];
                    }
                    int[] fourgram_bits_anno = UTF8Validator.fingerprint4grams(annotation.value);
                    for (int k = 0; k < fourgram_bits.length; k++) {
                        fourgram_bits[k] |= fourgram_bits_anno[k];
                    }
                }
                // type and participant are NOT NULL columns in tiers, so missing values are stored
                // as "unknown".
                if (tier.type == null) {
                    _log.error("Tier without type in: " + AnnexUtil.getFilePathFor(transcription.getNodeId()));
                    tier.type = "unknown";
                }
                if (tier.participant == null) {
                    _log.error("Tier without participant info in: " + AnnexUtil.getFilePathFor(transcription.getNodeId()));
                    tier.participant = "unknown";
                }
                // This only logs tiers that are empty or hold a single blank annotation; such
                // tiers are still written.
                if (nAnnotations == 0 || (nAnnotations == 1 && tier.annotations.get(0).value.trim().length() == 0)) {
                    _log.debug("Empty tier: " + tier.name + " in: " + AnnexUtil.getFilePathFor(transcription.getNodeId()));
                }

                // error reporting and others
                int nulCharLines = 0;
                int nonNormalLines = 0;
                for (int j = 0; j < nAnnotations; j++) {
                    AnnexAnnotation annotation = tier.annotations.get(j);
                    // dubious heuristic for problem diagnosis
                    if (annotation.value.length() > 2600) {
                        String filePath = AnnexUtil.getFilePathFor(transcription.getNodeId());
                        _log.warn("Annotation longer than 2600 characters, length " + annotation.value.length() + " in: " + filePath);
                    }
                    // NUL char fixup
                    if (annotation.value.indexOf('\0') != -1) {
                        AnnexUtil.getFilePathFor(transcription.getNodeId());
                        nulCharLines++;
                        annotation.value = annotation.value.replace('\0', ' ');
                    }
                    // NFC
                    String normalized = UnicodeNormalizer.normalizeToNFC(annotation.value);
                    String denormal = UnicodeNormalizer.checkNFC(normalized);
                    if (denormal != null || !normalized.equals(annotation.value)) {
                        if (denormal != null) {
                            _log.warn("Annotation cannot be normalized to NFC: " + denormal + " in: " + AnnexUtil.getFilePathFor(transcription.getNodeId()));
                        }
                        nonNormalLines++;
                        annotation.value = normalized;
                    }
                    // add to database
                    if (!_simulate) {
                        stAnnotation.clearParameters();
                        // Annotation ids run on across tiers and files, while ann_position
                        // restarts at 0 within each tier.
                        stAnnotation.setInt(1, annotationId++);
                        stAnnotation.setInt(2, j);
                        // The fallback saturates a time outside the int range to the nearer bound,
                        // and the checks below keep in-range values as they are; a begin time of
                        // 3,000,000,000 is stored as 2147483647 with a warning.
                        int startTime = annotation.beginTime < Integer.MIN_VALUE ? Integer.MIN_VALUE : Integer.MAX_VALUE;
                        int endTime = annotation.endTime < Integer.MIN_VALUE ? Integer.MIN_VALUE : Integer.MAX_VALUE;
                        if (annotation.beginTime >= Integer.MIN_VALUE && annotation.beginTime <= Integer.MAX_VALUE) {
                            startTime = (int) annotation.beginTime;
                        } else {
                            _log.warn("Bad annotation start time: " + annotation.beginTime + " to " + annotation.endTime + " for '" + annotation.value + "' in " + AnnexUtil.getFilePathFor(transcription.getNodeId()));
                        }
                        if (annotation.endTime >= Integer.MIN_VALUE && annotation.endTime <= Integer.MAX_VALUE) {
                            endTime = (int) annotation.endTime;
                        } else {
                            _log.warn("Bad annotation end time: " + annotation.beginTime + " to " + annotation.endTime + " for '" + annotation.value + "' in " + AnnexUtil.getFilePathFor(transcription.getNodeId()));
                        }
                        stAnnotation.setInt(3, startTime);
                        stAnnotation.setInt(4, endTime);
                        // Annotations point at the current tierId, which the tier row written
                        // after this loop uses as its own tier_id.
                        stAnnotation.setInt(5, tierId);
                        stAnnotation.setString(6, annotation.value);
                        stAnnotation.addBatch();
                        // time to run a batch?
                        if (j % BATCHSIZE == 0 || j == nAnnotations - 1) {
                            stAnnotation.executeBatch();
                            stAnnotation.clearBatch();
                        }
                    }
                }
                if (nulCharLines > 0) {
                    _log.warn("Had to replace NUL chars in " + nulCharLines + " lines for tier: " + tier.name + " in: " + AnnexUtil.getFilePathFor(transcription.getNodeId()));
                }
                if (nonNormalLines > 0) {
                    _log.debug("Normalized to NFC in " + nonNormalLines + " lines for tier: " + tier.name + " in: " + AnnexUtil.getFilePathFor(transcription.getNodeId()));
                }

                String bigramBitString = UTF8Validator.stringifyBits(bigram_bits);
                String trigramBitString = UTF8Validator.stringifyBits(trigram_bits);
                String fourgramBitString = UTF8Validator.stringifyBits(fourgram_bits);

                // write tier
                if (!_simulate) {
                    stTier.clearParameters();
                    stTier.setInt(1, tierId);
                    stTier.setString(2, tier.name);
                    stTier.setString(3, tier.type);
                    stTier.setString(4, tier.defaultLocale);
                    stTier.setString(5, tier.annotator);
                    stTier.setString(6, tier.participant);
                    stTier.setInt(7, nAnnotations);
                    stTier.setInt(8, ref_tier_id);
                    stTier.setInt(9, transcription.getType());
                    stTier.setString(10, transcription.getNodeId());
                    stTier.setInt(11, nAlignedAnnotations);
                    // An all-zero fingerprint, such as for a tier without annotations, is stored
                    // as NULL rather than as zero bits.
                    if (unigram_bits == 0) {
                        stTier.setNull(12, java.sql.Types.INTEGER);
                    } else {
                        stTier.setInt(12, unigram_bits);
                    }
                    // bit fields, all-null check (empty annotations) and set
                    if (bigramBitString.indexOf('1') == -1) {
                        stTier.setNull(13, java.sql.Types.VARCHAR);
                    } else {
                        stTier.setString(13, bigramBitString);
                    }
                    if (trigramBitString.indexOf('1') == -1) {
                        stTier.setNull(14, java.sql.Types.VARCHAR);
                    } else {
                        stTier.setString(14, trigramBitString);
                    }
                    if (fourgramBitString.indexOf('1') == -1) {
                        stTier.setNull(15, java.sql.Types.VARCHAR);
                    } else {
                        stTier.setString(15, fourgramBitString);
                    }
                    stTier.executeUpdate();
                }
                // next tier
                tierId++;
            }
            // update new_prog_data
            if (!_simulate) {
                // The counters are saved in the same transaction as the rows, so a rollback also
                // leaves them unchanged and the next file starts from the same ids.
                st.executeUpdate("UPDATE " + prog_dataTable + " SET "
                        + "tier_id = " + tierId + ", "
                        + "ann_id = " + annotationId + " WHERE label = 'indices'");
                // commit database changes
                _con.commit();
                _con.setAutoCommit(acm);
            }
        } catch (SQLException sqle) {
            _log.error("ingest SQLException: " + sqle + "in: " + AnnexUtil.getFilePathFor(transcription.getNodeId()), sqle);
            try {
                _rollbacks++;
                _con.rollback();
                _con.setAutoCommit(acm);
            } catch (SQLException ignored) {
                _log.error("ingest: failed rollback: " + ignored.toString());
                _log.error("Not making new database tables active: Missed rollbacks!");
                _log.error("Old database still active. Please fix problem and retry.");
                System.exit(1);
            }
            return (null);
        } catch (RuntimeException re) {
            _log.error("ingest RuntimeException:" + re + "in: " + AnnexUtil.getFilePathFor(transcription.getNodeId()), re);
            try {
                _rollbacks++;
                // A simulation has no connection and nothing to roll back.
                if (!_simulate) {
                    _con.rollback();
                    _con.setAutoCommit(acm);
                }
            } catch (SQLException ignored) {
                _log.error("ingest: failed rollback: " + ignored.toString());
                _log.error("Not making new database tables active: Missed rollbacks!");
                _log.error("Old database still active. Please fix problem and retry.");
                System.exit(1);
            }
            return (null);
        } finally {
            if (stTier != null) {
                try {
                    stTier.close();
                } catch (SQLException sqle) { // nothing left to do
                }
            }
            if (stAnnotation != null) {
                try {
                    stAnnotation.close();
                } catch (SQLException sqle) { // nothing left to do
                }
            }
            if (stVPaths != null) {
                try {
                    stVPaths.close();
                } catch (SQLException sqle) { // nothing left to do
                }
            }
            // also closes the counter result set
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqle) { // nothing left to do
                }
            }
        }
        return stats;
    }

    /**
     * Logs one block of statistics and adds its counters into totalStats. The average annotation
     * length is kept as a fixed-point value times 100: 1234 characters over 100 annotations gives
     * 1234, printed as "12.34", and 1205 is printed as "12.05" thanks to the zero padding.
     * Ingested files are the existing ones minus the denied, empty, unparsable and failed ones.
     */
    private void printStats(Stats stats, String title, Stats totalStats) {
        long aal = 0;
        if (stats.nAnnotations > 0) {
            aal = (100 * stats.annotationsSize) / stats.nAnnotations;
        }
        int nIngested = stats.nExist - stats.nPermissionDenied - stats.nEmpty - stats.nNotParsable - stats.nDBProblems;
        _log.info("# statistics for " + title + " files:");
        _log.info("#     files: " + stats.nFiles + "    existing: " + stats.nExist + "   ingested: " + nIngested);
        if (stats.nPermissionDenied + stats.nEmpty + stats.nNotParsable + stats.nDBProblems > 0) {
            _log.info("# "
                    + (stats.nPermissionDenied > 0 ? "not accessible: " + stats.nPermissionDenied : "")
                    + (stats.nEmpty > 0 ? "    empty: " + stats.nEmpty : "")
                    + (stats.nNotParsable > 0 ? "    not parsable: " + stats.nNotParsable : "")
                    + (stats.nDBProblems > 0 ? "    database problem: " + stats.nDBProblems : "")
                    + "    [some errors]");
        }
        _log.info("#     tiers: " + stats.nTiers + "    annotations: " + stats.nAnnotations
                + "    average annotation length: " + (aal / 100) + "." + ((aal % 100) < 10 ? "0" : "") + (aal % 100));
        totalStats.nFiles += stats.nFiles;
        totalStats.nExist += stats.nExist;
        totalStats.nPermissionDenied += stats.nPermissionDenied;
        totalStats.nNotParsable += stats.nNotParsable;
        totalStats.nDBProblems += stats.nDBProblems;
        totalStats.nEmpty += stats.nEmpty;
        totalStats.nTiers += stats.nTiers;
        totalStats.nAnnotations += stats.nAnnotations;
        totalStats.annotationsSize += stats.annotationsSize;
    }

    /**
     * Returns wall-clock milliseconds that stop_stopwatch later subtracts.
     */
    private long start_stopwatch() {
        return (System.currentTimeMillis());
    }

    private void stop_stopwatch(String what, long start) {
        // Adding 499 ms rounds to the nearest second with exact halves going down: 1500 ms shows
        // as 1 s and 1501 ms as 2 s; 3,725,600 ms prints as 1:02:06.
        long millis = System.currentTimeMillis() + 499 - start; // round up half seconds
        long hours = millis / 3600000;
        millis -= hours * 3600000;
        long minutes = millis / 60000;
        millis -= minutes * 60000;
        long seconds = millis / 1000;
        _log.info("Done: " + what + ", duration: " + hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds
                + " \tWall time: " + new Date());
    }

    /**
     * The text prints the sample command line and the rule for choosing simulation mode.
     */
    private static void usage() {
        System.out.println("\nFill searchdb/annex DB using all annotation files found in corpusstructure DB"
                + "\n\nUsage:"
                + "\njava -jar SearchDBIngester.jar corpusdb-server[:port] user password searchdb-server[:port][/searchdbname] user password\n"
                + "\nSample Usage:"
                + "\njava -jar SearchDBIngester.jar corpusdb.example webuser xxxx localhost dbuser yyyy\n"
                + "\nSimulation mode:"
                + "\nuse 'simulate' as the second (searchdb) user name to work without a searchdb"
                + "\nJDBC URLs used: jdbc:postgresql://..."
                + "\nCORPUSDBSERVER/corpusstructure SEARCHDBSERVER/annex (or .../SEARCHDBNAME)");
    }

    public static void main(String[] args) {
        // Parse args
        if (args.length < 6) {
            SearchCorpusDB.usage();
            System.exit(0);
        }
        if (args[0].indexOf("/") != -1) {
            System.out.println("The first argument must be only the corpusdb server name, no JDBC URL");
            SearchCorpusDB.usage();
            System.exit(0);
        }
        AnnexUtil.setCorpusDB("jdbc:postgresql://" + args[0] + "/corpusstructure", args[1], args[2]);

        String url = "jdbc:postgresql://" + args[3] + "/annex";
        if (args[3].indexOf("//") != -1) {
            System.out.println("Must specify searchdb server name or 'server/dbname' but no full JDBC URL");
            SearchCorpusDB.usage();
            System.exit(0);
        }
        if (args[3].indexOf("/") != -1) {
            url = "jdbc:postgresql://" + args[3];
        }
        String usr = args[4];
        String pwd = args[5];
        SearchCorpusDB ingester = null;
        try {
            ingester = new SearchCorpusDB(url, usr, pwd);
        } catch (SQLException sqle) {
            System.out.println("Cannot connect to database: " + sqle);
            SearchCorpusDB.usage();
            return;
        }
        try {
            ingester.fillDatabase();
        } finally {
            ingester.close();
        }
    }

    /**
     * Prepare an sql statement on the database connection. Unclosed
     * statements cause a memory leak.
     *
     * @param statement Sql statement to prepare
     * @return A prepared statement
     */
    public PreparedStatement getPreparedStatement(String statement) throws SQLException {
        // The caller owns the returned statement and must close it.
        return _con.prepareStatement(statement);
    }

    /**
     * Add one file/node to the database, while running. If anything fails,
     * rollback transaction.
     *
     * @param nodeId node identifier for file to be added to search db
     * @throws SQLException
     */
    public void addNode(String nodeId) throws SQLException {
        // Adds one node to the live tables. A node whose id already appears in tiers is refused,
        // as are a missing file and an invalid transcription; each of these, and any database
        // failure, comes back as an SQLException. Parse errors from AnnexTranscription propagate
        // unchanged. A file without tiers is accepted and writes nothing, so the duplicate check
        // cannot detect it later.
        if (_simulate) {
            return;
        }
        // check if nodeId already exists
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = getPreparedStatement("SELECT node_id FROM search.tiers WHERE node_id = ?");
            ps.setString(1, nodeId);
            rs = ps.executeQuery();
            if (rs.next()) {
                throw new SQLException("Already in DB, remove before re-adding: " + nodeId);
            }
        } finally {
            if (ps != null) {
                ps.close();
            }
            if (rs != null) {
                rs.close();
            }
        }
        String filePath = AnnexUtil.getFilePathFor(nodeId);
        File file = new File(filePath);
        if (!file.exists()) {
            throw new SQLException("File does not exist for nodeID: " + nodeId + " => " + filePath);
        }
        AnnexTranscription transcription = null;
        int type = AnnexUtil.getTypeFor(nodeId);
        transcription = new AnnexTranscription(nodeId, type, file);

        if (transcription == null || !transcription.isValid()) {
            // not parsable
            throw new SQLException("Invalid transcription for nodeID: " + nodeId + " => " + filePath);
        }
        // inCurrent true makes ingest write to the live tables and advance the live prog_data
        // counters.
        Stats stats = ingest(transcription, true);
        if (stats == null) { // database problem
            throw new SQLException("Database problem for nodeID: " + nodeId + " => " + filePath);
        }
    }

    /**
     * Delete a single file/node from the database and rollback if anything
     * fails. Leaves vpaths as is.
     *
     * @param nodeId node identifier for file to be removed from search db
     * @throws SQLException
     */
    public void removeNode(String nodeId) throws SQLException {
        // Deletes the annotations of every tier of the node and then the tier rows, in one
        // transaction, rolling back and rethrowing on any failure. vpaths rows and the prog_data
        // counters are left untouched, so the removed ids are not reused. After success
        // auto-commit remains off on the connection.
        if (_simulate) {
            return;
        }
        _con.setAutoCommit(false);
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        ResultSet rs = null;
        try {
            ps = getPreparedStatement("SELECT tier_id FROM search.tiers WHERE node_id = ?");
            ps.setString(1, nodeId);
            rs = ps.executeQuery();
            ps2 = getPreparedStatement("DELETE FROM search.annotations WHERE ann_tier_id = ?");
            // Annotations are deleted tier by tier before the tier rows, because their tier ids
            // can only be looked up while the tier rows still exist.
            while (rs.next()) {
                int tierId = rs.getInt("tier_id");
                ps2.setInt(1, tierId);
                ps2.executeUpdate();
            }
            ps2.close();
            ps2 = null;
            rs.close();
            rs = null;
            ps.close();
            // TODO for now leave any vpaths as is
            // TODO decide what to do: decrement counts or delete associated paths
            ps = getPreparedStatement("DELETE FROM search.tiers WHERE node_id = ?");
            ps.setString(1, nodeId);
            ps.executeUpdate();
            _con.commit();
        } catch (SQLException sqle) {
            _con.rollback();
            throw sqle;
        } finally {
            if (ps2 != null) {
                ps2.close();
            }
            if (ps != null) {
                ps.close();
            }
            if (rs != null) {
                rs.close();
            }
        }
    }

    // Statistics
    private static class Stats {

        /**
         * Per-run counters: process fills the file, existence, permission and parse counts; the
         * writer fills the others; getStats and printStats add them together.
         */
        public int nFiles;
        public int nExist;
        public int nPermissionDenied;
        public int nNotParsable;
        /**
         * Files whose ingest returned null after a rollback.
         */
        public int nDBProblems;
        /**
         * Files whose transcription had no tiers.
         */
        public int nEmpty;
        public int nTiers;
        /**
         * Annotation count and total size are longs because they are summed over every file of
         * every format; the size is the sum of String lengths before any cleanup.
         */
        public long nAnnotations;
        public long annotationsSize;
    }
}
// EOF
