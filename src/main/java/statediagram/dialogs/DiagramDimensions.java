/*
 * Plain holder for a diagram's size and its left, top, right and bottom values, set together by
 * setGeometry; the Dimension is stored by reference.
 */
package statediagram.dialogs;

import java.awt.Dimension;

public class DiagramDimensions {
    public Dimension size;
    public int left;
    public int top;
    public int right;
    public int bottom;
    
    public DiagramDimensions() {
        
    }
    
    public void setGeometry(Dimension dimension,int left,int top,int right,int bottom) {
        this.size = dimension;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
