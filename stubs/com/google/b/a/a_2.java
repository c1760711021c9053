// Stand-in for a support-library popup helper: sets a popup's window layout type.
package com.google.b.a;

import android.widget.PopupWindow;

public class a_2 {
    public static void a(PopupWindow popup, int type) { popup.setWindowLayoutType(type); }
}
