package com.bridalix.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

// Helpers the chart tests share: painting a chart into an image, reading its pixels, sending it mouse events.
final class ChartTests {

  private ChartTests() {}

  // Paints the chart in the mode and at the size it has into a new image of that size and the given type.
  static BufferedImage paint(GenericChart c, int imageType) {
    BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), imageType);
    Graphics g = img.getGraphics();
    c.paint(g);
    g.dispose();
    return img;
  }

  // Servlet mode: sized 400x300 and painted straight into an image of the given type.
  static BufferedImage paintInServletMode(GenericChart c, int imageType) {
    c.setServletModeOn(true);
    c.setSize(400, 300);
    return paint(c, imageType);
  }

  // Whether the pixel at x, y has color c, alpha aside.
  static boolean is(BufferedImage img, int x, int y, Color c) {
    return (img.getRGB(x, y) & 0xffffff) == (c.getRGB() & 0xffffff);
  }

  // The color of the pixel at p, alpha aside.
  static Color color(BufferedImage img, Point p) {
    return new Color(img.getRGB(p.x, p.y) & 0xffffff);
  }

  // Pixels of color c inside r.
  static int count(BufferedImage img, Rectangle r, Color c) {
    int n = 0;
    r = r.intersection(new Rectangle(img.getWidth(), img.getHeight()));
    for (int x = r.x; x < r.x + r.width; x++)
      for (int y = r.y; y < r.y + r.height; y++)
        if (is(img, x, y, c)) n++;
    return n;
  }

  // Dispatches a mouse event of the given id at x, y, as made with the left button, to the chart.
  static void mouse(Component c, int id, int x, int y) {
    c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
      MouseEvent.BUTTON1));
  }

  // The same at p.
  static void mouse(Component c, int id, Point p) {
    mouse(c, id, p.x, p.y);
  }
}
