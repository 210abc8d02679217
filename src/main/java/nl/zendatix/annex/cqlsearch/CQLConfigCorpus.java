package nl.zendatix.annex.cqlsearch;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * An item class for CQLConfig to hold a single corpus item from the CQLConfig XML file.
 **/
@Root
public class CQLConfigCorpus {

    @Attribute
    private String nodeId;

    @Attribute
    private String title;

    /**
     * Without arguments, both attributes start as empty strings rather than null.
     */
    public CQLConfigCorpus() {
        nodeId = "";
        title = "";
    }

    /**
     * Stores the given values as they are.
     */
    public CQLConfigCorpus(final String nodeId, final String title) {
        this.nodeId = nodeId;
        this.title = title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setNodeId(final String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }
}
