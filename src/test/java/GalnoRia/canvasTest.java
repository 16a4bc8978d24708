/*
 * Drives genome's track canvas with synthetic mouse events over the locus chr1:1000-6000, and
 * checks tooltips, the left-margin highlight and dragging a track to a new place. genomeTest fills
 * the tables and supplies the track places and the MouseOver lookup. Each test starts from a fresh
 * load and redraw of genome's static state.
 */
package GalnoRia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The mouse on the canvas that genome makes: Swing asks canvas.contains as the mouse moves, then
 * hands the event to genome's listener; mouse() does the same.
 */
class canvasTest {

    @BeforeAll
    static void fill_tables() throws Exception {
        genomeTest.fill_tables();
    }

    @BeforeEach
    void open() throws Exception {
        genomeTest.open("chr1:1000-6000");
    }

    /**
     * Calls contains first, as Swing would on a move, so the canvas's hover state matches the
     * point before the listener sees the event.
     */
    static void mouse(int id, int x, int y) {
        genome.track_canvas.contains(x, y);
        genome.track_canvas.dispatchEvent(new MouseEvent(genome.track_canvas, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * Tracks stack in list order without gaps, as track_at reads them, so top_of(1) is the
     * header's 30.
     */
    static int top_of(int track) {
        int y_pos = 0;
        for (int i = 0; i < track; i++)
            y_pos += genome.track_image_lst.get(i).rect.height;
        return y_pos;
    }

    /** The canvas point in the middle of what a track put in its MouseOver list under text. */
    static String tooltip_over(int track, String text) {
        // MouseOver rects are in the track's own coordinates, hence the shift by top_of. Clearing
        // the tip first keeps a tip from an earlier call from passing.
        Rectangle r = genomeTest.mouse_over(track, text).get(0).rect;
        genome.track_canvas.setToolTipText(null);
        genome.track_canvas.contains(r.x + r.width / 2, top_of(track) + r.y + r.height / 2);
        return genome.track_canvas.getToolTipText();
    }

    /**
     * A copy, since move_track reorders track_source in place.
     */
    static List<Object> order() {
        return new ArrayList<>(genome.track_source);
    }

    @Test
    void tooltips_show_what_each_track_put_under_the_mouse() {
        assertEquals("GENEB", tooltip_over(genomeTest.REFGENE, "GENEB"));
        assertEquals("b9", tooltip_over(genomeTest.BED9, "b9"));
        assertEquals("8.0", tooltip_over(genomeTest.WIG, "8.0"));
        assertEquals("m1(2,5,9)", tooltip_over(genomeTest.MULTI, "m1(2,5,9)"));
    }

    @Test
    void the_left_margin_highlights_the_track_under_the_mouse() {
        int y = top_of(genomeTest.SNO) + 10;
        mouse(MouseEvent.MOUSE_MOVED, 50, y);
        assertEquals(genomeTest.SNO, genome.mouseStoppedTrack);
        assertNotNull(genome.drag_region);
        mouse(MouseEvent.MOUSE_MOVED, genome.LEFT_MARGIN + 50, y);
        assertNull(genome.drag_region);
        mouse(MouseEvent.MOUSE_MOVED, 50, y);
        // (5, 5) lies in the header, which gets no highlight.
        mouse(MouseEvent.MOUSE_MOVED, 5, 5);
        assertNull(genome.drag_region);
    }

    @Test
    void dragging_a_track_moves_it_and_the_next_locus_keeps_the_order() throws Exception {
        List<Object> before = order();
        mouse(MouseEvent.MOUSE_MOVED, 50, top_of(genomeTest.BED6) + 10);
        mouse(MouseEvent.MOUSE_PRESSED, 50, top_of(genomeTest.BED6) + 10);
        mouse(MouseEvent.MOUSE_DRAGGED, 50, top_of(genomeTest.REFGENE) + 10);
        assertTrue(genome.inDrag);
        mouse(MouseEvent.MOUSE_RELEASED, 50, top_of(genomeTest.REFGENE) + 10);
        assertFalse(genome.inDrag);

        List<Object> expected = new ArrayList<>(before);
        // Mirrors move_track: BED6 leaves place 4 and goes in at place 1, above REFGENE.
        expected.add(genomeTest.REFGENE, expected.remove(genomeTest.BED6));
        assertEquals(expected, order());
        // The redraw rebuilds from track_order, which move_track also changed, so place 1 still
        // holds the b6 track.
        genome.go_to("chr1:1100-5000");
        assertEquals(expected, order());
        assertEquals(1, genomeTest.mouse_over(genomeTest.REFGENE, "b6").size());
    }

    @Test
    void a_release_over_no_other_track_changes_no_order() {
        List<Object> before = order();
        // Releases over the header (y 15 of its 30), below every track, and on the dragged track
        // itself. Only a place above 0 that differs from the pressed one moves a track.
        int[][] drops = {{50, 15}, {50, genome.canvas_height + 20}, {50, top_of(genomeTest.WIG) + 5}};
        for (int[] drop : drops) {
            mouse(MouseEvent.MOUSE_MOVED, 50, top_of(genomeTest.WIG) + 10);
            mouse(MouseEvent.MOUSE_PRESSED, 50, top_of(genomeTest.WIG) + 10);
            mouse(MouseEvent.MOUSE_DRAGGED, drop[0], drop[1]);
            mouse(MouseEvent.MOUSE_RELEASED, drop[0], drop[1]);
            assertFalse(genome.inDrag);
            assertEquals(before, order());
        }
        // pressing outside the margin drags nothing
        mouse(MouseEvent.MOUSE_PRESSED, genome.LEFT_MARGIN + 50, top_of(genomeTest.WIG) + 10);
        // With x past LEFT_MARGIN the press records no track, so the drag sets no inDrag.
        mouse(MouseEvent.MOUSE_DRAGGED, genome.LEFT_MARGIN + 50, top_of(genomeTest.REFGENE) + 10);
        assertFalse(genome.inDrag);
    }
}
