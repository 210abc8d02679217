/*
 * Runs a layered pattern search over annotation and tier tables in a database schema named
 * "search" plus an optional index. setSimpleQuery or createLayers first fills a matrix of
 * SearchLayer objects (layers by patterns per layer) and the global time limits.
 * investigateComplexPattern then walks that matrix depth-first, issuing one SQL query per
 * non-empty pattern, narrowed by the previous pattern in the same layer, the same pattern in the
 * previous layer, tier domains and time limits, and keeps the partial hit in the shared globalHit
 * arrays. Complete hits are duration-checked, stored in the layers and counted in frequencyMap,
 * which getFrequencyInfo sorts and pages. clearHitData must reset the hit arrays to -1 before a
 * search, because -1 marks "no hit" everywhere.
 */
package nl.zendatix.annex.search;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.zendatix.annex.util.UnicodeNormalizer;

import org.apache.log4j.Logger;

/**
 * Subclasses supply only two database-specific pieces: the WHERE condition for one pattern and a
 * final rewrite of the query text for regular expressions. Query setup, the hit matrix, the
 * constraint SQL and the frequency statistics all live in this class's fields.
 */
public abstract class SearchQuery {

    /**
     * One logger shared by all instances: normalization problems and unknown constraints are
     * logged as warnings, SQL failures as errors.
     */
    private static Logger _logger = Logger.getLogger("ANNEX.SearchQuery");

    /**
     * A null index gives the schema "search" and index 3 gives "search3"; every table name in the
     * SQL built here is prefixed with it. The layer matrix does not exist yet, so searchLayers
     * stays null until setSimpleQuery or createLayers runs.
     */
    public SearchQuery(Integer index) {
        schemaName = "search" + (index == null ? "" : index.toString());
        statistics = new SearchStatistics();
        frequencyMap = new HashMap<String, FrequencyInfo>();
    }

    /**
     * Builds a one-layer, one-pattern query. Each mode argument must equal one of the listed
     * literals exactly, leading space included, otherwise IllegalArgumentException is thrown
     * before any state changes; an empty or null pattern is rejected the same way.
     */
    public void setSimpleQuery(String pattern, String matchScope, boolean caseInsensitive, String matchMode, ArrayList<String> tierConstraints) {
        if (pattern == null || pattern.length() == 0) {
            throw new IllegalArgumentException("Pattern must not be empty");
        } else if (!" Annotation".equals(matchScope) && !" N-gram over annotations".equals(matchScope) && !" N-gram within annotation".equals(matchScope)) {
            throw new IllegalArgumentException("Invalid matchScope");
        } else if (!" exact match".equals(matchMode) && !" substring match".equals(matchMode) && !" regular expression".equals(matchMode)) {
            throw new IllegalArgumentException("Invalid matchMode");
        } else {
//Select values such that setQueryMatrixDimensions will not throw exceptions and loop over all layers and tiers will not result in errors
            setQueryMatrixDimensions(1, 1);
            isMultipleLayerQuery = false;
            isSimpleQuery = true;
            // checkNFC returning non-null means part of the text could not be normalized; the
            // pattern is still replaced by the normalized form, and the problem is only logged.
            String normalizedPattern = UnicodeNormalizer.normalizeToNFC(pattern);
            String nonNormalizablePart = UnicodeNormalizer.checkNFC(normalizedPattern);
            if (nonNormalizablePart != null || !normalizedPattern.equals(pattern)) {
                if (nonNormalizablePart != null) {
                    _logger.warn("Could not normalize simple pattern: " + nonNormalizablePart);
                }
                pattern = normalizedPattern;
            }
            // The three modes are joined in the order scope, case, match mode. Mode arrays read
            // back through getMode are indexed in that same order in this class: modes[0] is
            // compared with " Annotation", modes[1] with " case sensitive" and modes[2] with the
            // match modes.
            String modes = matchScope + "xxxMODE_SPLITTERxxx" + (caseInsensitive ? " case insensitive" : " case sensitive") + "xxxMODE_SPLITTERxxx" + matchMode;
            // "cns none" as both inner and outer constraint means no position or time relation to
            // a neighbouring pattern is ever added for this pattern.
            searchLayers[0].addPattern(pattern, modes, "cns none", "cns none");
//The only pattern is the first non empty one
            firstNonEmptyLayerIndex = 0;
            firstNonEmptyPatternIndex = 0;
            // A null list, or one holding " All Tiers ", adds no tier constraints at all;
            // otherwise every entry is copied, including relation constraints such as " Must be
            // parent and child".
            if (tierConstraints != null && !tierConstraints.contains(" All Tiers ")) {
                for (int i = 0; i < tierConstraints.size(); i++) {
                    searchLayers[0].addTierConstraint(tierConstraints.get(i));
                }
            }
        }
    }

    /**
     * Stores the four limits as given. Zero or a negative value switches a limit off, because
     * isDurationInRange and createGlobalTimeConstraintPart only apply values greater than zero.
     */
    public void setGlobalTimeConstraints(long minimalDuration, long maximalDuration, long beginAfter, long endBefore) {
        _minimalDuration = minimalDuration;
        _maximalDuration = maximalDuration;
        _beginAfter = beginAfter;
        _endBefore = endBefore;
    }

    /**
     * Every call replaces the SearchLayer array and all five hit arrays, so any earlier query and
     * partial hit are discarded. The new id arrays are zero-filled rather than -1, so clearHitData
     * has to run before a search reads them. Exceptions from closing the cached statement are
     * ignored.
     */
    private synchronized void setQueryMatrixDimensions(int nLayers, int nPatternsPerLayer) {
        firstNonEmptyLayerIndex = -1;
        firstNonEmptyPatternIndex = -1;
        // The cached statements are prepared again on next use; constructComplexHitResultString
        // checks for null. Closing the statement also closes its last result set.
        if (_prepStatComplexHitResultData != null) {
            try {
                _prepStatComplexHitResultData.close();
            } catch (SQLException sqle) {
            }
        }
        _prepStatComplexHitResultData = null;
        _prepStatCheckValidDuration = null;
        this.nLayers = nLayers;
        this.nPatternsPerLayer = nPatternsPerLayer;
        searchLayers = new SearchLayer[nLayers];
        for (int i = 0; i < nLayers; i++) {
            searchLayers[i] = new SearchLayer();
        }
        // All five arrays are indexed [layer][pattern]. Only the id arrays are later reset to -1;
        // the position and time arrays are read only where the matching id is not -1.
        globalHitAnnId = new int[nLayers][nPatternsPerLayer];
        globalHitTierId = new int[nLayers][nPatternsPerLayer];
        globalHitPosition = new int[nLayers][nPatternsPerLayer];
        globalHitBeginTime = new long[nLayers][nPatternsPerLayer];
        globalHitEndTime = new long[nLayers][nPatternsPerLayer];
    }

    /**
     * Reads a column as long when the driver reports BIGINT and as int otherwise, widening it, so
     * callers get a long whatever width the time columns have. The metadata is consulted on every
     * call.
     */
    public long getValue(ResultSet rs, int column) throws SQLException {
        if (rs.getMetaData().getColumnType(column) == Types.BIGINT) {
            return rs.getLong(column);
        } else {
            return rs.getInt(column);
        }
    }

    /**
     * Layout of the result: for each of the three mode groups (target, case, match), first the
     * group's size as a string, then its entries. With three target modes the list starts "3"
     * followed by those three strings, then the case-mode count.
     */
    public ArrayList<String> getSearchModes() {
        ArrayList<String> modes = new ArrayList<String>();
//Each group of modes is preceded by the number of modes in it
        modes.add(Integer.toString(Constants.targetModes.length));
        for (int i = 0; i < Constants.targetModes.length; i++) {
            modes.add(Constants.targetModes[i]);
        }
        modes.add(Integer.toString(Constants.caseModes.length));
        for (int i = 0; i < Constants.caseModes.length; i++) {
            modes.add(Constants.caseModes[i]);
        }
        modes.add(Integer.toString(Constants.matchModes.length));
        for (int i = 0; i < Constants.matchModes.length; i++) {
            modes.add(Constants.matchModes[i]);
        }
        return modes;
    }

