/*
 * Shows progress of one query, identified by queryId, and once it ends fills a hits table and a
 * frequency table from the mediator. startUpdating clears both tables and starts a 200 ms Swing
 * timer. Each timer tick, and each press of the Stop button, reaches actionPerformed, which
 * refreshes the status line from the mediator's statistics. When the mediator reports that the
 * query is no longer running, the timer stops, showResults fills the tables once, and the mediator
 * is told through queryStopped. startUpdating must therefore be called after the query is sent, or
 * no results ever appear.
 */
package nl.zendatix.annex.swingsearch;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import nl.zendatix.annex.search.FrequencyInfo;
import nl.zendatix.annex.search.SearchHit;
import nl.zendatix.annex.search.SearchStatistics;

/**
 * Follows a running query and then shows its hits in context and the frequency of each hit.
 */
public class SearchResultPanel extends JPanel implements ActionListener {
    /**
     * Upper end of the range, starting at 0, that is requested for both hit rows and frequency
     * rows.
     */
    private static final int MAX_HITS = 1000;
    /**
     * Context size passed to getHits for the left and right context columns.
     */
    private static final int CONTEXT = 3;

    private SearchMediator mediator;
    private String queryId;
    private JLabel statusLabel = new JLabel(" ");
    private JButton stopButton = new JButton("Stop");
    private DefaultTableModel hits = new DefaultTableModel(new String[] {"Left context", "Hit", "Right context", "Tier", "File", "Begin", "End"}, 0);
    private DefaultTableModel frequencies = new DefaultTableModel(new String[] {"Hits", "Annotation"}, 0);
    /**
     * Calls actionPerformed on the event thread every 200 ms until it is stopped.
     */
    private Timer timer = new Timer(200, this);

    public SearchResultPanel(SearchMediator mediator, String queryId) {
        this.mediator = mediator;
        this.queryId = queryId;
        setBackground(mediator.getBackgroundColor());
        setLayout(new BorderLayout());
        JPanel statusPanel = new JPanel();
        statusPanel.setBackground(mediator.getBackgroundColor());
        statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
        statusPanel.add(Box.createHorizontalStrut(5));
        statusPanel.add(statusLabel);
        statusPanel.add(Box.createHorizontalGlue());
        // The button is disabled until startUpdating and again once the query is done, so a cancel
        // is only sent while the panel follows a query.
        stopButton.setEnabled(false);
        stopButton.addActionListener(this);
        statusPanel.add(stopButton);
        add(statusPanel, BorderLayout.NORTH);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Hits", new JScrollPane(new JTable(hits)));
        tabs.addTab("Frequencies", new JScrollPane(new JTable(frequencies)));
        add(tabs, BorderLayout.CENTER);
    }

    /** Follows the query just sent until it ends or is stopped. */
    public void startUpdating() {
        // A row count of zero empties the tables, so a reused panel does not mix in rows of an
        // earlier query.
        hits.setRowCount(0);
        frequencies.setRowCount(0);
        statusLabel.setText("Searching...");
        stopButton.setEnabled(true);
        timer.start();
    }

    public void actionPerformed(ActionEvent e) {
        // Stop presses and timer ticks share this method. After a cancel the same tick logic runs,
        // so the panel closes down as soon as the mediator reports that the query has stopped.
        if (e.getSource() == stopButton) {
            mediator.cancelQuery(queryId);
        }
        SearchStatistics statistics = mediator.getSearchStatistics(queryId);
        boolean running = mediator.isRunning(queryId);
        // Progress is a fraction turned into a truncated percentage: 0.456 shows "45% searched, ".
        statusLabel.setText((running ? (int) (100 * statistics.progress) + "% searched, " : "Done: ") + statistics.nHits + " hits in "
                + statistics.nAnnotationsWithHit + " annotations, " + statistics.nAnnotationsSearched + " annotations searched");
        if (!running) {
            // The timer is stopped before the tables are filled, so a later tick cannot fill them
            // a second time.
            timer.stop();
            stopButton.setEnabled(false);
            showResults();
            mediator.queryStopped(queryId);
        }
    }

    private void showResults() {
        boolean[][] usage = mediator.getMatrixUsage(queryId);
        for (SearchHit hit : mediator.getHits(0, MAX_HITS, CONTEXT, queryId)) {
            ArrayList<String> left = new ArrayList<String>(hit.leftContext);
            // The left context is reversed before joining, so its last element appears first in
            // the cell.
            Collections.reverse(left);
            // Annotations are shown as they are unless a usage matrix exists and the text holds
            // the layer separator; only then are they reduced by complexHit.
            hits.addRow(new Object[] {join(left), usage == null || hit.annotation.indexOf("xxxLAYER_SPLITTERxxx") < 0 ? hit.annotation : complexHit(hit.annotation, usage),
                join(hit.rightContext), hit.tierName, new File(hit.transcriptionName).getName(),
                SearchUtil.HHMMSSmmmFormat(hit.beginTime), SearchUtil.HHMMSSmmmFormat(hit.endTime)});
        }
        for (FrequencyInfo info : mediator.getFrequencyInfo(0, MAX_HITS, true, queryId)) {
            frequencies.addRow(new Object[] {info.numberOfHits, info.annotation});
        }
    }

    /** The annotations of the used cells, a layer after another. */
    static String complexHit(String annotation, boolean[][] usage) {
        StringBuilder text = new StringBuilder();
        String[] layers = annotation.split("xxxLAYER_SPLITTERxxx");
        // Part 0 of each split, the text before the first separator, is skipped. Layer l maps to
        // usage row l-1, and layers or cells beyond the matrix are ignored.
        for (int l = 1; l < layers.length && l <= usage.length; l++) {
            String[] cells = layers[l].split("xxxSAFE_SPLITTERxxx");
            for (int c = 1; c < cells.length && c <= usage[l - 1].length; c++) {
                if (usage[l - 1][c - 1]) {
                    // Only the text before the number separator is kept, and substring drops its
                    // first and last character, so a cell "(de)" gives "de". Used cells are joined
                    // with " | ".
                    String cell = cells[c].split("xxxNUMBER_SPLITTERxxx")[0];
                    text.append(text.length() > 0 ? " | " : "").append(cell.substring(1, cell.length() - 1));
                }
            }
        }
        return text.toString();
    }

    /**
     * Joins the words with single spaces and no leading space; an empty list gives "".
     */
    private static String join(ArrayList<String> words) {
        StringBuilder text = new StringBuilder();
        for (String word : words) {
            text.append(text.length() > 0 ? " " : "").append(word);
        }
        return text.toString();
    }
}
