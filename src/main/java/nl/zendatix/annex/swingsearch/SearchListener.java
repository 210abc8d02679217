package nl.zendatix.annex.swingsearch;

/**
 * What a search panel hears from the domain, history and result panels.
 */
public interface SearchListener {

    /** The domain is loaded and its tier names, types, participants and annotators are known. */
    void domainChanged();

    /** The query ended or was stopped. */
    void queryStopped();

    /** Restores a query as the history keeps it. */
    void setQuery(String query);
}
