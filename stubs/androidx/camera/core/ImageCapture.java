package androidx.camera.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for CameraX's ImageCapture (see CameraX): there is no camera device here, so every
 * capture reports an error to the callback, on the main thread.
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

    public void takePicture(OnImageCapturedCallback callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onError(UseCaseError.UNKNOWN_ERROR, "No camera image available.", null));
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
