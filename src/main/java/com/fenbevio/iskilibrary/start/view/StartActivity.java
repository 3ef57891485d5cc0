/*
 * Runs at launch and finishes straight away. It copies the bundled wallet settings JSON from the
 * assets into internal storage, overwriting the stored copy on every start. It then builds the
 * target dispatch, which is ticketWallet unless a startupBehavior JSON extra supplies one, and
 * asks DispatchModule for an intent that carries the remaining extras on.
 */
package com.fenbevio.iskilibrary.start.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.fenbevio.iskilibrary.base.BaseActivity;
import com.fenbevio.iskilibrary.dispatch.DispatchModule;
import com.fenbevio.iskilibrary.model.Dispatch;
import com.fenbevio.iskilibrary.start.model.StartupBehavior;
import com.fenbevio.iskilibrary.storage.InternalStorageModule;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The launcher: stores the wallet's settings where the wallet reads them, then opens the screen
 * of the extra "startupBehavior" (the ticket wallet by default), passing its other extras on.
 */
public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure to open or read the asset is only logged and the target screen is still
        // opened; saveFile catches its own write errors.
        try (InputStream inputStream = getAssets().open("ticketWalletScreen.json")) {
            InternalStorageModule.saveFile(this, "ticketWalletScreen", "ticketWalletScreen", new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        Dispatch dispatch = new Dispatch();
        dispatch.setType("ticketWallet");
        // The extra holds a StartupBehavior as JSON. It is removed before the extras are handed to
        // the next screen, so that screen does not see it.
        String startupBehavior = extras.getString("startupBehavior");
        if (startupBehavior != null) {
            dispatch = new Gson().fromJson(startupBehavior, StartupBehavior.class).getDispatch();
            extras.remove("startupBehavior");
        }
        // When getIntent returns null, nothing is started. The activity still finishes either way,
        // so this screen does not stay below the one it opens.
        Intent intent = DispatchModule.getInstance(this).getIntent(dispatch, extras);
        if (intent != null) {
            startActivity(intent);
        }
        finish();
    }
}
