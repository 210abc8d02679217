// Stand-in for the archive maker's corpus-structure library: who may read a node.
package nl.zendatix.corpusstructure;

import java.util.Arrays;
import java.util.List;

public class AccessInfo {
    private List<String> readers;

    /**
     * @param readers comma separated user names; "everybody" lets every user read
     */
    public AccessInfo(String readers) {
        this.readers = Arrays.asList(readers.replace(" ", "").split(","));
    }

    public boolean hasReadAccess(String user) {
        return readers.contains("everybody") || readers.contains(user);
    }

    public String toString() {
        return "readers " + readers;
    }
}
