// Stand-in for the ad service's ad request and its builder: keeps the extras it is given.
package com.google.android.gms.ads;

import android.os.Bundle;

public class f_2 {
    public final Bundle extras = new Bundle();

    public static class a_2 {
        private final f_2 request = new f_2();
        public a_2 a(String key, String value) { request.extras.putString(key, value); return this; }
        public f_2 c() { return request; }
    }
}
