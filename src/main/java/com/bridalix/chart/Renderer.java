package com.bridalix.chart;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

// Base class of every renderer: fonts, labels, colors and boxes shared by the chart, legend and grid.

public abstract class Renderer {

  static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

  // Font metrics come from one small image's graphics, so they work headless and in servlet mode
  // where the chart has no peer. They are kept per font because every label asks for them.
  private static final Graphics2D metricsGraphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
  private static final Hashtable metricsCache = new Hashtable();

  GenericChart chart;

  public Renderer() {
  }

  public Renderer(GenericChart chart) {
    this.chart = chart;
  }

  int getSeriesCount() {
    return chart.getSeriesCount();
  }

  int getSampleCount() {
    return chart.getSampleCount();
  }

  // The chart's font of that name; null for a name without one (a free label without its own font).
  Font getFont(String name) {
    return chart.getFont(name);
  }

  FontMetrics getFontMetrics(Font font) {
    FontMetrics fm = (FontMetrics) metricsCache.get(font);
    if (fm == null) {
      synchronized (metricsGraphics) {
        fm = metricsGraphics.getFontMetrics(font);
      }
      metricsCache.put(font, fm);
    }
    return fm;
  }

  // Lines are split at "\n"; a trailing "\n" leaves an empty last line.
  static String[] getLines(String label) {
    return label.split("\n", -1);
  }

  // The widest line by the number of lines times the line height; (0, 0) for no label.
  Dimension getLabelSize(String label, FontMetrics fm) {
    if (label == null) return new Dimension(0, 0);
    String[] lines = getLines(label);
    int width = 0;
    for (int i = 0; i < lines.length; i++) {
      width = Math.max(width, fm.stringWidth(lines[i]));
    }
    return new Dimension(width, lines.length * fm.getHeight());
  }

  // The bounds of a label of the given size turned by the angle (degrees).
  Dimension getAngledLabelSize(Dimension size, int angle) {
    double a = Math.toRadians(angle);
    double cos = Math.abs(Math.cos(a));
    double sin = Math.abs(Math.sin(a));
    return new Dimension((int) Math.round(size.width * cos + size.height * sin),
      (int) Math.round(size.width * sin + size.height * cos));
  }

  // Draws a label of one or more lines. Each line sits within size.width by the alignment: 1 right,
  // 2 centered (the title), anything else left (0, the default, and -1 of the legend).
  // At an angle that is a multiple of 180, the first baseline starts at (x, y) as for plain text
  // (180 turns the text over in the same place). At any other angle the callers give the top-left
  // corner of the turned bounds (getAngledLabelSize) in (x, y), so the turned label is moved there.
  // The angle turns clockwise on the screen, as Graphics2D.rotate does.
  void paintLabel(Graphics g, String label, int x, int y, Dimension size, int alignment, int angle, boolean link) {
    if (label == null) return;
    FontMetrics fm = getFontMetrics(g.getFont());
    String[] lines = getLines(label);
    int ascent = fm.getAscent();
    int lineHeight = fm.getHeight();

    Graphics lg = g;
    int left = x;
    int baseline = y;
    if (angle % 360 != 0) {
      // Turn the label block [0, w] x [0, h] and shift it so that its turned bounds start at the
      // target corner.
      double a = Math.toRadians(angle);
      double cos = Math.cos(a);
      double sin = Math.sin(a);
      double w = size.width;
      double h = size.height;
      double minX = Math.min(Math.min(0, w * cos), Math.min(-h * sin, w * cos - h * sin));
      double minY = Math.min(Math.min(0, w * sin), Math.min(h * cos, w * sin + h * cos));
      double top = angle % 180 == 0 ? y - ascent : y;
      Graphics2D g2 = (Graphics2D) g.create();
      g2.translate(x - minX, top - minY);
      g2.rotate(a);
      lg = g2;
      left = 0;
      baseline = ascent;
    }

    for (int i = 0; i < lines.length; i++) {
      int lineWidth = fm.stringWidth(lines[i]);
      int lx = left;
      if (alignment == 1) lx += size.width - lineWidth;
      else if (alignment == 2) lx += (size.width - lineWidth) / 2;
      lg.drawString(lines[i], lx, baseline);
      if (link) lg.drawLine(lx, baseline + 1, lx + lineWidth, baseline + 1);
      baseline += lineHeight;
    }
    if (lg != g) lg.dispose();
  }

  int getLabelAngle(String name) {
    return chart.getLabelAngle(name);
  }

  String getLabel(String name) {
    return chart.getLabel(name);
  }

  // One shade darker or brighter, alpha kept (Color.darker and brighter keep it). A missing second
  // color stays missing.
  Color getDarker(Color c) {
    return c == null ? null : c.darker();
  }

  Color getBrighter(Color c) {
    return c == null ? null : c.brighter();
  }

  // A small 3D box, w + 1 by h + 1 pixels as drawRect: lit on the top and left when raised, on the
  // bottom and right when pressed.
  void paintBox(Graphics g, Color c, int x, int y, int w, int h, boolean pressed) {
    Color light = getBrighter(c);
    Color dark = getDarker(c);
    g.setColor(c);
    g.fillRect(x, y, w, h);
    g.setColor(pressed ? dark : light);
    g.drawLine(x, y, x + w, y);
    g.drawLine(x, y, x, y + h);
    g.setColor(pressed ? light : dark);
    g.drawLine(x + w, y, x + w, y + h);
    g.drawLine(x, y + h, x + w, y + h);
  }

  // A new Dimension on each call, since callers change it. (0, 0) when the chart has no such image
  // or its size is not known yet.
  Dimension getImageSize(String name) {
    Image img = name == null ? null : chart.getImage(name);
    if (img == null) return new Dimension(0, 0);
    return new Dimension(Math.max(img.getWidth(chart), 0), Math.max(img.getHeight(chart), 0));
  }

  // Clears the area to transparent, so that a translucent background does not blend with what the
  // target held before.
  void clearBackground(Graphics g, Dimension size) {
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setComposite(AlphaComposite.Clear);
    g2.fillRect(0, 0, size.width, size.height);
    g2.dispose();
  }

  // Frees the shared caches; ChartRenderer.render calls it when memory runs short.
  static void clearCaches() {
    metricsCache.clear();
  }
}
