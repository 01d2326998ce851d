/*
 * Lays out the chart legend as a grid, shrinks the graph bounds to make room for it, paints the
 * entries inside a clipped area with scrollers when the grid overflows, and turns mouse input into
 * entry selection and scrolling. calculateGraphBounds fills rowHeights, columnWidths and
 * legendBounds. paintLegend then calls computeLegendArea to derive legendArea and the two scroller
 * flags, and paints each entry through paintLegendElement, which records elementBounds.
 * paintScrollers records the drag-box rectangles. getSelectedElement and handleLegendScrollers
 * read all of this shared state, so their results reflect the most recent layout and paint. Scroll
 * positions are fractions from 0.0 to 1.0 of how far the legend overflows its area.
 */
package com.bridalix.chart;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * LegendRenderer is an encapsulation of legend rendering functionality of
 * the Chart and GenericChart classes.
 *
 */
public class LegendRenderer extends Renderer {

    /**
     * The portion of the legend element that is enabled as visual label for
     * determining selection events and for highlighting selected legend items.
     */
    Rectangle[] elementBounds;

    /**
     * The bounds occupied by the legend elements - without scrollers - and
     * the area the legend is actually allowed to paint in.
     */
    Rectangle legendBounds, legendArea;

    /**
     * The vertical and horizontal scrollers.
     */
    Rectangle verticalScroller, horizontalScroller;

    /**
     * The vertical scroller's current position.
     */
    double verticalScrollPosition;

    /**
     * The horizontal scroller's current position.
     */
    double horizontalScrollPosition;

    /**
     * Indicates whether the vertical scroller is being dragged.
     */
    private boolean verticalScrollerDragging;

    /**
     * Indicates whether the horizontal scroller is being dragged.
     */
    private boolean horizontalScrollerDragging;

    /**
     * Indicates whether or not the vertical or horizontal scroller is enabled
     * at the moment.
     */
    boolean verticalScrollerOn, horizontalScrollerOn;

    /**
     * Indicates the vertical/horizontal scroller's arrow in the pressed state.
     */
    private boolean verticalUpArrowPressed;
    /**
     * Like the up-arrow flag, each of these is set from the hit test on a mouse press and cleared
     * on release, and paintScrollers shifts the arrow glyph by one pixel while its flag is set.
     */
    private boolean verticalDownArrowPressed;
    private boolean horizontalLeftArrowPressed;
    private boolean horizontalRightArrowPressed;

    /**
     * Legend row heights and column widths.
     */
    int[] rowHeights, columnWidths;

    /**
     * The last mouse position while dragging a scroller.
     */
    int dragStart;

    /**
     * Only the four rectangles are created here; elementBounds, rowHeights and columnWidths stay
     * null until the first layout and paint assign them.
     */
    public LegendRenderer(GenericChart chart) {
        super(chart);
        this.chart = chart;

        // These rectangles are mutated in place rather than replaced, except legendArea, which
        // computeLegendArea reassigns on every paint.
        legendBounds = new Rectangle();
        legendArea = new Rectangle();
        verticalScroller = new Rectangle();
        horizontalScroller = new Rectangle();
    }

