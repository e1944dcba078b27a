package androidx.camera.core;

/** Stand-in for CameraX's UseCase (see CameraX). */
public abstract class UseCase {
}
