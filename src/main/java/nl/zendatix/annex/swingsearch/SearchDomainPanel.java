/*
 * Swing panel for picking the search domain of one query id and following its loading. Choosing
 * files collects the EAF files, hands them to the mediator and starts a 200 ms timer. The chooser
 * button and the timer both report to actionPerformed, which tells them apart by the event source.
 * Each tick reads the loading progress. At 1 the panel stops the timer and shows a summary with
 * the count of problem files. Only then does it tell the listener that the domain changed.
 */
package nl.zendatix.annex.swingsearch;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

import nl.zendatix.annex.search.Constants;

/**
 * Lets the user choose the EAF files, or folders of them, to search in, and shows how far they
 * are loaded.
 */
public class SearchDomainPanel extends JPanel implements ActionListener {
    private SearchMediator mediator;
    private String queryId;
    private SearchListener listener;
    private JButton chooseButton = new JButton("Choose...");
    private JLabel domainLabel = new JLabel("No files chosen");
    private JProgressBar progressBar = new JProgressBar(0, 100);
    /**
     * The timer's ticks arrive at actionPerformed, which treats any event not from the button as a
     * tick.
     */
    private Timer timer = new Timer(200, this);

    public SearchDomainPanel(SearchMediator mediator, String queryId, SearchListener listener) {
        this.mediator = mediator;
        this.queryId = queryId;
        this.listener = listener;
        // Registers the listener under the query id, so the mediator can pass on query stops for
        // that id.
        mediator.addSearchListener(listener, queryId);
        setBackground(mediator.getBackgroundColor());
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        JLabel label = new JLabel("Domain:");
        label.setFont(Constants.bigBoldFont);
        add(Box.createHorizontalStrut(5));
        add(label);
        add(Box.createHorizontalStrut(10));
        chooseButton.addActionListener(this);
        add(chooseButton);
        add(Box.createHorizontalStrut(10));
        add(domainLabel);
        add(Box.createHorizontalStrut(10));
        progressBar.setStringPainted(true);
        progressBar.setVisible(false);
        add(progressBar);
        add(Box.createHorizontalGlue());
    }

    /** Searches the EAF files chosen, and those in the folders chosen and below them. */
    public void setDomain(File[] chosen) {
        ArrayList<File> files = new ArrayList<File>();
        collect(chosen, files);
        domainLabel.setText(files.size() + " EAF files, loading...");
        domainLabel.setToolTipText(null);
        progressBar.setValue(0);
        progressBar.setVisible(true);
        // Disabled while loading so that no second domain can be set; re-enabled once progress
        // reaches 1.
        chooseButton.setEnabled(false);
        mediator.setDomain(files, queryId);
        timer.start();
    }

    private void collect(File[] chosen, ArrayList<File> files) {
        // Sorts the array in place, so files are added in path order at each folder level.
        Arrays.sort(chosen);
        for (File file : chosen) {
            if (file.isDirectory()) {
                collect(file.listFiles(), files);
            } else if (file.getName().toLowerCase().endsWith(".eaf")) {
                files.add(file);
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == chooseButton) {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            chooser.setMultiSelectionEnabled(true);
            chooser.setFileFilter(new FileNameExtensionFilter("EAF files", "eaf"));
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                setDomain(chooser.getSelectedFiles());
            }
            return;
        }
        // Reached only from a timer tick.
        float progress = mediator.getDomainInitializationProgress(queryId);
        // For example, progress 0.5 shows 50 percent.
        progressBar.setValue((int) (100 * progress));
        if (progress >= 1) {
            timer.stop();
            progressBar.setVisible(false);
            chooseButton.setEnabled(true);
            ArrayList<File> problems = mediator.getProblemFiles(queryId);
            // For example, 10 files with 2 problems and 35 tier names show "35 tier names in 8 EAF
            // files, 2 missing or unreadable".
            domainLabel.setText(mediator.getTierNames(queryId).size() + " tier names in "
                    + (mediator.getDomain(queryId).size() - problems.size()) + " EAF files"
                    + (problems.isEmpty() ? "" : ", " + problems.size() + " missing or unreadable"));
            domainLabel.setToolTipText(problems.isEmpty() ? null : problems.toString());
            // Called only once the tier names and other lists are complete.
            listener.domainChanged();
        }
    }
}
