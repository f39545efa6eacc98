package activitydiagram.reader;

import activity.model.ActivityModel;

import codegen.CodegenException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

import text.BodyTextDecoder;

/**
 * Base class of the model file readers.
 *
 */

public abstract class ModelReader {
    /** The collection of activity (graphs) loaded from the source file. */
    private List<ActivityModel> graphs = new ArrayList<ActivityModel>();

	/** Holds the data of one comment read from the model file. */
	protected class CommentRecord {
		// Body text of the comment
		String body;  
		
		//The elements id of the comment
		String id;

		/// The target id, the node the comment belongs to
		String targetId; 

		/**
		 * Every field of right must be non-null, because new String(null) throws.
		 */
		@SuppressWarnings("unused")
		CommentRecord(CommentRecord right) { 
			body = new String(right.body);
			id = new String(right.id);
			targetId = new String(right.targetId);
		}

		CommentRecord() {
		}
	}

	/**
	 * Read a given model file and feeds it into a graphs object.
	 */
	public abstract void parseFile(String fileLocation) throws CodegenException;

	/**
     * Parses the given XML file and returns its root element.
	 * @param fileName The file to open
	 * @throws IOException 
	 * @throws JDOMException 
	 */
	protected Element parseXml(String fileName) throws JDOMException, IOException {
        SAXBuilder builder = new SAXBuilder();
        Document doc = builder.build(fileName);
        // Return the document root
        return doc.getRootElement();
	}

	/**
	 * @return List of graphs parsed from the document.
	 */
	public List<ActivityModel> getGraphs() { return graphs; }

	/**
	 * @param aGraph A new graph to be applied.
	 */
	public void addGraph(ActivityModel aGraph) {
		graphs.add(aGraph);		
	}

	/** Reads the complete list of comments, finds the one that defines
	 * the header text for the generated code.
	 * @param graph The model to apply.
	 */
	protected void applyActivityHeader(ActivityModel graph) {
		String firstline;	
		// Comments accumulate over the whole file. Every one whose first line starts with
		// "activity_header:" sets the name, so the last one wins.
		for (CommentRecord comment : comments) {
			if( comment.body == null) {
				System.err.println("M2007 Info: Comment without (body) content found in the model file.");
				continue;
			}
			firstline = BodyTextDecoder.firstLine(comment.body);
			// The remaining body starts right after the first line's characters.
			String body = comment.body.substring(firstline.length()); // this is the remaining body text without first line

			if (firstline.startsWith("activity_header:")) {
				// &amp; is decoded last so that "&amp;lt;" yields "&lt;" and not "<".
				body = body.replaceAll("&gt;", ">");
				body = body.replaceAll("&lt;", "<");
				body = body.replaceAll("&amp;", "&");
				body = BodyTextDecoder.normalizeNewlines(body);
				graph.setName(body);
			}
		}
	}

	/** Lists of all comment elements. 
	 * They are stored in one accumulated list for the complete file. */
	protected List<CommentRecord> comments = new ArrayList<CommentRecord> ();

	/** Counters available to the readers while reading a file. */
	protected int nodeIndex = 0;

	protected int edgeIndex = 0;	
	
	protected int guardIndex = 0;
	
	protected int commentIndex = 0;
	
	protected int groupIndex = 0;
}
