/*
 * Keeps a linear undo/redo history of a diagram model as XML snapshots and drives the enabled
 * state and tooltips of two buttons. record serializes the model with StateChartXmlWriter and
 * appends it, cutting off any redo branch; position marks the snapshot matching the current state.
 * undo and redo move position and rebuild a fresh DiagramModel from the stored XML through a read,
 * transform and check pipeline. Callers must swap in the returned model. reset clears the history
 * and starts over from a given model.
 */
package statediagram.dialogs;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.swing.JButton;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

import codegen.CodegenConfig;
import statediagram.io.xml.StateChartXmlWriter;
import statediagram.model.DiagramModel;
import statediagram.model.ModelChecker;
import statediagram.model.ModelTransformer;
import statediagram.model.SubState;
import statediagram.parser.IdentifierSanitizer;
import statediagram.parser.StateDiagramXmlReader;

public class UndoRedoEngine {
    /**
     * One history entry: the serialized model plus the label shown in the undo and redo tooltips.
     */
    public class Snapshot {
        public String xml;
        public String description;

        Snapshot(final String xml, final String desc) {
            this.xml = xml;
            this.description = desc;
        }
    }

    /**
     * Index into snapshots of the current state; after successful construction it stays between 0
     * and size minus 1.
     */
    ArrayList<Snapshot> snapshots;
    int position;
    DiagramModel model;
    JButton undoButton;
    JButton redoButton;

    public UndoRedoEngine(final DiagramModel currentModel, final JButton undoBtn, final JButton redoBtn) {
        this.snapshots = new ArrayList<Snapshot>();
        this.undoButton = undoBtn;
        this.redoButton = redoBtn;
        this.model = currentModel;
        // Both buttons start disabled because the history holds only the initial snapshot. If
        // serialization fails, snapshots stays empty.
        this.undoButton.setEnabled(false);
        this.redoButton.setEnabled(false);
        try {
            final String data = this.serialize(this.model);
            this.snapshots.add(new Snapshot(data, "Initial Model"));
            this.position = 0;
        }
        catch (Exception ex) {
            System.err.println("Internal error in UndoRedoEngine CTOR. Issue a bug report");
        }
    }

    /**
     * Rebuilds the history with currentModel as snapshot 0; button states are not refreshed here.
     */
    void reset(final DiagramModel currentModel) {
        try {
            this.snapshots.clear();
            final String data = this.serialize(currentModel);
            this.snapshots.add(new Snapshot(data, "Initial Model"));
            this.position = 0;
        }
        catch (Exception ex) {
            System.err.println("Internal error in UndoRedoEngine reset. Issue a bug report");
        }
    }

    /**
     * Drops any snapshots after position, appends the new one and jumps position to the end. A
     * model that fails to serialize is simply not recorded.
     */
    public void record(final DiagramModel currentModel, final String description) {
        try {
            final String data = this.serialize(currentModel);
            // For example, with snapshots [A, B, C] and position 0 after two undos, recording D
            // removes C and B, leaving [A, D] with position 1.
            while (this.snapshots.size() > this.position + 1) {
                this.snapshots.remove(this.snapshots.size() - 1);
            }
            this.snapshots.add(new Snapshot(data, description));
            this.position = this.snapshots.size() - 1;
            this.updateButtons();
        }
        catch (Exception ex) {
            System.err.println("Model not error free. Redo step not logged in");
        }
    }

    public DiagramModel undo() {
        // Each call builds a new model. Any failure is logged and null is returned.
        try {
            // At the oldest snapshot, undo stays put and just rebuilds snapshot 0.
            if (this.position == 0) {
                this.updateButtons();
                return this.deserialize(this.snapshots.get(0).xml);
            }
            --this.position;
            this.updateButtons();
            return this.deserialize(this.snapshots.get(this.position).xml);
        }
        catch (Exception ex) {
            System.err.println("Internal error in UndoRedoEngine (undo). Issue a bug report");
            return null;
        }
    }

    public String getUndoDescription() {
        // The current snapshot's description names the change an undo would revert; the initial
        // model has nothing to undo, so this gives an empty string.
        if (this.position == 0) {
            return "";
        }
        return this.snapshots.get(this.position).description;
    }

    public DiagramModel redo() throws Exception {
        // Unlike undo, redo passes parse and transform failures to the caller. At the newest
        // snapshot it stays put and rebuilds that snapshot.
        if (this.position == this.snapshots.size() - 1) {
            this.updateButtons();
            return this.deserialize(this.snapshots.get(this.position).xml);
        }
        ++this.position;
        this.updateButtons();
        return this.deserialize(this.snapshots.get(this.position).xml);
    }

    private String getRedoDescription() {
        // Names the snapshot a redo would move to, falling back to the current one at the end of
        // the list.
        if (this.position == this.snapshots.size() - 1) {
            return this.snapshots.get(this.position).description;
        }
        return this.snapshots.get(this.position + 1).description;
    }

