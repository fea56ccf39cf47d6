/*
 * Robolectric tests that drive MainActivity through its screen: the navigation drawer and its
 * share, rate and more-apps items, the toolbar's downloads action, the order in which back closes
 * things, the rating overlay, the server alert dialogs and the permission result. Each test gets a
 * new activity from Host.start() in setUp and finds its views by id. Started intents, toasts and
 * dialogs are read back through Robolectric shadows. started() idles the main looper first, so
 * work posted by a click has run before anything is checked.
 */
package com.almelix.freedownload.music.mp3downloader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.almelix.freedownload.music.mp3downloader.R;
import com.almelix.freedownload.music.mp3downloader.model.PreferencesManager;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity activity;
    private DrawerLayout drawer;
    /**
     * Market URI that rate, more apps and a successful rating are all expected to open. It is
     * built from the activity's own package name, so it follows the application id of the test
     * build.
     */
    private String storePage;

    @Before
    public void setUp() throws Exception {
        activity = Host.start().get();
        drawer = activity.findViewById(R.id.drawerLayout);
        storePage = "market://details?id=" + activity.getPackageName();
    }

    /**
     * Runs pending main-looper work, then takes the next intent the activity started. Robolectric
     * removes that intent from its queue, so each call consumes one start and the calls must
     * follow the order of the actions. With nothing started it returns null, and the caller then
     * throws NullPointerException.
     */
    private Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Waits through Host.settle until the drawer's open state equals open, so the next check or
     * action does not run while the drawer is still moving.
     */
    private void settleDrawer(boolean open) throws InterruptedException {
        Host.settle(drawer, () -> drawer.isDrawerOpen(GravityCompat.START) == open);
    }

    @Test
    public void theDrawerOpensFromTheToolbarAndItsItemsShareOrOpenTheStore() throws Exception {
        MaterialToolbar toolbar = activity.findViewById(R.id.topAppBar);
        // The navigation icon is an ImageButton child of the toolbar. Clicking every ImageButton
        // child opens the drawer from the icon without knowing its index.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        settleDrawer(true);
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();

        menu.performIdentifierAction(R.id.share, 0);
        // Share starts a chooser, so the actual send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the https store link, while rate and more apps open the market: URI.
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), send.getStringExtra(Intent.EXTRA_TEXT));
        // Share also closes the drawer, and the test waits for that before it uses the next item.
        settleDrawer(false);

        menu.performIdentifierAction(R.id.rate, 0);
        assertEquals(storePage, started().getDataString());
        // More apps is expected to open the same store page as rate.
        menu.performIdentifierAction(R.id.more_apps, 0);
        assertEquals(storePage, started().getDataString());
    }

    @Test
    public void theToolbarOpensTheDownloadsScreenOnce() throws Exception {
        // The downloads screen is already open, so pressing the toolbar action again must not push
        // a second back-stack entry. Idling lets any pending fragment transaction run before the
        // entries are counted.
        Host.openDownloads(activity);
        ((MaterialToolbar) activity.findViewById(R.id.topAppBar)).getMenu().performIdentifierAction(R.id.download_folder, 0);
        Host.idleUntil(() -> true);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void backClosesPanelDrawerAndScreenThenAsksBeforeExit() throws Exception {
        // The home fragment sits in frameLayout at start, and its panel field is reached directly
        // from this package.
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        home.mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        Host.settle(home, SlidingUpPanelLayout.PanelState.EXPANDED);
        // The first back press only collapses the expanded panel.
        activity.onBackPressed();
        Host.settle(home, SlidingUpPanelLayout.PanelState.COLLAPSED);

        drawer.openDrawer(GravityCompat.START);
        settleDrawer(true);
        // With the panel collapsed and the drawer open, back closes the drawer.
        activity.onBackPressed();
        settleDrawer(false);

        Host.openDownloads(activity);
        // Back then pops the downloads screen, and home is in frameLayout again.
        activity.onBackPressed();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof HomeFragment);

        View exit = activity.findViewById(R.id.backAd_constraintLayout);
        // On home with nothing open, back shows the exit overlay instead of finishing.
        activity.onBackPressed();
        assertTrue(exit.isShown());
        // Clicking the overlay dismisses it; the two presses after that finish the activity.
        exit.performClick();
        assertFalse(exit.isShown());
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A fresh activity checks the other way out: the tap-exit button on the overlay finishes
        // it at once.
        MainActivity other = Host.start().get();
        other.onBackPressed();
        other.findViewById(R.id.tapExit_button).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void theRatingOverlayNeedsStarsSavesThemAndHidesOnCloseOrOutside() throws Exception {
        View overlay = activity.findViewById(R.id.rating_relativeLayout);
        View card = activity.findViewById(R.id.rating_constraintLayout);
        overlay.setVisibility(View.VISIBLE);
        // With no stars set, rate shows a toast and leaves the overlay up.
        activity.findViewById(R.id.ratingRate_button).performClick();
        assertEquals("Rate App First", ShadowToast.getTextOfLatestToast());
        assertTrue(overlay.isShown());

        ((MaterialRatingBar) activity.findViewById(R.id.rate_ratingBar)).setRating(4);
        activity.findViewById(R.id.ratingRate_button).performClick();
        // Four stars are stored in the config through PreferencesManager; then the overlay hides
        // and the store page opens.
        assertEquals(4f, PreferencesManager.getInstance(activity).getConfigData().getRating(), 0f);
        assertFalse(overlay.isShown());
        assertEquals(storePage, started().getDataString());

        overlay.setVisibility(View.VISIBLE);
        activity.findViewById(R.id.ratingClose_button).performClick();
        assertFalse(overlay.isShown());

        overlay.setVisibility(View.VISIBLE);
        // Waits for layout, because the card has no size or position before it and the touch point
        // would not land on the card.
        Host.idleUntil(() -> card.getWidth() > 0);
        // A point two pixels inside the card's top-left corner. Left and top are relative to the
        // card's parent, so the touch is only inside the card if the overlay is that parent.
        float x = card.getLeft() + 2, y = card.getTop() + 2;
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        Host.idleUntil(() -> true);
        // A down and up inside the card leave the overlay shown; a click on the overlay itself
        // then hides it.
        assertTrue(overlay.isShown());
        overlay.performClick();
        assertFalse(overlay.isShown());
    }

    @Test
    public void serverAlertsAskToInstallOrInsistOnAnUpdate() throws Exception {
        // Host.call runs the activity's Showalert with these arguments. Type 1 gives a cancelable
        // install prompt whose positive button opens the URI passed as the third argument.
        Host.call(activity, "Showalert", 1, "file:///none.png", "market://details?id=other", "");
        AlertDialog install = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(install.isShowing() && shadowOf(install).isCancelable());
        assertEquals("IMPORTANT MESSAGE!", ((TextView) install.findViewById(R.id.title)).getText().toString());
        assertEquals("No", install.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=other", started().getDataString());

        // Type 2 is the forced update: it is not cancelable and its negative button is hidden, so
        // the positive button is the only way out.
        Host.call(activity, "Showalert", 2, "file:///none.png", "market://details?id=update", "");
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(update).isCancelable());
        assertEquals("UPDATE HERE", update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(update.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=update", started().getDataString());
    }

    @Test
    public void permissionsAreGrantedOnlyWhenAllThreeAre() {
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        // Request code 1 comes with one result per entry of PERMISSIONS. A single denied result
        // clears mPermissionGranted and shows a toast, even though the other two are granted.
        activity.onRequestPermissionsResult(1, activity.PERMISSIONS, new int[]{granted, granted, granted});
        assertTrue(activity.mPermissionGranted);
        activity.onRequestPermissionsResult(1, activity.PERMISSIONS, new int[]{granted, denied, granted});
        assertFalse(activity.mPermissionGranted);
        assertEquals("Permission Not Granted", ShadowToast.getTextOfLatestToast());
    }
}
