/*
 * Tests the TELTEREX steps from EvreTecML to timed scores and SiGML. They cover the demo main's
 * printed output, WP4 building a Score of timed tracks from an EvreTecML DOM and writing it as
 * LimEvreTecML, and the scanner's item and sign lists. They also cover SiGML made from
 * LimEvreTecML with dummy signs, Score arithmetic for joining, shifting and fitting, ScoreCanvas
 * pixel positions, and Track ordering. The events helper turns a track into "start+duration"
 * pairs, which most assertions compare.
 */
package telterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Iterator;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import evretec.SWUtil;
import telterex.wp4.Event;
import telterex.wp4.Score;
import telterex.wp4.ScoreCanvas;
import telterex.wp4.Track;
import telterex.wp4.WP4;

public class TELTEREXTest {

  /**
   * The inline sigml sign's lead time and duration, 0.5 + 1.5, give its 2.0-long event; the two
   * enum items each last 4.
   */
  private static final String PAGE = "<EvreTecML><segment>"
      + "<sign kind=\"sigml\" naturalLeadTime=\"0.5\" naturalDuration=\"1.5\">"
      + "<hns_sign gloss=\"MUG\"><hamnosys_manual><hamcee12/></hamnosys_manual></hns_sign></sign>"
      + "<structure name=\"enum\">"
      + "<struct_arg name=\"item\"><sign kind=\"lexentry\" lexid=\"7\" naturalDuration=\"4\"/>"
      + "</struct_arg>"
      + "<struct_arg name=\"item\"><sign kind=\"lexentry\" lexid=\"9\" naturalDuration=\"4\"/>"
      + "</struct_arg>"
      + "</structure></segment></EvreTecML>";

  private static Element root(String xml) throws Exception {
    return SWUtil.getXMLDocElement(xml);
  }

  /**
   * Lists events in the track's iteration order, with Java's default double formatting, for
   * example "0.0+2.0 12.0+4.0".
   */
  private static String events(Track t) {
    StringBuilder buf = new StringBuilder();
    for (Iterator<Event> ei = t.eventIterator(); ei.hasNext();) {
      Event e = ei.next();
      buf.append(buf.length() == 0 ? "" : " ").append(e.start()).append('+').append(e.duration());
    }
    return buf.toString();
  }

  @Test
  public void demoPrintsLimEvreTecMLSiGMLAndScore() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Output is captured while main runs and restored in finally, even if main throws.
    System.setOut(new PrintStream(buf, true));
    try {
      TELTEREXMain.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    String text = buf.toString();
    for (String dur : new String[] {"1.6000", "1.8000", "1.3000", "1.1000", "1.3000"}) {
      assertTrue(text, text.contains("<sign_event duration=\"" + dur + "\" signIndex="));
    }
    // A sign_event with index 4 means five signs, which matches the five durations checked above.
    assertTrue(text, text.contains("<sign_event duration=\"1.3000\" signIndex=\"4\"/>"));
    String sigml = text.substring(text.indexOf("<sigml>"), text.indexOf("</sigml>"));
    // Splitting on the gloss prefix gives one more piece than there are matches, hence the minus
    // one.
    assertEquals(5, sigml.split("<hamgestural_sign gloss=\"FAKE_SIGN_").length - 1);
    assertTrue(sigml, sigml.contains("FAKE_SIGN_4"));
    String score = text.substring(text.indexOf("Score XML:"));
    assertEquals(5, score.split("<sign_event ").length - 1);
    assertEquals(2, score.split("<headpos_event ").length - 1);
    assertTrue(score, score.contains("<hns_sign gloss=\"TAKE\">"));
  }

  @Test
  public void scoreFromEvreTecMLLaysOutSignsAndEnumItems() throws Exception {
    Document outdoc = SWUtil.makeNewXMLDoc();
    Event.set_output_doc(outdoc);
    Score s = WP4.processDOM(root(PAGE));
    // The inline sign runs 0.0 to 2.0, and the two item signs start at 12.0 and 22.666... Each
    // item also gets a head-position event 5.0 long that starts two thirds of a unit after its
    // sign.
    assertEquals("0.0+2.0 12.0+4.0 22.666666666666664+4.0", events(s.track("sign")));
    assertEquals("12.666666666666666+5.0 23.333333333333332+5.0", events(s.track("headpos")));

    String xml = SWUtil.xmlText(s.toDOM(outdoc));
    assertTrue(xml, xml.startsWith("<LimEvreTecML>\n  <sign_track>\n"
        + "    <sign_event duration=\"2.0\" startTime=\"0.0\">\n"
        + "      <sign handedness=\"2\" kind=\"sigml\">\n"
        + "        <hns_sign gloss=\"MUG\">"));
    assertTrue(xml, xml.contains("<sign handedness=\"2\" kind=\"lexentry\" lexID=\"9\"/>"));
    assertTrue(xml, xml.contains(
        "<headpos_event duration=\"5.0\" startTime=\"12.666666666666666\"/>"));

    // The signs of an enum inside an enum item come once, in the inner list.
    s = WP4.processDOM(root(PAGE.replace("lexid=\"9\" naturalDuration=\"4\"/>",
        "lexid=\"9\" naturalDuration=\"4\"/><structure name=\"enum\"><struct_arg name=\"item\">"
        + "<sign kind=\"lexentry\" lexid=\"11\" naturalDuration=\"2\"/></struct_arg></structure>")));
    // The nested item's sign adds one event at 38.0, with its duration of 2, and nothing is
    // repeated.
    assertEquals("0.0+2.0 12.0+4.0 22.666666666666664+4.0 38.0+2.0",
        events(s.track("sign")));
  }

