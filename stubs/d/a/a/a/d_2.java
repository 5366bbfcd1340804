// Small working replacement for a zoomable photo view (not served), by the names the code calls: an ImageView that tells
// its listener a(view, x, y) where a short touch lifts (x, y in the view's pixels).
package d.a.a.a;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import d.a.a.a.e.g;

public class d_2 extends ImageView {
    private g mViewTapListener;

    public d_2(Context context) {
        super(context);
    }

    public void setOnViewTapListener(g listener) {
        mViewTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mViewTapListener != null
                && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
            mViewTapListener.a(this, event.getX(), event.getY());
        }
        return true;
    }
}
