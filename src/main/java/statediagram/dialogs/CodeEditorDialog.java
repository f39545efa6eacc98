/*
 * Edits the code snippets attached to a state machine in a Swing dialog with five
 * syntax-highlighted areas: file header, action, post-action, and the CPP and H class header code.
 * A language drop-down switches which header areas are usable. The caller fills the areas with the
 * setters, picks the language and syntax style, and shows the dialog. Once it closes, the caller
 * checks isCancelled and reads the getters; only the OK button clears the cancelled flag. The
 * Handler Signature and Attributes buttons open nested dialogs and then read from or write to the
 * shared CodegenConfig singleton, not to this dialog's text.
 */
package statediagram.dialogs;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class CodeEditorDialog extends javax.swing.JDialog {
    
	private static final long serialVersionUID = 1L;
	/**
	 * Starts true, so closing by Cancel, Escape or the window's close box all report cancellation;
	 * onOk is the only place that sets it to false.
	 */
	boolean cancelled = true;
    /**
     * Order here is the drop-down order. Each entry must match a case label in getLanguageType, or
     * selecting it silently maps to CX.
     */
    String[] languages = { "CX", "CPPX", "Java", "Python", "Lua","SCXML","Swift","CSharp","Rust" };
    /**
     * The model and modelName are not used by the editor itself; they are only handed on to
     * HandlerOptionsDialog when the signature button is pressed.
     */
    private statediagram.model.DiagramModel model = null;

    private String modelName = null;
    private Frame owner;
    private org.fife.ui.rtextarea.RTextScrollPane actionScroll;
    private org.fife.ui.rsyntaxtextarea.RSyntaxTextArea actionArea;
    private javax.swing.JButton cancelButton;
    private org.fife.ui.rtextarea.RTextScrollPane headerScroll;
    private org.fife.ui.rsyntaxtextarea.RSyntaxTextArea headerArea;
    private javax.swing.JButton attributesButton;
    private javax.swing.JLabel languageLabel;
    private javax.swing.JLabel hHeaderLabel;
    private javax.swing.JLabel headerLabel;
    private javax.swing.JLabel actionLabel;
    private javax.swing.JLabel postActionLabel;
    private javax.swing.JLabel cppHeaderLabel;
    private javax.swing.JButton okButton;
    private org.fife.ui.rtextarea.RTextScrollPane postActionScroll;
    private org.fife.ui.rtextarea.RTextScrollPane cppHeaderScroll;
    private org.fife.ui.rsyntaxtextarea.RSyntaxTextArea postActionArea;
    private javax.swing.JComboBox<String> languageBox;
    private org.fife.ui.rsyntaxtextarea.RSyntaxTextArea cppHeaderArea;
    private javax.swing.JButton signatureButton;
    private org.fife.ui.rsyntaxtextarea.RSyntaxTextArea hHeaderArea;
    private org.fife.ui.rtextarea.RTextScrollPane hHeaderScroll;
    /**
     * Creates new form CodeEditorDialog
     */
    public CodeEditorDialog(java.awt.Frame parent, boolean modal, statediagram.model.DiagramModel model, String name) {
        // The owner frame is passed to JDialog; the modal flag decides whether setVisible(true)
        // blocks the caller until the dialog is disposed.
        super(parent, modal);
        this.model = model;
        this.modelName = name;
        owner = parent;
        // initComponents has to run first because it creates every component the rest of the
        // constructor touches.
        initComponents();
        // Items are added after initComponents has attached the box's action listener, so the
        // first item added, CX, becomes the initial selection.
        for (String s : languages) {
            languageBox.addItem(s);
        }
        bindEscapeKey();

        // Folding is turned on again in setSyntaxStyle after each style change, so both places
        // must stay in step if this setting changes.
        headerArea.setCodeFoldingEnabled(true);
        actionArea.setCodeFoldingEnabled(true);
        postActionArea.setCodeFoldingEnabled(true);
        cppHeaderArea.setCodeFoldingEnabled(true);
        hHeaderArea.setCodeFoldingEnabled(true);
        
        // The line-number gutter belongs to the scroll panes, not the text areas, which is why it
        // is set on the scroll objects.
        actionScroll.setLineNumbersEnabled(true);
        headerScroll.setLineNumbersEnabled(true);
        postActionScroll.setLineNumbersEnabled(true);
        cppHeaderScroll.setLineNumbersEnabled(true);
        hHeaderScroll.setLineNumbersEnabled(true);
    }

    /**
     * Selects the given language in the drop down box and enables the
     * controls that fit it.
     * @param langType
     */
    public void setLanguage( codegen.CodegenConfig.Language langType ) {
        // The signature button is hidden first so that only the CX case shows it; every other
        // language leaves it hidden. setSelectedItem also fires the box's action listener, which
        // runs onLanguageChanged, and the enable flags set in each case are applied after that.
        // For example, setLanguage(CPPX) selects "CPPX" and enables both header areas, while
        // setLanguage(JAVA) disables them.
        signatureButton.setVisible( false );
        switch( langType ) {
            case CX: languageBox.setSelectedItem("CX");
	            cppHeaderArea.setEnabled( false );
	            hHeaderArea.setEnabled( false );
	            signatureButton.setVisible( true );
                break;
            case CPPX: languageBox.setSelectedItem("CPPX");
	            cppHeaderArea.setEnabled( true );
	            hHeaderArea.setEnabled( true );
                break;

            case JAVA: languageBox.setSelectedItem("Java");
            cppHeaderArea.setEnabled( false );
            hHeaderArea.setEnabled( false );
	            break;

            case PYTHON: languageBox.setSelectedItem("Python");
            cppHeaderArea.setEnabled( false );
            hHeaderArea.setEnabled( false );
                break;

            case SWIFT: languageBox.setSelectedItem("Swift");
            cppHeaderArea.setEnabled( false );
            hHeaderArea.setEnabled( false );
                break;
                
            case LUA: languageBox.setSelectedItem("Lua");
            cppHeaderArea.setEnabled( false );
            hHeaderArea.setEnabled( false );
                break;
                
            case SCXML: languageBox.setSelectedItem("SCXML");
            cppHeaderArea.setEnabled( false );
            hHeaderArea.setEnabled( false );
                break;

            case CSHARP: languageBox.setSelectedItem("CSharp");
            cppHeaderArea.setEnabled( false );
            hHeaderArea.setEnabled( false );
                break;

            case RUST: languageBox.setSelectedItem("Rust");
            cppHeaderArea.setEnabled( false );
            hHeaderArea.setEnabled( false );
                break;

            // A language with no case leaves the selection and the header areas as they were, with
            // the signature button still hidden.
            default: break;
        }
    }

    /**
     * Bind the escape key to an action that closes the dialog.
     */
    void bindEscapeKey() {
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child, such as a text area, has
        // focus. The bound action only disposes the dialog, so cancelled stays true, the same as
        // pressing Cancel.
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
        this.getRootPane().getActionMap().put("Cancel", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
    }

    /**
     * Return the currently selected language from the drop down box.
     */
    public String getSelectedLanguage() {
        // The box always has the nine language items from the constructor, so a selection exists
        // when this is called after construction.
        return languageBox.getSelectedItem().toString();
    }
    
    /**
     * Return the correct language type matching the selected option in the
     * drop-down-box.
     */
    public codegen.CodegenConfig.Language getLanguageType() {
        // CX is the fallback for any string with no matching case. For example, "Rust" gives RUST,
        // and an unknown entry gives CX.
        codegen.CodegenConfig.Language type = codegen.CodegenConfig.Language.CX;
        switch( languageBox.getSelectedItem().toString() ) {
            case "CX": type=  codegen.CodegenConfig.Language.CX;
                break;
            case "CPPX": type=  codegen.CodegenConfig.Language.CPPX;
                break;
            case "Java": type=  codegen.CodegenConfig.Language.JAVA;
                break;
            case "Python": type=  codegen.CodegenConfig.Language.PYTHON;
                break;
            case "Swift": type=  codegen.CodegenConfig.Language.SWIFT;
                break;
            case "Lua": type=  codegen.CodegenConfig.Language.LUA;
                break;
            case "SCXML": type=  codegen.CodegenConfig.Language.SCXML;
                break;
            case "CSharp": type=  codegen.CodegenConfig.Language.CSHARP;
                break;
            case "Rust": type=  codegen.CodegenConfig.Language.RUST;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Set the syntax highlighting style according to the file type of the object
     *
     * @param style
     */
    public void setSyntaxStyle( SyntaxStyleInfo style ) {
        // All five areas share one highlighting style; the header areas get it even when they are
        // disabled or hidden.
        actionArea.setSyntaxEditingStyle( style.getSyntaxStyle() );
        postActionArea.setSyntaxEditingStyle( style.getSyntaxStyle() );
        headerArea.setSyntaxEditingStyle( style.getSyntaxStyle() );
        cppHeaderArea.setSyntaxEditingStyle( style.getSyntaxStyle() );
        hHeaderArea.setSyntaxEditingStyle( style.getSyntaxStyle() );
        
        // The class header areas are only editable for C# and C++ styles
        if( style.getSyntaxStyle() == "text/cs" || style.getSyntaxStyle() == "text/cpp") {
	        // Editability is separate from the enabled state that setLanguage and
	        // onLanguageChanged control, so an area can be enabled yet read-only, or the other way
	        // round.
	        cppHeaderArea.setEditable( true );
	        hHeaderArea.setEditable( true );
        }
        else {
	        cppHeaderArea.setEditable( false );
	        hHeaderArea.setEditable( false );
        }
        
        // Repeats the constructor's folding setting right after the editing style has been
        // switched.
        actionArea.setCodeFoldingEnabled(true);
        postActionArea.setCodeFoldingEnabled(true);
        headerArea.setCodeFoldingEnabled(true);
        cppHeaderArea.setCodeFoldingEnabled(true);
        hHeaderArea.setCodeFoldingEnabled(true);
    }

    /**
     * Meant to be read after the dialog has closed; it is false only if OK was pressed.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Each setter replaces the whole text of its area; the matching getters return whatever the
     * user left there, edited or not.
     */
    public void setCppHeaderCode( String code ) {
        cppHeaderArea.setText(code);
    }

    public void setActionCode( String code ) {
        actionArea.setText(code);
    }

    public void setHeaderCode( String code ) {
        headerArea.setText(code);
    }

    public void setPostActionCode( String code ) {
        postActionArea.setText(code);
    }
    
    /**
     * Unlike getCppHeaderCode, this getter and getHeaderCode, getActionCode and getHHeaderCode are
     * package-private, so callers outside this package cannot read them.
     */
    String getPostActionCode() {
        return postActionArea.getText();
    }

    String getHeaderCode() {
        return headerArea.getText();
    }

    String getActionCode() {
        return actionArea.getText();
    }

    public String getCppHeaderCode() {
        return cppHeaderArea.getText();        
    }

    String getHHeaderCode() {
       return hHeaderArea.getText();
   }
    
    public void setHHeaderCode( String code ) {
         hHeaderArea.setText(code);
     }
    
    
  
    /**
     * Builds every component, sets labels, scroll policies and listeners, and then lays everything
     * out in a single GroupLayout. The constructor relies on all fields being non-null after this
     * runs.
     */
    @SuppressWarnings("deprecation")
	private void initComponents() {

        headerLabel = new javax.swing.JLabel();
        headerScroll = new org.fife.ui.rtextarea.RTextScrollPane();
        headerArea = new org.fife.ui.rsyntaxtextarea.RSyntaxTextArea();
        actionLabel = new javax.swing.JLabel();
        actionScroll = new org.fife.ui.rtextarea.RTextScrollPane();
        actionArea = new org.fife.ui.rsyntaxtextarea.RSyntaxTextArea();
        postActionLabel = new javax.swing.JLabel();
        postActionScroll = new org.fife.ui.rtextarea.RTextScrollPane();
        postActionArea = new org.fife.ui.rsyntaxtextarea.RSyntaxTextArea();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        cppHeaderLabel = new javax.swing.JLabel();
        cppHeaderScroll = new org.fife.ui.rtextarea.RTextScrollPane();
        cppHeaderArea = new org.fife.ui.rsyntaxtextarea.RSyntaxTextArea();
        languageBox = new javax.swing.JComboBox<>();
        languageLabel = new javax.swing.JLabel();
        signatureButton = new javax.swing.JButton();
        attributesButton = new javax.swing.JButton();
        hHeaderLabel = new javax.swing.JLabel();
        hHeaderScroll = new org.fife.ui.rtextarea.RTextScrollPane();
        hHeaderArea = new org.fife.ui.rsyntaxtextarea.RSyntaxTextArea();

        // DISPOSE_ON_CLOSE frees the dialog when the close box is used. The windowClosed listener
        // below then fires onWindowClosed, which does not touch cancelled.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Edit state machine code");
        // The minimum size stops the user from shrinking the dialog below 350x200. The 350x300
        // size is later replaced by pack(), which sizes the window to its layout's preferred size.
        setMinimumSize(new java.awt.Dimension(350, 200));
        setSize(new java.awt.Dimension(350, 300));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                onWindowClosed(evt);
            }
        });

        headerLabel.setText("Machine File Header Code:");

        headerScroll.setMinimumSize(null);

        // One column and five rows give each area a small preferred size; the layout then
        // stretches the areas to fill the dialog.
        headerArea.setColumns(1);
        headerArea.setRows(5);
        headerArea.setTabSize(4);
        headerArea.setMinimumSize(new java.awt.Dimension(3, 16));
        headerScroll.setViewportView(headerArea);

        actionLabel.setText("Machine File Action Code:");

        // The action, post-action, CPP and H scroll panes always show a horizontal bar; the header
        // pane keeps the default as-needed policy.
        actionScroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        actionScroll.setMinimumSize(null);

        actionArea.setColumns(1);
        actionArea.setRows(5);
        actionArea.setTabSize(4);
        actionArea.setMinimumSize(new java.awt.Dimension(3, 16));
        actionScroll.setViewportView(actionArea);

        postActionLabel.setText("Machine File Post Action Code:");

        postActionScroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        postActionScroll.setMinimumSize(null);

        postActionArea.setColumns(1);
        postActionArea.setRows(5);
        postActionArea.setTabSize(4);
        postActionArea.setMinimumSize(new java.awt.Dimension(3, 16));
        postActionScroll.setViewportView(postActionArea);

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onOk(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCancel(evt);
            }
        });

        cppHeaderLabel.setText("Stateclass CPP File Header Code (OO only):");

        cppHeaderScroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        cppHeaderScroll.setMinimumSize(null);

        cppHeaderArea.setBorder(null);
        cppHeaderArea.setColumns(1);
        cppHeaderArea.setRows(5);
        cppHeaderArea.setTabSize(4);
        cppHeaderArea.setMinimumSize(new java.awt.Dimension(3, 16));
        cppHeaderScroll.setViewportView(cppHeaderArea);

        // The listener is in place before the constructor adds the items, so the language handling
        // also runs during construction and whenever setLanguage selects an item.
        languageBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onLanguageChanged(evt);
            }
        });

        languageLabel.setText("Language:  ");

        signatureButton.setText("Handler Signature");
        signatureButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onHandlerSignature(evt);
            }
        });

        attributesButton.setText("Attributes");
        attributesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onAttributes(evt);
            }
        });

        hHeaderLabel.setText("Stateclass H File Header Code (OO only)");

        hHeaderScroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        hHeaderScroll.setMinimumSize(null);

        hHeaderArea.setBorder(null);
        hHeaderArea.setColumns(1);
        hHeaderArea.setRows(5);
        hHeaderArea.setTabSize(4);
        hHeaderScroll.setViewportView(hHeaderArea);

        // Horizontally, every scroll pane stretches to the full width (Short.MAX_VALUE). The top
        // row puts the header label on the left, then a flexible gap, then the language label and
        // a 119-pixel box. The bottom row places the 150-pixel signature button and the attributes
        // button on the left, then a flexible gap, then Cancel (86) and OK (90) on the right.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(hHeaderScroll, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(signatureButton, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(attributesButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(cancelButton, javax.swing.GroupLayout.PREFERRED_SIZE, 86, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addGap(5, 5, 5)
                        .addComponent(headerLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 182, Short.MAX_VALUE)
                        .addComponent(languageLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(languageBox, javax.swing.GroupLayout.PREFERRED_SIZE, 119, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(5, 5, 5))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addGap(5, 5, 5)
                        .addComponent(headerScroll, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addGap(5, 5, 5)
                        .addComponent(actionScroll, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addGap(5, 5, 5)
                        .addComponent(postActionScroll, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(cppHeaderScroll, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(7, 7, 7)
                                .addComponent(actionLabel))
                            .addGroup(layout.createSequentialGroup()
                                .addGap(7, 7, 7)
                                .addComponent(postActionLabel))
                            .addGroup(layout.createSequentialGroup()
                                .addGap(6, 6, 6)
                                .addComponent(cppHeaderLabel))
                            .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(hHeaderLabel)))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically, the rows run top to bottom: the language and header label row, then the
        // header, action, post-action, CPP and H areas, each under its label with 10-pixel gaps.
        // The header and post-action panes prefer 84 and 96 pixels, and all panes can grow. A gap
        // of at least 39 pixels sits above the button row, whose buttons are aligned on their text
        // baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(6, 6, 6)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(languageBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(languageLabel))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(3, 3, 3)
                        .addComponent(headerLabel)))
                .addGap(10, 10, 10)
                .addComponent(headerScroll, javax.swing.GroupLayout.DEFAULT_SIZE, 84, Short.MAX_VALUE)
                .addGap(10, 10, 10)
                .addComponent(actionLabel)
                .addGap(10, 10, 10)
                .addComponent(actionScroll, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(10, 10, 10)
                .addComponent(postActionLabel)
                .addGap(10, 10, 10)
                .addComponent(postActionScroll, javax.swing.GroupLayout.DEFAULT_SIZE, 96, Short.MAX_VALUE)
                .addGap(10, 10, 10)
                .addComponent(cppHeaderLabel)
                .addGap(10, 10, 10)
                .addComponent(cppHeaderScroll, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(hHeaderLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(hHeaderScroll, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 39, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(signatureButton)
                    .addComponent(attributesButton)
                    .addComponent(cancelButton)
                    .addComponent(okButton))
                .addContainerGap())
        );

        // The accessible names give the two buttons fixed identifiers that do not depend on their
        // visible text.
        okButton.getAccessibleContext().setAccessibleName("okButton");
        cancelButton.getAccessibleContext().setAccessibleName("canelButton");

        // pack() sizes the dialog to the preferred size that the layout computes from the
        // component settings above.
        pack();
    }

    private void onOk(java.awt.event.ActionEvent evt) {
        // The flag is set before dispose, so a caller blocked in a modal setVisible already sees
        // false when control returns to it.
        cancelled = false;
        dispose();
    }

    /**
     * Only disposes the dialog; cancelled keeps its initial true.
     */
    private void onCancel(java.awt.event.ActionEvent evt) {
        dispose();
    }

    /**
     * Runs on every selection change, including the ones made during construction and by
     * setLanguage. CPPX enables and shows both class header areas. CX only shows the signature
     * button and leaves the areas in whatever state they had. Any other language disables and
     * hides them. Only the text areas are hidden; their scroll panes and labels stay in the
     * layout. So switching from Java to CX keeps the header areas hidden.
     */
    private void onLanguageChanged(java.awt.event.ActionEvent evt) {
        signatureButton.setVisible( false );
        if( getLanguageType() == codegen.CodegenConfig.Language.CPPX ) {
            cppHeaderArea.setEnabled( true );
            cppHeaderArea.setVisible( true );
            hHeaderArea.setEnabled( true );
            hHeaderArea.setVisible( true );
        }
        else {
            if( getLanguageType() == codegen.CodegenConfig.Language.CX )
                signatureButton.setVisible( true );
            else {
                cppHeaderArea.setEnabled( false );
                cppHeaderArea.setVisible( false );
                hHeaderArea.setEnabled( false );
                hHeaderArea.setVisible( false );
            }
        }
    }

    /**
     * Fires after the window has already closed, whichever way it was closed; cancelled is left
     * unchanged here.
     */
    private void onWindowClosed(java.awt.event.WindowEvent evt) {
        dispose();
    }

    /* -----------------------------------------------------------------
       Dialog to select different signatures for the state action handlers
    */
    private void onHandlerSignature(java.awt.event.ActionEvent evt) {

       // The summary below is built after setVisible returns, from the current values in the
       // CodegenConfig singleton, so it reflects any settings the handler dialog changed.
       HandlerOptionsDialog dialog = new HandlerOptionsDialog( this,true,modelName,model );
       dialog.setLocationRelativeTo(this);
       dialog.setVisible(true);       
       
		// Each setting becomes one key=value line. The three boolean options are written as yes or
		// no, for example "ReturnEventProcessed=no". The four string settings are appended as they
		// are.
		StringBuilder text = new StringBuilder();
		
		if( codegen.CodegenConfig.getInstance().isHsmFunctionWithEventParameter() )
    		text.append( "HsmFunctionWithEventParameter=yes\n" );
		else
    		text.append( "HsmFunctionWithEventParameter=no\n" );
		
		if( codegen.CodegenConfig.getInstance().isHsmFunctionWithInstanceParameters() )
    		text.append( "HsmFunctionWithInstanceParameters=yes\n" );
		else
     		text.append( "HsmFunctionWithInstanceParameters=no\n" );	
		
		if( codegen.CodegenConfig.getInstance().isReturnEventProcessed() )
    		text.append( "ReturnEventProcessed=yes\n" );
		else
    		text.append( "ReturnEventProcessed=no\n" );	

		text.append( "HsmFunctionUserDefinedParameter="+codegen.CodegenConfig.getInstance().getHsmUserDefinedParameter()+"\n" );
		text.append( "HsmFunctionUserDefinedEventParameter="+codegen.CodegenConfig.getInstance().getHsmUserDefinedEventParameter()+"\n" );
		text.append( "StateMachineFunctionPrefixHeader="+codegen.CodegenConfig.getInstance().getStateMachineFunctionPrefixHeader()+"\n" );
		text.append( "StateMachineFunctionPrefixCFile="+codegen.CodegenConfig.getInstance().getStateMachineFunctionPrefixCFile()+"\n" );
        	
		// The same text is shown to the user and then copied to the system clipboard with a
		// leading comment line, so it can be pasted into a configuration file.
		JOptionPane.showMessageDialog(this,
				text,
			    "InfoBox: Data available in clipboard",
			    JOptionPane.INFORMATION_MESSAGE);
		
        /*
         * This allows to insert the text into clipboard
         */
        Toolkit.getDefaultToolkit()
        .getSystemClipboard()
        .setContents (new StringSelection(
          	"#Copy this text to your configuration file\n"+text.toString()),
          		null);
    }

    /**
     * Copies the instance attributes from CodegenConfig into a four-column table (data type, name,
     * default value, visibility) and shows it in AttributesDialog. If the user confirms, the
     * stored list is rebuilt from the edited rows.
     */
    private void onAttributes(java.awt.event.ActionEvent evt) {
        AttributesDialog dialog = new AttributesDialog( this,true );
        dialog.setLocationByPlatform(true);
        dialog.setTitle("Define additional variables for the instance data");

        int n = codegen.CodegenConfig.getInstance().getInstanceAttributes().size();

        // One row per stored attribute, with the columns in the order the read-back loop below
        // expects.
        Object[][] rowData = new Object[n][4];

        for( int i = 0; i < n; i++ ) {
            statediagram.parser.Attribute2 a = codegen.CodegenConfig.getInstance().instanceAttributes.get(i);
            rowData[i][0] = a.dataType;
            rowData[i][1] = a.variableName;
            rowData[i][2] = a.defaultValue;
            rowData[i][3] = a.visibility;
        }

        dialog.setTableData(rowData);
        dialog.setVisible(true);
        // When the attributes dialog is cancelled, the stored attributes are left exactly as they
        // were.
        if( dialog.isCancelled() == false ) {
            // The list is cleared first, so rows the user deleted disappear and the kept rows are
            // re-added in table order.
            codegen.CodegenConfig.getInstance().instanceAttributes.clear();
            for( Vector data : dialog.getTableRows() ) {
                statediagram.parser.Attribute2 a = new statediagram.parser.Attribute2();
                a.dataType = data.get(0).toString();
                a.variableName = data.get(1).toString();
                a.defaultValue = data.get(2).toString();
                a.visibility = data.get(3).toString();

                // An empty or whitespace-only visibility defaults to "public". For example, the
                // row int, count, 0, "" is stored with visibility public.
                if( a.visibility.isBlank() )
                    a.visibility = "public";

                // Rows that fail isComplete are dropped without any message, so they are lost once
                // the list is rebuilt.
                if( a.isComplete() )
                    codegen.CodegenConfig.getInstance().instanceAttributes.add(a);
            }
        }
    }

   
    
}
