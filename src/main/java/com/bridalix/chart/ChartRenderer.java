/*
 * Lays out and paints a chart and its stacked overlay charts onto AWT graphics, either directly,
 * through an off-screen image, or through a caller-supplied graphics target. A render pass first
 * computes data layout for the base chart. It then derives each overlay's bounds from copies of
 * the base bounds, shifted into the 3D depth and shrunk by per-overlay insets, and lets each
 * overlay compute its own data. Painting fills the background, then draws grid, title, legend and
 * base data, then enabled overlays in list order, then copies the buffer to the screen and draws
 * labels on top. Selection indices set during hit testing decide which floating labels are
 * painted.
 */
package com.bridalix.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

// Abstract base class for chart renderers.

public abstract class ChartRenderer extends Renderer {
  
  // Base constants.
  public static final int HORIZONTAL = 0;
  public static final int VERTICAL = 1;
  public static final int INSIDE = 0;
  public static final int OUTSIDE = 1;
  /**
   * Placement codes for labels; FLOATING is the code passed to constructLabel when floating labels
   * are built below.
   */
  public static final int BELOW = 2;
  public static final int FLOATING = 3;
  public static final int BELOW_AND_FLOATING = 4;
  public static final int POINTING = 5;
  
  // Sub renderers.
  protected Legend legend;
  protected LegendRenderer legendRenderer;
  protected GridRenderer gridRenderer;
  
  // Overlay renderers.
  protected Vector overlayRenderers;
  protected ChartRenderer parentRenderer;  // pointer to the parent of an overlay chart
  GenericChart selectedChart;  // the (overlay) chart whose sample was selected

  /**
   * Alternative drawing target stored by setExternalGraphics; render only draws to it while
   * externalGraphicsOn is true and offScreenImage is non-null.
   */
  Graphics externalGraphics;
  boolean externalGraphicsOn;
  
  Image offScreenImage;
  Hashtable labelCache;
  protected long lastCalculationTime;  // time in ms

  // Selection support.
  int selectedSampleIndex;
  /**
   * Both indices are -1 when nothing is selected; paintFloatingLabels treats -1 in one index, with
   * the other set, as a request to label along the other axis.
   */
  int selectedSeriesIndex;
  Point lastPoint;
  
  // 3D state parameters.
  protected boolean display3dOn;
  protected Point depth3dPoint;  // the x and y lengths (in pixels) of the depth edge
  
  static final float expandFactor = 1.25f;
  static final float shrinkFactor = 0.75f;
  

  /**
   * Leaves every collection and Point null, and the methods below dereference overlayRenderers and
   * depth3dPoint, so those fields must be assigned before this instance is used.
   */
  public ChartRenderer() {
  }

  /**
   * Starts with no overlays, no selection (both indices -1) and zero 3D depth, since depth3dPoint
   * begins at (0,0).
   */
  public ChartRenderer(GenericChart chart) {
    super(chart);
    this.chart = chart;
    labelCache = new Hashtable();
    lastPoint = new Point();
    depth3dPoint = new Point();
    overlayRenderers = new Vector();
    selectedSampleIndex = -1;
    selectedSeriesIndex = -1;
  }

  // Resets the renderer: removes the overlays, external graphics and selection.
  public void reset() {
    // Removed overlays keep their parentRenderer link, and offScreenImage stays assigned and is
    // reused as the buffer on the next buffered render.
    overlayRenderers.removeAllElements();
    externalGraphicsOn = false;
    selectedSampleIndex = -1;
    selectedSeriesIndex = -1;
  }
  
  // Adds an overlay chart. The order in which overlay charts are added determines their overlay depth order.
  // Returns the index of the added overlay.
  public int addOverlayRenderer(ChartRenderer renderer) {
    // A null renderer is ignored and 0 is returned, which is the same value a first real overlay
    // gets; adding the same renderer twice puts it at two positions and reports the later one.
    if (renderer != null) {
      renderer.parentRenderer = this;
      overlayRenderers.addElement(renderer);
      return overlayRenderers.lastIndexOf(renderer);
    }
    return 0;
  }
  
