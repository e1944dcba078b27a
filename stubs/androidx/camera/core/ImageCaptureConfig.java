/*
 * Builder defaults to MIN_LATENCY and rotation 0; build() copies both values into package-private
 * fields.
 */
package androidx.camera.core;

/** Stand-in for CameraX's ImageCaptureConfig (see CameraX): capture mode and target rotation. */
public final class ImageCaptureConfig {
    final ImageCapture.CaptureMode captureMode;
    final int targetRotation;

    ImageCaptureConfig(ImageCapture.CaptureMode captureMode, int targetRotation) {
        this.captureMode = captureMode;
        this.targetRotation = targetRotation;
    }

    public static final class Builder {
        private ImageCapture.CaptureMode captureMode = ImageCapture.CaptureMode.MIN_LATENCY;
        private int targetRotation;

        public Builder setCaptureMode(ImageCapture.CaptureMode mode) {
            captureMode = mode;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public ImageCaptureConfig build() {
            return new ImageCaptureConfig(captureMode, targetRotation);
        }
    }
}
