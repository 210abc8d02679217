/*
 * Reads annotation files of several formats into an AnnexTranscription. Both parse methods switch
 * on a numeric type constant. EAF goes to a SAX parser, CHAT and Shoebox go to their own parser
 * classes, and CSV lines go to CSVParser. Plain, HTML and XML text pass through filterXML where
 * needed and then parseTextLines, which builds one token tier. After a File parse every annotation
 * value has its whitespace collapsed. Two pieces of state are static and shared by all callers:
 * one lazily created SAXParser used by both parseEAF overloads, and the Shoebox typ file set
 * through setTypFile.
 */
package nl.zendatix.annex.data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static CHAT, Shoebox, XML and CSV parser. CHAT parsing and Shoebox parsing is
 * delayed to those classes.
 */
public class AnnexParser {

    // there is no direct link between the next items and some branching sets, so keep them equal in mind when touching one of these.
    private static final String[] fileTypeNames = {"eaf", "chat", "shoebox", "plainText", "htmlText", "xmlText", "csvText"};
    /**
     * for code sanity, and to prevent exceeding zero-based array boundaries of
     * the info arrays above
     *
     * @see #fileTypeNames
     */
    public static final int UNKNOWN_TYPE = -1;
    /**
     * Each constant is an index into fileTypeNames, so EAF_TYPE 0 gives "eaf" and TEXT_CSV_TYPE 6
     * gives "csvText"; the values must also match the switch cases in both parse methods.
     */
    public static final int EAF_TYPE = 0;
    public static final int CHAT_TYPE = 1;
    public static final int SHOEBOX_TYPE = 2;
    public static final int TEXT_PLAIN_TYPE = 3;
    public static final int TEXT_HTML_TYPE = 4;
    public static final int TEXT_XML_TYPE = 5;
    public static final int TEXT_CSV_TYPE = 6;
    /**
     * Once set, it is used by every later Shoebox parse through parse(File, ...) until replaced;
     * while it is null, ShoeboxParser is built without a typ file.
     */
    private static File _typFile;
    /**
     * Created on the first EAF parse by either parseEAF overload and then reused; it is reset
     * after each parse so the next call starts clean.
     */
    private static SAXParser _eafParser = null;
    /**
     * Guards only the lazy creation of _eafParser; the parsing itself locks on the parser object.
     */
    private static String _eafParserSyncer = new String("LOCK");
    private static Logger _logger = Logger.getLogger(AnnexParser.class.getName());
    // pairs of entity name and replacement character, each preceded and followed by a space
    private static final String htmlEntities = " nbsp \u00A0 iacute \u00ED oacute \u00F3 aacute \u00E1 amp & eacute \u00E9 ntilde \u00F1 uacute \u00FA yacute \u00FD iexcl \u00A1 "
            + "uuml \u00FC ordm \u00BA Ntilde \u00D1 ccedil \u00E7 Ouml \u00D6 iquest \u00BF egrave \u00E8 agrave \u00E0 acirc \u00E2 ocirc \u00F4 ldquo \u201C rdquo \u201D auml \u00E4 "
            + "ouml \u00F6 icirc \u00EE shy \u00AD ordf \u00AA ucirc \u00FB lsquo \u2018 rsquo \u2019 Iacute \u00CD "
            + "quot \" hellip \u2026 yuml \u00FF Uuml \u00DC Eacute \u00C9 igrave \u00EC ecirc \u00EA Uacute \u00DA Aacute \u00C1 Oacute \u00D3 gt > ograve \u00F2 lt < Ccedil \u00C7 ugrave \u00F9 "
            + "cedil \u00B8 Auml \u00C4 acute \u00B4 ndash \u2013 mdash \u2014 middot \u00B7 Iuml \u00CF iuml \u00EF euml \u00EB Euml \u00CB apos ' Agrave \u00C0 Egrave \u00C8 Igrave \u00CC Ograve \u00D2 Ugrave \u00D9 Yacute \u00DD Atilde \u00C3 atilde \u00E3 Otilde \u00D5 otilde \u00F5 "
            + "#45 - #10 \n #9 \t bull \u2022 prime \u2032 Prime \u2033 circ \u02C6 tilde ~ Scaron \u0160 scaron \u0161 laquo \u00AB raquo \u00BB #13 \r & &";

    /**
     * Sets the Shoebox typ file to use.
     *
     * @param shoeboxTypFile the file to read and use during parsing shoebox
     * files
     */
    public static void setTypFile(File shoeboxTypFile) {
        // No check is made here, so passing null switches back to the constructor without a typ
        // file.
        _typFile = shoeboxTypFile;
    }

