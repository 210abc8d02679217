/*
 * Builds a Swing panel that defines and runs a single-layer search through a SearchMediator and
 * shows its results and past queries. The constructor gets a query id from the mediator, then
 * stacks a domain row, a history panel, three mode combos, a row with the Find button, text field
 * and tier-constraint combo, and a result panel below them. Find or Enter in the field validates
 * the input, sends an encoded query string to the mediator under that id, and starts the result
 * panel updating. It then stores a splitter-joined form of the query in the history, which is
 * saved as persistent "singleTierHistory"; setQuery reads that form back into the controls.
 */
package nl.zendatix.annex.swingsearch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nl.zendatix.annex.search.Constants;

/**
 * Listens to its own Find button and query field for actions and to the three mode combos for item
 * changes; the mediator, query id and the five input controls are shared by every method below.
 */
public class SingleLayerSearchPanel extends JPanel implements SearchListener, ActionListener, ItemListener  {
    private SearchMediator mediator;
    private String queryId;
    private Color backgroundColor;
    private String domainTypes;
    private String[] targetModes;
    private String[] caseModes;
    private String[] matchModes;
    private JComboBox targetModeChooser;
    private JComboBox caseModeChooser;
    private JComboBox matchModeChooser;
    private JComboBox tierConstraintsChooser;
    private JButton findButton;
    private JTextField queryField;
    private SearchResultPanel resultPanel;
    private SearchHistoryPanel historyPanel;
    
