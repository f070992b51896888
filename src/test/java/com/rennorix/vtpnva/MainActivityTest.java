/*
 * Robolectric tests of the main screen's list of saved configurations, kept in the "config_list"
 * preferences as an array of names under "names" and the chosen row under "selected". Each test
 * seeds those preferences and makes the services bindable through TestApp before the activity
 * starts. It then clicks rows and buttons and checks three things together: the list's rows, what
 * was written back to preferences, and the floating window service.
 */
package com.rennorix.vtpnva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.IdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The preferences file the tests seed before start and read back after clicks, so its name and
     * keys must match the ones the activity uses.
     */
    private SharedPreferences configList() {
        return TestApp.app().getSharedPreferences("config_list", Context.MODE_PRIVATE);
    }

    /**
     * Reads the label of the row'th child, which works because the list here has one child per
     * item in adapter order.
     */
    private static String label(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(IdRes.itemLabelId)).getText().toString();
    }

    @Test
    public void startShowsSavedConfigsAndAddAppendsNamedOnes() {
        // apply() updates the in-memory preferences at once, so the activity created below already
        // sees both names and index 1.
        configList().edit().putString("names", "[\"race\",\"fight\"]").putInt("selected", 1).apply();
        // Called before setupActivity so that any bind the activity makes while starting is
        // answered with the service's binder.
        TestApp.bluetooth();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = activity.findViewById(IdRes.listConfigs);
        assertEquals(2, list.getChildCount());
        assertEquals("fight", label(list, 1));
        // The stored index shows as the checked box on row 1 and as the activity's selected index.
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(IdRes.itemCheckBoxId)).isChecked());
        assertEquals(1, activity.getSelectedIndex());

        EditText name = activity.findViewById(IdRes.editConfigName);
        // A name of only spaces is refused, so the list keeps its two rows after the click.
        name.setText("  ");
        activity.findViewById(IdRes.buttonAddConfig).performClick();
        assertEquals(2, list.getChildCount());
        name.setText("drive");
        activity.findViewById(IdRes.buttonAddConfig).performClick();
        assertEquals(3, list.getChildCount());
        assertEquals("drive", label(list, 2));
        // The new name is appended to the stored array, with the order of the earlier names kept.
        assertEquals("[\"race\",\"fight\",\"drive\"]", configList().getString("names", null));
    }

    @Test
    public void selectingARowMarksItSavesAndHandsTheNameToTheFloatingWindow() {
        configList().edit().putString("names", "[\"race\",\"fight\"]").apply();
        TestApp.bluetooth();
        // Created before the activity so that its bind reaches this instance, whose private
        // configName is read below.
        FloatingWindowService floating = TestApp.floatingWindow();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(IdRes.buttonFloating).performClick();
        // Runs the queued main-looper work so the started service and its connection are in place
        // before they are checked.
        TestApp.idle();
        assertTrue(shadowOf(activity).getAllStartedServices().stream().anyMatch(i ->
                i.getComponent().getClassName().equals(FloatingWindowService.class.getName())));

        RecyclerView list = activity.findViewById(IdRes.listConfigs);
        // Checking row 1 selects it, stores 1 and hands the name "fight" to the floating service.
        list.getChildAt(1).findViewById(IdRes.itemCheckBoxId).performClick();
        assertEquals(1, activity.getSelectedIndex());
        assertEquals(1, configList().getInt("selected", -1));
        assertEquals("fight", ReflectionHelpers.getField(floating, "configName"));

        // Checking another row moves the selection, leaving only row 0 checked and "race" in the
        // service.
        list.getChildAt(0).findViewById(IdRes.itemCheckBoxId).performClick();
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(IdRes.itemCheckBoxId)).isChecked());
        assertTrue(!((CheckBox) list.getChildAt(1).findViewById(IdRes.itemCheckBoxId)).isChecked());
        assertEquals("race", ReflectionHelpers.getField(floating, "configName"));

        // Unchecking the selected row leaves none selected.
        list.getChildAt(0).findViewById(IdRes.itemCheckBoxId).performClick();
        assertEquals(-1, activity.getSelectedIndex());
        // The default of 0 makes this check prove that -1 was written, since a missing key would
        // read back as 0, not -1.
        assertEquals(-1, configList().getInt("selected", 0));
    }
}
