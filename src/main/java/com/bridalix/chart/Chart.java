package com.bridalix.chart;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

// A chart with a grid: value ranges, the zoom of those ranges, and the samples shown along the graph.

public abstract class Chart extends GenericChart {

  // The value range of each range index, as the caller set it. A series is drawn against range 0
  // unless setSeriesRange points it at another.
  double[] ranges = {100};
  double[] lowerRanges = {0};
  int[] seriesRanges = new int[0];

  // The zoom: null while not zoomed. The current ranges replace the ranges, and visibleSamples
  // holds {first, count} of the samples spread over the graph.
  double[] currentRanges;
  double[] currentLowerRanges;
  int[] visibleSamples;

  Color[] sampleColors2 = new Color[0];  // the second color of each series' gradient
  boolean rightToLeftScrollingOn;

  public Chart(int seriesCount, int sampleCount) {
    super(seriesCount, sampleCount);
  }

  // The second color of a series' gradient, null when the series has none.
  public Color getSampleColor2(int series) {
    return series < sampleColors2.length ? sampleColors2[series] : null;
  }

  public void setSampleColor2(int series, Color color) {
    sampleColors2 = setColor(sampleColors2, series, color);
    changed(false);
  }

  public double getRange(int index) { return ranges[index]; }
  public double getLowerRange(int index) { return lowerRanges[index]; }

  // The upper value of a range, at the top of the graph.
  public void setRange(int index, double value) {
    growRanges(index + 1);
    ranges[index] = value;
    changed(false);
  }

  // The lower value of a range, at the bottom of the graph.
  public void setLowerRange(int index, double value) {
    growRanges(index + 1);
    lowerRanges[index] = value;
    changed(false);
  }

  // A range index that nothing set yet starts at 0 to 100.
  void growRanges(int count) {
    int n = ranges.length;
    if (count <= n) return;
    double[] r = new double[count];
    double[] l = new double[count];
    System.arraycopy(ranges, 0, r, 0, n);
    System.arraycopy(lowerRanges, 0, l, 0, n);
    for (int i = n; i < count; i++) r[i] = 100;
    ranges = r;
    lowerRanges = l;
  }

  // The number of range indexes in use: the grid works out a scale for each.
  int getRangeCount() { return ranges.length; }

  // The ranges in force: zoomed ones while zoomed. A range added during a zoom is not zoomed.
  public double getCurrentRange(int index) {
    return currentRanges != null && index < currentRanges.length ? currentRanges[index] : getRange(index);
  }

  public double getCurrentLowerRange(int index) {
    return currentLowerRanges != null && index < currentLowerRanges.length
      ? currentLowerRanges[index] : getLowerRange(index);
  }

  public int getSeriesRange(int series) {
    return series < seriesRanges.length ? seriesRanges[series] : 0;
  }

  // Draws a series against the given range index (0 at the left scale, 1 at the right one).
  public void setSeriesRange(int series, int rangeIndex) {
    if (series >= seriesRanges.length) {
      int[] grown = new int[series + 1];
      System.arraycopy(seriesRanges, 0, grown, 0, seriesRanges.length);
      seriesRanges = grown;
    }
    seriesRanges[series] = rangeIndex;
    growRanges(rangeIndex + 1);
    changed(false);
  }

  // The rectangle over which all samples are spread: the graph bounds, or while zoomed in on the samples
  // a wider one, shifted so that the first visible sample falls on the graph's left edge and the last on
  // its right edge (the renderers place sample i at x + i * width / (count - 1)).
  public Rectangle getDataBounds(Rectangle bounds) {
    int n = getSampleCount();
    if (visibleSamples == null || n < 2) return new Rectangle(bounds);
    double dx = (double) bounds.width / (visibleSamples[1] - 1);
    return new Rectangle(bounds.x - (int) Math.round(visibleSamples[0] * dx), bounds.y,
      (int) Math.round(dx * (n - 1)), bounds.height);
  }

