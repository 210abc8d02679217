/*
 * Gathers, for one user and a set of top corpus nodes, which tiers are searchable, per file type.
 * The constructor first builds an SQL filter for the node domain, then resolves the nodes the user
 * may access, and then runs one query per file type against search.tiers. Each row from an
 * accessible node adds its node id and its tier names, tier types, participants and annotators to
 * that type's tables, and its annotation count to a running total. One summary string and one set
 * of tables are stored per type, so the lists are indexed by type number. The getters return null
 * or 0 outside the type range, and getRawSQLFilter reuses the stored domain filter with a
 * file-type restriction.
 */
package nl.zendatix.annex.search;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import nl.zendatix.annex.data.AnnexParser;
import nl.zendatix.annex.util.AnnexUtil;
import nl.zendatix.annex.util.CountHash;
import nl.zendatix.corpusstructure.CorpusNode;
import nl.zendatix.corpusstructure.CorpusStructureDB;
import nl.zendatix.corpusstructure.UnknownNodeException;

import org.apache.log4j.Logger;

public class TierCollection implements Serializable {
	
    private static Logger _logger = Logger.getLogger("ANNEX.TierCollection");
    
    /**
     * SQL boolean expression over node_id that limits rows to the domain; it is spliced into
     * queries as is.
     */
    private String _sqlFilterClause = null;
    /**
     * These lists get one entry per file type in loop order, so index i holds type i, and the
     * range checks in the getters rely on this.
     */
    private ArrayList<String> _typeInfo = new ArrayList<String>();
    private ArrayList<HashSet<String>> _typeNodes = new ArrayList<HashSet<String>>();
    private ArrayList<CountHash<String>> _typeTypes = new ArrayList<CountHash<String>>();
    private ArrayList<CountHash<String>> _typeNames = new ArrayList<CountHash<String>>();
    private ArrayList<CountHash<String>> _typeParticipants = new ArrayList<CountHash<String>>();
    private ArrayList<CountHash<String>> _typeAnnotators = new ArrayList<CountHash<String>>();
    
    /** Tiers exposed to the user, based on data regarding a single domain (single or collected corpus nodes of any level or corpus node ids) */
    public TierCollection(SearchClient searchClient, String userId, ArrayList<String> topNodes) {

        _sqlFilterClause = getDomainSQL(topNodes);
        _logger.debug("getDomainSQL(" + topNodes + ") = " + _sqlFilterClause);
        // Filtering in SQL only narrows rows by path or id; this set also applies the user's
        // access rights, and each row is checked against it below.
        HashSet<String> domainNodes = getUserDomain(topNodes, userId);
        // Appending "AND FALSE" makes the stored filter match no rows, both here and in every
        // later getRawSQLFilter result.
        if (domainNodes.isEmpty()) {
            _sqlFilterClause = "( " + _sqlFilterClause + " ) AND FALSE";
        }
        
        for (int i = 0; i < AnnexParser.getFileTypeCount(); i++) {
            
            HashSet<String> oneTypeNodes = new HashSet<String>();
            CountHash<String> tierNames = new CountHash<String>();
            CountHash<String> tierTypes = new CountHash<String>();
            CountHash<String> participants = new CountHash<String>();
            CountHash<String> annotators = new CountHash<String>();
            int sumAnnotations = 0;
            PreparedStatement ps = null;

            try {
                // The type number and the domain filter are concatenated into the query text, so
                // the filter must already be valid SQL.
                ps = searchClient.getPreparedStatement("SELECT node_id, tier_name, tier_type, participant, annotator, n_annotations FROM search.tiers WHERE transcription_type = " + i + " AND " + _sqlFilterClause);
                ResultSet rs = ps.executeQuery();

                while (rs.next()) {

                    String nodeId = rs.getString(1);
                    // Rows of nodes the user cannot access add nothing to the sets, counts or
                    // annotation total.
                    if (!domainNodes.contains(nodeId)) {
                        continue; // leaf is not accessibile
                    }

                    if (!oneTypeNodes.contains(nodeId)) {
                        oneTypeNodes.add(nodeId);
                    }
                    
                    String tierName = rs.getString(2);
                    if (tierName != null && tierName.length() > 0) {
                        tierNames.put(tierName, 1);
                    }
                    
                    String tierType = rs.getString(3);
                    if (tierType != null && tierType.length() > 0) {
                        tierTypes.put(tierType, 1);
                    }
                    
                    String participant = rs.getString(4);
                    if (participant != null && participant.length() > 0) {
                        participants.put(participant, 1);
                    }

                    String annotator = rs.getString(5);
                    if (annotator != null && annotator.length() > 0) {
                        annotators.put(annotator, 1);
                    }

                    // Annotation counts are summed over accessible rows only.
                    sumAnnotations += rs.getInt(6);
                }
                
            } catch (RuntimeException re) {
                _logger.error("TierCollection: RuntimeException: " + re, re);
            } catch (SQLException sqle) {
                _logger.error("TierCollection: SQLException: " + sqle, sqle);
            } finally {
                // On an exception the type keeps whatever was gathered before the failure.
                // Closing the statement also closes its result set.
                try {
                    if (ps != null) {
                        ps.close();
                    }
                } catch (SQLException sqle) {
                }
            }
            
            // collect stats: 
            
            String stats = "";

            int nNames = tierNames.size();
            int nTypes = tierTypes.size();
            int nParticipants = participants.size();
            int nAnnotators = annotators.size();

            // A type with no accessible rows, or rows with only empty fields and zero annotations,
            // is reported as "No data!".
            if (sumAnnotations + nNames + nTypes + nParticipants + nAnnotators > 0) {
                stats += (oneTypeNodes.size() + " nodes, " + 
                                sumAnnotations + " annotations, " +
                                nParticipants + " participants, " +
                                nNames + " tier names, " + 
                                nTypes + " tier types, " +
                                nAnnotators + " tier annotators");
            } else {
                stats += "No data!";
            }
            
            _typeInfo.add(stats);
                    
            // remove excesively large tables to save mem.

            if (nNames > 400) {
                // The summary above was built first, so it still shows the full counts while the
                // getters return the cleared, empty table for that type.
                tierNames.clear();
            }            
            if (nTypes > 400) {
                tierTypes.clear();
            }
            if (nParticipants > 200) {
                participants.clear();
            }
            if (nAnnotators > 100) {
                annotators.clear();
            }
            
       
            // Added even when the query failed, so every type still has an entry at its index.
            _typeNodes.add(oneTypeNodes);
            _typeNames.add(tierNames);
            _typeTypes.add(tierTypes);
            _typeParticipants.add(participants);
            _typeAnnotators.add(annotators);
        }
    }
        
