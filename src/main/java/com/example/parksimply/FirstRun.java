/*
 * Runs the onboarding screens: four pages of image, title and text, where the last page swaps the
 * text for a settings panel with consent switches, a phone number field and a start button. The
 * current page index is kept in the ImageSwitcher's tag, and both button taps and swipes read and
 * move it, keeping indicators, texts, animations and panel visibility in step. All state goes
 * through one private SharedPreferences file: the consents, the phone number as typed, and the
 * flag that decides whether a later launch opens on the settings page. Start finishes the activity
 * only once a stored number of at least eight characters exists.
 */
package com.example.parksimply;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

/**
 * One instance handles clicks and switch changes for all of its views, dispatching on the view id.
 */
public class FirstRun extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    /**
     * Attached as the ImageSwitcher's touch listener; onClick later asks it whether the last
     * gesture was a swipe and in which direction.
     */
    private SwipeDetector swipeDetector;
    private ImageSwitcher imageSwitcher;

    private Animation animationRightIn;
    private Animation animationRightOut;
    private Animation animationLeftIn;
    private Animation animationLeftOut;

    private Button buttonPrevious;
    private Button buttonNext;
    private Button buttonSkipOver;
    private Button buttonStart;

    private RadioButton[] indicators;

    /**
     * Parallel per-page arrays with four entries each, like indicators; onClick indexes all of
     * them with one page index bounded only by images.length, so their lengths must stay equal.
     */
    private int[] images;
    private int[] titles;
    private int[] textes;

    private TextView textViewTitle;
    private TextView textViewText;

    /**
     * Both are read back from preferences through the switches in onCreate, so buttonStart keeps
     * the stored consent unless a switch was toggled in this instance.
     */
    private boolean terms = false;
    private boolean marketing = false;

    /**
     * Only one of the two panels is visible at a time: layoutSettings on the last page, layoutText
     * on every other page.
     */
    private LinearLayout layoutSettings;
    private LinearLayout layoutText;

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Each switch writes its own key at once with commit, which saves synchronously, so the
        // choice survives even if Start is never pressed.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor;

        int id = compoundButton.getId();
        switch (id) {
            case R.id.switchTerms:
                    terms = b;
                    prefsEditor = prefs.edit();
                    prefsEditor.putBoolean("prefTerms", b);
                    prefsEditor.commit();
                break;

            case R.id.switchOffers:
                    marketing = b;
                    prefsEditor = prefs.edit();
                    prefsEditor.putBoolean("prefOffers", b);
                    prefsEditor.commit();
                break;

            default:
                break;
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_run);

        // Every method opens this same file name, so all keys read and written here are shared
        // across the activity and the ticket dialog.
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);

        // Nacteni obrazku
        images = new int[]{R.drawable.img1, R.drawable.img2, R.drawable.img3, R.drawable.img4};
        // Nacteni nazvu
        titles = new int[]{R.string.textViewAboutTitle1, R.string.textViewAboutTitle2, R.string.textViewAboutTitle3,
                R.string.textViewAboutTitle4};
        // Nacteni textu
        textes = new int[]{R.string.textViewAboutText1, R.string.textViewAboutText2, R.string.textViewAboutText3,
                R.string.textViewAboutText4};
        // Propojeni indikatoru
        indicators = new RadioButton[]{findViewById(R.id.ind1), findViewById(R.id.ind2), findViewById(R.id.ind3),
                findViewById(R.id.ind4)};

        // Propojeni textViews
        textViewText = findViewById(R.id.textViewAboutText);
        textViewTitle = findViewById(R.id.textViewAboutTitle);
        // Propojeni ImageSwitcher
        imageSwitcher = findViewById(R.id.imageSwitcher);

        // Propojeni a nastaveni tlacitek
        buttonNext = findViewById(R.id.buttonNext);
        buttonPrevious = findViewById(R.id.buttonPrevios);
        buttonSkipOver = findViewById(R.id.buttonSkipOver);
        buttonPrevious.setOnClickListener(this);
        buttonNext.setOnClickListener(this);
        buttonSkipOver.setOnClickListener(this);
        // The fourth indicator stays hidden, although it is still checked when the last page is
        // shown.
        findViewById(R.id.ind4).setVisibility(View.INVISIBLE);


        // Nacteni animaci
        animationLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        animationRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        animationLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        animationRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);

        // Vytvoreni View pro ImageSwitcher
        imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView myView = new ImageView(getApplicationContext());
                myView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                myView.setLayoutParams(new
                        FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                return myView;
            }
        });

        // Ziskani detektoru pro swipe
        swipeDetector = new SwipeDetector();
        // The touch listener records the gesture and the click listener then fires, so onClick's
        // default branch can act on a swipe over the image.
        imageSwitcher.setOnTouchListener(swipeDetector);
        imageSwitcher.setOnClickListener(this);

        layoutSettings = findViewById(R.id.layoutSettings);
        layoutSettings.setOnClickListener(this);
        layoutText = findViewById(R.id.linearLayoutText);

        Switch switchOffers = findViewById(R.id.switchOffers);
        switchOffers.setOnCheckedChangeListener(this);
        Switch switchTerms = findViewById(R.id.switchTerms);
        switchTerms.setOnCheckedChangeListener(this);
        // The listeners are registered before setChecked, so restoring a stored true value runs
        // onCheckedChanged and copies it into terms and marketing.
        switchOffers.setChecked(prefs.getBoolean("prefOffers", false));
        switchTerms.setChecked(prefs.getBoolean("prefTerms", false));

        buttonStart = findViewById(R.id.buttonStart);
        buttonStart.setOnClickListener(this);

        TextView buttonPrivacy = findViewById(R.id.buttonPrivacy);
        buttonPrivacy.setOnClickListener(this);
        buttonPrivacy.setPaintFlags(buttonPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); // Text se podtrhne


        final EditText editTextPhoneNumber = findViewById(R.id.aboutEditTextPhoneNumber);
        editTextPhoneNumber.addTextChangedListener(new TextWatcher(){ // Pri zmene textu po zmenu upraveno cislo ulozit

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The watcher is detached while it edits, because its own setText would otherwise
                // call afterTextChanged again; it is reattached at the end.
                editTextPhoneNumber.removeTextChangedListener(this);

                // Empty text is never saved, so clearing the field keeps the last non-empty number
                // in preferences, and that stored value is what Start checks.
                if (!editable.toString().equals("")) { // At neni prazdne ulozit
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString("prefPhoneNumber", editable.toString());
                    prefsEditor.commit();
                }

                String text = editable.toString();
                // The search starts at index 1, so a leading plus is kept. For "+420+1", indexOf
                // returns 4 and the text becomes "+4201". Only one extra plus is removed on each
                // call.
                int indexOfPlus = text.indexOf("+", 1);

                // Pokud je v cisle dalsi znak + (mimo prvni pozici), tak ho odstranim
                if (indexOfPlus > -1) {
                    String newString = text.substring(0, indexOfPlus) + text.substring(indexOfPlus + 1);
                    // The caret is read before setText, which moves it, so it can be restored
                    // afterwards.
                    int newCaretPosition = editTextPhoneNumber.getSelectionEnd();

                    editTextPhoneNumber.setText(newString);

                    // Example: the caret is at 6 after typing "+420+1" and the new text is 5 long,
                    // so the caret is set to 5 to stay inside setSelection's range.
                    if(newString.length() < newCaretPosition) { // Pokud nove cislo je kratsi nez kurzor na nastaph jeho delku
                        newCaretPosition = newString.length();
                    }

                    editTextPhoneNumber.setSelection(newCaretPosition); // Presunuti kurzoru
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString("prefPhoneNumber", newString);
                    prefsEditor.commit();
                }

                editTextPhoneNumber.addTextChangedListener(this);
            }
        });
        editTextPhoneNumber.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideSoftKeyboard();
                    return true;
                }
                return false;
            }
        });

        // Nastaveni pozice indikatoru
        if (prefs.getBoolean("prefFirstRunNoClick", true)) {     // Prvni zapnuti
            textViewTitle.setText(titles[0]);
            textViewText.setText(textes[0]);
            buttonSkipOver.setVisibility(View.VISIBLE);
            buttonNext.setVisibility(View.VISIBLE);
            buttonNext.setText(R.string.buttonFirstRunNext);
            indicators[0].setChecked(true);
            imageSwitcher.setInAnimation(animationLeftIn);
            imageSwitcher.setOutAnimation(animationLeftOut);
            // The tag holds the page index, 0 to 3, that onClick reads to move between pages.
            imageSwitcher.setTag(0);
            imageSwitcher.setImageResource(images[0]);

            layoutSettings.setVisibility(View.GONE);
            layoutText.setVisibility(View.VISIBLE);

        } else {            // Zapnuta aplikace po aboutu
            // Every later creation opens directly on the last page with the settings panel.
            textViewTitle.setText(titles[3]);
            textViewText.setText(textes[3]);
            buttonSkipOver.setVisibility(View.INVISIBLE);
            buttonNext.setText(R.string.buttonFirstRunFinish);
            indicators[3].setChecked(true);
            imageSwitcher.setInAnimation(animationRightIn);
            imageSwitcher.setOutAnimation(animationRightOut);
            imageSwitcher.setTag(3);
            imageSwitcher.setImageResource(images[3]);

            layoutSettings.setVisibility(View.VISIBLE);
            layoutText.setVisibility(View.GONE);
        }

        SharedPreferences.Editor edit = prefs.edit();
        // The flag is cleared after the branch above has read it, so any later creation of this
        // activity, for example after a rotation, lands on the settings page.
        edit.putBoolean("prefFirstRunNoClick", false).commit();     // Zapnuta po prvni spusteni tak ji jiz nebude vic


        // Location access is requested on every creation, subject to the rationale check inside.
        requestLocationPermission();

        String phoneNumber = prefs.getString("prefPhoneNumber", "");
        if (phoneNumber.length() == 0) {
            // With nothing stored, the field is filled with a prefix from resources; setText runs
            // the watcher, which stores that text because it is not empty.
            editTextPhoneNumber.setText(getString(R.string.etInternationalPrefixPhoneNumber));
        } else {
            editTextPhoneNumber.setText(phoneNumber);
        }
        // The caret goes to the end so typing continues after the prefix or the stored number.
        editTextPhoneNumber.setSelection(editTextPhoneNumber.getText().length());
        hideSoftKeyboard();
    }


    @Override
    public void onClick(View v) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor;

        switch (v.getId()) {
            case R.id.buttonNext:
                // Forward step: from page 1, t is 2. Nothing happens once t reaches images.length,
                // so a tap on the last page does nothing.
                int t = (Integer) imageSwitcher.getTag() + 1;
                if (t < images.length) {
                    indicators[t].setChecked(true);
                    imageSwitcher.setTag(t);

                    layoutText.setVisibility(View.VISIBLE);
                    layoutSettings.setVisibility(View.GONE);

                    imageSwitcher.setInAnimation(animationLeftIn);
                    imageSwitcher.setOutAnimation(animationLeftOut);
                    imageSwitcher.setImageResource(images[t]);
                    textViewTitle.setText(titles[t]);
                    textViewText.setText(textes[t]);
                    layoutText.bringToFront();

                    // With four pages, reaching page 2 hides Skip and relabels Next as finish, and
                    // reaching page 3 swaps in the settings panel, asks for the camera and
                    // recolours the status bar.
                    if (t == (images.length - 2)) {
                        buttonSkipOver.setVisibility(View.INVISIBLE);
                        buttonNext.setText(getString(R.string.buttonFirstRunFinish));

                    } else if (t == (images.length - 1)) {
                        layoutSettings.setVisibility(View.VISIBLE);
                        layoutText.setVisibility(View.GONE);
                        layoutSettings.bringToFront();
                        requestCameraPermission();

                        setStatusBarColor(0); // Nastaveni Statusbar na barvu ps_topBar
                    }
                }
                break;

            case R.id.buttonPrevios:
                // Backward step, ignored on page 0. It restores the Next label and Skip, which the
                // forward path may have changed.
                int r = (Integer) imageSwitcher.getTag();
                if (r > 0) {
                        int x = r - 1;
                        indicators[x].setChecked(true);
                        imageSwitcher.setTag(x);

                    buttonNext.setVisibility(View.VISIBLE);
                    layoutText.setVisibility(View.VISIBLE);
                    layoutSettings.setVisibility(View.GONE);

                        imageSwitcher.setInAnimation(animationRightIn);
                        imageSwitcher.setOutAnimation(animationRightOut);
                        imageSwitcher.setImageResource(images[x]);
                        textViewTitle.setText(titles[x]);
                        textViewText.setText(textes[x]);

                        buttonNext.setText(getString(R.string.buttonFirstRunNext));
                        buttonNext.setVisibility(View.VISIBLE);
                        buttonSkipOver.setVisibility(View.VISIBLE);
                }
                break;


            // Jumps straight to page 3 without changing the animations, and sets up the last page
            // the same way the forward path does.
            case R.id.buttonSkipOver:
                textViewTitle.setText(titles[3]);
                textViewText.setText(textes[3]);
                buttonSkipOver.setVisibility(View.INVISIBLE);
                buttonNext.setText(getString(R.string.buttonFirstRunFinish));
                indicators[3].setChecked(true);
                imageSwitcher.setTag(3);

                imageSwitcher.setImageResource(images[3]);
                layoutSettings.setVisibility(View.VISIBLE);
                layoutText.setVisibility(View.GONE);
                requestCameraPermission();

                setStatusBarColor(0); // Nastaveni Statusbar na barvu ps_topBar
                break;

            case R.id.buttonStart:
                String phoneNumber = prefs.getString("prefPhoneNumber", "");
                // The number is read from preferences, not from the field, so it is the value the
                // watcher last saved. It must be at least eight characters, e.g. "+4201234".
                if (!phoneNumber.equals("") && (prefs.getString("prefPhoneNumber", "").length() >= 8)) {
                    prefsEditor = prefs.edit();
                    // The consents are written from the fields together with fixed defaults for
                    // warnings and vehicle, and then the activity closes.
                    prefsEditor.putBoolean("prefFirstRun", false);
                    prefsEditor.putBoolean("prefTerms", terms);
                    prefsEditor.putBoolean("prefOffers", marketing);
                    prefsEditor.putBoolean("prefWarnings", true);
                    prefsEditor.putString("dataVehicle", "1");
                    prefsEditor.commit();
                    finish();
                } else {
                    String text = getString(R.string.dialogTextIncorectPhoneNumberFormat);
                    Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                    // The toast is shown at the top, above the settings panel.
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
                break;

            case R.id.buttonPrivacy:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/gdpr/"));
                startActivity(browserIntent);
                break;

            // There is no break here, so a tap on the settings panel hides the keyboard and then
            // also runs the swipe handling below.
            case R.id.layoutSettings:
                hideSoftKeyboard();

            default:

                if (swipeDetector.swipeDetected()) {
                    int i = (Integer) imageSwitcher.getTag();

                    if (swipeDetector.getAction() == SwipeDetector.Action.LR) {     // Posunti zleva doprava
                        // A left-to-right swipe goes back one page, but not from page 0 and not
                        // from the last page, so the settings page can only be left with Previous.
                        if (i < images.length - 1) {
                            int y = (Integer) imageSwitcher.getTag();
                            if (y > 0) {
                                int x = y - 1;
                                indicators[x].setChecked(true);
                                imageSwitcher.setTag(x);

                                buttonNext.setVisibility(View.VISIBLE);
                                layoutText.setVisibility(View.VISIBLE);
                                layoutSettings.setVisibility(View.GONE);

                                imageSwitcher.setInAnimation(animationRightIn);
                                imageSwitcher.setOutAnimation(animationRightOut);
                                imageSwitcher.setImageResource(images[x]);
                                textViewTitle.setText(titles[x]);
                                textViewText.setText(textes[x]);

                                buttonNext.setText(getString(R.string.buttonFirstRunNext));
                                buttonNext.setVisibility(View.VISIBLE);
                                buttonSkipOver.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (swipeDetector.getAction() == SwipeDetector.Action.RL) {  // Posunti zprava doleva
                        // A right-to-left swipe moves forward only from pages below images.length
                        // - 2, so swiping stops at page 2 of 4; the settings page is reached only
                        // by Next or Skip.
                        if (i < images.length - 2) {

                            int next = (Integer) imageSwitcher.getTag() + 1;
                            if (next < images.length) {
                                indicators[next].setChecked(true);
                                imageSwitcher.setTag(next);

                                layoutText.setVisibility(View.VISIBLE);
                                layoutSettings.setVisibility(View.GONE);

                                imageSwitcher.setInAnimation(animationLeftIn);
                                imageSwitcher.setOutAnimation(animationLeftOut);
                                imageSwitcher.setImageResource(images[next]);
                                textViewTitle.setText(titles[next]);
                                textViewText.setText(textes[next]);
                                layoutText.bringToFront();

                                if (next == (images.length - 2)) {
                                    buttonSkipOver.setVisibility(View.INVISIBLE);
                                    buttonNext.setText(getString(R.string.buttonFirstRunFinish));

                                } else if (next == (images.length - 1)) {
                                    layoutSettings.setVisibility(View.VISIBLE);
                                    layoutText.setVisibility(View.GONE);
                                    layoutSettings.bringToFront();

                                }
                            }
                        }
                    }
                }
                break;

            // Stores the switch state the same way onCheckedChanged does.
            case R.id.switchTerms:
                terms = ((Switch) v).isChecked();
                prefsEditor = prefs.edit();
                prefsEditor.putBoolean("prefTerms", ((Switch) v).isChecked());
                prefsEditor.commit();
                prefs.getBoolean("prefTerms", false);
                break;

            case R.id.switchOffers:
                marketing = ((Switch) v).isChecked();
                prefsEditor = prefs.edit();
                prefsEditor.putBoolean("prefOffers", ((Switch) v).isChecked());
                prefsEditor.commit();
                prefs.getBoolean("prefOffers", false);
                break;
        }
    }


    /**
     * Requests the camera with request code 2 only when no rationale is due. If the user has
     * already declined once, so that a rationale would be due, no request is made.
     */
    private void requestCameraPermission() {
        Log.i("permission", "10. firstRun - requestCameraPermission");

        String[] permission = new String[]{Manifest.permission.CAMERA};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permission, 2);

            Log.i("permission", "11. firstRun - requestCameraPermission");
        }
    }


    private void requestLocationPermission() {  // Zadost o pristup k lokaci

        String[] permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

        // The same rule applies as for the camera.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
             // The result comes back with the request code from Properties.
             ActivityCompat.requestPermissions(this, permission, Properties.MY_LOCATION_REQUEST_CODE);
        }

    }


    /**
     * A value of 0 selects the ps_topBar colour, so black with zero alpha cannot be passed as a
     * colour.
     */
    public void setStatusBarColor(int statusBarColor) {
        if (statusBarColor == 0) {
            statusBarColor = ResourcesCompat.getColor(getResources(), R.color.ps_topBar, null);
        }

        try {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            // 0x04000000
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            // 0x80000000
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);


        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    public void hideSoftKeyboard() {      // Skryti klavesnice
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view has focus; the resulting exception is
            // swallowed, so the call just does nothing.
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception ex) {
        }
    }

}
