/*
 * A relative layout that passes every touch on it to the hosting game activity's onBoardTouch and
 * always reports the event as consumed.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class BoardView extends RelativeLayout {
    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Fails with a ClassCastException unless the view is inflated by a GameActivity.
        activity = (GameActivity)context;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        activity.onBoardTouch(event);
        
        return true;
    }
    
    private GameActivity activity;
}
