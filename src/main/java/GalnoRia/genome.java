package GalnoRia;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Starts the program and holds the state that the tracks read: the database connection, the
 * locus in view and the stacked track images.
 */
public class genome {

    static Connection conn;
    static String chr = "";
    static long loci_start, loci_stop;
    static double ratio;
    static int LEFT_MARGIN = 100;
    static int canvas_width = 1000, canvas_height = 30;
    static boolean hasStrip;
    static ArrayList<track_image> track_image_lst = new ArrayList<>();
    static myBufferedImage drag_region;
    static boolean inDrag;
    static int mouseStoppedTrack;

    // Every track but the header is drawn into an image this tall; its rect tells how much is used.
    static final int TRACK_IMAGE_HEIGHT = 2000;

    // The tracks to draw, below the header, in order: an annotation table's name or a custom_track.
    static ArrayList<Object> track_order = new ArrayList<>();
    // What each entry of track_image_lst was drawn from.
    static ArrayList<Object> track_source = new ArrayList<>();

    static final canvas track_canvas = new canvas();

    // Pressing on the highlighted track in the left margin and dragging moves the track to the
    // place of the track it is released over.
    static {
        MouseAdapter track_mover = new MouseAdapter() {
            int pressed_track = -1;

            @Override
            public void mousePressed(MouseEvent e) {
                pressed_track = -1;
                if (drag_region != null && e.getX() < LEFT_MARGIN && track_at(e.getX(), e.getY()) == mouseStoppedTrack)
                    pressed_track = mouseStoppedTrack;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (pressed_track > 0)
                    inDrag = true;
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (!inDrag)
                    return;
                int to = track_at(e.getX(), e.getY());
                if (to > 0 && to != pressed_track)
                    move_track(pressed_track, to);
                inDrag = false;
                pressed_track = -1;
                track_canvas.repaint();
            }
        };
        track_canvas.addMouseListener(track_mover);
        track_canvas.addMouseMotionListener(track_mover);
    }

    public static void main(String[] args) throws IOException, SQLException {
        Properties settings = new Properties();
        try (Reader reader = new FileReader(args.length > 0 ? args[0] : "galnoria.properties")) {
            settings.load(reader);
        }
        load(settings);

        JTextField locus_field = new JTextField();
        locus_field.addActionListener(e -> {
            try {
                go_to(locus_field.getText());
            } catch (SQLException ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
            }
        });
        JFrame frame = new JFrame("GalnoRia");
        frame.add(locus_field, BorderLayout.NORTH);
        frame.add(new JScrollPane(track_canvas), BorderLayout.CENTER);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(canvas_width + 40, 700);
        frame.setVisible(true);
        redraw();
    }

    /**
     * Opens the connection and reads the tracks from the settings. custom_tracks holds tracks
     * separated by ';', each as "DB type scaleType isVisable".
     */
    static void load(Properties settings) throws SQLException {
        conn = DriverManager.getConnection(settings.getProperty("url"), settings.getProperty("user"), settings.getProperty("password"));
        hasStrip = Boolean.parseBoolean(settings.getProperty("hasStrip"));
        track_order = new ArrayList<>();
        for (String name : settings.getProperty("annotation_tracks", "").split(","))
            if (!name.isBlank())
                track_order.add(name.trim());
        Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
        for (String track : settings.getProperty("custom_tracks", "").split(";")) {
            String[] fields = track.trim().split("\\s+");
            if (fields.length < 4)
                continue;
            track_order.add(new custom_track(fields[0], fields[1], fields[2], fields[3]));
            // Custom tracks draw their names right-aligned left of the margin.
            LEFT_MARGIN = Math.max(LEFT_MARGIN, g.getFontMetrics().stringWidth(fields[0]) + 20);
        }
        g.dispose();
    }

    /**
     * Takes a locus as chr:start-stop, or an empty one that leaves the header without positions,
     * and redraws every track for it.
     */
    static void go_to(String locus) throws SQLException {
        if (locus.isBlank())
            chr = "";
        else {
            String[] parts = locus.trim().split("[:-]");
            long start = Long.parseLong(parts[1]);
            long stop = Long.parseLong(parts[2]);
            chr = parts[0];
            loci_start = start;
            loci_stop = stop;
            ratio = (canvas_width - LEFT_MARGIN) / (double) (loci_stop - loci_start);
        }
        redraw();
    }

    static void redraw() throws SQLException {
        ArrayList<track_image> images = new ArrayList<>();
        ArrayList<Object> sources = new ArrayList<>();
        int height = 0;
        for (Object track : track_order) {
            Rectangle rect = new Rectangle();
            ArrayList<RectText> mouse_over = new ArrayList<>();
            myBufferedImage image;
            if (track instanceof custom_track ct) {
                if (!Boolean.parseBoolean(ct.isVisable))
                    continue;
                image = new myBufferedImage(canvas_width, TRACK_IMAGE_HEIGHT, BufferedImage.TYPE_INT_ARGB, ct.DB, ct.scaleType, ct.type, rect, mouse_over);
                // A table that failed has shown its error dialog and left the rect empty.
                if (rect.height == 0)
                    continue;
            } else
                image = new myBufferedImage(canvas_width, TRACK_IMAGE_HEIGHT, BufferedImage.TYPE_INT_ARGB, (String) track, rect, mouse_over);
            images.add(new track_image(image, rect, mouse_over));
            sources.add(track);
            height += rect.height;
        }

        // The header is drawn last, as tall as the canvas, so that its guide lines run behind
        // every track.
        Rectangle rect = new Rectangle();
        ArrayList<RectText> mouse_over = new ArrayList<>();
        canvas_height = height + 30;
        myBufferedImage header = new myBufferedImage(canvas_width, canvas_height, BufferedImage.TYPE_INT_ARGB, "header", rect, mouse_over);
        images.add(0, new track_image(header, rect, mouse_over));
        sources.add(0, "header");

        track_image_lst = images;
        track_source = sources;
        drag_region = null;
        track_canvas.setPreferredSize(new Dimension(canvas_width, canvas_height));
        track_canvas.revalidate();
        track_canvas.repaint();
    }

    /** The number of the track under a point of the canvas, or -1. */
    static int track_at(int x, int y) {
        int y_pos = 0;
        for (int i = 0; i < track_image_lst.size(); i++) {
            Rectangle rect = track_image_lst.get(i).rect;
            if (new Rectangle(rect.x, rect.y + y_pos, rect.width, rect.height).contains(x, y))
                return i;
            y_pos += rect.height;
        }
        return -1;
    }

    /** Moves a track to another's place, here and in the order that the next redraw takes. */
    static void move_track(int from, int to) {
        Object moved = track_source.get(from), target = track_source.get(to);
        track_image_lst.add(to, track_image_lst.remove(from));
        track_source.add(to, track_source.remove(from));
        track_order.remove(moved);
        track_order.add(track_order.indexOf(target) + (from < to ? 1 : 0), moved);
    }
}