  @Test
  public void scannerListsItemsAndSigns() throws Exception {
    // Only "sign" elements are kept as sign texts. The items are BEGIN and END comment lines,
    // indented two spaces per depth, with each sign's text in between, 13 items for PAGE.
    TELTEREXScanner scanner = new TELTEREXScanner(root(PAGE), new String[] {"sign"});
    scanner.performScan();
    String[] items = scanner.getItems();
    assertEquals("<!-- BEGIN EvreTecML -->\n", items[0]);
    assertEquals("  <!-- BEGIN segment -->\n", items[1]);
    assertTrue(items[2], items[2].startsWith("<sign kind=\"sigml\""));
    assertEquals("      <!-- BEGIN struct_arg -->\n", items[4]);
    assertEquals("<!-- END EvreTecML -->\n", items[items.length - 1]);
    assertEquals(13, items.length);

    String[] signs = scanner.getSigns();
    assertEquals(3, scanner.getSignCount());
    assertEquals(3, signs.length);
    assertTrue(signs[2], signs[2].contains("lexid=\"9\""));
  }

  @Test
  public void signIndexWithoutDefinitionGivesDummySign() throws Exception {
    Element lim = root("<LimEvreTecML><sign_track><sign_event signIndex=\"1\"/>"
        + "<sign_event signIndex=\"2\"/><sign_event/></sign_track></LimEvreTecML>");
    // signIndex 1 selects the second text, "<b/>". The other two events, index 2 and no index,
    // give a single DUMMY sign in the expected text.
    String sigml = LimTELTEREX2SiGML.makeL2S(lim, new String[] {"<a/>", "<b/>"}).getSiGMLText();
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<sigml>\n\n<b/>\n"
        + "<hamgestural_sign gloss=\"DUMMY\"><sign_manual/></hamgestural_sign>\n\n</sigml>\n",
        sigml);
  }

  @Test
  public void scoreTiming() {
    Score a = new Score();
    Score b = new Score();
    // b spans dates 2 to 6: its sign runs 2 to 3 and its head event 4 to 6.
    b.addEvent(Event.mkEmpty("sign", 2, 1));
    b.addEvent(Event.mkEmpty("head", 4, 2));
    a.joinAppend(b, 10);
    // An empty score takes the other one from date 0; the other keeps its own dates.
    assertEquals("0.0+1.0", events(a.track("sign")));
    assertEquals("2.0+2.0", events(a.track("head")));
    assertEquals(2.0, b.start(), 0);
    // The second join places b 10 after a's end at 4, so b's sign lands at 14 and its head event
    // at 16 for 2, giving end 18.
    a.joinAppend(b, 10);
    assertEquals("0.0+1.0 14.0+1.0", events(a.track("sign")));
    assertEquals(18.0, a.end(), 0);

    // startAt(5) shifts every event by 3: the sign goes to 5 and the head event to 7.
    b.startAt(5);
    assertEquals("5.0+1.0", events(b.track("sign")));
    // b now spans 5 to 9; fitting it to 10 to 18 scales by 2, so the sign 5+1 becomes 10+2 and the
    // head event 7+2 becomes 14+4.
    b.fitTimeWindow(10, 18);
    assertEquals("10.0+2.0", events(b.track("sign")));
    assertEquals("14.0+4.0", events(b.track("head")));

    // Events that span no time are only shifted.
    Score c = new Score();
    c.addEvent(Event.mkEmpty("sign", 2, 0));
    c.startAt(5);
    assertEquals("5.0+0.0", events(c.track("sign")));
  }

  @Test
  public void canvasDrawsTimelineTracksAndEvents() {
    Score s = new Score();
    // Events span dates 0 to 10, so each date unit is 47 pixels: a ends at 90 + 4 × 47 = 278 and b
    // starts at 90 + 5 × 47 = 325.
    s.addEvent(Event.mkEmpty("a", 0, 4));
    s.addEvent(Event.mkEmpty("b", 5, 5));
    ScoreCanvas c = new ScoreCanvas(s);
    BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 600, 400);
    g.setColor(Color.BLACK);
    c.paint(g);
    int black = Color.BLACK.getRGB();
    // Dates 0..10 run from x 90 to 560; tracks are rows of 10 from y 35, 15 apart.
    assertEquals(black, img.getRGB(90, 30));
    // y 30 is the timeline, y 40 is inside track a's row and y 55 is inside track b's row.
    assertEquals(black, img.getRGB(560, 30));
    assertEquals(black, img.getRGB(90, 40));
    assertEquals(black, img.getRGB(278, 40));
    assertEquals(black, img.getRGB(325, 55));
    assertEquals(black, img.getRGB(560, 55));
    // x 300 falls after a's end and before b's start, so neither row is drawn there.
    assertTrue(img.getRGB(300, 40) != black && img.getRGB(300, 55) != black);

    // Dates 1..7: 7 maps to 560 within a rounding error, which the boundary check allows.
    Score t = new Score();
    t.addEvent(Event.mkEmpty("a", 1, 6));
    new ScoreCanvas(t).paint(g);
    assertEquals(black, img.getRGB(560, 40));
  }

  @Test
  public void trackKeepsEventsInStartOrder() {
    // Events are added out of order; the two that start at 5 come out in the order they were
    // added, 5.0+1.0 before 5.0+2.0.
    Track t = new Track("t");
    t.add(Event.mkEmpty("t", 5, 1));
    t.add(Event.mkEmpty("t", 1, 1));
    t.add(Event.mkEmpty("t", 5, 2));
    t.add(Event.mkEmpty("t", 3, 1));
    assertEquals("1.0+1.0 3.0+1.0 5.0+1.0 5.0+2.0", events(t));
  }
}
