package com.bridalix.chart;

import java.awt.Color;
import java.awt.Rectangle;

// A chart with a grid: value ranges, the zoom of those ranges, and the samples shown along the graph.

public abstract class Chart extends GenericChart {

  public Chart(int seriesCount, int sampleCount) {
    super(seriesCount, sampleCount);
  }

  public Color getSampleColor2(int series) { return null; }
  public double getRange(int index) { return 100; }
  public double getLowerRange(int index) { return 0; }
  public double getCurrentRange(int index) { return getRange(index); }
  public double getCurrentLowerRange(int index) { return getLowerRange(index); }
  public int getSeriesRange(int series) { return 0; }
  public Rectangle getDataBounds(Rectangle bounds) { return new Rectangle(bounds); }
  public int[] getVisibleSamples() { return new int[] {0, getSampleCount()}; }
  public boolean isRightToLeftScrollingOn() { return false; }
  public boolean isSampleScrollerOn() { return false; }
  public boolean isAutoLabelSpacingOn() { return false; }
}
