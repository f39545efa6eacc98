/*
 * Holds a label's text and builds its qualified form. The qualified form can carry machine-name
 * and parent-name prefixes, and these apply only when the configured code generation language is
 * CX.
 */
package statediagram.model;

import codegen.CodegenConfig;
import java.io.Serializable;

@SuppressWarnings("serial")
public class Label implements Serializable {
    private static final long serialVersionUID = 6628868924983827242L;
    private String text = null;

    public Label() {
    }
    public Label(String  name) {
        this.text = name;
    }

    void setText(String  text) {
        this.text = text;
    }

    String getText() {
        return text;
    }

    /**
     * The two CodegenConfig flags choose the prefixes. Example: base name "M", baseString "Top",
     * text "Idle" gives "Top_Idle" (parent only), "M_Idle" (machine only), "M_Top_Idle" (both) or
     * "Idle" (neither).
     */
    String qualifiedName(String baseString) {
        String retVal = "";
        boolean useBaseName;

        if(CodegenConfig.getInstance().getLanguage().equals(CodegenConfig.Language.CX)) {
            useBaseName = CodegenConfig.getInstance().isPrefixStateNamesWithMachineName();
            boolean parent = CodegenConfig.getInstance().isPrefixStateNamesWithParentName();
            String baseName = CodegenConfig.getInstance().getBaseName();
            if (parent && !useBaseName) {
                retVal = baseString + "_" + text;
            } else if (!parent && useBaseName) {    // Always use base name as prefix
                retVal = baseName + "_" + text;
            } else if (parent && useBaseName) {
                retVal = baseName + "_" + baseString + "_" + text;
            } else {
                retVal = getText();
            }
        } else {
        	// Languages other than CX always get the bare text, whatever the prefix flags say.
        	retVal = getText();
        }

        return retVal;
    }

}
