/*
 * Stand-in for the phone maker's device API (no registry serves it): a Canvas that is in full
 * screen mode from its construction, which is all the game's canvas asks of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
