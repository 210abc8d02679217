package nl.zendatix.annex.search;

import java.awt.Color;
import java.awt.Font;

/**
 * The search modes, with the leading space that SearchQuery and SearchLayer compare with, and the
 * look of the search panels.
 */
public class Constants {

    public static final String[] targetModes = {" Annotation", " N-gram within annotation", " N-gram over annotations"};
    public static final String[] caseModes = {" case sensitive", " case insensitive"};
    public static final String[] matchModes = {" exact match", " substring match", " regular expression"};

    public static final Font normalFont = new Font("Dialog", Font.PLAIN, 12);
    public static final Font bigBoldFont = new Font("Dialog", Font.BOLD, 14);
    public static final Color CONSTRAINT_LABEL_COLOR = new Color(230, 230, 200);
}
