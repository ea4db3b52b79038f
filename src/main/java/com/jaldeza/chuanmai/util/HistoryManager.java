/*
 * Keeps a last-in, first-out stack of History entries, shared through getInstance. push adds to
 * the top. pop returns the top and removes it only when shouldRemove is true, so pop(false) just
 * peeks; on an empty stack it returns null. popAll empties the stack.
 */
package com.jaldeza.chuanmai.util;

import com.jaldeza.chuanmai.model.History;

import java.util.ArrayList;

public class HistoryManager {
    private static HistoryManager instance;
    private ArrayList<History> stack;

    public static HistoryManager getInstance() {
        if (instance == null) {
            instance = new HistoryManager();
        }

        return instance;
    }

    public HistoryManager() {
        stack = new ArrayList<>();
    }

    public void push(History history) {
        stack.add(history);
    }

    public History pop(boolean shouldRemove) {
        int index = stack.size() - 1;
        if (index < 0) { return null; }

        History history = stack.get(index);
        if (shouldRemove) {
            stack.remove(index);
        }

        return history;
    }

    public boolean historyExist() {
        return stack.size() > 0;
    }

    public void popAll() {
        stack.clear();
    }
}
