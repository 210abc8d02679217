// Stand-in for the archive maker's corpus-structure library: the object side of the archive.
package nl.zendatix.corpusstructure;

public interface ArchiveObjectsDB {

    AccessInfo getObjectAccessInfo(String nodeId);

    ObjectURL getObjectURL(String nodeId, int context);

    void close();
}
