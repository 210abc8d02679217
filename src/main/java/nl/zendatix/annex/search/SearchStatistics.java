/*
 * Tracks search progress counters and the time since construction or the last reset.
 */
package nl.zendatix.annex.search;

public class SearchStatistics {

    public float progress;
    public int nAnnotationsSearched;
    public int nAnnotationsWithHit;
    public int nHits;
    public int nFrequencyInfoItems;
    /**
     * Reset restarts this clock, so getAge measures milliseconds since the latest reset.
     */
    private long startAge;
    
    
    public SearchStatistics() {
        startAge = System.currentTimeMillis();
    }
    
    public long getAge() {
        return (System.currentTimeMillis() - startAge);
    }
    
    public void reset() {
        progress = 0.0f;
        nAnnotationsSearched = 0;
        nAnnotationsWithHit = 0;
        nHits = 0;
        startAge = System.currentTimeMillis();
    }
}
