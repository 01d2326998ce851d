package com.bridalix.chart;

import static com.bridalix.chart.ChartTests.count;
import static com.bridalix.chart.ChartTests.mouse;
import static com.bridalix.chart.ChartTests.paint;
import static com.bridalix.chart.ChartTests.paintInServletMode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class GenericChartTest {

  static final Color RED = new Color(220, 0, 0), BLUE = new Color(0, 0, 220), GREEN = new Color(0, 160, 0);
  static final Color BOX = new Color(255, 255, 231);  // the fill of floating and pointing label boxes

  static LineChart line(int series, int samples) {
    LineChart c = new LineChart(series, samples);
    for (int i = 0; i < series; i++)
      for (int j = 0; j < samples; j++)
        c.setSampleValue(i, j, 20 + 15 * i + 10 * (j % 2));
    c.setSampleColors(new Color[] {RED, BLUE, GREEN});
    c.setRange(0, 100);
    return c;
  }

  static Rectangle all(BufferedImage img) {
    return new Rectangle(img.getWidth(), img.getHeight());
  }

  static void click(Component c, Point p) {
    mouse(c, MouseEvent.MOUSE_PRESSED, p.x, p.y);
    mouse(c, MouseEvent.MOUSE_RELEASED, p.x, p.y);
  }

  static Point pointOf(LineChart c, int series, int sample) {
    int[] p = ((LineChartRenderer) c.getRenderer()).samplePoints[series][sample];
    return new Point(p[0], p[1]);
  }

  static Point center(Rectangle r) {
    return new Point((int) r.getCenterX(), (int) r.getCenterY());
  }

  // A click on a line point selects it and shows its floating label; a click on a legend entry
  // selects that series instead; a click on a pie slice selects the slice on release, and shows its floating
  // label, also after a press on its legend entry that was let go outside.
  @Test
  public void clicksSelectSamplesLegendEntriesAndSlices() {
    LineChart c = line(2, 4);
    c.setSeriesLabels(new String[] {"North", "South"});
    c.getLegend().setLegendOn(true);
    c.setValueLabelsOn(true);
    c.setValueLabelStyle(ChartRenderer.FLOATING);
    BufferedImage before = paintInServletMode(c, BufferedImage.TYPE_INT_ARGB);
    Point p = pointOf(c, 1, 2);
    click(c, p);
    assertTrue(c.isSelected(1, 2));
    BufferedImage after = paintInServletMode(c, BufferedImage.TYPE_INT_ARGB);
    Rectangle near = new Rectangle(p.x - 40, p.y - 30, 80, 30);
    assertEquals(0, count(before, near, BOX));
    assertTrue(count(after, near, BOX) > 20);

    click(c, center(c.legendRenderer.elementBounds[0]));
    assertTrue(c.isSelected(0, -1));
    assertFalse(c.isSelected(1, 2));

    PieChart pie = new PieChart(1, 3);
    pie.setSampleValues(0, new double[] {1, 1, 2});
    pie.setSampleColors(new Color[] {RED, BLUE, GREEN});
    pie.setValueLabelsOn(true);
    pie.setValueLabelStyle(ChartRenderer.FLOATING);
    pie.setSampleLabels(new String[] {"a", "b", "c"});
    pie.getLegend().setLegendOn(true);
    BufferedImage img = paintInServletMode(pie, BufferedImage.TYPE_INT_ARGB);
    Point green = null;
    for (int x = 0; x < 400 && green == null; x += 2)
      for (int y = 0; y < 300 && green == null; y += 2)
        if (count(img, new Rectangle(x - 3, y - 3, 7, 7), GREEN) == 49) green = new Point(x, y);
    Point entry = center(pie.legendRenderer.elementBounds[2]);
    mouse(pie, MouseEvent.MOUSE_PRESSED, entry.x, entry.y);
    mouse(pie, MouseEvent.MOUSE_RELEASED, 1, 1);
    assertFalse(pie.isSelected(2, -1));
    mouse(pie, MouseEvent.MOUSE_PRESSED, green.x, green.y);
    assertFalse(pie.isSelected(0, 2));
    mouse(pie, MouseEvent.MOUSE_RELEASED, green.x, green.y);
    assertTrue(pie.isSelected(0, 2));
    assertFalse(pie.isSelected(2, -1));
    img = paintInServletMode(pie, BufferedImage.TYPE_INT_ARGB);
    Rectangle slice = ((PieChartRenderer) pie.getRenderer()).getSlicePolygon(0, 2).getBounds();
    assertTrue(count(img, slice, BOX) > 20);

    // an entry whose label is cleared is not shown, and a click where it was hits no entry
    pie.setSampleLabels(new String[] {"a", "b", ""});
    paintInServletMode(pie, BufferedImage.TYPE_INT_ARGB);
    assertEquals(-1, pie.legendRenderer.getSelectedElement(entry, pie.getLegend()));
  }

  // The legend with scrollers is painted with servlet mode off; headless, the chart has no off-screen
  // image and paints straight into the given graphics.
  static void paintInWindowMode(GenericChart c, int w, int h) {
    c.setSize(w, h);
    paint(c, BufferedImage.TYPE_INT_RGB);
  }

  // Legend positions, columns and reverse order; a legend larger than its area gets scrollers whose
  // down arrow scrolls it.
  @Test
  public void placesLegendAndScrollsIt() {
    LineChart c = line(4, 5);
    c.setSeriesLabels(new String[] {"North", "South", "East", "West"});
    Legend legend = c.getLegend();
    paintInServletMode(c, BufferedImage.TYPE_INT_ARGB);
    Rectangle noLegend = c.getGraphBounds();
    legend.setLegendOn(true);
    for (int position = Legend.LEFT; position <= Legend.BOTTOM; position++) {
      legend.setLegendPosition(position);
      paintInServletMode(c, BufferedImage.TYPE_INT_ARGB);
      Rectangle l = c.legendRenderer.legendBounds, g = c.getGraphBounds();
      assertTrue(noLegend.contains(g) && !noLegend.equals(g));
      assertTrue(position == Legend.LEFT ? l.x + l.width <= g.x : position == Legend.RIGHT ? l.x >= g.x + g.width
        : position == Legend.TOP ? l.y + l.height <= g.y : l.y >= g.y + g.height);
    }
    legend.setLegendColumns(2);
    paintInServletMode(c, BufferedImage.TYPE_INT_ARGB);
    assertEquals(2, c.legendRenderer.columnWidths.length);
    assertEquals(2, c.legendRenderer.rowHeights.length);

    legend.setLegendColumns(1);
    legend.setLegendPosition(Legend.RIGHT);
    paintInServletMode(c, BufferedImage.TYPE_INT_ARGB);
    Rectangle[] e = c.legendRenderer.elementBounds;
    assertTrue(e[0].y < e[3].y);
    legend.setLegendReverseOn(true);
    paintInServletMode(c, BufferedImage.TYPE_INT_ARGB);
    assertTrue(e[0].y > e[3].y);
    c.set3DModeOn(true);
    legend.setLegendPosition(Legend.LEFT);
    paintInServletMode(c, BufferedImage.TYPE_INT_ARGB);
    Rectangle shown = c.legendRenderer.legendArea;  // kept clear of the 3D face left of the graph
    assertTrue(shown.x + shown.width <= c.getGraphBounds().x - c.getRenderer().depth3dPoint.x);

    LineChart big = line(30, 3);
    big.getLegend().setLegendOn(true);
    paintInWindowMode(big, 300, 160);
    LegendRenderer lr = big.legendRenderer;
    assertTrue(lr.verticalScrollerOn);
    Rectangle area = lr.legendArea;
    Point down = new Point(lr.verticalScroller.x + 4, area.y + area.height - 4);
    mouse(big, MouseEvent.MOUSE_PRESSED, down.x, down.y);
    assertTrue(lr.verticalScrollPosition > 0);
    assertFalse(big.mouseSelectionOn);  // the press went to the scroller, not to the selection
    mouse(big, MouseEvent.MOUSE_RELEASED, down.x, down.y);
    assertTrue(big.mouseSelectionOn);
  }

  // A free label painted at its position in its color; one pointing at a sample gets a box; one
  // with a URL is drawn in blue.
  @Test
  public void paintsFreeLabels() {
    LineChart c = line(1, 4);
    c.setLabel("note", "Peak here");
    c.setLabelPosition("note", 40, 30);
    c.setLabelColor("note", GREEN);
    c.setFont("note", new java.awt.Font("SansSerif", java.awt.Font.BOLD, 16));
    BufferedImage img = paintInServletMode(c, BufferedImage.TYPE_INT_ARGB);
    Rectangle b = c.getLabelBounds("note");
    assertEquals(new Point(40, 30), b.getLocation());
    assertTrue(b.width > 60 && b.height >= 16);
    assertTrue(count(img, b, GREEN) > 30);
    assertEquals(0, count(img, b, BOX));

    c.setLabelSample("note", 0, 1);
    img = paintInServletMode(c, BufferedImage.TYPE_INT_ARGB);
    assertTrue(count(img, b, BOX) > b.width * b.height / 3);
    c.setLabelUrl("note", "http://example.com");
    img = paintInServletMode(c, BufferedImage.TYPE_INT_ARGB);
    assertEquals(0, count(img, b, GREEN));
    assertTrue(count(img, b, Color.blue) > 30);

    c.setLabelAngle("note", 90);
    Rectangle turned = c.getLabelBounds("note");
    assertTrue(turned.height > turned.width);
  }

  // A line chart laid over another is painted with it, within its insets, can be switched off,
  // and its points are selectable through the base chart, with their floating labels by the point.
  @Test
  public void paintsAndSelectsOverlay() {
    LineChart base = line(1, 5);
    LineChart overlay = new LineChart(1, 5);
    overlay.setSampleValues(0, new double[] {90, 80, 85, 80, 90});
    overlay.setSampleColors(new Color[] {GREEN});
    overlay.setRange(0, 100);
    overlay.setServletModeOn(true);
    overlay.setValueLabelsOn(true);
    overlay.setValueLabelStyle(ChartRenderer.FLOATING);
    assertEquals(0, base.getRenderer().addOverlayRenderer(overlay.getRenderer()));
    overlay.setOverlayInsets(0.5, 0, 0, 0);
    BufferedImage img = paintInServletMode(base, BufferedImage.TYPE_INT_ARGB);
    assertTrue(count(img, all(img), GREEN) > 50);
    Rectangle gb = base.getGraphBounds();
    assertEquals(gb, overlay.getGraphBounds());
    assertTrue(pointOf(overlay, 0, 0).x >= gb.x + gb.width / 2 - 2);

    Point o = pointOf(overlay, 0, 3);
    click(base, o);
    assertTrue(overlay.isSelected(0, 3));
    img = paintInServletMode(base, BufferedImage.TYPE_INT_ARGB);
    assertTrue(count(img, new Rectangle(o.x - 40, o.y - 30, 80, 30), BOX) > 20);
    click(base, pointOf(base, 0, 3));
    assertTrue(base.isSelected(0, 3));
    assertFalse(overlay.isSelected(0, 3));

    base.setOverlayChartOn(0, false);
    img = paintInServletMode(base, BufferedImage.TYPE_INT_ARGB);
    assertEquals(0, count(img, all(img), GREEN));
  }

  // Servlet mode with a background gradient and a translucent background; a window's off-screen
  // buffer is repainted only when needed while renderOffScreen runs on each paint; external graphics.
  @Test
  public void paintsInEachMode() {
    LineChart c = line(1, 3);
    c.setBackground(Color.yellow);
    c.setBackground2(Color.cyan);
    BufferedImage img = paintInServletMode(c, BufferedImage.TYPE_INT_ARGB);
    assertEquals(Color.yellow.getRGB(), img.getRGB(1, 0));
    assertTrue(img.getRGB(1, 299) != Color.yellow.getRGB());
    int sharp = count(img, all(img), RED);
    c.setAntialiasingOn(true);
    img = paintInServletMode(c, BufferedImage.TYPE_INT_ARGB);
    assertTrue(count(img, all(img), RED) < sharp);  // the line's edges blend into the background
    c.setBackground2(null);
    c.setBackground(new Color(255, 255, 255, 0));
    assertEquals(0, paintInServletMode(c, BufferedImage.TYPE_INT_ARGB).getRGB(1, 1) >>> 24);

    final BufferedImage buffer = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
    final int[] hooks = new int[1];
    LineChart w = new LineChart(1, 3) {
      public Image createImage(int width, int height) { return buffer; }
      public void renderOffScreen(Graphics g) { hooks[0]++; }
    };
    w.setSampleValues(0, new double[] {10, 50, 30});
    paintInWindowMode(w, 400, 300);
    assertFalse(w.needRender);
    assertTrue(count(buffer, all(buffer), Color.white) > 0);
    Graphics g = buffer.getGraphics();
    g.setColor(Color.black);
    g.fillRect(0, 0, 400, 300);
    paintInWindowMode(w, 400, 300);
    assertEquals(0, count(buffer, all(buffer), Color.white));  // nothing changed: the buffer was only copied
    w.setSampleValue(0, 0, 70);
    paintInWindowMode(w, 400, 300);
    assertTrue(count(buffer, all(buffer), Color.white) > 0);
    assertEquals(3, hooks[0]);

    BufferedImage external = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
    LineChart e = line(1, 3);
    e.getRenderer().setExternalGraphics(external.getGraphics(), external);
    paintInWindowMode(e, 400, 300);
    assertTrue(count(external, all(external), RED) > 0);
  }

  // Selection: a second click undoes it, another selection or null clears it; a legend entry that stands
  // for a sample (series -1) selects the sample and its legend entry together.
  @Test
  public void selectionTogglesAndClears() {
    PieChart c = new PieChart(1, 3);
    c.setSampleValues(0, new double[] {1, 2, 3});
    ChartSample a = c.getSample(0, 0), b = c.getSample(0, 1);
    c.select(a);
    assertTrue(c.isSelected(0, 0));
    c.select(a);
    assertFalse(c.isSelected(0, 0));
    c.select(a);
    c.select(b);
    assertFalse(a.isSelected());
    assertTrue(b.isSelected());
    b.setSeries(-1);
    c.select(b);
    assertEquals(0, b.getSeries());
    assertFalse(c.isSelected(0, 1));
    assertFalse(c.isSelected(1, -1));
    c.getSample(0, 2).setSeries(-1);
    c.select(c.getSample(0, 2));
    assertTrue(c.isSelected(0, 2) && c.isSelected(2, -1));
    ChartSample entry = new ChartSample(-1);
    entry.setSeries(1);
    c.select(entry);
    assertTrue(c.isSelected(1, -1));
    assertFalse(c.isSelected(0, 2) || c.isSelected(2, -1));
    c.select(null);
    assertFalse(c.isSelected(1, -1));
  }

  // The legend shows samples only for a one-series chart that is not a line chart and has no series
  // legend; the Legend's own labels win; there is an entry for every series.
  @Test
  public void legendShowsSeriesOrSamples() {
    String[] samples = {"a", "b", "c"};
    PieChart pie = new PieChart(1, 3);
    pie.setSampleLabels(samples);
    pie.setSeriesLabels(new String[] {"S"});
    assertArrayEquals(samples, pie.getLegendLabels());
    pie.setSeriesLegendOn(true);
    assertArrayEquals(new String[] {"S"}, pie.getLegendLabels());
    LineChart line = new LineChart(1, 3);
    line.setSampleLabels(samples);
    assertArrayEquals(new String[1], line.getLegendLabels());
    line.setSeriesCount(3);
    line.setSeriesLabels(new String[] {"x"});
    assertArrayEquals(new String[] {"x", null, null}, line.getLegendLabels());
    line.getLegend().setLegendLabels(new String[] {"own", "labels", "here", "too"});
    assertEquals("too", line.getLegendLabels()[3]);
    assertTrue(line.isSeriesEmpty(3));
  }

  // constructLabel: series label, sample label, value (with prefix and postfix), percent of the pie that
  // the slice covers, joined by the separator except after a line break; only the labels of the asked style.
  @Test
  public void constructsLabelsInOrder() {
    LineChart c = new LineChart(2, 2);
    c.setSampleValues(1, new double[] {4, 12.5});
    c.setSeriesLabels(new String[] {"A", "B"});
    c.setSampleLabels(new String[] {"Jan", "Feb"});
    c.setValueLabelsOn(true);
    c.setSampleLabelsOn(true);
    c.setSeriesLabelsOn(true);
    c.setValueLabelStyle(ChartRenderer.FLOATING);
    c.setSampleLabelStyle(ChartRenderer.BELOW_AND_FLOATING);
    c.setSeriesLabelStyle(ChartRenderer.FLOATING);
    c.setLabel("valueLabelPrefix", "$");
    c.setLabel("valueLabelPostfix_1", "k");
    assertEquals("B:Feb:$12.5k", c.constructLabel(1, 1, 3, true, null));
    assertEquals("B / Feb / 12.5", c.constructLabel(1, 1, 3, false, " / "));
    assertEquals("A:Jan", c.constructLabel(0, 0, 3, true, null));  // no value
    c.setSeriesLabels(new String[] {"A", "B\n"});
    assertEquals("B\nFeb:$12.5k", c.constructLabel(1, 1, 3, true, null));
    c.setSeriesLabelStyle(ChartRenderer.INSIDE);
    assertEquals("B\n", c.constructLabel(1, 1, 0, true, null));
    assertNull(c.constructLabel(1, 1, 5, true, null));

    PieChart one = new PieChart(1, 4);
    one.setSampleValues(0, new double[] {1, 1, 2, Double.NaN});
    one.setPercentLabelsOn(true);
    one.setPercentLabelStyle(ChartRenderer.OUTSIDE);
    assertEquals("50%", one.constructLabel(0, 2, 1, true, null));
    one.setSampleValue(0, 1, -1);  // a slice of its magnitude
    assertEquals("25%", one.constructLabel(0, 1, 1, true, null));
    assertEquals("50%", one.constructLabel(0, 2, 1, true, null));
    PieChart many = new PieChart(3, 2);
    many.setSampleValues(0, new double[] {1, 6});
    many.setSampleValues(1, new double[] {3, 1});
    many.setSampleValues(2, new double[] {6, 1});
    many.setPercentLabelsOn(true);
    many.setPercentLabelStyle(ChartRenderer.OUTSIDE);
    many.setValueLabelsOn(true);
    many.setValueLabelStyle(ChartRenderer.OUTSIDE);
    assertEquals("3:30%", many.constructLabel(1, 0, 1, true, null));
    assertEquals("1:12.5%", many.constructLabel(1, 1, 1, true, null));  // 1 of 6 + 1 + 1
  }

  // Data changes are recorded for hasDataChangedSince; other changes only ask for a new rendering.
  @Test
  public void recordsDataChanges() throws InterruptedException {
    LineChart c = line(1, 3);
    paintInServletMode(c, BufferedImage.TYPE_INT_ARGB);
    assertFalse(c.needRender);
    long t = System.currentTimeMillis();
    Thread.sleep(5);
    c.setTitle("T");
    assertTrue(c.needRender);
    assertFalse(c.hasDataChangedSince(t));
    c.setSampleValue(0, 1, 5);
    assertTrue(c.hasDataChangedSince(t));
    assertFalse(c.hasDataChangedSince(System.currentTimeMillis()));
  }

  // New counts keep the data that fits; new samples know their series and index, and the labels and the
  // legend selection follow the counts.
  @Test
  public void countChangesKeepDataInSize() {
    LineChart c = new LineChart(2, 3);
    c.setSampleValues(1, new double[] {1, 2, 3});
    c.setSampleLabels(new String[] {"a", "b", "c"});
    c.setSeriesCount(3);
    c.setSampleCount(5);
    assertEquals(3.0, c.getSampleValue(1, 2), 0);
    assertTrue(c.isSeriesEmpty(2));
    assertEquals(2, c.getSample(2, 4).getSeries());
    assertEquals(4, c.getSample(2, 4).getIndex());
    assertEquals(5, c.getSampleLabels().length);
    assertEquals(5, c.legendSelection.length);
    c.setSampleCount(2);
    assertArrayEquals(new String[] {"a", "b"}, c.getSampleLabels());
    assertNull(c.getSample(0, 2));
    assertTrue(paintInServletMode(c, BufferedImage.TYPE_INT_ARGB) != null);
    try {
      c.getSamples(3);
      assertTrue(false);
    } catch (IllegalArgumentException expected) {
    }
  }
}
