package com.bridalix.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.math.BigDecimal;
import java.math.RoundingMode;

// Computes the value scale of a chart with a grid, and paints the grid, the mouse box and the zoom-out button.

public class GridRenderer extends Renderer {

  int[] baselineY = new int[0];  // y of each range's base, set by calculateScale
  // The scale of each range, set by calculateScale: the step between two labels (0 for an empty range)
  // and the decimals its labels are written with.
  double[] steps = new double[0];
  int[] decimals = new int[0];

  // The box being dragged for a zoom, in screen pixels: x, y is the press point, and width and height
  // follow the mouse (negative to the left or up). Null while no box is dragged.
  Rectangle mouseBox;
  // Where the zoom-out button was painted; null while it is not shown.
  Rectangle zoomOutButton;
  // The room that calculateBounds took at the right of the graph for range 1's labels (0 without them):
  // a legend at the right must start past it.
  int rightScaleWidth;

  public GridRenderer(GenericChart chart) {
    super(chart);
  }

  Font getScaleFont() {
    Font font = getFont("valueLabelFont");
    return font != null ? font : getFont("font");
  }

  // Makes room in the graph bounds for the title (painted at the top of the chart), for half a label
  // height at the top (the top label is centred on the graph's top edge), for the labels of range 0 at
  // the left and, when a series is drawn against range 1, for that range's labels at the right.
  void calculateBounds(Grid grid, Rectangle bounds) {
    String title = chart.getTitle();
    if (chart.isTitleOn() && title != null) {
      int h = getLabelSize(title, getFontMetrics(getFont("titleFont"))).height;
      bounds.y += h;
      bounds.height -= h;
    }
    FontMetrics fm = getFontMetrics(getScaleFont());
    bounds.y += fm.getHeight() / 2;
    bounds.height -= fm.getHeight() / 2;
    // The labels depend on the height only.
    calculateScale(grid, bounds);
    int left = getScaleWidth(0, fm);
    bounds.x += left;
    bounds.width -= left;
    rightScaleWidth = isRightScaleOn() ? getScaleWidth(1, fm) : 0;
    bounds.width -= rightScaleWidth;
  }

  // Room for a range's labels: the widest label, its tick and a gap.
  int getScaleWidth(int range, FontMetrics fm) {
    int width = 0;
    double[] values = getScaleValues(range);
    for (int i = 0; i < values.length; i++)
      width = Math.max(width, fm.stringWidth(formatScaleValue(range, values[i])));
    return width + 7;
  }

  // Range 1 gets a scale at the right when a series is drawn against it.
  boolean isRightScaleOn() {
    Chart c = (Chart) chart;
    if (c.getRangeCount() < 2) return false;
    for (int i = 0; i < c.getSeriesCount(); i++)
      if (c.getSeriesRange(i) == 1) return true;
    return false;
  }

  // Works out for each range a step of 1, 2 or 5 times a power of ten that puts the labels at least two
  // label heights apart, and baselineY: the y of 0, or of the range's edge nearest to 0 when the range
  // does not hold 0.
  void calculateScale(Grid grid, Rectangle bounds) {
    Chart c = (Chart) chart;
    int n = c.getRangeCount();
    steps = new double[n];
    decimals = new int[n];
    baselineY = new int[n];
    FontMetrics fm = getFontMetrics(getScaleFont());
    int maxSteps = Math.max(1, bounds.height / (2 * fm.getHeight()));
    for (int r = 0; r < n; r++) {
      double lower = c.getCurrentLowerRange(r);
      double upper = c.getCurrentRange(r);
      double span = Math.abs(upper - lower);
      if (span > 0) {
        double rough = span / maxSteps;
        int exponent = (int) Math.floor(Math.log10(rough));
        double f = rough / Math.pow(10, exponent);
        double nice = f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10;
        if (nice == 10) {
          nice = 1;
          exponent++;
        }
        steps[r] = nice * Math.pow(10, exponent);
        decimals[r] = Math.max(0, -exponent);
      }
      double base = Math.max(lower, 0);
      base = Math.min(Math.max(base, Math.min(lower, upper)), Math.max(lower, upper));
      baselineY[r] = getValueY(r, base, bounds);
    }
  }

  // The y of a value of a range in the graph bounds, as LineChartRenderer maps the values; the bottom
  // edge for an empty range.
  int getValueY(int range, double value, Rectangle bounds) {
    Chart c = (Chart) chart;
    double lower = c.getCurrentLowerRange(range);
    double upper = c.getCurrentRange(range);
    if (upper == lower) return bounds.y + bounds.height;
    return (int) Math.round(bounds.y + bounds.height - (value - lower) / (upper - lower) * bounds.height);
  }

  // The values of a range's labels: the multiples of its step inside the range.
  double[] getScaleValues(int range) {
    double step = steps[range];
    if (step == 0) return new double[0];
    Chart c = (Chart) chart;
    double lower = c.getCurrentLowerRange(range);
    double upper = c.getCurrentRange(range);
    // The slack keeps an edge that is a multiple of the step despite rounding in the division.
    long first = (long) Math.ceil(Math.min(lower, upper) / step - 1e-9);
    long last = (long) Math.floor(Math.max(lower, upper) / step + 1e-9);
    double[] values = new double[(int) Math.max(0, last - first + 1)];
    for (int i = 0; i < values.length; i++) values[i] = (first + i) * step;
    return values;
  }

  String formatScaleValue(int range, double value) {
    return BigDecimal.valueOf(value).setScale(decimals[range], RoundingMode.HALF_UP).toPlainString();
  }

