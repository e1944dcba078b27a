/*
 * Two alignment options, named in lowercase: left and center.
 */
package app.math;

public enum Alignment {
    left,
    center;
}