  // Overlays the given renderer on the given index.
  public void setOverlayRenderer(int index, ChartRenderer renderer) {
    if (renderer != null) {
      renderer.parentRenderer = this;
      // parentRenderer is set before the range check, so a rejected renderer still points here;
      // index may equal the size to append, e.g. with 2 overlays index 2 appends, 1 replaces, 3
      // throws.
      int size = overlayRenderers.size();
      if (index < 0 || index > size) throw new IllegalArgumentException("Invalid index for overlay chart: " + index);
      if (index == size)
        overlayRenderers.addElement(renderer);
      else
        overlayRenderers.setElementAt(renderer, index);
    }
  }
  
  // Returns the requested overlay renderer. Returns null if there is no overlay of the given index.
  public ChartRenderer getOverlayRenderer(int index) {
    if ( (index < 0) || (index >= overlayRenderers.size()) )
      return null;
    else
      return (ChartRenderer) overlayRenderers.elementAt(index);
  }
  
  /**
   * render switches to g only when an off-screen image exists; with a null offscr and buffering
   * on, render creates its own image and still draws to g.
   */
  public void setExternalGraphics(Graphics g, Image offscr) {
    this.externalGraphicsOn = true;
    this.offScreenImage = offscr;
    this.externalGraphics = g;
  }
  
  /**
   * Only the flag is cleared; the image set here stays as offScreenImage and keeps serving as the
   * off-screen buffer.
   */
  public void removeExternalGraphics() {
    this.externalGraphicsOn = false;
  }
  
  // Turns on antialiasing through reflection; failures are ignored.
  void enableAntialiasing(Graphics g) {
    // The method and the key/value constants are looked up by name; only the five listed checked
    // exceptions are swallowed, so an unchecked one from invoke, such as IllegalArgumentException
    // for a receiver that isn't a Graphics2D, propagates.
    try {
      Class graphics2DClass = Class.forName("java.awt.Graphics2D");
      Class renderingHintsClass = Class.forName("java.awt.RenderingHints");
      Class keyClass = Class.forName("java.awt.RenderingHints$Key");
      Class objectClass = Class.forName("java.lang.Object");
      Method hintMethod = graphics2DClass.getMethod("setRenderingHint", new Class[] {keyClass, objectClass});
      Field keyAAField = renderingHintsClass.getField("KEY_ANTIALIASING");
      Field valueAAOnField = renderingHintsClass.getField("VALUE_ANTIALIAS_ON");
      hintMethod.invoke(g, new Object[] {keyAAField.get(null), valueAAOnField.get(null)});
    } catch (NoSuchFieldException e) {
    } catch (NoSuchMethodException e) {
    } catch (ClassNotFoundException e) {
    } catch (IllegalAccessException e) {
    } catch (InvocationTargetException e) {
    }
  }
  
  // Checks the given screen point against the displayed elements of the chart
  // and returns the ChartSample (if one) which is selected. Returns null otherwise.
  protected ChartSample checkSelection(Point p) {
    final int n = chart.getSeriesCount();
    ChartSample selected;

    // Returns before touching the selection when the chart has no samples or no series, so the
    // previous selection indices survive that case.
    if (chart.getSampleCount() <= 0 || n <= 0) return null;
    
    selectedSampleIndex = -1;
    selectedSeriesIndex = -1;
    selectedChart = null;
    selected = null;

    // Check the overlays, topmost first.
    if (overlayRenderers != null) {
      // Walks from the last-added overlay down; the selected == null test makes the first hit win,
      // and selectedChart records which overlay chart answered. The result here comes only from
      // overlays.
      for (int i = overlayRenderers.size() - 1; i>=0; i--) {
        ChartRenderer overlay = (ChartRenderer) overlayRenderers.elementAt(i);
        if (overlay != null && selected == null) {
          selected = overlay.checkSelection(p);
          if (selected != null) selectedChart = overlay.chart;
        }
      }
    }
    return selected;
  }

