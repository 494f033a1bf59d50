/*
 * Drives MainActivity under Robolectric and checks its behaviour: the launcher target, the
 * starting off image, the camera permission request and the toast on refusal, torch on and off
 * with its click sound, a camera that fails to open, the blink slider, and the ad calls. Each test
 * builds a fresh activity, so no state carries over except the media info registered before every
 * test. Several tests read the activity's fields cam, mp, myTimer and task directly, so these must
 * stay reachable from this package. The ad classes here only log to the tags the last test reads.
 */
package com.alleren.flashlightneeded;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * MediaInfo(100, 0) gives the click sound a 100 ms length and no preparation delay, so the
     * seekTo(50) below lands inside the clip.
     */
    @Before
    public void registerClickSound() {
        // Host set-up: Robolectric's MediaPlayer.create needs to know the raw resource.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.alleren.flashlightneeded/" + R.raw.butonclick),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    private MainActivity start() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so
        // onCreate's permission request and ad set-up have already run when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void opensTheMainScreen() {
        // The manifest must mark MainActivity as the launcher activity, or this intent would name
        // another class or be null.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.alleren.flashlightneeded");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        MainActivity activity = start();
        ImageView flashlight = activity.findViewById(R.id.flashlight);
        // The tag holds the resource id of the image now shown, so later checks read on or off
        // from it instead of from the drawable.
        assertEquals(R.mipmap.off, (int) flashlight.getTag());
        assertEquals(R.mipmap.off, shadowOf(flashlight.getDrawable()).getCreatedFromResId());
        // A maximum of 5 gives six blink speeds, 0 through 5.
        assertEquals(5, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
        assertTrue(activity.findViewById(R.id.seekbar_progress) instanceof TextView);
        assertTrue(activity.findViewById(R.id.ad_ly) instanceof LinearLayout);
    }

    @Test
    public void asksForTheCameraAndWarnsOnRefusal() {
        MainActivity activity = start();
        // CAMERA is not granted by default in a Robolectric app, so starting the activity must
        // request it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(activity.PERMISSION_ALL, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getLatestToast());
        // Only the refused result shows the message; the granted result before it must leave no
        // toast at all.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.confirm_permissions_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksNothingWhenTheCameraIsGranted() {
        // With CAMERA granted before the activity starts, no request is expected.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void tapsTurnTheTorchOnAndOff() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ImageView flashlight = activity.findViewById(R.id.flashlight);
        flashlight.performClick();
        assertEquals(R.mipmap.on, (int) flashlight.getTag());
        assertEquals(R.mipmap.on, shadowOf(flashlight.getDrawable()).getCreatedFromResId());
        // Each tap must start the click sound.
        assertTrue(activity.mp.isPlaying());
        Camera cam = activity.cam;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
        assertTrue(shadowOf(cam).isPreviewing());

        // If the next tap did not rewind the sound, its position would still read 50 or more
        // rather than 0.
        activity.mp.seekTo(50);
        shadowOf(Looper.getMainLooper()).idle();
        flashlight.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.mipmap.off, (int) flashlight.getTag());
        assertEquals(0, activity.mp.getCurrentPosition());
        assertFalse(shadowOf(cam).isPreviewing());
        assertTrue(shadowOf(cam).isReleased());

        // Closing the screen with the light on lets the camera go.
        flashlight.performClick();
        // The third tap opens a new Camera, so cam is read again before the activity is destroyed.
        cam = activity.cam;
        controller.pause().stop().destroy();
        assertTrue(shadowOf(cam).isReleased());
    }

    @Implements(Camera.class)
    public static class FailingCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("camera in use");
        }
    }

    @Test
    @Config(shadows = FailingCamera.class)
    public void aCameraFailureShowsTheWarning() {
        MainActivity activity = start();
        activity.findViewById(R.id.flashlight).performClick();
        // A failing open must give the same message as a refused permission.
        assertEquals(activity.getString(R.string.confirm_permissions_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSliderSetsTheBlinkingSpeed() throws InterruptedException {
        MainActivity activity = start();
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        seekBar.setProgress(3);
        assertEquals("3", ((TextView) activity.findViewById(R.id.seekbar_progress)).getText().toString());
        // Changing the speed alone must not open the camera.
        assertNull(activity.cam);

        seekBar.setProgress(0);
        activity.findViewById(R.id.flashlight).performClick();
        Camera steady = activity.cam;
        // Going from 0 to 5 while the steady torch is on starts blinking.
        seekBar.setProgress(5);
        // The blink timer is stopped and its thread awaited, then one cycle runs here.
        activity.myTimer.cancel();
        // Waiting for every thread named alertTimer makes sure no run of the task is still in
        // progress, so the single run below has the camera to itself.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("alertTimer")) {
                thread.join();
            }
        }
        long start = System.currentTimeMillis();
        activity.task.run();
        long onTime = System.currentTimeMillis() - start;
        // A speed 5 cycle must take at least 500 ms; the 2000 ms bound leaves room for a slow
        // host.
        assertTrue(onTime >= 500 && onTime < 2000);
        // Blinking must release the steady camera, and a finished cycle must leave cam null.
        assertTrue(shadowOf(steady).isReleased());
        assertNull(activity.cam);

        // Back to 0 while a cycle sleeps: its end must not take the steady torch.
        Thread blink = new Thread(activity.task);
        blink.start();
        // TIMED_WAITING here means the cycle is inside its sleep, so the slider change below lands
        // mid-cycle.
        while (blink.getState() != Thread.State.TIMED_WAITING) {
            Thread.yield();
        }
        seekBar.setProgress(0);
        blink.join();
        assertTrue(shadowOf(activity.cam).isPreviewing());
    }

    @Test
    public void showsTheBannerAndTheInterstitialOnce() {
        MainActivity activity = start();
        // Idling runs the ad callbacks posted on the main looper, which the interstitial needs
        // before it is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((LinearLayout) activity.findViewById(R.id.ad_ly)).getChildAt(0) instanceof AdView);
        assertEquals("load " + activity.getString(R.string.advertising_id_banner), ShadowLog.getLogsForTag("AdView").get(0).msg);
        // Exactly one log entry means the interstitial was shown once, not again after it closed.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertEquals("show " + activity.getString(R.string.advertising_id_interstitial), ShadowLog.getLogsForTag("InterstitialAd").get(0).msg);
    }
}
