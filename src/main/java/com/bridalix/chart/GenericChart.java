package com.bridalix.chart;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Vector;
import javax.imageio.ImageIO;

// Base of every chart: the AWT component that holds the data, labels, legend and selection, and joins the
// renderers to a caller and to the mouse.

public abstract class GenericChart extends Canvas {

  // Distinct colors for the samples (or series), used in turn until a caller sets its own.
  static final Color[] DEFAULT_COLORS = {
    new Color(31, 94, 180), new Color(214, 58, 44), new Color(46, 160, 67), new Color(240, 160, 20),
    new Color(128, 64, 160), new Color(0, 160, 170), new Color(200, 80, 140), new Color(120, 120, 120),
    new Color(150, 110, 40), new Color(100, 180, 230), new Color(170, 200, 60), new Color(90, 40, 40)
  };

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
  Cursor nextCursor;
  boolean[] legendSelection = new boolean[0];

  // Free labels.
  String[] labelNames = new String[0];
  Hashtable labelTexts = new Hashtable();
  Hashtable labelX = new Hashtable();
  Hashtable labelY = new Hashtable();
  Hashtable labelSeries = new Hashtable();
  Hashtable labelSamples = new Hashtable();
  Hashtable labelUrls = new Hashtable();
  Hashtable labelColors = new Hashtable();
  Hashtable labelAngles = new Hashtable();
  Hashtable fonts = new Hashtable();

  // Data: samples[series][sample].
  ChartSample[][] samples = new ChartSample[0][0];
  int sampleCount;  // kept apart from samples, which has no row while there are no series
  long dataChangeTime;  // ms of the last data change, for hasDataChangedSince

  // Text and colors.
  String title;
  boolean titleOn = true;
  String[] sampleLabels;  // null until set; otherwise one entry per sample
  String[] seriesLabels;  // null until set; otherwise one entry per series
  Color[] sampleColors = DEFAULT_COLORS;
  Color[] sampleLabelColors = new Color[0];
  Color chartForeground = Color.black;
  Color chartBackground = Color.white;
  Color background2;
  boolean antialiasingOn;
  boolean threeDModeOn;
  boolean gridOutline3DOn;
  int multilineLabelAlignment;
  boolean floatingOnLegendOn;
  boolean servletModeOn;
  DecimalFormat numberFormat = new DecimalFormat("0.##");
  DecimalFormat percentFormat = new DecimalFormat("0.#");

  boolean valueLabelsOn;
  int valueLabelStyle;
  boolean sampleLabelsOn;
  int sampleLabelStyle;
  boolean seriesLabelsOn;
  int seriesLabelStyle;

  // Bounds: the last computed graph bounds, the component size they were made for, and whether they hold.
  Rectangle graphBounds;
  Dimension graphBoundsSize;
  boolean graphBoundsValid;
  Insets graphInsets = new Insets(-1, -1, -1, -1);

  // Overlays, images, zoom.
  boolean[] overlayChartOn = new boolean[0];
  double[] overlayInsets = new double[4];  // left, right, top, bottom as fractions of the data bounds
  Hashtable images = new Hashtable();
  boolean zoomOn;

  public GenericChart(int seriesCount, int sampleCount) {
    legend = new Legend();
    legendRenderer = new LegendRenderer(this);
    grid = new Grid();
    gridRenderer = new GridRenderer(this);
    // No renderer exists yet and the subclass is not built, so only the data is sized here.
    resizeData(seriesCount, sampleCount);
    setForeground(Color.black);
    setBackground(Color.white);
    Font font = new Font("SansSerif", Font.PLAIN, 11);
    Font small = new Font("SansSerif", Font.PLAIN, 10);
    setFont(font);
    fonts.put("font", font);
    fonts.put("titleFont", new Font("SansSerif", Font.BOLD, 14));
    String[] names = {"legendFont", "sampleLabelFont", "valueLabelFont", "seriesLabelFont", "floatingLabelFont",
      "insideLabelFont", "outsideLabelFont", "pointingLabelFont", "pieLabelFont", "barLabelFont"};
    for (int i = 0; i < names.length; i++) {
      fonts.put(names[i], small);
    }
    enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
  }

  public ChartRenderer getRenderer() { return renderer; }
  // A caller takes the Legend to change it, and the Legend tells nobody: the next paint renders the chart
  // anew instead of showing the buffered one.
  public Legend getLegend() {
    needRender = true;
    return legend;
  }
  public Grid getGrid() { return grid; }