  Rectangle getDataBounds(Grid grid) {
    if (chart instanceof Chart) return ((Chart) chart).getDataBounds(chart.getGraphBounds());
    return new Rectangle(chart.getGraphBounds());
  }

  // Paints the graph area in the chart background, the grid lines of range 0's scale, the axes and the
  // scales. In 3D the graph bounds are the back wall; the front lies depth3dPoint.x to the left and
  // -depth3dPoint.y down (where the renderer draws series 0), joined to the back by the floor and the
  // left wall; range 0's scale stands at the front.
  void paintGrid(Graphics g, Grid grid, Rectangle bounds) {
    Point depth = chart.is3DModeOn() ? chart.renderer.depth3dPoint : new Point();
    int dx = depth.x;
    int dy = depth.y;
    int x = bounds.x;
    int y = bounds.y;
    int w = bounds.width;
    int h = bounds.height;
    Color back = chart.getChartBackground();
    Color fore = chart.getChartForeground();
    g.setColor(back);
    g.fillRect(x, y, w, h);
    boolean is3D = dx != 0 || dy != 0;
    if (is3D) {
      g.setColor(mix(back, fore, 0.1f));
      g.fillPolygon(new int[] {x, x + w, x + w - dx, x - dx}, new int[] {y + h, y + h, y + h - dy, y + h - dy}, 4);
      g.fillPolygon(new int[] {x, x, x - dx, x - dx}, new int[] {y, y + h, y + h - dy, y - dy}, 4);
    }
    g.setColor(mix(back, fore, 0.25f));
    double[] values = getScaleValues(0);
    for (int i = 0; i < values.length; i++) {
      int vy = getValueY(0, values[i], bounds);
      g.drawLine(x, vy, x + w, vy);
      if (is3D) g.drawLine(x, vy, x - dx, vy - dy);
    }
    g.setColor(fore);
    g.drawLine(x - dx, y - dy, x - dx, y + h - dy);
    g.drawLine(x - dx, y + h - dy, x + w - dx, y + h - dy);
    if (is3D) {
      g.drawLine(x, y, x, y + h);
      g.drawLine(x, y + h, x + w, y + h);
      g.drawLine(x, y, x - dx, y - dy);
      g.drawLine(x, y + h, x - dx, y + h - dy);
      g.drawLine(x + w, y + h, x + w - dx, y + h - dy);
    }
    paintScale(g, 0, x - dx, -dy, bounds, true);
    // Range 1 stands at the right edge of the back wall.
    if (isRightScaleOn()) {
      g.setColor(fore);
      g.drawLine(x + w, y, x + w, y + h);
      paintScale(g, 1, x + w, 0, bounds, false);
    }
  }

  // Paints a range's ticks and labels along the axis at axisX, shifted down by shiftY (the 3D front).
  void paintScale(Graphics g, int range, int axisX, int shiftY, Rectangle bounds, boolean left) {
    Font font = getScaleFont();
    FontMetrics fm = getFontMetrics(font);
    g.setFont(font);
    double[] values = getScaleValues(range);
    for (int i = 0; i < values.length; i++) {
      int vy = getValueY(range, values[i], bounds) + shiftY;
      String label = formatScaleValue(range, values[i]);
      g.setColor(chart.getChartForeground());
      g.drawLine(left ? axisX - 3 : axisX, vy, left ? axisX : axisX + 3, vy);
      g.setColor(chart.getForeground());
      int lx = left ? axisX - 5 - fm.stringWidth(label) : axisX + 5;
      g.drawString(label, lx, vy + (fm.getAscent() - fm.getDescent()) / 2);
    }
  }

  // The color a fraction f of the way from a to b.
  static Color mix(Color a, Color b, float f) {
    return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * f),
      Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * f),
      Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * f));
  }

  // While zoomed, a small button with a magnifier and a minus at the top right of the graph; a press on
  // it zooms out (Chart.handleSelection).
  void paintZoomOutButton(Graphics g, Grid grid, Rectangle bounds) {
    if (!(chart instanceof Chart) || !((Chart) chart).isZoomed()) {
      zoomOutButton = null;
      return;
    }
    Rectangle b = new Rectangle(bounds.x + bounds.width - 17, bounds.y + 3, 14, 14);
    paintBox(g, Color.lightGray, b.x, b.y, b.width, b.height, false);
    g.setColor(Color.black);
    g.drawOval(b.x + 2, b.y + 2, 7, 7);
    g.drawLine(b.x + 4, b.y + 5, b.x + 7, b.y + 5);
    g.drawLine(b.x + 9, b.y + 9, b.x + 11, b.y + 11);
    zoomOutButton = b;
  }

  // The box being dragged, as a dashed rectangle in the chart foreground.
  void paintMouseBox(Graphics g) {
    if (mouseBox == null) return;
    Rectangle r = normalized(mouseBox);
    Graphics2D g2 = (Graphics2D) g;
    Stroke stroke = g2.getStroke();
    g2.setColor(chart.getChartForeground());
    g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {3, 3}, 0));
    g2.drawRect(r.x, r.y, r.width, r.height);
    g2.setStroke(stroke);
  }

  // A box with a width and height of zero or more, for one dragged to the left or up.
  static Rectangle normalized(Rectangle r) {
    return new Rectangle(Math.min(r.x, r.x + r.width), Math.min(r.y, r.y + r.height),
      Math.abs(r.width), Math.abs(r.height));
  }
}
