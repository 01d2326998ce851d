package com.bridalix.chart;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

// Base class of every renderer: fonts, labels, colors and boxes shared by the chart, legend and grid.

public abstract class Renderer {

  static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

  GenericChart chart;

  public Renderer() {
  }

  public Renderer(GenericChart chart) {
    this.chart = chart;
  }

  int getSeriesCount() { return 0; }
  int getSampleCount() { return 0; }
  Font getFont(String name) { return null; }
  FontMetrics getFontMetrics(Font font) { return null; }
  Dimension getLabelSize(String label, FontMetrics fm) { return new Dimension(); }
  Dimension getAngledLabelSize(Dimension size, int angle) { return new Dimension(); }
  void paintLabel(Graphics g, String label, int x, int y, Dimension size, int alignment, int angle, boolean link) {}
  int getLabelAngle(String name) { return 0; }
  String getLabel(String name) { return null; }
  Color getDarker(Color c) { return c; }
  Color getBrighter(Color c) { return c; }
  void paintBox(Graphics g, Color c, int x, int y, int w, int h, boolean pressed) {}
  Dimension getImageSize(String name) { return new Dimension(); }
  void clearBackground(Graphics g, Dimension size) {}
  static void fifo_clear() {}
}
