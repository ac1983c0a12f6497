// Stand-in for the host reader plug-in's callback interface: the reader reports page/chapter events through it.
package com.tencent.mtt.external.reader;

public interface IReaderCallbackListener {
    void callbackAction(int action, Object arg1, Object arg2);
}