    /**
     * Computes the legend bounds and shrinks the given graph bounds to make
     * room for the legend.
     */
    public void calculateGraphBounds(Legend legend, Rectangle graphBounds) {
        // When the legend is off, graphBounds is left untouched and the layout arrays keep
        // whatever a previous call stored.
        if (legend.isLegendOn()) {
            int seriesCount = getSeriesCount();
            boolean multiSeriesOn = chart.isMultiSeriesOn();
            int position = legend.getLegendPosition();
            String legendLabels[] = chart.getLegendLabels();

            // An entry counts unless its label is null or empty, except that with several series
            // or multi-series mode a blank label still counts while its series is not empty.
            int entries = 0;
            for (int i = 0; i < legendLabels.length; i++) {
                if (seriesCount > 1 || multiSeriesOn) {
                    entries += (chart.isSeriesEmpty(i) &&
                            (i >= legendLabels.length || (legendLabels[i] == null || legendLabels[i].equals("")))) ? 0 : 1;
                } else {
                    entries += (legendLabels[i] == null || legendLabels[i].equals("")) ? 0 : 1;
                }
            }

            // A column count of 0 means automatic: left and right legends stack into one column,
            // top and bottom legends spread across one row.
            int columns = legend.getLegendColumns();
            int rows = 0;
            int extraRows = 0;

            if (columns == 0) {
                if (position == Legend.RIGHT || position == Legend.LEFT) {
                    columns = 1;
                    // Math.max keeps at least one row or column, so the arrays below never have
                    // length zero even with no entries.
                    rows = Math.max(entries, 1);
                } else {
                    columns = Math.max(entries, 1);
                    rows = 1;
                }
            } else {
                // Entries fill the grid column by column, and extraRows is the number of columns
                // that get the extra last row; for 7 entries in 3 columns this gives rows = 3 and
                // extraRows = 1, so the columns hold 3, 2 and 2 entries.
                rows = entries / columns;
                extraRows = entries % columns;

                if (extraRows > 0) {
                    rows++;
                }
            }

            FontMetrics fm = getFontMetrics(getFont("legendFont"));
            Dimension labelSize;
            String label;
            int rowCount = 0;
            int columnCount = 0;

            legendBounds.width = 0;
            legendBounds.height = 0;

            // Arrays are reallocated on every layout, so paintLegend and the arrow handlers always
            // index the latest grid.
            rowHeights = new int[rows];
            columnWidths = new int[columns];

            // Iterating up to the larger of series count and label count lets series without a
            // label still be considered in multi-series mode.
            int maxIterations = Math.max(seriesCount, legendLabels.length);

            for (int i = 0; i < maxIterations; i++) {
                // if it's reverse list order then compute the index differently
                int actualIndex = i;
                // Reverse order walks indices from the end, e.g. with 4 iterations actualIndex
                // runs 3, 2, 1, 0.
                if (legend.isLegendReverseOn()) {
                    actualIndex = maxIterations - i - 1;
                }

                if (seriesCount > 1 || multiSeriesOn) {
                    if (chart.isSeriesEmpty(actualIndex) &&
                            (actualIndex >= legendLabels.length
                                    || (legendLabels[actualIndex] == null ||
                                    legendLabels[actualIndex].equals("")))) {
                        continue;
                    }
                } else {
                    if (legendLabels[actualIndex] == null ||
                            legendLabels[actualIndex].equals("")) {
                        continue;
                    }
                }

                // This wrap test must stay identical to the one in paintLegend: a new column
                // starts when the current one is full, or when it is on its last row and belongs
                // to the columns without an extra entry; in the 7-entry, 3-column case, columns 1
                // and 2 wrap at rowCount 2.
                if (rowCount == rows || (rowCount == rows - 1 && columnCount >= extraRows && extraRows > 0)) {
                    rowCount = 0;
                    if (columnCount >= columns - 1) {
                        // Reaching the wrap point in the last column ends the layout, so no entry
                        // is measured beyond the grid.
                        break;
                    } else {
                        columnCount++;
                    }
                }

                label = legendLabels[actualIndex];
                labelSize = getLabelSize(label, fm);
                Dimension imageSize = getImageSize(legend.getLegendImage(actualIndex));

                // A missing or unsized image falls back to a 6 by 6 box; with that box and a label
                // 40 wide and 15 high, the entry is 40 + 6 + 12 = 58 wide and max(12, 17, 13) = 17
                // high.
                imageSize.height = imageSize.height > 0 ? imageSize.height : 6;
                imageSize.width = imageSize.width > 0 ? imageSize.width : 6;

                // take into account the left offset plus three on each side
                int width = labelSize.width + imageSize.width + 12;
                // take into account the top offset plus one on each side
                int height = Math.max(
                        Math.max(imageSize.height + 6, labelSize.height + 2), 13
                );

                // Each column takes the width of its widest entry and each row the height of its
                // tallest entry across all columns, which keeps the grid aligned.
                columnWidths[columnCount] = Math.max(columnWidths[columnCount], width);
                rowHeights[rowCount] = Math.max(rowHeights[rowCount], height);

                rowCount++;
            }

            // calc width and the height
            for (int i = 0; i < columns && i < columnWidths.length; i++) {
                // The bounds are the plain sums of column widths and row heights, with no extra
                // padding.
                legendBounds.width += columnWidths[i];
            }

            for (int i = 0; i < rows && i < rowHeights.length; i++) {
                legendBounds.height += rowHeights[i];
            }

            Dimension size = chart.getSize();
            Dimension titleSize = getLabelSize(chart.getTitle(), getFontMetrics(getFont("titleFont")));

            // Each case places legendBounds and subtracts its space from graphBounds; any position
            // value other than the three named ones falls to the right-side default.
            switch (position) {
                case Legend.LEFT:
                    // The left legend sits 6 px in from the edge and is centred vertically before
                    // being clamped below the title.
                    legendBounds.x = 6;
                    legendBounds.y = size.height / 2 - legendBounds.height / 2;
                    // The graph moves right by the legend width plus a 10 px gap.
                    graphBounds.x += legendBounds.width + 10;
                    graphBounds.width -= legendBounds.width + 10;

                    // if vertical scroller will be visible then shift the graph and
                    // subtract some more from the graph width
                    if (legendBounds.height > size.height - legendBounds.y - 12) {
                        // When the legend is taller than the space below its top minus 12, another
                        // 9 px are reserved for the vertical scroller; this check uses the centred
                        // y, before the clamp below.
                        graphBounds.x += 9;
                        graphBounds.width -= 9;
                    }

                    // The legend is kept below the title, at title height + 7, or at least 10 px
                    // from the top when there is no title.
                    if (chart.isTitleOn()) {
                        legendBounds.y = Math.max(legendBounds.y, titleSize.height + 7);
                    } else {
                        legendBounds.y = Math.max(legendBounds.y, 10);
                    }
                    break;
                case Legend.TOP:
                    // A top legend is centred horizontally and placed just under the title when
                    // one is shown.
                    legendBounds.x = size.width / 2 - legendBounds.width / 2;
                    legendBounds.y = 6;
                    if (chart.isTitleOn()) {
                        legendBounds.y = titleSize != null ? titleSize.height + 7 : 7;
                    }
                    // The graph moves down by the legend height plus the legend font descent.
                    graphBounds.y += legendBounds.height + fm.getDescent();
                    graphBounds.height -= legendBounds.height + fm.getDescent();

                    // if horizontal scroller will be visible
                    if (legendBounds.width > size.width - legendBounds.x - 10) {
                        // 12 more pixels go to the horizontal scroller when the legend is wider
                        // than the space right of its x, minus 10.
                        graphBounds.y += 12;
                        graphBounds.height -= 12;
                    }

                    // The clamp to 10 px comes after the scroller check, so a very wide legend
                    // starts at the left margin instead of at a negative x.
                    legendBounds.x = Math.max(legendBounds.x, 10);
                    break;
                case Legend.BOTTOM:
                    legendBounds.x = size.width / 2 - legendBounds.width / 2;
                    // A bottom legend sits 5 px above the bottom edge, and the graph loses its
                    // height plus 2.
                    legendBounds.y = size.height - legendBounds.height - 5;
                    graphBounds.height -= legendBounds.height + 2;

                    // if horizontal scroller will be visible
                    if (legendBounds.width > size.width - legendBounds.x - 10) {
                        // When a horizontal scroller is expected, the legend itself is lifted 12
                        // px to leave room for it under the entries.
                        legendBounds.y -= 12;
                        graphBounds.height -= 12;
                    }

                    legendBounds.x = Math.max(legendBounds.x, 10);
                    break;
                default:
                    // The right-side default aligns the legend 1 px from the right edge.
                    legendBounds.x = size.width - legendBounds.width - 1;
                    legendBounds.y = size.height / 2 - legendBounds.height / 2;
                    graphBounds.width -= legendBounds.width + 5;
                    // if vertical scroller will be visible
                    if (legendBounds.height > size.height - legendBounds.y - 12) {
                        // With a vertical scroller expected, the legend moves 9 px further left so
                        // the scroller fits on its right.
                        legendBounds.x -= 9;
                        graphBounds.width -= 9;
                    }

                    if (chart.isTitleOn()) {
                        legendBounds.y = Math.max(legendBounds.y, titleSize.height + 7);
                    } else {
                        legendBounds.y = Math.max(legendBounds.y, 10);
                    }
                    break;
            }
        }
    }

