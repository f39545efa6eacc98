package statediagram.simulator.json;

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
public class Draw {
}
