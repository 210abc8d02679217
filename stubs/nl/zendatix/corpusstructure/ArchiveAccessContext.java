// Stand-in for the archive maker's corpus-structure library. The stand-in keeps one URL per
// object, so every context gives that URL.
package nl.zendatix.corpusstructure;

public class ArchiveAccessContext {

    public static final int FILE_URL_CONTEXT = 1;

    public static int getFileUrlContext() {
        return FILE_URL_CONTEXT;
    }
}
