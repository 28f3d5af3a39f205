package api.natsuite.natcam;

import static android.hardware.camera2.CameraCharacteristics.*;
import static api.natsuite.natcam.UnityHostExample.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraDeviceTest {

	private ActivityController<Activity> activity;
	private CameraCharacteristics back;
	private final List<String> frames = new ArrayList<>();
	/**
	 * Each delivered frame becomes a "WxH #index" string, so one list comparison checks the whole
	 * delivery sequence, including rotation and index restarts.
	 */
	private final CameraDevice.FrameDelegate recorder = (timestamp, width, height, frameIndex) -> frames.add(width + "x" + height + " #" + frameIndex);

	@Before public void setUp () {
		activity = Robolectric.buildActivity(Activity.class).setup();
		UnityPlayer.currentActivity = activity.get();
		back = CameraHardware.plugIn("0", LENS_FACING_BACK);
	}

	/**
	 * Starts a preview on the first listed camera and settles, so the session is configured and
	 * its first frame is already in frames when the caller continues.
	 */
	private CameraDevice running (int rotation) {
		CameraDevice camera = CameraDevice.getDevices()[0];
		camera.startPreview(rotation, recorder);
		settle();
		return camera;
	}

	/**
	 * Reads the "closed" flag from the shadow of the last camera device that Robolectric's
	 * ShadowCameraManager opened, showing whether CameraDevice closed the camera it had opened.
	 */
	private static boolean lastCameraClosed () { return ReflectionHelpers.getField(Shadow.extract(ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice")), "closed"); }

	private static CaptureRequest.Builder previewRequest (CameraDevice camera) { return ReflectionHelpers.getField(camera, "previewBuilder"); }

	@Test public void listsOnlyCamerasWithBothOutputFormats () {
		// Camera "1" gets sizes for the default output format only and no YUV_420_888 entries,
		// while plugIn gives camera "0" both, so only "0" is listed.
		CameraCharacteristics noYuv = CameraHardware.plugIn("1", LENS_FACING_FRONT);
		shadowOf(noYuv).set(SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
		CameraDevice[] cameras = CameraDevice.getDevices();
		assertEquals(1, cameras.length);
		assertEquals("0", cameras[0].uniqueID());
	}

	@Test public void readsPropertiesFromCharacteristics () {
		CameraCharacteristics front = CameraHardware.plugIn("1", LENS_FACING_FRONT);
		shadowOf(front).set(CONTROL_AF_AVAILABLE_MODES, new int[] { CONTROL_AF_MODE_AUTO });
		shadowOf(front).set(CONTROL_AE_LOCK_AVAILABLE, false);
		shadowOf(front).set(CONTROL_AWB_LOCK_AVAILABLE, false);
		// The expected fields of view equal 2·atan(side / (2 × 4 mm)) in degrees for the 6.17 by
		// 4.55 mm sensor, about 75.28 and 59.26; the bias range is -12..12 steps of 1/6 EV, so
		// -2..2. Front camera "1" has no flash, and with AUTO as its only focus mode and both
		// locks turned off it is expected to report no lock support.
		CameraDevice[] cameras = CameraDevice.getDevices();
		CameraDevice camera = cameras[0];
		assertFalse(camera.isFrontFacing());
		assertTrue(camera.isFlashSupported() && camera.isTorchSupported());
		assertTrue(camera.isExposureLockSupported() && camera.isFocusLockSupported() && camera.isWhiteBalanceLockSupported());
		assertEquals(75.282f, camera.horizontalFOV(), 0.01f);
		assertEquals(59.258f, camera.verticalFOV(), 0.01f);
		assertEquals(-2f, camera.minExposureBias(), 1e-5f);
		assertEquals(2f, camera.maxExposureBias(), 1e-5f);
		assertEquals(8f, camera.maxZoomRatio(), 0f);
		CameraDevice other = cameras[1];
		assertEquals("1", other.uniqueID());
		assertTrue(other.isFrontFacing());
		assertFalse(other.isFlashSupported() || other.isTorchSupported());
		assertFalse(other.isExposureLockSupported() || other.isFocusLockSupported() || other.isWhiteBalanceLockSupported());
	}

	@Test public void choosesResolutionAndFramerate () {
		CameraDevice camera = CameraDevice.getDevices()[0];
		assertEquals(new Size(1280, 720), camera.getPreviewResolution());
		// Nothing reaches 9999x9999, so the first listed size is taken
		assertEquals(new Size(1920, 1080), camera.getPhotoResolution());
		// From the listed sizes 1920x1080, 4000x3000, 1280x720 and 640x480, a preview request of
		// 1000x700 yields 1280x720, and a photo request of 1280x721 yields 1920x1080, so a size
		// one pixel short in height does not qualify.
		camera.setPreviewResolution(1000, 700);
		assertEquals(new Size(1280, 720), camera.getPreviewResolution());
		camera.setPhotoResolution(1280, 721);
		assertEquals(new Size(1920, 1080), camera.getPhotoResolution());
		// Of [15,30], [30,30] and [60,60], 30 takes the wider [15,30]
		assertEquals(new Range<>(15, 30), ReflectionHelpers.getField(camera, "framerate"));
		camera.setFramerate(60);
		assertEquals(60, camera.getFramerate());
	}

	@Test public void previewDeliversRotatedFrames () {
		CameraDevice camera = CameraDevice.getDevices()[0];
		camera.startPreview(90, recorder);
		assertTrue(camera.isRunning());
		settle();
		camera.setExposureLock(true);
		settle();
		assertEquals(List.of("720x1280 #0", "720x1280 #1"), frames);
		camera.stopPreview();
		assertFalse(camera.isRunning());
	}

	@Test public void capturesPhotoAtPhotoSize () {
		CameraDevice camera = running(0);
		List<String> photos = new ArrayList<>();
		camera.capturePhoto((timestamp, width, height, frameIndex) -> photos.add(width + "x" + height + " #" + frameIndex));
		settle();
		// The photo reader counts its own frames from #0 at 1920x1080, and the still capture adds
		// nothing to the preview list.
		assertEquals(List.of("1920x1080 #0"), photos);
		assertEquals(List.of("1280x720 #0"), frames);
	}

	@Test public void setsExposureOnPreviewRequest () {
		shadowOf(back).set(CONTROL_AE_COMPENSATION_STEP, new Rational(2, 3));
		CameraDevice camera = running(0);
		// -1 EV is -1.5 steps, truncated toward zero to -1
		camera.setExposureBias(-1);
		assertEquals(-1, (int)previewRequest(camera).get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
		// Reading the bias back gives the stored step count times the step, -1 × 2/3.
		assertEquals(-2f / 3, camera.getExposureBias(), 1e-5f);
		camera.setExposureLock(true);
		assertTrue(camera.getExposureLock());
		camera.setExposurePoint(0.5f, 0.5f);
		// The 4000x3000 active array puts the point 0.5, 0.5 at 2000,1500, so a 300-pixel box
		// around it starts at 1850,1350.
		assertArrayEquals(new MeteringRectangle[] { new MeteringRectangle(1850, 1350, 300, 300, MeteringRectangle.METERING_WEIGHT_MAX - 1) }, previewRequest(camera).get(CaptureRequest.CONTROL_AE_REGIONS));
		assertEquals(CONTROL_AF_MODE_AUTO, (int)previewRequest(camera).get(CaptureRequest.CONTROL_AF_MODE));
	}

	@Test public void exposurePointFollowsAeRegionCount () {
		// With no focus regions the exposure region must still be placed; the second half sets
		// exposure regions to zero and expects none in the request.
		shadowOf(back).set(CONTROL_MAX_REGIONS_AF, 0);
		CameraDevice camera = running(0);
		camera.setExposurePoint(0.5f, 0.5f);
		assertEquals(new Rect(1850, 1350, 2150, 1650), previewRequest(camera).get(CaptureRequest.CONTROL_AE_REGIONS)[0].getRect());
		// Robolectric's ImageReader would still hand a queued frame to a closed reader
		settle();
		camera.stopPreview();
		// The same CameraDevice instance is expected to pick up counts changed between stop and
		// restart.
		shadowOf(back).set(CONTROL_MAX_REGIONS_AF, 1);
		shadowOf(back).set(CONTROL_MAX_REGIONS_AE, 0);
		camera.startPreview(0, recorder);
		settle();
		camera.setExposurePoint(0.5f, 0.5f);
		assertNull(previewRequest(camera).get(CaptureRequest.CONTROL_AE_REGIONS));
	}

	@Test public void focusesAtPointAndRestoresMode () {
		CameraDevice camera = running(0);
		camera.setFocusLock(true);
		assertTrue(camera.getFocusLock());
		camera.setFocusLock(false);
		assertFalse(camera.getFocusLock());
		// Near the left edge the box is clamped to 0
		camera.setFocusPoint(0.01f, 0.5f);
		settle();
		CaptureRequest.Builder request = previewRequest(camera);
		// After settling, the focus trigger is cleared and continuous-picture mode restored while
		// the region stays; x 0.01 of 4000 is 40, so the 300-wide box would start at -110 and is
		// held at 0..300.
		assertNull(request.get(CaptureRequest.CONTROL_AF_TRIGGER));
		assertEquals(CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int)request.get(CaptureRequest.CONTROL_AF_MODE));
		assertEquals(new Rect(0, 1350, 300, 1650), request.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect());
	}

	@Test public void setsFlashModeAndTorch () {
		CameraManager manager = (CameraManager)activity.get().getSystemService(Context.CAMERA_SERVICE);
		CameraDevice camera = CameraDevice.getDevices()[0];
		// Before a preview runs, the torch goes through CameraManager's torch mode for camera "0".
		camera.setTorchEnabled(true);
		assertTrue(shadowOf(manager).getTorchMode("0") && camera.getTorchEnabled());
		camera.startPreview(0, recorder);
		settle();
		// Once the preview runs, turning the torch off sets FLASH_MODE_OFF on the request and
		// leaves the manager's torch mode as it was.
		camera.setTorchEnabled(false);
		assertEquals(CaptureRequest.FLASH_MODE_OFF, (int)previewRequest(camera).get(CaptureRequest.FLASH_MODE));
		assertTrue(shadowOf(manager).getTorchMode("0"));
		assertFalse(camera.getTorchEnabled());
		for (int flashMode : new int[] { 0, 1, 2 }) {
			camera.setFlashMode(flashMode);
			assertEquals(flashMode, camera.getFlashMode());
		}
	}

	@Test public void locksWhiteBalance () {
		CameraDevice camera = running(0);
		camera.setWhiteBalanceLock(true);
		assertTrue(camera.getWhiteBalanceLock());
	}

	@Test public void zoomCropsCentre () {
		CameraDevice camera = running(0);
		// A ratio of 2 halves the 4000x3000 active array to 2000x1500 centred at 2000,1500, giving
		// left 1000 and top 750, on both the preview and photo requests.
		camera.setZoomRatio(2f);
		Rect crop = new Rect(1000, 750, 3000, 2250);
		assertEquals(crop, previewRequest(camera).get(CaptureRequest.SCALER_CROP_REGION));
		assertEquals(crop, ReflectionHelpers.<CaptureRequest.Builder>getField(camera, "photoBuilder").get(CaptureRequest.SCALER_CROP_REGION));
		assertEquals(2f, camera.getZoomRatio(), 0f);
	}

	@Test public void pauseStopsAndResumeRestartsPreview () {
		CameraDevice camera = running(90);
		activity.pause();
		assertFalse(camera.isRunning());
		activity.resume();
		settle();
		assertTrue(camera.isRunning());
		// The resumed preview restarts the frame index, so both frames are #0.
		assertEquals(List.of("720x1280 #0", "720x1280 #0"), frames);
		camera.stopPreview();
		// After an explicit stopPreview, a pause and resume must not restart the preview.
		activity.pause().resume();
		assertFalse(camera.isRunning());
	}

	@Test public void settersBeforePreviewKeepDefaults () {
		// Setters called before any preview are expected to leave every value at its default,
		// which is 2 for flash mode and true for focus lock.
		CameraDevice camera = CameraDevice.getDevices()[0];
		camera.setExposureBias(1);
		camera.setExposureLock(true);
		camera.setExposurePoint(0.5f, 0.5f);
		camera.setFlashMode(1);
		camera.setFocusLock(false);
		camera.setFocusPoint(0.5f, 0.5f);
		camera.setWhiteBalanceLock(true);
		camera.setZoomRatio(2f);
		assertEquals(0f, camera.getExposureBias(), 0f);
		assertFalse(camera.getExposureLock() || camera.getWhiteBalanceLock());
		assertEquals(2, camera.getFlashMode());
		assertTrue(camera.getFocusLock());
		assertEquals(1f, camera.getZoomRatio(), 0f);
	}

	@Test public void dropsFramesWithoutDelegate () {
		CameraDevice camera = CameraDevice.getDevices()[0];
		camera.startPreview(0, null);
		settle();
		camera.capturePhoto(recorder);
		settle();
		// Preview frames with a null delegate are dropped and not counted, so the only entry is
		// the photo at #0.
		assertEquals(List.of("1920x1080 #0"), frames);
	}

	@Test public void stopBeforeSessionIsConfiguredClosesCamera () {
		CameraDevice camera = CameraDevice.getDevices()[0];
		ShadowLooper operations = shadowOf(ReflectionHelpers.<Handler>getStaticField(CameraDevice.class, "operationsHandler").getLooper());
		// Stopped before the camera opens; a photo asked for meanwhile is not taken
		operations.pause();
		camera.startPreview(0, recorder);
		camera.capturePhoto(recorder);
		camera.stopPreview();
		operations.unPause();
		settle();
		assertTrue(lastCameraClosed());
		// Stopped after the camera opened, before its session is configured
		operations.pause();
		camera.startPreview(0, recorder);
		// A single queued operation runs, so the camera is open but its session is not yet
		// configured when stopPreview is queued.
		operations.runOneTask();
		camera.stopPreview();
		operations.unPause();
		settle();
		assertTrue(lastCameraClosed());
		// No preview request remains and no frame reached the recorder in either half.
		assertNull(previewRequest(camera));
		assertEquals(List.of(), frames);
	}
}
