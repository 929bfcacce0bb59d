/*
 * Shows the closing cover for a moment, then ends the MIDlet.
 */
final class SplashTask extends Thread {

    private MallCanvas canvas;

    public SplashTask(MallCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        MallCanvas.pause(2000);
        canvas.midlet.destroyApp(true);
        canvas.midlet.notifyDestroyed();
    }
}
