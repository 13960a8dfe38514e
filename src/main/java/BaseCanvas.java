import javax.microedition.lcdui.Canvas;

/**
 * Base of GameScreen: a full-screen canvas, so the soft keys reach keyPressed and paint owns the
 * whole 240x320 screen.
 */
abstract class BaseCanvas extends Canvas {
    BaseCanvas() {
        // Set in the constructor, so the canvas is full screen from its first paint.
        setFullScreenMode(true);
    }
}
