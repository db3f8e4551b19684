/*
 * Stand-in for the SlideAndDragListView library (com.yydcdut.sdlv), which no registry here serves:
 * one button of a slid row. Direction -1 puts it on the row's right side, shown by sliding the row
 * to the left; 1 puts it on the left side, shown by sliding to the right.
 */
package com.yydcdut.sdlv;

import android.graphics.drawable.Drawable;

public class MenuItem {

    int width;
    Drawable background;
    Drawable icon;
    int direction;

    public static class Builder {

        private final MenuItem item = new MenuItem();

        public Builder setWidth(int width) {
            item.width = width;
            return this;
        }

        public Builder setBackground(Drawable background) {
            item.background = background;
            return this;
        }

        public Builder setDirection(int direction) {
            item.direction = direction;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            item.icon = icon;
            return this;
        }

        public MenuItem build() {
            return item;
        }
    }
}
