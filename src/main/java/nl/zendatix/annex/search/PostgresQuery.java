package nl.zendatix.annex.search;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

import nl.zendatix.annex.data.AnnexParser;
import nl.zendatix.annex.util.AnnexUtil;
import nl.zendatix.annex.util.UTF8Validator;

import org.apache.log4j.Logger;

/**
 * Postgres-specific functions of the searching process, to which a query can be sent
 * to be searched for in the corpus.
 * 
 */
public class PostgresQuery extends SearchQuery {
    
    private static Logger logger = Logger.getLogger("ANNEX.PostgresQuery"); // NOI18N

    private String url, usr, pwd;
    private ArrayList<Integer> _domainTiers;
    private HashMap<Integer,String> _domainTiersNodeId; 

    // Register the Postgres driver, once, when this class is initialized:
    static {
        try {
            Class.forName ( "org.postgresql.Driver" ); // NOI18N
        }
        catch ( ClassNotFoundException e ) {
            System.out.println ( "You need the PostgreSQL JDBC JAR in ClassPath" ); // NOI18N
            System.exit ( 1 );
        }
    }


    /**
     * constructor, creates all the information containers
     */
    public PostgresQuery ( String url, String usr, String pwd ) {
        
        super(null);
        this.url = url;
        this.usr = usr;
        this.pwd = pwd;
        this._domainTiers = new ArrayList<Integer>();
        this._domainTiersNodeId = new HashMap<Integer, String>(); 
    } // ctor

    
    /**
     * Start searching the corpus for the search layer(s) with their search pattern(s)
     * 
     * @param domain        over which to search: which tiers should be searched
     * @param encodedQuery  the query to search for
     */
    public synchronized void doQuery ( TierCollection domain, List<Integer> fileTypes, String encodedQuery ) {
        // A running query is stopped and waited for before the shared statistics and layers are
        // reset; otherwise the old thread would keep writing into them.
        cancelQuery();
        this.statistics.reset();
        clearFrequencyStatistics();

        HashSet<String> domainNodeIds = new HashSet<String>();
        // A null type list means every file type the parser knows.
        if ( fileTypes != null ) {
            for ( int i = 0; i < fileTypes.size(); i++ ) {
                    domainNodeIds.addAll ( domain.getNodesForType ( fileTypes.get(i) ) );
            } // for
        } // if
        else {
            for ( int i = 0; i < AnnexParser.getFileTypeCount(); i++ ) {
                    domainNodeIds.addAll ( domain.getNodesForType(i) );
            } // for
        } // else

        String tierConstraintPart = domain.getRawSQLFilter(fileTypes);
        // A null or blank query reuses the search layers from the previous call.
        if ( encodedQuery != null && encodedQuery.trim().length() > 0 ) {
            // if not, keep existing searchLayers
            createLayers(encodedQuery);
        }
        
        // Launch queries in separate thread:
        this.keepExecuting = true;
        this.isExecuting = true;
        // The executor opens its connection and fills the tier domain in its constructor, so that
        // part runs on the calling thread while the lock is held; only the row loop runs in the
        // new thread.
        new Thread ( new QueryExecutor(domainNodeIds, tierConstraintPart) ).start();
    } // doQuery

    
    public void cancelQuery() {

        // Waits in 100 ms steps until the executor thread clears isExecuting; an interrupt stops
        // the wait early and the flag is still cleared below.
        if ( isExecuting ) {
            this.keepExecuting = false;
            try {
                while ( isExecuting ) {
                    Thread.sleep(100);
                }
            } // try
            catch (InterruptedException ie) {}
        } // if
        isExecuting = false;
    } // cancelQuery
    
    
    
    /**
     * Runnable that pipes queries to PostgreSQL and processes the results.
     */
    private class QueryExecutor implements Runnable {
        // Number of allowed simultaneous tiers in query {@link #_getHitsInTier}
        private static final int TIER_BLOCK_SIZE = 42;

        private Connection con;
        
        // Helper for regexp pattern creation:
        private String pattern; // as typed in
        private boolean _patternNOTMode;
        private Pattern _regExpPattern;
        private String[] queryModes;

        private java.sql.Statement statement;
        private PreparedStatement _getHitsInTier;
        
        private String _queryTierConstraint = "TRUE";


        /**
         * Constructor 
         */
        public QueryExecutor ( HashSet<String> domainNodeIds, String tierConstraintSQL ) {

            try {
                // If the connection or prepare fails, _getHitsInTier stays null; run then fails
                // inside its try, and in its finally the connection, already closed here, is
                // closed again.
                this.con = DriverManager.getConnection ( url, usr, pwd );
                
                this.statement = con.createStatement();
    
                // pattern and modes of the first non-empty pattern drive the query:
                if ( firstNonEmptyPatternIndex >= 0 ) {
                    this.pattern = searchLayers[ firstNonEmptyLayerIndex ].getPattern( firstNonEmptyPatternIndex );
                    this._patternNOTMode = searchLayers[ firstNonEmptyLayerIndex ].getPatternNOTMode( firstNonEmptyPatternIndex );
                    this._regExpPattern  = searchLayers[ firstNonEmptyLayerIndex ].getRegExpPattern( firstNonEmptyPatternIndex );
                    this.queryModes      = searchLayers[ firstNonEmptyLayerIndex ].getMode( firstNonEmptyPatternIndex );
                } // if
                else {
                    logger.warn("QueryExecutor: All patterns empty");
                }
                
                if ( firstNonEmptyLayerIndex >= 0 ) {
                    this._queryTierConstraint = constructTierDomain( domainNodeIds, tierConstraintSQL, searchLayers[ firstNonEmptyLayerIndex ] );
                } else {
                    // With no non-empty layer the domain is left empty, so run takes its no-query
                    // branch.
                    _domainTiers.clear();
                    _domainTiersNodeId.clear();
                    logger.warn("QueryExecutor: All layers empty");
                }

                logger.debug("QueryExecutor: constructTierDomain for " + domainNodeIds.size() + " node IDs took " + statistics.getAge() + " msec, got " + _domainTiers.size() + " candidate tiers");

                // querypart for using (several) tier ids
                StringBuilder queryString = new StringBuilder(
                        "SELECT ann_id, annotation, begin_time, end_time, ann_position, ann_tier_id FROM "
                                + schemaName + ".annotations WHERE " );

                //  specify tiers
                queryString.append(" ann_tier_id ");
                queryString.append("IN (");
                // The IN list has a fixed width of TIER_BLOCK_SIZE placeholders, so one prepared
                // statement serves every block of tier ids.
                for (int i = 0 ; i < TIER_BLOCK_SIZE ; i++ ) {
                    queryString.append (" ?");
                    queryString.append ((i != (TIER_BLOCK_SIZE - 1))? "," : " ");
                }
                queryString.append (")");
                queryString.append (" AND (ann_tier_id BETWEEN ? AND ?)");
                queryString.append(" AND ");

                if ( pattern != null ) {
                    // a pattern to search for
                    queryString.append( createQueryPatternPart(pattern, queryModes, _regExpPattern, _patternNOTMode) );
                } // if
                else {
                    logger.warn("QueryExecutor: Pattern empty");
                    // An always-false condition keeps the statement valid while returning no rows.
                    queryString.append(" 42 = 43"); // no results
                }

                // the time constraints
                queryString.append( createGlobalTimeConstraintPart() );

                // This runs over the full statement text, so the word-boundary rewrite happens
                // after all pattern parts have been added.
                String query = convertRegexpPatternsForPostgres(queryString.toString());
                
                // for logging, shorten the list of tier ID place holders
                logger.debug("query: " + query.replaceAll("[?], [?, ]*", "... "));
                
                this._getHitsInTier = con.prepareStatement(query);
            } catch ( SQLException e ) {
                logger.debug("constructor query executor" , e);
                try {
                    if ( this.con != null ) {
                        this.con.close();
                    }
                } catch (SQLException ex) {
                    logger.debug("closing connection", ex);
                }
            }
        } // ctor QueryExecutor


