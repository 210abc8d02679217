/*
 * Keeps a domain of local EAF files and the sorted tier names, types, participants and annotators
 * found in them. It also writes one parsed transcription into the tables of a named schema.
 * setDomain parses the files on a background thread. It first fills its progress and then, at the
 * very end, the name lists. Callers poll getDomainInitializationProgress until it reaches 1 before
 * they read those lists. The domain is swapped as one object, so another instance can share it
 * through setDomain(SearchHSQLDB). ingestCounting empties the schema's tables and refills them.
 */
package nl.zendatix.annex.search;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import nl.zendatix.annex.data.AnnexAnnotation;
import nl.zendatix.annex.data.AnnexParser;
import nl.zendatix.annex.data.AnnexTier;
import nl.zendatix.annex.data.AnnexTranscription;

import org.apache.log4j.Logger;

/**
 * The ingester of HSQLDBQuery: keeps the domain of local EAF files with the tier names, types,
 * participants and annotators found in them, and loads one transcription at a time into the
 * tables of its schema.
 */
public class SearchHSQLDB {
    private static Logger _logger = Logger.getLogger(SearchHSQLDB.class.getName());

    private String schemaName;
    /**
     * Replaced as a whole, so a reader sees either the old or the new Domain. A background thread
     * fills only the Domain it was given, so a domain replaced while loading goes on loading into
     * an object no longer reachable from here.
     */
    private volatile Domain domain = new Domain(new ArrayList<File>());

    private static class Domain {
        ArrayList<File> files;
        ArrayList<File> problemFiles = new ArrayList<File>();
        ArrayList<String> tierNames = new ArrayList<String>();
        ArrayList<String> tierTypes = new ArrayList<String>();
        ArrayList<String> participants = new ArrayList<String>();
        ArrayList<String> annotators = new ArrayList<String>();
        volatile float progress;

        Domain(ArrayList<File> files) {
            this.files = files;
            // An empty file list starts at progress 1, so pollers stop at once without waiting for
            // a thread.
            progress = files.isEmpty() ? 1 : 0;
        }
    }

    public SearchHSQLDB(String schemaName) {
        this.schemaName = schemaName;
    }

    /**
     * Reads the files in the background; getDomainInitializationProgress reaches 1 when done.
     */
    public void setDomain(ArrayList<File> eafFiles) {
        // Copies the list, so later changes by the caller do not reach the files being read.
        final Domain newDomain = new Domain(new ArrayList<File>(eafFiles));
        domain = newDomain;
        new Thread(new Runnable() {
            public void run() {
                collect(newDomain);
            }
        }).start();
    }

    /**
     * Takes the domain of another query.
     */
    public void setDomain(SearchHSQLDB other) {
        // Shares the same Domain object, with its progress and lists, rather than reading the
        // files again.
        domain = other.domain;
    }

    public ArrayList<File> getDomain() {
        return domain.files;
    }

    public float getDomainInitializationProgress() {
        return domain.progress;
    }

    public ArrayList<File> getProblemFiles() {
        return domain.problemFiles;
    }

    /**
     * Empty until progress reaches 1, because collect adds the names only after every file is
     * read; the same holds for the three lists below.
     */
    public ArrayList<String> getTierNames() {
        return domain.tierNames;
    }

    public ArrayList<String> getTierTypes() {
        return domain.tierTypes;
    }

    public ArrayList<String> getParticipants() {
        return domain.participants;
    }

    public ArrayList<String> getAnnotators() {
        return domain.annotators;
    }

