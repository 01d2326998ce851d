/*
 * Holds one chart data point: an optional Double value, an optional label and colour, its series
 * and sample positions, an arbitrary key and a selection flag. A null value means no value, and
 * the getters turn it into 0 or NaN.
 */
package com.bridalix.chart;

import java.awt.Color;
import java.io.Serializable;

// Represents one sample of a chart series.

public class ChartSample implements Serializable {

  /**
   * Public and nullable; the setters and value constructors always store a non-null Double, so
   * only direct assignment, the index-only constructor or clearValue leave it null.
   */
  public Double value; // the sample's value
  protected String label; // the sample's textual description
  Color labelColor; // optional label text color
  private static final Color defaultLabelColor = Color.black;
  private int series;
  private int index;
  Object key; // an arbitrary reference
  private boolean selected; // is this sample selected?

  public ChartSample(int index) {
    this.index = index;
  }

  public ChartSample(int index, double value) {
    this.index = index;
    this.value = new Double(value);
  }

  public ChartSample(int index, double value, String label, Object key) {
    this.index = index;
    this.value = new Double(value);
    this.label = label;
    this.key = key;
  }

  public void set(double value, String label, Object key) {
    this.value = new Double(value);
    this.label = label;
    this.key = key;
  }

  public void setValue(double value) {
    this.value = new Double(value);
  }

  /**
   * Truncates toward zero through longValue, e.g. 2.9 gives 2 and -2.9 gives -2; a null value
   * gives 0, so missing and zero look the same here.
   */
  public long getValue() {
    if (value != null)
      return value.longValue();
    else
      return 0;
  }

  public double getFloatValue() {
    if (value != null)
      return value.doubleValue();
    else
      return Double.NaN;
  }

  /**
   * NaN also counts as missing, so a sample built with Double.NaN reports no value even though its
   * field is non-null.
   */
  public boolean hasValue() {
    return value != null && !value.isNaN();
  }

  public void clearValue() {
    this.value = null;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
  
  public void setLabelColor(Color c) {
    this.labelColor = c;
  }
  
  public void setIndex(int i) {
    this.index = i;
  }

  public int getIndex() {
    return index;
  }
  
  public void setSeries(int i) {
    this.series = i;
  }

  public int getSeries() {
    return series;
  }

  public Object getKey() {
    return key;
  }

  /**
   * Returns the flag just stored, which is always the argument.
   */
  public boolean setSelection(boolean flag) {
    selected = flag;
    return selected;
  }

  public boolean isSelected() {
    return selected;
  }

  public boolean toggleSelection() {
    selected = !selected;
    return selected;
  }

  /**
   * Formats as series:index, then the label or the word null, then the value, e.g. "0:4 Q1 2.5";
   * with a label but no value the value is omitted, and with neither the text ends in "null 0".
   */
  public String toString() {
    if (label != null && value != null) {
      return new StringBuffer().append(series).append(":").append(index).append(" ").append(label)
        .append(" ").append(value.doubleValue()).toString();
    }
    else
    if (value != null) {
      return new StringBuffer().append(series).append(":").append(index).append(" ").append("null ")
        .append(value.doubleValue()).toString();
    }
    else
    if (label != null) {
      return new StringBuffer().append(series).append(":").append(index).append(" ").append(label).toString();
    }
    else
      return new StringBuffer().append(series).append(":").append(index).append(" ").append("null ")
        .append("0").toString();
  }
}
