/*
 * Drives the dashboard screen: a navigation drawer, a signal-strength indicator, mobile and Wi-Fi
 * network indicators, and cards for the modem, Wi-Fi, average download speed and data usage.
 * onCreate wires the views and the modem API manager. onResume starts the background alarms,
 * registers a connectivity receiver and a phone-state listener, and refreshes the cards; onPause
 * releases the receiver and the listener again. Connectivity broadcasts and phone-state callbacks
 * both lead to setConnectedNetworkIndicator and the card update methods, while the modem card is
 * filled later through onActionResult. When critical permissions are missing, the data cards are
 * hidden and a permission card links to the app's system settings page.
 */
package cz.o2.mujsignal.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.connector.huawei.HuaweiApiCall;
import cz.o2.mujsignal.connector.huawei.HuaweiApiManager;
import cz.o2.mujsignal.connector.huawei.model.BasicDeviceInfo;
import cz.o2.mujsignal.services.DataUsageCollectorService;
import cz.o2.mujsignal.services.OrchestratorService;
import cz.o2.mujsignal.utils.LogUtil;
import cz.o2.mujsignal.utils.Presentation;
import cz.o2.mujsignal.utils.database.SpeedTestDatabaseClient;
import cz.o2.mujsignal.utils.database.UsageDatabaseClient;
import cz.o2.mujsignal.utils.device.AppInfoProvider;
import cz.o2.mujsignal.utils.device.NetworkInfoProvider;
import cz.o2.mujsignal.utils.list.NavigationListAdapter;
import cz.o2.mujsignal.utils.task.GenerateDummyUsageTask;
import cz.o2.mujsignal.utils.usage.DataPlan;
import cz.o2.mujsignal.utils.usage.UsageSnapshot;
import cz.o2.mujsignal.views.IndicatorTextView;
import cz.o2.mujsignal.views.SignalStrengthIndicator;

import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implements the action-result listener so that calls made through mHuaManager report back to
 * onActionResult, which is where the modem card gets its data.
 */
public class DashboardActivity extends BaseActivity implements HuaweiApiManager.HuaweiActionResultListener {
    protected DrawerLayout mDrawerLayout;
    protected ListView mDrawerList;
    protected HuaweiApiManager mHuaManager;
    protected SignalStrengthIndicator mSignalStrengthIndicator;
    protected IndicatorTextView mNetworkIndicatorGsm;
    protected IndicatorTextView mNetworkIndicatorUmts;
    protected IndicatorTextView mNetworkIndicatorLte;
    protected IndicatorTextView mNetworkIndicatorCdma;
    protected TextView mNetworkIndicatorWifi;
    protected TextView mCarrierName;
    protected ViewGroup mModemCard;
    protected TextView mModemName;
    protected ViewGroup mWifiCard;
    protected TextView mWifiNetworkName;
    protected Button mWifiDisconnect;
    protected ViewGroup mSpeedCard;
    protected Button mInitSpeedTest;
    protected Button mShowTestHistory;
    protected TextView mSpeedAverage;
    protected TextView mSpeedAverageUnits;
    protected ViewGroup mUsageCard;
    protected TextView mDataUsage;
    protected TextView mDataUsageUnits;
    protected Button mShowUsageHistory;
    protected ViewGroup mPermissionCard;
    protected Button mGrantPermissions;

