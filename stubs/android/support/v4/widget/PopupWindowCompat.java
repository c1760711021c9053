// Stand-in for the support library's PopupWindowCompat: sets a popup's window layout type.
package android.support.v4.widget;

import android.widget.PopupWindow;

public final class PopupWindowCompat {
    public static void setWindowLayoutType(PopupWindow popupWindow, int layoutType) { popupWindow.setWindowLayoutType(layoutType); }
}
