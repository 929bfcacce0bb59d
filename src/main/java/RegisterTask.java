import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

/*
 * Sends the registration form as an SMS to the registration number (setting 2).
 */
final class RegisterTask extends Thread {

    private final MallCanvas canvas;

    public RegisterTask(MallCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.ctr = 0;
        String name = ((TextField) canvas.registerForm.get(1)).getString();
        String dob = ((TextField) canvas.registerForm.get(2)).getString();
        ChoiceGroup gender = (ChoiceGroup) canvas.registerForm.get(3);
        canvas.smsSender.message = "REG:-:" + canvas.getSetting(9) + ":-:" + name + ":-:" + dob + ":-:" + gender.getString(gender.getSelectedIndex());
        final int next;
        if (canvas.smsSender.send(canvas.getSetting(2), 1)) {
            canvas.setSetting("1", 0);
            next = 11;
        } else {
            MallCanvas.popupTitle = "Registration Failed";
            MallCanvas.popupBody = "The registration SMS could not be sent. Please try again later.";
            next = 25;
        }
        // After the event that showed the waiting page has ended, so that its page is not written last
        canvas.midlet.display.callSerially(new Runnable() {
            public void run() {
                canvas.gotoPage(next);
            }
        });
    }
}
