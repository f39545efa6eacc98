/*
 * Shows the selected transition's event, guard and action texts in read-only syntax-highlighted
 * areas, with disabled checkboxes mirroring three of its flags. The syntax style comes from the
 * DiagramEditor given to setSettings, and applySyntaxStyle reapplies it to all three areas.
 * setTransition copies the values in; no change in the panel is written back to the transition.
 * initComponents stacks a label and a scroll pane for each text and puts the checkboxes in the
 * bottom row.
 */
package statediagram.dialogs;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

import statediagram.model.Transition;

public class PropertiesPanel extends JPanel 
{
    private static final long serialVersionUID = 1L;
    /**
     * Null until setSettings is called; applySyntaxStyle dereferences it, so setSettings must come
     * first.
     */
    DiagramEditor syntaxSettings;
    /**
     * Holds the last transition passed to setTransition.
     */
    Transition transition;
    
    /** Creates new form PropertiesPanel */
    public PropertiesPanel() 
    {
        // The scroll panes and areas exist only after initComponents, so these settings must
        // follow it.
        initComponents();

        actionScroll.setLineNumbersEnabled(true);
        eventScroll.setLineNumbersEnabled(true);
        guardScroll.setLineNumbersEnabled(true);
        
        actionArea.setCodeFoldingEnabled(true);
        eventArea.setCodeFoldingEnabled(true);       
        guardArea.setCodeFoldingEnabled(true);
    }

    /**
     * Stores the editor and immediately applies its style, so a single call is enough to set up
     * highlighting.
     */
    public void setSettings(DiagramEditor opt)
    {
        syntaxSettings = opt;
        applySyntaxStyle();
    }
    
    /**
     * Reads the style from the stored editor and applies it to each area; call it again after the
     * editor's style changes, but only once setSettings has run.
     */
    public void applySyntaxStyle()
    {
        actionArea.setSyntaxEditingStyle(syntaxSettings.getSyntaxStyle());
        guardArea.setSyntaxEditingStyle(syntaxSettings.getSyntaxStyle());
        eventArea.setSyntaxEditingStyle(syntaxSettings.getSyntaxStyle());
    }
    
    /**
     * Sets description for the specified transition
     * @param trans Passed transitions
     */
    public void setTransition(Transition trans)
    {
        // trans must not be null, since its getters are called directly; each area is emptied
        // before receiving the new text.
        transition = trans;
        guardArea.setText(null);
        actionArea.setText(null);
        eventArea.setText(null);
        guardArea.setText(trans.getGuard());
        actionArea.setText(trans.getAction());
        eventArea.setText(trans.getEvent());
        innerBox.setSelected(trans.isInner());
        // The Exclude box reflects isActive(), and Conditional reflects isCondition().
        excludeBox.setSelected(trans.isActive()); 
        conditionalBox.setSelected(trans.isCondition()); 
    }
    
