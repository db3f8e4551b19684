/*
 * Feeds an AdapterView from a list of FileInfo, one platform simple_list_item_1 row per entry
 * showing only its fileName; count and items are read from the list on each call.
 */
package com.brirofen.imagecompressor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the names of the given list, which the caller changes in place and then notifies.
 */
public class FileChooserAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<FileInfo> mFileLists;

    public FileChooserAdapter(Context context, ArrayList<FileInfo> fileLists) {
        mContext = context;
        mFileLists = fileLists;
    }

    @Override
    public int getCount() {
        return mFileLists.size();
    }

    @Override
    public FileInfo getItem(int position) {
        return mFileLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list view offers one; otherwise a new row is inflated
        // against parent without being attached to it.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).fileName);
        return convertView;
    }
}
