/*
 * Opens the store page named by a string resource, choosing by store setup: Amazon through an amzn
 * link with a web fallback, another store through ShareHelper's link, otherwise a market link with
 * a Google Play web fallback.
 */
package com.obnelix.rekamansuarahantu;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1581660926_14c3b92bb1 {
	
	public void runIntent(final Context ctx) {
		String sublink = ctx.getApplicationContext().getResources().getString(R.string.Googleplay_1581660926_14c3b92bb1_sublink);
    	if(ShareHelper.isAmazon()) {
        	String appQuery = ShareHelper.getAmazonAppQuery(sublink);
        	if(appQuery.length() > 0) {
        		ShareHelper.openLink(ctx, "amzn://apps/" + appQuery, "http://www.amazon.com/gp/mas/dl/" + appQuery);
        	} else {
        		Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        	}
    	} else if(ShareHelper.usesOtherStore()) {
    		String storeLink = ShareHelper.getStoreLink(ctx, sublink);
    		// Nothing is opened when no link is found for the other store.
    		if(storeLink != null && !storeLink.equals("")) {
        		ShareHelper.openLink(ctx, storeLink, storeLink);
    		}
    	} else {
    		String appLink = "market://" + sublink;
    		String webLink = "http://play.google.com/store/";
    		if(sublink.startsWith("details?") || sublink.startsWith("developer?")) {
    			webLink += "apps/";
    		} else if(sublink.startsWith("dev?")) {
    			webLink = "https://play.google.com/store/apps/";
    		}
    		webLink += sublink;
    		ShareHelper.openLink(ctx, appLink, webLink);
    	}
	}
}
