// Stand-in: the name under which the code calls androidx.core's TextViewCompat; hands on to it.
package androidx.core.widget;

import android.widget.TextView;

public class i {
    public static void l(TextView view, int style) { TextViewCompat.setTextAppearance(view, style); }
}
