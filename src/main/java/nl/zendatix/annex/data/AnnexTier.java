package nl.zendatix.annex.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Annotations, divided over tiers (a.k.a logical layers in time intervals/participants).
 */
public class AnnexTier implements Serializable {
    public String name; // name of this tier
    public String defaultLocale; // optional
    public String annotator; // optional
    public String type; // a name from the LinguisticType set
    public String participant; // "unknown" if not known (not null)
    public AnnexTier parentTier; // null for top level tiers
    public boolean hasVirtualTime; // true if the times are virtual, not positions in the media
    /**
     * This list is never null after construction. Insertion order is kept, and parseTextLines
     * relies on that order following virtual time.
     */
    public ArrayList<AnnexAnnotation> annotations;

    /**
     * name and type are required. participant starts as "unknown" and annotations as an empty
     * list, so callers can append at once.
     */
    public AnnexTier(String name, String type) {
        this.name = name;
        this.type = type;
        if (name == null)
            throw new NullPointerException("Tier name must be set");
        if (type == null)
            throw new NullPointerException("Tier type must be set");
        annotations = new ArrayList<AnnexAnnotation>();
        participant = "unknown";
        defaultLocale = null;
        annotator = null;
        parentTier = null;
        hasVirtualTime = false;
    }

    /**
     * Append an annotation to this tier. No duplicate check is performed.
     * @param annotation the AnnexAnnotation to be added.
     */
    public void addAnnotation(AnnexAnnotation annotation) {
        annotations.add(annotation);
    }
}
