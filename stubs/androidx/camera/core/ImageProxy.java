package androidx.camera.core;

import java.nio.ByteBuffer;

/** Stand-in for CameraX's ImageProxy (see CameraX): a captured image as planes of bytes. */
public interface ImageProxy {
    PlaneProxy[] getPlanes();

    interface PlaneProxy {
        ByteBuffer getBuffer();
    }
}