    /**
     * Grid rows from top: title (0), event label and area (1, 2), guard label and area (3, 4),
     * action label and area (5, 6), checkboxes (7).
     */
    private void initComponents() 
    {
        titleLabel = new JLabel();
        eventLabel = new JLabel();
        guardLabel = new JLabel();
        actionLabel = new JLabel();
        innerBox = new JCheckBox();
        excludeBox = new JCheckBox();
        eventScroll = new RTextScrollPane();
        eventArea = new RSyntaxTextArea();
        guardScroll = new RTextScrollPane();
        guardArea = new RSyntaxTextArea();
        actionScroll = new RTextScrollPane();
        actionArea = new RSyntaxTextArea();
        conditionalBox = new JCheckBox();

        setMinimumSize(new Dimension(100, 121));
        // The minimum height is small, so the three areas can shrink well below their preferred
        // size.
        setPreferredSize(new Dimension(200, 500));
        setLayout(new GridBagLayout());

        titleLabel.setText("Properties of selected event");
        titleLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.insets = new Insets(0, 0, 0, 10);
        add(titleLabel, gridBagConstraints);

        eventLabel.setText("Event:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12, 6, 0, 0);
        add(eventLabel, gridBagConstraints);

        guardLabel.setText("Guard:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 6, 0, 0);
        add(guardLabel, gridBagConstraints);

        actionLabel.setText("Action:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 6, 0, 0);
        add(actionLabel, gridBagConstraints);

        // All three checkboxes are disabled, so they only display the flags and cannot be toggled.
        innerBox.setEnabled(false);
        innerBox.setHorizontalAlignment(SwingConstants.LEFT);
        innerBox.setHorizontalTextPosition(SwingConstants.LEFT);
        innerBox.setText("Inner");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.insets = new Insets(6, 0, 6, 0);
        add(innerBox, gridBagConstraints);

        excludeBox.setEnabled(false);
        excludeBox.setHorizontalAlignment(SwingConstants.LEFT);
        excludeBox.setHorizontalTextPosition(SwingConstants.LEFT);
        excludeBox.setText("Exclude");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.insets = new Insets(6, 0, 6, 0);
        add(excludeBox, gridBagConstraints);
        excludeBox.getAccessibleContext().setAccessibleName("excludeCheckBox");

        // Not editable and disabled, so the text can only be set through setTransition.
        eventArea.setEditable(false);
        eventArea.setColumns(1);
        eventArea.setRows(2);
        eventArea.setTabSize(4);
        eventArea.setEnabled(false);
        eventArea.setMinimumSize(new Dimension(3, 16));
        // The event area keeps a size computed from its content, while the guard and action areas
        // below get a fixed 12x32 preferred size.
        eventArea.setPreferredSize(null);
        eventScroll.setViewportView(eventArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.5;
        // The three text cells have equal weights, so extra height is split evenly between event,
        // guard and action.
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        add(eventScroll, gridBagConstraints);

        guardArea.setEditable(false);
        guardArea.setColumns(1);
        guardArea.setRows(2);
        guardArea.setTabSize(4);
        guardArea.setEnabled(false);
        guardArea.setMinimumSize(new Dimension(3, 16));
        guardArea.setPreferredSize(new Dimension(12, 32));
        guardScroll.setViewportView(guardArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        add(guardScroll, gridBagConstraints);

        // The vertical bar appears only once the action text is taller than the viewport.
        actionScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        actionArea.setEditable(false);
        actionArea.setColumns(1);
        actionArea.setRows(2);
        actionArea.setTabSize(4);
        actionArea.setEnabled(false);
        actionArea.setMinimumSize(new Dimension(3, 16));
        actionArea.setPreferredSize(new Dimension(12, 32));
        actionScroll.setViewportView(actionArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        add(actionScroll, gridBagConstraints);

        conditionalBox.setText("Conditional");
        conditionalBox.setEnabled(false);
        conditionalBox.setHorizontalAlignment(SwingConstants.LEFT);
        conditionalBox.setHorizontalTextPosition(SwingConstants.LEFT);
        gridBagConstraints = new GridBagConstraints();
        // Placed in column 1, so the bottom row reads Inner, Conditional, Exclude.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.insets = new Insets(6, 0, 6, 0);
        add(conditionalBox, gridBagConstraints);
    }


    /**
     * All created in initComponents and never replaced.
     */
    private JLabel titleLabel;
    private JLabel eventLabel;
    private JLabel guardLabel;
    private JLabel actionLabel;
    private JCheckBox innerBox;
    private JCheckBox excludeBox;
    private RSyntaxTextArea actionArea;
    private JCheckBox conditionalBox;
    private RSyntaxTextArea eventArea;
    private RSyntaxTextArea guardArea;
    private RTextScrollPane eventScroll;
    private RTextScrollPane guardScroll;
    private RTextScrollPane actionScroll;
}
