package com.bridalix.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

/**
 *
 *   This class renders a {@link com.bridalix.chart.LineChart}
 *
 */
public class LineChartRenderer extends ChartRenderer
{
  /**
   * Face selectors for paint3DSegment: BOTH_FACES fills regardless of slope; FRONT_FACE and
   * BACK_FACE each fill only the segments on their side of the slope test.
   */
  private final static int BOTH_FACES = 0;
  private final static int FRONT_FACE = 1;
  private final static int BACK_FACE = 2;

  /**
   * Indexed [series][sample][0 for x, 1 for y] in pixels and rebuilt by calculateChartData; x
   * excludes the depth shift subtracted when drawing.
   */
  protected int[][][] samplePoints; // sample points (x, y) for each sample and series
  private int[] sampleXs; // x coordinates for each sample
  private boolean stacked; // true if stacked
  protected int lastSelectedLine; // index of the last selected line
  LineChart chart;

  public LineChartRenderer(LineChart chart)
  {
    super(chart);
    this.chart = chart;
    // get chart components
    this.legend = chart.legend;
    this.gridRenderer = chart.gridRenderer;
    this.legendRenderer = chart.legendRenderer;
    // Sized for the sample count at construction; calculateChartData grows it when more samples
    // appear.
    sampleXs = new int[chart.getSampleCount()];
    lastSelectedLine = -1; // no line selected
  }

  // Checks if any of the chart elements (samples, legend entries) has been
  // selected by the user by clicking at the specified point.
  public ChartSample checkSelection(Point clicked)
  {
    if (clicked == null)
      return null;
    // Hit tests in order: the shared sample test of the base class, then the legend, then the
    // cached line points.
    ChartSample sample = super.checkSelection(clicked);
    int seriescount = getSeriesCount();
    int samplecount = getSampleCount();
    if (sample == null)
    {
      // no selection in the graph? try legend
      int selectedseries = legendRenderer.getSelectedElement(clicked, legend);
      if (selectedseries > -1)
      {
        // Legend entries stand for samples only with at most one series, a chart type other than
        // "line" and the series legend off; otherwise they stand for series.
        if (seriescount <= 1 && !chart.chartType.equals("line") && !chart.seriesLegendOn)
          // single series, legend shows samples
        {
          if (selectedseries < samplecount)
          {
            // select sample and put -1 as series
            sample = chart.getSample(0, selectedseries);
            if (sample != null)
            {
              // override legend selection
              sample.setSeries( -1);
            }
          }
          else
          {
            if (selectedseries >= samplecount)
            {
              // legend space is not used. cancel selection
              selectedseries = -1;
            }
            sample = chart.getSample(0, selectedseries);
          }
        }
        else
        {
          // create a dummy sample (all series in selection)
          sample = new ChartSample( -1);
          sample.setSeries(selectedseries);
        }
        // also update overlays if present
        if (sample != null && overlayRenderers != null)
        {
          // Overlay renderers take the same selection indexes, so a legend click selects across
          // all of them.
          for (int i = overlayRenderers.size() - 1; i >= 0; i--)
          {
            ChartRenderer r = (ChartRenderer) overlayRenderers.elementAt(i);
            if (r != null)
            {
              r.selectedSampleIndex = sample.getIndex();
              r.selectedSeriesIndex = sample.getSeries();
              r.lastPoint.x = clicked.x;
              r.lastPoint.y = -1;
            }
          }
        }
      }
    }
    // find if user has clicked on a line rendering
    if (sample == null && samplePoints != null)
    {
      // check if the click happened near any of the sample points
      int linefuzz = 3;
      // check series
      for (int i = 0; sample == null && i < samplePoints.length; i++)
      {
        // check samples
        for (int j = 0; sample == null && j < samplePoints[i].length; j++)
        {
          Point samplepoint = new Point(samplePoints[i][j][0],
            samplePoints[i][j][1]);
          // Cached x values exclude the 3D shift applied when drawing, so shift back before the
          // test. Example: cached x 100 and x depth 12 centre the window on 88, so clicks from 85
          // to 91 hit.
          if (chart.is3DModeOn())
          {
            samplepoint.x -= depth3dPoint.x;
          }
          if (clicked.x >= samplepoint.x - linefuzz &
            clicked.x <= samplepoint.x + linefuzz
            & clicked.y >= samplepoint.y - linefuzz &
            clicked.y <= samplepoint.y + linefuzz)
          {
            sample = chart.getSample(i, j);
          }
        }
      }
    }
    // The click position is kept for paintFloatingLabel, which places the floating box at it while
    // a sample is selected.
    if (sample != null)
    {
      selectedSampleIndex = sample.getIndex();
      selectedSeriesIndex = sample.getSeries();
      lastPoint = clicked;
    }
    else
    {
      selectedSampleIndex = -1;
      selectedSeriesIndex = -1;
    }
    return sample;
  }

  // renders the chart into the given graphics context
  public void render(Graphics g)
  {
    render(g, !chart.isServletModeOn());
  }

  // renders the grid (axes, scale and titles) for the given bounding rectangle
  protected void paintGrid(Graphics g, Grid gridinfo, Rectangle bounds)
  {
    // use shared grid renderer to draw scale, axis and axis titles
    gridRenderer.paintGrid(g, gridinfo, bounds);
    // Only one renderer paints the labels below the graph: this one if it has them, otherwise the
    // first overlay that does.
    if (!isAnyBelowLabelsOn())
    {
      // see if overlay renderer has any below labels
      for (int i = 0; i < overlayRenderers.size(); i++)
      {
        ChartRenderer r = (ChartRenderer) overlayRenderers.elementAt(i);
        if (r != null && r.chart instanceof Chart && r.isAnyBelowLabelsOn())
        {
          // yes they render them (assume only one renders below labels)
          r.paintExtras(g, bounds);
          return;
        }
      }
    }
    else
    {
      // this renderer has below labels
      paintExtras(g, bounds);
    }
  }

  // Calculates sample coordinates. Note: This is called by super.render()
  protected void calculateChartData(Rectangle boundingrect,
    Rectangle percentagerect)
  {
    // Coordinates are cached between paints; they are rebuilt only when the chart flags a change,
    // and on every call in servlet mode. The flag is cleared once the pass is done.
    if (!chart.needChartCalculation && !chart.isServletModeOn())
    {
      // no calculation needed
      return;
    }
    int samplecount = getSampleCount();
    int seriescount = getSeriesCount();
    display3dOn = chart.is3DModeOn();
    stacked = chart.isStackedOn();
    // inform grid renderer about current ranges and scale
    gridRenderer.calculateScale(chart.getGrid(), boundingrect);
    // Reallocate the coordinate cache when the series or sample count changes; otherwise the
    // arrays are reused in place.
    if (samplePoints == null ||
      samplePoints.length != seriescount ||
      samplePoints.length == 0 ||
      samplePoints[0] == null ||
      samplePoints[0].length != samplecount)
    {
      // reallocate the cache points
      samplePoints = new int[seriescount][samplecount][2];
    }
    boolean samplesrighttoleft = chart.isRightToLeftScrollingOn();
    // last sample with a value for each series
    int lastvalid[] = new int[seriescount];
    // lastvalid holds, per series, the index of the last sample with a value; it stays 0 for a
    // series without values or when getSamples rejects the index.
    if (chart.isRightToLeftScrollingOn())
    {
      // find last samples of each series
      for (int i = 0; i < lastvalid.length; i++)
      {
        ChartSample seriessamples[] = null;
        try
        {
          seriessamples = chart.getSamples(i);
        }
        catch (IllegalArgumentException illegalargumentexception)
        {}
        if (seriessamples != null)
        {
          for (int k = seriessamples.length - 1; k >= 0; k--)
          {
            if (seriessamples[k] != null && seriessamples[k].hasValue())
            {
              lastvalid[i] = Math.max(lastvalid[i], k);
              break;
            }
          }
        }
      }
    }
    // Pixel step between samples. Example: 5 samples over 400 pixels give 100. For two samples
    // width / 1 equals width anyway, so the test only changes the result for zero or one sample,
    // where the formula would divide by zero or a negative count.
    double dx = percentagerect.width;
    if (samplecount > 2)
    {
      dx = (double) percentagerect.width / (samplecount - 1);
    }
    // allocate a new shared sampleXs[] array if necessary
    if (sampleXs == null || sampleXs.length < samplecount)
    {
      int tmpsampleXs[] = new int[samplecount];
      if (sampleXs != null)
      {
        // keep existing positions
        System.arraycopy(sampleXs, 0,
          tmpsampleXs, 0,
          Math.min(sampleXs.length, tmpsampleXs.length));
      }
      sampleXs = tmpsampleXs;
    }
    // calculate sample positions
    double samplex = percentagerect.x;
    if (samplesrighttoleft)
    {
      // start position is at the right end of the graph bounds
      int lastlabel = 0;
      String labels[] = chart.getSampleLabels();
      if (labels != null)
      {
        // find the last label
        for (int l = labels.length - 1; l >= 0; l--)
          if (labels[l] != null)
          {
            lastlabel = Math.max(lastlabel, l);
            break;
          }
      }
      // Right-to-left scrolling starts far enough left that the last labelled sample lands on the
      // right edge. Example: x 50, width 400, dx 100, last label at index 3: start 150, samples at
      // 150, 250, 350 and 450.
      samplex += percentagerect.width - dx * lastlabel;
    }

    // calculate sampleXs (shared by all series)
    if (samplecount == 1)
    {
      // put single sample in center between borders
      sampleXs[0] = percentagerect.x + percentagerect.width / 2;
    }
    else
    {
      for (int i = 0; i < samplecount && i < sampleXs.length; i++)
      {
        // Round half away from zero, since a plain int cast truncates toward zero. Example: 12.5
        // becomes 13 and -12.5 becomes -13.
        if (samplex >= 0)
          sampleXs[i] = (int) (samplex + .5);
        else
          sampleXs[i] = (int) (samplex - .5);
        samplex += dx;
      }
    }

    for (int i = 0; i < seriescount && samplePoints != null && i < samplePoints.length; i++)
    {

      // line 3D offset on x axis
      double depthoffsetx = (double) depth3dPoint.x / seriescount * i;
      // start position depends chart writing direction
      double seriesx = percentagerect.x;
      if (samplesrighttoleft)
      {
        // Same right alignment per series, using that series' last sample with a value.
        seriesx += percentagerect.width - dx * lastvalid[i];
      }
      double lastvalue = Double.NaN;
      for (int j = 0; j < samplecount && samplePoints[i] != null && j < samplePoints[i].length; j++)
      {
        if (samplecount == 1)
        {
          // center one sample between borders
          samplex = percentagerect.x + (percentagerect.width / 2);
        }
        else if (seriesx >= 0)
        {
          samplex = (int) (seriesx + .5);
        }
        else
        {
          samplex = (int) (seriesx - .5);
        }
        try
        {
          samplePoints[i][j][0] = (int) samplex;
          if (display3dOn && chart.getLine3DLayout() == 0 && !stacked)
          {
            samplePoints[i][j][0] = (int) (samplePoints[i][j][0] + depthoffsetx);
          }
        }
        catch (Exception ex)
        {}
        // Missing-value rule: unless the series has connected lines or interpolation is on, a NaN
        // value is drawn as 0. Otherwise a NaN stays NaN, except when stacked, where it is
        // interpolated toward the next sample with a value so the series stacked above still have
        // a base.
        double val = Double.NaN;
        try
        {
          val = chart.getSampleValue(i, j);
          if (!chart.isConnectedLinesOn(i) && !chart.isMissingValuesInterpolated())
          {
            // missing values count as zero
            if (new Double(val).isNaN())
            {
              val = 0;
            }
            lastvalue = val;
          }
          else if (!new Double(val).isNaN())
          {
            // valid value
            lastvalue = val;
          }
          else if (stacked)
          {
            // missing value when stacked, interpolate towards the next actual value
            int k = j + 1;
            while (k < samplecount)
            {
              ChartSample s = chart.getSample(i, k);
              if (s != null && s.hasValue())
              {
                if (new Double(lastvalue).isNaN())
                  // first sample
                {
                  // No earlier value in this series: the gap takes the next real value unchanged,
                  // and lastvalue stays NaN.
                  val = s.getValue();
                  // hold the value
                }
                else
                  // average with previous value
                {
                  // Linear step from the last value toward the next real one, counted in sample
                  // gaps. Example: last value 10, next value 40 two samples ahead (k = j + 2)
                  // gives 10 + 30 / 3 = 20; at the following sample 20 + 20 / 2 = 30, so the run
                  // reads 10, 20, 30, 40.
                  val = lastvalue + (s.getValue() - lastvalue) /
                    (k - j + 1);
                  lastvalue = val;
                  if (chart.isConnectedLinesOn(i))
                  {
                    // With connected lines the interpolated value is written back into the chart,
                    // so the sample counts as valid in later passes and in the painting methods.
                    chart.setSampleValue(i, j, val);
                  }
                }
                break;
              }
              k++;
            }
            // No later value either: hold the last value, which may itself still be NaN.
            if (new Double(val).isNaN())
            {
              val = lastvalue;
            }
          }
        }
        catch (IllegalArgumentException ex)
        {}
        int range = chart.getSeriesRange(i);
        double max = chart.getCurrentRange(range);
        double min = chart.getCurrentLowerRange(range);
        // convert value to view coordinates (Y axis)
        double dy = Double.NaN;
        try
        {
          // Value to a fraction of the range. Example: min 0, max 100, value 25 gives 0.25; with a
          // bounding top of 10 and height 200 the next line maps it to 10 + 200 - 50 = 160.
          // Floating division does not throw, so equal min and max give an infinite or NaN ratio
          // here.
          dy = (val - min) / (max - min);
        }
        catch (Exception ex)
        {
          // try again next time
        }
        dy = (boundingrect.y + boundingrect.height - dy *
          boundingrect.height);
        // Stacked series above the first are measured up from the parent's already rounded y, so
        // series must be computed in ascending order. Example: parent y 160, height 200, value 10,
        // range 100 gives 160 - 20 = 140.
        if (i > 0 && stacked)
        {
          // stacked line - add parent line height to this value
          try
          {
            double parent = samplePoints[i - 1][j][1];
            dy = parent - boundingrect.height * ( (val) / (max - min));
          }
          catch (Exception ex)
          {}
        }
        try
        {
          if (dy >= 0)
          {
            samplePoints[i][j][1] = (int) (dy + .5);
          }
          else
          {
            samplePoints[i][j][1] = (int) (dy - .5);
          }
        }
        catch (Exception exception)
        {}
        try
        {
          // make room for 3D depth
          if (display3dOn && stacked)
          {
            // Only the first stacked series is moved by the 3D depth; the others are built on its
            // y values and inherit the shift.
            if (i == 0)
            {
              samplePoints[i][j][1] = samplePoints[i][j][1] - depth3dPoint.y;
            }
          }
          else if (display3dOn)
          {
            // Unstacked 3D: every series is shifted by the full y depth, then moved back by its
            // share of it, so series sit at different depths. When calculateGraphBounds computes
            // the depth itself, y is zero or negative; with -16 and 4 series the net shifts are
            // +16, +12, +8 and +4 pixels.
            samplePoints[i][j][1] = samplePoints[i][j][1] - depth3dPoint.y;
            double dh = (( (double) depth3dPoint.y / getSeriesCount()) * i);
            samplePoints[i][j][1] = samplePoints[i][j][1] + (int) Math.round(dh);
          }
        }
        catch (Exception ex)
        {}
        // calculate next x position
        seriesx += dx;
      }
    }
    chart.needChartCalculation = false;
  }

