package nl.zendatix.annex.search;

import java.util.ArrayList;

/**
 * One hit as getHits gives it: the annotation with its context, where the hit lies in it, and its
 * tier and file.
 */
public class SearchHit {
    public String annotation;
    /** nearest annotation first */
    public ArrayList<String> leftContext = new ArrayList<String>();
    public ArrayList<String> rightContext = new ArrayList<String>();
    /** 1-based */
    public int positionInTier;
    public long beginTime, endTime;
    public int hitNumberInAnnotation, hitPositionInAnnotation, hitLength;
    public String tierName, tierType, participant, annotator;
    public String transcriptionName, transcriptionNodeId;
    public boolean aligned;
}
