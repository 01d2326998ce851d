/*
 * Unit tests pin down the plain model classes: how a ChartSample truncates, clears and prints its
 * value and toggles its selection, and how a Legend checks its position and column count and grows
 * its color, label color and image arrays. Each test builds its own objects, so the tests share no
 * state.
 */
package com.bridalix.chart;

import static org.junit.Assert.*;

import java.awt.Color;
import org.junit.Test;

public class ModelTest {

  @Test
  public void sampleValuesAndMissingValues() {
    ChartSample s = new ChartSample(4, 2.9);
    assertEquals(2, s.getValue());  // truncated toward zero
    assertEquals(-2, new ChartSample(0, -2.9).getValue());
    assertEquals(2.9, s.getFloatValue(), 0);
    assertTrue(s.hasValue());
    s.clearValue();
    // After clearValue the int getter reads 0 while the float getter reads NaN.
    assertEquals(0, s.getValue());
    assertTrue(Double.isNaN(s.getFloatValue()));
    assertFalse(s.hasValue());
    s.setValue(Double.NaN);  // NaN is held but counts as no value
    assertNotNull(s.value);
    assertFalse(s.hasValue());
    assertEquals(0, s.getValue());
    assertFalse(new ChartSample(1).hasValue());
  }

  @Test
  public void sampleSelectionToggles() {
    ChartSample s = new ChartSample(0, 1);
    assertFalse(s.isSelected());
    // toggleSelection returns the new state, so two toggles from unselected give true, then false.
    assertTrue(s.toggleSelection());
    assertFalse(s.toggleSelection());
    assertTrue(s.setSelection(true));
    assertTrue(s.isSelected());
  }

  @Test
  public void sampleToStringFormats() {
    Object key = new Object();
    ChartSample s = new ChartSample(4, 12.5, "Sales", key);
    s.setSeries(1);
    // The expected text is series, colon, index, label and value.
    assertEquals("1:4 Sales 12.5", s.toString());
    assertSame(key, s.getKey());
    s.setLabel(null);
    assertEquals("1:4 null 12.5", s.toString());
    s.clearValue();
    assertEquals("1:4 null 0", s.toString());
    s.set(3, "May", null);
    s.clearValue();
    // With a label set and the value cleared, the expected text has no value part at all.
    assertEquals("1:4 May", s.toString());
    assertEquals("May", s.getLabel());
  }

  @Test
  public void legendPositionAcceptsOnlyTheFourSides() {
    Legend legend = new Legend();
    assertEquals(Legend.RIGHT, legend.getLegendPosition());
    legend.setLegendPosition(Legend.TOP);
    assertEquals(Legend.TOP, legend.getLegendPosition());
    try {
      // An invalid position throws and leaves the previous position in place.
      legend.setLegendPosition(4);
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals(Legend.TOP, legend.getLegendPosition());
    }
    // A negative column count is stored as 0.
    legend.setLegendColumns(-3);
    assertEquals(0, legend.getLegendColumns());
    legend.setLegendColumns(2);
    assertEquals(2, legend.getLegendColumns());
  }

  @Test
  public void legendArraysAreSharedAndGrow() {
    Legend legend = new Legend();
    String[] labels = {"a", "b"};
    legend.setLegendLabels(labels);
    labels[1] = "c";
    assertEquals("c", legend.getLegendLabels()[1]);  // the caller's array, not a copy

    Color[] colors = new Color[3];
    legend.setLegendColors(colors);
    legend.setLegendColor(1, Color.red);
    assertSame(Color.red, colors[1]);  // written into the caller's array while the index fits
    // Index 5 past a 3-slot array grows it to 6, index plus one, keeping earlier entries; reads
    // out of range give null instead of throwing.
    legend.setLegendColor(5, Color.blue);
    assertEquals(6, legend.getLegendColors().length);
    assertSame(Color.red, legend.getLegendColor(1));
    assertNull(legend.getLegendColor(3));
    assertNull(legend.getLegendColor(-1));
    assertNull(legend.getLegendColor(9));

    legend.setLabelColor(2, Color.green);
    assertSame(Color.green, legend.getLabelColor(2));
    assertNull(legend.getLabelColor(0));
    assertNull(legend.getLabelColor(7));

    legend.setLegendImage(3, "star");
    // Unlike colors, images at index 1000 or -1 are not stored, and reading index 1000 gives null.
    legend.setLegendImage(1000, "ignored");
    legend.setLegendImage(-1, "ignored");
    assertEquals("star", legend.getLegendImage(3));
    assertNull(legend.getLegendImage(0));
    assertNull(legend.getLegendImage(1000));
  }
}