  // does a sanity check for the renderer data
  protected void checkDataIntegrity()
  {
    // check selected line
    if (lastSelectedLine >= chart.getSeriesCount())
      lastSelectedLine = -1;
  }

  protected void renderData(Graphics g, Rectangle boundingrect,
    Rectangle percentagerect)
  {
    paintLines( (Graphics2D) g, boundingrect, percentagerect);
  }

  // returns the center coordinates of the given sample/series or null if
  // series missing or sample point not within visible bounds
  protected Point getSampleCenter(int series, int no)
  {
    Rectangle bounds = new Rectangle(chart.getGraphBounds());
    // add one pixel to width and height (lines overflow when against bounds)
    bounds.grow(1, 1);
    if (chart.is3DModeOn())
    {
      // In 3D the accepted area also covers the depth region.
      bounds.x -= depth3dPoint.x; // correct with 3D offset
      bounds.width += depth3dPoint.x;
      bounds.height -= depth3dPoint.y;
    }
    Point point = chart.getSamplePoint(no, series);
    // return null if sample is not on visible area
    if (point == null || !bounds.contains(point))
    {
      return null;
    }
    return point;
  }

  // calculates and sets all chart's bounding rectangles
  protected void calculateGraphBounds(Rectangle boundingrect)
  {
    // force legend renderer to update legend bounds
    legendRenderer.calculateGraphBounds(legend, boundingrect);
    // graph bounds = available space - legend size - label height - 3D depth
    Dimension dim = chart.getSize();
    int left, right, top, bottom;
    left = boundingrect.x;
    // right and bottom are the margins outside the rectangle within the component; the rectangle
    // is rebuilt from them at the end, after label and 3D room is added. Example: component width
    // 500, x 40, rect width 400 gives right 60.
    right = dim.width - boundingrect.width - boundingrect.x;
    top = boundingrect.y;
    bottom = dim.height - boundingrect.height - boundingrect.y;
    display3dOn = chart.is3DModeOn();
    stacked = chart.isStackedOn();
    boolean is3D = chart.is3DModeOn();
    if (is3D)
    {
      if (parentRenderer != null)
      {
        // An overlay takes its depth from a bar or line parent, divided by the parent's series
        // count.
        if (parentRenderer instanceof BarChartRenderer ||
          parentRenderer instanceof LineChartRenderer)
        {
          // get 3D depth from parent renderer
          depth3dPoint.x = parentRenderer.depth3dPoint.x /
            parentRenderer.getSeriesCount();
          depth3dPoint.y = parentRenderer.depth3dPoint.y /
            parentRenderer.getSeriesCount();
        }
      }
      else
      {
        if (chart.depth3D > -1)
        {
          // depth is specified by user
          depth3dPoint.x = Math.round(chart.depth3D * 1.25f);
          depth3dPoint.y = Math.round( -chart.depth3D / 1.25f);
        }
        else
        {
          // auto-calculate 3D depth:
          int realSteps = Math.max(chart.getSampleCount(), 20);
          if (chart.getSeriesCount() > 1 && !stacked)
          {
            realSteps = Math.max(realSteps / chart.getSeriesCount(), 4 );
          }
          double stepdepth = (double) boundingrect.width / realSteps;
          depth3dPoint.x = (int) Math.round(stepdepth * 1.25);
          depth3dPoint.y = (int) Math.round( -stepdepth / 1.25);
        }
      }
    }
    // calculate height for sample labels
    String[] slabels = null;
    Font sampleFont = getFont("sampleLabelFont");
    int angle = getLabelAngle("sampleLabelAngle");
    // When this chart draws no labels below the graph, the first overlay that does supplies font,
    // angle and labels, and its bar labels replace its sample labels.
    if (!isAnyBelowLabelsOn())
    {
      // see if overlay renderer has below labels
      for (int i = 0; i < overlayRenderers.size(); i++)
      {
        ChartRenderer r = (ChartRenderer) overlayRenderers.elementAt(i);
        if (r != null && r.chart instanceof Chart && r.isAnyBelowLabelsOn())
        {
          sampleFont = r.getFont("sampleLabelFont");
          angle = r.getLabelAngle("sampleLabelAngle");
          slabels = ( (Chart) r.chart).getSampleLabels();
          // check for bar labels
          if (r instanceof BarChartRenderer &&
            ( (BarChart) r.chart).isBarLabelsOn())
          {
            sampleFont = r.getFont("barLabelFont");
            angle = r.getLabelAngle("barLabelAngle");
            slabels = ( (BarChart) r.chart).getBarLabels();
          }
          break;
        }
      }
    }
    else
      // sample labels below
    {
      slabels = chart.getSampleLabels();
    }
    if (getSampleCount() > 0 && slabels != null)
    {
      // some sample labels are given, calculate label width/height
      FontMetrics sampleFontMetrics = getFontMetrics(sampleFont);
      // calculate maximum sample label height (bottom)
      int maxlabelheight = 0;
      // Reserve the tallest rotated label plus 6 pixels; labels at 0 or 180 degrees give back the
      // font's max descent.
      for (int i = 0; i < slabels.length; i++)
      {
        maxlabelheight = Math.max(getAngledLabelSize(getLabelSize(
          slabels[i],
          sampleFontMetrics),
          angle).height,
          maxlabelheight);
      }
      // for marker, leave some space below labels
      maxlabelheight += 6;
      if (angle % 180 == 0)
      {
        maxlabelheight -= sampleFontMetrics.getMaxDescent();
      }
      bottom += maxlabelheight;
    }
    // calculate skewed bounds (make room for 3D)
    if (is3D)
    {
      // Room for the depth: left grows by the x depth and bottom by minus the y depth.
      left += depth3dPoint.x;
      bottom -= depth3dPoint.y;
      // update depth for any overlays
      for (int i = 0; i < overlayRenderers.size(); i++)
      {
        ChartRenderer r = (ChartRenderer) overlayRenderers.elementAt(i);
        if (r != null && r.chart instanceof Chart)
        {
          // Overlays get this chart's depth divided by its series count.
          r.depth3dPoint.x = depth3dPoint.x / chart.getSeriesCount();
          r.depth3dPoint.y = depth3dPoint.y / chart.getSeriesCount();
        }
      }
    }
    boundingrect.x = left;
    boundingrect.width = dim.width - left - right;
    boundingrect.y = top;
    boundingrect.height = dim.height - top - bottom;
    // inform grid renderer about current ranges and scale
    gridRenderer.calculateBounds(chart.getGrid(), boundingrect);
  }

  // paints each line of the chart
  private void paintLines(Graphics2D g2d, Rectangle boundingrect,
    Rectangle percentagerect)
  {
    // Paint order matters: 3D sides and back faces first, then areas, then 2D lines over the
    // areas, the selected line once more on top, then labels.
    int seriescount = getSeriesCount();
    if (seriescount > 0)
    {
      // first draw areas then lines to avoid area covering lines
      int[][] aseries = chart.areaSeries;
      Color[] acolors = chart.areaColors;
      // draw parent series 3D sides and back face
      if (display3dOn)
      {
        if (stacked)
        {
          // draw one parent shape behind all series
          paintStacked3DLines(g2d, seriescount, boundingrect, percentagerect);
        }
        else
        {
          // draw each parent series separately
          for (int i = seriescount - 1; i >= 0; i--)
          {
            // paint series using series color
            int range = chart.getSeriesRange(i);
            // skip parents with zero range
            if (chart.getCurrentRange(range) !=
              chart.getCurrentLowerRange(range))
            {
              paintLine(g2d, i, boundingrect, percentagerect,
                chart.getSampleColor(i),
                chart.isSelected(i, -1));
            }
          }
        }
      }
      // generate areas first
      boolean repaintselected = true;
      for (int i = 0; aseries != null && i < aseries.length; i++)
      {
        int range = chart.getSeriesRange(i);
        // Areas are skipped when stacked and when the range of series i is empty.
        if (!stacked &&
          (chart.getCurrentRange(range) != chart.getCurrentLowerRange(range)))
        {
          if (aseries[i] != null)
          {
            // paint line i between each line in areaseries[i]
            Color c = new Color(231, 231, 231); // default area color
            if (acolors != null && i < acolors.length && acolors[i] != null)
            {
              c = acolors[i];
            }
            // paint lines between series
            paintArea(g2d, i, aseries[i][0], aseries[i][1],
              boundingrect, percentagerect, c, false);
            // When the selected line bounds an area it is not repainted on top.
            if (aseries[i][0] == lastSelectedLine ||
              aseries[i][1] == lastSelectedLine)
            {
              repaintselected = false;
            }
          }
        }
      }
      // paint lines on top of areas unless 3D
      if (!display3dOn)
      {
        // draw parent series on top of areas
        for (int i = seriescount - 1; i >= 0; i--)
        {
          int range = chart.getSeriesRange(i);
          // paint series using series color, skip parent series with zero range
          if (chart.getCurrentRange(range) != chart.getCurrentLowerRange(range))
          {
            paintLine(g2d, i, boundingrect, percentagerect,
              chart.getSampleColor(i),
              chart.isSelected(i, -1));
          }
        }
      }
      // draw last (selected) series again (on top of others)
      if (!display3dOn && repaintselected && lastSelectedLine >= 0)
      {
        // lastSelectedLine is set by paintLine for a selected series and reset by
        // checkDataIntegrity when the series no longer exists.
        int i = lastSelectedLine;
        paintLine(g2d, i, boundingrect, percentagerect,
          chart.getSampleColor(i),
          chart.isSelected(i, -1));
      }
      if (chart.isValueLabelsOn( -1) || chart.isSampleLabelsOn() ||
        chart.isSeriesLabelsOn())
      {
        paintValueLabels(g2d, boundingrect, percentagerect);
      }
    }
  }

