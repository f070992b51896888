/*
 * RecyclerView adapter that shows each SelectableItem as a label and a checkbox, keeping at most
 * one item selected. The selection is kept in two places: the checked flags on the items and
 * MainActivity's selected index, read through getSelectedIndex and set through selectConfig. A
 * checkbox change or a tap on the label clears the old selection and marks the new item. Either
 * path then reports the new index to the activity, asks it to save the list, and refreshes the
 * affected rows. The items list is held by reference, so positions, the activity's index and the
 * caller's list all refer to the same entries.
 */
package app.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorix.vtpnva.MainActivity;

import java.util.List;

public class SelectableListAdapter extends RecyclerView.Adapter {

    private List<SelectableItem> items;
    /**
     * onBindItem casts this to MainActivity without a check, so rows can only be bound with a
     * MainActivity context; other methods test the type first.
     */
    private Context context;

    public SelectableListAdapter(List<SelectableItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    /**
     * Looks up the two child views once per inflated row so that rebinding does not search the
     * view tree again.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        CheckBox checkBox;

        public ItemViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(IdRes.itemCheckBoxId);
            label = itemView.findViewById(IdRes.itemLabelId);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.itemLayout, parent, false);
        return new ItemViewHolder(itemLayoutView);
    }

    public void onBindItem(final ItemViewHolder holder, final int position) {
        SelectableItem item = items.get(position);
        holder.label.setText(item.getText());

        // A checked item gets the selected background and text colours; an unchecked one gets a
        // transparent background and the platform's light primary text colour.
        if (item.isChecked()) {
            holder.label.setBackgroundColor(ContextCompat.getColor(context, ColorRes.colorSelected));
            holder.label.setTextColor(ContextCompat.getColor(context, ColorRes.colorSelectedText));
        } else {
            holder.label.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            holder.label.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_light));
        }

        if (item.isHighlighted()) {
            holder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableRes.checkedDrawable, 0);
        } else {
            holder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // The old listener is removed first because holders are recycled; otherwise restoring this
        // item's state would fire onItemChecked and change the selection.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(item.isChecked());
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                onItemChecked(holder, buttonView, isChecked));

        MainActivity activity = (MainActivity) context;

        // A new touch listener and GestureDetector are created on every bind, replacing those left
        // by the previous item bound to this holder.
        holder.label.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // getAdapterPosition returns -1 when the holder is no longer bound, and the
                    // tap is then ignored.
                    int iPos = holder.getAdapterPosition();
                    if (iPos != -1) {
                        // Checking the box fires onItemChecked, which already updates the
                        // selection; if the box was already checked, CompoundButton does not
                        // notify, and only the steps below run.
                        holder.checkBox.setChecked(true);
                        int previousSelectedIndex = activity.getSelectedIndex();
                        // The bounds check skips a stale index, for example a stored 4 after the
                        // list shrank to 3 items.
                        if (previousSelectedIndex != -1 && previousSelectedIndex < items.size()) {
                            items.get(previousSelectedIndex).setChecked(false);
                            notifyItemChanged(previousSelectedIndex);
                        }
                        items.get(iPos).setChecked(true);
                        activity.selectConfig(iPos);
                        notifyItemChanged(iPos);
                        saveConfigList();
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // A double tap selects the item in exactly the same way as a confirmed single
                    // tap.
                    int iPos = holder.getAdapterPosition();
                    if (iPos != -1) {
                        holder.checkBox.setChecked(true);
                        int previousSelectedIndex = activity.getSelectedIndex();
                        if (previousSelectedIndex != -1 && previousSelectedIndex < items.size()) {
                            items.get(previousSelectedIndex).setChecked(false);
                            notifyItemChanged(previousSelectedIndex);
                        }
                        items.get(iPos).setChecked(true);
                        activity.selectConfig(iPos);
                        notifyItemChanged(iPos);
                        saveConfigList();
                    }
                    return true;
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector tells single taps from double taps; onSingleTapConfirmed fires only
                // when no second tap follows in time.
                gestureDetector.onTouchEvent(event);
                // Returning true consumes every touch event, so the label's own click and
                // long-press handling never runs.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Example: item 2 is selected and the user checks item 4. Item 2 is unchecked and
     * clearSelection resets every item and the activity index. Item 4 is then marked,
     * selectConfig(4) and a save follow, and every row is rebound. Unchecking an item leaves
     * nothing marked and calls selectConfig(-1).
     */
    private void onItemChecked(ItemViewHolder holder, CompoundButton buttonView, boolean isChecked) {
        int iPos = holder.getAdapterPosition();
        if (iPos == -1) return;
        if (context instanceof MainActivity) {
            int previousSelectedIndex = ((MainActivity) context).getSelectedIndex();
            if (previousSelectedIndex != -1 && previousSelectedIndex < items.size()) {
                items.get(previousSelectedIndex).setChecked(false);
                notifyItemChanged(previousSelectedIndex);
            }
        }
        clearSelection();
        // Written after clearSelection so that the new state is not wiped by the reset.
        items.get(iPos).setChecked(isChecked);

        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            activity.selectConfig(isChecked ? iPos : -1);
            activity.saveConfigList();
        }
        // A full refresh is used because clearSelection may have changed the state of any row.
        notifyDataSetChanged();
    }

    /**
     * Unchecks every item, then resets the activity's index to -1 when the context is a
     * MainActivity.
     */
    private void clearSelection() {
        for (SelectableItem item : items) {
            item.setChecked(false);
        }

        if (context instanceof MainActivity) {
            ((MainActivity) context).selectConfig(-1);
        }
    }

    /**
     * Persisting is delegated to the activity and does nothing for any other context.
     */
    private void saveConfigList() {
        if (context instanceof MainActivity) {
            ((MainActivity) context).saveConfigList();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ItemViewHolder instances.
        onBindItem((ItemViewHolder) holder, position);
    }
}
