/*
 * Wraps one camera2 camera for the Unity player. getDevices lists only the cameras that offer both
 * SurfaceTexture and YUV_420_888 outputs, and each instance keeps its chosen preview size, photo
 * size and frame-rate range. startPreview creates two FrameRenderer targets, opens the camera and
 * configures one session on the shared operations thread. The session and both request builders
 * are stored in the fields only after the repeating preview request succeeds. Until then every
 * property setter returns at once; after that each one edits the stored builder and reissues the
 * repeating request. A lifecycle callback stops the preview on pause and restarts it on resume
 * with the saved rotation and delegate.
 */
package api.natsuite.natcam;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("MissingPermission")
public final class CameraDevice {
	
	/**
	 * Handed to the FrameRenderer instances; capturePhoto attaches one to the photo renderer
	 * before each capture.
	 */
	public interface FrameDelegate { void onFrame (long timestamp, int width, int height, long frameIndex); }
	
	/**
	 * A single process-wide thread, started in the static initializer. The camera open callbacks
	 * and session state callbacks passed operationsHandler run on it rather than on the caller's
	 * thread.
	 */
	private static final HandlerThread operationsThread = new HandlerThread("NatCam Operations Thread");
	private static final Handler operationsHandler;
	static { operationsThread.start(); operationsHandler = new Handler(operationsThread.getLooper()); }
	/**
	 * Assigned from the calling thread's looper on each getDevices call and shared by all
	 * instances. The constructor is private and only getDevices calls it, so this field is set
	 * before any instance exists. It is null if that thread has no looper.
	 */
	private static Handler delegateHandler;

	/**
	 * Side length of the square metering region, in active-array pixels.
	 */
	private static final int POI_SIZE = 300; // px
	private final CameraManager manager;
	private final String cameraId;
	private final CameraCharacteristics characteristics;
	private final StreamConfigurationMap configurationMap;
	/**
	 * Picked by closestResolution from the sizes the camera lists. They are read only when
	 * startPreview builds the renderers, so a change takes effect from the next start.
	 */
	private Size previewSize, photoSize;
	/**
	 * The whole AE target range chosen by setFramerate; getFramerate reports only its upper bound.
	 */
	private Range<Integer> framerate;

	// Capture
	private CameraCaptureSession captureSession;
	/**
	 * Null until a session's repeating request first succeeds, and null again after stopPreview.
	 * The null checks in the getters and setters depend on this.
	 */
	private CaptureRequest.Builder previewBuilder, photoBuilder;
	/**
	 * Non-null from startPreview until stopPreview. isRunning tests previewRenderer, so the
	 * preview counts as running while the camera is still opening.
	 */
	private FrameRenderer previewRenderer, photoRenderer;

	// Torch
	private boolean torchEnabled;
	// Pause handler
	private final Application.ActivityLifecycleCallbacks lifecycleHandler = new Application.ActivityLifecycleCallbacks() {
		// Saved on pause and used on resume. A null delegate means there is nothing to restart; -1
		// marks the rotation as unset.
		private FrameDelegate frameDelegate;
		private int rotation;
		@Override public void onActivityCreated (Activity activity, Bundle savedInstanceState) { }
		@Override public void onActivityStarted (Activity activity) { }
		// Restarts only if a delegate was saved, then resets both values, so a second resume
		// without a pause between them starts nothing.
		@Override public void onActivityResumed (Activity activity) {
			if (frameDelegate != null) startPreview(rotation, frameDelegate);
			frameDelegate = null;
			rotation = -1;
        }
		@Override public void onActivityPaused (Activity activity) {
			// The delegate and rotation are read before stopPreview because stopPreview nulls the
			// renderer that holds them.
			frameDelegate = isRunning() ? previewRenderer.frameDelegate : null;
			rotation = isRunning() ? previewRenderer.rotation : -1;
			if (isRunning()) stopPreview();
		}
		@Override public void onActivityStopped (Activity activity) { }
		@Override public void onActivitySaveInstanceState (Activity activity, Bundle outState) { }
		@Override public void onActivityDestroyed (Activity activity) { }
	};
	
