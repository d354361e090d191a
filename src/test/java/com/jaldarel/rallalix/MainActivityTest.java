/*
 * Checks that the launcher intent opens MainActivity and that the screen shows a navigation icon,
 * all seven drawer items and a two-row menu list. It also checks the list's titles, icons, button
 * backgrounds and the screen each row opens.
 */
package com.jaldarel.rallalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.jaldarel.rallalix.exercises_abs.ExercisesAbsActivity;
import com.jaldarel.rallalix.main_screen.MainActivity;
import com.jaldarel.rallalix.training_course.TrainingCourseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensMenuWithDrawerAndBothRows() {
        // Resolves the launch intent from the installed package, so changing the launcher activity
        // fails here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.jaldarel.rallalix");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        // Only each item's presence is checked, not its order or title.
        for (int id : new int[]{R.id.graphs, R.id.share, R.id.rate_app, R.id.reminder,
                R.id.exclude_reminder, R.id.reset_rating, R.id.pause}) {
            assertNotNull(drawer.findItem(id));
        }

        RecyclerView menu = activity.findViewById(R.id.menu_rv);
        // Measuring and laying out by hand gives the list a size; without a size it creates no
        // child rows.
        menu.measure(0, 0);
        menu.layout(0, 0, 1080, 1920);
        assertEquals(2, menu.getChildCount());
        // Row 0 is checked by its title text and row 1 by its action button's text.
        assertEquals(activity.getString(R.string.attack_timer),
                ((TextView) menu.getChildAt(0).findViewById(R.id.menu_item_title)).getText().toString());
        assertEquals(activity.getString(R.string.exercises_list),
                ((TextView) menu.getChildAt(1).findViewById(R.id.menu_action_button)).getText().toString());
        // One pair per row, icon drawable then action button background, each compared by the
        // resource id the drawable was created from.
        int[][] looks = {{R.drawable.timer_icon, R.drawable.rounded_greeb_button},
                {R.drawable.posters, R.drawable.rounded_red_button}};
        for (int row = 0; row < 2; row++) {
            ImageView icon = menu.getChildAt(row).findViewById(R.id.menu_item_icon);
            assertEquals(looks[row][0], shadowOf(icon.getDrawable()).getCreatedFromResId());
            View button = menu.getChildAt(row).findViewById(R.id.menu_action_button);
            assertEquals(looks[row][1], shadowOf(button.getBackground()).getCreatedFromResId());
        }

        // Row 0 starts the course timer screen and row 1 the exercise list; each check consumes
        // one started intent.
        menu.getChildAt(0).performClick();
        assertEquals(TrainingCourseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.getChildAt(1).performClick();
        assertEquals(ExercisesAbsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
