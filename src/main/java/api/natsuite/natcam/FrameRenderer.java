package api.natsuite.natcam;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

/**
 * Receives the frames that a capture session writes into its surface and hands each one to the
 * frame delegate on the delegate handler's looper.
 */
final class FrameRenderer implements ImageReader.OnImageAvailableListener {

	CameraDevice.FrameDelegate frameDelegate;
	final int rotation;
	private final int width, height;
	private final ImageReader imageReader;
	private long frameIndex;

	FrameRenderer (int width, int height, int rotation, Handler delegateHandler) { this(width, height, rotation, null, delegateHandler); }
	FrameRenderer (int width, int height, int rotation, CameraDevice.FrameDelegate frameDelegate, Handler delegateHandler) {
		this.width = width;
		this.height = height;
		this.rotation = rotation;
		this.frameDelegate = frameDelegate;
		// YUV_420_888 serves both renderers, because the photo sizes come from that format's list.
		// Each image is closed as soon as it is read, so two buffers are enough.
		this.imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
		imageReader.setOnImageAvailableListener(this, delegateHandler);
	}

	Surface surface () { return imageReader.getSurface(); }

	void release () { imageReader.close(); }

	@Override public void onImageAvailable (ImageReader reader) {
		Image image = reader.acquireNextImage();
		if (image == null) return;
		long timestamp = image.getTimestamp();
		image.close();
		// A frame that arrives before a delegate is attached is dropped and not counted
		if (frameDelegate == null) return;
		// A quarter turn swaps width and height
		boolean quarterTurn = rotation % 180 != 0;
		frameDelegate.onFrame(timestamp, quarterTurn ? height : width, quarterTurn ? width : height, frameIndex++);
	}
}
