/*
 * Keeps the action bar visible and turns on the content ad, the two choices made by the hooks it
 * overrides.
 */
package com.obnelix.rekamansuarahantu;

/**
 * The launcher: the dashboard of the app's sections, with the Share action in the action bar.
 */
public class MainActivity extends DashboardActivity
{
   @Override
   protected boolean shouldHideActionBar()
   {
      return false;
   }

   @Override
   protected boolean shouldShowContentAd()
   {
      return true;
   }
}
