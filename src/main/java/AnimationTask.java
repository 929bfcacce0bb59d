import java.util.TimerTask;

/*
 * Ticks every 83 ms: the waiting animation and the scrolling map label.
 */
final class AnimationTask extends TimerTask {

    private MallCanvas canvas;

    public AnimationTask(MallCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.ctr++;
        canvas.textXpos++;
        String label = MallCanvas.locationLabel;
        if (canvas.font.stringWidth(label) > canvas.screenWidth) {
            // A long label is shown twice, six spaces apart: one copy's width later it looks the same
            int loop = canvas.font.stringWidth(label.substring(0, (label.length() + 6) / 2));
            if (canvas.textXpos >= loop) {
                canvas.textXpos -= loop;
            }
        }
        if (canvas.page == 6 || canvas.page == 40 || canvas.page == 22 || canvas.page == 26) {
            canvas.repaint();
        }
    }
}
