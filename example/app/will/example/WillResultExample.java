/*
 * Drives the will resource request without a network. For each of three server replies, it asks
 * the module for a fresh response callback via getWillRes and feeds it a hand-built
 * FaceWillResResult. The anonymous ProcessCallback then prints what comes out. The replies are
 * success with two contents, success with no contents, and a non-zero code with a message.
 */
package app.will.example;

import com.tencent.cloud.huiyansdkface.facelight.net.model.WbFaceWillContent;
import com.tencent.cloud.huiyansdkface.facelight.provider.ProcessCallback;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbFaceInnerError;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.WbFaceWillImpl;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.net.model.result.FaceWillResResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host's network layer for the will resource request: it hands three responses to the
 * callback that the module makes, and prints what reaches the caller's ProcessCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class WillResultExample {

    @Test
    public void run() {
        // The module is built on Robolectric's application context, so the request path runs
        // without a device.
        WbFaceWillImpl impl = new WbFaceWillImpl(RuntimeEnvironment.getApplication());
        ProcessCallback<WbFaceWillContent> caller = new ProcessCallback<WbFaceWillContent>() {
            @Override
            public void onSuccess(WbFaceWillContent content) {
                System.out.println("caller: onSuccess, question audio " + content.questionAudio);
            }

            @Override
            public void onFailed(WbFaceInnerError error) {
                System.out.println("caller: onFailed, " + error);
            }
        };

        System.out.println("network: code 0 with two contents");
        impl.getWillRes(caller).callback(response("0", null, content("first.audio"), content("second.audio")));
        System.out.println("network: code 0 with no contents");
        // With no contents passed, Java's varargs make willContentList an empty array, not null,
        // so this case checks an empty list rather than a missing one.
        impl.getWillRes(caller).callback(response("0", null));
        System.out.println("network: code 66660011, server busy");
        impl.getWillRes(caller).callback(response("66660011", "server busy"));
    }

    /**
     * Only questionAudio is set; onSuccess prints it, so the name shows which of the contents
     * reached the caller.
     */
    public static WbFaceWillContent content(String questionAudio) {
        WbFaceWillContent content = new WbFaceWillContent();
        content.questionAudio = questionAudio;
        return content;
    }

    public static FaceWillResResult response(String code, String msg, WbFaceWillContent... contents) {
        FaceWillResResult result = new FaceWillResResult();
        result.code = code;
        result.msg = msg;
        result.willContentList = contents;
        return result;
    }
}
