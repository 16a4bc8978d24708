/*
 * Fills a MariaDB test database with a few rows per track table, then loads settings and goes to a
 * locus the way main does. It checks the header and each kind of track by reading pixels and the
 * MouseOver rects that each track_image keeps. Tests share genome's static state and reset it
 * through open or load. canvasTest reuses fill_tables, open and mouse_over.
 */
package GalnoRia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each kind of track drawn through genome, as main does it: settings, then a locus. The tables are
 * filled here, in the database galnoria_test that setup.sh makes from schema.sql.
 */
class genomeTest {

    /**
     * Seven custom tracks in load's "DB type scaleType isVisable" form. The second wiggle joins
     * two tables with a comma, which load keeps as one field, and the last is hidden.
     */
    static final String ALL_CUSTOM = "t6_hg18_bed bed linear true; t9_hg18_bed bed linear true; t12_hg18_bed bed linear true;"
            + " w1_hg18_wig wiggle linear true; w1_hg18_wig,w2_hg18_wig wiggle logscale true;"
            + " m_hg18_wig combinedwiggle linear true; t_hidden_bed bed linear false";
    // Places in track_image_lst with ALL_CUSTOM; 0 is the header.
    static final int REFGENE = 1, ACEVIEW = 2, SNO = 3, BED6 = 4, BED9 = 5, BED12 = 6, WIG = 7, WIG2 = 8, MULTI = 9;

    /**
     * Column lists for CREATE TABLE, each BED width extending the last. Inserts bind by position,
     * so fill rows must follow this order.
     */
    static final String BED6_COLUMNS = "chrom varchar(255), chromStart int, chromEnd int, name varchar(255), score int, strand char(1)";
    static final String BED9_COLUMNS = BED6_COLUMNS + ", thickStart int, thickEnd int, itemRgb varchar(20)";
    static final String WIG_COLUMNS = "name varchar(255), chrom varchar(255), strand char(1), chromStart int, chromEnd int, value double, color varchar(20)";

    @BeforeAll
    static void fill_tables() throws Exception {
        try (Connection c = DriverManager.getConnection(url(), "galnoria", "galnoria")) {
            // A null create keeps the table and only empties it. GENEA and GENEB overlap from 2000
            // to 4000, which the stacking test needs.
            fill(c, "refgene_hg18_housekeeping", null,
                    new Object[] {"NM_1", "GENEA", "chr1", "+", 1500, 4000, 1800, 3500, 3, "1500,2200,3300,", "1900,2600,4000,"},
                    new Object[] {"NM_2", "GENEB", "chr1", "-", 2000, 5000, 2300, 4700, 2, "2000,4500,", "2500,5000,"});
            fill(c, "aceview_hg18_housekeeping", "LIKE refgene_hg18_housekeeping",
                    new Object[] {"ace.a", "ACEA", "chr1", "-", 3000, 5500, 3200, 5000, 1, "3000,", "5500,"});
            fill(c, "sno_mirna_hg18_housekeeping", null, new Object[] {"mir-1", "chr1", "+", 3000, 3400, 3000, 3400});
            fill(c, "t6_hg18_bed", "(" + BED6_COLUMNS + ")", new Object[] {"chr1", 1200, 1900, "b6", 400, "+"});
            fill(c, "t9_hg18_bed", "(" + BED9_COLUMNS + ")",
                    new Object[] {"chr1", 2000, 3000, "b9", 0, "+", 2000, 3000, "0,160,0"},
                    new Object[] {"chr1", 4000, 5000, "b9-zero", 0, "-", 4000, 5000, "0"});
            // Block sizes and starts are comma lists relative to chromStart.
            fill(c, "t12_hg18_bed", "(" + BED9_COLUMNS + ", blockCount int, blockSizes text, blockStarts text)",
                    new Object[] {"chr1", 1000, 4000, "b12", 0, "+", 1500, 3500, "128,0,128", 3, "800,500,700,", "0,1200,2300,"});
            // A plus-strand bar of 16 and a minus-strand bar of 8.
            fill(c, "w1_hg18_wig", "(" + WIG_COLUMNS + ")",
                    new Object[] {"r", "chr1", "+", 2000, 2500, 16, "0,0,255"},
                    new Object[] {"r", "chr1", "-", 3000, 3500, 8, "0,0,255"});
            fill(c, "w2_hg18_wig", "(" + WIG_COLUMNS + ")", new Object[] {"s", "chr1", "+", 2000, 2500, 15, "255,0,0"});
            fill(c, "m_hg18_wig", "(name varchar(255), chrom varchar(255), strand char(1), chromStart int, chromEnd int, multi_expr text)",
                    new Object[] {"m1", "chr1", "+", 1000, 2500, "2,5,9"});
        }
    }

