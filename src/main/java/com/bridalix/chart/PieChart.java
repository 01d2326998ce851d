package com.bridalix.chart;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

// A chart of pies, drawn by PieChartRenderer: one pie with a slice per sample for one series, otherwise one
// pie per sample with a slice per series.

public class PieChart extends GenericChart {

  int[] rotationAngles = new int[1];  // the rotation of each pie in degrees
  boolean selectOnRelease;  // a press selects on release unless a drag turned the pie

  private double angle = 45;  // 3D tilt in degrees
  private double depth = 0.2;  // 3D thickness as a share of the pie width at a tilt of 90
  private double detachedDistance = 0.2;  // how far a selected slice moves out, as a share of the radius
  private double[][] detachedSlices = new double[0][0];  // [series][sample], the same unit
  private int selectionStyle = PieChartRenderer.SELECTION_STYLE_TRIANGLE;
  // Label colors by pie index (0 for a one-series pie), -1 for every pie. Hashtable holds no null: a null
  // color removes the entry.
  private Hashtable insideLabelColors = new Hashtable();
  private Hashtable outsideLabelColors = new Hashtable();
  private Hashtable pointingLabelColors = new Hashtable();
  private boolean percentLabelsOn;
  private int percentLabelStyle = ChartRenderer.INSIDE;
  private boolean pieLabelsOn;
  private boolean gradientSamplesOn;
  private boolean sliceSeperatorOn;
  private Color sliceSeperatorColor;  // null: the darker slice color

  public PieChart(int seriesCount, int sampleCount) {
    super(seriesCount, sampleCount);
    chartType = "pie";
    renderer = new PieChartRenderer(this);
    countsChanged();  // a rotation per pie and a detached factor per slice for the counts given
  }

  // Keeps one rotation per pie and one detached factor per slice, keeping the values already set.
  void countsChanged() {
    int seriesCount = getSeriesCount();
    int sampleCount = getSampleCount();
    int[] rotations = new int[seriesCount > 1 ? sampleCount : 1];
    System.arraycopy(rotationAngles, 0, rotations, 0, Math.min(rotations.length, rotationAngles.length));
    rotationAngles = rotations;
    double[][] detached = new double[seriesCount][sampleCount];
    for (int i = 0; i < Math.min(seriesCount, detachedSlices.length); i++) {
      System.arraycopy(detachedSlices[i], 0, detached[i], 0, Math.min(sampleCount, detachedSlices[i].length));
    }
    detachedSlices = detached;
  }

  // A new array on every call (the renderer sets NaN entries to 0 in it); a missing value is NaN.
  public double[] getSampleValues(int series) {
    double[] values = new double[getSampleCount()];
    for (int i = 0; i < values.length; i++) {
      values[i] = getSampleValue(series, i);
    }
    return values;
  }

  public double getAngle() { return angle; }

  // The 3D tilt in degrees, from 0 (seen from above: a full circle) to below 90 (seen from the side: 90 has
  // no height).
  public void setAngle(double angle) {
    this.angle = angle;
    changed(false);
  }

  public double getDepth() { return depth; }

  // The 3D thickness as a share of the pie width, scaled by angle / 90: 0.2 at 45 degrees is a tenth.
  public void setDepth(double depth) {
    this.depth = depth;
    changed(false);
  }

  public double getDetachedDistance() { return detachedDistance; }

  // How far a slice selected in the detached style moves out, as a share of the radius.
  public void setDetachedDistance(double distance) {
    detachedDistance = distance;
    changed(false);
  }

  public double getDetachedSlice(int series, int sample) { return detachedSlices[series][sample]; }

  // Detaches a slice for good, by the given share of the radius (0 puts it back).
  public void setDetachedSlice(int series, int sample, double distance) {
    detachedSlices[series][sample] = distance;
    changed(false);
  }

  public int getSelectionStyle() { return selectionStyle; }

  // PieChartRenderer.SELECTION_STYLE_TRIANGLE, _CIRCLE or _DETACHED.
  public void setSelectionStyle(int style) {
    selectionStyle = style;
    changed(false);
  }