    /**
     * A null list returns just the domain filter; a single type gives e.g. "... AND
     * transcription_type = 3"; two or more give e.g. " AND transcription_type IN ( 1, 2 )" after
     * the domain filter.
     */
    public String getRawSQLFilter(List<Integer> fileTypes) {
        
        if (fileTypes == null) {
            return _sqlFilterClause;
        }
        
        if (fileTypes.size() == 1) {
            return _sqlFilterClause + " AND transcription_type = " + fileTypes.get(0);
        }
        
        StringBuilder typeFilterClause = new StringBuilder(" AND transcription_type IN ( ");
        for (int i = 0; i < fileTypes.size(); i++) {
            if (i > 0) typeFilterClause.append(", ");
            typeFilterClause.append(""+fileTypes.get(i));
        }
        typeFilterClause.append(" )");
        
        return _sqlFilterClause + typeFilterClause.toString();
    }
    
    
    
    public String getInfoForType(int type) {
        // Only types in 0 to getFileTypeCount()-1 have entries; the other getters apply the same
        // check.
        if (type >= 0 && type < AnnexParser.getFileTypeCount()) {
            return _typeInfo.get(type);
        }
        
        return null;
    }
    
    public HashSet<String> getNodesForType(int type) {
        if (type >= 0 && type < AnnexParser.getFileTypeCount()) {
            return _typeNodes.get(type);
        }
        
        return null;
    }
    
    public int getNodeCountForType(int type) {
        if (type >= 0 && type < AnnexParser.getFileTypeCount()) {
            return _typeNodes.get(type).size();
        }
        
        return 0;
    }
    
    
    public CountHash<String> getTierNamesForType(int type) {
        if (type >= 0 && type < AnnexParser.getFileTypeCount()) {
            return _typeNames.get(type);
        }
        
        return null;
    }
    
    public CountHash<String> getTierTypesForType(int type) {
        if (type >= 0 && type < AnnexParser.getFileTypeCount()) {
            return _typeTypes.get(type);
        }
        
        return null;
    }
    
    public CountHash<String> getParticipantsForType(int type) {
        if (type >= 0 && type < AnnexParser.getFileTypeCount()) {
            return _typeParticipants.get(type);
        }
        
        return null;
    }
    
    public CountHash<String> getAnnotatorsForType(int type) {
        if (type >= 0 && type < AnnexParser.getFileTypeCount()) {
            return _typeAnnotators.get(type);
        }
        
        return null;
    }
    
    
    
