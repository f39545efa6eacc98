/*
 * Shows the properties of one state vertex for reading only: its name, its entry, do and exit
 * code, its notes and its history kind. setController supplies the editor whose syntax style is
 * applied to the three code areas. loadState copies a Vertex's values into the controls. All four
 * text areas and the history combo are disabled and not editable, and this panel writes nothing
 * back to the vertex.
 */
package statediagram.dialogs;

public class StatePropertiesPanel extends javax.swing.JPanel {
	private static final long serialVersionUID = 1L;
	private statediagram.model.Vertex state;
	/**
	 * Editor that supplies the syntax style. It is null until setController is called.
	 */
	DiagramEditor controller;  
	/**
	 * Holds the same three labels, in the same order, as the history combo model, which loadState
	 * addresses by index 0 to 2.
	 */
	String[] historyOptions = {"No History", "History", "Deep History"};

	
	/**
	 * Line numbers are switched on after initComponents, because that is where the four scroll
	 * panes are created.
	 */
	public StatePropertiesPanel() {
		initComponents(); 
		notesScroll.setLineNumbersEnabled(true);
		entryCodeScroll.setLineNumbersEnabled(true);
		doCodeScroll.setLineNumbersEnabled(true);
		exitCodeScroll.setLineNumbersEnabled(true);
	}
	
	/**
	 * editor must not be null, because applySyntaxStyles calls getSyntaxStyle on it straight away.
	 * A later call re-applies the style of the new editor.
	 */
	public void setController(DiagramEditor editor) {
		this.controller=editor;
		applySyntaxStyles();
	}

	private void applySyntaxStyles() {
		// The three code areas share the one style read from the controller. Code folding is
		// turned on for the same three areas.
		doCodeArea.setSyntaxEditingStyle(controller.getSyntaxStyle());
		entryCodeArea.setSyntaxEditingStyle(controller.getSyntaxStyle());
		exitCodeArea.setSyntaxEditingStyle(controller.getSyntaxStyle());
		
		// Enable code folding
		doCodeArea.setCodeFoldingEnabled(true);  
		entryCodeArea.setCodeFoldingEnabled(true);  
		exitCodeArea.setCodeFoldingEnabled(true);  

		// notes are always plain text
		notesArea.setSyntaxEditingStyle(org.fife.ui.rsyntaxtextarea.SyntaxConstants.SYNTAX_STYLE_NONE);
	}
	
	/**
	 * Clears all four areas, then fills them and the name label from the vertex. History flags map
	 * to a combo index, with isDeep tested first, so a vertex reporting both deep and flat shows
	 * Deep History. For example, isDeep false and isFlat true selects index 1, History, and
	 * neither flag gives index 0, No History.
	 */
	public void loadState(statediagram.model.Vertex state) {
		this.state = state;
		entryCodeArea.setText(null);
		doCodeArea.setText(null);
		exitCodeArea.setText(null);
		notesArea.setText(null);

		doCodeArea.setText(state.getDoAction());
		entryCodeArea.setText(state.getEntryAction());
		exitCodeArea.setText(state.getExitAction());
		notesArea.setText(state.getComment());
		nameLabel.setText(state.getName());
		if (state.isDeep()) {
			historyCombo.setSelectedIndex(2);
		}else if (state.isFlat()) {
			historyCombo.setSelectedIndex(1);
		}else {
			historyCombo.setSelectedIndex(0);
		}
	}

	

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        titleLabel = new javax.swing.JLabel();
        nameLabel = new javax.swing.JLabel();
        entryCodeLabel = new javax.swing.JLabel();
        doCodeLabel = new javax.swing.JLabel();
        exitCodeLabel = new javax.swing.JLabel();
        historyCombo = new javax.swing.JComboBox<>();
        notesLabel = new javax.swing.JLabel();
        entryCodeScroll = new org.fife.ui.rtextarea.RTextScrollPane();
        entryCodeArea = new org.fife.ui.rsyntaxtextarea.RSyntaxTextArea();
        doCodeScroll = new org.fife.ui.rtextarea.RTextScrollPane();
        doCodeArea = new org.fife.ui.rsyntaxtextarea.RSyntaxTextArea();
        notesScroll = new org.fife.ui.rtextarea.RTextScrollPane();
        notesArea = new org.fife.ui.rsyntaxtextarea.RSyntaxTextArea();
        exitCodeScroll = new org.fife.ui.rtextarea.RTextScrollPane();
        exitCodeArea = new org.fife.ui.rsyntaxtextarea.RSyntaxTextArea();