    /**
     * Figure out how much are we allowed to paint. Since scrollers keep
     * showing and hiding, the legend physical bounds and size are not enough.
     * legendArea will tell us how much exactly we are allowed to paint.
     */
    private void computeLegendArea(Legend legend) {

        // A fresh rectangle is made on each paint; it starts as a copy of legendBounds and then
        // gets the width and height that are really free for painting.
        legendArea = new Rectangle(legendBounds);
        Dimension size = chart.getSize();
        Rectangle graphBounds = chart.getTotalGraphBounds();

        // Each case first takes the free space next to the graph, then subtracts 9 px per scroller
        // that turns out to be needed, capping each dimension at the legend's own size; the order
        // of the two checks matters because reserving one scroller can make the other necessary.
        switch (legend.getLegendPosition()) {
            case Legend.LEFT:
                // The left area ends 15 px before the graph's left edge.
                legendArea.width = graphBounds.x - 15; // scroller space
                legendArea.x = legendBounds.x;
                legendArea.y = legendBounds.y;
                // whether there's a horizontal scroller or not, we are
                // painting all the way down but not outside the chart or some scrollers
                legendArea.height = size.height - legendBounds.y - 12; // scroller space
                // if horizontal scroller is visible
                if (legendBounds.width > legendArea.width) {
                    // Example: a free height of 288 and a legend 300 high with a horizontal
                    // scroller gives min(300, 279) = 279.
                    legendArea.height = Math.min(legendBounds.height, legendArea.height - 9); // scroller space
                }
                // if vertical scroller is visible
                if (legendBounds.height > legendArea.height) {
                    legendArea.width = Math.min(legendBounds.width, legendArea.width - 9);
                    // The vertical scroller of a left legend is drawn at the left of the area, so
                    // the painted area shifts right by 9.
                    legendArea.x += 9;
                }
                break;
            case Legend.TOP:
                legendArea.width = size.width - legendBounds.x - 9;
                // A top legend may use the space down to 13 px above the graph.
                legendArea.height = graphBounds.y - 13;
                // When the insets' top is not -1 and the title is shown, the title height is also
                // taken off the available height.
                if (chart.getGraphInsets().top != -1 && chart.isTitleOn()) {
                    legendArea.height -= getLabelSize(
                            chart.getTitle(), getFontMetrics(getFont("titleFont"))
                    ).height;
                }
                // if vertical scroller is visible
                if (legendBounds.height > legendArea.height) {
                    legendArea.width = Math.min(legendBounds.width, legendArea.width - 9); // scroller space
                }
                // if horizontal scroller is visible
                if (legendBounds.width > legendArea.width) {
                    legendArea.height = Math.min(legendBounds.height, legendArea.height - 9);
                }
                break;
            case Legend.BOTTOM:
                // This moves the shared legendBounds itself, so a bottom legend never overlaps the
                // graph, staying at least 6 px below its bottom edge.
                legendBounds.y = Math.max(
                        legendBounds.y, graphBounds.y + graphBounds.height + 6
                );
                legendArea.y = legendBounds.y;
                legendArea.width = size.width - legendBounds.x - 9; // scroller space
                // The bottom area reaches down to 4 px from the chart's lower edge.
                legendArea.height = size.height - legendArea.y - 4;
                // if vertical scroller is visible
                if (legendBounds.height > legendArea.height) {
                    legendArea.width = Math.min(legendBounds.width, legendArea.width - 9);
                }
                // if horizontal scroller is visible
                if (legendBounds.width > legendArea.width) {
                    legendArea.height = Math.min(legendBounds.height, legendArea.height - 9);
                }
                break;
            default:
                // The right area starts 15 px right of the graph and runs to the chart edge; e.g.
                // graph right edge 300 in a 400-wide chart gives x 315 and width 85.
                legendArea.x = graphBounds.x + graphBounds.width + 15;
                legendArea.y = legendBounds.y;
                legendArea.width = size.width - legendArea.x;
                // whether there's a horizontal scroller or not, we are
                // painting all the way down but not outside the chart or some scrollers
                legendArea.height = size.height - legendBounds.y - 12; // scroller space
                // if horizontal scroller is visible
                if (legendBounds.width > legendArea.width) {
                    legendArea.height = Math.min(legendBounds.height, legendArea.height - 9); // scroller space
                }
                // if vertical scroller is visible
                if (legendBounds.height > legendArea.height) {
                    legendArea.width = Math.min(legendBounds.width, legendArea.width - 9);
                }
                break;
        }

        // The flags come from the final area size and are what paintScrollers and
        // handleLegendScrollers use to decide whether scrollers exist.
        horizontalScrollerOn = legendBounds.width > legendArea.width;
        verticalScrollerOn = legendBounds.height > legendArea.height;
    }