    /**
     * Getter for the name of the given file type.
     *
     * @param type the numeric file type as used on parse call {@link #parse
     * parse}
     * @return a string representing the file type
     */
    public static String getFileTypeName(int type) {

        // check as a non existing constant may become an ugly arrayindexoutofbounds exception 
        return (type >= 0 && type < fileTypeNames.length) ? fileTypeNames[type] : "UNKNOWN";
    }

    /**
     * Returns the number of supported filetypes.
     */
    public static int getFileTypeCount() {
        // Seven names, one more than the highest type constant.
        return fileTypeNames.length;
    }

    /**
     * Parses the given file and assigns the contents to the Transcription
     * object given.<br><br> Generic Annot access:
     * <pre>
     * transcription.getTiers().get(tierIndex).annotations.get(annotIndex) (returns a {@link AnnexAnnotation AnnexAnnotation} object)
     * </pre>
     *
     * @param file the file to parse
     * @param annotationType the numeric file type as used on parse call {@link
     * #parse parse}
     * @param transcription Transcription object to fill with data from the
     * parsed file
     *
     * @return true if parse succeeded, false on unknown type or errors (errors
     * are also catched)
     */
    public static boolean parse(File file, int annotationType, AnnexTranscription transcription) {
        // Starts true and is cleared only by the default case or a caught exception; the
        // whitespace pass below runs either way, over whatever tiers the transcription holds by
        // then.
        boolean valid = true;

        try {
            switch (annotationType) {
                case EAF_TYPE:
                    parseEAF(file, transcription);
                    break;
                case CHAT_TYPE:
                    AnnexChatParser.parse(file, transcription);
                    break;
                case SHOEBOX_TYPE:
                    // The static field is read on each call, so a typ file set between two parses
                    // affects only the second.
                    if (_typFile != null) {
                        new ShoeboxParser(file, _typFile).parse(transcription);
                    } else {
                        new ShoeboxParser(file).parse(transcription);
                    }
                    valid = true;
                    break;

                // normal text
                case TEXT_PLAIN_TYPE:
                    // Plain text and CSV are read with the charset name from
                    // DataUtil.getCharsetName, while HTML and XML pass null as the charset name
                    // instead.
                    parseTextLines(DataUtil.readLines(file, DataUtil.getCharsetName(file)), transcription);
                    break;

                // html and xml entities
                case TEXT_HTML_TYPE:
                    // true turns on body-only filtering for HTML; XML passes false, which keeps
                    // all lines but adds a second unescape pass in filterXML.
                    parseTextLines(filterXML(DataUtil.readLines(file, null), true), transcription);
                    break;
                case TEXT_XML_TYPE:
                    parseTextLines(filterXML(DataUtil.readLines(file, null), false), transcription);
                    break;
                case TEXT_CSV_TYPE:
                    CSVParser.parseCSV(DataUtil.readLines(file, DataUtil.getCharsetName(file)), transcription);
                    break;
                default:
                    valid = false;
            }
        } catch (SAXException saxe) {
            valid = false;
            _logger.warn("AnnexParser.parse SAXException, skipped file: " + file.getAbsolutePath() + ": " + saxe);
        } catch (IOException ioe) {
            valid = false;
            _logger.warn("AnnexParser.parse IOException, skipped file: " + file.getAbsolutePath() + ": " + ioe);
        } catch (RuntimeException e) {
            valid = false;
            _logger.error("AnnexParser.parse RuntimeException, skipped file: " + file.getAbsolutePath() + ": " + e, e);
        }

        // Runs even after a failed parse, so partly filled tiers are normalized too.
        ArrayList<AnnexTier> tiers = transcription.getTiers();
        int changedAnnos = 0;
        int nonSpaceSpace = 0;
        for (int i = 0; i < tiers.size(); i++) {
            AnnexTier tier = tiers.get(i);
            // Null tiers, annotation lists, annotations and values are skipped without counting.
            ArrayList<AnnexAnnotation> annotations = (tier != null) ? tier.annotations : null;
            if (annotations != null) {
                for (int j = 0; j < annotations.size(); j++) {
                    AnnexAnnotation anno = annotations.get(j);
                    if (anno != null) {
                        if (anno.value != null) {
                            StringBuilder sb = new StringBuilder(anno.value.length());
                            char ch;
                            // True while the last character appended is the single space standing
                            // for a whitespace run.
                            boolean hadSpace = false;
                            boolean changed = false;
                            int localNonSpaceSpace = 0;

                            for (int k = 0; k < anno.value.length(); k++) {
                                ch = anno.value.charAt(k);
                                // Only these four characters count as whitespace; others, such as
                                // the no-break space that filterXML produces for nbsp, are kept as
                                // they are.
                                if (ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t') {
                                    // A value counts as changed when whitespace follows whitespace
                                    // or any CR, LF or TAB appears; a lone space between words
                                    // leaves it unchanged. For example, "a\t\tb" becomes "a b", is
                                    // changed, and adds 2 to localNonSpaceSpace.
                                    if (hadSpace || ch != ' ') {
                                        changed = true;
                                    }
                                    if (ch != ' ') {
                                        localNonSpaceSpace++;
                                    }
                                    if (!hadSpace) {
                                        sb.append(' ');
                                        hadSpace = true;
                                    }
                                } else {
                                    hadSpace = false;
                                    sb.append(ch);
                                }
                            }
                            // Runs at either end are collapsed but not trimmed, so "  a\n" becomes
                            // " a ".
                            if (changed) {
                                anno.value = sb.toString();
                                // A value made only of whitespace collapses to " " and then
                                // becomes ""; it is left out of both counters.
                                if (anno.value.equals(" ")) {
                                    anno.value = "";
                                } else {
                                    changedAnnos++;
                                    nonSpaceSpace += localNonSpaceSpace;
                                }
                            } else if (anno.value.equals(" ")) {
                                // use "" for non-speech annotations
                                anno.value = "";
                            }
                        }
                    }
                }
            }
        }
        // changedAnnos counts annotations, while nonSpaceSpace counts the individual CR, LF and
        // TAB characters.
        if (changedAnnos > 0) {
            _logger.debug("Whitespace stretches normalized to single space in " + changedAnnos + " annotations in file: " + file.getAbsolutePath());
        }
        if (nonSpaceSpace > 0) {
            _logger.info("CR, LF or TAB normalized to single space in " + nonSpaceSpace + " cases in file: " + file.getAbsolutePath());
        }

        return valid;

    }

