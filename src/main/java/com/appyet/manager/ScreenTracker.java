package com.appyet.manager;

import app.core.Enums.ScreenName;
import app.core.util.Logger;

/** Stand-in for the analytics service's screen tracking: it only logs the screen. */
public class ScreenTracker {

    public void setCurrentScreen(ScreenName screen) {
        Logger.debug("screen: " + screen);
    }
}
