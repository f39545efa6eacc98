/*
 * Collects a region name and free-form notes and validates the name before accepting it. The
 * constructor builds the widgets, fills them from its arguments and binds Escape. OK runs
 * onOkClicked, which checks the name with NameValidator. On a failed check it shows a red error
 * and stays open; otherwise it sets confirmed and disposes. Cancel, Escape and the window's close
 * button all dispose without setting confirmed, so callers must check isConfirmed before trusting
 * getRegionName and getNotes, which read the widgets' current text.
 */
package statediagram.dialogs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

public class RegionNameDialog extends javax.swing.JDialog {
    private static final long serialVersionUID = 1L;
    /**
     * Starts false; only a successful OK in onOkClicked sets it to true.
     */
    boolean confirmed = false;

    public boolean isConfirmed() {
        return confirmed;
    }

    public RegionNameDialog(final java.awt.Frame parent, final boolean modal, final String name, final String notes) {
        super(parent, modal);
        initComponents();
        // The error label is laid out with its text in place but hidden until a validation check
        // fails.
        this.errorLabel.setVisible(false);
        // A null name leaves the field empty, while notes are handed straight to setText.
        if (name != null) {
            this.nameField.setText(name);
        }
        this.notesArea.setText(notes);
        this.notesArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_NONE);
        // Notes get plain-text styling, with a line-number gutter in the scroll pane.
        this.notesScroll.setLineNumbersEnabled(true);
        bindEscapeKey();
    }

    void bindEscapeKey() {
        // Bound at window level so Escape works whichever child has focus; the action only
        // disposes, so confirmed stays false.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
        getRootPane().getActionMap().put("Cancel", new AbstractAction() {
            public void actionPerformed(final ActionEvent e) {
                dispose();
            }
        });
    }

    /**
     * Returns the field text as it stands, whether or not OK succeeded.
     */
    public String getRegionName() {
        return this.nameField.getText();
    }

    public String getNotes() {
        return this.notesArea.getText();
    }

    private void initComponents() {
        this.notesLabel = new JLabel();
        this.notesScroll = new RTextScrollPane();
        this.notesArea = new RSyntaxTextArea();
        this.nameLabel = new JLabel();
        this.nameField = new JTextField();
        this.okButton = new JButton();
        this.cancelButton = new JButton();
        this.errorLabel = new JLabel();
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(final WindowEvent evt) {
                onWindowClosing(evt);
            }
        });
        getContentPane().setLayout(new GridBagLayout());
        this.notesLabel.setText("Region Notes:");
        // Row 0 holds the name label, the name field at columns 2 to 5, and the error label from
        // column 9. The notes label sits in row 2 and the notes editor in row 9, spanning 24
        // columns. OK and Cancel sit in row 12 at columns 14 and 19, each 5 wide, so they end
        // together at column 24, under the editor's right edge.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 13;
        gridBagConstraints.ipadx = 267;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 6, 0, 0);
        getContentPane().add(this.notesLabel, gridBagConstraints);
        this.notesArea.setColumns(20);
        this.notesArea.setLineWrap(true);
        this.notesArea.setRows(3);
        this.notesArea.setTabSize(4);
        this.notesArea.setMinimumSize(new Dimension(3, 16));
        this.notesScroll.setViewportView(this.notesArea);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = 24;
        // Only the notes editor gets weights and fill BOTH, so it takes all extra space on resize
        // while the other widgets keep their preferred size plus ipad.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 330;
        gridBagConstraints.ipady = 49;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        getContentPane().add(this.notesScroll, gridBagConstraints);
        this.nameLabel.setText("Region Name:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(7, 6, 0, 0);
        getContentPane().add(this.nameLabel, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.ipadx = 142;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 6, 0, 0);
        getContentPane().add(this.nameField, gridBagConstraints);
        this.okButton.setText("OK");
        this.okButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                onOkClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 14;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        getContentPane().add(this.okButton, gridBagConstraints);
        this.cancelButton.setText("Cancel");
        this.cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                onCancelClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 19;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        getContentPane().add(this.cancelButton, gridBagConstraints);
        this.errorLabel.setForeground(new Color(255, 0, 0));
        this.errorLabel.setText("Name not possible");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 9;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 15;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(7, 12, 0, 6);
        getContentPane().add(this.errorLabel, gridBagConstraints);
        pack();
    }

    private void onOkClicked(final ActionEvent evt) {
        // Checks run in a fixed order and the first failure decides the message. The order is
        // whitespace or empty, then non-identifier characters, then a leading digit. For example
        // "1 a" reports the whitespace message, "a-b" the special-character one and "1a" the digit
        // one.
        final NameValidator validator = new NameValidator();
        final String name = this.nameField.getText();
        if (validator.containsWhitespace(name) || name.isEmpty()) {
            this.errorLabel.setText("State name must not contains spaces and must not be empty");
            // Returning here keeps the dialog open with confirmed still false, so the user can
            // correct the name and press OK again.
            this.errorLabel.setVisible(true);
            return;
        }
        if (validator.hasNonIdentifierChars(name)) {
            this.errorLabel.setText("State name must not contain special chars");
            this.errorLabel.setVisible(true);
            return;
        }
        if (validator.startsWithDigit(name)) {
            this.errorLabel.setText("First character must not be a figure");
            this.errorLabel.setVisible(true);
            return;
        }
        // Reached only when all three checks pass; the notes text is never validated.
        this.confirmed = true;
        dispose();
    }

    private void onCancelClicked(final ActionEvent evt) {
        dispose();
    }

    /**
     * The window still disposes through DISPOSE_ON_CLOSE, with confirmed left false.
     */
    private void onWindowClosing(final WindowEvent evt) {
    }

    private JButton cancelButton;
    private JLabel errorLabel;
    private JLabel notesLabel;
    private RSyntaxTextArea notesArea;
    private JTextField nameField;
    private JLabel nameLabel;
    private RTextScrollPane notesScroll;
    private JButton okButton;
}
