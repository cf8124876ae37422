/*
 * Wraps a PopupWindow tied to an anchor view and a WindowManager for subclasses. setContentView
 * must be called before show, which otherwise throws. show only configures the window (background,
 * wrap-content size, touch and focus, content) and does not display it. Subclasses call
 * showAtLocation themselves. A touch interceptor dismisses the popup on outside touches.
 */
package quickaction;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup {
	private Drawable backgroundDrawable = null;

	protected final View anchorView;
	protected final WindowManager windowManager;
    protected final PopupWindow popupWindow;
	private View contentView;
	
	public BasePopup(View inAnchor){
		anchorView = inAnchor;
		popupWindow = new PopupWindow(anchorView.getContext());
	
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Outside touches reach here because show enables outside-touchable. Returning
				// true consumes the event after dismissing.
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		
		windowManager = (WindowManager) anchorView.getContext().getSystemService(Context.WINDOW_SERVICE);
	}
	
	/**
	 * Prepare the popup window for display.
	 */
	protected final void show(){
		if(contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
		
		if(backgroundDrawable == null) {
            // Falls back to an empty BitmapDrawable when no background was supplied.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popupWindow.setBackgroundDrawable(backgroundDrawable);
        }

        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        // Sets the content again so the window holds the latest view before it is displayed.
        popupWindow.setContentView(contentView);
	}
	
	/**
	 * Set content view.
	 * @param inRoot Root view
	 */
	public final void setContentView(View inRoot) {
		contentView = inRoot;
		popupWindow.setContentView(contentView);
	}
	
	/**
	 * Dismiss the popup window.
	 */
	public final void dismiss() {
		popupWindow.dismiss();
	}
}
