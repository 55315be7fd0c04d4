package com.appyet.view.observablescrollview;

/** Which way a drag moved the content: UP when the finger went up, DOWN when it went down. */
public enum ScrollState { STOP, UP, DOWN }
