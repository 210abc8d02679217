/*
 * Searches a list of EAF transcription files by loading each file into an in-memory HSQLDB
 * database and running SQL built from the first non-empty pattern of the query. doQuery cancels
 * any running search, resets the statistics and layers, and then starts a QueryExecutor thread.
 * That thread ingests each file through the ingester into queryCon, runs the query, and records
 * each hit's annotation id, hit number and file index in the search-layer arrays. getHits and
 * getViewerParametersFor later load a hit's file into a second in-memory database, hitCon, and
 * read its annotation and tier rows to build results with context. Regular expressions are
 * evaluated by the static match method, which the SQL calls by name and which reads a static
 * pattern field shared by every instance.
 */
package nl.zendatix.annex.search;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.zendatix.annex.data.AnnexParser;
import nl.zendatix.annex.data.AnnexTranscription;

import org.apache.log4j.Logger;

/**
 *  SearchQuery for HSQLDB database
 */
public class HSQLDBQuery extends SearchQuery {
    private static Logger _logger = Logger.getLogger(HSQLDBQuery.class.getName());

    /**
     * Connection and statement used only by the search thread. The database is a named HSQLDB
     * in-memory database, so every instance in the same JVM opens the same doQuery database, and
     * their tables are kept apart only by schemaName.
     */
    private Connection queryCon;
    private Statement  queryStatement;
    /**
     * Second in-memory database, named getHits, with the same tables. getHits and
     * getViewerParametersFor load files into it, apart from the database the search thread is
     * filling.
     */
    private Connection hitCon;
    private Statement  hitStatement;
    
    /**
     * Static, so it is shared by all instances. match() reads it whenever HSQLDB evaluates the
     * match function in a query. createQueryPatternPart overwrites it in the regex modes, and run
     * puts it back before each file for complex queries.
     */
    private static Pattern staticRegExpPattern;
    
    /**
     * Holds the file domain and writes a transcription's tiers and annotations into the schemaName
     * tables on whichever connection it is given.
     */
    private SearchHSQLDB _ingester;

    static {
        try {
            // Registers the HSQLDB JDBC driver so DriverManager can resolve the jdbc:hsqldb URLs.
            // A missing driver is only logged, and the getConnection calls in the constructor then
            // throw SQLException, which is also only logged.
            Class.forName("org.hsqldb.jdbcDriver");
        }
        catch(ClassNotFoundException e) {
            System.out.println("No JAR with org.hsqldb.jdbcDriver in classpath!");
            _logger.error("No JAR with org.hsqldb.jdbcDriver in classpath!");
        }
    }
    
    /**
     * Builds the same schema, the tiers and annotations tables, and two time indexes in both
     * databases. A failure at any step skips the rest of the try block, including the whole
     * hit-database setup.
     */
    public HSQLDBQuery(int queryIdInt) {
        super(queryIdInt);
        
        // schemaName comes from the superclass. Every table name below is qualified with it, and
        // the ingester is given the same name at the end.
        String createSchema = "CREATE SCHEMA " + schemaName + " AUTHORIZATION DBA";

        // Column order matters: getHits reads node_id through aligned_annotations by position.
        // Comparing n_annotations with aligned_annotations decides SearchHit.aligned.
        String createTierTable =
            "CREATE TABLE " + schemaName + ".tiers (" +
            "tier_id INTEGER, " +
            "tier_name VARCHAR, " +
            "tier_type VARCHAR, " +
            "default_locale VARCHAR, " +
            "annotator VARCHAR, " +
            "participant VARCHAR, " +
            "n_annotations INTEGER, " +
            "ref_tier_id INTEGER, " +
            "transcription_type INTEGER, " +
            "node_id VARCHAR, " +
            "aligned_annotations INTEGER )";

        // ann_position is the annotation's position within its tier. The context queries in
        // getHits compare it with the hit's position to pick the neighbours on either side.
        String createAnnotationTable =
            "CREATE TABLE " + schemaName + ".annotations (" +
            "ann_id INTEGER, " +
            "annotation VARCHAR, " +
            "ann_position INTEGER, " +
            "begin_time BIGINT, " +
            "end_time BIGINT, " +
            "ann_tier_id INTEGER)";
        
        try {
            queryCon = DriverManager.getConnection("jdbc:hsqldb:mem:doQuery", "sa", "");
            queryStatement = queryCon.createStatement();

            hitCon = DriverManager.getConnection("jdbc:hsqldb:mem:getHits", "sa", "");
            hitStatement = hitCon.createStatement();

            // The schema must exist before the tables, and the tables before the indexes. The
            // begin_time and end_time indexes serve the time constraints appended to queries.
            queryStatement.executeUpdate(createSchema);
            queryStatement.executeUpdate(createTierTable);
            queryStatement.executeUpdate(createAnnotationTable);
            queryStatement.executeUpdate("CREATE INDEX ann_begin_time_index ON " + schemaName + ".annotations( begin_time )");
            queryStatement.executeUpdate("CREATE INDEX ann_end_time_index ON " + schemaName + ".annotations( end_time )");
            
            hitStatement.executeUpdate(createSchema);
            hitStatement.executeUpdate(createTierTable);
            hitStatement.executeUpdate(createAnnotationTable);
            hitStatement.executeUpdate("CREATE INDEX ann_begin_time_index ON " + schemaName + ".annotations( begin_time )");
            hitStatement.executeUpdate("CREATE INDEX ann_end_time_index ON " + schemaName + ".annotations( end_time )");

        } catch(SQLException e) {
            _logger.error("HSQLDBQuery create tables SQLException: " + e, e);
        }
        
        // Created after the tables so that it writes into the schema set up above.
        _ingester = new SearchHSQLDB(schemaName);
    }    

