// Stand-in for the host browser's window host: the container a page lives in and shows its dialogs over.
package com.tencent.mtt.base.window;

public interface WindowHost {
}
