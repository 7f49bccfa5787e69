/*
 * Declares an Activity with no behaviour of its own.
 */
package com.veldador.eliel.redecompleta;

import android.app.Activity;

public class Post extends Activity {
}
