package com.bridalix.chart;

import java.awt.Color;
import java.awt.Point;

// A chart whose series are lines over the samples, drawn by LineChartRenderer.

public class LineChart extends Chart {

  int depth3D = -1;  // the 3D depth in pixels; -1 lets the renderer compute it
  int[][] areaSeries;  // pairs of series with an area painted between them
  Color[] areaColors;  // the color of each area

  public LineChart(int seriesCount, int sampleCount) {
    super(seriesCount, sampleCount);
    chartType = "line";
    renderer = new LineChartRenderer(this);
  }

  public int getLineWidth(int series) { return 1; }
  public float[] getLineStroke(int series) { return null; }
  public int getLineStyle(int series) { return 0; }
  public boolean isSeriesLineOn(int series) { return true; }
  public boolean isOutlineOn(int series) { return false; }
  public boolean isConnectedLinesOn(int series) { return false; }
  public double getLine3DDepth(int series) { return 1; }
  public int getLine3DLayout() { return 0; }
  public boolean isStackedOn() { return false; }
  public boolean isMissingValuesInterpolated() { return false; }
  public Color getAreaColor2(int area) { return null; }
  public boolean isSampleHighlightOn(int series, int sample) { return false; }
  public int getSampleHighlightStyle(int series) { return 0; }
  public int getSampleHighlightSize(int series) { return 6; }
  public String getSampleHighlightImage(int series, int sample) { return null; }
  public String getLegendImage(int index) { return legend.getLegendImage(index); }
  public Color getValueLabelColor(int series) { return null; }
  public Color getSeriesLabelColor(int series) { return null; }
  public Point getSamplePoint(int sample, int series) { return null; }
}
