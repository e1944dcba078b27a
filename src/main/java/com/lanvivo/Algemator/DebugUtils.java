/*
 * Routes tagged debug messages to standard output, each kind gated by its own compile-time flag.
 * The String-only overloads file messages under BUG, and every overload ends in the three-argument
 * print.
 */
package com.lanvivo.Algemator;

import java.io.PrintStream;

/**
 * The suppression covers the if checks on the constant flags below, which would otherwise be
 * reported as always true or always false.
 */
@SuppressWarnings("ConstantConditions")

public class DebugUtils {
    public static final String ERR_TAG = "ERR: ";
    public static final String BUG_TAG = "BUG: ";
    public static final String IAB_TAG = "IAB: ";
    public static final String PLT_TAG = "PLT: ";
    public static final String MUT_TAG = "MUT: ";

    /**
     * The flags are final constants, so turning a kind on or off means editing and rebuilding;
     * with these values only BUG and IAB messages appear.
     */
    public static final boolean printERRs = false;
    public static final boolean printBUGs = true;
    public static final boolean printIABs = true;
    public static final boolean printPLTs = false;
    public static final boolean printMUTs = false;

    public static enum Type {
        ERR,
        BUG,
        PLT,
        IAB,
        MUT
    }

    public static void print(final Type type, final String message) {
        print(type, message, 0);
    }

    /**
     * The requested blank lines are printed before the tagged message, and they are printed even
     * when that message's kind is switched off. A null type makes the enum switch throw a
     * NullPointerException.
     */
    public static void print(final Type type, final String message, int newLinesAfter) {
        while (newLinesAfter-- > 0)
            System.out.println(" ");

        switch (type) {
            case ERR:
                if (printERRs)
                    System.out.println(ERR_TAG + message);
                break;

            case BUG:
                if (printBUGs)
                    System.out.println(BUG_TAG + message);
                break;

            case PLT:
                if (printPLTs)
                    System.out.println(PLT_TAG + message);
                break;

            case IAB:
                if (printIABs)
                    System.out.println(IAB_TAG + message);
                break;

            case MUT:
                if (printMUTs)
                    System.out.println(MUT_TAG + message);
                break;
        }
    }

    public static void print(final String message) {
        print(Type.BUG, message, 0);
    }

    public static void print(final String message, int newLinesAfter) {
        print(Type.BUG, message, newLinesAfter);
    }
}
