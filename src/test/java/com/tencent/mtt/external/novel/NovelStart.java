package com.tencent.mtt.external.novel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README.md): opens the plug-in at -Dnovel.open (a qb://ext/novel URL, default the shelf, or a local
 * book file path), runs the steps in -Dnovel.do, prints the text on screen and writes a PNG screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NovelStart {
    @Test
    public void start() throws Exception {
        Screen screen = Screen.open(System.getProperty("novel.open", "qb://ext/novel/shelf"));
        screen.run(System.getProperty("novel.do", ""));
        screen.dump();
        screen.shot(System.getProperty("novel.png", "target/novel-start.png"));
    }
}
