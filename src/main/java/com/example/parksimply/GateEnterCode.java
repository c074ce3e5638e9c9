/*
 * Shows a full-screen dialog where the user types a gate code and then pays for it either by SMS
 * or by card. onCreateView reads the shared preferences and attaches a text watcher. Each edit
 * goes through editTextCodeWasChanged, which calls isCodeOK to normalise the input, store it in
 * currentCode and test it against regex. The Buy button then runs checkCode, which checks the
 * chosen zone in MyProperties.allZones and either opens an SMS confirmation or starts a
 * BackgroundGetInfoGarage request. The caller, regex and keyword fields are set from outside and
 * must be assigned before the user can type or press Buy.
 */
package com.example.parksimply;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

public class GateEnterCode extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * useRegex is not read anywhere in this class.
     */
    boolean useRegex = true;
    /**
     * Copied once, when the fragment is constructed, and decides whether cannotContinue shows a
     * toast or an alert dialog.
     */
    boolean useToasts = MyProperties.useToast;
    /**
     * Pattern.matches must match the whole code, so the default empty pattern accepts only an
     * empty code.
     */
    public String regex = "";
    public String keyword = "";
    /**
     * Holds the normalised code from the last isCodeOK call; checkCode and smsDialogOKListener
     * send this value, not the raw text.
     */
    String currentCode = "";

    TextView tvIncorrectCode;
    Button buttonBuy;
    Switch switchCard;
    EditText etCode;

    /**
     * Used as the context for preferences, dialogs and toasts in checkCode and later calls, so it
     * must be set before the Buy button is pressed.
     */
    public MainActivity caller;

    public GateEnterCode() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gate_enter_code, container, false);

        SharedPreferences sharedPref = getContext().getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
        String chosenZoneID = sharedPref.getString(MyProperties.prefMyDataChosenZone, "0");

        //default card but not both save card and sms enabled -> offer to save card
        boolean saveCard = sharedPref.getBoolean(MyProperties.prefSaveCard, false);
        // Payment method "2" is the SMS path, matching the branch in checkCode; a missing value
        // defaults to "1", which takes the card path.
        boolean useSMS = sharedPref.getString(MyProperties.prefMyDataChosenPaymentMethod, "1").equals("2");
        if (saveCard || useSMS) { //saving card not possible
            View view = v.findViewById(R.id.layoutSwitch);
            view.setVisibility(View.GONE);
        } else {
            // Every time the view is created, the save-card choice is reset to false, so an
            // earlier opt-in does not carry over into this purchase.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(MyProperties.prefMyDataSaveCard, false);
            editor.commit();
        }

        TextView textViewZone = v.findViewById(R.id.textViewZone);
        tvIncorrectCode = v.findViewById(R.id.tvGateIncorrectCode);
        tvIncorrectCode.setVisibility(View.GONE);

        // The zone name comes from preferences, with an empty label if it was never stored.
        textViewZone.setText(sharedPref.getString(MyProperties.prefMyDataChosenZoneName, ""));

        etCode = v.findViewById(R.id.etGateCode);
        etCode.addTextChangedListener(new TextWatcher() {
                                          @Override
                                          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                          }

                                          @Override
                                          public void onTextChanged(CharSequence s, int start, int before, int count) {
                                              etCode.setCursorVisible(true);
                                              if (!s.equals("")) {
                                                  String code = s.toString();
                                                  editTextCodeWasChanged(code);
                                              }
                                          }

                                          @Override
                                          public void afterTextChanged(Editable s) {

                                          }
                                      }
        );
        buttonBuy = v.findViewById(R.id.buttonBuy);
        buttonBuy.setOnClickListener(this);
        // Buy stays disabled until editTextCodeWasChanged sees a code that matches regex.
        buttonBuy.setEnabled(false);
        v.findViewById(R.id.buttonCancel).setOnClickListener(this);

        switchCard = v.findViewById(R.id.switchCard);
        switchCard.setOnCheckedChangeListener(this);
        // The switch row is hidden here whatever the earlier branch decided, so it is always
        // hidden when the view is first shown.
        v.findViewById(R.id.layoutSwitch).setVisibility(View.GONE);

        return v;
    }

    /**
     * Updates the Buy button and the warning label from the current text. Under 8 characters, the
     * button is reset with no warning. At 8 or more, the code is matched: a match enables Buy with
     * a label that depends on the payment method, and a mismatch disables Buy and shows the
     * warning.
     */
    void editTextCodeWasChanged(String code) {
        // The length is counted on the raw text, including spaces and any keyword prefix, before
        // isCodeOK strips them; so "AB 12345" already counts as 8 characters.
        if (code.length() >= 8) {
            //show warning if the code is not correct
            if (isCodeOK()) {
                buttonBuy.setEnabled(true);
                buttonBuy.setText(getString(R.string.buttonCheckPrice));
                tvIncorrectCode.setVisibility(View.GONE);
                SharedPreferences sharedPref = getContext().getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
                String savedString = sharedPref.getString(MyProperties.prefMyDataChosenPaymentMethod, "1");
                // On the SMS payment method, the button label changes so the user knows the
                // purchase goes through a text message.
                if (savedString.equals("2")) {
                    buttonBuy.setText(getString(R.string.buttonGateEnterCodeSMS));
                }
            } else {
                buttonBuy.setEnabled(false);
                buttonBuy.setText(getString(R.string.btGateEnterCode));
                tvIncorrectCode.setVisibility(View.VISIBLE);
            }
        } else {
            buttonBuy.setEnabled(false);
            buttonBuy.setText(getString(R.string.btGateEnterCode));
            tvIncorrectCode.setVisibility(View.GONE);
        }
    }

    /**
     * For example, with keyword "ab", the input "AB 1234 5678" becomes "ab12345678" after
     * lowercasing and removing whitespace. The prefix "ab" is then cut, leaving "12345678", which
     * is stored in currentCode and matched against regex.
     */
    private boolean isCodeOK() {
        String code = etCode.getText().toString().toLowerCase().replaceAll("\\s+", "");
        if (code.startsWith(keyword.toLowerCase())) {
            code = code.substring(keyword.length());
        }
        // Storing the code here is a side effect that checkCode relies on; Buy is only enabled
        // right after a successful call, so currentCode holds the code that matched.
        currentCode = code;
        return (Pattern.matches(regex, code));
    }

    /**
     * Reads the payment method and zone from preferences and sends the purchase down the SMS or
     * card path. It uses caller rather than the fragment's own context because onClick dismisses
     * the fragment straight after this call.
     */
    void checkCode() {
        SharedPreferences sharedPref = caller.getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
        String enterCodeForPlace = Properties.api2onePlaceID;

        String savedStringPayment = sharedPref.getString(MyProperties.prefMyDataChosenPaymentMethod, "1");
        String savedStringZone = sharedPref.getString(MyProperties.prefMyDataChosenZone, "");

        if (savedStringPayment.equals("2")) { //SMS way
            // zoneSMS shows its own message when the zone has no SMS, so nothing else happens here
            // on failure.
            if (zoneSMS(enterCodeForPlace, savedStringZone)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(caller);
                dialog.setTitle(R.string.dialogTitleSMS);
                dialog.setMessage(R.string.dialogTextSMS);
                dialog.setPositiveButton(R.string.buttonOK, smsDialogOKListener);

                dialog.create();
                dialog.show();
            }
        } else { //card way
            if (zoneCard(enterCodeForPlace, savedStringZone)) {
                String assembledUrl = MyProperties.urlAPI2GateEnterCode;
                String phoneNumber = sharedPref.getString(MyProperties.prefPhoneNumber, "");

                // The four #name# markers in the template are replaced with zone, place, code and
                // phone number; for example, zone "5" and code "12345678" give z=5 and c=12345678
                // in the query.
                assembledUrl = assembledUrl.replace("#zoneID#", savedStringZone);
                assembledUrl = assembledUrl.replace("#placeID#", enterCodeForPlace);
                assembledUrl = assembledUrl.replace("#code#", currentCode);
                assembledUrl = assembledUrl.replace("#phoneNumber#", phoneNumber);

                BackgroundGetInfoGarage backGarage = new BackgroundGetInfoGarage(caller);
                backGarage.urlRequest = assembledUrl;
                backGarage.callerET = caller;
                // This id labels the background task for the caller; the code is passed as well so
                // the response can be matched to it.
                backGarage.id = "backgroundGetInfoGarage";
                backGarage.code = currentCode;
                backGarage.execute();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonCancel:
                dismiss();
                break;
            case R.id.buttonBuy:
                checkCode();
                // checkCode runs first so that it can still build its dialog or request before the
                // fragment is dismissed.
                dismiss();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The system display size is used so the dialog window fills the whole screen.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;
        getDialog().getWindow().setLayout(width, height);
    }

    public DialogInterface.OnClickListener smsDialogOKListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // The keyword is sent as stored, followed by a space and the normalised code; for
            // example, keyword "ab" and code "12345678" give "ab 12345678".
            String smsText = keyword + " " + currentCode;
            caller.prepareSMS(smsText);
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences sharedPref = getContext().getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        int id = buttonView.getId();
        if (id == R.id.switchCard) {
            editor.putBoolean(MyProperties.prefMyDataSaveCard, isChecked);
            editor.commit();
        }
    }

    private DialogInterface.OnClickListener abortListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    };

    /**
     * Stores the text in the shared MyProperties.message and shows it either as a large centred
     * toast or as an alert dialog with a Back button, depending on useToasts.
     */
    private void cannotContinue(String text) {
        //use Toasts?
        MyProperties.message = text;
        if (useToasts) {
            Toast toast = Toast.makeText(caller, MyProperties.message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            View view = toast.getView();
            // Assumes the toast view is a ViewGroup whose first child is the TextView;
            // setTextSize(24) is in scaled pixels.
            TextView text_view = (TextView) ((ViewGroup) view).getChildAt(0);
            text_view.setTextSize(24);
            toast.show();
        } else {
            //use Dialog
            AlertDialog.Builder dialog = new AlertDialog.Builder(caller);
            dialog.setTitle(R.string.dialogTitleMissingParameters);
            dialog.setMessage(MyProperties.message);
            dialog.setNeutralButton(R.string.buttonBack, abortListener);
            dialog.create();
            dialog.show();
        }
    }

    /**
     * Scans allZones for a zone whose id equals chosenZoneID and returns true at the first one
     * that allows SMS. With an empty list, no matching id, or no matching zone allowing SMS, it
     * shows the no-SMS message and returns false.
     */
    private boolean zoneSMS(String placeID, String chosenZoneID) {

        for (int i = 0; i < MyProperties.allZones.size(); i++) {
            if (placeID.equals(Properties.api2onePlaceID) && MyProperties.allZones.get(i).id.equals(chosenZoneID)) {
                if (MyProperties.allZones.get(i).sms == true) {
                    return true;
                }
            }
        }
        cannotContinue(getString(R.string.dialogTextZoneNoSMS));
        return false;
    }

    /**
     * Same scan as zoneSMS, but it tests the card flag and shows the no-card message when no
     * matching zone allows card payment.
     */
    private boolean zoneCard(String placeID, String chosenZoneID) {

        for (int i = 0; i < MyProperties.allZones.size(); i++) {
            if (placeID.equals(Properties.api2onePlaceID) && MyProperties.allZones.get(i).id.equals(chosenZoneID)) {
                if (MyProperties.allZones.get(i).card == true) {
                    return true;
                }
            }
        }
        cannotContinue(getString(R.string.dialogTextZoneNoCard));
        return false;
    }
}