	/**
	 * Defaults are the smallest preview size of at least 1280×720, a photo size that falls back to
	 * the first listed YUV size unless one reaches 9999×9999, and the range that scores best for
	 * 30 fps. Each instance registers its own lifecycle callback here.
	 */
	private CameraDevice (String cameraId, CameraCharacteristics characteristics, CameraManager manager) {
		this.cameraId = cameraId;
		this.characteristics = characteristics;
		this.configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		this.manager = manager;
		setPreviewResolution(1280, 720);
		setPhotoResolution(9999, 9999);
		setFramerate(30);
		UnityPlayer.currentActivity.getApplication().registerActivityLifecycleCallbacks(lifecycleHandler);
	}
	
	/**
	 * A camera whose characteristics throw, or that lacks a stream map or either output size list,
	 * is skipped. A failure to read the id list returns null rather than an empty array.
	 */
	public static CameraDevice[] getDevices () {
		delegateHandler = new Handler(Looper.myLooper());
		CameraManager manager = (CameraManager)UnityPlayer.currentActivity.getSystemService(Context.CAMERA_SERVICE);

		List<CameraDevice> cameras = new ArrayList<>();


		try {
			Log.v("Unity", "NatCam: manager " +  manager.toString());
			String[] cameraIds = manager.getCameraIdList();
			Log.v("Unity", "NatCam: cameraIds " +  cameraIds.length);
			for (int i = 0; i < cameraIds.length; i++) {
				try {
					Log.v("Unity", "NatCam : cameraCharacteristics preTest " + cameraIds[i]);

					StreamConfigurationMap configurationMap =
							manager.getCameraCharacteristics(cameraIds[i]).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
					// This filter guarantees that the constructor's two closestResolution calls
					// get non-null size arrays.
					if(configurationMap == null || configurationMap.getOutputSizes(SurfaceTexture.class) == null || configurationMap.getOutputSizes(ImageFormat.YUV_420_888) == null)
						continue;

					Log.v("Unity", "NatCam : cameraCharacteristics end of test, create instance " + cameraIds[i]);
					cameras.add(new CameraDevice(cameraIds[i], manager.getCameraCharacteristics(cameraIds[i]), manager));
				} catch (final CameraAccessException e) { Log.e("Unity", "NatCam Error: Failed to inspect device - camera " + cameraIds[i], e); }
			}
		} catch (final CameraAccessException e) { Log.e("Unity", "NatCam Error: Failed to inspect device for cameras", e); return null; }
		return cameras.toArray(new CameraDevice [cameras.size()]);
	}
	
