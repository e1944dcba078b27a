/*
 * Static helpers that join strings, numbers, URIs, fragments and LaTeX output of math nodes into
 * strings, plus a few integer and list-index shortcuts. Methods that take a StringBuilder append
 * to the caller's builder and leave it changed. Those named with "AndBuild" or that return String
 * also hand back the builder's whole contents, not just the new part. Methods starting with "new"
 * or "build" start from a fresh empty builder.
 */
package app.helpers;

import algebra.CalculationException;
import algebra.MathNode;

import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Contains small static helpers, mostly for building strings.
 */
public class TextBuilders {

    /**
     * StringBuilder.append writes a null String as the text "null", so null arguments show up
     * literally instead of failing.
     */
    public static StringBuilder buildStringBuilder3(String source, String errorMessage, String sample) {
        return new StringBuilder().append(source).append(errorMessage).append(sample);
    }

    public static StringBuilder buildStringBuilder5(String contents, String first, String second, String third, String fourth) {
        return new StringBuilder().append(contents).append(first).append(second).append(third).append(fourth);
    }

    public static void appendWithLong(StringBuilder sb, String first, long second, String third) {
        sb.append(first);
        sb.append(second);
        sb.append(third);
    }

    public static void appendThree(StringBuilder sb, String first, String second, String third) {
        sb.append(first);
        sb.append(second);
        sb.append(third);
    }

    public static void appendFour(StringBuilder sb, String first, String second, String third, String fourth) {
        sb.append(first);
        sb.append(second);
        sb.append(third);
        sb.append(fourth);
    }

    /**
     * A null number throws NullPointerException when unboxed; the sum wraps on int overflow.
     */
    public static Integer addToInteger(Integer number, int offset) {
        return number + offset;
    }

    /**
     * The offset is meant to be zero or negative, counted from the end: with size 5, offset -1
     * reads index 4. Offset 0 or any positive offset throws IndexOutOfBoundsException.
     */
    public static Object getAtOffset(ArrayList list, int offset) {
        return list.get(list.size() + offset);
    }

    /**
     * The mirror of getAtOffset with a positive offset: with size 5, offset 1 reads index 4 and
     * offset 5 reads index 0.
     */
    public static Object getAtReverseOffset(ArrayList list, int offset) {
        return list.get(list.size() - offset);
    }

    /**
     * Multiplies before dividing in int arithmetic and truncates toward zero. For example, value
     * 7, multipliers 3 and 2, offset 1 gives 21 / 2 = 10, plus 1 = 11. A zero multiplier2 throws
     * ArithmeticException, and the product can overflow before the division.
     */
    public static int scaleAndOffset(int value, int multiplier1, int multiplier2, int offset) {
        return value * multiplier1 / multiplier2 + offset;
    }

    /**
     * If formatLatex throws CalculationException, nothing is appended and the builder stays as it
     * was.
     */
    public static String appendFormatted(MathNode node, boolean forceCurly, StringBuilder input) throws CalculationException {
        input.append(node.formatLatex(forceCurly));
        return input.toString();
    }

    public static String appendFormattedWith(MathNode term, boolean forceMul, StringBuilder builder, String items) throws CalculationException {
        builder.append(term.formatLatex(forceMul));
        builder.append(items);
        return builder.toString();
    }

    /**
     * The class's simple name is written twice, before message and before methodName.
     */
    public static String appendClassNames(Class relatedClass, StringBuilder messageBuilder, String message, String methodName) {
        messageBuilder.append(relatedClass.getSimpleName());
        messageBuilder.append(message);
        messageBuilder.append(relatedClass.getSimpleName());
        messageBuilder.append(methodName);
        return messageBuilder.toString();
    }

    public static String concatWithInt(String previousValue, int offset) {
        return previousValue + offset;
    }

    public static String concatIntBetween(String first, int second, String third) {
        return first + second + third;
    }

    public static String concatTwoInts(String first, int second, String third, int fourth) {
        return first + second + third + fourth;
    }

    public static String concatWithLong(String until, long requestId) {
        return until + requestId;
    }

    /**
     * String concatenation uses the Uri's toString, and a null Uri becomes "null".
     */
    public static String concatWithUri(String prefix, Uri data) {
        return prefix + data;
    }

    /**
     * Inserts the fragment's toString result.
     */
    public static String concatWithFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String concatTwo(String prefix, String suffix) {
        return prefix + suffix;
    }

    public static String concatThree(String prefix, String operation, String suffix) {
        return prefix + operation + suffix;
    }

    public static String concatFour(String prefix, String infix, String operation, String suffix) {
        return prefix + infix + operation + suffix;
    }

    /**
     * The int is appended as decimal digits, then sig.
     */
    public static String appendIntAndBuild(StringBuilder sb, int id, String sig) {
        sb.append(id);
        sb.append(sig);
        return sb.toString();
    }

    public static String appendTwoAndBuild(StringBuilder sb, String str1, String str2) {
        sb.append(str1);
        sb.append(str2);
        return sb.toString();
    }

    public static String appendThreeAndBuild(StringBuilder sb, String str1, String str2, String str3) {
        sb.append(str1);
        sb.append(str2);
        sb.append(str3);
        return sb.toString();
    }

    public static StringBuilder newBuilderWith(String path) {
        return new StringBuilder().append(path);
    }

    public static StringBuilder newBuilderWithIntAndString(String first, int second, String third) {
        return new StringBuilder().append(first).append(second).append(third);
    }

    public static StringBuilder newBuilderFromMixed(String contents, int length, String prefix, int i, String buffer) {
        return new StringBuilder().append(contents).append(length).append(prefix).append(i).append(buffer);
    }

    public static StringBuilder newBuilderWithLong(String prefix, long number, String postfix) {
        return new StringBuilder().append(prefix).append(number).append(postfix);
    }

    public static StringBuilder newBuilderTwo(String extras, String action) {
        return new StringBuilder().append(extras).append(action);
    }
}
