package com.fenbevio.iskilibrary.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Gives each screen its fragment manager and its intent's extras (empty when there are none).
 */
public class BaseActivity extends AppCompatActivity {
    protected FragmentManager fragmentManager;
    protected Bundle extras;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
        extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
    }
}
