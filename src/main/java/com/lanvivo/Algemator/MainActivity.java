package com.lanvivo.Algemator;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The app's home: a toolbar, a fragment container and the bottom icon bar that switches between
 * the main-screen fragments.
 */
public class MainActivity extends AppCompatActivity {

    private View iconBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        iconBar = findViewById(R.id.iconBar);
    }

    public View getIconBar() {
        return iconBar;
    }
}
