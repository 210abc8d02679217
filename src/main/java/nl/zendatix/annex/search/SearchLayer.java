/*
 * Holds one search layer's query as parallel lists, one entry per added pattern: the pattern text,
 * whether it is negated, its split mode, a compiled regular expression when asked for, inner and
 * outer constraints, and per-pattern hit arrays. addPattern is the only writer of these lists, so
 * index i in each list describes the same pattern. Tier constraints and the tier-id string are
 * kept apart and set on their own. The getters hand out the stored lists and arrays themselves,
 * and display renders all of it as indented text lines.
 */
package nl.zendatix.annex.search;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SearchLayer {
    
    /**
     * Stays true until a pattern that is non-empty after NOT stripping is added, so "NOT()" alone
     * still leaves the layer empty.
     */
    private boolean isEmpty = true;
        
    /**
     * Each list below gains exactly one entry per addPattern call, empty patterns included, so
     * these lists always have the same size.
     */
    private ArrayList<String> patterns;
    private ArrayList<Boolean> patternsNOTMode;
    private ArrayList<Pattern> regExpPatterns;
    private ArrayList<String[]> modes;
    private ArrayList<String> innerConstraints;  
    private ArrayList<String> outerConstraints;
    private ArrayList<String> tierConstraints;  
    
    
    private ArrayList<int[]> hitAnnIdsForPattern; // dim: patterns -> all anns' ids
    private ArrayList<int[]> hitNumbersForPattern; // dim: patterns -> all anns' number of hits
    /**
     * Shared by all patterns and allocated once, at the first non-empty pattern, so it stays null
     * while the layer is empty.
     */
    private int[] hitFileIds; // all files' ids
    
    private String tierIdsInLayerDomain;
    
    
    public SearchLayer() {
        patterns = new ArrayList<String>();
        patternsNOTMode = new ArrayList<Boolean>();
        regExpPatterns = new ArrayList<Pattern>();
        modes = new ArrayList<String[]>();
        innerConstraints = new ArrayList<String>();     
        outerConstraints = new ArrayList<String>();    
        tierConstraints = new ArrayList<String>();   
        hitAnnIdsForPattern = new ArrayList<int[]>();
        hitNumbersForPattern = new ArrayList<int[]>();
        tierIdsInLayerDomain = "";
    }
    
    
   /**
    * The mode string must split into at least three parts for a non-empty pattern: part 0 is shown
    * as the target, part 1 picks case handling, and part 2 picks regular-expression matching.
    * Fewer parts throw ArrayIndexOutOfBoundsException.
    */
   public void addPattern(String pattern, String mode, String innerConstraint, String outerConstraint) {
        boolean notMode = false;
        
        // Each NOT( ... ) wrapper flips the flag, so "NOT(NOT(foo))" ends as "foo" with notMode
        // false, and "NOT( foo )" ends as "foo" with notMode true.
        while (isNOTPattern(pattern)) {
            notMode = !notMode;
            pattern = stripNOTPattern(pattern);
        }
        
        patterns.add(pattern);
        patternsNOTMode.add(notMode);
        
        // Empty patterns still take a slot in every list, with nulls below, so indexes stay
        // aligned with the caller's pattern positions.
        if (pattern.length() > 0) {
            isEmpty = false;
            
            // The compared values carry a leading space, so the mode text must hold " case
            // sensitive" or " regular expression" after the separator for those branches to apply.
            String[] queryModes = mode.split("xxxMODE_SPLITTERxxx");
            modes.add(queryModes);
            
            if (queryModes[2].equals(" regular expression")) {
            
                if (queryModes[1].equals(" case sensitive")) {
                    regExpPatterns.add(Pattern.compile(pattern));
                } else {
                    regExpPatterns.add(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE));
                }
                
            } else {
                regExpPatterns.add(null);
            }
            
            hitAnnIdsForPattern.add(new int[100000]); // 100,000 max anns.
            hitNumbersForPattern.add(new int[100000]); 
            if (hitFileIds == null) hitFileIds = new int[100000]; // 100,000 max anns. a layer

        } else {
            // Callers must treat a null mode, regex or hit array at an index as an empty pattern
            // slot.
            modes.add(null);
            regExpPatterns.add(null);
            hitAnnIdsForPattern.add(null);
            hitNumbersForPattern.add(null);
        }
        
        innerConstraints.add(innerConstraint);     
        outerConstraints.add(outerConstraint); 
    }
    
    public void addTierConstraint(String constraint) {
        tierConstraints.add(constraint);
    }
    
    public int getNumberOfPatterns() {
        return patterns.size();
    }
    
    public String getPattern(int i) {
        return patterns.get(i);
    }
    
    public boolean getPatternNOTMode(int i) {
        return patternsNOTMode.get(i);
    }
    
    public Pattern getRegExpPattern(int i) {
        return regExpPatterns.get(i);
    }
    
    public String[] getMode(int i) {
        return modes.get(i);
    }
    
    public String getInnerConstraint(int i) {
        return innerConstraints.get(i);
    }
       
    public ArrayList<String> getTierConstraints() {
        return tierConstraints;
    }
    
    public void setTierIdsInLayerDomain(String tierIds) {
        tierIdsInLayerDomain = tierIds;
    }
    
    public String getTierIdsInLayerDomain() {
        return tierIdsInLayerDomain;
    }
        
    public String getOuterConstraint(int i) {
        return outerConstraints.get(i);
    }
    
    public int[] getHitAnnIdsForPattern(int i) {
        return hitAnnIdsForPattern.get(i);
    }
    
    public int[] getHitNumberForPattern(int i) {
        return hitNumbersForPattern.get(i);
    }
       
    public int[] getHitFileIds() {
        return hitFileIds;
    }
        
    /**
     * Returns -1 when there are no patterns or all of them are empty.
     */
    public int getIndexOfFirstNonEmptyPattern() {
        for (int i = 0; i < patterns.size(); i++) {
            if (patterns.get(i).length() > 0) {
                return i;
            }
        }
        
        return -1;
    }
        
    public boolean isEmpty() {
        return isEmpty;
    }
    
    /**
     * Only the trimmed ends are checked, so "NOT(a) OR NOT(b)" also counts as one NOT pattern.
     */
    public static boolean isNOTPattern(String pattern) {
        return (pattern.trim().startsWith("NOT(") && pattern.trim().endsWith(")"));
    }
    
    public static String stripNOTPattern(String pattern) {
        if (!isNOTPattern(pattern)) return pattern;

        String trimmed = pattern.trim();
        // Drops the four characters "NOT(" and the final ")", then trims, e.g. "  NOT( x ) " gives
        // "x".
        return trimmed.substring(4, trimmed.length()-1).trim();
    }
    
    /** Human readable dump of the layer's patterns and constraints. */
    public String display() {
        StringBuilder dump = new StringBuilder("\tPatterns and inner constraints: ");
        
        if (isEmpty()) {
            dump.append("[EMPTY LAYER]");
        } else {
            dump.append("First non-empty pattern: ").append(getIndexOfFirstNonEmptyPattern());
        }
        dump.append("\r\n");
        
        // Modes are read only for non-empty patterns, because empty slots store a null mode array.
        for (int j = 0; j < getNumberOfPatterns(); j++) {
            if (patterns.get(j).length() > 0) {
                String mtarget = getMode(j)[0];
                String mcase = getMode(j)[1];
                String mmatch = getMode(j)[2];
                boolean not = getPatternNOTMode(j);
                
                dump.append("\t\t#").append(j).append(" |");
                dump.append(not ? " [NOT] " : "").append("" + patterns.get(j) + "| as ");
                dump.append(mtarget).append(" ").append(mcase).append(" ").append(mmatch);
                dump.append("\r\n");
                dump.append("\t\t\tinner: " + getInnerConstraint(j)).append("\r\n");
                dump.append("\t\t\touter: " + getOuterConstraint(j)).append("\r\n");
            } else {
                dump.append("\t\t#").append(j).append(" |[EMPTY]|").append("\r\n");
            }
        }
        
        ArrayList<String> tc = getTierConstraints();
        if (tc.size() > 0) {
            dump.append("\tTier constraints: ").append("\r\n");
        }
        for (int j = 0; j < tc.size(); j++) {
            dump.append("\t\t").append(tc.get(j)).append("\r\n");
        }
        
        dump.append("\tTierIdsInLayerDomain: ").append(getTierIdsInLayerDomain()).append("\r\n");
        
        return dump.toString();
    }
}
