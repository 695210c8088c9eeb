package app.will.example;

import android.text.Editable;
import android.text.TextWatcher;

import app.will.ui.FaceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the host opens the will screen under Robolectric and prints what the fragment does.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class WillScreenExample {

    @Test
    public void run() throws Exception {
        HostActivity.print = true;
        HostActivity.willParam = HostActivity.sampleParam();
        HostActivity activity = HostActivity.open();
        FaceFragment will = activity.faceScreen.will;
        System.out.println("screen: question shown: " + will.willTextView.getText());
        System.out.println("screen: countdown " + will.countDownText.getText());
        will.countDownText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                System.out.println("screen: countdown " + s);
            }
        });
        HostActivity.pass(3600);
        System.out.println("screen: countdown visible: " + will.countDownLayout.isShown());
    }
}