    /**
     * Returns the node ids the user may reach under the given top nodes. Top nodes of type 8 are
     * kept only when access is granted, and other top nodes are expanded through getDescendants
     * for that user and the searchable formats. Nodes that fail to resolve are logged and skipped,
     * so the result may be empty.
     */
    public static HashSet<String> getUserDomain(ArrayList<String> topNodes, String userId) {
        
        // Null, blank or "anonymous" users are all treated as "everybody".
        if (userId == null || "anonymous".equals(userId) || userId.trim().length() == 0) {
            userId = "everybody";
        }
        
        HashSet<String> nodeIds = new HashSet<String>();
        CorpusStructureDB csdb = AnnexUtil.getCorpusStructureDB();
        
        for (int tn = 0; tn < topNodes.size(); tn++) {

            String nodeId = topNodes.get(tn);
            
            try {
                // node type 8: a single session node
                if (csdb.getNode(nodeId).getNodeType() == 8) {
                    if (AnnexUtil.hasAccessTo(userId, nodeId)) {
                        nodeIds.add(nodeId);                    
                    }

                } else {
                    // Descendants are asked for at node type 8 and in the searchable formats only.
                    String[] types = SearchClient.getSearchableFormats();
                    
                    String [] desc = csdb.getDescendants(nodeId, 
                            8, 
                            types, 
                            userId, 
                            false);
                    
                    nodeIds.addAll(Arrays.asList(desc));
                }
            } catch (UnknownNodeException une) {
                // Skipping one bad top node keeps the others in the domain.
                _logger.warn("Skipped bad (unlinked, nameless or non-existing) top node: " + nodeId);
                
            } catch (RuntimeException re) {
                _logger.warn("Skipped top node with bad node ID: " + nodeId);
            } 
        }
        
        return nodeIds;
    }
    
    
    /**
     * Turns the top nodes into one SQL condition on node_id. Type-8 nodes go into an IN list, and
     * type-1 and type-2 nodes become vpath tests inside a subquery on search.vpaths. Nodes of
     * other types, or nodes that fail to resolve, are left out. With no usable node the result is
     * "FALSE".
     */
    protected static String getDomainSQL(ArrayList<String> topNodes) {
        StringBuilder sqlnodes = new StringBuilder();
        StringBuilder sqlpaths = new StringBuilder();
        CorpusStructureDB csdb = AnnexUtil.getCorpusStructureDB();
        
        for (int tn = 0; tn < topNodes.size(); tn++) {

            String nodeId = topNodes.get(tn);
            CorpusNode cn = null;
            int nodeType = -1;
            
            try {
                cn = csdb.getCorpusNode(nodeId);
                nodeType = cn.getNodeType();
            } catch (UnknownNodeException une) {
                _logger.warn("Skipped unlinked top node: " + nodeId);
                continue;
            } catch (RuntimeException re) {
                _logger.warn("Skipped top node with invalid id: " + nodeId);
                continue;
            } 
            
            if (nodeType == 8) {
                if (sqlnodes.length() == 0) {
                    sqlnodes.append("node_id IN ( ");
                } else {
                    sqlnodes.append(", ");
                }
                // Ids are quoted as literals, e.g. nodes a and b give "node_id IN ( 'a', 'b'",
                // which is closed further down.
                sqlnodes.append('\'').append(quoteLiteral(nodeId)).append('\''); 
                
            } else if (nodeType == 1) {
                
                // exact path match
                if (sqlpaths.length() > 0) {
                    sqlpaths.append(" OR ");
                }
                // Type 1 matches only the node's own full path, canonical path plus "/" plus the
                // node id.
                sqlpaths.append("vpath = '");
                sqlpaths.append(quoteLiteral(cn.getCanonicalVPath()));
                sqlpaths.append('/').append(quoteLiteral(nodeId));
                sqlpaths.append('\'');

            } else if (nodeType == 2) {
                
                // path range covering the node and everything below it
                if (sqlpaths.length() > 0) {
                    sqlpaths.append(" OR ");
                }
                // Type 2 covers paths that sort between the node's path and that path plus "/ZZZ":
                // for path "/c" and node "n" this is '/c/n' to '/c/n/ZZZ', which also takes in
                // e.g. '/c/n/x'.
                sqlpaths.append("vpath BETWEEN '");
                sqlpaths.append(quoteLiteral(cn.getCanonicalVPath()));
                sqlpaths.append('/').append(quoteLiteral(nodeId));
                sqlpaths.append("' AND '");
                sqlpaths.append(quoteLiteral(cn.getCanonicalVPath()));
                sqlpaths.append('/').append(quoteLiteral(nodeId));
                sqlpaths.append("/ZZZ'");
                
            } else {
                _logger.warn("Ignored type " + nodeType + " element in top node list: " + nodeId);
            }
        }
        
        // Only path terms gives just the subquery; neither kind gives "FALSE"; node ids with or
        // without paths fall through so the IN list can be closed.
        String pathPart = null;
        if (sqlpaths.length() > 0) {
            
            pathPart = "node_id in ( SELECT node_id FROM search.vpaths WHERE " + sqlpaths.toString() + " )"; 
            
            if (sqlnodes.length() == 0) {
                return pathPart;
            }
        } else if (sqlnodes.length() == 0) {
            return "FALSE";
        }

        // Reached only when at least one type-8 node was added, so an opened IN list is always
        // closed here.
        sqlnodes.append(" ) "); // closing the IN ( ... ) of above
        
        if (pathPart != null) {
            // Both kinds present are combined as "( node_id IN ( ... )  OR node_id in ( SELECT ...
            // ) )".
            return "( " + sqlnodes.toString() + " OR " + pathPart + " )";
        }
        
        return sqlnodes.toString();
    }
    
    /**
     * Doubles single quotes so the value stays inside its SQL string literal, e.g. "o'k" becomes
     * "o''k"; null becomes an empty string.
     */
    private static String quoteLiteral(String value) {
        return value == null ? "" : value.replace("'", "''");
    }
}
