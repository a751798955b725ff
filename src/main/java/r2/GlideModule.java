/*
 * Interface with two methods, each taking a Context plus an f_2 or e_2.
 */
package r2;

import android.content.Context;

import w1.e_2;
import w1.f_2;

public interface GlideModule {

    public void a(Context context, f_2 builder);

    public void b(Context context, e_2 registry);
}