  protected abstract void calculateGraphBounds(Rectangle bounds);
  protected abstract Point getSampleCenter(int series, int sample);
  protected abstract void checkDataIntegrity();
  /**
   * render calls calculateChartData for the base chart and for every overlay before any renderData
   * call, so renderData can rely on data computed from the same rectangles.
   */
  protected abstract void calculateChartData(Rectangle bounds, Rectangle dataBounds);
  protected abstract void renderData(Graphics g, Rectangle bounds, Rectangle dataBounds);
  
  protected void paintGrid(Graphics g, Grid grid, Rectangle bounds) {}
  
  // Hook for extra painting; does nothing by default.
  void paintExtras(Graphics g, Rectangle bounds) {}
  
  /**
   * Identity by default; calculateOverlayBounds passes line-chart overlay data bounds through
   * this, and if an override returns a new Rectangle the later adjustments land on that object,
   * not on the caller's copy.
   */
  protected Rectangle getLineChartBounds(Rectangle r)
  {
    return r;
  }
  
  // Calculates the bounds and dataBounds for the given overlay renderer.
  protected void calculateOverlayBounds(ChartRenderer overlay, int overlayIndex, Rectangle bounds, Rectangle dataBounds) {
    float overlayIndexOffset;
    
    // Mutates both rectangles in place, which is why render passes fresh copies; in 3D they are
    // first moved onto the front face by the full depth, e.g. depth (12,8) subtracts 12 from x and
    // 8 from y.
    if (display3dOn) {
      bounds.x -= depth3dPoint.x;
      bounds.y -= depth3dPoint.y;
      dataBounds.x -= depth3dPoint.x;
      dataBounds.y -= depth3dPoint.y;
    }
    
    if (overlay instanceof LineChartRenderer) {
      dataBounds = getLineChartBounds(dataBounds);
    }
    
    // Line overlays, and bar overlays whose bar type is not 2, are stepped back into the depth;
    // any other overlay stays on the front face. The cast assumes a BarChartRenderer's chart is a
    // BarChart.
    boolean adjustBounds = false;
    if (overlay instanceof LineChartRenderer)
      adjustBounds = true;
    else if (overlay instanceof BarChartRenderer) {
      if (((BarChart) overlay.chart).getBarType() != 2)
        adjustBounds = true;
    }

    final int n = chart.getSeriesCount();
    if (adjustBounds) {
      // The offset counts depth slots: with 3 overlays, index 0 and 4 base series, min(3,4)-1 = 2;
      // a 3D overlay adds 1, giving 3, while a flat one adds 0.5 when base series 2 is empty. With
      // depth (12,8) and n=4, offset 3 shifts by round(9) and round(6).
      overlayIndexOffset = Math.min(overlayRenderers.size() - overlayIndex, n) - 1;
      if (overlay.chart.is3DModeOn())
        overlayIndexOffset += 1.0f;
      else {
        if (!overlay.chart.is3DModeOn() && chart.isSeriesEmpty((int) overlayIndexOffset))
          overlayIndexOffset += 0.5;
      }
      double xd = overlayIndexOffset * depth3dPoint.x / n;
      double yd = overlayIndexOffset * depth3dPoint.y / n;
      bounds.x += (int) Math.round(xd);
      bounds.y += (int) Math.round(yd);
      dataBounds.x += (int) Math.round(xd);
      dataBounds.y += (int) Math.round(yd);
    }

    // Calculate the inset.
    double insetXLeft = dataBounds.width * overlay.chart.getOverlayInsets(0);
    double insetXRight = dataBounds.width * overlay.chart.getOverlayInsets(1);
    double insetYTop = dataBounds.height * overlay.chart.getOverlayInsets(2);
    double insetYBottom = dataBounds.height * overlay.chart.getOverlayInsets(3);
    dataBounds.x += (int) Math.round(insetXLeft);
    dataBounds.y += (int) Math.round(insetYTop);
    dataBounds.width -= (int) Math.round(insetXLeft + insetXRight);
    dataBounds.height -= (int) Math.round(insetYTop + insetYBottom);
    
    // All overlay charts need to start at the origin of the base chart.
    if (chart.getGrid().getGridAlignment() == 1) {
      bounds.y = dataBounds.y;
      bounds.height = dataBounds.height;
    } else {
      bounds.x = dataBounds.x;
      bounds.width = dataBounds.width;
    }
  }

