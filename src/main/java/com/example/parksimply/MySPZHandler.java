/*
 * Keeps the user's saved plate entries as a list of SPZClass objects, mirrored in
 * SharedPreferences under "prefSPZs" in the string form that SPZClass.spzsArrayToString produces.
 * The constructor loads or creates the list and pads it to Properties.numberOfSavedSPZ entries.
 * After that, every setter or delete edits the in-memory list and then rewrites and commits the
 * whole string. Getters read only memory and fall back to empty values for positions past the end,
 * while setters index directly, so the position must already exist.
 */
package com.example.parksimply;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class MySPZHandler {
    private Context context;
    /**
     * One editor is taken in the constructor and reused for every write; commit() writes
     * synchronously before it returns.
     */
    final SharedPreferences pref;
    final SharedPreferences.Editor editor;
    public ArrayList<SPZClass> spzArrayList;

    public MySPZHandler(Context context) {
        this.context = context;

        // NotificationReceiver reads the same preference file name.
        pref = context.getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
        editor = pref.edit();

        // An empty default means nothing has been stored yet, which selects the branch that builds
        // a fresh list.
        String savedSPZs = pref.getString("prefSPZs", "");
        if (savedSPZs.equals("")) {
            spzArrayList = new ArrayList<SPZClass>();
            for (int i = 0; i < Properties.numberOfSavedSPZ; i++)
                spzArrayList.add(i, new SPZClass());
            editor.putString("prefSPZs", SPZClass.spzsArrayToString(spzArrayList));
            editor.commit();
        } else {
            spzArrayList = SPZClass.spzsStringToArray(savedSPZs);
            // A shorter stored list is padded with empty entries and saved. For example, with
            // numberOfSavedSPZ 3 and one stored entry, two empty ones are appended and persisted.
            // A longer list is kept as it is and not rewritten.
            if (spzArrayList.size() < Properties.numberOfSavedSPZ) {
                for (int i = spzArrayList.size(); i < Properties.numberOfSavedSPZ; i++) {
                    spzArrayList.add(new SPZClass());
                }
                editor.putString("prefSPZs", SPZClass.spzsArrayToString(spzArrayList));
                editor.commit();
            }
        }
    }

    public String getSPZ1() {
        return spzArrayList.size() > 0 ? spzArrayList.get(0).spz : "";
    }

    public String getSPZ2() {
        return spzArrayList.size() > 1 ? spzArrayList.get(1).spz : "";
    }

    public String getSPZ3() {
        return spzArrayList.size() > 2 ? spzArrayList.get(2).spz : "";
    }

    /**
     * Only the upper bound is checked, so p must be non-negative; a p at or past the end yields an
     * empty string.
     */
    public String getSPZ(int p) {
        return spzArrayList.size() > p ? spzArrayList.get(p).spz : "";
    }

    public String getCategory1() {
        return spzArrayList.size() > 0 ? spzArrayList.get(0).category : "";
    }

    public String getCategory2() {
        return spzArrayList.size() > 1 ? spzArrayList.get(1).category : "";
    }

    public String getCategory3() {
        return spzArrayList.size() > 2 ? spzArrayList.get(2).category : "";
    }

    public String getCategory(int p) {
        return spzArrayList.size() > p ? spzArrayList.get(p).category : "";
    }

    public SPZClass getSPZClass1() {
        return size() > 0 ? spzArrayList.get(0) : new SPZClass();
    }

    public SPZClass getSPZClass2() {
        return size() > 1 ? spzArrayList.get(1) : new SPZClass();
    }

    public SPZClass getSPZClass3() {
        return size() > 2 ? spzArrayList.get(2) : new SPZClass();
    }

    /**
     * Returns the live list element, so changing its fields alters the list but is not persisted
     * until a setter runs. An index out of range gives a new, detached SPZClass.
     */
    public SPZClass getSPZClass(int p) {
        return size() > p ? spzArrayList.get(p) : new SPZClass();
    }

    public void setSPZ1(String spz) {
        spzArrayList.get(0).spz = spz;
        saveSPZs();
    }

    public void setSPZ2(String spz) {
        spzArrayList.get(1).spz = spz;
        saveSPZs();
    }

    public void setSPZ3(String spz) {
        spzArrayList.get(2).spz = spz;
        saveSPZs();
    }

    /**
     * Unlike the getters, setters do not check bounds, so p must be a valid index of the list.
     */
    public void setSPZ(String spz, int p) {
        spzArrayList.get(p).spz = spz;
        saveSPZs();
    }

    public void setCategory1(String category) {
        spzArrayList.get(0).category = category;
        saveSPZs();
    }

    public void setCategory2(String category) {
        spzArrayList.get(1).category = category;
        saveSPZs();
    }

    public void setCategory3(String category) {
        spzArrayList.get(2).category = category;
        saveSPZs();
    }

    public void setCategory(String category, int p) {
        spzArrayList.get(p).category = category;
        saveSPZs();
    }

    public void setSPZClass1(SPZClass spzClass) {
        spzArrayList.remove(0);
        spzArrayList.add(0, spzClass);
        saveSPZs();
    }

    public void setSPZClass2(SPZClass spzClass) {
        spzArrayList.remove(1);
        spzArrayList.add(1, spzClass);
        saveSPZs();
    }

    public void setSPZClass3(SPZClass spzClass) {
        spzArrayList.remove(2);
        spzArrayList.add(2, spzClass);
        saveSPZs();
    }

    /**
     * Removing and then inserting at the same index replaces one entry while keeping the list size
     * and the order of the others.
     */
    public void setSPZClass(SPZClass spzClass, int p) {
        spzArrayList.remove(p);
        spzArrayList.add(p, spzClass);
        saveSPZs();
    }

    public void deleteSPZClass1() {
        spzArrayList.remove(0);
        spzArrayList.add(0, new SPZClass());
        saveSPZs();
    }

    public void deleteSPZClass2() {
        spzArrayList.remove(1);
        spzArrayList.add(1, new SPZClass());
        saveSPZs();
    }

    public void deleteSPZClass3() {
        spzArrayList.remove(2);
        spzArrayList.add(2, new SPZClass());
        saveSPZs();
    }

    /**
     * The slot is blanked with an empty SPZClass rather than removed, so later entries keep their
     * positions.
     */
    public void deleteSPZClass(int p) {
        spzArrayList.remove(p);
        spzArrayList.add(p, new SPZClass());
        saveSPZs();
    }

    /**
     * Serializes the entire list each time, so one call persists every pending in-memory change.
     */
    private void saveSPZs() {
        String spzsJSON = SPZClass.spzsArrayToString(spzArrayList);
        editor.putString("prefSPZs", spzsJSON);
        editor.commit();
    }

    public void saveSPZArray(ArrayList<SPZClass> spzClassArrayList) {
        // A copy, so that the list from getSpzArrayList() can be passed in and survives clear().
        spzClassArrayList = new ArrayList<SPZClass>(spzClassArrayList);
        // The existing list object is cleared and refilled rather than replaced, so anyone holding
        // it from getSpzArrayList sees the new contents.
        spzArrayList.clear();
        spzArrayList.addAll(spzClassArrayList);
        editor.putString("prefSPZs", SPZClass.spzsArrayToString(spzClassArrayList));
        editor.commit();
    }

    /**
     * Matches on the plate string alone, using exact, case-sensitive equality; the category is
     * ignored.
     */
    public boolean contains(String SPZ) {
        for (int i = 0; i < size(); i++) {
            if (getSPZ(i).equals(SPZ))
                return true;
        }
        return false;
    }

    /**
     * An entry matches only if both plate and category are equal. The first matching index is
     * returned, or 99999 when none matches.
     */
    public int getPositionSPZ(SPZClass spzClass) {
        for (int i = 0; i < size(); i++) {
            if (getSPZ(i).equals(spzClass.spz) &&
                    getCategory(i).equals(spzClass.category))
                return i;
        }
        return 99999;
    }

    /**
     * Returns the internal list itself, so edits made through it are not persisted until a later
     * setter or save rewrites the whole list.
     */
    public ArrayList<SPZClass> getSpzArrayList() {
        return spzArrayList;
    }

    public int size() {
        return spzArrayList.size();
    }
}
