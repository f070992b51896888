/*
 * Robolectric tests of the floating window service cover the bubble and its panel, placing and
 * dragging items, and the editor dialogs for keys, specials and steps. They also check limits on
 * item counts, saving to preferences and a binary file with an acknowledged packet upload,
 * restoring with an orientation turn, and clearing. Items are found as windows carrying a resource
 * id tag, and their settings are read by reflection from the object in the key data tag. open()
 * seeds saved items for the config "race" before the service starts, optionally connects a
 * controller, and leaves the panel open.
 */
package com.rennorix.vtpnva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ui.DrawableRes;
import app.ui.IdRes;
import app.ui.StringRes;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowServiceTest {
    /**
     * Set by open(); the same service, bubble and, when connected, GATT are used throughout one
     * test.
     */
    private FloatingWindowService service;
    private BluetoothGatt gatt;
    private View bubble;

    /** The placed items: key icons, special icons and step items, in the order they were added. */
    private static List<View> items() {
        List<View> items = new ArrayList<>();
        // The bubble and overlay windows carry no resource id tag, so only placed items are
        // counted, in window order.
        for (View v : TestApp.windows()) if (v.getTag(IdRes.tagResId) != null) items.add(v);
        return items;
    }

    private static int data(View item, String field) {
        // Reads a named field of the item's key data by reflection, e.g. "keyType" or "macroStep".
        return ReflectionHelpers.getField(item.getTag(IdRes.tagKeyData), field);
    }

    private static WindowManager.LayoutParams params(View view) {
        // x and y here are the window position that the service moves and saves.
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    /**
     * Builds one saved entry in the service's JSON form: icon, position, orientation 0, and value,
     * prop, type and step under cur_data.
     */
    private static String item(int resId, int x, int y, int value, int prop, int type, int step) {
        return "{\"resId\":" + resId + ",\"posX\":" + x + ",\"posY\":" + y + ",\"orientation\":0,"
                + "\"cur_data\":{\"\":" + value + ",\"key_prop\":" + prop + ",\"key_type\":" + type
                + ",\"macro_step\":" + step + "}}";
    }

    /**
     * Starts the floating window bound to Bluetooth, after connecting a controller of hardware
     * version 0 when asked, with config "race" holding savedItems, and opens the panel.
     */
    private void open(boolean connected, String... savedItems) {
        if (savedItems.length > 0) {
            // Written before the service starts so the entries are there when the panel loads
            // "race".
            TestApp.app().getSharedPreferences("key_configs", Context.MODE_PRIVATE).edit()
                    .putString("race", "[" + String.join(",", savedItems) + "]").apply();
        }
        BluetoothService bluetooth = TestApp.bluetooth();
        if (connected) gatt = TestApp.connect(bluetooth);
        service = TestApp.floatingWindow();
        // The handshake reply comes after the floating window exists, so the window hears its
        // result.
        if (connected) TestApp.reply(gatt, BluetoothService.characteristicUuid, 0xC1, 0xAA, 0, 0, 0, 0, 0x04);
        service.setConfigName("race");
        bubble = TestApp.windows().get(0);
        // The double tap leaves the panel open for the test.
        TestApp.tap(bubble.findViewById(IdRes.imageBubble), true);
    }

    private void click(int id) {
        bubble.findViewById(id).performClick();
        // Idles so posted work from the click, such as toasts and dialogs, has run before
        // asserting.
        TestApp.idle();
    }

    private static AlertDialog edit(View item) {
        // A double tap on an item opens its editor dialog.
        TestApp.tap(item, true);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestApp.idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String string(int id) {
        return TestApp.app().getString(id);
    }

    @Test
    public void withoutOverlayPermissionItToastsAndStops() {
        // Without overlay permission the service toasts and stops itself before adding any window.
        ShadowSettings.setCanDrawOverlays(false);
        FloatingWindowService service = Robolectric.setupService(FloatingWindowService.class);
        TestApp.idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(string(StringRes.msgOverlayPermission), toast());
        assertTrue(TestApp.windows().isEmpty());
    }

    @Test
    public void bubbleShowsWithItsNotificationDragsAndDoubleTapTogglesThePanel() {
        TestApp.bluetooth();
        service = TestApp.floatingWindow();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification must be ongoing.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        bubble = TestApp.windows().get(0);
        View image = bubble.findViewById(IdRes.imageBubble);
        int x = params(bubble).x;
        // Dragging moves the bubble by the finger's travel: raw x going from 10 to 60 moves it 50
        // px.
        TestApp.touch(image, MotionEvent.ACTION_DOWN, 0, 0, 10, 10);
        TestApp.touch(image, MotionEvent.ACTION_MOVE, 0, 10, 60, 40);
        assertEquals(x + 50, params(bubble).x);

        View panel = bubble.findViewById(IdRes.panelLayout);
        assertEquals(View.GONE, panel.getVisibility());
        // The first double tap shows the panel and hides the image; a second one on the image
        // hides the panel again.
        TestApp.tap(image, true);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, image.getVisibility());
        TestApp.tap(image, true);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void addsKeysAndSpecialsAndDragsThem() {
        // Bluetooth never binds here: a blank key is placed all the same.
        shadowOf(TestApp.app()).declareComponentUnbindable(new ComponentName(TestApp.app(), BluetoothService.class));
        open(false);
        // Each button places one item: a blank key, then the two special icons; the first special
        // starts as type 2 with value 64.
        click(IdRes.buttonAddKey);
        click(IdRes.buttonAddMacro);
        click(IdRes.buttonAddSpecial);
        List<View> items = items();
        assertEquals(3, items.size());
        assertEquals(DrawableRes.iconKey, items.get(0).getTag(IdRes.tagResId));
        assertEquals(DrawableRes.iconSpecialA, items.get(1).getTag(IdRes.tagResId));
        assertEquals(DrawableRes.iconSpecialB, items.get(2).getTag(IdRes.tagResId));
        assertEquals(2, data(items.get(1), "keyType"));
        assertEquals(64, data(items.get(1), "keyValue"));

        View special = items.get(2);
        int x = params(special).x;
        int y = params(special).y;
        // Down at (100, 100), then move and up at (80, 130), shifts the item by -20 in x and +30
        // in y.
        TestApp.touch(special, MotionEvent.ACTION_DOWN, 0, 0, 100, 100);
        TestApp.touch(special, MotionEvent.ACTION_MOVE, 0, 10, 80, 130);
        TestApp.touch(special, MotionEvent.ACTION_UP, 0, 20, 80, 130);
        assertEquals(x - 20, params(special).x);
        assertEquals(y + 30, params(special).y);

        // Adding the same kind again while it is selected adds nothing.
        click(IdRes.buttonAddSpecial);
        assertEquals(3, items().size());
    }

    @Test
    public void aFullLayoutRefusesAnotherItem() {
        // 32 saved items fill the layout, so one more is refused with a toast.
        String[] saved = new String[32];
        for (int i = 0; i < saved.length; i++) saved[i] = item(DrawableRes.iconSpecialA, i, i, 64, 2, 2, 0);
        open(false, saved);
        assertEquals(32, items().size());
        click(IdRes.buttonAddKey);
        assertEquals(32, items().size());
        assertEquals(string(StringRes.msgMaxItems), toast());
    }

    @Test
    public void aKeyReportBindsTheSelectedBlankKeyAndDropsTheOtherOfThatKey() {
        open(true);
        // A new blank key is selected, so the next key report binds it.
        click(IdRes.buttonAddKey);
        View first = items().get(0);
        // This report on the secondary characteristic binds the key to drawable11 with keyValue 3.
        TestApp.reply(gatt, BluetoothService.secondaryCharacteristicUuid, 0xA1, 0x06, 0, 0, 0, 0, 0x04, 0, 0, 0);
        TestApp.idle();
        assertEquals(DrawableRes.drawable11, first.getTag(IdRes.tagResId));
        assertEquals(3, data(first, "keyValue"));

        click(IdRes.buttonAddKey);
        View second = items().get(1);
        // The same report again binds the new key, and the earlier item bound to that key is
        // removed.
        TestApp.reply(gatt, BluetoothService.secondaryCharacteristicUuid, 0xA1, 0x06, 0, 0, 0, 0, 0x04, 0, 0, 0);
        TestApp.idle();
        assertEquals(List.of(second), items());
        assertEquals(DrawableRes.drawable11, second.getTag(IdRes.tagResId));

        // Another report type changes nothing.
        TestApp.reply(gatt, BluetoothService.secondaryCharacteristicUuid, 0xA2, 0x06, 0, 0, 0, 0, 0x08, 0, 0, 0);
        TestApp.idle();
        assertEquals(3, data(second, "keyValue"));
    }

    @Test
    public void normalKeyEditorAddsStepsThenRepeatItems() {
        // A normal key with value 1, prop 0, type 1 and no steps.
        open(false, item(DrawableRes.drawable9, 100, 100, 1, 0, 1, 0));
        View key = items().get(0);
        AlertDialog dialog = edit(key);
        assertTrue(((RadioButton) dialog.findViewById(IdRes.radioNone)).isChecked());
        // Three increments and one decrement leave the count at 2; with the sign box checked, the
        // prop gets bit 0x80 and two step items of type 3 follow the key.
        dialog.findViewById(IdRes.buttonIncrement).performClick();
        dialog.findViewById(IdRes.buttonIncrement).performClick();
        dialog.findViewById(IdRes.buttonIncrement).performClick();
        dialog.findViewById(IdRes.buttonDecrement).performClick();
        ((CheckBox) dialog.findViewById(IdRes.checkSign)).setChecked(true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, data(key, "macroStep"));
        assertEquals(0x80, data(key, "keyProp") & 0xFF);
        List<View> items = items();
        assertEquals(3, items.size());
        assertEquals(3, data(items.get(1), "keyType"));
        assertEquals(2, data(items.get(2), "macroStep"));

        // A count lowered to zero takes the steps away.
        dialog = edit(key);
        // Two decrements bring 2 down to 0, removing both steps.
        dialog.findViewById(IdRes.buttonDecrement).performClick();
        dialog.findViewById(IdRes.buttonDecrement).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(key), items());

        dialog = edit(key);
        ((RadioButton) dialog.findViewById(IdRes.radioFuncRepeat)).setChecked(true);
        // Choosing repeat shows a count of 0, yet saving sets prop 0x60 and adds two items of type
        // 4.
        assertEquals("0", ((TextView) dialog.findViewById(IdRes.textCount)).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0x60, data(key, "keyProp"));
        items = items();
        assertEquals(3, items.size());
        assertEquals(4, data(items.get(1), "keyType"));
        assertEquals(2, data(items.get(2), "macroStep"));

        dialog = edit(key);
        ((RadioButton) dialog.findViewById(IdRes.radioFuncTwo)).setChecked(true);
        // The second function option stores prop 0x02.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0x02, data(key, "keyProp"));
    }

    @Test
    public void theSixthMacroKeyIsRefused() {
        String[] saved = new String[6];
        // Five keys already hold a step each; the sixth, with none, must not get one.
        for (int i = 0; i < 5; i++) saved[i] = item(DrawableRes.drawable9 + i, 0, 0, i + 1, 0, 1, 1);
        saved[5] = item(DrawableRes.drawable20, 100, 100, 12, 0, 1, 0);
        open(false, saved);
        AlertDialog dialog = edit(items().get(5));
        // The increment is refused: the count stays 0 and the empty message is toasted.
        dialog.findViewById(IdRes.buttonIncrement).performClick();
        TestApp.idle();
        assertEquals("0", ((TextView) dialog.findViewById(IdRes.textCount)).getText().toString());
        assertEquals(string(StringRes.msgEmpty), toast());
    }

    @Test
    public void specialEditorsStoreModeHoldLevelAndValue() {
        // Both specials are saved with value 64 and prop 2, which the editor shows as fixed and
        // level 2.
        open(false, item(DrawableRes.iconSpecialA, 50, 50, 64, 2, 2, 0), item(DrawableRes.iconSpecialB, 150, 150, 64, 2, 2, 0));
        View a = items().get(0);
        AlertDialog dialog = edit(a);
        assertTrue(((CheckBox) dialog.findViewById(IdRes.checkFixed)).isChecked());
        assertTrue(((RadioButton) dialog.findViewById(IdRes.radioLevel2)).isChecked());
        ((RadioButton) dialog.findViewById(IdRes.radioModeB)).setChecked(true);
        ((CheckBox) dialog.findViewById(IdRes.checkHold)).setChecked(true);
        ((RadioButton) dialog.findViewById(IdRes.radioLevel3)).setChecked(true);
        // Mode B, hold and level 3 together give prop 0x63 and keep value 64.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(64, data(a, "keyValue"));
        assertEquals(0x63, data(a, "keyProp"));

        View b = items().get(1);
        dialog = edit(b);
        // Special B's editor has no hold option.
        assertNull(dialog.findViewById(IdRes.checkHold));
        ((CheckBox) dialog.findViewById(IdRes.checkFixed)).setChecked(false);
        ((SeekBar) dialog.findViewById(IdRes.seekBarValue)).setProgress(10);
        // With fixed off and progress 10 the label reads 74, yet the stored value becomes 10;
        // level 0 clears the prop.
        assertEquals(string(StringRes.labelKeyValue) + 74,
                ((TextView) dialog.findViewById(IdRes.textValueLabel)).getText().toString());
        ((RadioButton) dialog.findViewById(IdRes.radioLevel0)).setChecked(true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(10, data(b, "keyValue"));
        assertEquals(0x00, data(b, "keyProp"));
    }

    @Test
    public void stepEditorStoresNibblesAndDeleteRemovesItemsAndResetsTheParent() {
        // Key 0 has two steps of type 3 at indexes 1 and 2; key 3 has repeat items of type 4 at
        // indexes 4 and 5.
        open(false, item(DrawableRes.drawable9, 100, 100, 1, 0x01, 1, 2),
                item(DrawableRes.drawable9, 120, 100, 1, 0, 3, 1),
                item(DrawableRes.drawable9, 140, 100, 1, 0, 3, 2),
                item(DrawableRes.drawable10, 100, 200, 2, 0x60, 1, 0),
                item(DrawableRes.drawable10, 120, 200, 2, 0, 4, 1),
                item(DrawableRes.drawable10, 140, 200, 2, 0, 4, 2));
        List<View> items = items();
        View step = items.get(1);
        AlertDialog dialog = edit(step);
        ((SeekBar) dialog.findViewById(IdRes.seekBarHigh)).setProgress(3);
        ((SeekBar) dialog.findViewById(IdRes.seekBarLow)).setProgress(5);
        // The seek bars set the high and low nibbles: 3 and 5 make 0x35.
        assertEquals("5", ((TextView) dialog.findViewById(IdRes.textLow)).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0x35, data(step, "keyProp"));

        // Deleting a repeat item removes both and resets its key.
        press(edit(items.get(5)), DialogInterface.BUTTON_NEUTRAL);
        // Six items become four, and key 3's prop returns to 0.
        assertEquals(0, data(items.get(3), "keyProp"));
        assertEquals(4, items().size());

        // Deleting a step lowers its key's count; deleting the key takes its steps with it.
        press(edit(items.get(2)), DialogInterface.BUTTON_NEUTRAL);
        // Key 0's step count drops from 2 to 1; deleting key 0 then also removes its remaining
        // step, leaving key 3 alone.
        assertEquals(1, data(items.get(0), "macroStep"));
        press(edit(items.get(0)), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(List.of(items.get(3)), items());
    }

    private int[] sent() {
        // Java bytes are signed; & 0xFF maps them to 0 to 255 so they compare with hex literals.
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) ints[i] = bytes[i] & 0xFF;
        return ints;
    }

    @Test
    public void saveWritesJsonAndBinAndSendsEachPacketOnItsAck() throws Exception {
        // Special A and a key share position (60, 150); a third, new key is bound by a report and
        // becomes drawable10.
        open(true, item(DrawableRes.iconSpecialA, 60, 150, 64, 2, 2, 0), item(DrawableRes.drawable9, 60, 150, 1, 0, 1, 0));
        click(IdRes.buttonAddKey);
        View key = items().get(2);
        TestApp.reply(gatt, BluetoothService.secondaryCharacteristicUuid, 0xA1, 0x06, 0, 0, 0, 0, 0x02, 0, 0, 0);
        TestApp.idle();
        // Saving writes JSON to preferences and a bin file, broadcasts the config name and starts
        // the upload with a progress dialog.
        click(IdRes.buttonSave);

        JSONArray saved = new JSONArray(TestApp.app().getSharedPreferences("key_configs", Context.MODE_PRIVATE)
                .getString("race", null));
        JSONObject entry = saved.getJSONObject(2);
        assertEquals(DrawableRes.drawable10, entry.getInt("resId"));
        assertEquals(params(key).x, entry.getInt("posX"));
        assertEquals(params(key).y, entry.getInt("posY"));
        byte[] bin = Files.readAllBytes(new File(TestApp.app().getFilesDir(), "race.bin").toPath());
        // The bin file holds 192 plus 512, i.e. 704, bytes.
        assertEquals(192 + 512, bin.length);
        // A key and special A at one place get one touch point (block 1 and block 2 + key 1).
        assertArrayEquals(Arrays.copyOfRange(bin, 6 + 2, 6 + 6), Arrays.copyOfRange(bin, 18 + 2, 18 + 6));
        assertEquals("race", shadowOf(TestApp.app()).getBroadcastIntents().get(0).getStringExtra("config_name"));

        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Twelve packets of 20 bytes, each starting B5 A4 and its sequence number; the next goes
        // only after the reply acknowledging the current sequence.
        for (int seq = 0; seq < 12; seq++) {
            int[] packet = sent();
            assertEquals(20, packet.length);
            assertEquals(0xB5, packet[0]);
            assertEquals(0xA4, packet[1]);
            assertEquals(seq, packet[2]);
            if (seq == 0) assertEquals(0xA8, packet[3]);
            TestApp.reply(gatt, BluetoothService.characteristicUuid, 0xC5, seq);
            // A short wait lets the service send the next packet after the ack.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // After the twelfth ack the dialog closes and the last write is empty.
        assertFalse(progress.isShowing());
        assertEquals(0, sent().length);
    }

    @Test
    public void saveWithoutNameOrControllerFails() {
        open(false);
        // A null name is rejected first; a name without a controller then fails with the error
        // toast.
        service.setConfigName(null);
        click(IdRes.buttonSave);
        assertEquals(string(StringRes.msgNameRequired), toast());
        service.setConfigName("race");
        click(IdRes.buttonSave);
        assertEquals(string(StringRes.msgError), toast());
    }

    @Test
    public void saveWithoutAckTimesOut() {
        open(true);
        click(IdRes.buttonSave);
        // Only the handshake's toast so far.
        assertEquals(string(StringRes.msgSaveSuccess), toast());
        // No ack within 5 seconds gives the error toast and closes the progress dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(string(StringRes.msgError), toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void reopeningThePanelRestoresSavedItemsTurnedForTheOrientation() {
        open(false);
        click(IdRes.buttonAddSpecial);
        View special = items().get(0);
        TestApp.touch(special, MotionEvent.ACTION_DOWN, 0, 0, 100, 100);
        // Dragged from (100, 100) to (10, 60); that position is what gets saved.
        TestApp.touch(special, MotionEvent.ACTION_MOVE, 0, 10, 10, 60);
        int x = params(special).x;
        int y = params(special).y;
        click(IdRes.buttonSave);
        View image = bubble.findViewById(IdRes.imageBubble);
        // Closing and reopening the panel rebuilds items from the save as new views at the saved
        // positions.
        TestApp.tap(image, true);
        TestApp.tap(image, true);
        View restored = items().get(0);
        assertNotSame(special, restored);
        assertEquals(x, params(restored).x);
        assertEquals(y, params(restored).y);

        TestApp.tap(image, true);
        // Reopened in landscape, the portrait item is turned: it shows as special B, its new y is
        // the old x, and its new x is the width minus the old y minus its size.
        RuntimeEnvironment.setQualifiers("+land");
        TestApp.tap(image, true);
        View turned = items().get(0);
        assertEquals(DrawableRes.iconSpecialB, turned.getTag(IdRes.tagResId));
        assertEquals(x, params(turned).y);
        // Turned across the landscape width; an item is 40 dp, 40 px here.
        int width = TestApp.app().getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds().width();
        assertEquals(width - y - 40, params(turned).x);
    }

    @Test
    public void clearAsksFirstWhenUnsavedAndTouchTestShowsTheOverlay() {
        open(false, item(DrawableRes.iconSpecialA, 50, 50, 64, 2, 2, 0));
        click(IdRes.buttonAddSpecial);
        // With an unsaved item added, clearing first warns about unsaved changes.
        click(IdRes.buttonClearAll);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(StringRes.msgUnsavedChanges),
                ((TextView) warning.findViewById(IdRes.textMessage)).getText().toString());
        click(IdRes.buttonClear);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(StringRes.msgClearWarning),
                ((TextView) confirm.findViewById(IdRes.textMessage)).getText().toString());
        // Negative on the confirmation removes every item and closes the panel.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(items().isEmpty());
        assertEquals(View.GONE, bubble.findViewById(IdRes.panelLayout).getVisibility());

        TestApp.tap(bubble.findViewById(IdRes.imageBubble), true);
        // Now, with no unsaved changes, the same button opens the touch feedback overlay as the
        // newest window, and its close button removes it.
        click(IdRes.buttonClearAll);
        View overlay = TestApp.windows().get(TestApp.windows().size() - 1);
        TouchFeedbackDrawView canvas = overlay.findViewById(IdRes.touchFeedbackCanvas);
        assertNotNull(canvas);
        overlay.findViewById(IdRes.buttonFeedbackClose).performClick();
        assertFalse(TestApp.windows().contains(overlay));

        // Clearing again leaves no items and closes the panel.
        click(IdRes.buttonClear);
        assertTrue(items().isEmpty());
        assertEquals(View.GONE, bubble.findViewById(IdRes.panelLayout).getVisibility());
    }
}
