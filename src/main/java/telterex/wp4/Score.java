package telterex.wp4;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Produced signing scores consist of tracks containing a
 * (dynamically varying) set of events.
 */
public class Score {

    /**
     * Track order is creation order; it sets the order of output elements and drawn rows.
     */
    private Vector<Track> tracks;

    public Score() {
        tracks = new Vector<Track>();
    }

    /** Score with given names for tracks, containing no events */
    public Score(Collection<String> track_names) {
        tracks = new Vector<Track>();
        Iterator<String> i = track_names.iterator();
        while (i.hasNext()) {
            tracks.add(new Track(i.next()));
        }
    }

    /** Defensive copy of other score (for event contents, shallow copy is
     * justified by absence of test for contents equality anywhere)
     */
    public Score(Score copy) {
        tracks = new Vector<Track>();
        Iterator<Track> ti = copy.trackIterator();
        while (ti.hasNext()) {
            tracks.add(new Track(ti.next()));
        }
    }

    public int trackCount() {
        return tracks.size();
    }

    public Iterator<Track> trackIterator() {
        return tracks.listIterator();
    }

    /** Get track with given name
     * @throws NoSuchElementException if no such track
     */
    public Track track(String name)
            throws NoSuchElementException {
        // Names match without regard to case, so "Sign" finds the "sign" track.
        ListIterator<Track> it = tracks.listIterator();
        while (it.hasNext()) {
            if (Cst.strEq(it.next().name(), name))
                return it.previous();
        }
        throw new NoSuchElementException(name);
    }

    /** Create track with given name, if it doesn't already exist  */
    public void addTrack(String name) {
        try {
            track(name);
        } catch (NoSuchElementException ex) {
            tracks.add(new Track(name));
        }
    }

    /** Add Event to its containing track in the score; create track if needed */
    public void addEvent(Event e) {
        try {
            // An event naming an unknown track creates that track and puts it last.
            track(e.track()).add(e);
        } catch (NoSuchElementException ex) {
            Track nt = new Track(e.track());
            nt.add(e);
            tracks.add(nt);
        }
    }

    /** Events at given time on all tracks */
    public Collection<Event> eventsAt(double time) {
        LinkedList<Event> res = new LinkedList<Event>();
        Iterator<Track> it = trackIterator();
        while (it.hasNext()) {
            res.addAll(it.next().eventsAt(time));
        }
        return res;
    }

    /** Earliest event's beginning date.
     * @throws NoSuchElementException If no events */
    public double start()
            throws NoSuchElementException {
        return firstEvent().start();
    }

    /** Latest event's end date.
     * @throws NoSuchElementException If no events */
    public double end()
            throws NoSuchElementException {
        return lastEvent().end();
    }

    /** @return Length of score time window.
     * @throws NoSuchElementException If no events */
    public double duration()
            throws NoSuchElementException {
        return end() - start();
    }

    /** Event with earliest starting date.
     * @throws NoSuchElementException if no events */
    public Event firstEvent()
            throws NoSuchElementException {
        Event res = null;
        Iterator<Track> it = trackIterator();
        while (it.hasNext()) {
            try {
                Event e = it.next().firstEvent();
                // This relies on each track being sorted by start. Empty tracks throw and are
                // skipped.
                if (res == null || e.start() < res.start())
                    res = e;
            } catch (NoSuchElementException ex) {
            }
        }
        if (res == null)
            throw new NoSuchElementException("No events in score");
        return res;
    }

    /** Event with latest ending date.
     * @throws NoSuchElementException if no events  */
    public Event lastEvent()
            throws NoSuchElementException {
        Event res = null;
        Iterator<Track> it = trackIterator();
        while (it.hasNext()) {
            try {
                Event e = it.next().lastEvent();
                // Strict comparison, so on a tie the first track in order wins.
                if (res == null || e.end() > res.end())
                    res = e;
            } catch (NoSuchElementException ex) {
            }
        }
        if (res == null)
            throw new NoSuchElementException("No events in score");
        return res;
    }

    /** Combine dates and event contents of other score with this one;
     * no change for tracks absent from other
     */
    public void joinZeros(Score other) {
        Iterator<Track> oti = other.trackIterator();
        while (oti.hasNext()) {
            Track src = oti.next();
            try {
                Track tdest = track(src.name());
                Iterator<Event> ei = src.eventIterator();
                while (ei.hasNext()) {
                    tdest.add(ei.next());
                }
            } catch (NoSuchElementException ex) {
                tracks.add(new Track(src));
            }
        }
    }

    /** Combine other score to this one after time shift */
    public void joinStartAt(Score other, double date) {
        // Works on a copy so that other keeps its own dates.
        Score tmp = new Score(other);
        tmp.startAt(date);
        joinZeros(tmp);
    }

    /** Append other score to this one. */
    public void joinAppend(final Score other,
            final double transition) {
        try {
            // Example: this score ends at 30 and transition is 10, so other's first event starts
            // at 40. If this score is empty, other starts at 0 with no transition.
            joinStartAt(other, end() + transition);
        } catch (NoSuchElementException ex) {
            joinStartAt(other, 0.0);
        }
    }

    /** Translate all events s.t. first event starts at given time */
    public void startAt(double t) {
        try {
            // The stretch factor is 1 here, so this is a pure shift. A score with no events is
            // left unchanged.
            fitTimeWindow(t, t + duration());
        } catch (NoSuchElementException ex) {
        }
    }

    /** Stretch this score's timeline such that it starts and ends with
     * the given parameters.
     * @throws NoSuchElementException If score has no events
     */
    public void fitTimeWindow(double tmin, double tmax) {
        // Example: events span 2..6 and the target is 10..18, so stretch is 2 and pad is 10 - 2*2
        // = 6. The date 2 maps to 2*2+6 = 10, and 6 maps to 18. Events that span no time are
        // only shifted to tmin.
        double dur = duration();
        double stretch = dur == 0 ? 1 : (tmax - tmin) / dur;
        double pad = tmin - stretch * start();
        Iterator<Track> it = trackIterator();
        while (it.hasNext()) {
            Track t = it.next();
            // Stretch first, then delay; pad was computed for dates that have already been
            // stretched.
            t.stretchBy(stretch);
            t.delay(pad);
        }
    }

    /** Create DOM tree for all tracks of this score (independent of any DOM
     * tree that might have been used as input to the score's creation)
     */
    public Element toDOM(/*with*/Document owner_doc)
            throws ParserConfigurationException {
        // Each event's DOM element must be created from owner_doc so it can be appended under this
        // root.
        Element root_elt = owner_doc.createElement(Cst.XMLout_root);
        Iterator<Track> ti = trackIterator();
        while (ti.hasNext()) {
            Track track = ti.next();
            Element track_elt =
                    owner_doc.createElement(
                            track.name() + Cst.XMLout_trackSuffix);
            Iterator<Event> ei = track.eventIterator();
            while (ei.hasNext()) {
                track_elt.appendChild(ei.next().toDOM(owner_doc));
            }
            root_elt.appendChild(track_elt);
        }
        return root_elt;
    }

    public void print() {
        Iterator<Track> ti = trackIterator();
        while (ti.hasNext()) {
            Track t = ti.next();
            System.out.println(t.name());
            Iterator<Event> ei = t.eventIterator();
            while (ei.hasNext()) {
                System.out.println('\t' + ei.next().toString());
            }
        }
    }

}
