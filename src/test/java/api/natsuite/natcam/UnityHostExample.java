package api.natsuite.natcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Unity's part for the start command: it loads the plug-in the way a game does, lists the
 * cameras, runs a preview, takes a photo and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test public void run () {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		CameraHardware.plugIn("0", CameraCharacteristics.LENS_FACING_BACK);
		CameraHardware.plugIn("1", CameraCharacteristics.LENS_FACING_FRONT);
		CameraDevice[] cameras = CameraDevice.getDevices();
		for (CameraDevice camera : cameras)
			System.out.println("Camera " + camera.uniqueID() + (camera.isFrontFacing() ? " front" : " back")
				+ ": flash " + camera.isFlashSupported() + ", torch " + camera.isTorchSupported()
				+ ", exposure lock " + camera.isExposureLockSupported() + ", focus lock " + camera.isFocusLockSupported()
				+ ", white balance lock " + camera.isWhiteBalanceLockSupported()
				+ ", FOV " + camera.horizontalFOV() + "x" + camera.verticalFOV()
				+ ", exposure bias " + camera.minExposureBias() + ".." + camera.maxExposureBias() + ", max zoom " + camera.maxZoomRatio()
				+ "; preview " + camera.getPreviewResolution() + ", photo " + camera.getPhotoResolution() + ", framerate " + camera.getFramerate());
		CameraDevice camera = cameras[0];
		camera.startPreview(90, (timestamp, width, height, frameIndex) ->
			System.out.println("Preview frame " + frameIndex + ": " + width + "x" + height + " at " + timestamp));
		// One settle runs the camera open, the session setup and the first frame, so the photo is
		// requested while the preview runs.
		settle();
		camera.capturePhoto((timestamp, width, height, frameIndex) ->
			System.out.println("Photo frame: " + width + "x" + height + " at " + timestamp));
		settle();
		camera.stopPreview();
		System.out.println("Preview running: " + camera.isRunning());
	}

	/** Runs what CameraDevice's operations thread and the main looper have queued */
	static void settle () {
		// Each pass idles every looper other than the main one and then the main looper, so work
		// that one posts to another runs in a later pass; three passes cover that many hand-offs.
		for (int i = 0; i < 3; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
