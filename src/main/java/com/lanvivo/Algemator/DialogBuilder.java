/*
 * Builds and shows CFAlertDialog alerts with one, two or three buttons, each starting from the
 * shared alertBuilder. Each button's text colour follows its style: positive buttons use
 * themecolor, negative ones accentcolor, and the three-way default button uses textboxcolor. Every
 * method that builds a dialog shows nothing when the context is an Activity that is finishing.
 * Each button listener accepts a null callback and dismisses the dialog. The one-button overloads
 * funnel into showDialog with a preset style, using the general_194 string when no label is given.
 */
package com.lanvivo.Algemator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;

import androidx.core.content.res.ResourcesCompat;

import com.crowdfire.cfalertdialog.CFAlertDialog;

/**
 * The class-level suppression covers the Resources.getColor(int, Theme) calls used for later
 * buttons, a method the platform added in API level 23.
 */
@SuppressLint("NewApi")

public class DialogBuilder {
    /**
     * An alert with the dialog header, the title and the text left-aligned; the buttons are added
     * by the caller.
     */
    private static CFAlertDialog.Builder alertBuilder(final String title, final String text, final Context context) {
        // Each call returns a fresh Builder, so buttons added by one method never carry over into
        // another dialog.
        return new CFAlertDialog.Builder(context)
                .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                .setHeaderView(R.layout.dialog_header)
                .setTitle(title)
                .setTextGravity(Gravity.START)
                .setMessage(text);
    }

    /**
     * Single-button alert with the button aligned to the end. A callback passed here runs after
     * the dialog is dismissed, which is the reverse of the multi-button methods, where the
     * callback runs first.
     */
    public static void showDialog(final String title, final String text, final String buttonName, final CFAlertDialog.CFAlertActionStyle type, final Context context, final DialogInterface.OnClickListener buttonClicked) {
        // The guard applies only to an Activity that is finishing; a Service or application
        // context passes straight through and the dialog is built with it.
        if (!(context instanceof Activity && ((Activity)context).isFinishing())) {
            boolean accentButton = true;

            // Only a POSITIVE button gets themecolor. NEGATIVE, DEFAULT or any other style keeps
            // the accent colour, so showErrorOkDialog's NEGATIVE button is accent-coloured.
            if (type == CFAlertDialog.CFAlertActionStyle.POSITIVE)
                accentButton = false;

            CFAlertDialog.Builder builder = alertBuilder(title, text, context);

            int buttonTextId;

            if (accentButton)
                buttonTextId = R.color.accentcolor;
            else
                buttonTextId = R.color.themecolor;

            builder.addButton(buttonName,-1, ResourcesCompat.getColor(context.getResources(), buttonTextId, null), type, CFAlertDialog.CFAlertActionAlignment.END, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Because dismiss comes first here, the caller's callback receives a dialog
                    // that is already dismissed.
                    dialog.dismiss();

                    if (buttonClicked != null)
                        buttonClicked.onClick(dialog, which);
                }
            });

