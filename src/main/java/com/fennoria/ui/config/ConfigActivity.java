/*
 * Settings screen that, after the base setup runs, shows the main configuration fragment through
 * ConfigActivityBase.
 */
package com.fennoria.ui.config;

import android.os.Bundle;

public class ConfigActivity extends ConfigActivityBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupMainFragment(ConfigMainFragmentBase.class);
    }
}
