// Stand-in for the archive maker's corpus-structure library: both interfaces answered from the
// corpusnodes table (stubs/corpusstructure.sql) of the database that the JDBC URL names.
package nl.zendatix.corpusstructure;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

public class CorpusStructureDBImpl implements CorpusStructureDB, ArchiveObjectsDB {

    private static final String ANCESTORS = "WITH RECURSIVE up(node_id, parent_id, name, depth) AS ("
            + " SELECT node_id, parent_id, name, 0 FROM corpusnodes WHERE node_id = ?"
            + " UNION ALL SELECT c.node_id, c.parent_id, c.name, up.depth + 1 FROM corpusnodes c JOIN up ON c.node_id = up.parent_id)"
            + " SELECT node_id, name FROM up ORDER BY depth DESC";
    private static final String DESCENDANTS = "WITH RECURSIVE down(node_id) AS ("
            + " SELECT node_id FROM corpusnodes WHERE parent_id = ?"
            + " UNION ALL SELECT c.node_id FROM corpusnodes c JOIN down ON c.parent_id = down.node_id)"
            + " SELECT n.node_id, n.format, n.readers FROM corpusnodes n JOIN down ON n.node_id = down.node_id"
            + " WHERE n.node_type = ? ORDER BY n.node_id";

    private Connection con;

    /**
     * @param readOnly unused by the stand-in
     */
    public CorpusStructureDBImpl(String jdbcUrl, boolean readOnly, String user, String password) {
        try {
            con = DriverManager.getConnection(jdbcUrl, user, password);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open corpus structure database " + jdbcUrl + ": " + e, e);
        }
    }

    public CorpusNode getNode(String nodeId) {
        return getCorpusNode(nodeId);
    }

    public CorpusNode getCorpusNode(String nodeId) {
        String[] row = row("SELECT name, node_type, format FROM corpusnodes WHERE node_id = ?", nodeId, 3);
        StringBuilder vpath = new StringBuilder();
        ArrayList<String[]> ancestors = ancestors(nodeId);
        for (int i = 0; i < ancestors.size() - 1; i++) {
            vpath.append('/').append(ancestors.get(i)[0]);
        }
        return new CorpusNode(nodeId, row[0], Integer.parseInt(row[1]), row[2], vpath.toString());
    }

    public String[] getParentNodes(String nodeId) {
        String parent = row("SELECT parent_id FROM corpusnodes WHERE node_id = ?", nodeId, 1)[0];
        return parent == null ? null : new String[] {parent};
    }

    public String[] getDescendants(String nodeId, int nodeType, String format) {
        return getDescendants(nodeId, nodeType, format == null ? null : new String[] {format}, null, true);
    }

    public String[] getDescendants(String nodeId, int nodeType, String[] formats, String user, boolean ignoreAccess) {
        ArrayList<String> result = new ArrayList<String>();
        try {
            PreparedStatement ps = con.prepareStatement(DESCENDANTS);
            ps.setString(1, nodeId);
            ps.setInt(2, nodeType);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                if ((formats == null || Arrays.asList(formats).contains(rs.getString(2)))
                        && (ignoreAccess || new AccessInfo(rs.getString(3)).hasReadAccess(user))) {
                    result.add(rs.getString(1));
                }
            }
            ps.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return result.toArray(new String[result.size()]);
    }

    public String getRootNodeId() {
        return row("SELECT node_id FROM corpusnodes WHERE parent_id IS NULL ORDER BY node_id LIMIT 1", null, 1)[0];
    }

    /**
     * The names from the root down to the node, each after a '/'.
     */
    public String getNamePath(String nodeId) {
        StringBuilder path = new StringBuilder();
        for (String[] ancestor : ancestors(nodeId)) {
            path.append('/').append(ancestor[1]);
        }
        return path.toString();
    }

    public AccessInfo getObjectAccessInfo(String nodeId) {
        return new AccessInfo(row("SELECT readers FROM corpusnodes WHERE node_id = ?", nodeId, 1)[0]);
    }

    public ObjectURL getObjectURL(String nodeId, int context) {
        return new ObjectURL(row("SELECT url FROM corpusnodes WHERE node_id = ?", nodeId, 1)[0]);
    }

    public void close() {
        try {
            con.close();
        } catch (SQLException ignored) {
        }
    }

    private ArrayList<String[]> ancestors(String nodeId) {
        ArrayList<String[]> result = new ArrayList<String[]>();
        try {
            PreparedStatement ps = con.prepareStatement(ANCESTORS);
            ps.setString(1, nodeId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(new String[] {rs.getString(1), rs.getString(2)});
            }
            ps.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        if (result.isEmpty()) {
            throw new UnknownNodeException(nodeId);
        }
        return result;
    }

    private String[] row(String sql, String nodeId, int nColumns) {
        try {
            PreparedStatement ps = con.prepareStatement(sql);
            if (nodeId != null) {
                ps.setString(1, nodeId);
            }
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                ps.close();
                throw new UnknownNodeException(nodeId);
            }
            String[] row = new String[nColumns];
            for (int i = 0; i < nColumns; i++) {
                row[i] = rs.getString(i + 1);
            }
            ps.close();
            return row;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