  // paints 3D stacked line sides and back face for multiple series
  protected void paintStacked3DLines(Graphics2D g, int seriescount,
    Rectangle boundingrect,
    Rectangle percentagerect)
  {
    // clip anything outside the bounding rectangle
    Polygon clipper = new Polygon();
    // top bounds first
    clipper.addPoint(boundingrect.x - depth3dPoint.x + 1,
      boundingrect.y - depth3dPoint.y + 1);
    clipper.addPoint(boundingrect.x + 1, boundingrect.y + 1);
    clipper.addPoint(boundingrect.x + boundingrect.width, boundingrect.y + 1);
    // bottom bounds
    clipper.addPoint(boundingrect.x + boundingrect.width,
      boundingrect.y + boundingrect.height);
    clipper.addPoint(boundingrect.x + boundingrect.width - depth3dPoint.x,
      boundingrect.y + boundingrect.height - depth3dPoint.y);
    clipper.addPoint(boundingrect.x - depth3dPoint.x + 1,
      boundingrect.y + boundingrect.height - depth3dPoint.y);
    g.setClip(clipper);
    // 3D depth
    double dx = depth3dPoint.x;
    double dy = depth3dPoint.y;
    // adjust starting point
    if (chart.getLine3DLayout() == 0 &&
      !stacked)
    {
      // offset each parent a bit
      dx = dx / seriescount;
      dy = dy / seriescount;
    }
    // find series with a non-zero range
    boolean nonzero[] = new boolean[seriescount];
    for (int i = 0; i < nonzero.length; i++)
    {
      int range = chart.getSeriesRange(i);
      nonzero[i] = chart.getCurrentRange(range) !=
        chart.getCurrentLowerRange(range);
      // skip series without samples or cached points
      ChartSample s[] = chart.getSamples(i);
      if (s == null || s.length == 0 ||
        samplePoints == null || i >= samplePoints.length)
      {
        nonzero[i] = false;
      }
    }
    // now draw side first so line comes on top of it
    double[] first_x = new double[seriescount];
    double[] first_y = new double[seriescount];
    double[] next_x = new double[seriescount];
    double[] next_y = new double[seriescount];
    for (int i = 0; i < seriescount; i++)
    {
      first_x[i] = Integer.MIN_VALUE;
      first_y[i] = Integer.MIN_VALUE;
      next_x[i] = Integer.MIN_VALUE;
      next_y[i] = Integer.MIN_VALUE;
    }
    // find first and last valid value for each series
    int samplecount = chart.getSampleCount();
    int firstvalid[] = new int[seriescount];
    int lastvalid[] = new int[seriescount];
    for (int i = 0; i < seriescount; i++)
    {
      firstvalid[i] = Integer.MIN_VALUE;
      lastvalid[i] = Integer.MIN_VALUE;
    }
    for (int i = 0; i < seriescount; i++)
    {
      ChartSample s[] = chart.getSamples(i);
      for (int j = 0; j < samplecount; j++)
      {
        if (s[j] != null && s[j].value != null && !s[j].value.isNaN())
        {
          firstvalid[i] = j;
          break;
        }
      }
      for (int j = samplecount - 1; j >= 0; j--)
      {
        if (s[j] != null && s[j].value != null && !s[j].value.isNaN())
        {
          lastvalid[i] = j;
          break;
        }
      }
    }
    // offset of each series line inside the 3D depth
    double[] insetx = new double[seriescount];
    double[] insety = new double[seriescount];
    for (int i = 0; i < seriescount; i++)
    {
      // Centres each line inside the depth. Example: x depth 20 and depth ratio 0.6 leave 0.4 * 20
      // * 0.5 = 4 pixels on each side.
      double depth3dratio = chart.getLine3DDepth(i);
      insetx[i] = (1.0 - depth3dratio) * dx * 0.5;
      insety[i] = (1.0 - depth3dratio) * dy * 0.5;
    }
    // go through all samples
    int[] visible = chart.getVisibleSamples();
    // Only the visible window is drawn, widened by 2 samples before and up to 5 after;
    // right-to-left scrolling draws all samples.
    int firstsample = Math.max(visible[0] - 2, 0);
    int lastsample = Math.min(firstsample + visible[1] + 5, samplecount);
    if (chart.isRightToLeftScrollingOn())
      // must draw all samples
    {
      firstsample = 0;
      lastsample = samplecount;
    }
    for (int j = firstsample; j <= lastsample - 1; j++)
    {
      // for each sample: draw the side faces where a line starts or ends,
      // then the back faces and the front faces of each line segment
      boolean inplane[] = new boolean[seriescount];
      boolean previous_is_valid[] = new boolean[seriescount];
      boolean this_is_valid[] = new boolean[seriescount];
      boolean next_is_valid[] = new boolean[seriescount];
      for (int i = 0; i < seriescount; i++)
      {
        ChartSample s[] = chart.getSamples(i);
        inplane[i] = chart.isConnectedLinesOn(i);
        previous_is_valid[i] = (j > 0 && s[j - 1] != null &&
          s[j - 1].value != null &&
          !s[j - 1].value.isNaN());
        this_is_valid[i] = (s[j] != null && s[j].value != null &&
          !s[j].value.isNaN());
        next_is_valid[i] = (j < samplecount - 1 && s[j + 1] != null &&
          s[j + 1].value != null &&
          !s[j + 1].value.isNaN());
      }

      // draw side plane
      for (int i = 0; i < seriescount; i++)
      {
        if (this_is_valid[i] && !previous_is_valid[i])
        {
          paintSideFace(g, i, j, boundingrect, dx, dy, insetx, insety);
        }
      }
      // A run of values ends here. An isolated valid sample gets only the start face.
      for (int i = 0; i < seriescount; i++)
      {
        if ( (previous_is_valid[i] && this_is_valid[i]) && !next_is_valid[i])
        {
          paintSideFace(g, i, j, boundingrect, dx, dy, insetx, insety);
        }
      }

      // -------------------------------
      // draw the back lines
      // -------------------------------
      for (int i = seriescount - 1; i >= 0; i--)
      {
        // Back faces run from the last series to the first and front faces from the first to the
        // last; reversing either changes which series covers which.
        if (nonzero[i])
        {
          try
          {
            if (this_is_valid[i] && next_is_valid[i])
            {
              first_x[i] = samplePoints[i][j][0] - depth3dPoint.x + insetx[i];
              first_y[i] = samplePoints[i][j][1] + insety[i];
              next_x[i] = samplePoints[i][j + 1][0] - depth3dPoint.x + insetx[i];
              next_y[i] = samplePoints[i][j + 1][1] + insety[i];
              // draw 3D Line
              if (chart.isSeriesLineOn(i))
              {
                paint3DSegment(g, i, first_x[i], first_y[i], next_x[i],
                  next_y[i],
                  0.0, chart.getSampleColor(i), true, false,
                  BACK_FACE, chart.isOutlineOn(i));
              }
            }
          }
          catch (IndexOutOfBoundsException ex)
          {}
          catch (NullPointerException ex2)
          {}
        }
      } // back lines

      // ---------------------------
      // draw front line
      // ---------------------------
      for (int i = 0; i < seriescount; i++)
      {
        if (nonzero[i])
        {
          try
          {
            if (this_is_valid[i] && next_is_valid[i])
            {
              first_x[i] = samplePoints[i][j][0] - depth3dPoint.x + insetx[i];
              first_y[i] = samplePoints[i][j][1] + insety[i];
              next_x[i] = samplePoints[i][j + 1][0] - depth3dPoint.x + insetx[i];
              next_y[i] = samplePoints[i][j + 1][1] + insety[i];
              // draw 3D Line
              if (chart.isSeriesLineOn(i))
              {
                paint3DSegment(g, i, first_x[i], first_y[i], next_x[i],
                  next_y[i],
                  0.0, chart.getSampleColor(i), true, false,
                  FRONT_FACE, chart.isOutlineOn(i));
              }
            }
          }
          catch (IndexOutOfBoundsException ex)
          {}
          catch (NullPointerException nullpointerexception)
          {}
        }
      } // front lines
    }
    // -----------------
    // paint top(s)
    // -----------------
    for (int i = 0; i < seriescount; i++)
    {
      int range = chart.getSeriesRange(i);
      boolean iszero = (chart.getCurrentRange(range) ==
        chart.getCurrentLowerRange(range));
      if (!iszero)
      {
        ChartSample s[] = chart.getSamples(i);
        if (s != null && s.length != 0 && samplePoints != null &&
          i < samplePoints.length)
        {
          paintLine(g, i, boundingrect, percentagerect,
            chart.getSampleColor(i),
            chart.isSelected(i, -1));
        }
      }
    }
  }

  // paints a 3D line side face
  private void paintSideFace(Graphics2D g, int series, int sampleno,
    Rectangle boundingrect,
    double dx, double dy, double[] insetx, double[] insety)
  {
    GeneralPath side = new GeneralPath();
    try
    {
      // Quad from the line's front point to its back point, down to the parent series line, or for
      // series 0 to the graph bottom shifted by the depth.
      double x = samplePoints[series][sampleno][0] - dx +
        insetx[series],
        y = samplePoints[series][sampleno][1] + insety[series];
      // bottom of the side face: parent line or bottom of the graph
      double bottomy;
      if (series > 0)
      {
        bottomy = samplePoints[series - 1][sampleno][1];
      }
      else
      {
        bottomy = boundingrect.y + boundingrect.height - dy;
      }
      bottomy += insety[series];
      side.moveTo( (float) x, (float) y);
      side.lineTo( (float) (x + dx - insetx[series] * 2),
        (float) (y + dy - insety[series] * 2));
      side.lineTo( (float) (x + dx - insetx[series] * 2),
        (float) (bottomy + dy - insety[series] * 2));
      side.lineTo( (float) x, (float) bottomy);
      side.closePath();
      g.setPaint(getDarker(chart.getSampleColor(series)));
      g.fill(side);
      if (chart.isOutlineOn(series))
      {
        g.draw(side);
      }
    }
    catch (IndexOutOfBoundsException indexoutofboundsexception)
    {}
    catch (NullPointerException ex)
    {}
  }

  // draws one line series
  protected void paintLine(Graphics sgraphics, int series, Rectangle bounds,
    Rectangle percentagerect,
    Color color, boolean isselected)
  {
    int seriescount = getSeriesCount();
    // An out of range series throws; missing samples or cache rows return without drawing.
    if (series < 0 || series >= seriescount)
    { // requested series not found
      throw new IllegalArgumentException(
        "Invalid series: " + series);
    }
    // Remembered so paintLines can repaint the selected line on top.
    if (isselected)
    {
      // save last selected line index
      lastSelectedLine = series;
    }
    ChartSample[] samples = chart.getSamples(series);
    if (samples == null || samples.length == 0)
    {
      // no samples
      return;
    }
    if (samplePoints == null ||
      series >= samplePoints.length)
    {
      // cached sample coordinates not available
      return;
    }
    if (display3dOn)
    {
      // exclude any drawing completely left and below bounds
      Polygon backWall = new Polygon();
      backWall.addPoint(bounds.x - depth3dPoint.x + 1,
        bounds.y - depth3dPoint.y + 1);
      backWall.addPoint(bounds.x + 1,
        bounds.y + 1);
      backWall.addPoint(bounds.x + bounds.width,
        bounds.y + 1);
      backWall.addPoint(bounds.x + bounds.width,
        bounds.y + bounds.height);
      backWall.addPoint(bounds.x + bounds.width - depth3dPoint.x,
        bounds.y + bounds.height - depth3dPoint.y);
      backWall.addPoint(bounds.x - depth3dPoint.x + 1,
        bounds.y + bounds.height - depth3dPoint.y);
      sgraphics.setClip(backWall);
    }
    else
    {
      // 2D lines are clipped 1 pixel inside the top and left edges of the graph.
      sgraphics.setClip(bounds.x + 1,
        bounds.y + 1,
        bounds.width - 1,
        bounds.height - 1);
    }
    // plot line
    if (chart.getLineStyle(series) == 1)
    {
      // shaded line
      paintShadedLine( (Graphics2D) sgraphics, samples, series,
        bounds, percentagerect,
        isselected);
    }
    else if (stacked)
    {
      paintStackedLine( (Graphics2D) sgraphics, samples, series,
        bounds, percentagerect, color,
        isselected);
    }
    else if (display3dOn)
    {
      paintSimple3DLine( (Graphics2D) sgraphics, samples, series,
        bounds, percentagerect,
        color, isselected);
    }
    else
    {
      // draw regular line
      if (chart.isSeriesLineOn(series))
      {
        paintSimpleLine( (Graphics2D) sgraphics, samples, series, bounds,
          percentagerect,
          color,
          isselected);
      }
      // sample point shapes
      paintSampleHighlights(sgraphics, samples, series, bounds, color);
    }
    // The clip is reset to a large fixed rectangle rather than restored; callers see that clip
    // afterwards.
    sgraphics.setClip(0, 0, 32767, 32767);
  }

  protected void paintSimpleLine(Graphics2D g, ChartSample[] samples,
    int series,
    Rectangle bounds, Rectangle percentrect,
    Color color,
    boolean isselected)
  {
    Color color2 = chart.getSampleColor2(series);
    if (isselected)
    {
      color = getDarker(color);
      color2 = getDarker(color2);
    }
    int previousx = Integer.MIN_VALUE;
    int previousy = Integer.MIN_VALUE;
    int nextx = Integer.MIN_VALUE;
    int nexty = Integer.MIN_VALUE;
    // draw the line
    if (color2 == null || color == color2)
    {
      g.setColor(color);
    }
    else
    {
      GradientPaint gp = new GradientPaint(percentrect.x, 0, color,
        percentrect.x + percentrect.width, 0,
        color2);
      g.setPaint(gp);
    }
    int linewidth = chart.getLineWidth(series);
    // set line width and dash pattern
    float[] dash = chart.getLineStroke(series);
    // A dash array of all zeros becomes null, a solid line, since BasicStroke rejects dash arrays
    // whose lengths are all zero.
    boolean dashpointfound = false;
    for (int j = 0; dash != null && j < dash.length; j++)
    {
      if (dash[j] != 0)
      {
        dashpointfound = true;
        break;
      }
    }
    if (!dashpointfound)
    {
      dash = null;
    }
    // create stroke for drawing lines
    BasicStroke linestroke = new BasicStroke(linewidth,
      BasicStroke.CAP_ROUND,
      BasicStroke.JOIN_MITER,
      1.0f /*miterlimit*/,
      dash,
      0 /*dash_phase*/);
    // normal width stroke for drawing point markers
    BasicStroke pointstroke =
      new BasicStroke(1.0f,
      BasicStroke.CAP_ROUND,
      BasicStroke.JOIN_MITER,
      1.0f /* miterlimit */,
      null /* dash */,
      0 /*dash_phase*/);
    // Segment i joins sample i to i + 1, so the loop ends one before the last sample. In 2D
    // paintLine also paints every highlight afterwards through paintSampleHighlights.
    for (int i = 0; i < samples.length - 1; i++)
    {
      boolean ishighlighted = chart.isSampleHighlightOn(series, i);
      boolean is_current_valid = (samples[i] != null &&
        samples[i].value != null &&
        !samples[i].value.isNaN());
      boolean is_next_valid = (samples[i + 1] != null &&
        samples[i + 1].value != null &&
        !samples[i + 1].value.isNaN());
      if (is_current_valid)
      {
        try
        {
          previousx = samplePoints[series][i][0];
          previousy = samplePoints[series][i][1];
        }
        catch (IndexOutOfBoundsException ex)
        {}
        catch (NullPointerException nullpointerexception)
        {}
      }
      // Without connected lines a missing sample breaks the line; with them previousx keeps the
      // last valid point and the next segment bridges the gap.
      if ( (samples[i] == null || samples[i].value == null ||
        samples[i].value.isNaN()) &&
        !chart.isConnectedLinesOn(series))
      {
        // sample not drawable. restore "empty" value
        previousx = Integer.MIN_VALUE;
      }
      // draw a segment when the next sample is valid
      if ( (is_current_valid || previousx != Integer.MIN_VALUE) &&
        is_next_valid)
      {
        try
        {
          nextx = samplePoints[series][i + 1][0];
          nexty = samplePoints[series][i + 1][1];
        }
        catch (IndexOutOfBoundsException ex)
        {}
        catch (NullPointerException e)
        {}
        // draw sample highlight
        if (ishighlighted)
        {
          // draw highlight shape over line
          if (previousy >= bounds.y &&
            previousy <= bounds.y + bounds.height - depth3dPoint.y
            && previousx >= bounds.x - depth3dPoint.x &&
            previousx <= bounds.x + bounds.width + 1 + depth3dPoint.x)
          {
            paintSampleHighlight(g, series, i, previousx, previousy, color);
          }
          // In 3D the segment's start and end are pulled in by half the marker size so the line
          // does not cross the marker.
          if (display3dOn)
          {
            // shorten the line a bit
            int symsize = chart.getSampleHighlightSize(series);
            previousx += symsize / 2;
            nextx -= symsize / 2;
          }
        }
        // draw line segment
        if (chart.isSeriesLineOn(series))
        {
          // Draw when either end lies in the horizontal clip range or the segment spans it; in 3D
          // the left limit reaches two depths further.
          boolean visible = false;
          int clipleft = bounds.x -
            (display3dOn ? depth3dPoint.x * 2 : 0);
          int clipright = bounds.x + bounds.width;
          visible |= (nextx >= clipleft & nextx <= clipright);
          visible |= (previousx >= clipleft & previousx <= clipright);
          visible |= (previousx <= clipleft & nextx >= clipright);
          if (visible)
          {
            g.setStroke(linestroke);
            g.drawLine(previousx, previousy, nextx, nexty);
            g.setStroke(pointstroke);
          }
        }
      }
    }
  }

  protected void paintSampleHighlights(Graphics sgraphics, ChartSample[] samples,
    int series, Rectangle bounds, Color color)
  {
    for (int i = 0;
      samples != null && i < samples.length;
      i++)
    {
      ChartSample sample = samples[i];
      if (chart.isSampleHighlightOn(series, i) &&
        sample != null && sample.hasValue())
      {
        try
        {
          int spx = getSamplePoint3DX(samplePoints[series][i][0], series) -
            depth3dPoint.x;
          int spy = getSamplePoint3DY(samplePoints[series][i][1], series);
          if (spy >= bounds.y &&
            spy <= bounds.y + bounds.height - depth3dPoint.y
            && spx >= bounds.x - depth3dPoint.x &&
            spx <= bounds.x + bounds.width + 1 + depth3dPoint.x)
          {
            paintSampleHighlight(sgraphics, series, i, spx, spy, color);
          }
        }
        catch (Exception ex)
        {
          // array bounds checking
        }
      }
    }
  }