  // Data.
  public int getSeriesCount() { return samples.length; }

  public int getSampleCount() { return sampleCount; }

  public void setSeriesCount(int count) {
    resizeData(count, getSampleCount());
    countsSet();
  }

  public void setSampleCount(int count) {
    resizeData(getSeriesCount(), count);
    countsSet();
  }

  private void countsSet() {
    if (renderer != null) renderer.checkDataIntegrity();
    countsChanged();
    changed(true);
  }

  // Makes the sample table and the per-series and per-sample arrays fit the counts, keeping what fits.
  private void resizeData(int seriesCount, int sampleCount) {
    ChartSample[][] s = new ChartSample[seriesCount][sampleCount];
    for (int i = 0; i < seriesCount; i++) {
      for (int j = 0; j < sampleCount; j++) {
        if (i < samples.length && j < samples[i].length) {
          s[i][j] = samples[i][j];
        } else {
          s[i][j] = new ChartSample(j);
          s[i][j].setSeries(i);
        }
      }
    }
    samples = s;
    this.sampleCount = sampleCount;
    sampleLabels = resize(sampleLabels, sampleCount);
    seriesLabels = resize(seriesLabels, seriesCount);
    // A legend entry stands for a series or, in a one-series legend of samples, for a sample.
    boolean[] selection = new boolean[Math.max(seriesCount, sampleCount)];
    System.arraycopy(legendSelection, 0, selection, 0, Math.min(selection.length, legendSelection.length));
    legendSelection = selection;
  }

  private static String[] resize(String[] a, int length) {
    if (a == null) return null;
    String[] b = new String[length];
    System.arraycopy(a, 0, b, 0, Math.min(a.length, length));
    return b;
  }

  // null for a series or sample outside the counts (a renderer asks with -1 when a legend hit is void).
  public ChartSample getSample(int series, int sample) {
    if (series < 0 || series >= samples.length || sample < 0 || sample >= samples[series].length) return null;
    return samples[series][sample];
  }

  // LineChartRenderer catches the IllegalArgumentException of a series outside the count.
  public ChartSample[] getSamples(int series) {
    if (series < 0 || series >= samples.length) throw new IllegalArgumentException("Invalid series: " + series);
    return samples[series];
  }

  public double getSampleValue(int series, int sample) {
    return samples[series][sample].getFloatValue();
  }

  public void setSampleValue(int series, int sample, double value) {
    samples[series][sample].setValue(value);
    changed(true);
  }

  // Sets the values of a series from its first sample on; values past the sample count are left out.
  public void setSampleValues(int series, double[] values) {
    for (int j = 0; j < values.length && j < samples[series].length; j++) {
      samples[series][j].setValue(values[j]);
    }
    changed(true);
  }

  // A series outside the count is empty: the legend asks up to the number of its labels.
  public boolean isSeriesEmpty(int series) {
    if (series < 0 || series >= samples.length) return true;
    for (int j = 0; j < samples[series].length; j++) {
      if (samples[series][j].hasValue()) return false;
    }
    return true;
  }

  public boolean hasDataChangedSince(long time) { return dataChangeTime > time; }

