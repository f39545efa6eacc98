/*
 * Shows a read-only message console: text is appended one line at a time to a syntax text area
 * whose scroll pane shows line numbers and a gutter of per-line icons, with a Clear button above
 * and a bevelled info strip below. printError, printDiagnostics, printInfo and printLine all
 * funnel into appendLine, and the two multi-line printers then attach a warning, error or info
 * icon to the line they just added by reading the document's line count. The icons and the gutter
 * are set up in the constructor after initComponents, so every print method depends on that order.
 * The setters only change the texts in the info strip.
 */
package statediagram.dialogs;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.Gutter;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Console panel to output messages
 * 
 */
public class ConsolePanel extends JPanel 
{
    private static final long serialVersionUID = 1L;
    
    // Gutter holding the line icons
    private Gutter gutter = null;
    
    /**
     * Loaded once in the constructor and shared by the print methods; they stay null until then.
     */
    private ImageIcon errorIcon = null;
    private ImageIcon warningIcon = null;
    private ImageIcon infoIcon = null;
    
    /**
     * Creates new instance of ConsolePanel
     */
    public ConsolePanel() 
    {
        // Must run first: scrollPane and textArea are created there, and the gutter can only be
        // read from the scroll pane afterwards.
        initComponents();
        
        gutter = scrollPane.getGutter();
        gutter.setBookmarkingEnabled(true);
        // The icon row header has to be on for the tracking icons added by the print methods to be
        // drawn in the gutter.
        scrollPane.setIconRowHeaderEnabled(true);
        gutter.setBookmarkingEnabled(true);
        
        // Paths start with a slash, so they are resolved from the classpath root rather than from
        // this class's package.
        errorIcon = new ImageIcon(getClass().getResource("/statediagram/simulator/images/error16x16.gif")); 
        warningIcon = new ImageIcon(getClass().getResource("/statediagram/simulator/images/warning16x16.gif"));
        infoIcon = new ImageIcon(getClass().getResource("/statediagram/simulator/images/info16x16.gif")); 
        
        // Syntax colors
        textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_NONE); 
        // Line numbers sit beside the icon column, so each marked message line is also numbered.
        scrollPane.setLineNumbersEnabled(true);
    }
    
    /**
     * Prints error to text area
     * @param msg The message
     */
    public void printError(String msg)
    {
        // A null message appends "Unknown error". A message containing M10 or M20 goes through
        // printDiagnostics, so its lines can get icons; any other message, even one containing E10
        // or E20, is appended as a single plain line with no icon.
        if (msg != null)
        {
        	if (msg.contains("M10") || msg.contains("M20"))
        		printDiagnostics(msg);
        	else appendLine(msg, null);
        }
        else appendLine("Unknown error", null);
    }
    
    /**
     * Prints diagnostics to text area
     * @param msg
     */
    public void printDiagnostics(String msg)
    {
    	// Null is ignored here, unlike printError, which prints a placeholder.
    	if (msg == null)
    		return;
    	
    	// Splits on the platform line separator, used as a regex; a message without it becomes a
    	// single element, and trailing empty pieces are dropped by String.split.
    	String[] lines = msg.split(System.getProperty("line.separator"));
    	
    	for (String line : lines)
        {
            appendLine(line, null);
            
            // The icon is placed on the line just appended
            if (line.contains("M10") || line.contains("M20"))
            {
                // If the line index is rejected, the line stays in the console without an icon.
                try
                {
                    // appendLine always ends the text with a newline, so the count includes one
                    // empty last line and docLines-2 is the zero-based index of the line just
                    // added. For example, one appended line into an empty area gives a count of 2
                    // and index 0. The M checks come first, so a line with both M10 and E20 gets
                    // only the warning icon.
                    int docLines = textArea.getLineCount();
                    gutter.addLineTrackingIcon(docLines-2, warningIcon);
                }
                catch (BadLocationException ex)
                {}
            }
            else if (line.contains("E10") || line.contains("E20"))
            {
                try
                {
                    int docLines = textArea.getLineCount();
                    gutter.addLineTrackingIcon(docLines-2, errorIcon);
                }
                catch (BadLocationException ex)
                {}
            }
        }
    }
    
    /**
     * Prints info to text area
     * @param msg
     */
    public void printInfo(String msg)
    {
        // Null is ignored; every non-empty split piece, blank ones between separators included,
        // gets an info icon.
        if (msg == null)
        	return;
       
        String[] lines = msg.split(System.getProperty("line.separator"));
        for (String line : lines)
        {
            appendLine(line, null);
            
            // Read after appendLine, so the same docLines-2 rule as in printDiagnostics selects
            // the line just added.
            int docLines = textArea.getLineCount();

            try
            {
                gutter.addLineTrackingIcon(docLines-2, infoIcon);
            }
            catch (BadLocationException ex)
            {}
        }
    }

    /**
     * Prints an ordinary or service message
     * @param msg Message to display
     */
    public void printLine(String msg)
    {
        // Adds no icon; a null message is shown as the text "null" because appendLine concatenates
        // it.
        appendLine(msg, null);
    }

    /**
     * Appends new line to document
     * @param msg Line to append
     * @param attrs Attributes
     */
    public void appendLine(String msg, AttributeSet attrs)
    {
        // Inserts at the current document end, so lines keep arrival order; all callers in this
        // class pass null attributes.
        Document doc = textArea.getDocument();
        try 
        {
            // Any exception from the insert is swallowed, so a failed insert simply adds nothing.
            doc.insertString(doc.getLength(), msg + "\n", attrs);
        }
        catch (Exception ex)
        {}
    }
    
    /**
     * Clears console
     */
    public void clear()
    {
        // Icons and text are cleared together so no icon is left pointing at text that is gone.
        gutter.removeAllTrackingIcons();
        textArea.setText("");
    }
    
    /**
     * Scrolls to the end of the console area
     */
    public void scrollToEnd()
    {
        // Putting the caret at the document length makes the text area scroll it, and so the last
        // line, into view.
        textArea.setCaretPosition(textArea.getDocument().getLength());
    }
    
    /**
     * Sets config label
     * @param configFile
     */
    public void setConfigPath(String configFile)
    {
        // The path is shown as given; null or empty leaves the label blank.
        configPathText.setText(configFile);
    }
    
    /**
     * Sets project file label
     * @param configFile
     */
    public void setProjectFile(String configFile)
    {
        // Sets the value label next to "Project:", not the one next to "Config File:", despite the
        // parameter's name.
        projectFileText.setText(configFile);
    }
    
    /**
     * Sets port number
     * @param port
     */
    public void setPort(int port)
    {
        String strPort = Integer.toString(port);
        // Rendered as HTML, with an HTML character reference before the number; for port 8080 the
        // label text becomes "<html><tag>&#8694; 8080 </tag></html>".
        portText.setText("<html><tag>&#8694; " + strPort + " </tag></html>");
    }
    
    /**
     * Set implementation language name
     * @param language 
     */
    public void setLanguage(String language)
    {
        languageText.setText(language);
    }
    
    /**
     * Builds a one-column grid: toolbar in row 0, the text area's scroll pane in row 1, and the
     * info strip in row 2.
     */
    private void initComponents()
    {
        toolBar = new JToolBar();
        clearButton = new JButton();
        infoPanel = new JPanel();
        projectLabel = new JLabel();
        configFileLabel = new JLabel();
        projectFileText = new JLabel();
        configPathText = new JLabel();
        languageLabel = new JLabel();
        languageText = new JLabel();
        portLabel = new JLabel();
        portText = new JLabel();
        scrollPane = new RTextScrollPane();
        textArea = new RSyntaxTextArea();

        setToolTipText("");
        setPreferredSize(new Dimension(400, 100));
        setLayout(new GridBagLayout());

        toolBar.setFloatable(false);
        toolBar.setRollover(true);

        clearButton.setText("Clear");
        clearButton.setFocusable(false);
        clearButton.setHorizontalTextPosition(SwingConstants.CENTER);
        clearButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onClearAction(evt);
            }
        });
        toolBar.add(clearButton);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // The large horizontal internal padding widens the toolbar cell beyond the size of its
        // single button.
        gridBagConstraints.ipadx = 352;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(4, 0, 4, 0);
        add(toolBar, gridBagConstraints);

        infoPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

        GridBagLayout infoPanelLayout = new GridBagLayout();
        // Even columns hold labels and odd columns are 5-pixel spacers, which is why the
        // components below use only even gridx values (0, 2, 6, 8, 12, 14, 18, 20).
        infoPanelLayout.columnWidths = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0};
        infoPanelLayout.rowHeights = new int[] {0};
        infoPanel.setLayout(infoPanelLayout);

        projectLabel.setHorizontalAlignment(SwingConstants.LEFT);
        projectLabel.setText("Project:  ");
        // The caption labels are disabled so they render greyed and stand apart from the value
        // labels.
        projectLabel.setEnabled(false);
        projectLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        infoPanel.add(projectLabel, gridBagConstraints);
        projectLabel.getAccessibleContext().setAccessibleName("projectFile");

        configFileLabel.setText("Config File:  ");
        configFileLabel.setEnabled(false);
        configFileLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 6;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.5;
        infoPanel.add(configFileLabel, gridBagConstraints);
        configFileLabel.getAccessibleContext().setAccessibleName("configFile");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        infoPanel.add(projectFileText, gridBagConstraints);
        projectFileText.getAccessibleContext().setAccessibleName("projectFileText");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 8;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        infoPanel.add(configPathText, gridBagConstraints);
        configPathText.getAccessibleContext().setAccessibleName("configPathText");

        languageLabel.setText("Language:");
        languageLabel.setEnabled(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 12;
        gridBagConstraints.gridy = 0;
        infoPanel.add(languageLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 14;
        gridBagConstraints.gridy = 0;
        infoPanel.add(languageText, gridBagConstraints);

        portLabel.setText("Port:");
        portLabel.setEnabled(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 18;
        gridBagConstraints.gridy = 0;
        infoPanel.add(portLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 20;
        gridBagConstraints.gridy = 0;
        infoPanel.add(portText, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridheight = GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 1;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints.insets = new Insets(2, 4, 6, 4);
        // Anchored to the bottom-left with horizontal fill, so the strip spans the width below the
        // console.
        add(infoPanel, gridBagConstraints);

        // Read-only, so the text changes only through the print methods and clear.
        textArea.setEditable(false);
        scrollPane.setViewportView(textArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1;
        gridBagConstraints.ipady = 1;
        gridBagConstraints.weightx = 1.0;
        // The only cell with weight, so the console takes all extra width and height when the
        // panel grows.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        add(scrollPane, gridBagConstraints);
    }

    /**
     * Called by the Clear button's listener; it removes both the text and the icons.
     */
    private void onClearAction(ActionEvent evt) {
        clear();
    }

	/**
	 * All created in initComponents and never replaced.
	 */
	private JButton clearButton;
    private JLabel configFileLabel;
    private JLabel configPathText;
    private JLabel languageLabel;
    private JLabel portLabel;
    private JPanel infoPanel;
    private JToolBar toolBar;
    private JLabel languageText;
    private RSyntaxTextArea textArea;
    private RTextScrollPane scrollPane;
    private JLabel portText;
    private JLabel projectLabel;
    private JLabel projectFileText;
}