    /**
     * Expects parts split on xxxSAFE_SPLITTERxxx. parts[0] is a comma list: minimal duration,
     * maximal duration, begin-after, end-before, number of layers, patterns per layer, then one
     * tier-constraint count per layer. Then, per layer, four parts for each pattern (pattern,
     * modes, inner constraint, outer constraint) followed by that layer's tier constraints. A null
     * string fails with NullPointerException and a non-numeric header field with
     * NumberFormatException.
     */
    public void createLayers(String guiQueryString) {
//Header: time constraints, number of layers, patterns per layer and the number of tier constraints per layer.
//Then for each layer: pattern, mode, inner and outer constraint of each pattern, followed by the tier constraints
        String[] parts = guiQueryString.split("xxxSAFE_SPLITTERxxx");
        int i = 0;
        int nMeaningfulPatterns = 0;
        // i walks through parts in order; every read below advances it, so the reads must keep the
        // exact order of the format.
        String[] param = parts[i++].split(",");
        setGlobalTimeConstraints(Long.parseLong(param[0].trim()), Long.parseLong(param[1].trim()), Long.parseLong(param[2].trim()), Long.parseLong(param[3].trim()));
        int requestedLayers = Integer.parseInt(param[4].trim());
        int requestedPatternsPerLayer = Integer.parseInt(param[5].trim());
        // long arithmetic keeps the products from overflowing int. Example: 2 layers of 3 patterns
        // need at least 8 header fields and at least 24 parts after the header. The
        // tier-constraint entries are not part of this count, so a string short of them fails with
        // ArrayIndexOutOfBoundsException in the loop below.
        if (requestedLayers < 0 || requestedPatternsPerLayer < 0
                || param.length < 6L + requestedLayers
                || 4L * requestedLayers * requestedPatternsPerLayer > parts.length - 1) {
            throw new IllegalArgumentException("Query dimensions do not match the query string");
        }
        // Resets the first-non-empty indexes to -1, which the search for the first non-empty
        // pattern below relies on.
        setQueryMatrixDimensions(requestedLayers, requestedPatternsPerLayer);
        for (int j = 0; j < nLayers; j++) {
            searchLayers[j] = new SearchLayer();
            for (int k = 0; k < nPatternsPerLayer; k++) {
                String pattern = parts[i++];
                // Counted on the raw text before normalization; only emptiness matters here.
                if (pattern.length() > 0) {
                    nMeaningfulPatterns++;
                }
                String modes = parts[i++];
                String innerConstraint = parts[i++];
                String outerConstraint = parts[i++];
                // Same normalization as in setSimpleQuery: the pattern is replaced by its NFC form
                // even when part of it could not be normalized.
                String normalizedPattern = UnicodeNormalizer.normalizeToNFC(pattern);
                String nonNormalizablePart = UnicodeNormalizer.checkNFC(normalizedPattern);
                if (nonNormalizablePart != null || !normalizedPattern.equals(pattern)) {
                    if (nonNormalizablePart != null) {
                        _logger.warn("Could not normalize query pattern: " + nonNormalizablePart);
                    }
                    pattern = normalizedPattern;
                }
                searchLayers[j].addPattern(pattern, modes, innerConstraint, outerConstraint);
                // Records the first non-empty pattern in layer-then-pattern order;
                // investigateComplexPattern takes that cell's annotation id as the representative
                // of each frequency entry.
                if (firstNonEmptyPatternIndex < 0 && pattern.length() > 0) {
                    firstNonEmptyLayerIndex = j;
                    firstNonEmptyPatternIndex = k;
                }
            }
            // The count for layer j sits at header field j + 6; its tier constraints come right
            // after the layer's patterns in the part list.
            int nTierConstraints = Integer.parseInt(param[j + 6].trim());
            for (int k = 0; k < nTierConstraints; k++) {
                searchLayers[j].addTierConstraint(parts[i++]);
            }
        }
        // Layers where SearchLayer.isEmpty is false are counted; more than one makes this a
        // multiple-layer query.
        int nNonEmptyLayers = 0;
        for (int j = 0; j < nLayers; j++) {
            if (searchLayers[j].isEmpty() == false) {
                nNonEmptyLayers++;
            }
        }
        isMultipleLayerQuery = (nNonEmptyLayers > 1);
        // True for zero or one non-empty pattern; getFrequencyInfo computes hit positions only
        // when this holds.
        isSimpleQuery = (nMeaningfulPatterns <= 1);
    }

    /**
     * Writes the layer count and each layer's display text at debug level only.
     */
    private void displayLayerInfo() {
        _logger.debug("nLayers: " + nLayers);
        for (int i = 0; i < nLayers; i++) {
            _logger.debug("\nLayer " + i);
            _logger.debug(searchLayers[i].display().trim());
        }
    }

    public boolean isRunning() {
        // Reports the isExecuting flag as it stands; this class itself never assigns it.
        return isExecuting;
    }

    /**
     * Refreshes the item count from the map size and returns the shared statistics object itself,
     * so callers see later updates to it.
     */
    public SearchStatistics getSearchStatistics() {
        statistics.nFrequencyInfoItems = frequencyMap.size();
        return statistics;
    }

    /**
     * Setting both ordered lists to null is what makes the next getFrequencyInfo call rebuild them
     * from the map.
     */
    protected void clearFrequencyStatistics() {
        frequencyMap.clear();
        if (orderedFrequencyInfoByAnnotation != null) {
            orderedFrequencyInfoByAnnotation.clear();
        }
        if (orderedFrequencyInfoByFrequency != null) {
            orderedFrequencyInfoByFrequency.clear();
        }
        orderedFrequencyInfoByAnnotation = null;
        orderedFrequencyInfoByFrequency = null;
    }

    /**
     * Keyed by the hit text. A repeated key only increments numberOfHits; the first hit's
     * annotation, file, layer and pattern indexes stay as the entry's representative. Once 100000
     * distinct keys exist, new keys are dropped, though existing keys still count up;
     * getFrequencyInfo treats that size as "no statistics".
     */
    protected void updateFrequencyStatistics(String annotation, int ann_id, int file_id, int layer, int pattern) {
        FrequencyInfo info = frequencyMap.get(annotation);
        if (info != null) {
            info.numberOfHits++;
        } else if (frequencyMap.size() < 100000) {
            info = new FrequencyInfo();
            info.annId = ann_id;
            info.fileIndex = file_id;
            info.layerIndex = layer;
            info.patternIndex = pattern;
            info.numberOfHits = 1;
            frequencyMap.put(annotation, info);
        }
    }

    /**
     * Returns items from index from (inclusive) to to (exclusive); indexes outside the list are
     * skipped, so an out-of-range window gives an empty list. The sorted lists are built on the
     * first call and reused, so call this after the counting: later map updates change counts of
     * existing items (the same objects) but add no new items.
     */
    public ArrayList<FrequencyInfo> getFrequencyInfo(int from, int to, boolean orderByFrequency) {
        ArrayList<FrequencyInfo> frequencyList = new ArrayList<FrequencyInfo>();
        // Reaching the cap means keys were dropped and the counts are incomplete, so one marker
        // item with numberOfHits -1 is returned instead.
        if (frequencyMap.size() >= 100000) {
            FrequencyInfo infoItem = new FrequencyInfo();
            infoItem.annotation = "No frequency statistics available, there were more than 100000 different hit patterns";
            infoItem.numberOfHits = -1;
            frequencyList.add(infoItem);
            return frequencyList;
        }
        if (orderedFrequencyInfoByAnnotation == null) {
            // Reverses annotation order, so the tree iterates descending and inserting each item
            // at index 0 below yields ascending order. Example: for "b" and "a" the tree holds b,
            // a and the list becomes a, b. The comparator never returns 0, so the TreeSet never
            // drops an item as a duplicate.
            Comparator<FrequencyInfo> comparator = new Comparator<FrequencyInfo>() {
                public int compare(FrequencyInfo lhs, FrequencyInfo rhs) {
                    int comp = lhs.annotation.compareTo(rhs.annotation);
                    if (comp < 0) {
                        return 1;
                    } else if (comp > 0) {
                        return -1;
                    } else {
                        return (lhs.numberOfHits > rhs.numberOfHits ? 1 : -1);
                    }
                }
            };

            TreeSet<FrequencyInfo> frequencyInfoTree = new TreeSet<FrequencyInfo>(comparator);
            Iterator<String> iter = frequencyMap.keySet().iterator();
            String annotation;
            FrequencyInfo info;
            while (iter.hasNext()) {
                annotation = iter.next();
                info = frequencyMap.get(annotation);
                // Items created in updateFrequencyStatistics carry no annotation text, so the key
                // is copied in before the comparator reads it.
                info.annotation = annotation;
                frequencyInfoTree.add(info);
            }
//Set the order by annotation for later calls
            orderedFrequencyInfoByAnnotation = new ArrayList<FrequencyInfo>();
            Iterator<FrequencyInfo> iter2 = frequencyInfoTree.iterator();
            while (iter2.hasNext()) {
                orderedFrequencyInfoByAnnotation.add(0, iter2.next());
            }
        }
        if (orderedFrequencyInfoByFrequency == null) {
            // The tree is ascending by hit count, with equal counts ordered by reversed
            // annotation; reversing through add(0, ...) gives descending counts with ascending
            // annotations among ties. Example: {x:5, a:2, b:2} becomes x, a, b.
            Comparator<FrequencyInfo> comparator = new Comparator<FrequencyInfo>() {
                public int compare(FrequencyInfo lhs, FrequencyInfo rhs) {
                    int comp = lhs.annotation.compareTo(rhs.annotation);
                    if (lhs.numberOfHits > rhs.numberOfHits) {
                        return 1;
                    } else if (lhs.numberOfHits < rhs.numberOfHits) {
                        return -1;
                    } else {
                        return (comp < 0 ? 1 : -1);
                    }
                }
            };

            TreeSet<FrequencyInfo> frequencyInfoTree = new TreeSet<FrequencyInfo>(comparator);
            Iterator<String> iter = frequencyMap.keySet().iterator();
            String annotation;
            FrequencyInfo info;
            while (iter.hasNext()) {
                annotation = iter.next();
                info = frequencyMap.get(annotation);
                info.annotation = annotation;
                frequencyInfoTree.add(info);
            }
//Set the order by frequency for later calls
            orderedFrequencyInfoByFrequency = new ArrayList<FrequencyInfo>();
            Iterator<FrequencyInfo> iter2 = frequencyInfoTree.iterator();
            while (iter2.hasNext()) {
                orderedFrequencyInfoByFrequency.add(0, iter2.next());
            }
        }
        // Both ordered lists hold every map entry, so the bounds check against one list covers the
        // other. nOccurences is set to the number of distinct keys, not the number of hits.
        for (int i = from; i < to; i++) {
            if (i < orderedFrequencyInfoByFrequency.size() && i >= 0) {
                FrequencyInfo info = orderByFrequency ? orderedFrequencyInfoByFrequency.get(i) : orderedFrequencyInfoByAnnotation.get(i);
                info.nOccurences = frequencyMap.size();
//Determine the hit position of the hit in the annotation (if unknown yet)
                if (info.hitPositionInAnnotation == 0 && info.hitLength == 0) {
                    String modes[] = searchLayers[info.layerIndex].getMode(info.patternIndex);
                    String pattern = searchLayers[info.layerIndex].getPattern(info.patternIndex);
                    boolean patternNOTMode = searchLayers[info.layerIndex].getPatternNOTMode(info.patternIndex);
                    Pattern regExpPattern = searchLayers[info.layerIndex].getRegExpPattern(info.patternIndex);
                    if (modes[0].equals(" Annotation") && isSimpleQuery) {
                        info.hitPositionInAnnotation = getHitPosition(info.annotation, 1, modes, pattern, regExpPattern, patternNOTMode);
                        info.hitLength = getHitLength(info.annotation, 1, modes, pattern, regExpPattern, patternNOTMode);
                    } else {
                        info.hitPositionInAnnotation = 0;
                        info.hitLength = 0;
                    }
                } // else hitPosition and end already known
                frequencyList.add(info);
            }
        }
        return frequencyList;
    }

