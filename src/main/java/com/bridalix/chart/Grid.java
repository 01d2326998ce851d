package com.bridalix.chart;

import java.io.Serializable;

// The grid settings of a chart, read by its GridRenderer.

public class Grid implements Serializable {

  // 0: samples run along x and values up along y, as a line chart draws them. 1 would lay the values
  // along x; overlays are then lined up along y (ChartRenderer.calculateOverlayBounds).
  int gridAlignment;

  public int getGridAlignment() { return gridAlignment; }
}
