/*
 * Builds a Swing panel for a multi-layer annotation search: a grid of text patterns with one row
 * per layer, constraint labels between neighbouring cells, a tier choice per layer and four time
 * limits for the whole match. The constructor builds the fixed rows, then calls layoutGridGUI.
 * That method rebuilds every grid array whenever the layer or column count changes and can copy
 * the old values into the new cells. actionPerformed handles every button and popup menu item;
 * MouseHandler first sets popupSource, so a menu action knows which ConstraintLabel to change.
 * Find runs checkQueryValidity and sends encodeQuery's string to the SearchMediator, while
 * makeSaveableQuery and setQuery turn the grid into a history string and back.
 */
package nl.zendatix.annex.swingsearch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Acts as the ActionListener for every button and menu item it creates, telling them apart only by
 * action command, and is passed as the listener argument to SearchDomainPanel and
 * SearchHistoryPanel.
 */
public class MultipleLayerSearchPanel extends JPanel implements SearchListener, ActionListener {

    /**
     * Greek capital letter Delta, placed before "t" in the HTML text of the begin-begin and
     * end-end vertical constraint labels.
     */
    private final static String DELTA = "\u0394";

    /**
     * Number of layers (grid rows) and columns. Only layoutGridGUI sets them, in the same call
     * that rebuilds the arrays, so every loop bound below matches the current array sizes.
     */
    private int nROWS, nCOLS;

    private SearchMediator mediator;
    private Color backgroundColor;
    /**
     * Identifier returned by mediator.createQuery. It is passed to every mediator call and to the
     * domain and result panels, so all of them work on the same query.
     */
    private String queryId;

    private SearchDomainPanel domainPanel;
    private SearchHistoryPanel historyPanel;
    private JPanel patternPanel;
    private SearchResultPanel resultPanel;

    private JComboBox caseModeChooser;
    private JComboBox matchModeChooser;
    /**
     * Row-major pattern fields: the cell at layer row and column col is at index row * nCOLS +
     * col. With 3 layers and 2 columns, layer 2 column 1 is index 2 * 2 + 1 = 5.
     */
    private JTextField patternFields[];
    /**
     * horizontalRelations[row][col] sits between columns col and col + 1 of a layer, so the array
     * is nROWS by nCOLS - 1.
     */
    private ConstraintLabel horizontalRelations[][];
    /**
     * verticalRelations[row][col] sits between layers row and row + 1 in column col, so the array
     * is nROWS - 1 by nCOLS.
     */
    private ConstraintLabel verticalRelations[][];
    /**
     * One tier combo per layer. tierRelations[i] sits below layerTiers[i] and is written out
     * together with layer i + 1 by both encoders.
     */
    private JComboBox layerTiers[];
    private JComboBox tierRelations[];

    /**
     * Set by MouseHandler when a constraint label is pressed. The relation menu items in
     * actionPerformed write their text and constraint code into this label.
     */
    private ConstraintLabel popupSource;

    private JPopupMenu horizontalRelationMenu;
    private JPopupMenu verticalRelationMenu;
    /**
     * Tracks whether a relation popup is open, so that a second press on a label hides it.
     * actionPerformed clears the flag on every action, menu choices included.
     */
    private boolean relationPending = false;

    private JButton minDurationButton, maxDurationButton,
            beginAfterButton, endBeforeButton;
    /**
     * Whole-pattern time limits in milliseconds, where 0 means unset. The dialog handlers and
     * setQuery store any value of 0 or below as 0.
     */
    private long minimalDuration, maximalDuration,
            beginAfter, endBefore;

    public MultipleLayerSearchPanel(SearchMediator med) {
        // Default grid of 3 layers and 2 columns.
        this(med, 3, 2);
    }   // constructor

    public MultipleLayerSearchPanel(SearchMediator med, int nLayers, int nColumns) {

        // With zero columns, horizontalRelations would need an inner size of nCOLS - 1 = -1 and
        // array creation would throw, so bad sizes are rejected here before any component is
        // built.
        if (nLayers < 1 || nColumns < 1) {
            throw new IllegalArgumentException("Must have at least 1 layer and column");
        }

        mediator = med;
        // One colour is taken from the mediator and used for every subpanel, and on Mac also for
        // the buttons and combo boxes.
        backgroundColor = mediator.getBackgroundColor();
        setBackground(backgroundColor);
        // The query must be created before the domain and result panels are built, because both
        // receive queryId.
        queryId = mediator.createQuery();

        // Create the layout of this panel.
        BoxLayout topLayout = new BoxLayout(this, BoxLayout.Y_AXIS);
        setLayout(topLayout);

        // The top-level panel 'definitionPanel' has one row each for the domain,
        // the history, the mode, the time constraints, the searched patterns
        // and constraints, and Find, Fewer and More.
        JPanel definitionPanel = new JPanel();
        definitionPanel.setLayout(new BoxLayout(definitionPanel, BoxLayout.Y_AXIS));
        definitionPanel.setBackground(backgroundColor);
        add(definitionPanel);

        // Row 1: Domain
        domainPanel = new SearchDomainPanel(med, queryId, this);
        definitionPanel.add(domainPanel);
        definitionPanel.add(Box.createVerticalStrut(15));

        // Row 1B: History
        historyPanel = new SearchHistoryPanel(this, backgroundColor);
        // History is stored under the persistent key "multipleTierHistory"; the Find handler
        // writes the updated list back under the same key.
        historyPanel.setHistory(med.getPersistent("multipleTierHistory"));
        definitionPanel.add(historyPanel);
        definitionPanel.add(Box.createVerticalStrut(15));

        // Row 2: Mode.
        JPanel modePanel = new JPanel();
        modePanel.setBackground(backgroundColor);
        modePanel.setLayout(new BoxLayout(modePanel, BoxLayout.X_AXIS));
        JLabel modeLabel = new JLabel("Mode:");
        modeLabel.setFont(nl.zendatix.annex.search.Constants.bigBoldFont);
        modePanel.add(Box.createHorizontalStrut(5));
        modePanel.add(modeLabel);
        modePanel.add(Box.createHorizontalStrut(10));
        // searchModes is a flat list: a count and that many target modes, then a count and the
        // case modes, then a count and the match modes. For ["1", t, "2", c1, c2, "1", m1], index
        // 0 gives one target mode, so i moves to 1. Index 2 gives two case modes at 3 and 4, and
        // index 5 gives one match mode at 6.
        ArrayList searchModes = med.getSearchModes(queryId);
        int i = 0;

        // The target modes are only stepped over here; none of them goes into a chooser.
        int nTargetModes = Integer.parseInt((String) searchModes.get(i));
        for (int j = 0; j < nTargetModes; ++j) {
            i += 1;
        }

        modePanel.add(Box.createHorizontalStrut(5));
        i += 1;
        int nCaseModes = Integer.parseInt((String) searchModes.get(i));
        String[] caseModes = new String[nCaseModes];

        for (int j = 0; j < nCaseModes; ++j) {
            i += 1;
            caseModes[j] = (String) searchModes.get(i);
        }
        caseModeChooser = new JComboBox<>(caseModes);
        // The background colour is applied to this combo only when the os.name system property
        // contains "MAC". The same test is repeated for each button and combo below.
        if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
            caseModeChooser.setBackground(backgroundColor);
        }
        modePanel.add(caseModeChooser);

        modePanel.add(Box.createHorizontalStrut(5));
        i += 1;
        int nMatchModes = Integer.parseInt((String) searchModes.get(i));
        String[] matchModes = new String[nMatchModes];

