/*
 * Shows training history. It reads two database tables once, draws two line charts, marks days
 * with a nonzero exercise count on a month calendar, and may show an interstitial ad when the user
 * leaves. onCreate fixes the order: views are found, setupCalendar opens the database, loadResults
 * fills four lists, and then the charts and markers read those lists. Back and the toolbar home
 * button both go through onBackPressed. It either shows a loaded ad and navigates up when the ad
 * closes or fails, or navigates up at once.
 */
package com.jaldarel.rallalix.results;

import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;

import com.github.sundeepk.compactcalendarview.domain.Event;
import lecho.lib.hellocharts.gesture.ZoomType;

import app.rallalix.util.AppUtils;
import app.rallalix.util.DatabaseHelper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.jaldarel.rallalix.R;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.view.LineChartView;

public class ResultsActivity extends AppCompatActivity {

    private CompactCalendarView calendarView;
    private TextView monthLabel;
    private SimpleDateFormat monthFormat;
    private LineChartView weightChart, exerciseChart;
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    /**
     * Selects drawChart's behaviour: daily plots indexes 0 to 29 unlabelled, and dated plots every
     * entry with a date label.
     */
    private final byte MODE_DAILY = 0;
    private final byte MODE_DATED = 1;

    /**
     * Filled by loadResults. dateLabels and exerciseCounts run in parallel by index, while
     * workoutDates holds only the dates whose count is above zero. The lists use raw types, so
     * readers cast each element.
     */
    private ArrayList totalExercises = new ArrayList<Integer>();
    private ArrayList dateLabels = new ArrayList<String>();
    private ArrayList workoutDates = new ArrayList<Long>();
    private ArrayList exerciseCounts = new ArrayList<Integer>();
    /**
     * Stays null until onAdLoaded runs, and is reset to null after the ad is dismissed.
     * onBackPressed relies on that null check.
     */
    private InterstitialAd interstitialAd = null;
    private InterstitialAdLoader adLoader = null;

