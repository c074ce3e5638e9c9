/*
 * Settings screen that reads and writes the SharedPreferences file named by Properties.pref: a
 * saved card with an editable name and a delete button, three fixed plate rows filled from
 * SPZHandler, three switches and a phone number field. Every change is committed immediately, so
 * there is no save step. Plate delete buttons remove a slot at once, while card removal first goes
 * through a confirmation dialog. The custom layout call, imageBarCard and clicks on ids this class
 * does not handle go to TemplateActivity.
 */
package com.example.parksimply;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.ImageViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Registered as its own click and checked-change listener, so the delete buttons and all three
 * switches land in onClick and onCheckedChanged.
 */
public class SettingsActivity extends TemplateActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private ListView listViewSPZ;
    private TextView textViewNoSPZ;
    private EditText etCardName;
    private TextView tvSPZ1, tvSPZ2, tvSPZ3;
    private SPZArrayAdapter adapterSPZs;

    private SPZHandler spzHandler;
    private SharedPreferences pref;

    private ArrayList<SPZClass> spzList;

    private ImageView ivSPZ1, ivSPZ2, ivSPZ3;
    private LinearLayout layoutSPZ1, layoutSPZ2, layoutSPZ3;
    private TextView textViewCard;

    private ImageButton buttonDeleteCard, buttonDeleteSPZ1,  buttonDeleteSPZ2,  buttonDeleteSPZ3;

    /**
     * Only assigned here, so the fixed-row setup in onCreate always runs.
     */
    private boolean newSPZBrno = true;

    /**
     * Negative button of both confirmation dialogs; closing the dialog leaves everything
     * unchanged.
     */
    private DialogInterface.OnClickListener abortListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, which look up views of this layout.
        setCustomView(R.layout.activity_settings);

        // The same file is opened again in editTextCardNameWasChanged and onCheckedChanged.
        pref = getApplicationContext().getSharedPreferences(Properties.pref, Context.MODE_PRIVATE);

        // Chooses between the named-card views and the no-card text below.
        final boolean prefSaveCard = pref.getBoolean("prefSaveCard", false);
        textViewCard = findViewById(R.id.textViewCardInfo);

        buttonDeleteCard = findViewById(R.id.buttonDeleteCard);
        buttonDeleteCard.setOnClickListener(this);
        etCardName = findViewById(R.id.etCardName);
        // The watcher is attached before the saved name is set below, so that setText also fires
        // onTextChanged and writes the same name back once at startup.
        etCardName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i0, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i0, int i1, int i2) {
                etCardName.setCursorVisible(true);
                if (!charSequence.equals("")) {

                    editTextCardNameWasChanged(charSequence.toString());
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // show the saved card or the "no card" info
        if (prefSaveCard) {
            buttonDeleteCard.setVisibility(View.VISIBLE);
            textViewCard.setVisibility(View.VISIBLE);
            textViewCard.setText(R.string.textViewSetMyCardInfo);
            etCardName.setText(pref.getString("prefCardName", ""));
            etCardName.setVisibility(View.VISIBLE);
        } else { // no card registered yet
            etCardName.setVisibility(View.GONE);
            buttonDeleteCard.setVisibility(View.GONE);
            textViewCard.setVisibility(View.VISIBLE);

            textViewCard.setText(R.string.textViewSetMyCardNoCard);

        }

        final String prefSPZs = pref.getString("prefSPZs", "");

        // Switches default to off when a key was never written.
        final boolean prefWarnings = pref.getBoolean("prefWarnings", false);

        final boolean prefTerms = pref.getBoolean("prefTerms", false);


        final boolean prefOffers = pref.getBoolean("prefOffers", false);

        final String prefPhoneNumber = pref.getString("prefPhoneNumber", "");

        // Supplies the plate text of the three slots and deletes by slot index.
        spzHandler = new SPZHandler(getApplicationContext());

        if (newSPZBrno) {
            buttonDeleteSPZ1 = findViewById(R.id.ibDeleteSPZ1);
            buttonDeleteSPZ2 = findViewById(R.id.ibDeleteSPZ2);
            buttonDeleteSPZ3 = findViewById(R.id.ibDeleteSPZ3);
            ivSPZ1 = findViewById(R.id.ivSPZ1);
            ivSPZ2 = findViewById(R.id.ivSPZ2);
            ivSPZ3 = findViewById(R.id.ivSPZ3);
            tvSPZ1 = findViewById(R.id.tvSPZ1);
            tvSPZ2 = findViewById(R.id.tvSPZ2);
            tvSPZ3 = findViewById(R.id.tvSPZ3);
            layoutSPZ1 = findViewById(R.id.layoutSPZ1);
            layoutSPZ2 = findViewById(R.id.layoutSPZ2);
            layoutSPZ3 = findViewById(R.id.layoutSPZ3);

            buttonDeleteSPZ1.setOnClickListener(this);
            buttonDeleteSPZ2.setOnClickListener(this);
            buttonDeleteSPZ3.setOnClickListener(this);
            // Only the plate text is set here; the row icons are set in loadSPZlayouts.
            tvSPZ1.setText(spzHandler.getSPZ1());
            tvSPZ2.setText(spzHandler.getSPZ2());
            tvSPZ3.setText(spzHandler.getSPZ3());

        }

        Switch switchWarnings = findViewById(R.id.switchWarnings);
        // Checked state is restored before the listener is attached, so restoring it does not
        // write the preference again.
        switchWarnings.setChecked(prefWarnings);
        switchWarnings.setOnCheckedChangeListener(this);

        Switch switchTerms = findViewById(R.id.switchTerms);
        switchTerms.setChecked(prefTerms);
        switchTerms.setOnCheckedChangeListener(this);




        Switch switchOffers = findViewById(R.id.switchOffers);
        switchOffers.setChecked(prefOffers);
        switchOffers.setOnCheckedChangeListener(this);

        EditText editTextPhoneNumber = findViewById(R.id.editTextPhoneNumber);
        // Likewise the stored number is set before the watcher is attached, so loading it triggers
        // no write.
        editTextPhoneNumber.setText(prefPhoneNumber);
        editTextPhoneNumber.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editable) {
                // Detached while editing because setText below would call afterTextChanged again
                // and recurse; it is re-attached at the end.
                editTextPhoneNumber.removeTextChangedListener(this);
                if (!editable.equals("")) {
                    // The raw text is committed first and overwritten below if an extra plus is
                    // removed.
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("prefPhoneNumber",
                            editable.toString());
                    editor.commit();
                }

                String cleanString = editable.toString();
                String oneLeadingPlus = "";

                // only a leading "+" is allowed, drop the next one
                int indexSecondPlus = cleanString.indexOf("+", 1);
                if (indexSecondPlus > -1) {
                    oneLeadingPlus = cleanString.substring(0, indexSecondPlus) +
                            cleanString.substring(indexSecondPlus + 1);
                    // The cursor is read before setText resets it and clamped to the shorter text,
                    // e.g. end 5 in a new 4-character string becomes 4.
                    int indexChanged = editTextPhoneNumber.getSelectionEnd();
                    editTextPhoneNumber.setText(oneLeadingPlus);
                    if (oneLeadingPlus.length() < indexChanged) {
                        indexChanged = oneLeadingPlus.length();
                    }
                    editTextPhoneNumber.setSelection(indexChanged);

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("prefPhoneNumber",
                            oneLeadingPlus);
                    editor.commit();
                }

                editTextPhoneNumber.addTextChangedListener(this);
            }
        });
    }


    /**
     * New text should be set in preferences
     *
     * @param newName
     */
    private void editTextCardNameWasChanged(String newName) {
        // Reopens the same file into the field pref before editing.
        pref = getApplicationContext().getSharedPreferences(Properties.pref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("prefCardName", newName);
        editor.commit();
    }

    /**
     * Tests whether chars is a substring of the digit string, so "345" and "" are true while "35"
     * is false.
     */
    private Boolean isNumber(String chars) {
        String ciselka = "0123456789";
        if (ciselka.contains(chars)) {
            return true;
        } else return false;
    }


    /**
     * Hides the list view and fills up to two rows from spzList: an empty list shows the no-plates
     * text, one entry shows row 1, two or more show rows 1 and 2; layoutSPZ3 is not touched.
     */
    private void loadSPZlayouts() {

        listViewSPZ.setVisibility(View.GONE);

        if (spzList.size() == 0) {
            textViewNoSPZ.setVisibility(View.VISIBLE);

            layoutSPZ1.setVisibility(View.GONE);
            layoutSPZ2.setVisibility(View.GONE);

        } else {
            textViewNoSPZ.setVisibility(View.GONE);

            layoutSPZ1.setVisibility(View.VISIBLE);
            layoutSPZ2.setVisibility(View.GONE);

            String category = spzList.get(0).category;

            // Tint is set before the image and stays applied to whichever vehicle icon follows.
            int mColor = ResourcesCompat.getColor(getResources(), R.color.ps_buttonGreen, null);
            ImageViewCompat.setImageTintList(ivSPZ1, ColorStateList.valueOf(mColor));

            // Same mapping as SPZArrayAdapter: "1" car, "2" bus, anything else motorbike.
            if (category.equals("1")) {
                ivSPZ1.setImageResource(R.drawable.car);
            } else if (category.equals("2")) {
                ivSPZ1.setImageResource(R.drawable.bus);
            } else {
                ivSPZ1.setImageResource(R.drawable.motorbike);
            }
            tvSPZ1.setText(spzList.get(0).spz);

            if (spzList.size() > 1) {
                layoutSPZ2.setVisibility(View.VISIBLE);

                category = spzList.get(1).category;
                ImageViewCompat.setImageTintList(ivSPZ2, ColorStateList.valueOf(mColor));

                if (category.equals("1")) {
                    ivSPZ2.setImageResource(R.drawable.car);
                } else if (category.equals("2")) {
                    ivSPZ2.setImageResource(R.drawable.bus);
                } else {
                    ivSPZ2.setImageResource(R.drawable.motorbike);
                }
                tvSPZ2.setText(spzList.get(1).spz);
            }

        }

    }


	/**
	 * Builds the question by putting the plate of that slot in place of "##" in the template; the
	 * slot is deleted only from the positive button.
	 */
	private void askDeleteSPZAtIndex(final int index) {
		String spz = spzHandler.getSPZ(index);

		String question_template = getResources().getString(R.string.dialogTextDeleteSPZ);
		String message = question_template.replace("##", spz);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialogTitleDeleteSPZ);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.buttonBackSPZ, abortListener);
		builder.setPositiveButton(R.string.buttonDeleteSPZ,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						deleteSPZAtIndex(index);
					}
				});

		builder.create();
		builder.show();
	}

    /**
     * After the delete all three rows are read from the handler again instead of clearing just the
     * one tapped.
     */
    private void deleteSPZAtIndex(final int index) {

        spzHandler.deleteSPZClass(index);
        tvSPZ1.setText(spzHandler.getSPZ1());
        tvSPZ2.setText(spzHandler.getSPZ2());
        tvSPZ3.setText(spzHandler.getSPZ3());
    }

    /**
     * Asks before removing the card; the index is passed on to removeCard unchanged.
     */
    private void askDeleteCard(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialogTitleDeleteCard);
        builder.setMessage(R.string.dialogTextDeleteCard);
        builder.setNegativeButton(R.string.buttonBackSPZ, abortListener);
        builder.setPositiveButton(R.string.buttonDeleteCard,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        removeCard(index);
                    }
                });

        builder.create();
        builder.show();
    }

    /**
     * Clears the card flag, token and name in one commit and switches the screen to the no-card
     * state, including the card icon imageBarCard inherited from TemplateActivity.
     */
    private void removeCard(final int index) {
        // delete card and save that
        final SharedPreferences.Editor prefEditor = pref.edit();

        buttonDeleteCard.setVisibility(View.GONE);
        etCardName.setVisibility(View.GONE);
        textViewCard.setVisibility(View.VISIBLE);

        textViewCard.setText(R.string.textViewSetMyCardNoCard);
        prefEditor.putBoolean("prefSaveCard", false);
        prefEditor.putString("prefCardToken", "");
        prefEditor.putString("prefCardName", "");
        prefEditor.commit();

        imageBarCard.setImageResource(R.drawable.cardoff);

    }

    /**
     * Removes entries whose id equals the given one, rewrites prefSPZs through
     * SPZClass.spzsArrayToString and refreshes the adapter. The visibility and height block runs
     * on each loop pass: an empty list shows the no-plates text, otherwise the list is set to 120
     * pixels high.
     */
    public void deleteItem(String id) {
        SharedPreferences.Editor editor = pref.edit();

        for (int i = 0; i < spzList.size(); i++) {
            if (spzList.get(i).id.equals(id)) {
                spzList.remove(i);
                editor.putString("prefSPZs", SPZClass.spzsArrayToString(spzList));
                editor.commit();
                adapterSPZs.notifyDataSetChanged();
            }

            if (spzList.size() == 0) {
                listViewSPZ.setVisibility(View.GONE);
                textViewNoSPZ.setVisibility(View.VISIBLE);
            } else {
                ViewGroup.LayoutParams par = listViewSPZ.getLayoutParams();
                par.height = 120;
                listViewSPZ.setLayoutParams(par);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();

        // Slots 0, 1 and 2 match the three delete buttons and are deleted without a dialog; only
        // the card goes through a confirmation.
        switch (id) {
            case R.id.ibDeleteSPZ1:
                this.deleteSPZAtIndex(0);
                break;

            case R.id.ibDeleteSPZ2:
	            this.deleteSPZAtIndex(1);
                break;

            case R.id.ibDeleteSPZ3:
	            this.deleteSPZAtIndex(2);
                break;

            case R.id.buttonDeleteCard:
                this.askDeleteCard(0);
                break;

            default:
                // Any other id is left to TemplateActivity.
                super.onClick(v);
        }
    }

    public void onCheckedChanged(final CompoundButton compoundButton, final boolean checked) {
        // Response to switch being checked/unchecked

        final SharedPreferences pref = getApplicationContext().getSharedPreferences(Properties.pref, Context.MODE_PRIVATE);
        // The local pref declared above hides the field of the same name; both refer to the same
        // file.
        SharedPreferences.Editor editor = pref.edit();
        // Each switch id writes its own boolean key; any other id leaves the editor uncommitted,
        // so nothing changes.
        int id = compoundButton.getId();
        if (id == R.id.switchTerms) {
            editor.putBoolean("prefTerms",
                    checked);
            editor.commit();
        } else if (id == R.id.switchOffers) {
            editor.putBoolean("prefOffers",
                    checked);
            editor.commit();
        } else if (id == R.id.switchWarnings) {
            editor.putBoolean("prefWarnings",
                    checked);
            editor.commit();
        }
    }

}