    /**
     * Starts a search asynchronously. Callers watch statistics.progress, which reaches 1 when the
     * executor finishes, fails or is cancelled.
     */
    public void doQuery(String encodedQuery) {
        // Stops any running executor first, because only one thread may write the shared
        // statistics and hit arrays at a time.
        cancelQuery();
        statistics.reset();
        clearFrequencyStatistics();
        
        // With an empty domain nothing runs and isExecuting stays false. The just-reset statistics
        // are all that remain.
        if(_ingester.getDomain().size() == 0) {
            return;
        }
        
        // Has to run before the QueryExecutor is built, because its constructor copies the first
        // non-empty pattern out of searchLayers at that moment.
        createLayers(encodedQuery);
        
        // Both flags are set before the thread starts, so a cancelQuery that arrives straight
        // after this call still waits for the thread.
        keepExecuting = true;
        isExecuting = true;
        (new Thread(new QueryExecutor())).start();
    }

    /**
     * Clears keepExecuting and then polls every 100 ms until the executor clears isExecuting. The
     * executor checks the flag after every result row and every file, so the wait lasts at most
     * one row or one file ingest. An interrupt ends the wait early.
     */
    public void cancelQuery() {
        if(isExecuting) {
            keepExecuting = false;
            try {
                while(isExecuting) {
                    Thread.sleep(100);
                }
            }
            catch(InterruptedException e) {
            }                
        }
        // Also reached when nothing was running, which leaves the flag false in every case.
        isExecuting = false;
    }    
    
    /////////// PRIVATE TYPES ///////////

    private class QueryExecutor implements Runnable {
        
        /**
         * Copies of the first non-empty pattern's settings, taken once when the executor is built.
         * queryModes[0] is the unit (annotation or one of the n-gram modes), [1] the case mode and
         * [2] the match kind, all compared against literals that begin with a space.
         */
        String pattern;
        boolean patternNOTMode;
        Pattern regExpPattern;
        String[] queryModes;
        
        public QueryExecutor() {
            // With no non-empty pattern, the fields stay null and run() exits through its
            // early-return branch.
            if(firstNonEmptyPatternIndex >= 0) { 
                pattern        = searchLayers[firstNonEmptyLayerIndex].getPattern(firstNonEmptyPatternIndex);
                patternNOTMode = searchLayers[firstNonEmptyLayerIndex].getPatternNOTMode(firstNonEmptyPatternIndex);
                regExpPattern  = searchLayers[firstNonEmptyLayerIndex].getRegExpPattern(firstNonEmptyPatternIndex);
                queryModes     = searchLayers[firstNonEmptyLayerIndex].getMode(firstNonEmptyPatternIndex);
            }
            else {
                _logger.warn("QueryExecutor: All patterns empty");
            }            
        }
        
