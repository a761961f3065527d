/*
 * Implements x_2: a forwards to w_2.a with itself, and b returns f_2.d().
 */
package q3;

import X2.r_2;
import X2.w_2;
import X2.x_2;

import android.net.Uri;

import java.util.Map;

public final class d_2 implements x_2 {

    @Override
    public r_2[] a(Uri uri, Map responseHeaders) {
        return w_2.a(this, uri, responseHeaders);
    }

    @Override
    public final r_2[] b() {
        return f_2.d();
    }

}
