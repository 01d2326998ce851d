package com.bridalix.chart;

import static com.bridalix.chart.ChartTests.color;
import static com.bridalix.chart.ChartTests.count;
import static com.bridalix.chart.ChartTests.mouse;
import static com.bridalix.chart.ChartTests.paint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class PieChartTest {

  static final Color[] COLORS = {Color.red, new Color(0, 160, 0), Color.blue, Color.orange};

  static PieChart pie(int seriesCount, int sampleCount, double[] values) {
    PieChart chart = new PieChart(seriesCount, sampleCount);
    chart.setSampleColors(COLORS);
    chart.setSampleValues(0, values);
    chart.setServletModeOn(true);
    chart.setSize(300, 300);
    return chart;
  }

  // index is the slice's series and centerIndex its pie; with one series centerIndex is the slice.
  static Polygon slice(PieChart chart, int index, int centerIndex) {
    return ((PieChartRenderer) chart.getRenderer()).getSlicePolygon(index, centerIndex);
  }

  // Halfway from the center (corner 0) to the mean of the corners: inside a slice under 180 degrees, which
  // is convex, and nearer the center than the inside labels.
  static Point inside(Polygon p) {
    int x = 0, y = 0;
    for (int i = 0; i < p.npoints; i++) {
      x += p.xpoints[i];
      y += p.ypoints[i];
    }
    return new Point((p.xpoints[0] + x / p.npoints) / 2, (p.ypoints[0] + y / p.npoints) / 2);
  }

  // The top face of a pie: the bounds of its slices.
  static Rectangle pieBounds(PieChart chart, int slices, int pie) {
    Rectangle r = slice(chart, 0, pie).getBounds();
    for (int s = 1; s < slices; s++) {
      r = r.union(chart.getSeriesCount() == 1 ? slice(chart, 0, s).getBounds() : slice(chart, s, pie).getBounds());
    }
    return r;
  }

  // The point at a chart angle (degrees counterclockwise from three o'clock) and a share of the radius,
  // from a flat pie's slice polygon (corner 0 is the center, corner 1 on the rim).
  static Point at(Polygon p, double degrees, double share) {
    double r = Point.distance(p.xpoints[0], p.ypoints[0], p.xpoints[1], p.ypoints[1]);
    double a = Math.toRadians(degrees);
    return new Point(p.xpoints[0] + (int) Math.round(Math.cos(a) * r * share),
      p.ypoints[0] - (int) Math.round(Math.sin(a) * r * share));
  }

  // One pie with a slice per sample in its color, a pie label, percents inside, outside and pointing
  // in their colors, and a 3D pie that shows its side.
  @Test
  public void onePieHasASlicePerSampleWithItsLabels() {
    PieChart chart = pie(1, 4, new double[] {1, 2, 3, 4});
    chart.setSeriesLabels(new String[] {"Pie"});
    chart.setPieLabelsOn(true);
    chart.setPercentLabelsOn(true);
    chart.setInsideLabelColor(-1, Color.magenta);
    BufferedImage img = paint(chart, BufferedImage.TYPE_INT_RGB);
    for (int j = 0; j < 4; j++) {
      Polygon p = slice(chart, 0, j);
      assertEquals("slice " + j, COLORS[j], color(img, inside(p)));
      assertTrue("percent in slice " + j, count(img, p.getBounds(), Color.magenta) > 0);
    }
    Rectangle top = pieBounds(chart, 4, 0);
    assertTrue(count(img, new Rectangle(0, top.y + top.height + 1, 300, 20), Color.black) > 0);

    chart.set3DModeOn(true);
    chart.setAngle(45);
    chart.setDepth(0.4);
    chart.setPercentLabelStyle(ChartRenderer.OUTSIDE);
    chart.setOutsideLabelColor(0, Color.magenta);
    img = paint(chart, BufferedImage.TYPE_INT_RGB);
    top = pieBounds(chart, 4, 0);
    assertTrue(top.height < top.width * 0.6);
    // the side wall of slice 2 (at six o'clock) below the top face, 0.4 * 45 / 90 of the width high
    Rectangle wall = new Rectangle(top.x + top.width / 2 + 5, top.y + top.height + 2, 1, top.width / 5 - 4);
    assertEquals(wall.height, count(img, wall, chart.getRenderer().getDarker(Color.blue)));
    assertTrue(count(img, new Rectangle(0, 0, 300, 300), Color.magenta) > 0);
    top.grow(-10, -10);
    assertEquals(0, count(img, top, Color.magenta));

    chart.setPercentLabelStyle(ChartRenderer.POINTING);
    chart.setPointingLabelColor(-1, Color.magenta);
    img = paint(chart, BufferedImage.TYPE_INT_RGB);
    top = pieBounds(chart, 4, 0);
    assertTrue(count(img, new Rectangle(top.x + top.width, 0, 300, 300), Color.magenta) > 0);
    assertTrue(count(img, new Rectangle(0, 0, top.x, 300), Color.magenta) > 0);
  }

  // A one-series pie given more series becomes one pie per sample in a grid of cells, a slice per
  // series in the series colors; a pie's own inside label color shows in that pie only.
  @Test
  public void severalSeriesGiveAPiePerSample() {
    PieChart chart = pie(1, 3, new double[] {1, 2, 3});
    chart.setSeriesCount(2);
    chart.setSampleValues(1, new double[] {2, 2, 1});
    chart.setPercentLabelsOn(true);
    chart.setInsideLabelColor(1, Color.magenta);
    BufferedImage img = paint(chart, BufferedImage.TYPE_INT_RGB);
    Rectangle[] pies = new Rectangle[3];
    for (int i = 0; i < 3; i++) {
      for (int s = 0; s < 2; s++) {
        assertEquals("pie " + i + " slice " + s, COLORS[s], color(img, inside(slice(chart, s, i))));
      }
      pies[i] = pieBounds(chart, 2, i);
    }
    // 2 by 2 cells: pie 1 right of pie 0, pie 2 below it
    assertTrue(pies[1].x > pies[0].x + pies[0].width && Math.abs(pies[1].y - pies[0].y) < 3);
    assertTrue(pies[2].y > pies[0].y + pies[0].height && Math.abs(pies[2].x - pies[0].x) < 3);
    assertEquals(0, count(img, pies[0], Color.magenta));
    assertTrue(count(img, pies[1], Color.magenta) > 0);
    assertEquals(0, count(img, pies[2], Color.magenta));

    // outside labels, where the first series has no value in pie 1
    chart.getSample(0, 1).clearValue();
    chart.setPercentLabelStyle(ChartRenderer.OUTSIDE);
    chart.setOutsideLabelColor(1, Color.magenta);
    img = paint(chart, BufferedImage.TYPE_INT_RGB);
    assertTrue(count(img, new Rectangle(0, 0, 300, 300), Color.magenta) > 0);
  }

  // A drag on the pie turns it; after a drag longer than 150 ms the release selects nothing.
  @Test
  public void draggingTurnsThePie() throws InterruptedException {
    PieChart chart = pie(1, 4, new double[] {1, 1, 1, 1});
    BufferedImage img = paint(chart, BufferedImage.TYPE_INT_RGB);
    Polygon p = slice(chart, 0, 0);  // 90 to 0 degrees
    assertEquals(COLORS[0], color(img, at(p, 15, 0.5)));
    mouse(chart, MouseEvent.MOUSE_PRESSED, at(p, 45, 0.9));
    Thread.sleep(200);
    mouse(chart, MouseEvent.MOUSE_DRAGGED, at(p, 76, 0.9));
    mouse(chart, MouseEvent.MOUSE_RELEASED, at(p, 76, 0.9));
    assertEquals(30 - 360, chart.getRotationAngle(0));  // kept in (-360, 0]
    for (int j = 0; j < 4; j++) {
      assertFalse(chart.isSelected(0, j));
    }
    img = paint(chart, BufferedImage.TYPE_INT_RGB);
    assertEquals(COLORS[1], color(img, at(p, 15, 0.5)));  // slice 1 now runs from 30 to -60
  }

  // A free label that points at slice 2 of a one-series pie gets its arrow to that slice.
  @Test
  public void freeLabelPointsAtASlice() {
    PieChart chart = pie(1, 4, new double[] {1, 1, 1, 1});
    chart.setLabel("note", "Third");
    chart.setLabelPosition("note", 5, 5);
    chart.setLabelSample("note", 0, 2);
    BufferedImage img = paint(chart, BufferedImage.TYPE_INT_RGB);
    Point tip = ((PieChartRenderer) chart.getRenderer()).getSampleCenter(0, 2);
    assertTrue(slice(chart, 0, 2).contains(tip));
    assertEquals(Color.black, color(img, tip));
  }

  // Slices start at twelve o'clock and run clockwise in proportion to their values; a missing value takes
  // no angle; a rotation turns them counterclockwise and is kept in (-360, 0].
  @Test
  public void sliceAnglesFollowTheValuesAndTheRotation() {
    PieChart chart = pie(1, 3, new double[] {1, 0, 3});
    chart.getSample(0, 1).clearValue();
    paint(chart, BufferedImage.TYPE_INT_RGB);
    Polygon first = slice(chart, 0, 0), missing = slice(chart, 0, 1), last = slice(chart, 0, 2);
    Point c = new Point(first.xpoints[0], first.ypoints[0]);
    int n = first.npoints - 1;
    assertTrue(first.xpoints[1] == c.x && first.ypoints[1] < c.y);  // starts at 90
    assertTrue(first.ypoints[n] == c.y && first.xpoints[n] > c.x);  // ends at 0
    assertEquals(3, missing.npoints);
    assertEquals(new Point(first.xpoints[n], first.ypoints[n]), new Point(missing.xpoints[1], missing.ypoints[1]));
    assertEquals(new Point(missing.xpoints[1], missing.ypoints[1]), new Point(missing.xpoints[2], missing.ypoints[2]));
    n = last.npoints - 1;
    assertEquals(new Point(first.xpoints[1], first.ypoints[1]), new Point(last.xpoints[n], last.ypoints[n]));

    chart.setRotationAngle(0, 390);
    assertEquals(-330, chart.getRotationAngle(0));
    paint(chart, BufferedImage.TYPE_INT_RGB);
    first = slice(chart, 0, 0);
    double start = Math.toDegrees(Math.atan2(c.y - first.ypoints[1], first.xpoints[1] - c.x));
    assertEquals(120, start, 1);
  }

  // A drag turns the pie in whole 2-degree steps (1 degree not at all, 7 degrees 6), and the remainder stays
  // in the drag: 30 moves of one degree turn it 30. A press selects nothing, and the release after a drag
  // shorter than 150 ms selects the slice.
  @Test
  public void rotationStepsAndSelectOnRelease() {
    PieChart chart = pie(1, 4, new double[] {1, 1, 1, 1});
    paint(chart, BufferedImage.TYPE_INT_RGB);
    Polygon p = slice(chart, 0, 0);
    mouse(chart, MouseEvent.MOUSE_PRESSED, at(p, 45, 0.9));
    assertFalse(chart.isSelected(0, 0));
    mouse(chart, MouseEvent.MOUSE_DRAGGED, at(p, 46, 0.9));
    assertEquals(0, chart.getRotationAngle(0));
    mouse(chart, MouseEvent.MOUSE_DRAGGED, at(p, 52, 0.9));
    assertEquals(6 - 360, chart.getRotationAngle(0));
    for (int degrees = 53; degrees <= 75; degrees++) {
      mouse(chart, MouseEvent.MOUSE_DRAGGED, at(p, degrees, 0.9));
    }
    assertEquals(30 - 360, chart.getRotationAngle(0), 2);
    mouse(chart, MouseEvent.MOUSE_DRAGGED, at(p, 45, 0.9));
    assertEquals(0, chart.getRotationAngle(0));
    mouse(chart, MouseEvent.MOUSE_RELEASED, at(p, 45, 0.9));
    assertTrue(chart.isSelected(0, 0));
  }

  // A slice selected in the detached style is drawn and hit a fifth of the radius out along its bisector:
  // past the rim, and no longer in the gap it left.
  @Test
  public void detachedSliceIsHitWhereItIsDrawn() {
    PieChart chart = pie(1, 4, new double[] {1, 1, 1, 1});
    chart.setSelectionStyle(PieChartRenderer.SELECTION_STYLE_DETACHED);
    paint(chart, BufferedImage.TYPE_INT_RGB);
    Polygon p = slice(chart, 0, 0);
    PieChartRenderer renderer = (PieChartRenderer) chart.getRenderer();
    assertNull(renderer.checkSelection(at(p, 45, 1.1)));
    assertSame(chart.getSample(0, 0), renderer.checkSelection(at(p, 45, 0.1)));

    chart.select(chart.getSample(0, 0));
    BufferedImage img = paint(chart, BufferedImage.TYPE_INT_RGB);
    assertEquals(COLORS[0], color(img, at(p, 45, 1.1)));
    assertSame(chart.getSample(0, 0), renderer.checkSelection(at(p, 45, 1.1)));
    assertEquals(Color.white, color(img, at(p, 45, 0.1)));
    assertNull(renderer.checkSelection(at(p, 45, 0.1)));

    chart.setRotationAngle(0, -90);  // slice 3 now runs from -270 to -360, a turn below where slice 0 was
    chart.select(chart.getSample(0, 3));
    paint(chart, BufferedImage.TYPE_INT_RGB);
    assertSame(chart.getSample(0, 3), renderer.checkSelection(at(p, 45, 1.1)));
  }
}