  // paints one line series in 3D
  protected void paintSimple3DLine(Graphics2D g, ChartSample[] samples,
    int series,
    Rectangle bounds, Rectangle percentagerect,
    Color color,
    boolean isselected)
  {
    int seriescount = chart.getSeriesCount();
    double dx = depth3dPoint.x;
    double dy = depth3dPoint.y;
    if (chart.getLine3DLayout() == 0 && !stacked)
    {
      dx = dx / seriescount;
      dy = dy / seriescount;
    }
    double depth3dratio = chart.getLine3DDepth(series);
    // offset of the line inside the 3D depth
    int insetx = (int) ( (1.0 - depth3dratio) * dx * 0.5);
    int insety = (int) ( (1.0 - depth3dratio) * dy * 0.5);
    double linedepthx = dx * depth3dratio;
    double linedepthy = dy * depth3dratio;
    int previousx = Integer.MIN_VALUE;
    int previousy = Integer.MIN_VALUE;
    int nextx = Integer.MIN_VALUE;
    int nexty = Integer.MIN_VALUE;
    int[] visible = chart.getVisibleSamples();
    int firstsample = Math.max(visible[0] - 2, 0);
    int lastsample = Math.min(firstsample + visible[1] + 5, chart.getSampleCount());
    if (chart.isRightToLeftScrollingOn())
    {
      // must draw all samples
      firstsample = 0;
      lastsample = getSampleCount();
    }
    int i;
    for (i = firstsample; i < lastsample - 1; i++)
    {
      boolean ishighlighted = chart.isSampleHighlightOn(series, i);
      boolean is_current_valid = (samples[i] != null &&
        samples[i].value != null &&
        !samples[i].value.isNaN());
      boolean is_next_valid = (samples[i + 1] != null &&
        samples[i + 1].value != null &&
        !samples[i + 1].value.isNaN());
      if (is_current_valid)
      {
        try
        {
          previousx = samplePoints[series][i][0] - depth3dPoint.x + insetx;
          previousy = samplePoints[series][i][1] + insety;
        }
        catch (IndexOutOfBoundsException ex)
        {}
        catch (NullPointerException ex)
        {}
      }
      // Only a present sample with a NaN value resets the start; a null sample keeps the last
      // valid start.
      if ( (samples[i] != null && samples[i].value != null &&
        samples[i].value.isNaN()) &&
        !chart.isConnectedLinesOn(series))
      {
        // sample not drawable. restore "empty" value
        previousx = Integer.MIN_VALUE;
      }
      if ( (is_current_valid || previousx != Integer.MIN_VALUE) &&
        is_next_valid)
      {
        try
        {
          nextx = samplePoints[series][i + 1][0] - depth3dPoint.x + insetx;
          nexty = samplePoints[series][i + 1][1] + insety;
        }
        catch (IndexOutOfBoundsException ex)
        {}
        catch (NullPointerException ex)
        {}
        if (ishighlighted)
        {
          paintSampleHighlight(g, series, i, previousx, previousy, color);
          // shorten the line a bit
          int symsize = chart.getSampleHighlightSize(series);
          previousx += symsize / 2;
          nextx -= symsize / 2;
        }
        if (chart.isSeriesLineOn(series))
        {
          paint3DSegment(g, series, previousx, previousy, nextx, nexty,
            0.0, color, true, false, BOTH_FACES, chart.isOutlineOn(series));
        }
      }
    }
    // highlight the last sample
    ChartSample sample = samples[i];
    if (chart.isSampleHighlightOn(series, i) && sample != null &&
      sample.hasValue())
    {
      paintSampleHighlight(g, series, i,
        getSamplePoint3DX(samplePoints[series][i][0], series) - depth3dPoint.x,
        getSamplePoint3DY(samplePoints[series][i][1], series), color);
    }
  }

  // paints a stacked line as an area down to the parent line
  protected void paintStackedLine(Graphics2D g, ChartSample[] samples,
    int series,
    Rectangle bounds, Rectangle percentagerect,
    Color color,
    boolean isselected)
  {
    paintStackedLine(g, samples, series, bounds, percentagerect, color,
      isselected, false);
  }

  protected void paintStackedLine(Graphics2D g, ChartSample[] samples,
    int series,
    Rectangle bounds, Rectangle percentagerect,
    Color color,
    boolean isselected, boolean flag)
  {
    Color color2 = chart.getSampleColor2(series);
    if (isselected)
    {
      color = getDarker(color);
      color2 = getDarker(color2);
    }
    Paint fill = color;
    if (color2 != null)
    {
      fill = new GradientPaint(percentagerect.x, 0, color,
        percentagerect.x + percentagerect.width, 0, color2);
    }
    Paint outline = getDarker(color);
    if (color2 != null)
    {
      outline = new GradientPaint(percentagerect.x, 0, getDarker(color),
        percentagerect.x + percentagerect.width, 0, getDarker(color2));
    }
    // In 2D the depth offsets are zero, so the polygon lies on the cached points.
    double dx = display3dOn ? depth3dPoint.x : 0.0;
    double dy = display3dOn ? depth3dPoint.y : 0.0;
    double depth3dratio = chart.getLine3DDepth(series);
    double insety = (1.0 - depth3dratio) * dy * 0.5;
    double insetx = (1.0 - depth3dratio) * dx * 0.5;
    double x = 0.0;
    double y = 0.0;
    double basey = 0.0;
    int[] visible = chart.getVisibleSamples();
    int firstsample = Math.max(visible[0] - 2, 0);
    int lastsample = Math.min(firstsample + visible[1] + 5, chart.getSampleCount());
    if (chart.isRightToLeftScrollingOn())
    {
      // must draw all samples
      firstsample = 0;
      lastsample = getSampleCount();
    }
    // Each pass handles one run of consecutive valid samples: skip missing ones, collect the run's
    // top and base points, fill the polygon. Example: a run over samples 2 to 4 gives top 2, top
    // 3, top 4, base 4, base 3, base 2.
    for (int j = firstsample; j < lastsample; j++)
    {
      boolean valid = samples[j] != null && samples[j].value != null &&
        !samples[j].value.isNaN();
      // skip samples without value
      while (!valid && j < lastsample - 1)
      {
        j++;
        valid = samples[j] != null && samples[j].value != null &&
          !samples[j].value.isNaN();
      }
      // collect the top and the base of a run of valid samples
      double[][] top = new double[lastsample - firstsample][2];
      double[][] base = new double[lastsample - firstsample][2];
      int count = 0;
      while (valid && j < lastsample)
      {
        try
        {
          x = samplePoints[series][j][0] - dx + insetx;
          y = samplePoints[series][j][1] + insety;
          // The base is the parent series line, or for series 0 the baseline of its range offset
          // by the y depth.
          basey = (series > 0 ? samplePoints[series - 1][j][1] :
            gridRenderer.baselineY[chart.getSeriesRange(series)] - dy) + insety;
        }
        catch (IndexOutOfBoundsException ex)
        {}
        catch (NullPointerException ex)
        {}
        top[count][0] = x;
        top[count][1] = y;
        base[count][0] = x;
        base[count][1] = basey;
        count++;
        // The inner loop leaves j on the first sample after the run, which has no value; the for
        // increment moves past it.
        j++;
        valid = j < samples.length && samples[j] != null &&
          samples[j].value != null && !samples[j].value.isNaN();
      }
      GeneralPath area = new GeneralPath();
      area.moveTo( (float) top[0][0], (float) top[0][1]);
      for (int k = 1; k < count; k++)
      {
        area.lineTo( (float) top[k][0], (float) top[k][1]);
      }
      for (int k = count - 1; k >= 0; k--)
      {
        area.lineTo( (float) base[k][0], (float) base[k][1]);
      }
      area.closePath();
      g.setPaint(fill);
      g.fill(area);
      if (chart.isOutlineOn(series))
      {
        g.setPaint(outline);
        g.draw(area);
      }
    }
  }

  /**
   * Draws a wide line as filled quads shaded across the line width. Each quad is filled one step
   * late: the quad for the segment ending at sample i is filled while handling sample i, once its
   * end corners can be adjusted to meet the next segment.
   */
  private void paintShadedLine(Graphics2D g2, ChartSample[] samples, int series,
    Rectangle bounds, Rectangle percentagerect,
    boolean isselected)
  {
    Point2D.Float prevend1 = new Point2D.Float();
    Point2D.Float prevend2 = new Point2D.Float();
    Point2D.Float prevstart1 = new Point2D.Float();
    Point2D.Float prevstart2 = new Point2D.Float();
    Color color = chart.getSampleColor(series);
    Color color2 = chart.getSampleColor2(series);
    if (isselected)
    {
      color = getDarker(getDarker(color));
      color2 = getDarker(getDarker(color2));
    }
    // Equal colors would give no visible shading, so a darker and a brighter variant are used
    // instead. A null second color is never equal, so it is kept.
    if (color.equals(color2))
    {
      color2 = getDarker(getDarker(color));
      color = getBrighter(color);
    }
    int linewidth = chart.getLineWidth(series);
    // A one pixel line has no width to shade, so it is drawn as a simple line.
    if (linewidth == 1)
    {
      paintSimpleLine(g2, samples, series, bounds, percentagerect,
        color, isselected);
      return;
    }
    // create stroke with line width
    BasicStroke stroke = new BasicStroke(linewidth,
      BasicStroke.CAP_BUTT,
      BasicStroke.JOIN_MITER);
    for (int i = 0; i < samples.length; i++)
    {
      boolean is_current_valid = (samples[i] != null &&
        samples[i].value != null &&
        !samples[i].value.isNaN());
      boolean is_previous_valid = (i > 0 && samples[i - 1] != null &&
        samples[i - 1].value != null &&
        !samples[i - 1].value.isNaN());
      boolean is_next_valid = (i < samples.length - 1 &&
        samples[i + 1] != null &&
        samples[i + 1].value != null &&
        !samples[i + 1].value.isNaN());
      // A sample without a value leaves the corner state unchanged, and the next valid sample then
      // sees no valid previous sample, so the shaded run restarts there.
      if (is_current_valid)
      {
        // paint connecting line
        double x1 = 0, y1 = 0, x2 = 0, y2 = 0;
        try
        {
          x1 = getSamplePoint3DX(samplePoints[series][i][0], series) -
            depth3dPoint.x;
          y1 = getSamplePoint3DY(samplePoints[series][i][1], series);
          x2 = x1;
          y2 = y1;
          if (i < samples.length - 1)
          {
            x2 = getSamplePoint3DX(samplePoints[series][i + 1][0], series) -
              depth3dPoint.x;
            y2 = getSamplePoint3DY(samplePoints[series][i + 1][1], series);
          }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
          // ok
        }
        Shape s = stroke.createStrokedShape(
          new Line2D.Float( (float) x1, (float) y1, (float) x2, (float) y2));
        PathIterator iter = s.getPathIterator(null);
        // find corners of the graphic line
        float[] coords = new float[2];
        iter.currentSegment(coords);
        Point2D.Float p1 = new Point2D.Float(coords[0], coords[1]);
        iter.next();
        iter.currentSegment(coords);
        // The outline may repeat its first point; skip the repeat so that p2 is the next corner.
        if (coords[0] == p1.x && coords[1] == p1.y) { iter.next(); iter.currentSegment(coords); }
        Point2D.Float p2 = new Point2D.Float(coords[0], coords[1]);
        iter.next();
        iter.currentSegment(coords);
        Point2D.Float p3 = new Point2D.Float(coords[0], coords[1]);
        iter.next();
        iter.currentSegment(coords);
        Point2D.Float p4 = new Point2D.Float(coords[0], coords[1]);
        Point2D.Float p1mod = new Point2D.Float(p1.x, p1.y);
        Point2D.Float p4mod = new Point2D.Float(p4.x, p4.y);
        if (is_previous_valid)
        {
          // shorten and widen line in corners
          if (!is_next_valid)
          {
            // last sample, no need to take corner
            p1mod = prevend1;
            p4mod = prevend2;
          }
          else
          {
            // adjust endpoints to have square corners
            // (needed for shaded lines to look ok)
            double dx, dy, r, linelength, interpcx, interpcy;
            // get radius for circle sector
            r = (linewidth / (2 * Math.tan(
              Math.acos(p1.distance(prevend1) / linewidth))));
            linelength = p2.distance(p1);
            dx = p2.x - p1.x;
            dy = p2.y - p1.y;
            interpcx = r * dx / linelength;
            interpcy = r * dy / linelength;
            if (!new Double(interpcx).isNaN() && !new Double(interpcy).isNaN())
            {
              // interpolate position (on both sides)
              if (p1.x < prevend1.x)
              {
                p1mod.x = p1.x + (float) interpcx;
                p1mod.y = p1.y + (float) interpcy;
              }
              else
              {
                p1mod.x = p1.x - (float) interpcx;
                p1mod.y = p1.y - (float) interpcy;
              }
            }
            // sector radius
            r = (linewidth / (2 * Math.tan(
              Math.acos(p4.distance(prevend2) / linewidth))));
            linelength = p3.distance(p4);
            dx = p3.x - p4.x;
            dy = p3.y - p4.y;
            interpcx = r * dx / linelength;
            interpcy = r * dy / linelength;
            // interpolate position (on both sides)
            if (p4.x < prevend2.x)
            {
              p4mod.x = p4.x + (float) interpcx;
              p4mod.y = p4.y + (float) interpcy;
            }
            else
            {
              p4mod.x = p4.x - (float) interpcx;
              p4mod.y = p4.y - (float) interpcy;
            }
          }
          // shaded line start corner
          float dx2 = (prevend2.x - prevend1.x) / 3.0f;
          float dy2 = (prevend1.y - prevend2.y) / 3.0f;
          if (color2 != null)
          {
            g2.setPaint(new GradientPaint(prevend1.x, prevend1.y, color2,
              prevend2.x - dx2, prevend2.y + dy2,
              color, true /* cyclic*/));
          }
          else
          {
            g2.setPaint(new GradientPaint(prevend1.x, prevend1.y,
              getDarker(getDarker(color)),
              prevend2.x - dx2, prevend2.y + dy2,
              color, true /* cyclic*/));
          }
          // fill side
          GeneralPath side = new GeneralPath();
          side.moveTo(prevstart1.x, prevstart1.y);
          side.lineTo(prevstart2.x, prevstart2.y);
          side.lineTo(p4mod.x, p4mod.y);
          side.lineTo(p1mod.x, p1mod.y);
          side.closePath();
          g2.fill(side);
          // draw side border (removes lines between segments)
          g2.drawLine( (int) p1mod.x, (int) p1mod.y - 1,
            (int) p4mod.x, (int) p4mod.y + 1);
        } // corner
        // remember overlapping points
        prevstart1 = p1mod;
        prevstart2 = p4mod;
        prevend1 = p2;
        prevend2 = p3;
      }
    }
  }

