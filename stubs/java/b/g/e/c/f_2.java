// Stand-in: the name under which the code calls androidx.core's ResourcesCompat; hands on to it.
package b.g.e.c;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

public class f_2 {
    public static Drawable a(Resources res, int id, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(res, id, theme);
    }
}
