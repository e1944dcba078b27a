package com.lanvivo.Algemator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;

import c.k.e.b.e_2;

import d.d.a.j_2;

@SuppressLint("NewApi")

public class DialogBuilder {
    /**
     * Shows a dialog with one button. Nothing is shown when the context is an Activity that is
     * finishing. A POSITIVE type gets the theme colour and every other type gets the accent
     * colour.
     */
    public static void showDialog(final String title, final String text, final String buttonName, final j_2.d_2 type, final Context context, final DialogInterface.OnClickListener buttonClicked) {
        if (!(context instanceof Activity && ((Activity)context).isFinishing())) {
            boolean accentButton = true;

            if (type == j_2.d_2.POSITIVE)
                accentButton = false;

            j_2.f_2 params = new j_2.f_2(null);

            params.a = context;
            params.m = j_2.e_2.ALERT;
            params.p = R.layout.dialog_header;
            params.n = null;
            params.g = title;
            params.j = Gravity.START;

            params.f = text;

            int buttonTextId;

            if (accentButton)
                buttonTextId = R.color.accentcolor;
            else
                buttonTextId = R.color.themecolor;

            // This button dismisses the dialog before calling the listener, which is the opposite
            // order to the two-button and three-button dialogs. A listener here therefore runs
            // after dismissal has been requested.
            j_2.c_2 firstButton = new j_2.c_2(params.a, buttonName,-1, e_2.a(context.getResources(), buttonTextId, null), type, j_2.b_2.END, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();

                    // The listener is optional, and a null listener just closes the dialog.
                    if (buttonClicked != null)
                        buttonClicked.onClick(dialog, which);
                }
            });
            params.t.add(firstButton);

            j_2 alertDialog;
            // params.i is never set in this method, so this choice depends only on the default
            // that the f_2 constructor leaves.
            if (params.i == 0)
                alertDialog = new j_2(params.a, null);
            else
                alertDialog = new j_2(params.a, params.i, null);

