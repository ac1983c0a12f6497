package com.tencent.mtt.external.novel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WfScratchTest {
    @Test
    public void run() throws Exception {
        if (System.getProperty("wf.log") != null) ShadowLog.stream = System.out;
        Screen s = Screen.open(System.getProperty("wf.open", "qb://ext/novel/shelf"));
        s.run(System.getProperty("wf.do", ""));
        s.dump();
        s.shot("/tmp/wf.png");
    }
}
