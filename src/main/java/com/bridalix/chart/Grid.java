package com.bridalix.chart;

import java.io.Serializable;

// The grid settings of a chart, read by its GridRenderer.

public class Grid implements Serializable {

  public int getGridAlignment() { return 0; }
}
