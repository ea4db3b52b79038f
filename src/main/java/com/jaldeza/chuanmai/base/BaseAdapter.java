package com.jaldeza.chuanmai.base;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter holding the caller's item list and a separate filtered copy that the rows are bound
 * from. An empty list still shows one row, for the holder's empty placeholder.
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ArrayList<T> itemList = new ArrayList<>();
    public ArrayList<T> filteredList = new ArrayList<>();
    protected Handler parentHandler;

    public BaseAdapter(Handler parentHandler) {
        this.parentHandler = parentHandler;
    }

    /**
     * itemList keeps the caller's list itself; filteredList gets a new copy of it. null gives two
     * empty lists. Does not notify.
     */
    public void setItems(ArrayList<T> items) {
        itemList = (items != null) ? items : new ArrayList<T>();
        filteredList = new ArrayList<>(itemList);
    }

    /**
     * For callers holding a List (ProfileFragment.reloadInfo): passes it on to the ArrayList form,
     * so a subclass's override still runs. null still goes to the ArrayList form.
     */
    @SuppressWarnings("unchecked")
    public void setItems(List<T> items) {
        setItems(items instanceof ArrayList ? (ArrayList<T>) items : new ArrayList<>(items));
    }

    @Override
    public int getItemCount() {
        return (filteredList == null || filteredList.isEmpty()) ? 1 : filteredList.size();
    }

    /**
     * Binds the item at the position into a BaseHolder. The placeholder row of an empty list is
     * left to the subclass.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BaseHolder && filteredList != null && position < filteredList.size()) {
            ((BaseHolder<T>) holder).initWith(filteredList.get(position));
        }
    }
}
