package com.bridalix.chart;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

// Base of every chart: the AWT component that holds the data, labels, legend and selection, and joins the
// renderers to a caller and to the mouse.

public abstract class GenericChart extends Canvas {

  // Parts.
  ChartRenderer renderer;
  Legend legend;
  LegendRenderer legendRenderer;
  Grid grid;
  GridRenderer gridRenderer;

  String chartType = "";
  boolean seriesLegendOn;  // the legend shows series, not samples
  boolean multiSeriesOn;

  // Rendering state.
  boolean needRender = true;
  boolean needChartCalculation = true;

  // Mouse state.
  boolean mouseSelectionOn = true;
  Cursor new_cursor;
  boolean[] legendSelection = new boolean[0];

  // Free labels.
  String[] labelNames = new String[0];
  Hashtable labelTexts = new Hashtable();
  Hashtable labelX = new Hashtable();
  Hashtable labelY = new Hashtable();
  Hashtable labelSeries = new Hashtable();
  Hashtable labelSamples = new Hashtable();
  Hashtable labelUrls = new Hashtable();

  public GenericChart(int seriesCount, int sampleCount) {
    legend = new Legend();
    legendRenderer = new LegendRenderer(this);
    grid = new Grid();
    gridRenderer = new GridRenderer(this);
  }

  public ChartRenderer getRenderer() { return renderer; }
  public Legend getLegend() { return legend; }
  public Grid getGrid() { return grid; }

  // Data.
  public int getSeriesCount() { return 0; }
  public int getSampleCount() { return 0; }
  public ChartSample getSample(int series, int sample) { return null; }
  public ChartSample[] getSamples(int series) { return null; }
  public double getSampleValue(int series, int sample) { return Double.NaN; }
  public void setSampleValue(int series, int sample, double value) {}
  public boolean isSeriesEmpty(int series) { return true; }
  public boolean hasDataChangedSince(long time) { return false; }

  // Text and colors.
  public String getTitle() { return null; }
  public boolean isTitleOn() { return false; }
  public String[] getSampleLabels() { return null; }
  public String getSampleLabel(int sample) { return null; }
  public String getSeriesLabel(int series) { return null; }
  public Color getSampleColor(int index) { return Color.gray; }
  public Color getLegendColor(int index) { return getSampleColor(index); }
  public Color getSampleLabelColor(int sample) { return null; }
  public Color getChartForeground() { return Color.black; }
  public Color getChartBackground() { return Color.white; }
  public Color getBackground2() { return null; }
  public boolean isAntialiasingOn() { return false; }
  public boolean is3DModeOn() { return false; }
  public boolean isGridOutline3DOn() { return false; }
  public int getMultilineLabelAlignment() { return 0; }
  public boolean isMultiSeriesOn() { return multiSeriesOn; }
  public boolean isFloatingOnLegendOn() { return false; }
  public boolean isServletModeOn() { return false; }
  public boolean isSampleHighlightOn(int series) { return false; }
  public String formatSeriesNumber(int series, double value) { return String.valueOf(value); }

  // Value, sample and series labels: on or off, and their style (0 inside, 1 outside, 2 below, 3 floating,
  // 4 below and floating, 5 pointing; the constants of ChartRenderer).
  public boolean isValueLabelsOn() { return false; }
  public boolean isValueLabelsOn(int series) { return isValueLabelsOn(); }
  public int getValueLabelStyle() { return 0; }
  public boolean isSampleLabelsOn() { return false; }
  public int getSampleLabelStyle() { return 0; }
  public boolean isSeriesLabelsOn() { return false; }
  public int getSeriesLabelStyle() { return 0; }

  // Named fonts, texts and angles (Renderer.getFont, getLabel and getLabelAngle read them).
  public Font getFont(String name) { return null; }
  public void setFont(String name, Font font) {}
  public String getLabel(String name) { return null; }
  public int getLabelAngle(String name) { return 0; }

  // Bounds.
  public Rectangle getGraphBounds() { return new Rectangle(); }
  public Rectangle getTotalGraphBounds() { return getGraphBounds(); }
  public Insets getGraphInsets() { return new Insets(-1, -1, -1, -1); }

  // Legend.
  public boolean isLegendOn() { return legend.isLegendOn(); }
  public String[] getLegendLabels() { return new String[0]; }

  // Free labels.
  public Rectangle getLabelBounds(String name) { return new Rectangle(); }
  public Color getLabelColor(String name) { return getForeground(); }

  String constructLabel(int series, int sample, int style, boolean on, String separator) { return null; }

  // Selection.
  public boolean isSelected(int series, int sample) { return false; }

  // Applies a selection that renderer.checkSelection returned (null clears it), sets needRender and repaints.
  void select(ChartSample sample) {}

  // Mouse: every press, drag, release and move goes through handleMouse, which lets the legend scrollers go
  // first and then, while mouseSelectionOn holds, hands the event to handleSelection. Chart (zoom) and
  // PieChart (rotation, select on release) override handleSelection.
  void handleMouse(MouseEvent e) {}
  void handleSelection(MouseEvent e) {}

  // Records a change: sets needRender and needChartCalculation and repaints; a data change is also
  // recorded for hasDataChangedSince.
  void changed(boolean dataChanged) {}

  // Overlays and hooks.
  public boolean isOverlayChartOn(int index) { return true; }
  public double getOverlayInsets(int side) { return 0; }
  public void renderOffScreen(Graphics g) {}
  public Image getImage(String name) { return null; }
  public boolean isZoomOn() { return false; }

  public void update(Graphics g) {
    paint(g);
  }

  public void paint(Graphics g) {
    renderer.render(g);
  }
}
