package statediagram.simulator.json;

import java.util.List;
import java.util.Scanner;

/* -bbname
                                        -type
                                        -ops
                                        -c1
                                        -pad
                                        -from
                                        -width
                                        -height
                                        -bgc
   common to a number of objects        -name
                                        -pos
                                        -fillcolor (fc)
                                        -pencolor (pc)
                                   draws -op: a set of drawing operations (see below)
  operations are a set of strings describing a drawing operation plus coordindates for drawing. Every command is a different string
   various types of objects are drawn by different opstrings
   F fill the current polygon
   -1  E  ellipse
         e rectangle
  -expected information
   - box around graphviz image
   -box around image only (after "scaling" might also be minus "extra pixels")
   *** box around the next thing determine by the type string - basically a polygon
   ** ellipse around the next thing determine by the type string - basically a polygon
   -fill polygon with a color - color is in a previously defined pen
   -line from one point to another
   -define a pen color - used later to fill or draw
   -text on a boundary plus specification of how many cordinates are needed for a text blob

FB (filled bezier curve) nodes
FC (filled convex polygon) nodes
FE (filled ellipse) nodes
FP (filled polygon) nodes

B (bezier curve) edges

B (bezier curve) edges
E (ellipse) nodes

L (polyline) edges
P (polygon) nodes
S (style) node, cluster, edge
T insert text (canvas)

 */
public class GraphvizJsonParser {
    // just used for subraphs
    public String name;
    /**
     * Four comma-separated numbers in points, in the order llx,lly,urx,ury, read by
     * parseBoundingBox.
     */
    public String bb; // bounding box for entire scene, or overall bounding box for subgraphs
    public String dpi;
    public float dpiVal;
    public List<StateObject> objects;
    public Rect imageRect;
    /**
     * Pixels per point, set in postProcessGraphviz as dpiVal / 72; it is zero until then, so every
     * parse before that call gives zero coordinates.
     */
    float scale;
    int padding = 4; //TODO why 4 and not 9?
    int pointsPerInch = 72;


    /**
     * Each value is shifted by padding and then scaled, e.g. 100 points at 96 dpi gives
     * (100+4)*96/72 = 138.67 pixels. A zero value is left at zero with no padding. Fewer than four
     * values makes Scanner.next throw.
     */
    private Rect parseBoundingBox(String bb, boolean image) {
        // convert from points, adding padding and scaling to the dpi
        Rect rect = new Rect();
        Scanner scBB = new Scanner(bb);
        scBB.useDelimiter(",");
        float value1 = Float.parseFloat(scBB.next());
        if (value1 != 0) {
            rect.llx = (value1 + padding) * scale;
        }

        float value2 = Float.parseFloat(scBB.next());
        if (value2 != 0) {
            rect.lly = (value2 + padding) * scale;
        }

        float value3 = Float.parseFloat(scBB.next());
        if (value3 != 0) {
            rect.urx = (value3 + padding) * scale;
        }

        float value4 = Float.parseFloat(scBB.next());
        if (value4 != 0) {
            rect.ury = (value4 + padding) * scale;
        }
        scBB.close();

        // Only the image rect sets x2,y2 here; its y2 is the height that object rects are flipped
        // against.
        if (image) {
            rect.x2 = rect.urx;
            rect.y2 = rect.ury;
        }

        return rect;
    }


    /**
     * Position is a centre point in points, while width and height are in inches, so those get
     * multiplied by 72 before scaling and get no padding.
     */
    private Rect parsePosition(String pos, String height, String width) {
        Rect rect = new Rect();
        Scanner scPos = new Scanner(pos);
        scPos.useDelimiter(",");
        float value1 = Float.parseFloat(scPos.next());
        rect.centerX = (value1 + padding) * scale;
        float value2 = Float.parseFloat(scPos.next());
        rect.centerY = (value2 + padding) * scale;
        rect.width = Float.parseFloat(width) * pointsPerInch  * scale;
        rect.height = Float.parseFloat(height) * pointsPerInch  * scale;
        scPos.close();
        return rect;
    }

    /**
     * The order of steps matters: scale must be set before any parse, and imageRect must exist
     * before object rects are computed.
     */
    public void postProcessGraphviz(List<StateWithCoordinates>  stateWithCoordinatesList) {
        // convert lower left upper right (llx lly urx ury)
        // to y1 <= y2 x1 <= x2
        if (dpi != null) {
            dpiVal = Float.parseFloat(dpi);
        } else {
            // When no dpi is given, 96 is used.
            dpiVal = 96;
        }
        scale = dpiVal / 72;

        imageRect = parseBoundingBox(bb, true);
        computeObjectRects();
        // Clusters go to the end and other objects to the front, so every non-cluster entry comes
        // before every cluster, with the non-clusters in reverse order. A null objects list throws
        // here.
        for (StateObject stateObject : objects) {
            if (stateObject.name.startsWith("cluster")) {

                stateWithCoordinatesList.add(new StateWithCoordinates(stateObject.name, stateObject.rect));
            } else {
               stateWithCoordinatesList.add(0, new StateWithCoordinates(stateObject.name, stateObject.rect));
            }
        }
    }

    /**
     * Objects with a bounding box are flipped only when they are clusters. Positioned objects are
     * flipped from their centre. All other objects get an all-zero rect.
     */
    private void computeObjectRects() {
        if (objects == null) {
            return;
        }
        for (StateObject  stateObject : objects) {
            if (stateObject.bb != null) {
                stateObject.rect = parseBoundingBox(stateObject.bb, false);
                if (stateObject.name.startsWith("cluster")) {
                    stateObject.rect.convertLLUR2XY(imageRect.y2);
                } else {
                    System.err.println("Error - object with bounding box but no cluster\n");
                }

            } else if (stateObject.pos != null) {

                stateObject.rect = parsePosition(stateObject.pos, stateObject.height, stateObject.width);
                stateObject.rect.convertMidWH(imageRect.y2);

            } else {
                stateObject.rect = new Rect();
                stateObject.rect.setCoordinates(0,0,0,0);
                //TODO there are probably drawing operations that need to be executed
            }
        }
    }

    @Override
    public String toString() {
        String ans = "";
        for (StateObject stateObject : objects) {
            ans += stateObject.name + " " + stateObject.toString() + "\n";
        }
        // A null objects list throws here.
        ans = name + "\n" + dpi + "\n" + imageRect + "\n" + ans;
        return ans;
    }

}