    public SingleLayerSearchPanel(SearchMediator m) {
        int i, j, nModes;
        JPanel definitionPanel, rowPanel;
        JLabel label;
        Dimension comboSize = new Dimension(250, 25);
	mediator = m;
        backgroundColor = mediator.getBackgroundColor();
	setBackground(backgroundColor);
        // Every later mediator call, the domain panel and the result panel use this id, so it must
        // exist before any of them are built.
        queryId = mediator.createQuery();
	setLayout(new BorderLayout());
	definitionPanel = new JPanel();
	definitionPanel.setLayout(new BoxLayout(definitionPanel, BoxLayout.Y_AXIS));
	definitionPanel.setBackground(backgroundColor);
	rowPanel = new SearchDomainPanel(mediator, queryId, this);
	definitionPanel.add(rowPanel);
	definitionPanel.add(Box.createVerticalStrut(15));
	historyPanel = new SearchHistoryPanel(this, backgroundColor);
        // Loads history under the same key that actionPerformed writes back after each search.
        historyPanel.setHistory(mediator.getPersistent("singleTierHistory"));
	definitionPanel.add(historyPanel);
	definitionPanel.add(Box.createVerticalStrut(15));
	rowPanel = new JPanel();
	rowPanel.setBackground(backgroundColor);
	rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));
	label = new JLabel("Mode:");
	label.setFont(Constants.bigBoldFont);
	rowPanel.add(Box.createHorizontalStrut(5));
	rowPanel.add(label);
	rowPanel.add(Box.createHorizontalStrut(10));
        // list layout: count of target modes, the modes, count of case modes, the modes, count of match modes, the modes
        ArrayList searchModes = mediator.getSearchModes(queryId);
	// i always points at the last element read, so each section below first does i++ to reach its
	// count. Example: ["2","A","B","1","C","3","x","y","z"] gives target modes {A,B} with i=2,
	// then case mode {C} at i=4, then match modes {x,y,z}.
	i = 0;
	nModes = Integer.parseInt( (String) searchModes.get(i));
	targetModes = new String[nModes];
	for (j = 0; j < nModes; j++) {
		i++;
		targetModes[j] = (String) searchModes.get(i);
	}
	targetModeChooser = new JComboBox(targetModes);
	// Only when the OS name contains MAC is the combo given the panel colour; elsewhere it keeps
	// its default look.
	if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) 
		targetModeChooser.setBackground(backgroundColor);
        targetModeChooser.addItemListener(this);
	rowPanel.add(targetModeChooser);
	rowPanel.add(Box.createHorizontalStrut(5));
	i++;
	nModes = Integer.parseInt( (String) searchModes.get(i));
	caseModes = new String[nModes];
	for (j = 0; j < nModes; j++) {
		i++;
		caseModes[j] = (String) searchModes.get(i);
	}
	caseModeChooser = new JComboBox(caseModes);
	if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) 
		caseModeChooser.setBackground(backgroundColor);
        caseModeChooser.addItemListener(this);
	rowPanel.add(caseModeChooser);
	rowPanel.add(Box.createHorizontalStrut(5));
	i++;
	nModes = Integer.parseInt( (String) searchModes.get(i));
	matchModes = new String[nModes];
	for (j = 0; j < nModes; j++) {
		i++;
		matchModes[j] = (String) searchModes.get(i);
	}
	matchModeChooser = new JComboBox(matchModes);
	if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) 
		matchModeChooser.setBackground(backgroundColor);
        matchModeChooser.addItemListener(this);
	rowPanel.add(matchModeChooser);
	rowPanel.add(Box.createHorizontalStrut(30));
        definitionPanel.add(rowPanel);
 	definitionPanel.add(Box.createVerticalStrut(15));
	rowPanel = new JPanel();
        rowPanel.setBackground(backgroundColor);
	rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));
        rowPanel.add(Box.createHorizontalStrut(30));
	findButton = new JButton("Find");
	if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) 
		findButton.setBackground(backgroundColor);
	findButton.addActionListener(this);
	rowPanel.add(findButton);
        rowPanel.add(Box.createHorizontalStrut(10));
	queryField = new JTextField();
	queryField.setFont(Constants.normalFont);
        queryField.addActionListener(this);
	queryField.requestFocus();
	rowPanel.add(queryField);
	rowPanel.add(Box.createHorizontalStrut(10));
	// Created empty; its items come from fillTierConstraintsCombo when the domain changes.
	tierConstraintsChooser = new JComboBox();
   	if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) 
		tierConstraintsChooser.setBackground(backgroundColor);
	tierConstraintsChooser.setPreferredSize(comboSize);
	tierConstraintsChooser.setMaximumRowCount(20);
	rowPanel.add(tierConstraintsChooser);
	rowPanel.add(Box.createHorizontalStrut(30));
	definitionPanel.add(rowPanel);
	definitionPanel.add(Box.createVerticalStrut(15));
	add(definitionPanel, BorderLayout.NORTH);
	resultPanel = new SearchResultPanel(mediator, queryId);
	add(resultPanel, BorderLayout.CENTER);
	queryField.requestFocus();
    }
    
    public void fillTierConstraintsCombo() {
        int i;
        ArrayList values;
        // Waits in 200 ms steps while the combo is still null, so a call made before the
        // constructor creates it blocks instead of failing.
        while (tierConstraintsChooser == null) {
            try {
                Thread.currentThread().sleep(200);
            } catch (InterruptedException ex) { }
        }
        // Rebuilds the list from scratch: " All Tiers " first, then tier types, tier names,
        // participants and annotators, each with a labelled prefix. The chosen text is sent as-is
        // as the last field of the query.
        tierConstraintsChooser.removeAllItems();
        tierConstraintsChooser.addItem(" All Tiers ");
        values = mediator.getTierTypes(this.queryId);
        for (i = 0; i < values.size(); i++) 
            tierConstraintsChooser.addItem(" Tier Type: " + values.get(i));
        values = mediator.getTierNames(this.queryId);
        for (i = 0; i < values.size(); i++) 
            tierConstraintsChooser.addItem(" Tier Name: " + values.get(i));
        values = mediator.getParticipants(this.queryId);
        for (i = 0; i < values.size(); i++) 
            tierConstraintsChooser.addItem(" Participant: " + values.get(i));
        values = mediator.getAnnotators(this.queryId);
        for (i = 0; i < values.size(); i++) 
            tierConstraintsChooser.addItem(" Annotator: " + values.get(i));
    }
    
    public void domainChanged() {
        fillTierConstraintsCombo();
        // Re-lays out the panel after the combo's items change.
        validate();
    }
    
    public void queryStopped() {
        // Returns focus to the field so the next query can be typed at once.
        queryField.requestFocus();
    }
    
    /**
     * Joins five fields with the safe splitter: target, case and match mode, untrimmed keyword,
     * tier constraint. A keyword that itself contains the splitter is replaced so it cannot add
     * extra fields.
     */
    private String makeSaveableQuery() {
    String keyword;
     keyword = queryField.getText();
     if (keyword == null)
         keyword = "";
     if (keyword.indexOf("xxxSAFE_SPLITTERxxx") != -1) keyword = "[UNPRINTABLE]";
     return targetModeChooser.getSelectedItem() + "xxxSAFE_SPLITTERxxx" + caseModeChooser.getSelectedItem() + "xxxSAFE_SPLITTERxxx" + matchModeChooser.getSelectedItem() + "xxxSAFE_SPLITTERxxx" +  keyword + "xxxSAFE_SPLITTERxxx" + tierConstraintsChooser.getSelectedItem();
    }
    
    public void setQuery(String savedQuery) {
    	String q[];
    	// Expects the five fields in makeSaveableQuery order. On these non-editable combos, a
    	// saved item that is not in the current list is ignored and the old selection stays.
    	q = savedQuery.split("xxxSAFE_SPLITTERxxx");
    	targetModeChooser.setSelectedItem(q[0]);
    	caseModeChooser.setSelectedItem(q[1]);
    	matchModeChooser.setSelectedItem(q[2]);
    	queryField.setText(q[3]);
    	tierConstraintsChooser.setSelectedItem(q[4]);
    }    
    
    /**
     * Layout: a fixed first field, the trimmed keyword, the three modes joined by the mode
     * splitter, two "cns none" fields, then the tier constraint. Example: keyword "  cat " is sent
     * as "cat".
     */
    private String encodeQuery() {
    String modes;
    String queryString;
    String keyword;
    modes = targetModeChooser.getSelectedItem() + "xxxMODE_SPLITTERxxx" +  caseModeChooser.getSelectedItem() + "xxxMODE_SPLITTERxxx" + matchModeChooser.getSelectedItem();
    queryString = "0, 0, 0, 0, 1, 1, 1xxxSAFE_SPLITTERxxx";
    keyword = queryField.getText();
    if (keyword == null)
        keyword = "";
    if (keyword.indexOf("xxxSAFE_SPLITTERxxx") != -1) keyword = "[UNPRINTABLE]";
    queryString += keyword.trim() + "xxxSAFE_SPLITTERxxx";
    queryString += modes + "xxxSAFE_SPLITTERxxx";
    queryString += "cns none" + "xxxSAFE_SPLITTERxxx";
    queryString += "cns none" + "xxxSAFE_SPLITTERxxx";
    queryString += "" + tierConstraintsChooser.getSelectedItem();
    return(queryString);
    }

    private boolean checkQueryValidity() {  //finds out whether the fields in de GUI are filled oke
        int j, k;
        boolean onlyWc;
	String targetMode = (String) targetModeChooser.getSelectedItem();
        String queryString = queryField.getText().trim();
	// The leading space matches the combo item text; every target mode other than " Annotation"
	// gets these n-gram checks.
	if (!targetMode.equals(" Annotation")) {
	    // Splits on runs of spaces; a bare "NOT()" word or a pattern made only of "#" words is
	    // rejected. Example: "# #" is rejected while "# a" passes.
	    String[] words = queryString.split(" +");
	    onlyWc = true;
            for (j = 0; j < words.length; ++j) {
	        if (!words[j].equals("#")) onlyWc = false;
		if (words[j].equals("NOT()")) {
                    JOptionPane.showMessageDialog(null, "A NOT() must have a value between ( and ) ", 
                        "Illegal NOT() pattern", JOptionPane.ERROR_MESSAGE);
		    queryField.requestFocus();
		    return(false);
		}
            }
            if (onlyWc) {
                JOptionPane.showMessageDialog(null, 
                    "An n-gram pattern must contain at least one character other than #", "Only wildcards in pattern", JOptionPane.ERROR_MESSAGE);
		queryField.requestFocus();
		return(false);
	    }
	}
	String matchMode = (String) matchModeChooser.getSelectedItem();
        if (matchMode.equals(" regular expression")) {  
            String[] parts = new String[1];
            parts[0] = queryString;
            // For target modes whose name contains "gram" in any case, each space-separated word
            // is compiled as its own regex; otherwise the whole trimmed string is compiled once.
            if (targetMode.toLowerCase().indexOf("gram") >= 0) parts = queryString.split(" ");
            for (k = 0; k < parts.length; ++k) 
                try {
                    Pattern.compile(parts[k]);
                } catch (PatternSyntaxException ex) {
                    JOptionPane.showMessageDialog(null, "Not a valid regular expression:\n\n" + "     " + parts[k], 
                        "Error", JOptionPane.ERROR_MESSAGE);
                    queryField.requestFocus();
                    return(false);
                }
        }
	return(true);
    }
    
    public void actionPerformed(ActionEvent actionEvent) {
        Object eventSource;
        eventSource = actionEvent.getSource();
        // Only the Find button and Enter in the query field start a search.
        if (eventSource != findButton && eventSource != queryField) return;
        // An empty field, or one still showing an earlier error text, is answered by writing the
        // error into the field and selecting it. The selection end is clamped to the text length,
        // so the next keystroke replaces the whole message.
        if (queryField.getText().length() == 0 || queryField.getText().equals("Error, empty query string") 
	    	|| queryField.getText().startsWith("Not a valid regular expression")) {
                queryField.requestFocus();
                queryField.setText("Error, empty query string");
                queryField.setSelectionStart(0);
                queryField.setSelectionEnd(100);
                return;
        }
        // The query goes to the mediator before the result panel starts updating. Only a query
        // that passed validation is added to the history and saved under the persistent key.
        if (checkQueryValidity()) {
            mediator.doQuery(encodeQuery(), queryId);
            resultPanel.startUpdating();
            historyPanel.remember(makeSaveableQuery());
            mediator.putPersistent("singleTierHistory", historyPanel.getHistory()); 
        }
    }

    public void itemStateChanged(ItemEvent e) {
        // Any mode change sends focus back to the query field so typing can go on.
        queryField.requestFocus();
    }

}