    /**
     * Paint the legend.
     */
    protected void paintLegend(Graphics g,
                               Legend legend, Rectangle chartBounds, String[] legendLabels) {

        // Missing graphics, bounds or labels make the call a silent no-op, leaving elementBounds
        // and the scroller state from the previous paint.
        if (g == null || chartBounds == null || legendLabels == null) {
            return;
        }

        // The area must be computed before clipping and before the scroll offsets below, which are
        // both based on it.
        computeLegendArea(legend);

        // we determine legend area and use smaller clip to paint legend elements
        g.setClip(legendArea.x, legendArea.y, legendArea.width - 2,
                legendArea.height + 1);

        // Element bounds are kept between paints and are only reallocated when the label count
        // changes. Entries that are skipped get empty rectangles, so that no click hits them.
        if (elementBounds == null || elementBounds.length != legendLabels.length) {
            // Each label index gets its own rectangle, so paintLegendElement can store bounds by
            // index and getSelectedElement can return that index.
            elementBounds = new Rectangle[legendLabels.length];
            for (int i = 0; i < elementBounds.length; i++) {
                elementBounds[i] = new Rectangle();
            }
        }
        for (int i = 0; i < elementBounds.length; i++) {
            elementBounds[i].setBounds(0, 0, 0, 0);
        }

        // The font metrics here must match those used in calculateGraphBounds so painted entries
        // line up with the measured column widths and row heights.
        FontMetrics fm = getFontMetrics(getFont("legendFont"));
        int entries = 0;

        // compute how many actual entries we have for the legend
        for (int i = 0; i < legendLabels.length; i++) {
            // This count must agree with calculateGraphBounds, because rowHeights and columnWidths
            // sized there are indexed below by rowCount and columnCount.
            if (getSeriesCount() > 1 || chart.multiSeriesOn) {
                entries += (chart.isSeriesEmpty(i) &&
                        (i >= legendLabels.length || (legendLabels[i] == null ||
                                legendLabels[i].equals("")))) ? 0 : 1;
            } else {
                entries += (legendLabels[i] == null || legendLabels[i].equals("")) ? 0 : 1;
            }
        }

        // if the number of columns is set to 0, then we adjust as necessary based on the position.
        int columns = legend.getLegendColumns();
        // Unlike calculateGraphBounds, the automatic case here does not raise zero entries to one
        // row or column.
        int position = legend.getLegendPosition();
        int rows = 0;
        int extraRows = 0;

        if (columns == 0) {
            if (position == Legend.RIGHT || position == Legend.LEFT) {
                columns = 1;
                rows = entries;
            } else {
                columns = entries;
                rows = 1;
            }
        } else {
            rows = entries / columns;
            extraRows = entries % columns;

            if (extraRows > 0) {
                rows++;
            }
        }

        g.setFont(getFont("legendFont"));

        // Painting starts at the area's x, which differs from legendBounds.x when a left-side
        // vertical scroller has shifted the area.
        int x = legendArea.x;
        // One pixel is left at the top so the selection box drawn around an entry is not clipped.
        int y = legendBounds.y + 1; // for the highlight box
        int rowCount = 0;
        int columnCount = 0;

        // The content is shifted by the scroll fraction times the overflow; e.g. a legend 200 high
        // in an area 120 high at position 0.5 moves up by 40.
        if (legendBounds.width > legendArea.width) {
            x -= (int) (horizontalScrollPosition * (legendBounds.width - legendArea.width));
        }

        if (legendBounds.height > legendArea.height) {
            y -= (int) (verticalScrollPosition * (legendBounds.height - legendArea.height));
        }

        // The same index range and skip rules as the layout pass keep entries in the same grid
        // cells that were measured.
        int maxIterations = Math.max(getSeriesCount(), legendLabels.length);

        for (int i = 0; i < maxIterations; i++) {
            // if it's reverse list order then compute the index differently
            int actualIndex = i;
            if (legend.isLegendReverseOn()) {
                actualIndex = maxIterations - i - 1;
            }

            if (getSeriesCount() > 1 || chart.multiSeriesOn) {
                if (chart.isSeriesEmpty(actualIndex) &&
                        (actualIndex >= legendLabels.length
                                || (legendLabels[actualIndex] == null ||
                                legendLabels[actualIndex].equals("")))) {
                    continue;
                }
            } else {
                if (legendLabels[actualIndex] == null ||
                        legendLabels[actualIndex].equals("")) {
                    continue;
                }
            }

            // On a column wrap, x advances by the finished column's width and y returns to the top
            // with the same vertical scroll offset.
            if (rowCount == rows || (rowCount == rows - 1 && columnCount >= extraRows && extraRows > 0)) {
                if (columnWidths != null && columnCount < columnWidths.length) {
                    x += columnWidths[columnCount];
                }

                y = legendBounds.y + 1; // for the highlight box
                if (legendBounds.height > legendArea.height) {
                    y -= (int) (verticalScrollPosition * (legendBounds.height - legendArea.height));
                }

                rowCount = 0;
                if (columnCount >= columns - 1) {
                    break;
                } else {
                    columnCount++;
                }
            }

            // Without a prior layout rowHeights is null, and nothing is drawn, although the loop
            // still walks the entries.
            if (rowHeights != null) {
                paintLegendElement(g, legend, actualIndex, x, y, rowHeights[rowCount], legendLabels[actualIndex], fm);
                y += rowHeights[rowCount];
            }

            rowCount++;
        }

        // reset the clip so subsequent rendering will be ok
        g.setClip(0, 0, Short.MAX_VALUE, Short.MAX_VALUE); // 32767

        // When servlet mode is on, the scrollers are not painted, so their rectangles keep their
        // previous values.
        if (!chart.isServletModeOn()) {
            paintScrollers(g, legend);
        }
    }

