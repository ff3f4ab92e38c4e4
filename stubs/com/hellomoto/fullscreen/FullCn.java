/*
 * Stand-in for the phone maker's full-screen Canvas, which is part of the phone's firmware and
 * is served by no registry. MIDP 2.0's Canvas already has setFullScreenMode, the one member that
 * the game calls on it, so this class adds nothing of its own.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
}