    /**
     * Depth-first search over the pattern matrix. The indexes name the last cell that was filled;
     * each call moves to the next cell in layer-then-pattern order, skipping empty patterns, so a
     * search starting at cell (0, 0) is entered with (0, -1). Each level opens its own Statement,
     * so the open statements equal the recursion depth. An SQL error is logged and ends only the
     * current branch.
     */
    protected void investigateComplexPattern(int layerIndex, int patternIndex, Connection con, boolean logLayerq) {
        Statement st = null;
        ResultSet rs = null;
        try {
            st = con.createStatement();
            // Advance example: with 3 patterns per layer, (0, 2) moves on to (1, 0).
            while (true) {
                if (patternIndex + 1 < nPatternsPerLayer) {
                    patternIndex += 1;
                } else {
                    layerIndex += 1;
                    patternIndex = 0;
                }
                // Stepping past the last layer means every non-empty cell holds a hit, so the
                // current arrays describe one complete hit.
                if (layerIndex >= nLayers) {
//Found a hit, now investigate the duration of the pattern
                    if (!isDurationInRange(getGlobalHitDuration())) {
                        return;
                    }
//Now store the hit and statistics
                    if (statistics.nHits < 100000) {
                        rememberHitData(statistics.nHits);
                    }
                    // Passing con makes it use the cached prepared statement; false leaves out
                    // positions and times, so the text holds only layer markers and "|annotation|"
                    // cells.
                    String complexHitResultString = constructComplexHitResultString(con, st, globalHitAnnId, false).hitString;
//Replace the pattern separators by spaces for the frequency key
                    complexHitResultString = complexHitResultString.replaceAll("xxxSAFE_SPLITTERxxx", " ");
                    int ann_id = globalHitAnnId[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex];
                    int file_id = globalHitFileId;
                    // Example: one layer with hit "hello" gives
                    // "xxxLAYER_SPLITTERxxx1xxxSAFE_SPLITTERxxx|hello|", which after both
                    // replacements becomes "  #1 |hello|"; an empty cell adds " ||".
                    updateFrequencyStatistics(complexHitResultString.replaceAll("xxxLAYER_SPLITTERxxx", "  #"),
                            ann_id,
                            file_id,
                            firstNonEmptyLayerIndex,
                            firstNonEmptyPatternIndex);
                    // Both counters grow by one per complete hit.
                    statistics.nHits += 1;
                    statistics.nAnnotationsWithHit += 1;
                    return;
                } else {
                    // Empty cells keep the id -1 set by clearHitData, so the constraint builders
                    // and the duration check pass over them.
                    if (searchLayers[layerIndex].getPattern(patternIndex).length() != 0) {
                        break;
                    }
                }
            }
//Found a pattern to search, create the query
            String pattern = searchLayers[layerIndex].getPattern(patternIndex);
            boolean patternNOTMode = searchLayers[layerIndex].getPatternNOTMode(patternIndex);
            Pattern regExpPattern = searchLayers[layerIndex].getRegExpPattern(patternIndex);
            String[] modes = searchLayers[layerIndex].getMode(patternIndex);
            // The column order is fixed: the result set is read by index 1 to 5 below.
            String query = "SELECT ann_id, ann_tier_id, ann_position, begin_time, end_time FROM " + schemaName + ".annotations WHERE ";
            query += createQueryPatternPart(pattern, modes, regExpPattern, patternNOTMode);
            // A horizontal constraint applies only when the previous pattern of the same layer is
            // non-empty; a vertical one only when the same pattern of the previous layer is
            // non-empty. The subclass's pattern condition comes first and the other parts are
            // appended as " AND ..." clauses.
            if (patternIndex > 0 && searchLayers[layerIndex].getPattern(patternIndex - 1).length() > 0) {
                query += createHorizontalConstraintPart(layerIndex, patternIndex, st);
            }
            if (layerIndex > 0 && searchLayers[layerIndex - 1].getPattern(patternIndex).length() > 0) {
                query += createVerticalConstraintPart(layerIndex, patternIndex, st);
            }
            query += createTierConstraintPart(layerIndex, patternIndex);
            query += createGlobalTimeConstraintPart();
            // Applied last, to the full query text, so it sees every part.
            query = convertRegexpPatternsIfNeeded(query);
            if (logLayerq) {
                String idString = "[" + (layerIndex + 1) + "/" + nLayers + "][" + (patternIndex + 1) + "/" + nPatternsPerLayer + "] ";
                _logger.info("layerq: " + idString + query);
            }
//Only the first recursive call per query logs its layer query
            logLayerq = true;
            rs = st.executeQuery(query);
            // Every constraint builder reads only cells that come earlier in layer-then-pattern
            // order, which always hold the current partial hit; each row overwrites this cell
            // before the recursion goes deeper.
            while (rs.next()) {
                int ann_id = rs.getInt(1);
                int ann_tier_id = rs.getInt(2);
                int ann_position = rs.getInt(3);
                long begin_time = getValue(rs, 4);
                long end_time = getValue(rs, 5);
                globalHitAnnId[layerIndex][patternIndex] = ann_id;
                globalHitTierId[layerIndex][patternIndex] = ann_tier_id;
                globalHitPosition[layerIndex][patternIndex] = ann_position;
                globalHitBeginTime[layerIndex][patternIndex] = begin_time;
                globalHitEndTime[layerIndex][patternIndex] = end_time;
                investigateComplexPattern(layerIndex, patternIndex, con, logLayerq);
                // Only the first row's recursion passes true on, so each deeper layer query is
                // logged once per logged parent query.
                logLayerq = false;
            }
            // Closing and clearing the references here keeps the finally block from closing them a
            // second time.
            rs.close();
            rs = null;
            st.close();
            st = null;
        } catch (SQLException sqle) {
            _logger.error("investigateComplexPattern: SQLException: " + sqle, sqle);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqle2) {
                    _logger.error("investigateComplexPattern: Finally close ResultSet failed: " + sqle2);
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqle2) {
                    _logger.error("investigateComplexPattern: Finally close Statement failed: " + sqle2);
                }
            }
        }
    }

    /**
     * Returns the WHERE condition for one pattern; it must be a complete boolean condition, since
     * " AND ..." parts are appended directly after it.
     */
    abstract protected String createQueryPatternPart(String pattern, String[] modes, Pattern regExpPattern, boolean patternNOTMode);
    /**
     * Receives the whole query text and returns the text that is executed.
     */
    abstract protected String convertRegexpPatternsIfNeeded(String query);

    /**
     * "cns an=:2" splits on ':' into "cns an=" and "2" and gives 2. Any colon count other than
     * one, or a non-integer value, gives -1; "cns an=:" also gives -1 because split drops the
     * trailing empty part. Callers use the -1 in their arithmetic without a check.
     */
    private int constraintParseInt(String constraint) {
        String[] parts = constraint.split(":");
        if (parts.length != 2) {
            return -1;
        } else {
            try {
                return Integer.parseInt(parts[1]);
            } catch (NumberFormatException nfe) {
                return -1;
            }
        }
    }

    /**
     * Relates the current pattern to the previous pattern of the same layer, using that pattern's
     * inner constraint. "an" constraints work on ann_position: with the previous hit at 4, "cns
     * an=:2" gives ann_position = 7, so exactly two annotations lie between; "an-" allows fewer,
     * and "an+" requires more. "ms" constraints measure from the previous hit's end: end 1000 with
     * "cns ms-:500" gives begin_time in [1000, 1500). "cns none" only requires a later position.
     */
    protected String createHorizontalConstraintPart(int layerIndex, int patternIndex, Statement st) {
        String queryPart = "";
        try {
            if (patternIndex <= 0 || globalHitAnnId[layerIndex][patternIndex - 1] == -1) {
                return "";
            }
            int relativePosition = globalHitPosition[layerIndex][patternIndex - 1];
            long relativeEndTime = globalHitEndTime[layerIndex][patternIndex - 1];
            String constraint = searchLayers[layerIndex].getInnerConstraint(patternIndex - 1);
            if (constraint.equals("cns none")) {
                queryPart = " AND ann_position > " + relativePosition;
            } else if (constraint.indexOf("cns an=:") >= 0) {
//The +1 accounts for the current annotation
                int nAnnotations = constraintParseInt(constraint) + 1;
                queryPart = " AND ann_position = " + (relativePosition + nAnnotations);
            } else if (constraint.indexOf("cns an-:") >= 0) {
//The +1 accounts for the current annotation
                int nAnnotations = constraintParseInt(constraint) + 1;
                queryPart = " AND ann_position < " + (relativePosition + nAnnotations) + " AND ann_position > " + relativePosition;
            } else if (constraint.indexOf("cns an+:") >= 0) {
//The +1 accounts for the current annotation
                int nAnnotations = constraintParseInt(constraint) + 1;
                queryPart = " AND ann_position > " + (relativePosition + nAnnotations);
            } else if (constraint.indexOf("cns ms=:") >= 0) {
                int nMilliSeconds = constraintParseInt(constraint);
                queryPart = " AND begin_time = " + (relativeEndTime + nMilliSeconds);
            } else if (constraint.indexOf("cns ms-:") >= 0) {
                int nMilliSeconds = constraintParseInt(constraint);
                queryPart = " AND begin_time < " + (relativeEndTime + nMilliSeconds) + " AND begin_time >= " + relativeEndTime;
            } else if (constraint.indexOf("cns ms+:") >= 0) {
                int nMilliSeconds = constraintParseInt(constraint);
                queryPart = " AND begin_time > " + (relativeEndTime + nMilliSeconds);
            } else {
                _logger.warn("createHorizontalConstraintPart: Unknown constraint ignored: " + constraint);
            }
        } catch (RuntimeException re) {
            _logger.error("createHorizontalConstraintPart: RuntimeException: " + re, re);
        }
        return queryPart;
    }

    /**
     * Relates the current pattern to the same pattern in the previous layer, using that cell's
     * outer constraint and its times B (begin) and E (end). Named relations: aligned (same B and
     * E), overlap (strictly intersecting), l overlap (starts at or before B, ends within (B, E]),
     * r overlap, surrounding, within and no overlap. In the two-letter codes the first letter
     * picks the current begin or end and the second the reference B or E: reference end 3000 with
     * "cns be-:200" gives begin_time in [3000, 3200).
     */
    protected String createVerticalConstraintPart(int layerIndex, int patternIndex, Statement st) {
        String queryPart = "";
        try {
            if (layerIndex <= 0 || globalHitAnnId[layerIndex - 1][patternIndex] == -1) {
                return "";
            }
            String constraint = searchLayers[layerIndex - 1].getOuterConstraint(patternIndex);
            if (constraint.equals("cns none")) {
                return "";
            }
            long relativeBeginTime = globalHitBeginTime[layerIndex - 1][patternIndex];
            long relativeEndTime = globalHitEndTime[layerIndex - 1][patternIndex];
            if (constraint.equals("cns none")) {
//None, do nothing
            } else if (constraint.equals("cns aligned")) {
                queryPart = " AND begin_time = " + relativeBeginTime + " AND end_time = " + relativeEndTime;
            } else if (constraint.equals("cns overlap")) {
                queryPart = " AND end_time > " + relativeBeginTime + " AND begin_time < " + relativeEndTime;
            } else if (constraint.equals("cns l overlap")) {
                queryPart = " AND begin_time <= " + relativeBeginTime + " AND end_time > " + relativeBeginTime + " AND end_time <= " + relativeEndTime;
            } else if (constraint.equals("cns r overlap")) {
                queryPart = " AND begin_time < " + relativeEndTime + " AND end_time >= " + relativeEndTime + " AND begin_time >= " + relativeBeginTime;
            } else if (constraint.equals("cns surrounding")) {
                queryPart = " AND begin_time <= " + relativeBeginTime + " AND end_time >= " + relativeEndTime;
            } else if (constraint.equals("cns within")) {
                queryPart = " AND begin_time >= " + relativeBeginTime + " AND end_time <= " + relativeEndTime;
            } else if (constraint.equals("cns no overlap")) {
                queryPart = " AND (end_time <= " + relativeBeginTime + " OR begin_time >= " + relativeEndTime + ")";
            } else if (constraint.indexOf("cns bb=:") >= 0) {
                int nMilliSeconds = constraintParseInt(constraint);
                queryPart = " AND begin_time = " + (relativeBeginTime + nMilliSeconds);
            } else if (constraint.indexOf("cns bb-:") >= 0) {
                int nMilliSeconds = constraintParseInt(constraint);
                queryPart = " AND begin_time < " + (relativeBeginTime + nMilliSeconds) + " AND begin_time >= " + relativeBeginTime;
            } else if (constraint.indexOf("cns bb+:") >= 0) {
                int nMilliSeconds = constraintParseInt(constraint);
                queryPart = " AND begin_time > " + (relativeBeginTime + nMilliSeconds);
            } else if (constraint.indexOf("cns be=:") >= 0) {
                int nMilliSeconds = constraintParseInt(constraint);
                queryPart = " AND begin_time = " + (relativeEndTime + nMilliSeconds);
            } else if (constraint.indexOf("cns be-:") >= 0) {
                int nMilliSeconds = constraintParseInt(constraint);
                queryPart = " AND begin_time < " + (relativeEndTime + nMilliSeconds) + " AND begin_time >= " + relativeEndTime;
            } else if (constraint.indexOf("cns be+:") >= 0) {
                int nMilliSeconds = constraintParseInt(constraint);
                queryPart = " AND begin_time > " + (relativeEndTime + nMilliSeconds);
            } else if (constraint.indexOf("cns eb=:") >= 0) {
                int nMilliSeconds = constraintParseInt(constraint);
                queryPart = " AND end_time = " + (relativeBeginTime + nMilliSeconds);
            } else if (constraint.indexOf("cns eb-:") >= 0) {
                int nMilliSeconds = constraintParseInt(constraint);
                queryPart = " AND end_time < " + (relativeBeginTime + nMilliSeconds) + " AND end_time >= " + relativeBeginTime;
            } else if (constraint.indexOf("cns eb+:") >= 0) {
                int nMilliSeconds = constraintParseInt(constraint);
                queryPart = " AND end_time > " + (relativeBeginTime + nMilliSeconds);
            } else if (constraint.indexOf("cns ee=:") >= 0) {
                int nMilliSeconds = constraintParseInt(constraint);
                queryPart = " AND end_time = " + (relativeEndTime + nMilliSeconds);
            } else if (constraint.indexOf("cns ee-:") >= 0) {
                int nMilliSeconds = constraintParseInt(constraint);
                queryPart = " AND end_time < " + (relativeEndTime + nMilliSeconds) + " AND end_time >= " + relativeEndTime;
            } else if (constraint.indexOf("cns ee+:") >= 0) {
                int nMilliSeconds = constraintParseInt(constraint);
                queryPart = " AND end_time > " + (relativeEndTime + nMilliSeconds);
            } else {
                _logger.warn("createVerticalConstraintPart: Unknown constraint ignored: " + constraint);
            }
        } catch (RuntimeException re) {
            _logger.error("createVerticalConstraintPart: RuntimeException: " + re, re);
        }
        return queryPart;
    }

    /**
     * When the previous pattern in this layer has a hit, the current pattern must lie in the same
     * tier, and nothing else is added, since that earlier hit already satisfied the layer's tier
     * domain and relations. Otherwise three parts are appended: the layer's tier domain, the
     * relation to the previous layer's tier, and exclusion of the tiers used by all earlier
     * layers.
     */
    protected String createTierConstraintPart(int layerIndex, int patternIndex) {
        if (patternIndex > 0 && globalHitTierId[layerIndex][patternIndex - 1] != -1) {
            return " AND ann_tier_id = " + globalHitTierId[layerIndex][patternIndex - 1];
        } else {
            StringBuilder queryPart = new StringBuilder("");
//First put in the tier constraints for each individual layer
            String tierIdsInLayerDomain = searchLayers[layerIndex].getTierIdsInLayerDomain();
            // A null domain, set by setTierDomainForLayers when no tier matched, appends nothing
            // here.
            if (tierIdsInLayerDomain != null) {
                queryPart.append(tierIdsInLayerDomain);
            }
//Then put the constraints concerning the tier relation to other layers
            ArrayList<String> tierConstraints = searchLayers[layerIndex].getTierConstraints();
            int parentTierId = -1;
//Find parent tier
            if (layerIndex > 0) {
                for (int patternId = 0; patternId < nPatternsPerLayer; patternId++) {
//There might be multiple patterns ?!, in that case they will be in the same tier ??
                    if (globalHitTierId[layerIndex - 1][patternId] != -1) {
                        parentTierId = globalHitTierId[layerIndex - 1][patternId];
                    }
                }
            }
            // Example with parent tier 12: "parent and child" keeps tiers whose ref_tier_id is 12;
            // "same parent" keeps tiers whose ref_tier_id equals that of tier 12, that is, tiers
            // that are siblings of tier 12.
            if (tierConstraints.contains(" Must be parent and child")) {
                queryPart.append(" AND ann_tier_id IN ( SELECT tier_id FROM ");
                queryPart.append(schemaName).append(".tiers WHERE ref_tier_id = ");
                queryPart.append(parentTierId).append(" )");
            } else if (tierConstraints.contains(" Must have same parent")) {
                queryPart.append(" AND ann_tier_id IN ( SELECT tier_id FROM ");
                queryPart.append(schemaName).append(".tiers WHERE ref_tier_id = ");
                queryPart.append(" ( SELECT ref_tier_id FROM ");
                queryPart.append(schemaName).append(".tiers WHERE tier_id = ");
                queryPart.append(parentTierId).append(" ) )");
            }
//Finally put the constraints concerning all other layers up to the current one (forbidden constraints)
            for (int i = layerIndex - 1; i >= 0; i--) {
                int previousTierId = -1;
                for (int patternId = 0; patternId < nPatternsPerLayer; patternId++) {
//There might be multiple patterns ?!, in that case they will be in the same tier ??
                    int currentTierId = globalHitTierId[i][patternId];
                    if (currentTierId != -1 && currentTierId != previousTierId) {
                        if (previousTierId != -1) {
                            _logger.warn("createTierConstraintPart: Layer has matches in multiple tiers?? Old: " + previousTierId + " New: " + currentTierId);
                        }
                        queryPart.append(" AND ann_tier_id != " + currentTierId);
                        previousTierId = currentTierId;
                    }
                }
            }
            return queryPart.toString();
        }
    }