  protected abstract void render(Graphics g);

  // Paints the chart on the given Graphics object: background, grid, title, legend, data and overlays.
  // When buffered is true, the chart is painted into an off screen image which is then drawn on g.
  protected void render(Graphics g, boolean buffered) {
    Dimension size = chart.getSize();
    Rectangle bounds = chart.getGraphBounds();
    Rectangle dataBounds = gridRenderer.getDataBounds(chart.getGrid());
    
    calculateChartData(bounds, dataBounds);
    
    // Stored to check later whether the data changed during rendering.
    lastCalculationTime = System.currentTimeMillis();    
    
    // Construct the overlay rendering rectangles.
    for (int i = 0; i < overlayRenderers.size(); i++) {
      ChartRenderer overlay = (ChartRenderer) overlayRenderers.elementAt(i);
      if (overlay != null) {
        // Fresh copies are needed because calculateOverlayBounds mutates its arguments and the
        // base rectangles are reused for each overlay and for painting. Data is computed even for
        // overlays that are switched off.
        Rectangle overlayBounds = new Rectangle(bounds);
        Rectangle overlayDataBounds = new Rectangle(dataBounds);
        calculateOverlayBounds(overlay, i, overlayBounds, overlayDataBounds);
        overlay.calculateChartData(overlayBounds, overlayDataBounds);
      }
    }
    
    ////////////////////////
    // Start rendering here
    ////////////////////////

    // Create/resize the off screen buffering image if needed.
    if (buffered && (offScreenImage == null || offScreenImage.getWidth(chart) < size.width
      || offScreenImage.getHeight(chart) < size.height)) {
      // The image is recreated only when missing or smaller than the chart in either dimension, so
      // it never shrinks. If creation throws, caches are cleared and the old image, possibly null
      // or too small, is kept.
      try {
        offScreenImage = chart.createImage(Math.max(1, size.width), Math.max(1, size.height));  // w,h must be > 0
      } catch (Throwable e) {
        Renderer.clearCaches();
      }
      // Force a full repaint.
      chart.needRender = true;
    }
    
    // g is also set up here because the zoom controls, the buffer copy and all labels are drawn
    // straight onto it.
    if (chart.isAntialiasingOn()) {
      enableAntialiasing(g);
    }

    // Repaint the chart when not buffered or when a new rendering is needed.
    if (!buffered || chart.needRender || offScreenImage == null) {     
      // Target choice: the off-screen image when buffering without an external target, the
      // external graphics when one is set and an image exists, otherwise g itself.
      Graphics graphics = g;
      if (offScreenImage != null && buffered && !externalGraphicsOn) {
        graphics = offScreenImage.getGraphics();
      } else
      if (externalGraphicsOn && externalGraphics != null && offScreenImage != null) {
        graphics = externalGraphics;
      }

      if (chart.isAntialiasingOn()) {
        enableAntialiasing(graphics);
      }
      
      // Order matters: the full-size fill comes first so grid, title, legend and data land on top
      // of it, and a translucent background is cleared first so it doesn't blend with old pixels.
      // Overlays and the 3D outline are drawn outside this lock.
      synchronized (this) {
        if (chart.getBackground().getAlpha() < 255)
          clearBackground(graphics, size);
        if (chart.getBackground2() != null) {
          // A second background colour turns the fill into a vertical gradient from background at
          // the top to background2 at the bottom; the casts need a Java2D graphics.
          GradientPaint gp = new GradientPaint(0, 0, chart.getBackground(), 0, size.height, chart.getBackground2());
          ((Graphics2D) graphics).setPaint(gp);
        } else
          graphics.setColor(chart.getBackground());
        ((Graphics2D) graphics).fill(new Rectangle2D.Double(0, 0, size.width, size.height));
        // Paint grid.
        paintGrid(graphics, chart.getGrid(), bounds);
        // Paint title.
        paintTitle(graphics, size);
        // Paint legend.
        if (chart.isLegendOn()) {
          legendRenderer.paintLegend(graphics, legend, bounds, chart.getLegendLabels());
        }
        // Paint data for base chart.
        renderData(graphics, bounds, dataBounds);
      }

      // Construct and paint the overlay rendering rectangles.
      for (int i = 0; i < overlayRenderers.size(); i++) {
        ChartRenderer overlay = (ChartRenderer) overlayRenderers.elementAt(i);
        if (overlay != null) {
          // Bounds are rebuilt from fresh copies exactly as in the calculation pass, so each
          // overlay paints into the same rectangles its data was computed for.
          if (chart.isOverlayChartOn(i)) {
            Rectangle overlayBounds = new Rectangle(bounds);
            Rectangle overlayDataBounds = new Rectangle(dataBounds);
            calculateOverlayBounds(overlay, i, overlayBounds, overlayDataBounds);
            overlay.renderData(graphics, overlayBounds, overlayDataBounds);
          }
        }
      }

      // Paint outline of 3D box.
      if (chart.isGridOutline3DOn()) {
        // Draws the back top edge, the back right edge and the diagonal joining the back and front
        // top-right corners; e.g. bounds (50,40,300,200) with depth (10,10) give a back top edge
        // from (40,30) to (340,30).
        graphics.setColor(getBrighter(chart.getChartForeground()));
        graphics.drawLine(bounds.x - depth3dPoint.x, bounds.y - depth3dPoint.y,
          bounds.x + bounds.width - depth3dPoint.x, bounds.y - depth3dPoint.y);
        graphics.drawLine(bounds.x + bounds.width - depth3dPoint.x, bounds.y - depth3dPoint.y,
          bounds.x + bounds.width - depth3dPoint.x, bounds.y + bounds.height - depth3dPoint.y);
        graphics.drawLine(bounds.x + bounds.width - depth3dPoint.x, bounds.y - depth3dPoint.y,
          bounds.x + bounds.width, bounds.y);
      }

      // Only a graphics obtained here from the image is disposed; g and an external target belong
      // to the caller.
      if (externalGraphicsOn == false) {
        if (graphics != g) {
          graphics.dispose();
        }
      }
      
      // needRender stays true when the chart reports data changes after lastCalculationTime, so
      // the next call repaints the buffer instead of reusing it.
      if (!chart.hasDataChangedSince(lastCalculationTime))
        chart.needRender = false;
    }
    
    // Let the chart render on the off screen image, or on the external graphics if one is set.
    if (offScreenImage != null) {
      // This runs on every call, even when the buffer was not repainted. With an external target,
      // the image graphics just obtained is disposed at once and renderOffScreen draws onto the
      // external one.
      Graphics imgGraphics = offScreenImage.getGraphics();
      if (externalGraphicsOn && externalGraphics != null) {
        imgGraphics.dispose();
        imgGraphics = externalGraphics;
      }
      if (imgGraphics != null) {
        chart.renderOffScreen(imgGraphics);
        if (externalGraphicsOn == false) {
          if (imgGraphics != g) {
            imgGraphics.dispose();
          }
        }
      }
    }

    // Finally, render the buffer on the on-screen graphics.
    if ( (buffered || externalGraphicsOn) && offScreenImage != null) {
      // Drawn at the origin without scaling; because the image never shrinks, any pixels beyond
      // the chart size fall outside it.
      g.drawImage(offScreenImage, 0, 0, chart);
    }

    // Zoom controls go straight onto g after the buffer copy, so they appear above the cached
    // image and are redrawn on each call.
    if (chart.isZoomOn()) {
      gridRenderer.paintZoomOutButton(g, chart.getGrid(), bounds);
      gridRenderer.paintMouseBox(g);
    }
    paintFloatingLabels(g, bounds);  // must paint these before the static labels, so that the latter appear on top
    paintLabels(g, bounds);
  }  // end of render()

