/*
 * Stand-in for the support library's LinearLayoutManager: the
 * vertical list of the RecyclerView stand-in, which finds the first row shown in full and
 * scrolls to a row.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
                View row = recyclerView.rows.getChildAt(i);
                int rowTop = recyclerView.rows.getTop() + row.getTop();
                if (rowTop >= top && rowTop + row.getHeight() <= bottom) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        }
    }
}