/**
 * Determines for every non empty layer the tiers of the current node it is searched in.
 * A layer without matching tiers gets a null tier domain.
 * @param defineFullTranscriptionTierDomain whether the full transcription tier domain is to be calculated
 * @param st database statement
 * @param currentNodeId id of the node whose tiers are examined
 * @return true if there is a layer with an empty tier domain or the tiers could not be read
 */
    protected boolean setTierDomainForLayers(boolean defineFullTranscriptionTierDomain, Statement st, String currentNodeId) {
        // Both outputs are reset first; when the tier query fails the method returns true with
        // these reset values, and the layers keep the domains from the previous call.
        fullTranscriptionTierDomain = "";
        thereIsALayerWithAnEmptyTierDomain = false;
//Find all tiers in the current node and add them to sets indexed by tier name, type, participant and annotator
//At the same time add all tiers to one set (used later)
        HashMap<String, TreeSet<Integer>> domainTierNames = new HashMap<String, TreeSet<Integer>>();
        HashMap<String, TreeSet<Integer>> domainTierTypes = new HashMap<String, TreeSet<Integer>>();
        HashMap<String, TreeSet<Integer>> domainTierParticipants = new HashMap<String, TreeSet<Integer>>();
        HashMap<String, TreeSet<Integer>> domainTierAnnotators = new HashMap<String, TreeSet<Integer>>();
        TreeSet<Integer> allTiers = new TreeSet<Integer>();
        ResultSet rs = null;
        try {
            String query = "SELECT tier_id, tier_name, tier_type, participant, annotator FROM " + schemaName
                    + ".tiers WHERE node_id = '" + String.valueOf(currentNodeId).replace("'", "''") + "'";
            rs = st.executeQuery(query);
            // A tier can be listed in all four maps; values are trimmed before they are used as
            // keys, and null values are skipped.
            while (rs.next()) {
                int domainTierId = rs.getInt(1);
                allTiers.add(domainTierId);
                String tierName = rs.getString(2);
                if (tierName != null) {
                    tierName = tierName.trim();
                    // Get-or-create: a new set is made for an unseen key, and the set is put back
                    // either way.
                    TreeSet<Integer> tnSet = domainTierNames.get(tierName);
                    if (tnSet == null) {
                        tnSet = new TreeSet<Integer>();
                    }
                    tnSet.add(domainTierId);
                    domainTierNames.put(tierName, tnSet);
                }
                String tierType = rs.getString(3);
                if (tierType != null) {
                    tierType = tierType.trim();
                    TreeSet<Integer> ttSet = domainTierTypes.get(tierType);
                    if (ttSet == null) {
                        ttSet = new TreeSet<Integer>();
                    }
                    ttSet.add(domainTierId);
                    domainTierTypes.put(tierType, ttSet);
                }
                String tierParticipant = rs.getString(4);
                if (tierParticipant != null) {
                    tierParticipant = tierParticipant.trim();
                    TreeSet<Integer> tpSet = domainTierParticipants.get(tierParticipant);
                    if (tpSet == null) {
                        tpSet = new TreeSet<Integer>();
                    }
                    tpSet.add(domainTierId);
                    domainTierParticipants.put(tierParticipant, tpSet);
                }
                String tierAnnotator = rs.getString(5);
                if (tierAnnotator != null) {
                    tierAnnotator = tierAnnotator.trim();
                    TreeSet<Integer> taSet = domainTierAnnotators.get(tierAnnotator);
                    if (taSet == null) {
                        taSet = new TreeSet<Integer>();
                    }
                    taSet.add(domainTierId);
                    domainTierAnnotators.put(tierAnnotator, taSet);
                }
            }
            rs.close();
            rs = null;
        } catch (SQLException sqle) {
            _logger.error("setTierDomainForLayers: SQLException: " + sqle, sqle);
            return true;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqle2) {
                }
            }
        }
