/*
 * Wraps native methods from the "native-lib" library in static methods on a single instance. The
 * library loads in the static initializer, before INSTANCE is built, so every call finds its
 * native code. The riddle check guards against null; the other wrappers pass straight through.
 */
package com.lanvivo.Algemator.nutella;

public class NutellaVault {

    public static final NutellaVault INSTANCE;

    static {
        // Must run before any native method is called; if loading fails, class initialization
        // throws UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
        INSTANCE = new NutellaVault();
    }

    public static boolean solveNutellaRiddle(String riddle) {
        // A null riddle, for example from an empty server body, gives false without calling native
        // code.
        if (riddle == null) return false;
        return INSTANCE.nSolveNutellaRiddle(riddle);
    }

    public static String mostNutellaSku() {
        return INSTANCE.nMostNutellaSku();
    }

    public static String moreNutellaSku() {
        return INSTANCE.nMoreNutellaSku();
    }

    public static String oneNutellaSku() {
        return INSTANCE.nOneNutellaSku();
    }

    public static String nutellaLicense() {
        return INSTANCE.nNutellaLicense();
    }

    public native boolean nSolveNutellaRiddle(String riddle);

    public native String nMostNutellaSku();

    public native String nMoreNutellaSku();

    public native String nOneNutellaSku();

    public native String nNutellaLicense();
}
