/*
 * Draws pie charts for a PieChart: one pie of all sample values when there is a single series,
 * otherwise one pie per sample whose slices are the series values, laid out in a grid of cells.
 * renderData calls renderPieSlices, which sizes the cells with layoutCells and calls drawSample
 * for each pie. drawSample stores that pie's center, radius and slice start and end angles in
 * shared arrays, then paints the slices back to front through drawSlice, drawSliceSide and
 * fillArcSection. drawSliceLabels, getSampleCenter, paintFloatingLabel, checkSelection and
 * handlePieRotation all read those stored arrays, so their results depend on an earlier render
 * pass. checkDataIntegrity reallocates the arrays when the series or sample count changes, and
 * handlePieRotation turns mouse drags into new rotation angles and asks for a re-render.
 */
package com.bridalix.chart;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class PieChartRenderer extends ChartRenderer {
	/**
	 * Selection styles compared against chart.getSelectionStyle(): TRIANGLE paints a darker inner
	 * wedge, CIRCLE a small shaded oval near the rim, and DETACHED draws no mark but moves the
	 * selected slice outward along its bisector.
	 */
	public final static int SELECTION_STYLE_TRIANGLE = 0;
	public final static int SELECTION_STYLE_CIRCLE = 1;  
	public final static int SELECTION_STYLE_DETACHED = 2; 
	
	
	/**
	 * Slice angles in degrees, indexed [series][sample]; in single-series mode only row 0 is used,
	 * with the sample as column. Each slice runs clockwise from its start angle down to a smaller
	 * end angle, the first starting at 90 (the top) plus the pie's rotation.
	 */
	private double[][] startAngles;
	private double[][] endAngles;
	/**
	 * One entry per pie: 1 in single-series mode, else one per sample. layoutCells sets both to
	 * the same grid cell; drawSample then shrinks the cellBounds entry for label room, which
	 * checkSelection uses as the hit area, while sliceBounds keeps the whole cell for label
	 * layout.
	 */
	private Rectangle[] cellBounds;
	private Rectangle[] sliceBounds;
	/**
	 * Written by drawSample for each pie. The radius value is the full width of the pie's ellipse,
	 * so the geometric radius is radii[i] / 2, as the hit test in checkSelection shows.
	 */
	private Point[] centers;
	private int[] radii;

	/**
	 * Mouse angle around the pressed pie's center at the last applied rotation step, in degrees;
	 * NaN when the press hit no slice, which makes drags do nothing.
	 */
	private double dragStartAngle;

	/**
	 * Pie being rotated: 0 in single-series mode, the sample index of the pressed slice otherwise.
	 */
	private int pressedIndex;

	/**
	 * Press time in milliseconds; a drag more than 150 ms later clears chart.selectOnRelease.
	 */
	private long dragStartTime;
	/**
	 * Horizontal space between the pie edge and pointing labels, written by drawSample and read by
	 * drawPointingLabels and arrangeLabels; it is a single field, so it holds the value from the
	 * most recently drawn pie.
	 */
	private int labelGap;
	/**
	 * Ratio of the pie's vertical to horizontal size after the 3D tilt, set by drawSample and read
	 * by arrangeLabels for the last drawn pie.
	 */
	private double depthScale;

	/**
	 * Index of the slice that covers the top of the pie (90 degrees, or -270), found by drawSample
	 * and used by drawSlice to spot a slice that is both the top and the bottom one.
	 */
	private int topIndex;

	/**
	 * Index of the slice that covers the bottom of the pie (-90 degrees, or -450), drawn last so
	 * it overlaps its neighbours.
	 */
	private int botIndex;
	
	// drawing pass of a slice, relative to the top and bottom slices
	private static final int LEFT_PASS = 0;
	private static final int RIGHT_PASS = 1;
	private static final int TOP_PASS = 2;
	private static final int BOTTOM_PASS = 3;
	
	PieChart chart;

	
	
	
	/**
	 * Copies the legend and the grid and legend renderers from the chart into the inherited
	 * fields, then allocates the per-pie arrays exactly as checkDataIntegrity does. Each Rectangle
	 * and Point is created up front because layoutCells and drawSample update them in place rather
	 * than replacing them.
	 */
	public PieChartRenderer(PieChart chart) {
		super(chart);
		this.chart = chart;

		legend = chart.legend;
		gridRenderer = chart.gridRenderer;
		legendRenderer = chart.legendRenderer;

		int seriesCount = chart.getSeriesCount();
		int sampleCount = chart.getSampleCount();
		
		startAngles = new double[seriesCount][sampleCount];
		endAngles = new double[seriesCount][sampleCount];
		cellBounds = new Rectangle[seriesCount == 1 ? 1 : sampleCount];
		sliceBounds = new Rectangle[seriesCount == 1 ? 1 : sampleCount];
		centers = new Point[cellBounds.length];
		radii = new int[cellBounds.length];

		for (int i = 0; i < cellBounds.length; i++) {
			cellBounds[i] = new Rectangle();
			sliceBounds[i] = new Rectangle();
			centers[i] = new Point();
		}
	}
	
	
	
	
	/**
	 * Returns a point 30% of the pie width out along the slice bisector, pushed further out when
	 * the slice is detached and squashed vertically by the 3D tilt; it returns null when the pie
	 * has no center yet or the point falls outside the graph bounds. Example: a slice from 90 to 0
	 * in a pie of width 200 gives the bisector -45, so the point lies about 42 pixels right of and
	 * 42 above the center.
	 */
	protected Point getSampleCenter(int seriesIndex, int sampleIndex) {
		Point p = new Point();
		int seriesCount = getSeriesCount();
		Point center = centers[seriesCount > 1 ? sampleIndex : 0];
		if (center == null) return null; // not yet rendered

		// calculate center coordinates
		double startAngle = startAngles[seriesIndex][sampleIndex];
		double endAngle = endAngles[seriesIndex][sampleIndex];
		// The stored angles grow counterclockwise while screen y grows downward, so the bisector
		// is negated before cos and sin are applied.
		double angle = -(startAngle + endAngle) / 2;
		double depthScale = 1;
		int radius = radii[seriesCount == 1 ? 0 : sampleIndex];
		double detachedDist = 0;

		// exploded
		if (chart.isSelected(seriesIndex, sampleIndex) && (startAngle - endAngle < 360)
			&& chart.getSelectionStyle() == PieChartRenderer.SELECTION_STYLE_DETACHED) {
			// The radius value is the full ellipse width, so half of it times the detached
			// distance gives the outward shift in pixels.
			detachedDist = radius * chart.getDetachedDistance() / 2;
		}

		// apply depth scale and the vertical depth
		if (display3dOn) {
			// Example: width 200 and a chart angle of 30 give round(200 * 30 / 90) = 67, so the
			// scale is (200 - 67) / 200 = 0.665.
			depthScale = (double) (radius - (int) Math.round(radius * (chart.getAngle() / 90))) / radius;
		}

		// coordinates of the center of the sector
		angle *= (Math.PI / 180); // to radian
		p.x = center.x + (int) Math.round(Math.cos(angle) * radius * 0.3 + Math.cos(angle) * detachedDist);
		p.y = center.y + (int) Math.round((Math.sin(angle) * radius * 0.3 + Math.sin(angle) * detachedDist)
			* depthScale);

		// if the label doesn't fit the chart bounds don't show the float label
		if (!chart.getGraphBounds().contains(p)) {
			return null;
		}

		return p;
	}

	/**
	 * Builds a polygon around one slice: the first point lies on the bisector at the detached
	 * offset, then rim points follow from the start angle in 5-degree steps to the end angle, all
	 * at radius * 0.5 * (1 + detachedSlice). In multi-series mode index is the series and
	 * centerIndex the pie; in single-series mode centerIndex is the sample. Example: a slice
	 * stored from 90 to 60 becomes -90 to -60 after negation, giving rim points at -90, -85, ...,
	 * -65 and -60.
	 */
	public Polygon getSlicePolygon(int index, int centerIndex) {
		Polygon polygon = new Polygon();
		int sampleIndex = 0;
		double startAngle = startAngles[0][centerIndex];
		double endAngle = endAngles[0][centerIndex];
		double detachedSlice;
		if (getSeriesCount() == 1) {
			detachedSlice = chart.getDetachedSlice(0, centerIndex);
		} else {
			detachedSlice = chart.getDetachedSlice(index, centerIndex);
			sampleIndex = centerIndex;
			startAngle = startAngles[index][sampleIndex];
			endAngle = endAngles[index][sampleIndex];
		}
		// Negating turns the stored clockwise-decreasing angles into screen angles, and since the
		// end was smaller than the start, the negated end is now the larger value the loop counts
		// up to.
		startAngle = -startAngle;
		endAngle = -endAngle;

		int radius = radii[sampleIndex];
		Point center = new Point();
		center.x = centers[sampleIndex].x;
		center.y = centers[sampleIndex].y;
		double dscale = 1;
		if (display3dOn) {
			dscale = (double) (radius - (int) Math.round(radius * (chart.getAngle() / 90))) / radius;
		}
		double rad = ((startAngle + endAngle) * (Math.PI / 180)) / 2;
		polygon.addPoint(center.x + (int) Math.round(Math.cos(rad) * radius * 0.5 * detachedSlice), center.y
			+ (int) Math.round(Math.sin(rad) * radius * 0.5 * detachedSlice * dscale));
		rad = startAngle * (Math.PI / 180);
		polygon.addPoint(center.x + (int) Math.round(Math.cos(rad) * radius * 0.5 * (1 + detachedSlice)), center.y
			+ (int) Math.round(Math.sin(rad) * radius * 0.5 * (1 + detachedSlice) * dscale));

		for (double angle = startAngle + 5; angle < endAngle; angle += 5) {
			rad = angle * (Math.PI / 180);
			polygon.addPoint(center.x + (int) Math.round(Math.cos(rad) * radius * 0.5 * (1 + detachedSlice)), center.y
				+ (int) Math.round(Math.sin(rad) * radius * 0.5 * (1 + detachedSlice) * dscale));
		}

		rad = endAngle * (Math.PI / 180);
		polygon.addPoint(center.x + (int) Math.round(Math.cos(rad) * radius * 0.5 * (1 + detachedSlice)), center.y
			+ (int) Math.round(Math.sin(rad) * radius * 0.5 * (1 + detachedSlice) * dscale));

		return polygon;
	}

	/**
	 * Narrows the given bounds in order: the legend area first, then the title height, then the
	 * chart's custom insets, where -1 leaves a side unchanged. A top or left inset sets an
	 * absolute coordinate while keeping the opposite edge, and bottom and right insets are
	 * measured from the chart size. Example: y 50 and height 300 (bottom edge 350) with a top
	 * inset of 80 give y 80 and height 270. It also refreshes display3dOn, which the drawing code
	 * reads afterwards.
	 */
	protected void calculateGraphBounds(Rectangle bounds) {
		Dimension size = chart.getSize();

		// find bounds for legend area from the given bounds
		legendRenderer.calculateGraphBounds(legend, bounds);
		// check the 3d mode property
		display3dOn = chart.is3DModeOn();
		// add title as needed
		if (chart.isTitleOn()) {
			Dimension labelSize = getLabelSize(chart.getTitle(), getFontMetrics(getFont("titleFont")));
			bounds.y += labelSize.height;
			bounds.height -= labelSize.height;
		}
		Insets customBounds = chart.getGraphInsets();
		if (customBounds != null) {
			if (customBounds.top != -1) {
				int t = bounds.y + bounds.height;
				bounds.y = customBounds.top;
				bounds.height = t - bounds.y;
			}
			if (customBounds.left != -1) {
				int t = bounds.x + bounds.width;
				bounds.x = customBounds.left;
				bounds.width = t - bounds.x;
			}
			if (customBounds.bottom != -1) {
				bounds.height = size.height - customBounds.bottom - bounds.y;
			}
			if (customBounds.right != -1) {
				bounds.width = size.width - customBounds.right - bounds.x;
			}
		}
	}

	/**
	 * Passes true as the second argument unless the chart is in servlet mode.
	 */
	public void render(Graphics g) {
		render(g, !chart.isServletModeOn());
	}

	/**
	 * Rebuilds every per-pie array for the current series and sample counts, discarding stored
	 * angles, centers and radii; until the next render, lookups see zero angles and centers at (0,
	 * 0).
	 */
	protected void checkDataIntegrity() {
		// recreate center coordinates and radius arrays
		int seriesCount = chart.getSeriesCount();
		int sampleCount = chart.getSampleCount();

		startAngles = new double[seriesCount][sampleCount];
		endAngles = new double[seriesCount][sampleCount];
		cellBounds = new Rectangle[seriesCount == 1 ? 1 : sampleCount];
		sliceBounds = new Rectangle[seriesCount == 1 ? 1 : sampleCount];
		centers = new Point[cellBounds.length];
		radii = new int[cellBounds.length];

		for (int i = 0; i < cellBounds.length; i++) {
			cellBounds[i] = new Rectangle();
			sliceBounds[i] = new Rectangle();
			centers[i] = new Point();
		}
	}

	/**
	 * Slices are drawn before labels so the labels paint on top, and the labels depend on the
	 * angles and centers drawSample just stored.
	 */
	protected void renderData(Graphics g, Rectangle bounds, Rectangle dataBounds) {
		renderPieSlices(g, bounds);
		drawSliceLabels(g);
	}

	/**
	 * All pie geometry is computed inside drawSample while drawing, so this step does nothing.
	 */
	protected void calculateChartData(Rectangle bounds, Rectangle dataBounds) { }

	/**
	 * In single-series mode one pie in cell 0 holds all sample values; otherwise pie i gathers
	 * sample i of every series. The calculateGraphBounds call works on a throwaway rectangle, so
	 * only its side effects, such as refreshing display3dOn, matter here.
	 */
	private void renderPieSlices(Graphics g, Rectangle bounds) {
		Rectangle masterBounds = new Rectangle(10, 10, chart.getSize().width - 20, chart.getSize().height - 20);
		calculateGraphBounds(masterBounds);

		int seriesCount = getSeriesCount();
		if (seriesCount == 1) {
			double[] values = chart.getSampleValues(0);
			layoutCells(bounds, 1);
			drawSample(g, cellBounds[0], values, 0);
		} else {
			int sampleCount = getSampleCount();
			layoutCells(bounds, sampleCount);

			for (int i = 0; i < sampleCount; i++) {
				// A fresh array per pie, because drawSample writes 0 over NaN entries in the array
				// it receives.
				double[] values = new double[seriesCount];
				for (int j = 0; j < seriesCount; j++) {
					values[j] = chart.getSampleValue(j, i);
				}
				drawSample(g, cellBounds[i], values, i);
			}
		}
	}

	/**
	 * Tries every grid of i columns and j rows with at least count cells and keeps the one whose
	 * smaller cell side is largest; on a tie the first found, with fewer columns, stays. Example:
	 * bounds 600x300 and 3 pies give 3x1 -> 200, 2x2 -> 150, 1x3 -> 100, so 3 columns and 1 row
	 * win. If every candidate gives 0, the default of one row with count columns is kept.
	 */
	private void layoutCells(Rectangle bounds, int count) {
		int calcCols = count, calcRows = 1;
		int maxSliceRadius = 0;
		for (int i = 1; i <= count; i++) {
			for (int j = 1; j <= count; j++) {
				if (i * j >= count) {
					int rad = Math.min(bounds.width / i, bounds.height / j);
					if (rad > maxSliceRadius) {
						maxSliceRadius = rad;
						calcCols = i;
						calcRows = j;
					}
				}
			}
		}

		// Cells are filled row by row; integer division can leave a few pixels unused at the right
		// and bottom edges.
		int sampleIndex = 0;
		for (int j = 0; j < calcRows; j++) {
			for (int i = 0; i < calcCols; i++) {
				if (sampleIndex < count) {
					Rectangle sampleBounds = sliceBounds[sampleIndex];
					// grid cell of this pie
					sampleBounds.width = bounds.width / calcCols;
					sampleBounds.height = bounds.height / calcRows;
					sampleBounds.x = bounds.x + sampleBounds.width * i;
					sampleBounds.y = bounds.y + sampleBounds.height * j;
					// leave a gap between the pies
					if (count > 1) {

						// With several pies each cell loses 5 pixels on every side, leaving a
						// 10-pixel gap between neighbouring pies.
						sampleBounds.width -= 10;
						sampleBounds.height -= 10;
						sampleBounds.x += 5;
						sampleBounds.y += 5;
					}
					// cellBounds receives a copy, so the later shrinking of cellBounds in
					// drawSample leaves sliceBounds at the full cell size.
					cellBounds[sampleIndex].setBounds(sliceBounds[sampleIndex]);
					sampleIndex++;
				}
			}
		}
	}

	/**
	 * Sizes and draws one pie: it reserves room for outside or pointing labels, fits the pie (with
	 * its 3D depth and the pie label) into the cell, stores center and radius, computes slice
	 * angles, then paints slices from back to front, adds separators and finally the pie label.
	 * bounds is the cellBounds entry itself, so the shrinking done here also changes the hit area
	 * used by checkSelection. index is the pie number; values holds one entry per slice.
	 */
	private void drawSample(Graphics g, Rectangle bounds, double[] values, int index) {
		// An empty cell is skipped, leaving this pie's previously stored center, radius and angles
		// as they were.
		if (bounds == null || bounds.width <= 0 || bounds.height <= 0) return;
		
		int i = 0;
		while (i < values.length) {
			// NaN values become 0 in the caller's array, so they add nothing to the total and are
			// passed over when searching for neighbouring slices.
			if (Double.isNaN(values[i])) {
				values[i] = 0;
			}
			i++;
		}
		int valueLabelStyle = chart.getValueLabelStyle();
		int sampleLabelStyle = chart.getSampleLabelStyle();
		int seriesLabelStyle = chart.getSeriesLabelStyle();
		int percentLabelStyle = chart.getPercentLabelStyle();
		boolean valueOn = chart.isValueLabelsOn();
		boolean sampleOn = chart.isSampleLabelsOn();
		boolean seriesOn = chart.isSeriesLabelsOn();
		boolean percentOn = chart.isPercentLabelsOn();

		// label style 1 puts labels outside the pie, style 5 uses pointing labels
		boolean outsideOn = (percentOn && percentLabelStyle == OUTSIDE)
			|| (sampleOn && sampleLabelStyle == OUTSIDE)
			|| (seriesOn && seriesLabelStyle == OUTSIDE)
			|| (valueOn && valueLabelStyle == OUTSIDE);
		boolean pointingOn = (percentOn && percentLabelStyle == POINTING)
			|| (sampleOn && sampleLabelStyle == POINTING)
			|| (seriesOn && seriesLabelStyle == POINTING)
			|| (valueOn && valueLabelStyle == POINTING);
		int seriesCount = getSeriesCount();
		int sampleCount = getSampleCount();

		// check label printing properties and make space if necessary
		int maxLabelXSize = 0;
		int maxLabelYSize = 0;
		double detachedDistance = chart.getDetachedDistance();
		int style = chart.getSelectionStyle();

		// When any pointing style is on, the pointing font and pointing label text are measured,
		// even if other labels use the outside style.
		if (outsideOn || pointingOn) {
			Font font = getFont("outsideLabelFont");
			if (pointingOn) {
				font = getFont("pointingLabelFont");
			}
			FontMetrics fontMetrics = getFontMetrics(font);
			for (int j = 0; j < seriesCount; j++) {
				for (int k = 0; k < sampleCount; k++) {
					ChartSample sam = null;
					if (seriesCount == 1) {
						sam = chart.getSample(0, k);
					} else {
						sam = chart.getSample(j, k);
					}
					if (sam == null || sam.value == null || sam.value.isNaN()) {
						continue; // skip if there's no value or it's NaN
					}
					String label = chart.constructLabel(j, k, OUTSIDE, true, null);
					if (pointingOn) {
						label = chart.constructLabel(j, k, POINTING, true, null);
					}
					Dimension dimension = getLabelSize(label, fontMetrics);
					maxLabelXSize = Math.max(maxLabelXSize, dimension.width);
					maxLabelYSize = Math.max(maxLabelYSize, dimension.height);
				}
			}
			// The widest label is reserved on both sides; only outside labels without pointing
			// also reserve the tallest label above and below, as pointing labels are spread
			// vertically by arrangeLabels. Example: width 400 with a 60-pixel label leaves x + 60
			// and width 280.
			bounds.x += maxLabelXSize;
			bounds.width -= maxLabelXSize * 2;
			if (outsideOn && !pointingOn) {
				bounds.y += maxLabelYSize;
				bounds.height -= maxLabelYSize * 2;
			}
		}
		// The pie width fills the smaller side of the cell; r2 is its vertical size, equal to the
		// width until the 3D tilt changes it.
		int radius = Math.min(bounds.width, bounds.height);
		int r2 = radius;
		int centerX = bounds.x + bounds.width / 2;
		int centerY = bounds.y + bounds.height / 2;

		// find out sample label font metrics
		Font font = getFont("pieLabelFont");
		if (font == null) {
			font = chart.getFont();
		}
		FontMetrics labelFontMetrics = getFontMetrics(font);
		g.setFont(font);
		double angle = chart.getAngle();
		double depth = chart.getDepth();
		if (display3dOn) {
			// rt is the tilted height. Example: width 200 and angle 45 give rt = 200 - round(200 *
			// 0.5) = 100.
			int rt = r2 - (int) Math.round(radius * (angle / 90));
			int centerY2 = centerY - (int) Math.round(radius * depth * (angle / 90)) / 2;

			// stretch out proportional part of the height to fill the graph area vertically
			double proportion = (double) bounds.width / radius;
			// The pie is stretched so its width fills the cell. Example: a 300x200 cell with
			// radius 200 gives proportion 1.5, rd 300 and rt2 150; depth 0.2 then gives
			// depthHeight round(300 * 0.2 * 0.5) = 30, so the center sits 15 pixels above the cell
			// middle.
			int rd = (int) Math.round(radius * proportion);
			int rt2 = (int) Math.round(rt * proportion);

			// calculate the total height of the pie
			int depthHeight = (int) Math.round(rd * depth * (angle / 90));
			int t = rt2 + depthHeight;

			// vertical center of the pie
			centerY = bounds.y + bounds.height / 2 - depthHeight / 2;

			// if the pie is too big to be drawn inside the region
			if (centerY - rt2 / 2 < bounds.y) {
				// shrink the vertical part to fit the height
				rt2 = (int) Math.round(bounds.height * ((double) rt2 / t));
				// When the top of the tilted pie would rise above the cell, the height is rescaled
				// so the pie face plus its side wall fit the cell height, the width keeps the
				// original width-to-height ratio, and the pie is recentered on the remaining
				// space.
				int rest = bounds.height - rt2;

				// adjust the width by the same proportion
				rd = (int) Math.round(rt2 * ((double) radius / rt));

				// find the new base position for the pie
				centerY = bounds.y + bounds.height / 2 - rest / 2;
			}

			// copy that values over
			radius = rd;
			r2 = rt2;
		}
		// Shared with arrangeLabels and used below to keep the pie's tilt ratio when its width is
		// reduced.
		depthScale = (double) r2 / radius;

		// make room for outside or pointing labels
		if (outsideOn || pointingOn) {

			// compensate for the inclination
			if (display3dOn) {
				// Outside labels in 3D: the width drops to 10/11 and the height follows the tilt
				// ratio; if face, wall and a tenth of the width still exceed the cell height, the
				// size is recomputed from the height, and the pie is recentered in the cell with
				// half the wall height above the middle.
				int targetWidth;
				if (!pointingOn) {
					targetWidth = radius - radius / 11;
					r2 = (int) (targetWidth * depthScale);
					int t = (int) Math.round(targetWidth * depth * (angle / 90));
					if (r2 + t + targetWidth / 10 > bounds.height) {
						r2 = bounds.height - t - targetWidth / 11;
						targetWidth = (int) (r2 / depthScale);
						t = (int) Math.round(targetWidth * depth * (angle / 90));
					}
					radius = targetWidth;
					centerY = cellBounds[index].y + cellBounds[index].height / 2 - t / 2;
				}
				// if pointing style labels, adjust the width of the pie
				else {
					// Pointing labels in 3D: if the cell is narrower than 1.1 times the pie plus a
					// label on each side, the width drops by at most a eleventh.
					targetWidth = (int) (radius * 1.1) + maxLabelXSize * 2;
					if (sliceBounds[index].width < targetWidth) {
						int t = Math.min(radius / 11, targetWidth - sliceBounds[index].width);
						radius -= t;
						r2 = (int) (radius * depthScale);
					}
				}
			}
			else {
				if (!pointingOn) {
					// Example for 2D outside labels: width 220 drops by 220 / 11 = 20 to 200.
					radius -= radius / 11;
				} else {
					// Pointing labels in 2D need the pie, a label on each side and 70 pixels more.
					// Example: cell 400, pie 250, labels 60 need 440, so the pie shrinks by
					// min(70, 40) = 40 to 210.
					int neededWidth = Math.min(radius, r2) + maxLabelXSize * 2 + 70;
					if (sliceBounds[index].width < neededWidth) {
						radius -= Math.min(70, neededWidth - sliceBounds[index].width);
					}
				}
				r2 = radius;
			}
			// Half the horizontal room beside the pie minus the widest label. Example: cell 400,
			// pie 210 and labels 60 give 190 / 2 - 60 = 35; the value can be negative when labels
			// are wide.
			labelGap = (sliceBounds[index].width - radius) / 2 - maxLabelXSize;
		}
		// Makes room below the pie for its label: in 3D only when the label baseline, placed below
		// the side wall, would leave the cell, by reducing the height by the overflow and lifting
		// the center half of it; in 2D both sizes always lose the label height and the center
		// rises by half of it.
		if (chart.isPieLabelsOn()) {
			Font labelFont = getFont("pieLabelFont");
			Dimension labelSize = getLabelSize(chart.getSampleLabel(index), getFontMetrics(labelFont));

			if (display3dOn) {
				int t = (int) Math.round(radius * depth * (angle / 90));
				int pieLabelY = centerY + (r2 / 2) + labelSize.height - labelFontMetrics.getDescent() + 2 + t;
				if (pieLabelY > bounds.y + bounds.height) {
					// squeeze the pie if it goes out of the bounds
					int squeeze = (pieLabelY - (bounds.y + bounds.height));
					r2 -= squeeze;
					centerY -= squeeze / 2;
				}
			}
			else {
				r2 -= labelSize.height;
				radius = r2;
				centerY -= labelSize.height / 2;
			}
		}
		// The center X stays at the cell middle; detached offsets are applied per slice in
		// drawSlice. The stored values are what labels, hit tests and rotation use later.
		centers[index].x = centerX;
		centers[index].y = centerY;
		radii[index] = radius;
		// Absolute values are summed, so a negative value takes a slice sized by its magnitude.
		double total = 0;
		for (int j = 0; j < values.length; j++) {
			total += Math.abs(values[j]);
		}
		// With a zero total, no angles are written for this pie, so the arrays keep whatever
		// values they held before.
		if (total == 0) { return; // no sample values, no slices to draw
		}
		double valueSum = 0;
		// Slices follow one another clockwise from the top, each spanning |value| * 360 / total.
		// Example: values 1, 1, 2 with no rotation give 90 to 0, 0 to -90 and -90 to -270; a
		// rotation adds the same offset to both ends of every slice.
		double startAngle = 90;
		for (int j = 0; j < values.length; j++) {
			if (seriesCount == 1) {
				startAngles[0][j] = startAngle + chart.rotationAngles[0];
			} else {
				startAngles[j][index] = startAngle + chart.rotationAngles[index];
			}
			if (!Double.isNaN(values[j])) {
				valueSum += (Math.abs(values[j]));
				startAngle = 90 - valueSum * 360 / total;
			}
			if (seriesCount == 1) {
				endAngles[0][j] = startAngle + chart.rotationAngles[0];
			} else {
				endAngles[j][index] = startAngle + chart.rotationAngles[index];
			}
		}
		// The top slice contains 90 (or its -270 equivalent) and the bottom slice contains -90 (or
		// -450); when several slices match, the last one wins. In the 1, 1, 2 example the top is
		// slice 0 and the bottom slice 2.
		for (int j = 0; j < values.length; j++) {
			if (seriesCount == 1) {
				if ((startAngles[0][j] > -270) && (endAngles[0][j] <= -270)
					|| (startAngles[0][j] >= 90) && (endAngles[0][j] <= 90)) {
					topIndex = j;
				}
				if ((startAngles[0][j] >= -90) && (endAngles[0][j] < -90)
					|| (startAngles[0][j] > -450) && (endAngles[0][j] <= -450)) {
					botIndex = j;
				}
			} else {
				if ((startAngles[j][index] > -270) && (endAngles[j][index] <= -270)
					|| (startAngles[j][index] >= 90) && (endAngles[j][index] <= 90)) {
					topIndex = j;
				}
				if ((startAngles[j][index] > -90) && (endAngles[j][index] <= -90)
					|| (startAngles[j][index] > -450) && (endAngles[j][index] <= -450)) {
					botIndex = j;
				}
			}
		}
		if (topIndex < 0 || botIndex < 0) return;
		double start = 0;
		double end = 0;
		if (seriesCount == 1) {
			start = startAngles[0][topIndex];
			end = endAngles[0][topIndex];
		} else {
			start = startAngles[topIndex][index];
			end = endAngles[topIndex][index];
		}
		ChartSample sample = null;
		if (seriesCount == 1) {
			sample = chart.getSample(0, topIndex);
		} else {
			sample = chart.getSample(topIndex, index);
		}
		boolean isSelected = false;
		if (seriesCount == 1) {
			isSelected = chart.isSelected(0, topIndex);
		} else {
			isSelected = chart.isSelected(topIndex, index);
		}
		double detachedSlice;
		if (isSelected && style == PieChartRenderer.SELECTION_STYLE_DETACHED) {
			detachedSlice = detachedDistance;
		} else if (seriesCount == 1) {
			detachedSlice = chart.getDetachedSlice(0, topIndex);
		} else {
			detachedSlice = chart.getDetachedSlice(topIndex, index);
		}
		// Painting order is top slice first, then left-half slices walking backward from it, then
		// right-half slices walking forward, then the bottom slice last, so slices nearer the
		// viewer cover the side walls of those behind.
		if (sample != null) {
			drawSlice((Graphics2D) g, topIndex, chart.getSampleColor(topIndex), start, start - end, radius, r2, centerX,
				centerY, isSelected, detachedSlice, PieChartRenderer.TOP_PASS);
		}
		// slices in the left half, going back from the top slice
		int left = topIndex - 1;
		// The walk wraps around from the first slice to the last and passes over zero-sized
		// slices.
		if (left == -1) left = values.length - 1;
		while (values[left] == 0) {
			left--;
			if (left == -1) left = values.length - 1;
		}
		if (seriesCount == 1) {
			start = startAngles[0][left];
			end = endAngles[0][left];
		} else {
			start = startAngles[left][index];
			end = endAngles[left][index];
		}
		// Continues while the slice lies wholly in the left half, between -90 and -270 or the same
		// range one turn lower; the top and bottom slices are passed over because they get their
		// own passes.
		while ((((start <= -90) && (start > -270)) && ((end <= -90) && (end > -270)))
			|| (((start <= -450) && (start > -630)) && ((end <= -450) && (end > -630)))) {

			if (left != botIndex && left != topIndex) {
				if (seriesCount == 1) {
					sample = chart.getSample(0, left);
				} else {
					sample = chart.getSample(left, index);
				}
				isSelected = false;
				if (seriesCount == 1) {
					isSelected = chart.isSelected(0, left);
				} else {
					isSelected = chart.isSelected(left, index);
				}
				detachedSlice = 0;
				if (isSelected && style == PieChartRenderer.SELECTION_STYLE_DETACHED) {
					detachedSlice = detachedDistance;
				} else if (seriesCount == 1) {
					detachedSlice = chart.getDetachedSlice(0, left);
				} else {
					detachedSlice = chart.getDetachedSlice(left, index);
				}
				if (sample != null) {
					drawSlice((Graphics2D) g, left, chart.getSampleColor(left), start, start - end, radius, r2, centerX,
						centerY, isSelected, detachedSlice, PieChartRenderer.LEFT_PASS);
				}
			}
			left--;
			if (left == -1) left = values.length - 1;

			if (seriesCount == 1) {
				start = startAngles[0][left];
				end = endAngles[0][left];
			} else {
				start = startAngles[left][index];
				end = endAngles[left][index];
			}
		}
		// slices in the right half, going forward from the top slice
		int right = topIndex + 1;
		// Mirror of the left walk: wraps from the last slice to the first and passes over
		// zero-sized slices.
		if (right == values.length) right = 0;
		while (values[right] == 0) {
			right++;
			if (right == values.length) right = 0;
		}
		if (seriesCount == 1) {
			start = startAngles[0][right];
			end = endAngles[0][right];
		} else {
			start = startAngles[right][index];
			end = endAngles[right][index];
		}
		// m caps the right walk at one step per slice, so wrapping around cannot repeat forever.
		int m = 0;
		// Continues while the slice lies wholly in the right half, between -90 and 90 or between
		// -450 and -270.
		while ((-90 <= start && start <= 90) && (-90 <= end && end <= 90) || (-450 <= start && start <= -270)
			&& (-450 <= end && end <= -270)) {
			if (m < values.length) {
				m++;
			} else break;
			if (right != botIndex && right != topIndex) {
				if (seriesCount == 1) {
					sample = chart.getSample(0, right);
				} else {
					sample = chart.getSample(right, index);
				}
				isSelected = false;
				if (seriesCount == 1) {
					isSelected = chart.isSelected(0, right);
				} else {
					isSelected = chart.isSelected(right, index);
				}
				detachedSlice = 0;
				if (isSelected && style == PieChartRenderer.SELECTION_STYLE_DETACHED) {
					detachedSlice = detachedDistance;
				} else if (seriesCount == 1) {
					detachedSlice = chart.getDetachedSlice(0, right);
				} else {
					detachedSlice = chart.getDetachedSlice(right, index);
				}
				if (sample != null) {
					drawSlice((Graphics2D) g, right, chart.getSampleColor(right), start, start - end, radius, r2, centerX, centerY,
						isSelected, detachedSlice, PieChartRenderer.RIGHT_PASS);
				}
			}
			right++;
			if (right == values.length) right = 0;
			if (seriesCount == 1) {
				start = startAngles[0][right];
				end = endAngles[0][right];
			} else {
				start = startAngles[right][index];
				end = endAngles[right][index];
			}
		}
		// The bottom slice goes last so it paints over both neighbours.
		if (seriesCount == 1) {
			start = startAngles[0][botIndex];
			end = endAngles[0][botIndex];
		} else {
			start = startAngles[botIndex][index];
			end = endAngles[botIndex][index];
		}
		if (botIndex != -1) {
			if (seriesCount == 1) {
				sample = chart.getSample(0, botIndex);
			} else {
				sample = chart.getSample(botIndex, index);
			}
			isSelected = false;
			if (seriesCount == 1) {
				isSelected = chart.isSelected(0, botIndex);
			} else {
				isSelected = chart.isSelected(botIndex, index);
			}
			detachedSlice = 0;
			if (isSelected && style == PieChartRenderer.SELECTION_STYLE_DETACHED) {
				detachedSlice = detachedDistance;
			} else if (seriesCount == 1) {
				detachedSlice = chart.getDetachedSlice(0, botIndex);
			} else {
				detachedSlice = chart.getDetachedSlice(botIndex, index);
			}
			if (sample != null) {
				drawSlice((Graphics2D) g, botIndex, chart.getSampleColor(botIndex), start, start - end, radius, r2, centerX,
					centerY, isSelected, detachedSlice, PieChartRenderer.BOTTOM_PASS);
			}
		}
		// Draws a radial line at the end of each slice and at its start only after a selected
		// slice, so each shared edge gets one line; lines stop at the rim and follow the tilted
		// height r2.
		if (chart.isSliceSeperatorOn()) {
			// draw divider lines between sectors
			boolean previousSelected = false;
			for (int j = 0; j < values.length; j++) {
				start = 0;
				end = 0;
				boolean curSelected = false;
				ChartSample curSample = null;

				if (seriesCount == 1) {
					start = startAngles[0][j];
					end = endAngles[0][j];
					curSelected = chart.isSelected(0, j);
					curSample = chart.getSample(0, j);
				} else {
					start = startAngles[j][index];
					end = endAngles[j][index];
					curSelected = chart.isSelected(j, index);
					curSample = chart.getSample(j, index);
				}
				detachedSlice = 0;
				if (curSelected && style == PieChartRenderer.SELECTION_STYLE_DETACHED) {
					detachedSlice = detachedDistance;
				} else if (seriesCount == 1) {
					detachedSlice = chart.getDetachedSlice(0, j);
				} else {
					detachedSlice = chart.getDetachedSlice(j, index);
				}
				// A detached slice is drawn away from the center, so a line from the center would
				// not match its edges.
				if (detachedSlice != 0) continue;

				if (curSample != null && curSample.value != null && !curSample.value.isNaN()) {
					if (chart.getSliceSeperatorColor() != null) {
						g.setColor(chart.getSliceSeperatorColor());
					} else {
						g.setColor(getDarker(chart.getSampleColor(j)));
					}
					// The angle is rounded to whole degrees and negated to screen orientation.
					// Example: a stored end of -90 gives +90 radians-wise, so the line points
					// straight down by r2 / 2.
					double radians = -Math.round(start) * (Math.PI / 180);
					int x2 = centerX + (int) Math.round(Math.cos(radians) * (radius * 0.5));
					int y2 = centerY + (int) Math.round(Math.sin(radians) * (r2 * 0.5));

					// end edge of the slice
					radians = -Math.round(end) * (Math.PI / 180);
					int x22 = centerX + (int) Math.round(Math.cos(radians) * (radius * 0.5));
					int y22 = centerY + (int) Math.round(Math.sin(radians) * (r2 * 0.5));

					if (previousSelected) {
						// the start edge is drawn only after a selected slice
						g.drawLine(centerX, centerY, x2, y2);
					}
					g.drawLine(centerX, centerY, x22, y22);
				}
				previousSelected = curSelected;
			}
		}
		// To finish, draw series or sample labels in the center
		if (chart.isPieLabelsOn()) {
			// In single-series mode the one pie is labelled with the series label, otherwise each
			// pie with its sample label.
			String text = (seriesCount == 1 ? chart.getSeriesLabel(index) : chart.getSampleLabel(index));

			Font labelFont = getFont("pieLabelFont");
			if (text != null && text.trim().length() > 0) {
				Dimension labelSize = getLabelSize(text, getFontMetrics(labelFont));
				int pieLabelX = centerX - labelSize.width / 2;
				// The baseline sits one line below the pie's lower edge, and in 3D also below the
				// side wall.
				int pieLabelY = centerY + r2 / 2 + labelFontMetrics.getHeight() - labelFontMetrics.getDescent() + 3;

				if (display3dOn) {
					pieLabelY += (int) Math.round(radius * depth * (angle / 90));
				}
				Color sampleLabelColor = chart.getSampleLabelColor(index);
				g.setColor(sampleLabelColor != null ? sampleLabelColor : chart.getForeground());
				paintLabel(g, text, pieLabelX, pieLabelY, labelSize, 0, 0, false);
			}
		}
	}

	/**
	 * Paints one slice: in 3D the bottom face, then the side wall, then the top face, and the
	 * selection mark last. startAngle is the stored start, arcAngle the positive sweep (start
	 * minus end), arcWidth and h the ellipse size. drawPass tells a slice that is both top and
	 * bottom which share of its wall and faces to paint.
	 */
	private void drawSlice(Graphics2D g, int sliceIndex, Color color, double startAngle, double arcAngle, int arcWidth,
		int h, int centerX, int centerY, boolean exploded, double detached, int drawPass) {
		// calculate center of the slice taking the detached distance into account
		if (detached > 0 && arcAngle < 360) {
			// The center moves along the bisector by half the detached distance times the ellipse
			// width and height. Example: start 90 and sweep 90 give -45 in screen orientation,
			// moving right and up.
			double angle = (-startAngle + arcAngle / 2) * (Math.PI / 180);
			centerX += (int) Math.round(Math.cos(angle) * (arcWidth * (detached / 2)));
			centerY += (int) Math.round(Math.sin(angle) * (h * (detached / 2)));
		}
		// Holds the center after the detached shift, used as the inner corner of the side caps.
		Point center = new Point(centerX, centerY);
		int x = centerX - arcWidth / 2;
		int y = centerY - h / 2;

		// 1st region: some preliminary setup
		double start = startAngle;
		// Arc2D measures counterclockwise, so the stored start is used as is and a negative extent
		// sweeps clockwise to the end angle.
		double extent = -arcAngle;
		// Pixel height of the side wall, growing with both the depth and the tilt angle.
		int depthShift = (int) Math.round(arcWidth * chart.getDepth() * (chart.getAngle() / 90));
		// true when the slice is both the top and the bottom slice
		boolean topSlice = (sliceIndex == topIndex && sliceIndex == botIndex);

		// fill, used for the bottom face and walls, is a cyclic horizontal gradient from twice
		// darker at the left edge to brighter at two thirds of the width; darkFill is a diagonal
		// gradient used for outlines. With gradients off both are flat darker colors.
		GradientPaint fill;
		GradientPaint darkFill;
		if (chart.isGradientSamplesOn()) {
			fill = new GradientPaint(x, 0, getDarker(getDarker(color)), (float) (x + arcWidth * 0.66), 0,
				getBrighter(color), true);
			darkFill = new GradientPaint(x, y, getDarker(getDarker(color)), (float) x + (float) (arcWidth * 1.5),
				(float) y + (float) (h * 1.5), color);
		} else {
			fill = new GradientPaint(x, 0, getDarker(color), (float) (x + arcWidth * 0.66), 0, getDarker(color), true);
			darkFill = new GradientPaint(x, y, getDarker(color), (float) x + (float) (arcWidth * 1.5),
				(float) y + (float) (h * 1.5), getDarker(color));
		}
		// In 3D the bottom face is painted first, one wall height lower, so the walls and top face
		// later cover it.
		if (display3dOn) {
			// 2nd region: the bottom face shifted by the depth
			Arc2D.Double arc;
			Arc2D.Double outline;
			// The bottom face of a top-and-bottom slice is painted only in the top pass,
			// so it is not painted twice.
			if (!topSlice || drawPass != PieChartRenderer.BOTTOM_PASS) {

				arc = new Arc2D.Double(x, y + depthShift, arcWidth, h, start, extent, Arc2D.PIE);
				outline = new Arc2D.Double(x, y + depthShift, arcWidth, h, start, extent, Arc2D.OPEN);

				g.setPaint(fill);
				g.fill(arc);

				// and draw the arcs again
				if (chart.isSliceSeperatorOn()) {
					// With a separator color the rim is stroked in that color, because setColor
					// replaces the paint set just before; with separators on but no color the full
					// wedge outline is stroked; with separators off only the rim.
					if (chart.getSliceSeperatorColor() != null) {
						// if there is a separation line, stroke with its color
						g.setPaint(darkFill);
						g.setColor(chart.getSliceSeperatorColor());
						g.draw(outline);
					} else {
						g.setPaint(darkFill);
						g.draw(arc);
					}
				} else {
					g.setPaint(darkFill);
					g.draw(outline);
				}
			}
			// 3rd region: finally draw each side individually
			// normalize the start angle
			if (start < -360) {
				// Brings the start into the range 0 to 360 used by the wall code. Example: -45
				// becomes 315 and -400 becomes 320.
				start += 720;
			}
			else if (start < 0) {
				start += 360;
			}
			double end = start + extent;
			// A slice that is not both top and bottom gets its whole wall and both edge caps in
			// one call.
			if (!topSlice) {
				// a slice visible through all the length
				drawSliceSide(g, x, y, arcWidth, h, center, depthShift, start, extent, fill, darkFill, true, true);
			} else {

				// For a slice that is both top and bottom, the two passes split its wall at a
				// horizon (180 or -180, or else 0), each pass drawing one part with its own edge
				// cap.
				if (drawPass == PieChartRenderer.TOP_PASS) {
					if (start >= 270) {
						drawSliceSide(g, x, y, arcWidth, h, center, depthShift, 180.0, end - 180.0, fill, darkFill,
							false, true);
					} else if (start <= 90) {
						drawSliceSide(g, x, y, arcWidth, h, center, depthShift, -180.0, end + 180.0, fill, darkFill,
							false, true);

					} else if (start + extent <= -90) {

						drawSliceSide(g, x, y, arcWidth, h, center, depthShift, start, -start, fill, darkFill, true, false);
					}
				}
				else if (drawPass == PieChartRenderer.BOTTOM_PASS) {
					if (start >= 270) {
						drawSliceSide(g, x, y, arcWidth, h, center, depthShift, start, 180.0 - start, fill, darkFill, true,
							false);
					} else if (start < 90) {
						drawSliceSide(g, x, y, arcWidth, h, center, depthShift, start, -180.0 - start, fill, darkFill, true,
							false);
					} else if (start + extent <= -90) {
						drawSliceSide(g, x, y, arcWidth, h, center, depthShift, 0.0, end, fill, darkFill, false, true);
					}
				}
				// a half pie from 90 to -90 degrees
				else if (drawPass == PieChartRenderer.RIGHT_PASS) {
					// In the right pass only an exact half pie from 90 sweeping 180 draws its
					// wall, as two quarters.
					if (start == 90 && extent == -180) {
						drawSliceSide(g, x, y, arcWidth, h, center, depthShift, 90.0, -90.0, fill, darkFill, true, false);
						drawSliceSide(g, x, y, arcWidth, h, center, depthShift, -90.0, 90.0, fill, darkFill, true, false);
					}
				}
			}
		}
		// The top face of a top-and-bottom slice waits for the bottom pass, so it covers the
		// side walls drawn in both passes.
		if (!topSlice || drawPass != PieChartRenderer.TOP_PASS) { // 4th region: the top face of the slice

			// The top face uses its own diagonal gradient from darker to brighter across the pie's
			// bounding box.
			GradientPaint topFill;
			if (chart.isGradientSamplesOn()) {
				topFill = new GradientPaint(x, y, getDarker(color), (float) x + arcWidth, (float) y + h,
					getBrighter(color));
			} else {
				topFill = new GradientPaint(x, y, color, (float) x + arcWidth, (float) y + h, color);
			}
			Arc2D.Double arc = new Arc2D.Double(x, y, arcWidth, h, start, extent, Arc2D.PIE);
			Arc2D.Double outline = new Arc2D.Double(x, y, arcWidth, h, start, extent, Arc2D.OPEN);
			g.setPaint(topFill);
			g.fill(arc);
			g.setPaint(darkFill);

			if (chart.isSliceSeperatorOn()) {
				if (chart.getSliceSeperatorColor() != null) {
					// if there is a separation line, stroke with its color
					g.setPaint(darkFill);
					g.setColor(chart.getSliceSeperatorColor());
					g.draw(outline);
				} else {
					g.setPaint(darkFill);
					g.draw(arc);
				}
			} else {
				g.setPaint(darkFill);
				g.draw(outline);
			}
		}
		// The mark uses the negated, rounded angles and the center already shifted by any detached
		// offset.
		if (exploded) {  // draw the selection mark

			drawSelectionMark(g, color, (int) Math.round(-startAngle), (int) Math.round(-arcAngle), arcWidth, h,
				centerX, centerY, chart.getSelectionStyle());
		}
	}

	/**
	 * Paints the outer wall of a slice between the top ellipse at y and the same ellipse d pixels
	 * lower, plus flat caps along the start and end edges that run from the center down to the
	 * rim. start and extent are in Arc2D orientation. Each cap is filled either before or after
	 * the wall depending on the side of the pie its angle lies on, so the wall and caps overlap in
	 * the right order; startVis and endVis let a caller leave out one cap.
	 */
	private void drawSliceSide(Graphics2D g, int x, int y, int w, int h, Point center, int d, double start, double extent,
		GradientPaint fill, GradientPaint darkFill, boolean startVis, boolean endVis) {
		// Rim points at the start and end angles; the angle is negated because screen y grows
		// downward.
		double a = Math.toRadians(-start);
		double pt1x = x + (Math.cos(a) * 0.5 + 0.5) * w;
		double pt1y = y + (Math.sin(a) * 0.5 + 0.5) * h;
		a = Math.toRadians(-start - extent);
		double pt2x = x + (Math.cos(a) * 0.5 + 0.5) * w;
		double pt2y = y + (Math.sin(a) * 0.5 + 0.5) * h;

		// Cap 1
		GeneralPath gp1 = new GeneralPath();
		// Each cap is a quadrilateral from the center, down the wall height, across to the rim
		// point and back up; the extra pixel closes a seam at the bottom.
		gp1.moveTo(center.x, center.y + d + 1);
		gp1.lineTo(center.x, center.y);
		gp1.lineTo((float) pt1x, (float) pt1y);

		gp1.lineTo((float) pt1x, (float) pt1y + d + 1);
		gp1.closePath();

		// Cap 2
		GeneralPath gp2 = new GeneralPath();
		gp2.moveTo(center.x, center.y + d + 1);
		gp2.lineTo(center.x, center.y);
		gp2.lineTo((float) pt2x, (float) pt2y);

		gp2.lineTo((float) pt2x, (float) pt2y + d + 1);
		gp2.closePath();
		// Draw start and end caps
		g.setPaint(darkFill);
		// Draws the vertical edge under the center before any caps are filled.
		g.drawLine(center.x, center.y, center.x, center.y + d);
		g.setPaint(getDarker(darkFill.getColor2()));
		// First cap pass: the start cap when the start lies right of the vertical axis, the end
		// cap when the end lies on the left side.
		if (startVis) {
			if ((start > 270 || start < 90)) {
				g.fill(gp1);
			}
		}
		if (endVis) {
			if ((start + extent > -270 && start + extent < -90) || (start + extent > 90 && start + extent < 270)) {

				g.fill(gp2);
			}
		}
		g.setPaint(fill);
		// topCap is true when the sweep crosses 0 (or -360) and bottomCap when it crosses 180 (or
		// -180); the wall is split into separate sections at those points. Example: start 45 with
		// extent -90 crosses 0, giving sections 45 to 0 and 0 to -45.
		boolean topCap = (start >= 0 && start + extent <= 0) || (start >= -360 && start + extent <= -360);
		boolean bottomCap = (start >= -180 && start + extent <= -180) || (start >= 180 && start + extent <= 180);
		if (topCap && bottomCap) {

			if (start <= 90) {
				fillArcSection(g, x, y, w, h, d, start, -start, fill, darkFill);
				fillArcSection(g, x, y, w, h, d, -180, start + extent + 180, fill, darkFill);
				fillArcSection(g, x, y, w, h, d, 0, -180, fill, darkFill);
			} else {
				fillArcSection(g, x, y, w, h, d, 0, 180, fill, darkFill);
				fillArcSection(g, x, y, w, h, d, start, 180 - start, fill, darkFill);
				fillArcSection(g, x, y, w, h, d, 0, start + extent, fill, darkFill);
			}
			// Vertical edges at the ellipse's leftmost and rightmost x, where a wall crossing the
			// horizon turns.
			g.drawLine(x, center.y, x - 1, center.y + d);
			g.drawLine(x + w, center.y, x + w, center.y + d);
		}

		else if (topCap) {

			fillArcSection(g, x, y, w, h, d, start, -start, fill, darkFill);
			fillArcSection(g, x, y, w, h, d, 0, start + extent, fill, darkFill);
			g.drawLine(x + w, center.y, x + w, center.y + d);
		}

		else if (bottomCap) {
			if (start <= 90) {
				fillArcSection(g, x, y, w, h, d, start, 180 + start, fill, darkFill);
				fillArcSection(g, x, y, w, h, d, -180, start + extent + 180, fill, darkFill);
			} else {
				fillArcSection(g, x, y, w, h, d, 180, start + extent - 180, fill, darkFill);
				fillArcSection(g, x, y, w, h, d, start, 180 - start, fill, darkFill);
			}
			g.drawLine(x, center.y, x - 1, center.y + d);
		} else {

			fillArcSection(g, x, y, w, h, d, start, extent, fill, darkFill);
		}
		// Second cap pass, for the caps not filled before the wall.
		g.setPaint(getDarker(darkFill.getColor2()));
		if (startVis) {
			if (start > 90 && start < 270) {
				g.fill(gp1);
			}
		}
		if (endVis) {
			if ((start + extent > 270 || start + extent > -90 && start + extent < 90 || start + extent < -270 && start + extent > -360)) {
				g.fill(gp2);
			}
		}
		// Vertical lines down the outer ends of the visible caps.
		g.setPaint(darkFill);
		if (startVis) {
			g.drawLine((int) pt1x, (int) pt1y, (int) pt1x, (int) pt1y + d);
		}
		if (endVis) {
			g.drawLine((int) pt2x, (int) pt2y, (int) pt2x, (int) pt2y + d);
		}

	}

	/**
	 * Fills the band between the arc from start over extent on the top ellipse and the same arc d
	 * pixels lower: the lower arc is appended in reverse and joined, so the path closes around the
	 * band. Only the lower arc is stroked, as the top edge is later covered by the top face.
	 */
	private void fillArcSection(Graphics2D g, int x, int y, int w, int h, int d, double start, double extent, Paint fill,
		Paint darkFill) {
		GeneralPath arc = new GeneralPath();
		Arc2D.Double topArc = new Arc2D.Double(x, y, w, h, start, extent, Arc2D.OPEN);
		Point2D pt = topArc.getStartPoint();
		arc.moveTo((float) pt.getX(), (float) pt.getY());
		arc.append(topArc, false);
		// Starting at start + extent and sweeping -extent traces the same arc backwards, so the
		// path continues from where the top arc ended.
		Arc2D.Double bottomArc = new Arc2D.Double(x, y + d, w, h, start + extent, -extent, Arc2D.OPEN);
		arc.append(bottomArc, true);
		arc.closePath();
		g.setPaint(fill);
		g.fill(arc);
		g.setPaint(darkFill);
		g.draw(bottomArc);
	}

	/**
	 * start and extent arrive already in screen orientation, so start - extent / 2 is the slice
	 * bisector. CIRCLE draws an oval a sixteenth of the pie size, at least 3 pixels, at 40% of the
	 * width along the bisector, with darker rings on its upper-left half (45 to 225) and brighter
	 * ones on its lower-right half. TRIANGLE fills a darker copy of the slice at 70% size, shifted
	 * 10% outward. DETACHED draws nothing here.
	 */
	private void drawSelectionMark(Graphics g, Color color, double start, double extent, int w, int h, int centerX,
		int centerY, int style) {
		if (style == PieChartRenderer.SELECTION_STYLE_CIRCLE) {
			double tangent = (start - extent / 2) * (Math.PI / 180);

			int centerX2 = centerX + (int) Math.round(Math.cos(tangent) * (w * 0.4));
			int centerY2 = centerY + (int) Math.round(Math.sin(tangent) * (h * 0.4));

			int w2 = Math.max(w / 16, 3);
			int h2 = Math.max(h / 16, 3);
			int x2 = w2 / 2;
			int y2 = h2 / 2;

			// fill and draw itself
			g.setColor(getDarker(color));
			g.fillOval(centerX2 - x2, centerY2 - y2, w2, h2);

			g.setColor(getDarker(color));
			g.drawArc(centerX2 - x2, centerY2 - y2, w2, h2, 45, 180);

			g.setColor(getDarker(getDarker(color)));
			g.drawArc(centerX2 - x2 + 1, centerY2 - y2 + 1, w2 - 2, h2 - 2, 45, 180);

			g.setColor(color);
			g.drawArc(centerX2 - x2 + 1, centerY2 - y2 + 1, w2 - 2, h2 - 2, 45, -180);

			g.setColor(color.brighter());
			g.drawArc(centerX2 - x2, centerY2 - y2, w2, h2, 45, -180);

		} else if (style == PieChartRenderer.SELECTION_STYLE_TRIANGLE) {

			double tangent = (start - extent / 2) * (Math.PI / 180);
			int w2 = (int) Math.round(w * 0.7);

			int h2 = (int) Math.round(h * 0.7);

			int centerX2 = centerX + (int) Math.round(Math.cos(tangent) * (w * 0.1));
			int centerY2 = centerY + (int) Math.round(Math.sin(tangent) * (h * 0.1));

			int x2 = centerX2 - (int) Math.round(w2 / 2.0);
			int y2 = centerY2 - (int) Math.round(h2 / 2.0);

			// fill and draw itself
			g.setColor(getDarker(color));
			// Negating again restores the stored start angle, and round(extent) is the negative
			// sweep, so the inner wedge covers the same angles as the slice.
			g.fillArc(x2, y2, w2 + 1, h2 + 1, (int) -Math.round(start), (int) Math.round(extent));

		} 
	}

	/**
	 * Places the floating label box at the same spot getSampleCenter computes, without the
	 * detached offset or the bounds check. The indices, metrics, text and the pie's center are
	 * checked first, so a call before rendering or with out-of-range indices draws nothing. The
	 * box is drawn in a darker shade of the sample color in single-series mode and of the series
	 * color otherwise.
	 */
	protected void paintFloatingLabel(Graphics g, String text, Rectangle bounds, int sampleIndex, int seriesIndex,
		Font labelFont, FontMetrics metrics) {
		int seriesCount = getSeriesCount();
		Point center = centers[seriesCount > 1 ? sampleIndex : 0];
		if (text == null || seriesIndex < 0 || seriesIndex >= getSeriesCount() || sampleIndex < 0
			|| sampleIndex >= getSampleCount() || metrics == null || center == null) return;
		// calculate center coordinates
		double angle = -((startAngles[seriesIndex][sampleIndex] + endAngles[seriesIndex][sampleIndex]) / 2);
		double depthScale = 1;
		int radius = radii[seriesCount == 1 ? 0 : sampleIndex];

		// apply depth scale and the vertical depth
		if (display3dOn) {
			depthScale = (double) (radius - (int) Math.round(radius * (chart.getAngle() / 90))) / radius;
		}

		// coordinates of the center of the sector
		angle *= (Math.PI / 180); // to radian
		int x = center.x + (int) Math.round(Math.cos(angle) * radius * 0.3);
		int y = center.y + (int) Math.round(Math.sin(angle) * radius * 0.3 * depthScale);

		Dimension labelSize = getLabelSize(text, metrics);
		x -= labelSize.width / 2;
		// Moves the baseline so the middle of the text lands on the computed point.
		y -= labelSize.height / 2 - metrics.getAscent();
		paintFloatingBox(g, text, x, y, labelSize,
			getDarker(chart.getSampleColor(getSeriesCount() == 1 ? sampleIndex : seriesIndex)), metrics);
	}

	/**
	 * Draws inside labels for every valid sample, then either the outside or the pointing labels.
	 * The flag named floating is true when any enabled label type uses a style other than
	 * FLOATING, counting series labels only with more than one series; if none does, the method
	 * returns at once.
	 */
	private void drawSliceLabels(Graphics g) {
		if (g == null) return;
		int seriesCount = getSeriesCount();
		int valueLabelStyle = chart.getValueLabelStyle();
		int sampleLabelStyle = chart.getSampleLabelStyle();
		int seriesLabelStyle = chart.getSeriesLabelStyle();
		int percentLabelStyle = chart.getPercentLabelStyle();
		boolean valueOn = chart.isValueLabelsOn();
		boolean sampleOn = chart.isSampleLabelsOn();
		boolean seriesOn = chart.isSeriesLabelsOn();
		boolean percentOn = chart.isPercentLabelsOn();
		boolean floating = (percentOn && percentLabelStyle != FLOATING)
			| (valueOn && valueLabelStyle != FLOATING)
			| (sampleOn && sampleLabelStyle != FLOATING)
			| (seriesOn && seriesCount > 1 && seriesLabelStyle != FLOATING);
		if (!floating) return;
		// first draw the inside labels, then the outside or pointing ones
		Font font = getFont("insideLabelFont");
		FontMetrics labelFontMetrics = getFontMetrics(font);

		g.setFont(font);
		int sampleCount = getSampleCount();

		for (int i = 0; i < seriesCount; i++) {
			for (int j = 0; j < sampleCount; j++) {
				ChartSample sam = chart.getSample(i, j);
				if (sam == null || sam.value == null || sam.value.isNaN()) {
					continue; // skip if there's anything wrong with the sample
				}
				drawInsideLabel(g, chart.constructLabel(i, j, INSIDE, true, null), i, j, font,
					labelFontMetrics);
			}
		}

		// check which of the outside label styles are on
		boolean outside = (percentOn && percentLabelStyle == OUTSIDE)
			|| (sampleOn && sampleLabelStyle == OUTSIDE)
			|| (seriesOn && seriesLabelStyle == OUTSIDE)
			|| (valueOn && valueLabelStyle == OUTSIDE);
		boolean pointing = (percentOn && percentLabelStyle == POINTING)
			|| (sampleOn && sampleLabelStyle == POINTING)
			|| (seriesOn && seriesLabelStyle == POINTING)
			|| (valueOn && valueLabelStyle == POINTING);

		// Pointing takes precedence: outside labels are drawn only when no label type uses the
		// pointing style.
		if (outside && !pointing) {
			drawOutsideLabels(g);
		}
		if (pointing) {
			drawPointingLabels(g);
		}
	}

	/**
	 * Centers the label at 35% of the pie width along the slice bisector, plus any detached
	 * offset, squashed by the 3D tilt. The color falls back from the pie's inside-label color to
	 * the default at index -1, then to black or white chosen by the mean RGB of the slice color.
	 * Example: (200, 50, 50) has mean 100, not above 110, so white is used.
	 */
	private void drawInsideLabel(Graphics g, String label, int seriesIndex, int sampleIndex, Font font,
		FontMetrics metrics) {
		int seriesCount = getSeriesCount();
		Point center = centers[seriesCount > 1 ? sampleIndex : 0];
		if (center == null) return; // not rendered yet

		// calculate center coordinates
		double startAngle = startAngles[seriesIndex][sampleIndex];
		double endAngle = endAngles[seriesIndex][sampleIndex];
		double alpha = -((startAngle + endAngle) / 2);
		double depthScale = 1;
		int radius = radii[seriesCount == 1 ? 0 : sampleIndex];
		double detachedDist = 0;

		// detached slice
		if (chart.isSelected(seriesIndex, sampleIndex) && (startAngle - endAngle < 360)
			&& chart.getSelectionStyle() == PieChartRenderer.SELECTION_STYLE_DETACHED) {
			detachedDist = radius * chart.getDetachedDistance() / 2;
		}
		// apply depth scale and the vertical depth
		if (display3dOn) {
			depthScale = (double) (radius - (int) Math.round(radius * (chart.getAngle() / 90))) / radius;
		}
		// coordinates of the center of the sector
		alpha *= (Math.PI / 180); // to radian
		int x = center.x + (int) Math.round(Math.cos(alpha) * radius * 0.35 + Math.cos(alpha)
			* detachedDist);
		int y = center.y
			+ (int) Math.round((Math.sin(alpha) * radius * 0.35 + Math.sin(alpha) * detachedDist) * depthScale);

		Dimension size = getLabelSize(label, metrics);
		x -= (size.width / 2); // draw so that the center of the label will be
								// at the specified coordinates
		y -= (size.height / 2 - metrics.getAscent());

		// draw label using the right color
		int index = 0;
		if (seriesCount > 1) index = sampleIndex;
		
		// choose small labels color
		Color color = chart.getInsideLabelColor(index);
		
		if (color == null) {
			color = chart.getInsideLabelColor(-1);
		}
		if (color == null) {
			color = chart.getSampleColor(seriesCount == 1 ? sampleIndex : seriesIndex);
			int bright = ((color.getRed() + color.getGreen() + color.getBlue()) / 3);
			if (bright > 110) color = Color.black;
			else color = Color.white;
		}
		g.setColor(color);

		paintLabel(g, label, x, y, size, chart.getMultilineLabelAlignment(), 0, false);
	}

	/**
	 * Places each label at the rim point on its slice bisector, nudged outward by 5% of the pie
	 * width (at least 10 pixels) and aligned by 45-degree sector so the text sits beside the pie.
	 * A label is drawn only if it overlaps neither the last label drawn on the same pie nor, for
	 * series after the first, the first series' label on that pie.
	 */
	private void drawOutsideLabels(Graphics g) {
		Font mainFont = getFont("outsideLabelFont");
		FontMetrics fm = getFontMetrics(mainFont);
		g.setFont(mainFont);

		int sampleCount = getSampleCount();
		int seriesCount = getSeriesCount();
		
		// keep track of drawn rectangles and prevent overlapping labels
		Rectangle[] firstSeriesBoxes = new Rectangle[sampleCount];
		// occupiedBoxes holds the last drawn label box per pie; firstSeriesBoxes holds the first
		// series' box per pie.
		Rectangle[] occupiedBoxes = new Rectangle[sampleCount];
		for (int k = 0; k < sampleCount; k++) {
			// The starting boxes have negative size, so they intersect nothing and the first label
			// always passes, also where the first series has no label for a sample.
			occupiedBoxes[k] = new Rectangle(-10, -10, -10, -10);
			firstSeriesBoxes[k] = new Rectangle(-10, -10, -10, -10);
		}
		
		// draw labels outside the pie as needed
		for (int i = 0; i < seriesCount; i++) {
			for (int j = 0; j < sampleCount; j++) {
				ChartSample sam = chart.getSample(i, j);
				if (sam == null || sam.value == null || sam.value.isNaN())
					continue; // skip if there's anything wrong with the sample

				// calculate sample label and it's size
				Point center = centers[seriesCount > 1 ? j : 0];
				// A missing center ends the whole pass, not just this sample.
				if (center == null) return; // not rendered yet
				String label = chart.constructLabel(i, j, OUTSIDE, true, null);
				// calculate center coordinates
				double startAngle = startAngles[i][j];
				double endAngle = endAngles[i][j];
				double angle = -((startAngle + endAngle) / 2);
				double depthScale = 1;
				int radius = radii[seriesCount == 1 ? 0 : j];

				// apply depth scale and the vertical depth
				if (display3dOn) {
					depthScale = (double) (radius - (int) Math.round(radius * (chart.getAngle() / 90))) / radius;
				}

				double detachedDist = 0;
				// exploded
				if (chart.isSelected(i, j) && (startAngle - endAngle < 360)
					&& chart.getSelectionStyle() == PieChartRenderer.SELECTION_STYLE_DETACHED) {
					detachedDist = radius * chart.getDetachedDistance() / 2;
				}

				// The screen-oriented bisector is brought into 0 to 360, where 90 is straight down
				// and 270 straight up.
				angle = (angle + 360) % 360;
				double rad = angle * (Math.PI / 180); // to radian
				Dimension size = getLabelSize(label, fm);
				int x = center.x + (int) Math.round(Math.cos(rad) * radius * 0.5 + Math.cos(rad) * detachedDist);
				int y = center.y
					+ (int) Math.round((Math.sin(rad) * radius * 0.5 + Math.sin(rad) * detachedDist) * depthScale)
					- size.height / 2;

				// place the label beside the pie depending on the angle
				double distance = radius * 0.05 > 10 ? radius * 0.05 : 10;
				// Each sector aligns the label so it grows away from the pie. Example: between
				// 247.5 and 292.5 (near the top) the label is centered horizontally and moved up
				// by half its height.
				int tx = 0, ty = 0;
				if (angle > 292.5 && angle <= 337.5) {
					tx = (int) (x + distance * Math.cos(rad));
					ty = (int) (y + (distance * Math.sin(rad) - size.height / 2));
				} else if (angle > 247.5 && angle <= 292.5) {
					tx = (int) (x + (distance * Math.cos(rad) - size.width / 2));
					ty = (int) (y + (distance * Math.sin(rad) - size.height / 2));
				} else if (angle > 202.5 && angle <= 247.5) {
					tx = (int) (x + (distance * Math.cos(rad) - size.width));
					ty = (int) (y + (distance * Math.sin(rad) - size.height / 2));
				} else if (angle > 157.5 && angle <= 202.5) {
					tx = (int) (x + (distance * Math.cos(rad) - size.width));
					ty = (int) (y + distance * Math.sin(rad));
				} else if (angle > 112.5 && angle <= 157.5) {
					tx = (int) (x + (distance * Math.cos(rad) - size.width));
					ty = (int) (y + (distance * Math.sin(rad) + size.height / 2));
				} else if (angle > 67.5 && angle <= 112.5) {
					tx = (int) (x + (distance * Math.cos(rad) - size.width / 2));
					ty = (int) (y + (distance * Math.sin(rad) + size.height / 2));
				} else if (angle > 22.5 && angle <= 67.5) {
					tx = (int) (x + distance * Math.cos(rad));
					ty = (int) (y + (distance * Math.sin(rad) + size.height / 2));
				} else {
					tx = (int) (x + distance * Math.cos(rad));
					ty = (int) (y + distance * Math.sin(rad));
				}
				y = ty;
				x = tx;
				// In 3D, labels on the lower half move down by the side wall height so they do not
				// cover the wall.
				if (display3dOn && angle > 7 && angle < 173) {
					y += Math.round(radius * chart.getDepth() * (chart.getAngle() / 90));
				}
				int index = 0;
				if (seriesCount > 1) index = j;
				Color color = chart.getOutsideLabelColor(index);
				if (color == null) color = chart.getOutsideLabelColor(-1);
				if (color == null) color = chart.getForeground(); // default
																	// color
				g.setColor(color);

				// The box uses the top-left corner, while paintLabel gets the baseline, ascent
				// pixels lower.
				Rectangle current = new Rectangle(x, y, size.width, size.height);
				Rectangle intersection = null;
				boolean ok = false;
				if (seriesCount == 1) {
					intersection = current.intersection(occupiedBoxes[0]);
					ok = (intersection.width <= 0 || intersection.height <= 0);
				} else {
					intersection = current.intersection(occupiedBoxes[j]);
					ok = (intersection.width <= 0 || intersection.height <= 0);
				}
				// With a positive series count this reduces to i != 0, so the first-series check
				// runs only for later series, never in single-series mode.
				if ((seriesCount != 0 || j != 0) && (seriesCount <= 0 || i != 0)) {
					// check collision with the labels of the first series
					if (seriesCount == 1) {
						intersection = current.intersection(firstSeriesBoxes[0]);
					} else {
						intersection = current.intersection(firstSeriesBoxes[j]);
					}
					ok &= (intersection.width <= 0 || intersection.height <= 0);
				}
				if (ok) {
					paintLabel(g, label, x, y + fm.getAscent(), size, chart.getMultilineLabelAlignment(), 0, false);
					if (seriesCount == 1) occupiedBoxes[0] = current;
					else occupiedBoxes[j] = current;
				}
				// The first series' box is recorded whether or not its label was drawn.
				if (seriesCount == 1 && j == 0) {
					firstSeriesBoxes[0] = current;
				} else if (seriesCount > 1 && i == 0) {
					firstSeriesBoxes[j] = current;
					
				}
			}
		}
	}

	/**
	 * For each pie, computes every slice's label, rim point and first label position, splits the
	 * labels into a right column and a left column ordered from top to bottom, spreads each column
	 * with arrangeLabels, then draws the leader lines and text. Labels on the left half start
	 * labelGap left of the pie; those on the right start labelGap right of it.
	 */
	private void drawPointingLabels(Graphics g) {
		boolean pointing = (chart.isPercentLabelsOn() && chart.getPercentLabelStyle() == POINTING)
			|| (chart.isSampleLabelsOn() && chart.getSampleLabelStyle() == POINTING)
			|| (chart.isSeriesLabelsOn() && chart.getSeriesLabelStyle() == POINTING)
			|| (chart.isValueLabelsOn() && chart.getValueLabelStyle() == POINTING);
		if (!pointing) return;

		Font mainFont = getFont("pointingLabelFont");
		FontMetrics fm = getFontMetrics(mainFont);
		g.setFont(mainFont);

		// in single series mode render only one big pie otherwise render
		// a pie for each sample
		int seriesCount = getSeriesCount();
		int sampleCount = getSampleCount();

		// cenrows is the number of pies and slices the number of slices per pie.
		int cenrows = seriesCount > 1 ? sampleCount : 1;
		int slices = seriesCount > 1 ? seriesCount : sampleCount;

		for (int i = 0; i < cenrows; i++) {
			Point center = centers[i];
			if (center == null) continue; // nothing was drawn (no data)

			int l = slices;
			String[] labels = new String[l];
			Dimension[] sizes = new Dimension[l];
			Point[] pointLocs = new Point[l];
			Point[] outputLocs = new Point[l];
			double[] sliceAngles = new double[l];

			for (int j = 0; j < slices; j++) {
				// calculate the center and angle of the slice
				double startAngle;
				double endAngle;
				if (getSeriesCount() == 1) {
					startAngle = startAngles[0][j];
					endAngle = endAngles[0][j];
				} else {
					startAngle = startAngles[j][i];
					endAngle = endAngles[j][i];
				}
				// Bisector in screen orientation, where -90 is the top and 90 the bottom.
				double angle = -((startAngle + endAngle) / 2);
				sliceAngles[j] = angle;

				ChartSample sam = null;
				if (cenrows == 1) {
					sam = chart.getSample(0, j);
				} else {
					sam = chart.getSample(j, i);
				}
				if (sam == null || sam.value == null || sam.value.isNaN())
					continue; // skip if there's anything wrong with the sample

				if (cenrows == 1) {
					labels[j] = chart.constructLabel(0, j, POINTING, true, null);
				} else {
					labels[j] = chart.constructLabel(j, i, POINTING, true, null);
				}

				double depthScale = 1;
				int radius = radii[cenrows == 1 ? 0 : i];

				// apply depth scale and the vertical depth
				if (display3dOn) {
					depthScale = (double) (radius - (int) Math.round(radius * (chart.getAngle() / 90))) / radius;
				}

				boolean selected;
				if (seriesCount == 1) {
					selected = chart.isSelected(0, j);
				} else {
					selected = chart.isSelected(j, i);
				}
				double detachedDist = 0;
				if (selected && (startAngle - endAngle < 360)
					&& chart.getSelectionStyle() == PieChartRenderer.SELECTION_STYLE_DETACHED) {
					detachedDist = radius * chart.getDetachedDistance() / 2;
				}

				// coordinates of the center of the sector
				double tangent = angle + (angle < 0 ? 360 : 0);
				tangent *= (Math.PI / 180); // convert to radian

				sizes[j] = getLabelSize(labels[j], fm);

				// start of the line on the edge of the slice
				double xOfLine = center.x + (radius / 2.0 + detachedDist) * Math.cos(tangent);
				// The line starts at the rim; the 2 added to the radius moves the vertical start
				// slightly past the edge.
				double yOfLine = center.y + ((radius + 2) / 2.0 + detachedDist) * Math.sin(tangent) * depthScale;
				int x;
				// Screen angles from 90 to 270 lie on the left half, so those labels end labelGap
				// left of the pie edge.
				if ((sliceAngles[j] >= 90 && sliceAngles[j] < 270)
					|| (sliceAngles[j] >= 90 + 360 && sliceAngles[j] < 270 + 360)) {
					x = center.x - radius / 2 - labelGap - sizes[j].width;
				} else {
					x = center.x + radius / 2 + labelGap;
				}
				// first adjust the y coordinate so it will move to the bottom
				// of the text
				int y = (int) (yOfLine - sizes[j].height / 2.0 + fm.getAscent());

				// The y position is a baseline that centers the text vertically on the rim point's
				// height.
				pointLocs[j] = new Point((int) xOfLine, (int) yOfLine);
				outputLocs[j] = new Point(x, y);
			}

			// find the first slice of the right side
			int startSlice = 0;
			// The starting slice is the labelled one with the smallest (angle + 90) % 360, where 0
			// marks the top, so the right column begins with the slice just clockwise of the top.
			for (int j = l - 1; j >= 0; j--) {
				if (labels[j] != null) {
					if (((sliceAngles[j] + 90) % 360) < ((sliceAngles[startSlice] + 90) % 360)) {
						startSlice = j;
					}
				}
			}
			// find the first slice of the left side
			int endSlice = 0;
			// The end slice has the largest (angle + 90) % 360, the labelled slice just before the
			// top, where the left column begins.
			for (int j = 0; j < l; j++) {
				if (labels[j] != null) {
					if (((sliceAngles[j] + 90) % 360) > ((sliceAngles[endSlice] + 90) % 360)) {
						endSlice = j;
					}
				}
			}

			// traverse and separate the right side slices from the left side
			String[] rlabels = new String[l];
			String[] llabels = new String[l];
			Dimension[] rlabelSizes = new Dimension[l];
			Dimension[] llabelSizes = new Dimension[l];
			Point[] rlabelPoints = new Point[l];
			Point[] llabelPoints = new Point[l];
			Point[] rpoints = new Point[l];
			Point[] lpoints = new Point[l];
			double[] rsliceAngles = new double[l];
			double[] lsliceAngles = new double[l];

			int rc = 0;
			int lc = 0;
			// labels on the right side of the pie chart
			for (int j = 0; j < l; j++) {
				// The index only advances while the current slice lies on the right half, so
				// collection stops at the first slice past the bottom; empty or missing labels are
				// passed over.
				if ((sliceAngles[startSlice] >= -90 && sliceAngles[startSlice] < 90)
					|| (sliceAngles[startSlice] >= 90 + 180 && sliceAngles[startSlice] < 270 + 180)) {
					if (labels[startSlice] != null && !labels[startSlice].equals("")) {
						rlabels[rc] = labels[startSlice];
						rlabelPoints[rc] = outputLocs[startSlice];
						rlabelSizes[rc] = sizes[startSlice];
						rpoints[rc] = pointLocs[startSlice];
						rsliceAngles[rc] = sliceAngles[startSlice];
						rc++;
					}
					startSlice = startSlice == l - 1 ? 0 : startSlice + 1;
				}
			}
			// labels on the left side of the pie chart
			for (int j = 0; j < l; j++) {
				if ((sliceAngles[endSlice] >= 90 && sliceAngles[endSlice] < 270)
					|| (sliceAngles[endSlice] >= 90 + 360 && sliceAngles[endSlice] < 270 + 360)) {
					if (labels[endSlice] != null && !labels[endSlice].equals("")) {
						llabels[lc] = labels[endSlice];
						llabelPoints[lc] = outputLocs[endSlice];
						llabelSizes[lc] = sizes[endSlice];
						lpoints[lc] = pointLocs[endSlice];
						lsliceAngles[lc] = sliceAngles[endSlice];
						lc++;
					}
					// The left column walks backward from the end slice, going down the left side
					// from the top.
					endSlice = endSlice == 0 ? l - 1 : endSlice - 1;
				}
			}

			// arrange the positions of labels so they won't overlap
			arrangeLabels(i, rlabelPoints, rlabelSizes, rpoints, center, rc, fm);
			// do the same for the left side
			arrangeLabels(i, llabelPoints, llabelSizes, lpoints, center, lc, fm);

			// render the labels and lines on both sides
			Color color = chart.getPointingLabelColor(i);
			if (color == null) color = chart.getPointingLabelColor(-1);
			if (color == null) color = chart.getForeground(); // default
																// color
			g.setColor(color);

			// draw on the right
			for (int j = 0; j < rc; j++) {
				// Entries removed by arrangeLabels are null and are not drawn.
				if (rlabelPoints[j] != null) {
					// line registration point (left side for R)
					int x = rpoints[j].x + 2;
					// The line starts 2 pixels right of and 1 below the rim point, and ends 2
					// pixels left of the text, halfway down its height.
					int lineX = x;
					int y = rpoints[j].y + 1;
					int lineY = y;

					// pointing side registration point (right side for R)
					x = rlabelPoints[j].x - 2;
					// final line position is calculated using the text y and label height
					y = rlabelPoints[j].y - fm.getAscent() + rlabelSizes[j].height / 2 + 1;
					int pointingY = y, pointingX = x, outlineY = y;

					double angle = rsliceAngles[j];
					angle *= (Math.PI / 180); // to radian
					// if the label lies further away from the center line than the slice point
					if (((lineY > center.y) && (pointingY > lineY)) || ((lineY <= center.y) && (pointingY < lineY))) {
						// When the label lies farther above or below the center than the rim
						// point, the line goes horizontally from the label, then diagonally along
						// the bisector to the rim point; t is where the bisector reaches the
						// label's height.
						double deltaY = pointingY - lineY;
						int t = (int) (deltaY / Math.tan(angle));
						// t is kept between 0 and the gap to the label minus half of labelGap, so
						// the bend stays between the rim and the label.
						t = Math.max(Math.min(t, pointingX - lineX - labelGap / 2), 0);
						int boundX = lineX + t;

						// boundary line and slice line
						if (pointingX > lineX) { // don't draw if it's overlapping
											// with the label

							g.drawLine(pointingX, pointingY, boundX, pointingY);
							g.drawLine(boundX, pointingY, lineX, lineY);

						}
					} else {
						// Otherwise the line has three segments: horizontal from the label, a
						// slant, and a short horizontal into the rim point; the slant ends a third
						// of the way from the rim point to the pie's rightmost x.
						int inset = (radii[i] / 2 - (lineX - center.x)) / 3;
						int outsideXMax = Math.max(lineX, pointingX - labelGap / 2);
						int outsideX = lineX + Math.max(0, inset);
						// boundary line and slice line
						if (pointingX > lineX) { // don't draw if it's overlapping with the label
							g.drawLine(pointingX, pointingY, outsideXMax, outlineY);
							g.drawLine(outsideXMax, outlineY, outsideX, lineY);
							g.drawLine(outsideX, lineY, lineX, lineY);
						}
					}

					// finally draw the label
					paintLabel(g, rlabels[j], rlabelPoints[j].x, rlabelPoints[j].y, rlabelSizes[j], 0, 0, false);
				}
			}

			// draw on the left
			for (int j = 0; j < lc; j++) {
				if (llabelPoints[j] != null) {
					// pointing side registration point (right side for L)
					int x = llabelPoints[j].x + llabelSizes[j].width;
					int pointingX = x;
					
					// line position is calculated using the text y and label height
					int y = llabelPoints[j].y - fm.getAscent() + llabelSizes[j].height / 2 + 1;
					int pointingY = y, outlineY = y;

					// line registration point
					x = lpoints[j].x;
					int lineX = x;
					y = lpoints[j].y + 1;
					int lineY = y;

					double angle = lsliceAngles[j];
					angle *= (Math.PI / 180); // to radian
					// if the label lies further away from the center line than the slice point
					if (((lineY > center.y) && (pointingY > lineY)) || ((lineY <= center.y) && (pointingY < lineY))) {
						double deltaY = pointingY - lineY;
						int t = (int) (deltaY / Math.tan(angle));
						// Mirror of the right side: t is kept between the negative gap to the
						// label plus half of labelGap and 0, so the bend stays left of the rim
						// point.
						t = Math.min(Math.max(t, pointingX - lineX + labelGap / 2), 0);
						int boundX = lineX + t;

						// boundary line and slice line
						if (lineX > pointingX) { // don't draw if it's overlapping
													// with the label
							g.drawLine(pointingX, pointingY, boundX, pointingY);
							g.drawLine(boundX, pointingY, lineX, lineY);
							
						}
					} else {
						// Mirror of the right-side inset, measured toward the pie's leftmost x.
						int inset = (radii[i] / 2 - (center.x - lineX)) / 3;
						int outlineX = Math.min(lineX, pointingX + labelGap / 2);
						int slantX = lineX - Math.max(0, inset);
						// boundary line and slice line
						if (lineX > pointingX) { // don't draw if it's overlapping with the label
							g.drawLine(pointingX, pointingY, outlineX, outlineY);
							g.drawLine(outlineX, outlineY, slantX, lineY);
							g.drawLine(slantX, lineY, lineX, lineY);
						}
					}

					// finally draw the label
					paintLabel(g, llabels[j], llabelPoints[j].x, llabelPoints[j].y, llabelSizes[j], 0, 0, false);
				}
			}
		}
	}
	
	/**
	 * Moves the y baselines of one column of labels, given top to bottom, so they do not overlap.
	 * The first label is kept below the cell top and the last above the cell bottom. If the column
	 * fits the pie's vertical band, overlaps are resolved by pushing labels up into free space
	 * above or restacking them downward; if not, middle labels are removed until the rest fit the
	 * cell and are spaced evenly.
	 */
	private void arrangeLabels(int cenRow, Point[] labelPoints, Dimension[] sizes, Point[] pointLocs, Point center,
		int labelCount, FontMetrics fm) {
		if (labelPoints == null || sizes == null || pointLocs == null || labelCount < 1) return;
		// then calculate their positions
		labelPoints[0].y = Math.max(labelPoints[0].y, sliceBounds[cenRow].y + fm.getAscent());
		labelPoints[labelCount - 1].y = Math.min(labelPoints[labelCount - 1].y, sliceBounds[cenRow].y + sliceBounds[cenRow].height
			- sizes[labelCount - 1].height + fm.getAscent());

		// length is the column height: all label heights plus 10 pixels between each pair.
		int labelSpacing = 10;
		int length = sizes[0].height;
		for (int j = 1; j < labelCount; j++) {
			length += (sizes[j].height + labelSpacing);
		}
		// The band is the pie width in 2D, and in 3D the tilted height plus half the side wall.
		int diam = radii[cenRow];
		if (display3dOn) {
			// designate the height vertically
			int h = (int) Math.round(radii[cenRow] * chart.getDepth() * (chart.getAngle() / 90));
			// total height of the pie
			diam = (int) Math.round(radii[cenRow] * depthScale + h / 2);
		}

		// p is the top of the band around the pie's center.
		int p = center.y - diam / 2;

		if (length <= diam) {
			// calculate from left (top) to right (bottom)
			int v = labelPoints[0].y - (p + fm.getAscent());

			// v tracks the free space above the current label that earlier labels could move into.
			outerloop: for (int j = 1; j < labelCount; j++) {

				int bottom = labelPoints[j - 1].y + sizes[j - 1].height;
				// Example: heights of 12 with the previous label at 100 and this one at 105 give
				// 105 - 112 - 10 = -17, an overlap of 17 pixels.
				int h = labelPoints[j].y - bottom - labelSpacing;
				// if there's some room between two consecutive labels
				if (h > 0) {
					v += h;
				}
				// labels are overlapping
				else if (h < 0) {
					// enough room above, so push up
					if (-h < v) {
						// Labels above are moved up one by one, each placed 10 pixels above the
						// next, adding each gap to h until the overlap is used up.
						v = v + h;

						// push all above labels up
						for (int k = j; k > 0; k--) {
							if (k == 1) { // no room from the top so push up
												// to the designated bounds
								h += labelPoints[k - 1].y - (p + fm.getAscent());
							} else {
								h += labelPoints[k - 1].y - (labelPoints[k - 2].y + sizes[k - 2].height) - labelSpacing;
							}
							labelPoints[k - 1].y = labelPoints[k].y - sizes[k - 1].height - labelSpacing;
							if (h >= 0) {
								continue outerloop;
							}
						}
					}
					// no room above, so stack the labels downwards from the top
					else {
						// Not enough room above: every label up to the current one is restacked
						// downward from the first, 10 pixels apart, and the free space resets to
						// 0.
						for (int k = 1; k <= j; k++) {
							labelPoints[k].y = labelPoints[k - 1].y + sizes[k - 1].height + labelSpacing;
						}
						v = 0;
					}
				}
			}
		}

		// if no room to fit in, just decrease the label count
		else {
			// Removal starts near the middle of the column. Example: with five labels the first
			// removals are indices 2, 3 and 1.
			int l = labelCount;

			while (length > sliceBounds[cenRow].height) { // remove labels till it will fit
				int mid = l / 2;
				if (l % 2 == 1)
					mid = labelCount - mid;
				labelPoints[labelCount - mid] = null; // disable so it would not show
				length -= (sizes[labelCount - mid].height + labelSpacing); // not considered when calculating positions
				l--;
			}

			// get the total length
			int avail = (sliceBounds[cenRow].height - length) / 2;
			// The remaining labels are centered vertically in the cell with equal space above and
			// below.
			int ry = sliceBounds[cenRow].y + fm.getAscent() + avail;
			// give an equal distance on top and bottom and space out labels
			for (int j = 0; j < labelCount; j++) {
				if (labelPoints[j] == null) {
					continue; // null means disabled
				}
				labelPoints[j].y = ry;
				ry += sizes[j].height + labelSpacing;
			}
		}
	}

	
	
	/**
	 * Finds the sample under a point: the superclass check first, then legend entries, then the
	 * pies. For a pie, the point is moved into the pie's own coordinates, the 3D squash is undone,
	 * and its angle is matched against each slice's range. Detached selected slices are checked
	 * again after moving the point back by the offset, and points beyond half the pie width miss.
	 * The caller's point is changed in place and stored as lastPoint on a hit.
	 */
	public ChartSample checkSelection(Point point) {
		// do nothing in the case of null assigned to point.
		if (point == null) return null;

		// clear the current sample index var
		selectedSeriesIndex = -1;
		// Cleared first so a miss leaves no stale selection.
		selectedSampleIndex = -1;

		ChartSample result = super.checkSelection(point);

		int seriesCount = getSeriesCount();
		int sampleCount = getSampleCount();
		if (result == null) { // check the legend
			// In single-series mode without a series legend, legend entries map to samples;
			// otherwise a new sample carrying the series index from the legend is returned.
			int ss = legendRenderer.getSelectedElement(point, legend);
			if (ss > -1) {
				if (seriesCount <= 1 && !(chart.chartType.equals("line") || chart.seriesLegendOn)) {
					if (ss < sampleCount) {
						result = chart.getSample(0, ss);
						if (result != null) {
							result.setSeries(-1);
						}
					} else if (ss >= sampleCount) {
						ss = -1;
					} else {
						result = chart.getSample(0, ss);
					}
				} else {
					result = new ChartSample(-1);
					result.setSeries(ss);
				}
			}
		}
		if (result == null) {
			int i = -1;
			// The first cell containing the point picks the pie.
			for (int j = 0; cellBounds != null && j < cellBounds.length; j++) {
				Rectangle bounds = cellBounds[j];
				if (bounds != null && bounds.contains(point)) {
					i = j;
					break;
				}
			}

			if (i >= 0) {
				// shift the coordinates
				point.x -= centers[i].x;
				point.y -= centers[i].y;
				// apply depth scale and the vertical depth
				if (display3dOn) {
					int r2 = radii[i];
					// depth factor
					double depthScale = (double) (r2) / (r2 - (int) Math.round(r2 * (chart.getAngle() / 90)));
					// Multiplies by the inverse of the tilt ratio, making the tilted ellipse round
					// again. Example: radius 200 and angle 30 give 200 / 133, about 1.5.
					point.y = (int) Math.round(point.y * depthScale);
				}
				// Negating atan2 gives math-oriented degrees from -180 to 180; angles above 90 are
				// moved down a full turn so the range is -270 to 90, matching slices that start at
				// 90. Example: a point up and left of the center gives atan2 -135, so 135, then
				// -225.
				double angle = -(Math.atan2(point.y, point.x) * (180. / Math.PI));
				if (angle > 90 && angle <= 180) {
					angle = -360 + angle;
				}
				double middle = 0;
				double end = 0;
				double start = 0;

				if (seriesCount == 1) {
					for (int j = 0; j < sampleCount; j++) {
						start = startAngles[0][j];
						end = endAngles[0][j];
						// A slice matches when the angle lies in its range from end (exclusive) to
						// start (inclusive), also tried a full turn up or down for rotated pies.
						if ((angle <= start) && (angle > end) // regular range
							|| ((angle - 360) <= start) && ((angle - 360) > end) // negative range
							|| ((angle + 360) <= start) && ((angle + 360) > end)) { // positive range
							result = chart.getSample(0, j);
							middle = (start + end) / 2;
							break;
						}
					}
				} else {
					for (int j = 0; j < seriesCount; j++) {
						start = startAngles[j][i];
						end = endAngles[j][i];
						if ((angle <= start) && (angle > end) // regular range
							|| ((angle - 360) <= start) && ((angle - 360) > end) // negative range
							|| ((angle + 360) <= start) && ((angle + 360) > end)) { // positive range
							result = chart.getSample(j, i);
							middle = (start + end) / 2;
							break;
						}
					}
				}
				// middle is the bisector of the matched slice in stored orientation.
				if (result != null && result.isSelected() && chart.getSelectionStyle() == PieChartRenderer.SELECTION_STYLE_DETACHED) {
					double rad = middle * (Math.PI / 180);
					double detachedDistance = chart.getDetachedDistance();
					// move the point back by the detached distance of the slice
					point.x = (int) (point.x - Math.cos(rad) * radii[i] * 0.5 * detachedDistance);
					// The y sign is opposite to x because screen y grows downward while middle is
					// math-oriented.
					point.y = (int) (point.y + Math.sin(rad) * radii[i] * 0.5 * detachedDistance);
					angle = -(Math.atan2(point.y, point.x) * (180. / Math.PI));
					if (angle > 90 && angle <= 180) {
						angle = -360 + angle;
					}
					// the point must still fall within the slice, also a full turn either way
					if (!((angle <= start) && (angle > end)) && !(((angle - 360) <= start) && ((angle - 360) > end))
						&& !(((angle + 360) <= start) && ((angle + 360) > end)) && !((end > start) && ((angle <= start) || (angle >= end)))) {
						return null;
					}
				}
				// if the point is outside of the slice
				if (Math.sqrt(point.x * point.x + point.y * point.y) > radii[i] / 2) {
					// Beyond half the pie width the point misses, even when its angle matched a
					// slice.
					return null;
				}
			}
		}
		// The selected indices come from the matched sample; lastPoint is the point after the
		// coordinate changes above.
		if (result != null) {
			selectedSampleIndex = result.getIndex();
			selectedSeriesIndex = result.getSeries();
			lastPoint = point;
		} else {
			selectedSampleIndex = -1;
			selectedSeriesIndex = -1;
		}
		return result;
	}

	/**
	 * On press it picks the pie (0 in single-series mode, the pressed slice's sample otherwise)
	 * and records the mouse angle around its center. Each drag applies the change in whole
	 * 2-degree steps to that pie's rotation, clears selectOnRelease once 150 ms have passed since
	 * the press, and asks for a re-render and repaint.
	 */
	protected void handlePieRotation(AWTEvent event) {
		int seriesCount = getSeriesCount();

		// handle piechart rotation
		switch (event.getID()) {
			case MouseEvent.MOUSE_PRESSED:

			{
				MouseEvent me = (MouseEvent) event;
				ChartSample lastSample = checkSelection(me.getPoint());
				// In single-series mode pressedIndex stays 0 even when the press hits nothing.
				pressedIndex = 0;
				if (seriesCount != 1 && lastSample != null) {
					pressedIndex = lastSample.getIndex();
				}
				if (pressedIndex != -1) {
					int x = me.getX();
					int y = me.getY();
					Point center = centers[pressedIndex];
					// Angle of the mouse around the pie center, negated to match the stored
					// orientation.
					dragStartAngle = -(Math.atan2(y - center.y, x - center.x) * (180. / Math.PI));
					// NaN disables rotation until the next press.
					if (lastSample == null) dragStartAngle = Double.NaN;
				}
				dragStartTime = System.currentTimeMillis();
			}
				break;
			case MouseEvent.MOUSE_DRAGGED:

			{
				int x = ((MouseEvent) event).getX();
				int y = ((MouseEvent) event).getY();
				// The drag ends here without rendering when the press missed every slice.
				if (Double.valueOf(dragStartAngle).isNaN()) break;  // no sample pressed
				
				if (pressedIndex != -1) {
					Point center = centers[pressedIndex];
					double angle = -(Math.atan2(y - center.y, x - center.x) * (180. / Math.PI));
					double diff = angle - dragStartAngle;
					// rotate in steps of 2 degrees
					if (Math.abs(diff) >= 2) {
						// diff - diff % 2 keeps whole 2-degree steps toward zero. Example: a diff
						// of 5.3 gives 5.3 - 1.3 = 4.
						chart.rotationAngles[pressedIndex] = (int) (chart.rotationAngles[pressedIndex] + (diff - (diff % 2)));
						// Subtracting 360 and taking the remainder, which keeps the sign in Java,
						// keeps the value within one turn. Example: 10 + 4 = 14 becomes -346.
						chart.rotationAngles[pressedIndex] -= 360;
						chart.rotationAngles[pressedIndex] %= 360;
						// The start angle advances only by the applied step, so the leftover
						// fraction adds to the next drag event.
						dragStartAngle += diff - (diff % 2);
					}
				}
				long curr = System.currentTimeMillis();
				if (curr - dragStartTime > 150) {
					chart.selectOnRelease = false;
				}
				// needRender forces the next paint to recompute the geometry with the new
				// rotation.
				chart.needRender = true;
				chart.repaint();
			}
				break;
			default:
				break;
		}
	}

	/**
	 * True when any enabled label type uses the FLOATING style; sample labels also count with
	 * BELOW_AND_FLOATING, and the value-label check is made for index i. The non-short-circuit |
	 * evaluates every term.
	 */
	protected boolean isAnyFloatingLabelsOn(int i) {
		int valueLabelStyle = chart.getValueLabelStyle();
		int sampleLabelStyle = chart.getSampleLabelStyle();
		int seriesLabelStyle = chart.getSeriesLabelStyle();
		int percentLabelStyle = chart.getPercentLabelStyle();
		return (chart.isValueLabelsOn(i) && valueLabelStyle == FLOATING)
			| (chart.isSampleLabelsOn()
			&& (sampleLabelStyle == FLOATING || sampleLabelStyle == BELOW_AND_FLOATING))
			| (chart.isSeriesLabelsOn() && seriesLabelStyle == FLOATING)
			| (chart.isPercentLabelsOn() && percentLabelStyle == FLOATING);
	}
	

}