  // Text and colors.
  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; changed(false); }
  public boolean isTitleOn() { return titleOn; }
  public void setTitleOn(boolean on) { titleOn = on; changed(false); }

  public String[] getSampleLabels() { return sampleLabels; }

  // Keeps one label per sample: a shorter array leaves the rest null, a longer one is cut.
  public void setSampleLabels(String[] labels) {
    sampleLabels = labels == null ? null : resize(labels, getSampleCount());
    changed(false);
  }

  public String getSampleLabel(int sample) {
    return sampleLabels != null && sample >= 0 && sample < sampleLabels.length ? sampleLabels[sample] : null;
  }

  public String[] getSeriesLabels() { return seriesLabels; }

  // Keeps one label per series, as setSampleLabels does per sample.
  public void setSeriesLabels(String[] labels) {
    seriesLabels = labels == null ? null : resize(labels, getSeriesCount());
    changed(false);
  }

  public String getSeriesLabel(int series) {
    return seriesLabels != null && series >= 0 && series < seriesLabels.length ? seriesLabels[series] : null;
  }

  // The colors repeat when there are more samples (or series) than colors.
  public Color getSampleColor(int index) { return sampleColors[index % sampleColors.length]; }

  // null brings back the default colors.
  public void setSampleColors(Color[] colors) {
    sampleColors = colors == null || colors.length == 0 ? DEFAULT_COLORS : (Color[]) colors.clone();
    changed(false);
  }

  // Grows the colors as needed; the new slots keep the colors they showed before.
  public void setSampleColor(int index, Color color) {
    if (index >= sampleColors.length) {
      Color[] c = new Color[index + 1];
      for (int i = 0; i < c.length; i++) {
        c[i] = getSampleColor(i);
      }
      sampleColors = c;
    } else if (sampleColors == DEFAULT_COLORS) {
      sampleColors = (Color[]) DEFAULT_COLORS.clone();
    }
    sampleColors[index] = color;
    changed(false);
  }

  // The legend's own color of an entry when it has one, else the sample color.
  public Color getLegendColor(int index) {
    Color c = legend.getLegendColor(index);
    return c != null ? c : getSampleColor(index);
  }

  // null when the sample label has no color of its own (the renderers then use the foreground).
  public Color getSampleLabelColor(int sample) {
    return sample >= 0 && sample < sampleLabelColors.length ? sampleLabelColors[sample] : null;
  }

  public void setSampleLabelColor(int sample, Color color) {
    sampleLabelColors = setColor(sampleLabelColors, sample, color);
    changed(false);
  }

  // Sets a color of an array that grows to hold the index; slots skipped over stay null.
  static Color[] setColor(Color[] colors, int index, Color color) {
    if (index >= colors.length) {
      Color[] grown = new Color[index + 1];
      System.arraycopy(colors, 0, grown, 0, colors.length);
      colors = grown;
    }
    colors[index] = color;
    return colors;
  }

  // The component's colors are painted too (title, legend text, the whole background), so a change repaints.
  public void setForeground(Color c) { super.setForeground(c); changed(false); }
  public void setBackground(Color c) { super.setBackground(c); changed(false); }

  public Color getChartForeground() { return chartForeground; }
  public void setChartForeground(Color c) { chartForeground = c; changed(false); }
  public Color getChartBackground() { return chartBackground; }
  public void setChartBackground(Color c) { chartBackground = c; changed(false); }
  // The background runs from getBackground() at the top to this color at the bottom; null paints it flat.
  public Color getBackground2() { return background2; }
  public void setBackground2(Color c) { background2 = c; changed(false); }
  public boolean isAntialiasingOn() { return antialiasingOn; }
  public void setAntialiasingOn(boolean on) { antialiasingOn = on; changed(false); }
  public boolean is3DModeOn() { return threeDModeOn; }
  // The renderer sets its 3D depth only in 3D, and some of its 2D paths subtract it too: 2D leaves it none.
  public void set3DModeOn(boolean on) {
    threeDModeOn = on;
    if (!on) renderer.depth3dPoint.setLocation(0, 0);
    changed(false);
  }
  public boolean isGridOutline3DOn() { return gridOutline3DOn; }
  public void setGridOutline3DOn(boolean on) { gridOutline3DOn = on; changed(false); }
  // How the lines of a label of several lines are aligned: 0 left (default), 1 right, 2 centered.
  public int getMultilineLabelAlignment() { return multilineLabelAlignment; }
  public void setMultilineLabelAlignment(int alignment) { multilineLabelAlignment = alignment; changed(false); }
  public boolean isMultiSeriesOn() { return multiSeriesOn; }
  public void setMultiSeriesOn(boolean on) { multiSeriesOn = on; changed(false); }
  public boolean isFloatingOnLegendOn() { return floatingOnLegendOn; }
  public void setFloatingOnLegendOn(boolean on) { floatingOnLegendOn = on; changed(false); }
  public boolean isServletModeOn() { return servletModeOn; }
  public void setServletModeOn(boolean on) { servletModeOn = on; changed(false); }
  public boolean isSeriesLegendOn() { return seriesLegendOn; }
  public void setSeriesLegendOn(boolean on) { seriesLegendOn = on; changed(false); }

  // A chart of this class has no sample markers; LineChart has them.
  public boolean isSampleHighlightOn(int series) { return false; }

  // One format for every series: whole values without decimals, others with up to two (12, 12.5, 0.33).
  public String formatSeriesNumber(int series, double value) { return numberFormat.format(value); }

  // Value, sample and series labels: on or off, and their style (0 inside, 1 outside, 2 below, 3 floating,
  // 4 below and floating, 5 pointing; the constants of ChartRenderer).
  public boolean isValueLabelsOn() { return valueLabelsOn; }
  public boolean isValueLabelsOn(int series) { return isValueLabelsOn(); }
  public void setValueLabelsOn(boolean on) { valueLabelsOn = on; changed(false); }
  public int getValueLabelStyle() { return valueLabelStyle; }
  public void setValueLabelStyle(int style) { valueLabelStyle = style; changed(false); }
  public boolean isSampleLabelsOn() { return sampleLabelsOn; }
  public void setSampleLabelsOn(boolean on) { sampleLabelsOn = on; changed(false); }
  public int getSampleLabelStyle() { return sampleLabelStyle; }
  public void setSampleLabelStyle(int style) { sampleLabelStyle = style; changed(false); }
  public boolean isSeriesLabelsOn() { return seriesLabelsOn; }
  public void setSeriesLabelsOn(boolean on) { seriesLabelsOn = on; changed(false); }
  public int getSeriesLabelStyle() { return seriesLabelStyle; }
  public void setSeriesLabelStyle(int style) { seriesLabelStyle = style; changed(false); }

  // Named fonts, texts and angles (Renderer.getFont, getLabel and getLabelAngle read them).
  public Font getFont(String name) { return (Font) fonts.get(name); }

  // null removes the font of that name.
  public void setFont(String name, Font font) {
    if (font == null) fonts.remove(name);
    else fonts.put(name, font);
    changed(false);
  }

  public String getLabel(String name) { return (String) labelTexts.get(name); }

  // A named text: a free label's text, or a text the renderers read such as "valueLabelPrefix". null
  // removes the label of that name with its position, sample and URL.
  public void setLabel(String name, String text) {
    if (text == null) {
      labelTexts.remove(name);
      labelX.remove(name);
      labelY.remove(name);
      labelSeries.remove(name);
      labelSamples.remove(name);
      labelUrls.remove(name);
      Vector names = new Vector();
      for (int i = 0; i < labelNames.length; i++) {
        if (!labelNames[i].equals(name)) names.addElement(labelNames[i]);
      }
      labelNames = new String[names.size()];
      names.copyInto(labelNames);
    } else {
      labelTexts.put(name, text);
    }
    changed(false);
  }

  public int getLabelAngle(String name) {
    Integer angle = (Integer) labelAngles.get(name);
    return angle != null ? angle.intValue() : 0;
  }

  public void setLabelAngle(String name, int angle) { labelAngles.put(name, Integer.valueOf(angle)); changed(false); }

  // Places a free label: its box's top left corner, in pixels of the component. A placed label is painted.
  public void setLabelPosition(String name, double x, double y) {
    labelX.put(name, Double.valueOf(x));
    labelY.put(name, Double.valueOf(y));
    for (int i = 0; i < labelNames.length; i++) {
      if (labelNames[i].equals(name)) {
        changed(false);
        return;
      }
    }
    String[] names = new String[labelNames.length + 1];
    System.arraycopy(labelNames, 0, names, 0, labelNames.length);
    names[labelNames.length] = name;
    labelNames = names;
    changed(false);
  }

  // Points a free label at a sample: it gets a box with an arrow to that sample.
  public void setLabelSample(String name, int series, int sample) {
    labelSeries.put(name, Integer.valueOf(series));
    labelSamples.put(name, Integer.valueOf(sample));
    changed(false);
  }

  // A label with a URL is painted as a link; null removes the URL.
  public void setLabelUrl(String name, String url) {
    if (url == null) labelUrls.remove(name);
    else labelUrls.put(name, url);
    changed(false);
  }

  public void setLabelColor(String name, Color color) {
    if (color == null) labelColors.remove(name);
    else labelColors.put(name, color);
    changed(false);
  }

  // Bounds.
  // The graph's rectangle within the component: what the renderer leaves of the component less 10 pixels
  // around it once the legend, labels, title, scale and 3D have their room. It is kept until the size
  // changes, the chart changes or the next paint starts; an overlay has its base chart's graph bounds.
  public Rectangle getGraphBounds() {
    if (renderer.parentRenderer != null) return renderer.parentRenderer.chart.getGraphBounds();
    Dimension size = getSize();
    if (!graphBoundsValid || needChartCalculation || !size.equals(graphBoundsSize)) {
      Rectangle r = new Rectangle(10, 10, size.width - 20, size.height - 20);
      renderer.calculateGraphBounds(r);
      // New bounds move every point: this chart and its overlays compute their data again.
      if (!r.equals(graphBounds)) {
        needChartCalculation = true;
        for (int i = 0; i < renderer.overlayRenderers.size(); i++) {
          ChartRenderer overlay = (ChartRenderer) renderer.overlayRenderers.elementAt(i);
          if (overlay != null) overlay.chart.needChartCalculation = true;
        }
      }
      graphBounds = r;
      graphBoundsSize = size;
      graphBoundsValid = true;
    }
    return new Rectangle(graphBounds);
  }

  // The graph bounds with the 3D depth that the renderer draws to the left of and below them.
  public Rectangle getTotalGraphBounds() {
    Rectangle r = getGraphBounds();
    // The value scale of a second range stands right of the graph, so a right legend starts past it.
    r.width += gridRenderer.rightScaleWidth;
    if (is3DModeOn()) {
      r.x -= renderer.depth3dPoint.x;
      r.width += renderer.depth3dPoint.x;
      r.height -= renderer.depth3dPoint.y;
    }
    return r;
  }

  // An overlay is in no window and has its base chart's size, as it has its graph bounds.
  public Dimension getSize() {
    if (renderer != null && renderer.parentRenderer != null) return renderer.parentRenderer.chart.getSize();
    return super.getSize();
  }

  // Fixed edges of the graph, where a renderer reads them (PieChartRenderer): top and left are positions,
  // bottom and right distances from the component's edge; -1 keeps the computed edge.
  public Insets getGraphInsets() { return graphInsets; }
  public void setGraphInsets(Insets insets) { graphInsets = insets; changed(false); }

  // Legend.
  public boolean isLegendOn() { return legend.isLegendOn(); }

  // The Legend's own labels when a caller set them; otherwise the labels of what the legend shows: samples
  // for a one-series chart that is not a line chart and has no series legend (the rule of the renderers'
  // checkSelection), else series. The legend reads an entry for each series, so there are at least that many.
  public String[] getLegendLabels() {
    String[] labels = legend.getLegendLabels();
    if (labels == null) {
      if (getSeriesCount() <= 1 && !chartType.equals("line") && !seriesLegendOn) labels = sampleLabels;
      else labels = seriesLabels;
    }
    if (labels == null) return new String[getSeriesCount()];
    return labels.length >= getSeriesCount() ? labels : resize(labels, getSeriesCount());
  }

  // Free labels.
  // The box that ChartRenderer.paintLabels draws: the position, and the label's size in its font turned
  // by its angle, with the 2 pixels left and right and 1 above and below that paintLabels leaves round the
  // text. null for a label without a position.
  public Rectangle getLabelBounds(String name) {
    Double x = (Double) labelX.get(name);
    Double y = (Double) labelY.get(name);
    if (x == null || y == null) return null;
    Font font = getFont(name);
    if (font == null) font = getFont("font");
    FontMetrics fm = renderer.getFontMetrics(font);
    Dimension size = renderer.getAngledLabelSize(renderer.getLabelSize(getLabel(name), fm), getLabelAngle(name));
    return new Rectangle((int) Math.round(x.doubleValue()), (int) Math.round(y.doubleValue()),
      size.width + 4, size.height + 2);
  }

  public Color getLabelColor(String name) {
    Color c = (Color) labelColors.get(name);
    return c != null ? c : getForeground();
  }

  // The text of the labels of a sample whose style is the given one (0 inside, 1 outside, 3 floating,
  // 5 pointing; sample style 4 floats too): series label, sample label, value and, on a pie, the percent of
  // the pie's total, in this order. separator (":" when null) follows each part that more text follows,
  // unless it ends in a line break. affixes puts the value label prefix and postfix round the value.
  // null when no label has that style.
  String constructLabel(int series, int sample, int style, boolean affixes, String separator) {
    if (separator == null) separator = ":";
    PieChart pie = this instanceof PieChart ? (PieChart) this : null;
    Vector parts = new Vector();
    // A one-series pie stands for its series, so series labels name nothing there.
    if (isSeriesLabelsOn() && getSeriesLabelStyle() == style && !(pie != null && getSeriesCount() == 1)) {
      parts.addElement(getSeriesLabel(series));
    }
    if (isSampleLabelsOn() && (getSampleLabelStyle() == style
      || (style == ChartRenderer.FLOATING && getSampleLabelStyle() == ChartRenderer.BELOW_AND_FLOATING))) {
      parts.addElement(getSampleLabel(sample));
    }
    ChartSample s = getSample(series, sample);
    boolean hasValue = s != null && s.hasValue();
    if (hasValue && isValueLabelsOn(series) && getValueLabelStyle() == style) {
      String value = formatSeriesNumber(series, s.getFloatValue());
      if (affixes) {
        String prefix = getLabel("valueLabelPrefix_" + series);
        if (prefix == null) prefix = getLabel("valueLabelPrefix");
        String postfix = getLabel("valueLabelPostfix_" + series);
        if (postfix == null) postfix = getLabel("valueLabelPostfix");
        if (prefix != null) value = prefix + value;
        if (postfix != null) value += postfix;
      }
      parts.addElement(value);
    }
    if (hasValue && pie != null && pie.isPercentLabelsOn() && pie.getPercentLabelStyle() == style) {
      // One series: one pie of the samples of series 0. More: one pie per sample across the series.
      // A slice covers the share of its absolute value in the sum of them, as the renderer draws it.
      double total = 0;
      int n = getSeriesCount() == 1 ? getSampleCount() : getSeriesCount();
      for (int k = 0; k < n; k++) {
        ChartSample t = getSeriesCount() == 1 ? getSample(0, k) : getSample(k, sample);
        if (t.hasValue()) total += Math.abs(t.getFloatValue());
      }
      if (total != 0) parts.addElement(percentFormat.format(Math.abs(s.getFloatValue()) * 100 / total) + "%");
    }
    String text = null;
    for (int i = 0; i < parts.size(); i++) {
      String part = (String) parts.elementAt(i);
      if (part == null) continue;
      if (text == null) text = part;
      else text += (text.endsWith("\n") ? "" : separator) + part;
    }
    return text;
  }

  // Selection.
  // sample -1 asks whether the legend entry of that index is selected.
  public boolean isSelected(int series, int sample) {
    if (sample == -1) return series >= 0 && series < legendSelection.length && legendSelection[series];
    ChartSample s = getSample(series, sample);
    return s != null && s.isSelected();
  }

  // Applies a selection that renderer.checkSelection returned (null clears it), sets needRender and repaints.
  // One thing is selected at a time: a legend entry (sample index -1, its index in the series), or a sample,
  // which a legend entry of a one-series legend of samples selects with its series set to -1.
  void select(ChartSample sample) {
    boolean on = false;
    if (sample != null && sample.getIndex() == -1) {
      int entry = sample.getSeries();
      on = !isSelected(entry, -1);
      clearSelection();
      growLegendSelection(entry);
      legendSelection[entry] = on;
    } else if (sample != null) {
      boolean legendEntry = sample.getSeries() == -1;
      if (legendEntry) sample.setSeries(0);
      on = !sample.isSelected();
      clearSelection();
      sample.setSelection(on);
      if (legendEntry) {
        growLegendSelection(sample.getIndex());
        legendSelection[sample.getIndex()] = on;
      }
    } else {
      clearSelection();
    }
    // Nothing selected: no floating label stays for what was the selection.
    if (!on) {
      renderer.selectedSampleIndex = -1;
      renderer.selectedSeriesIndex = -1;
      for (int i = 0; i < renderer.overlayRenderers.size(); i++) {
        ChartRenderer overlay = (ChartRenderer) renderer.overlayRenderers.elementAt(i);
        if (overlay != null) {
          overlay.selectedSampleIndex = -1;
          overlay.selectedSeriesIndex = -1;
        }
      }
    }
    needRender = true;
    repaint();
  }

  // A caller's Legend may hold more labels than there are series and samples.
  private void growLegendSelection(int index) {
    if (index >= legendSelection.length) {
      boolean[] b = new boolean[index + 1];
      System.arraycopy(legendSelection, 0, b, 0, legendSelection.length);
      legendSelection = b;
    }
  }

  // Clears the selection of this chart and of the charts laid over it, whose samples the renderer selects too.
  private void clearSelection() {
    clearOwnSelection();
    for (int i = 0; i < renderer.overlayRenderers.size(); i++) {
      ChartRenderer overlay = (ChartRenderer) renderer.overlayRenderers.elementAt(i);
      if (overlay != null) overlay.chart.clearOwnSelection();
    }
  }

  private void clearOwnSelection() {
    for (int i = 0; i < samples.length; i++) {
      for (int j = 0; j < samples[i].length; j++) {
        samples[i][j].setSelection(false);
      }
    }
    for (int i = 0; i < legendSelection.length; i++) {
      legendSelection[i] = false;
    }
  }

  // Mouse: every press, drag, release and move goes through handleMouse, which lets the legend scrollers go
  // first and then, while mouseSelectionOn holds, hands the event to handleSelection. Chart (zoom) and
  // PieChart (rotation, select on release) override handleSelection.
  protected void processMouseEvent(MouseEvent e) {
    handleMouse(e);
    super.processMouseEvent(e);
  }

  protected void processMouseMotionEvent(MouseEvent e) {
    handleMouse(e);
    super.processMouseMotionEvent(e);
  }

  void handleMouse(MouseEvent e) {
    // A press starts a selection unless the legend scrollers take it.
    if (e.getID() == MouseEvent.MOUSE_PRESSED) mouseSelectionOn = true;
    if (isLegendOn()) legendRenderer.handleLegendScrollers(e);
    Cursor cursor = nextCursor != null ? nextCursor : Cursor.getDefaultCursor();
    if (getCursor() != cursor) setCursor(cursor);
    nextCursor = null;
    if (mouseSelectionOn) handleSelection(e);
    if (e.getID() == MouseEvent.MOUSE_RELEASED) mouseSelectionOn = true;
  }

  void handleSelection(MouseEvent e) {
    if (e.getID() == MouseEvent.MOUSE_PRESSED) select(renderer.checkSelection(e.getPoint()));
  }

  // Records a change: sets needRender and needChartCalculation and repaints; a data change is also
  // recorded for hasDataChangedSince. An overlay is painted by its base chart, which repaints instead.
  void changed(boolean dataChanged) {
    needRender = true;
    needChartCalculation = true;
    if (dataChanged) dataChangeTime = System.currentTimeMillis();
    if (renderer != null && renderer.parentRenderer != null) renderer.parentRenderer.chart.changed(dataChanged);
    else repaint();
  }

  // Called after the series or sample count changed (and after renderer.checkDataIntegrity()); PieChart
  // keeps rotationAngles in size here.
  void countsChanged() {}

  // Overlays and hooks.
  // Whether the overlay of that index (in the renderer's overlays) is painted; all are until set off.
  public boolean isOverlayChartOn(int index) {
    return index >= overlayChartOn.length || overlayChartOn[index];
  }

  public void setOverlayChartOn(int index, boolean on) {
    if (index >= overlayChartOn.length) {
      boolean[] b = new boolean[index + 1];
      for (int i = 0; i < b.length; i++) {
        b[i] = isOverlayChartOn(i);
      }
      overlayChartOn = b;
    }
    overlayChartOn[index] = on;
    changed(false);
  }

  // Of an overlay chart: the room left free at one side of the base chart's data bounds, as a fraction of
  // their width or height; side 0 left, 1 right, 2 top, 3 bottom.
  public double getOverlayInsets(int side) { return overlayInsets[side]; }

  public void setOverlayInsets(double left, double right, double top, double bottom) {
    overlayInsets = new double[] {left, right, top, bottom};
    changed(false);
  }

  // Called on every paint with the off-screen image's (or external) graphics, after the chart is painted
  // there: a subclass or caller paints its own things over the chart here.
  public void renderOffScreen(Graphics g) {}

  // The image of a file path, or else of a classpath resource of that name, loaded once and kept; null when
  // there is none.
  public Image getImage(String name) {
    if (name == null) return null;
    Image image = (Image) images.get(name);
    if (image != null) return image;
    try {
      File file = new File(name);
      if (file.isFile()) {
        image = ImageIO.read(file);
      } else {
        URL url = GenericChart.class.getClassLoader().getResource(name.startsWith("/") ? name.substring(1) : name);
        if (url != null) image = ImageIO.read(url);
      }
    } catch (IOException e) {
      image = null;
    }
    if (image != null) images.put(name, image);
    return image;
  }

  public boolean isZoomOn() { return zoomOn; }
  public void setZoomOn(boolean on) { zoomOn = on; changed(false); }

  public void update(Graphics g) {
    paint(g);
  }

  // Each paint computes the graph bounds once more, so that changes made through the Legend show.
  public void paint(Graphics g) {
    graphBoundsValid = false;
    renderer.render(g);
  }
}
