/*
 * Shows the results of a finished workout, then sends the user back to the main screen. onCreate
 * reads the exercise count and time from the intent and fills an arc chart to 100 over one second.
 * When the fill ends, the exercise total counts up and the time and estimated calories appear. The
 * done button asks once whether to set a reminder; accepting walks through the notification
 * permission, then on newer systems the exact-alarm setting, then a time picker whose choice goes
 * to ReminderHelper. Leaving may first show an interstitial ad, but only when one has loaded and
 * AppUtils allows it.
 */
package com.jaldarel.rallalix.training_end;

import app.rallalix.util.AppUtils;
import app.rallalix.util.ReminderHelper;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.ArcEdge;
import com.hookedonplay.decoviewlib.charts.ArcLabel;
import com.hookedonplay.decoviewlib.charts.ArcSeries;
import com.hookedonplay.decoviewlib.events.ArcEvent;
import com.jaldarel.rallalix.R;
import com.jaldarel.rallalix.main_screen.MainActivity;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EndTrainingActivity extends AppCompatActivity {

    private TextView animatedCounter, timeText, caloriesText, dateText;
    private int totalExercises = 0, seriesIndex;
    /**
     * Calories are totalTime times this rate, cut to an int: a totalTime of 10 shows 127.
     */
    private float totalTime = 0, caloriesPerMinute = 12.7f;
    private DecoView decoView;
    private InterstitialAd interstitialAd = null;
    private InterstitialAdLoader interstitialLoader = null;
    private SharedPreferences prefs;

    /**
     * Links the request made in requestPermissionsOrSchedule to its answer in
     * onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 101;
    /**
     * Set when the exact-alarm settings page opens; onResume uses it to pick the reminder flow
     * back up once the user returns with the permission.
     */
    private boolean waitingForExactAlarm = false;

    private Boolean hasExactAlarmPermission() {
        // Below API 31 this reports false; the callers shown here only reach it on API 34 and
        // above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        } else {
            AlarmManager alarmMgr =
                    (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            return alarmMgr.canScheduleExactAlarms();
        }
    }

    private void requestPermissionsOrSchedule(){
        // The grant result arrives later in onRequestPermissionsResult, which repeats the branch
        // below.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    permissionRequestCode);
        } else {
            // From API 34 exact alarms need a separate user grant, so the picker waits for it;
            // older versions go straight to the picker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (hasExactAlarmPermission()) {
                    showTimePicker();
                } else {
                    requestExactAlarmSettings();
                }
            }
            else
            showTimePicker();
        }
    }


    private void setupChart() {
        // The arc spans 0 to 100, starts at 0 and stays hidden until the animation in animateChart
        // runs.
        ArcSeries series = new ArcSeries.Builder(getResources().getColor(R.color.backgroundPrimary))
                .setRange(0f, 100f, 0f)
                .setInitialVisibility(false)
                .setLineWidth(dpToPx(26f))
                .setRoundedEnds(false)
                .addEdge(new ArcEdge(ArcEdge.Side.EDGE_INNER, getResources().getColor(R.color.colorBackground), 0.3f))
                .setLabel(new ArcLabel.Builder(getString(R.string.done)).setTextColor(getResources().getColor(R.color.colorText)).build())
                .setShowPointWhenEmpty(false)
                .build();
        // The returned index ties the event in animateChart to this series.
        seriesIndex = decoView.addSeries(series);
    }
    private void animateChart(){

        // Resetting first clears earlier events, so the arc grows from empty.
        decoView.reset();
        ArcEvent seriesAnim = new ArcEvent.Builder(100f)
                .setIndex(seriesIndex)
                .setDuration(1000L)
                .setDelay(0L)
                .setListener(new ArcEvent.Listener() {
                    @Override
                    public void onEventStart(ArcEvent seriesAnimation) {

                    }

                    @Override
                    public void onEventEnd(ArcEvent seriesAnimation) {
                        // The count-up starts only after the arc has finished filling.
                        animateCounter(0, totalExercises, animatedCounter);
                    }
                }).build();
        decoView.addEvent(seriesAnim);

    }

    private void loadIntentData(){
        // Missing extras fall back to 0, so the counter, time and calories then all show 0.
        totalExercises = getIntent().getIntExtra("total_exercise_abs", 0);
        totalTime = getIntent().getFloatExtra("total_time", 0);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Uses the default locale for day and month names.
        SimpleDateFormat ft = new SimpleDateFormat("EEE dd MMM");
        Date dNow = new Date();
        // dateText is found in setupViews, which must run before this.
        dateText.setText(ft.format(dNow));
    }

    private void openMainActivity(){
        Intent intent = new Intent(EndTrainingActivity.this, MainActivity.class);
        intent.putExtra("after_training", true);
        // With CLEAR_TOP, if the main screen is already in the task, the screens above it, this
        // one included, are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    private void requestExactAlarmSettings(){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
        // The flag is set once settings are launched, so onResume, which runs on return, knows to
        // check the permission again.
        waitingForExactAlarm = true;
    }

    private void loadInterstitial(){

        interstitialLoader = new InterstitialAdLoader(this);
        interstitialLoader.setAdLoadListener(new InterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                // Keeping the loaded ad lets onBackPressed show it; if loading fails it stays null
                // and leaving goes straight to the main screen.
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
            }
        });

        if (interstitialLoader != null) {

            final AdRequestConfiguration adRequestConfiguration =
                    new AdRequestConfiguration.Builder("YOUR_AD_UNIT_ID").build();
            interstitialLoader.loadAd(adRequestConfiguration);
        }

    }

    private void showTimePicker(){
        Calendar mcurrentTime = Calendar.getInstance();
        mcurrentTime.setTimeInMillis(System.currentTimeMillis());
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        EndTrainingActivity activity = this;
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(this, R.style.TimePickerStyle, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // An existing reminder is cancelled first when the preference says one was added;
                // with no stored value one is assumed.
                if(prefs.getBoolean("isReminderAdded", true))
                    ReminderHelper.cancelReminder(activity);

                // The calendar keeps today's date and the current seconds; only the hour and
                // minute come from the picker.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                calendar.set(Calendar.MINUTE, selectedMinute);


                ReminderHelper.scheduleReminder(activity, calendar);
            }
        }, hour, minute, true);//Yes 24 hour time
        mTimePicker.show();


    }

    private void showInterstitial() {
        // Needs a loaded ad; onBackPressed only calls this when interstitialAd is not null.
        interstitialAd.setAdEventListener(new InterstitialAdEventListener() {

            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdFailedToShow(@NonNull AdError adError) {
                // A failed show still navigates, by running the dismiss path.
                onAdDismissed();
            }

            @Override
            public void onAdDismissed() {

                if (interstitialAd != null) {
                    // The ad is dropped after one use, so a later back press goes straight to the
                    // main screen.
                    interstitialAd.setAdEventListener(null);
                    interstitialAd = null;
                }

                Intent intent = new Intent(EndTrainingActivity.this, MainActivity.class);
                intent.putExtra("after_training", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdImpression(@Nullable ImpressionData impressionData) {
            }
        });
        interstitialAd.show(this);
    }

    void setupViews(){

        Toolbar myToolbar = findViewById(R.id.my_toolbar6);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle("");
        decoView = findViewById(R.id.dynamicArcView);
        animatedCounter = findViewById(R.id.animatedCounter);
        timeText = findViewById(R.id.spentTime);
        caloriesText = findViewById(R.id.spentCalories);
        dateText = findViewById(R.id.dateText);
    }

    public void animateCounter(int start, int end, TextView object) {

        // Time and calories are written once, when the count-up starts.
        timeText.setText(String.format(getString(R.string.time_spent), totalTime));
        caloriesText.setText(String.format(getString(R.string.calories_burned),
                Integer.toString((int) (totalTime * caloriesPerMinute))));


        ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
        valueAnimator.setDuration(1000);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the current animated integer as it climbs from start to end
                // over one second.
                object.setText(animation.getAnimatedValue().toString());

            }


        });

        valueAnimator.start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_training);

        setupViews();
        loadIntentData();
        setupChart();
        animateChart();
        // The ad is loaded in advance only under the same conditions in which onBackPressed may
        // show it.
        if (!AppUtils.isPurchased() && AppUtils.isRussian())
            loadInterstitial();


    }

    public void showReminderDialog(){
        new MaterialDialog.Builder(this)
                .title(R.string.remind_me)
                .titleColorRes(R.color.colorText)
                .content(R.string.remind_me_later)
                .contentColorRes(R.color.colorAccent)
                .positiveText(R.string.yes)
                .positiveColorRes(R.color.colorText)
                .negativeText(R.string.no)
                .negativeColorRes(R.color.colorText)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The notification permission exists only from API 33, so older systems
                        // skip straight to the picker.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                            requestPermissionsOrSchedule();
                        }
                        else {
                            showTimePicker();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                    }
                })
                .show();
        // The flag is stored as soon as the dialog opens, whatever the answer, so
        // trainingCompleted asks at most once.
        prefs.edit().putBoolean("isRemindMeAsked", true).apply();
    }

    protected float dpToPx(final float dp) {
        // Converts using the screen density: 26 dp at density 2.0 is 52 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void trainingCompleted(View view) {
        // Once the question has been asked, the done button just leaves through onBackPressed.
        if(prefs.getBoolean("isRemindMeAsked", false))
            onBackPressed();
        else
            showReminderDialog();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so leaving always goes through the main screen; an ad comes first
        // only when AppUtils.isRussian is true, nothing is purchased and an ad has loaded.
        if (AppUtils.isRussian()) {
            if (AppUtils.isPurchased() || (interstitialAd == null))
                openMainActivity();
            else
                showInterstitial();
        } else
            openMainActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // A denial, or an empty result when the request was interrupted, ends the flow without
            // a reminder.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Permission granted, continue with scheduling
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    if (hasExactAlarmPermission()) {
                        showTimePicker();
                    } else {
                        requestExactAlarmSettings();
                    }
                } else {
                    showTimePicker();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The flag is cleared only after the picker shows, so a user who comes back without
            // granting is checked again on the next resume.
            if (waitingForExactAlarm && hasExactAlarmPermission()) {
                showTimePicker();
                waitingForExactAlarm = false;

            }
        }
    }
}
