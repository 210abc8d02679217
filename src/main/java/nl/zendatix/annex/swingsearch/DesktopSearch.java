package nl.zendatix.annex.swingsearch;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The desktop search over local EAF files: both search panels in one window. The query histories
 * are kept in .annex-search.properties in the user's home folder.
 */
public class DesktopSearch {

    public static void main(String[] args) {
        final SearchMediator mediator = new SearchMediator(new File(System.getProperty("user.home"), ".annex-search.properties"));
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JTabbedPane tabs = new JTabbedPane();
                tabs.addTab("Single Layer Search", new SingleLayerSearchPanel(mediator));
                tabs.addTab("Multiple Layer Search", new MultipleLayerSearchPanel(mediator));
                JFrame frame = new JFrame("Annex Search");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(tabs);
                frame.setSize(1000, 750);
                frame.setVisible(true);
            }
        });
    }
}
