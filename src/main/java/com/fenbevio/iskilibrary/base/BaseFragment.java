package com.fenbevio.iskilibrary.base;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Gives each fragment its arguments as extras (empty when there are none), its context and
 * resources, and calls onPrepared once its view exists.
 */
public class BaseFragment extends Fragment {
    protected Bundle extras;
    protected Context context;
    protected Resources resources;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = getArguments() != null ? getArguments() : new Bundle();
        context = requireContext();
        resources = getResources();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onPrepared();
    }

    public void onPrepared() {
    }
}
