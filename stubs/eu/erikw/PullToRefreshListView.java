// Stand-in for the PullToRefreshListView library (not served on the registries here): a ListView
// that calls its OnRefreshListener when it is pulled down from its top, until onRefreshComplete.
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final float PULL_DISTANCE = 100;

	private OnRefreshListener mOnRefreshListener;
	private boolean mRefreshing;
	private float mDownY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	/**
	 * This stub only clears the flag; the library also resets its refresh header, which this stub
	 * never shows.
	 */
	public void onRefreshComplete() {
		mRefreshing = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (mDownY >= 0 && event.getY() - mDownY > PULL_DISTANCE && !mRefreshing && mOnRefreshListener != null) {
				mRefreshing = true;
				mOnRefreshListener.onRefresh();
			}
			mDownY = -1;
			break;
		}
		return super.onTouchEvent(event);
	}
}