  // {first, count} of the samples inside the graph.
  public int[] getVisibleSamples() {
    if (visibleSamples == null) return new int[] {0, getSampleCount()};
    return new int[] {visibleSamples[0], visibleSamples[1]};
  }

  public boolean isRightToLeftScrollingOn() { return rightToLeftScrollingOn; }

  // Places the last labelled sample at the right edge of the graph, the earlier ones to its left.
  public void setRightToLeftScrollingOn(boolean on) {
    rightToLeftScrollingOn = on;
    changed(false);
  }

  // This library paints no sample scroller, so no room is kept for one below the graph.
  public boolean isSampleScrollerOn() { return false; }

  // Sample labels below the graph that would overlap the one before are left out.
  public boolean isAutoLabelSpacingOn() { return true; }

  boolean isZoomed() { return currentRanges != null; }

  // Zooms the graph to a box in screen pixels: the current ranges become the values at the box's top and
  // bottom edges, and the visible samples those nearest its left and right edges (at least two).
  public void zoom(Rectangle box) {
    Rectangle bounds = getGraphBounds();
    Rectangle data = getDataBounds(bounds);
    box = box.intersection(bounds);
    int n = getRangeCount();
    double[] upper = new double[n];
    double[] lower = new double[n];
    // Pixels are counted up from the graph's bottom edge, as the renderers map values.
    int top = bounds.y + bounds.height - box.y;
    int bottom = top - box.height;
    for (int i = 0; i < n; i++) {
      double low = getCurrentLowerRange(i);
      double perPixel = (getCurrentRange(i) - low) / bounds.height;
      upper[i] = low + top * perPixel;
      lower[i] = low + bottom * perPixel;
    }
    currentRanges = upper;
    currentLowerRanges = lower;
    int samples = getSampleCount();
    if (samples > 1) {
      double dx = (double) data.width / (samples - 1);
      int first = (int) Math.round((box.x - data.x) / dx);
      int last = (int) Math.round((box.x + box.width - data.x) / dx);
      last = Math.min(Math.max(last, first + 1), samples - 1);
      first = Math.max(Math.min(first, last - 1), 0);
      visibleSamples = new int[] {first, last - first + 1};
    }
    changed(false);
  }

  // Gives back the full ranges and samples.
  public void zoomOut() {
    currentRanges = null;
    currentLowerRanges = null;
    visibleSamples = null;
    changed(false);
  }

  // With zoom on, a press on the zoom-out button zooms out, a press inside the graph starts the mouse
  // box, drags grow it and the release zooms to it; a box under 4 pixels wide or high is a click and
  // selects as a press does without zoom.
  void handleSelection(MouseEvent e) {
    if (!isZoomOn()) {
      super.handleSelection(e);
      return;
    }
    Point p = e.getPoint();
    Rectangle box = gridRenderer.mouseBox;
    switch (e.getID()) {
      case MouseEvent.MOUSE_PRESSED:
        if (gridRenderer.zoomOutButton != null && gridRenderer.zoomOutButton.contains(p)) {
          zoomOut();
        } else if (getGraphBounds().contains(p)) {
          // The box keeps the press point as x, y; width and height follow the mouse and may be negative.
          gridRenderer.mouseBox = new Rectangle(p.x, p.y, 0, 0);
        } else {
          super.handleSelection(e);
        }
        break;
      case MouseEvent.MOUSE_DRAGGED:
        if (box != null) {
          box.width = p.x - box.x;
          box.height = p.y - box.y;
          repaint();
        }
        break;
      case MouseEvent.MOUSE_RELEASED:
        if (box != null) {
          gridRenderer.mouseBox = null;
          Rectangle r = GridRenderer.normalized(box);
          if (r.width < 4 || r.height < 4) {
            select(renderer.checkSelection(new Point(box.x, box.y)));
          } else {
            zoom(r);
          }
          repaint();
        }
        break;
    }
  }
}
