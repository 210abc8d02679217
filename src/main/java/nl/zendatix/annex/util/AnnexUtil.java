/*
 * Static gateway from corpus node ids to corpus-structure data: read-access checks, URLs, file
 * paths, names, annotation format codes and the names of media beside a node. The database
 * settings given to setCorpusDB are only read when the first getter builds one
 * CorpusStructureDBImpl, which then serves as both the corpus-structure view and the
 * archive-objects view. That shared instance stays in static fields until
 * closeCorpusStructureDBImpl clears them. The next getter then connects again with whatever
 * settings are current, so setCorpusDB must be called before first use to take effect.
 */
package nl.zendatix.annex.util;

import java.net.URL;
import java.util.ArrayList;

import nl.zendatix.annex.data.AnnexParser;
import nl.zendatix.corpusstructure.AccessInfo;
import nl.zendatix.corpusstructure.ArchiveAccessContext;
import nl.zendatix.corpusstructure.ArchiveObjectsDB;
import nl.zendatix.corpusstructure.CorpusStructureDB;
import nl.zendatix.corpusstructure.CorpusStructureDBImpl;
import nl.zendatix.corpusstructure.StreamingPreparation;
import nl.zendatix.corpusstructure.UnknownNodeException;

import org.apache.log4j.Logger;

public class AnnexUtil {

    private static Logger logger = Logger.getLogger("ANNEX.Util");

    private static String _corpusDbURL;
    private static String _corpusDbUser;
    private static String _corpusDbPassword;

    private static CorpusStructureDB csdb;
    private static ArchiveObjectsDB aodb;

    /**
     * Only stores the settings; an instance that was already built keeps the old ones until
     * closeCorpusStructureDBImpl is called.
     */
    public static void setCorpusDB(String jdbc, String user, String pass) {
        _corpusDbURL = jdbc;
        _corpusDbUser = user;
        _corpusDbPassword = pass;
    }

    /**
     * Reads the stored settings at call time, so they must be set before this is called.
     */
    public static StreamingPreparation getStreamingPreparation(String annonHost, int annonPort) {
        return new StreamingPreparation(_corpusDbURL, _corpusDbUser, _corpusDbPassword, annonHost, annonPort);
    }

    /**
     * Fetches the node's access info and asks it for read access for the given user; a denial is
     * logged as a warning before false is returned.
     */
    public static boolean hasAccessTo(String user, String nodeId) {
        AccessInfo ai = getArchiveObjectsDB().getObjectAccessInfo(nodeId);
        // Unauthenticated users are checked as "everybody"
        if (user == null || "anonymous".equals(user) || user.trim().length() == 0)
        {
        	// For example null, "anonymous" or "  " all become "everybody", so they get whatever
        	// that name is granted.
        	user = "everybody";
        }
        boolean b = ai.hasReadAccess(user);
        if(!b)
        	logger.warn("hasAccessTo: false for: "+user+" ai: "+ai
        		+" in: "+nodeId);
        return b;
    }

    public static URL getURLFor(String nodeId) {
        return getArchiveObjectsDB().getObjectURL(nodeId, 3).toURL();
    }

    public static String getFilePathFor(String nodeId) {
        return nodeId == null ? null : getArchiveObjectsDB().getObjectURL(
                nodeId, ArchiveAccessContext.getFileUrlContext()).getPath();
    }

    public static ArrayList<String> getPossibleMediaFor(String nodeId) {
        ArrayList<String> media = new ArrayList<String>();
        // Nodes with an unrecognised format, and a null id, yield an empty list.
        if (getTypeFor(nodeId) == AnnexParser.UNKNOWN_TYPE) {
            return media;
        }
        try {
            String[] parentNodeIds = getCorpusStructureDB().getParentNodes(
                    nodeId);
            if (parentNodeIds == null) {
                return media;
            }
            // Only the first parent is searched, and the names of the descendants it returns are
            // collected. An UnknownNodeException anywhere in this block returns the names gathered
            // so far.
            String[] mediaNodeIds = getCorpusStructureDB().getDescendants(
                    parentNodeIds[0], 16, (String) null);
            for (int i = 0; i < mediaNodeIds.length; i++) {
                media.add(getCorpusStructureDB().getNode(mediaNodeIds[i]).getName());
            }

        } catch (UnknownNodeException une) {
            logger.error("getPossibleMediaFor: UnknownNodeException: "+une,une);
        }
        return media;
    }

    /**
     * Maps the node's format string to an AnnexParser type code. A null id and any unlisted format
     * give UNKNOWN_TYPE, while an UnknownNodeException from getNode is not caught here.
     */
    public static int getTypeFor(String nodeId) {
        if (nodeId == null) {
            return AnnexParser.UNKNOWN_TYPE;
        }
        String format = getCorpusStructureDB().getNode(nodeId).getFormat();

        if (format.equals("text/x-eaf+xml")) {
            return AnnexParser.EAF_TYPE;
        }
        if (format.equals("text/x-chat")) {
            return AnnexParser.CHAT_TYPE;
        }
        if (format.equals("text/x-shoebox-text")) {
            return AnnexParser.SHOEBOX_TYPE;
        }
        // Toolbox text is treated like Shoebox text
        if (format.equals("text/x-shoebox-text".replaceFirst("shoe", "tool"))) {
            return AnnexParser.SHOEBOX_TYPE;
        }
        if (format.equals("text/plain")) {
            return AnnexParser.TEXT_PLAIN_TYPE;
        }
        if (format.equals("text/xml")) {
            return AnnexParser.TEXT_XML_TYPE;
        }
        if (format.equals("text/html")) {
            return AnnexParser.TEXT_HTML_TYPE;
        }
        if (format.equals("text/csv")) {
            return AnnexParser.TEXT_CSV_TYPE;
        }
        return AnnexParser.UNKNOWN_TYPE;
    }

    /**
     * Returns null for a null id, and the literal "UNKNOWN" with a logged warning for a node the
     * database does not know.
     */
    public static String getNameFor(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        try {
            return getCorpusStructureDB().getNode(nodeId).getName();
        } catch (UnknownNodeException une) {
            logger.warn("getNameFor: Node " + nodeId + " not known");
            return "UNKNOWN";
        }
    }

    public static String getNamePathFor(String nodeId) {
        return nodeId == null ? null : getCorpusStructureDB().getNamePath(nodeId);
    }

    /**
     * Builds a new implementation unless both views are already set. A single object fills both
     * fields, so the two getters hand out the same instance.
     */
    private static void initCorpusStructureDBImpl() {
        if (csdb != null && aodb != null) {
            return;
        }
        CorpusStructureDBImpl csdbimpl = new CorpusStructureDBImpl(_corpusDbURL, false, _corpusDbUser, _corpusDbPassword);
        csdb = csdbimpl;
        aodb = csdbimpl;
    }

    public static CorpusStructureDB getCorpusStructureDB() {
        if (csdb == null) {
            initCorpusStructureDBImpl();
        }
        return csdb;
    }

    public static ArchiveObjectsDB getArchiveObjectsDB() {
        if (aodb == null) {
            initCorpusStructureDBImpl();
        }
        return aodb;
    }

    /**
     * Each field is set to null after its close, so a later getter opens a new instance.
     */
    public static void closeCorpusStructureDBImpl() {
        if (csdb != null) {
            csdb.close();
            csdb = null;
        }
        if (aodb != null) {
            aodb.close();
            aodb = null;
        }

    }
}
