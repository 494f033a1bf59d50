/*
 * Runs a single-screen flashlight that switches the camera torch on, off or into blinking, and
 * shows a banner ad and an interstitial ad. Tapping the image flips its on/off state, which is
 * stored in the view's tag, and plays a click sound. The seek bar stores a mode from 0 to 5, where
 * 0 is steady light and 1 to 5 pick shorter blink periods. Blinking runs on a daemon Timer thread,
 * so ledOn and ledOff synchronize on the activity and share the single cam field.
 */
package com.alleren.flashlightneeded;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    AdView adView;
    InterstitialAd ad_interstitial;

    /**
     * Counts interstitial load requests; onCreate and onAdClosed load only while it is still zero.
     */
    int adLoadCount = 0;

    Camera cam;
    SeekBar skbar;
    ImageView flashlight;
    MediaPlayer mp;

    /**
     * Current seek bar mode: 0 means steady torch, and 1 to 5 mean blinking from 2500 ms down to
     * 500 ms on-time. Any other value matches no case, so the torch is left as it is.
     */
    int repeat = 0;

    /**
     * A cancelled Timer cannot schedule again, so blinkingLight replaces this with a fresh Timer
     * after each cancel.
     */
    Timer myTimer = new Timer();
    TimerTask task = null;

    public int PERMISSION_ALL = 1;
    String[] PERMISSIONS = {Manifest.permission.CAMERA};

    /**
     * Returns false at the first permission that is not granted. Below Android M, or with a null
     * context or array, it skips the check and returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }

        adLoad_Banner();

        ad_interstitial = new InterstitialAd(this);
        ad_interstitial.setAdUnitId(getResources().getString(R.string.advertising_id_interstitial));

        // Starts the first interstitial load and counts it. The listener set below shows the ad as
        // soon as it finishes loading.
        if (adLoadCount == 0) {
            adLoad_Interstitial();
            adLoadCount++;
        }

        ad_interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (adLoadCount == 0) {
                    adLoad_Interstitial();
                    adLoadCount++;
                }
            }
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                ad_interstitial.show();
            }
        });

        skbar = findViewById(R.id.seekBar);
        flashlight = findViewById(R.id.flashlight);
        mp = MediaPlayer.create(this, R.raw.butonclick);
        mp.setVolume(0.3f, 0.8f);

        // Stores the drawable id as the tag so that click and seek handlers can compare it with
        // R.mipmap.on to learn the current state.
        flashlight.setTag(R.mipmap.off);

        skbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                repeat = progress;
                // The view is looked up on every progress change rather than kept in a field.
                TextView tv = findViewById(R.id.seekbar_progress);
                tv.setText(String.valueOf(progress));
                // Mode changes take effect at once only while the light is on. When it is off, the
                // new mode is kept in repeat for the next tap.
                if ((int) flashlight.getTag() == R.mipmap.on) {
                    switch (repeat) {
                        case 0:
                            // Mode 0 while lit stops the blink timer and reopens the torch for a
                            // steady light.
                            turnLight();
                            break;
                        case 1:
                            blinkingLight(2500);
                            break;
                        case 2:
                            blinkingLight(2000);
                            break;
                        case 3:
                            blinkingLight(1500);
                            break;
                        case 4:
                            blinkingLight(1000);
                            break;
                        case 5:
                            blinkingLight(500);
                            break;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        flashlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((int) flashlight.getTag() == R.mipmap.on) {
                    // Stops any blinking before the camera is released, so the timer thread does
                    // not turn the torch back on.
                    myTimer.cancel();

                    flashlight.setImageResource(R.mipmap.off);
                    flashlight.setTag(R.mipmap.off);

                    // Rewinds the click sound so that rapid taps replay it from the start.
                    mp.seekTo(0);
                    mp.start();

                    try {
                        ledOff();
                    } catch (Exception e) {
                        // Camera failures, such as a denied CAMERA permission, show a hint instead
                        // of crashing.
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.confirm_permissions_message), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    flashlight.setImageResource(R.mipmap.on);
                    flashlight.setTag(R.mipmap.on);

                    mp.seekTo(0);
                    mp.start();

                    // Uses the same mode-to-duration mapping as the seek bar listener, so a tap
                    // starts whatever mode was chosen while the light was off.
                    switch (repeat) {
                        case 0:
                            myTimer.cancel();

                            try {
                                ledOn();
                            } catch (Exception e) {
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.confirm_permissions_message), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:
                            blinkingLight(2500);
                            break;
                        case 2:
                            blinkingLight(2000);
                            break;
                        case 3:
                            blinkingLight(1500);
                            break;
                        case 4:
                            blinkingLight(1000);
                            break;
                        case 5:
                            blinkingLight(500);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Cycles the camera off and back on after 200 ms, running on the calling thread. Any exception
     * shows the permission hint.
     */
    private void turnLight() {
        myTimer.cancel();
        try {
            ledOff();
            Thread.sleep(200);
            ledOn();
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.confirm_permissions_message), Toast.LENGTH_SHORT).show();
        }
    }

    private void blinkingLight(final int blinkingDuration) {
        myTimer.cancel();

        // The new timer is a daemon, so its thread does not keep the process alive.
        myTimer = new Timer("alertTimer", true);
        task = new TimerTask() {
            @Override
            public void run() {
                try {
                    Camera opened;
                    synchronized (MainActivity.this) {
                        ledOn();
                        // Records which Camera instance this cycle opened, while still holding the
                        // lock.
                        opened = cam;
                    }
                    Thread.sleep(blinkingDuration);
                    // A tap or a newer cycle may have taken the camera while this one slept; only
                    // this cycle's own camera is released here.
                    synchronized (MainActivity.this) {
                        if (cam == opened) {
                            ledOff();
                        }
                    }
                } catch (Exception e) {
                    Log.d("Error : ", String.valueOf(e.getLocalizedMessage()));
                }
            }
        };

        // The period is twice the on-time, and each run stays lit for blinkingDuration. With 1000,
        // the torch is on about 1000 ms and off about 1000 ms in every 2000 ms cycle.
        myTimer.schedule(task, 0, blinkingDuration * 2);
    }

    /**
     * Releases any camera still held, then opens the camera anew; ledOff releases it. Both run
     * under the activity's lock, as the blink task calls them from the timer thread.
     */
    synchronized void ledOn() {
        // Java monitors are reentrant, so calling the synchronized ledOff here does not deadlock.
        ledOff();
        // Opens the default camera, which throws if the camera is busy or the permission is
        // missing. Callers catch this.
        cam = Camera.open();
        Camera.Parameters p = cam.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        cam.setParameters(p);
        cam.startPreview();
    }

    synchronized void ledOff() {
        // A null cam means the camera is already released, so repeated calls do nothing.
        if (cam != null) {
            cam.stopPreview();
            cam.release();
            cam = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels blinking before releasing the camera and the sound, so no timer run touches them
        // afterwards.
        myTimer.cancel();
        ledOff();
        mp.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_ALL) {
            // Only the first result is checked, because PERMISSIONS holds only CAMERA. A grant
            // needs no action, and an empty or denied result shows the hint.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
                Toast.makeText(this, getResources().getString(R.string.confirm_permissions_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void adLoad_Interstitial() {
        // DEVICE_ID_EMULATOR marks emulator requests as test requests.
        AdRequest rq = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        ad_interstitial.loadAd(rq);
    }

    private void adLoad_Banner() {
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getString(R.string.advertising_id_banner));

        // The banner is added in code to the ad_ly container before it starts loading.
        LinearLayout layout = findViewById(R.id.ad_ly);
        layout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();

        adView.loadAd(adRequest);
    }
}