            // Showing happens only inside the finishing check, so a closing Activity gets no
            // window from this call.
            builder.show();
        }
    }

    /**
     * Same buttons as showTwowayDialog with the order swapped. button2 becomes the first,
     * NEGATIVE, accent-coloured button, and button1 becomes the second, POSITIVE, theme-coloured
     * one.
     */
    public static void showInverseTwowayDialog(final String title, final String text, final String button1Name, final DialogInterface.OnClickListener button1Clicked, final String button2Name, final DialogInterface.OnClickListener button2Clicked, final Context context) {
        CFAlertDialog.CFAlertActionAlignment alignment = CFAlertDialog.CFAlertActionAlignment.JUSTIFIED;

        if (!(context instanceof Activity && ((Activity)context).isFinishing())) {
            // the negative (second) button is shown first
            String firstButtonText = button2Name;
            String secondButtonText = button1Name;

            // The actions are swapped together with the labels, so each label still runs the
            // callback it was passed with.
            DialogInterface.OnClickListener firstButtonAction = button2Clicked;
            DialogInterface.OnClickListener secondButtonAction = button1Clicked;

            CFAlertDialog.Builder builder = alertBuilder(title, text, context);

            CFAlertDialog.CFAlertActionStyle firstButtonType = CFAlertDialog.CFAlertActionStyle.NEGATIVE;
            builder.addButton(firstButtonText,-1, ResourcesCompat.getColor(context.getResources(), R.color.accentcolor, null), firstButtonType, alignment, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // The caller's action runs before dismiss, so the callback is invoked while
                    // the dialog is still showing.
                    if (firstButtonAction != null)
                        firstButtonAction.onClick(dialog, which);

                    dialog.dismiss();
                }
            });

            int secondButtonTextColorResourceId = R.color.themecolor;

            CFAlertDialog.CFAlertActionStyle secondButtonType = CFAlertDialog.CFAlertActionStyle.POSITIVE;
            // This colour is looked up directly through Resources.getColor with a theme argument,
            // unlike the first button, which uses ResourcesCompat.
            builder.addButton(secondButtonText,-1, context.getResources().getColor(secondButtonTextColorResourceId, null), secondButtonType, alignment, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (secondButtonAction != null)
                        secondButtonAction.onClick(dialog, which);

                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    /**
     * Two buttons in argument order: button1 is POSITIVE in themecolor and button2 is NEGATIVE in
     * accentcolor. Each click runs its callback, if one was given, and then dismisses the dialog.
     */
    public static void showTwowayDialog(final String title, final String text, final String button1Name, final DialogInterface.OnClickListener button1Clicked, final String button2Name, final DialogInterface.OnClickListener button2Clicked, final Context context) {
        CFAlertDialog.CFAlertActionAlignment alignment = CFAlertDialog.CFAlertActionAlignment.JUSTIFIED;

        if (!(context instanceof Activity && ((Activity)context).isFinishing())) {
            String firstButtonText = button1Name;
            String secondButtonText = button2Name;

            DialogInterface.OnClickListener firstButtonAction = button1Clicked;
            DialogInterface.OnClickListener secondButtonAction = button2Clicked;

            CFAlertDialog.Builder builder = alertBuilder(title, text, context);

            CFAlertDialog.CFAlertActionStyle firstButtonType = CFAlertDialog.CFAlertActionStyle.POSITIVE;

            int firstButtonTextColorResourceId = R.color.themecolor;

            // The first button's colour goes through ResourcesCompat, while the second button
            // below reads its colour through Resources.getColor with a null theme; both resolve a
            // colour resource id.
            builder.addButton(firstButtonText,-1, ResourcesCompat.getColor(context.getResources(), firstButtonTextColorResourceId, null), firstButtonType, alignment, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (firstButtonAction != null)
                        firstButtonAction.onClick(dialog, which);

                    dialog.dismiss();
                }
            });

            int secondButtonTextColorResourceId = R.color.accentcolor;

            CFAlertDialog.CFAlertActionStyle secondButtonType = CFAlertDialog.CFAlertActionStyle.NEGATIVE;
            builder.addButton(secondButtonText,-1, context.getResources().getColor(secondButtonTextColorResourceId, null), secondButtonType, alignment, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (secondButtonAction != null)
                        secondButtonAction.onClick(dialog, which);

                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    /**
     * The buttons are ordered positive, then default, then negative.
     */
    public static void showThreewayDialog(final String title, final String text, final String button1Name, final DialogInterface.OnClickListener button1Clicked, final String button2Name, final DialogInterface.OnClickListener button2Clicked, final String button3Name, final DialogInterface.OnClickListener button3Clicked, final Context context) {
        // All three buttons share the JUSTIFIED alignment and are added in argument order. Every
        // listener runs its own callback, when non-null, before dismissing.
        CFAlertDialog.CFAlertActionAlignment alignment = CFAlertDialog.CFAlertActionAlignment.JUSTIFIED;

        if (!(context instanceof Activity && ((Activity)context).isFinishing())) {
            CFAlertDialog.Builder builder = alertBuilder(title, text, context);

            CFAlertDialog.CFAlertActionStyle button1Type = CFAlertDialog.CFAlertActionStyle.POSITIVE;

            builder.addButton(button1Name, -1, ResourcesCompat.getColor(context.getResources(), R.color.themecolor, null), button1Type, alignment, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (button1Clicked != null)
                        button1Clicked.onClick(dialog, which);

                    dialog.dismiss();
                }
            });

            CFAlertDialog.CFAlertActionStyle button2Type = CFAlertDialog.CFAlertActionStyle.DEFAULT;
            // The middle DEFAULT button takes textboxcolor, the only colour in this class outside
            // the theme and accent pair.
            builder.addButton(button2Name,-1, context.getResources().getColor(R.color.textboxcolor, null), button2Type, alignment, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (button2Clicked != null)
                        button2Clicked.onClick(dialog, which);

                    dialog.dismiss();
                }
            });

            CFAlertDialog.CFAlertActionStyle button3Type = CFAlertDialog.CFAlertActionStyle.NEGATIVE;
            builder.addButton(button3Name,-1, context.getResources().getColor(R.color.accentcolor, null), button3Type, alignment, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (button3Clicked != null)
                        button3Clicked.onClick(dialog, which);

                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    /**
     * These overloads differ only in style and label. The error variants use NEGATIVE, so their
     * button is accent-coloured, and the OK variants use POSITIVE, so theirs is theme-coloured.
     * Overloads without a buttonName fall back to the general_194 string, read through
     * AppLocalizationUtil.
     */
    public static void showErrorOkDialog(final String title, final String text, final Context context) {
        // The label is looked up before showDialog's finishing check runs, so the resource is read
        // even when no dialog ends up being shown.
        showDialog(title, text, AppLocalizationUtil.getString(context.getResources(), R.string.general_194), CFAlertDialog.CFAlertActionStyle.NEGATIVE, context, null);
    }

    public static void showErrorOkDialog(final String title, final String text, final String buttonName, final Context context) {
        showDialog(title, text, buttonName, CFAlertDialog.CFAlertActionStyle.NEGATIVE, context, null);
    }

    public static void showOkDialog(final String title, final String text, final String buttonName, final Context context) {
        showDialog(title, text, buttonName, CFAlertDialog.CFAlertActionStyle.POSITIVE, context, null);
    }

    public static void showOkDialog(final String title, final String text, final Context context) {
        showDialog(title, text, AppLocalizationUtil.getString(context.getResources(), R.string.general_194), CFAlertDialog.CFAlertActionStyle.POSITIVE, context, null);
    }

    public static void showOkDialog(final String title, final String text, final String buttonName, final Context context, final DialogInterface.OnClickListener buttonClicked) {
        showDialog(title, text, buttonName, CFAlertDialog.CFAlertActionStyle.POSITIVE, context, buttonClicked);
    }

    public static void showOkDialog(final String title, final String text, final Context context, final DialogInterface.OnClickListener buttonClicked) {
        showDialog(title, text, AppLocalizationUtil.getString(context.getResources(), R.string.general_194), CFAlertDialog.CFAlertActionStyle.POSITIVE, context, buttonClicked);
    }
}
