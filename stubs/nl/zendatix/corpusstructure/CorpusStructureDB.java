// Stand-in for the archive maker's corpus-structure library, which no registry serves: only the
// members that this project calls, answered from the table in stubs/corpusstructure.sql.
package nl.zendatix.corpusstructure;

public interface CorpusStructureDB {

    CorpusNode getNode(String nodeId);

    CorpusNode getCorpusNode(String nodeId);

    String[] getParentNodes(String nodeId);

    /**
     * Descendants of the given node type; a null format means any format.
     */
    String[] getDescendants(String nodeId, int nodeType, String format);

    /**
     * Descendants of the given node type in one of the formats that the user may read; with
     * ignoreAccess every one of them.
     */
    String[] getDescendants(String nodeId, int nodeType, String[] formats, String user, boolean ignoreAccess);

    String getRootNodeId();

    String getNamePath(String nodeId);

    void close();
}
