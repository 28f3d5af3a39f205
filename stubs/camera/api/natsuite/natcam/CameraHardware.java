// Stand-in for the camera hardware, for runs under Robolectric. Robolectric's camera2 shadows open a
// camera and configure a session, but no frame reaches the session's surfaces and no capture
// completes. This shadow delivers one frame into each target surface of every request it is given,
// then reports the capture completed; plugIn adds a camera to Robolectric's CameraManager.
package api.natsuite.natcam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class CameraHardware {

	@RealObject private CameraCaptureSessionImpl session;

	@Implementation protected int setRepeatingRequest (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) { return capture(request, callback, handler); }

	@Implementation protected int capture (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
		for (Surface surface : request.getTargets())
			surface.unlockCanvasAndPost(surface.lockCanvas(null));
		// As in camera2, a null handler means the calling thread's looper
		if (callback != null)
			(handler != null ? handler : new Handler(Looper.myLooper())).post(() -> callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder().build()));
		return 1;
	}

	/**
	 * Adds a camera with every characteristic that CameraDevice reads, and returns them so that a
	 * caller can change one before CameraDevice.getDevices().
	 */
	public static CameraCharacteristics plugIn (String cameraId, int lensFacing) {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = shadowOf(characteristics);
		StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
		for (Size size : new Size[] { new Size(1920, 1080), new Size(4000, 3000), new Size(1280, 720), new Size(640, 480) })
			streams.addOutputSize(size).addOutputSize(ImageFormat.YUV_420_888, size);
		shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
		shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] { new Range<>(15, 30), new Range<>(30, 30), new Range<>(60, 60) });
		shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
		shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, lensFacing == CameraCharacteristics.LENS_FACING_BACK);
		shadow.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
		shadow.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true);
		shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] { CameraCharacteristics.CONTROL_AF_MODE_OFF, CameraCharacteristics.CONTROL_AF_MODE_AUTO, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE });
		shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] { 4.0f });
		shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.17f, 4.55f));
		shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
		shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
		shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
		shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8.0f);
		shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
		shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
		CameraManager manager = (CameraManager)RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
		shadowOf(manager).addCamera(cameraId, characteristics);
		return characteristics;
	}
}
