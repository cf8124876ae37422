/*
 * Supplies a login Intent factory whose body always returns null.
 */
package com.fennoria.ui;

import android.content.Context;
import android.content.Intent;

public class LoginActivity {

    public static Intent createIntent(Context context) {
        return null;
    }
}
