/*
 * Static helpers used across the app: sending feedback through a chooser, opening the store
 * listing, reading a purchase flag from default preferences, logging under one tag and showing a
 * long Snackbar with a chosen background. The methods are independent and keep no state.
 */
package app.rallalix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.jaldarel.rallalix.utils.ABSApplication;

import java.util.Locale;

public abstract class AppUtils {

    /**
     * The recipient goes in as an array because EXTRA_EMAIL expects one, and createChooser lets
     * the user pick the sending app each time; the body starts empty.
     */
    public static void sendFeedbackEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@nimbusstudio.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(2131886397));
        intent.putExtra(Intent.EXTRA_TEXT, "");

        context.startActivity(Intent.createChooser(intent, ""));
    }

    public static boolean isRussian() {
        return Locale.getDefault().getLanguage() == "ru";
    }
    public static boolean isPurchased() {
        // Uses the application's context instead of a parameter, so it can be called without one;
        // returns false until true is stored under "isPurchased".
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ABSApplication.getContext());
        return preferences.getBoolean("isPurchased", false);
    }

    public static void logFloat(float value) {
        Log.d("APPTAG", Float.toString(value));
    }

    public static void logInt(int value) {
        Log.d("APPTAG", Integer.toString(value));
    }

    public static void logMessage(String message) {
        Log.d("APPTAG", message);
    }

    /**
     * Without an app that handles the market scheme, startActivity throws
     * ActivityNotFoundException, which is caught to show a toast instead of crashing.
     */
    public static void openMarket(Context context) {
        Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException err) {
            Toast.makeText(context, "Unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    public static void showSnackbar(View view, String text, int color) {
        Snackbar snackbar = Snackbar.make(view, text,
                Snackbar.LENGTH_LONG);
        // setBackgroundColor takes an ARGB color value, so color must be a resolved color rather
        // than a resource id.
        View snackbarLayout = snackbar.getView();
        snackbarLayout.setBackgroundColor(color);
        snackbar.show();
    }
}
