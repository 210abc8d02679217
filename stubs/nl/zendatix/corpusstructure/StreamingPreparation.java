// Stand-in for the archive maker's corpus-structure library: the settings a media streaming
// server is prepared with. Nothing in this project calls it further.
package nl.zendatix.corpusstructure;

public class StreamingPreparation {
    private String jdbcUrl, user, password, host;
    private int port;

    public StreamingPreparation(String jdbcUrl, String user, String password, String host, int port) {
        this.jdbcUrl = jdbcUrl;
        this.user = user;
        this.password = password;
        this.host = host;
        this.port = port;
    }
}