    /**
     * Used by the File path; the InputSource overload below sets up the same shared parser.
     */
    private static void parseEAF(File file, AnnexTranscription transcription) throws SAXException, IOException {
        synchronized (_eafParserSyncer) {
            // Creation happens under _eafParserSyncer, so two threads making their first EAF calls
            // at once still create only one parser.
            if (_eafParser == null) {

                SAXParserFactory saxFactory = SAXParserFactory.newInstance();

                // The parser does not validate and is not namespace aware, and external general
                // and parameter entities are turned off. A ParserConfigurationException is wrapped
                // in a SAXException so the SAXException catch in parse handles it.
                saxFactory.setValidating(false);
                saxFactory.setNamespaceAware(false);

                try {
                    // no external entities
                    saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    _eafParser = saxFactory.newSAXParser();
                } catch (ParserConfigurationException pce) {
                    throw new SAXException("ParserConfigurationException: " + pce);
                }
            }
        }
        // A fresh handler per call writes into the given transcription.
        AnnexEAFHandler handler = new AnnexEAFHandler(transcription);
        // Locking on the parser lets only one thread parse at a time. If parse throws, reset is
        // skipped, and the exception reaches the caller's catch.
        synchronized (_eafParser) {
            _eafParser.parse(file, handler);
            _eafParser.reset();
        }

        // add default media descriptors if none are given
        if (transcription.getMediaDescriptors().size() == 0) {
            String name = file.getName();
            // Drops the last three characters and keeps the dot of a three-letter extension:
            // "session.eaf" gives "session.", then "session.mpg" and "session.wav". The wav entry
            // is marked as extracted from the mpg.
            name = name.substring(0, name.length() - 3);
            AnnexMediaDescriptor md;

            md = new AnnexMediaDescriptor();
            md.fileName = name + "mpg";
            md.mimeType = "video/x-mpeg1";
            transcription.getMediaDescriptors().add(md);

            md = new AnnexMediaDescriptor();
            md.fileName = name + "wav";
            md.mimeType = "audio/x-wav";
            md.extractedFrom = name + "mpg";
            transcription.getMediaDescriptors().add(md);
        }
    }