    /** Empties the table, or makes it anew from create, then inserts the rows. */
    static void fill(Connection c, String table, String create, Object[]... rows) throws SQLException {
        try (Statement s = c.createStatement()) {
            if (create == null)
                s.execute("DELETE FROM " + table);
            else {
                // Dropping first lets the table be made anew on every run.
                s.execute("DROP TABLE IF EXISTS " + table);
                s.execute("CREATE TABLE " + table + " " + create);
            }
        }
        // One placeholder per value of the first row, e.g. "?,?,?,?,?,?" for a BED6 row. Every row
        // must have that length, and at least one row is needed.
        String marks = "?" + ",?".repeat(rows[0].length - 1);
        try (PreparedStatement insert = c.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++)
                    insert.setObject(i + 1, row[i]);
                insert.executeUpdate();
            }
        }
    }

    /** The shipped settings, pointed at the test database and the tables filled here. */
    static Properties settings(String custom_tracks) throws IOException {
        Properties settings = new Properties();
        // Read from the working directory, so user, password and hasStrip come from the shipped
        // file.
        try (Reader reader = new FileReader("galnoria.properties")) {
            settings.load(reader);
        }
        settings.setProperty("url", url());
        settings.setProperty("annotation_tracks", "refgene_hg18_housekeeping,aceview_hg18_housekeeping,sno_mirna_hg18_housekeeping");
        settings.setProperty("custom_tracks", custom_tracks);
        return settings;
    }

    static String url() {
        return "jdbc:mariadb://localhost:3306/galnoria_test";
    }

    static void open(String locus) throws Exception {
        genome.load(settings(ALL_CUSTOM));
        genome.go_to(locus);
    }

    /**
     * The true flag keeps alpha, so a transparent pixel never equals an opaque colour.
     */
    static Color pixel(int track, int x, int y) {
        return new Color(genome.track_image_lst.get(track).image.getRGB(x, y), true);
    }

    /**
     * Same scale as go_to. With locus 1000-6000, width 1000 and margin 100, ratio is 900/5000 =
     * 0.18, so 2000 maps to 180 + 100 = 280.
     */
    static int x_of(long pos) {
        return (int) ((pos - genome.loci_start) * genome.ratio) + genome.LEFT_MARGIN;
    }

    /**
     * x1 and y1 are exclusive. The scan stops at the first pixel that is exactly opaque black.
     */
    static boolean has_black(int track, int x0, int x1, int y0, int y1) {
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                if (pixel(track, x, y).equals(Color.black))
                    return true;
        return false;
    }

    /**
     * Split items such as thick and thin parts give several entries, in list order.
     */
    static List<RectText> mouse_over(int track, String text) {
        List<RectText> found = new ArrayList<>();
        for (RectText rt : genome.track_image_lst.get(track).MouseOver)
            if (rt.str.equals(text))
                found.add(rt);
        return found;
    }

    @Test
    void start_draws_the_header_without_positions() throws Exception {
        // An empty locus clears chr, so no labels reach the top 12 rows. The header and nine
        // visible tracks make ten.
        open("");
        assertEquals(10, genome.track_image_lst.size());
        assertEquals(30, genome.track_image_lst.get(0).rect.height);
        assertFalse(has_black(0, 0, genome.canvas_width, 0, 12));
    }

    @Test
    void a_locus_labels_the_header_and_redraws_every_track() throws Exception {
        open("chr1:1000-6000");
        assertTrue(has_black(0, 0, 20, 0, 12), "chromosome name");
        for (long pos = 2000; pos <= 5000; pos += 1000)
            assertTrue(has_black(0, x_of(pos), x_of(pos) + 4, 0, 12), "label " + pos);
        assertEquals(new Color(210, 210, 230), pixel(0, genome.LEFT_MARGIN, 20));
        int sum = 0;
        for (track_image ti : genome.track_image_lst)
            sum += ti.rect.height;
        // redraw sets canvas_height to the track heights plus 30, and the header's rect is 30
        // tall.
        assertEquals(sum, genome.canvas_height);
        int genea_x = mouse_over(REFGENE, "GENEA").get(0).rect.x;

        // Same span, shifted left by 500, so GENEA moves right.
        genome.go_to("chr1:500-5500");
        assertEquals(x_of(1500), mouse_over(REFGENE, "GENEA").get(0).rect.x);
        assertTrue(mouse_over(REFGENE, "GENEA").get(0).rect.x > genea_x);

        Properties no_strip = settings(ALL_CUSTOM);
        no_strip.setProperty("hasStrip", "false");
        genome.load(no_strip);
        genome.go_to("chr1:1000-6000");
        assertEquals(0, pixel(0, genome.LEFT_MARGIN, 20).getAlpha());
    }

    @Test
    void a_redraw_closes_every_statement_it_makes() throws Exception {
        open("");
        // Loading first means the proxy sees only the statements that go_to's redraw makes.
        Connection real = genome.conn;
        List<Statement> made = new ArrayList<>();
        // Forwards every call to the real connection and records each Statement returned, prepared
        // ones included.
        genome.conn = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    Object result = method.invoke(real, args);
                    if (result instanceof Statement statement)
                        made.add(statement);
                    return result;
                });
        genome.go_to("chr1:1000-6000");
        assertEquals(10, genome.track_image_lst.size());
        for (Statement statement : made)
            assertTrue(statement.isClosed(), statement.toString());
    }

    @Test
    void transcripts_stack_with_thick_and_thin_parts() throws Exception {
        open("chr1:1000-6000");
        List<RectText> genea = mouse_over(REFGENE, "GENEA");
        List<RectText> geneb = mouse_over(REFGENE, "GENEB");
        // GENEA spans 1500..4000 with an inner range of 1800..3500, giving rects of both heights.
        assertTrue(genea.stream().anyMatch(rt -> rt.rect.height == 14));
        assertTrue(genea.stream().anyMatch(rt -> rt.rect.height == 8));
        assertTrue(geneb.get(0).rect.y > genea.get(0).rect.y, "overlapping transcripts stack");
        // the intron line between the first two exons of GENEA
        int y = genea.get(0).rect.y + genea.get(0).rect.height / 2;
        // The first exon ends at 1900 and the second starts at 2200, so 1950..2150 lies on the
        // line between them.
        assertTrue(has_black(REFGENE, x_of(1950), x_of(2150), y, y + 1));
        // Aceview items are listed under the row's first column, refgene's under the second.
        assertFalse(mouse_over(ACEVIEW, "ace.a").isEmpty());
        assertTrue(mouse_over(ACEVIEW, "ACEA").isEmpty());
    }

    @Test
    void sno_mir_is_a_red_box_with_chevrons() throws Exception {
        open("chr1:1000-6000");
        Rectangle box = mouse_over(SNO, "mir-1").get(0).rect;
        assertEquals(Color.red, pixel(SNO, box.x + box.width / 2, box.y));
        // a chevron every 10 px from the box start, 3 px above the middle line
        assertEquals(Color.white, pixel(SNO, box.x + 10, box.y + 4));
    }

    @Test
    void bed6_9_and_12_are_read_by_column_count() throws Exception {
        open("chr1:1000-6000");
        Rectangle bed6 = mouse_over(BED6, "b6").get(0).rect;
        assertEquals(new Color(102, 102, 102), pixel(BED6, bed6.x + 1, bed6.y), "bed6 is grey by score");
        Rectangle bed9 = mouse_over(BED9, "b9").get(0).rect;
        assertEquals(new Color(0, 160, 0), pixel(BED9, bed9.x + 1, bed9.y), "bed9 takes itemRgb");
        Rectangle zero = mouse_over(BED9, "b9-zero").get(0).rect;
        assertEquals(Color.black, pixel(BED9, zero.x + 1, zero.y), "itemRgb 0 is black");
        // Block 0..800 splits at 500 into thin and thick, 1200..1700 is wholly thick, and
        // 2300..3000 splits at 2500 into thick and thin.
        List<Integer> heights = new ArrayList<>();
        for (RectText rt : mouse_over(BED12, "b12"))
            heights.add(rt.rect.height);
        // blocks 0+800, 1200+500 and 2300+700 split at the thick range 500..2500
        assertEquals(List.of(8, 14, 14, 14, 8), heights);
        // Index 2 is the middle block, wholly thick and filled with itemRgb.
        Rectangle block = mouse_over(BED12, "b12").get(2).rect;
        assertEquals(new Color(128, 0, 128), pixel(BED12, block.x + 1, block.y));
    }

    @Test
    void wiggle_bars_go_up_and_down_and_overlay() throws Exception {
        open("chr1:1000-6000");
        // title band 14, plus strand 28: the baseline is at 42
        Rectangle plus = mouse_over(WIG, "16.0").get(0).rect;
        Rectangle minus = mouse_over(WIG, "8.0").get(0).rect;
        assertEquals(42 - 28, plus.y);
        assertEquals(43 + 28, minus.y);
        // Plus bars rise above the baseline and minus bars hang below it, so rows 41 and 44 each
        // fall inside a bar.
        assertEquals(Color.blue, pixel(WIG, plus.x + 1, 41));
        assertEquals(Color.blue, pixel(WIG, minus.x + 1, 44));
        assertEquals(42 + 28, genome.track_image_lst.get(WIG).rect.height);

        // logscale: 15 of 16 is half the height; the second table is translucent over the first
        assertEquals(42 - 14, mouse_over(WIG2, "15.0").get(0).rect.y);
        Color blend = pixel(WIG2, plus.x + 1, 41);
        assertTrue(blend.getRed() > 100 && blend.getBlue() > 100, blend.toString());
        boolean blue_swatch = false, red_swatch = false;
        // Row 8 is in the 14 px title band, where each table shows a swatch of its colour.
        for (int x = genome.LEFT_MARGIN; x < genome.canvas_width; x++) {
            blue_swatch |= pixel(WIG2, x, 8).equals(Color.blue);
            red_swatch |= pixel(WIG2, x, 8).equals(Color.red);
        }
        assertTrue(blue_swatch && red_swatch);
    }

    @Test
    void combined_wiggle_splits_a_record_into_coloured_slices() throws Exception {
        open("chr1:1000-6000");
        // The whole record is one entry, its name followed by the value list.
        assertEquals(1, mouse_over(MULTI, "m1(2,5,9)").size());
        // 1000..2500 splits into three slices 500 wide. Each check takes the middle of one, just
        // above the baseline.
        assertEquals(Color.blue, pixel(MULTI, x_of(1250), 41));
        assertEquals(Color.red, pixel(MULTI, x_of(1750), 41));
        assertEquals(Color.green, pixel(MULTI, x_of(2250), 41));
    }

    @Test
    void hidden_and_missing_custom_tracks_take_no_room() throws Exception {
        AtomicReference<String> message = new AtomicReference<>();
        // Polls every 50 ms for a showing dialog, keeps its message and disposes it on the event
        // thread, so the error dialog returns and redraw goes on.
        Thread closer = new Thread(() -> {
            while (message.get() == null) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog dialog && dialog.isShowing()) {
                        message.set(((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage().toString());
                        SwingUtilities.invokeLater(dialog::dispose);
                    }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        closer.setDaemon(true);
        closer.start();
        genome.load(settings("t_missing_bed bed linear true; t6_hg18_bed bed linear true; t9_hg18_bed bed linear false"));
        genome.go_to("chr1:1000-6000");
        assertEquals("bed track: DB t_missing_bed access error", message.get());
        // The header, three annotation tracks and t6 remain. The missing table's empty rect and
        // the hidden t9 are skipped, so b6 lands at place 4.
        assertEquals(5, genome.track_image_lst.size());
        assertEquals(1, mouse_over(4, "b6").size());
    }

    @Test
    void coreName_drops_the_type_suffix_of_each_table() throws Exception {
        // coreName is private, so it is reached by reflection on a 1x1 image built with only a
        // rect.
        Method coreName = myBufferedImage.class.getDeclaredMethod("coreName", String.class);
        coreName.setAccessible(true);
        myBufferedImage image = new myBufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB, new Rectangle());
        // A _hg18_wig name loses both parts, other names only their last suffix. Comma-joined
        // names are handled one by one, and a name without underscores stays as it is.
        assertEquals("genes_hg18", coreName.invoke(image, "genes_hg18_bed"));
        assertEquals("sno_mirna_hg18", coreName.invoke(image, "sno_mirna_hg18_housekeeping"));
        assertEquals("reads", coreName.invoke(image, "reads_hg18_wig"));
        assertEquals("reads,more", coreName.invoke(image, "reads_hg18_wig,more_hg18_wig"));
        assertEquals("reads", coreName.invoke(image, "reads"));
    }

    @Test
    void a_block_over_the_whole_thick_range_splits_in_three() {
        // Relative to chromStart 1000 the thick range is 40..60, so the block of 100 splits into
        // thin 0+40, thick 40+20 and thin 60+40.
        bed b = new bed("chr1", 1000, 1100, "b", 0, "+", 1040, 1060, "0,0,0", 1, "100", "0");
        List<int[]> blocks = new ArrayList<>();
        for (block bl : new myBufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB, new Rectangle()).sepreate_block_on_UTR(b))
            blocks.add(new int[] {bl.start, bl.length});
        assertArrayEquals(new int[][] {{0, 40}, {40, 20}, {60, 40}}, blocks.toArray(new int[0][]));
    }
}
