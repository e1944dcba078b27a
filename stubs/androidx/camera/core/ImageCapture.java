package androidx.camera.core;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for CameraX's ImageCapture (see CameraX). It stands in for the camera device: a capture
 * delivers the image file that the system property {@code scan.image} names (its bytes as the one
 * plane of the ImageProxy, rotation 0); with no such property or file it reports an error. Both
 * answers reach the callback on the main thread.
 */
public class ImageCapture extends UseCase {
    private final ImageCaptureConfig config;
    private FlashMode flashMode = FlashMode.OFF;

    public ImageCapture(ImageCaptureConfig config) {
        this.config = config;
    }

    public void setFlashMode(FlashMode flashMode) {
        this.flashMode = flashMode;
    }

    public FlashMode getFlashMode() {
        return flashMode;
    }

    /**
     * Flash mode and config are ignored here, whereas CameraX applies them to the capture.
     */
    public void takePicture(OnImageCapturedCallback callback) {
        String path = System.getProperty("scan.image");
        byte[] bytes;
        try {
            bytes = path == null ? null : Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            bytes = null;
        }
        Handler main = new Handler(Looper.getMainLooper());
        if (bytes == null) {
            main.post(() -> callback.onError(UseCaseError.UNKNOWN_ERROR, "No camera image available.", null));
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        ImageProxy.PlaneProxy plane = () -> buffer;
        ImageProxy image = () -> new ImageProxy.PlaneProxy[]{plane};
        main.post(() -> callback.onCaptureSuccess(image, 0));
    }

    public enum CaptureMode { MAX_QUALITY, MIN_LATENCY }

    public enum UseCaseError { UNKNOWN_ERROR, FILE_IO_ERROR }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image, int rotationDegrees) {
        }

        public void onError(UseCaseError useCaseError, String message, Throwable cause) {
        }
    }
}