    /**
     * Strips markup and decodes entities line by line. The input array is changed in place by the
     * HTML body pass, and the result drops lines that end up empty.
     */
    private static String[] filterXML(String[] lines, boolean htmlMode) {
        boolean inBody = false;
        for (int i = 0; i < lines.length; i++) {
            // In HTML mode, lines are blanked until one contains "body" in any case. That line is
            // kept, and so are the lines after it until one contains "/body"; later lines are
            // blanked again unless they contain "body". In XML mode inBody never becomes true, so
            // nothing is blanked.
            if (!inBody && htmlMode) {
                if (lines[i].toLowerCase().indexOf("body") < 0) {
                    lines[i] = "";
                } else {
                    inBody = true;
                }
            }
            if (inBody && lines[i].toLowerCase().indexOf("/body") >= 0) {
                inBody = false;
            }
        }

        String line;
        char c;
        ArrayList<String> filteredLines = new ArrayList<String>();
        StringBuilder filteredLine;
        // inTag carries over line ends, so text inside a tag split across lines is still dropped;
        // entityStart is reset for each line.
        boolean inTag = false;
        int entityStart;
        String entityName;
        int what;

        for (int i = 0; i < lines.length; i++) {
            line = lines[i];
            filteredLine = new StringBuilder();
            entityStart = -1;
            for (int j = 0; j < line.length(); j++) {
                c = line.charAt(j);
                // An '&' outside a tag starts an entity; the characters after it are held back
                // until a ';', a space or a '<' ends it.
                if (c == '&' && !inTag) { // can't use entities in tags!
                    entityStart = j;
                } else if (c == ' ' && entityStart > -1) {
                    if (entityStart + 1 != j) { // well, forget about it... "a & b"
                        _logger.info("Entity without ; found: " + line.substring(entityStart, j));
                    }
                    entityStart = -1;
                } else if (c == ';' && entityStart > -1) {
                    entityName = line.substring(entityStart + 1, j);
                    // Entities are found by searching for the name between spaces in the pair
                    // list, so "acute;" doesn't match the tail of "iacute". For example,
                    // "eacute;" finds " eacute " and the character after that is é.
                    what = htmlEntities.indexOf(" " + entityName + " ");
                    // Unknown entity names are kept literally as "&name;".
                    if (what == -1) {
                        _logger.warn("Unknown HTML entity: " + entityName);
                        filteredLine.append('&').append(entityName).append(';');
                    } else {
                        // Skip the name and its two spaces; every replacement in the list is
                        // exactly one character, so one charAt is enough.
                        what += entityName.length() + 2;
                        filteredLine.append(htmlEntities.charAt(what));
                    }
                    entityStart = -1;
                } else if (c == '<') {
                    inTag = true;
                    if (entityStart > -1) {
                        _logger.info("Entity without ; before tag found: " + line.substring(entityStart, j));
                    }
                    entityStart = -1;
                } else if (!inTag && entityStart == -1) {
                    filteredLine.append(c);
                }
                if (c == '>') {
                    inTag = false;
                }
            }
            // Entity text still pending at the line end is dropped after the warning.
            if (entityStart > -1) {
                _logger.warn("Unfinished entity: " + line.substring(entityStart));
            }
            // Lines left empty (blanked or tag-only) are not kept, so parseTextLines sees indexes
            // of filtered lines, not of the source file.
            if (filteredLine.length() > 0) {
                filteredLines.add(filteredLine.toString());
            }
        }

        String[] result = new String[filteredLines.size()];
        for (int i = 0; i < filteredLines.size(); i++) {
            line = filteredLines.get(i);
            // Entities were already decoded in the loop above, so this second pass only changes
            // text that was escaped twice. For example, "&amp;lt;" arrives here as "&lt;" and
            // leaves as "<". "&amp;" is replaced last so that no single pass unescapes twice.
            if (!htmlMode && line.indexOf('&') >= 0) {
                line = line.replaceAll("&quot;", "\"");
                line = line.replaceAll("&lt;", "<");
                line = line.replaceAll("&gt;", ">");
                line = line.replaceAll("&apos;", "'");
                line = line.replaceAll("&amp;", "&");
            }
            result[i] = line;
        }

        return result;
    }

