/*
 * Draws a score in an AWT canvas: one row per track, and each event as an outlined rectangle on a
 * horizontal timeline. The timeline maps the score's earliest start and latest end linearly onto
 * the pixels right of the track names. Each paint recomputes that mapping from the current score,
 * so events added later show on the next repaint. Painting needs at least one event, since
 * Score.start and Score.end throw otherwise. The main method builds a small test score and shows
 * it in a frame.
 */
package telterex.wp4;

import java.awt.Canvas;
import java.awt.Graphics;
import java.util.Iterator;

import javax.swing.JFrame;

/** Canvas to draw a score; not very pretty, may be useful while developing */
public class ScoreCanvas extends Canvas {

    private static final long serialVersionUID = 1L;

    //sizes of main UI components
    public int canvas_width = 600, canvas_height = 400;
    /**
     * These sizes are public and read on every paint and by drawFrame, so they can be changed
     * before the canvas is shown.
     */
    public int top_margin = 30, left_margin = 10, right_margin = 40,
    trackname_width = 80;
    public int track_height = 10;
    public int track_spacing = 5;

    private Score refscore;

    /**
     * Slope and offset of the date-to-pixel map x = tl_a * date + tl_b.
     */
    private double tl_a, tl_b;
    private double tl_dmin, tl_dmax; //border dates
    private int tl_xmin, tl_xmax; //border coords

    public ScoreCanvas(Score s) {
        super();
        refscore = s;
    }

    private void TLinit() {
        tl_dmin = refscore.start();
        tl_dmax = refscore.end();
        tl_xmin = left_margin + trackname_width;
        tl_xmax = canvas_width - right_margin;
        // With the default sizes the pixel span is 90..560; for dates 0..10 this gives tl_a = 47
        // and tl_b = 90, so date 10 lands on 560.
        tl_a = (tl_xmax - tl_xmin) / (tl_dmax - tl_dmin);
        tl_b = tl_xmin - tl_a * tl_dmin;
        // The check is on exact integers after rounding, so a rounding error in tl_a or tl_b
        // cannot make it fail.
        Cst.ASSERT((tl_xmin == TLcoord(tl_dmin)), "TL left boundary check");
        Cst.ASSERT((tl_xmax == TLcoord(tl_dmax)), "TL right boundary check");
    }

    private int TLcoord(double date) {
        return (int) Math.round(tl_a * date + tl_b);
    }

    /**
     * The width is truncated rather than rounded: with tl_a = 47, an event 0.25 long is 11 pixels
     * wide (11.75 cut down).
     */
    private int TLwidth(double duration) {
        return (int) (tl_a * duration);
    }

    @Override
    public void paint(Graphics g) {
        TLinit();
        //timeline
        g.drawLine(tl_xmin, top_margin, tl_xmax, top_margin);
        // The date labels sit just above the line, centred on its two ends.
        centerString(g, String.valueOf(tl_dmin), tl_xmin, top_margin - 1);
        centerString(g, String.valueOf(tl_dmax), tl_xmax, top_margin - 1);
        //tracks
        Iterator<Track> it = refscore.trackIterator();
        // Rows start just below the timeline, and each takes track_height plus track_spacing.
        int y = top_margin + track_spacing;
        while (it.hasNext()) {
            Track t = it.next();
            g.drawString(t.name(), left_margin, y + track_height);
            Iterator<Event> ie = t.eventIterator();
            //events
            while (ie.hasNext()) {
                Event e = ie.next();
                g.drawRect(TLcoord(e.start()), y, TLwidth(e.duration()), track_height);
            }
            y += track_spacing + track_height;
        }
    }

    private static void centerString(Graphics g, String str,
            int xc, int y) {
        int w = g.getFontMetrics().stringWidth(str);
        g.drawString(str, xc - w / 2, y);
    }

    /** Display canvas in standalone JFrame */
    public JFrame drawFrame() {
        JFrame frame = new JFrame();
        frame.setSize(canvas_width, canvas_height);
        frame.getContentPane().add(this);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
        return frame;
    }

    /** Test for the drawing routine */
    public static void main(String args[]) {
        Score s = new Score();
        ScoreCanvas c = new ScoreCanvas(s);
        for (int i = 0; i < 10; i++) {
            s.addTrack("track" + String.valueOf(i));
        }
        for (int i = 0; i < 5; i++) {
            // track0 gets five events, each 0.25 long, inserted at dates 9, 7, 5, 3 and 1, and
            // Track.add keeps them sorted. Tracks 2 to 6 get one event each, starting at i and
            // lasting 5, 5, 4, 4 and 3 by integer division. The score therefore spans 0 to 9.25,
            // and tracks 1, 7, 8 and 9 stay empty.
            s.addEvent(Event.mkEmpty("track0", 2 * (5 - i) - 1, 0.25));
            s.addEvent(Event.mkEmpty("track" + String.valueOf(i + 2),
                    i, 5 - i / 2));
        }
        s.print();
        c.drawFrame();
    }


}
