package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for androidx's RecyclerView (not served by the registries here): a vertical list that
 * keeps one row per adapter item, made by onCreateViewHolder and filled by onBindViewHolder. Rows
 * are not recycled.
 */
public class RecyclerView extends LinearLayout {
    private final List<ViewHolder> rows = new ArrayList<>();
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Unlike androidx's RecyclerView, which needs a LayoutManager and makes rows in a later layout
     * pass, this stub creates and binds every row at once.
     */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        bindAll();
    }

    @SuppressWarnings("unchecked")
    private void bind(int position) {
        adapter.onBindViewHolder(rows.get(position), position);
    }

    private void bindAll() {
        int count = adapter.getItemCount();
        while (rows.size() > count) {
            ViewHolder row = rows.remove(rows.size() - 1);
            row.position = -1;
            removeView(row.itemView);
        }
        while (rows.size() < count) {
            ViewHolder row = adapter.onCreateViewHolder(this, 0);
            row.position = rows.size();
            rows.add(row);
            addView(row.itemView);
        }
        for (int i = 0; i < count; i++) bind(i);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyItemChanged(int position) {
            if (recyclerView != null && position >= 0 && position < recyclerView.rows.size()) {
                recyclerView.bind(position);
            }
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) recyclerView.bindAll();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        private int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }
}