    /**
     * Splits the lines into tokens, one annotation each, on a single text
     * tier. Files with timecode-only (TC, UB) lines are skipped.
     */
    private static void parseTextLines(String[] lines, AnnexTranscription transcription) throws IOException {
        // check for timing only files (TC, UB lines)
        // trims lines before handling ~ windows-lf line breaks
        AnnexTier tier = new AnnexTier("text", "text");
        // The tier uses virtual time: each token gets a 300 ms slot starting at 0, so the first
        // three tokens get 0-300, 300-600 and 600-900.
        tier.participant = "unknown";
        tier.hasVirtualTime = true;
        long fakeTime = 0; // use 300 msec for each annotation
        AnnexAnnotation annotation;

        // Only files of more than 1000 lines are checked, and only their first 10 lines are
        // tested. If 9 or 10 of them match, every line is tested and the file is always rejected
        // with an IOException, so no tier is added.
        if (lines.length > 1000) {
            int humanEthologyDummy = 0;
            int realContent = 0;
            for (int i = 0; i < 10; i++) {
                if (lines[i].trim().matches("^TC: [0-9:]* UB: [0-9:]*[ *]*$")) {
                    humanEthologyDummy++;
                }
            }

            if (humanEthologyDummy > 8) {
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].trim().matches("^TC: [0-9:]* UB: [0-9:]*[ *]*$")) {
                        // Blanking here only serves the count of lines with real content, since
                        // the file is rejected in any case.
                        lines[i] = "";
                    } else {
                        _logger.debug("Real content in humanethology timecode-only TC UB file: '" + lines[i] + "'");
                        realContent++;
                    }
                }