  /**
   * Same corner geometry as paintShadedLine, but consecutive samples are joined by index, without
   * looking at missing values.
   */
  private void paintStrokedLine(Graphics2D g2, ChartSample[] samples, int series,
    Rectangle bounds, Rectangle percentagerect,
    boolean isselected)
  {
    Point2D.Float prevend1 = new Point2D.Float();
    Point2D.Float prevend2 = new Point2D.Float();
    Point2D.Float prevstart1 = new Point2D.Float();
    Point2D.Float prevstart2 = new Point2D.Float();
    Color color = chart.getSampleColor(series);
    Color color2 = chart.getSampleColor2(series);
    if (isselected)
    {
      color = getDarker(getDarker(color));
      color2 = getDarker(getDarker(color2));
    }
    if (color.equals(color2))
    {
      color2 = getDarker(getDarker(color));
      color = getBrighter(color);
    }
    int linewidth = chart.getLineWidth(series);
    if (linewidth == 1)
    {
      paintSimpleLine(g2, samples, series, bounds, percentagerect,
        color, isselected);
      return;
    }
    // create stroke with line width
    BasicStroke stroke = new BasicStroke(linewidth,
      BasicStroke.CAP_BUTT,
      BasicStroke.JOIN_MITER);
    for (int i = 0; i < samples.length; i++)
    {
      // paint line from each stroke of the point
      double x1 = 0, y1 = 0, x2 = 0, y2 = 0;
      try
      {
        x1 = getSamplePoint3DX(samplePoints[series][i][0], series) -
          depth3dPoint.x;
        y1 = getSamplePoint3DY(samplePoints[series][i][1], series);
        x2 = x1;
        y2 = y1;
        if (i < samples.length - 1)
        {
          x2 = getSamplePoint3DX(samplePoints[series][i + 1][0], series) -
            depth3dPoint.x;
          y2 = getSamplePoint3DY(samplePoints[series][i + 1][1], series);
        }
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
        // ok
      }
      Shape s = stroke.createStrokedShape(new Line2D.Float((float)x1,
        (float)y1, (float)x2, (float)y2));
      PathIterator iter = s.getPathIterator(null);
      // find corners of the graphic line
      float[] coords = new float[2];
      iter.currentSegment(coords);
      Point2D.Float p1 = new Point2D.Float(coords[0], coords[1]);
      iter.next();
      iter.currentSegment(coords);
      // The outline may repeat its first point; skip the repeat so that p2 is the next corner.
      if (coords[0] == p1.x && coords[1] == p1.y) { iter.next(); iter.currentSegment(coords); }
      Point2D.Float p2 = new Point2D.Float(coords[0], coords[1]);
      iter.next();
      iter.currentSegment(coords);
      Point2D.Float p3 = new Point2D.Float(coords[0], coords[1]);
      iter.next();
      iter.currentSegment(coords);
      Point2D.Float p4 = new Point2D.Float(coords[0], coords[1]);
      Point2D.Float p1mod = new Point2D.Float(p1.x, p1.y);
      Point2D.Float p4mod = new Point2D.Float(p4.x, p4.y);
      if (i > 0)
      {
        // shorten and widen line in corners
        if (i == samples.length - 1)
        {
          // last sample, no need to take corner
          p1mod = prevend1;
          p4mod = prevend2;
        }
        else
        {
          // adjust endpoints to have square corners
          // (needed for shaded lines to look ok)
          double dx, dy, r, linelength, interpcx, interpcy;
          // get radius for circle sector
          r = (linewidth / (2 * Math.tan(
            Math.acos(p1.distance(prevend1) / linewidth))));
          linelength = p2.distance(p1);
          dx = p2.x - p1.x;
          dy = p2.y - p1.y;
          interpcx = r * dx / linelength;
          interpcy = r * dy / linelength;
          // interpolate position (on both sides)
          if (p1.x < prevend1.x)
          {
            p1mod.x = p1.x + (float) interpcx;
            p1mod.y = p1.y + (float) interpcy;
          }
          else
          {
            p1mod.x = p1.x - (float) interpcx;
            p1mod.y = p1.y - (float) interpcy;
          }
          // sector radius
          r = (linewidth / (2 * Math.tan(
            Math.acos(p4.distance(prevend2) / linewidth))));
          linelength = p3.distance(p4);
          dx = p3.x - p4.x;
          dy = p3.y - p4.y;
          interpcx = r * dx / linelength;
          interpcy = r * dy / linelength;
          // interpolate position (on both sides)
          if (p4.x < prevend2.x)
          {
            p4mod.x = p4.x + (float) interpcx;
            p4mod.y = p4.y + (float) interpcy;
          }
          else
          {
            p4mod.x = p4.x - (float) interpcx;
            p4mod.y = p4.y - (float) interpcy;
          }
        }
        // shaded line start corner
        float dx = (prevend2.x - prevend1.x) / 3.0f;
        float dy = (prevend1.y - prevend2.y) / 3.0f;
        if (color2 != null)
        {
          g2.setPaint(new GradientPaint(prevend1.x, prevend1.y, color2,
            prevend2.x - dx, prevend2.y + dy,
            color, true /* cyclic*/));
        }
        else
        {
          g2.setPaint(new GradientPaint(prevend1.x, prevend1.y,
            getDarker(getDarker(color)),
            prevend2.x - dx, prevend2.y + dy,
            color, true /* cyclic*/));
        }
        // fill side
        GeneralPath side = new GeneralPath();
        side.moveTo(prevstart1.x, prevstart1.y);
        side.lineTo(prevstart2.x, prevstart2.y);
        side.lineTo(p4mod.x, p4mod.y);
        side.lineTo(p1mod.x, p1mod.y);
        side.closePath();
        g2.fill(side);
        // draw side border (removes lines between segments)
        g2.drawLine( (int) p1mod.x, (int) p1mod.y - 1,
          (int) p4mod.x, (int) p4mod.y + 1);
      }
      // remember overlapping points
      prevstart1 = p1mod;
      prevstart2 = p4mod;
      prevend1 = p2;
      prevend2 = p3;
    }
  }

  // paints area between two series
  protected void paintArea(Graphics2D g2, int series, int s1, int s2,
    Rectangle bounds, Rectangle percentagerect,
    Color color, boolean isselected)
  {
    // Series indexes outside the cache draw nothing; acount limits the band to samples present in
    // both series.
    if (s1 < 0 || s1 >= samplePoints.length ||
      s2 < 0 || s2 >= samplePoints.length)
    {
      return;
    }
    int seriescount = getSeriesCount();
    int acount = Math.min(getSampleCount(),
      Math.min(samplePoints[s1].length,
      samplePoints[s2].length));
    ChartSample samples1[] = chart.getSamples(s1);
    ChartSample samples2[] = chart.getSamples(s2);
    if (samples1 == null || samples1.length == 0 ||
      samples2 == null || samples2.length == 0)
    {
      // can't paint areas, samples are missing
      return;
    }
    // clip to the graph bounds
    if (display3dOn)
    {
      Polygon backWall = new Polygon();
      // top bounds first
      backWall.addPoint(bounds.x - depth3dPoint.x,
        bounds.y - depth3dPoint.y);
      backWall.addPoint(bounds.x, bounds.y);
      backWall.addPoint(bounds.x + bounds.width, bounds.y);
      // bottom bounds
      backWall.addPoint(bounds.x + bounds.width,
        bounds.y + bounds.height);
      backWall.addPoint(bounds.x + bounds.width - depth3dPoint.x,
        bounds.y + bounds.height - depth3dPoint.y);
      backWall.addPoint(bounds.x - depth3dPoint.x,
        bounds.y + bounds.height - depth3dPoint.y);
      g2.setClip(backWall);
    }
    else
    {
      g2.setClip(bounds.x + 1, bounds.y, bounds.width - 1, bounds.height + 1);
    }
    Color color2 = chart.getAreaColor2(series);
    if (color2 == null)
    {
      color2 = color;
    }
    GradientPaint gp = new GradientPaint(percentagerect.x, 0, color,
      percentagerect.x + percentagerect.width, 0,
      color2);
    GradientPaint gpdark = new GradientPaint(percentagerect.x, 0, getDarker(color),
      percentagerect.x + percentagerect.width, 0,
      getDarker(color2));
    // find 3D depth
    int ddx = depth3dPoint.x;
    int ddy = depth3dPoint.y;
    int ddx2 = depth3dPoint.x;
    int ddy2 = depth3dPoint.y;
    // check if values are combined
    if (chart.getLine3DLayout() == 0)
    {
      ddx = (int) Math.round( (double) depth3dPoint.x / seriescount);
      ddy = (int) Math.round( (double) depth3dPoint.y / seriescount);
      ddx2 = (int) Math.round( (double) depth3dPoint.x / seriescount);
      ddy2 = (int) Math.round( (double) depth3dPoint.y / seriescount);
    }
    ddx *= chart.getLine3DDepth(s1);
    ddy *= chart.getLine3DDepth(s1);
    ddx2 *= chart.getLine3DDepth(s2);
    ddy2 *= chart.getLine3DDepth(s2);
    // calculate area polygon
    Polygon poly = new Polygon();
    int depthx = (display3dOn) ? depth3dPoint.x : 0;
    g2.setPaint(gpdark);
    // record sample points. must record sample points (left and right),
    // series line and possibly highlight point in one single polygon
    for (int i = 0; i < acount; i++)
    {
      if (samples1[i] != null && samples1[i].hasValue())
      {
        int x = getSamplePoint3DX(samplePoints[s1][i][0], s1) -
          depthx;
        int y = getSamplePoint3DY(samplePoints[s1][i][1], s1);
        // always shorten line to make room for sample point highlight
        int symsize = (chart.isSampleHighlightOn(s1)) ?
          chart.getSampleHighlightSize(s1) + 2 : 0;
        if (i != 0)
        {
          poly.addPoint(x - symsize / 2, y);
        }
        poly.addPoint(x, y);
        if (i != acount - 1)
        {
          poly.addPoint(x + symsize / 2, y);
        }
        // check if line should be drawn separately
        if (! (chart.isSeriesLineOn(s1)))
        {
          // draw front and back face of the line
          if (i < acount - 1)
          {
            int x2 = getSamplePoint3DX(samplePoints[s1][i + 1][0], s1) -
              depthx;
            int y2 = getSamplePoint3DY(samplePoints[s1][i + 1][1], s1);
            paint3DSegment(g2, s1, x + symsize / 2, y,
              x2 - symsize / 2, y2, 0, color, true,
              false, FRONT_FACE, false);
            paint3DSegment(g2, s1, x + symsize / 2, y,
              x2 - symsize / 2, y2, 0, color, true,
              false, BACK_FACE, false);
          }
        }
      }
    }
    for (int i = acount - 1; i >= 0; i--)
    {
      if (samples2[i] != null && samples2[i].hasValue())
      {
        int x = getSamplePoint3DX(samplePoints[s2][i][0], s2) -
          depthx;
        int y = getSamplePoint3DY(samplePoints[s2][i][1], s2);
        // always shorten line to make room for sample point highlight
        int symsize = (chart.isSampleHighlightOn(s2)) ?
          chart.getSampleHighlightSize(s2) + 2 : 0;
        if (i != acount - 1)
        {
          poly.addPoint(x + symsize / 2, y);
        }
        poly.addPoint(x, y);
        if (i != 0)
        {
          poly.addPoint(x - symsize / 2, y);
        }
        // check if line should be drawn separately
        if (! (chart.isSeriesLineOn(s2)))
        {
          // draw front and back face of the line
          if (i < acount - 1)
          {
            int x2 = getSamplePoint3DX(samplePoints[s2][i + 1][0], s2) -
              depthx;
            int y2 = getSamplePoint3DY(samplePoints[s2][i + 1][1], s2);
            paint3DSegment(g2, s2, x + symsize / 2, y,
              x2 - symsize / 2, y2, 0, color, true,
              false, FRONT_FACE, false);
            paint3DSegment(g2, s2, x + symsize / 2, y,
              x2 - symsize / 2, y2, 0, color, true,
              false, BACK_FACE, false);
          }
        }
      }
    }
    g2.setPaint(gp);
    g2.fillPolygon(poly);
    int p1x;
    int p1y;
    int p2x;
    int p2y;
    // End face of the band at the last sample, joining both lines to their depth-shifted copies.
    if (display3dOn)
    {
      // draw the end face of the area between the two lines
      p1x = getSamplePoint3DX(samplePoints[s1][acount - 1][0], s1) - depthx;
      p1y = getSamplePoint3DY(samplePoints[s1][acount - 1][1], s1);
      p2x = getSamplePoint3DX(samplePoints[s2][acount - 1][0], s2) - depthx;
      p2y = getSamplePoint3DY(samplePoints[s2][acount - 1][1], s2);
      Polygon endface = new Polygon();
      endface.addPoint(p1x, p1y);
      endface.addPoint(p1x + ddx, p1y + ddy);
      endface.addPoint(p2x + ddx2, p2y + ddy2);
      endface.addPoint(p2x, p2y);
      g2.setColor(getDarker(color));
      g2.fillPolygon(endface);
      // paint the sample highlights flat
      display3dOn = false;
      for (int i = 0; i < acount && i < samplePoints[s1].length; i++)
      {
        if (chart.isSampleHighlightOn(s1))
        {
          paintSampleHighlights(g2, chart.getSamples(s1), s1, bounds,
            chart.getSampleColor(s1));
        }
        if (chart.isSampleHighlightOn(s2))
        {
          paintSampleHighlights(g2, chart.getSamples(s2), s2, bounds,
            chart.getSampleColor(s2));
        }
      }
      display3dOn = true;
      // draw endpoint of the highest line
      if (p1y < p2y)
      {
        if (chart.isSampleHighlightOn(s1))
        {
          paintSampleHighlight(g2, s1, acount - 1, p1x, p1y,
            chart.getSampleColor(s1));
        }
      }
      else
      {
        if (chart.isSampleHighlightOn(s2))
        {
          paintSampleHighlight(g2, s2, acount - 1, p2x, p2y,
            chart.getSampleColor(s2));
        }
      }
    }
    // restore clip
    g2.setClip(0, 0, 32767, 32767);
  }

