/*
 * Lets the user choose, through checkboxes and text fields, how the generated state machine
 * handler function is declared, and shows the resulting h-file declaration and c-file signature as
 * a live preview. The constructor seeds every control from the CodegenConfig singleton. From then
 * on, each control's listener writes its setting straight back to that singleton and calls
 * refreshPreview, so a change is stored the moment it is made. Text fields apply when Enter is
 * pressed or when their checkbox is toggled. Close and the window close box only dispose the
 * dialog, since there is nothing left to commit or roll back.
 */
package statediagram.dialogs;

public class HandlerOptionsDialog extends javax.swing.JDialog  {
	private static final long serialVersionUID = 1L;
	/**
	 * Name passed to HeaderGenerator and to both preview calls. It is assigned once, in the
	 * constructor, from eventToHandle and not changed afterwards.
	 */
	private String functionName ="";
	/**
	 * Model the previews are generated from. The constructor stores it and refreshPreview reads it
	 * on every rebuild.
	 */
	private statediagram.model.DiagramModel stateMachine =null;
    
	/**
	 * initComponents must run first, because every control field used below is null until it
	 * creates them. stateMachine and functionName are both set before the final refreshPreview,
	 * which needs them to build the first preview.
	 */
	public HandlerOptionsDialog(java.awt.Dialog parent, boolean modal, String eventToHandle, statediagram.model.DiagramModel stateMachine) {
        super(parent, modal);
        initComponents();
        this.stateMachine = stateMachine;
       
        //Initialisation of fields and check boxes
        this.userParamField.setText(codegen.CodegenConfig.getInstance().getHsmUserDefinedParameter());
        this.userEventParamField.setText(codegen.CodegenConfig.getInstance().getHsmUserDefinedEventParameter());
        this.headerPrefixField.setText(codegen.CodegenConfig.getInstance().getStateMachineFunctionPrefixHeader());
        this.cFilePrefixField.setText(codegen.CodegenConfig.getInstance().getStateMachineFunctionPrefixCFile());
        // The four checkboxes that guard a text value are ticked exactly when the stored string is
        // non-empty. setSelected fires no ActionEvent, so this seeding does not run the listeners
        // and writes nothing back to CodegenConfig.
        this.userEventParamBox.setSelected(!codegen.CodegenConfig.getInstance().getHsmUserDefinedEventParameter().isEmpty());
        this.userParamBox.setSelected(!codegen.CodegenConfig.getInstance().getHsmUserDefinedParameter().isEmpty());
        // The three boolean settings map one to one onto their checkboxes, with no text field
        // involved.
        this.eventParamBox.setSelected(codegen.CodegenConfig.getInstance().isHsmFunctionWithEventParameter());
        this.instanceParamBox.setSelected(codegen.CodegenConfig.getInstance().isHsmFunctionWithInstanceParameters());
        this.returnEventBox.setSelected(codegen.CodegenConfig.getInstance().isReturnEventProcessed());
        this.cFilePrefixBox.setSelected(!codegen.CodegenConfig.getInstance().getStateMachineFunctionPrefixCFile().isEmpty());
        this.headerPrefixBox.setSelected(!codegen.CodegenConfig.getInstance().getStateMachineFunctionPrefixHeader().isEmpty());
		// eventToHandle is passed through PathUtil.getNameWithoutExtension, and the result is the
		// name argument for both preview generators.
		functionName = statediagram.file.PathUtil.getNameWithoutExtension(eventToHandle);
       	refreshPreview();
    }
	
	/**
	 * Rebuilds both previews from new objects on every call. A new HeaderGenerator over
	 * stateMachine and functionName is wrapped in CHeaderGenerator for the header declaration, and
	 * another one in MachineSourceWriter for the function header; each call gets its own new
	 * CodeContext. Every setter path in this dialog calls it after storing its value, so the
	 * rebuild happens after the change is in CodegenConfig.
	 */
	private void refreshPreview() {
		//Set h-file preview
		String declaration = (new statediagram.cgen.header.CHeaderGenerator((new statediagram.cgen.header.HeaderGenerator(stateMachine,functionName)))).stateMachineDeclaration(new statediagram.cgen.header.CodeContext(), functionName);
		this.hFilePreviewField.setText(declaration);
		//Set c-file preview
		String functionSignature = ((new statediagram.cgen.header.MachineSourceWriter((new statediagram.cgen.header.HeaderGenerator(stateMachine,functionName)))).functionHeader(new statediagram.cgen.header.CodeContext(), functionName));
		// Appending "{..." makes the c-file line read as the opening of a function body, not as a
		// bare prototype like the h-file line.
		this.cFilePreviewField.setText(functionSignature+"{...");
	}
	
