package com.bridalix.chart;

import java.awt.Color;
import java.awt.Point;
import java.util.Hashtable;

// A chart whose series are lines over the samples, drawn by LineChartRenderer.

public class LineChart extends Chart {

  int depth3D = -1;  // the 3D depth in pixels; -1 lets the renderer compute it
  int[][] areaSeries;  // pairs of series with an area painted between them
  Color[] areaColors;  // the color of each area
  Color[] areaColors2;  // the second color of each area, for a gradient across the graph

  int line3DLayout;  // 0 combined: each series has its own slot of the depth; 1: each uses the whole depth
  boolean stackedOn;
  boolean missingValuesInterpolated;

  // Per series settings, keyed by the series index; a series without an entry takes the default.
  Hashtable lineWidths = new Hashtable();
  Hashtable lineStrokes = new Hashtable();
  Hashtable lineStyles = new Hashtable();
  Hashtable seriesLines = new Hashtable();
  Hashtable outlines = new Hashtable();
  Hashtable connectedLines = new Hashtable();
  Hashtable line3DDepths = new Hashtable();
  Hashtable highlightStyles = new Hashtable();
  Hashtable highlightSizes = new Hashtable();
  Hashtable valueLabelColors = new Hashtable();
  Hashtable seriesLabelColors = new Hashtable();
  // Sample highlights on and their images, keyed by highlightKey(series, sample); sample -1 stands for the
  // whole series, and for images series -1 with sample -1 for the whole chart.
  Hashtable highlights = new Hashtable();
  Hashtable highlightImages = new Hashtable();

  public LineChart(int seriesCount, int sampleCount) {
    super(seriesCount, sampleCount);
    chartType = "line";
    renderer = new LineChartRenderer(this);
  }

  // Stores a setting and records the change; null takes the entry out, so the default applies again.
  private void set(Hashtable table, Object key, Object value) {
    if (value == null)
      table.remove(key);
    else
      table.put(key, value);
    changed(false);
  }

  private static Object get(Hashtable table, Object key, Object defaultValue) {
    Object value = table.get(key);
    return value != null ? value : defaultValue;
  }

  private static String highlightKey(int series, int sample) {
    return series + ":" + sample;
  }

  // Line width in pixels (default 1). A shaded line (style 1) needs more than 1 to show its shading.
  public void setLineWidth(int series, int width) { set(lineWidths, series, width); }
  public int getLineWidth(int series) { return ((Integer) get(lineWidths, series, 1)).intValue(); }

  // Dash pattern of the line (dash and gap lengths in pixels), null for a solid line.
  public void setLineStroke(int series, float[] dash) { set(lineStrokes, series, dash); }
  public float[] getLineStroke(int series) { return (float[]) lineStrokes.get(series); }

  // 0 a plain line, 1 a shaded line.
  public void setLineStyle(int series, int style) { set(lineStyles, series, style); }
  public int getLineStyle(int series) { return ((Integer) get(lineStyles, series, 0)).intValue(); }

  // Whether the line itself is drawn (off leaves only the markers or the area border).
  public void setSeriesLineOn(int series, boolean on) { set(seriesLines, series, on); }
  public boolean isSeriesLineOn(int series) { return ((Boolean) get(seriesLines, series, true)).booleanValue(); }

  // A darker border around stacked areas and 3D faces.
  public void setOutlineOn(int series, boolean on) { set(outlines, series, on); }
  public boolean isOutlineOn(int series) { return ((Boolean) get(outlines, series, false)).booleanValue(); }

  // Whether the line bridges missing values instead of breaking there.
  public void setConnectedLinesOn(int series, boolean on) { set(connectedLines, series, on); }
  public boolean isConnectedLinesOn(int series) { return ((Boolean) get(connectedLines, series, false)).booleanValue(); }

  // The part of its 3D depth that the line fills, centred in it: 1.0 (default) the whole depth, 0.5 half.
  public void setLine3DDepth(int series, double ratio) { set(line3DDepths, series, ratio); }
  public double getLine3DDepth(int series) { return ((Double) get(line3DDepths, series, 1.0)).doubleValue(); }

  public void setLine3DLayout(int layout) {
    line3DLayout = layout;
    changed(false);
  }

  public int getLine3DLayout() { return line3DLayout; }

