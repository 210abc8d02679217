// Stand-in for the archive maker's corpus-structure library.
package nl.zendatix.corpusstructure;

public class UnknownNodeException extends RuntimeException {

    public UnknownNodeException(String nodeId) {
        super("Unknown node: " + nodeId);
    }
}