	/**
	 * Reached from both the header prefix checkbox and Enter in its text field. When ticked, it
	 * stores the field text as typed, so an empty field stores an empty prefix. When unticked, it
	 * stores the StateMachineFunctionPrefixHeader entry from the CodegenConfig defaults and
	 * ignores the field. Example: with the box unticked, typing a prefix and pressing Enter still
	 * stores the default, not the typed text.
	 */
	private void applyHeaderPrefix() {
		if (this.headerPrefixBox.isSelected()) {
			codegen.CodegenConfig.getInstance().setStateMachineFunctionPrefixHeader(this.headerPrefixField.getText());
		}else {
			codegen.CodegenConfig.getInstance().setStateMachineFunctionPrefixHeader(codegen.CodegenConfig.getInstance().getDefaults().getProperty("StateMachineFunctionPrefixHeader"));
		}
		refreshPreview();
	}
	
	/**
	 * Same rule as applyHeaderPrefix, but for the c-file. When unticked it falls back to the
	 * StateMachineFunctionPrefixCFile default entry.
	 */
	private void applyCFilePrefix() {
		if (this.cFilePrefixBox.isSelected()) {
			codegen.CodegenConfig.getInstance().setStateMachineFunctionPrefixCFile(this.cFilePrefixField.getText());
		}else {
			codegen.CodegenConfig.getInstance().setStateMachineFunctionPrefixCFile(codegen.CodegenConfig.getInstance().getDefaults().getProperty("StateMachineFunctionPrefixCFile"));
		}
		refreshPreview();
	}
	
	/**
	 * Unlike the two prefixes, unticking clears the user-defined event parameter to the empty
	 * string instead of restoring a default. This matches the constructor's rule that an empty
	 * stored value shows as an unticked box.
	 */
	private void applyUserEventParam() {
		if (this.userEventParamBox.isSelected()) {
			codegen.CodegenConfig.getInstance().setHsmUserDefinedEventParameter(this.userEventParamField.getText());
		}else {
			codegen.CodegenConfig.getInstance().setHsmUserDefinedEventParameter("");
		}
		refreshPreview();
	}
	
	/**
	 * Same pattern for the user-defined parameter. It is reached when Enter is pressed in
	 * userParamField.
	 */
	private void applyUserParam() {
		if (this.userParamBox.isSelected()) {
			codegen.CodegenConfig.getInstance().setHsmUserDefinedParameter(this.userParamField.getText());
		}else {
			codegen.CodegenConfig.getInstance().setHsmUserDefinedParameter("");
		}
		refreshPreview();
	}



