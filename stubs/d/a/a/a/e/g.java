// Stand-in for the photo view's tap listener, by the names the code calls: told where the view was tapped.
package d.a.a.a.e;

import android.view.View;

public interface g {
    void a(View view, float x, float y);
}
