package com.bridalix.chart;

import java.awt.Color;
import java.io.Serializable;

/**
 * Handles chart legend
 */
public class Legend implements Serializable {
   /**
    * Values accepted by setLegendPosition; any other int is rejected there with an
    * IllegalArgumentException.
    */
   public static final int LEFT = 0, RIGHT = 1, TOP = 2, BOTTOM = 3;
   private boolean on;
   private int columns;
   /**
    * Defaults to RIGHT, so this field always holds one of the four position constants.
    */
   private int position=RIGHT;
   private boolean reverseOn;
   private String[] labels;
   private Color[] colors;
   private String[] images;
   private Color[] labelColors;
   private boolean boxSizeAsFont;

   /**
    * Stores the caller's array itself, not a copy, so later changes to that array show in the
    * legend.
    */
   public void setLegendLabels(String[] labels) {
      this.labels = labels;
   }

   public String[] getLegendLabels() {
      return labels;
   }

   /**
    * Set the legend position.
    *
    * @param position the legend position. (either LEFT, RIGHT, TOP, or BOTTOM)
    * @throws IllegalArgumentException if the position is none of these
    */
   public void setLegendPosition(int position) {
      if (position != this.position) {
         // Checked only on a change: the stored position is always valid, so passing the current
         // value again cannot fail.
         if (position != TOP && position != BOTTOM && position != LEFT && position != RIGHT) {
            throw new IllegalArgumentException("Should be TOP, BOTTOM, LEFT, or RIGHT");
         }
         this.position = position;
      }
   }

   /**
    * Returns the current legend position.
    *
    * @return the legend position. One of LEFT, RIGHT, TOP, or BOTTOM
    */
   public int getLegendPosition() {
      return position;
   }

   /**
    * Set the number of columns in the legend.
    * Negative values are stored as 0, which is the default.
    *
    * @param i the number of columns in the legend.
    */
   public void setLegendColumns(int i) {
      // Clamps, so -3 becomes 0 and getLegendColumns never returns a negative number.
      columns = Math.max(0, i);
   }

   /**
    * Returns the current number of legend columns.
    *
    * @return the number of legend columns.
    */
   public int getLegendColumns() {
      return columns;
   }

   /**
    * Set the reverse-on option for the legend.
    * When on, the rendering sequence of the legend will be in reverse order.
    *
    * @param reverseOn true for legend in reverse order.
    */
   public void setLegendReverseOn(boolean reverseOn) {
      if (reverseOn != this.reverseOn) {
         this.reverseOn = reverseOn;
      }
   }

   /**
    * Returns whether the reverse-on option in on.
    *
    * @return true if legend is in reverse order.
    */
   public boolean isLegendReverseOn() {
      return reverseOn;
   }

   /**
    * Set the on option for the legend.
    *
    * @param on whether to have a visible legend or not
    */
   public void setLegendOn(boolean on) {
      if (on != this.on) {
         this.on = on;
      }
   }

   /**
    * Returns whether the legend is on.
    *
    * @return true if the legend is on.
    */
   public boolean isLegendOn() {
      return on;
   }

   /**
    * Sets the color of each legend element.
    *
    * @param colors an array with the colors used for each legend element.
    */
   public void setLegendColors(Color[] colors) {
      // Keeps the caller's array. setLegendColor may later write into it when the index fits, or
      // replace it with a larger copy.
      this.colors = colors;
   }

   /**
    * Returns the color of each legend element.
    *
    * @return the legend colors
    */
   public Color[] getLegendColors() {
      return colors;
   }

   /**
    * Set the color of one specific legend label.
    * The color array grows as needed.
    *
    * @param index index of the legend label.
    * @param c     the color used for the specific legend label
    */
   public void setLegendColor(int index, Color c) {
      // index must be zero or more, since a negative index throws here or on the store below.
      if (colors == null) {
         colors = new Color[index + 1];
      }
      // Grows to exactly index + 1 slots and keeps earlier entries. For example, length 3 with
      // index 5 gives length 6, and slots 3 and 4 stay null.
      if (index >= colors.length) {
         Color[] temp = new Color[index + 1];
         System.arraycopy(colors, 0, temp, 0, colors.length);
         colors = temp;
      }
      colors[index] = c;
   }

   /**
    * Returns the color used for the specific legend label.
    *
    * @param index index of the legend label.
    * @return the color used for the specific legend label, or null if none is set
    */
   public Color getLegendColor(int index) {
      // An index that is negative or past the end gives null instead of throwing.
      return colors != null && index >= 0 && index < colors.length && colors[index] != null ? colors[index] : null;
   }

   /**
    * Set the color of one specific legend label text.
    * The color array grows as needed.
    *
    * @param index index of the legend label.
    * @param c     the color used for the specific legend label text
    */
   public void setLabelColor(int index, Color c) {
      if (labelColors == null) {
         labelColors = new Color[index + 1];
      }
      // Same growth rule as setLegendColor; slots skipped over read back as null.
      if (index >= labelColors.length) {
         Color[] temp = new Color[index + 1];
         System.arraycopy(labelColors, 0, temp, 0, labelColors.length);
         labelColors = temp;
      }
      labelColors[index] = c;
   }

   /**
    * Returns the color used for the specific legend label text.
    *
    * @param index index of the legend label.
    * @return the color used for the specific legend label text, or null if none is set
    */
   public Color getLabelColor(int index) {
      return labelColors != null && index >= 0 && index < labelColors.length && labelColors[index] != null ? labelColors[index] : null;
   }


   /**
    * Sets an image to be placed in the legend.
    * Indices outside 0..999 are ignored.
    *
    * @param index      index of the legend label.
    * @param imageName  the image name
    */
   public void setLegendImage(int index, String imageName) {
      // Limits the array to 1000 slots; other indices are dropped without error.
      if (index >= 0 && index < 1000) {
         if (images == null) {
            images = new String[index + 1];
         }
         if (index >= images.length) {
            String[] temp = new String[index + 1];
            System.arraycopy(images, 0, temp, 0, images.length);
            images = temp;
         }
         images[index] = imageName;
      }
   }

   /**
    * Returns the name of the image to be placed in the legend for the
    * specific legend label.
    *
    * @param index index of the legend label.
    * @return the image name, or null if none is set
    */
   public String getLegendImage(int index) {
      return images != null && index >= 0 && index < images.length ? images[index] : null;
   }

   /**
    * Returns whether the font or the default size should be used for the legend boxes in the legend.
    *
    * @return true if the font should be the size of the legend boxes.
    */
   public boolean isLegendBoxSizeAsFont() {
      return boxSizeAsFont;
   }

   /**
    * Set whether the font or the default size should be used for the legend boxes in the legend.
    *
    * @param boxSizeAsFont true to make the legend boxes the size of the font.
    */
   public void setLegendBoxSizeAsFont(boolean boxSizeAsFont) {
      this.boxSizeAsFont = boxSizeAsFont;
   }
}