  /**
   * Centres the title on the chart width and puts its baseline the font's max ascent plus 2 below
   * the top; e.g. width 400 and a 120-wide title give x = 200 - 60 = 140.
   */
  void paintTitle(Graphics g, Dimension size) {
    int x;
    int y;

    String title = chart.getTitle();
    if (chart.isTitleOn() && title != null) {
      Font font = getFont("titleFont");
      FontMetrics fm = getFontMetrics(font);
      Dimension titleSize = getLabelSize(title, fm);
      x = ((size.width / 2) - (titleSize.width / 2));
      y = fm.getMaxAscent() + 2;
      g.setColor(chart.getForeground());
      g.setFont(font);
      paintLabel(g, title, x, y, titleSize, 2, 0, false);
    }
  }

  // Paints all static (non-animated) labels.
  void paintLabels(Graphics g, Rectangle bounds) {
    // Each name keys parallel tables on the chart. A label is drawn only when both its X and Y
    // entries exist, and its box comes from getLabelBounds. The font falls back to "font" and is
    // set on g even for skipped names.
    Color foregroundColor = chart.getForeground();
    
    for (int i = 0; i < chart.labelNames.length; i++) {
      String name = chart.labelNames[i];
      String label = (String) chart.labelTexts.get(name);
      Double absoluteX = (Double) chart.labelX.get(name);
      Double absoluteY = (Double) chart.labelY.get(name);
      Integer gotoSeries = (Integer) chart.labelSeries.get(name);
      Integer gotoSample = (Integer) chart.labelSamples.get(name);
      String urlString = (String) chart.labelUrls.get(name);
      int textAngle = getLabelAngle(name);
      
      Font font = getFont(name);
      if (font == null) font = getFont("font");
      FontMetrics fm = getFontMetrics(font);
      g.setFont(font);

      if (name != null && absoluteX != null && absoluteY != null) {
        Dimension labelSize = getLabelSize(label, fm);
        Rectangle labelBounds = chart.getLabelBounds(name);
        int labelWidth = labelBounds.width;
        int labelHeight = labelBounds.height;
        int x = labelBounds.x + 2;
        int y = labelBounds.y + 1;
        // Only unrotated or upside-down text (angles that are multiples of 180) moves y from the
        // box top to the baseline; other angles keep the top-left origin.
        if (textAngle % 180 == 0) y += fm.getAscent();

        // Draw label.
        if (gotoSeries != null && gotoSample != null) {
          Rectangle r = new Rectangle(labelBounds.x, labelBounds.y, labelWidth, labelHeight);
          Point itemPoint = getSampleCenter(gotoSeries.intValue(), gotoSample.intValue());
          // A label whose target sample has no centre is skipped entirely, box and text included.
          if (itemPoint == null) continue;

          // Draw the pointing part of the label.
          Polygon pointingPoly = new Polygon();
          // The arrow leaves the bottom edge when the point lies below the box within a 45-degree
          // cone, the top edge by the mirrored test, otherwise the left or right edge. E.g. box
          // (100,100,80,20) and point (120,200) give a base from x 132 to 148 on y 120. A point
          // inside the box or matching no test leaves the polygon empty.
          if (!r.contains(itemPoint)) {
            if (r.y + r.height < itemPoint.y &&
              r.x - itemPoint.x < itemPoint.y - (r.y + r.height) &&
              itemPoint.x - (r.x + r.width) < itemPoint.y - (r.y + r.height)) {
              pointingPoly.addPoint(r.x + (int) (r.width * 0.4), r.y + r.height);
              pointingPoly.addPoint(r.x + (int) (r.width * 0.6), r.y + r.height);
              pointingPoly.addPoint(itemPoint.x, itemPoint.y);
            }
            else if (r.y > itemPoint.y &&
              r.x - itemPoint.x < r.y - itemPoint.y &&
              itemPoint.x - (r.x + r.width) < r.y - itemPoint.y) {
              pointingPoly.addPoint(r.x + (int) (r.width * 0.4), r.y);
              pointingPoly.addPoint(r.x + (int) (r.width * 0.6), r.y);
              pointingPoly.addPoint(itemPoint.x, itemPoint.y);
            }
            else if (r.x > itemPoint.x) {
              pointingPoly.addPoint(r.x, r.y + (int) (r.height * 0.4));
              pointingPoly.addPoint(r.x, r.y + (int) (r.height * 0.6));
              pointingPoly.addPoint(itemPoint.x, itemPoint.y);
            }
            else if (r.x + r.width < itemPoint.x) {
              pointingPoly.addPoint(r.x + r.width, r.y + (int) (r.height * 0.4));
              pointingPoly.addPoint(r.x + r.width, r.y + (int) (r.height * 0.6));
              pointingPoly.addPoint(itemPoint.x, itemPoint.y);
            }
          }

          g.setColor(new Color(255, 255, 231));
          g.fillRect(r.x, r.y, r.width, r.height);
          g.setColor(foregroundColor);
          g.drawRect(r.x, r.y, r.width, r.height);
          // The arrow is filled with the box colour and its base redrawn in that colour to erase
          // the box border under the opening, then only its two slanted sides are drawn in the
          // foreground colour.
          if (pointingPoly.npoints == 3) {
            // Draw solid arrow.
            g.setColor(new Color(255, 255, 231));  // faint yellow
            g.fillPolygon(pointingPoly);
            g.drawLine(pointingPoly.xpoints[0], pointingPoly.ypoints[0],
              pointingPoly.xpoints[1], pointingPoly.ypoints[1]);
            g.setColor(foregroundColor);
            g.drawLine(pointingPoly.xpoints[0], pointingPoly.ypoints[0],
              pointingPoly.xpoints[2], pointingPoly.ypoints[2]);
            g.drawLine(pointingPoly.xpoints[1], pointingPoly.ypoints[1],
              pointingPoly.xpoints[2], pointingPoly.ypoints[2]);
          }
          // A non-empty URL shows the text in blue and passes true as paintLabel's last argument;
          // otherwise the label's own colour is used.
          if (urlString != null && urlString.length() > 0)
            g.setColor(Color.blue);
          else
            g.setColor(chart.getLabelColor(name));
          paintLabel(g, label, x, y, labelSize, 0, textAngle, urlString != null && urlString.length() > 0);
        }
        else {
          if (urlString != null && urlString.length() > 0)
            g.setColor(Color.blue);
          else
            g.setColor(chart.getLabelColor(name));
          paintLabel(g, label, x, y, labelSize, 0, textAngle, urlString != null && urlString.length() > 0);
        }
      }
    }
  }

