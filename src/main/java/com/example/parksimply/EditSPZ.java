/*
 * Lets the user edit one SPZ entry and pick its vehicle category in a dialog, then writes the
 * result back through the MainActivity caller. Before showing it, the creator sets caller,
 * position, newSPZ and the colors and drawables. onCreateView reads the entry at position from
 * caller.spzHandler, preselects its category and fills the text field. The chosen category is kept
 * in the OK button's tag as "0" for none, or "1", "2" or "3"; the car, bus and moto buttons set it
 * and the OK handler reads it. OK with empty text deletes the entry, and OK with a category and at
 * least four characters saves it.
 */
package com.example.parksimply;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.ImageViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;

public class EditSPZ extends DialogFragment implements View.OnClickListener {
    private EditText editTextSPZ;
    private ImageButton ibTrash;
    private ImageButton ibOK;
    private ImageButton ibClose;
    private ImageButton ibCar;
    private ImageButton ibBus;
    private ImageButton ibMoto;
    /**
     * Closes only the warning alert, so this dialog stays open for another try.
     */
    private DialogInterface.OnClickListener abortListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
        }
    };
    public ArrayList<SPZClass> spzArrayList;
    /**
     * Index of the entry in caller.spzHandler that this dialog reads, saves and deletes.
     */
    public int position;
    /**
     * When true, the trash button is hidden from the start.
     */
    public boolean newSPZ = false;

    public MainActivity caller;
    public int theColor;
    public Drawable theBorder;
    public Drawable theCircleBorder;
    public int theRealGreenColor;
    public int theRealRedColor;
    public Drawable theBorderRealGreen;
    public Drawable theBorderRealRed;
    public int whiteColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The system recreates the dialog without the fields that its creator set, so it closes.
        if (caller == null) {
            dismiss();
            return null;
        }
        View v = inflater.inflate(R.layout.edit_spz, container, false);
        editTextSPZ = v.findViewById(R.id.edittextSPZ);
        ibTrash = v.findViewById(R.id.imageButtonTrash);
        ibOK = v.findViewById(R.id.imageButtonOK);
        ibClose = v.findViewById(R.id.imageButtonClose);
        ibCar = v.findViewById(R.id.imageButtonCar);
        ibBus = v.findViewById(R.id.imageButtonBus);
        ibMoto = v.findViewById(R.id.imageButtonMoto);

        if (newSPZ) {
            ibTrash.setVisibility(View.GONE);
        }

        ibTrash.setOnClickListener(this);
        ibOK.setOnClickListener(this);
        ibClose.setOnClickListener(this);
        ibCar.setOnClickListener(this);
        ibBus.setOnClickListener(this);
        ibMoto.setOnClickListener(this);

        ImageViewCompat.setImageTintList(ibClose, ColorStateList.valueOf(theRealRedColor));
        ImageViewCompat.setImageTintList(ibTrash, ColorStateList.valueOf(theRealGreenColor));
        ibTrash.setBackground(theBorder);
        ibClose.setBackground(theBorderRealRed);
        ibOK.setBackground(theBorderRealGreen);
        // The setBackground calls further down replace these white fills, so all three category
        // buttons start with theBorder and an icon tinted theColor.
        ibCar.setBackgroundColor(whiteColor);
        ibBus.setBackgroundColor(whiteColor);
        ibMoto.setBackgroundColor(whiteColor);
        ImageViewCompat.setImageTintList(ibCar, ColorStateList.valueOf(theColor));
        ImageViewCompat.setImageTintList(ibBus, ColorStateList.valueOf(theColor));
        ImageViewCompat.setImageTintList(ibMoto, ColorStateList.valueOf(theColor));
        String spzHint = getString(R.string.button_spz_text);
        ibCar.setBackground(theBorder);
        ibBus.setBackground(theBorder);
        ibMoto.setBackground(theBorder);
        editTextSPZ.setHint(spzHint);
        // "0" means no category is chosen yet, and OK refuses to save while the tag still holds
        // it.
        ibOK.setTag("0");

        // Stored category codes are strings, and "0" is treated as car, so a stored "0" ends up as
        // tag "1" with the car button highlighted.
        String category = caller.spzHandler.getCategory(position);

        if (category.equals("0")) {//this is default category: CAR
            category = "1";
        }

        // Any code other than 1 to 3, for example "5", leaves categoryInt at -1; then no button is
        // highlighted, the text field stays empty and the tag stays "0".
        int categoryInt = -1;
        switch (category) {
            case "1":
                categoryInt = 0;
                break;
            case "2":
                categoryInt = 1;
                break;
            case "3":
                categoryInt = 2;
                break;
        }

        // Each case fills the selected button with theColor and a white icon, gives the other two
        // theBorder, loads the stored text and sets the tag to the category code.
        switch (categoryInt) {
            case 0://default
                ibCar.setBackgroundColor(theColor);
                ibBus.setBackgroundColor(whiteColor);
                ibMoto.setBackgroundColor(whiteColor);

                ImageViewCompat.setImageTintList(ibCar, ColorStateList.valueOf(whiteColor));
                ImageViewCompat.setImageTintList(ibBus, ColorStateList.valueOf(theColor));
                ImageViewCompat.setImageTintList(ibMoto, ColorStateList.valueOf(theColor));

                ibBus.setBackground(theBorder);
                ibMoto.setBackground(theBorder);

                editTextSPZ.setText(caller.spzHandler.getSPZ(position));
                ibOK.setTag("1");
                break;
            case 1:
                ibCar.setBackgroundColor(whiteColor);
                ibBus.setBackgroundColor(theColor);
                ibMoto.setBackgroundColor(whiteColor);

                ImageViewCompat.setImageTintList(ibCar, ColorStateList.valueOf(theColor));
                ImageViewCompat.setImageTintList(ibBus, ColorStateList.valueOf(whiteColor));
                ImageViewCompat.setImageTintList(ibMoto, ColorStateList.valueOf(theColor));

                ibCar.setBackground(theBorder);
                ibMoto.setBackground(theBorder);

                editTextSPZ.setText(caller.spzHandler.getSPZ(position));
                ibOK.setTag("2");
                break;
            case 2:
                ibCar.setBackgroundColor(whiteColor);
                ibBus.setBackgroundColor(whiteColor);
                ibMoto.setBackgroundColor(theColor);

                ImageViewCompat.setImageTintList(ibCar, ColorStateList.valueOf(theColor));
                ImageViewCompat.setImageTintList(ibBus, ColorStateList.valueOf(theColor));
                ImageViewCompat.setImageTintList(ibMoto, ColorStateList.valueOf(whiteColor));

                ibCar.setBackground(theBorder);
                ibBus.setBackground(theBorder);

                editTextSPZ.setText(caller.spzHandler.getSPZ(position));
                ibOK.setTag("3");
                break;
        }
        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Clears the text and the category, deletes the entry through deleteNewSPZ and hides
            // the trash button, but keeps the dialog open; checkSPZbuttonsColor runs after the
            // deletion so that the caller's buttons reflect it.
            case R.id.imageButtonTrash:
                editTextSPZ.setText("");
                ibOK.setTag("0");
                ImageViewCompat.setImageTintList(ibCar, ColorStateList.valueOf(theColor));
                ImageViewCompat.setImageTintList(ibBus, ColorStateList.valueOf(theColor));
                ImageViewCompat.setImageTintList(ibMoto, ColorStateList.valueOf(theColor));
                ibCar.setBackground(theBorder);
                ibBus.setBackground(theBorder);
                ibMoto.setBackground(theBorder);

                caller.deleteNewSPZ(position);
                ibTrash.setVisibility(View.GONE);
                caller.checkSPZbuttonsColor();
                break;
            case R.id.imageButtonOK:
                // Empty text removes the entry through deleteSPZClass instead of saving it, and
                // the dialog closes.
                if (editTextSPZ.getText().toString().equals("")) {//this will remove element of spz array when spz = ""
                    caller.spzHandler.deleteSPZClass(position);
                    dismiss();
                } else {
                    String category = ibOK.getTag().toString();
                    // No category has been picked yet, so a warning appears and nothing is saved.
                    if (category.equals("0")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(caller);
                        builder.setTitle(R.string.dialog_title_spz_no_category);
                        builder.setMessage(R.string.dialog_text_spz_no_category);
                        builder.setPositiveButton(R.string.buttonOK, abortListener);
                        builder.create();
                        builder.show();
                    } else {
                        // Text shorter than four characters is refused, so AB1 is rejected and
                        // AB12 is accepted.
                        if (editTextSPZ.getText().toString().length() < 4) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(caller);
                            builder.setTitle(R.string.dialog_title_spz_too_short);
                            builder.setMessage(R.string.dialog_text_spz_too_short);
                            builder.setPositiveButton(R.string.buttonOK, abortListener);
                            builder.create();
                            builder.show();
                        } else {
                            if (category.equals("0")) {
                                category = spzArrayList.get(position).category;
                            }
                            // The text is saved in upper case, so 1ab2345 is stored as 1AB2345,
                            // together with the category code from the tag.
                            caller.refreshNewSPZ(position, editTextSPZ.getText().toString().toUpperCase(), category);
                            dismiss();
                        }
                    }
                }
                break;
            case R.id.imageButtonClose:
                // Closes without saving, though the caller still recolors its SPZ buttons.
                caller.checkSPZbuttonsColor();
                dismiss();
                break;
            // Each category button stores its code 1, 2 or 3 in the OK tag and restyles all three
            // buttons the same way onCreateView does for a stored category.
            case R.id.imageButtonCar:
                ibOK.setTag("1");

                ibCar.setBackgroundColor(theColor);
                ibBus.setBackgroundColor(whiteColor);
                ibMoto.setBackgroundColor(whiteColor);

                ImageViewCompat.setImageTintList(ibCar, ColorStateList.valueOf(whiteColor));
                ImageViewCompat.setImageTintList(ibBus, ColorStateList.valueOf(theColor));
                ImageViewCompat.setImageTintList(ibMoto, ColorStateList.valueOf(theColor));

                ibBus.setBackground(theBorder);
                ibMoto.setBackground(theBorder);

                break;
            case R.id.imageButtonBus:
                ibOK.setTag("2");

                ibCar.setBackgroundColor(whiteColor);
                ibBus.setBackgroundColor(theColor);
                ibMoto.setBackgroundColor(whiteColor);

                ImageViewCompat.setImageTintList(ibCar, ColorStateList.valueOf(theColor));
                ImageViewCompat.setImageTintList(ibBus, ColorStateList.valueOf(whiteColor));
                ImageViewCompat.setImageTintList(ibMoto, ColorStateList.valueOf(theColor));

                ibCar.setBackground(theBorder);
                ibMoto.setBackground(theBorder);
                break;
            case R.id.imageButtonMoto:
                ibOK.setTag("3");
                ibCar.setBackgroundColor(whiteColor);
                ibBus.setBackgroundColor(whiteColor);
                ibMoto.setBackgroundColor(theColor);

                ImageViewCompat.setImageTintList(ibCar, ColorStateList.valueOf(theColor));
                ImageViewCompat.setImageTintList(ibBus, ColorStateList.valueOf(theColor));
                ImageViewCompat.setImageTintList(ibMoto, ColorStateList.valueOf(whiteColor));

                ibCar.setBackground(theBorder);
                ibBus.setBackground(theBorder);
                break;
        }

    }
}