    /**
     * Paints an individual legend element at the specified coordinates.
     */
    protected void paintLegendElement(Graphics g, Legend legend,
                                      int index, int x, int y, int rowHeight, String label, FontMetrics fm) {

        // Ascent minus descent is used as the text height both for vertical centring and as the
        // box size when the box follows the font.
        int labelHeight = fm.getAscent() - fm.getDescent();
        // The colour box is 6 px square by default.
        int iconHeight = 6;

        if (legend.isLegendBoxSizeAsFont()) {
            iconHeight = labelHeight;
        }

        String legendImage = legend.getLegendImage(index);
        Dimension imageSize = getImageSize(legendImage);

        // Without a sized image the box size stands in for it, so the label offset below still
        // leaves room for the box.
        imageSize.height = imageSize.height > 0 ? imageSize.height : iconHeight;
        imageSize.width = imageSize.width > 0 ? imageSize.width : iconHeight;

        // if there is a legend image, then use that; otherwise, revert to the box
        if (legendImage != null && imageSize.height > 0 && imageSize.width > 0) {
            // The image is only drawn once the chart returns it; the chart is passed as the image
            // observer.
            Image img = chart.getImage(legendImage);
            if (img != null) {
                // The image top sits 3 px below the row top.
                g.drawImage(img, x, y + 3, chart);
            }
        } else if (index < chart.getSeriesCount() && chart.isSampleHighlightOn(index)) {
            // Series indices with sample highlighting on use the chart renderer's highlight
            // sample, drawn 3 px right and 6 px down from the cell corner.
            chart.renderer.paintSampleHighlight(
                    g, index, -1, x + 3, y + 6, chart.getLegendColor(index)
            );
        } else {
            // A colour set on the legend item wins and gives a flat fill; otherwise the chart's
            // legend colour is used, paired with the second sample colour for Chart instances.
            Color legendColor = legend.getLegendColor(index);
            Color legendColor2 = null;

            if (legendColor == null) {
                legendColor = chart.getLegendColor(index);
                if (chart instanceof Chart) {
                    legendColor2 = ((Chart) chart).getSampleColor2(index);
                }

                if (legendColor2 == null) {
                    // With no second colour, pie charts with gradient samples, and bar or line
                    // charts with the shape or style value checked here, get a darker-to-brighter
                    // pair; all others fall back to a flat fill.
                    if ((chart instanceof PieChart && ((PieChart) chart).isGradientSamplesOn()) ||
                            (chart instanceof BarChart && ((BarChart) chart).getBarShape() == 1) ||
                            (chart instanceof LineChart && ((LineChart) chart).getLineStyle(index) == 1)) {

                        legendColor2 = getBrighter(legendColor);
                        legendColor = getDarker(legendColor);
                    } else {
                        legendColor2 = legendColor;
                    }
                }
            } else {
                legendColor2 = legendColor;
            }

            // The cyclic gradient runs across the box diagonal; when both colours are equal it
            // paints a plain fill.
            GradientPaint gradient = new GradientPaint(
                    x, y, legendColor, x + iconHeight, y + iconHeight, legendColor2, true);

            ((Graphics2D) g).setPaint(gradient);
            // The box is centred in the row; a 17 px row and a 6 px box put it 5 px below the row
            // top.
            g.fillRect(x, y + (rowHeight - iconHeight) / 2, iconHeight, iconHeight);

            // A black outline is drawn over the same square as the fill.
            g.setColor(Color.black);
            g.drawRect(x, y + (rowHeight - iconHeight) / 2, iconHeight, iconHeight);
        }

        // draw the label in the foreground color, or in the item's label color if it's set
        g.setColor(chart.getForeground());

        // A label colour set on the item overrides the chart foreground.
        Color labelColor = legend.getLabelColor(index);

        if (labelColor != null) {
            g.setColor(labelColor);
        }

        // The offset centres the text in the row and the baseline sits one text height below it;
        // e.g. row 17 and text height 9 give a baseline 13 px below y.
        int offset = (rowHeight - labelHeight) / 2;
        Dimension labelSize = getLabelSize(label, fm);

        int labelY = y + offset + labelHeight;
        // The label starts 6 px after the image or box width.
        int labelX = x + imageSize.width + 6;

        paintLabel(g, label, labelX, labelY, labelSize, -1, 0, false);

        // store the bounds here.
        Rectangle b = elementBounds[index];
        // The hit rectangle starts 3 px left of the box and spans to the end of the label plus 6
        // px; getSelectedElement tests clicks against it.
        b.x = x - 3;
        b.y = y;
        b.width = labelSize.width + labelX - x + 6;
        // Its height is the taller of image + 5, label + 2 and box + 6, so small fonts still give
        // a clickable target.
        b.height = Math.max(imageSize.height + 5, labelSize.height + 2);
        b.height = Math.max(b.height, iconHeight + 6);

        // draw the box only if it's selected
        if (index >= 0 && index < chart.legendSelection.length) {
            // A selected entry gets a frame drawn in the foreground colour.
            if (chart.legendSelection[index]) {
                // The clip is briefly widened so the frame's left edge at x - 3 and its bottom are
                // visible, then restored to the clip paintLegend set.
                g.setClip(legendArea.x - 3, legendArea.y, legendArea.width + 1,
                        legendArea.height + 3);
                g.setColor(chart.getForeground());
                g.drawRect(b.x, b.y, b.width, b.height);
                g.setClip(legendArea.x, legendArea.y, legendArea.width - 2, legendArea.height + 1);
            }
        }
    }