  // Paints the floating labels of the selected sample(s), overlays first.
  // Returns true if an overlay painted its labels or a single selected sample label was painted.
  protected boolean paintFloatingLabels(Graphics g, Rectangle bounds) {
    // In 3D, overlays receive bounds widened leftwards by the depth and shortened by the vertical
    // depth, e.g. (50,40,300,200) with depth (10,10) becomes (40,40,310,190); the base chart's own
    // labels use the original bounds.
    boolean overlaysSelected = false;
    Rectangle modifiedBounds = new Rectangle();
    modifiedBounds.x = bounds.x;
    modifiedBounds.width = bounds.width;
    modifiedBounds.y = bounds.y;
    modifiedBounds.height = bounds.height;
    if (display3dOn) {
      modifiedBounds.x -= depth3dPoint.x;
      modifiedBounds.width += depth3dPoint.x;
      modifiedBounds.height -= depth3dPoint.y;
    }
    
    // If one of the overlays painted its labels, we are done.
    for (int i = overlayRenderers.size() - 1; i >= 0; i--) {
      ChartRenderer overlay = (ChartRenderer) overlayRenderers.elementAt(i);
      if (overlay != null) {
        if (chart.isOverlayChartOn(i)) {
          if (overlay.paintFloatingLabels(g, modifiedBounds)) {
            overlaysSelected = true;
            break;
          }
        }
      }
    }
    if (overlaysSelected) return true;

    // Nothing is painted unless an index is selected and isAnyFloatingLabelsOn agrees for that
    // series; the default here returns false, which turns this path off.
    if ( (selectedSeriesIndex > -1 || selectedSampleIndex > -1) && isAnyFloatingLabelsOn(selectedSeriesIndex)) {
      Font font = getFont("floatingLabelFont");
      FontMetrics fm = getFontMetrics(font);
      g.setFont(font);
      // A fully selected sample paints one label and returns true; a sample index at or beyond the
      // current sample count returns false without painting.
      if (selectedSeriesIndex >= 0 && selectedSampleIndex >= 0) {
        if (selectedSampleIndex >= chart.getSampleCount()) return false;
        paintFloatingLabel(g, chart.constructLabel(selectedSeriesIndex,
          selectedSampleIndex, FLOATING, true, null), bounds, selectedSampleIndex,
          selectedSeriesIndex, font, fm);
        return true;
      }
      
      // With floating-on-legend on, a series-only selection paints one label per sample of that
      // series, and a sample-only selection paints one label using series 0; both paths return
      // false.
      if (chart.isFloatingOnLegendOn() && selectedSampleIndex == -1) {
        // Display all values along the sample index.
        for (int i = 0, sc = chart.getSampleCount(); i < sc; i++) {
          paintFloatingLabel(g,
            chart.constructLabel(selectedSeriesIndex, i, FLOATING, true, null),
            bounds, i, selectedSeriesIndex, font, fm);
        }
      }
      else
      if (chart.isFloatingOnLegendOn() && selectedSeriesIndex == -1) {
        paintFloatingLabel(g, chart.constructLabel(0, selectedSampleIndex, FLOATING, true, null),
          bounds, selectedSampleIndex, 0, font, fm);
      }
    }
    return false;
  }
  
