package androidx.camera.core;

/** Stand-in for CameraX's FlashMode (see CameraX). */
public enum FlashMode { AUTO, ON, OFF }
