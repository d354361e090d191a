/*
 * Runs the main screen: a two-row menu that opens the training course and abs exercise screens,
 * and a navigation drawer whose items open results, call AppUtils helpers, set or cancel a
 * reminder, reset results and toggle a sound_off flag. Setting a reminder is a chain of steps. On
 * API 33+ the notification permission is checked or requested, and the reply arrives in
 * onRequestPermissionsResult. On API 34+ exact-alarm access is then checked, and when it is
 * missing the system settings page is opened and onResume shows the time picker after the user
 * returns with access granted. The chosen time goes to ReminderHelper, and the isReminderAdded
 * flag in the default shared preferences decides whether an earlier reminder is cancelled first.
 */
package com.jaldarel.rallalix.main_screen;

import app.rallalix.util.AppRater;
import app.rallalix.util.AppUtils;
import app.rallalix.util.DatabaseHelper;
import app.rallalix.util.ReminderHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import android.Manifest;
import android.app.Activity;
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
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.jaldarel.rallalix.R;
import com.jaldarel.rallalix.exercises_abs.ExercisesAbsActivity;
import com.jaldarel.rallalix.results.ResultsActivity;
import com.jaldarel.rallalix.training_course.TrainingCourseActivity;

import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, MainMenuAdapter.ItemClickListener {
    private RecyclerView recyclerView;

    private SharedPreferences preferences;

    private DatabaseHelper dbHelper;
    private MainMenuAdapter adapter;

    /**
     * Read from the after_training intent extra in initState, false when the extra is absent, and
     * passed on to AppRater.onAppLaunch.
     */
    private boolean fromTraining;  //true когда экран открыт сразу после тренировки

    /**
     * onRequestPermissionsResult compares against this code to tell the notification-permission
     * reply apart from any other request.
     */
    private final int permissionRequestCode = 101; //код запроса разрешения
    /**
     * Set only when the exact-alarm settings page is opened. onResume shows the picker and clears
     * it once access is granted; if the user comes back without granting, it stays true and later
     * resumes check again.
     */
    private boolean waitingForAlarmPermission = false;

    /**
     * Below API 31 canScheduleExactAlarms does not exist, so false is returned; every caller
     * reaches this only on API 34+.
     */
    private Boolean isExactAlarmAllowed() {  // разрешены ли точные будильники
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            return alarmManager.canScheduleExactAlarms();
        }
        return false;
    }

    /**
     * Called only on API 33+, where POST_NOTIFICATIONS is a runtime permission. When it is
     * missing, the flow continues in onRequestPermissionsResult; when it is granted, the same
     * branching runs here inline, so the two copies must be kept in step.
     */
    private void requestNotificationPermission(){   // выяснить или запросить разрешение для отправки уведомлений (API 33+)
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    permissionRequestCode
            );
        } else{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){  //если API34+
                if(isExactAlarmAllowed()){  //если разрешения для будильника уже выданы
                    showTimePicker();       //то сразу
                } else {                    //иначе
                    openExactAlarmSettings();   //запросить нужные разрешения
                }
            } else {    //если главное разрешение выдано и API < 34
                showTimePicker();   //то просто сразу к tp
            }
        }
    }

    private void showReminderDialog(){  //показать диалог отмены будильника
        final Activity activity = this;
        // The positive button cancels only when isReminderAdded is true, with false used if the
        // key was never written. The negative button just closes the dialog.
        new MaterialDialog.Builder(this)
                .title(2131886398)
                .titleColorRes(2131034965)
                .content(2131886173)
                .contentColorRes(R.color.MainColor)
                .positiveText(2131886178)
                .positiveColorRes(2131034965)
                .negativeText(2131886175)
                .negativeColorRes(2131034965)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (preferences.getBoolean("isReminderAdded", false)){
                    ReminderHelper.cancelReminder(activity);
                }
            }
        }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
            }
        }).show();
    }

    /**
     * Opens the system page for the exact-alarm permission, scoped to this app through the
     * package: URI. The flag is set so onResume can continue to the picker on return.
     */
    private void openExactAlarmSettings() {
        Intent intent = new Intent();
        intent.setAction("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
        waitingForAlarmPermission = true;   //надо отследить возвращение в активити, чтобы сразу последовать к tp
    }

    /**
     * The picker starts at the current hour and minute, and the final true argument selects the
     * 24-hour format.
     */
    private void showTimePicker() {   // диалог выбора времени у системы
        //получить текущее время и использовать его как начальное время пикера
        final Activity activity = this;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());   //время в мс с 1970
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);
        TimePickerDialog tpd = new TimePickerDialog(this, R.style.time_picker_dialog,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                        // The fallback here is true, so when the key has never been written
                        // cancelReminder still runs before the new reminder is scheduled.
                        if (preferences.getBoolean("isReminderAdded", true)){   //если напоминание уже добавлено
                            ReminderHelper.cancelReminder(activity);            //то отменить прежнее
                        }
                        // A fresh Calendar keeps today's date and the current seconds, with only
                        // the hour and minute replaced. For example, picking 07:30 at 21:00 passes
                        // a time earlier today, and no adjustment for a past time is made here.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minuteOfHour);
                        ReminderHelper.scheduleReminder(activity, calendar);
                        // The confirmation is anchored to the snack_bar view of this layout.
                        AppUtils.showSnackbar(findViewById(R.id.snack_bar), getString(R.string.reminder_added), getResources().getColor(R.color.ChartsColor));
                    }
                },
                hour, minute, true);

        tpd.show();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem tappedItem) {
        // Ids not listed here, such as the sound switch item, do nothing except close the drawer
        // below.
        switch (tappedItem.getItemId()){
            case R.id.graphs:
                Intent graphActivity = new Intent(this, ResultsActivity.class);
                startActivity(graphActivity);
                break;
            case R.id.share:
                AppUtils.sendFeedbackEmail(this);
                break;
            case R.id.rate_app:
                AppUtils.openMarket(this);
                break;
            case R.id.reminder:
                // Below API 33 there is no runtime notification permission, so the picker opens at
                // once and exact-alarm access is not checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestNotificationPermission();
                } else {
                    showTimePicker();
                }
                break;
            case R.id.exclude_reminder:
                showReminderDialog();
                break;
            case R.id.reset_rating:
                showRatingDialog(this);
                break;
        }
        // The drawer closes after every item, and returning true marks the item as handled.
        DrawerLayout layout = findViewById(R.id.drawer_layout);
        layout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * dbHelper must be set before showRatingDialog's positive button can run.
     */
    void initState(){
        dbHelper = DatabaseHelper.getInstance(MainActivity.this);
        fromTraining = getIntent().getBooleanExtra("after_training", false);
    }

    /**
     * Besides the toolbar and drawer, this assigns recyclerView and preferences. onCreate and the
     * drawer listeners use both later, so it has to run first.
     */
    void setupNavigation() {
        Toolbar toolbar = findViewById(R.id.toolbar); //получить ссылку на тулбар
        setSupportActionBar(toolbar);                           //сделать этот тулбар тулбаром
        getSupportActionBar().setTitle("");

        DrawerLayout layout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
                layout,
                toolbar,
                R.string.openDrawerContentDescRes,
                R.string.closeDrawerContentDescRes);
        // syncState aligns the toggle with the drawer's current state, and the icon set just below
        // then replaces the toggle's default icon.
        layout.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_drawer);

        recyclerView = findViewById(R.id.menu_rv);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The switch is not a plain menu item. It sits inside the action view of the pause item,
        // so it is found through that view.
        SwitchCompat soundSwitch = MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.pause)).findViewById(R.id.drawer_switch);
        if (preferences.getBoolean("sound_off", false)) {
            soundSwitch.setChecked(true);
        }
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The stored flag is flipped instead of reading isChecked. This matches the switch
                // because both start from the same sound_off value and each change flips exactly
                // once.
                if (preferences.getBoolean("sound_off", false)){
                    preferences.edit().putBoolean("sound_off", false).apply();
                } else {
                    preferences.edit().putBoolean("sound_off", true).apply();
                }
            }
        });
    }

    @Override
    public void onItemClick(int position) {
        Intent intent = null;
        // Positions match MainMenuAdapter's two rows: 0 is the training course and 1 is the abs
        // exercises. For any other position the intent stays null.
        switch(position){
            case 0:
                intent = new Intent(MainActivity.this, TrainingCourseActivity.class);
                break;
            case 1:
                intent = new Intent(MainActivity.this, ExercisesAbsActivity.class);
                break;
        }
        startActivity(intent);
    }

    //alert dialog
    public void showRatingDialog(final Context context){
        // The positive button erases stored results through dbHelper and restarts
        // date_first_launch in the apprater preferences at the current time. The context argument
        // is used only for those preferences.
        new MaterialDialog.Builder(this)
                .title(2131886177)
                .titleColorRes(2131034965)
                .content(2131886176)
                .contentColorRes(R.color.MainColor)
                .positiveText(2131886178)
                .positiveColorRes(2131034965)
                .negativeText(2131886175)
                .negativeColorRes(2131034965)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                dbHelper.resetResults();
                SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
                long time = System.currentTimeMillis();
                prefs.edit().putLong("date_first_launch", time).apply();
            }
        }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
            }
        }).show();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout layout = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, and leaves the screen only when the drawer is already
        // closed.
        if (layout.isDrawerOpen(GravityCompat.START)) {
            layout.closeDrawer(GravityCompat.START);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // setupNavigation assigns recyclerView and preferences, and initState reads the intent
        // extra; both must run before the list setup and the AppRater call below.
        setupNavigation();
        initState();

        // A fixed size holds because the adapter always reports two rows.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);    //контроллер
        recyclerView.setLayoutManager(layoutManager);                     //присоединяем контроллер

        // Associate the menu adapter with the recycler view
        adapter = new MainMenuAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(this);

        AppRater.onAppLaunch(this, fromTraining);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Replies to other request codes are ignored here. A denial or an empty result, which
        // happens when the request is cancelled, does nothing, so no picker appears.
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){  //если API34+
                    if(isExactAlarmAllowed()){  //если разрешения для будильника уже выданы
                        showTimePicker();       //то сразу
                    } else {                    //иначе
                        openExactAlarmSettings();   //запросить нужные разрешения
                    }
                } else {    //если главное разрешение выдано и API < 34
                    showTimePicker();   //то просто сразу к tp
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check is limited to API 34+ because waitingForAlarmPermission is only set on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (waitingForAlarmPermission && isExactAlarmAllowed()) {
                showTimePicker();
                waitingForAlarmPermission = false;
            }
        }
    }
}
