/*
 * Tests how Renderer measures, places and paints labels, and its shade and background helpers. An
 * empty anonymous subclass supplies the Renderer, and Dialog 14 metrics give the expected sizes.
 * Painting tests draw onto a 300 by 300 transparent image, then compare the bounds of the ink
 * found there, so expectations come from FontMetrics rather than from fixed pixel positions.
 */
package com.bridalix.chart;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class RendererTest {

  static final Font FONT = new Font("Dialog", Font.PLAIN, 14);
  final Renderer r = new Renderer() {};
  final FontMetrics fm = r.getFontMetrics(FONT);

  // Paints a label in black on a clear image, above row clipY only, and returns the bounds of its ink.
  Rectangle ink(String label, int x, int y, int alignment, int angle, boolean link, int clipY) {
    BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_ARGB);
    Graphics g = img.getGraphics();
    g.setFont(FONT);
    g.setColor(Color.black);
    // Rows from clipY down stay unpainted. Passing the first baseline plus the descent keeps only
    // the first line of a label.
    g.setClip(0, 0, 300, clipY);
    r.paintLabel(g, label, x, y, r.getLabelSize(label, fm), alignment, angle, link);
    Rectangle b = null;
    // Only pixels with alpha above 128 count as ink, so faint antialiased edges are ignored. The
    // result is null if nothing was painted.
    for (int i = 0; i < 300; i++)
      for (int j = 0; j < 300; j++)
        if ((img.getRGB(i, j) >>> 24) > 128) {
          if (b == null) b = new Rectangle(i, j, 1, 1); else b.add(new Rectangle(i, j, 1, 1));
        }
    return b;
  }

  Rectangle ink(String label, int x, int y, int alignment, int angle) {
    // A clip of 300 covers the whole image, so every line shows.
    return ink(label, x, y, alignment, angle, false, 300);
  }

  @Test
  public void labelSizeCountsLinesAndWidestLine() {
    assertEquals(new Dimension(0, 0), r.getLabelSize(null, fm));
    assertEquals(new Dimension(fm.stringWidth("ab"), fm.getHeight()), r.getLabelSize("ab", fm));
    assertEquals(new Dimension(fm.stringWidth("WWWW"), 2 * fm.getHeight()), r.getLabelSize("W\nWWWW", fm));
  }

  @Test
  public void angledSizeIsTheTurnedBounds() {
    Dimension d = new Dimension(100, 20);
    assertEquals(d, r.getAngledLabelSize(d, 0));
    assertEquals(d, r.getAngledLabelSize(d, 180));
    assertEquals(new Dimension(20, 100), r.getAngledLabelSize(d, 90));
    assertEquals(new Dimension(20, 100), r.getAngledLabelSize(d, -90));
    // For example, 100·cos45 + 20·sin45 ≈ 70.7 + 14.1 = 84.9, which rounds to 85 in both
    // directions.
    assertEquals(new Dimension(85, 85), r.getAngledLabelSize(d, 45));
  }

  @Test
  public void linesAlignByAlignmentWithFirstBaselineAtY() {
    String label = "W\nWWWWWW";
    // Right alignment moves the short first line by this whole gap, and centring moves it by half.
    int gap = fm.stringWidth("WWWWWW") - fm.stringWidth("W");
    int firstLine = 50 + fm.getDescent();  // clip that keeps the first line only
    Rectangle left = ink(label, 20, 50, 0, 0, false, firstLine);
    assertTrue(left.y + left.height <= 50 && left.y >= 50 - fm.getAscent());
    // The first glyph may start a pixel or two right of x because of its side bearing.
    assertTrue(left.x >= 20 && left.x < 23);
    assertEquals(left, ink(label, 20, 50, -1, 0, false, firstLine));  // the legend's -1 is left too
    assertEquals(left.x + gap, ink(label, 20, 50, 1, 0, false, firstLine).x);
    assertEquals(left.x + gap / 2, ink(label, 20, 50, 2, 0, false, firstLine).x);
    // The second line lies one line height lower.
    Rectangle all = ink(label, 20, 50, 0, 0);
    assertEquals(left.y + left.height + fm.getHeight(), all.y + all.height);
    // A link is underlined one pixel below each baseline.
    Rectangle link = ink("ab", 20, 50, 0, 0, true, 300);
    // The baseline is at 50, so the underline row, and thus the lowest ink, is 51.
    assertEquals(51, link.y + link.height - 1);
    // The delta of 1 allows for rounding of the underline length.
    assertEquals(fm.stringWidth("ab"), link.width, 1);
  }

  @Test
  public void turnedLabelFillsItsAngledBoundsFromTheCorner() {
    // At angles other than 0 and 180 the callers give the top-left corner of the turned bounds.
    String label = "WWWWWW";
    for (int angle : new int[] {90, 270, 45}) {
      Rectangle b = ink(label, 100, 50, 0, angle);
      Dimension turned = r.getAngledLabelSize(r.getLabelSize(label, fm), angle);
      // The extra pixel on each side allows for rounding when the turned text is drawn.
      assertTrue(angle + ": " + b, new Rectangle(100, 50, turned.width + 1, turned.height + 1).contains(b));
      // At 90 and 270 the six-glyph line stands upright, so it is more than twice as tall as wide.
      // At 45 the bounds are near square.
      assertTrue(b.height > 2 * b.width || angle == 45);
    }
    // At 180 the text turns over in the place of the plain text, whose first baseline is at y.
    Rectangle plain = new Rectangle(100, 50 - fm.getAscent(), fm.stringWidth(label), fm.getHeight());
    assertTrue(plain.contains(ink(label, 100, 50, 0, 180)));
  }

  @Test
  public void shadesKeepAlphaAndMissingColors() {
    assertNull(r.getDarker(null));
    assertNull(r.getBrighter(null));
    Color c = new Color(100, 150, 200, 80);
    Color d = r.getDarker(c);
    Color b = r.getBrighter(c);
    assertTrue(d.getRed() < 100 && d.getBlue() < 200 && b.getRed() > 100 && b.getBlue() > 200);
    assertEquals(80, d.getAlpha());
    assertEquals(80, b.getAlpha());
  }

  @Test
  public void clearBackgroundMakesTheAreaTransparent() {
    BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
    Graphics g = img.getGraphics();
    g.setColor(Color.red);
    g.fillRect(0, 0, 20, 20);
    r.clearBackground(g, new Dimension(10, 20));
    // Only the 10-pixel-wide left part is cleared to full transparency; the right part keeps its
    // red.
    assertEquals(0, img.getRGB(5, 5) >>> 24);
    assertEquals(Color.red.getRGB(), img.getRGB(15, 5));
  }
}
