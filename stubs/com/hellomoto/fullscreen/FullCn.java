// Stand-in for the full-screen porting class that MIDlet JARs of this kind carry with them; no
// registry serves it. It is a MIDP 2.0 canvas that switches itself to full-screen mode.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
    protected FullCn() {
        setFullScreenMode(true);
    }
}
