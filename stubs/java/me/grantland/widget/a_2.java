// Stand-in: the name under which the code calls autofittextview's AutofitHelper; hands on to it.
package me.grantland.widget;

import android.widget.TextView;

public class a_2 {
    private final AutofitHelper helper;
    private a_2(AutofitHelper helper) { this.helper = helper; }
    public static a_2 e(TextView view) { return new a_2(AutofitHelper.create(view)); }
    public a_2 p(float size) { helper.setMaxTextSize(size); return this; }
    public a_2 r(float size) { helper.setMinTextSize(size); return this; }
    public a_2 o(int lines) { helper.setMaxLines(lines); return this; }
    public a_2 n(boolean enabled) { helper.setEnabled(enabled); return this; }
}
