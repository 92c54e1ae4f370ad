/*
 * Shows the home screen with two banner ads, an on/off switch for the background
 * clipboard-watching download service, and a button that opens the Instagram app. Views are built
 * 100 ms after onCreate, and then loadFunc sets the switch from the saved SERVICE_MODE preference.
 * Flipping the switch starts or stops IDDownloadService and saves MODE_ON or MODE_OFF, so the next
 * launch shows the same state. The static instance field holds the last created home activity and
 * serves as the Context for inflating, toasts and preferences.
 */
package com.fenrenia.instadownload._activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fenrenia.instadownload.R;
import com.fenrenia.instadownload._services.IDDownloadService;

public class IDHomeActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Set in onCreate and used as the Context by loadView, loadFunc, the service start and stop
     * methods and their toasts.
     */
    public static IDHomeActivity instance = null;

    /**
     * Created in loadFunc; startDownloadService and stopDownloadService write through it, so they
     * rely on loadFunc having run first.
     */
    private SharedPreferences.Editor editor = null;
    private SharedPreferences preferences = null;

    private static final String activate = "Activate";
    private static final String deactivate = "Deactivate";
    /**
     * Values stored under SERVICE_MODE; any other stored value, or none, leaves the views as the
     * layout defines them.
     */
    private static final String modeON = "MODE_ON";
    private static final String modeOFF = "MODE_OFF";
    private static final String shared = "InstaDownload_Preference";
    private static final String serviceMode = "SERVICE_MODE";

    private View rootView = null;
    private AdView topAdView;
    private AdView bottomAdView;
    private ImageView switchButtonCondition;
    private Switch activationSwitchButton;
    private LinearLayout instagramLauncher;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // Setup is deferred 100 ms on the main thread, so onResume runs first and finds the ad
        // views still null; that is why each ad lifecycle call checks for null.
        new Handler()
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadView();
                        loadFunc();
                    }
                }, 100);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(topAdView != null) {
            topAdView.resume();
        }

        if(bottomAdView != null) {
            bottomAdView.resume();
        }
    }

    @Override
    public void onPause() {

        if(topAdView != null) {
            topAdView.pause();
        }

        if(bottomAdView != null) {
            bottomAdView.pause();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {

        if (topAdView != null) {
            topAdView.destroy();
        }

        if(bottomAdView != null) {
            bottomAdView.destroy();
        }

        super.onDestroy();
    }

    private void loadView() {
        // Keeps the layout from being inflated and wired a second time if loadView runs again.
        if (rootView == null) {
            rootView = LayoutInflater.from(instance).inflate(R.layout.id_home_layout, null);
            setContentView(rootView);

            topAdView = (AdView) rootView.findViewById(R.id.homeTopAdViewID);
            bottomAdView = (AdView) rootView.findViewById(R.id.homeBottomAdViewID);
            // Runs right after the ad views are looked up, because loadAds calls them without null
            // checks.
            loadAds();

            switchButtonCondition = (ImageView) rootView.findViewById(R.id.switchButtonConditionViewID);
            activationSwitchButton = (Switch) rootView.findViewById(R.id.activationSwitchButtonID);
            // The listener is attached before loadFunc restores the saved state, so restoring
            // MODE_ON can itself fire onCheckedChanged.
            activationSwitchButton.setOnCheckedChangeListener(this);

            instagramLauncher = (LinearLayout) rootView.findViewById(R.id.instagramLauncherButtonID);
            instagramLauncher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callInstagram();
                }
            });
        }
    }

    private void loadAds() {
        AdRequest topAdRequest = new AdRequest.Builder().build();
        topAdView.loadAd(topAdRequest);

        AdRequest bottomAdRequest = new AdRequest.Builder().build();
        bottomAdView.loadAd(bottomAdRequest);
    }

    private void loadFunc() {
        // Only reports a running service with a toast; the switch is set from the saved
        // preference, not from this check.
        if (isMyServiceRunning(IDDownloadService.class)) {
            Toast.makeText(instance, "Service Running", Toast.LENGTH_SHORT).show();
        }

        preferences = instance.getSharedPreferences(shared, Context.MODE_PRIVATE);
        // editor is assigned before setChecked below, because a change of checked state calls
        // startDownloadService or stopDownloadService, which write through editor.
        editor = preferences.edit();
        String mode = preferences.getString(serviceMode, null);
        if(mode != null && !mode.isEmpty()) {
            // Example: saved MODE_ON and an unchecked switch, so setChecked(true) fires
            // onCheckedChanged, which starts the service and commits MODE_ON again, and then the
            // on images are applied here a second time.
            if(mode.equals(modeON)) {
                // Null only if loadView has not built the views; the other view fields are set in
                // the same pass, so this one check covers them too.
                if(activationSwitchButton != null) {
                    activationSwitchButton.setChecked(true);
                    switchButtonCondition.setImageResource(R.drawable.instagram_on);
                    instagramLauncher.setEnabled(true);
                    instagramLauncher.setBackgroundResource(R.drawable.go_to_button_on);
                }
            } else if(mode.equals(modeOFF)) {
                if(activationSwitchButton != null) {
                    activationSwitchButton.setChecked(false);
                    switchButtonCondition.setImageResource(R.drawable.instagram_off);
                    instagramLauncher.setEnabled(false);
                    instagramLauncher.setBackgroundResource(R.drawable.go_to_button_off);
                }
            }
        }
    }

    private void startDownloadService() {
        try {
            Intent startDownloadService = new Intent(instance, IDDownloadService.class);
            startService(startDownloadService);

            // commit() writes synchronously, so the saved mode is stored before the views change.
            editor.putString(serviceMode, modeON).commit();

            if(activationSwitchButton != null) {
                switchButtonCondition.setImageResource(R.drawable.instagram_on);
                instagramLauncher.setEnabled(true);
                instagramLauncher.setBackgroundResource(R.drawable.go_to_button_on);
            }
        } catch (Exception e) {
            Toast.makeText(instance, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void stopDownloadService() {
        try {
            Intent stopDownloadService = new Intent(instance, IDDownloadService.class);
            stopService(stopDownloadService);

            editor.putString(serviceMode, modeOFF).commit();

            if(activationSwitchButton != null) {
                switchButtonCondition.setImageResource(R.drawable.instagram_off);
                instagramLauncher.setEnabled(false);
                instagramLauncher.setBackgroundResource(R.drawable.go_to_button_off);
            }
        } catch (Exception e) {
            Toast.makeText(instance, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system reports; the match is on the
        // fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void callInstagram() {
        final String apppackage = "com.instagram.android";
        try {
            // getLaunchIntentForPackage returns null when the app is not installed; startActivity
            // then throws and the catch shows the toast.
            Intent i = getPackageManager().getLaunchIntentForPackage(apppackage);
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, "Sorry, Instagram Apps Not Found", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each change maps to one call: checked starts the service, unchecked stops it.
        if(buttonView == activationSwitchButton) {
            if(isChecked) {
                startDownloadService();
            } else if(!isChecked) {
                stopDownloadService();
            }
        }
    }
}
