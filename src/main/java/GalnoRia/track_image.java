/*
 * Holds one rendered track: its image, its rectangle and the mouse-over regions. canvas uses the
 * rectangle height to stack tracks and uses the regions to pick tooltip text.
 */
package GalnoRia;

import java.awt.Rectangle;
import java.util.ArrayList;

class track_image {
    myBufferedImage image;
    Rectangle rect;
    ArrayList<RectText> MouseOver;
    
    public track_image(myBufferedImage image, Rectangle rect, ArrayList <RectText> MouseOver) {
        this.image = image;
        this.rect = rect;
        this.MouseOver = MouseOver;
    }

    /**
     * This is a shallow copy: both objects share the same image, rectangle and list, so a change
     * made through one shows in the other.
     */
    public track_image (track_image ti) {
        this.image = ti.image;
        this.rect = ti.rect;
        this.MouseOver = ti.MouseOver;
    }
}