	/** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        previewPanel = new javax.swing.JPanel();
        instanceParamBox = new javax.swing.JCheckBox();
        eventParamBox = new javax.swing.JCheckBox();
        userParamBox = new javax.swing.JCheckBox();
        userParamField = new javax.swing.JTextField();
        userEventParamBox = new javax.swing.JCheckBox();
        userEventParamField = new javax.swing.JTextField();
        headerPrefixBox = new javax.swing.JCheckBox();
        headerPrefixField = new javax.swing.JTextField();
        cFilePrefixBox = new javax.swing.JCheckBox();
        cFilePrefixField = new javax.swing.JTextField();
        returnEventBox = new javax.swing.JCheckBox();
        hFilePreviewField = new javax.swing.JTextField();
        closeButton = new javax.swing.JButton();
        hFilePreviewLabel = new javax.swing.JLabel();
        cFilePreviewLabel = new javax.swing.JLabel();
        cFilePreviewField = new javax.swing.JTextField();

        // Closing from the title bar disposes the dialog just like the Close button does. Nothing
        // is reverted, because every setting was stored as it changed.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        instanceParamBox.setText("HsmFunctionWithInstanceParameters");
        instanceParamBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onInstanceParamToggled(evt);
            }
        });

        eventParamBox.setText("HsmFunctionWithEventParameter");
        eventParamBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onEventParamToggled(evt);
            }
        });

        userParamBox.setText("HsmFunctionUserDefinedParameter");
        userParamBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onUserParamToggled(evt);
            }
        });

        // A JTextField fires actionPerformed when Enter is pressed. Typed text therefore reaches
        // CodegenConfig only on Enter or when the matching checkbox is toggled; text that is typed
        // and then left is not stored.
        userParamField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onUserParamEntered(evt);
            }
        });

        userEventParamBox.setText("HsmFunctionUserDefinedEventParameter");
        userEventParamBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onUserEventParamToggled(evt);
            }
        });

        userEventParamField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onUserEventParamEntered(evt);
            }
        });

        headerPrefixBox.setText("StateMachineFunctionPrefixHeader");
        headerPrefixBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onHeaderPrefixToggled(evt);
            }
        });

        headerPrefixField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onHeaderPrefixEntered(evt);
            }
        });

        cFilePrefixBox.setText("StateMachineFunctionPrefixCFile");
        cFilePrefixBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCFilePrefixToggled(evt);
            }
        });

        cFilePrefixField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCFilePrefixEntered(evt);
            }
        });

        returnEventBox.setText("ReturnEventProcessed");
        returnEventBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onReturnEventToggled(evt);
            }
        });

        // The preview fields are output only. They cannot be edited or take focus on a mouse
        // click, and refreshPreview is the one place that sets their text.
        hFilePreviewField.setEditable(false);
        hFilePreviewField.setRequestFocusEnabled(false);

        closeButton.setText("Close");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onClose(evt);
            }
        });

        hFilePreviewLabel.setText("Preview of state machine handler signature (h-file):");

        cFilePreviewLabel.setText("Preview of state machine handler signature (c-file):");

        cFilePreviewField.setEditable(false);
        cFilePreviewField.setRequestFocusEnabled(false);

        // Horizontally, the seven checkboxes form one leading column and the four text fields a
        // second column beside it. The preview labels and fields span the full width, and a gap
        // that can stretch to Short.MAX_VALUE pushes closeButton to the right edge.
        javax.swing.GroupLayout previewPanelLayout = new javax.swing.GroupLayout(previewPanel);
        previewPanel.setLayout(previewPanelLayout);
        previewPanelLayout.setHorizontalGroup(
            previewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(previewPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cFilePreviewLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 321, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
            .addGroup(previewPanelLayout.createSequentialGroup()
                .addGroup(previewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, previewPanelLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(closeButton, javax.swing.GroupLayout.PREFERRED_SIZE, 106, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(previewPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(previewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(cFilePreviewField, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(hFilePreviewField)
                            .addGroup(previewPanelLayout.createSequentialGroup()
                                .addComponent(hFilePreviewLabel)
                                .addGap(0, 277, Short.MAX_VALUE))
                            .addGroup(previewPanelLayout.createSequentialGroup()
                                .addGroup(previewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(instanceParamBox)
                                    .addComponent(eventParamBox)
                                    .addComponent(returnEventBox)
                                    .addComponent(cFilePrefixBox)
                                    .addComponent(userEventParamBox)
                                    .addComponent(userParamBox)
                                    .addComponent(headerPrefixBox))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(previewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(cFilePrefixField)
                                    .addComponent(userParamField)
                                    .addComponent(userEventParamField)
                                    .addComponent(headerPrefixField))))))
                .addContainerGap())
        );
        // Vertically, each checkbox that has a text field shares a baseline-aligned row with it.
        // The gap before hFilePreviewLabel (preferred 8, maximum Short.MAX_VALUE) is the one that
        // stretches, so extra height opens above the previews and keeps them and Close at the
        // bottom.
        previewPanelLayout.setVerticalGroup(
            previewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(previewPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(instanceParamBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(eventParamBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(previewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(userParamBox)
                    .addComponent(userParamField))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(previewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(userEventParamBox)
                    .addComponent(userEventParamField))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(previewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(headerPrefixBox)
                    .addComponent(headerPrefixField))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(previewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cFilePrefixBox)
                    .addComponent(cFilePrefixField))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(returnEventBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 8, Short.MAX_VALUE)
                .addComponent(hFilePreviewLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(hFilePreviewField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cFilePreviewLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cFilePreviewField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(closeButton)
                .addContainerGap())
        );

        // The content pane holds previewPanel alone, stretched both ways. The 611 and 366 gaps
        // give the content a preferred size of at least 611 by 366 pixels, which pack() then uses
        // to size the dialog.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 611, Short.MAX_VALUE)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(previewPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 366, Short.MAX_VALUE)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(previewPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Boolean settings need no text, so the checkbox state is stored directly and the preview is
     * rebuilt.
     */
    private void onInstanceParamToggled(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onInstanceParamToggled
    	boolean selected = this.instanceParamBox.isSelected();
        codegen.CodegenConfig.getInstance().setHsmFunctionWithInstanceParameters(selected);
        refreshPreview();
    }//GEN-LAST:event_onInstanceParamToggled

