package com.fenbevio.iskilibrary.start.model;

import com.fenbevio.iskilibrary.model.Dispatch;

/**
 * How StartActivity starts the app: sent to it as JSON in the extra "startupBehavior".
 */
public class StartupBehavior {
    private boolean showStartScreen;
    private int startScreenDuration;
    private Dispatch dispatch;

    public StartupBehavior(boolean showStartScreen, int startScreenDuration, Dispatch dispatch) {
        this.showStartScreen = showStartScreen;
        this.startScreenDuration = startScreenDuration;
        this.dispatch = dispatch;
    }

    public Dispatch getDispatch() {
        return dispatch;
    }
}