        setMinimumSize(new java.awt.Dimension(100, 121));
        setPreferredSize(new java.awt.Dimension(200, 500));
        java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
        // Columns alternate between content columns of minimum width 0, sized by their components,
        // and 5-pixel spacers. Fifteen entries give eight content columns at even indices 0 to 14
        // separated by seven gaps. rowHeights applies the same pattern to 21 rows.
        layout.columnWidths = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0};
        layout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0};
        setLayout(layout);

        titleLabel.setText("Properties of state:");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 7, 0, 7);
        add(titleLabel, gridBagConstraints);

        nameLabel.setText("jLabel3");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 10;
        gridBagConstraints.gridy = 0;
        add(nameLabel, gridBagConstraints);

        // Vertical order comes from gridy: entry label 4 and area 6, do 8 and 10, exit 12 and 14,
        // notes 16 and 17, history combo 20. The title and name share row 0.
        entryCodeLabel.setText("Entry Code:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 7, 0, 7);
        add(entryCodeLabel, gridBagConstraints);

        doCodeLabel.setText("Action/Do Code:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 15;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 7, 0, 7);
        add(doCodeLabel, gridBagConstraints);

        exitCodeLabel.setText("Exit Code:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.gridwidth = 15;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 7, 0, 7);
        add(exitCodeLabel, gridBagConstraints);

        // The combo is disabled, so it only displays the history kind chosen by loadState and
        // cannot be changed here.
        historyCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] {"No History", "History", "Deep History"}));
        historyCombo.setToolTipText("History Selector");
        historyCombo.setEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.gridwidth = 11;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.BASELINE;
        gridBagConstraints.insets = new java.awt.Insets(18, 10, 6, 0);
        add(historyCombo, gridBagConstraints);

        notesLabel.setText("State Notes:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 16;
        gridBagConstraints.gridwidth = 15;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 7, 0, 7);
        add(notesLabel, gridBagConstraints);

        entryCodeScroll.setNextFocusableComponent(doCodeArea);
        entryCodeScroll.setPreferredSize(new java.awt.Dimension(10, 40));

        entryCodeArea.setEditable(false);
        entryCodeArea.setColumns(1);
        entryCodeArea.setRows(3);
        entryCodeArea.setTabSize(4);
        entryCodeArea.setToolTipText("Code executed when the state is entered");
        entryCodeArea.setEnabled(false);
        entryCodeArea.setMinimumSize(new java.awt.Dimension(3, 16));
        entryCodeScroll.setViewportView(entryCodeArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 15;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // ipadx 250 and ipady 23 add that many pixels to the pane's minimum and preferred width
        // and height, keeping a usable area when the panel is small.
        gridBagConstraints.ipadx = 250;
        gridBagConstraints.ipady = 23;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        // All four scroll panes carry weighty 0.5, so extra height is split equally among their
        // four rows.
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(0, 7, 0, 7);
        add(entryCodeScroll, gridBagConstraints);

        doCodeScroll.setNextFocusableComponent(notesArea);

        doCodeArea.setEditable(false);
        doCodeArea.setColumns(20);
        doCodeArea.setRows(3);
        doCodeArea.setTabSize(4);
        doCodeArea.setToolTipText("Code executed while in the state");
        doCodeArea.setEnabled(false);
        doCodeArea.setMinimumSize(new java.awt.Dimension(3, 16));
        doCodeScroll.setViewportView(doCodeArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = 15;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 250;
        gridBagConstraints.ipady = 23;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(0, 7, 0, 7);
        add(doCodeScroll, gridBagConstraints);

        notesScroll.setEnabled(false);
        notesScroll.setNextFocusableComponent(notesArea);

        notesArea.setEditable(false);
        notesArea.setColumns(20);
        notesArea.setLineWrap(true);
        notesArea.setRows(3);
        notesArea.setTabSize(4);
        notesArea.setToolTipText("Code executed when the state is left");
        notesArea.setEnabled(false);
        notesArea.setMinimumSize(new java.awt.Dimension(3, 16));
        notesScroll.setViewportView(notesArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 17;
        gridBagConstraints.gridwidth = 14;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // The notes pane spans one column fewer than the code panes and has smaller horizontal
        // padding, 215 against 250.
        gridBagConstraints.ipadx = 215;
        gridBagConstraints.ipady = 23;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(0, 7, 0, 7);
        add(notesScroll, gridBagConstraints);

        exitCodeScroll.setEnabled(false);
        exitCodeScroll.setNextFocusableComponent(notesArea);

        exitCodeArea.setEditable(false);
        exitCodeArea.setColumns(20);
        exitCodeArea.setRows(3);
        exitCodeArea.setTabSize(4);
        exitCodeArea.setToolTipText("Code executed when the state is left");
        exitCodeArea.setEnabled(false);
        exitCodeArea.setMinimumSize(new java.awt.Dimension(3, 16));
        exitCodeScroll.setViewportView(exitCodeArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 14;
        gridBagConstraints.gridwidth = 15;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 250;
        gridBagConstraints.ipady = 23;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(0, 7, 0, 7);
        add(exitCodeScroll, gridBagConstraints);

    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private org.fife.ui.rsyntaxtextarea.RSyntaxTextArea doCodeArea;
    /**
     * The code and notes areas are filled only by loadState. Their style is set by
     * applySyntaxStyles.
     */
    private org.fife.ui.rsyntaxtextarea.RSyntaxTextArea entryCodeArea;
    private org.fife.ui.rsyntaxtextarea.RSyntaxTextArea exitCodeArea;
    private javax.swing.JComboBox<String> historyCombo;
    private javax.swing.JLabel titleLabel;
    private javax.swing.JLabel entryCodeLabel;
    private javax.swing.JLabel doCodeLabel;
    private javax.swing.JLabel exitCodeLabel;
    private javax.swing.JLabel notesLabel;
    private org.fife.ui.rtextarea.RTextScrollPane doCodeScroll;
    private org.fife.ui.rtextarea.RTextScrollPane entryCodeScroll;
    private org.fife.ui.rtextarea.RTextScrollPane exitCodeScroll;
    private org.fife.ui.rtextarea.RTextScrollPane notesScroll;
    private javax.swing.JLabel nameLabel;
    private org.fife.ui.rsyntaxtextarea.RSyntaxTextArea notesArea;
    // End of variables declaration//GEN-END:variables

}
