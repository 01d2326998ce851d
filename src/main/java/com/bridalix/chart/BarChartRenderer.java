package com.bridalix.chart;

// The renderer of a BarChart. The other renderers only test this type; no bar drawing is part of this library.

public abstract class BarChartRenderer extends ChartRenderer {

  public BarChartRenderer(BarChart chart) {
    super(chart);
  }
}
