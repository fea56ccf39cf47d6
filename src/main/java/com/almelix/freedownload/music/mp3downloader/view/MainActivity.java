/*
 * Runs the app's only activity: it hosts the home and downloads fragments in one frame and drives
 * a Fetch download manager. Fetch events go into a shared FileAdapter and are saved through
 * PreferencesManager's config data. It also shows a rating overlay, an exit overlay with a native
 * ad, and dialogs driven by a remote JSON file. initViews must run before initListeners and before
 * onResume, because both use the views and the Fetch instance that initViews creates.
 * startDownload saves the pending item as the config's current download before it enqueues, and
 * onAdded reads that item back to get the thumbnail and title.
 */
package com.almelix.freedownload.music.mp3downloader.view;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.almelix.freedownload.music.mp3downloader.R;
import com.almelix.freedownload.music.mp3downloader.adapter.FileAdapter;
import com.almelix.freedownload.music.mp3downloader.listener.ActionListener;
import com.almelix.freedownload.music.mp3downloader.model.MediaScanner;
import com.almelix.freedownload.music.mp3downloader.model.MyDownload;
import com.almelix.freedownload.music.mp3downloader.model.PreferencesManager;
import com.almelix.freedownload.music.mp3downloader.util.Util;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;
import com.onesignal.OneSignal;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.DefaultFetchNotificationManager;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.DownloadNotification;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.IOException;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ActionListener so that the FileAdapter, which receives this activity as its listener,
 * can send row actions (pause, resume, remove, delete, play, complete) back here.
 */
public class MainActivity extends AppCompatActivity implements ActionListener {

    /**
     * Holds both the downloads restored from saved config data and the live ones, and the fetch
     * listener keeps it updated as download events arrive.
     */
    public FileAdapter mFileAdapter;
    /**
     * Assigned in initViews; the notification manager's getFetchInstanceForNamespace returns this
     * field, and onResume uses it, so it must be set before either runs.
     */
    private Fetch mFetch;

    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private MaterialToolbar mMaterialToolbar;
    private PreferencesManager mPreferencesManager;

    private ConstraintLayout mRatingConstraintLayout;
    private RelativeLayout mRatingRelativeLayout;
    private MaterialRatingBar mMaterialRatingBar;
    private Button mRateCloseButton;
    private Button mRateButton;

    private ConstraintLayout mBackAdConstraintLayout;
    private Button mTapExitButton;

    private RequestQueue mQueue;
    private Context mContext;
    //---------------- App Id.......Check ---------------------------
    String packagePart1 = "com.ble";
    /**
     * The four parts are joined in onCreate and compared with getPackageName(); any mismatch ends
     * in the deliberate null dereference there.
     */
    String packagePart2 = "uapp.freed";
    String packagePart3 = "ownload.mu";
    String packagePart4 = "sic.mp3downloader";
    //---------------- Permission Check---------------------------
    final int PERMISSION_ALL = 1;
    /**
     * The order matters: onRequestPermissionsResult checks grantResults at indexes 0, 1 and 2,
     * which match these three entries in this order.
     */
    String[] PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Starts false and becomes true only once all permissions are granted. The Fetch enqueue error
     * callback reads it to choose between a toast and a log line.
     */
    boolean mPermissionGranted = false;







    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps run in this order: package check, push SDK, remote alert request, ads SDK,
        // views, listeners, then the permission request. After that, an intent whose
        // Util.STARTED_FROM extra is true (set by download notifications) opens DownloadFragment
        // through changeFragment. Otherwise HomeFragment is added with no back-stack entry, so it
        // becomes the root screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //---------------- App Id.......Check ---------------------------
        // Crashes on purpose when the package name differs
        if (getPackageName().compareTo(packagePart1+packagePart2+packagePart3+packagePart4)!=0) {
            ((String) null).getBytes();
        }


        //--------------------call OneSignal ------------------------------
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        //---------------- Volley new Request Queue--------------------
        mContext = this;
        // A single queue is created per activity instance and used for the remote alert request
        // below.
        mQueue = Volley.newRequestQueue(this);