    private void onEventParamToggled(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onEventParamToggled
        boolean selected = this.eventParamBox.isSelected();
        codegen.CodegenConfig.getInstance().setHsmFunctionWithEventParameter(selected);
        refreshPreview();
    }//GEN-LAST:event_onEventParamToggled

    /**
     * Applies the same rule as applyUserParam when the checkbox itself is clicked. Ticked stores
     * the current field text and unticked stores the empty string.
     */
    private void onUserParamToggled(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onUserParamToggled
        if (this.userParamBox.isSelected()) {
        	codegen.CodegenConfig.getInstance().setHsmUserDefinedParameter(this.userParamField.getText());
        }else {
        	codegen.CodegenConfig.getInstance().setHsmUserDefinedParameter("");
        }
        refreshPreview();
    }//GEN-LAST:event_onUserParamToggled

    /**
     * Stores the return-event flag from the checkbox state and refreshes the preview.
     * onReturnEventToggled is its caller.
     */
    private void applyReturnEventProcessed() {
        boolean selected = this.returnEventBox.isSelected();
        codegen.CodegenConfig.getInstance().setReturnEventProcessed(selected);
        refreshPreview();
    }
    
    private void onReturnEventToggled(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onReturnEventToggled
    	applyReturnEventProcessed();
    	}//GEN-LAST:event_onReturnEventToggled

    /**
     * Only disposes. Every choice was already written to CodegenConfig when it was made, so there
     * is nothing to save or discard here.
     */
    private void onClose(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onClose
        this.dispose();
    }//GEN-LAST:event_onClose

    private void onUserEventParamToggled(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onUserEventParamToggled
        applyUserEventParam();
    }//GEN-LAST:event_onUserEventParamToggled

    private void onHeaderPrefixToggled(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onHeaderPrefixToggled
        applyHeaderPrefix();
    }//GEN-LAST:event_onHeaderPrefixToggled

    private void onCFilePrefixToggled(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onCFilePrefixToggled
        applyCFilePrefix();
    }//GEN-LAST:event_onCFilePrefixToggled

    /**
     * Enter in a text field goes through the same apply method as toggling its checkbox. Both
     * paths therefore store the same value for the same combination of box state and field text.
     */
    private void onUserParamEntered(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onUserParamEntered
        applyUserParam();
    }//GEN-LAST:event_onUserParamEntered

    private void onUserEventParamEntered(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onUserEventParamEntered
        applyUserEventParam();
    }//GEN-LAST:event_onUserEventParamEntered

    private void onHeaderPrefixEntered(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onHeaderPrefixEntered
        applyHeaderPrefix();
    }//GEN-LAST:event_onHeaderPrefixEntered

    private void onCFilePrefixEntered(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onCFilePrefixEntered
        applyCFilePrefix();
    }//GEN-LAST:event_onCFilePrefixEntered
 
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton closeButton;
    private javax.swing.JCheckBox userEventParamBox;
    private javax.swing.JCheckBox userParamBox;
    private javax.swing.JCheckBox eventParamBox;
    private javax.swing.JCheckBox instanceParamBox;
    private javax.swing.JCheckBox returnEventBox;
    private javax.swing.JCheckBox cFilePrefixBox;
    private javax.swing.JCheckBox headerPrefixBox;
    private javax.swing.JLabel cFilePreviewLabel;
    private javax.swing.JLabel hFilePreviewLabel;
    private javax.swing.JPanel previewPanel;
    private javax.swing.JTextField userEventParamField;
    private javax.swing.JTextField userParamField;
    /**
     * Both preview fields are written only by refreshPreview.
     */
    private javax.swing.JTextField cFilePreviewField;
    private javax.swing.JTextField hFilePreviewField;
    private javax.swing.JTextField cFilePrefixField;
    private javax.swing.JTextField headerPrefixField;
    // End of variables declaration//GEN-END:variables

}
