// Stand-in for the host face SDK's timer: a daemon java.util.Timer.
package com.tencent.cloud.huiyansdkface.facelight.common;

import java.util.Timer;
import java.util.TimerTask;

public class WbTimer {
    private final Timer timer = new Timer(true);

    public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
        timer.scheduleAtFixedRate(task, delay, period);
    }

    public void cancel() {
        timer.cancel();
    }
}
