package nl.zendatix.annex.search;

/**
 * How often one hit string was found, with the ids of its first hit as an example.
 */
public class FrequencyInfo {
    public String annotation;
    public int numberOfHits;
    /** the number of distinct hit strings */
    public int nOccurences;
    public int annId, fileIndex, layerIndex, patternIndex;
    public int hitPositionInAnnotation, hitLength;
}