    private void collect(Domain d) {
        // TreeSets drop duplicates across files and keep each list sorted.
        TreeSet<String> names = new TreeSet<String>(), types = new TreeSet<String>();
        TreeSet<String> participants = new TreeSet<String>(), annotators = new TreeSet<String>();
        for (int i = 0; i < d.files.size(); i++) {
            File file = d.files.get(i);
            // A file that no longer exists gets no parse attempt and counts as a problem file,
            // like one that fails to parse.
            AnnexTranscription transcription = file.exists() ? new AnnexTranscription(file.getName(), AnnexParser.EAF_TYPE, file) : null;
            if (transcription == null || !transcription.isValid()) {
                _logger.warn("Missing or unparsable file in domain: " + file);
                d.problemFiles.add(file);
            } else {
                for (AnnexTier tier : transcription.getTiers()) {
                    names.add(tier.name);
                    types.add(tier.type);
                    participants.add(tier.participant);
                    if (tier.annotator != null) {
                        annotators.add(tier.annotator);
                    }
                }
            }
            d.progress = ((float) i + 1) / d.files.size() * 0.99f;
        }
        d.tierNames.addAll(names);
        d.tierTypes.addAll(types);
        d.participants.addAll(participants);
        d.annotators.addAll(annotators);
        d.progress = 1;
    }

    /**
     * Replaces the contents of the schema's tables with the transcription: tier ids from 1,
     * annotation ids from 1 and positions from 0 within each tier, so a file ingested again gets
     * the same ids.
     *
     * @return the number of annotations
     */
    public synchronized int ingestCounting(AnnexTranscription transcription, Connection con) throws SQLException {
        Statement st = con.createStatement();
        // Annotations are deleted before the tiers that their ann_tier_id refers to.
        st.executeUpdate("DELETE FROM " + schemaName + ".annotations");
        st.executeUpdate("DELETE FROM " + schemaName + ".tiers");
        st.close();
        PreparedStatement stTier = con.prepareStatement("INSERT INTO " + schemaName + ".tiers (tier_id, tier_name, tier_type, default_locale,"
                + " annotator, participant, n_annotations, ref_tier_id, transcription_type, node_id, aligned_annotations)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        PreparedStatement stAnnotation = con.prepareStatement("INSERT INTO " + schemaName + ".annotations (ann_id, annotation,"
                + " ann_position, begin_time, end_time, ann_tier_id) VALUES (?, ?, ?, ?, ?, ?)");
        // All tier ids are assigned before any insert, so a parent tier listed after its child
        // still resolves.
        HashMap<AnnexTier, Integer> ids = new HashMap<AnnexTier, Integer>();
        ArrayList<AnnexTier> tiers = transcription.getTiers();
        for (int i = 0; i < tiers.size(); i++) {
            ids.put(tiers.get(i), i + 1);
        }
        // Counts across all tiers. If the first tier has 3 annotations they get ids 1 to 3, and
        // the second tier starts at 4.
        int annId = 1;
        for (int i = 0; i < tiers.size(); i++) {
            AnnexTier tier = tiers.get(i);
            int nAligned = 0;
            for (int j = 0; j < tier.annotations.size(); j++) {
                AnnexAnnotation annotation = tier.annotations.get(j);
                if (annotation.isTimeAligned) {
                    nAligned++;
                }
                stAnnotation.setInt(1, annId++);
                stAnnotation.setString(2, annotation.value);
                // Position within its own tier, starting from 0 at each tier.
                stAnnotation.setInt(3, j);
                stAnnotation.setLong(4, annotation.beginTime);
                stAnnotation.setLong(5, annotation.endTime);
                stAnnotation.setInt(6, i + 1);
                stAnnotation.executeUpdate();
            }
            // A parent that is not among this transcription's tiers resolves to null, like no
            // parent.
            Integer parentId = tier.parentTier == null ? null : ids.get(tier.parentTier);
            stTier.setInt(1, i + 1);
            stTier.setString(2, tier.name);
            stTier.setString(3, tier.type);
            stTier.setString(4, tier.defaultLocale);
            stTier.setString(5, tier.annotator);
            stTier.setString(6, tier.participant);
            stTier.setInt(7, tier.annotations.size());
            // -1 marks a tier without a parent in this transcription.
            stTier.setInt(8, parentId == null ? -1 : parentId.intValue());
            stTier.setInt(9, transcription.getType());
            stTier.setString(10, transcription.getNodeId());
            stTier.setInt(11, nAligned);
            stTier.executeUpdate();
        }
        stTier.close();
        stAnnotation.close();
        // annId is one past the last id used, so this is the annotation count; a transcription
        // without annotations gives 0.
        return annId - 1;
    }
}