  // returns the x coordinate of the given value taking into account possible
  // series offset for 3D line combined layout
  protected int getSamplePoint3DX(int x, int series)
  {
    int seriescount = chart.getSeriesCount();
    double dx = depth3dPoint.x;
    if (chart.getLine3DLayout() == 0 &&
      !stacked)
    {
      dx = dx / seriescount;
    }
    // center the line within the 3D depth
    int dx2 = (int) ( (1.0 - chart.getLine3DDepth(series)) * dx * 0.5);
    // shaded lines use half the depth
    if (chart.getLineStyle(series) == 1)
    {
      dx2 = (int) (dx * 0.5);
    }
    return x + dx2;
  }

  // returns the y coordinate of the given value taking into account possible
  // series offset for 3D line combined layout
  protected int getSamplePoint3DY(int y, int series)
  {
    int seriescount = chart.getSeriesCount();
    double dy = depth3dPoint.y;
    if (chart.getLine3DLayout() == 0 &&
      !stacked)
    {
      dy = dy / seriescount;
    }
    // center the line within the 3D depth
    int dy2 = (int) ( (1.0 - chart.getLine3DDepth(series)) * dy * 0.5);
    // shaded lines use half the depth
    if (chart.getLineStyle(series) == 1)
    {
      dy2 = (int) (dy * 0.5);
    }
    return y + dy2;
  }

  // paints a copy of a line in 3D
  protected void paint3DLine(Graphics g, int x1, int y1, int x2, int y2,
    int zeroy, Color color, boolean visible,
    boolean paintpoint, boolean invisible)
  {
    // paint front face, then back face
    paint3DSegment( (Graphics2D) g, 0, x1, y1, x2, y2, zeroy, color, visible,
      paintpoint, FRONT_FACE,
      invisible);
    // Depth ratio and colors come from series 0.
    paint3DSegment( (Graphics2D) g, 0, x1, y1, x2, y2, zeroy, color, visible,
      paintpoint, BACK_FACE,
      invisible);
  }

  // paints 3D segment (front or back face)
  private void paint3DSegment(Graphics2D g, int series,
    double x1, double y1, double x2, double y2, double zeroy,
    Color color, boolean visible, boolean paintpoint,
    int drawpart, boolean invisible)
  {
    float[] rx = new float[4];
    float[] ry = new float[4];
    // draw side 3D depth face of the line
    int seriescount = stacked ? 1 : Math.max(1, getSeriesCount());
    float depth3dratio = (float) chart.getLine3DDepth(series);
    float dx = depth3dPoint.x;
    float dy = depth3dPoint.y;
    if (chart.getLine3DLayout() == 0 &&
      !stacked)
    {
      // combined layout, 3d factors depend on the series count
      dx = dx / seriescount;
      dy = dy / seriescount;
    }
    float dx2 = dx * depth3dratio;
    float dy2 = dy * depth3dratio;
    rx[0] = (float) x1;
    ry[0] = (float) y1;
    rx[1] = rx[0] + dx2;
    ry[1] = ry[0] + dy2;
    rx[3] = (float) x2;
    ry[3] = (float) y2;
    rx[2] = rx[3] + dx2;
    ry[2] = ry[3] + dy2;
    Rectangle percentagerect = chart.getDataBounds(chart.getGraphBounds());
    if (visible)
    {
      GeneralPath side = new GeneralPath();
      side.moveTo(rx[0], ry[0]);
      side.lineTo(rx[1], ry[1]);
      side.lineTo(rx[2], ry[2]);
      side.lineTo(rx[3], ry[3]);
      // The slope as seen on screen: the negative slope in screen coordinates, positive when the
      // segment rises on screen. Example: (0, 100) to (10, 90) gives 1. A vertical segment keeps
      // 0.
      double slope = 0.0;
      if (x2 - x1 != 0)
      {
        slope = (y1 - y2) / (x2 - x1);
      }
      Color color2 = chart.getSampleColor2(series);
      // Stacked faces are one step darker than the given color, and a selected series one step
      // more.
      if (stacked)
      {
        color = getDarker(color);
        color2 = getDarker(color2);
      }
      if (chart.isSelected(series, -1))
      {
        color = getDarker(color);
        color2 = getDarker(color2);
      }
      // Segments with a slope above 0.69 get the darker shade; the same test decides their face
      // pass below.
      if (color2 == null)
      {
        // fill single color
        g.setColor(slope > 0.69 ? getDarker(color) : color);
      }
      else
      {
        GradientPaint gp;
        if (slope > 0.69)
        {
          // darker front (facing directly front)
          gp = new GradientPaint(percentagerect.x, 0, getDarker(color),
            percentagerect.x +
            percentagerect.width, 0, getDarker(color2));
        }
        else
        {
          // brighter front
          gp = new GradientPaint(percentagerect.x, 0, color,
            percentagerect.x +
            percentagerect.width, 0, color2);
        }
        g.setPaint(gp);
      }
      // side face
      if (drawpart == BOTH_FACES)
      {
        g.fill(side);
      }
      else
      {
        // draw front or back face
        if (slope > 0.69)
        {
          if (drawpart == BACK_FACE)
          {
            g.fill(side);
          }
        }
        else
        {
          if (drawpart == FRONT_FACE)
          {
            g.fill(side);
          }
        }
      }
      if (chart.isOutlineOn(series))
      {
        // outline always using solid color border
        side.reset();
        side.moveTo(rx[0], ry[0]);
        side.lineTo(rx[1], ry[1]);
        side.lineTo(rx[2], ry[2]);
        // stacked lines leave the last edge open
        if (!stacked)
        {
          side.lineTo(rx[3], ry[3]);
          side.closePath();
        }
        if (color2 == null)
        {
          g.setColor(getDarker(color));
        }
        else
        {
          g.setPaint(new GradientPaint(percentagerect.x, 0,
            getDarker(color),
            percentagerect.x + percentagerect.width, 0,
            getDarker(color2)));
        }
        g.draw(side);
      }
    }
  }

  // checks if given point is visible at the given bounds
  private boolean isPointInView(double x, double y, double bottomy,
    Rectangle bounds)
  {
    boolean isInView = false;
    // check if point is within visible bounds
    if (display3dOn)
    {
      // Points above the label's bottom edge use the bounds widened by the full depth; otherwise
      // the bounds are shifted by one series' share of it.
      if (y <= bottomy)
      {
        isInView = y >= bounds.y - 2 && y <= bounds.y + bounds.height + 2 -
          depth3dPoint.y && x >= bounds.x - 2 &&
          x <= bounds.x + bounds.width + depth3dPoint.x + 2;
      }
      else
      {
        // shift bounds
        double dx = (double) depth3dPoint.x / getSeriesCount();
        double dy = (double) depth3dPoint.y / getSeriesCount();
        isInView = y >= bounds.y - dy - 2 && y <= bounds.y + bounds.height -
          depth3dPoint.y - dy && x >= bounds.x - dx - 2 &&
          x <= bounds.x + bounds.width - dx + depth3dPoint.x + 2;
      }
    }
    else
    {
      // regular 2D bounds
      isInView = y >= bounds.y - 2 && y <= bounds.y + bounds.height + 2 &&
        x >= bounds.x - 4 && x <= bounds.x + bounds.width + 2;
    }
    return isInView;
  }

  // paints all value, sample and series labels at the sample points
  private void paintValueLabels(Graphics g, Rectangle bounds,
    Rectangle percentagerect)
  {
    int samplecount = getSampleCount();
    int seriescount = getSeriesCount();
    double dx = percentagerect.width; // horizontal pixels per sample
    if (samplecount > 2)
    {
      dx = (double) percentagerect.width / (samplecount - 1);
    }
    Font seriesLabelFont = getFont("seriesLabelFont");
    Font valueLabelFont = getFont("valueLabelFont");
    FontMetrics valueFontMetrics = getFontMetrics(valueLabelFont);
    int valueLabelAngle = getLabelAngle("valueLabelAngle");
    Font sampleLabelFont = getFont("sampleLabelFont");
    int sampleLabelAngle = getLabelAngle("sampleLabelAngle");
    for (int i = 0; i < seriescount; i++)
    {
      int valueLabelStyle = chart.getValueLabelStyle();
      int sampleLabelStyle = chart.getSampleLabelStyle();
      int seriesLabelStyle = chart.getSeriesLabelStyle();
      boolean isvalues = chart.isValueLabelsOn(i);
      boolean issamples = chart.isSampleLabelsOn();
      boolean isseries = chart.isSeriesLabelsOn();
      // Value label style 0 draws the value at its point; style 1 for value, sample or series
      // labels makes one combined floating label.
      boolean isvalueatpoint = (valueLabelStyle == INSIDE &&
        isvalues);
      boolean isfloat = (
        (valueLabelStyle == OUTSIDE && isvalues) ||
        (sampleLabelStyle == OUTSIDE && issamples) ||
        (seriesLabelStyle == OUTSIDE && isseries));
      // Stacked floating labels show column totals once: the first pass jumps i to the last series
      // so the labels sit on the topmost stacked line, and the loop increment then ends the series
      // loop.
      if (stacked && isfloat)
      {
        // dont draw floating labels for each series when series are stacked
        if (i != 0)
        {
          break; // skip all other than the first one
        }
        else
        {
          // float stacked totals of the last series
          i = seriescount - 1;
        }
      }
      // get value label prefix and postfix
      String valueprefix = getLabel("valueLabelPrefix_" + i);
      if (valueprefix == null)
      {
        valueprefix = getLabel("valueLabelPrefix");
      }
      String valuepostfix = getLabel("valueLabelPostfix_" + i);
      if (valuepostfix == null)
      {
        valuepostfix = getLabel("valueLabelPostfix");
      }
      ChartSample[] s = chart.getSamples(i);
      int[] visible = chart.getVisibleSamples();
      // Labels are painted for the visible samples plus one on the left; right-to-left scrolling
      // paints them all.
      int firstsample = Math.max(visible[0] - 1, 0);
      int lastsample = Math.min(firstsample + visible[1] + 1, samplecount);
      if (chart.isRightToLeftScrollingOn())
      {
        // force paint whole range
        firstsample = 0;
        lastsample = getSampleCount();
      }
      for (int j = firstsample; j < lastsample; j++)
      {
        // calculate float total in stacked mode
        if (! (stacked) &&
          (s[j] == null || s[j].value == null || s[j].value.isNaN()))
        {
          continue;
        }
        double value = 0.0;
        if (stacked && isfloat)
        {
          // sum total of all series
          boolean hasValue = false;
          // Sum of all series at this sample, skipping missing values. Example: 10, missing and 5
          // give 15.
          for (int k = 0; k < seriescount; k++)
          {
            ChartSample kth = chart.getSample(k, j);
            if (kth != null && kth.value != null && !kth.value.isNaN())
            {
              value += kth.value.doubleValue();
              hasValue = true;
            }
          }
          if (hasValue == false)
          {
            continue; // all series empty at this label
          }
        }
        else
        {
          // regular non-float or non-stacked label
          ChartSample sample = chart.getSample(i, j);
          if (sample == null || sample.value == null || sample.value.isNaN())
          {
            continue;
          }
          value = s[j].getFloatValue();
        }
        double prevvalue, nextvalue;
        // slope to next sample
        prevvalue = value;
        if (j >= 1 && s[j - 1] != null)
        {
          prevvalue = s[j - 1].getFloatValue();
        }
        nextvalue = value;
        if (j < s.length - 1 && s[j + 1] != null)
        {
          nextvalue = s[j + 1].getFloatValue();
        }
        // calculate slopes for value label placement
        double prevslope = (value - prevvalue) / dx;
        double nextslope = (nextvalue - value) / dx;
        Dimension totalsize = new Dimension(); // size of the value label
        // draw the value label on top of the point with no floating/box
        int labelx = Integer.MIN_VALUE, labelbase = Integer.MIN_VALUE;
        // Without a cached point labelx stays at Integer.MIN_VALUE and isPointInView rejects it,
        // so no label is drawn.
        if (samplePoints != null && i < samplePoints.length &&
          j < samplePoints[i].length)
        {
          labelx = samplePoints[i][j][0];
          labelbase = samplePoints[i][j][1] - 1;
        }
        if (isvalueatpoint)
        {
          String svalue = chart.formatSeriesNumber(i, value);
          if (valueprefix != null)
          {
            svalue = valueprefix + svalue;
          }
          if (valuepostfix != null)
          {
            svalue += valuepostfix;
          }
          Dimension labelsize = getLabelSize(svalue, valueFontMetrics);
          totalsize = getAngledLabelSize(labelsize, valueLabelAngle);
          Color labelcolor = chart.getValueLabelColor(i);
          if (labelcolor == null)
          {
            labelcolor = chart.getChartForeground();
          }
          int labeloffsetx = Math.round(labelx - totalsize.width / 2) + 1;
          int labeloffsety = labelbase;
          if (valueLabelAngle % 180 == 0)
          {
            // horizontal text
            labeloffsety += valueFontMetrics.getAscent() / 2;
          }
          else
          {
            // skewed or vertical text
            labeloffsety -= totalsize.height / 2;
          }
          if (display3dOn && !stacked)
          {
            labeloffsetx -= depth3dPoint.x;
            if (prevslope >= nextslope)
            {
              labeloffsety += (double) depth3dPoint.y / seriescount;
              labeloffsetx += (double) depth3dPoint.x / seriescount;
            }
          }
          else if (display3dOn && stacked)
          {
            labeloffsetx -= depth3dPoint.x;
          }
          if (isPointInView(labelx, labelbase, labeloffsety + totalsize.height,
            bounds))
          {
            // correct drawing color
            g.setColor(labelcolor);
            // correct drawing font
            g.setFont(valueLabelFont);
            paintLabel(g, svalue, labeloffsetx, labeloffsety, labelsize,
              chart.
              getMultilineLabelAlignment(),
              valueLabelAngle, false);
          }
        } // value label
        // draw float labels if any is defined to float
        if (isfloat)
        {
          int angle = 0;
          Color textcolor = null;
          Font font = null;
          if (valueLabelStyle == OUTSIDE &&
            isvalues)
          {
            // value label is enabled and set to float
            angle = valueLabelAngle;
            textcolor = chart.getValueLabelColor(i);
            font = valueLabelFont;
          }
          if (sampleLabelStyle == OUTSIDE &&
            issamples)
          {
            // sample label is enabled and set to float
            angle = sampleLabelAngle;
            if (chart.getSampleLabelColor(j) != null)
            {
              // set any custom color
              textcolor = chart.getSampleLabelColor(j);
            }
            font = sampleLabelFont;
          }
          if (seriesLabelStyle == OUTSIDE &&
            isseries)
          {
            // series label is enabled and set to float
            if (font == null)
            {
              font = seriesLabelFont; // not overridden by other labels
            }
            if (textcolor == null)
            {
              textcolor = chart.
                getSeriesLabelColor(i);
            }
          }
          // Font precedence: the sample label font over the value label font, the series label
          // font only when neither applies.
          FontMetrics floatFontMetrics = getFontMetrics(font);
          int labelheight = floatFontMetrics.getAscent();
          // default colors
          if (textcolor == null)
          {
            textcolor = chart.getChartForeground();
          }
          // Floating text order: series title, sample label, value, each followed by ':' when more
          // text comes after it and it does not end in a line break.
          String svalue = "";
          boolean drawsamplelabel = false;
          // sample labels goes before
          if (issamples && sampleLabelStyle == OUTSIDE)
          {
            drawsamplelabel = true;
          }

          if (isseries && seriesLabelStyle == OUTSIDE)
          {
            // add series name before (if not empty)
            String seriestitle = chart.getSeriesLabel(i);
            if (seriestitle != null)
            {
              svalue += seriestitle;
              if (!seriestitle.endsWith("\n"))
              {
                // don't add ":" after a line break
                if ( (drawsamplelabel && chart.getSampleLabel(j) != null) ||
                  (isvalues && valueLabelStyle == OUTSIDE))
                {
                  svalue += ":";
                }
              }
            }
          }
          String valuestring = chart.formatSeriesNumber(i, value);
          if (valueprefix != null)
          {
            valuestring = valueprefix + valuestring;
          }
          if (valuepostfix != null)
          {
            valuestring += valuepostfix;
          }
          if (drawsamplelabel)
          {
            String samplelabel = chart.getSampleLabel(j);
            if (samplelabel != null &&
              !samplelabel.endsWith("\n") &&
              valuestring != null && isvalues &&
              valueLabelStyle == OUTSIDE)
            {
              // separate sample label from the value
              samplelabel += ":";
            }
            if (samplelabel != null)
            {
              svalue += samplelabel;
            }
          }
          if (isvalues &&
            valueLabelStyle == OUTSIDE)
          {
            if (svalue == null)
            {
              svalue = valuestring;
            }
            else
            {
              svalue += valuestring;
            }
          }
          Dimension labelsize = getLabelSize(svalue, floatFontMetrics);
          Dimension floatsize = getAngledLabelSize(labelsize,
            angle);
          // place the string at correct distance up or below
          int labelpx = Math.round(labelx - floatsize.width / 2) + 1;
          if (display3dOn)
          {
            labelpx -= depth3dPoint.x;
          }
          int yoffset = labelbase;
          // 3D labels go lower
          if (display3dOn && prevslope >= nextslope)
          {
            yoffset += (double) depth3dPoint.y / seriescount;
          }
          int belowoffset = yoffset; // below point
          if (angle % 180 == 0)
          { // horizontal
            yoffset += labelheight;
          }
          else
          {
            yoffset += 6; // room between highlight and label
          }
          if (angle % 180 != 0)
          {
            belowoffset -= floatsize.height;
          }
          // place the label below point if point is highlighted
          boolean ishighlighted = false;
          int hsize = 0;
          try
          {
            ishighlighted = chart.isSampleHighlightOn(i, j);
            hsize = chart.getSampleHighlightSize(i);
          }
          catch (IndexOutOfBoundsException ex)
          {
            // Sample labels without samples
            // Can't determine sample highlight
            System.out.println("Internal error with value labels");
            ex.printStackTrace();
          }
          // A highlighted point, or a value label drawn on the point, pushes both offsets apart by
          // half the marker size, or by about half the value label height when that is larger.
          if (ishighlighted ||
            (valueLabelStyle == INSIDE && isvalues))
          {
            // compensate for sample highlight
            if (hsize >= totalsize.height)
            {
              yoffset += hsize / 2;
              belowoffset -= hsize / 2;
            }
            else
            {
              yoffset += totalsize.height / 2 - 3;
              belowoffset -= totalsize.height / 2 - 1;
            }
          }
          // place label up or down depending on growth direction
          int labelpy;
          // The label side follows the curve: where the slope to the next sample exceeds the slope
          // from the previous one (a trough) the label takes yoffset, the larger y and lower on
          // screen; at a peak it takes belowoffset, the smaller y. An inverted range 0, whose
          // lower bound is not below its upper bound, swaps the sides. Range 0 is used for every
          // series.
          if (prevslope < nextslope && chart.getRange(0) >= chart.getLowerRange(0) ||
            prevslope >= nextslope && chart.getLowerRange(0) >= chart.getRange(0))
          {
            labelpy = yoffset;
          }
          else
          {
            labelpy = belowoffset;
          }
          // correct 3D labels below point
          if (labelpy != yoffset && display3dOn && !stacked)
          {
            labelpx += (double) depth3dPoint.x / seriescount;
          }
          // keep the label inside the bounds
          if (display3dOn)
          {
            // Clamp the label inside the graph: not left of the left edge (shifted by the depth in
            // 3D), not below the bottom, not past the right edge, not above the top.
            labelpx = Math.max(bounds.x - depth3dPoint.x + 2, labelpx);
            labelpy = Math.min(labelpy,
              bounds.y + bounds.height - depth3dPoint.y);
          }
          else
          {
            labelpx = Math.max(bounds.x + 2, labelpx);
            labelpy = Math.min(labelpy, bounds.y + bounds.height);
          }
          labelpx = Math.min(labelpx, bounds.x + bounds.width - floatsize.width -
            1);
          labelpy = Math.max(labelpy,
            bounds.y + floatsize.height - 2);
          // draw floating label if visible at the horizontal (and vertical) bounds
          if (isPointInView(labelx, labelbase, labelpy + floatsize.height, bounds))
          {
            g.setColor(textcolor);
            g.setFont(font);
            // custom multi-line label alignment
            paintLabel(g, svalue, labelpx, labelpy, labelsize,
              chart.getMultilineLabelAlignment(), angle, false);
          }
        } // float label
        labelx += dx;
      }
    }
  }

