/*
 * Forwards each MIDlet lifecycle call to GameCanvas, handing this MIDlet over on start.
 */
import javax.microedition.midlet.MIDlet;

public class MidletHost extends MIDlet {
    protected void startApp() {
        // 在应用启动时调用
        GameCanvas.start(this);
    }

    protected void pauseApp() {
        // 在应用暂停时调用
        GameCanvas.pause();
    }

    /**
     * GameCanvas.stop runs whatever the unconditional flag says.
     */
    protected void destroyApp(boolean unconditional) {
        // 在应用销毁时调用
        GameCanvas.stop();
    }
}