	/*
	 * PROPERTIES
	 */
	public String uniqueID () { return cameraId; }
	/**
	 * Back and external lenses both give false.
	 */
	public boolean isFrontFacing() { return characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT; }
	public boolean isFlashSupported () { return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE); }
	/**
	 * Torch support is taken to be the same as flash availability.
	 */
	public boolean isTorchSupported () { return isFlashSupported(); }
	public boolean isExposureLockSupported () { return characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE); }
	public boolean isFocusLockSupported () { return toList(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)).contains(CameraCharacteristics.CONTROL_AF_MODE_OFF); }
	public boolean isWhiteBalanceLockSupported () { return characteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE); }
	/**
	 * Uses the first listed focal length and the sensor width in millimetres. Example: a width of
	 * 6.4 and a focal length of 4.0 give 2·atan(0.8), about 77.3 degrees.
	 */
	public float horizontalFOV () {
		float focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
		SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
		return (float)Math.toDegrees(2 * Math.atan(sensorSize.getWidth() / (2.0 * focalLength)));
	}
	/**
	 * Same formula as horizontalFOV, using the sensor height.
	 */
	public float verticalFOV () {
		float focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
		SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
		return (float)Math.toDegrees(2 * Math.atan(sensorSize.getHeight() / (2.0 * focalLength)));
	}
	/**
	 * The compensation range is counted in steps, and multiplying by the step size gives EV. A
	 * range of -4..4 with a step of 1/2 gives -2.0 here and 2.0 from maxExposureBias.
	 */
	public float minExposureBias () {
		Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
		Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
		return (float)(range.getLower() * step.doubleValue());
	}
	public float maxExposureBias () {
		Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
		Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
		return (float)(range.getUpper() * step.doubleValue());
	}
	public float maxZoomRatio () { return characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM); }
	
	public Size getPreviewResolution () { return previewSize; }
	/**
	 * Picks the smallest listed size that covers the request; see closestResolution.
	 */
	public void setPreviewResolution (int width, int height) {
		previewSize = closestResolution(configurationMap.getOutputSizes(SurfaceTexture.class), width, height);
		Log.v("Unity", "NatCam: Changed camera " + cameraId + " preview resolution to " + previewSize.toString());
	}
	public Size getPhotoResolution () { return photoSize; }
	public void setPhotoResolution (int width, int height) {
		photoSize = closestResolution(configurationMap.getOutputSizes(ImageFormat.YUV_420_888), width, height);
		Log.v("Unity", "NatCam: Changed camera " + cameraId + " photo resolution to " + photoSize.toString());
	}

	public int getFramerate () { return framerate.getUpper(); }
	/**
	 * Each range scores as its upper bound's distance from the target, minus the range's width.
	 * The lowest score wins, and ties keep the earlier range. Example: for a target of 30, [15,15]
	 * scores 15 - 0 = 15 and [24,30] scores 0 - 6 = -6, so [24,30] is chosen. A wide range can
	 * beat an exact one: [15,30] scores -15 against 0 for [30,30]. The range reaches the camera
	 * only in startPreview.
	 */
	public void setFramerate (int framerate) {
		Range<Integer>[] framerateRanges =
			characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
		this.framerate = framerateRanges[0];
		int minDelta = Math.abs(framerate - this.framerate.getUpper()) -
			(this.framerate.getUpper() - this.framerate.getLower());
		for (int i = 1; i < framerateRanges.length; i++) {
			int delta = Math.abs(framerate - framerateRanges[i].getUpper()) -
				(framerateRanges[i].getUpper() - framerateRanges[i].getLower());
			if (delta < minDelta) {
				this.framerate = framerateRanges[i];
				minDelta = delta;
			}
		}
		Log.d("Unity", "NatCam: Changed camera " + cameraId + " framerate to " + this.framerate.toString());
	}
	
	/**
	 * Converts the stored step count back to EV with the same step: 4 steps of 1/2 give 2.0. It
	 * returns 0 when there is no builder or no value is set.
	 */
	public float getExposureBias () {
		float exposureBias = 0.0f;
		if (previewBuilder == null) return exposureBias;
		Integer exposureCompensation = previewBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
		if (exposureCompensation != null) {
			float preciseStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
			exposureBias = exposureCompensation * preciseStep;
		}
		return exposureBias;
	}
	/**
	 * The EV value is turned into whole compensation steps by truncation: with a step of 1/2, a
	 * bias of 2 becomes 4 steps. Because the parameter is an int, fractional EV values cannot be
	 * requested.
	 */
	public void setExposureBias (int exposureBias) {
		if (previewBuilder == null) return;
		float preciseStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
		previewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int)(exposureBias / preciseStep));
		try {
			captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
		} catch (final CameraAccessException e) { Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " exposure bias", e); }
	}
	
	public boolean getExposureLock () {
		boolean exposureLocked = false;
		if (previewBuilder == null) return exposureLocked;
		Boolean aeLock = previewBuilder.get(CaptureRequest.CONTROL_AE_LOCK);
		if (aeLock != null) exposureLocked = aeLock;
		return exposureLocked;
	}
	public void setExposureLock (boolean exposureLocked) {
		if (previewBuilder == null) return;
		previewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, exposureLocked);
		try {
			captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
		} catch (final CameraAccessException e) { Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " exposure lock", e); }
	}
	
	/**
	 * x and y are fractions of the active array. The point is scaled to pixels and moved back by
	 * half of POI_SIZE so the square centres on it, then clamped at zero. Example: a 4000-pixel
	 * width and x = 0.5 give a left edge of 2000 - 150 = 1850, while x = 0 gives 0.
	 */
	public void setExposurePoint (float x, float y) {
		if (previewBuilder != null) {
			Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
			x *= sensorSize.width(); x = Math.max(x - (POI_SIZE / 2.0f), 0);
			y *= sensorSize.height(); y = Math.max(y - (POI_SIZE / 2.0f), 0);
			MeteringRectangle area = new MeteringRectangle((int)x, (int)y, POI_SIZE, POI_SIZE, MeteringRectangle.METERING_WEIGHT_MAX - 1);
			// The region is set only when the camera supports at least one AE region.
			if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0)
				previewBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{ area });
			previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraCharacteristics.CONTROL_MODE_AUTO);
			// Changing the focus mode triggers an exposure re-estimate
			previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraCharacteristics.CONTROL_AF_MODE_AUTO);
			try {
				// Sent once with capture rather than as the repeating request. The builder keeps
				// the region and the AUTO modes, so later repeating requests built from it carry
				// them too.
				captureSession.capture(previewBuilder.build(), null, null);
		  	} catch (final CameraAccessException e) { Log.e("Unity", "NatCam Error: Failed to issue camera " + cameraId + " focus event", e); }
		}
	}
	
	/**
	 * Codes: 0 is AE on without flash, 1 is always flash, 2 is auto flash. No builder, no value or
	 * any other AE mode reads as 2.
	 */
	public int getFlashMode () {
		if (photoBuilder == null) return 2;
		Integer aeMode = photoBuilder.get(CaptureRequest.CONTROL_AE_MODE);
		return aeMode == null ? 2 : aeMode == CaptureRequest.CONTROL_AE_MODE_ON ? 0 : aeMode == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH ? 1 : 2;
	}
	/**
	 * Both builders get the same AE mode: the preview builder is reissued at once, and the photo
	 * builder applies on the next capturePhoto. Any code other than 0, 1 or 2 changes nothing but
	 * still reissues the repeating request.
	 */
	public void setFlashMode (int flashMode) {
		if (photoBuilder == null) return;
		switch (flashMode) {
			case 0:
				previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraCharacteristics.CONTROL_AE_MODE_ON);
				photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraCharacteristics.CONTROL_AE_MODE_ON);
				break;
			case 1:
				previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
				photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
				break;
			case 2:
				previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH);
				photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH);
				break;
		}
		try {
			captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
		} catch (final CameraAccessException e) { Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " flash mode", e); }
	}
	
	/**
	 * Returns locked when there is no builder and unlocked when the AF mode is unset. Locked means
	 * the AF mode is OFF.
	 */
	public boolean getFocusLock () {
		if (previewBuilder == null) return true;
		Integer afMode = previewBuilder.get(CaptureRequest.CONTROL_AF_MODE);
		return afMode == null ? false : afMode == CaptureRequest.CONTROL_AF_MODE_OFF;
	}
	/**
	 * Unlocking always sets continuous-picture AF; it does not restore an earlier mode.
	 */
	public void setFocusLock (boolean focusLocked) {
		if (previewBuilder == null) return;
		int afMode = focusLocked ? CaptureRequest.CONTROL_AF_MODE_OFF : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
		previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
		try {
			captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
		} catch (final CameraAccessException e) { Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " focus lock", e); }
	}
	
	/**
	 * Runs in three steps. First it stops the repeating request. Next it sends a cancel-trigger
	 * capture with AF off. Then it sends a capture with the new region, AUTO AF and a start
	 * trigger. The callback restarts the preview once a tagged capture completes. x and y are
	 * scaled and clamped as in setExposurePoint.
	 */
	public void setFocusPoint (float x, float y) {
		if (previewBuilder != null) {
			Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
			x *= sensorSize.width(); x = Math.max(x - (POI_SIZE / 2.0f), 0);
			y *= sensorSize.height(); y = Math.max(y - (POI_SIZE / 2.0f), 0);
			final MeteringRectangle area = new MeteringRectangle((int)x, (int)y, POI_SIZE, POI_SIZE, MeteringRectangle.METERING_WEIGHT_MAX - 1);
			// Read before this method changes the AF mode, so the callback can put it back.
			final Integer currentFocusMode = previewBuilder.get(CaptureRequest.CONTROL_AF_MODE);

			// The AF trigger is cleared so that the restarted repeating request does not carry the
			// start trigger. The mode captured above is restored, and if it was null the builder
			// stays on AUTO. The region and CONTROL_MODE set below stay on the builder.
			CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
				@Override
				public void onCaptureCompleted(final CameraCaptureSession session, final CaptureRequest request, final TotalCaptureResult result) {
					super.onCaptureCompleted(session, request, result);
					// On the first call only the start capture carries the tag. The builder keeps
					// the tag afterwards, so on later calls the cancel capture matches as well.
					if ("NATCAM_FOCUS".equals(request.getTag())) {
						previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
						if (currentFocusMode != null)
							previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, currentFocusMode);
						try {
							captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
						} catch (CameraAccessException e) {
							Log.e("Unity", "NatCam Error: Failed to restart camera " + cameraId + " preview after focus event", e);
						}
					}
				}
				@Override
				public void onCaptureFailed(final CameraCaptureSession session, final CaptureRequest request, final CaptureFailure failure) {
					super.onCaptureFailed(session, request, failure);
					Log.e("Unity", "NatCam Error: Failed to focus camera " + cameraId + " with error: " + failure);
				}
			};
			try {
				// Stopping first means only the two captures below run until the callback restarts
				// the preview. If stopping fails, the method returns before changing the builder.
				captureSession.stopRepeating();
			} catch (CameraAccessException e) {
				Log.e("Unity", "NatCam Error: Failed to stop camera " + cameraId + " preview for focus event", e);
				return;
			}
			// Cancel any running focus trigger before refocusing
			previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
			previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
			try {
		  		captureSession.capture(previewBuilder.build(), captureCallback, null);
		  	} catch (final CameraAccessException e) {
				Log.e("Unity", "NatCam Error: Failed to reset camera " + cameraId + " control mode for focus event", e);
				return;
			}
			// The region is set only when the camera supports at least one AF region.
			if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0)
				previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{ area });
			previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraCharacteristics.CONTROL_MODE_AUTO);
			previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
			// Trigger focus and continue normal preview
			previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
			previewBuilder.setTag("NATCAM_FOCUS");
			try {
		  		captureSession.capture(previewBuilder.build(), captureCallback, null);
		  	} catch (final CameraAccessException e) { Log.e("Unity", "NatCam Error: Failed to issue camera " + cameraId + " focus event", e); }
		}
	}
	
	public boolean getTorchEnabled() { return torchEnabled; }
	/**
	 * With a configured session, the torch is driven through FLASH_MODE in the repeating request.
	 * Without one it goes through CameraManager.setTorchMode, which needs no open camera.
	 * torchEnabled changes only when the call succeeds.
	 */
	public void setTorchEnabled (boolean torchEnabled) {
		if (previewBuilder != null) {
			int flashMode = torchEnabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF;
			previewBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
			try {
				captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
				this.torchEnabled = torchEnabled;
			} catch (final CameraAccessException e) { Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " focus lock", e); }
		}
		else try {
			manager.setTorchMode(cameraId, torchEnabled);
			this.torchEnabled = torchEnabled;
		} catch (final CameraAccessException e) { Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " torch mode", e); }
	}

	public boolean getWhiteBalanceLock () {
		boolean whiteBalanceLocked = false;
		if (previewBuilder == null) return whiteBalanceLocked;
		Boolean awbLock = previewBuilder.get(CaptureRequest.CONTROL_AWB_LOCK);
		if (awbLock != null) whiteBalanceLocked = awbLock;
		return whiteBalanceLocked;
	}
	public void setWhiteBalanceLock (final boolean whiteBalanceLocked) {
		if (previewBuilder == null) return;
		previewBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, whiteBalanceLocked);
		try {
			captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
		} catch (final CameraAccessException e) { Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " white balance lock", e); }
	}

	/**
	 * The zoom ratio is the active array width over the crop width: 4000 / 2000 gives 2.0. Returns
	 * 1 when there is no builder or no crop is set.
	 */
	public float getZoomRatio () {
		if (previewBuilder == null) return 1;
		Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
		Rect cropRegion = previewBuilder.get(CaptureRequest.SCALER_CROP_REGION);
		return cropRegion == null ? 1.0f : (float)sensorSize.width() / cropRegion.width();
    }
	/**
	 * Centres a crop that is 1/zoomRatio of the array on each axis. Example: a 4000×3000 array at
	 * 2.0 gives a 2000×1500 crop from (1000, 750) to (3000, 2250). Both builders get the crop, so
	 * photos use the same zoom as the preview.
	 */
	public void setZoomRatio (float zoomRatio) {
		if (previewBuilder == null) return;
		Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        float cropWidth = sensorSize.width() / zoomRatio;
        float cropHeight = sensorSize.height() / zoomRatio;
        float cropX = (sensorSize.width() - cropWidth) / 2f;
        float cropY = (sensorSize.height() - cropHeight) / 2;
        Rect cropRegion = new Rect(
				(int) cropX,
				(int) cropY,
				(int) (cropX + cropWidth),
				(int) (cropY + cropHeight));
		previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
		photoBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
		try {
			captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
		} catch (final CameraAccessException e) { Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " zoom", e); }
    }

	/*
	 * PREVIEW
	 */
	public boolean isRunning () { return previewRenderer != null; }
	
	/**
	 * Both renderers are created before the camera opens, so isRunning is true at once, and a stop
	 * or pause during the asynchronous open still reaches stopPreview. All camera and session
	 * callbacks below run on the operations thread.
	 */
	public void startPreview (int rotation, FrameDelegate frameDelegate) {
		previewRenderer = new FrameRenderer(previewSize.getWidth(), previewSize.getHeight(), rotation, frameDelegate, delegateHandler);
        photoRenderer = new FrameRenderer(photoSize.getWidth(), photoSize.getHeight(), rotation, delegateHandler);
        try {
            manager.openCamera(cameraId, new android.hardware.camera2.CameraDevice.StateCallback() {
                @Override public void onOpened (android.hardware.camera2.CameraDevice camera) {
                    // Preview may have stopped before the camera opened. Nothing else holds
                    // the camera then, so it is closed here.
                    if (!isRunning()) { camera.close(); return; }
                    // Kept local until the preview request succeeds, so the setters keep seeing
                    // null and do nothing during setup.
                    CaptureRequest.Builder previewBuilder, photoBuilder;
                    try {
                        previewBuilder = camera.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW);
                        photoBuilder = camera.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_STILL_CAPTURE);
                    } catch (final CameraAccessException e) { Log.e("Unity", "NatCam Error: Camera " + cameraId + " failed to build preview session", e); return; }
					previewBuilder.addTarget(previewRenderer.surface());
                    // The photo surface is a session output, but only photoBuilder targets it. It
                    // therefore receives frames only from capturePhoto.
                    photoBuilder.addTarget(photoRenderer.surface());
                    try {
                        camera.createCaptureSession(
                            Arrays.asList(previewRenderer.surface(), photoRenderer.surface()),
                            new CameraCaptureSession.StateCallback() {
                                @Override public void onConfigured (CameraCaptureSession session) {
                                    // The same holds for a preview stopped before its session
                                    // was configured.
                                    if (!isRunning()) { camera.close(); return; }
                                    previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraCharacteristics.CONTROL_MODE_AUTO);
                                    // This is where the range chosen by setFramerate takes effect.
                                    previewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, framerate);
                                    // The torch went off with the last session, so a torch that is
                                    // still enabled is lit again.
                                    previewBuilder.set(CaptureRequest.FLASH_MODE, torchEnabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                                    try {
                                        session.setRepeatingRequest(previewBuilder.build(), null, null);
                                        // The session and builders are stored only after the
                                        // repeating request succeeds.
                                        captureSession = session;
                                        CameraDevice.this.previewBuilder = previewBuilder;
                                        CameraDevice.this.photoBuilder = photoBuilder;
                                        Log.v("Unity", "NatCam: Camera " + cameraId + " started preview");
                                    } catch (final CameraAccessException e) { Log.e("Unity", "NatCam Error: Camera " + cameraId + " failed to start preview", e); }
                                }
                                @Override public void onConfigureFailed (CameraCaptureSession session) {
                                    camera.close();
                                    Log.e("Unity", "NatCam Error: Failed to configure capture session to start preview");
                                }
                            }, operationsHandler
                        );
                    } catch (final CameraAccessException e) { camera.close(); stopPreview(); Log.e("Unity", "NatCam Error: Failed to create capture session to start preview", e); }
                }
                // The camera is closed first, and then stopPreview clears the renderers and
                // fields. Its catch-all also covers a session that was never stored.
                @Override public void onDisconnected (android.hardware.camera2.CameraDevice camera) { camera.close(); stopPreview(); }
                @Override public void onError (android.hardware.camera2.CameraDevice camera, int error) { camera.close(); stopPreview(); Log.e("Unity", "NatCam Error: Active camera encountered error:" + error); }
            }, operationsHandler);
        } catch (final CameraAccessException e) { Log.e("Unity", "NatCam Error: Failed to acquire camera " + cameraId, e); stopPreview(); }
        catch (final SecurityException e) { Log.e("Unity", "NatCam Error: Failed to acquire camera " + cameraId + " due to permissions error", e); stopPreview(); }
	}

	/**
	 * Call this only while isRunning(). The renderers are released without a null check. The
	 * catch-all covers a session that is not yet configured or is already closed; a camera that
	 * opens or configures after this is closed by its own callback.
	 */
	public void stopPreview () {
        try {
            captureSession.stopRepeating();
            captureSession.getDevice().close();
            Log.v("Unity", "NatCam: Camera " + cameraId + " stopped preview");
        } catch (final CameraAccessException e) { Log.e("Unity", "NatCam Error: Camera " + cameraId + " failed to stop preview", e); }
        catch (Exception e) { /* Session may be missing or already closed */ }
        // The renderers are released even when stopping the session failed.
        previewRenderer.release();
        photoRenderer.release();
        captureSession = null;
        previewBuilder = photoBuilder = null;
        // Nulling previewRenderer last is what makes isRunning false.
        previewRenderer = photoRenderer = null;
	}

	public void capturePhoto (final FrameDelegate frameDelegate) {
		// The delegate is attached before the capture so that the resulting frame reaches it. Until
		// the session is configured there is nothing to capture with, so the call does nothing.
		if (photoBuilder == null) return;
		photoRenderer.frameDelegate = frameDelegate;
        try {
            // The scene mode stays set on photoBuilder, so every later photo in this session uses
            // it too.
            photoBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraCharacteristics.CONTROL_SCENE_MODE_STEADYPHOTO);
			// Sent without a callback. The frame goes to photoRenderer's surface, which is the
			// only target of photoBuilder.
			captureSession.capture(photoBuilder.build(), null, null);
        } catch (final CameraAccessException e) { Log.e("Unity", "NatCam Error: Camera " + cameraId + " failed to capture photo", e); }
    }
	
	/*
	 * UTILITY
	 */
	private static Size closestResolution (Size[] resolutions, int width, int height) {
		final List<Size> targets = new ArrayList<Size>();
		for (Size resolution : resolutions)
			if (resolution.getWidth() >= width && resolution.getHeight() >= height)
				targets.add(resolution);
        return targets.size() == 0 ? resolutions[0] : Collections.min(targets, new Comparator<Size>() {
            @Override
            public int compare (Size a, Size b) {
                // Areas are multiplied as long values so large sizes cannot overflow an int;
                // signum turns the difference into a comparator result.
                return Long.signum((long)a.getWidth() * a.getHeight() - (long)b.getWidth() * b.getHeight());
            }
        });
	}

	// Boxes the values of an int array so they can be searched; a missing array gives an empty list
	private static List<Integer> toList (int[] values) {
		final List<Integer> list = new ArrayList<Integer>();
		if (values != null)
			for (int value : values)
				list.add(value);
		return list;
	}
}
