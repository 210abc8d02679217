package nl.zendatix.annex.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import nl.zendatix.annex.data.ShoeboxTiers.TierType;

import org.apache.log4j.Logger;

/**
 * Class ShoeboxParser is a Transcription reader that can parse files in the
 * Toolbox/Shoebox export format.
 * <br> *****************************************************************
 * <br> This format consists of a file header on the form:
 * <br> \_sh v3.0  276  _
 * <br> followed by a list of records, where each record starts with a record
 * marker line followed by one or more tier lines.
 * <br> A record looks like this:
 * <br> \ref Record number1
 * <br> \col The quick brown
 * <br> \eng some translation
 * <br>  continued on a second line
 * <br> \col The fox
 * <br> The tier structure is either guessed from the file itself or read from
 * a .typ or .mkr file given to the constructor.
 * <br>
 * When the parser has been created, the file is read with
 * <br> some_shoebox_parser.parse(annex_transcription);
 * where annex_transcription is a prefabricated AnnexTranscription object.
 */
public class ShoeboxParser {

    private static Logger _logger = Logger.getLogger(ShoeboxParser.class.getName());

    //  the default reftag is \ref
    public String REF_TAG = "ref";
    //  the tier structure of the file
    private ShoeboxTiers tiers;

    private File file;
    private boolean knownTiers;
    private HashMap<String, String> _encodingHash = new HashMap<String, String>();

    /**
     *
     * Create a new Shoebox parser Define the shoebox file to read
     *
     * @param shoeboxFile
     * @throws IOException if I/O exception occurs
     */
    public ShoeboxParser(File shoeboxFile) throws IOException {
        this.file = shoeboxFile;
        this.tiers = new ShoeboxTiers();
        this.knownTiers = false;
        //  sniff to guess
        guessRefTag();
    }

    /**
     *
     * Define some meta information as a reader to the file Define the tag
     * structure of the file and what tag is the name tag.
     *
     * @param shoeboxFile - the file that has all data.
     * @param metaFile - a .mkr marker file or a .typ file describing the
     * tiers and the record marker.
     */
    public ShoeboxParser(File shoeboxFile, File metaFile) {
        this.knownTiers = true;
        this.file = shoeboxFile;
        // Only a name ending in ".mkr" is read as a marker file. Any other name is read as a .typ
        // file. guessRefTag is not called here, so REF_TAG comes from the meta file or stays
        // "ref".
        if (metaFile.getName().endsWith(".mkr")) {
            readMarkerFile(metaFile);
        } else {
            readMetaFiles(metaFile, null);
        }
    }

    /**
     *
     * Define some meta information as a reader to the file Define the tag
     * structure of the file and what tag is the name tag. This takes a .mkr
     * file as input.
     *
     *
     * @param markerFile - the marker file ending with .mkr.
     */
    public void readMarkerFile(File markerFile) {
        _logger.debug("Reading marker file " + markerFile);
        this.tiers = new ShoeboxTiers();
        try {
            BufferedReader read = new BufferedReader(new FileReader(markerFile));
            String line = null;
            String marker = null;
            String charset = null;
            String stereotype = null;
            String parent = null;

            while ((line = read.readLine()) != null) {
                if (line.startsWith("marker:")) {
                    // The offsets 7, 7, 11 and 8 are the lengths of the prefixes "marker:",
                    // "parent:", "stereotype:" and "charset:".
                    marker = line.substring(7, line.length()).trim();
                } else if (line.startsWith("parent:")) {
                    parent = line.substring(7, line.length()).trim();
                } else if (line.startsWith("stereotype:")) {
                    stereotype = line.substring(11, line.length()).trim();
                } else if (line.startsWith("charset:")) {
                    // The charset line closes a marker block, so it must be the last field of each
                    // block. A field missing from a block keeps its value from the previous block.
                    charset = line.substring(8, line.length()).trim();
                    //  now we can assign tag to this record
                    if ("null".equals(parent)) {
                        //  if its the top level its a ref..
                        this.REF_TAG = marker;
                        this.tiers.put("ref", TierType.REF);
                    } else {
                        //  decide type.
                        TierType type = TierType.UNKNOWN;
                        if ("Symbolic Subdivision".equals(stereotype)) {
                            type = TierType.ALIGNED;
                        } else if ("Time".equals(stereotype)) {
                            type = TierType.TIME;
                        }
                        // deals with encodings
                        if ("UTF-8".equals(charset)) {
                            _encodingHash.put(marker, "UTF-8");
                        } else {
                            // Any charset other than exactly "UTF-8" is read as ISO-8859-1.
                            _encodingHash.put(marker, "ISO-8859-1");
                        }
                        this.tiers.put(marker, type);
                        // store the parent of this marker
                        this.tiers.setParent(marker, parent);
                        // Evidence of +5 or -5 fixes whether a marker is a time tier, based on the
                        // declared stereotype.
                        if (type == TierType.TIME) {
                            tiers.addTimeEvidence(marker, 5);
                        } else {
                            //make sure i is NOT time
                            tiers.addTimeEvidence(marker, -5);
                        }
                    }
                }
            }
            //  done read
            read.close();
        } catch (IOException e) {
            _logger.error("IOException in readMarkerFile: " + e + " for: " + markerFile);
        }
        _logger.info("typ file tier structure: " + tiers + " for: " + markerFile);
    }