            // The dismiss listener and params are handed over before show(), so the dialog already
            // has them when it is first displayed.
            alertDialog.setOnDismissListener(params.u);
            alertDialog.l = params;
            alertDialog.show();
        }
    }

    /**
     * This is the same as showTwowayDialog but the order is reversed. Button 2 appears first as
     * the NEGATIVE accent-coloured button, and button 1 appears second as the POSITIVE
     * theme-coloured button.
     */
    public static void showInverseTwowayDialog(final String title, final String text, final String button1Name, final DialogInterface.OnClickListener button1Clicked, final String button2Name, final DialogInterface.OnClickListener button2Clicked, final Context context) {
        j_2.b_2 alignment = j_2.b_2.JUSTIFIED;

        if (!(context instanceof Activity && ((Activity)context).isFinishing())) {
            // the negative (second) button is shown first
            String firstButtonText = button2Name;
            String secondButtonText = button1Name;

            // The listeners are copied into effectively final locals so the anonymous listener
            // classes below can capture them.
            DialogInterface.OnClickListener firstButtonAction = button2Clicked;
            DialogInterface.OnClickListener secondButtonAction = button1Clicked;

            j_2.f_2 params = new j_2.f_2(null);

            params.a = context;
            params.m = j_2.e_2.ALERT;
            params.p = R.layout.dialog_header;
            params.n = null;
            params.g = title;
            params.j = Gravity.START;

            params.f = text;

            j_2.d_2 firstButtonType = j_2.d_2.NEGATIVE;
            j_2.c_2 firstButton = new j_2.c_2(params.a, firstButtonText,-1, e_2.a(context.getResources(), R.color.accentcolor, null), firstButtonType, alignment, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // The caller's listener runs before dismiss(), so it can still use the dialog
                    // while handling the click.
                    if (firstButtonAction != null)
                        firstButtonAction.onClick(dialog, which);

                    dialog.dismiss();
                }
            });
            params.t.add(firstButton);

            int secondButtonTextColorResourceId = R.color.themecolor;

            j_2.d_2 secondButtonType = j_2.d_2.POSITIVE;
            // This colour is looked up directly through Resources.getColor with a theme argument,
            // unlike the first button, which uses the e_2 helper.
            j_2.c_2 secondButton = new j_2.c_2(params.a, secondButtonText,-1, context.getResources().getColor(secondButtonTextColorResourceId, null), secondButtonType, alignment, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (secondButtonAction != null)
                        secondButtonAction.onClick(dialog, which);

                    dialog.dismiss();
                }
            });
            params.t.add(secondButton);

            j_2 alertDialog;
            if (params.i == 0)
                alertDialog = new j_2(params.a, null);
            else
                alertDialog = new j_2(params.a, params.i, null);

            alertDialog.setOnDismissListener(params.u);
            alertDialog.l = params;
            alertDialog.show();
        }
    }

    /**
     * Button 1 is the POSITIVE button drawn in the theme colour, and button 2 is the NEGATIVE
     * button drawn in the accent colour. Both are justified, and each click is passed on before
     * the dialog is dismissed.
     */
    public static void showTwowayDialog(final String title, final String text, final String button1Name, final DialogInterface.OnClickListener button1Clicked, final String button2Name, final DialogInterface.OnClickListener button2Clicked, final Context context) {
        j_2.b_2 alignment = j_2.b_2.JUSTIFIED;

        if (!(context instanceof Activity && ((Activity)context).isFinishing())) {
            String firstButtonText = button1Name;
            String secondButtonText = button2Name;

            DialogInterface.OnClickListener firstButtonAction = button1Clicked;
            DialogInterface.OnClickListener secondButtonAction = button2Clicked;

            j_2.f_2 params = new j_2.f_2(null);

            params.a = context;
            params.m = j_2.e_2.ALERT;
            params.p = R.layout.dialog_header;
            params.n = null;
            params.g = title;
            params.j = Gravity.START;

            params.f = text;

            j_2.d_2 firstButtonType = j_2.d_2.POSITIVE;

            int firstButtonTextColorResourceId = R.color.themecolor;

            j_2.c_2 firstButton = new j_2.c_2(params.a, firstButtonText,-1, e_2.a(context.getResources(), firstButtonTextColorResourceId, null), firstButtonType, alignment, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (firstButtonAction != null)
                        firstButtonAction.onClick(dialog, which);

                    dialog.dismiss();
                }
            });
            params.t.add(firstButton);

            int secondButtonTextColorResourceId = R.color.accentcolor;

            j_2.d_2 secondButtonType = j_2.d_2.NEGATIVE;
            j_2.c_2 secondButton = new j_2.c_2(params.a, secondButtonText,-1, context.getResources().getColor(secondButtonTextColorResourceId, null), secondButtonType, alignment, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (secondButtonAction != null)
                        secondButtonAction.onClick(dialog, which);

                    dialog.dismiss();
                }
            });
            params.t.add(secondButton);

            j_2 alertDialog;
            if (params.i == 0)
                alertDialog = new j_2(params.a, null);
            else
                alertDialog = new j_2(params.a, params.i, null);

            alertDialog.setOnDismissListener(params.u);
            alertDialog.l = params;
            alertDialog.show();
        }
    }

    /**
     * Unlike the other dialogs, this one is built through the a_2 builder and shown by
     * builder.c(). The buttons are ordered positive, then default, then negative.
     */
    public static void showThreewayDialog(final String title, final String text, final String button1Name, final DialogInterface.OnClickListener button1Clicked, final String button2Name, final DialogInterface.OnClickListener button2Clicked, final String button3Name, final DialogInterface.OnClickListener button3Clicked, final Context context) {
        j_2.b_2 alignment = j_2.b_2.JUSTIFIED;

        if (!(context instanceof Activity && ((Activity)context).isFinishing())) {
            j_2.a_2 builder = new j_2.a_2(context);

            builder.a.m = j_2.e_2.ALERT;
            // The header layout must be set before builder.a is read into params so that both
            // refer to the state the builder has set up.
            builder.b(R.layout.dialog_header);
            j_2.f_2 params = builder.a;
            params.g = title;
            params.j = Gravity.START;

            params.f = text;

            j_2.d_2 button1Type = j_2.d_2.POSITIVE;

            builder.a(button1Name, -1, e_2.a(context.getResources(), R.color.themecolor, null), button1Type, alignment, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (button1Clicked != null)
                        button1Clicked.onClick(dialog, which);

                    dialog.dismiss();
                }
            });

            j_2.d_2 button2Type = j_2.d_2.DEFAULT;
            // The middle DEFAULT button uses the text box colour, which keeps it apart from the
            // positive and negative buttons.
            builder.a(button2Name,-1, context.getResources().getColor(R.color.textboxcolor, null), button2Type, alignment, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (button2Clicked != null)
                        button2Clicked.onClick(dialog, which);

                    dialog.dismiss();
                }
            });

            j_2.d_2 button3Type = j_2.d_2.NEGATIVE;
            builder.a(button3Name,-1, context.getResources().getColor(R.color.accentcolor, null), button3Type, alignment, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (button3Clicked != null)
                        button3Clicked.onClick(dialog, which);

                    dialog.dismiss();
                }
            });

            builder.c();
        }
    }

    /**
     * The button label is the localized general_194 string, and it appears as a NEGATIVE
     * accent-coloured button.
     */
    public static void showErrorOkDialog(final String title, final String text, final Context context) {
        showDialog(title, text, AppLocalizationUtil.getString(context.getResources(), R.string.general_194), j_2.d_2.NEGATIVE, context, null);
    }

    public static void showErrorOkDialog(final String title, final String text, final String buttonName, final Context context) {
        showDialog(title, text, buttonName, j_2.d_2.NEGATIVE, context, null);
    }

    public static void showOkDialog(final String title, final String text, final String buttonName, final Context context) {
        showDialog(title, text, buttonName, j_2.d_2.POSITIVE, context, null);
    }

    /**
     * This is the same as the other default-label overload, but the button is POSITIVE and uses
     * the theme colour.
     */
    public static void showOkDialog(final String title, final String text, final Context context) {
        showDialog(title, text, AppLocalizationUtil.getString(context.getResources(), R.string.general_194), j_2.d_2.POSITIVE, context, null);
    }

    public static void showOkDialog(final String title, final String text, final String buttonName, final Context context, final DialogInterface.OnClickListener buttonClicked) {
        showDialog(title, text, buttonName, j_2.d_2.POSITIVE, context, buttonClicked);
    }

    public static void showOkDialog(final String title, final String text, final Context context, final DialogInterface.OnClickListener buttonClicked) {
        showDialog(title, text, AppLocalizationUtil.getString(context.getResources(), R.string.general_194), j_2.d_2.POSITIVE, context, buttonClicked);
    }
}
