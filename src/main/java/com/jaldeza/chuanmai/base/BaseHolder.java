package com.jaldeza.chuanmai.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder that remembers the item it was last bound to (null allowed).
 */
public class BaseHolder<T> extends RecyclerView.ViewHolder {
    protected T item;

    public BaseHolder(View itemView) {
        super(itemView);
    }

    public void initWith(T item) {
        this.item = item;
    }
}
