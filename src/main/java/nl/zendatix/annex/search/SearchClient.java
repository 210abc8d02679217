package nl.zendatix.annex.search;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A connection to the search database, for the domain queries of TierCollection.
 */
public class SearchClient {

    private static final String[] searchableFormats = {"text/x-eaf+xml", "text/x-chat", "text/x-shoebox-text",
        "text/x-toolbox-text", "text/plain", "text/html", "text/xml", "text/csv"};

    private Connection con;

    public SearchClient(String url, String usr, String pwd) throws SQLException {
        con = DriverManager.getConnection(url, usr, pwd);
    }

    /**
     * The MIME types that AnnexUtil.getTypeFor maps to a parser.
     */
    public static String[] getSearchableFormats() {
        return searchableFormats.clone();
    }

    public PreparedStatement getPreparedStatement(String statement) throws SQLException {
        return con.prepareStatement(statement);
    }

    public void close() throws SQLException {
        con.close();
    }
}
