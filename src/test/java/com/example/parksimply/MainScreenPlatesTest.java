/*
 * Tests the three plate slots on the main screen, the EditSPZ dialog that fills or edits them, and
 * the SPZHandler and SPZClass logic underneath. Each test seeds preferences, builds MainActivity
 * itself and taps slot buttons. open() returns the dialog when one appears, and assertChosen
 * checks both the stored choice and the slot colours. Stored plates live in prefSPZs as
 * "plate*category*id" entries joined by "#". The last test works on that text directly, together
 * with the handler's slot lookups and saveWhere.
 */
package com.example.parksimply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Main screen plates: the three slots, EditSPZ and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenPlatesTest {
    /**
     * Colours of the chosen slot (green background, white text); the other slots use the reverse.
     */
    static final int GREEN = 0xFF3A9D23, WHITE = 0xFFFFFFFF;
    SharedPreferences pref;
    MainActivity main;

    /**
     * Only preferences are prepared here. Each test seeds more and builds the activity itself,
     * because the activity reads the plates while starting.
     */
    @Before
    public void setUp() {
        pref = TestSupport.prefs();
        TestSupport.returningUser().commit();
    }

    /**
     * A short tap on an empty slot or a long tap on a filled one opens the dialog. A short tap on
     * a filled slot only chooses it, and then null is returned.
     */
    EditSPZ open(int slot, boolean longTap) {
        Button button = main.findViewById(slot);
        if (longTap)
            button.performLongClick();
        else
            button.performClick();
        TestSupport.idle();
        return (EditSPZ) main.getSupportFragmentManager().findFragmentByTag("editSPZ");
    }

    /**
     * Idles after each click so the dialog's result reaches the main screen before any assertion.
     */
    static void click(EditSPZ edit, int id) {
        edit.getView().findViewById(id).performClick();
        TestSupport.idle();
    }

    static void type(EditSPZ edit, String text) {
        ((EditText) edit.getView().findViewById(R.id.edittextSPZ)).setText(text);
    }

    /**
     * Checks the stored plate and category, then that only the given slot index has the chosen
     * colours.
     */
    void assertChosen(int slot, String spz, String vehicle) {
        assertEquals(spz, pref.getString("dataSPZ", ""));
        assertEquals(vehicle, pref.getString("dataVehicle", ""));
        int[] ids = {R.id.buttonSPZ1, R.id.buttonSPZ2, R.id.buttonSPZ3};
        for (int i = 0; i < 3; i++) {
            Button button = main.findViewById(ids[i]);
            assertEquals(i == slot ? GREEN : WHITE, ((ColorDrawable) button.getBackground()).getColor());
            assertEquals(i == slot ? WHITE : GREEN, button.getCurrentTextColor());
        }
    }

    static String alertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void emptySlotAddsAPlateAndAFilledSlotChoosesIt() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        EditSPZ edit = open(R.id.buttonSPZ1, false);
        // An empty slot opens the dialog in new-plate mode, with the trash button hidden.
        assertTrue(edit.newSPZ);
        assertEquals(View.GONE, edit.getView().findViewById(R.id.imageButtonTrash).getVisibility());
        // The plate is stored in upper case. A new plate with no category picked gets "1" and
        // becomes the chosen plate.
        type(edit, "1ab2345");
        click(edit, R.id.imageButtonOK);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("editSPZ"));
        assertEquals("1AB2345", main.spzHandler.getSPZ(0));
        assertEquals("1AB2345", ((Button) main.findViewById(R.id.buttonSPZ1)).getText().toString());
        assertChosen(0, "1AB2345", "1");

        edit = open(R.id.buttonSPZ2, false);
        type(edit, "2CD0001");
        // The bus button sets category "2".
        click(edit, R.id.imageButtonBus);
        click(edit, R.id.imageButtonOK);
        assertEquals("2", main.spzHandler.getCategory(1));
        assertChosen(1, "2CD0001", "2");

        // Tapping a filled slot chooses it without opening a dialog.
        open(R.id.buttonSPZ1, false);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("editSPZ"));
        assertChosen(0, "1AB2345", "1");

        // top bar -> Settings -> delete slot 1 -> back: the main screen reads the plates again
        main.findViewById(R.id.btnBarSettings).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        // The main screen is paused and stopped while Settings runs. Restarting it makes it read
        // the plates again, so slot 1 shows the add label afterwards.
        screen.pause().stop();
        Robolectric.buildActivity(SettingsActivity.class, settings).setup().get().findViewById(R.id.ibDeleteSPZ1).performClick();
        screen.restart().start().resume();
        assertEquals(main.getString(R.string.buttonAddSPZ), ((Button) main.findViewById(R.id.buttonSPZ1)).getText().toString());
        edit = open(R.id.buttonSPZ3, false);
        type(edit, "5AB5555");
        click(edit, R.id.imageButtonOK);
        // Empty slot 1 is stored as "*0*", and each other slot as plate, category and an empty id,
        // giving "*0*#2CD0001*2*#5AB5555*1*".
        assertEquals("*0*#2CD0001*2*#5AB5555*1*", pref.getString("prefSPZs", ""));
    }

    @Test
    public void longTapEditsAndDeletesAndBadInputSavesNothing() {
        // Slot 1 holds the chosen plate, slot 2 a category-3 plate, and slot 3 is empty.
        pref.edit().putString("prefSPZs", "1AB2345*1*#2CD0001*3*#*0*").putString("dataSPZ", "1AB2345")
                .putString("dataVehicle", "1").commit();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        // A long tap opens the filled slot for editing, showing its plate and the trash button.
        EditSPZ edit = open(R.id.buttonSPZ2, true);
        assertFalse(edit.newSPZ);
        assertEquals("2CD0001", ((EditText) edit.getView().findViewById(R.id.edittextSPZ)).getText().toString());
        assertEquals(View.VISIBLE, edit.getView().findViewById(R.id.imageButtonTrash).getVisibility());
        // Trash empties the slot and its button but leaves slot 1 chosen. The dialog stays open
        // for the next steps.
        click(edit, R.id.imageButtonTrash);
        assertEquals("", main.spzHandler.getSPZ(1));
        assertEquals(main.getString(R.string.buttonAddSPZ), ((Button) main.findViewById(R.id.buttonSPZ2)).getText().toString());
        assertChosen(0, "1AB2345", "1");

        type(edit, "XYZ9"); // the trash cleared the category too
        click(edit, R.id.imageButtonOK);
        // With no category picked, OK shows an alert and saves nothing.
        assertEquals(main.getString(R.string.dialog_title_spz_no_category), alertTitle());
        click(edit, R.id.imageButtonMoto);
        type(edit, "AB1");
        // After moto is picked, a three-character plate is refused as too short, and prefSPZs
        // still shows slot 2 empty.
        click(edit, R.id.imageButtonOK);
        assertEquals(main.getString(R.string.dialog_title_spz_too_short), alertTitle());
        assertEquals("", main.spzHandler.getSPZ(1));
        assertEquals("1AB2345*1*#*0*#*0*", pref.getString("prefSPZs", ""));
        click(edit, R.id.imageButtonClose);

        // Deleting the chosen plate also clears dataSPZ.
        click(open(R.id.buttonSPZ1, true), R.id.imageButtonTrash);
        assertEquals("", main.spzHandler.getSPZ(0));
        assertEquals("", pref.getString("dataSPZ", "x"));

        // turned while editing: the recreated dialog has no caller and closes
        main = screen.recreate().get();
        TestSupport.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("editSPZ"));
    }

    @Test
    public void textFormSlotsAndSaveWhereRules() {
        // Each plate is written as plate*category*id, so a missing id still leaves the trailing
        // star. Plates are joined with "#".
        ArrayList<SPZClass> list = new ArrayList<>(Arrays.asList(new SPZClass("AB1", "1", "x"), new SPZClass("CD2", "2")));
        assertEquals("AB1*1*x#CD2*2*", SPZClass.spzsArrayToString(list));
        // Reading back fills a missing id with "", even when the last star is absent, as in
        // "EF3*3".
        ArrayList<SPZClass> back = SPZClass.spzsStringToArray("AB1*1*x#CD2*2*#EF3*3");
        assertEquals(3, back.size());
        assertEquals("x", back.get(0).id);
        assertEquals("CD2", back.get(1).spz);
        assertEquals("2", back.get(1).category);
        assertEquals("", back.get(1).id);
        assertEquals("3", back.get(2).category);
        assertEquals("", back.get(2).id);
        // An empty list gives "", and "" gives an empty list.
        assertEquals("", SPZClass.spzsArrayToString(new ArrayList<SPZClass>()));
        assertTrue(SPZClass.spzsStringToArray("").isEmpty());

        Context app = RuntimeEnvironment.getApplication();
        // A stored list shorter than three is padded with "*0*" slots and written back at once.
        pref.edit().putString("prefSPZs", "AB1*1*").commit();
        SPZHandler slots = new SPZHandler(app);
        assertEquals(3, slots.size());
        assertEquals("AB1*1*#*0*#*0*", pref.getString("prefSPZs", ""));
        slots.setSPZClass(new SPZClass("CD2", "2"), 2);
        slots.deleteSPZClass(0);
        slots = new SPZHandler(app);
        assertEquals("", slots.getSPZ(0));
        assertEquals("CD2", slots.getSPZ(2));
        // contains compares the plate text exactly, case included.
        assertTrue(slots.contains("CD2"));
        assertFalse(slots.contains("cd2"));
        // getPositionSPZ needs both plate and category to match, and otherwise returns 99999.
        assertEquals(2, slots.getPositionSPZ(new SPZClass("CD2", "2")));
        assertEquals(99999, slots.getPositionSPZ(new SPZClass("CD2", "1")));

        // saveWhere reads dataSPZ and dataVehicle and returns the slot it stored the plate in, or
        // 99999. "AB" gets 99999 and is not stored, and "CD2" is already in slot 2. NEW1 and NEW2
        // fill empty slots 0 and 1, and NEW3 finds no free slot.
        int[] expected = {99999, 99999, 0, 1, 99999};
        String[] plates = {"AB", "CD2", "NEW1", "NEW2", "NEW3"};
        pref.edit().putString("dataVehicle", "3").commit();
        for (int i = 0; i < plates.length; i++) {
            pref.edit().putString("dataSPZ", plates[i]).commit();
            assertEquals(plates[i], expected[i], slots.saveWhere());
        }
        assertEquals("NEW1*3*#NEW2*3*#CD2*2*", pref.getString("prefSPZs", ""));
        // Saving the handler's own list leaves the size and the stored text unchanged.
        slots.saveSPZArray(slots.getSpzArrayList());
        assertEquals(3, slots.size());
        assertEquals("NEW1*3*#NEW2*3*#CD2*2*", pref.getString("prefSPZs", ""));
    }
}
