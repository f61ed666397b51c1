/*
 * Reads display-related values: a boolean resource flag for adaptive columns, and the current
 * screen width in pixels.
 */
package com.obnelix.rekamansuarahantu;

import android.content.Context;

public class DisplayHelper
{
   public static boolean useAdaptiveColumns(Context context)
   {
      // This is a bool resource, so its value can vary with resource qualifiers.
      return context.getResources().getBoolean(R.bool.use_adaptive_columns);
   }

   /**
    * The display's width in pixels.
    */
   public static int getScreenWidth(Context context)
   {
      return context.getResources().getDisplayMetrics().widthPixels;
   }
}
