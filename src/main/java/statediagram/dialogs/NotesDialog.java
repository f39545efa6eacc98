/*
 * Edits a block of free-form state notes in a plain-text RSyntaxTextArea and reports whether the
 * user accepted the edit. A caller fills the text through a constructor or setNotes and shows the
 * dialog. Once it closes, the caller checks isConfirmed before trusting getNotes. The OK button is
 * the one path that marks the result as accepted.
 */
package statediagram.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

/**
 * Dialog for editing multi-line state notes.
 */
public final class NotesDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	// stays false unless the dialog is closed with OK
	boolean confirmed = false;

	/**
	 * Only the OK handler changes this flag. Cancel, Escape and closing the window leave it at its
	 * initial false.
	 */
	public boolean isConfirmed() {
		return confirmed;
	}
	/**
	 * Starts with an empty editor, which setNotes can fill afterwards.
	 */
	public NotesDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
        bindEscapeKey();
	}
	
	/**
	 * Switches the editor to no syntax highlighting, so notes show as plain text, and turns on
	 * line numbers in the scroll pane's gutter.
	 */
	public void configureEditor(DiagramEditor controller) {
	notesArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_NONE);
	notesScroll.setLineNumbersEnabled(true);
	}
	
    /**
     * Puts initialNotes into the editor as soon as the components exist, then binds Escape the
     * same way the other constructor does.
     */
    public NotesDialog(java.awt.Frame parent, boolean modal, String syntaxStyle, String textTitle,
            String dialogTitle, String dialogSubtitle, int rowIndex, String initialNotes) {
        super(parent, modal);
        initComponents();
        notesArea.setText(initialNotes);
        bindEscapeKey();
    }
	
    @SuppressWarnings("serial")
	void bindEscapeKey() {
    	getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke((char) KeyEvent.VK_ESCAPE, 0), "Cancel");
    	getRootPane().getActionMap().put("Cancel", new AbstractAction()
    	{
    		public void actionPerformed(ActionEvent e)
    		{    			
    			// Like Cancel, this closes the dialog without setting confirmed.
    			dispose();
    		}
    	});	
    }

    public void setNotes(String notes) {
        notesArea.setText(notes);
    }

    /**
     * Returns the editor's current text however the dialog was closed. A cancelled edit still
     * yields the changed text, so callers check isConfirmed first.
     */
    public String getNotes() {
        return notesArea.getText();
    }
   
    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        notesLabel = new javax.swing.JLabel();
        notesScroll = new org.fife.ui.rtextarea.RTextScrollPane();
        notesArea = new org.fife.ui.rsyntaxtextarea.RSyntaxTextArea();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Closing from the title bar disposes through DISPOSE_ON_CLOSE without setting confirmed.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                onWindowClosing(evt);
            }
        });
        getContentPane().setLayout(new java.awt.GridBagLayout());

        notesLabel.setText("State Notes:");
        // Only the order of the gridy values matters. Rows with no components collapse, so label
        // row 8, editor row 9 and button row 11 stack directly on one another.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 13;
        gridBagConstraints.ipadx = 267;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
        getContentPane().add(notesLabel, gridBagConstraints);

        notesArea.setColumns(20);
        notesArea.setLineWrap(true);
        notesArea.setRows(3);
        notesArea.setTabSize(4);
        notesArea.setMinimumSize(new java.awt.Dimension(3, 16));
        notesScroll.setViewportView(notesArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = 24;
        // The editor is the one component with weight. Resizing the dialog grows or shrinks it,
        // while the label and buttons keep their size.
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 330;
        gridBagConstraints.ipady = 49;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        getContentPane().add(notesScroll, gridBagConstraints);

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onOkClicked(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // OK covers columns 14 to 18 and Cancel covers 19 to 23. The buttons therefore end at
        // column 23, the last column of the editor's 24-column span.
        gridBagConstraints.gridx = 14;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        getContentPane().add(okButton, gridBagConstraints);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCancelClicked(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 19;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        getContentPane().add(cancelButton, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The flag is set before dispose, so it is already true when a modal setVisible call returns
     * to the caller.
     */
    private void onOkClicked(ActionEvent evt) {//GEN-FIRST:event_onOkClicked
        confirmed = true;
        dispose();
    }//GEN-LAST:event_onOkClicked

    private void onCancelClicked(ActionEvent evt) {//GEN-FIRST:event_onCancelClicked
        dispose();
    }//GEN-LAST:event_onCancelClicked

    private void onWindowClosing(WindowEvent evt) {//GEN-FIRST:event_onWindowClosing
    }//GEN-LAST:event_onWindowClosing
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton okButton;
    private javax.swing.JLabel notesLabel;
    private org.fife.ui.rtextarea.RTextScrollPane notesScroll;
    private org.fife.ui.rsyntaxtextarea.RSyntaxTextArea notesArea;
    // End of variables declaration//GEN-END:variables
}
