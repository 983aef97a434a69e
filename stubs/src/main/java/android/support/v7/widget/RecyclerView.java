/** Stand-in for the support library's RecyclerView: a vertical LinearLayout showing one bound item view per position. */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout {
    private Adapter<?> adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setLayoutManager(LayoutManager layout) {
        this.layoutManager = layout;
    }

    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        removeAllViews();
        if (adapter != null) bindAll(adapter);
    }

    /**
     * Creates and binds a holder for every position at once and ignores the layout manager; the
     * real RecyclerView binds only the items that fit on screen, during layout, and reuses
     * holders.
     */
    private <VH extends ViewHolder> void bindAll(Adapter<VH> a) {
        for (int p = 0; p < a.getItemCount(); p++) {
            VH holder = a.onCreateViewHolder(this, 0);
            holder.position = p;
            a.onBindViewHolder(holder, p);
            addView(holder.itemView);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
    }
}
