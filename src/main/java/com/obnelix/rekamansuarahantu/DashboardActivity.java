/*
 * Base class for dashboard activities. On create it either hides the action bar or finds this
 * activity's position among the section class names, loads a content ad when the subclass asks for
 * one, and notifies AdManager. Subclasses make both choices through the two abstract methods. The
 * options menu adds a share action, and any other item goes to MenuHelper first and then to the
 * default handling.
 */
package com.obnelix.rekamansuarahantu;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Base activity for dashboard screens.
 */
public abstract class DashboardActivity extends AndromoRecyclerActivity
{
   private ImageView backgroundImage;
   int sectionIndex = -1;  // -1 while this activity isn't found among the section classes

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // When the action bar is hidden, the section lookup is skipped and sectionIndex stays -1.
      if (shouldHideActionBar())
      {
         ActionBar actionBar = getSupportActionBar();

         if (null != actionBar)
         {
            actionBar.hide();
         }
      }

      else if (-1 == sectionIndex)
      {
         String[] classes = getSectionClassNames();
         String activityName = getClass().getName();
         String packageName = getPackageName() + ".";
         sectionIndex = -1;
         int index = 0;

         for (String aClass : classes)
         {
            // Matches the full class name, which is the package name, a dot and the listed entry;
            // the index is zero-based.
            if (activityName.equals(packageName + aClass))
            {
               sectionIndex = index;
               break;
            }
            ++index;
         }
      }


      /*
       * Start or reload the ad if there's one.
       */
      if (shouldShowContentAd())
      {
         // Relies on the layout having R.id.contentAdLayout whenever shouldShowContentAd returns
         // true.
         LinearLayout adLayout = findViewById(R.id.contentAdLayout);
         AdManager.loadContentAd(this, adLayout);
      }

      // Called on every create, whether or not an ad was loaded.
      AdManager.notifyActivityCreated();
   }



   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Inflate the menu; this adds items to the action bar if it is present.
      MenuInflater menuInflater = getMenuInflater();

      if (null != menuInflater)
      {
         menuInflater.inflate(R.menu.dashboard_options_menu, menu);
      }

      // Added in code after inflating and always shown as an action; onOptionsItemSelected handles
      // its clicks.
      MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

      if (null != menuItem)
      {
         menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         menuItem.setIcon(R.drawable.ic_share_black_24dp);
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();

      if (null != backgroundImage)
      {
         // Clears both drawables so the view no longer holds image references after the activity
         // is destroyed.
         backgroundImage.setImageDrawable(null);
         backgroundImage.setBackgroundDrawable(null);
         backgroundImage = null;
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Handle action bar item clicks here. The action bar will
      // automatically handle clicks on the Home/Up button, so long
      // as you specify a parent activity in AndroidManifest.xml.

      int itemId = item.getItemId();

      switch (itemId)
      {
         case R.id.share:
            startActivity(ShareHelper.createShareIntent(this));
            return true;

         default:
            // The superclass handles the item only when MenuHelper returns false.
            boolean result = MenuHelper.handleOptionsItem(this, item);
            return result || super.onOptionsItemSelected(item);
      }
   }


   @Override
   public void onPause()
   {
      super.onPause();
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onStart()
   {
      super.onStart();
   }

   @Override
   public void onStop()
   {
      super.onStop();
   }

   protected abstract boolean shouldHideActionBar();
   protected abstract boolean shouldShowContentAd();
}