  // The 3D depth in pixels; -1 (default) lets the renderer compute it from the graph width.
  public void setDepth3D(int depth) {
    depth3D = depth;
    changed(false);
  }

  // Each series is drawn on top of the one before it.
  public void setStackedOn(boolean on) {
    stackedOn = on;
    changed(false);
  }

  public boolean isStackedOn() { return stackedOn; }

  // A missing value is never drawn; where series are stacked it counts as 0 for the series above it, or
  // with interpolation on as a value between its neighbours.
  public void setMissingValuesInterpolated(boolean on) {
    missingValuesInterpolated = on;
    changed(false);
  }

  public boolean isMissingValuesInterpolated() { return missingValuesInterpolated; }

  // Areas: pairs[i] = {series1, series2} fills area i between the two lines (not when stacked).
  public void setAreaSeries(int[][] pairs) {
    areaSeries = pairs;
    changed(false);
  }

  // The color of each area (light gray where none is given).
  public void setAreaColors(Color[] colors) {
    areaColors = colors;
    changed(false);
  }

  // The second color of each area: the area runs from its color on the left to this one on the right.
  public void setAreaColors2(Color[] colors) {
    areaColors2 = colors;
    changed(false);
  }

  public Color getAreaColor2(int area) {
    return areaColors2 != null && area < areaColors2.length ? areaColors2[area] : null;
  }

  // Sample highlights (markers): on for a whole series, or for one sample, which overrides its series.
  public void setSampleHighlightOn(int series, boolean on) { set(highlights, highlightKey(series, -1), on); }
  public void setSampleHighlightOn(int series, int sample, boolean on) {
    set(highlights, highlightKey(series, sample), on);
  }

  public boolean isSampleHighlightOn(int series, int sample) {
    Boolean on = (Boolean) highlights.get(highlightKey(series, sample));
    return on != null ? on.booleanValue() : isSampleHighlightOn(series);
  }

  // The legend shows the marker of a series whose highlights are on.
  public boolean isSampleHighlightOn(int series) {
    return ((Boolean) get(highlights, highlightKey(series, -1), false)).booleanValue();
  }

  // Marker shape: 0 to 2 ovals, 3 to 5 squares, 6 to 8 diamonds; in each, outline only, outline over the
  // background, and filled.
  public void setSampleHighlightStyle(int series, int style) { set(highlightStyles, series, style); }
  public int getSampleHighlightStyle(int series) { return ((Integer) get(highlightStyles, series, 0)).intValue(); }

  // Marker size in pixels (default 6).
  public void setSampleHighlightSize(int series, int size) { set(highlightSizes, series, size); }
  public int getSampleHighlightSize(int series) { return ((Integer) get(highlightSizes, series, 6)).intValue(); }

  // Marker image (a name for getImage) for one sample, for a series (sample -1) or for the chart (both
  // -1); the renderer falls back from the sample to the series, the chart and the legend image.
  public void setSampleHighlightImage(int series, int sample, String image) {
    set(highlightImages, highlightKey(series, sample), image);
  }

  public String getSampleHighlightImage(int series, int sample) {
    return (String) highlightImages.get(highlightKey(series, sample));
  }

  public String getLegendImage(int index) { return legend.getLegendImage(index); }

  // Label colors of a series; null (default) takes the chart foreground.
  public void setValueLabelColor(int series, Color color) { set(valueLabelColors, series, color); }
  public Color getValueLabelColor(int series) { return (Color) valueLabelColors.get(series); }

  public void setSeriesLabelColor(int series, Color color) { set(seriesLabelColors, series, color); }
  public Color getSeriesLabelColor(int series) { return (Color) seriesLabelColors.get(series); }

  // The screen point of a sample as last painted, or null when it has not been painted or has no value.
  // The renderer keeps x without the 3D shift it subtracts when drawing (see its checkSelection), so that
  // shift is taken off here.
  public Point getSamplePoint(int sample, int series) {
    LineChartRenderer r = (LineChartRenderer) renderer;
    int[][][] points = r.samplePoints;
    if (points == null || series < 0 || series >= points.length || sample < 0 || sample >= points[series].length)
      return null;
    ChartSample s = getSample(series, sample);
    if (s == null || !s.hasValue())
      return null;
    Point p = new Point(points[series][sample][0], points[series][sample][1]);
    if (is3DModeOn())
      p.x -= r.depth3dPoint.x;
    return p;
  }
}
