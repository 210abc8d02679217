/*
 * Combo box of earlier queries, latest first. Programmatic changes set the updating flag, so that
 * only a user's choice passes a query to the listener through setQuery. setHistory and getHistory
 * convert between the entries and one newline-joined string. remember moves a query to the top
 * without duplicates.
 */
package nl.zendatix.annex.swingsearch;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import nl.zendatix.annex.search.Constants;

/**
 * The queries sent before, latest first; choosing one gives it back to the listener. The history
 * is kept as one string with a query a line.
 */
public class SearchHistoryPanel extends JPanel implements ActionListener {
    private SearchListener listener;
    private JComboBox historyChooser = new JComboBox();
    /**
     * Set around every programmatic change of the combo box, because those changes also fire
     * actionPerformed.
     */
    private boolean updating;

    public SearchHistoryPanel(SearchListener listener, Color backgroundColor) {
        this.listener = listener;
        setBackground(backgroundColor);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        JLabel label = new JLabel("History:");
        label.setFont(Constants.bigBoldFont);
        add(Box.createHorizontalStrut(5));
        add(label);
        add(Box.createHorizontalStrut(10));
        historyChooser.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
                // Only the shown text changes: each splitter marker becomes two spaces, while the
                // item passed to setQuery keeps its markers.
                String text = value == null ? "" : ((String) value).replaceAll("xxx(SAFE|MODE)_SPLITTERxxx", "  ").trim();
                return super.getListCellRendererComponent(list, text, index, selected, focus);
            }
        });
        // Fixes the width of the box, whatever the entries' lengths.
        historyChooser.setPrototypeDisplayValue("The width of about eighty characters in the history chooser of a panel.");
        historyChooser.addActionListener(this);
        add(historyChooser);
        add(Box.createHorizontalStrut(30));
        reset();
    }

    public void setHistory(String history) {
        updating = true;
        historyChooser.removeAllItems();
        if (history != null && history.length() > 0) {
            // split drops trailing empty strings, so "a\nb\n" gives two entries; null or empty
            // gives none.
            for (String query : history.split("\n")) {
                historyChooser.addItem(query);
            }
        }
        // Leaves no entry shown as chosen, so choosing the first one is a real change that fires.
        historyChooser.setSelectedIndex(-1);
        updating = false;
    }

    public String getHistory() {
        StringBuilder history = new StringBuilder();
        for (int i = 0; i < historyChooser.getItemCount(); i++) {
            // The inverse of setHistory; no entries give the empty string.
            history.append(i > 0 ? "\n" : "").append(historyChooser.getItemAt(i));
        }
        return history.toString();
    }

    /** Puts the query first; an equal older entry is dropped. */
    public void remember(String query) {
        updating = true;
        // removeItem compares with equals, so an equal older entry disappears before the new one
        // goes on top.
        historyChooser.removeItem(query);
        historyChooser.insertItemAt(query, 0);
        historyChooser.setSelectedIndex(-1);
        updating = false;
    }

    /** Shows no entry as chosen. */
    public void reset() {
        updating = true;
        historyChooser.setSelectedIndex(-1);
        updating = false;
    }

    public void actionPerformed(ActionEvent e) {
        // With index -1 selected the item is null; that case and programmatic changes are ignored.
        if (!updating && historyChooser.getSelectedItem() != null) {
            listener.setQuery((String) historyChooser.getSelectedItem());
        }
    }
}
