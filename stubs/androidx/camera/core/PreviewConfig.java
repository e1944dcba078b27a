/*
 * Builder values stay null unless set; build() copies them into package-private fields.
 */
package androidx.camera.core;

import android.util.Rational;
import android.util.Size;

/** Stand-in for CameraX's PreviewConfig (see CameraX): the preview's target ratio and size. */
public final class PreviewConfig {
    final Rational targetAspectRatio;
    final Size targetResolution;

    PreviewConfig(Rational targetAspectRatio, Size targetResolution) {
        this.targetAspectRatio = targetAspectRatio;
        this.targetResolution = targetResolution;
    }

    public static final class Builder {
        private Rational targetAspectRatio;
        private Size targetResolution;

        public Builder setTargetAspectRatio(Rational aspectRatio) {
            targetAspectRatio = aspectRatio;
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            targetResolution = resolution;
            return this;
        }

        public PreviewConfig build() {
            return new PreviewConfig(targetAspectRatio, targetResolution);
        }
    }
}
