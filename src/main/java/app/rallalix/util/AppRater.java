/*
 * Counts app launches and keeps the first-launch time in a private "apprater" preferences file,
 * and once there have been at least two launches and a day has passed it offers a rating dialog.
 * onAppLaunch stages its counter and date writes on one editor, hands that same editor to
 * showRateDialog and applies it afterwards; the dialog's button callbacks later write to and
 * commit that editor. Rating or declining sets "dontshowagain", which makes every later
 * onAppLaunch return at once, while the neutral button restarts the one-day wait.
 */
package app.rallalix.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public abstract class AppRater {

    /**
     * Epoch milliseconds of the first recorded launch; onAppLaunch reloads it from preferences on
     * each call because the neutral button can move it.
     */
    private static Long firstLaunchDate;

    static Dialog dialog;

    /**
     * shouldShow only gates the dialog, so a launch is still counted when it is false. Example: a
     * stored count of 1 and a first launch 25 hours ago give launchNumber 2 and more than a day
     * elapsed, so the dialog opens if shouldShow is true.
     */
    public static void onAppLaunch(final Context context, boolean shouldShow) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "apprater", Context.MODE_PRIVATE);
        // After rating or declining, launches are no longer counted and nothing is written.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Get number of launches
        long launchNumber = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchNumber);

        // Get date first launched
        firstLaunchDate = prefs.getLong("date_first_launch", 0);
        // A stored zero means no date was saved yet, so this launch becomes the first one.
        if (firstLaunchDate == 0) {
            firstLaunchDate = System.currentTimeMillis();
            editor.putLong("date_first_launch", firstLaunchDate);
        }

        if ((launchNumber >= 2) && (System.currentTimeMillis() >= firstLaunchDate + DateUtils.DAY_IN_MILLIS) && shouldShow) {
            showRateDialog(context, editor);
        }

        // The builder shows the dialog without waiting for a click, so the new count and date are
        // saved whether or not the user ever answers.
        editor.apply();
    }


    public static void showRateDialog(final Context context,
                                      final SharedPreferences.Editor editor) {
        new MaterialDialog.Builder(context)
                .title(2131886120).titleColorRes(2131034162)
                .content(context.getResources().getString(2131886115) + " " +
                        context.getString(2131886114) + " " +
                        context.getResources().getString(2131886116))
                .positiveText(2131886118)
                .negativeText(2131886117)
                .neutralText(2131886119)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // commit writes synchronously, so the flag is stored before the store page
                        // opens.
                        if (dialog != null) {
                            if (dialog.isShowing())
                                dialog.dismiss();
                        }
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        String mUrl = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                        context.startActivity(i);
                    }

                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        if (dialog != null) {
                            if (dialog.isShowing())
                                dialog.dismiss();
                        }
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // Moving the first-launch date to now means a full day must pass again;
                        // the count is already at least 2, so the dialog returns on the first
                        // launch after that day.
                        firstLaunchDate = System.currentTimeMillis();
                        editor.putLong("date_first_launch", firstLaunchDate);
                        editor.commit();
                        if (dialog != null) {
                            if (dialog.isShowing())
                                dialog.dismiss();
                        }
                    }
                }).show();
    }
}