  // paints sample labels below the graph
  void paintExtras(Graphics g, Rectangle bounds)
  {
    Font font = getFont("sampleLabelFont");
    FontMetrics fm = getFontMetrics(font);
    int angle = getLabelAngle("sampleLabelAngle");
    String[] samplelabels = chart.getSampleLabels();
    if (samplelabels == null || samplelabels.length == 0)
    {
      return;
    }
    int[] visible = chart.getVisibleSamples();
    // Only visible samples get a label, trimmed of null labels at both ends; right-to-left
    // scrolling paints all.
    int firstsample = Math.max(visible[0], 0);
    int lastsample = Math.min(visible[0] + visible[1], getSampleCount());
    // skip empty labels at both ends
    while (firstsample < getSampleCount() && firstsample < samplelabels.length
      && samplelabels[firstsample] == null)
    {
      firstsample++;
    }
    while (lastsample > firstsample && lastsample < samplelabels.length
      && samplelabels[lastsample - 1] == null)
    {
      lastsample--;
    }
    if (chart.isRightToLeftScrollingOn())
    {
      // must paint whole range
      firstsample = 0;
      lastsample = getSampleCount();
    }
    // At least 1, so maxsam - 1 is a valid index even for an empty window.
    int maxsam = Math.max(Math.min(lastsample, sampleXs.length), 1);
    // start position of the last label
    int lastpos;
    Dimension totalsize = getAngledLabelSize(getLabelSize(samplelabels[maxsam - 1],
      fm), angle);
    // Start x of the last label, used by auto spacing to keep room for it. Angles of 0 or 180
    // centre the label on its point, 91 to 179 and above 270 end the label at the point, the rest
    // start it there.
    if (angle % 180 == 0)
      // unskewed draw from left
    {
      lastpos = sampleXs[maxsam - 1] - totalsize.width / 2;
    }
    else if ( (angle % 360 > 90 && angle % 360 < 180) || (angle % 360 > 270))
    {
      lastpos = sampleXs[maxsam - 1] - totalsize.width + (fm.getAscent() / 2);
    }
    else
    {
      lastpos = sampleXs[maxsam - 1] - (fm.getAscent() / 2);
    }
    if (display3dOn)
    {
      lastpos -= depth3dPoint.x;
    }
    // right edge of the last painted label
    double nextpos = 0;
    for (int i = firstsample; i < maxsam && i < samplelabels.length; i++)
    {
      String s = samplelabels[i];
      Dimension labelsize = getLabelSize(s, fm);
      totalsize = getAngledLabelSize(labelsize, angle);
      if (chart.isSampleLabelsOn() &&
        (chart.getSampleLabelStyle() == BELOW ||
        (chart.getSampleLabelStyle() == BELOW_AND_FLOATING)))
      {
        // Below labels are styles 2 and 4, as in isAnyBelowLabelsOn. Ticks are 3 pixels long.
        int TICKSIZE = 3;
        int anchory = bounds.y + bounds.height;
        int anchorxmin = bounds.x;
        int anchorxmax = bounds.x + bounds.width;
        if (display3dOn)
        {
          anchory -= depth3dPoint.y;
          anchorxmax -= depth3dPoint.x;
          anchorxmin -= depth3dPoint.x;
        }
        if (chart.isSampleScrollerOn())
        {
          // room for scroller (10 pixels)
          anchory += 10;
        }
        int xpos = 0;
        if (sampleXs != null && i < sampleXs.length)
        {
          xpos = sampleXs[i];
        }
        // visual bound in pixels
        int limitx = xpos - (display3dOn ? depth3dPoint.x : 0);
        // Labels whose point lies outside the horizontal graph range are skipped; the right limit
        // allows one extra pixel.
        if (s != null && s.length() > 0 &&
          limitx >= anchorxmin &&
          limitx <= anchorxmax + 1)
        {
          int starty = anchory + 8;
          // don't overwrite sample highlight styles
          if (angle % 180 == 0)
          {
            starty += fm.getMaxAscent() - 4;
          }
          int startx;
          // position label according to the angle
          if (angle % 180 == 0)
          { // horizontal
            startx = limitx - totalsize.width / 2;
          }
          else if ( (angle % 360 > 90 && angle % 360 < 180) ||
            (angle % 360 > 270))
          {
            startx = limitx - totalsize.width + (fm.getAscent() / 2);
          }
          else
          {
            startx = limitx - (fm.getAscent() / 2);
          }
          g.setFont(font);
          Color fore = chart.getForeground();
          Color labelcol = chart.getSampleLabelColor(i);
          if (labelcol == null)
          {
            // normal font color
            labelcol = fore;
          }
          // The tick uses the foreground color and the label its own color.
          g.setColor(fore);
          // with auto label spacing, skip labels that would overlap
          boolean canpaint = false;
          if (chart.isAutoLabelSpacingOn())
          {
            // With auto spacing a label is painted when it starts right of the previous painted
            // label and ends within 3 pixels after the last label's start; the first and last
            // labels are always painted unless blank.
            if ( (s != null && s.trim().length() > 0) &&
              ( (startx > nextpos) &&
              (startx + totalsize.width <= lastpos + 3) ||
              i == firstsample || i == maxsam - 1))
            {
              canpaint = true;
            }
          }
          else
          {
            if ( (s != null && s.trim().length() > 0))
            {
              canpaint = true;
            }
          }
          if (canpaint)
          {
            // draw tick
            g.drawLine(Math.round(limitx), anchory,
              Math.round(limitx),
              anchory + TICKSIZE);
            g.setColor(labelcol);
            // default label is never multi-line, offset 0
            paintLabel(g, s, startx, starty, labelsize, 0, angle, false);
            if (chart.isAutoLabelSpacingOn())
            {
              nextpos = startx + totalsize.width;
            }
          } // label
        }
      }
    }
  }

  // paints the sample float tag
  protected void paintFloatingLabel(Graphics g, String s, Rectangle bounds,
    int sampleno, int series, Font f, FontMetrics fm)
  {
    // Points outside the graph, extended by the depth in 3D, get no floating box. While a sample
    // is selected the box is placed at the last click instead of at the point.
    if (s == null || samplePoints == null ||
      samplePoints[series] == null ||
      samplePoints[series][sampleno] == null)
    {
      return;
    }
    int px = samplePoints[series][sampleno][0];
    int py = samplePoints[series][sampleno][1];
    // don't draw outside horizontal bounds
    if (px < bounds.x || px > bounds.x + bounds.width +
      (display3dOn ? depth3dPoint.x : 0))
    {
      return;
    }
    // vertical clip
    if (py < bounds.y || py > bounds.y + bounds.height -
      (display3dOn ? depth3dPoint.y : 0))
    {
      return;
    }
    Dimension d = getLabelSize(s, fm);
    px = px - d.width / 2 - (display3dOn ? depth3dPoint.x : 0);
    // float above
    py = py - d.height + fm.getAscent() - 3;
    // float at selection point
    if (selectedSampleIndex > -1)
    {
      px = lastPoint.x - d.width / 2;
      py = lastPoint.y - d.height + fm.getAscent() - 3;
    }
    paintFloatingBox(g, s, px, py, d, getDarker(chart.getSampleColor(series)), fm);
  }

