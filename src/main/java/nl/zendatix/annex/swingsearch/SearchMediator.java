/*
 * Links the search panels to their engines. Each query id maps to its own HSQLDBQuery, and most
 * methods forward to the query of the given id. The mediator also keeps each query's matrix usage
 * and its listener. It keeps a properties file of settings, read once in the constructor and
 * rewritten on every put. Ids come from a counter shared by all mediators, so no two queries in
 * one program share an id.
 */
package nl.zendatix.annex.swingsearch;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import nl.zendatix.annex.search.FrequencyInfo;
import nl.zendatix.annex.search.HSQLDBQuery;
import nl.zendatix.annex.search.SearchHit;
import nl.zendatix.annex.search.SearchStatistics;

import org.apache.log4j.Logger;

/**
 * Between the search panels and their engine: one HSQLDBQuery per query id, and the settings
 * file that keeps the query histories between runs.
 */
public class SearchMediator {
    private static Logger _logger = Logger.getLogger(SearchMediator.class.getName());

    /** HSQLDBQuery keeps its tables in a schema named after the query id, in one database per program. */
    private static int nQueries = 0;
    private HashMap<String, HSQLDBQuery> queries = new HashMap<String, HSQLDBQuery>();
    /**
     * Cleared by doQuery, so setMatrixUsage must come after doQuery for the usage to stay with the
     * new query.
     */
    private HashMap<String, boolean[][]> matrixUsage = new HashMap<String, boolean[][]>();
    /**
     * One listener per query id; a later addSearchListener for the same id replaces the earlier
     * one.
     */
    private HashMap<String, SearchListener> listeners = new HashMap<String, SearchListener>();
    private File settingsFile;
    private Properties settings = new Properties();

    public SearchMediator(File settingsFile) {
        this.settingsFile = settingsFile;
        // A missing file leaves the settings empty, and so does a read error, which is only
        // logged.
        if (settingsFile.exists()) {
            try {
                FileInputStream in = new FileInputStream(settingsFile);
                settings.load(in);
                in.close();
            } catch (IOException e) {
                _logger.warn("Cannot read settings: " + settingsFile + ": " + e);
            }
        }
    }

    public String createQuery() {
        int queryId;
        // The class lock guards the static counter, which mediators on any thread share.
        synchronized (SearchMediator.class) {
            queryId = nQueries++;
        }
        queries.put(Integer.toString(queryId), new HSQLDBQuery(queryId));
        return Integer.toString(queryId);
    }

    /**
     * queryId must be an id returned by createQuery, or this returns null.
     */
    private HSQLDBQuery query(String queryId) {
        return queries.get(queryId);
    }

    public Color getBackgroundColor() {
        // A new Color for each call.
        return new Color(225, 232, 240);
    }

    public ArrayList getSearchModes(String queryId) {
        return query(queryId).getSearchModes();
    }

    public void setDomain(ArrayList<File> eafFiles, String queryId) {
        query(queryId).setDomain(eafFiles);
    }

    public ArrayList<File> getDomain(String queryId) {
        return query(queryId).getDomain();
    }

    public float getDomainInitializationProgress(String queryId) {
        return query(queryId).getDomainInitializationProgress();
    }

    public ArrayList<File> getProblemFiles(String queryId) {
        return query(queryId).getProblemFiles();
    }

    public ArrayList<String> getTierTypes(String queryId) {
        return query(queryId).getTierTypes();
    }

    public ArrayList<String> getTierNames(String queryId) {
        return query(queryId).getTierNames();
    }

    public ArrayList<String> getParticipants(String queryId) {
        return query(queryId).getParticipants();
    }

    public ArrayList<String> getAnnotators(String queryId) {
        return query(queryId).getAnnotators();
    }

    public void doQuery(String encodedQuery, String queryId) {
        matrixUsage.remove(queryId);
        query(queryId).doQuery(encodedQuery);
    }

    /** Which cells of a multiple-layer query hold a pattern, for showing its hits. */
    public void setMatrixUsage(boolean[][] usage, String queryId) {
        matrixUsage.put(queryId, usage);
    }

    public boolean[][] getMatrixUsage(String queryId) {
        return matrixUsage.get(queryId);
    }

    public boolean isRunning(String queryId) {
        return query(queryId).isRunning();
    }

    public SearchStatistics getSearchStatistics(String queryId) {
        return query(queryId).getSearchStatistics();
    }

    public void cancelQuery(String queryId) {
        query(queryId).cancelQuery();
    }

    public ArrayList<SearchHit> getHits(int fromIndex, int toIndex, int contextSize, String queryId) {
        return query(queryId).getHits(fromIndex, toIndex, contextSize);
    }

    public ArrayList<FrequencyInfo> getFrequencyInfo(int from, int to, boolean orderByFrequency, String queryId) {
        return query(queryId).getFrequencyInfo(from, to, orderByFrequency);
    }

    public void addSearchListener(SearchListener listener, String queryId) {
        listeners.put(queryId, listener);
    }

    /** Tells the panel of the query that it ended or was stopped. */
    public void queryStopped(String queryId) {
        // A query without a listener is skipped.
        if (listeners.get(queryId) != null) {
            listeners.get(queryId).queryStopped();
        }
    }

    public String getPersistent(String key) {
        // Null for a key never stored.
        return settings.getProperty(key);
    }

    public void putPersistent(String key, String value) {
        // Each put rewrites the whole file. If writing fails the value is only logged and stays in
        // memory for this run.
        settings.setProperty(key, value);
        try {
            FileOutputStream out = new FileOutputStream(settingsFile);
            settings.store(out, "search panel settings");
            out.close();
        } catch (IOException e) {
            _logger.warn("Cannot write settings: " + settingsFile + ": " + e);
        }
    }
}