    /**
     * Last mobile network generation applied to the indicators. setConnectedNetworkIndicator
     * compares new values with it by reference and skips the indicator reset when they match; it
     * starts as null.
     */
    protected String mNetworkType;
    /**
     * Created anew on each resume and unregistered on each pause, so every registration is paired
     * with exactly one unregister.
     */
    protected ConnectivityChangeReceiver mConnectivityReceiver;
    protected TelephonyManager mTelephonyManager;
    /**
     * Non-null only while phone-state callbacks are subscribed; onPause sets it back to null so
     * initTelephonyManager can subscribe again.
     */
    protected NetworkListener mTelephonyListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All card init methods run before checkCriticalPermissions, because that method toggles
        // the card fields and silently skips any that are still null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashboard);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        Drawable drawerIcon = ContextCompat.getDrawable(this, R.drawable.menu_icon);
        toolbar.setNavigationIcon(drawerIcon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });

        mDrawerList = (ListView) findViewById(R.id.navigationList);
        mDrawerList.setAdapter(new NavigationListAdapter(this,
                getResources().getStringArray(R.array.navigation),
                getResources().obtainTypedArray(R.array.navigation_icons)));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // The Wi-Fi gateway is read once here, when the activity is created, and handed to the
        // manager together with the application context.
        mHuaManager = new HuaweiApiManager(getApplicationContext(), NetworkInfoProvider.getWifiGateway(getApplicationContext()));
        mHuaManager.setListener(this);

        mSignalStrengthIndicator = (SignalStrengthIndicator) findViewById(R.id.signalStrength);
        mCarrierName = (TextView) findViewById(R.id.carrierName);

        mNetworkIndicatorGsm = (IndicatorTextView) findViewById(R.id.gsmIndicator);
        mNetworkIndicatorUmts = (IndicatorTextView) findViewById(R.id.umtsIndicator);
        mNetworkIndicatorLte = (IndicatorTextView) findViewById(R.id.lteIndicator);
        mNetworkIndicatorCdma = (IndicatorTextView) findViewById(R.id.cdmaIndicator);
        mNetworkIndicatorWifi = (TextView) findViewById(R.id.wifiIndicator);

        initDataUsageCard();
        initAverageSpeedCard();
        initWifiCard();
        initModemCard();
        // Masks the debuggable bit out of the application flags, so the debug card is added only
        // to debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) initDebugCard();

        // The result is ignored here; the call only sets card visibility. onResume checks again
        // and refreshes the cards only when permissions are granted.
        checkCriticalPermissions();
    }

    protected void closeDrawer() {
        // Guarded because the drawer field is set only in onCreate.
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closing the drawer here means the screen comes back without the drawer open.
        closeDrawer();

        // Pairs with the registration in onResume, since a receiver registered from an activity
        // has to be unregistered before it is paused.
        if (mConnectivityReceiver != null)
            unregisterReceiver(mConnectivityReceiver);

        // LISTEN_NONE stops all callbacks and the listener is dropped, so initTelephonyManager
        // subscribes a new one on the next resume.
        if (mTelephonyManager != null && mTelephonyListener != null)
            mTelephonyManager.listen(mTelephonyListener, PhoneStateListener.LISTEN_NONE);
        mTelephonyListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Alarms are set up on every resume, each with the flag set to true.
        startServices();

        // A new receiver instance is created per resume, matching the unregister in onPause.
        mConnectivityReceiver = new ConnectivityChangeReceiver();
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        initTelephonyManager();

        mCarrierName.setText(NetworkInfoProvider.getCarrierName(this));
        setConnectedNetworkIndicator();

        // This visibility can be changed again right below. With permissions granted,
        // checkCriticalPermissions makes the Wi-Fi card visible and updateWifiCard then collapses
        // it when Wi-Fi is down. Without permissions, the card is hidden.
        if (NetworkInfoProvider.isWifiConnected(getApplicationContext()))
            mWifiCard.setVisibility(View.VISIBLE);
        else
            mWifiCard.setVisibility(View.GONE);

        if (checkCriticalPermissions())
            updateCards();

        // Runs whether or not permissions were granted; on Wi-Fi it starts an asynchronous
        // device-info call.
        updateModemCard();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is not
        // visible.
        if (mDrawerLayout.isDrawerVisible(Gravity.LEFT))
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        else
            super.onBackPressed();
    }

    protected void startServices() {
        OrchestratorService.setUpAlarm(getApplicationContext(), true);
        DataUsageCollectorService.setUpAlarm(getApplicationContext(), true);
    }

    /**
     * Subscribes only when both coarse location and phone state permissions are held. Otherwise no
     * phone-state callbacks arrive, and the signal indicator and the cell-driven updates stay
     * idle.
     */
    protected void initTelephonyManager() {
        if (AppInfoProvider.PermissionInfoProvider.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                && AppInfoProvider.PermissionInfoProvider.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
            if (mTelephonyManager == null)
                mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // Subscribes once per resume: onPause drops the listener, and the null check blocks a
            // second subscription while one is active.
            if (mTelephonyListener == null) {
                mTelephonyListener = new NetworkListener();
                // The mask covers signal strength, cell location and info, service state, data
                // connection state and data activity, which are exactly the callbacks
                // NetworkListener overrides.
                mTelephonyManager.listen(mTelephonyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                        | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CELL_INFO
                        | PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                        | PhoneStateListener.LISTEN_DATA_ACTIVITY);
            }
        }
    }

    /**
     * Returns true only when hasCriticalPermissions reports all of them. In that case the four
     * data cards are shown and the permission card hidden; otherwise the data cards are hidden and
     * the permission card is shown.
     */
    protected boolean checkCriticalPermissions() {
        boolean granted = false;
        // The missing-permission list is used only for its count in the log line.
        String[] perms = AppInfoProvider.PermissionInfoProvider.getMissingCriticalPermissions(this);
        LogUtil.w("Permission: " + String.valueOf(perms.length));

        if (AppInfoProvider.PermissionInfoProvider.hasCriticalPermissions(this)) {
            if (mModemCard != null) mModemCard.setVisibility(View.VISIBLE);
            if (mWifiCard != null) mWifiCard.setVisibility(View.VISIBLE);
            if (mSpeedCard != null) mSpeedCard.setVisibility(View.VISIBLE);
            if (mUsageCard != null) mUsageCard.setVisibility(View.VISIBLE);

            if (mPermissionCard != null) mPermissionCard.setVisibility(View.GONE);

            granted = true;
        } else {
            if (mModemCard != null) mModemCard.setVisibility(View.GONE);
            if (mWifiCard != null) mWifiCard.setVisibility(View.GONE);
            if (mSpeedCard != null) mSpeedCard.setVisibility(View.GONE);
            if (mUsageCard != null) mUsageCard.setVisibility(View.GONE);

            showPermissionCard();

            granted = false;
        }

        return granted;
    }

    /**
     * The first call looks up the permission card and wires its grant button to the app's settings
     * page. Later calls, with the field already set, only make it visible.
     */
    protected void showPermissionCard() {
        if (mPermissionCard != null)
            mPermissionCard.setVisibility(View.VISIBLE);
        else {
            mPermissionCard = (ViewGroup) findViewById(R.id.cardPermissionsMissing);
            mGrantPermissions = (Button) mPermissionCard.findViewById(R.id.grantPermissions);
            mGrantPermissions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startInstalledAppDetailsActivity();
                }
            });
        }
    }

    protected void startInstalledAppDetailsActivity() {
        // Opens the system details page for this package through a "package:" URI. NEW_TASK,
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep that settings screen out of this app's back
        // stack and out of the recents list.
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
    }

    /**
     * Refreshes the speed, usage and Wi-Fi cards. The modem card is updated separately because its
     * data arrives asynchronously.
     */
    protected void updateCards() {
        updateAverageSpeedCard();
        updateDataUsageCard();
        updateWifiCard();
    }

    protected void initModemCard() {
        mModemCard = (ViewGroup) findViewById(R.id.cardModemInfo);
        mModemName = (TextView) findViewById(R.id.modemName);
    }

    /**
     * Without Wi-Fi, a visible modem card is collapsed. On Wi-Fi, a getDeviceInfo call is issued,
     * and its result later reaches updateModemCard(BasicDeviceInfo) through onActionResult.
     */
    protected void updateModemCard() {
        if (mModemCard != null) {
            if (!NetworkInfoProvider.isWifiConnected(getApplicationContext())) {
                if (mModemCard.getVisibility() == View.VISIBLE)
                    collapseView(mModemCard);
            } else
                mHuaManager.call(new HuaweiApiCall("getDeviceInfo"));
        }
    }

    /**
     * A null result collapses a visible card; otherwise the name is shown and a GONE card is
     * expanded. The visibility checks stop it from animating a card that is already in the target
     * state.
     */
    protected void updateModemCard(BasicDeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            if (mModemCard.getVisibility() == View.VISIBLE)
                collapseView(mModemCard);
        } else {
            mModemName.setText(deviceInfo.name);

            if (mModemCard.getVisibility() == View.GONE)
                expandView(mModemCard);
        }
    }

    @Override
    public void onActionResult(HuaweiApiCall call) {
        // Only the getDeviceInfo action is handled; results for any other action name are ignored.
        switch (call.Action) {
            case "getDeviceInfo":
                // Result is cast to BasicDeviceInfo because that is the type this action is
                // handled as here.
                updateModemCard((BasicDeviceInfo) call.Result);
                break;
        }
    }

    /**
     * Looks up the Wi-Fi card and wires the disconnect button, which turns the Wi-Fi radio off.
     */
    protected void initWifiCard() {
        mWifiCard = (ViewGroup) findViewById(R.id.cardWifiInfo);
        mWifiNetworkName = (TextView) mWifiCard.findViewById(R.id.wifiNetworkName);
        mWifiDisconnect = (Button) mWifiCard.findViewById(R.id.wifiDisconnect);
        mWifiDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnectWifi();
            }
        });
    }

    /**
     * When not connected, a visible card collapses and any other state returns unchanged. When
     * connected, the network name is set and a GONE card expands.
     */
    protected void updateWifiCard() {
        if (mWifiCard != null) {
            if (!NetworkInfoProvider.isWifiConnected(getApplicationContext()))
                if (mWifiCard.getVisibility() == View.VISIBLE)
                    collapseView(mWifiCard);
                else
                    return;
            else {
                // String.valueOf turns a null network name into the text "null" rather than
                // throwing.
                mWifiNetworkName.setText(String.valueOf(NetworkInfoProvider.getWifiNetworkName(getApplicationContext())));
                if (mWifiCard.getVisibility() == View.GONE)
                    expandView(mWifiCard);
            }
        }
    }

    protected void initAverageSpeedCard() {
        mSpeedCard = (ViewGroup) findViewById(R.id.cardSpeedAverage);
        mSpeedAverage = (TextView) mSpeedCard.findViewById(R.id.speedAverageNumber);
        mSpeedAverageUnits = (TextView) mSpeedCard.findViewById(R.id.speedAverageUnits);
        mInitSpeedTest = (Button) mSpeedCard.findViewById(R.id.initSpeedTest);
        // The card's button passes true, so the speed test begins as soon as that screen opens.
        mInitSpeedTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSpeedTestActivity(true);
            }
        });
        mShowTestHistory = (Button) mSpeedCard.findViewById(R.id.showSpeedTestHistory);
        mShowTestHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSpeedTestHistoryActivity();
            }
        });
    }

    /**
     * Shows the stored average download speed for the current data network type and name, each
     * passed as a one-element filter array. A new database client is created on every call.
     */
    protected void updateAverageSpeedCard() {
        if (mSpeedCard != null) {
            SpeedTestDatabaseClient dbh = new SpeedTestDatabaseClient(this);

            String networkType = NetworkInfoProvider.getDataNetworkType(this);
            String networkName = NetworkInfoProvider.getDataNetworkName(this);

            Double avgSpeed = dbh.getAverageTestSpeedDl(new String[] { networkType }, new String[] {networkName});

            // A null, NaN or zero average is shown as "--"; for example, no stored tests for this
            // network means a null average and "--". A positive value is formatted to one decimal
            // place.
            if (avgSpeed == null || Double.isNaN(avgSpeed) || avgSpeed == 0) {
                mSpeedAverage.setText("--");
            } else {
                mSpeedAverage.setText(Presentation.getHumanReadableSpeedNumber(avgSpeed, 1));
            }

            // The units are set even when the number shows "--", so the formatter receives null or
            // zero in that case.
            mSpeedAverageUnits.setText(Presentation.getHumanReadableSpeedUnits(avgSpeed));
        }
    }

    protected void initDataUsageCard() {
        mUsageCard = (ViewGroup) findViewById(R.id.cardDataUsage);
        mDataUsage = (TextView) mUsageCard.findViewById(R.id.dataUsageNumber);
        mDataUsageUnits = (TextView) mUsageCard.findViewById(R.id.dataUsageUnits);
        mShowUsageHistory = (Button) mUsageCard.findViewById(R.id.showUsage);
        mShowUsageHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUsageActivity();
            }
        });
    }

    /**
     * Sums the bytes recorded under the total pseudo UID over the current data plan period and
     * shows the amount with two decimals.
     */
    protected void updateDataUsageCard() {
        if (mUsageCard != null) {
            DataPlan dp = new DataPlan(getApplicationContext());

            GregorianCalendar start = dp.getCurrentDataPlanStartDate();
            GregorianCalendar end = dp.getCurrentDataPlanEndDate();

            UsageDatabaseClient dbh = new UsageDatabaseClient(this);
            // The total covers the current data plan period from start to end, read from the rows
            // of the total pseudo UID.
            Long bytesTotal = dbh.getTotalUsageByUid(start.getTimeInMillis(), end.getTimeInMillis(), UsageSnapshot.TOTAL_PSEUDO_UID);

            // Null or zero totals show "--", so a plan period with no recorded usage reads "--"
            // rather than "0".
            if (bytesTotal == null || Double.isNaN(bytesTotal) || bytesTotal == 0) {
                mDataUsage.setText("--");
            } else {
                mDataUsage.setText(Presentation.getHumanReadableDataVolumeNumber(bytesTotal, 2));
            }

            // As with the speed card, units are set from the raw total even when the number shows
            // "--".
            mDataUsageUnits.setText(Presentation.getHumanReadableDataVolumeUnits(bytesTotal));
        }
    }

    /**
     * Appends the debug card to the cards container; it is called only for debuggable builds.
     */
    protected void initDebugCard() {
        ViewGroup targetView = (ViewGroup) findViewById(R.id.cards);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot true, inflate returns the container rather than the card, so the
        // lookups below search the whole cards container.
        ViewGroup debugCard = (ViewGroup) inflater.inflate(R.layout.card_debug, targetView, true);
        Button generateDataUsage = (Button) debugCard.findViewById(R.id.generatePseudoUsage);
        generateDataUsage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generatePseudoUsage();
            }
        });
        Button forceSync = (Button) debugCard.findViewById(R.id.forceSync);
        forceSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the orchestrator service right away instead of waiting for its alarm.
                startService(new Intent(getApplicationContext(), OrchestratorService.class));
            }
        });
    }

    /**
     * Runs the task that generates dummy usage data, giving the usage card something to show.
     */
    protected void generatePseudoUsage() {
        GenerateDummyUsageTask task = new GenerateDummyUsageTask(getApplicationContext());
        task.execute();
    }

    /**
     * Shrinks the card from its current height to 0 over 350 ms, then sets it GONE when the
     * animation ends or is cancelled. Its layout height stays at 0 afterwards.
     */
    protected void collapseView(final ViewGroup v) {
        final int finalHeight = v.getHeight();

        ValueAnimator animator = slideAnimator(v, finalHeight, 0);
        animator.setDuration(350L);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                //Height=0, but it set visibility to GONE
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    /**
     * Makes the card visible, measures its natural height with unconstrained specs, then animates
     * the height from 0 to that value. It uses the animator's default duration, and the final
     * height stays fixed at the measured pixel value.
     */
    protected void expandView(final ViewGroup v) {
        //Set the visibility to VISIBLE
        v.setVisibility(View.VISIBLE);
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        //Measure the unconstrained height to animate towards
        v.measure(widthSpec, heightSpec);
        ValueAnimator animator = slideAnimator(v, 0, v.getMeasuredHeight());
        animator.start();
    }

    /**
     * Each animation frame writes the current int height into the view's layout params and sets
     * them back on the view, which triggers a new layout so the change shows.
     */
    protected ValueAnimator slideAnimator(final ViewGroup v, int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                //Update Height
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v
                        .getLayoutParams();
                layoutParams.height = value;
                v.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    /**
     * Same as startSpeedTestActivity(true).
     */
    protected void startSpeedTestActivity() {
        startSpeedTestActivity(true);
    }

    /**
     * EXTRA_START_IMMEDIATELY tells the speed test screen whether to begin testing at once. The
     * speed card button passes true and the drawer entry passes false.
     */
    protected void startSpeedTestActivity(boolean startTest) {
        Intent speedTestIntent = new Intent(this, SpeedTestActivity.class);
        speedTestIntent.putExtra(SpeedTestActivity.EXTRA_START_IMMEDIATELY, startTest);
        startActivity(speedTestIntent);
    }

    protected void startSpeedTestHistoryActivity() {
        startActivity(new Intent(this, SpeedTestHistoryActivity.class));
    }

    protected void startUsageActivity() {
        Intent usageActivityIntent = new Intent(this, DataUsageActivity.class);
        startActivity(usageActivityIntent);
    }

    protected void startSettingsActivity() {
        Intent settingsActivityIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingsActivityIntent);
    }

    /**
     * Turns the whole Wi-Fi radio off instead of leaving only the current network. While the
     * receiver is registered, the connectivity change that follows refreshes the cards through
     * ConnectivityChangeReceiver.
     */
    protected void disconnectWifi() {
        ((WifiManager) getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
    }

    /**
     * On each connectivity broadcast it refreshes the network indicators, the speed, usage and
     * Wi-Fi cards, and the modem card. Unlike onResume, it calls updateCards without checking
     * permissions first.
     */
    protected class ConnectivityChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setConnectedNetworkIndicator();
            updateCards();
            updateModemCard();
        }
    }

    /**
     * Maps phone-state callbacks to UI refreshes. Cell, service and data-connection changes update
     * the network indicators and the speed card, since its average depends on the current network;
     * data activity refreshes the usage total.
     */
    protected class NetworkListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // The provider turns the raw SignalStrength into the normalized value the indicator
            // takes.
            mSignalStrengthIndicator.setSignalStrength(NetworkInfoProvider.getNormalizedSignalStrength(signalStrength));
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            setConnectedNetworkIndicator();

            updateAverageSpeedCard();
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            setConnectedNetworkIndicator();
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            setConnectedNetworkIndicator();
            updateAverageSpeedCard();
        }

        @Override
        public void onDataConnectionStateChanged(int state) {
            setConnectedNetworkIndicator();
            updateAverageSpeedCard();
        }

        @Override
        public void onDataActivity(int direction) {
            // Fires when the direction of data traffic changes, so the usage total is re-read from
            // the database as traffic happens.
            updateDataUsageCard();
        }
    }

    /**
     * Defers navigation until the drawer has closed. Each click installs a new drawer listener
     * that replaces the previous one, then closes the drawer.
     */
    protected class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
            mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    // Position 1 opens the speed test without starting it, 2 opens data usage and
                    // 3 opens settings; any other position only closes the drawer.
                    switch (pos) {
                        case 1:
                            startSpeedTestActivity(false);
                            break;
                        case 2:
                            startUsageActivity();
                            break;
                        case 3:
                            startSettingsActivity();
                            break;
                    }
                }
            });

            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Shows the Wi-Fi indicator when Wi-Fi is connected, then marks exactly one mobile indicator
     * active for the current generation. For example, a 4G value activates only the LTE indicator,
     * while CDMA also makes its indicator visible.
     */
    protected void setConnectedNetworkIndicator() {
        try {
            if (NetworkInfoProvider.isWifiConnected(this))
                mNetworkIndicatorWifi.setVisibility(View.VISIBLE);
            else
                mNetworkIndicatorWifi.setVisibility(View.GONE);

            // The CDMA indicator is hidden on every call, before the same-value check, and is
            // shown again only by the CDMA branch of the switch.
            mNetworkIndicatorCdma.setVisibility(View.GONE);

            String ntw = NetworkInfoProvider.getMobileNetworkGeneration(this);
            if (ntw == mNetworkType) // Same reference, don't continue
                return;

            // Reset indicators for new reception info
            mNetworkType = ntw;
            mNetworkIndicatorCdma.setActive(false);
            mNetworkIndicatorCdma.setVisibility(View.GONE);
            mNetworkIndicatorGsm.setActive(false);
            mNetworkIndicatorUmts.setActive(false);
            mNetworkIndicatorLte.setActive(false);

            // Switch on concrete service
            switch (mNetworkType) {
                case NetworkInfoProvider.MOBILE_NETWORK_2G:
                    mNetworkIndicatorGsm.setActive(true);
                    break;
                case NetworkInfoProvider.MOBILE_NETWORK_3G:
                    mNetworkIndicatorUmts.setActive(true);
                    break;
                case NetworkInfoProvider.MOBILE_NETWORK_4G:
                    mNetworkIndicatorLte.setActive(true);
                    break;
                case NetworkInfoProvider.MOBILE_NETWORK_CDMA:
                    mNetworkIndicatorCdma.setVisibility(View.VISIBLE);
                    mNetworkIndicatorCdma.setActive(true);
                    break;
            }
        } catch (Exception ex) {
        }
    }
}
