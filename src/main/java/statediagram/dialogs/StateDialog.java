/*
 * Collects a state's name, its entry, do and exit code, a description, a fill colour and a history
 * kind in a form, and checks the name before closing. Callers build the dialog with the sibling
 * names, fill it from an existing Vertex with loadState when editing, set the code style with
 * setEditor, show it, and afterwards read isCancelled and the getters. OK closes the dialog only
 * when the name passes NameValidator and no sibling already has it; otherwise the reason is shown
 * in red next to the buttons.
 */
package statediagram.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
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

import statediagram.model.Vertex;

/**
 * Dialog for creating or editing a state: name, entry/do/exit code, description, fill colour and
 * history. After it closes, callers read isCancelled and the getters.
 */
public class StateDialog extends javax.swing.JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Stays true unless OK passes both checks, so closing the window counts as a cancel.
     */
    private boolean cancelled = true;
    private final List<String> siblingNames;
    /**
     * Null for a new state; loadState sets it so that keeping the current name is not reported as
     * a duplicate.
     */
    private String originalName = null;

    private final JTextField nameField = new JTextField(20);
    private final JLabel parentLabel = new JLabel();
    private final JLabel errorLabel = new JLabel();
    private final RSyntaxTextArea entryArea = new RSyntaxTextArea(4, 40);
    private final RSyntaxTextArea doArea = new RSyntaxTextArea(4, 40);
    private final RSyntaxTextArea exitArea = new RSyntaxTextArea(4, 40);
    private final JTextField descriptionField = new JTextField(20);
    private final JTextField colorField = new JTextField(8);
    private final JComboBox<String> historyCombo = new JComboBox<String>(new String[] {"No History", "History", "Deep History"});

    /**
     * The sibling names are the names a new state must not take; the region choices and the
     * parent note are shown for orientation only.
     */
    public StateDialog(java.awt.Frame parent, boolean modal, List<String> siblingNames, String parentNote, List<String> regionChoices) {
        super(parent, modal);
        this.siblingNames = siblingNames;
        initComponents();
        nameField.setName("stateName");
        entryArea.setName("entryCode");
        descriptionField.setName("description");
    }

    private void initComponents() {
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // One constraints object is shared by every row, and addRow changes only the position and
        // weight, so these insets, anchor and fill apply to all rows.
        c.insets = new Insets(4, 6, 4, 6);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        addRow(form, c, 0, "Parent Colour:", parentLabel);
        addRow(form, c, 1, "Name:", nameField);
        addRow(form, c, 2, "Entry Code:", new RTextScrollPane(entryArea));
        addRow(form, c, 3, "Do Code:", new RTextScrollPane(doArea));
        addRow(form, c, 4, "Exit Code:", new RTextScrollPane(exitArea));
        addRow(form, c, 5, "Description:", descriptionField);

        JPanel colorPanel = new JPanel(new BorderLayout(4, 0));
        JButton colorButton = new JButton("Choose...");
        colorButton.addActionListener(evt -> onChooseColor());
        colorPanel.add(colorField, BorderLayout.CENTER);
        colorPanel.add(colorButton, BorderLayout.EAST);
        addRow(form, c, 6, "Fill Colour (rrggbb):", colorPanel);
        addRow(form, c, 7, "History:", historyCombo);

        errorLabel.setForeground(new Color(255, 0, 0));
        JButton okButton = new JButton("OK");
        okButton.addActionListener(evt -> onOkClicked());
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(evt -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(errorLabel);
        buttons.add(okButton);
        buttons.add(cancelButton);
        getRootPane().setDefaultButton(okButton);

        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    private void addRow(JPanel form, GridBagConstraints c, int row, String label, JComponent field) {
        c.gridy = row;
        c.gridx = 0;
        // Labels get no extra width and fields get all of it, so the fields stretch with the
        // dialog.
        c.weightx = 0;
        form.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        form.add(field, c);
    }

    private void onChooseColor() {
        ColorPickerDialog picker = new ColorPickerDialog(null, true);
        // The picker starts from the field's value only when it holds exactly six hex digits:
        // "ff8800" is used, while "#ff8800" or an empty field is not.
        if (colorField.getText().matches("[0-9a-fA-F]{6}"))
            picker.setHexColor(colorField.getText());
        picker.setLocationRelativeTo(this);
        picker.setVisible(true);
        // Without a confirmed choice the field is left as it was.
        if (picker.isConfirmed())
            colorField.setText(picker.getHexColor());
    }

    /**
     * The name must pass the NameValidator and, for a new state, must not be a sibling's name.
     */
    private void onOkClicked() {
        String name = nameField.getText();
        if (new NameValidator().isValidName(name) == false) {
            errorLabel.setText("Name not possible: at least 2 chars, only A-Z a-z 0-9 _, no leading digit");
            // pack resizes the dialog so the error text fits next to the buttons.
            pack();
            return;
        }
        // With siblingNames null, duplicates are not checked. Example: when editing state A among
        // siblings A and B, the name A passes because it equals originalName, while B is rejected.
        if (name.equals(originalName) == false && siblingNames != null && siblingNames.contains(name)) {
            errorLabel.setText("A state with this name exists already");
            pack();
            return;
        }
        cancelled = false;
        dispose();
    }

    /**
     * Fills the fields from an existing state, for editing it.
     */
    void loadState(Vertex state) {
        originalName = state.getName();
        nameField.setText(state.getName());
        entryArea.setText(state.getEntryAction());
        doArea.setText(state.getDoAction());
        exitArea.setText(state.getExitAction());
        descriptionField.setText(state.getComment());
        // A state without a title shows an empty field, which getFillColor then reports as an
        // empty string.
        colorField.setText(state.hasTitle() ? state.getTitle() : "");
        // The combo index follows the option order: deep is 2, flat is 1 and none is 0.
        historyCombo.setSelectedIndex(state.isDeep() ? 2 : (state.isFlat() ? 1 : 0));
    }

    public void setParentTitle(String title) {
        parentLabel.setText(title == null ? "" : title);
    }

    public void setEditor(DiagramEditor editor) {
        // All three code areas use the style that DiagramEditor picks for the configured language.
        entryArea.setSyntaxEditingStyle(editor.getSyntaxStyle());
        doArea.setSyntaxEditingStyle(editor.getSyntaxStyle());
        exitArea.setSyntaxEditingStyle(editor.getSyntaxStyle());
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getStateName() {
        return nameField.getText();
    }

    public String getEntryAction() {
        return entryArea.getText();
    }

    public String getDoAction() {
        return doArea.getText();
    }

    public String getExitAction() {
        return exitArea.getText();
    }

    public String getDescription() {
        return descriptionField.getText();
    }

    /**
     * "" means the configured default colour.
     */
    public String getFillColor() {
        // Trimmed, so a field that holds only spaces also means the default colour.
        return colorField.getText().trim();
    }

    /**
     * 0 no history, 1 shallow history, 2 deep history.
     */
    public int getHistoryType() {
        return historyCombo.getSelectedIndex();
    }
}