    /**
     *
     * Define some meta information as a reader to the file Define the tag
     * structure of the file and what tag is the name tag. This takes a .typ
     * file as input.
     *
     * @param typFile - the file that has the typ for the records
     * @param langFile - not used.
     */
    public void readMetaFiles(File typFile, File langFile) {
        this.tiers = new ShoeboxTiers();
        try {
            BufferedReader typ = new BufferedReader(new FileReader(typFile));
            String line = null;
            String marker = null;
            while ((line = typ.readLine()) != null) {
                // Tabs become spaces first so that the prefix checks below, which expect a space,
                // also match tab-separated lines. The offsets 11, 6 and 13 are the lengths of
                // those prefixes.
                line = line.replace('\t', ' '); // replace all tabs with single spaces
                if (line.startsWith("\\mkrRecord ")) {
                    this.REF_TAG = line.substring(11, line.length()).trim();
                    this.tiers.put("ref", TierType.REF);
                }
                // \+mkr subr sr 1 0 utf-8 0 00-00 % m % ++
                if (line.startsWith("\\+mkr ")) {
                    marker = line.substring(6, line.length()).trim();
                    // Every marker from a .typ file is UNKNOWN, so no tier read this way is
                    // ALIGNED or TIME.
                    this.tiers.put(marker, TierType.UNKNOWN);
                } else if (line.startsWith("\\mkrOverThis ") && (marker != null)) {
                    //  set last marker parent to this (if last was a +mkr tag
                    String parent = line.substring(13, line.length()).trim();
                    this.tiers.setParent(marker, parent);
                    // Only the first \mkrOverThis after a \+mkr sets a parent. A later one is
                    // ignored until the next \+mkr.
                    marker = null;
                }
            }
            //  now we have identified all tiers...
            typ.close();
        } catch (IOException e) {
            _logger.error("IOException in readMetaFiles: " + e + " for: " + typFile);
        }
        _logger.info("typ file tier structure: " + this.tiers + " for: " + typFile);
    }

    /**
     * Set a guess for the REF_TAG. Uses whichever of the \ref or \r markers
     * occurs first in the file.
     */
    private void guessRefTag() throws IOException {
        try {
            BufferedReader read = new BufferedReader(new FileReader(this.file));
            String line = null;

            while ((line = read.readLine()) != null) {
                line = line.replace('\t', ' ');
                // Only the first line that matches decides. Tabs were replaced with spaces above,
                // so "\ref" followed by a tab matches as well. A bare "\r" line without content
                // does not match.
                if (line.startsWith("\\ref ") || line.equals("\\ref")) {
                    // Main case: \ref-marker found. Is already REF_TAG default.
                    this.REF_TAG = "ref";
                    if (line.equals("\\ref")) {
                        _logger.warn("First record marker ref tag line has no content in: " + file);
                    }
                    read.close();
                    return;
                } else if (line.startsWith("\\r ")) {
                    this.REF_TAG = "r";
                    _logger.info("Assuming record marker " + this.REF_TAG + " for: " + this.file);
                    read.close();
                    return;
                }
            }
            //  done read
            read.close();
        } catch (IOException ioe) {
            _logger.warn("IOException in guessRefTag: " + ioe + " for: " + this.file);
            // The exception is rethrown, so the one-argument constructor fails when the file
            // cannot be read.
            throw ioe;
        }
        // Reached only when no line matched. REF_TAG keeps its current value.
        _logger.warn("Neither ref nor r record marker found, assuming " + this.REF_TAG + " for: " + this.file);
    }

