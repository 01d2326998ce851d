package com.bridalix.chart;

import java.awt.Color;

// A chart of pies, drawn by PieChartRenderer: one pie with a slice per sample for one series, otherwise one
// pie per sample with a slice per series.

public class PieChart extends GenericChart {

  int[] rotationAngles = new int[1];  // the rotation of each pie in degrees
  boolean selectOnRelease;  // a press selects on release unless a drag turned the pie

  public PieChart(int seriesCount, int sampleCount) {
    super(seriesCount, sampleCount);
    chartType = "pie";
    renderer = new PieChartRenderer(this);
  }

  public double[] getSampleValues(int series) { return new double[0]; }
  public double getAngle() { return 0; }
  public double getDepth() { return 0; }
  public double getDetachedDistance() { return 0; }
  public double getDetachedSlice(int series, int sample) { return 0; }
  public int getSelectionStyle() { return 0; }
  public Color getInsideLabelColor(int index) { return null; }
  public Color getOutsideLabelColor(int index) { return null; }
  public Color getPointingLabelColor(int index) { return null; }
  public boolean isPercentLabelsOn() { return false; }
  public int getPercentLabelStyle() { return 0; }
  public boolean isPieLabelsOn() { return false; }
  public boolean isGradientSamplesOn() { return false; }
  public boolean isSliceSeperatorOn() { return false; }
  public Color getSliceSeperatorColor() { return null; }
}