        /**
         * To be executed in a thread to execute the given query
         */
        @Override
        public void run () {
            // results set
            ResultSet rs = null;

            int whichParam;
            // Every hit is stored under this one file id; the results here are keyed by tier and
            // annotation, not by file.
            int fakeFileId = TIER_BLOCK_SIZE;
            String previousNodeId = "none";
            String currentNodeId;
            long beginTime;
            long endTime;
            long duration;
            int minTier;
            int maxTier;
            
            /// what patterns can this query run on? At least one layer and search pattern present?
            if ( pattern != null && firstNonEmptyLayerIndex >= 0 && firstNonEmptyPatternIndex >= 0 && _domainTiers.size() != 0 ) {
                try {
                    // over which tiers must run this query (in the current domain)?
                    // bind the tier IDs block-wise to the prepared statement
                    whichParam = 1;
                    // Start values so the first tier id sets both bounds.
                    minTier = Integer.MAX_VALUE;
                    maxTier = Integer.MIN_VALUE;
                    for ( int i = 0; i < _domainTiers.size(); i++ ) {
                        final int checkTierId = _domainTiers.get(i);
                        _getHitsInTier.setInt(whichParam, checkTierId);

                        minTier = (checkTierId < minTier ? checkTierId : minTier);
                        maxTier = (checkTierId > maxTier ? checkTierId : maxTier);
                        // TODO: sort block by tier_id?
                        if (++whichParam > TIER_BLOCK_SIZE || i >= (_domainTiers.size() - 1)) {
                            // fill remaining tier_ids with some invalid value to get no results
                            while (whichParam <= TIER_BLOCK_SIZE) {
                                // Unused IN slots get Integer.MIN_VALUE, which no tier id in the
                                // domain takes, so a short last block matches nothing extra.
                                // Example: 50 tiers give one full block of 42, then 8 ids plus 34
                                // fillers.
                                _getHitsInTier.setInt(whichParam, Integer.MIN_VALUE);
                                whichParam++;
                            }
                            // Parameters TIER_BLOCK_SIZE+1 and +2 feed the BETWEEN range. minTier
                            // and maxTier are not reset between blocks, so the range widens over
                            // the whole run; it only narrows the scan and never drops a tier from
                            // the IN list.
                            _getHitsInTier.setInt(whichParam++, minTier);
                            _getHitsInTier.setInt(whichParam++, maxTier);
                            // blocks full or done
                            whichParam = 1;

                            rs = _getHitsInTier.executeQuery();
                            boolean logLayerq = true;

                            while ( rs.next() ) {
                                int annId = rs.getInt(1);
                                int tierId = rs.getInt(6);
                                
                                // The prepared query filters only by tier id, so a row whose tier
                                // is missing from the domain map is outside the selected node ids
                                // and is skipped.
                                String nodeId = _domainTiersNodeId.get(tierId);
                                if ( nodeId == null ) {
                                    logger.debug( "Hit in corpus but outside domain skipped: " + annId + " in " + tierId );
                                    continue;
                                }

                                String annotation = rs.getString(2);

                                if ( isSimpleQuery ) {
                                    if ( queryModes[0].equals( " Annotation" ) ) {
                                        // statistics for straightforward hits in a single annotation, including regexp

                                        beginTime = getValue(rs, 3);
                                        endTime = getValue(rs, 4);
                                        duration = endTime - beginTime;

                                        if ( !isDurationInRange(duration) ) {
                                            // reject this result
                                            continue;
                                        }

                                        updateFrequencyStatistics( annotation, annId, fakeFileId, firstNonEmptyLayerIndex, firstNonEmptyPatternIndex );

                                        statistics.nAnnotationsWithHit++; // every result here is also an annotation with a hit

                                        // Without full statistics an exact-match row counts as one
                                        // hit, which avoids re-scanning the annotation in Java.
                                        int nHitsInAnnotation = 1;
                                        if ( patternNeedsFullStatistics ) {
                                            nHitsInAnnotation = countHitsInAnnotation( annotation, queryModes, pattern, _regExpPattern, _patternNOTMode );
                                        }
                                        // else skip that computation and just assume 1 hit

                                        // now we know exactly how many hits in this annotation, add to complete list
                                        for ( int j = 0; j < nHitsInAnnotation; j++ ) {
                                            // The hit arrays hold at most 100000 entries; later
                                            // hits are still counted in nHits but not stored.
                                            // getHits uses the same limit.
                                            if ( statistics.nHits < 100000 ) {
                                                searchLayers[firstNonEmptyLayerIndex].getHitAnnIdsForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = annId;
                                                searchLayers[firstNonEmptyLayerIndex].getHitNumberForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = j+1;
                                                searchLayers[firstNonEmptyLayerIndex].getHitFileIds()[statistics.nHits] = fakeFileId;
                                            }
                                            statistics.nHits++;
                                        } // for

                                    } // if ( annotation mode )
                                    else {
                                        // statistics for n-grams, explicit or implicit

                                        // Special case for first/last n-gram in an annotation:
                                        // We need (possibly) more annotations to the left/right of pattern to match the needed last/first word
                                        // Example:  "abc*"  requires n-grams: "abc*def" and "abc*def zz"
                                        // therefore n-gram size = 1+2 => check 2 words left
                                        // since longest non-wildcard part starts at character index 3, it starts as word nr 2 ...
                                        // where "word" means: seeing the part of the query from position zero, 
                                        // everything separated by one or more spaces counts as one "word"
                                        if ( queryModes[0].equals( " N-gram over annotations" ) ) {
                                            // For n-grams over annotations the hit may need whole
                                            // annotations to its left and right; these two sizes
                                            // are kept in fields and read again by getHits to
                                            // rebuild the hit.
                                            nGramSizeLeftFromHit = getLongestNonWildcardPartPosition(pattern);
                                            // Example: a 3-word n-gram whose longest literal part
                                            // is word 1 (0-based) gives 1 word on the left and
                                            // 3-1-1 = 1 on the right.
                                            nGramSizeRightFromHit = getNGramLength(pattern) - nGramSizeLeftFromHit - 1;
                                        }

                                        String nGrams[] = constructNGrams( annId, statement, schemaName, pattern, queryModes );
                                        if ( nGrams != null ) {

                                            boolean frequencyStatisticsUpdated = false;
                                            boolean firstNAnnotationsUpdate = true;
                                            for ( int hitNumber = 1, j = 0; j < nGrams.length; j++ ) {
                                                String nGram = nGrams[ j ];

                                                if ( isNGramMatch ( nGram, pattern, queryModes ) ) {

                                                    if ( !frequencyStatisticsUpdated ) {
                                                        // frequency statistics needs only one report of a perfectly matching n-gram,
                                                        // so only do this for the first match found here:

                                                        // replace any "safe split" candidates by real spaces:
                                                        nGram = nGram.replace( "xxxSAFE_SPLITTERxxx", " " );

                                                        updateFrequencyStatistics( nGram, annId, fakeFileId, firstNonEmptyLayerIndex, firstNonEmptyPatternIndex );
                                                        frequencyStatisticsUpdated = true; // from now on, ignore rest of matching annotation
                                                    } // if (frequency not updated yet)

                                                    // Over annotations, every matching n-gram counts as
                                                    // an annotation with a hit; within an annotation the
                                                    // annotation is counted only once.
                                                    if ( queryModes[0].equals( " N-gram over annotations" ) || firstNAnnotationsUpdate ) {
                                                        statistics.nAnnotationsWithHit++;
                                                        firstNAnnotationsUpdate = false;
                                                    }

                                                    // add this annotation hit to current result
                                                    if ( statistics.nHits < 100000 ) {
                                                        searchLayers[firstNonEmptyLayerIndex].getHitAnnIdsForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = annId;
                                                        searchLayers[firstNonEmptyLayerIndex].getHitNumberForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = hitNumber++;
                                                        searchLayers[firstNonEmptyLayerIndex].getHitFileIds()[statistics.nHits] = fakeFileId;
                                                    }
                                                    statistics.nHits++;

                                                } // if (ngram found in this annotation)

                                            } // for (all ngrams)

                                            // done with all ngrams in annotation at hand
                                        } // if (ngrams for this annotation?)

                                    } // else ( n-gram modes )
                                } else {
                                    // a complex hit: pattern on multiple tiers.

                                    // save the last used nodeId, as long as it matches, we work with the same tier structure
                                    currentNodeId = _domainTiersNodeId.get(tierId);
                                    // Tier domains for the other layers depend on the node, so
                                    // they are rebuilt only when the node changes. Rows come in
                                    // tier-id order, not node order, so this can still run more
                                    // than once per node.
                                    if ( !currentNodeId.equals(previousNodeId) && isMultipleLayerQuery) {
                                        previousNodeId = currentNodeId;
                                        setTierDomainForLayers(true, statement, currentNodeId);
                                    } // if

                                    // re-use hitdata mechanism to store hit and update progress
                                    clearHitData(fakeFileId);
                                    // Stores the first layer's hit in the shared hit arrays that
                                    // investigateComplexPattern reads for the other patterns.
                                    globalHitAnnId[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = annId;
                                    globalHitTierId[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = tierId;
                                    globalHitBeginTime[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = getValue(rs, 3);
                                    globalHitEndTime[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = getValue(rs, 4);
                                    globalHitPosition[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = rs.getInt(5);

                                    // run the other patterns:
                                    investigateComplexPattern( firstNonEmptyLayerIndex, firstNonEmptyPatternIndex, this.con, logLayerq);
                                    // Only the first complex investigation in a block logs its
                                    // layer queries.
                                    logLayerq = false;
                                } // else ( !isSimpleQuery )

                                // keepExecuting is cleared by cancelQuery; this check is what
                                // makes a cancel take effect inside a block.
                                if ( !keepExecuting ) {
                                    // premature end, leave result loop
                                    break;
                                } // if

                            } // while (next line in tier data)

                            // close current tier data
                            rs.close();

                            // update progress, not quite accurate: files with more annotation hits have more weight
                            if ( i != _domainTiers.size() -1 ) {
                                // Progress is counted in tiers, not hits, so it runs from 0 up to
                                // just under 1 until the last block.
                                statistics.progress = ((float) i) / (_domainTiers.size());
                            } // if ( next tier continues )
                            else {
                                statistics.progress = 1.0f;
                            } // else (last Tier done)

                            // if all done, leave "block of tier_ids" loop
                            if ( !keepExecuting || i == _domainTiers.size() -1) {
                                break;
                            } // else
                        } // if ( block full or last tier )
                    } // for ( i = 0; i < _domainTiers.size(); i++ )

                    // all done
                    statistics.progress = 1.0f;

                } // try
                catch ( SQLException e ) {
                    logger.warn( "exception during query execution", e );
                    statistics.progress = 1.0f; // just stop

                }
                finally {
                    // cancelQuery busy-waits on this flag, so every path out of run must clear it,
                    // an unchecked exception too.
                    isExecuting = false;
                    // Close db resources:
                    if ( rs != null ) {
                        try {
                            rs.close();
                        }
                        catch ( SQLException e ) {}
                    } // if
                    try {
                        this.con.close();
                        // The connection is closed before the prepared statement; a failure
                        // closing the connection skips closing the statement.
                        this._getHitsInTier.close();
                    } catch (SQLException e) {
                        logger.debug("exception during finally part of query execution", e);
                    }
                    
                } // finally

                logger.debug("Query finished: " + searchLayers[ firstNonEmptyLayerIndex ].getPattern( firstNonEmptyPatternIndex ) + "... took: " + statistics.getAge() + " msec, progress: " + statistics.progress );
            } // if ( pattern != null && firstNonEmptyLayerIndex >= 0 && firstNonEmptyPatternIndex >= 0 )
            else {
                if (_domainTiers.size() > 0) {
                    // not too bad: trusted with empty pattern (if #tiers == 0)
                    logger.warn( "Bad or empty query: " + ((pattern == null)? "null" : "") + " at " + firstNonEmptyPatternIndex + "/" + firstNonEmptyLayerIndex );
                }
                statistics.progress = 1.0f;
                // Also cleared here so a waiting cancelQuery returns when nothing was run.
                isExecuting = false;

            } // else

        } // run

    } // class QueryExecutor


    @Override
    protected String createQueryPatternPart( final String pattern, final String queryModes[], final Pattern regexpPattern, final boolean patternNOTMode ) {

        String queryPart="";

        // default: full query, no hack for safe statistics
        this.patternNeedsFullStatistics = false;

        //  mode is either annotations or n-grams in/over annotations
        if ( queryModes[0].equals( " Annotation" ) ) {
            if ( queryModes[1].equals( " case sensitive" ) ) {
                if ( queryModes[2].equals( " exact match" ) ) {
                    if (patternNOTMode) {
                        // Exact matches compare with a quoted literal, so the pattern's characters
                        // are taken as they are.
                        queryPart = "annotation != " + quoteLiteral(pattern); // NOI18N
                    }
                    else {
                        queryPart = "annotation = " + quoteLiteral(pattern); // NOI18N
                    } // else
                } // if ( EXACT_MATCH )
                else if ( queryModes[2].equals( " substring match" ) ) {
                    if ( patternNOTMode ) {
                        // Tilde is the LIKE escape character; escape() puts it before %, _ and
                        // quote so they are matched as plain characters.
                        queryPart = "annotation NOT LIKE E'%" + escape(pattern) + "%' ESCAPE '~'"; // NOI18N
                    }
                    else {
                        queryPart = "annotation LIKE E'%" + escape(pattern) + "%' ESCAPE '~'"; // NOI18N
                        this.patternNeedsFullStatistics = true;
                    } // else
                } // if ( SUBSTRING_MATCH )
                else if ( queryModes[2].equals( " regular expression" ) ) {
                    if ( patternNOTMode ) {
                        // The regex is sent to Postgres as it is; only quotes and backslashes are
                        // changed so the E'' literal stays intact.
                        queryPart = "annotation !~ E'" + this.escapeRegExp(pattern) + "'"; // NOI18N, E'' string: backslashes are escapes
                    }
                    else {
                        queryPart = "annotation ~ E'" + this.escapeRegExp(pattern) + "'"; // NOI18N
                        this.patternNeedsFullStatistics = true;                    
                    } // else
                } // else if ( REGEXP )
                else {
                    logger.warn("Mode is neither EXACT nor SUBSTRING nor REGEXP for ANNOTATIONS/CASE but: " + queryModes[1]);
                    queryPart = "42 = 43"; // no results
                } // else
            } // if ( CASE_SENSITIVE )
            else { // not CASE_SENSITIVE
                if ( queryModes[2].equals( " exact match" ) ) {
                    if (patternNOTMode) {
                        // Both sides are lowercased, so the comparison ignores case.
                        queryPart = "LOWER(annotation) != " + quoteLiteral(pattern.toLowerCase()); // NOI18N
                    }
                    else {
                        queryPart = "LOWER(annotation) = " + quoteLiteral(pattern.toLowerCase()); // NOI18N
                    } // else
                } // if ( EXACT_MATCH )
                else if ( queryModes[2].equals( " substring match" ) ) {
                    if ( patternNOTMode ) {
                        queryPart = "annotation NOT ILIKE E'%" + escape(pattern) + "%' ESCAPE '~'"; // NOI18N
                    }
                    else {
                        queryPart = "annotation ILIKE E'%" + escape(pattern) + "%' ESCAPE '~'"; // NOI18N
                        this.patternNeedsFullStatistics = true;
                    } // else
                } // if ( SUBSTRING_MATCH )
                else if ( queryModes[2].equals( " regular expression" ) ) {
                    if (patternNOTMode) {
                        queryPart = "annotation !~* E'" + this.escapeRegExp(pattern) + "'"; // NOI18N, E'' string: backslashes are escapes
                    }
                    else {
                        queryPart = "annotation ~* E'" + this.escapeRegExp(pattern) + "'"; // NOI18N
                        this.patternNeedsFullStatistics = true;
                    } // else
                } // if ( REGEXP )
                else {
                    logger.warn("Mode is neither EXACT nor SUBSTRING nor REGEXP for ANNOTATIONS/NOCASE but: " + queryModes[1]);
                    queryPart = "42 = 43"; // no results
                } // else
            } // else
        } // if (queryMode for annotations)
        else if ( queryModes[0].equals( " N-gram over annotations" ) || queryModes[0].equals( " N-gram within annotation" ) ) {
            // N-Gram modes

            // Both x-over and within mode search (more or less) for longest non-wildcard part
            String nGramPart = getLongestNonWildcardPart( pattern );

            // nGramPart now points at the stuff to search for, anywhere in an annotation
            if ( queryModes[2].equals( " regular expression" ) ) {
                // that is not a very exact search string, this is a wildcard only to get all possible matches
                // later on, non-matching annotations will be excluded from final results
                // (as implied here, this search string is always a real "regular expression")

                // if in N-grams within ann mode: remove ^ and $
                if ( queryModes[0].equals( " N-gram within annotation" ) ) {
                    // Anchors in the whole-annotation sense do not apply to a part taken from the
                    // middle of an n-gram.
                    if ( nGramPart.startsWith( "^" ) ) {
                        nGramPart = nGramPart.substring( 1 );
                    } // if
                    if ( nGramPart.endsWith( "$" ) ) {
                        nGramPart = nGramPart.substring( 0, nGramPart.length()- 1 );
                    } // if
                } // if (within ann mode: remove ^ and $)
                
                if ( queryModes[1].equals( " case sensitive" ) ) {
                    // the final regexp is case sensitive, so re-search must be too, e.g. regexp: /[A-Z]one/
                    // re-search for e.g.: /zone/ would fail (not statistically incorrect though)
                    if (patternNOTMode) {
                        queryPart = "annotation !~ E'" + this.escapeRegExp(nGramPart) + "'"; // NOI18N
                    }
                    else {
                        queryPart = "annotation ~ E'" + this.escapeRegExp(nGramPart) + "'"; // NOI18N
                        this.patternNeedsFullStatistics = true;
                    } // else
                } // if ( CASE_SENSITIVE )
                else {
                    if (patternNOTMode) {
                        queryPart = "annotation !~* E'" + this.escapeRegExp(nGramPart) + "'"; // NOI18N
                    }
                    else {
                        queryPart = "annotation ~* E'" + this.escapeRegExp(nGramPart) + "'"; // NOI18N
                        this.patternNeedsFullStatistics = true;
                    } // else
                } // else
            } // if (regexp mode)
            else { // not REGEXP
                if ( queryModes[1].equals( " case sensitive" ) ) {
                    // the final re-search "substring" is case sensitive: use LIKE
                    if (patternNOTMode) {
                        queryPart = "annotation NOT LIKE E'%" + escape(nGramPart) + "%' ESCAPE '~'"; // NOI18N
                    }
                    else {
                        queryPart = "annotation LIKE E'%" + escape(nGramPart) + "%' ESCAPE '~'"; // NOI18N
                        this.patternNeedsFullStatistics = true;
                    } // else
                } // if ( CASE_SENSITIVE )
                else {
                    // re-search "substring" is not case sensitive: use ILIKE
                    if (patternNOTMode) {
                        queryPart = "annotation NOT ILIKE E'%" + escape(nGramPart) + "%' ESCAPE '~'"; // NOI18N
                    }
                    else {
                        queryPart = "annotation ILIKE E'%" + escape(nGramPart) + "%' ESCAPE '~'"; // NOI18N
                        this.patternNeedsFullStatistics = true;
                    } // else
                } // else
            } // else (not regexp)

        } // else if (one of the n-gram modes)
        
        else {
            logger.warn("Mode is neither ANNOTATIONS nor N_GRAMS_WITHIN_ANNOTATIONS nor N_GRAMS_OVER_ANNOTATIONS but: " + queryModes[0] + " (" + queryModes[1] + "/" + queryModes[2] + ")");
            queryPart = "42 = 43"; // no results
        } // else if (none of the known modes)

        return queryPart;
    } // createQueryPatternPart


    /**
     * Build a constraint on the n-gram fingerprints of the tiers, so that only
     * tiers that may contain the keywords of the layer's positive patterns are searched.
     * 
     * @param searchLayer   layer whose patterns give the keywords
     * @return SQL constraint, "TRUE" if there are no keywords
     */
    private String constructCandidateConstraint ( final SearchLayer searchLayer ) {
        
        // Only positive patterns can give keywords that must be present; a NOT pattern cannot
        // narrow the candidate tiers.
        final ArrayList<String> keywords = new ArrayList<String>();

        // TODO: tier constraints?
        
        // collect keywords from non-empty positive patterns
        for (int i = 0; i < searchLayer.getNumberOfPatterns() ; i++) {
            if (!searchLayer.getPatternNOTMode(i)) {
                String[] modes = searchLayer.getMode(i);
                if (modes != null) {
                    // A compiled regexp is taken to mean regex mode; its literal runs become the
                    // keywords.
                    if (searchLayer.getRegExpPattern(i) != null) {
                        // regexp: dissect into words
                        keywords.addAll(dissectRegexp(searchLayer.getPattern(i)));
                    } else 
                        if (" Annotation".equals(modes[0])) {
                        // exact phrase: add phrase
                        keywords.add(searchLayer.getPattern(i));
                    } else {
                            // split on spaces...
                        String parts[] = searchLayer.getPattern(i).split(" +");
                        for (int j = 0; j < parts.length; j++) {
                            // .. ignoring single position markers and NOT patterns
                            if (!"#".equals(parts[j]) && !SearchLayer.isNOTPattern(parts[j])) {
                                keywords.add(parts[j]);
                            }
                        }
                    }
                }
            }
        }

        // create pattern bits: accumulate various lengths
        int unigram_bits = 0;
        // Fingerprints of the empty string are used as the empty start value, and each keyword's
        // bits are ORed into it.
        int bigram_bits[] = UTF8Validator.fingerprintBigrams("");
        int trigram_bits[] = UTF8Validator.fingerprintTrigrams("");
        int fourgram_bits[] = UTF8Validator.fingerprint4grams("");
        int minLength = 0;
        for (int i = 0; i < keywords.size(); i++) {
            int keywordLength = keywords.get(i).length();
            // This keeps the largest length, not the smallest. The bit filters are chosen by the
            // longest keyword, while the shorter keywords still add their bits.
            minLength = (minLength > keywordLength) ? minLength : keywordLength;
            
            // unigrams: just accumulate all
            unigram_bits |= UTF8Validator.fingerprintChars(keywords.get(i));
            // bigrams: all individual bits, convert binary string to (lexically comparable) hex string
            int bigram_bits_keyword[] = UTF8Validator.fingerprintBigrams(keywords.get(i));
            for (int j = 0; j < bigram_bits.length; j++) {
                bigram_bits[j] |= bigram_bits_keyword[j];
            }
            // trigrams: all individual bits, convert binary string to (lexically comparable) hex string
            int trigram_bits_keyword[] = UTF8Validator.fingerprintTrigrams(keywords.get(i));
            for (int j = 0; j < trigram_bits.length; j++) {
                trigram_bits[j] |= trigram_bits_keyword[j];
            }
            // fourgrams: all individual bits, convert binary string to (lexically comparable) hex string
            int fourgram_bits_keyword[] = UTF8Validator.fingerprint4grams(keywords.get(i));
            for (int j = 0; j < fourgram_bits.length; j++) {
                fourgram_bits[j] |= fourgram_bits_keyword[j];
            }
        }
        String bigram_string = UTF8Validator.hexifyBits(bigram_bits);
        String trigram_string = UTF8Validator.hexifyBits(trigram_bits);
        

        // create WHERE constraint: AND an optional constraint for every fingerprint:
        // - match any of the non-existing characters, bigrams, or trigrams
        //   -> no need to check annotation, can be rejected right now         
        // - require non-null fingerprint fields
        //   -> also no need to check annotation, no fingerprint no match
        if (minLength >= 4) {
            String fourgram_string = UTF8Validator.hexifyBits(fourgram_bits);
            // ~bits & mask = 0 holds only when every n-gram bit of the keywords is set in the
            // tier's fingerprint; a tier missing any of them cannot match and is dropped without
            // reading its annotations. Each hex digit is 4 bits, which gives the bit(n) length.
            return "~fourgram_bits & X'" + fourgram_string + "' = 0::bit(" + (fourgram_string.length() * 4) + ") AND " +
                   "~trigram_bits & X'" + trigram_string + "' = 0::bit(" + (trigram_string.length() * 4) + ") AND " +
                   "~bigram_bits & X'" + bigram_string + "' = 0::bit(" + (bigram_string.length() * 4) + ") AND " +
                   "fourgram_bits IS NOT NULL AND trigram_bits IS NOT NULL AND bigram_bits IS NOT NULL AND unigram_bits IS NOT NULL";
        } else if (minLength >= 3) {
            return "~trigram_bits & X'" + trigram_string + "' = 0::bit(" + (trigram_string.length() * 4) + ") AND " +
                   "~bigram_bits & X'" + bigram_string + "' = 0::bit(" + (bigram_string.length() * 4) + ") AND " +
                   "trigram_bits IS NOT NULL AND bigram_bits IS NOT NULL AND unigram_bits IS NOT NULL";
        } else if (minLength >= 2) {
            return "~bigram_bits & X'" + bigram_string + "' = 0::bit(" + (bigram_string.length() * 4) + ") AND " +
                   "bigram_bits IS NOT NULL AND unigram_bits IS NOT NULL";
        } else if (minLength >= 1) {
            // Unigrams are a plain integer mask, so it is written as a number, not as a bit
            // string.
            return "~unigram_bits & " + unigram_bits + " = 0 AND unigram_bits IS NOT NULL";
        } else {
            // worst case: no constraint
            return "TRUE";
        }
    }

    
    static protected Collection<String> dissectRegexp(String regexp) {
        
        HashSet<String> retval = new HashSet<String>();
        
        // quick and dirty solution: remove every character or range that is not
        // required literally for a match.
        // For instance: ?, *, [..], (..), {0,n}, x{0,n} are removed
        
        if (regexp.startsWith("***=")) {
            retval.add(regexp.substring(4));
            return retval;
        } // if
        if (regexp.startsWith("***:")) {
            regexp = regexp.substring(4);
        } // if
        
        // Each removal puts a space in place of what it drops, so the literal text on either side
        // becomes separate keywords and is not joined into a string the annotation need not
        // contain.
        String simpler = regexp.replaceAll("\\\\\\\\", " "); // literal backslashes
        simpler = simpler.replaceAll("[.^$]", " "); // metacharacters
        simpler = simpler.replaceAll("\\\\[0-9]{1,3}", " ").replaceAll("\\\\x[0-9a-fA-F]{2}", " ").replaceAll("\\\\u[0-9a-fA-F]{4}", " ").replaceAll("\\\\c.", " ").replaceAll("\\\\[tnrfaevbBmMdDsSwWyYZ0A1-9]", " ").replaceAll("\\\\[^a-zA-Z0-9]", " "); // special backslashes
        simpler = simpler.replaceAll("\\{([^0-9])", " $1"); // { is only literal if not followed by number
        simpler = simpler.replaceAll("\\[[^\\]]*\\]+", " "); // [ .. ] group
        // Greedy: from the first ( to the last ) everything is removed, which also covers nested
        // groups.
        simpler = simpler.replaceAll("\\(.*\\)", " "); // ( .. ) group (no nesting)
        // Parts under a quantifier that allows zero are removed with the character before them,
        // since they need not appear; quantifiers of one or more keep the character.
        simpler = simpler.replaceAll(".\\{0[^\\}]*\\}[?]?", " ").replaceAll("\\{[^\\}]*\\}[?]?", "").replaceAll("[+][?+]?", "").replaceAll(".[?*][?+]?", " "); // quantifiers (possibly zero)
        // Any remaining | means an alternation, so no keyword is required and no filter is
        // returned.
        if (simpler.indexOf('|') != -1) {
            // alternation: no keyword can be required
            return retval;
        }
        
        // break into words: everything else is an acceptable pattern
        String tokens[] = simpler.split("\\s+");
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].length() > 0) {
                retval.add(tokens[i]);
            }
        }
        
        return retval;
    }

    private String constructTierDomain ( HashSet<String> domainNodeIds, String tierConstraintSQL, SearchLayer searchLayer ) {
        ArrayList<String> tierConstraints = searchLayer.getTierConstraints();
        
        String candidateConstraint = constructCandidateConstraint( searchLayer );
        // An empty layer gets FALSE, so no tier and no row is selected.
        if ( searchLayer.isEmpty() ) {
            candidateConstraint = "FALSE";
        }
        
        this._domainTiers.clear();
        this._domainTiersNodeId.clear();

        // The " All Tiers " entry overrides every other constraint in the list.
        if ( tierConstraints != null && !tierConstraints.contains( " All Tiers " ) ) {
            // first, collect all "normal" constraints
            StringBuilder tierConstraintPart = new StringBuilder("");
            for ( int i = 0; i < tierConstraints.size(); i++ ) {
                String constraint = tierConstraints.get( i );
                if ( constraint.startsWith( " Tier Name: " ) ) {
                    // Each constraint is ORed, so a tier needs to meet only one of them.
                    tierConstraintPart.append( (tierConstraintPart.length() > 0 ? " OR " : "") + " tier_name = " );
                    tierConstraintPart.append( quoteLiteral( constraint.substring( " Tier Name: ".length() ) ) );
                } // if tier name
                else if ( constraint.startsWith( " Tier Type: " ) ) {
                    tierConstraintPart.append( (tierConstraintPart.length() > 0 ? " OR " : "") + " tier_type = " );
                    tierConstraintPart.append( quoteLiteral( constraint.substring( " Tier Type: ".length() ) ) );
                } // else if tier type
                else if ( constraint.startsWith( " Participant: " ) ) {
                    tierConstraintPart.append( (tierConstraintPart.length() > 0 ? " OR " : "") + " participant = " );
                    tierConstraintPart.append( quoteLiteral( constraint.substring( " Participant: ".length() ) ) );
                } // else if participant
                else if ( constraint.startsWith( " Annotator: " ) ) {
                    tierConstraintPart.append( (tierConstraintPart.length() > 0 ? " OR " : "") + " annotator = " );
                    tierConstraintPart.append( quoteLiteral( constraint.substring( " Annotator: ".length() ) ) );
                } // else if annotator
                // from here on: tier relations
                else if ( constraint.equals( " Must be in same file" ) ) {
                    // same file never applies to checking a domains tiers, skip
                } // else if same file
                else if ( constraint.equals( " Must be parent and child" ) ) {
                    // no use in checking parent-child relation if the parent tier is alone
                    logger.warn( "constructTierDomain: Constraint makes no sense for 1st layer, ignored: '" + constraint + "'");
                } // else if parent-child
                else if ( constraint.equals( " Must have same parent" ) ) {
                    // no use in checking the parent if the tier is alone
                    logger.warn( "constructTierDomain: Constraint makes no sense for 1st layer, ignored: '" + constraint + "'");
                } // else if "same parent"
                
            } // for ( constraints of layer.0 )
            
            // we have constructed between zero and n times the "OR" sequence "constraint part"
            if ( tierConstraintPart.length() > 0 ) {
                // at least one "real" constraint specified, we have a where-constraint part for a query
                tierConstraintSQL =  tierConstraintSQL +  " AND ( " +  tierConstraintPart.toString() + " )";
            }  // if (some "real" constraints)
        } // if (Constraints != null) and contains something real
        // first layer, constraint "ALL tiers": no additional constraints needed!
        

        // now add to the given statement the constraints for first layer
        // and query the tier IDs matching the domain

        Connection con = null;
        Statement st = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try  {
            con = DriverManager.getConnection ( url, usr, pwd );
            st = con.createStatement();

            // The annotation count uses only the tier constraints, not the candidate filter, so it
            // counts every annotation the query could cover.
            rs = st.executeQuery("SELECT sum(n_annotations) FROM search.tiers WHERE " +  tierConstraintSQL);
            statistics.nAnnotationsSearched = 0;
            while ( rs.next() ) {
                statistics.nAnnotationsSearched = rs.getInt(1);
            }

            rs.close();
            rs = null;
            st.close();
            st = null;
            
            // Ordered by node_id so hits from one node come in sequence; the executor's node check
            // relies on that. The node-id filter is done in Java, not in SQL.
            final String tierQuery = "SELECT node_id, tier_id, n_annotations FROM search.tiers WHERE " + candidateConstraint + " AND " +  tierConstraintSQL + " ORDER BY node_id";
            logger.debug("constructTierDomain: " + tierQuery);

            ps = con.prepareStatement(tierQuery);
            // With a fetch size set, the driver can fetch rows in batches of 500 when autocommit
            // is off.
            ps.setFetchSize(500);

            String nodeId;
            int tierId;

            rs = ps.executeQuery();
            while ( rs.next() ) {
                // check if current tier belongs to file types relevant for this query
                nodeId = rs.getString(1);
                if ( domainNodeIds.contains( nodeId ) ) {
                    tierId = rs.getInt(2);
                    // add tier to the IDs to search
                    this._domainTiers.add( tierId );
                    // and to map of tier-nodeid
                    this._domainTiersNodeId.put(tierId, nodeId);
                }  // if (file id of current tier is in filetypes selected)
            } // while ( next line in complete tiers list )

            logger.debug("#tiers in domain: " + _domainTiers.size() + ", annot in corpus for our file/tier types: " + statistics.nAnnotationsSearched);

            // all done: close result set and statement
            rs.close();
            rs = null;
            ps.close();
            ps = null;

        } /// try
        catch ( SQLException e ) {
            logger.warn("setDomain: SQLException: " + e, e );
        }
        finally {
            // Close db resources:
            if ( rs != null ) {
                try {
                    rs.close();
                }
                catch ( SQLException e ) {
                    logger.error("constructTierDomain: ResultSet close failed: " + e);
                }
            } // if
            if ( st != null ) {
                try {
                    st.close();
                }
                catch ( SQLException e ) {
                    logger.error("constructTierDomain: Statement close failed: " + e);
                }
            } // if
            if ( ps != null ) {
                try {
                    ps.close();
                }
                catch ( SQLException e ) {
                    logger.error("constructTierDomain: PreparedStatement close failed: " + e);
                }
            } // if
            try {
                if ( con != null ) {
                    con.close();
                }
            } catch (SQLException e) {
                logger.debug("setDomain, close connection", e);
            }
        } // finally
            
        
        // callers query must now also use (joined over) candidate constraint and tier constraints
        return candidateConstraint + " AND " +  tierConstraintSQL;
    } // construct tier domain
    
    
    public ArrayList<Object> getViewerParametersFor( final int annId, final int fileId ) {
        ArrayList<Object> parameters = new ArrayList<Object>();

        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try  {
            con = DriverManager.getConnection ( url, usr, pwd );
            st = con.createStatement();

            rs = st.executeQuery("SELECT begin_time, end_time, ann_tier_id FROM " + schemaName + ".annotations WHERE ann_id = " + annId );
            // The result of next() is ignored; an unknown ann_id makes the getter throw, and the
            // parameters come back empty.
            rs.next();
            final long beginTime = this.getValue(rs, 1);
            final long endTime = this.getValue(rs, 2);
            final int tierId = rs.getInt(3);
            rs.close();
            rs = st.executeQuery( "SELECT tier_name, node_id FROM " + schemaName + ".tiers WHERE tier_id = " + tierId );
            rs.next();
            final String tierName = rs.getString(1);
            final String nodeId = rs.getString(2);
            rs.close();
            rs = null;
            st.close();
            st = null;

            parameters.add(nodeId);
            parameters.add(tierName);
            parameters.add(beginTime);
            parameters.add(endTime);
        }
        catch ( SQLException e ) {
            logger.warn( "getViewerParametersFor: SQLException: " + e, e );
        }
        finally {
            if ( rs != null ) {
                try {
                    rs.close();
                }
                catch ( SQLException e ) {}
            }
            if ( st != null ) {
                try {
                    st.close();
                }
                catch ( SQLException e ) {}
            }
            try {
                if (con != null) con.close();
            } catch (SQLException e) {}
        }
        return parameters;
    }

    
    /**
     * Get some results starting at a specified index.
     * 
     * @param fromIndex    Number of first result (starting at zero)
     * @param toIndex      Number of first unwanted result (exclusive range)
     * @param contextSize  Number of annotations before/after hit
     * 
     * @return the requested annotations from the list of occurrences
     */
    public ArrayList<SearchHit> getHits ( int fromIndex, int toIndex, int contextSize ) {

        ArrayList<SearchHit> hitList = new ArrayList<SearchHit>();
        
        // Guards the array index reads below; with no query an empty list comes back.
        if ( firstNonEmptyLayerIndex < 0 || firstNonEmptyLayerIndex >= nLayers || firstNonEmptyPatternIndex < 0 || firstNonEmptyPatternIndex >= nPatternsPerLayer ) {
            logger.warn( "Empty query? no results. FirstNonEmpty: " + firstNonEmptyPatternIndex + "/" + firstNonEmptyLayerIndex + " Matrix: " + nPatternsPerLayer + "*" + nLayers );
            return hitList;
        } // if ( no or unknown query )

        
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try  {
            con = DriverManager.getConnection ( url, usr, pwd );
            st = con.createStatement();

            // helpers for n_grams mode:
            ArrayList<Long> beginTimes = new ArrayList<Long>();

            // for complex queries, we need to re-check all layers
            int[][] hitAnnIds = new int[nLayers][nPatternsPerLayer];
            
            // temp counterpart of final result
            final int[] savedHitAnnId = searchLayers[ firstNonEmptyLayerIndex ].getHitAnnIdsForPattern( firstNonEmptyPatternIndex );
            final int[] savedHitNumber   = searchLayers[ firstNonEmptyLayerIndex ].getHitNumberForPattern( firstNonEmptyPatternIndex );
            
            // stay within the requested range, the number of hits and the stored maximum
            for ( int i = fromIndex; i < toIndex && i < statistics.nHits && i < 100000; i++ ) {

                SearchHit hit = new SearchHit();

                final int annId = savedHitAnnId[ i ];
                
                // retrieve information about this annotation itself:
                rs = st.executeQuery( "SELECT ann_position, annotation, begin_time, end_time, ann_tier_id FROM " + schemaName + ".annotations WHERE ann_id = " + annId );
                rs.next();
                hit.positionInTier = rs.getInt( 1 );

                if ( isSimpleQuery ) {
                    hit.annotation = rs.getString( 2 );
                    hit.beginTime = this.getValue(rs, 3);
                    hit.endTime   = this.getValue(rs, 4);
                }
                else {
                    // complex hit: all tiers are relevant!

                    // complex searchLayers need all hits: build arrays with the correct hit.
                    // TODO: only layers that are connected...
                    for (int lay = 0; lay < nLayers; lay++) {
                        // TODO: only matching pattern that are connected...
                        for (int pat = 0; pat < nPatternsPerLayer; pat++) {
                            final int[] hits = searchLayers[lay].getHitAnnIdsForPattern(pat);

                            if (hits != null) {
                                // All layers' hit arrays are indexed by the same hit number, so
                                // hit i of every pattern belongs to the same complex match.
                                hitAnnIds[lay][pat] = hits[i];
                            } // if
                            else {
                                // -1 marks a pattern that has no hit array.
                                hitAnnIds[lay][pat] = -1;
                            } // else
                        } // for (all patterns)
                    } // for (all layers)

                    // Now we got all connected annotation IDs at all connected layers,
                    // we can reconstruct them into a hit string with its times.
                    final Statement st2 = con.createStatement();
                    final ComplexHitData hitData = constructComplexHitResultString( null, st2, hitAnnIds, true ); // true collects only hit
                    st2.close();
                    hit.annotation =  hitData.hitString;
                    hit.beginTime = hitData.beginTime;
                    hit.endTime = hitData.endTime;
                }  // else( retrieve data from secondary layer)


                final int ann_tier_id = rs.getInt( 5 );
                rs.close();

                // add tier-related information:
                rs = st.executeQuery( "SELECT node_id, tier_name, tier_type, participant, annotator, n_annotations, aligned_annotations FROM " + schemaName + ".tiers WHERE tier_id = " + ann_tier_id  );
                rs.next();
                hit.transcriptionNodeId = rs.getString( 1 );
                hit.transcriptionName   = AnnexUtil.getNamePathFor( hit.transcriptionNodeId );
                hit.tierName = rs.getString( 2 );
                if ( isSimpleQuery ) { // this is only relevant for simple queries
                    hit.tierType = rs.getString( 3 );
                }
                else {
                    // all tier types might be relevant for a complex pattern
                    hit.tierType = "xxxCOMPLEX_QUERY_INDICATORxxx";
                } // else
                hit.participant = rs.getString( 4 );
                hit.annotator   = rs.getString( 5 );
                final int nAnnotationsInTier = rs.getInt( 6 );
                final int nAlignedAnnotationsInTier = rs.getInt( 7 );
                rs.close(); // not further needed at this point
                rs = null;
                // The tier counts as aligned only when all of its annotations are aligned.
                hit.aligned = ( nAlignedAnnotationsInTier == nAnnotationsInTier );
                
                hit.hitNumberInAnnotation = savedHitNumber[ i ];

                final String pattern = searchLayers[ firstNonEmptyLayerIndex ].getPattern( firstNonEmptyPatternIndex );
                final boolean patternNOTMode = searchLayers[ firstNonEmptyLayerIndex ].getPatternNOTMode( firstNonEmptyPatternIndex );
                final Pattern regExpPattern = searchLayers[ firstNonEmptyLayerIndex ].getRegExpPattern( firstNonEmptyPatternIndex );
                final String[] queryModes = searchLayers[ firstNonEmptyLayerIndex ].getMode( firstNonEmptyPatternIndex );
                hit.hitPositionInAnnotation = getHitPosition( hit.annotation, hit.hitNumberInAnnotation, queryModes, pattern, regExpPattern, patternNOTMode ); // get the position of the hitNumber-th hit in this annotation
                hit.hitLength               = getHitLength( hit.annotation, hit.hitNumberInAnnotation, queryModes, pattern, regExpPattern, patternNOTMode ); // and its length

                if ( queryModes[0].equals( " N-gram over annotations" ) ) {
                    // The left part of the n-gram is fetched together with the context, then moved
                    // into the hit.
                    final int leftContextSize = contextSize + nGramSizeLeftFromHit;

                    // get more than one annotation to the "left" for the matched n-grams
                    rs = st.executeQuery( "SELECT annotation, ann_position, begin_time FROM " + schemaName + ".annotations " +
                            "WHERE ann_tier_id = " + ann_tier_id + " AND ann_position < " + hit.positionInTier +
                            " AND ann_position >= " + (hit.positionInTier - leftContextSize) + " ORDER BY ann_position DESC");
                    // read backwards from the hit, nearest annotation first
                    beginTimes.clear();
                    while ( rs.next() ) {
                        hit.leftContext.add( rs.getString( 1 ) );
                        beginTimes.add( this.getValue(rs, 3) );
                    } // while ( get items from DB )
                    rs.close();
                    rs = null;

                    // cut back left context that is used as part of the hit!
                    for ( int j = 0; j < nGramSizeLeftFromHit; j++ ) {

                        if (hit.leftContext.size() > 0) {
                            // leftContext shall never be empty but to be sure

                            final String part = hit.leftContext.get( 0 );
                            hit.annotation = part + " " + hit.annotation;
                            // beginTimes is filled in step with leftContext so the begin time
                            // matches the annotation taken.
                            hit.beginTime = beginTimes.get(0); // hit now begins with this annotation
                            hit.leftContext.remove( 0 ); // already included in hit.annotation
                            beginTimes.remove( 0 ); // with the value read in parallel from DB
                        } // if (left context)
                    } // for (words in left context that are part of hit)

                    final int rightContextSize = contextSize + nGramSizeRightFromHit;
                    
                    // now get the right context
                    // get more than one annotation to the "right" for the matched ngram
                    rs = st.executeQuery( "SELECT annotation, ann_position, end_time FROM " + schemaName + ".annotations " +
                            "WHERE ann_tier_id = " + ann_tier_id + " AND ann_position > " + hit.positionInTier +
                            " AND ann_position <= " + (hit.positionInTier + rightContextSize) + " ORDER BY ann_position" );

                    int n = 0;
                    while ( rs.next() ) {
                        // the first annotations to the right are part of the n-gram hit
                        if ( n < nGramSizeRightFromHit ) {
                            hit.annotation = hit.annotation + " " + rs.getString( 1 );
                            hit.endTime = this.getValue(rs, 3);
                        } // if
                        else {
                            hit.rightContext.add( rs.getString( 1 ) );
                        } // else
                        n++;
                    } // while ( more rows )
                    rs.close();
                    rs = null;

                    // the whole n-gram is the hit
                    hit.hitPositionInAnnotation = 0;
                    hit.hitLength               = hit.annotation.length();
                    // positionInTier points at the first annotation of the n-gram
                    hit.positionInTier = hit.positionInTier - nGramSizeLeftFromHit;
                    hit.positionInTier++; // to show hit position, first word is not annotation number 0 but 1
                    
                } // if ( n-grams over annotations )
                else { 
                    // not n-grams over annotations, just get left and right context:
                    // get more annotations to the left of the hit
                    rs = st.executeQuery( "SELECT annotation, ann_position FROM " + schemaName + ".annotations " +
                            "WHERE ann_tier_id = " + ann_tier_id + " AND ann_position < " + hit.positionInTier +
                            " AND ann_position >= " + (hit.positionInTier - contextSize) + " ORDER BY ann_position DESC");

                    while ( rs.next() ) {
                        hit.leftContext.add( rs.getString( 1 ) );
                    } // while ( left context )
                    rs.close();

                    // get more annotations to the right of the hit
                    rs = st.executeQuery( "SELECT annotation, ann_position FROM " + schemaName + ".annotations "
                            + "WHERE ann_tier_id = " + ann_tier_id + " AND ann_position > " + hit.positionInTier
                            + " AND ann_position <= " + (hit.positionInTier + contextSize) + " ORDER BY ann_position" );
                    while ( rs.next() ) {
                        hit.rightContext.add( rs.getString( 1 ) );
                    } // while ( right context )
                    rs.close();
                    rs = null;

                    hit.positionInTier++; // 1-based, not 0-based
                } // else ( different modes )

                // and remember this hit:
                hitList.add( hit );
            } // for ( hits to get )


            // all done: close statement
            st.close(); // will also close rs, if still in use
            st = null;
        } // try
        catch ( SQLException e ) {
            logger.warn( "getHits: SQLException: " + e, e );
        }
        finally {
            if ( rs != null ) {
                try { rs.close(); } catch (SQLException ex) {  }
            }
            if ( st != null ) {
                try { st.close(); } catch (SQLException ex) {  }
            }
            try {
                if (con != null) con.close();
            } catch (SQLException e) {}
        } // finally

        return hitList;
    } // getHits


    /**
     * Escape tilde, percent, single and double quote and underscore
     * for use in a LIKE pattern with ESCAPE '~', inside an E'' string
     * (backslashes are written as octal escapes).
     * 
     * @param string    unescaped string
     * @return  string with escapes
     */
    private String escape( final String string ) {
        // Backslashes become octal \134 so that E'' does not treat them as escapes.
        String s = string.replace( "\\", "\\134" );
        s = s.replaceAll( "~", "~~" );
        s = s.replaceAll( "%", "~%" );
        s = s.replaceAll( "'", "''" );
        // Double quotes are given a tilde in front as well; in LIKE that still matches a plain
        // double quote.
        s = s.replaceAll( "\"", "~\"" );
        return s.replaceAll( "_", "~_" );
    } // escape


    /**
     * Quote a plain value as an E'' string literal; backslashes are written
     * as octal escapes, so they keep their literal meaning.
     * 
     * @param value    unquoted value
     * @return  quoted literal
     */
    private String quoteLiteral( final String value ) {
        // Octal \134 keeps a backslash literal in E''; doubled quotes end nothing.
        return "E'" + value.replace( "\\", "\\134" ).replace( "'", "''" ) + "'";
    } // quoteLiteral


    private String escapeRegExp( final String regexp ) {
        // escape single quote and backslashes in Postgres
        String s = regexp.replaceAll( "'", "''" );
        // The regex needs backslashes doubled inside E''; the replacement is doubled again for
        // Java regex.
        return s.replaceAll( "\\\\", "\\\\\\\\" );    
    } // escapeRegExp


    @Override
    protected String convertRegexpPatternsIfNeeded(String queryString) {
        // Lets shared code run the same \b to \y rewrite on queries built elsewhere.
        return convertRegexpPatternsForPostgres(queryString);
    }
    
    private String convertRegexpPatternsForPostgres(String queryString) {
        // TODO: this might be implemented with faster searching? indexof not good enough: need to be able to skip well-formed escape sequences!
        // Postgres regexps use \y and \Y as word boundaries: replace the
        // (escaped) \b and \B word boundaries in the query string.
        for ( int i = 2; i < queryString.length(); i++ ) {
            // Replaces \b and \B with Postgres \y and \Y; only a doubled backslash counts, since
            // escapeRegExp has already doubled every backslash inside the E'' literal.
            if ( queryString.charAt(i) == 'b' && queryString.charAt(i-1) == '\\' && queryString.charAt(i-2) == '\\') {
                // Rebuilding the string keeps its length, so index i stays valid for the rest of
                // the scan.
                queryString = queryString.substring(0,i) + "y" + queryString.substring(i+1);
            } // if
            else if ( queryString.charAt(i) == 'B' && queryString.charAt(i-1) == '\\' && queryString.charAt(i-2) == '\\') {
                queryString = queryString.substring(0,i) + "Y" + queryString.substring(i+1);
            } // else if
        } // for (all characters in pattern)
        return queryString;
    } // convertRegexpPatternsForPostgres


    /**
     * Just testing the dissect method
     * 
     * @param args command line
     */
    public static void main ( String[] args ) {
        // Prints the keywords dissectRegexp finds for each argument, sorted.
        for ( int i = 0; i < args.length; i++ ) {
            System.out.println( "Dissecting regexp: '" +args[i] + "'");
            Collection<String> words = PostgresQuery.dissectRegexp(args[i]);
            TreeSet<String> sortedWords = new TreeSet<String>();
            sortedWords.addAll(words);
            for (String word : sortedWords) {
                System.out.println("\t'" + word + "'");
            }
        } // for
    } // main


} // nl.zendatix.annex.search.PostgresQuery