//For layers without ( All Tiers ) constraints, add the tiers matching these constraints to a domain
        String allTierDomain = makeInTierQuery(allTiers);
        // A node without tiers gives a null full domain and sets the flag, so layers with " All
        // Tiers " also end up with no domain.
        if (allTiers.isEmpty()) {
            fullTranscriptionTierDomain = null;
            thereIsALayerWithAnEmptyTierDomain = true;
        } else if (defineFullTranscriptionTierDomain) {
            fullTranscriptionTierDomain = allTierDomain;
        } else {
            // When the full domain is not requested, layers searching all tiers get an empty
            // string and thus no tier condition in the SQL.
            fullTranscriptionTierDomain = "";
        }
        for (int l = 0; l < nLayers; l++) {
            if (searchLayers[l].isEmpty()) {
                continue;
            }
            TreeSet<Integer> layerTiers = new TreeSet<Integer>();
            boolean searchInAllTiers = false;
            ArrayList<String> tierConstraints = searchLayers[l].getTierConstraints();
            for (int c = 0; c < tierConstraints.size(); c++) {
                String constraint = tierConstraints.get(c);
                // " All Tiers " overrides every other constraint of the layer, so the loop stops
                // there.
                if (constraint.startsWith(" All Tiers ")) {
                    searchInAllTiers = true;
                    break;
                } else if (constraint.equals(" Must be in same file") || constraint.equals(" Must be parent and child") || constraint.equals(" Must have same parent")) {
//Relation constraints are handled in createTierConstraintPart
                } else if (constraint.startsWith(" Tier Name: ")) {
                    // The value after the prefix is looked up as is, against trimmed database
                    // values: " Tier Name: words" looks up the key "words".
                    constraint = constraint.substring(" Tier Name: ".length());
                    if (domainTierNames.get(constraint) != null) {
                        layerTiers.addAll(domainTierNames.get(constraint));
                    }
                } else if (constraint.startsWith(" Tier Type: ")) {
                    constraint = constraint.substring(" Tier Type: ".length());
                    if (domainTierTypes.get(constraint) != null) {
                        layerTiers.addAll(domainTierTypes.get(constraint));
                    }
                } else if (constraint.startsWith(" Participant: ")) {
                    constraint = constraint.substring(" Participant: ".length());
                    if (domainTierParticipants.get(constraint) != null) {
                        layerTiers.addAll(domainTierParticipants.get(constraint));
                    }
                } else if (constraint.startsWith(" Annotator: ")) {
                    constraint = constraint.substring(" Annotator: ".length());
                    if (domainTierAnnotators.get(constraint) != null) {
                        layerTiers.addAll(domainTierAnnotators.get(constraint));
                    }
                } else {
                    _logger.warn("setTierDomainForLayers: Cannot parse constraint: '" + constraint + "'");
                }
            }
            // Three outcomes: all tiers gives the full domain; no matching tier gives null and
            // sets the flag; otherwise an explicit tier list.
            if (searchInAllTiers) {
                searchLayers[l].setTierIdsInLayerDomain(fullTranscriptionTierDomain);
            } else if (layerTiers.isEmpty()) {
                searchLayers[l].setTierIdsInLayerDomain(null);
                thereIsALayerWithAnEmptyTierDomain = true;
            } else {
                String foundDomain = makeInTierQuery(layerTiers);
                // Both strings come from sorted TreeSets through makeInTierQuery, so equal tier
                // sets always produce equal text; a selection that covers every tier of the node
                // is stored as the full domain.
                if (!allTierDomain.equals(foundDomain)) {
                    searchLayers[l].setTierIdsInLayerDomain(foundDomain);
                } else {
                    searchLayers[l].setTierIdsInLayerDomain(fullTranscriptionTierDomain);
                }
            }
        }
        return thereIsALayerWithAnEmptyTierDomain;
    }

    /**
     * Example: {3} gives " AND ( ann_tier_id = 3 ) " and {3, 7, 9} gives " AND ann_tier_id IN ( 3,
     * 7, 9 ) "; null or empty gives "".
     */
    private String makeInTierQuery(TreeSet<Integer> tiers) {
        if (tiers == null || tiers.isEmpty()) {
            return "";
        } else if (tiers.size() == 1) {
            return " AND ( ann_tier_id = " + tiers.first() + " ) ";
        } else {
            StringBuilder inSet = new StringBuilder(" AND ann_tier_id IN ( " + tiers.first());
            Iterator<Integer> iter = tiers.iterator();
            // Skips the first tier, which the builder already holds.
            iter.next();
            while (iter.hasNext()) {
                inSet.append(", " + iter.next());
            }
            inSet.append(" ) ");
            return inSet.toString();
        }
    }

    /**
     * Wrapper class to simulate multiple return values.
     */
    protected static class ComplexHitData {

        /**
         * Layer markers followed by one "|annotation|" cell per pattern, optionally with position
         * and times.
         */
        String hitString;
        /**
         * Earliest begin over the filled cells; Long.MAX_VALUE when no cell has a hit.
         */
        long beginTime;
        /**
         * Latest end over the filled cells; 0 when no cell has a hit.
         */
        long endTime;
    }

    /**
     * The globalHitAnnId parameter hides the field, so any stored hit matrix can be rendered. With
     * a connection, the cached prepared statement is used (prepared once, dropped by
     * setQueryMatrixDimensions); with con null, a plain query runs through st, which must then be
     * non-null. Example with addPositionAndTimes:
     * "xxxLAYER_SPLITTERxxx1xxxSAFE_SPLITTERxxx|a|xxxNUMBER_SPLITTERxxx4xxxNUMBER_SPLITTERxxx1000xxxNUMBER_SPLITTERxxx1500".
     */
    protected ComplexHitData constructComplexHitResultString(Connection con, Statement st, int[][] globalHitAnnId, boolean addPositionAndTimes) {
        StringBuilder hitString = new StringBuilder();
        long complexPatternBeginTime = Long.MAX_VALUE;
        long complexPatternEndTime = 0;
        try {
            if (con != null && _prepStatComplexHitResultData == null) {
//Only prepare once
                String query = "SELECT annotation, ann_position, begin_time, end_time "
                        + " FROM " + schemaName + ".annotations WHERE ann_id = ?";
                _prepStatComplexHitResultData = con.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            }
            for (int i = 0; i < nLayers; i++) {
                hitString.append("xxxLAYER_SPLITTERxxx").append(i + 1);
                for (int j = 0; j < nPatternsPerLayer; j++) {
                    // A cell without a hit is written as "||"; an annotation with empty text
                    // renders the same way.
                    if (globalHitAnnId[i][j] < 0) {
                        hitString.append("xxxSAFE_SPLITTERxxx").append("||");
                    } else {
                        ResultSet rs = null;
                        if (con != null) {
                            _prepStatComplexHitResultData.setInt(1, globalHitAnnId[i][j]);
                            // Executing the prepared statement again closes the result set of its
                            // previous execution, as JDBC defines for a statement.
                            rs = _prepStatComplexHitResultData.executeQuery();
                        } else {
                            String query = "SELECT annotation, ann_position, begin_time, end_time "
                                    + " FROM " + schemaName + ".annotations WHERE ann_id = " + globalHitAnnId[i][j];
                            rs = st.executeQuery(query);
                        }
                        rs.next();
                        String annotation = rs.getString(1);
                        int position = rs.getInt(2);
                        long beginTime = getValue(rs, 3);
                        long endTime = getValue(rs, 4);
//First make sure the annotation string does not contain substrings of the splitters, replace them by something unprintable
                        if (annotation.indexOf("xxxNUMBER_SPLITTERxxx") != -1 || annotation.indexOf("xxxLAYER_SPLITTERxxx") != -1 || annotation.indexOf("xxxSAFE_SPLITTERxxx") != -1) {
                            annotation = "[UNPRINTABLE]";
                        }
                        // Without the space, an annotation starting with "|" would render as
                        // "||..." and read like an empty cell.
                        if (annotation.startsWith("|")) {
                            annotation = " " + annotation;
                        }
                        hitString.append("xxxSAFE_SPLITTERxxx").append("|").append(annotation).append("|");
                        if (addPositionAndTimes) {
                            hitString.append("xxxNUMBER_SPLITTERxxx").append(position);
                            hitString.append("xxxNUMBER_SPLITTERxxx").append(beginTime);
                            hitString.append("xxxNUMBER_SPLITTERxxx").append(endTime);
                        }
                        if (beginTime < complexPatternBeginTime) {
                            complexPatternBeginTime = beginTime;
                        }
                        if (endTime > complexPatternEndTime) {
                            complexPatternEndTime = endTime;
                        }
                    }
                }
            }
        } catch (SQLException sqle) {
            _logger.error("constructComplexHitResultString: SQLException: " + sqle, sqle);
        }
        ComplexHitData result = new ComplexHitData();
        result.hitString = hitString.toString();
        result.beginTime = complexPatternBeginTime;
        result.endTime = complexPatternEndTime;
        return result;
    }

    /**
     * Splits the text on runs of spaces (a leading space yields an empty first word), picks the
     * pattern's longest non-wildcard part as anchor, and builds a candidate n-gram around each
     * word that matches the anchor. Example: pattern "the # cat" anchors on "the" at slot 0, so
     * "the big cat sat" yields "the big cat". The other slots are checked later by isNGramMatch.
     * Returns null when no candidate fits.
     */
    protected String[] constructNGramsWithinAnnotation(String annotation, String nGramPattern, String[] modes) {
        String[] result = null;
        String annotationParts[] = annotation.split(" +");
        String LongestNonWildcardPart = getLongestNonWildcardPart(nGramPattern);
        boolean notMode = false;
        // Each NOT prefix inverts the anchor test, so a doubled NOT cancels out.
        while (SearchLayer.isNOTPattern(LongestNonWildcardPart)) {
            notMode = !notMode;
            LongestNonWildcardPart = SearchLayer.stripNOTPattern(LongestNonWildcardPart);
        }
        java.util.ArrayList<String> resultList = new java.util.ArrayList<String>();
        if (modes[1].equals(" case sensitive")) {
            if (modes[2].equals(" exact match")) {
                for (int i = 0; i < annotationParts.length; i++) {
                    if (notMode != (annotationParts[i].equals(LongestNonWildcardPart))) {
                        String nGram = constructNGram(nGramPattern, annotationParts, i, modes);
                        if (nGram != null) {
                            resultList.add(nGram);
                        }
                    }
                }
            } else if (modes[2].equals(" substring match")) {
                for (int i = 0; i < annotationParts.length; i++) {
                    if (notMode != (annotationParts[i].indexOf(LongestNonWildcardPart)) >= 0) {
                        String nGram = constructNGram(nGramPattern, annotationParts, i, modes);
                        if (nGram != null) {
                            resultList.add(nGram);
                        }
                    }
                }
            } else if (modes[2].equals(" regular expression")) {
                Pattern regExpPattern = Pattern.compile(LongestNonWildcardPart);
                for (int i = 0; i < annotationParts.length; i++) {
                    Matcher matcher = regExpPattern.matcher(annotationParts[i]);
                    if (notMode != matcher.find()) {
                        String nGram = constructNGram(nGramPattern, annotationParts, i, modes);
                        if (nGram != null) {
                            resultList.add(nGram);
                        }
                    }
                }
            }
        } else {
            if (modes[2].equals(" exact match")) {
                for (int i = 0; i < annotationParts.length; i++) {
                    if (notMode != (annotationParts[i].toLowerCase().equals(LongestNonWildcardPart.toLowerCase()))) {
                        String nGram = constructNGram(nGramPattern, annotationParts, i, modes);
                        if (nGram != null) {
                            resultList.add(nGram);
                        }
                    }
                }
            } else if (modes[2].equals(" substring match")) {
                for (int i = 0; i < annotationParts.length; i++) {
                    if (notMode != (annotationParts[i].toLowerCase().indexOf(LongestNonWildcardPart.toLowerCase())) >= 0) {
                        String nGram = constructNGram(nGramPattern, annotationParts, i, modes);
                        if (nGram != null) {
                            resultList.add(nGram);
                        }
                    }
                }
            } else if (modes[2].equals(" regular expression")) {
                Pattern regExpPattern = Pattern.compile(LongestNonWildcardPart, Pattern.CASE_INSENSITIVE);
                for (int i = 0; i < annotationParts.length; i++) {
                    // The case-insensitive pattern is also applied to lowercased text.
                    Matcher matcher = regExpPattern.matcher(annotationParts[i].toLowerCase());
                    if (notMode != matcher.find()) {
                        String nGram = constructNGram(nGramPattern, annotationParts, i, modes);
                        if (nGram != null) {
                            resultList.add(nGram);
                        }
                    }
                }
            }
        }
        int nResults = resultList.size();
        if (nResults > 0) {
            result = new String[nResults];
            for (int i = 0; i < nResults; i++) {
                // Candidates are trimmed before they are returned.
                result[i] = resultList.get(i).trim();
            }
        }
        return result;
    }

    /**
     * The schemaName parameter hides the field. Within-annotation scope loads the text and
     * delegates. Otherwise ann_id is taken as the annotation matching the anchor, and neighbours
     * in the same tier are read by position. Example: pattern "# big cat" anchors on "big" (the
     * first of equal lengths) at slot 1; an anchor at position 10 reads positions 9, 10 and 11.
     */
    protected String[] constructNGrams(int ann_id, Statement st, String schemaName, String nGramPattern, String[] targetModes) {
        String[] result = null;
        ResultSet ann_rs = null;
        try {
            if (targetModes[0].equals(" N-gram within annotation")) {
                String query = "SELECT annotation FROM " + schemaName + ".annotations WHERE ann_id = " + ann_id;
                ann_rs = st.executeQuery(query);
                ann_rs.next();
                String annotation = ann_rs.getString(1);
                ann_rs.close();
                ann_rs = null;
                return constructNGramsWithinAnnotation(annotation, nGramPattern, targetModes);
            } else {
//Get the tier and position of the annotation in question
                String query = "SELECT ann_position, ann_tier_id FROM " + schemaName + ".annotations WHERE ann_id = " + ann_id;
                ann_rs = st.executeQuery(query);
                ann_rs.next();
                int annPosition = ann_rs.getInt(1);
                int annTierId = ann_rs.getInt(2);
                ann_rs.close();
                ann_rs = null;
                int firstPos = annPosition - getLongestNonWildcardPartPosition(nGramPattern);
                // An anchor too close to the start of the tier cannot have enough annotations
                // before it.
                if (firstPos < 0) {
                    return null;
                }
                int lastPos = firstPos + getNGramLength(nGramPattern);
                query = "SELECT annotation, ann_position FROM " + schemaName + ".annotations WHERE ann_tier_id = " + annTierId + " AND ann_position >= " + firstPos + " AND ann_position < " + lastPos + " ORDER BY ann_position";
                ann_rs = st.executeQuery(query);
                StringBuilder nGram = new StringBuilder("");
                int nParts = 0;
                while (ann_rs.next()) {
                    nParts++;
                    String nGramWord = ann_rs.getString(1);
                    // Each word is followed by the splitter, the last one included; String.split
                    // in isNGramMatch drops the trailing empty part, so the part count still
                    // equals the n-gram length.
                    if (nGramWord.indexOf("xxxSAFE_SPLITTERxxx") != -1) {
                        nGramWord = "[UNPRINTABLE]";
                    }
                    nGram.append(nGramWord);
                    nGram.append("xxxSAFE_SPLITTERxxx");
                }
                ann_rs.close();
                ann_rs = null;
                // Fewer rows than slots means the window ran past the tier's end or hit a gap in
                // positions, so there is no n-gram.
                if (nParts != lastPos - firstPos) {
                    return null;
                }
                result = new String[1];
                result[0] = nGram.toString();
                return result;
            }
        } catch (SQLException sqle) {
            _logger.error("constructNGrams: SQLException: " + sqle, sqle);
            return null;
        } finally {
            if (ann_rs != null) {
                try {
                    ann_rs.close();
                } catch (SQLException sqle2) {
                    _logger.error("constructNGrams: Finally close ResultSet failed: " + sqle2);
                }
            }
        }
    }

    /**
     * Takes the words around the anchor word at index; returns null when the window would start
     * before the first word or end after the last. Example: pattern "# x" with the anchor at word
     * 0 gives firstPos -1 and null. A word equal to the splitter is replaced in the caller's array
     * itself.
     */
    private String constructNGram(String nGramPattern, String[] annotationParts, int index, String[] modes) {
        int firstPos = index - getLongestNonWildcardPartPosition(nGramPattern);
        if (firstPos < 0) {
            return null;
        }
        int lastPos = firstPos + getNGramLength(nGramPattern);
        if (lastPos > annotationParts.length) {
            return null;
        }
        StringBuilder nGram = new StringBuilder("");
        for (int i = firstPos; i < lastPos; i++) {
//A part equal to the splitter is replaced by "[UNPRINTABLE]"
            if ("xxxSAFE_SPLITTERxxx".equals(annotationParts[i])) {
                annotationParts[i] = "[UNPRINTABLE]";
            }
            // Over-annotation n-grams are joined with the splitter, so isNGramMatch can split them
            // back; within-annotation n-grams are joined with single spaces.
            if (modes[0].equals(" N-gram over annotations")) {
                nGram.append(annotationParts[i]);
                if (i != lastPos - 1) {
                    nGram.append("xxxSAFE_SPLITTERxxx");
                }
            } else {
                nGram.append(annotationParts[i]);
                if (i != lastPos - 1) {
                    nGram.append(' ');
                }
            }
        }
        return nGram.toString();
    }

    /**
     * The n-gram must have exactly as many parts as the pattern has space-separated parts; "#"
     * accepts any part, and every other part must satisfy the match mode, inverted by each NOT
     * prefix. Example: "the # cat" against "the big dog" fails on "dog". A regular expression is
     * compiled for each part on every call.
     */
    protected boolean isNGramMatch(String nGram, String nGramPattern, String[] modes) {
        String nGramParts[] = null;
        if (modes[0].equals(" N-gram over annotations")) {
            nGramParts = nGram.split("xxxSAFE_SPLITTERxxx");
        } else {
            nGramParts = nGram.split(" +");
        }
        String nGramPatternParts[] = nGramPattern.split(" +");
        if (nGramParts.length != nGramPatternParts.length) {
            return false;
        }
        for (int i = 0; i < nGramParts.length; i++) {
            String patternPart = nGramPatternParts[i];
            if (patternPart.equals("#")) {
                continue;
            }
            boolean notMode = false;
            while (SearchLayer.isNOTPattern(patternPart)) {
                notMode = !notMode;
                patternPart = SearchLayer.stripNOTPattern(patternPart);
            }
            if (modes[1].equals(" case sensitive")) {
                if (modes[2].equals(" exact match")) {
                    // notMode == result fails a plain part that does not match and a NOT part that
                    // does.
                    if (notMode == nGramParts[i].equals(patternPart)) {
                        return false;
                    }
                } else if (modes[2].equals(" substring match")) {
                    if (notMode == nGramParts[i].indexOf(patternPart) >= 0) {
                        return false;
                    }
                } else if (modes[2].equals(" regular expression")) {
                    Pattern regExpPattern = Pattern.compile(patternPart);
                    Matcher matcher = regExpPattern.matcher(nGramParts[i]);
                    if (notMode == matcher.find()) {
                        return false;
                    }
                }
            } else {
                if (modes[2].equals(" exact match")) {
                    if (notMode == nGramParts[i].toLowerCase().equals(patternPart.toLowerCase())) {
                        return false;
                    }
                } else if (modes[2].equals(" substring match")) {
                    if (notMode == nGramParts[i].toLowerCase().indexOf(patternPart.toLowerCase()) >= 0) {
                        return false;
                    }
                } else if (modes[2].equals(" regular expression")) {
                    Pattern regExpPattern = Pattern.compile(patternPart, Pattern.CASE_INSENSITIVE);
                    Matcher matcher = regExpPattern.matcher(nGramParts[i].toLowerCase());
                    if (notMode == matcher.find()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * When every part is "#", the position falls back to 0, so "#" itself is returned.
     */
    protected String getLongestNonWildcardPart(String nGramPattern) {
        String nGramPatternParts[] = nGramPattern.split(" +");
        int position = getLongestNonWildcardPartPosition(nGramPattern);
        return nGramPatternParts[position];
    }

    /**
     * Longest plain part, the first one winning ties: "a # bcd ef" gives 2. Without plain parts,
     * the first NOT part is used; with only wildcards, 0.
     */
    protected int getLongestNonWildcardPartPosition(String nGramPattern) {
        String nGramPatternParts[] = nGramPattern.split(" +");
        int position = -1;
        int maxLength = 0;
        for (int i = 0; i < nGramPatternParts.length; i++) {
            String part = nGramPatternParts[i];
//Wildcards and NOT patterns are skipped
            if (part.equals("#")) {
                continue;
            }
            if (SearchLayer.isNOTPattern(part)) {
                continue;
            }
            if (part.length() > maxLength) {
                maxLength = part.length();
                position = i;
            }
        }
        if (position >= 0) {
            return position;
        }
        for (int i = 0; i < nGramPatternParts.length; i++) {
            String part = nGramPatternParts[i];
            if (part.equals("#")) {
                continue;
            }
//Only NOT patterns are left, take the first one
            return i;
        }
        return 0;
    }

    /**
     * Each space-separated part counts, "#" included: "the # cat" gives 3.
     */
    protected int getNGramLength(String nGramPattern) {
        String nGramPatternParts[] = nGramPattern.split(" +");
        return nGramPatternParts.length;
    }

    /**
     * A NOT pattern, an exact match and both n-gram scopes count as one hit. Substring matches are
     * counted without overlap: "aa" in "aaaa" gives 2. Regular expressions count successive find()
     * matches; in the case-insensitive branch the given Pattern is used as is, on lowercased text.
     */
    protected int countHitsInAnnotation(String annotation, String[] targetModes, String pattern, Pattern regExpPattern, boolean patternNOTMode) {
        int nHits = 0;
        int patternLength = pattern.length();
        if (patternNOTMode) {
            nHits = 1;
        } else if (targetModes[0].equals(" Annotation")) {
            if (targetModes[1].equals(" case sensitive")) {
                if (targetModes[2].equals(" substring match")) {
                    int p = annotation.indexOf(pattern);
                    while (p >= 0) {
                        nHits++;
                        p = annotation.indexOf(pattern, p + patternLength);
                    }
                } else if (targetModes[2].equals(" regular expression")) {
                    Matcher matcher = regExpPattern.matcher(annotation);
                    if (matcher.find()) {
                        nHits++;
                        while (matcher.find()) {
                            nHits++;
                        }
                    }
                } else //Exact match can have only one hit by definition
                {
                    nHits = 1;
                }
            } else {
                if (targetModes[2].equals(" substring match")) {
                    pattern = pattern.toLowerCase();
                    annotation = annotation.toLowerCase();
                    int p = annotation.indexOf(pattern);
                    while (p >= 0) {
                        nHits++;
                        p = annotation.indexOf(pattern, p + patternLength);
                    }
                } else if (targetModes[2].equals(" regular expression")) {
                    Matcher matcher = regExpPattern.matcher(annotation.toLowerCase());
                    if (matcher.find()) {
                        nHits++;
                        while (matcher.find()) {
                            nHits++;
                        }
                    }
                } else //Exact match can have only one hit by definition
                {
                    nHits = 1;
                }
            }
        } else //N-grams can have only one hit, the nGram pattern itself.
        {
            nHits = 1;
        }
        return nHits;
    }

    /**
     * Returns the character offset of the n-th hit, counting from 1, or 0 for NOT patterns and
     * when nothing is found. For the over-annotations scope the anchor part replaces the pattern
     * and is compiled as a regular expression whatever the match mode is.
     */
    protected int getHitPosition(String annotation, int n, String[] targetModes, String pattern, Pattern regExpPattern, boolean patternNOTMode) {
        if (patternNOTMode) {
            return 0;
        }
        if (targetModes[0].equals(" N-gram over annotations")) {
//The annotation is split by separators so the pattern must also be converted to simple search
            pattern = getLongestNonWildcardPart(pattern);
            if (targetModes[1].equals(" case sensitive")) {
                regExpPattern = Pattern.compile(pattern);
            } else {
                regExpPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            }
        }
        int p = 0;
        if (targetModes[0].equals(" N-gram within annotation")) {
            int hitNumber = n;
//First construct all n-grams within the annotation
            String[] nGrams = constructNGramsWithinAnnotation(annotation, pattern, targetModes);
            if (nGrams == null) {
                return 0;
            }
//Find the nth match
            for (int i = 0; i < nGrams.length; i++) {
                if (isNGramMatch(nGrams[i], pattern, targetModes)) {
                    hitNumber--;
                    if (hitNumber <= 0) {
//Look at the nth occurence of the n-gram string within the annotation string
//First convert multiple spaces into 1 space !!!
                        String singleSpaceAnnotation = annotation.replaceAll(" +", " ");
                        p = singleSpaceAnnotation.indexOf(nGrams[i]);
                        int nSame = 0;
                        for (int j = 0; j < i; j++) {
                            if (nGrams[i].equals(nGrams[j])) {
                                nSame++;
                            }
                        }
                        while (nSame > 0) {
                            p = singleSpaceAnnotation.indexOf(nGrams[i], p + 1);
                            nSame--;
                        }
                        return p;
                    }
                }
            }
            return p;
        } else {
            if (!targetModes[1].equals(" case sensitive")) {
                pattern = pattern.toLowerCase();
                annotation = annotation.toLowerCase();
            }
            // Non-overlapping search: "bc" in "abcabc" with n = 2 finds offset 1, then continues
            // from 3 and gives 4; fewer than n occurrences give -1.
            if (targetModes[2].equals(" substring match") || targetModes[2].equals(" exact match")) {
                int patternLength = pattern.length();
                p = annotation.indexOf(pattern);
                n--;
                while (n > 0) {
                    p = annotation.indexOf(pattern, p + patternLength);
                    n--;
                }
            } else if (targetModes[2].equals(" regular expression")) {
                Matcher matcher = regExpPattern.matcher(annotation);
                if (matcher.find()) {
                    n--;
                    while (n > 0) {
                        matcher.find();
                        n--;
                    }
                    p = matcher.start();
                }
            }
        }
        return p;
    }

    /**
     * Counts the spaces passed before offset p: in "ab cd ef", p = 3 gives 1, the zero-based
     * number of the word starting there, and p = 0 gives 0.
     */
    private int getTokenNumberForPosition(String annotation, int p) {
        int pos = 0, tokenNr = 0;
        while (pos < p) {
            pos = 1 + annotation.indexOf(' ', pos);
            tokenNr++;
        }
        return tokenNr;
    }

    /**
     * Defaults to the pattern length, so exact and substring modes return it directly. A NOT
     * pattern covers the whole annotation; within-annotation scope returns the length of the n-th
     * matching n-gram; regular expressions return the length of the n-th match. For
     * over-annotations scope the anchor part's length is the default.
     */
    protected int getHitLength(String annotation, int n, String[] targetModes, String pattern, Pattern regExpPattern, boolean patternNOTMode) {
        if (targetModes[0].equals(" N-gram over annotations")) {
//The annotation is split by separators so the pattern must also be converted to simple search
            pattern = getLongestNonWildcardPart(pattern);
            if (targetModes[1].equals(" case sensitive")) {
                regExpPattern = Pattern.compile(pattern);
            } else {
                regExpPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            }
        }
        int l = pattern.length();
        if (patternNOTMode) {
            l = annotation.length();
        } else if (targetModes[0].equals(" N-gram within annotation")) {
            int hitNumber = n;
//First construct all n-grams within the annotation
            String[] nGrams = constructNGramsWithinAnnotation(annotation, pattern, targetModes);
            if (nGrams == null) {
                return l;
            }
//Find the nth match
            for (int i = 0; i < nGrams.length; i++) {
                if (isNGramMatch(nGrams[i], pattern, targetModes)) {
                    hitNumber--;
                    if (hitNumber <= 0) {
                        l = nGrams[i].length();
                        return l;
                    }
                }
            }
        } // Only the regular expression pattern can determine the hit length
        else if (targetModes[2].equals(" regular expression")) {
            Matcher matcher = null;
            if (targetModes[1].equals(" case sensitive")) {
                matcher = regExpPattern.matcher(annotation);
            } else {
                matcher = regExpPattern.matcher(annotation.toLowerCase());
            }
            if (matcher.find()) {
                n--;
                while (n > 0) {
                    matcher.find();
                    n--;
                }
                l = matcher.end() - matcher.start();
            }
        }
        return l;
    }

//Construct the query part for the global time constraints beginAfter/endBefore
    protected String createGlobalTimeConstraintPart() {
        String queryPart = "";
        // Both bounds are strict: beginAfter 1000 gives begin_time > 1000; zero or less adds
        // nothing.
        if (_beginAfter > 0) {
            queryPart += " AND begin_time > " + _beginAfter;
        }
        if (_endBefore > 0) {
            queryPart += " AND end_time < " + _endBefore;
        }
        return queryPart;
    }

    /**
     * Bounds are inclusive and zero disables one: with minimum 500 and maximum 2000, durations 500
     * and 2000 pass and 2001 fails.
     */
    protected boolean isDurationInRange(long duration) {
        boolean retval = true;
        if ((_minimalDuration > 0) && (duration < _minimalDuration)) {
            retval = false;
        }
        if ((_maximalDuration > 0) && (duration > _maximalDuration)) {
            retval = false;
        }
        return retval;
    }

    /**
     * The span from the earliest begin to the latest end over the filled cells, not a sum: [100,
     * 300] and [250, 900] give 800. No filled cell gives 0.
     */
    protected long getGlobalHitDuration() {
        long smallestBeginTime = Long.MAX_VALUE;
        long biggestEndTime = Long.MIN_VALUE;
        for (int i = 0; i < nLayers; i++) {
//Only consider patterns with a hit
            for (int j = 0; j < nPatternsPerLayer; j++) {
                if (globalHitAnnId[i][j] != -1) {
                    long beginTime = globalHitBeginTime[i][j];
                    if (beginTime < smallestBeginTime) {
                        smallestBeginTime = beginTime;
                    }
                    long endTime = globalHitEndTime[i][j];
                    if (endTime > biggestEndTime) {
                        biggestEndTime = endTime;
                    }
                }
            }
        }
        if (smallestBeginTime != Long.MAX_VALUE && biggestEndTime != Long.MIN_VALUE) {
            return (biggestEndTime - smallestBeginTime);
        }
        return 0;
    }

    /**
     * Marks every cell as having no hit and sets the file id for the hits that follow. It must run
     * after the matrix is created and before searching, since fresh id arrays hold 0, which would
     * count as a hit.
     */
    protected void clearHitData(int fileId) {
        synchronized (globalHitAnnId) {
            globalHitFileId = fileId;
            for (int i = 0; i < nLayers; i++) {
//Assume all annotation id's are positive and tier id's positive and >= 1
                for (int j = 0; j < nPatternsPerLayer; j++) {
                    globalHitAnnId[i][j] = -1;
                    globalHitTierId[i][j] = -1;
                }
            }
            _prepStatCheckValidDuration = null;
            _prepStatCheckValidDuration = null;
        }
    }

    /**
     * Copies the current hit into the per-layer arrays at index; those arrays must have room for
     * it, and investigateComplexPattern only calls this below 100000. Layers without a filled cell
     * are left untouched.
     */
    protected void rememberHitData(int index) {
        for (int i = 0; i < nLayers; i++) {
//Only consider patterns with a hit
            for (int j = 0; j < nPatternsPerLayer; j++) {
                if (globalHitAnnId[i][j] != -1) {
                    searchLayers[i].getHitAnnIdsForPattern(j)[index] = globalHitAnnId[i][j];
                    searchLayers[i].getHitFileIds()[index] = globalHitFileId;
                }
            }
        }
    }
    /**
     * "search" or "search" plus the constructor index, fixed for the lifetime of the instance.
     */
    protected final String schemaName;
/**
 * Frequency info ordered by annotation
 */
    protected ArrayList<FrequencyInfo> orderedFrequencyInfoByAnnotation;
    /**
     * Descending hit count, equal counts by ascending annotation; null until getFrequencyInfo
     * builds it.
     */
    protected ArrayList<FrequencyInfo> orderedFrequencyInfoByFrequency;
    /**
     * Keyed by hit text (an annotation, or a complex hit string with its splitters replaced);
     * never more than 100000 keys.
     */
    protected HashMap<String, FrequencyInfo> frequencyMap;
    protected SearchStatistics statistics;
    protected boolean patternNeedsFullStatistics;
    /**
     * -1 until a non-empty pattern is found; with firstNonEmptyPatternIndex it names the cell
     * whose annotation represents each frequency entry.
     */
    protected int firstNonEmptyLayerIndex;
    protected int firstNonEmptyPatternIndex;
/**
 * True if the query has at most one non empty pattern
 */
    protected boolean isSimpleQuery;
    /**
     * True when more than one layer holds a non-empty pattern.
     */
    protected boolean isMultipleLayerQuery;
    protected boolean isExecuting;
    protected boolean keepExecuting;
    protected int nGramSizeLeftFromHit;
    protected int nGramSizeRightFromHit;
    protected int nLayers;
    protected int nPatternsPerLayer;
    /**
     * One entry per layer; replaced as a whole whenever the matrix size is set.
     */
    protected SearchLayer[] searchLayers;
/**
 * Used for each file and hit to determine whether the order constraints and global time constraints are met.
 */
    protected int[][] globalHitAnnId;
    protected int[][] globalHitTierId;
    protected int[][] globalHitPosition;
    protected long[][] globalHitBeginTime;
    protected long[][] globalHitEndTime;
    /**
     * The file of the current hit, set by clearHitData and stored with every remembered hit.
     */
    protected int globalHitFileId;
    /**
     * Prepared lazily with scroll-insensitive, read-only result sets and closed whenever the
     * matrix size changes.
     */
    private PreparedStatement _prepStatComplexHitResultData;
    private PreparedStatement _prepStatCheckValidDuration;
    /**
     * Zero or less disables each limit.
     */
    private long _minimalDuration = 0, _maximalDuration = 0, _beginAfter = 0, _endBefore = 0;
    protected String currentTranscriptionTierDomain;
    /**
     * Null when the node has no tiers, empty when the full domain was not requested, otherwise an
     * SQL condition listing all tiers of the node.
     */
    protected String fullTranscriptionTierDomain;
    /**
     * Set by setTierDomainForLayers when the node has no tiers or some layer matched no tier.
     */
    protected boolean thereIsALayerWithAnEmptyTierDomain;
}
