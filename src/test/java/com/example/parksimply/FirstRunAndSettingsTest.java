/*
 * Drives the onboarding screen and the settings screen through their views under Robolectric and
 * checks what each action writes to shared preferences. The onboarding test first moves between
 * pages with the buttons and with swipes. It then fills the phone field and the switches on the
 * last page and presses Start. The settings test seeds a saved card and three plates, then edits,
 * deletes and toggles them. Both tests read one preference file through the prefs field, so every
 * assertion depends on the activities writing to that file.
 */
package com.example.parksimply;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.Switch;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstRunAndSettingsTest {
    /**
     * Opened by name from the Robolectric application, so assertions can read the values both
     * activities store.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Setting the text fires the field's text watchers at once, so the phone and card-name fields
     * are saved with no further action.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Puts a bar before each of the three plate texts and then drops the first bar. Three empty
     * slots give "||", and a deleted middle slot gives "1AB2345||3CD4567".
     */
    private static String slots(Activity a) {
        int[] ids = {R.id.tvSPZ1, R.id.tvSPZ2, R.id.tvSPZ3};
        String s = "";
        for (int id : ids)
            s += "|" + ((TextView) a.findViewById(id)).getText();
        return s.substring(1);
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Sends a down event at fromX and then a move to toX at the same height. The onboarding test
     * shows that a 400-pixel move turns the page and a 200-pixel move does not.
     */
    private static void swipe(View v, float fromX, float toX) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 100, 0));
        v.performClick();
    }

    @Test
    public void onboardingPagesSwipesPhoneSwitchesAndStart() {
        // setup() takes the activity through create, start and resume, so the first page is
        // showing before any click.
        Activity a = Robolectric.buildActivity(FirstRun.class).setup().get();
        ImageSwitcher pages = a.findViewById(R.id.imageSwitcher);
        Button next = a.findViewById(R.id.buttonNext);
        // The current page index is kept in the switcher's tag and starts at 0.
        assertEquals(0, pages.getTag());
        click(a, R.id.buttonNext);
        click(a, R.id.buttonNext);
        assertEquals(2, pages.getTag());
        // On the third page (index 2), Next shows the finish text and Skip is hidden.
        assertEquals(a.getString(R.string.buttonFirstRunFinish), next.getText().toString());
        assertEquals(View.INVISIBLE, visibility(a, R.id.buttonSkipOver));
        click(a, R.id.buttonNext);
        assertEquals(3, pages.getTag());
        // Index 3 is the settings page, where the settings layout replaces the text block.
        assertEquals(View.VISIBLE, visibility(a, R.id.layoutSettings));
        assertEquals(View.GONE, visibility(a, R.id.linearLayoutText));
        // Going back from settings restores the Next label, shows Skip again and hides the
        // settings layout.
        click(a, R.id.buttonPrevios);
        assertEquals(2, pages.getTag());
        assertEquals(a.getString(R.string.buttonFirstRunNext), next.getText().toString());
        assertEquals(View.VISIBLE, visibility(a, R.id.buttonSkipOver));
        assertEquals(View.GONE, visibility(a, R.id.layoutSettings));

        swipe(pages, 100, 500); // left to right: back
        assertEquals(1, pages.getTag());
        swipe(pages, 500, 100); // right to left: forward
        assertEquals(2, pages.getTag());
        swipe(pages, 500, 300); // too short
        assertEquals(2, pages.getTag());
        click(a, R.id.buttonPrevios);
        // Skip jumps from index 1 straight to the settings page at index 3.
        click(a, R.id.buttonSkipOver);
        assertEquals(3, pages.getTag());
        assertEquals(View.VISIBLE, visibility(a, R.id.layoutSettings));

        // A second plus sign is dropped as it is typed, so "+42+0" is both stored and shown as
        // "+420".
        type(a, R.id.aboutEditTextPhoneNumber, "+42+0");
        assertEquals("+420", prefs.getString("prefPhoneNumber", null));
        assertEquals("+420", ((TextView) a.findViewById(R.id.aboutEditTextPhoneNumber)).getText().toString());
        type(a, R.id.aboutEditTextPhoneNumber, "+420777");
        click(a, R.id.buttonStart);
        // Start with this number shows the incorrect-format toast. The screen stays open and the
        // first-run flag stays true.
        assertEquals(a.getString(R.string.dialogTextIncorectPhoneNumberFormat), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(prefs.getBoolean("prefFirstRun", true));

        // Each switch writes its preference on click, and a second click on Offers writes false
        // again.
        click(a, R.id.switchTerms);
        click(a, R.id.switchOffers);
        assertTrue(prefs.getBoolean("prefTerms", false) && prefs.getBoolean("prefOffers", false));
        click(a, R.id.switchOffers);
        assertFalse(prefs.getBoolean("prefOffers", true));
        type(a, R.id.aboutEditTextPhoneNumber, "+4207771");
        // With terms on and the longer number, Start finishes the screen and clears the first-run
        // flag. It also turns warnings on, keeps offers off and stores vehicle category "1".
        click(a, R.id.buttonStart);
        assertTrue(a.isFinishing());
        assertFalse(prefs.getBoolean("prefFirstRun", true));
        assertTrue(prefs.getBoolean("prefTerms", false) && prefs.getBoolean("prefWarnings", false));
        assertFalse(prefs.getBoolean("prefOffers", true));
        assertEquals("1", prefs.getString("dataVehicle", null));
    }

    @Test
    public void settingsCardPlatesSwitchesAndPhone() {
        // commit() writes synchronously, so the settings screen sees the saved card and the offers
        // flag when it is built.
        prefs.edit().putBoolean("prefSaveCard", true).putString("prefCardToken", "tok")
                .putString("prefCardName", "Moje karta").putBoolean("prefOffers", true).commit();
        // The plates are stored through SPZHandler before the screen is built, so the screen reads
        // them as it starts.
        SPZHandler plates = new SPZHandler(RuntimeEnvironment.getApplication());
        plates.setSPZClass(new SPZClass("1AB2345", "1"), 0);
        plates.setSPZClass(new SPZClass("2BC3456", "2"), 1);
        plates.setSPZClass(new SPZClass("3CD4567", "3"), 2);
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        TextView cardName = a.findViewById(R.id.etCardName);
        assertEquals("Moje karta", cardName.getText().toString());
        // Editing the name field updates prefCardName at once.
        cardName.setText("Firemní");
        assertEquals("Firemní", prefs.getString("prefCardName", null));

        assertEquals("1AB2345|2BC3456|3CD4567", slots(a));
        // Deleting a slot clears only that slot, and the other plates keep their positions.
        click(a, R.id.ibDeleteSPZ2);
        assertEquals("1AB2345||3CD4567", slots(a));
        click(a, R.id.ibDeleteSPZ1);
        assertEquals("||3CD4567", slots(a));
        click(a, R.id.ibDeleteSPZ3);
        // A fresh handler reads the stored plates again. The all-empty result, "||" plus three
        // empty strings, shows the deletions were saved and not only shown on screen.
        plates = new SPZHandler(RuntimeEnvironment.getApplication());
        assertEquals("||", slots(a) + plates.getSPZ1() + plates.getSPZ2() + plates.getSPZ3());

        // The Offers switch starts checked because prefOffers was seeded true.
        assertTrue(((Switch) a.findViewById(R.id.switchOffers)).isChecked());
        click(a, R.id.switchOffers);
        click(a, R.id.switchWarnings);
        click(a, R.id.switchTerms);
        assertTrue(prefs.getBoolean("prefWarnings", false) && prefs.getBoolean("prefTerms", false));
        assertFalse(prefs.getBoolean("prefOffers", true));

        // The settings phone field drops the extra plus sign the same way the onboarding field
        // does.
        type(a, R.id.editTextPhoneNumber, "+42+0");
        assertEquals("+420", prefs.getString("prefPhoneNumber", null));

        click(a, R.id.buttonDeleteCard);
        // Confirming the dialog and then idling the main looper lets the deletion run before the
        // checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(prefs.getBoolean("prefSaveCard", true));
        // Token and name are both cleared to empty strings, so their concatenation is "".
        assertEquals("", prefs.getString("prefCardToken", null) + prefs.getString("prefCardName", null));
        assertEquals(View.GONE, cardName.getVisibility());
        // The cast reaches the card icon in the shared top bar, which is drawn from the card-off
        // resource after the deletion.
        assertEquals(R.drawable.cardoff, shadowOf(((TemplateActivity) a).imageBarCard.getDrawable()).getCreatedFromResId());
    }
}