    /**
     * Parses the shoebox file and adds its tiers and annotations to the given
     * AnnexTranscription.
     *
     * @throws IOException if I/O exception occurs
     */
    public void parse(AnnexTranscription transcription) throws IOException {
        try {
            FlexEncReader reader = null;
            // With known tiers, the reader gets the per-marker encodings collected from a .mkr
            // file. For a .typ file that map stays empty.
            if (knownTiers) {
                reader = new FlexEncReader(new FileInputStream(file), _encodingHash);
            } else {
                reader = new FlexEncReader(file);
            }
            ShoeboxRecord record = null;
            ShoeboxRecord lastRecord = null;
            //  0 while still reading the file header
            int state = 0;
            int recCount = 0;
            String line = null;
            //  how many lines do we have in this file
            int lineNumber = 0;
            StringBuilder header = new StringBuilder();
            //  there can be whitespace-only lines in this
            int emptyCount = 0, emptyLen = 0;
            long lastTime = 0;

            //  go line by line.
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                // Empty lines are skipped. Whitespace-only lines are only counted and still go
                // through the steps below.
                if (line.length() == 0) {
                    // Line is empty. Skip it.
                    continue;
                }
                if (line.trim().length() == 0) {
                    // Line contains whitespace-only content
                    emptyCount++;
                    emptyLen += line.length();
                }
                if (line.indexOf('\t') != -1) {
                    // Whitespaces: Expand all tabs in line string:
                    _logger.info("Expanding tabs using 8 char tabstop size in line " + lineNumber + " of: " + file);
                    // Tabs are expanded before the tag is read, so any column positions taken from
                    // this line count expanded spaces at a tabstop of 8.
                    line = DataUtil.expandTabs(line, 8);
                }
                // A record is committed only after the record that follows it has been read, so
                // provideAlternativeTime always receives the record's successor. Here lastRecord
                // is committed with record as its successor, and then the pair shifts by one.
                // lastTime carries the value returned by each call into the next, so records must
                // be committed in file order.
                if (REF_TAG.equals(ShoeboxRecord.getTierTag(line))) {
                    //  new record, create new record and lastrecord should commit
                    if (lastRecord != null) {
                        //  provide record  with alternative timings
                        lastTime = lastRecord.provideAlternativeTime(record, lastTime);
                        createTranscription(lastRecord, transcription);
                    }
                    //  save last record for later parsing...
                    lastRecord = record;
                    //  parsing of a record is creating a ShoeboxRecord...
                    record = new ShoeboxRecord(line, this.tiers, this.knownTiers);
                    if (state == 0) {
                        //  this is the first record
                        state = 1;
                    }
                } else if (state == 0) {
                    //  add all lines as beeing header info
                    header.append("ShoeboxHeader = '");
                    header.append(line.trim());
                    header.append("'\n");
                } else if (line.startsWith("\\ELANMedia")) {
                    header.append(ShoeboxRecord.getTierTag(line)).append(" = '");
                    header.append(ShoeboxRecord.getTierContent(line)).append("'\n");
                } else {
                    //  new info...
                    //  add this info to the record
                    record.put(line, file.getCanonicalPath());
                }
            }
            // The header info is set before the pending records are committed.
            transcription.setInfo(header.toString());
            //  we have just parsed the last line....
            //  parse the last record
            if (lastRecord != null) {
                lastTime = lastRecord.provideAlternativeTime(record, lastTime);
                createTranscription(lastRecord, transcription);
            }
            if (record != null) {
                lastTime = record.provideAlternativeTime(null, lastTime);
                createTranscription(record, transcription);
            }
            reader.close();
            if (emptyCount > 0) {
                _logger.info("Whitespace-only lines: " + emptyCount + " (spaces: " + emptyLen + ") in: " + file);
            }
        } catch (IOException e) {
            _logger.warn("IOException in parse: " + e + " for: " + file);
            throw e;
        }
        //  connect tiers to content
        String assoc = createTierAssociations(transcription);
        // The log is empty only when there are no tier names, which is rejected.
        if (assoc.length() == 0) {
            _logger.warn("ShoeboxParser: No tiers found in: " + file);
            throw new IOException("File contains no Shoebox tiers at all");
        } else {
          _logger.debug("ShoeboxParser: Tiers: " + assoc + " in file: " + file);
        }
    }

    /**
     * Tokenize the content of the given tier (one word per annotation,
     * equipartite alignment) and add tokens to tier.
     */
    public void tokenizeTier(AnnexTier tier, String content, int longest, long startTime, long endTime) {
        int position = 0, lastPosition = 0;

        //  just strip out tokens, if exists
        while (content.length() > 0) {
            String token = null;
            // Chars at positions lastPosition to (position-1) are covered by the token:
            int firstSpace = content.indexOf(' ');
            if (firstSpace == -1) {
                token = content;
                content = "";
                lastPosition = position;
                // The last token always ends at longest, the aligned width of the record, not at
                // its own length.
                position = longest;
            } else {
                lastPosition = position;
                token = content.substring(0, firstSpace);
                // position counts characters of the original content, including the runs of spaces
                // removed below. Example: content "ab  cd", longest 10, times 0..1000. Token "ab"
                // spans positions 0..4, which gives 0..400. Then "cd" spans 4..10, which gives
                // 400..1000.
                position += token.length();
                // Strip remaining part of content of all following spaces:
                int nextWords;
                for (nextWords = firstSpace + 1; (nextWords < content.length()) && (content.charAt(nextWords) == ' '); nextWords++) ;
                content = content.substring(nextWords);
                // Number of chars deleted (position move):
                position += nextWords - firstSpace;
                if (content.length() == 0) {
                    // Last token in tier, ends at the longest aligned length:
                    position = longest;
                }
            }
            AnnexAnnotation annexAnnot = new AnnexAnnotation(token, getAlignTime(lastPosition, longest, startTime, endTime), getAlignTime(position, longest, startTime, endTime), true, null);
            // Heuristic to mark it as interpolated...
            annexAnnot.interpolatedTime = (lastPosition != 0) || (position != longest);
            //  just add the word
            tier.addAnnotation(annexAnnot);
        }
    }

    /**
     * Export a record from the shoebox record to the transcription. The
     * transciption may have all previous information from past records.
     *
     */
    private void createTranscription(ShoeboxRecord record, AnnexTranscription transcription) {
        //  all tiers must be transcribed into an annexTier in the transcription
        //  if this is the first time tier occurs, create annex tier around it
        for (String iterateTag : record.tags()) {
            //  but before we know that content exist
            if (record.getContent(iterateTag) == null) {
                continue;
            }
            // use the appropriate solution
            switch (record.getTierType(iterateTag)) {
                //  plain, add one big rectangle
                case REF:
                case BLOCK: 
                case UNKNOWN: {
                    AnnexTier tier = getOrCreateTier(transcription, iterateTag);
                    AnnexAnnotation annexAnnot = new AnnexAnnotation(record.getContent(iterateTag), record.getStartTime(), record.getEndTime(), true, null);
                    tier.addAnnotation(annexAnnot);
                    break;
                }
                //  word for word aligned
                case ALIGNED: {
                    AnnexTier tier = getOrCreateTier(transcription, iterateTag);
                    this.tokenizeTier(tier, record.getContent(iterateTag), record.getLongestAlignedTier(), record.getStartTime(), record.getEndTime());
                    break;
                }
                default:
                    break;
            }
        }
        //  now everything has been added.
    }

    /**
     * Sets the parent tier of each tier in the transcription and, for aligned
     * tiers, the reference annotation of each annotation on the parent tier.
     * Unaligned tiers get their whitespace cleaned up. Tiers with a single
     * annotation (other than ELANMedia tiers) are only logged.
     *
     * @return a log of the tier associations, empty if no tiers were found
     */
    //  this have to be done last after all data is read and parsing is ended.
    private String createTierAssociations(AnnexTranscription transcription) {
        AnnexTier childTier;
        AnnexTier parentTier;

        //  names are given with respect to the order in the file:
        StringBuilder assocLog = new StringBuilder();
        for (String tierName : tiers.names(false)) {
            try {
                childTier = getTier(transcription, tierName);
            } catch (IllegalArgumentException e) {
                _logger.warn("Warning (createTierAssociations): tier not found: " + tierName);
                assocLog.append(tierName).append('?');
                continue;
            }
            // A tier with exactly one annotation gets no parent, no mother links and no space
            // cleanup, unless it is an ELANMedia tier; it is logged with a '1'. ELANMedia tiers are
            // only flagged with '@' and then processed normally.
            if (childTier.annotations.size() == 1) {
                if (!tierName.startsWith("ELANMedia")) {
                    AnnexAnnotation anno = childTier.annotations.get(0);
                    _logger.info("One-annotation-tier: " + tierName + "[" + anno.beginTime + "-" + anno.endTime + "] <" + anno.value + ">");
                    assocLog.append('1').append(tierName).append(' ');
                    continue;
                } else {
                    assocLog.append('@');
                }
            }
            if (tiers.getParent(tierName) == null) {
                //  nothing to find
                assocLog.append('[').append(tierName).append("] ");
                childTier.parentTier = null;
            } else {
                // A parent tier without content in the file leaves the child without parent.
                try {
                    parentTier = getTier(transcription, tiers.getParent(tierName));
                } catch (IllegalArgumentException e) {
                    _logger.warn("Warning (createTierAssociations): parent tier not found: " + tiers.getParent(tierName));
                    assocLog.append(tierName).append('<').append(tiers.getParent(tierName)).append("? ");
                    continue;
                }
                //  set parent, so other trancription methods get the hint
                childTier.parentTier = parentTier;
                if (tiers.getType(tierName) == TierType.ALIGNED) {
                    assocLog.append("A:");
                }
                assocLog.append(tierName);
                if (!"ref".equals(tiers.getParent(tierName))) {
                    assocLog.append('<').append(tiers.getParent(tierName));
                }
                assocLog.append(' ');
                // Aligned children need a deep reference tree on parents:
                if (tiers.getType(tierName) == TierType.ALIGNED) {
                    childTier.type = "ALIGNED";
                    for (int i = 0; i < childTier.annotations.size(); i++) {
                        AnnexAnnotation annot = childTier.annotations.get(i);
                        // This annotation points to its ref on parent object:
                        AnnexAnnotation mother = null;
                        // Parent annotations are assumed to be sorted by beginTime. The mother is
                        // the last one that starts at or before the child's beginTime. It stays
                        // null when the child starts before every parent annotation.
                        for (int j = 0; j < parentTier.annotations.size(); j++) {
                            AnnexAnnotation next = parentTier.annotations.get(j);
                            if (next.beginTime > annot.beginTime) {
                                break;
                            } else {
                                mother = next;
                            }
                        }
                        if (mother == null) {
                            _logger.warn("Warning: could not find mother for element " + tierName + "." + annot.value + " on level " + tiers.getParent(tierName));
                        }
                        annot.refAnnotation = mother;
                    }
                } // Do some white space cleanup for unaligned tokens (may have been merged):
                else {
                    for (int i = 0; i < childTier.annotations.size(); i++) {
                        AnnexAnnotation annot = childTier.annotations.get(i);
                        String value = annot.value;
                        if ((value.indexOf("  ") != -1)
                                || value.endsWith(" ")) {
                            // Trims the value and collapses each run of two or more spaces into
                            // one space.
                            annot.value = value.trim().replaceAll("  +", " ");
                        }
                    }
                }
            }
        }
        return assocLog.toString().trim();
    }

    /**
     * Returns the tier with the specified name or a newly created tier if none
     * is found in the transcription.
     */
    private AnnexTier getOrCreateTier(AnnexTranscription transcription, String tierName) {
        try {
            return getTier(transcription, tierName);
        } catch (IllegalArgumentException e) {
            // A new tier is appended, so tiers appear in the transcription in the order their tags
            // first occur.
            AnnexTier tier = new AnnexTier(tierName, "text");
            transcription.getTiers().add(tier);
            return tier;
        }
    }

    /**
     * Same as getOrCreateTier(), only throws Exception if tier not found.
     */
    private AnnexTier getTier(AnnexTranscription transcription, String tierName) throws IllegalArgumentException {
        AnnexTier tier = null;
        // Search linearly through all tiers by checking the name of each single tier:
        for (int i = 0; i < transcription.getTiers().size(); i++) {
            // When two tiers share a name, the first one in the list wins.
            AnnexTier iterate = transcription.getTiers().get(i);
            //  brute force search
            if (iterate.name.equals(tierName)) {
                tier = iterate;
                break;
            }
        }
        // Not found:
        if (tier == null) {
            throw new IllegalArgumentException("tier not found: " + tierName);
        }
        return tier;
    }

    /**
     * Returns a time that corresponds to the length of the content string
     * specified by position. The annotation is assumed to span the entire space
     * between startTime and endTime.
     */
    private long getAlignTime(int i, int size, long startTime, long endTime) {
        // Maps a character position to a time in proportion to the width. Example: i=4, size=10,
        // start 0, end 1000 gives 400. The cast to long truncates toward zero.
        double position = i;
        position /= size;

        long duration = endTime - startTime;
        return (long) (position * duration) + startTime;
    }

    /**
     * For debugging, print the given AnnexTranscription as simple tree.
     */
    private void printAnnexTranscription(AnnexTranscription transcription) {
        for (AnnexTier tier : transcription.getTiers()) {
            _logger.info("| " + tier.name + ": " + tier.annotations.size());
        }
    }

    /**
     * For testing only. Parses a single file, a file with its .typ or .mkr
     * file, or every file in a directory.
     */
    public static void main(String[] args) {
        if ((args.length == 0) || (args.length > 2)) {
            System.out.println("ShoeboxParser sbxfile");
            System.out.println("ShoeboxParser sbxfile typfile");
            System.out.println("ShoeboxParser -d directory");
            System.out.println("[typfile is of format .typ or .mkr]");
        } else {
            if ("-d".equals(args[0])) {
                // Make new transcription for each file in the directory and try to read it:
                ArrayList<String> errors = new ArrayList<String>();
                // Directory
                File dir = new File(args[1]);
                File[] files = dir.listFiles();
                if (files == null) {
                    System.out.println("Not a readable directory: " + args[1]);
                    return;
                }
                for (int i = 0; i < files.length; i++) {
                    try {
                        System.out.println("Parsing " + files[i].getPath());
                        new AnnexTranscription("test", AnnexParser.SHOEBOX_TYPE, files[i]);
                    } catch (RuntimeException e) {
                        System.out.println("Error in: " + files[i].getPath() + ": " + e);
                        _logger.error("RuntimeException in main for: " + files[i].getPath() + ": " + e, e);
                        errors.add(files[i].getPath());
                    }
                }
                System.out.println("Parsed " + files.length + " files.");
                System.out.println("Exceptions in: " + errors);
            } else if (args.length == 1) {
                //  read the real shoebox file
                new AnnexTranscription("test", AnnexParser.SHOEBOX_TYPE, new File(args[0]));
            } else if (args.length == 2) {
                //  read the real shoebox file
                new AnnexTranscription("test", new File(args[0]), new File(args[1]));
            }
        }
    }
}
