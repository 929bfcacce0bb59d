/*
 * Shows the cover for a moment, then the registration form on a first run or the main menu.
 */
final class HomeLoader extends Thread {

    private MallCanvas canvas;

    public HomeLoader(MallCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        MallCanvas.pause(2000);
        if (canvas.getSetting(0).equals("1")) {
            canvas.gotoPage(1);
        } else {
            canvas.gotoPage(10);
        }
    }
}
