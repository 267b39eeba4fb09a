package com.dallabex;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Base of the screens with a return arrow: the layout's toolbar becomes the action bar, and the
 * arrow does what Back does on that screen.
 */
public class ReturnToolbarBaseActivity extends AppCompatActivity {
    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
