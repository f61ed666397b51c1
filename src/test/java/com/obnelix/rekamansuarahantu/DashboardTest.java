/*
 * Robolectric tests of the launcher activity and its grid. launch resolves the launcher activity
 * from the manifest, builds it through setup and idles the main looper. The tests then check the
 * grid contents, the options menu, the share chooser and the up action, and save a rendered image
 * of the screen. The last test drives ColumnGridLayoutManager directly with RecyclerViews of set
 * widths to check how the column count follows the width and a resource switch.
 */
package com.obnelix.rekamansuarahantu;

import static com.obnelix.rekamansuarahantu.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest {

    /** Starts the activity that the manifest names as the launcher, as the host does. */
    @SuppressWarnings("unchecked")
    static ActivityController<DashboardActivity> launch() throws Exception {
        // Matches MAIN/LAUNCHER intents within this package only. get(0) fails if the manifest
        // declares no such activity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> launchers = app().getPackageManager().queryIntentActivities(main, 0);
        // The class is loaded by name from the first match and cast without a check.
        Class<DashboardActivity> launcher = (Class<DashboardActivity>) Class.forName(launchers.get(0).activityInfo.name);
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(launcher).setup();
        // Idling runs the work that setup posted to the main looper before the tests inspect
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void launcherShowsTheDashboard() throws Exception {
        ActivityController<DashboardActivity> controller = launch();
        DashboardActivity activity = controller.get();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);

        assertEquals(1, grid.getChildCount());
        assertEquals("Rate this app", ((Button) grid.getChildAt(0)).getText().toString());
        ColumnGridLayoutManager layoutManager = (ColumnGridLayoutManager) grid.getLayoutManager();
        // The span count in use equals what computeColumnSpanCount gives for base 2 at the grid's
        // laid-out width.
        assertEquals(layoutManager.computeColumnSpanCount(2), layoutManager.getSpanCount());
        MenuItem share = shadowOf(activity).getOptionsMenu().findItem(R.id.share);
        assertEquals("Share", share.getTitle().toString());
        assertNotNull(share.getIcon());
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());

        View window = activity.getWindow().getDecorView();
        // Draws the whole decor view and writes it to target/dashboard.png, relative to the
        // working directory. FileOutputStream throws if that directory does not exist.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        controller.pause().stop().destroy();
        // Destroying the activity detaches the grid's adapter.
        assertNull(grid.getAdapter());
    }

    @Test
    public void shareStartsAChooserWithTheAppLink() throws Exception {
        DashboardActivity activity = launch().get();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text ends with this app's store details id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.obnelix.rekamansuarahantu"));
    }

    @Test
    public void upFinishesTheDashboard() throws Exception {
        Activity activity = launch().get();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    /**
     * Lays out a bare RecyclerView at the given width and 100 px high, so getWidth reports that
     * width without a parent.
     */
    private static RecyclerView gridOfWidth(Context context, int width) {
        RecyclerView view = new RecyclerView(context);
        view.layout(0, 0, width, 100);
        return view;
    }

    @Test
    public void columnCountFollowsTheWidth() {
        // Screen 320 px and base 2 aim at 160 px columns: 1000 px gives 6 columns of 166 px.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(app(), 2);
        layoutManager.recyclerViewRef = new WeakReference<>(gridOfWidth(app(), 1000));
        assertEquals(6, layoutManager.computeColumnSpanCount(2));
        layoutManager.recyclerViewRef = new WeakReference<>(gridOfWidth(app(), 300));
        // 300 px gives 2, the base count.
        assertEquals(2, layoutManager.computeColumnSpanCount(2));

        // With use_adaptive_columns overridden to false, the base 2 is returned whatever the
        // width.
        Context fixedColumns = TestSupport.overriding(app(), R.bool.use_adaptive_columns, false);
        layoutManager.recyclerViewRef = new WeakReference<>(gridOfWidth(fixedColumns, 1000));
        assertEquals(2, layoutManager.computeColumnSpanCount(2));

        // Not laid out yet: unchanged now, recomputed on the first layout.
        RecyclerView unlaid = new RecyclerView(app());
        unlaid.setLayoutManager(layoutManager);
        layoutManager.recyclerViewRef = new WeakReference<>(unlaid);
        assertEquals(2, layoutManager.computeColumnSpanCount(2));
        unlaid.layout(0, 0, 1000, 100);
        // Dispatching the global layout event makes the manager recompute, here to 6 for 1000 px.
        unlaid.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(6, layoutManager.getSpanCount());
    }
}