    /**
     * Paint vertical and horizontal scrollers, if necessary.
     */
    private void paintScrollers(Graphics g, Legend legend) {
        // The vertical scroller is only drawn when the area is taller than 25 px, enough for the
        // two 8 px arrows and a minimum 8 px drag box.
        if (verticalScrollerOn && legendArea.height > 25) {
            // paint the vertical scroller on the right of the legend area
            // or on its left if the legend is on the left side

            int y = legendArea.y;
            // It normally sits at the right edge of the area; a left legend puts it 13 px left of
            // the area, inside the 9 px the area was shifted by.
            int x = legendArea.x + legendArea.width - 2;

            if (legend.getLegendPosition() == Legend.LEFT) {
                x = legendArea.x - 13;
            }

            // line
            g.setColor(chart.getBackground().darker());
            // The track is a two-tone line, darker then brighter than the background, drawn the
            // full height of the area.
            g.drawLine(x + 4, y, x + 4, y + legendArea.height);
            g.setColor(chart.getBackground().brighter());
            g.drawLine(x + 5, y, x + 5, y + legendArea.height);

            // up arrow
            paintBox(g, Color.lightGray, x, y, 8, 8, verticalUpArrowPressed);
            // A pressed arrow's glyph moves down one pixel to look sunken.
            y += verticalUpArrowPressed ? 1 : 0;

            g.setColor(Color.black);
            g.drawLine(x + 4, y + 3, x + 4, y + 3);
            g.drawLine(x + 3, y + 4, x + 5, y + 4);
            g.drawLine(x + 2, y + 5, x + 6, y + 5);

            // down arrow
            y = legendArea.y + legendArea.height - 8;
            // The down arrow occupies the last 8 px of the area.
            paintBox(g, Color.lightGray, x, y, 8, 8, verticalDownArrowPressed);
            y += verticalDownArrowPressed ? 1 : 0;

            g.setColor(Color.black);
            g.drawLine(x + 4, y + 5, x + 4, y + 5);
            g.drawLine(x + 3, y + 4, x + 5, y + 4);
            g.drawLine(x + 2, y + 3, x + 6, y + 3);

            y = legendArea.y + 9;
            // The track between the arrows is the area height minus 18.
            int length = legendArea.height - 18; // account for the arrows
            // The drag box is proportional to the visible share of the legend, at least 8 px; an
            // area 120 high over a legend 200 high gives 120 * 102 / 200 = 61.
            int dragBoxLength = Math.max(legendArea.height * length / legendBounds.height, 8);

            // The box moves along the free track length; at position 0.5 in that example it sits
            // 20 px below the track start.
            y += (int) (verticalScrollPosition * (length - dragBoxLength));

            // box
            paintBox(g, Color.lightGray, x, y, 8, dragBoxLength, false);

            // store this rectangle for mouse interaction
            verticalScroller.x = x;
            // The stored rectangle is what handleLegendScrollers hit-tests for dragging and uses
            // for the arrows' x range.
            verticalScroller.y = y;
            verticalScroller.height = dragBoxLength;
            verticalScroller.width = 8;
        }

        // The horizontal scroller needs an area wider than 26 px for the same reason as the
        // vertical one.
        if (horizontalScrollerOn && legendArea.width > 26) {
            // paint the horizontal scroller below the legend area
            int x = legendArea.x - 1;
            // It is drawn in the row just below the area, in the space reserved for it.
            int y = legendArea.y + legendArea.height + 1;

            // line
            g.setColor(chart.getBackground().darker());
            g.drawLine(x, y + 4, x + legendArea.width - 2, y + 4);
            g.setColor(chart.getBackground().brighter());
            g.drawLine(x, y + 5, x + legendArea.width - 2, y + 5);

            // left arrow
            paintBox(g, Color.lightGray, x, y, 8, 8, horizontalLeftArrowPressed);
            // A pressed arrow's glyph moves right one pixel.
            x += horizontalLeftArrowPressed ? 1 : 0;

            g.setColor(Color.black);
            g.drawLine(x + 3, y + 4, x + 3, y + 4);
            g.drawLine(x + 4, y + 3, x + 4, y + 5);
            g.drawLine(x + 5, y + 2, x + 5, y + 6);

            // right arrow
            x = legendArea.x + legendArea.width - 10;
            // The right arrow sits 10 px in from the area's right edge.
            paintBox(g, Color.lightGray, x, y, 8, 8, horizontalRightArrowPressed);
            x += horizontalRightArrowPressed ? 1 : 0;

            g.setColor(Color.black);
            g.drawLine(x + 5, y + 4, x + 5, y + 4);
            g.drawLine(x + 4, y + 3, x + 4, y + 5);
            g.drawLine(x + 3, y + 2, x + 3, y + 6);

            // drag box
            x = legendArea.x + 8;
            // The track starts 8 px into the area and is the area width minus 19.
            int length = legendArea.width - 19; // account for the arrows
            // The drag box is sized like the vertical one: area width times track length divided
            // by legend width, at least 8 px.
            int dragBoxLength = Math.max(legendArea.width * length / legendBounds.width, 8);

            x += (int) (horizontalScrollPosition * (length - dragBoxLength));

            // box
            paintBox(g, Color.lightGray, x, y, dragBoxLength, 8, false);

            // store this rectangle for mouse interaction
            horizontalScroller.x = x;
            // This rectangle gives the y band used for both the horizontal drag box and its
            // arrows.
            horizontalScroller.y = y;
            horizontalScroller.height = 8;
            horizontalScroller.width = dragBoxLength;
        }
    }

