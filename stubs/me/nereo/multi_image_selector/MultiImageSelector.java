/*
 * Stand-in for the multi-image-selector library, which no registry here serves: a small picker
 * (MultiImageSelectorActivity) over the image files on external storage that returns the checked
 * paths as the string array list "select_result".
 */
package me.nereo.multi_image_selector;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class MultiImageSelector {

    public static final String EXTRA_RESULT = "select_result";

    private int count = 9;
    private boolean multi = false;
    private ArrayList<String> origin = new ArrayList<>();

    public static MultiImageSelector create(Context context) {
        return new MultiImageSelector();
    }

    /** There is no camera entry in this picker. */
    public MultiImageSelector showCamera(boolean show) {
        return this;
    }

    public MultiImageSelector count(int count) {
        this.count = count;
        return this;
    }

    public MultiImageSelector multi() {
        multi = true;
        return this;
    }

    public MultiImageSelector origin(ArrayList<String> origin) {
        this.origin = origin;
        return this;
    }

    public void start(Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_COUNT, multi ? count : 1);
        intent.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_ORIGIN, origin);
        fragment.startActivityForResult(intent, requestCode);
    }
}
