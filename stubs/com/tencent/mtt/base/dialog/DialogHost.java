// Stand-in for the host browser's dialog host: what a flow shows its dialogs over (a container or a dialog).
package com.tencent.mtt.base.dialog;

public interface DialogHost {
}
