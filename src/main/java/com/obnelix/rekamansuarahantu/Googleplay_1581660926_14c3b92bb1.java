package com.obnelix.rekamansuarahantu;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1581660926_14c3b92bb1 {
	
	public void runIntent(final Context ctx) {
		String instanceId = ctx.getApplicationContext().getResources().getString(R.string.Googleplay_1581660926_14c3b92bb1_sublink);
    	if(ShareHelper.isAmazon()) {
        	String appId = ShareHelper.getAmazonAppQuery(instanceId);
        	// An empty app query shows a toast instead of opening a link.
        	if(appId.length() > 0) {
        		ShareHelper.openLink(ctx, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
        	} else {
        		Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        	}
    	} else if(ShareHelper.usesOtherStore()) {
    		String windowsId = ShareHelper.getStoreLink(ctx, instanceId);
    		// No store link means nothing opens and no message is shown.
    		if(windowsId != null && !windowsId.equals("")) {
        		ShareHelper.openLink(ctx, windowsId, windowsId);
    		}
    	} else {
    		String appLink = "market://" + instanceId;
    		String webLink = "http://play.google.com/store/";
    		if(instanceId.startsWith("details?") || instanceId.startsWith("developer?")) {
    			webLink += "apps/";
    		} else if(instanceId.startsWith("dev?")) {
    			webLink = "https://play.google.com/store/apps/";
    		}
    		webLink += instanceId;
    		ShareHelper.openLink(ctx, appLink, webLink);
    	}
	}
}
