package com.bridalix.chart;

import static com.bridalix.chart.ChartTests.mouse;
import static com.bridalix.chart.ChartTests.paint;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class GridRendererTest {

  static final Color BLUE = new Color(0, 0, 220);

  // One series of 11 samples 0, 10, ... 100 against the range 0 to 100, in servlet mode.
  static LineChart chart() {
    LineChart c = new LineChart(1, 11);
    double[] v = new double[11];
    for (int i = 0; i < v.length; i++) v[i] = i * 10;
    c.setSampleValues(0, v);
    c.setSampleColors(new Color[] {BLUE});
    c.setServletModeOn(true);
    c.setSize(400, 300);
    return c;
  }

  static void drag(LineChart c, int x1, int y1, int x2, int y2) {
    mouse(c, MouseEvent.MOUSE_PRESSED, x1, y1);
    mouse(c, MouseEvent.MOUSE_DRAGGED, x2, y2);
    mouse(c, MouseEvent.MOUSE_RELEASED, x2, y2);
  }

  static int x(Rectangle b, int sample) { return (int) Math.round(b.x + b.width * sample / 10.0); }
  static int y(Rectangle b, double value) { return (int) Math.round(b.y + b.height - value / 100 * b.height); }

  // With zoom on, a box dragged over the graph is shown while dragged and zooms the graph to it:
  // the current ranges to its top and bottom, the samples to those at its edges, spread over the whole
  // graph; the zoom-out button gives back the full range.
  @Test
  public void zoomsToDraggedBoxAndZoomsOut() {
    LineChart c = chart();
    c.setZoomOn(true);
    paint(c, BufferedImage.TYPE_INT_RGB);
    Rectangle b = c.getGraphBounds();
    int x1 = x(b, 2), y1 = y(b, 75), x2 = x(b, 6), y2 = y(b, 25);

    mouse(c, MouseEvent.MOUSE_PRESSED, x1, y1);
    mouse(c, MouseEvent.MOUSE_DRAGGED, x2, y2);
    BufferedImage img = paint(c, BufferedImage.TYPE_INT_RGB);
    // The dashed box starts with a dash at its top left corner, in the chart foreground.
    assertEquals(Color.black.getRGB(), img.getRGB(x1, y1));
    assertEquals(Color.black.getRGB(), img.getRGB(x1 + 1, y1));
    assertEquals(100, c.getCurrentRange(0), 0);
    mouse(c, MouseEvent.MOUSE_RELEASED, x2, y2);

    double pixel = 100.0 / b.height;
    assertEquals(75, c.getCurrentRange(0), pixel);
    assertEquals(25, c.getCurrentLowerRange(0), pixel);
    assertEquals(100, c.getRange(0), 0);
    assertArrayEquals(new int[] {2, 5}, c.getVisibleSamples());

    // Painted zoomed: samples 2 and 6 on the graph's edges, value 50 (sample 5) halfway up.
    img = paint(c, BufferedImage.TYPE_INT_RGB);
    Rectangle z = c.getGraphBounds();
    int[][][] points = ((LineChartRenderer) c.getRenderer()).samplePoints;
    assertEquals(z.x, points[0][2][0], 1);
    assertEquals(z.x + z.width, points[0][6][0], 1);
    assertEquals(z.y + z.height / 2, points[0][5][1], 1);
    // No box is left after the release, and the button is shown.
    assertEquals(Color.white.getRGB(), img.getRGB(x1, y1));
    Rectangle button = c.gridRenderer.zoomOutButton;
    assertNotNull(button);
    assertTrue(z.contains(button));

    mouse(c, MouseEvent.MOUSE_PRESSED, button.x + 5, button.y + 5);
    mouse(c, MouseEvent.MOUSE_RELEASED, button.x + 5, button.y + 5);
    assertEquals(100, c.getCurrentRange(0), 0);
    assertEquals(0, c.getCurrentLowerRange(0), 0);
    assertArrayEquals(new int[] {0, 11}, c.getVisibleSamples());
    paint(c, BufferedImage.TYPE_INT_RGB);
    assertNull(c.gridRenderer.zoomOutButton);
    assertEquals(c.getGraphBounds().x + c.getGraphBounds().width, points[0][10][0], 1);
  }

  // A box under 4 pixels wide or high is a click: it selects the sample under it and does not zoom;
  // without zoom on a drag selects on the press and never zooms.
  @Test
  public void smallBoxSelectsAndNoZoomWhenOff() {
    LineChart c = chart();
    c.setZoomOn(true);
    paint(c, BufferedImage.TYPE_INT_RGB);
    Rectangle b = c.getGraphBounds();
    drag(c, x(b, 4), y(b, 40), x(b, 4) + 30, y(b, 40) + 3);
    assertTrue(c.isSelected(0, 4));
    assertArrayEquals(new int[] {0, 11}, c.getVisibleSamples());
    assertEquals(100, c.getCurrentRange(0), 0);

    c = chart();
    paint(c, BufferedImage.TYPE_INT_RGB);
    drag(c, x(b, 2), y(b, 20), x(b, 6), y(b, 80));
    assertTrue(c.isSelected(0, 2));
    assertEquals(100, c.getCurrentRange(0), 0);
    assertArrayEquals(new int[] {0, 11}, c.getVisibleSamples());
  }

  // Steps are 1, 2 or 5 times a power of ten, no more than one per two label heights, labels are the
  // multiples of the step inside the range (either way round), written with the step's decimals.
  @Test
  public void scaleTakesNiceSteps() {
    LineChart c = chart();
    GridRenderer gr = c.gridRenderer;
    int lh = gr.getFontMetrics(gr.getScaleFont()).getHeight();
    Rectangle r = new Rectangle(50, 20, 300, 2 * lh * 5);  // room for 5 steps
    c.setLowerRange(0, 0);
    c.setRange(0, 100);
    c.setLowerRange(1, 0);
    c.setRange(1, 1);
    c.setLowerRange(2, -3);
    c.setRange(2, 4);
    c.setLowerRange(3, 1000);
    c.setRange(3, 0);
    gr.calculateScale(c.getGrid(), r);
    assertEquals(20, gr.steps[0], 0);
    assertArrayEquals(new double[] {0, 20, 40, 60, 80, 100}, gr.getScaleValues(0), 1e-9);
    assertEquals("100", gr.formatScaleValue(0, 100));
    assertEquals(0.2, gr.steps[1], 1e-12);
    assertEquals("0.6", gr.formatScaleValue(1, gr.getScaleValues(1)[3]));
    assertArrayEquals(new double[] {-2, 0, 2, 4}, gr.getScaleValues(2), 1e-9);
    assertEquals(200, gr.steps[3], 0);
    assertEquals(6, gr.getScaleValues(3).length);
    // A lower range above the range stays at the bottom: the values grow downwards.
    assertEquals(r.y + r.height, gr.getValueY(3, 1000, r));
    assertEquals(r.y, gr.getValueY(3, 0, r));
  }

  // baselineY is the y of 0 for a range that crosses 0, else the edge nearest to 0; the stacked series 0
  // is filled down to it.
  @Test
  public void baselineIsZeroClampedIntoRange() {
    LineChart c = chart();
    GridRenderer gr = c.gridRenderer;
    Rectangle r = new Rectangle(50, 20, 300, 200);
    c.setLowerRange(0, -50);
    c.setRange(0, 150);
    c.setLowerRange(1, 20);
    c.setRange(1, 100);
    c.setLowerRange(2, -100);
    c.setRange(2, -20);
    gr.calculateScale(c.getGrid(), r);
    assertArrayEquals(new int[] {170, 220, 20}, gr.baselineY);

    // A stacked chart fills series 0 from its line down to that y.
    c = chart();
    c.setStackedOn(true);
    c.setLowerRange(0, -50);
    c.setRange(0, 150);
    BufferedImage img = paint(c, BufferedImage.TYPE_INT_RGB);
    Rectangle b = c.getGraphBounds();
    int zero = b.y + b.height * 3 / 4;
    assertEquals(zero, c.gridRenderer.baselineY[0], 1);
    int xs = x(b, 8);
    assertEquals(BLUE.getRGB(), img.getRGB(xs, zero - 3));
    assertEquals(Color.white.getRGB(), img.getRGB(xs, zero + 10));
  }

  // While zoomed in on samples the data bounds are wider than the graph and shifted so that the first
  // visible sample falls on the left edge and the last on the right edge; a range 1 series gets a
  // second scale, which takes room at the right.
  @Test
  public void dataBoundsSpreadVisibleSamplesOverGraph() {
    LineChart c = chart();
    Rectangle g = new Rectangle(40, 10, 400, 100);
    assertEquals(g, c.getDataBounds(g));
    c.visibleSamples = new int[] {2, 5};
    assertEquals(new Rectangle(-160, 10, 1000, 100), c.getDataBounds(g));

    c = chart();
    paint(c, BufferedImage.TYPE_INT_RGB);
    int width = c.getGraphBounds().width;
    c.setSeriesRange(0, 1);
    c.setRange(1, 1000);
    paint(c, BufferedImage.TYPE_INT_RGB);
    assertTrue(c.gridRenderer.rightScaleWidth > 0);
    assertEquals(width - c.gridRenderer.rightScaleWidth, c.getGraphBounds().width);
  }
}
