/*
 * Builds intents for sharing and for opening links, and tells from the device manufacturer which
 * app store a Play query must be rewritten for. The query helpers take the part of a store link
 * that follows the path, such as details?id=<package>, and return an empty string when they have
 * no mapping, so callers can test for emptiness.
 */
package com.obnelix.rekamansuarahantu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class ShareHelper
{
   /**
    * A chooser for sharing the app's name and its store page as plain text.
    */
   public static Intent createShareIntent(Activity activity)
   {
      String appName = activity.getString(R.string.app_name);
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_SUBJECT, appName);
      // The store link uses this app's own package name, so no configuration is needed.
      intent.putExtra(Intent.EXTRA_TEXT, appName + " http://play.google.com/store/apps/details?id=" + activity.getPackageName());
      return Intent.createChooser(intent, activity.getString(R.string.options_menu_share));
   }

   /**
    * Views appLink, or webLink when no activity can take appLink.
    */
   public static void openLink(Context context, String appLink, String webLink)
   {
      try
      {
         // If no installed activity handles appLink, webLink is tried. The second startActivity is
         // not inside the try, so a failure there propagates to the caller.
         context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)));
      }
      catch (ActivityNotFoundException e)
      {
         context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)));
      }
   }

   /**
    * Amazon's devices get their apps from Amazon's store.
    */
   public static boolean isAmazon()
   {
      // The comparison ignores case, and it is false when MANUFACTURER is null.
      return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
   }

   /**
    * Android on Windows gets its apps from Microsoft's store.
    */
   public static boolean usesOtherStore()
   {
      // A case-sensitive prefix match, guarded against a null manufacturer.
      return null != Build.MANUFACTURER && Build.MANUFACTURER.startsWith("Microsoft");
   }

   /**
    * The Amazon store query for a Play query: a package's page, or a developer's apps; "" for any
    * other query.
    */
   public static String getAmazonAppQuery(String playQuery)
   {
      if (playQuery.startsWith("details?id="))
      {
         // Example: details?id=com.example.app becomes android?p=com.example.app, and
         // developer?id=Name becomes android?s=Name&showAll=1.
         return "android?p=" + playQuery.substring("details?id=".length());
      }
      else if (playQuery.startsWith("developer?id="))
      {
         return "android?s=" + playQuery.substring("developer?id=".length()) + "&showAll=1";
      }
      return "";
   }

   /**
    * Microsoft's store link for a Play query: a search for the package; "" for any other query.
    */
   public static String getStoreLink(Context context, String playQuery)
   {
      if (playQuery.startsWith("details?id="))
      {
         // Example: details?id=com.example.app gives a store search for com.example.app. Developer
         // queries have no mapping here, and the context is not used.
         return "ms-windows-store://search/?query=" + playQuery.substring("details?id=".length());
      }
      return "";
   }
}
