/*
 * Holds a rectangle in two raw forms, lower-left/upper-right corners and center plus size, and
 * converts either into x1,y1,x2,y2 with y flipped so it counts down from the top of an image of
 * given height.
 */
package statediagram.simulator.json;

public class Rect {
    public float x1;
    public float y1;
    public float x2;
    public float y2 = 0;
    float llx, lly, urx, ury;
    float centerX, centerY, width, height;

    void setCoordinates (float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.x2 = x2;
        this.y1 = y1;
        this.y2 = y2;
    }

    void setLowerLeftUpperRight (float llx, float lly, float urx, float ury) {
        this.llx = llx;
        this.lly = lly;
        this.urx = urx;
        this.ury = ury;
    }

    /**
     * Flips y by subtracting from imageHeight: with imageHeight 100, lly 10 and ury 30, this gives
     * y1 70 and y2 90.
     */
    public void convertLLUR2XY (float imageHeight) {
        x1 = llx;
        x2 = urx;
        y1 = imageHeight - ury;
        y2 = imageHeight - lly;
    }

    /**
     * Each edge is clamped at zero, so with centerX 10 and width 30, x1 becomes 0 instead of -5.
     */
    public void convertMidWH (float imageHeight) {
        x1 = centerX -width/2;
        if (x1 < 0) {
            x1 = 0;
        }
        y1 = imageHeight - centerY - height/2;
        if (y1 < 0) {
            y1 = 0;
        }
        x2 = centerX + width/2;
        if (x2 < 0) {
            x2 = 0;
        }
        y2 = imageHeight - centerY + height/2;
        if (y2 < 0) {
            y2 = 0;
        }
    }

    Rect() {
        this.x1 = 0;
        this.x2 = 0;
        this.y1 = 0;
        this.y2 = 0;
        this.urx = 0;
        this.ury = 0;
        this.lly = 0;
        this.llx = 0;
        this.height = 0;
        this.width = 0;
        this.centerY = 0;
        this.centerX = 0;

    }

    @Override
    public String toString() {
        return "x1=" + x1 + " y1=" + y1 + " x2=" + x2 + " y2=" + y2 + "       llx=" + llx + " lly=" + lly + " urx" + urx + " ury=" + ury + "\n";
    }
}
