// Stand-in for Nokia's UI API full-screen canvas, which no registry serves: a MIDP 2.0 canvas that
// switches itself to full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
