/*
 * Shows SelectableItem rows in a RecyclerView, each with a title, an icon and a check mark, and
 * keeps the selected items in a separate list. A shared click listener reads the item that bind
 * stored in the row's tag and calls toggleItem. toggleItem applies the single- or multi-select
 * rule, refreshes the affected rows and passes the selection to the listener. allowDeselect
 * decides whether the only selected item can be cleared by tapping it. Items are matched by
 * instance, since SelectableItem does not override equals; selectIds is the exception and matches
 * by id.
 */
package com.bridaren.mood.custom;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridaren.mood.R;
import com.bridaren.mood.util.FontManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<SelectableItem> items = new ArrayList<>();
    private ArrayList<SelectableItem> selectedItems = new ArrayList<>();
    private boolean multiSelect;
    private boolean allowDeselect;
    private SelectionListener selectionListener;

    public SelectionAdapter(boolean multiSelect, boolean allowDeselect, @NonNull SelectionListener selectionListener) {
        this.multiSelect = multiSelect;
        this.allowDeselect = allowDeselect;
        this.selectionListener = selectionListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.list_item_keyboard, parent, false);
        return new KeyViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof KeyViewHolder) {
            // A row shows its check mark when the same item instance is in selectedItems.
            SelectableItem infoItem = items.get(position);
            ((KeyViewHolder) holder).bind(infoItem, selectedItems.indexOf(infoItem) >= 0);
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    public void addItems(List<SelectableItem> items) {
        int index = this.items.size();
        // Appends a copy of the list and notifies only the new range, starting at the old size; an
        // empty list notifies a zero-length range.
        this.items.addAll(new ArrayList<>(items));
        notifyItemRangeInserted(index, items.size());
    }

    public void addItems(SelectableItem... items) {
        addItems(Arrays.asList(items));
    }


    /**
     * Replaces all items and clears the selection without calling the listener.
     */
    public void setItems(ArrayList<SelectableItem> items) {
        this.items.clear();
        this.items.addAll(items);
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public void selectByIds(Long... ids) {
        selectIds(new ArrayList<>(Arrays.asList(ids)));
    }

    /**
     * Replaces the selection with each item whose id is in ids, without calling the listener; the
     * long id is boxed, so the check uses Long equality.
     */
    public void selectIds(ArrayList<Long> ids) {
        selectedItems.clear();
        for (int i = 0; i < items.size(); i++) {
            SelectableItem item = items.get(i);
            if (ids.contains(item.getId()))
                selectedItems.add(item);
        }
        notifyDataSetChanged();
    }

    public interface SelectionListener {
        void onSelectionChanged(List<SelectableItem> selectedItems);
    }


    public class KeyViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView icon;
        private View check;

        public KeyViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(android.R.id.icon);
            title = (TextView) itemView.findViewById(android.R.id.title);
            check = itemView.findViewById(R.id.check);

            title.setTypeface(FontManager.getRegularTypeface(itemView.getContext().getAssets()));

            // Set once per holder; bind updates the tag, so a recycled row acts on the item it
            // currently shows.
            itemView.setOnClickListener(clickListener);
        }

        public void bind(SelectableItem item, boolean selected) {
            itemView.setTag(item);

            title.setText(item.getTitle());
            icon.setImageResource(item.getIcon());
            check.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    }


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null && v.getTag() instanceof SelectableItem) {
                toggleItem((SelectableItem) v.getTag());
            }
        }
    };

    /**
     * Tapping a selected item removes it, unless it is the only selection and allowDeselect is
     * false. Tapping an unselected item in single-select mode first clears every selection and
     * refreshes those rows, then adds the item. An item that is not in items can still be toggled,
     * but there is no row to refresh.
     */
    public void toggleItem(SelectableItem keyItem) {
        boolean selected = selectedItems.indexOf(keyItem) >= 0;
        int index = items.indexOf(keyItem);
        if (selected) {
            if (selectedItems.size() != 1 || allowDeselect || keyItem != selectedItems.get(0)) {
                selectedItems.remove(keyItem);

                if (index >= 0)
                    notifyItemChanged(index);
            }
        } else {
            if (!multiSelect) {
                // Walks backwards so that removals do not shift the indexes still to be visited.
                for (int i = selectedItems.size() - 1; i >= 0; i--) {
                    SelectableItem item = selectedItems.get(i);
                    if (selectedItems.remove(item)) {
                        int idx = items.indexOf(item);
                        if (idx >= 0)
                            notifyItemChanged(idx);
                    }
                }
            }
            selectedItems.add(keyItem);
            if (index >= 0)
                notifyItemChanged(index);
        }

        // The listener receives the live list, which later toggles change; getSelectedItems
        // returns a copy instead.
        if (selectionListener != null && selectedItems != null)
            selectionListener.onSelectionChanged(selectedItems);
    }

    public ArrayList<SelectableItem> getSelectedItems() {
        return new ArrayList<>(selectedItems);
    }

    public static class MoodItem extends SelectableItem {

        public MoodItem(int key, int icon, String title) {
            super(key, icon, title);
        }
    }

    public static class LabelItem extends SelectableItem {
        public LabelItem(long key, int icon, String title) {
            super(key, icon, title);
        }
    }

    public static class SelectableItem {
        private long id;
        private int icon;
        private String title;

        public SelectableItem(long key, int icon, String title) {
            this.id = key;
            this.icon = icon;
            this.title = title;
        }

        public long getId() {
            return id;
        }

        public int getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }
    }


}