    /**
     * Both queries return every column and every row with no ordering, so the charts follow the
     * cursor's row order. database must already be open from setupCalendar.
     */
    private void loadResults(){
        Cursor cursor = database.query("results",
                null,
                null,
                null,
                null,
                null,
                null);

        // An empty table makes moveToFirst return false, and the lists stay empty.
        if(cursor.moveToFirst()){
            int index = cursor.getColumnIndex("total_exercise_abs");
            do{
                totalExercises.add(cursor.getInt(index)); //данные для графика
            } while (cursor.moveToNext());
        }

        cursor.close();

        Cursor cursor1 = database.query("results_abs",
                null,
                null,
                null,
                null,
                null,
                null);

        if(cursor1.moveToFirst()){
            int dateIndex = cursor1.getColumnIndex("date");
            int countIndex = cursor1.getColumnIndex("exercise_abs");
            // Format accepts the Long millisecond value and yields day and month in the default
            // time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM");

            do{
                dateLabels.add(sdf.format(cursor1.getLong(dateIndex))); //данные для графика и календаря
                exerciseCounts.add(cursor1.getInt(countIndex));
                // Only rows with a positive count become calendar markers, although every row
                // still goes into the dated chart.
                if (cursor1.getInt(countIndex) > 0){
                    workoutDates.add(cursor1.getLong(dateIndex));
                }
            } while (cursor1.moveToNext());
        }
        cursor1.close();
    }

    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.results_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        weightChart = findViewById(R.id.weight_chart);
        exerciseChart = findViewById(R.id.exercise_chart);
        monthLabel = findViewById(R.id.month_label_tv);
        calendarView = findViewById(R.id.calendar);
    }

    private void loadAd() {
        // The load listener is attached before loadAd so the result is not missed.
        adLoader = new InterstitialAdLoader(this);
        adLoader.setAdLoadListener(new InterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitial) {
                // The ad is kept until back is pressed. If loading fails it stays null, and back
                // simply navigates up.
                interstitialAd = interstitial;
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError error) {
            }
        });

        if ( adLoader!= null ) {
            AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder("YOUR_AD_UNIT_ID"
            ).build();

            adLoader.loadAd(adRequestConfiguration);
        }
    }

    /**
     * Requires interstitialAd to be non-null, which holds because onBackPressed calls this only
     * after checking it.
     */
    private void showAd() {
        interstitialAd.setAdEventListener(new InterstitialAdEventListener() {
            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdDismissed() {
                // The listener and the ad are cleared so the ad is not shown twice, and then the
                // screen is left.
                if (interstitialAd != null) {
                    interstitialAd.setAdEventListener(null);
                    interstitialAd = null;
                }
                NavUtils.navigateUpFromSameTask(ResultsActivity.this);
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdImpression(@Nullable ImpressionData impressionData) {
            }

            @Override
            public void onAdFailedToShow(@NonNull AdError adError) {
                // A failure to show is handled as a dismissal, so the user still leaves the
                // screen.
                onAdDismissed();
            }
        });

        interstitialAd.show(ResultsActivity.this);
    }

    /**
     * Marks each day; only the last one redraws the calendar, which stays on the current month.
     * Each element must be a Long.
     */
    void setupEventMarkers(ArrayList eventTimestamps, int markingColor) {
        for (int index = 0; index < eventTimestamps.size(); index++) {
            Event calendarEvent = new Event(markingColor, (Long) eventTimestamps.get(index), "");
            // Only the last event redraws the calendar, so an empty list adds nothing and triggers
            // no redraw.
            if (index == (eventTimestamps.size() - 1)) {
                calendarView.addEvent(calendarEvent, true);  //redraws the calendar
            } else {
                calendarView.addEvent(calendarEvent, false);
            }
        }
    }

    /**
     * Builds one line from yValues according to mode, then fixes the viewport to x 0 to 30 and y
     * up to the maximum plus 5. In daily mode xLabels is not read.
     */
    void drawChart (ArrayList xLabels, ArrayList yValues, LineChartView chartView, byte mode) {
        ArrayList yCounts = new ArrayList<Float>();
        List yAxisValues = new ArrayList<PointValue>();
        List xAxisValues = new ArrayList<AxisValue>();

        if (mode == MODE_DAILY) {
            // Daily mode reads indexes 0 to 29, so yValues must hold at least 30 entries. Zero
            // values are skipped, so those days show a gap, and each point's x is its index.
            for (int i = 0; i < 30; i++) {
                if ((Integer) yValues.get(i) != 0) {
                    PointValue point = new PointValue(i, (Integer) yValues.get(i));
                    yAxisValues.add(point);
                    yCounts.add(Float.valueOf((Integer) yValues.get(i)));
                }
            }
        } else {
            // Dated mode adds a labelled x value and a point for every entry, zeros included.
            // xLabels and yValues must be the same length.
            for (int i = 0; i < xLabels.size(); i++) {
                AxisValue xAxisValue = new AxisValue(i).setLabel((String) xLabels.get(i));
                xAxisValues.add(xAxisValue);
                PointValue point = new PointValue(i, (Integer) yValues.get(i));
                yAxisValues.add(point);

                AppUtils.logMessage((String) xLabels.get(i));                      //dd.mm
                AppUtils.logInt((Integer) yValues.get(i)); //data
            }
        }
        ///////////////////////graph creating////////////////
        List lineChartEntries = new ArrayList<Line>();

        //exercise chart lines
        Line line = new Line(yAxisValues).setColor(getResources().getColor(R.color.ChartsColor)).setHasLines(true);
        line.setStrokeWidth(1);
        line.setHasPoints(true);
        line.setPointRadius(4);
        line.setFilled(false);
        lineChartEntries.add(line);

        //////chart axis and data/////////////////////////////////////////
        Axis axisX = new Axis();
        Axis axisY = new Axis();
        LineChartData lineData = new LineChartData();
        axisX.setName(getString(R.string.axisX_name));
        axisX.setTextColor(getResources().getColor(R.color.MainColor));
        axisY.setHasLines(true);
        axisY.setName(getString(R.string.axisY_name));
        axisY.setTextColor(getResources().getColor(R.color.MainColor));
        axisY.setLineColor(getResources().getColor(R.color.AxisColor));

        if (mode == MODE_DAILY) {
            lineData.setAxisXBottom(axisX);
        } else {
            axisX = new Axis(xAxisValues).setAutoGenerated(false);
            lineData.setAxisXBottom(axisX);
        }
        lineData.setAxisYLeft(axisY);
        lineData.setLines(lineChartEntries);

        // Starts from a copy of the chart's maximum viewport so its bottom is kept. For example,
        // counts 3, 12 and 7 give a top of 17, and an empty list gives 5. In daily mode the
        // maximum is taken over the whole list, including entries past index 29.
        final Viewport viewport = new Viewport(chartView.getMaximumViewport());

        viewport.left = 0;
        viewport.right = 30;

        if (yValues.size() == 0){
            viewport.top = 5;
        } else {
            viewport.top = ((Integer) Collections.max(yValues)) + 5;
        }
        chartView.setMaximumViewport(viewport);
        chartView.setCurrentViewport(viewport);
        // With calculation disabled, setLineChartData does not recompute the viewport from the
        // data, so the fixed range stays.
        chartView.setViewportCalculationEnabled(false);

        chartView.setZoomType(ZoomType.HORIZONTAL);
        chartView.setValueSelectionEnabled(true);

        chartView.setLineChartData(lineData);
    }

    /**
     * Besides configuring the calendar, this opens the database that loadResults queries, so it
     * must run first.
     */
    void setupCalendar() {
        dbHelper = DatabaseHelper.getInstance(this);
        database = dbHelper.getWritableDatabase();
        monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        calendarView.setFirstDayOfWeek(Calendar.MONDAY);
        calendarView.setShouldDrawDaysHeader(true);
        calendarView.setUseThreeLetterAbbreviation(true);

        calendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                // A day click resets the label to the shown month. Scrolling months leaves the
                // label unchanged, because onMonthScroll is empty.
                monthLabel.setText(monthFormat.format(calendarView.getFirstDayOfCurrentMonth()));
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
            }
        });
        monthLabel.setText(monthFormat.format(calendarView.getFirstDayOfCurrentMonth()));
    }

    @Override
    public void onBackPressed() {
        // The ad appears only when isRussian is true, isPurchased is false and an ad has loaded.
        // Every other case navigates up at once.
        if (AppUtils.isRussian()){
            if (!AppUtils.isPurchased() && interstitialAd != null) {
                showAd();
            } else {
                NavUtils.navigateUpFromSameTask(this);
            }
        } else {
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        setupViews();
        setupCalendar();
        loadResults();

        drawChart(null, totalExercises, weightChart, MODE_DAILY);
        drawChart(dateLabels, exerciseCounts, exerciseChart, MODE_DATED);

        setupEventMarkers(workoutDates, getResources().getColor(R.color.ChartsColor));

        // This is the same condition onBackPressed uses, so an ad is only requested when it could
        // be shown.
        if (!AppUtils.isPurchased() && AppUtils.isRussian()) {
            loadAd();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up button is routed through onBackPressed so the ad rule applies to it as
        // well.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
