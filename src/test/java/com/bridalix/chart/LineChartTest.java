package com.bridalix.chart;

import static com.bridalix.chart.ChartTests.count;
import static com.bridalix.chart.ChartTests.is;
import static com.bridalix.chart.ChartTests.paintInServletMode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class LineChartTest {

  static final double NaN = Double.NaN;
  static final Color RED = new Color(220, 0, 0), BLUE = new Color(0, 0, 220), GREEN = new Color(0, 160, 0),
    YELLOW = new Color(240, 220, 0);

  // A chart of the given rows of values, colored red, blue, green, range 0 to 100.
  static LineChart chart(double[][] values) {
    LineChart c = new LineChart(values.length, values[0].length);
    for (int i = 0; i < values.length; i++)
      c.setSampleValues(i, values[i]);
    c.setSampleColors(new Color[] {RED, BLUE, GREEN});
    c.setRange(0, 100);
    return c;
  }

  static int notWhite(BufferedImage img, Rectangle r) {
    r = r.intersection(new Rectangle(img.getWidth(), img.getHeight()));
    return r.width * r.height - count(img, r, Color.white);
  }

  // The y that a value of the range 0 to 100 gives in the graph.
  static int yOf(LineChart c, double value) {
    Rectangle gb = c.getGraphBounds();
    return (int) Math.round(gb.y + gb.height - value / 100 * gb.height);
  }

  static int xOf(LineChart c, int sample) {
    Rectangle gb = c.getGraphBounds();
    return (int) Math.round(gb.x + (double) gb.width * sample / (c.getSampleCount() - 1));
  }

  // Title, grid with its scale, a line per series at its values, sample labels with ticks, legend.
  @Test
  public void paintsLineChart() {
    LineChart c = chart(new double[][] {{20, 40, 60, 40, 20}, {80, 70, 90, 75, 85}});
    c.setTitle("Sales");
    c.setTitleOn(true);
    c.setSampleLabels(new String[] {"Mon", "Tue", "Wed", "Thu", "Fri"});
    c.setSampleLabelsOn(true);
    c.setSampleLabelStyle(ChartRenderer.BELOW);
    c.setSeriesLabels(new String[] {"North", "South"});
    c.getLegend().setLegendOn(true);
    BufferedImage img = paintInServletMode(c, BufferedImage.TYPE_INT_RGB);
    Rectangle gb = c.getGraphBounds();
    // the line of each series passes through its values (the outer samples lie on the clipped border)
    for (int i = 0; i < 2; i++)
      for (int j = 1; j < 4; j++) {
        Point p = c.getSamplePoint(j, i);
        assertEquals(xOf(c, j), p.x);
        assertEquals(yOf(c, c.getSampleValue(i, j)), p.y);
        assertTrue("series " + i + " sample " + j, is(img, p.x, p.y, i == 0 ? RED : BLUE));
      }
    assertTrue("title", notWhite(img, new Rectangle(150, 0, 100, gb.y)) > 0);
    assertTrue("value scale", notWhite(img, new Rectangle(0, gb.y, gb.x - 2, gb.height)) > 0);
    assertTrue("sample label", notWhite(img, new Rectangle(xOf(c, 2) - 15, gb.y + gb.height + 4, 30, 25)) > 0);
    assertTrue("tick", notWhite(img, new Rectangle(xOf(c, 2), gb.y + gb.height + 1, 1, 3)) > 0);
    Rectangle right = new Rectangle(gb.x + gb.width + 2, 0, 400, 300);
    assertTrue("legend", count(img, right, RED) > 0 && count(img, right, BLUE) > 0);
  }

  // Line width, dash stroke, an area between two series, markers on a series without its line.
  @Test
  public void paintsLineStyles() {
    LineChart c = chart(new double[][] {{20, 20, 20, 20, 20}, {50, 50, 50, 50, 50}, {80, 80, 80, 80, 80}});
    c.setLineWidth(0, 5);
    c.setLineStroke(1, new float[] {4, 4});
    c.setAreaSeries(new int[][] {{1, 2}});
    c.setAreaColors(new Color[] {YELLOW});
    c.setSeriesLineOn(2, false);
    c.setSampleHighlightOn(2, true);
    c.setSampleHighlightStyle(2, 5);
    c.setSampleHighlightSize(2, 10);
    BufferedImage img = paintInServletMode(c, BufferedImage.TYPE_INT_RGB);
    int mid = (xOf(c, 1) + xOf(c, 2)) / 2;
    assertTrue("wide line", is(img, mid, yOf(c, 20) + 2, RED) && is(img, mid, yOf(c, 20) - 2, RED));
    int dashed = count(img, new Rectangle(xOf(c, 1), yOf(c, 50), xOf(c, 3) - xOf(c, 1), 1), BLUE);
    assertTrue("dashes " + dashed, dashed > 0 && dashed < 0.8 * (xOf(c, 3) - xOf(c, 1)));
    assertTrue("area", is(img, mid, yOf(c, 65), YELLOW));
    Point p = c.getSamplePoint(2, 2);
    assertTrue("filled marker", is(img, p.x + 3, p.y + 3, GREEN) && is(img, p.x - 3, p.y - 3, GREEN));
    assertTrue("no line", !is(img, mid, p.y, GREEN));
  }

  // A shaded line (style 1) is painted along its points, and its outline corners are found even
  // where the stroked outline repeats its first point (no stray edges to the corner of the chart). With
  // markers, 2D after 3D paints as 2D alone.
  @Test
  public void paintsShadedLine() {
    LineChart c = chart(new double[][] {{20, 60, 40, 70, 30}});
    c.setLineStyle(0, 1);
    c.setLineWidth(0, 8);
    BufferedImage img = paintInServletMode(c, BufferedImage.TYPE_INT_RGB);
    Point p = c.getSamplePoint(2, 0);
    assertTrue("line", notWhite(img, new Rectangle(p.x - 1, p.y - 1, 3, 3)) == 9);
    assertEquals("corner", 0, notWhite(img, new Rectangle(0, 0, 10, 10)));

    c.setSampleHighlightOn(0, true);
    img = paintInServletMode(c, BufferedImage.TYPE_INT_RGB);
    c.set3DModeOn(true);
    paintInServletMode(c, BufferedImage.TYPE_INT_RGB);
    c.set3DModeOn(false);
    BufferedImage after3D = paintInServletMode(c, BufferedImage.TYPE_INT_RGB);
    assertArrayEquals(img.getRGB(0, 0, 400, 300, null, 0, 400), after3D.getRGB(0, 0, 400, 300, null, 0, 400));
  }

  // A value label on the point, a floating series label, a gap at a missing value.
  @Test
  public void paintsValueLabelsAndGap() {
    LineChart c = chart(new double[][] {{30, 60, NaN, 50, 40}});
    c.setValueLabelsOn(true);
    c.setValueLabelStyle(ChartRenderer.INSIDE);
    c.setValueLabelColor(0, GREEN);
    c.setSeriesLabels(new String[] {"Rain"});
    c.setSeriesLabelsOn(true);
    c.setSeriesLabelStyle(ChartRenderer.OUTSIDE);
    c.setSeriesLabelColor(0, BLUE);
    BufferedImage img = paintInServletMode(c, BufferedImage.TYPE_INT_RGB);
    Point p = c.getSamplePoint(1, 0);
    assertTrue("value label", count(img, new Rectangle(p.x - 20, p.y - 10, 40, 20), GREEN) > 0);
    assertTrue("floating label", count(img, new Rectangle(p.x - 40, p.y - 40, 80, 80), BLUE) > 0);
    Rectangle gb = c.getGraphBounds();
    assertEquals("gap", 0, count(img, new Rectangle(xOf(c, 2) - 1, gb.y, 3, gb.height), RED));
    assertNull(c.getSamplePoint(2, 0));
  }

  // Connected lines bridge a missing value; without them the line breaks there.
  @Test
  public void connectsMissingValues() {
    LineChart c = chart(new double[][] {{50, 50, NaN, 50, 50}});
    BufferedImage img = paintInServletMode(c, BufferedImage.TYPE_INT_RGB);
    assertTrue(!is(img, xOf(c, 2), yOf(c, 50), RED));
    c.setConnectedLinesOn(0, true);
    img = paintInServletMode(c, BufferedImage.TYPE_INT_RGB);
    assertTrue(is(img, xOf(c, 2), yOf(c, 50), RED));
    assertNull(c.getSamplePoint(2, 0));
  }

  // Stacked series sum up: each line sits at the total of its series and those below, filled down to the
  // line below it.
  @Test
  public void stacksSeries() {
    LineChart c = chart(new double[][] {{10, 20, 30}, {30, 30, 30}});
    c.setStackedOn(true);
    BufferedImage img = paintInServletMode(c, BufferedImage.TYPE_INT_RGB);
    for (int j = 0; j < 3; j++)
      assertEquals(yOf(c, c.getSampleValue(0, j) + 30), c.getSamplePoint(j, 1).y, 1);
    int x = xOf(c, 1);
    assertTrue(is(img, x, yOf(c, 10), RED));
    assertTrue(is(img, x, yOf(c, 40), BLUE));
  }

  // A missing stacked value counts as 0 for the series above it, or with interpolation on as a value
  // between its neighbours; with connected lines that value is also stored in the chart.
  @Test
  public void interpolatesStackedMissingValues() {
    LineChart c = chart(new double[][] {{10, NaN, NaN, 40}, {20, 20, 20, 20}});
    c.setStackedOn(true);
    paintInServletMode(c, BufferedImage.TYPE_INT_RGB);
    assertEquals(yOf(c, 20), c.getSamplePoint(1, 1).y, 1);
    c.setMissingValuesInterpolated(true);
    paintInServletMode(c, BufferedImage.TYPE_INT_RGB);
    assertEquals(yOf(c, 40), c.getSamplePoint(1, 1).y, 1);
    assertEquals(yOf(c, 50), c.getSamplePoint(2, 1).y, 1);
    assertNull(c.getSamplePoint(1, 0));
    c.setConnectedLinesOn(0, true);
    paintInServletMode(c, BufferedImage.TYPE_INT_RGB);
    assertEquals(20, c.getSampleValue(0, 1), 0.001);
    assertNotNull(c.getSamplePoint(1, 0));
  }

  // 3D with a given depth of 8 pixels: the depth edge is (10, -6); in the combined layout each series
  // steps forward by its share of it, in layout 1 only in y, and stacked series are not stepped.
  @Test
  public void offsetsSeriesIn3D() {
    LineChart c = chart(new double[][] {{50, 50, 50, 50}, {50, 50, 50, 50}});
    c.set3DModeOn(true);
    c.setDepth3D(8);
    BufferedImage img = paintInServletMode(c, BufferedImage.TYPE_INT_RGB);
    Point p0 = c.getSamplePoint(1, 0), p1 = c.getSamplePoint(1, 1);
    assertEquals(new Point(xOf(c, 1) - 10, yOf(c, 50) + 6), p0);
    assertEquals(new Point(p0.x + 5, p0.y - 3), p1);
    int mid = (xOf(c, 1) + xOf(c, 2)) / 2 - 10;
    assertTrue(is(img, mid, p0.y - 1, RED) && is(img, mid, p1.y - 1, BLUE));
    // a click on the point selects that sample
    ChartSample s = c.getRenderer().checkSelection(p1);
    assertEquals(1, s.getSeries());
    assertEquals(1, s.getIndex());

    c.setLine3DLayout(1);
    paintInServletMode(c, BufferedImage.TYPE_INT_RGB);
    assertEquals(new Point(c.getSamplePoint(1, 0).x, c.getSamplePoint(1, 0).y - 3), c.getSamplePoint(1, 1));
    c.setStackedOn(true);
    paintInServletMode(c, BufferedImage.TYPE_INT_RGB);
    assertEquals(new Point(xOf(c, 1) - 10, yOf(c, 50) + 6), c.getSamplePoint(1, 0));
    assertEquals(yOf(c, 100) + 6, c.getSamplePoint(1, 1).y, 1);
  }
}
