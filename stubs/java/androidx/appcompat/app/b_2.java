// Stand-in: the name under which the code calls appcompat's alert dialog builder; hands on to
// androidx.appcompat.app.AlertDialog.Builder.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class b_2 {
    public static class a_2 extends AlertDialog.Builder {
        public a_2(Context context) { super(context); }
        public a_2 m(int title) { setTitle(title); return this; }
        public a_2 f(int message) { setMessage(message); return this; }
        public a_2 g(CharSequence message) { setMessage(message); return this; }
        public a_2 j(int text, DialogInterface.OnClickListener l) { setPositiveButton(text, l); return this; }
        public a_2 k(CharSequence text, DialogInterface.OnClickListener l) { setPositiveButton(text, l); return this; }
        public a_2 h(int text, DialogInterface.OnClickListener l) { setNegativeButton(text, l); return this; }
        public AlertDialog a() { return create(); }
        public AlertDialog o() { return show(); }
    }
}
