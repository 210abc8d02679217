// Stand-in for the archive maker's corpus-structure library: one row of the corpusnodes table.
package nl.zendatix.corpusstructure;

public class CorpusNode {
    private String name, format;
    private int nodeType;
    private String canonicalVPath;

    public CorpusNode(String nodeId, String name, int nodeType, String format, String canonicalVPath) {
        this.name = name;
        this.nodeType = nodeType;
        this.format = format;
        this.canonicalVPath = canonicalVPath;
    }

    public String getName() {
        return name;
    }

    public int getNodeType() {
        return nodeType;
    }

    public String getFormat() {
        return format;
    }

    /**
     * The node ids from the root down to the node's parent, each after a '/'; "" for the root.
     */
    public String getCanonicalVPath() {
        return canonicalVPath;
    }

    /**
     * Each node has one parent here, so it has one vpath.
     */
    public String[] getVPaths() {
        return new String[] {canonicalVPath};
    }
}