        public void run() {
            // The early exit still sets progress to 1 and clears isExecuting, so cancelQuery and
            // callers polling progress do not wait forever.
            if(pattern == null || firstNonEmptyLayerIndex < 0 || firstNonEmptyPatternIndex < 0) {
                _logger.warn("Bad or empty query: " + (pattern == null ? "null" : "") + " at " + firstNonEmptyPatternIndex + "/" + firstNonEmptyLayerIndex);
                statistics.progress = 1;
                isExecuting = false;
                return;
            }

            // Built once and reused for every file. The column order is what the reads below rely
            // on: 1 ann_id, 2 annotation, 3 begin_time, 4 end_time, 5 ann_position, 6 ann_tier_id.
            String queryString =
                "SELECT ann_id, annotation, begin_time, end_time, ann_position, ann_tier_id FROM " + schemaName + ".annotations WHERE ";
            
            queryString += createQueryPatternPart(pattern, queryModes, regExpPattern, patternNOTMode);
            
            queryString += createGlobalTimeConstraintPart();

            try {
                AnnexTranscription transcription = null;
                
                // Each file is loaded into the queryCon tables in turn. The number returned by
                // ingestCounting is added to nAnnotationsSearched before the query runs.
                for(int fileIndex = 0; fileIndex < _ingester.getDomain().size(); fileIndex++) {
                    File file = _ingester.getDomain().get(fileIndex);
                    boolean isValidFile = false;
                    if(file.exists()) {
                        transcription = new AnnexTranscription(file.getName(), AnnexParser.EAF_TYPE, file);
                        if(transcription.isValid()) {
                            statistics.nAnnotationsSearched += _ingester.ingestCounting(transcription, queryCon);
                            isValidFile = true;
                        }
                    }
                    // A missing or invalid file is skipped after advancing progress. Cancellation
                    // is checked here as well, so a stop request is honoured even on a run of
                    // unreadable files.
                    if(!isValidFile) {
                        if(!keepExecuting) {
                            break;
                        }
                        statistics.progress = ((float) fileIndex) / _ingester.getDomain().size();
                        continue;
                    }

                    // Shows half a step less than the post-file value while the file is being
                    // searched. With 4 files, index 2 gives (2 - 0.5) / 4 = 0.375 here and 2 / 4 =
                    // 0.5 at the end of the loop body. The last file is left alone.
                    if(fileIndex < _ingester.getDomain().size()-1) {
                        statistics.progress = (((float) fileIndex) - 0.5f)/_ingester.getDomain().size();
                    }
                    
                    // For complex queries, puts the first pattern's regex back into the shared
                    // field match() reads, because any createQueryPatternPart call for another
                    // regex pattern replaces it.
                    if(!isSimpleQuery) {
                        staticRegExpPattern = regExpPattern;
                    }
                    // When this reports a layer with no tiers in this file, the file is skipped at
                    // the continue below without running the SQL.
                    boolean tierFreeLayersExist = setTierDomainForLayers(false, queryStatement, transcription.getNodeId()); 

                    // SQL fragment that restricts annotations to the layer's tiers. It is appended
                    // only when it differs from the whole-transcription domain, so an unrestricted
                    // layer adds nothing to the query.
                    String tierDomain = searchLayers[firstNonEmptyLayerIndex].getTierIdsInLayerDomain();

                    String query = queryString;
                    if(tierFreeLayersExist) {
                        continue;
                    }
                    if(!tierDomain.equals(fullTranscriptionTierDomain)) {
                        query += tierDomain;
                    }
                    
                    String hint = "";
                    if(query.indexOf("nl.zendatix.annex.search.HSQLDBQuery.match") != -1) {
                        hint += "[regexp = '" + staticRegExpPattern + "'] ";
                    }
                    if(!isSimpleQuery) {
                        hint += "[" + (firstNonEmptyLayerIndex+1) + "/" + nLayers +"]"
                            +  "[" + (firstNonEmptyPatternIndex+1) + "/" + nPatternsPerLayer +"] ";
                    }
                    _logger.debug("query: " + hint + query);

                    // Lets investigateComplexPattern log its layer queries only for the first
                    // complex hit of each file.
                    boolean logLayerq = true;
                    
                    ResultSet rs = queryStatement.executeQuery (query);
                    while(rs.next()) {
                        int annId   = rs.getInt(1);
                        String annotation = rs.getString(2);
                        int tierId  = rs.getInt(6);
                        // Simple queries record hits directly. Complex queries go to the else
                        // branch and let investigateComplexPattern check the other layers.
                        if(isSimpleQuery) {
                            if(queryModes[0].equals(" Annotation")) {
                                long beginTime = getValue(rs, 3);
                                long endTime = getValue(rs, 4);
                                // Rows outside the configured duration range are dropped before
                                // any statistics are touched.
                                if(!isDurationInRange(endTime-beginTime)) {
                                    continue;
                                }
                                updateFrequencyStatistics(annotation, annId, fileIndex, firstNonEmptyLayerIndex, firstNonEmptyPatternIndex);                                        
                                statistics.nAnnotationsWithHit++;
                                int nHitsInAnnotation = 1;
                                // Only positive substring and regex modes set this flag, so exact
                                // and NOT matches always count one hit per annotation.
                                if(patternNeedsFullStatistics) {
                                    nHitsInAnnotation = countHitsInAnnotation(annotation, queryModes, pattern, regExpPattern,patternNOTMode);
                                }
                                // Each occurrence gets its own slot with the same annId and
                                // fileIndex. With 3 occurrences, the hit numbers are 1, 2 and 3.
                                // Slots stop at 100000, but nHits keeps counting, so getHits can
                                // return at most 100000 entries.
                                for( int j = 0; j < nHitsInAnnotation; j++) {
                                    if(statistics.nHits < 100000) {
                                        searchLayers[firstNonEmptyLayerIndex].getHitAnnIdsForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = annId;
                                        searchLayers[firstNonEmptyLayerIndex].getHitNumberForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = j + 1;
                                        searchLayers[firstNonEmptyLayerIndex].getHitFileIds()[statistics.nHits] = fileIndex;
                                    }
                                    statistics.nHits++;
                                }                                        
                            }
                            else {
                                // Splits the n-gram around its longest literal part. For an n-gram
                                // of length 3 whose literal part is at position 1, left is 1 and
                                // right is 3 - 1 - 1 = 1. getHits uses these sizes to pull the
                                // neighbouring annotations into the hit.
                                if(queryModes[0].equals(" N-gram over annotations")) {
                                    nGramSizeLeftFromHit = getLongestNonWildcardPartPosition(pattern);
                                    nGramSizeRightFromHit = getNGramLength(pattern) - nGramSizeLeftFromHit-1;
                                }
                                
                                // The SQL only pre-filtered on the literal part. Each candidate
                                // n-gram around this annotation is checked in full by
                                // isNGramMatch.
                                String[] nGrams = constructNGrams(annId, queryStatement, schemaName, pattern, queryModes);
                                if(nGrams != null) {
                                    boolean frequencyStatisticsUpdated = false;
                                    boolean firstNAnnotationsUpdate = true;
                                    int hitNumber = 1;

                                    for(int j = 0; j < nGrams.length; j++) {
                                        String nGram = nGrams[j];

                                        if(isNGramMatch(nGram, pattern, queryModes)) {
                                            if(!frequencyStatisticsUpdated) {
                                                // The splitter token is turned into spaces only for
                                                // the frequency key. The first matching n-gram per
                                                // annotation is the only one counted there.
                                                nGram = nGram.replace("xxxSAFE_SPLITTERxxx",  " ");
                                                updateFrequencyStatistics(nGram, annId, fileIndex, firstNonEmptyLayerIndex, firstNonEmptyPatternIndex);
                                                frequencyStatisticsUpdated = true;
                                            }
                                            // In over-annotations mode every matching n-gram
                                            // counts as an annotation with a hit. In
                                            // within-annotation mode the annotation is counted
                                            // once.
                                            if(queryModes[0].equals(" N-gram over annotations") || firstNAnnotationsUpdate) {
                                                statistics.nAnnotationsWithHit++;
                                                firstNAnnotationsUpdate = false;
                                            }
                                            if(statistics.nHits < 100000) {
                                                searchLayers[firstNonEmptyLayerIndex].getHitAnnIdsForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = annId;
                                                searchLayers[firstNonEmptyLayerIndex].getHitNumberForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = hitNumber++;
                                                searchLayers[firstNonEmptyLayerIndex].getHitFileIds()[statistics.nHits] = fileIndex;
                                            }
                                            statistics.nHits++;
                                        }
                                    }
                                }
                            }                                    
                        }
                        else {
                            // Stores the first layer's match in the global per-layer arrays that
                            // investigateComplexPattern reads when it looks for matches in the
                            // other layers.
                            currentTranscriptionTierDomain = "";
                            clearHitData(fileIndex);
                            globalHitAnnId[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = annId;                        
                            globalHitTierId[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = tierId;
                            globalHitBeginTime[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = getValue(rs, 3);
                            globalHitEndTime[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = getValue(rs, 4);
                            globalHitPosition[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = rs.getInt(5);
                            investigateComplexPattern(firstNonEmptyLayerIndex, firstNonEmptyPatternIndex, queryCon, logLayerq);
                            logLayerq = false;
                        }                    
                        if(!keepExecuting) {
                            break;
                        }
                    } 
                    if(!keepExecuting) {
                        break;
                    }
                    // Set after each finished file. After the loop, including after a cancel,
                    // progress is forced to 1.
                    statistics.progress = ((float) fileIndex) / _ingester.getDomain().size();
                }
                statistics.progress = 1;
            }
            catch(SQLException e) {
                _logger.error("SQLException in run: " + e, e);
                statistics.progress = 1;
            }
            catch(RuntimeException re) {
                _logger.error("RuntimeException in run: " + re, re);
                statistics.progress = 1;                
            }
            isExecuting = false;
        }    
    }

    /**
     * Returns the WHERE-clause fragment for one pattern and sets patternNeedsFullStatistics only
     * for positive substring and regex modes. Regex modes put no pattern into the SQL. They store
     * the compiled pattern in staticRegExpPattern and call match with literal case and NOT flags.
     */
    @Override
    protected String createQueryPatternPart(String pattern, String[] queryModes, Pattern regexpPattern, boolean patternNOTMode) {

        String queryPart = "";
        patternNeedsFullStatistics = false;
        if(queryModes[0].equals(" Annotation")) {
            if(queryModes[1].equals(" case sensitive")) {
                if(queryModes[2].equals(" exact match")) {
                    if(patternNOTMode) {
                        // Single quotes are doubled for SQL. The pattern it's becomes annotation =
                        // 'it''s'.
                        queryPart = "annotation != '" + pattern.replace("'", "''") + "'";
                    }
                    else {
                        queryPart = "annotation = '" + pattern.replace("'", "''") + "'";
                    }
                }
                else if(queryModes[2].equals(" substring match")) {
                    if(patternNOTMode) {
                        queryPart = "annotation NOT LIKE '%" + escape(pattern) + "%' ESCAPE '~'";
                    }
                    else {
                        queryPart = "annotation LIKE '%" + escape(pattern) + "%' ESCAPE '~'";
                        patternNeedsFullStatistics = true;
                    }
                }
                else if(queryModes[2].equals(" regular expression")) {
                    staticRegExpPattern = regexpPattern;
                    if(patternNOTMode) {
                        queryPart =  "\"nl.zendatix.annex.search.HSQLDBQuery.match\"(annotation, true, true)";
                    }
                    else {
                        queryPart =  "\"nl.zendatix.annex.search.HSQLDBQuery.match\"(annotation, true, false)";
                        patternNeedsFullStatistics = true;
                    }
                }
                else {
                    _logger.warn("Mode is neither EXACT nor SUBSTRING nor REGEXP for ANNOTATIONS/CASE but: " + queryModes[1]);
                    // An always-false predicate, so an unknown mode returns no rows instead of
                    // producing malformed SQL.
                    queryPart = "42 = 43";
                }
            }
            else { // case insensitive
                if(queryModes[2].equals(" exact match")) {
                    if(patternNOTMode) {
                        // Case-insensitive matching lowercases both the column, with LCASE, and
                        // the pattern.
                        queryPart = "LCASE(annotation) != '" + pattern.toLowerCase().replace("'", "''") + "'";
                    }
                    else {
                        queryPart = "LCASE(annotation) = '" + pattern.toLowerCase().replace("'", "''") + "'";
                    }
                }
                else if(queryModes[2].equals(" substring match")) {
                    if(patternNOTMode) {
                        queryPart = "LCASE(annotation) NOT LIKE '%" + escape(pattern.toLowerCase()) + "%' ESCAPE '~'";
                    }
                    else {
                        queryPart = "LCASE(annotation) LIKE '%" + escape(pattern.toLowerCase()) + "%' ESCAPE '~'";
                        patternNeedsFullStatistics = true;
                    }
                }
                else if(queryModes[2].equals(" regular expression")) {
                    staticRegExpPattern = regexpPattern;
                    if(patternNOTMode) {
                        queryPart =  "\"nl.zendatix.annex.search.HSQLDBQuery.match\"(annotation, false, true)";
                    }
                    else {
                        queryPart =  "\"nl.zendatix.annex.search.HSQLDBQuery.match\"(annotation, false, false)";
                        patternNeedsFullStatistics = true;
                    }
                }
            }
        }
        else if((queryModes[0].equals(" N-gram over annotations")) || (queryModes[0].equals(" N-gram within annotation"))) {
            // Only the longest non-wildcard part goes into the SQL as a pre-filter. The full
            // n-gram is checked per row in run.
            String nGramPart = getLongestNonWildcardPart(pattern);
            
            if(queryModes[2].equals(" regular expression")) {
                if(queryModes[0].equals(" N-gram within annotation")) {
                    // Within an annotation, the literal part is searched for with find inside the
                    // whole annotation text. Anchors would tie it to the annotation's start or
                    // end, so ^dog$ becomes dog. Over-annotation patterns keep their anchors.
                    if(nGramPart.startsWith("^")) {
                        nGramPart = nGramPart.substring(1);
                    }
                    if(nGramPart.endsWith("$")) {
                        nGramPart = nGramPart.substring(0, nGramPart.length()-1);
                    }
                }
                staticRegExpPattern = Pattern.compile(nGramPart);
                if(queryModes[1].equals(" case sensitive")) {
                    if(patternNOTMode) {
                        queryPart =  "\"nl.zendatix.annex.search.HSQLDBQuery.match\"(annotation, true, true)";
                    }
                    else {
                        queryPart =  "\"nl.zendatix.annex.search.HSQLDBQuery.match\"(annotation, true, false)";
                        patternNeedsFullStatistics = true;
                    }
                }
                else {
                    if(patternNOTMode) {
                        queryPart =  "\"nl.zendatix.annex.search.HSQLDBQuery.match\"(annotation, false, true)";
                    }
                    else {
                        queryPart =  "\"nl.zendatix.annex.search.HSQLDBQuery.match\"(annotation, false, false)";
                        patternNeedsFullStatistics = true;
                    }
                }
            }
            else if(queryModes[1].equals(" case sensitive")) {
                if(patternNOTMode) {
                    queryPart = "annotation NOT LIKE '%" + escape(nGramPart) + "%' ESCAPE '~'";
                }
                else {
                    queryPart = "annotation LIKE '%" + escape(nGramPart) + "%' ESCAPE '~'";
                    patternNeedsFullStatistics = true;
                }
            }
            else { // case insensitive
                if(patternNOTMode) {
                    queryPart = "LCASE(annotation) NOT LIKE '%" + escape(nGramPart.toLowerCase()) + "%' ESCAPE '~'";
                }
                else {
                    queryPart = "LCASE(annotation) LIKE '%" + escape(nGramPart.toLowerCase()) + "%' ESCAPE '~'";
                    patternNeedsFullStatistics = true;
                }
            }
        }
        else {
            _logger.warn("Mode is neither ANNOTATIONS nor N_GRAMS_WITHIN_ANNOTATIONS nor N_GRAMS_OVER_ANNOTATIONS but: " + queryModes[0] + " (" + queryModes[1] + "/" + queryModes[2] + ")");
            // Same always-false predicate for an unknown unit mode.
            queryPart = "42 = 43";
        }
        return queryPart;
    }
    
    @Override
    protected String convertRegexpPatternsIfNeeded(String queryString) {
        if(queryString.indexOf("nl.zendatix.annex.search.HSQLDBQuery.match") != -1) {
            _logger.debug("next layerq: [regexp = '" + staticRegExpPattern + "']");
        }
        return queryString; 
    }
        
    
    /**
     * HSQLDB calls this for each row through the quoted function name. find() succeeds on a match
     * anywhere in the text unless the regex is anchored. The case-insensitive form lowercases only
     * the annotation. notMode inverts the result, so the row is kept when no match exists.
     */
    public static boolean match(String annotation, boolean caseSensitive, boolean notMode) {
        Matcher matcher;
        if(caseSensitive) {
            matcher = staticRegExpPattern.matcher(annotation);
        }
        else {
            matcher = staticRegExpPattern.matcher(annotation.toLowerCase());
        }
        if(notMode) {
            return !matcher.find();
        }
        else {
            return matcher.find();
        }
    }

    /**
     * Returns hits fromIndex up to but not including toIndex, further limited by nHits and the
     * 100000 stored slots. An invalid first-pattern position yields an empty list.
     */
    public ArrayList<SearchHit> getHits(int fromIndex, int toIndex, int contextSize) {
        ArrayList<SearchHit> hitList = new ArrayList<>();

        if(firstNonEmptyLayerIndex < 0 || firstNonEmptyLayerIndex >= nLayers || firstNonEmptyPatternIndex < 0 || firstNonEmptyPatternIndex >= nPatternsPerLayer) {
            _logger.warn("Empty query? no results." + " FirstNonEmpty: "
                    + firstNonEmptyPatternIndex + "/" + firstNonEmptyLayerIndex + " Matrix: "
                    + nPatternsPerLayer + "*" + nLayers);                   
            return hitList;
        }

        try {
            SearchHit hit;
            ResultSet rs;
            // The executor stores hits file by file, so consecutive hits mostly share a file. The
            // file is loaded into hitCon again only when fileId changes: hits from files 0, 0, 1
            // cause two loads.
            int prevFileId = -1;
            File file = null;
            ArrayList<Long> beginTimes = new ArrayList<>();
            // Per-layer annotation ids for hit i in a complex query, with -1 for a layer and
            // pattern pair that has no hit array.
            int[][] hitAnnIds = new int[nLayers][nPatternsPerLayer];
            int[] savedHitAnnId = searchLayers[firstNonEmptyLayerIndex].getHitAnnIdsForPattern(firstNonEmptyPatternIndex);
            int[] savedHitNumber = searchLayers[firstNonEmptyLayerIndex].getHitNumberForPattern(firstNonEmptyPatternIndex);
            int[] savedHitFileId = searchLayers[firstNonEmptyLayerIndex].getHitFileIds();
            
            for(int i = fromIndex; i < toIndex && i < statistics.nHits && i < 100000; i++) {
                hit = new SearchHit();                
                int annId = savedHitAnnId[i];
                int fileId = savedHitFileId[i];

                if(fileId != prevFileId) {
                    file = _ingester.getDomain().get(fileId);
                    AnnexTranscription transcription = new AnnexTranscription(file.getName(), AnnexParser.EAF_TYPE, file);
                    _ingester.ingestCounting(transcription, hitCon);
                    prevFileId = fileId;
                }
                // The annId recorded during the search is looked up after the same file has been
                // loaded into hitCon. This relies on ingestion giving a file's annotations the
                // same ids each time.
                rs = hitStatement.executeQuery("SELECT ann_position, annotation, begin_time, end_time, ann_tier_id FROM " + schemaName + ".annotations WHERE ann_id = " + annId);

                rs.next();
                hit.positionInTier = rs.getInt(1);

                if(isSimpleQuery) {
                    hit.annotation = rs.getString(2);
                    hit.beginTime  = getValue(rs, 3);
                    hit.endTime    = getValue(rs, 4);
                }
                else {
                    for(int layer = 0; layer < nLayers; layer++) {
                        for(int pattern = 0; pattern < nPatternsPerLayer; pattern++) {
                            int[] annIds = searchLayers[layer].getHitAnnIdsForPattern(pattern);
                            if(annIds != null) {
                                hitAnnIds[layer][pattern] = annIds[i];
                            }
                            else {
                                hitAnnIds[layer][pattern] = -1;
                            }
                        }
                    }
                    // Complex hits take their text and times from the combined result across all
                    // layers, not from the single annotation row.
                    ComplexHitData hitData = constructComplexHitResultString(null, hitStatement, hitAnnIds, true);
                    hit.annotation = hitData.hitString;
                    hit.beginTime  = hitData.beginTime;
                    hit.endTime    = hitData.endTime;
                }
                
                int ann_tier_id = rs.getInt(5);
                rs = hitStatement.executeQuery("SELECT node_id, tier_name, tier_type, participant, annotator, n_annotations, aligned_annotations FROM " + schemaName + ".tiers WHERE tier_id = " + ann_tier_id);
                
                rs.next();
                hit.transcriptionNodeId = rs.getString(1);
                hit.transcriptionName = file.getAbsolutePath();
                hit.tierName            = rs.getString(2);
                if(isSimpleQuery) {
                    hit.tierType = rs.getString(3);
                }
                else {
                    // Marker tier type that tells consumers the hit came from a complex query.
                    hit.tierType = "xxxCOMPLEX_QUERY_INDICATORxxx";
                }
                hit.participant         = rs.getString(4);
                hit.annotator           = rs.getString(5);
                int nAnnotationsInTier = rs.getInt(6);
                int nAlignedAnnotationsInTier = rs.getInt(7);
                // A tier counts as aligned only when every one of its annotations is aligned.
                hit.aligned = (nAlignedAnnotationsInTier == nAnnotationsInTier);
                
                hit.hitNumberInAnnotation = savedHitNumber[i];
                
                // Position and length inside the annotation are worked out from the first
                // pattern's settings, the same ones the executor used to count hits.
                String pattern = searchLayers[firstNonEmptyLayerIndex].getPattern(firstNonEmptyPatternIndex);
                boolean patternNOTMode = searchLayers[firstNonEmptyLayerIndex].getPatternNOTMode(firstNonEmptyPatternIndex);
                Pattern regExpPattern = searchLayers[firstNonEmptyLayerIndex].getRegExpPattern(firstNonEmptyPatternIndex);
                String[] queryModes = searchLayers[firstNonEmptyLayerIndex].getMode(firstNonEmptyPatternIndex);

                hit.hitPositionInAnnotation = getHitPosition(hit.annotation, hit.hitNumberInAnnotation, queryModes, pattern, regExpPattern, patternNOTMode);
                hit.hitLength = getHitLength(hit.annotation, hit.hitNumberInAnnotation, queryModes, pattern, regExpPattern, patternNOTMode);
                
                if(queryModes[0].equals(" N-gram over annotations")) {
                    // Widens the left context by the n-gram's left size. Hit at position 10, left
                    // size 1, contextSize 2: positions 9, 8 and 7 come back nearest first.
                    // Position 9 is prepended to the hit, and 8 and 7 remain as context.
                    int leftContextSize = contextSize + nGramSizeLeftFromHit;

                    rs = hitStatement.executeQuery("SELECT annotation, ann_position, begin_time FROM " + schemaName + ".annotations " +
                                                   "WHERE ann_tier_id = " + ann_tier_id + " AND ann_position < " + hit.positionInTier + " AND ann_position >= " + ((hit.positionInTier-leftContextSize)) + " ORDER BY ann_position DESC");
                    
                    beginTimes.clear();
                    while(rs.next()) {
                        hit.leftContext.add(rs.getString(1));
                        beginTimes.add(getValue(rs, 3));
                    }

                    for(int j = 0; j < nGramSizeLeftFromHit; j++) {
                        if(hit.leftContext.size() > 0) {
                            String part = hit.leftContext.get(0);
                            hit.annotation = part + " " + hit.annotation;
                            // Each prepended annotation moves the hit's begin time back to that
                            // annotation's begin time.
                            hit.beginTime = beginTimes.get(0);
                            hit.leftContext.remove(0);
                            beginTimes.remove(0);                                
                        }
                    }

                    // Same idea on the right. Right size 1, contextSize 2: positions 11, 12 and 13
                    // come back. Position 11 is appended and sets the end time, and 12 and 13
                    // become context.
                    int rightContextSize = contextSize + nGramSizeRightFromHit;

                    rs = hitStatement.executeQuery("SELECT annotation, ann_position, end_time FROM " + schemaName + ".annotations " +
                                                   "WHERE ann_tier_id = " + ann_tier_id + " AND ann_position > " + hit.positionInTier + " AND ann_position <= " + (hit.positionInTier+rightContextSize) + " ORDER BY ann_position");
                    
                    int n = 0;
                    while(rs.next()) {
                        if(n < nGramSizeRightFromHit) {
                            hit.annotation = hit.annotation + " " + rs.getString(1);
                            hit.endTime = getValue(rs, 3);
                        }
                        else {
                            hit.rightContext.add(rs.getString(1));                            
                        }
                        n++;
                    }
                    
                    // the whole joined n-gram is the hit
                    hit.hitPositionInAnnotation = 0;
                    hit.hitLength = hit.annotation.length();
                    // Example: position 10 with nGramSizeLeftFromHit 1 becomes 10 - 1 + 1 = 10.
                    hit.positionInTier -= nGramSizeLeftFromHit;
                    hit.positionInTier++; // positionInTier is 1-based !
                }
                else {
                    // Other modes take contextSize annotations on each side of the hit. The left
                    // side is ordered nearest first.
                    rs = hitStatement.executeQuery("SELECT annotation, ann_position FROM " + schemaName + ".annotations " +
                                                   "WHERE ann_tier_id = " + ann_tier_id + " AND ann_position < " + hit.positionInTier + " AND ann_position >= " + ((hit.positionInTier-contextSize)) + " ORDER BY ann_position DESC");
                    
                    while(rs.next()) {
                        hit.leftContext.add(rs.getString(1));
                    }
                    
                    rs = hitStatement.executeQuery("SELECT annotation, ann_position FROM " + schemaName + ".annotations " +
                                                   "WHERE ann_tier_id = " + ann_tier_id + " AND ann_position > " + hit.positionInTier + " AND ann_position <= " + (hit.positionInTier+contextSize) + " ORDER BY ann_position");

                    while(rs.next()) {
                        hit.rightContext.add(rs.getString(1));
                    }

                    hit.positionInTier++; // positionInTier is 1-based !
                }
                hitList.add(hit);
            }
        }
        catch(SQLException e) {
            _logger.error("SQLException in getHits: " + e, e);
        }
        
        return hitList;
    }

    /**
     * Returns the file's absolute path, tier name, begin time and end time for one annotation. All
     * four are added only after both queries succeed, so an SQLException yields an empty list.
     */
    public ArrayList<Object> getViewerParametersFor(int annId, int fileId) {
        ArrayList<Object> parameters = new ArrayList<>();

        ResultSet rs = null;
        try {
            File file = _ingester.getDomain().get(fileId);
            AnnexTranscription transcription = new AnnexTranscription(file.getName(), AnnexParser.EAF_TYPE, file);
            // Loads the file into hitCon so that annId can be looked up there.
            _ingester.ingestCounting(transcription, hitCon);
            rs = hitStatement.executeQuery("SELECT begin_time, end_time, ann_tier_id FROM " + schemaName + ".annotations WHERE ann_id = " + annId);
            
            rs.next();
            long beginTime = getValue(rs, 1);
            long endTime   = getValue(rs, 2);
            int ann_tier_id = rs.getInt(3);
            
            rs.close(); rs = null;
            
            rs = hitStatement.executeQuery("SELECT tier_name FROM " + schemaName + ".tiers WHERE tier_id = " + ann_tier_id);

            rs.next();
            String tierName = rs.getString(1);

            rs.close(); rs = null;
              
            parameters.add(file.getAbsolutePath());        
            parameters.add(tierName);
            parameters.add(Long.valueOf(beginTime));
            parameters.add(Long.valueOf(endTime));
        }
        catch(SQLException e) {
            _logger.error("SQLException in getViewerParametersFor: " + e, e);
        }
        finally {
            // Closes a result set left open when a query failed part way through.
            if(rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {}
            }
        }
        return parameters;
    }

    /**
     * Escapes text for a LIKE pattern that uses ~ as its ESCAPE character, as the queries above
     * declare. Tildes are doubled first so that the escapes added later are not doubled again. For
     * example, 50%_a'b becomes 50~%~_a''b.
     */
    private String escape(String string) {
        String s = string.replaceAll("~", "~~");
        s = s.replaceAll("%", "~%");
        s = s.replaceAll("'", "''");
        s = s.replaceAll("\"", "~\"");
        return s.replaceAll("_", "~_");
    }
    
    /////////// PUBLIC INGESTER METHODS ///////////

    public SearchHSQLDB getIngester() {
        return _ingester;
    }
    
    /**
     * Statistics and frequencies are reset because stored hits refer to files by their index in
     * the old domain.
     */
    public void setDomain(ArrayList<File> eafFiles) {
        statistics.reset();
        clearFrequencyStatistics();
        
        _ingester.setDomain(eafFiles);
    }
    
    /**
     * Takes over the domain of another query's ingester.
     */
    public void setDomain(HSQLDBQuery query) {
        statistics.reset();
        clearFrequencyStatistics();
        
        _ingester.setDomain(query.getIngester());
    }    
    
    public float getDomainInitializationProgress() { // range 0-1
        return _ingester.getDomainInitializationProgress();        
    }
    
    /**
     * These getters pass straight through to the ingester, so they reflect whatever domain was
     * last set.
     */
    public ArrayList<File> getDomain() {
        return _ingester.getDomain();
    }
    
    public ArrayList<File> getProblemFiles() {
        return _ingester.getProblemFiles();
    }

    public ArrayList<String> getTierNames() {
        return _ingester.getTierNames();
    }
    
    public ArrayList<String> getTierTypes() {
        return _ingester.getTierTypes();
    }
    
    public ArrayList<String> getParticipants() {
        return _ingester.getParticipants();
    }
    
    public ArrayList<String> getAnnotators() {
        return _ingester.getAnnotators();
    }

}