  protected abstract void paintFloatingLabel(Graphics g, String label, Rectangle bounds,
    int gotoSample, int gotoSeries, Font font, FontMetrics fm);

  // Draws a floating box at the given anchor point, with the given text and color.
  void paintFloatingBox(Graphics g, String text, int anchorX, int anchorY, Dimension dim, Color c, FontMetrics fm) {
    Dimension chartSize = chart.getSize();
    // Clamps the anchor so the box stays inside the chart: left between 3 and width minus box
    // width minus 3, and top, a baseline, between the ascent and the bottom limit. E.g. width 400,
    // box 120 and anchor x 350 give left 277.
    int left = Math.min(Math.max(anchorX, 3), chartSize.width - dim.width - 3);
    int top = Math.min(Math.max(anchorY, fm.getAscent()), chartSize.height - dim.height + fm.getAscent() - 1);
    int labelHeight = fm.getHeight();
    Color floatingLabelFontColor = c;
    Color floatingLabelBackgroundColor = new Color(255, 255, 231);
    int twoDescents = fm.getDescent() * 2;
    g.setColor(floatingLabelBackgroundColor);
    // Both rectangles are placed from the baseline by subtracting the line height and adding twice
    // the descent; the fill starts one pixel inside the outline so the border frames it.
    g.fillRect(left - 2, top - labelHeight + twoDescents - 2, dim.width + 5, dim.height);
    // c colours only the border; the text itself is always painted black.
    g.setColor(floatingLabelFontColor);
    g.drawRect(left - 3, top - labelHeight + twoDescents - 3, dim.width + 5, dim.height + 1);
    g.setColor(Color.black);
    paintLabel(g, text, left, top, dim, chart.getMultilineLabelAlignment(), 0, false);
  }
  
  protected void paintSampleHighlight(Graphics g, int series, int sample,
    int seriesCount, int value, Color c){}
  
  /**
   * Default hooks: no highlight, and false for both label queries.
   */
  protected boolean isAnyFloatingLabelsOn(int series) { return false; }
  protected boolean isAnyBelowLabelsOn() { return false; }

}
