/*
 * Checks how the callback made by getWillRes turns a will resource response into calls on the
 * caller's ProcessCallback. A good response gives exactly one onSuccess with the first content.
 * Each bad response gives exactly one onFailed, carrying the server-info domain, a code, the UI's
 * fetch-error text and a reason.
 */
package app.face.will.callback;

import com.tencent.cloud.huiyansdkface.facelight.net.model.WbFaceWillContent;
import com.tencent.cloud.huiyansdkface.facelight.provider.ProcessCallback;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbFaceInnerError;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.WbFaceWillImpl;

import app.will.example.WillResultExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class WillResultCallbackTest {
    private final WbFaceWillImpl impl = new WbFaceWillImpl(RuntimeEnvironment.getApplication());
    private final List<Object> results = new ArrayList<>();
    private final ProcessCallback<WbFaceWillContent> caller = new ProcessCallback<WbFaceWillContent>() {
        public void onSuccess(WbFaceWillContent content) {
            results.add(content);
        }

        public void onFailed(WbFaceInnerError error) {
            results.add(error);
        }
    };

    /**
     * Clears the recorded results, feeds one built response into a fresh callback and returns what
     * the caller received, so each check sees only its own call.
     */
    private List<Object> answer(String code, String msg, WbFaceWillContent... contents) {
        results.clear();
        impl.getWillRes(caller).callback(WillResultExample.response(code, msg, contents));
        return results;
    }

    @Test
    public void aGoodResponseGivesTheFirstContent() {
        WbFaceWillContent first = WillResultExample.content("UklGRg==");
        List<Object> got = answer("0", "ok", first, WillResultExample.content("second"));
        assertEquals(1, got.size());
        assertSame(first, got.get(0));
    }

    @Test
    public void eachFailureGivesOneOnFailed() {
        // The cases, in order, are: an empty code; code 0 with no contents; a first content with
        // empty question audio, which fails even though the second content is set; and a non-zero
        // server code, which is passed through and prefixed to the message in the reason.
        assertFailed(answer("", null, WillResultExample.content("a")), "31200", "GetWillRes code is null!");
        assertFailed(answer("0", null), "31200", "GetWillRes WbFaceWillContents is null!");
        assertFailed(answer("0", null, WillResultExample.content(""), WillResultExample.content("b")), "31200", "GetWillRes question audio is null!");
        assertFailed(answer("66660011", "busy", WillResultExample.content("a")), "66660011", "66660011busy");
    }

    private void assertFailed(List<Object> got, String code, String reason) {
        assertEquals(1, got.size());
        WbFaceInnerError error = (WbFaceInnerError) got.get(0);
        assertEquals("WBFaceErrorDomainGetInfoServer", error.domain);
        assertEquals(code, error.code);
        assertEquals(impl.uiTips.kyc_get_error, error.desc);
        assertEquals(reason, error.reason);
    }
}
