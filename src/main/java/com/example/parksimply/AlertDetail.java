/*
 * Declares an Activity with one package-visible string field and no lifecycle code of its own.
 */
package com.example.parksimply;

import android.app.Activity;

public class AlertDetail extends Activity {
    String string = "kkk";
}
