/** Stand-in for the wearable support library's GridViewPager: a FrameLayout showing one adapter page at a time, no swiping. */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {
    private GridPagerAdapter adapter;
    private int row;
    private int col;
    private Object page;

    public GridViewPager(Context context) {
        super(context);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(GridPagerAdapter adapter) {
        destroyPage();
        if (this.adapter != null && this.adapter.pager == this) this.adapter.pager = null;
        this.adapter = adapter;
        if (adapter != null) adapter.pager = this;
        show(0, 0);
    }

    public GridPagerAdapter getAdapter() {
        return adapter;
    }

    public void setCurrentItem(int row, int col) {
        destroyPage();
        show(row, col);
    }

    void dataSetChanged() {
        destroyPage();
        show(row, col);
    }

    private void destroyPage() {
        if (page == null || adapter == null) return;
        Object old = page;
        page = null;
        adapter.destroyItem(this, row, col, old);
    }

    private void show(int r, int c) {
        row = 0;
        col = 0;
        if (adapter == null) return;
        int rows = adapter.getRowCount();
        if (rows <= 0) return;
        r = Math.max(0, Math.min(r, rows - 1));
        int cols = adapter.getColumnCount(r);
        row = r;
        if (cols <= 0) return;
        col = Math.max(0, Math.min(c, cols - 1));
        // Only this one page is ever instantiated; the real pager also instantiates the
        // neighbouring pages within its offscreen page count.
        page = adapter.instantiateItem(this, row, col);
    }
}
