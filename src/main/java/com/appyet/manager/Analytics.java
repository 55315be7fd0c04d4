package com.appyet.manager;

import app.core.util.Logger;

/** Stand-in for the analytics service: it only logs the event. */
public class Analytics {

    public void logScreen(String name) {
        Logger.debug("analytics screen: " + name);
    }
}