        //---------------------------------------------------------
        //-----------------Call Json For get Server Data
        //---------------------------------------------------------
        String url = "https://config.example/app/a5.json";
        // The response must hold an "rcontrol" array whose entries have urlimg, alert, urlapp and
        // test. Each entry calls Showalert, so two entries with alert 1 or 2 open two dialogs.
        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing key, or a value of the wrong type, throws JSONException. The catch
                    // sits outside the loop, so any entries after the bad one are skipped.
                    JSONArray array = response.getJSONArray("rcontrol");
                    for (int i = 0; i < array.length(); i++) {

                        JSONObject entry = array.getJSONObject(i);
                        String imgUrl = entry.getString("urlimg");
                        int alert = entry.getInt("alert");
                        String appUrl = entry.getString("urlapp");
                        String test = entry.getString("test");
                        //-----------------Call Method ---------------
                        Showalert(alert, imgUrl, appUrl, test);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged, and no dialog appears.
                error.printStackTrace();
            }
        });
        mQueue.add(request);
        mQueue.getCache().clear();

        //---------------- Google Ads initialize----------------
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // Only logs completion; nothing else waits on the SDK being ready.
                Log.d("TAG", "Init Complete");
            }
        });
        //---------------------initViews-------------------
        initViews();
        initListeners();

        //--------------------Permission--------------------
        if (!hasPermissions(this, PERMISSIONS)) {
            // The request is asynchronous and its result arrives in onRequestPermissionsResult.
            // Until then mPermissionGranted stays false.
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        } else {
            mPermissionGranted = true;
        }
        //--------------------Fragment-------------------
        if (getIntent().getBooleanExtra(Util.STARTED_FROM, false))
            changeFragment(new DownloadFragment());
        else
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frameLayout, new HomeFragment())
                    .commit();
    }

    //----------------------initViews-------------------
    private void initViews() {

        // Every view field is looked up here, and initListeners dereferences them, so these
        // lookups must come first.
        mDrawerLayout = findViewById(R.id.drawerLayout);
        mNavigationView = findViewById(R.id.navigation);
        mMaterialToolbar = findViewById(R.id.topAppBar);

        mRatingConstraintLayout = findViewById(R.id.rating_constraintLayout);
        mRatingRelativeLayout = findViewById(R.id.rating_relativeLayout);
        mMaterialRatingBar = findViewById(R.id.rate_ratingBar);
        mRateCloseButton = findViewById(R.id.ratingClose_button);
        mRateButton = findViewById(R.id.ratingRate_button);

        mBackAdConstraintLayout = findViewById(R.id.backAd_constraintLayout);
        mTapExitButton = findViewById(R.id.tapExit_button);

        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mMaterialToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_closed);
        mDrawerLayout.addDrawerListener(actionBarDrawerToggle);
        // syncState draws the toggle icon to match the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();

        mPreferencesManager = PreferencesManager.getInstance(this);
        // On first run there is no config data yet, so it is created with the folder that
        // Util.createDownloadFolder returns for "/Music".
        if (mPreferencesManager.getConfigData() == null)
            mPreferencesManager.createConfigData(Util.createDownloadFolder("/Music"));
        // Copies the saved folder into the static Util.DOWNLOAD_LOCATION, which startDownload and
        // isInDownloadFolder use to build and check file paths.
        Util.DOWNLOAD_LOCATION = mPreferencesManager.getConfigData().getDownloadLocation();

        // Fetch runs at most 3 downloads at once under Util.FETCH_NAMESPACE. The notification
        // manager subclass below changes how notifications are built.
        final FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(3)
                .setNamespace(Util.FETCH_NAMESPACE)
                .setNotificationManager(new DefaultFetchNotificationManager(this) {
                    @Override
                    public Fetch getFetchInstanceForNamespace(@NonNull String namespace) {
                        // Returns the activity's mFetch field, which is read when this method is
                        // called and not when the builder is created. It is assigned only after
                        // build() returns.
                        return mFetch;
                    }

                    @Override
                    public void updateNotification(@NotNull NotificationCompat.Builder builder, @NotNull DownloadNotification downloadNotification, @NotNull Context context) {
                        // Progress updates rebuild the same notification many times, and this
                        // keeps it from sounding or vibrating on each update.
                        builder.setOnlyAlertOnce(true);
                        Intent notificationIntent = new Intent(context, MainActivity.class);
                        // The extra makes onCreate open the downloads screen when the notification
                        // starts a new activity instance.
                        notificationIntent.putExtra(Util.STARTED_FROM, true);
                        // With SINGLE_TOP, an instance already at the top of the task is reused,
                        // so onCreate and its STARTED_FROM check do not run again in that case.
                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Request code 0 with FLAG_UPDATE_CURRENT means every download
                        // notification shares one PendingIntent, and its extras are overwritten
                        // each time.
                        PendingIntent intent = PendingIntent.getActivity(context, 0,
                                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentIntent(intent);
                        // The default manager fills in the rest of the notification after the
                        // content intent is set.
                        super.updateNotification(builder, downloadNotification, context);
                    }
                })
                .build();

        // Returns the Fetch instance built from this configuration. Its listener is added only in
        // onResume.
        mFetch = Fetch.Impl.getInstance(fetchConfiguration);
        mFileAdapter = new FileAdapter(this, this);
        // Restores the saved download list into the adapter before any new Fetch events arrive.
        mFileAdapter.addPreviousDownloadedItems(mPreferencesManager.getConfigData().getMyDownloadList());

        //----------------------------Google Native Ads---------------------------
        //--------------------Call Google Ads Ids-----------------------
        AdLoader.Builder builder = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000");
        //-------------------Call unifiedNativeAd------------------------
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // Drop the ad if the activity is already gone.
                if (isDestroyed()) {
                    // Destroying the ad releases its resources when the activity is gone and no
                    // template is left to show it.
                    unifiedNativeAd.destroy();
                    return;
                }
                //-------------------google NativeTemplateStyle--------------------
                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(new ColorDrawable(getResources().getColor(R.color.gnt_white))).build();
                //-------------------Call Template View and Set--------------------
                TemplateView template = findViewById(R.id.my_back_template);
                // Fills the template on the exit overlay, which stays hidden until the first back
                // press at the root screen.
                template.setStyles(styles);
                template.setNativeAd(unifiedNativeAd);

            }
        });
        // Loads one ad. The result arrives in the listener above, and a failure leaves the
        // template empty.
        builder.build().loadAd(new AdRequest.Builder().build());
    }


    //----------------------initListeners-------------------
    private void initListeners() {
        //----------------------Navigation Item----------------------
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                if (item.getItemId() == R.id.share) {
                    // Shares the store link for this package through a chooser, so the user picks
                    // the target app.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/html");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "All Musics");
                    intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                    startActivity(Intent.createChooser(intent, "Share"));
                } else if (item.getItemId() == R.id.rate) {
                    Util.openApp(mContext);

                } else if (item.getItemId() == R.id.more_apps) {
                    Util.openApp(mContext);
                }
                // The drawer closes after any item is tapped, and returning true marks the item as
                // handled.
                mDrawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }
        });
        //----------------------Toolbar Item----------------------
        mMaterialToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // changeFragment ignores this tap when the downloads screen is already showing.
                if (item.getItemId() == R.id.download_folder) {
                    changeFragment(new DownloadFragment());
                }
                return true;
            }
        });
        //----------------------rating Layout----------------------
        mRatingRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the dimmed background dismisses the rating overlay without saving a
                // rating.
                mRatingRelativeLayout.setVisibility(View.GONE);
            }
        });
        //----------------------rating Layout Touch----------------------
        mRatingConstraintLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consumes every touch on the inner card, so taps inside it never reach the
                // background listener that hides the overlay.
                return true;
            }
        });
        //----------------------rating Close button----------------------
        mRateCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRatingRelativeLayout.setVisibility(View.GONE);
            }
        });
        //----------------------rating Rate button----------------------
        mRateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A rating of 0 means no stars were chosen, and the overlay stays open until the
                // user picks some.
                if (mMaterialRatingBar.getRating() == 0) {
                    Toast.makeText(MainActivity.this, "Rate App First", Toast.LENGTH_SHORT).show();
                } else {
                    // A nonzero saved rating makes onCompleteDownload stop showing the overlay
                    // later.
                    mPreferencesManager.getConfigData().setRating(mMaterialRatingBar.getRating());
                    mPreferencesManager.saveConfigData();
                    mRatingRelativeLayout.setVisibility(View.GONE);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                }
            }
        });
        //----------------------Back Ad Layout----------------------
        mBackAdConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping outside the exit card hides the overlay and cancels the exit.
                mBackAdConstraintLayout.setVisibility(View.GONE);
            }
        });
        //----------------------tap Exit button----------------------
        mTapExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    //----------------------Fragment-------------------
    private void changeFragment(Fragment fragment) {
        // Looks only at the fragment currently in the frame. If it has the same class as the new
        // one, nothing happens, so repeated taps do not stack copies. add() keeps the previous
        // fragment underneath, and the back-stack entry lets back remove the new one.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        if (current == null || !(current.getClass().equals(fragment.getClass()))) {
            getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, fragment).addToBackStack(null).commit();
        }
    }

    //---------------------OnBackPressed-------------------
    @Override
    public void onBackPressed() {
        // Back is handled in this order, stopping at the first match: collapse an expanded or
        // anchored home panel, close the open drawer, pop the fragment back stack, show the exit
        // overlay, and finally leave the activity.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        if (fragment instanceof HomeFragment) {
            HomeFragment f = (HomeFragment) fragment;
            if (f.mSlidingUpPanelLayout != null) {
                SlidingUpPanelLayout.PanelState panelState = f.mSlidingUpPanelLayout.getPanelState();
                // COLLAPSED and HIDDEN states fall through to the drawer and back-stack checks.
                if ((panelState == SlidingUpPanelLayout.PanelState.EXPANDED) || (panelState == SlidingUpPanelLayout.PanelState.ANCHORED)) {
                    f.mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    return;
                }
            }
        }
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
            mDrawerLayout.closeDrawer(GravityCompat.START);
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStackImmediate();
        else {
            // The first back press at the root shows the exit overlay with its ad. A second back
            // press while it is visible finishes the activity through super.
            if (mBackAdConstraintLayout.getVisibility() == View.GONE)
                mBackAdConstraintLayout.setVisibility(View.VISIBLE);
            else
                super.onBackPressed();
        }
    }

    //---------------------Permission-------------------
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or null list skips the loop and returns true. An empty list also returns
        // true, and the first denied permission returns false.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    //----------------------onRequestPermissionsResult-------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ALL:
                // Grants the flag only when all three results are granted. A denial or a cancelled
                // request clears it and shows a toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    mPermissionGranted = true;
                } else {
                    Toast.makeText(this, "Permission Not Granted", Toast.LENGTH_SHORT).show();
                    mPermissionGranted = false;
                }
                break;
        }
    }

    //---------------------------------------------------------------
    //----------------------Fetch Listener---------------------------
    //---------------------------------------------------------------
    private final FetchListener mFetchListener = new AbstractFetchListener() {

        @Override
        public void onAdded(Download download) {
            // Builds the record from Fetch's id, URL, file, progress and status, plus the
            // thumbnail and title that startDownload saved just before it enqueued.
            MyDownload currentDownload = mPreferencesManager.getConfigData().getCurrentDownload();
            MyDownload myDownload = new MyDownload(
                    download.getId(),
                    download.getUrl(),
                    download.getFile(),
                    download.getProgress(),
                    download.getStatus().getValue(),
                    currentDownload.getThumbnail(),
                    currentDownload.getTitle()
            );
            // The adapter shows the new row, and then the record is added to the saved list and
            // written right away.
            mFileAdapter.addDownload(download, myDownload);
            mPreferencesManager.getConfigData().addMyDownloadList(myDownload);
            mPreferencesManager.saveConfigData();
        }

        @Override
        public void onProgress(@NotNull Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
            // Only progress events pass the real ETA and speed. Every other event passes Util's
            // unknown markers so the row stops showing stale figures.
            mFileAdapter.update(download, etaInMilliSeconds, downloadedBytesPerSecond);
        }

        @Override
        public void onPaused(Download download) {
            mFileAdapter.update(download, Util.UNKNOWN_REMAINING_TIME, Util.UNKNOWN_DOWNLOADED_BYTES_PER_SECOND);
        }

        @Override
        public void onResumed(Download download) {
            mFileAdapter.update(download, Util.UNKNOWN_REMAINING_TIME, Util.UNKNOWN_DOWNLOADED_BYTES_PER_SECOND);
        }

        @Override
        public void onCancelled(Download download) {
            mFileAdapter.update(download, Util.UNKNOWN_REMAINING_TIME, Util.UNKNOWN_DOWNLOADED_BYTES_PER_SECOND);
        }

        @Override
        public void onRemoved(Download download) {
            mFileAdapter.update(download, Util.UNKNOWN_REMAINING_TIME, Util.UNKNOWN_DOWNLOADED_BYTES_PER_SECOND);
        }

        @Override
        public void onDeleted(Download download) {
            mFileAdapter.update(download, Util.UNKNOWN_REMAINING_TIME, Util.UNKNOWN_DOWNLOADED_BYTES_PER_SECOND);
        }


        @Override
        public void onQueued(Download download, boolean b) {
            mFileAdapter.update(download, Util.UNKNOWN_REMAINING_TIME, Util.UNKNOWN_DOWNLOADED_BYTES_PER_SECOND);
        }

        @Override
        public void onCompleted(Download download) {
            mFileAdapter.update(download, Util.UNKNOWN_REMAINING_TIME, Util.UNKNOWN_DOWNLOADED_BYTES_PER_SECOND);
        }

        @Override
        public void onError(Download download, @NotNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
            // Calls the base handler first, then refreshes the row the same way the other status
            // events do.
            super.onError(download, error, throwable);
            mFileAdapter.update(download, Util.UNKNOWN_REMAINING_TIME, Util.UNKNOWN_DOWNLOADED_BYTES_PER_SECOND);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Gets the singleton again if the field is null before the Fetch listener is registered.
        if (mPreferencesManager == null) {
            mPreferencesManager = PreferencesManager.getInstance(this);
        }
        // From here on, Fetch events reach mFetchListener and through it the adapter.
        mFetch.addListener(mFetchListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes the config data when the activity leaves the foreground, so changes that were not
        // yet saved are kept.
        mPreferencesManager.saveConfigData();
        mFetch.addListener(mFetchListener);
    }

    //---------------------------------------------------------------
    //-------------------------OVERRIDE METHODS----------------------
    //---------------------------------------------------------------
    @Override
    public void onPauseDownload(int id) {
        // The Fetch id comes from the adapter row, and the result arrives later as an onPaused
        // event.
        mFetch.pause(id);
    }

    @Override
    public void onResumeDownload(int id) {
        mFetch.resume(id);
    }

    @Override
    public void onRemoveDownload(int id) {
        // Remove and delete differ only in the flag passed to removeMyDownloadList: false here and
        // true in onDeleteDownload. Both call mFetch.remove and then save.
        mFetch.remove(id);
        mPreferencesManager.getConfigData().removeMyDownloadList(id, false);
        mPreferencesManager.saveConfigData();
    }

    @Override
    public void onRetryDownload(int id) {

    }

    @Override
    public void onDeleteDownload(int id) {
        mFetch.remove(id);
        mPreferencesManager.getConfigData().removeMyDownloadList(id, true);
        mPreferencesManager.saveConfigData();
    }

    @Override
    public void onPlayDownload(int id) {
        // Acts only when the downloads screen is showing; otherwise the tap is ignored. Popping it
        // reveals the HomeFragment below, which then plays the item by id.
        if (getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof DownloadFragment) {
            getSupportFragmentManager().popBackStackImmediate();
            // Opened from a download notification, the downloads screen had no home screen beneath it.
            if (getSupportFragmentManager().findFragmentById(R.id.frameLayout) == null)
                getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, new HomeFragment()).commitNow();
            ((HomeFragment) getSupportFragmentManager().findFragmentById(R.id.frameLayout)).playDownload(id);
        }
    }

    @Override
    public void onCompleteDownload(MyDownload myDownload) {
        // Saves the finished record's new state and builds a MediaScanner for its file path.
        mPreferencesManager.getConfigData().updateMyDownloadList(myDownload);
        MediaScanner mediaScanner = new MediaScanner(this, new File(myDownload.getFile()));
        // Posts the visibility change to the main thread, whichever thread calls this method. The
        // overlay appears only while no rating is saved and the one-time flag is still set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((mPreferencesManager.getConfigData().getRating() == 0) && (mPreferencesManager.getConfigData().isRatingOneTime()))
                    mRatingRelativeLayout.setVisibility(View.VISIBLE);
            }
        });
        // Clears the one-time flag, so later completions do not offer the rating overlay again.
        mPreferencesManager.getConfigData().setRatingOneTime(false);
        mPreferencesManager.saveConfigData();
    }

    //---------------------------------------------------------------
    //------------------------------METHODS--------------------------
    //---------------------------------------------------------------
    public void startDownload(String thumbnailImage, String downloadUrl, String thumbnail, String title) {
        // Builds the target path from the folder and title. For example, folder /storage/Music
        // with title ../x gives /storage/Music/../x.mp3, which becomes /storage/x.mp3 in canonical
        // form and is rejected below.
        final String filePath = Util.DOWNLOAD_LOCATION + "/" + title + ".mp3";
        final File file = new File(filePath);
        if (!isInDownloadFolder(file)) {
            Toast.makeText(this, "Invalid file name", Toast.LENGTH_SHORT).show();
            return;
        }
        // Id -1 and zero progress and status are placeholders. onAdded copies only the thumbnail
        // and title from this record and takes the rest from Fetch.
        mPreferencesManager.getConfigData().setCurrentDownload(new MyDownload(
                -1,
                downloadUrl,
                filePath,
                0,
                0,
                thumbnail,
                title));
        final Request request;
        // An existing file at that path means the download is not started again; the user only
        // sees a toast.
        if (!file.exists()) {
            request = new Request(downloadUrl, filePath);
            // HIGH priority and NetworkType.ALL let the request run on any connection.
            request.setPriority(Priority.HIGH);
            request.setNetworkType(NetworkType.ALL);

            mFetch.enqueue(request, new Func<Request>() {
                @Override
                public void call(@NotNull Request request) {
                    // The request was accepted into the queue. Fetch reports the actual start
                    // through the listener.
                    Toast.makeText(MainActivity.this, "Download Started", Toast.LENGTH_SHORT).show();
                }
            }, new Func<com.tonyodev.fetch2.Error>() {
                @Override
                public void call(@NotNull com.tonyodev.fetch2.Error error) {
                    // Missing permissions are the likely cause when the flag is false, so the user
                    // gets a toast. Otherwise the error is only logged.
                    if (!mPermissionGranted)
                        Toast.makeText(MainActivity.this, "Permission Not Granted", Toast.LENGTH_SHORT).show();
                    else
                        Log.d("Fetch Error:", error.toString());
                }
            });
        } else {
            Toast.makeText(this, "Already Downloaded", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links. The trailing separator stops a
     * sibling from matching: /storage/Music2/a.mp3 does not start with /storage/Music/. Any
     * IOException counts as outside the folder.
     */
    private static boolean isInDownloadFolder(File file) {
        try {
            String base = new File(String.valueOf(Util.DOWNLOAD_LOCATION)).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }



    //---------------------------------------------------------------
    //-------------------------- Server alert dialogs----------------
    //---------------------------------------------------------------
    private void Showalert(int alertType, String pic,String url,String info){
        // alertType 1: cancellable dialog with "Install" and "No"
        if (alertType == 1) {
            // Alert type 1 builds a cancellable dialog, type 2 builds one the user cannot dismiss,
            // and any other value shows nothing.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            // Passing a null parent is fine here because the dialog supplies the container when
            // setView attaches the view.
            View view = inflater.inflate(R.layout.custom_layout, null);
            TextView textView = view.findViewById(R.id.title);
            ImageButton imageButton = view.findViewById(R.id.image);
            textView.setText("IMPORTANT MESSAGE!");
            // Picasso loads the server image asynchronously into the button, so the dialog can
            // appear before the picture does.
            Picasso.get().load(pic).into(imageButton);

            alertDialog.setPositiveButton(
                    "Install ",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            //Open the received app URL
                            Uri uri = Uri.parse(url);
                            // Opens whatever URL the server sent, using the app that handles
                            // ACTION_VIEW for it.
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    });

            alertDialog.setNegativeButton(
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelling closes the dialog just as a back press or an outside tap
                            // does.
                            dialog.cancel();
                        }
                    });
            alertDialog.setView(view);
            AlertDialog alert = alertDialog.create();
            alert.show();
            // getButton returns the dialog buttons only after show(), which is why the text
            // colours are set after the dialog is shown.
            Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setTextColor(Color.parseColor("#000000"));
            Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTextColor(Color.parseColor("#000000"));
            // alertType 2: non-cancellable dialog with "UPDATE HERE" only
        }else if (alertType == 2){

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.custom_layout, null);

            TextView textView = view.findViewById(R.id.title);
            ImageButton imageButton = view.findViewById(R.id.image);
            textView.setText("IMPORTANT MESSAGE!");
            Picasso.get().load(pic).into(imageButton);

            alertDialog.setPositiveButton(
                    "UPDATE HERE",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            //Open the received app URL
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    });

            alertDialog.setView(view);
            AlertDialog alert = alertDialog.create();
            // Back presses and outside taps are ignored. Like any AlertDialog button, the positive
            // button still dismisses the dialog after it opens the URL.
            alert.setCancelable(false);
            alert.show();

            // The button is coloured black after show() for the same reason as in the type 1
            // branch.
            Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTextColor(Color.parseColor("#000000"));
        }
    }

}
