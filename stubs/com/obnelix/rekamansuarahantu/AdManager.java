package com.obnelix.rekamansuarahantu;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this project does not rebuild: it loads no ads, so the
 * content-ad container is hidden.
 */
public class AdManager
{
   public static void loadContentAd(Activity activity, LinearLayout adLayout)
   {
      if (null != adLayout)
      {
         adLayout.setVisibility(View.GONE);
      }
   }

   public static void notifyActivityCreated()
   {
   }
}
