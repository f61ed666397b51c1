/*
 * Shares options-menu handling between activities: only the Up button is acted on, and every other
 * item is left to the caller.
 */
package com.obnelix.rekamansuarahantu;

import android.app.Activity;
import android.view.MenuItem;

public class MenuHelper
{
   /**
    * Handles Up by finishing the activity; returns whether the item was handled.
    */
   public static boolean handleOptionsItem(Activity activity, MenuItem item)
   {
      if (android.R.id.home == item.getItemId())
      {
         // Finishing returns to whatever activity is below this one in the back stack.
         activity.finish();
         return true;
      }
      return false;
   }
}