  public int getRotationAngle(int pie) { return rotationAngles[pie]; }

  // Turns a pie counterclockwise by the given degrees from the start at twelve o'clock. Kept in (-360, 0]
  // as the mouse rotation keeps it, the range the renderer's angle tests expect.
  public void setRotationAngle(int pie, int degrees) {
    rotationAngles[pie] = (degrees % 360 - 360) % 360;
    changed(false);
  }

  // Label colors: the renderer asks for a pie's color (index 0 for a one-series pie, the sample otherwise),
  // then for index -1; with neither it picks black or white by the slice (inside) or the foreground.
  public Color getInsideLabelColor(int index) { return (Color) insideLabelColors.get(Integer.valueOf(index)); }
  public void setInsideLabelColor(int index, Color color) { putColor(insideLabelColors, index, color); }
  public Color getOutsideLabelColor(int index) { return (Color) outsideLabelColors.get(Integer.valueOf(index)); }
  public void setOutsideLabelColor(int index, Color color) { putColor(outsideLabelColors, index, color); }
  public Color getPointingLabelColor(int index) { return (Color) pointingLabelColors.get(Integer.valueOf(index)); }
  public void setPointingLabelColor(int index, Color color) { putColor(pointingLabelColors, index, color); }

  private void putColor(Hashtable colors, int index, Color color) {
    if (color == null) colors.remove(Integer.valueOf(index));
    else colors.put(Integer.valueOf(index), color);
    changed(false);
  }

  public boolean isPercentLabelsOn() { return percentLabelsOn; }

  public void setPercentLabelsOn(boolean on) {
    percentLabelsOn = on;
    changed(false);
  }

  public int getPercentLabelStyle() { return percentLabelStyle; }

  // ChartRenderer.INSIDE, OUTSIDE, FLOATING or POINTING, as the value label style.
  public void setPercentLabelStyle(int style) {
    percentLabelStyle = style;
    changed(false);
  }

  public boolean isPieLabelsOn() { return pieLabelsOn; }

  // A label below each pie: the series label of a one-series pie, otherwise the sample label.
  public void setPieLabelsOn(boolean on) {
    pieLabelsOn = on;
    changed(false);
  }

  public boolean isGradientSamplesOn() { return gradientSamplesOn; }

  // Slices (and legend boxes) shaded from darker to brighter.
  public void setGradientSamplesOn(boolean on) {
    gradientSamplesOn = on;
    changed(false);
  }

  public boolean isSliceSeperatorOn() { return sliceSeperatorOn; }

  public void setSliceSeperatorOn(boolean on) {
    sliceSeperatorOn = on;
    changed(false);
  }

  public Color getSliceSeperatorColor() { return sliceSeperatorColor; }

  // null draws each separator in the darker color of its slice.
  public void setSliceSeperatorColor(Color color) {
    sliceSeperatorColor = color;
    changed(false);
  }

  // A press or a drag turns the pie; a click selects on release, unless a drag longer than 150 ms (which
  // clears selectOnRelease) made it a rotation.
  void handleSelection(MouseEvent e) {
    PieChartRenderer pieRenderer = (PieChartRenderer) renderer;
    switch (e.getID()) {
      case MouseEvent.MOUSE_PRESSED:
        selectOnRelease = true;
        pieRenderer.handlePieRotation(e);
        // Its checkSelection marks a legend hit by the sample's series -1; the release asks again, so the
        // press leaves every sample its own series.
        for (int i = 0; i < samples.length; i++) {
          for (int j = 0; j < samples[i].length; j++) {
            samples[i][j].setSeries(i);
          }
        }
        break;
      case MouseEvent.MOUSE_DRAGGED:
        pieRenderer.handlePieRotation(e);
        break;
      case MouseEvent.MOUSE_RELEASED:
        if (selectOnRelease) select(renderer.checkSelection(e.getPoint()));
        break;
      default:
        break;
    }
  }
}
