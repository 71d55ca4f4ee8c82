package telterex.wp4;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class Track {

    private String name; // name of track, producing output system associated with
    /**
     * add keeps this list in order of start. delay and stretchBy keep that order only when the
     * offset is anything and the factor is not negative.
     */
    private LinkedList<Event> events; //sorted by start time

    public Track(String track_name) {
        super();
        name = track_name;
        events = new LinkedList<Event>();
    }

    /** Defensive copy of other track (for event contents, shallow copy is
     * justified by absence of test for contents equality anywhere)
     */
    public Track(Track copy) {
        this(copy.name());
        Iterator<Event> ei = copy.eventIterator();
        while (ei.hasNext()) {
            events.add(ei.next());
        }
    }

    public String name() {
        return name;
    }

    public boolean empty() {
        return events.isEmpty();
    }

    public ListIterator<Event> eventIterator() {
        return events.listIterator();
    }

    public Event firstEvent()
            throws NoSuchElementException {
        // Throws NoSuchElementException when the list is empty.
        return events.getFirst();
    }

    public Event lastEvent()
            throws NoSuchElementException {
        // The list is sorted by start, not end, so the latest end needs a full scan.
        Event res = null;
        Iterator<Event> it = eventIterator();
        while (it.hasNext()) {
            Event e = it.next();
            if (res == null || e.end() > res.end())
                res = e;
        }
        if (res == null)
            throw new NoSuchElementException();
        return res;
    }

    public boolean overlaps(Event e) {
        ListIterator<Event> ei = eventIterator();
        while (ei.hasNext()) {
            if (ei.next().overlaps(e))
                return true;
        }
        return false;
    }

    public void add(Event e) {
        ListIterator<Event> ei = eventIterator();
        while (ei.hasNext()) {
            // Strict comparison: an event is placed after any events with the same start, so equal
            // starts keep insertion order.
            if (e.start() < ei.next().start()) {
                ei.previous();
                ei.add(e);
                return;
            }
        }
        // Reached when the list is empty or no later start exists; the event is appended at the
        // end.
        ei.add(e);
    }

    /** @return nonnull=over all events at hand at this time */
    public List<Event> eventsAt(double time) {
        LinkedList<Event> res = new LinkedList<Event>();
        ListIterator<Event> it = eventIterator();
        while (it.hasNext()) {
            if (it.next().covers(time)) {
                // Steps back and forward again to fetch the element just tested.
                it.previous();
                res.add(it.next());
            }
        }
        return res;
    }

    /** Shift all events on track by given offset */
    public void delay(double offset) {
        Iterator<Event> it = eventIterator();
        LinkedList<Event> new_events = new LinkedList<Event>();
        while (it.hasNext()) {
            new_events.add(it.next().delayed(offset));
        }
        // The list is rebuilt with new events because events are immutable.
        events = new_events;
    }

    /** Expand all event starts as well as durations by given factor */
    public void stretchBy(double mult) {
        Iterator<Event> it = eventIterator();
        LinkedList<Event> new_events = new LinkedList<Event>();
        while (it.hasNext()) {
            Event e = it.next();
            // Starts are scaled too, so the scaling pivots on date 0, not on the first event.
            new_events.add(e.changed(e.start() * mult, e.duration() * mult));
        }
        events = new_events;
    }

}
