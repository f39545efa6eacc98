/*
 * Edits a list of attribute rows in a four-column table (data type, variable name, default value,
 * visibility) that is backed by one DefaultTableModel. Callers fill it with setTableData, show it,
 * and then check isCancelled and read getTableRows, which hands back the model's row vectors, each
 * holding the four cells in column order.
 */
package statediagram.dialogs;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Table of the instance attributes: data type, variable name, default value and visibility. Rows
 * can be added and removed; after it closes, callers read isCancelled and getTableRows.
 */
public class AttributesDialog extends javax.swing.JDialog {

    private static final long serialVersionUID = 1L;

    private static final String[] COLUMNS = {"Data Type", "Variable Name", "Default Value", "Visibility"};

    /**
     * Stays true unless OK is pressed, so closing with Cancel or with the window's close control
     * both count as cancelled.
     */
    private boolean cancelled = true;
    private final DefaultTableModel tableModel = new DefaultTableModel(COLUMNS, 0);
    private final JTable table = new JTable(tableModel);

    public AttributesDialog(java.awt.Dialog owner, boolean modal) {
        super(owner, modal);
        JButton addButton = new JButton("Add Row");
        // A new row starts with four empty strings, one per column, so none of its cells is null.
        addButton.addActionListener(evt -> tableModel.addRow(new Object[] {"", "", "", ""}));
        JButton removeButton = new JButton("Remove Row");
        removeButton.addActionListener(evt -> {
            // getSelectedRow is -1 when no row is selected, and the click then does nothing.
            if (table.getSelectedRow() >= 0)
                tableModel.removeRow(table.getSelectedRow());
        });
        JButton okButton = new JButton("OK");
        okButton.addActionListener(evt -> {
            // a cell still being edited is taken over
            if (table.isEditing())
                table.getCellEditor().stopCellEditing();
            cancelled = false;
            dispose();
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(evt -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(addButton);
        buttons.add(removeButton);
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /**
     * Replaces every row at once; each inner array should hold its cells in the COLUMNS order.
     */
    public void setTableData(Object[][] rows) {
        tableModel.setDataVector(rows, COLUMNS);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @SuppressWarnings("rawtypes")
    public Vector<Vector> getTableRows() {
        return tableModel.getDataVector();
    }
}