        for (int j = 0; j < nMatchModes; ++j) {
            i += 1;
            matchModes[j] = (String) searchModes.get(i);
        }
        matchModeChooser = new JComboBox<>();
        if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
            matchModeChooser.setBackground(backgroundColor);
        }
        // Reuses i as the loop counter; the searchModes index is not needed after the match modes
        // have been read.
        for (i = 0; i < matchModes.length; i++) {
            matchModeChooser.addItem(matchModes[i]);
        }
        modePanel.add(matchModeChooser);
        modePanel.add(Box.createHorizontalGlue());
        modePanel.add(makeButton("Clear", "clear"));
        modePanel.add(Box.createHorizontalStrut(30));
        definitionPanel.add(modePanel);
        definitionPanel.add(Box.createVerticalStrut(15));

        // Row 3: Time constraints
        JPanel timeButtonPanel = new JPanel();
        timeButtonPanel.setBackground(backgroundColor);
        timeButtonPanel.setLayout(new BoxLayout(timeButtonPanel, BoxLayout.X_AXIS));
        timeButtonPanel.add(Box.createHorizontalStrut(30));
        // Each time button is kept in a field so its label can later show the chosen value, or
        // fall back to the plain title.
        minDurationButton = makeButton("Minimal Duration", "min duration");
        timeButtonPanel.add(minDurationButton);
        timeButtonPanel.add(Box.createHorizontalStrut(15));
        maxDurationButton = makeButton("Maximal Duration", "max duration");
        timeButtonPanel.add(maxDurationButton);
        timeButtonPanel.add(Box.createHorizontalStrut(15));
        beginAfterButton = makeButton("Begin After", "begin after");
        timeButtonPanel.add(beginAfterButton);
        timeButtonPanel.add(Box.createHorizontalStrut(15));
        endBeforeButton = makeButton("End Before", "end before");
        timeButtonPanel.add(endBeforeButton);
        timeButtonPanel.add(Box.createHorizontalGlue());
        definitionPanel.add(timeButtonPanel);
        definitionPanel.add(Box.createVerticalStrut(15));

        // Row 4: Grid of searched patterns and constraints
        // We allow 1 to 8 columns and 1 to 8 layers.
        patternPanel = new JPanel();
        patternPanel.setLayout(new BoxLayout(patternPanel, BoxLayout.X_AXIS));
        patternPanel.setBackground(backgroundColor);
        definitionPanel.add(patternPanel);
        definitionPanel.add(Box.createVerticalStrut(15));
        // Must run after patternPanel has been added, since it fills that panel. preserve is false
        // because no earlier arrays exist to copy from. It also asks the mediator for the tier
        // lists through fillTierConstraintsCombos.
        layoutGridGUI(nColumns, nLayers, false);

        // Row 5
        JPanel findPanel = new JPanel();
        findPanel.setLayout(new BoxLayout(findPanel, BoxLayout.X_AXIS));
        findPanel.setBackground(backgroundColor);
        findPanel.add(Box.createHorizontalStrut(30));
        findPanel.add(makeButton("Find", "find"));
        findPanel.add(Box.createHorizontalGlue());
        // The action commands cols--, cols++, rows-- and rows++ rebuild the grid, keeping 1 to 8
        // columns and 1 to 8 layers, while keeping entered values where the cells still exist.
        findPanel.add(makeButton("Fewer Columns", "cols--"));
        findPanel.add(makeButton("More Columns", "cols++"));
        findPanel.add(makeButton("Fewer Layers", "rows--"));
        findPanel.add(makeButton("More Layers", "rows++"));
        findPanel.add(Box.createHorizontalStrut(30));
        definitionPanel.add(findPanel);
        definitionPanel.add(Box.createVerticalStrut(15));

        // Bottom result panel.
        resultPanel = new SearchResultPanel(med, queryId);
        add(resultPanel);
        add(Box.createVerticalGlue());

        // The popup menus for constraints between horizontally and vertically
        // adjacent layers. They are created once. Just when a menu is activated,
        // the source of its actions (popupSource) is set.
        horizontalRelationMenu = makeHorizontalRelations();
        verticalRelationMenu = makeVerticalRelations();
    }   // main constructor

    /**
     * Every button reports to this panel's actionPerformed and is recognised there by
     * actionCommand; the title is only its visible text.
     */
    private JButton makeButton(String title, String actionCommand) {
        JButton button = new JButton(title);
        button.setActionCommand(actionCommand);
        if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
            button.setBackground(backgroundColor);
        }
        button.addActionListener(this);
        return button;
    }   // makeButton

    /**
     * Create nROWS * nCOLS (selected) search text fields, nROWS*(nCOLS-1)
     * horizontal constraints, (nROWS-1)*nCOLS vertical constraints, one tier
     * relation combobox between each pair of adjacent layers, and one tier
     * constraints combobox for each layer.
     *
     * @param nCols The number of cols in the grid layer
     * @param nRows The number of rows in the grid layer
     * @param preserve Whether the data in the current text fields must be kept.
     */
    private void layoutGridGUI(int nCols, int nRows, boolean preserve) {

        // These stay null when preserve is false; the copy block at the end runs only with
        // preserve true, so they are never read in that case.
        JComboBox[] oldLayerTiers = null;
        JComboBox[] oldTierRelations = null;
        JTextField[] oldPatternFields = null;
        ConstraintLabel[][] oldHorizontalRelations = null;
        ConstraintLabel[][] oldVerticalRelations = null;
        int oldCOLS = 0;
        if (preserve) {
            // The old arrays are captured before the fields are replaced below. Their components
            // leave the screen when patternPanel.removeAll runs, but they can still be read for
            // copying.
            oldCOLS = nCOLS;
            oldLayerTiers = layerTiers;
            oldTierRelations = tierRelations;
            oldPatternFields = patternFields;
            oldHorizontalRelations = horizontalRelations;
            oldVerticalRelations = verticalRelations;
        }

        // Create 2 * nCOLS column panels.
        nCOLS = nCols;
        nROWS = nRows;
        // The column panels alternate. Even indexes hold pattern fields with vertical labels, odd
        // indexes hold horizontal labels, and the last one, index 2 * nCOLS - 1, holds the tier
        // combos. For nCOLS = 2: 0 is pattern column 0, 1 is its horizontal labels, 2 is pattern
        // column 1, and 3 holds the combos.
        JPanel[] columns = new JPanel[2 * nCOLS];
        patternPanel.removeAll();
        patternPanel.add(Box.createHorizontalStrut(30));
        for (int i = 0; i < 2 * nCOLS; ++i) {
            JPanel column = new JPanel();
            // GridLayout(0, 1, 0, 6) stacks components in one column, as many rows as added, with
            // 6 pixels between them.
            column.setLayout(new GridLayout(0, 1, 0, 6));
            column.setBackground(backgroundColor);
            columns[i] = column;
            patternPanel.add(column);
            // Puts a 20-pixel gap before the tier column and 30 pixels at the right edge; the
            // other columns are 5 pixels apart.
            if (i == 2 * nCOLS - 2) {
                patternPanel.add(Box.createHorizontalStrut(20));
            } else if (i == 2 * nCOLS - 1) {
                patternPanel.add(Box.createHorizontalStrut(30));
            } else {
                patternPanel.add(Box.createHorizontalStrut(5));
            }
        }
        // One handler is shared by all constraint labels made in this layout; it finds out which
        // label was pressed from the event source.
        MouseHandler mouseHandler = new MouseHandler();

        // Create new search text fields.
        patternFields = new JTextField[nROWS * nCOLS];
        // Only the pattern fields go into the focus order, in row-major order, so Tab moves across
        // a layer and then to the next layer, skipping labels and combos.
        ArrayList<Component> order = new ArrayList<>();
        for (int i = 0; i < nROWS * nCOLS; i++) {
            patternFields[i] = new JTextField(10);
            patternFields[i].setFont(nl.zendatix.annex.search.Constants.normalFont);
            patternFields[i].setHorizontalAlignment(JTextField.CENTER);
            order.add(patternFields[i]);
        }

        // Create new relations.
        horizontalRelations = new ConstraintLabel[nROWS][nCOLS - 1];
        verticalRelations = new ConstraintLabel[nROWS - 1][nCOLS];
        for (int row = 0; row < nROWS; row++) {
            for (int col = 0; col < nCOLS - 1; col++) {
                horizontalRelations[row][col] = new ConstraintLabel(mouseHandler);
            }
        }
        for (int row = 0; row < nROWS - 1; ++row) {
            for (int col = 0; col < nCOLS; ++col) {
                verticalRelations[row][col] = new ConstraintLabel(mouseHandler);
            }
        }

        // Fill the columns alternately with the pattern text fields and the relations.
        for (int i = 0; i < nCOLS + nCOLS - 1; i++) {
            if ((i & 1) == 0) {
                for (int j = 0; j < nROWS; j++) {
                    // A pattern column interleaves fields with the vertical labels below them:
                    // field 0, label 0, field 1, label 1, field 2. That makes 2 * nROWS - 1 cells,
                    // the count used in the minimum height.
                    columns[i].add(patternFields[j * nCOLS + (i >> 1)]);
                    if (j < nROWS - 1) {
                        columns[i].add(verticalRelations[j][i >> 1]);
                    } else {
                        columns[i].setMinimumSize(new Dimension(120, 20 * (nROWS + nROWS - 1)));
                    }
                }
            } else {
                for (int j = 0; j < nROWS; j++) {
                    columns[i].add(horizontalRelations[j][(i - 1) >> 1]);
                    if (j < nROWS - 1) {
                        // Glue takes the slot between two horizontal labels, so each label stays
                        // level with the pattern fields of its layer.
                        columns[i].add(Box.createVerticalGlue());
                    } else {
                        columns[i].setMinimumSize(new Dimension(42, 20 * (nROWS + nROWS - 1)));
                        columns[i].setPreferredSize(new Dimension(80, 20 * (nROWS + nROWS - 1)));
                    }
                }
            }
        }

        // Create the tier constraint combos in the last column.
        Dimension comboSize = new Dimension(200, 28);
        layerTiers = new JComboBox[nROWS];
        tierRelations = new JComboBox[nROWS - 1];
        // The last column alternates layerTiers[i] and tierRelations[i], so relation combo i
        // appears between the tier combos of layers i and i + 1.
        for (int i = 0; i < nROWS; i++) {
            layerTiers[i] = new JComboBox<>();
            layerTiers[i].setMaximumRowCount(20);
            layerTiers[i].setPreferredSize(comboSize);
            if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
                layerTiers[i].setBackground(backgroundColor);
            }
            columns[2 * nCOLS - 1].add(layerTiers[i]);
            if (i != nROWS - 1) {
                tierRelations[i] = new JComboBox<>();
                tierRelations[i].setPreferredSize(comboSize);
                if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
                    tierRelations[i].setBackground(backgroundColor);
                }
                // These three texts, leading space included, must match the prefixes setQuery
                // looks for and the default that makeSaveableQuery writes for layer 0.
                tierRelations[i].addItem(" Must be in same file");
                tierRelations[i].addItem(" Must be parent and child");
                tierRelations[i].addItem(" Must have same parent");
                tierRelations[i].setEnabled(true);
                tierRelations[i].setBackground(nl.zendatix.annex.search.Constants.CONSTRAINT_LABEL_COLOR);
                tierRelations[i].setSelectedItem(" Must be in same file");
                columns[2 * nCOLS - 1].add(tierRelations[i]);
            }
        }
        columns[2 * nCOLS - 1].setMinimumSize(new Dimension(150, 20 * (nROWS + nROWS - 1)));

        // Let the focus traversal follow the order of creation with a custom
        // policy; the policy provider flag is set through reflection.
        try {
            // setFocusTraversalPolicyProvider is declared on java.awt.Container. Setting it to
            // true makes Swing use this panel's own policy without the panel becoming a focus
            // cycle root. Any failure is only printed, and the policy below is installed anyway.
            Method sftppMethod = Container.class.getDeclaredMethod("setFocusTraversalPolicyProvider", new Class[]{boolean.class});
            if (sftppMethod != null) {
                sftppMethod.invoke(this,
                        new Object[]{Boolean.TRUE});
            }
        } catch (InvocationTargetException ite) {
            System.out.println("Cannot set traversal policy: InvocationTargetException " + ite);
        } catch (NoSuchMethodException nsme) {
            System.out.println("Cannot set traversal policy: NoSuchMethodException " + nsme);
        } catch (IllegalAccessException iae) {
            System.out.println("Cannot set traversal policy: IllegalAccessException " + iae);
        }
        // A new policy is installed on each rebuild, because the pattern fields it lists are new
        // objects every time.
        this.setFocusTraversalPolicy(new MyOwnFocusTraversalPolicy(order));

        // The combos are filled before old selections are restored, because a non-editable
        // JComboBox ignores setSelectedItem for a value that is not in its list.
        fillTierConstraintsCombos();

        if (preserve) {
            // Old values are copied by index up to the smaller size. Removing a layer or column
            // drops the last one's values, and added cells start empty.
            for (int i = 0; i < Math.min(layerTiers.length, oldLayerTiers.length); i++) {
                layerTiers[i].setSelectedItem(oldLayerTiers[i].getSelectedItem());
            }
            for (int i = 0; i < Math.min(tierRelations.length, oldTierRelations.length); i++) {
                tierRelations[i].setSelectedItem(oldTierRelations[i].getSelectedItem());
            }

            for (int i = 0; i < Math.min(horizontalRelations.length, oldHorizontalRelations.length); i++) {
                // The inner bound reads row 0, which happens only inside the outer loop, so only
                // when both arrays have at least one row.
                for (int j = 0; j < Math.min(horizontalRelations[0].length, oldHorizontalRelations[0].length); j++) {
                    horizontalRelations[i][j].setText(oldHorizontalRelations[i][j].getText());
                    horizontalRelations[i][j].setConstraint(oldHorizontalRelations[i][j].getConstraint());
                }
            }

            for (int i = 0; i < Math.min(verticalRelations.length, oldVerticalRelations.length); i++) {
                for (int j = 0; j < Math.min(verticalRelations[0].length, oldVerticalRelations[0].length); j++) {
                    verticalRelations[i][j].setText(oldVerticalRelations[i][j].getText());
                    verticalRelations[i][j].setConstraint(oldVerticalRelations[i][j].getConstraint());
                }
            }

            // Each grid uses its own width for the flat index. Going from 3 columns to 2, new
            // index 1 * 2 + 1 = 3 takes old index 1 * 3 + 1 = 4, the same layer and column.
            for (int i = 0; i < Math.min(layerTiers.length, oldLayerTiers.length); i++) {
                for (int j = 0; j < Math.min(nCOLS, oldCOLS); j++) {
                    patternFields[i * nCOLS + j].setText(oldPatternFields[i * oldCOLS + j].getText());
                }
            }
        }
        // Lays out the rebuilt components, so the new grid appears without waiting for another
        // layout pass.
        validate();
    }   // layoutGridGUI

    /**
     * Menu items also report to actionPerformed. There the item's label is passed to
     * getConstraintValue as the dialog title and to choose the question asked.
     */
    private JMenuItem makeMenuItem(String label, String actionCommand) {
        JMenuItem newItem = new JMenuItem(label);
        newItem.setActionCommand(actionCommand);
        newItem.addActionListener(this);
        return newItem;
    }   // makeMenuItem

    /**
     * Built once by the constructor and shared by all horizontal labels. Commands starting with
     * "h" are handled against popupSource.
     */
    private JPopupMenu makeHorizontalRelations() {
        JPopupMenu retval = new JPopupMenu();
        retval.add(makeMenuItem("= N annotations", "hAnnEqual"));
        retval.add(makeMenuItem("> N annotations", "hAnnMore"));
        retval.add(makeMenuItem("< N annotations", "hAnnLess"));

        retval.addSeparator();
        retval.add(makeMenuItem("= X milliseconds", "hMilEqual"));
        retval.add(makeMenuItem("> X milliseconds", "hMilMore"));
        retval.add(makeMenuItem("< X milliseconds", "hMilLess"));

        retval.addSeparator();
        retval.add(makeMenuItem("No constraint", "hNoConstraint"));
        retval.add(makeMenuItem("Clear", "hClear"));
        return retval;
    }   // makeHorizontalRelations

    /**
     * Built once for all vertical labels. The four "X msec" groups ask for a number, and the other
     * items set a fixed constraint code.
     */
    private JPopupMenu makeVerticalRelations() {
        JPopupMenu retval = new JPopupMenu();

        retval.add(makeMenuItem("Fully aligned", "vFullyAligned"));
        retval.add(makeMenuItem("Overlap", "vOverlap"));
        retval.add(makeMenuItem("Left overlap", "vLeftOverlap"));
        retval.add(makeMenuItem("Right overlap", "vRightOverlap"));
        retval.add(makeMenuItem("Surrounding", "vSurrounding"));
        retval.add(makeMenuItem("Within", "vWithin"));
        retval.add(makeMenuItem("No overlap", "vNoOverlap"));

        retval.addSeparator();
        retval.add(makeMenuItem("begin time - begin time = X msec", "vBeginBeginEqual"));
        retval.add(makeMenuItem("begin time - begin time < X msec", "vBeginBeginLess"));
        retval.add(makeMenuItem("begin time - begin time > X msec", "vBeginBeginMore"));

        retval.addSeparator();
        retval.add(makeMenuItem("begin time - end time = X msec", "vBeginEndEqual"));
        retval.add(makeMenuItem("begin time - end time < X msec", "vBeginEndLess"));
        retval.add(makeMenuItem("begin time - end time > X msec", "vBeginEndMore"));

        retval.addSeparator();
        retval.add(makeMenuItem("end time - begin time = X msec", "vEndBeginEqual"));
        retval.add(makeMenuItem("end time - begin time < X msec", "vEndBeginLess"));
        retval.add(makeMenuItem("end time - begin time > X msec", "vEndBeginMore"));

        retval.addSeparator();
        retval.add(makeMenuItem("end time - end time = X msec", "vEndEndEqual"));
        retval.add(makeMenuItem("end time - end time < X msec", "vEndEndLess"));
        retval.add(makeMenuItem("end time - end time > X msec", "vEndEndMore"));

        retval.addSeparator();
        retval.add(makeMenuItem("No constraint", "vNoConstraint"));
        retval.add(makeMenuItem("Clear", "vClear"));
        return retval;
    }   // makeVerticalRelations

    // fill constraints
    public void fillTierConstraintsCombos() {
        ArrayList tierTypes;
        ArrayList tierNames;
        ArrayList participants;
        ArrayList annotators;

        // A progress value below 1 is taken to mean the domain is not ready yet. The tier relation
        // combos are left alone in that case.
        if (mediator.getDomainInitializationProgress(queryId) < 1) {
            for (int i = 0; i < nROWS; i++) {
                layerTiers[i].removeAllItems();
                layerTiers[i].addItem("Loading...");
                layerTiers[i].setEnabled(false);
            }
            return;
        }

        // Wait for all combos to be initialized.
        boolean okay = false;
        // Each pass checks every layerTiers slot for null and then sleeps 200 ms, so it always
        // waits at least once. When called from layoutGridGUI all slots already exist, and the
        // first pass ends the loop. An interrupt only starts another pass.
        while (!okay) {
            try {
                okay = true;
                for (int i = 0; i < nROWS; i++) {
                    if (layerTiers[i] == null) {
                        okay = false;
                    }
                }
                Thread.currentThread().sleep(200);
            } catch (InterruptedException ie) {
            }
        }

        for (int i = 0; i < nROWS; i++) {
            // removeAllItems and then addItem on an empty default model selects the first item
            // added, so each combo's selection returns to " All Tiers ". Callers that keep a
            // selection set it again afterwards.
            layerTiers[i].removeAllItems();
            layerTiers[i].addItem(" All Tiers ");
            // The mediator lists are fetched again for each layer. Each full prefixed string, such
            // as " Tier Name: A", is what selections, makeSaveableQuery and encodeQuery carry.
            tierTypes = mediator.getTierTypes(queryId);
            for (int j = 0; j < tierTypes.size(); ++j) {
                layerTiers[i].addItem(" Tier Type: " + tierTypes.get(j));
            }
            tierNames = mediator.getTierNames(queryId);
            for (int j = 0; j < tierNames.size(); ++j) {
                layerTiers[i].addItem(" Tier Name: " + tierNames.get(j));
            }
            participants = mediator.getParticipants(queryId);
            for (int j = 0; j < participants.size(); ++j) {
                layerTiers[i].addItem(" Participant: " + participants.get(j));
            }
            annotators = mediator.getAnnotators(queryId);
            for (int j = 0; j < annotators.size(); ++j) {
                layerTiers[i].addItem(" Annotator: " + annotators.get(j));
            }
            layerTiers[i].setEnabled(true);
        }
    }   // fillTierConstraintsCombos

    // SearchListener part
    public void domainChanged() {
        // A new domain clears all patterns and relations and refills the tier combos, which also
        // resets their selections. The time limits and tier relation combos keep their values.
        resetPatterns();
        resetRelations();
        fillTierConstraintsCombos();
        validate();
    }   // domainChanged

    public void queryStopped() {
    }   // queryStopped

    public void setQuery(String query) {
        // String.split drops only trailing empty parts. The times part is last and never empty, so
        // empty pattern or label texts in between keep their slots and the count stays exact.
        String[] q = query.split("xxxSAFE_SPLITTERxxx");
        // A saved query splits into 3 + R·C + 2·R·(C−1) + 2·(R−1)·C + R + 1 parts for R layers and
        // C columns. These are the empty leading part, the two modes, the patterns, a text and
        // constraint pair per horizontal and per vertical relation, one tier entry per layer, and
        // the colon-joined times. For 3 layers and 2 columns that is 3 + 6 + 6 + 8 + 3 + 1 = 27.
        // Any other count means the grid has a different shape, so it is rebuilt and the query
        // parsed again; a query that doesn't fit the rebuilt grid either is not restored.
        if (q.length != savedQueryLength()) {
            // The last part of a saved query is "min:max:begin:end:cols:rows". With "0:0:0:0:2:3"
            // the grid is rebuilt with 2 columns and 3 layers, since layoutGridGUI takes columns
            // first.
            String[] times = q[q.length - 1].split(":");
            if (times.length == 6) {
                layoutGridGUI(Integer.parseInt(times[4]), Integer.parseInt(times[5]), false);
            } else {
                // Without size information, a 3 by 3 grid is built.
                int rows = 3;
                int cols = 3;
                layoutGridGUI(cols, rows, false);
            }
            if (q.length == savedQueryLength()) {
                setQuery(query);
            }
            return;
        }
        // x walks the parts in the same order makeSaveableQuery writes them: modes, patterns,
        // horizontal pairs, vertical pairs, tiers, times.
        int x = 1;
        // q[0] is empty: the saved query starts with a splitter.
        caseModeChooser.setSelectedItem(q[x++]);
        matchModeChooser.setSelectedItem(q[x++]);
        int i, j;
        for (i = 0; i < nROWS * nCOLS; ++i) {
            patternFields[i].setText(q[x++]);
        }
        for (i = 0; i < nROWS; ++i) {
            for (j = 0; j < nCOLS - 1; ++j) {
                // Each relation uses two parts: the visible label text and then its constraint
                // code.
                horizontalRelations[i][j].setText(q[x++]);
                horizontalRelations[i][j].setConstraint(q[x++]);
            }
        }
        for (i = 0; i < nROWS - 1; ++i) {
            for (j = 0; j < nCOLS; ++j) {
                verticalRelations[i][j].setText(q[x++]);
                verticalRelations[i][j].setConstraint(q[x++]);
            }
        }
        String tierConstraints;
        String tierRelation;
        String tierConstraint;
        for (j = 0; j < nROWS; ++j) {
            // Each tier part is the relation text joined directly to the tier selection. " Must
            // have same parent Tier Name: A" splits by prefix length into the relation " Must have
            // same parent" and the tier " Tier Name: A".
            tierConstraints = q[x++];
            tierRelation = "";
            if (tierConstraints.startsWith(" Must be in same file")) {
                tierRelation = " Must be in same file";
            } else if (tierConstraints.startsWith(" Must be parent and child")) {
                tierRelation = " Must be parent and child";
            } else if (tierConstraints.startsWith(" Must have same parent")) {
                tierRelation = " Must have same parent";
            }
            tierConstraint = tierConstraints.substring(tierRelation.length());
            // With no known prefix, the whole part is taken as the tier selection and the relation
            // falls back to the first option.
            if (tierRelation.length() == 0) {
                tierRelation = " Must be in same file";
            }
            // Layer 0's relation text is dropped, since there is no relation combo above the first
            // layer.
            if (j > 0) {
                tierRelations[j - 1].setSelectedItem(tierRelation);
            }
            layerTiers[j].setSelectedItem(tierConstraint);
        }
        // The first four time fields are the limits; the last two were only used for the grid
        // shape. Long.parseLong throws on text that is not a number. Positive values are shown
        // with formatShortTimeString, and zero or negative values reset the label.
        String[] times = q[x++].split(":");
        minimalDuration = Long.parseLong(times[0]);
        if (minimalDuration <= 0) {
            minDurationButton.setText("Minimal Duration");
            minimalDuration = 0;
        } else if (minimalDuration > 0) {
            minDurationButton.setText("Minimal Duration: " + SearchUtil.formatShortTimeString(minimalDuration));
        }
        maximalDuration = Long.parseLong(times[1]);
        if (maximalDuration <= 0) {
            maxDurationButton.setText("Maximal Duration");
            maximalDuration = 0;
        } else if (maximalDuration > 0) {
            maxDurationButton.setText("Maximal Duration: " + SearchUtil.formatShortTimeString(maximalDuration));
        }
        beginAfter = Long.parseLong(times[2]);
        if (beginAfter <= 0) {
            beginAfterButton.setText("Begin After");
            beginAfter = 0;
        } else if (beginAfter > 0) {
            beginAfterButton.setText("Begin After: " + SearchUtil.formatShortTimeString(beginAfter));
        }
        endBefore = Long.parseLong(times[3]);
        if (endBefore <= 0) {
            endBeforeButton.setText("End Before");
            endBefore = 0;
        } else if (endBefore > 0) {
            endBeforeButton.setText("End Before: " + SearchUtil.formatShortTimeString(endBefore));
        }
    }   // setQuery

    /**
     * Expected part count for the current grid. For 2 layers and 3 columns: 3 + 6 + 2 * 2 * 2 + 2
     * * 1 * 3 + 2 + 1 = 26.
     */
    private int savedQueryLength() {
        return 3 + nROWS * nCOLS + 2 * nROWS * (nCOLS - 1) + 2 * (nROWS - 1) * nCOLS + nROWS + 1;
    }

    /**
     * Starts with a splitter, so the first split part is empty, and ends with the times and shape,
     * with no splitter after them. For a 1 by 1 grid, splitting gives ["", case, match, pattern,
     * tier part, "0:0:0:0:1:1"]: 6 parts, as savedQueryLength requires.
     */
    public String makeSaveableQuery() {
        StringBuilder retval
                = new StringBuilder("xxxSAFE_SPLITTERxxx");
        retval.append((String) caseModeChooser.getSelectedItem()).append("xxxSAFE_SPLITTERxxx");
        retval.append((String) matchModeChooser.getSelectedItem()).append("xxxSAFE_SPLITTERxxx");
        int i, j;
        for (i = 0; i < nROWS * nCOLS; ++i) {
            retval.append(patternFields[i].getText());
            retval.append("xxxSAFE_SPLITTERxxx");
        }
        for (i = 0; i < nROWS; ++i) {
            for (j = 0; j < nCOLS - 1; ++j) {
                retval.append(horizontalRelations[i][j].getText());
                retval.append("xxxSAFE_SPLITTERxxx");
                retval.append(horizontalRelations[i][j].getConstraint());
                retval.append("xxxSAFE_SPLITTERxxx");
            }
        }
        for (i = 0; i < nROWS - 1; ++i) {
            for (j = 0; j < nCOLS; ++j) {
                retval.append(verticalRelations[i][j].getText());
                retval.append("xxxSAFE_SPLITTERxxx");
                retval.append(verticalRelations[i][j].getConstraint());
                retval.append("xxxSAFE_SPLITTERxxx");
            }
        }
        for (j = 0; j < nROWS; ++j) {
            if (j > 0) {
                retval.append(tierRelations[j - 1].getSelectedItem());
            } else {
                // Layer 0 has no relation combo, so the first option text is written as a
                // placeholder. setQuery strips it by prefix and discards it.
                retval.append(" Must be in same file");
            }
            retval.append(layerTiers[j].getSelectedItem()).append("xxxSAFE_SPLITTERxxx");
        }
        // Limits first, then columns and then layers; setQuery reads the shape from fields 4 and 5
        // in that order.
        retval.append("" + minimalDuration + ":" + maximalDuration);
        retval.append(":" + beginAfter + ":" + endBefore);
        retval.append(":" + nCOLS + ":" + nROWS);
        return retval.toString();
    }   // makeSaveableQuery

    /**
     * Encode the current query to a SafeString.
     *
     * @return the encoded String
     */
    private String encodeQuery() {
        // One mode block, the fixed " Annotation" plus the case and match choices joined by the
        // mode splitter, is repeated after every cell's pattern.
        String mode = " AnnotationxxxMODE_SPLITTERxxx" + caseModeChooser.getSelectedItem() + "xxxMODE_SPLITTERxxx" + matchModeChooser.getSelectedItem();
        // The header holds the four limits, the layer and column counts, and then "1" for the
        // first layer and "2" for each later one. With 3 layers, 2 columns and no limits it reads
        // "0,0,0,0,3, 2, 1, 2, 2".
        StringBuilder query = new StringBuilder(minimalDuration + "," + maximalDuration + "," + beginAfter + "," + endBefore + "," + nROWS + ", " + nCOLS + ", ");
        for (int i = 0; i < nROWS; ++i) {
            query.append("" + (i > 0 ? "2" : "1"));
            if (i < nROWS - 1) {
                query.append(", ");
            }
        }
        query.append("xxxSAFE_SPLITTERxxx");
        // Each cell writes its pattern, the mode block, its right-hand constraint and its downward
        // constraint. The last column and last layer get "cns none" where no label exists. After
        // the cells of a layer come its tier relation (from layer 1 on) and its tier selection.
        for (int row = 0; row < nROWS; row++) {
            for (int col = 0; col < nCOLS; col++) {
                query.append(patternFields[nCOLS * row + col].getText());
                query.append("xxxSAFE_SPLITTERxxx");
                query.append(mode);
                query.append("xxxSAFE_SPLITTERxxx");
                if (col < nCOLS - 1) {
                    query.append(horizontalRelations[row][col].getConstraint());
                    query.append("xxxSAFE_SPLITTERxxx");
                } else {
                    query.append("cns none").append("xxxSAFE_SPLITTERxxx");
                }
                if (row < nROWS - 1) {
                    query.append(verticalRelations[row][col].getConstraint());
                    query.append("xxxSAFE_SPLITTERxxx");
                } else {
                    query.append("cns none").append("xxxSAFE_SPLITTERxxx");
                }
            }
            if (row > 0) {
                query.append(tierRelations[row - 1].getSelectedItem());
                query.append("xxxSAFE_SPLITTERxxx");
            }
            query.append(layerTiers[row].getSelectedItem());
            query.append("xxxSAFE_SPLITTERxxx");
        }
        return query.toString();
    }   // encodeQuery

    // Button part
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        String command = e.getActionCommand();

        String menuText = "";

        relationPending = false;

        // Only menu items supply text; the button branches never read menuText.
        if (source instanceof JMenuItem) {
            menuText = ((JMenuItem) e.getSource()).getText();
        }

        if ("find".equals(command)) {
            // The query is sent only after the checks pass. The history entry is stored only for a
            // query that was actually sent, in the format setQuery reads back.
            if (checkQueryValidity()) {
                mediator.doQuery(encodeQuery(), queryId);

                // The boolean matrix below is set only after initiation of the
                // query. After all, the query may be stopped prematurely.
                mediator.setMatrixUsage(getMatrixUse(), queryId);
                resultPanel.startUpdating();

                historyPanel.remember(makeSaveableQuery());
                mediator.putPersistent("multipleTierHistory", historyPanel.getHistory());
            }
        } else if ("clear".equals(command)) {
            // Sets each combo back to index 0, which is " All Tiers " (or the "Loading..." entry)
            // and " Must be in same file". All four limits are set back to 0 with plain labels.
            resetPatterns();
            resetRelations();
            for (int i = 0; i < nROWS; i++) {
                layerTiers[i].setSelectedIndex(0);
            }
            for (int i = 0; i < nROWS - 1; i++) {
                tierRelations[i].setSelectedIndex(0);
            }
            minDurationButton.setText("Minimal Duration");
            minimalDuration = 0;
            maxDurationButton.setText("Maximal Duration");
            maximalDuration = 0;
            beginAfterButton.setText("Begin After");
            beginAfter = 0;
            endBeforeButton.setText("End Before");
            endBefore = 0;
            historyPanel.reset();
        } else if ("rows--".equals(command)) {
            // Layers and columns stay between 1 and 8. preserve true keeps entered values in the
            // cells that remain.
            if (nROWS <= 1) {
                return;
            }
            layoutGridGUI(nCOLS, nROWS - 1, true);
        } else if ("rows++".equals(command)) {
            // This conditional should be removed if the GUI can be resized.
            if (nROWS >= 8) {
                return;
            }
            layoutGridGUI(nCOLS, nROWS + 1, true);
        } else if ("cols--".equals(command)) {
            if (nCOLS <= 1) {
                return;
            }
            layoutGridGUI(nCOLS - 1, nROWS, true);
        } else if ("cols++".equals(command)) {
            // This conditional should be removed if the GUI can be resized.
            if (nCOLS >= 8) {
                return;
            }
            layoutGridGUI(nCOLS + 1, nROWS, true);
        } else if ("min duration".equals(command)) {
            // The current limit is offered in HHMMSSmmmFormat. parseTimeString reports unreadable
            // text as SearchUtil.NOT_A_TIME, which is caught first.
            String value, currentValue = SearchUtil.HHMMSSmmmFormat(minimalDuration);
            value = JOptionPane.showInputDialog(this,
                    "<html> Enter a Minimal Duration for the complete pattern as: <ul> "
                    + "<li> milliseconds <li> hours:minutes:seconds.milliseconds </ul> "
                    + "<p> Enter a value <= 0 to undefine the Minimal Duration</html>",
                    currentValue);
            // A null value means the dialog was cancelled, and the stored value and label then
            // stay as they were. Zero means the limit is unset, and any value of 0 or below is
            // stored as 0, as is a rejected value; the label shows a value only when it is kept.
            if (value != null) {
                minDurationButton.setText("Minimal Duration");
                minimalDuration = SearchUtil.parseTimeString(value);
                if (minimalDuration == SearchUtil.NOT_A_TIME) {
                    JOptionPane.showMessageDialog(null,
                            "Could not interpret: " + value,
                            "Illegal number format",
                            JOptionPane.ERROR_MESSAGE);
                    minimalDuration = 0;
                } else if (minimalDuration <= 0) {
                    minDurationButton.setText("Minimal Duration");
                    minimalDuration = 0;
                } else if (maximalDuration != 0 && minimalDuration > maximalDuration) {
                    JOptionPane.showMessageDialog(null, "The Minimal Duration must be smaller than the Maximal Duration", "Impossible value", JOptionPane.ERROR_MESSAGE);
                    minimalDuration = 0;
                } else if (beginAfter > 0 && endBefore > 0 && minimalDuration > endBefore - beginAfter) {
                    JOptionPane.showMessageDialog(null, "The Minimal Duration must be smaller than (end before - begin after)", "Impossible value", JOptionPane.ERROR_MESSAGE);
                    minimalDuration = 0;
                } else if (beginAfter <= 0 && endBefore > 0 && minimalDuration > endBefore) {
                    JOptionPane.showMessageDialog(null, "The Minimal Duration must be smaller than end before", "Impossible value", JOptionPane.ERROR_MESSAGE);
                    minimalDuration = 0;
                } else if (minimalDuration > 0) {
                    minDurationButton.setText("Minimal Duration: " + SearchUtil.HHMMSSmmmFormat(minimalDuration));
                }
            }
        } else if ("max duration".equals(command)) {
            String value, currentValue = SearchUtil.HHMMSSmmmFormat(maximalDuration);
            value = JOptionPane.showInputDialog(this,
                    "<html> Enter a Maximal Duration for the complete pattern as: <ul> "
                    + "<li> milliseconds <li> hours:minutes:seconds.milliseconds </ul> "
                    + "<p> Enter a value <= 0 to undefine the Minimal Duration</html>",
                    currentValue);
            if (value != null) {
                maxDurationButton.setText("Maximal Duration");
                maximalDuration = SearchUtil.parseTimeString(value);
                if (maximalDuration == SearchUtil.NOT_A_TIME) {
                    JOptionPane.showMessageDialog(null,
                            "Could not interpret: " + value,
                            "Illegal number format",
                            JOptionPane.ERROR_MESSAGE);
                    maximalDuration = 0;
                } else if (maximalDuration <= 0) {
                    maxDurationButton.setText("Maximal Duration");
                    maximalDuration = 0;
                } else if (maximalDuration < minimalDuration) {
                    JOptionPane.showMessageDialog(null, "The Maximal Duration must be bigger than the Minimal Duration", "Impossible value", JOptionPane.ERROR_MESSAGE);
                    maximalDuration = 0;
                } else if (maximalDuration > 0) {
                    maxDurationButton.setText("Maximal Duration: " + SearchUtil.HHMMSSmmmFormat(maximalDuration));
                }
            }
        } else if ("begin after".equals(command)) {
            String value, currentValue = SearchUtil.HHMMSSmmmFormat(beginAfter);
            value = JOptionPane.showInputDialog(this,
                    "<html> Enter a time after which the pattern must begin as: <ul> "
                    + "<li> milliseconds <li> hours:minutes:seconds.milliseconds </ul> "
                    + "<p> Enter a value <= 0 to undefine the Minimal Duration</html>",
                    currentValue);
            if (value != null) {
                beginAfterButton.setText("Begin After");
                beginAfter = SearchUtil.parseTimeString(value);
                if (beginAfter == SearchUtil.NOT_A_TIME) {
                    JOptionPane.showMessageDialog(null,
                            "Could not interpret: " + value,
                            "Illegal number format",
                            JOptionPane.ERROR_MESSAGE);
                    beginAfter = 0;
                } else if (beginAfter <= 0) {
                    beginAfterButton.setText("Begin After");
                    beginAfter = 0;
                } else if (endBefore != 0 && beginAfter > endBefore) {
                    JOptionPane.showMessageDialog(null, "The Begin After time must be smaller than the End Before time", "Impossible value", JOptionPane.ERROR_MESSAGE);
                    beginAfter = 0;
                } else if (minimalDuration > 0 && endBefore > 0 && minimalDuration > endBefore - beginAfter) {
                    JOptionPane.showMessageDialog(null, "The Minimal Duration must be smaller than (end before - begin after)", "Impossible value", JOptionPane.ERROR_MESSAGE);
                    beginAfter = 0;
                } else if (beginAfter <= 0 && endBefore > 0 && minimalDuration > endBefore) {
                    JOptionPane.showMessageDialog(null, "The Minimal Duration must be smaller than end before", "Impossible value", JOptionPane.ERROR_MESSAGE);
                    minimalDuration = 0;
                } else if (beginAfter > 0) {
                    beginAfterButton.setText("Begin After: " + SearchUtil.HHMMSSmmmFormat(beginAfter));
                }
            }
        } else if ("end before".equals(command)) {
            String value, currentValue = SearchUtil.HHMMSSmmmFormat(endBefore);
            value = JOptionPane.showInputDialog(this,
                    "<html> Enter a time before which the pattern must end as: <ul> "
                    + "<li> milliseconds <li> hours:minutes:seconds.milliseconds </ul> "
                    + "<p> Enter a value <= 0 to undefine the Minimal Duration</html>",
                    currentValue);
            if (value != null) {
                endBeforeButton.setText("End Before");
                endBefore = SearchUtil.parseTimeString(value);
                if (endBefore == SearchUtil.NOT_A_TIME) {
                    JOptionPane.showMessageDialog(null,
                            "Could not interpret: " + value,
                            "Illegal number format",
                            JOptionPane.ERROR_MESSAGE);
                    endBefore = 0;
                } else if (endBefore <= 0) {
                    endBeforeButton.setText("End Before");
                    endBefore = 0;
                } else if (endBefore < beginAfter) {
                    JOptionPane.showMessageDialog(null, "The End Before time must be bigger than the Begin After time", "Impossible value", JOptionPane.ERROR_MESSAGE);
                    endBefore = 0;
                } else if (minimalDuration > 0 && beginAfter > 0 && minimalDuration > endBefore - beginAfter) {
                    JOptionPane.showMessageDialog(null, "The Minimal Duration must be smaller than (end before begin after)", "Impossible value", JOptionPane.ERROR_MESSAGE);
                    endBefore = 0;
                } else if (beginAfter <= 0 && endBefore > 0 && minimalDuration > endBefore) {
                    JOptionPane.showMessageDialog(null, "The Minimal Duration must be smaller than end before", "Impossible value", JOptionPane.ERROR_MESSAGE);
                    endBefore = 0;
                } else if (endBefore > 0) {
                    endBeforeButton.setText("End Before: " + SearchUtil.HHMMSSmmmFormat(endBefore));
                }
            }
        } else {
            if ("hAnnEqual".equals(command)) {
                // getConstraintValue returns -1 for cancel or a rejected number, so the label
                // keeps its old text and code. Choosing "> N annotations" and entering 3 gives the
                // text "> 3 ann." and the code "cns an+:3". The value 1 gets the singular word.
                int n = getConstraintValue(menuText);
                if (n >= 0) {
                    if (n == 1) {
                        popupSource.setText("= " + n + " " + "annotation");
                    } else {
                        popupSource.setText("= " + n + " " + "ann. ");
                    }
                    popupSource.setConstraint("cns an=:" + n);
                }
            } else if ("hAnnMore".equals(command)) {
                int n = getConstraintValue(menuText);
                if (n >= 0) {
                    if (n == 1) {
                        popupSource.setText("> " + n + " " + "annotation");
                    } else {
                        popupSource.setText("> " + n + " " + "ann.");
                    }
                    popupSource.setConstraint("cns an+:" + n);
                }
            } else if ("hAnnLess".equals(command)) {
                int n = getConstraintValue(menuText);
                if (n >= 0) {
                    if (n == 1) {
                        popupSource.setText("< " + n + " " + "annotation");
                    } else {
                        popupSource.setText("< " + n + " " + "ann.");
                    }
                    popupSource.setConstraint("cns an-:" + n);
                }
            } else if ("hMilEqual".equals(command)) {
                int n = getConstraintValue(menuText);
                if (n >= 0) {
                    if (n == 1) {
                        popupSource.setText("= " + n + " " + "millisecond");
                    } else {
                        popupSource.setText("= " + n + " " + "msec");
                    }
                    popupSource.setConstraint("cns ms=:" + n);
                }
            } else if ("hMilMore".equals(command)) {
                int n = getConstraintValue(menuText);
                if (n >= 0) {
                    if (n == 1) {
                        popupSource.setText("> " + n + " " + "millisecond");
                    } else {
                        popupSource.setText("> " + n + " " + "msec");
                    }
                    popupSource.setConstraint("cns ms+:" + n);
                }
            } else if ("hMilLess".equals(command)) {
                int n = getConstraintValue(menuText);
                if (n >= 0) {
                    if (n == 1) {
                        popupSource.setText("< " + n + " " + "millisecond");
                    } else {
                        popupSource.setText("< " + n + " " + "msec");
                    }
                    popupSource.setConstraint("cns ms-:" + n);
                }
            } else if ("hNoConstraint".equals(command)) {
                // "No constraint" shows the menu text, and clear empties the label; both set "cns
                // none". checkQueryValidity tests only the text, so a label reading "No
                // constraint" counts as defined, while an empty one is marked XXXX.
                popupSource.setText(menuText);
                popupSource.setConstraint("cns none");
            } else if ("hClear".equals(command)) {
                popupSource.setText("");
                popupSource.setConstraint("cns none");
            } else if ("vFullyAligned".equals(command)) {
                // Overlap relations ask for no number: the menu text becomes the label and a fixed
                // code is stored.
                popupSource.setText(menuText);
                popupSource.setConstraint("cns aligned");
            } else if ("vOverlap".equals(command)) {
                popupSource.setText(menuText);
                popupSource.setConstraint("cns overlap");
            } else if ("vLeftOverlap".equals(command)) {
                popupSource.setText(menuText);
                popupSource.setConstraint("cns l overlap");
            } else if ("vRightOverlap".equals(command)) {
                popupSource.setText(menuText);
                popupSource.setConstraint("cns r overlap");
            } else if ("vSurrounding".equals(command)) {
                popupSource.setText(menuText);
                popupSource.setConstraint("cns surrounding");
            } else if ("vWithin".equals(command)) {
                popupSource.setText(menuText);
                popupSource.setConstraint("cns within");
            } else if ("vNoOverlap".equals(command)) {
                popupSource.setText(menuText);
                popupSource.setConstraint("cns no overlap");
            } else if ("vBeginBeginEqual".equals(command)) {
                int n = getConstraintValue(menuText);
                if (n >= 0) {
                    // The menu text contains "msec", so the dialog asks for milliseconds. Entering
                    // 250 shows Delta t-begin = 250 msec as HTML and stores "cns bb=:250".
                    popupSource.setText("<html>" + DELTA + "t<sub>begin</sub> =&nbsp;" + n + "&nbsp;" + "msec" + "</html>");
                    popupSource.setConstraint("cns bb=:" + n);
                }
            } else if ("vBeginBeginLess".equals(command)) {
                int n = getConstraintValue(menuText);
                if (n >= 0) {
                    popupSource.setText("<html>" + DELTA + "t<sub>begin</sub> &lt;&nbsp;" + n + "&nbsp;" + "msec" + "</html>");
                    popupSource.setConstraint("cns bb-:" + n);
                }
            } else if ("vBeginBeginMore".equals(command)) {
                int n = getConstraintValue(menuText);
                if (n >= 0) {
                    popupSource.setText("<html>" + DELTA + "t<sub>begin</sub> &gt;&nbsp;" + n + "&nbsp;" + "msec" + "</html>");
                    popupSource.setConstraint("cns bb+:" + n);
                }
            } else if ("vBeginEndEqual".equals(command)) {
                int n = getConstraintValue(menuText);
                if (n >= 0) {
                    popupSource.setText("<html>t<sub>begin</sub> - t<sub>end</sub> =&nbsp;" + n + "&nbsp;" + "msec" + "</html>");
                    popupSource.setConstraint("cns be=:" + n);
                }
            } else if ("vBeginEndLess".equals(command)) {
                int n = getConstraintValue(menuText);
                if (n >= 0) {
                    popupSource.setText("<html>t<sub>begin</sub> - t<sub>end</sub> &lt;&nbsp;" + n + "&nbsp;" + "msec" + "</html>");
                    popupSource.setConstraint("cns be-:" + n);
                }
            } else if ("vBeginEndMore".equals(command)) {
                int n = getConstraintValue(menuText);
                if (n >= 0) {
                    popupSource.setText("<html>t<sub>begin</sub> - t<sub>end</sub> &gt;&nbsp;" + n + "&nbsp;" + "msec" + "</html>");
                    popupSource.setConstraint("cns be+:" + n);
                }
            } else if ("vEndBeginEqual".equals(command)) {
                int n = getConstraintValue(menuText);
                if (n >= 0) {
                    popupSource.setText("<html>t<sub>end</sub> - t<sub>begin</sub> =&nbsp;" + n + "&nbsp;" + "msec" + "</html>");
                    popupSource.setConstraint("cns eb=:" + n);
                }
            } else if ("vEndBeginLess".equals(command)) {
                int n = getConstraintValue(menuText);
                if (n >= 0) {
                    popupSource.setText("<html>t<sub>end</sub> - t<sub>begin</sub> &lt;&nbsp;" + n + "&nbsp;" + "msec" + "</html>");
                    popupSource.setConstraint("cns eb-:" + n);
                }
            } else if ("vEndBeginMore".equals(command)) {
                int n = getConstraintValue(menuText);
                if (n >= 0) {
                    popupSource.setText("<html>t<sub>end</sub> - t<sub>begin</sub> &gt;&nbsp;" + n + "&nbsp;" + "msec" + "</html>");
                    popupSource.setConstraint("cns eb+:" + n);
                }
            } else if ("vEndEndEqual".equals(command)) {
                int n = getConstraintValue(menuText);
                if (n >= 0) {
                    popupSource.setText("<html>" + DELTA + "t<sub>end</sub> =&nbsp;" + n + "&nbsp;" + "msec" + "</html>");
                    popupSource.setConstraint("cns ee=:" + n);
                }
            } else if ("vEndEndLess".equals(command)) {
                int n = getConstraintValue(menuText);
                if (n >= 0) {
                    popupSource.setText("<html>" + DELTA + "t<sub>end</sub> &lt;&nbsp;" + n + "&nbsp;" + "msec" + "</html>");
                    popupSource.setConstraint("cns ee-:" + n);
                }
            } else if ("vEndEndMore".equals(command)) {
                int n = getConstraintValue(menuText);
                if (n >= 0) {
                    popupSource.setText("<html>" + DELTA + "t<sub>end</sub> &gt;&nbsp;" + n + "&nbsp;" + "msec" + "</html>");
                    popupSource.setConstraint("cns ee+:" + n);
                }
            } else if ("vNoConstraint".equals(command)) {
                popupSource.setText(menuText);
                popupSource.setConstraint("cns none");
            } else if ("vClear".equals(command)) {
                popupSource.setText("");
                popupSource.setConstraint("cns none");
            }
            popupSource.requestFocus();   // Make sure the new amount gets corrected upon defocus.
        }
        // Only marks the layout as out of date; no validate follows here.
        invalidate();
    }   // actionPerformed

    /**
     * Runs its checks in order and returns false after the first failure's dialog: NOT() patterns,
     * isolated patterns, relations next to empty cells, missing relations between used cells, then
     * regular expressions. XXXX markers show the user what to fill in, and this method erases them
     * at the start of the next check.
     */
    private boolean checkQueryValidity() {
        boolean valid = true;
        // First make sure that horizontal constraints marked with XXXX are erased.
        for (int row = 0; row < nROWS; row++) {
            for (int col = 0; col < nCOLS - 1; col++) {
                if (horizontalRelations[row][col].getText().equals("XXXX")) {
                    horizontalRelations[row][col].setText("");
                }
            }
        }
        // ... And the same holds for vertical constraints.
        for (int row = 0; row < nROWS - 1; row++) {
            for (int col = 0; col < nCOLS; col++) {
                if (verticalRelations[row][col].getText().equals("XXXX")) {
                    verticalRelations[row][col].setText("");
                }
            }
        }

        // Find the non-empty patterns.
        int nPatterns = 0;
        // inUse marks each cell whose trimmed pattern is not empty; a cell that held an XXXX
        // marker is cleared and counts as unused.
        boolean inUse[][] = new boolean[nROWS][nCOLS];
        for (int row = 0; row < nROWS; row++) {
            for (int col = 0; col < nCOLS; col++) {
                inUse[row][col] = false;
                int n = row * nCOLS + col;
                // Make sure that patterns marked with XXXX are erased.
                if (patternFields[n].getText().equals("XXXX")) {
                    patternFields[n].setText("");
                } else if (patternFields[n].getText().trim().length() > 0) {
                    inUse[row][col] = true;
                    ++nPatterns;
                    // Only a pattern reading exactly "NOT()" after trimming is rejected here.
                    // Focus goes to the last such field found.
                    if (patternFields[n].getText().trim().equals("NOT()")) {
                        patternFields[n].requestFocus();
                        valid = false;
                    }
                }
            }
        }

        if (!valid) {
            JOptionPane.showMessageDialog(null,
                    "A NOT() must have a value between ( and ) ",
                    "Illegal NOT() pattern",
                    JOptionPane.ERROR_MESSAGE);
            return valid;
        }
        // With more than one pattern, each used cell needs a used neighbour to its left, right,
        // above or below. In one layer with columns 0, 1 and 3 used, column 3 has no neighbour and
        // the query is refused.
        if (nPatterns > 1) {
            for (int row = 0; row < nROWS; row++) {
                for (int col = 0; col < nCOLS; col++) {
                    if (inUse[row][col]) {
                        int adjacent = 0;
                        if ((col > 0) && inUse[row][col - 1]) {
                            adjacent++;
                        }
                        if ((col < nCOLS - 1) && inUse[row][col + 1]) {
                            adjacent++;
                        }
                        if ((row > 0) && inUse[row - 1][col]) {
                            adjacent++;
                        }
                        if ((row < nROWS - 1) && inUse[row + 1][col]) {
                            adjacent++;
                        }
                        if (adjacent == 0) {
                            valid = false;
                        }
                    }
                }
            }
        }
        if (!valid) {
            JOptionPane.showMessageDialog(null,
                    "Please make sure that all non empty patterns are"
                    + " connected with constraints",
                    "Illegal query",
                    JOptionPane.ERROR_MESSAGE);
            return valid;
        }
        for (int row = 0; row < nROWS; row++) {
            for (int col = 0; col < nCOLS; col++) {
                int n = row * nCOLS + col;
                // An empty cell next to any relation label with text gets XXXX in its pattern
                // field. If the label between columns 0 and 1 is set and column 1 is empty, field
                // 1 shows XXXX.
                if (!inUse[row][col]) {
                    if (((col < nCOLS - 1) && horizontalRelations[row][col].getText().trim().length() > 0)
                            || ((col > 0) && horizontalRelations[row][col - 1].getText().trim().length() > 0)) {
                        patternFields[n].setText("XXXX");
                        valid = false;
                    }
                    if (((row < nROWS - 1) && verticalRelations[row][col].getText().trim().length() > 0)
                            || (row > 0) && verticalRelations[row - 1][col].getText().trim().length() > 0) {
                        patternFields[n].setText("XXXX");
                        valid = false;
                    }
                }
            }
        }
        if (!valid) {
            JOptionPane.showMessageDialog(null,
                    "Please define the patterns marked with XXXX",
                    "Illegal query",
                    JOptionPane.ERROR_MESSAGE);
            return valid;
        }

        // Mark the missing constraints between adjacent patterns with XXXX.
        for (int row = 0; row < nROWS; row++) {
            for (int col = 0; col < nCOLS - 1; col++) {
                // Only a label between two used cells is marked; an empty label next to an empty
                // cell is left alone.
                if (horizontalRelations[row][col].getText().trim().length() == 0) {
                    if (inUse[row][col] && inUse[row][col + 1]) {
                        horizontalRelations[row][col].setText("XXXX");
                        valid = false;
                    }
                }
            }
        }
        for (int row = 0; row < nROWS - 1; row++) {
            for (int col = 0; col < nCOLS; col++) {
                if (verticalRelations[row][col].getText().trim().length() == 0) {
                    if (inUse[row][col] && inUse[row + 1][col]) {
                        verticalRelations[row][col].setText("XXXX");
                        valid = false;
                    }
                }
            }
        }
        if (!valid) {
            JOptionPane.showMessageDialog(null,
                    "Please define the constraints marked with XXXX",
                    "Not all constraints are defined",
                    JOptionPane.ERROR_MESSAGE);
            return valid;
        }
        // Regular expressions are checked only when the chosen match mode is exactly " regular
        // expression", leading space included. Empty fields are checked too, and an empty pattern
        // compiles.
        String matchMode = (String) matchModeChooser.getSelectedItem();
        if (matchMode.equals(" regular expression")) {
            for (int i = 0; i < nROWS * nCOLS; i++) {
                if (!checkRegexp(patternFields[i])) {
                    patternFields[i].requestFocus();
                    return false;
                }
            }
        }

        return true;
    }   // checkQueryValidity

    private boolean[][] getMatrixUse() {
        // Turns the flat index back into layer and column: with nCOLS = 2, index 5 becomes [2][1].
        // A field holding only spaces counts as unused.
        boolean[][] cells = new boolean[nROWS][nCOLS];
        for (int i = 0; i < nROWS * nCOLS; i++) {
            cells[i / nCOLS][i % nCOLS] = (patternFields[i].getText().trim().length() > 0);
        }
        return cells;
    }   // getMatrixUse

    private boolean checkRegexp(JTextField patternField) {
        // The array holds only the field's text, so the loop compiles it once.
        // PatternSyntaxException is an IllegalArgumentException, so an invalid pattern shows the
        // dialog and returns false.
        String queryParts[] = new String[1];
        queryParts[0] = patternField.getText();
        int i = 0;
        while (i < queryParts.length) {
            try {
                Pattern.compile(queryParts[i]);
                i++;
            } catch (IllegalArgumentException e) {
                JOptionPane.showMessageDialog(null,
                        "Not a valid regular expression:\n\n     " + queryParts[i],
                        "Error", JOptionPane.ERROR_MESSAGE);
                patternField.requestFocus();
                return false;
            }
        }
        return true;
    }   // checkRegexp

    /**
     * Splits the text on runs of spaces and returns false only when every part is "#": "# #" fails
     * and "# a" passes. Blank text passes. Each part is printed to standard output.
     */
    private boolean checkNGram(JTextField patternField) {
        String queryString = patternField.getText();
        if (queryString.trim().length() > 0) {
            String[] parts = queryString.split(" +");
            boolean onlyWildcards = true;
            for (int i = 0; i < parts.length; i++) {
                System.out.println("prt " + parts[i]);
                if (!parts[i].equals("#")) {
                    onlyWildcards = false;
                }
            }
            if (onlyWildcards) {
                JOptionPane.showMessageDialog(null,
                        "An n-gram pattern must contain at least one character other than #",
                        "Only wildcards in pattern",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }    // checkNGram

    private void resetPatterns() {
        // Returns when the fields are not built yet; checking the last slot also covers an array
        // that is only partly filled.
        if (patternFields == null || patternFields[nROWS * nCOLS - 1] == null) {
            return;
        }
        for (int i = 0; i < nROWS * nCOLS; i++) {
            patternFields[i].setText("");
        }
    }   // resetPatterns

    private void resetRelations() {
        // A guard applies only when its array has labels. With one column, nCOLS - 2 would be -1,
        // so the nCOLS >= 2 test avoids that index; the vertical guard works the same way for one
        // layer.
        if (nCOLS >= 2 && (horizontalRelations == null || horizontalRelations[nROWS - 1][nCOLS - 2] == null)) {
            return;
        }
        if (nROWS >= 2 && (verticalRelations == null || verticalRelations[nROWS - 2][nCOLS - 1] == null)) {
            return;
        }
        for (int i = 0; i < nROWS; i++) {
            for (int j = 0; j < nCOLS - 1; j++) {
                horizontalRelations[i][j].setText("");
                horizontalRelations[i][j].setConstraint("cns none");
            }
        }
        for (int i = 0; i < nROWS - 1; i++) {
            for (int j = 0; j < nCOLS; j++) {
                verticalRelations[i][j].setText("");
                verticalRelations[i][j].setConstraint("cns none");
            }
        }
    }   // resetRelations

    /**
     * The question depends on whether the menu text contains "milli" or "msec". The result is -1
     * for cancel, non-integer text, or 0 with '<' in the label. A negative entry is returned as it
     * is, and callers drop it through their n >= 0 test. "< X milliseconds" with 0 gives -1, while
     * "= N annotations" with 0 is kept.
     */
    private int getConstraintValue(String constraint) {
        String question;
        String selectedValue = "";
        if ((constraint.indexOf("milli") >= 0) || (constraint.indexOf("msec") >= 0)) {
            question = "Please enter the time in milliseconds";
        } else {
            question = "Please enter the number of annotations";
        }
        selectedValue = (String) JOptionPane.showInputDialog(
                null, question, constraint,
                JOptionPane.INFORMATION_MESSAGE, null, null, "");
        int i = -1;
        if (selectedValue != null) {
            try {
                i = Integer.parseInt(selectedValue);
                if (i < 0) {
                    JOptionPane.showMessageDialog(
                            this,
                            "A negative value is not allowed",
                            constraint,
                            JOptionPane.ERROR_MESSAGE);
                } else if (i == 0 && constraint.indexOf('<') >= 0) {
                    JOptionPane.showMessageDialog(
                            this,
                            "The value 0 is not allowed for this constraint",
                            constraint,
                            JOptionPane.ERROR_MESSAGE);
                    i = -1;
                }
            } catch (IllegalArgumentException e) {
                JOptionPane.showMessageDialog(null,
                        selectedValue + " " + "is not a valid integer number",
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
        return i;
    }   // getConstraintValue

    /**
     * Only a mouse press opens a menu; release and click do nothing, so one press toggles the
     * popup once.
     */
    private class MouseHandler extends MouseInputAdapter {

        public void mouseReleased(MouseEvent e) {
        }   // mouseReleased

        public void mousePressed(MouseEvent e) {
            openConstraintMenu(e);
        }   // mousePressed

        public void mouseClicked(MouseEvent e) {
        }   // mouseClicked

        /**
         * Pressing the arrow button gives the arrow as the source, so its parent ConstraintLabel
         * is used instead. The label is looked up by identity among the vertical labels; any other
         * label gets the horizontal menu. The menu opens just below the label.
         */
        private void openConstraintMenu(MouseEvent e) {
            Object source = e.getSource();
            if (source instanceof JComponent) {
                JComponent comp = (JComponent) source;
                if (comp.getParent() instanceof ConstraintLabel) {
                    source = comp.getParent();
                }
            }
            if (source instanceof ConstraintLabel) {
                popupSource = (ConstraintLabel) source;   // So that the menu actions know where the popup menu was called from.
                boolean found = false;   // Is the user pressing on a vertical constraint, or else on a horizontal one?
                for (int row = 0; row < nROWS - 1; row++) {
                    for (int col = 0; col < nCOLS; col++) {
                        if (source == verticalRelations[row][col]) {
                            found = true;
                            // If a menu is already pending, this press hides it instead of showing
                            // it again. The flag is also cleared by any menu action in
                            // actionPerformed.
                            if (relationPending) {
                                relationPending = false;
                                verticalRelationMenu.setVisible(false);

                            } else {
                                relationPending = true;
                                verticalRelationMenu.show(popupSource, 0, popupSource.getHeight());
                            }
                        }
                    }
                }
                if (!found) {
                    if (relationPending) {
                        relationPending = false;
                        horizontalRelationMenu.setVisible(false);
                    } else {
                        relationPending = true;
                        horizontalRelationMenu.show(popupSource, 0, popupSource.getHeight());
                    }
                }
            }
        }   // openConstraintMenu

    }   // MouseHandler

    /**
     * A panel holding a text label and a down-arrow button, with the visible text and the
     * constraint code stored separately. The same mouse listener is on both the panel and the
     * arrow, so pressing either opens the menu.
     */
    private static class ConstraintLabel extends JPanel {

        /**
         * Starts as "cns none", the same code encodeQuery writes for cells on the right or bottom
         * edge of the grid.
         */
        private String constraint = "cns none";
        private JLabel myLabel = null;

        /**
         * @return the constraint
         */
        public String getConstraint() {
            return constraint;
        }   // getConstraint

        /**
         * @param cons the constraint to set
         */
        public void setConstraint(String cons) {
            constraint = cons;
        }   // setConstraint

        /**
         * @return the text
         */
        public String getText() {
            return myLabel.getText();
        }   // getText

        /**
         * @param text the text to set
         */
        public void setText(String text) {
            myLabel.setText(text);
        }

        public ConstraintLabel(MouseInputAdapter mouseListener) {
            myLabel = new JLabel("");
            myLabel.setBackground(nl.zendatix.annex.search.Constants.CONSTRAINT_LABEL_COLOR);
            myLabel.setHorizontalAlignment(JLabel.CENTER);
            myLabel.setMinimumSize(new Dimension(30, 20));
            myLabel.setOpaque(true);

            this.setLayout(new BorderLayout());

            this.add(myLabel, BorderLayout.CENTER);

            JButton arrow = new BasicArrowButton(BasicArrowButton.SOUTH);
            // Keeps the arrow narrow; the large height leaves its height to the BorderLayout.
            arrow.setMaximumSize(new Dimension(5, 999));
            arrow.addMouseListener(mouseListener);
            this.add(arrow, BorderLayout.EAST);

            this.setOpaque(true);
            this.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
            this.addMouseListener(mouseListener);
        }   // constructor

    }   // ConstraintLabel

    /**
     * Tabs cyclically through the pattern fields in the order given. With 6 fields, the field
     * after index 5 is index 0 and the one before index 0 is index 5. For a component not in the
     * list, indexOf gives -1: the next is the first field and the previous is the last.
     */
    private static class MyOwnFocusTraversalPolicy extends FocusTraversalPolicy {

        ArrayList<Component> order;

        public MyOwnFocusTraversalPolicy(ArrayList<Component> order) {
            // Copies the caller's list, so later changes to that list do not change the tab order.
            this.order = new ArrayList<>(order.size());
            this.order.addAll(order);
        }   // main constructor

        public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
            int idx = (order.indexOf(aComponent) + 1) % order.size();
            return order.get(idx);
        }   // getComponentAfter

        public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
            int idx = order.indexOf(aComponent) - 1;
            if (idx < 0 || idx >= order.size()) {
                idx = order.size() - 1;
            }
            return order.get(idx);
        }   // getComponentBefore

        public Component getDefaultComponent(Container focusCycleRoot) {
            return order.get(0);
        }   // getDefaultComponent

        public Component getLastComponent(Container focusCycleRoot) {
            return order.get(order.size() - 1);
        }   // getLastComponent

        public Component getFirstComponent(Container focusCycleRoot) {
            return order.get(0);
        }   // getFirstComponent

    }   // MyOwnFocusTraversalPolicy

}   // MultipleLayerSearchPanel
