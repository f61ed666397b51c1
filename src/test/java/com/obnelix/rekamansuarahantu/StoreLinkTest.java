/*
 * Checks which store link the app opens. Each test triggers the link, either by a dashboard grid
 * click or by Googleplay_1581660926_14c3b92bb1.runIntent, then pops the next activity started on
 * the Robolectric application shadow and compares its VIEW data URI. The manufacturer set through
 * ShadowBuild picks the link scheme, and a context overriding the sublink string shows which
 * stores start nothing and show a toast instead. Each check takes one intent off the shadow's
 * queue, so runIntent calls and checks must stay paired in order.
 */
package com.obnelix.rekamansuarahantu;

import static com.obnelix.rekamansuarahantu.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    /**
     * Plain web form of the store page, expected only when no activity resolves the market link.
     */
    private static final String WEB_LINK = "http://play.google.com/store/apps/details?id=com.obnelix.rekamansuarahantu";

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String nextViewedLink() {
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    @Test
    public void theDashboardButtonOpensThePlayStorePage() throws Exception {
        RecyclerView grid = DashboardTest.launch().get().findViewById(R.id.recycler_view);
        grid.getChildAt(0).performClick();
        assertEquals("market://details?id=com.obnelix.rekamansuarahantu", nextViewedLink());
    }

    @Test
    public void withoutAStoreAppTheWebPageOpens() {
        // With activity checking on, the shadow starts only intents that the package manager
        // resolves, so the market link fails and only the web link registered for the fake browser
        // below can open.
        shadowOf(app()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(view(WEB_LINK), browser);

        new Googleplay_1581660926_14c3b92bb1().runIntent(activity);
        assertEquals(WEB_LINK, nextViewedLink());
    }

    @Test
    public void otherStoresGetTheirOwnLinks() {
        ShadowBuild.setManufacturer("Amazon");
        new Googleplay_1581660926_14c3b92bb1().runIntent(activity);
        assertEquals("amzn://apps/android?p=com.obnelix.rekamansuarahantu", nextViewedLink());

        // A developer-page sublink replaces the app page; for the Amazon scheme the test expects
        // no activity and the unable_to_open_market_link toast.
        Context developerPage = TestSupport.overriding(activity, R.string.Googleplay_1581660926_14c3b92bb1_sublink, "dev?id=123");
        new Googleplay_1581660926_14c3b92bb1().runIntent(developerPage);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(app().getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        ShadowBuild.setManufacturer("Microsoft Corporation");
        new Googleplay_1581660926_14c3b92bb1().runIntent(activity);
        assertEquals("ms-windows-store://search/?query=com.obnelix.rekamansuarahantu", nextViewedLink());
        // The Windows store scheme also starts nothing for the developer sublink.
        new Googleplay_1581660926_14c3b92bb1().runIntent(developerPage);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
