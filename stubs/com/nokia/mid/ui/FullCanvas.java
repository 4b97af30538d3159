// Stand-in for Nokia's UI API full-screen canvas, which no registry serves: a full-screen MIDP 2.0
// canvas by way of the FullCn stand-in.
package com.nokia.mid.ui;

import com.hellomoto.fullscreen.FullCn;

public abstract class FullCanvas extends FullCn {
}
