/*
 * Stand-in for the SlideAndDragListView library (com.yydcdut.sdlv), which no registry here serves:
 * the buttons that a slid row shows.
 */
package com.yydcdut.sdlv;

import java.util.ArrayList;
import java.util.List;

public class Menu {

    final List<MenuItem> items = new ArrayList<>();

    /** wannaOver (whether the buttons' backgrounds are drawn over the row) is not used here. */
    public Menu(boolean wannaOver) {
    }

    public void addItem(MenuItem item) {
        items.add(item);
    }
}