  // paints sample highlight for given sample in given color
  protected void paintSampleHighlight(Graphics g, int series, int sample,
    int px, int py, Color color)
  {
    Shape currentclip = g.getClip();
    // For a real sample in 2D the clip is lifted so markers on the border are drawn whole; the
    // clip in effect on entry is restored at the end.
    if (sample != -1)
    {
      if (!display3dOn)
      {
        // no clip
        g.setClip(0, 0, 32767, 32767);
      }
    }
    // check if this sample has special symbol (image)
    String highlightimagename = chart.getSampleHighlightImage(series, sample);
    // Image lookup falls back from the sample to the series, then to the chart-wide image, then to
    // the series' legend image.
    if (highlightimagename == null)
    {
      highlightimagename = chart.getSampleHighlightImage(series, -1);
    }
    if (highlightimagename == null)
    {
      highlightimagename = chart.getSampleHighlightImage( -1, -1);
    }
    if (highlightimagename == null)
    {
      highlightimagename = chart.getLegendImage(series);
    }
    Dimension size = getImageSize(highlightimagename);
    // An image is used only when its size is positive; otherwise the marker shape is drawn.
    if (highlightimagename != null && size.width > 0 && size.height > 0)
    {
      // sample highlight image available
      Image img = chart.getImage(highlightimagename);
      if (img != null)
      {
        g.drawImage(img, px - size.width / 2, py - size.height / 2, chart);
      }
    }
    else /* no image available */
    {
      boolean isselected;
      isselected = (chart.isSelected(series, -1) && sample != -1);
      int symstyle = 0;
      if (series >= 0)
      {
        // get sample point shape
        symstyle = chart.getSampleHighlightStyle(series);
      }
      int markersize = 7;
      // draw sample point
      if (sample == -1)
      {
        // set highlight size by style
        switch (symstyle)
        {
          case 0:
          case 1:
            markersize = 6;
            break;
          case 2:
            markersize = 7;
            break;
          case 3:
          case 4:
          case 5:
            markersize = 5;
            break;
          default:
            break;
        }
      }
      else if (series >= 0)
      {
        // use user selected size
        markersize = chart.getSampleHighlightSize(series);
      }
      g.setColor(color);
      // Styles 0 to 2 are ovals, 3 to 5 squares, 6 to 8 diamonds; other values draw nothing.
      switch (symstyle)
      {
        case 0:
        case 1:
        case 2:
          paintOvalMarker(g, series, px, py, markersize, symstyle, color, isselected);
          break;
        case 3:
        case 4:
        case 5:
          paintRectMarker(g, series, px, py, markersize, symstyle, color, isselected);
          break;
        case 6:
        case 7:
        case 8:
          paintPolygonMarker(g, series, px, py, markersize, symstyle, color,
            isselected);
          break;
        default:
          break;
      }
    }
    // use same clip for 3D and 2D
    g.setClip(currentclip);
  }

  // paints an oval sample marker in given color
  private void paintOvalMarker(Graphics g, int series, int px, int py, int pointsize,
    int markerstyle,
    Color color, boolean isselected)
  {
    Color bgcolor = chart.getChartBackground();
    int symsize = pointsize;
    // 3D marker: back oval, a band joining it to the front oval, then the front oval. Styles other
    // than 2 are hollow, filled with the chart background.
    if (display3dOn)
    {
      // fake 3D circle
      int spx = px + 1;
      int spy = py;
      // symbols matter more in non-combined mode
      int ddx = depth3dPoint.x, ddy = depth3dPoint.y;
      if (chart.getLine3DLayout() == 0)
      {
        ddx = depth3dPoint.x / getSeriesCount();
        ddy = depth3dPoint.y / getSeriesCount();
      }
      double depth3dratio = chart.getLine3DDepth(series);
      int dx = (int) (ddx * depth3dratio);
      int dy = (int) (ddy * depth3dratio);
      int px2 = spx + dx;
      int py2 = spy + dy;
      // draw rail tie to connect front and back wall ovals
      Polygon tie = new Polygon();
      // The band's half-width is 0.35 of the marker size, truncated. Example: size 10 gives 3.
      int oy = (int) (0.35 * symsize);
      int ox = oy;
      tie.addPoint(spx - ox, spy - oy);
      tie.addPoint(spx + ox, spy + oy);
      tie.addPoint(px2 + ox, py2 + oy);
      tie.addPoint(px2 - ox, py2 - oy);
      Color fillcolor = color;
      Color edgecolor = getDarker(color);
      if (isselected)
      {
        fillcolor = getDarker(color);
        edgecolor = getDarker(getDarker(color));
      }
      // hollow style draws "hole"
      if (markerstyle != 2)
      {
        fillcolor = bgcolor;
      }
      // draw back wall circle first
      g.setColor(edgecolor);
      g.fillOval(px2 - symsize / 2, py2 - symsize / 2, symsize, symsize);
      g.setColor(fillcolor);
      g.fillOval(px2 - symsize / 2 + 1, py2 - symsize / 2 + 1,
        symsize - 2, symsize - 2);
      g.fillPolygon(tie); // parallel line
      // then front wall circle
      g.setColor(edgecolor);
      g.fillOval(spx - symsize / 2, spy - symsize / 2, symsize, symsize);
      g.drawLine(spx - ox, spy - oy, px2 - ox, py2 - oy);
      g.drawLine(spx + ox, spy + oy, px2 + ox, py2 + oy);
      g.setColor(fillcolor);
      g.fillOval(spx - symsize / 2 + 1, spy - symsize / 2 + 1,
        symsize - 2, symsize - 2);
    }
    else
    {
      // Style 0 is outline only, 1 an outline over background fill, 2 filled with a darker
      // outline.
      if (markerstyle == 0)
      {
        // outline only
        g.drawOval(px - symsize / 2, py - symsize / 2, symsize, symsize);
      }
      else if (markerstyle == 2)
      {
        // force minimum visible size
        if (symsize == 2)
        {
          symsize = 3;
        }
        g.fillOval(px - symsize / 2, py - symsize / 2, symsize, symsize);
        g.setColor(getDarker(color));
        g.drawOval(px - symsize / 2, py - symsize / 2, symsize, symsize);
      }
      else if (markerstyle == 1)
      {
        // outline with background fill
        g.setColor(bgcolor);
        g.fillOval(px - symsize / 2, py - symsize / 2, symsize + 1, symsize + 1);
        g.setColor(color);
        g.drawOval(px - symsize / 2, py - symsize / 2, symsize, symsize);
      }
      if (isselected)
      {
        g.setColor(getDarker(getDarker(color)));
        if (markerstyle == 2)
        {
          g.drawOval(px - symsize / 2, py - symsize / 2, symsize - 1, symsize - 1);
        }
        else
        {
          g.drawOval(px - symsize / 2, py - symsize / 2, symsize, symsize);
        }
        // Sizes 0 and 1 still draw a single pixel when selected.
        if (symsize == 0 || symsize == 1)
        {
          g.drawLine(px, py, px, py);
        }
      }
    } // not 3D
  }

  // paints a rectangle sample marker in given color
  private void paintRectMarker(Graphics g, int series, int px, int py, int pointsize,
    int markerstyle,
    Color color, boolean isselected)
  {
    Color bgcolor = chart.getChartBackground();
    int symsize = pointsize;
    if (display3dOn)
    {
      // symbols matter more in non-combined mode
      int ddx = depth3dPoint.x, ddy = depth3dPoint.y;
      if (chart.getLine3DLayout() == 0)
      {
        ddx = depth3dPoint.x / getSeriesCount();
        ddy = depth3dPoint.y / getSeriesCount();
      }
      double depth3dratio = chart.getLine3DDepth(series);
      int dx = (int) (ddx * depth3dratio);
      int dy = (int) (ddy * depth3dratio);
      // Front square corners in order top-left, top-right, bottom-right, bottom-left; the back
      // square is the same shifted by the depth, joined by top and right faces. Style 5 is filled,
      // the others hollow.
      int[] rx1 = new int[4];
      rx1[0] = rx1[3] = px - symsize / 2;
      rx1[1] = rx1[2] = px + symsize / 2;
      int[] ry1 = new int[4];
      ry1[0] = ry1[1] = py - symsize / 2;
      ry1[2] = ry1[3] = py + symsize / 2;
      int[] rx2 = new int[4];
      int[] ry2 = new int[4];
      for (int i = 0; i < rx2.length; i++)
      {
        rx2[i] = rx1[i] + dx;
        ry2[i] = ry1[i] + dy;
      }
      Polygon top = new Polygon();
      top.addPoint(rx1[0], ry1[0]);
      top.addPoint(rx1[1], ry1[1]);
      top.addPoint(rx2[1], ry2[1]);
      top.addPoint(rx2[0], ry2[0]);
      Polygon side = new Polygon();
      side.addPoint(rx1[1], ry1[1]);
      side.addPoint(rx1[2], ry1[2]);
      side.addPoint(rx2[2], ry2[2]);
      side.addPoint(rx2[1], ry2[1]);
      Color fillcolor = color;
      Color edgecolor = getDarker(color);
      if (isselected)
      {
        fillcolor = getDarker(color);
        edgecolor = getDarker(getDarker(color));
      }
      // hollow style draws "hole"
      if (markerstyle != 5)
      {
        fillcolor = bgcolor;
      }
      g.setColor(fillcolor);
      g.fillPolygon(rx1, ry1, 4); // front face
      g.fillPolygon(top);
      g.fillPolygon(side);
      g.setColor(edgecolor);
      g.drawPolygon(rx1, ry1, 4);
      // edges connecting front and back
      g.drawLine(rx1[0], ry1[0], rx2[0], ry2[0]);
      g.drawLine(rx1[1], ry1[1], rx2[1], ry2[1]);
      g.drawLine(rx1[2], ry1[2], rx2[2], ry2[2]);
      g.drawLine(rx2[0], ry2[0], rx2[1], ry2[1]);
      g.drawLine(rx2[1], ry2[1], rx2[2], ry2[2]);
    }
    else
    {
      // Style 3 is outline only, 4 an outline over background fill, 5 filled with a darker
      // outline.
      if (markerstyle == 3)
      {
        // outline only
        g.drawRect(px - symsize / 2, py - symsize / 2, symsize, symsize);
      }
      else if (markerstyle == 5)
      {
        g.fillRect(px - symsize / 2, py - symsize / 2, symsize, symsize);
        g.setColor(getDarker(color));
        g.drawRect(px - symsize / 2, py - symsize / 2, symsize, symsize);
      }
      else if (markerstyle == 4)
      {
        // outline with background fill
        g.setColor(bgcolor);
        g.fillRect(px - symsize / 2, py - symsize / 2, symsize + 1, symsize + 1);
        g.setColor(color);
        g.drawRect(px - symsize / 2, py - symsize / 2, symsize, symsize);
      }
      if (isselected)
      {
        g.setColor(getDarker(getDarker(color)));
        g.drawRect(px - symsize / 2 - 1, py - symsize / 2 - 1,
          symsize + 2, symsize + 2);
      }
    }
  }

  // paints a diamond sample marker in given color
  private void paintPolygonMarker(Graphics g, int series, int px, int py, int pointsize,
    int markerstyle,
    Color color, boolean isselected)
  {
    Color bgcolor = chart.getChartBackground();
    int symsize = pointsize;
    // Diamond points in order top, right, bottom, left.
    int[] rx = new int[4];
    rx[2] = px;
    rx[0] = px;
    rx[1] = px + symsize / 2;
    rx[3] = px - symsize / 2;
    int[] ry = new int[4];
    ry[0] = py - symsize / 2;
    ry[2] = py + symsize / 2;
    ry[3] = py;
    ry[1] = py;
    // 3D fills four edges (three visible)
    // 2D uses line around the edges
    if (display3dOn)
    {
      int ddx = depth3dPoint.x, ddy = depth3dPoint.y;
      if (chart.getLine3DLayout() == 0 &&
        !stacked)
      {
        ddx = depth3dPoint.x / getSeriesCount();
        ddy = depth3dPoint.y / getSeriesCount();
      }
      double depth3dratio = chart.getLine3DDepth(series);
      int dx = (int) (ddx * depth3dratio);
      int dy = (int) (ddy * depth3dratio);
      int[] rx1 = new int[4];
      int[] ry1 = new int[4];
      for (int i = 0; i < rx1.length; i++)
      {
        rx1[i] = rx[i] + dx;
        ry1[i] = ry[i] + dy;
      }
      Polygon top = new Polygon();
      top.addPoint(rx[0], ry[0]);
      top.addPoint(rx[1], ry[1]);
      top.addPoint(rx1[1], ry1[1]);
      top.addPoint(rx1[0], ry1[0]);
      Polygon side = new Polygon();
      side.addPoint(rx[1], ry[1]);
      side.addPoint(rx[2], ry[2]);
      side.addPoint(rx1[2], ry1[2]);
      side.addPoint(rx1[1], ry1[1]);
      Color fillcolor = color;
      Color edgecolor = getDarker(color);
      if (isselected)
      {
        fillcolor = getDarker(color);
        edgecolor = getDarker(getDarker(color));
      }
      // hollow style draws "hole"
      if (markerstyle != 8)
      {
        fillcolor = bgcolor;
      }
      g.setColor(fillcolor);
      g.fillPolygon(rx, ry, 4); // front face
      g.fillPolygon(top);
      g.fillPolygon(side);
      g.setColor(edgecolor);
      g.drawPolygon(rx, ry, 4);
      // edges connecting front and back
      g.drawLine(rx[0], ry[0], rx1[0], ry1[0]);
      g.drawLine(rx[1], ry[1], rx1[1], ry1[1]);
      g.drawLine(rx[2], ry[2], rx1[2], ry1[2]);
      g.drawLine(rx1[0], ry1[0], rx1[1], ry1[1]);
      g.drawLine(rx1[1], ry1[1], rx1[2], ry1[2]);
    }
    else
    {
      // regular 2D draw
      g.setColor(color);
      if (markerstyle == 7)
      {
        g.setColor(bgcolor);
        g.fillPolygon(rx, ry, 4);
        g.setColor(color);
      }
      else if (markerstyle == 8)
      {
        g.setColor(color);
        g.fillPolygon(rx, ry, 4);
        g.setColor(getDarker(color));
      }
      g.drawPolygon(rx, ry, 4); // border
      if (isselected)
      {
        // draw a larger outline around the sample point
        rx[1]++;
        rx[3]--;
        ry[0]--;
        ry[2]++;
        g.setColor(getDarker(getDarker(color)));
        g.drawPolygon(rx, ry, 4);
      }
    }
  }

  // returns true if any of the floating labels (values, samples, series)
  // are enabled
  protected boolean isAnyFloatingLabelsOn(int series)
  {
    int valueLabelStyle = chart.getValueLabelStyle();
    int sampleLabelStyle = chart.getSampleLabelStyle();
    int seriesLabelStyle = chart.getSeriesLabelStyle();
    // Style 3 counts as floating for all three label kinds, and sample style 4 as well; sample
    // style 4 also counts as a below label.
    return (chart.isValueLabelsOn(series) &&
      valueLabelStyle == FLOATING) |
      (chart.isSampleLabelsOn() &&
      (sampleLabelStyle == FLOATING ||
      sampleLabelStyle == BELOW_AND_FLOATING)) |
      (chart.isSeriesLabelsOn() &&
      seriesLabelStyle == FLOATING);
  }

  // returns true if any of the below labels (samples) are enabled
  protected boolean isAnyBelowLabelsOn()
  {
    int sampleLabelStyle = chart.getSampleLabelStyle();
    return chart.isSampleLabelsOn() &&
      (sampleLabelStyle == BELOW ||
      sampleLabelStyle == BELOW_AND_FLOATING);
  }
}
