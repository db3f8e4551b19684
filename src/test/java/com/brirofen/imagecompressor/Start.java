/*
 * Starts MainActivity, then prints its title, the titles of the options menu items, and a line for
 * each visible widget inside fragment_container. Spinners, text fields, buttons and plain text
 * each print one line, and other view groups are walked recursively.
 */
package com.brirofen.imagecompressor;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and prints what its first screen shows. Run it with
 * mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Title: " + activity.getTitle());
        // A MenuBuilder gives onCreateOptionsMenu a menu to fill without any action bar.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu item: " + menu.getItem(i).getTitle());
        }
        print(activity.findViewById(R.id.fragment_container));
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The order of checks matters. EditText and Button are TextViews, so they are tested
        // before TextView, and Spinner is a ViewGroup, so it prints one line and its children
        // aren't walked.
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            System.out.println("Output format: " + spinner.getSelectedItem() + " (of " + spinner.getCount() + ")");
        } else if (view instanceof EditText) {
            System.out.println("Field: " + ((EditText) view).getHint());
        } else if (view instanceof Button) {
            System.out.println("Button: " + ((Button) view).getText() + (view.isEnabled() ? "" : " (off)"));
        } else if (view instanceof TextView) {
            System.out.println("Text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