    private void updateButtons() {
        // With 3 snapshots and position 1, both buttons are enabled; the undo tooltip shows
        // snapshot 1's description and the redo tooltip snapshot 2's. At position 0 with a single
        // snapshot, both are disabled and their tooltips cleared.
        if (this.position == 0) {
            this.undoButton.setEnabled(false);
            if (this.snapshots.size() > 1) {
                this.redoButton.setEnabled(true);
            }
            else {
                this.redoButton.setEnabled(false);
            }
        }
        else if (this.position == this.snapshots.size() - 1) {
            this.undoButton.setEnabled(true);
            this.redoButton.setEnabled(false);
        }
        else {
            this.undoButton.setEnabled(true);
            this.redoButton.setEnabled(true);
        }
        if (this.undoButton.isEnabled()) {
            this.undoButton.setToolTipText(this.getUndoDescription());
        }
        else {
            this.undoButton.setToolTipText(null);
        }
        if (this.redoButton.isEnabled()) {
            this.redoButton.setToolTipText(this.getRedoDescription());
        }
        else {
            this.redoButton.setToolTipText(null);
        }
    }

    private String serialize(final DiagramModel currentModel) throws Exception {
        final StateChartXmlWriter w = null;
        final StateChartXmlWriter wr = new StateChartXmlWriter();
        // Note, description and footer are read from the model and passed to the writer as
        // separate arguments.
        final Document dumpDoc = wr.buildDocument(currentModel, currentModel.getNote(), currentModel.getDescription(), currentModel.getFooter());
        final String data = wr.toXmlString(dumpDoc);
        // An empty result is only logged; it is still returned and stored as a snapshot.
        if (data.isEmpty()) {
            System.err.println("Error in undo/redu module. Please issue a bug report with a minimal example.");
        }
        return data;
    }

    private DiagramModel deserialize(final String data) throws Exception {
        final SAXBuilder sb = new SAXBuilder();
        // snapshots never need external entities
        sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document xmlDoc = null;
        xmlDoc = sb.build(new StringReader(data));
        final Element rootNode = xmlDoc.getRootElement();
        final IdentifierSanitizer m_reader = new StateDiagramXmlReader();
        m_reader.parseElement(rootNode);
        // Reader values map onto model fields as follows: getId to name, getName to description,
        // the info header to note and getAlias to footer. The model is set as its own parent.
        final DiagramModel td = new DiagramModel();
        td.setParent(td);
        td.setRoot(m_reader.getStateMachine());
        td.getTransitions().setTransitions(m_reader.getTransitions());
        td.setName(m_reader.getId());
        td.setDescription(m_reader.getName());
        td.setNote(m_reader.getInfo().header);
        td.setFooter(m_reader.getAlias());
        // Rebuilding a snapshot also writes the reader's stereotype value into the shared
        // CodegenConfig instance, so undo and redo change codegen settings too.
        final CodegenConfig cfg = CodegenConfig.getInstance();
        cfg.setAdditionalIncludesStates(m_reader.getStereotype());
        // Top-level transforms run first. Each substate then gets copyRegionContents,
        // normalizeElseTransitions and resolveJunctions, each followed by a transitions-only
        // check.
        final ModelTransformer trans = new ModelTransformer();
        trans.copyChildRegions(td, td);
        trans.copyRegionContents(td, td);
        trans.normalizeElseTransitions(td);
        trans.resolveJunctions(td);
        trans.propagateContext(m_reader.getTransitions(), td, td);
        int numErrors = 0;
        final ModelChecker checker = new ModelChecker(td);
        numErrors = checker.runChecks(ModelChecker.CheckKind.ONLY_TRANSITIONS);
        for (final SubState st : td.getStates()) {
            trans.copyRegionContents(st, st);
            trans.normalizeElseTransitions(st);
            trans.resolveJunctions(st);
            final ModelChecker stateChecker = new ModelChecker(st);
            numErrors = stateChecker.runChecks(ModelChecker.CheckKind.ONLY_TRANSITIONS);
            if (numErrors != 0) {
                System.err.println(numErrors);
            }
        }
        // Multi-target transitions are split only after all transitions-only checks have run, at
        // the top level first and then for each substate.
        trans.splitMultiTargetTransitions(td);
        for (final SubState st : td.getStates()) {
            trans.splitMultiTargetTransitions(st);
        }
        // The bitwise OR of the two counts is nonzero exactly when either check reported errors.
        // Counts are only printed; the model is returned regardless.
        numErrors = (checker.runChecks(ModelChecker.CheckKind.OTHER_THAN_TRANSITIONS) | checker.runChecks(ModelChecker.CheckKind.CONNECTIVITY));
        if (numErrors != 0) {
            System.err.println(numErrors);
        }
        for (final SubState st : td.getStates()) {
            final ModelChecker stateChecker = new ModelChecker(st);
            numErrors = stateChecker.runChecks(ModelChecker.CheckKind.OTHER_THAN_TRANSITIONS);
            if (numErrors != 0) {
                System.err.println(numErrors);
            }
        }
        return td;
    }

    /**
     * Lists each snapshot's index, description and full XML, after a header giving the snapshot
     * count and current position.
     */
    public String toDebugString() {
        final StringWriter dumpOut = new StringWriter();
        final int numElems = this.snapshots.size();
        dumpOut.append("Stack has " + numElems + " elements\n");
        dumpOut.append("Current position in stack is: " + this.position + "\n");
        for (int i = 0; i < numElems; ++i) {
            dumpOut.append("Element " + i + " changed: " + this.snapshots.get(i).description + "\n");
            dumpOut.append("--------------------------------\n");
            dumpOut.append(this.snapshots.get(i).xml);
            dumpOut.append("--------------------------------\n\n\n\n");
        }
        return dumpOut.toString();
    }
}