                if (realContent > 0) {
                    throw new IOException("Humanethology timecode-only file skipped, " + realContent + " lines of real content ignored");
                } else {
                    throw new IOException("Humanethology timecode-only file skipped");
                }

            }
        }
        // Splits on runs of whitespace and ! . , ; ? :, so "Hi, there!" gives "Hi" and "there". A
        // line starting with punctuation yields an empty first token, which is skipped below.
        Pattern textSplitPattern = Pattern.compile("[\\s\\!\\.\\,\\;\\?\\:]+"); // whitespace and punctuation
        String line;
        String[] tokens;
        String token;
        for (int i = 0; i < lines.length; i++) {
            line = lines[i].trim();
            if (line.length() != 0) {
                tokens = textSplitPattern.split(line);
                for (int j = 0; j < tokens.length; j++) {
                    token = tokens[j];
                    if (token.length() != 0) {
                        annotation = new AnnexAnnotation(token, fakeTime, fakeTime + 300, false, "" + i + "/" + j);
                        tier.annotations.add(annotation);
                        // Each token starts where the previous one ended, giving back-to-back
                        // slots.
                        fakeTime = annotation.endTime;
                    }
                }
            }
        }
        // The tier is added even when no tokens were found.
        transcription.getTiers().add(tier);
    }

    /**
     * Same dispatch as the File version, except there is no Shoebox case, so SHOEBOX_TYPE reaches
     * default and returns false. There is no whitespace normalization pass here, and any exception
     * is logged as an error and gives false.
     */
    public static boolean parse(URL url, int annotationType, AnnexTranscription transcription) {
        boolean valid = true;
        InputStream stream = null;
        try {
            stream = url.openStream();
            InputSource inputSource = new InputSource(stream);

            // Get working 'path' from URL for XML parsing...
            String uri = url.toString();
            int lastSlash = uri.lastIndexOf("/");
            if (lastSlash >= 0) {
                uri = uri.substring(0, lastSlash);
            }
            inputSource.setSystemId(uri + "/");

            switch (annotationType) {
                case EAF_TYPE:
                    parseEAF(inputSource, transcription);
                    break;
                case CHAT_TYPE:
                    // CHAT is read from the URL itself, not from the stream opened above.
                    AnnexChatParser.parse(url, transcription);
                    break;

                // normal text
                case TEXT_PLAIN_TYPE:
                    parseTextLines(DataUtil.readLines(inputSource, DataUtil.getCharsetName(inputSource)), transcription);
                    break;

                // html and xml entities
                case TEXT_HTML_TYPE:
                    parseTextLines(filterXML(DataUtil.readLines(inputSource, null), true), transcription);
                    break;
                case TEXT_XML_TYPE:
                    parseTextLines(filterXML(DataUtil.readLines(inputSource, null), false), transcription);
                    break;
                case TEXT_CSV_TYPE:
                    CSVParser.parseCSV(DataUtil.readLines(inputSource, DataUtil.getCharsetName(inputSource)), transcription);
                    break;
                default:
                    valid = false;
            }
        } catch (Exception e) {
            valid = false;
            _logger.error("AnnexParser.parse Exception in stream: " + url.toString() + ": " + e, e);
        } finally {
            // Closing is attempted whether or not parsing succeeded, and a failed close does not
            // change the result.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ioe) {
                // the result is known already
            }
        }
        return valid;
    }

    /**
     * Whichever overload runs first creates the shared parser, and the other reuses it with the
     * same settings.
     */
    private static void parseEAF(InputSource inputSource, AnnexTranscription transcription) throws SAXException, IOException {
        synchronized (_eafParserSyncer) {
            if (_eafParser == null) {
                SAXParserFactory saxFactory = SAXParserFactory.newInstance();

                saxFactory.setValidating(false);
                saxFactory.setNamespaceAware(false);

                try {
                    // no external entities
                    saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    _eafParser = saxFactory.newSAXParser();
                } catch (ParserConfigurationException pce) {
                    throw new SAXException("ParserConfigurationException: " + pce);
                }
            }
        }

        AnnexEAFHandler handler = new AnnexEAFHandler(transcription);
        // Same locking and reset as the File overload, so EAF parses from files and URLs never
        // overlap.
        synchronized (_eafParser) {
            _eafParser.parse(inputSource, handler);
            _eafParser.reset();
        }

    }

    /**
     * Test entry point: takes a type keyword and a file path, then prints the tiers and
     * annotations found.
     */
    public static void main(String args[]) {
        int type = TEXT_PLAIN_TYPE;

        if (args.length != 2) {
            System.out.println("Give a type and a file name to test-parse a file");
            System.out.println("Types: eaf chat box txt html xml csv");
        } else {
            // Every check runs and a later match wins, so "xmltxt" selects plain text; a keyword
            // with no match, such as "foo", keeps the plain text default.
            String t = args[0].toLowerCase();
            if (t.startsWith("eaf")) {
                type = EAF_TYPE;
            }
            if (t.startsWith("cha")) {
                type = CHAT_TYPE;
            }
            if (t.indexOf("box") != -1) {
                type = SHOEBOX_TYPE;
            }
            if (t.indexOf("xml") != -1) {
                type = TEXT_XML_TYPE;
            }
            if (t.indexOf("htm") != -1) {
                type = TEXT_HTML_TYPE;
            }
            if (t.indexOf("csv") != -1) {
                type = TEXT_CSV_TYPE;
            }
            if (t.indexOf("txt") != -1) {
                type = TEXT_PLAIN_TYPE;
            }

            // Nothing in main calls parse directly; the output below comes from the transcription
            // built here from the type and the file.
            AnnexTranscription transcription = new AnnexTranscription("MPI42#", type, new File(args[1]));
            System.out.println("Parse result: " + ((transcription.isValid()) ? "OKAY" : "FAIL"));
            System.out.println("Header info:  " + ((transcription.getInfo() == null) ? "NONE" : transcription.getInfo()));
            ArrayList<AnnexTier> tiers = transcription.getTiers();
            System.out.println("Tiers: " + tiers.size());
            for (int i = 0; i < tiers.size(); i++) {
                AnnexTier tier = tiers.get(i);
                ArrayList<AnnexAnnotation> annotations = tier.annotations;
                System.out.println("Tier[" + i + "] '" + tier.name + "'" + ((tier.defaultLocale != null) ? " locale='" + tier.defaultLocale + "'" : "") + ((tier.annotator != null) ? " annotator='" + tier.annotator + "'" : "") + " type='" + tier.type + "' who='" + tier.participant + "' " + ((tier.hasVirtualTime) ? "[VirtualTime] " : "[RealTime] ") + ((tier.parentTier != null) ? "[below '" + tier.parentTier.name + "']" : "[TOP]") + " " + annotations.size() + " annot.");
                System.out.println("Slot\tStart\tEnd\tANNO: Value");
                for (int j = 0; j < annotations.size(); j++) {
                    AnnexAnnotation anno = annotations.get(j);
                    if (anno == null) {
                        System.out.println("[[[***null AnnexAnnotation object***]]]");
                    } else {
                        // A null value is replaced in the annotation object itself with a marker
                        // before printing.
                        if (anno.value == null) {
                            anno.value = "[[***null - no value set***]]";
                        }
                        // "=" marks a time-aligned annotation and "i" marks interpolated time,
                        // printed before the bracketed value.
                        System.out.println("" + j + "\t" + anno.beginTime + "\t" + anno.endTime + "\tANNO:" + (anno.isTimeAligned ? "=" : "") + (anno.interpolatedTime ? "i" : "") + " [" + anno.value + "]");
                    }
                }
            }
        }
    }
}
