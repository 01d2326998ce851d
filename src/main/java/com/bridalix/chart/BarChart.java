package com.bridalix.chart;

// A chart with a grid whose samples are bars. The renderers only test this type and read its bar settings;
// no bar drawing is part of this library.

public abstract class BarChart extends Chart {

  int barType;
  int barShape;
  boolean barLabelsOn;
  String[] barLabels;

  public BarChart(int seriesCount, int sampleCount) {
    super(seriesCount, sampleCount);
  }

  public int getBarType() { return barType; }
  public int getBarShape() { return barShape; }
  public boolean isBarLabelsOn() { return barLabelsOn; }
  public String[] getBarLabels() { return barLabels; }
}
