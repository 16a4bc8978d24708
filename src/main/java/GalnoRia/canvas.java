/*
 * Draws the track images and makes mouse hit-testing update the hover display. The panel reads and
 * writes shared fields on genome: the track list, the drag_region overlay, inDrag,
 * mouseStoppedTrack and LEFT_MARGIN. paintComponent stacks each track image at x=1 below the
 * previous one, then draws drag_region on top. contains returns the normal hit test but, as a side
 * effect, sets or clears the highlight and the tooltip text for the point.
 */
package GalnoRia;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.ToolTipManager;

public class canvas extends JPanel {
    
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);          //paint background
        int y_pos = 0;
        // Each track's y offset is the sum of the heights of the tracks before it. For example,
        // with heights 100 and 80, the second image is drawn at y=100.
        for (track_image track: genome.track_image_lst) {
            g.drawImage(track.image, 1, y_pos, this);
            y_pos = y_pos+track.rect.height;
        }
        g.drawImage(genome.drag_region, 1, 1, this);
    }
    
    @Override
    public boolean contains(int x, int y) {
        // While genome.inDrag is set, no highlight or tooltip changes are made.
        if (genome.inDrag) return super.contains(x, y); 
        int y_pos = 0;
        int track_no = 0;
        for (track_image track : genome.track_image_lst) {
            // Top-left corner, above y=30 and left of the margin: the track highlight is cleared.
            // A point at exactly y=30 matches neither this branch nor the next, so nothing
            // changes.
            if ( (y<30)  &&  (x<genome.LEFT_MARGIN) ) {
                genome.drag_region = null;
                repaint();
            }
            else if (y>30) {
                if ( ( x<genome.LEFT_MARGIN) && (x>10) ) {
                    // left margin: highlight the track under the mouse
                    ToolTipManager.sharedInstance().setEnabled(false);
                    // A track's rect is relative to its own image, so y_pos shifts it into panel
                    // coordinates. With heights 100 and 80 and rect.y=0, y=150 falls in the second
                    // track's range of 100 to 180.
                    Rectangle canvas_rect = new Rectangle(track.rect.x, track.rect.y+y_pos, track.rect.width, track.rect.height);
                    if (canvas_rect.contains(x, y)) {
                        genome.mouseStoppedTrack = track_no;
                        genome.drag_region = new myBufferedImage(genome.canvas_width, genome.canvas_height, BufferedImage.TYPE_INT_ARGB, canvas_rect);
                        repaint();
                    }
                }
                else {
                    // The loop does not stop at the first match, so when regions overlap, the last
                    // matching region sets the tooltip text.
                    for (RectText rectText : track.MouseOver) {
                        Rectangle canvas_rect = new Rectangle(rectText.rect.x, rectText.rect.y+y_pos, rectText.rect.width, rectText.rect.height);
                        if ( canvas_rect.contains(new Point(x, y)) ) {
                            ToolTipManager.sharedInstance().setEnabled(true);
                            // Tooltips are dismissed after 3000 milliseconds.
                            ToolTipManager.sharedInstance().setDismissDelay(3000);
                            setToolTipText(rectText.str);
                        }
                    }
                    // Leaving the margin removes any track highlight; repaint is only called when
                    // there was one.
                    if (genome.drag_region != null) {
                        genome.drag_region = null;
                        repaint();
                    }
                } //恢复显示track
            }
            y_pos += track.rect.height;
            track_no++;
        }
        return super.contains(x, y);
    }
}
