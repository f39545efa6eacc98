/*
 * Shows a Swing colour chooser cut down to its Swatches panel and keeps the chosen colour as a
 * six-digit hex string with no leading '#'. The dialog listens to the chooser's selection model,
 * so each selection change rewrites hexColor through stateChanged. setHexColor pushes a string the
 * other way, into the chooser. Callers read the result with getHexColor.
 */
package statediagram.dialogs;

import javax.swing.GroupLayout;
import javax.swing.JColorChooser;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorPickerDialog extends javax.swing.JDialog implements ChangeListener{
    private static final long serialVersionUID = 1L;
    boolean confirmed = true;
    String hexColor;

    public ColorPickerDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        this.hexColor = "";
        initComponents();
        // The listener can only be added after initComponents has created the chooser; from then
        // on each selection change rewrites hexColor.
        colorChooser.getSelectionModel().addChangeListener(this);
        // pack in initComponents has already laid the chooser out, so its size is known at this
        // point.
        this.setSize(colorChooser.getSize());
    }

    public String getHexColor() {
        return this.hexColor;
    }
    
    
    public void setHexColor(String col) {
        this.hexColor = col;
        // An empty string is stored as is and leaves the chooser's colour unchanged.
        if (col.length() == 0)
            return;
        String red = "";
        String green = "";
        String blue = "";
        // Expects at least six hex digits, two per channel; for example "ff8000" gives red 255,
        // green 128 and blue 0. A shorter string throws StringIndexOutOfBoundsException and
        // non-hex digits throw NumberFormatException, both after hexColor has already been
        // assigned.
        red = col.substring(0,2);
        green = col.substring(2,4);
        blue = col.substring(4,6);
        
        long redValue = Long.parseLong(red,16);
        long greenValue = Long.parseLong(green,16);
        long blueValue = Long.parseLong(blue,16);
        this.colorChooser.setColor((int)redValue, (int)greenValue, (int)blueValue);
    }
    
    @Override
    public void stateChanged(ChangeEvent e) {
        java.awt.Color c =this.colorChooser.getColor();
        // Integer.toHexString drops leading zeros, so each channel is padded to two lowercase
        // digits; red 10 gives "a" and then "0a", so Color(10, 255, 0) becomes "0aff00".
        String red = Integer.toHexString(c.getRed());
        if (red.length()<2)
            red = "0" + red;
        String green = Integer.toHexString(c.getGreen());
        if (green.length()<2)
            green = "0" + green;
        String blue = Integer.toHexString(c.getBlue());
        if (blue.length()<2)
            blue = "0" + blue;
        String total = red+green+blue;
        this.hexColor = total;
    }
    
    public boolean isConfirmed() {
        return confirmed;
    }
    
    
    private void initComponents() {
        colorChooser = new JColorChooser();
        
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Removes each panel whose display name is not "Swatches", leaving only the swatch grid
        // for the user.
        for (AbstractColorChooserPanel p : colorChooser.getChooserPanels()) {

            if (!p.getDisplayName().equals("Swatches")) {

              colorChooser.removeChooserPanel(p);

            }

          }
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(colorChooser, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(colorChooser, GroupLayout.DEFAULT_SIZE, 433, Short.MAX_VALUE)
                .addContainerGap())
        );
        pack();
    }

    private JColorChooser colorChooser;

}
