package com.bridalix.chart;

import java.awt.Graphics;
import java.awt.Rectangle;

// Computes the value scale of a chart with a grid, and paints the grid, the mouse box and the zoom-out button.

public class GridRenderer extends Renderer {

  int[] baselineY = new int[0];  // y of each range's base, set by calculateScale

  public GridRenderer(GenericChart chart) {
    super(chart);
  }

  void calculateBounds(Grid grid, Rectangle bounds) {}
  void calculateScale(Grid grid, Rectangle bounds) {}
  Rectangle getDataBounds(Grid grid) { return new Rectangle(chart.getGraphBounds()); }
  void paintGrid(Graphics g, Grid grid, Rectangle bounds) {}
  void paintZoomOutButton(Graphics g, Grid grid, Rectangle bounds) {}
  void paintMouseBox(Graphics g) {}
}
