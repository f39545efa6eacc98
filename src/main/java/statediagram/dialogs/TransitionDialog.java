/*
 * Builds a Swing form whose fields a caller reads back after it closes: construct it with the
 * destination names, optionally call setEditor and loadTransition, show it, then check isCancelled
 * before using the getters. The constructor fills the destination list and disables the locked
 * fields before initComponents lays out eight label/field rows and the OK and Cancel buttons. Both
 * buttons dispose the dialog, and only the OK listener clears the cancelled flag, so the getters'
 * values count only when isCancelled is false.
 */
package statediagram.dialogs;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

import statediagram.model.Transition;

/**
 * Dialog for creating or editing a transition: destination, trigger, guard, action, comment,
 * label and the source/destination port ids ("Auto" for none). With a locked source (a
 * transition leaving an init state or a choice) the trigger and the source id are not editable.
 */
public class TransitionDialog extends javax.swing.JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Starts true, so closing the window by its frame, which runs neither button listener, also
     * counts as cancelled; only the OK listener sets it false.
     */
    private boolean cancelled = true;

    private final JComboBox<String> destinationBox = new JComboBox<String>();
    private final JTextField triggerField = new JTextField(20);
    private final JTextField guardField = new JTextField(20);
    private final RSyntaxTextArea actionArea = new RSyntaxTextArea(4, 40);
    private final JTextField commentField = new JTextField(20);
    private final JTextField labelField = new JTextField(20);
    /**
     * Both port id fields start with the text "Auto", and getSourceId and getDestinationId return
     * it unchanged when the user leaves it.
     */
    private final JTextField sourceIdField = new JTextField("Auto", 8);
    private final JTextField destinationIdField = new JTextField("Auto", 8);

    public TransitionDialog(java.awt.Frame parent, boolean modal, List<String> destinationNames, boolean lockSource) {
        super(parent, modal);
        // The list is filled here, before initComponents packs the dialog, so pack sizes the combo
        // box with its names already in it; an empty list leaves no selection, and getDestination
        // then returns null.
        for (String name : destinationNames)
            destinationBox.addItem(name);
        // A locked source only disables these two fields; loadTransition can still set their text,
        // and the getters still return it.
        triggerField.setEnabled(!lockSource);
        sourceIdField.setEnabled(!lockSource);
        destinationBox.setName("destination");
        triggerField.setName("trigger");
        guardField.setName("guard");
        initComponents();
    }

    private void initComponents() {
        JPanel form = new JPanel(new GridBagLayout());
        // One constraints object serves every row: addRow overwrites its position and weight each
        // time, and GridBagLayout keeps its own copy on each add, so earlier rows keep their
        // values.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 6, 4, 6);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        addRow(form, c, 0, "Destination:", destinationBox);
        addRow(form, c, 1, "Trigger:", triggerField);
        addRow(form, c, 2, "Guard:", guardField);
        addRow(form, c, 3, "Action:", new RTextScrollPane(actionArea));
        addRow(form, c, 4, "Comment:", commentField);
        addRow(form, c, 5, "Label:", labelField);
        addRow(form, c, 6, "Source Id:", sourceIdField);
        addRow(form, c, 7, "Destination Id:", destinationIdField);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(evt -> {
            cancelled = false;
            dispose();
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(evt -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(okButton);
        buttons.add(cancelButton);
        // With OK as the default button, Enter in a single-line field confirms the dialog, which
        // clears the cancelled flag just like a click.
        getRootPane().setDefaultButton(okButton);

        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // pack sizes the dialog to the rows' preferred sizes, including the 4-row, 40-column
        // action area in its scroll pane.
        pack();
    }

    private void addRow(JPanel form, GridBagConstraints c, int row, String label, JComponent field) {
        c.gridy = row;
        c.gridx = 0;
        // Labels get weight 0 and fields weight 1, so any extra width when the dialog grows goes
        // only to the field column.
        c.weightx = 0;
        form.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        form.add(field, c);
    }

    /**
     * Fills the fields from an existing transition, for editing it.
     */
    void loadTransition(Transition transition, String guard, int selectedIndex) {
        // An index equal to or past the item count is ignored, so the box keeps the selection it
        // already has; with three names, for example, index 3 leaves the first name selected.
        if (selectedIndex < destinationBox.getItemCount())
            destinationBox.setSelectedIndex(selectedIndex);
        triggerField.setText(transition.getEvent());
        guardField.setText(guard);
        actionArea.setText(transition.getAction());
        labelField.setText(transition.getNotation());
        if (transition.hasOwner())
            sourceIdField.setText(transition.getOwner());
        if (transition.hasComment())
            destinationIdField.setText(transition.getComment());
    }

    public void setEditor(DiagramEditor editor) {
        // The action area takes the editor's syntax style for its coloring; without this call it
        // keeps RSyntaxTextArea's default of no style.
        actionArea.setSyntaxEditingStyle(editor.getSyntaxStyle());
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getDestination() {
        return (String) destinationBox.getSelectedItem();
    }

    public String getTrigger() {
        return triggerField.getText();
    }

    public String getGuard() {
        return guardField.getText();
    }

    public String getAction() {
        return actionArea.getText();
    }

    public String getComment() {
        return commentField.getText();
    }

    public String getLabel() {
        return labelField.getText();
    }

    /**
     * "Auto" means no source id.
     */
    public String getSourceId() {
        return sourceIdField.getText();
    }

    /**
     * "Auto" means no destination id.
     */
    public String getDestinationId() {
        return destinationIdField.getText();
    }
}