    /**
     * Returns the label index of the first stored element rectangle that contains the point, or
     * -1.
     */
    public int getSelectedElement(Point location, Legend legend) {
        if (elementBounds != null && legend.isLegendOn()) {
            // Clicks are only matched inside the painted area, so entries scrolled outside the
            // clip are not hit.
            if (legendArea.contains(location)) {
                for (int j = 0; j < elementBounds.length; j++) {
                    // Skipped entries hold empty rectangles, and Rectangle.contains is false for
                    // those.
                    if (elementBounds[j] != null && elementBounds[j].contains(location)) {
                        return j;
                    }
                }
            }

            return -1;
        }

        return -1;
    }

    /**
     * Handles the legend's scrollers.
     */
    public void handleLegendScrollers(AWTEvent event) {
        // Without any scroller the event is ignored, leaving pressed and dragging flags as they
        // were.
        if (!verticalScrollerOn & !horizontalScrollerOn) {
            return;
        }

        // The event is cast without a check, so callers must pass a MouseEvent.
        int mousePosX = ((MouseEvent) event).getX();
        int mousePosY = ((MouseEvent) event).getY();
        Rectangle b;

        boolean verticalDragBox = false;
        boolean verticalUpArrow = false;
        boolean verticalDownArrow = false;
        b = verticalScroller;
        // Hit tests use closed ranges against the rectangles from the last scroller paint; the
        // vertical arrows reuse the drag box's x range and the top or bottom 8 px of the area.
        verticalDragBox = mousePosX >= b.x && mousePosX <= (b.x + b.width) &
                mousePosY >= b.y && mousePosY <= (b.y + b.height);
        verticalUpArrow = mousePosX >= b.x && mousePosX <= (b.x + b.width) &
                mousePosY >= legendArea.y && mousePosY <= (legendArea.y + 8);
        verticalDownArrow = mousePosX >= b.x && mousePosX <= (b.x + b.width) &
                mousePosY <= (legendArea.y + legendArea.height) &&
                mousePosY >= (legendArea.y + legendArea.height - 8);

        boolean horizontalDragBox = false;
        boolean horizontalLeftArrow = false;
        boolean horizontalRightArrow = false;
        b = horizontalScroller;
        // The horizontal tests use the drag box's y band, with the arrows in the first and last 8
        // px of the area's width.
        horizontalDragBox = mousePosY >= b.y && mousePosY <= (b.y + b.height) &
                mousePosX >= b.x && mousePosX <= (b.x + b.width);
        horizontalLeftArrow = mousePosY >= b.y && mousePosY <= (b.y + b.height) &
                mousePosX >= legendArea.x && mousePosX <= legendArea.x + 8;
        horizontalRightArrow = mousePosY >= b.y && mousePosY <= (b.y + b.height) &
                mousePosX <= (legendArea.x + legendArea.width) &&
                mousePosX >= (legendArea.x + legendArea.width - 8);

        // Hovering over either drag box asks the chart for the hand cursor.
        if (verticalDragBox || horizontalDragBox) {
            chart.nextCursor = HAND_CURSOR;
        }

        switch (event.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                // Press flags follow the hit test, so pressing outside the arrows clears any stale
                // pressed state.
                verticalUpArrowPressed = verticalUpArrow;
                verticalDownArrowPressed = verticalDownArrow;
                horizontalLeftArrowPressed = horizontalLeftArrow;
                horizontalRightArrowPressed = horizontalRightArrow;

                if (verticalDragBox | horizontalDragBox |
                        verticalUpArrow | verticalDownArrow |
                        horizontalLeftArrow | horizontalRightArrow) {

                    // A press on any scroller part switches off the chart's mouse selection so it
                    // does not also act as a chart click.
                    chart.mouseSelectionOn = false;
                }

                // A drag box press starts dragging and remembers the mouse coordinate along that
                // axis.
                if (verticalDragBox) {
                    verticalScrollerDragging = true;
                    dragStart = mousePosY;
                } else if (horizontalDragBox) {
                    horizontalScrollerDragging = true;
                    dragStart = mousePosX;
                } else if (verticalUpArrow) {
                    // The up arrow snaps to a row boundary, working in distance from the bottom:
                    // row heights are summed from the last row until the sum passes the current
                    // distance.
                    long position = Math.round(
                            (1.0 - verticalScrollPosition) * (legendBounds.height - legendArea.height)
                    );
                    int componentPosition = 0;

                    for (int i = rowHeights.length - 1; i >= 0; i--) {
                        componentPosition += rowHeights[i];
                        if (componentPosition > position) {
                            position = componentPosition;
                            break;
                        }
                    }

                    // Example: rows of 20, overflow 80 and position 0.5 give distance 40, the sum
                    // reaches 60, and the new position is 1 - 60/80 = 0.25, one row up.
                    verticalScrollPosition = 1.0 - (double) position / (legendBounds.height - legendArea.height);
                    verticalScrollPosition = Math.max(verticalScrollPosition, 0.0);
                } else if (verticalDownArrow) {
                    // The down arrow sums rows from the top; in the same example 40 becomes 60 and
                    // the position 0.75.
                    long position = Math.round(
                            verticalScrollPosition * (legendBounds.height - legendArea.height)
                    );
                    int componentPosition = 0;

                    for (int i = 0; i < rowHeights.length; i++) {
                        componentPosition += rowHeights[i];
                        if (componentPosition > position) {
                            position = componentPosition;
                            break;
                        }
                    }

                    // Clamping to 1.0 stops the snap from scrolling past the end of the overflow.
                    verticalScrollPosition = (double) position / (legendBounds.height - legendArea.height);
                    verticalScrollPosition = Math.min(verticalScrollPosition, 1.0);
                } else if (horizontalLeftArrow) {
                    // The left and right arrows snap to column boundaries in the same way, using
                    // columnWidths.
                    long position = Math.round(
                            (1.0 - horizontalScrollPosition) * (legendBounds.width - legendArea.width)
                    );
                    int componentPosition = 0;

                    for (int i = columnWidths.length - 1; i >= 0; i--) {
                        componentPosition += columnWidths[i];
                        if (componentPosition > position) {
                            position = componentPosition;
                            break;
                        }
                    }

                    horizontalScrollPosition = 1.0 - (double) position / (legendBounds.width - legendArea.width);
                    horizontalScrollPosition = Math.max(horizontalScrollPosition, 0.0);
                } else if (horizontalRightArrow) {
                    long position = Math.round(
                            horizontalScrollPosition * (legendBounds.width - legendArea.width)
                    );
                    int componentPosition = 0;

                    for (int i = 0; i < columnWidths.length; i++) {
                        componentPosition += columnWidths[i];
                        if (componentPosition > position) {
                            position = componentPosition;
                            break;
                        }
                    }

                    horizontalScrollPosition = (double) position / (legendBounds.width - legendArea.width);
                    horizontalScrollPosition = Math.min(horizontalScrollPosition, 1.0);
                }

                // Every press forces a re-render so the pressed arrows and the new offsets are
                // shown.
                chart.needRender = true;
                chart.repaint();
                break;

            case MouseEvent.MOUSE_RELEASED:
                // Release clears all pressed and dragging state so the next press starts clean.
                verticalUpArrowPressed = false;
                verticalDownArrowPressed = false;
                horizontalLeftArrowPressed = false;
                horizontalRightArrowPressed = false;
                verticalScrollerDragging = false;
                horizontalScrollerDragging = false;
                chart.needRender = true;
                chart.repaint();
                break;

            case MouseEvent.MOUSE_DRAGGED:
                if (verticalScrollerDragging) {
                    chart.nextCursor = HAND_CURSOR;
                    // The drag box length is recomputed the same way as when painting, so mouse
                    // movement maps onto the free track length.
                    int length = legendArea.height - 18;
                    int dragBoxLength = Math.max(legendArea.height * length / legendBounds.height, 8);
                    // The position changes by pixels moved over free track; with a 102 px track
                    // and a 61 px box, 10 px of movement adds 10/41, about 0.24.
                    double delta = (double) (mousePosY - dragStart) / (length - dragBoxLength);

                    // The result is clamped to the 0.0 to 1.0 range.
                    verticalScrollPosition = Math.min(
                            Math.max(verticalScrollPosition + delta, 0.0), 1.0
                    );
                    // dragStart is updated on each event so every delta is measured from the
                    // previous mouse position.
                    dragStart = mousePosY;
                } else if (horizontalScrollerDragging) {
                    chart.nextCursor = HAND_CURSOR;
                    // The horizontal track here is width minus 18, one pixel more than the painted
                    // track.
                    int length = legendArea.width - 18;
                    int dragBoxLength = Math.max(legendArea.width * length / legendBounds.width, 8);
                    double delta = (double) (mousePosX - dragStart) / (length - dragBoxLength);

                    horizontalScrollPosition = Math.min(
                            Math.max(horizontalScrollPosition + delta, 0.0), 1.0
                    );
                    dragStart = mousePosX;
                }

                // Drag events always request a repaint, even when no scroller is being dragged.
                chart.needRender = true;
                chart.repaint();
                break;

            default:
                break;
        }
    }
}
