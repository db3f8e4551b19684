/*
 * Shows a list of image entries received in the "mAppList" intent extra and lets the user reorder,
 * sort, preview, crop and delete them before sending the list back. mAppList is the one backing
 * list: the adapter reads it, and the sort, drag, crop and delete handlers change it in place,
 * then call notifyDataSetChanged so the rows and their numbers are drawn again. onCreate applies
 * the saved locale, loads the list, builds the swipe menu and only then binds the adapter, because
 * getCount reads mAppList. Back and the home arrow both return the current order with RESULT_OK
 * under the "mListView" extra.
 */
package com.brirofen.imagecompressor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.yalantis.ucrop.UCrop;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The activity is itself the click, drag, slide, menu, delete and scroll listener, registered in
 * initUiAndListener. The long-click, scroll and slide callbacks do nothing.
 */
public class ItemDragActivityAfterQ extends AppCompatActivity
        implements AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener,
    AbsListView.OnScrollListener,
    SlideAndDragListView.OnDragDropListener,
    SlideAndDragListView.OnSlideListener,
    SlideAndDragListView.OnMenuItemClickListener,
    SlideAndDragListView.OnItemDeleteListener
{
    private static final String TAG = "ItemDragActivityAfterQ";
    private SlideAndDragListView mListView;
    /**
     * Holds the entry that was picked up in onDragViewStart, so onDragViewDown can write it into
     * the slot where the drag ends.
     */
    private String mDraggedEntity = "";
    public ArrayList<String> mAppArrayList;

    private Menu mMenu;
    private Toast mToast;

    /**
     * Ordered entry strings shown by mAdapter. Its order is what gets returned to the caller.
     */
    public ArrayList<String> mAppList;
    /**
     * Index of the row whose entry a successful crop replaces in onActivityResult. It is set just
     * before UCrop starts.
     */
    private int croppedPosition = 0;
    private String croppedFilePath = "";

    /**
     * Picks a BitmapFactory decode divisor by dividing each raw dimension by the larger requested
     * dimension. For a 6000x4000 image and 2000x2000: height ratio round(4000/2000)=2, width ratio
     * round(6000/2000)=3, so the result is 3. If both dimensions already fit, the result is 1. It
     * can round to 0, which BitmapFactory treats as 1.
     */
    static public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // options must already hold the bounds from a decode with inJustDecodeBounds set,
        // otherwise outHeight and outWidth are not filled in.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to the larger requested dimension
            final float maximum = (reqHeight > reqWidth) ? reqHeight : reqWidth;
            final int heightRatio = Math.round((float) height / maximum );
            final int widthRatio  = Math.round((float) width  / maximum );

            // Choose the larger ratio as inSampleSize value
            inSampleSize = (heightRatio <= widthRatio) ? widthRatio : heightRatio;
        }

        return inSampleSize;
    }

    /**
     * Builds a string of the given length from digits only, or from digits plus lowercase letters.
     * The whole string is drawn again until at least two of its characters are digits. In
     * digits-only mode the first pass always ends the loop for any length of two or more.
     */
    public static String createRandom(boolean numberOnly, int length) {
        String retStr = "";
        String strTable = numberOnly ? "1234567890" : "1234567890abcdefghijkmnpqrstuvwxyz";
        int len = strTable.length();

        // The name reads backwards: true means draw again, and it is cleared once the digit count
        // reaches two.
        boolean bDone = true;

        // Repeat until the result contains at least two digits
        do {
            retStr = "";
            int count = 0;
            for (int i = 0; i < length; i++) {
                double dblR = Math.random() * len;
                int intR = (int) Math.floor(dblR);
                char c = strTable.charAt(intR);
                if (('0' <= c) && (c <= '9')) {
                    count++;
                }
                retStr += strTable.charAt(intR);
            }
            if (count >= 2) {
                bDone = false;
            }
        } while (bDone);

        return retStr;
    }

    /**
     * Reads the DISPLAY_NAME column from the first row of a content-resolver query on the entry.
     * If there is no row or anything throws, the result is "tempfile.jpg".
     */
    public String getFileNameFromUri(String filepath) {
        String result = "tempfile.jpg";
        try {
            Uri uri = Uri.parse(filepath);
            Cursor cursor = getContentResolver().query(uri, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
            cursor.close();
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * Reads the SIZE column of the entry's first query row as text and parses it. A missing row, a
     * null size or a failed query all give 0.
     */
    public Long getFileSizeFromUri(String filepath) {
        String result = "0";
        try {
            Uri uri = Uri.parse(filepath);
            Cursor cursor = getContentResolver().query(uri, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (!cursor.isNull(sizeIndex)) {
                    result = cursor.getString(sizeIndex);
                }
            }
            cursor.close();
        } catch (Throwable e) {
        }
        return Long.valueOf(result);
    }

    /**
     * Sort codes taken by performSortOperation. Each ASC/DESC pair uses the same key in opposite
     * directions.
     */
    static final int NAME_ASC   = 0;
    static final int NAME_DESC  = 1;
    static final int DATE_ASC   = 2;
    static final int DATE_DESC  = 3;
    static final int SIZE_ASC   = 4;
    static final int SIZE_DESC  = 5;
    static final int NUMBER_ASC = 6;
    static final int NUMBER_DESC= 7;

    /**
     * type must be one of the constants above. Any other value leaves the list unchanged.
     */
    public void performSortOperation(int type, ArrayList<String> arrayList) {
        switch (type) {
            case NAME_ASC:
                sortByNameAsc(arrayList);
                break;
            case NAME_DESC:
                sortByNameDesc(arrayList);
                break;
            case DATE_ASC:
                sortByDateAsc(arrayList);
                break;
            case DATE_DESC:
                sortByDateDesc(arrayList);
                break;
            case SIZE_ASC:
                sortBySizeAsc(arrayList);
                break;
            case SIZE_DESC:
                sortBySizeDesc(arrayList);
                break;
            case NUMBER_ASC:
                sortByNumberAsc(arrayList);
                break;
            case NUMBER_DESC:
                sortByNumberDesc(arrayList);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a sort key from every digit in the name, joined in order, with leading zeros
     * stripped. "IMG_2023_0045.jpg" gives "20230045", which is 20230045. A name with no digits, or
     * with only zeros, gives 0.
     */
    private static long getNumberFromStr(String fileName) {
        long longName = 0;

        if (fileName != null && !fileName.equals("")) {
            String numStr = "";
            for (int ii = 0; ii<fileName.length(); ii++) {
                if (fileName.charAt(ii)>='0' && fileName.charAt(ii)<='9') {
                    numStr = numStr + fileName.charAt(ii);
                }
            }
            numStr = numStr.replaceAll("^(0+)", "");

            if (numStr != null && !numStr.equals("")) {
                try {
                    // Digit strings that would overflow a long are mapped to values
                    // near the top of the range, keeping longer strings ordered last
                    int expectedLength = 19;
                    String numberString = numStr;
                    String firstBit = "9223372036";
                    int compareLength = 19;
                    if (numberString.length() > compareLength) {
                        int numLength = numberString.length();
                        if(numLength > 84) numLength = 84;
                        numberString = numberString.substring(0, compareLength - 12);
                        numberString = firstBit + String.valueOf(numLength) + numberString;
                    } else if (numberString.length() == expectedLength) {
                        String sub1 = numberString.substring(0, 12);
                        String sub2 = "922337203619";
                        if (Long.parseLong(sub1) > Long.parseLong(sub2)) {
                            numberString = "9223372036190000000";
                        }
                    }
                    longName = Long.parseLong(numberString);
                } catch (Exception e) {
                    longName = 0;
                }
            }
        }
        return longName;
    }

    /**
     * Compares display names by String.compareTo, so uppercase letters sort before lowercase. Each
     * comparison runs two content-resolver queries. Collections.sort is stable, so equal names
     * keep their current relative order.
     */
    private void sortByNameAsc(ArrayList<String> arrayList) {
        Collections.sort(arrayList, new Comparator<String>() {
            @Override
            public int compare(String f1, String f2) {
                return getFileNameFromUri(f1).compareTo(getFileNameFromUri(f2));
            }
        });
    }

    private void sortByNameDesc(ArrayList<String> arrayList) {
        Collections.sort(arrayList, new Comparator<String>() {
            @Override
            public int compare(String f1, String f2) {
                return getFileNameFromUri(f2).compareTo(getFileNameFromUri(f1));
            }
        });
    }

    /**
     * The keys come from getNumberFromStr on the display name, so "IMG_9.jpg" (9) sorts before
     * "IMG_10.jpg" (10), unlike the name sort.
     */
    private void sortByNumberAsc(ArrayList<String> arrayList) {
        Collections.sort(arrayList, new Comparator<String>() {
            @Override
            public int compare(String f1, String f2) {
                Long i1 = Long.valueOf(getNumberFromStr(getFileNameFromUri(f1)));
                Long i2 = Long.valueOf(getNumberFromStr(getFileNameFromUri(f2)));
                return i1.compareTo(i2);
            }
        });
    }

    private void sortByNumberDesc(ArrayList<String> arrayList) {
        Collections.sort(arrayList, new Comparator<String>() {
            @Override
            public int compare(String f1, String f2) {
                Long i1 = Long.valueOf(getNumberFromStr(getFileNameFromUri(f1)));
                Long i2 = Long.valueOf(getNumberFromStr(getFileNameFromUri(f2)));
                return i2.compareTo(i1);
            }
        });
    }

    /**
     * Treats each entry as a filesystem path and compares File.lastModified values. That method
     * returns 0 for a path that does not exist.
     */
    private void sortByDateAsc(ArrayList<String> arrayList) {
        Collections.sort(arrayList, new Comparator<String>() {
            @Override
            public int compare(String f1, String f2) {
                return Long.valueOf(new File(f1).lastModified()).compareTo(new File(f2).lastModified());
            }
        });
    }

    private void sortByDateDesc(ArrayList<String> arrayList) {
        Collections.sort(arrayList, new Comparator<String>() {
            @Override
            public int compare(String f1, String f2) {
                return Long.valueOf(new File(f2).lastModified()).compareTo(new File(f1).lastModified());
            }
        });
    }

    /**
     * The keys are the SIZE column values from getFileSizeFromUri, so entries with an unknown size
     * count as 0 and sort first.
     */
    private void sortBySizeAsc(ArrayList<String> arrayList) {
        Collections.sort(arrayList, new Comparator<String>() {
            @Override
            public int compare(String f1, String f2) {
                return getFileSizeFromUri(f1).compareTo(getFileSizeFromUri(f2));
            }
        });
    }

    private void sortBySizeDesc(ArrayList<String> arrayList) {
        Collections.sort(arrayList, new Comparator<String>() {
            @Override
            public int compare(String f1, String f2) {
                return getFileSizeFromUri(f2).compareTo(getFileSizeFromUri(f1));
            }
        });
    }

    void openImage(String strUri) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Show a downsampled preview of the image in a dialog
                Uri uri = Uri.parse(strUri);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first pass reads only the dimensions, which calculateInSampleSize needs.
                // The bitmap it returns is not used.
                options.inJustDecodeBounds = true;
                ParcelFileDescriptor imageDescriptor =
                        getContentResolver().openFileDescriptor(uri, "r");
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(
                        imageDescriptor.getFileDescriptor(), null, options);
                imageDescriptor.close();

                int reqWidth = 2000;
                int reqHeight = 2000;

                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;

                // A second descriptor is opened so the full decode starts reading from the
                // beginning of the stream.
                ParcelFileDescriptor imageDescriptor2 =
                        getContentResolver().openFileDescriptor(uri, "r");
                bitmap = BitmapFactory.decodeFileDescriptor(imageDescriptor2.getFileDescriptor(), null, options);
                imageDescriptor2.close();

                ImageView imageView = new ImageView(this);
                imageView.setImageBitmap(bitmap);

                new MaterialDialog.Builder(this)
                        .positiveText(R.string.dismiss)
                        .customView(imageView, false)
                        .show();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri uri = Uri.parse(strUri);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(uri, "image/*");
                startActivity(intent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File imageFile = new File(strUri);

                // The authority string has to match a provider declared for the app, or
                // getUriForFile throws and the toast is shown.
                Uri imageUri = FileProvider.getUriForFile(
                        this, "com.brirofen.imagecompressor.fileprovider", imageFile);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(imageUri, "image/*");
                startActivity(intent);
            } else {
                File file = new File(strUri);
                if (file.isFile()) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "image/*");
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open file.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the text up to and including the last '/', so "/sdcard/Pictures/a.jpg" gives
     * "/sdcard/Pictures/". An empty input, or one with no slash, gives "".
     */
    public String getFilePathOnly(String fileFullname) {
        String retValue = "";

        if (TextUtils.isEmpty(fileFullname)) {
            return "";
        }

        int idx = fileFullname.lastIndexOf("/");
        if (idx != -1) {
            retValue = fileFullname.substring(0, idx + 1);
        }

        return retValue;
    }

    /**
     * Returns the text after the last '/', so "/x/y/a.jpg" gives "a.jpg". A null or empty path, or
     * one with no slash, gives "IMG_" followed by 10 random digits.
     */
    public String getFileName(String path) {
        String result = "";
        if (path != null && path.length() > 0) {
            int dot = path.lastIndexOf('/');
            int len = path.length();
            if (dot == -1 || len == -1) {
                result = "IMG_" + createRandom(true, 10);
            } else {
                result = path.substring(dot + 1, len);
            }
        } else {
            result = "IMG_" + createRandom(true, 10);
        }
        return result;
    }

    /**
     * Cuts at the last dot, so "a.b.jpg" gives "a.b" and ".jpg" gives "". A name with no dot comes
     * back unchanged. A null or empty name gives a random "IMG_" name.
     */
    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        } else {
            return "IMG_" + createRandom(true, 10); // random
        }
        return filename;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String pref_value = pref.getString("languagePref", "0");
        String languageChangedPref = pref.getString("languageChangedPre", "0");

        // The saved language is applied only when the "languageChangedPre" flag is "1". It runs
        // before super.onCreate and setContentView, so strings inflated afterwards use the new
        // locale.
        if (pref_value != null && !pref_value.equals("")) {
            if (languageChangedPref.equals("1")) {
                Locale myLocale = null;
                // "zh-rCN" is mapped to language zh and country CN. "0" keeps the device default,
                // and any other value is used as a bare language code.
                if (pref_value.equals("zh-rCN")) {
                    myLocale = new Locale("zh", "CN");
                } else if (pref_value.equals("0")) {
                    myLocale = Locale.getDefault();
                } else {
                    myLocale = new Locale(pref_value);
                }

                Resources res = getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                conf.locale = myLocale;
                res.updateConfiguration(conf, dm);
            }
        }

        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_sort_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_sdlv);

        // prepare data
        initData();
        initMenu();
        initUiAndListener();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sort2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (isFinishing()) {
            return super.onOptionsItemSelected(item);
        }

        // Each sort item reorders mAppList in place. The refresh then redraws the names and the
        // row numbers, which are computed from position.
        if (itemId == R.id.menu_sortByNameASC2) {
            performSortOperation(NAME_ASC, mAppList);
            mAdapter.notifyDataSetChanged();
            return true;
        }

        else if (itemId == R.id.menu_sortByNameDESC2) {
            performSortOperation(NAME_DESC, mAppList);
            mAdapter.notifyDataSetChanged();
            return true;
        }

        else if (itemId == R.id.menu_sortBySizeASC2) {
            performSortOperation(SIZE_ASC, mAppList);
            mAdapter.notifyDataSetChanged();
            return true;
        }

        else if (itemId == R.id.menu_sortBySizeDESC2) {
            performSortOperation(SIZE_DESC, mAppList);
            mAdapter.notifyDataSetChanged();
            return true;
        }

        else if (itemId == R.id.menu_sortByNumberASC2) {
            performSortOperation(NUMBER_ASC, mAppList);
            mAdapter.notifyDataSetChanged();
            return true;
        }

        else if (itemId == R.id.menu_sortByNumberDESC2) {
            performSortOperation(NUMBER_DESC, mAppList);
            mAdapter.notifyDataSetChanged();
            return true;
        }

        else if (itemId == android.R.id.home) {

            // Same result as onBackPressed. The list goes out under "mListView", not under the
            // "mAppList" key it arrived with.
            Intent intent = new Intent();
            intent.putStringArrayListExtra("mListView", this.mAppList);
            setResult(RESULT_OK, intent);

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void initData() {
        mAppList = new ArrayList<>();
        // The list from the intent replaces the empty list made on the line before, so the
        // caller's entries become the backing list.
        mAppList = getIntent().getStringArrayListExtra("mAppList");
    }

    protected BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mAppList.size();
        }

        @Override
        public Object getItem(int position) {
            return mAppList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the entry string's hash, so two identical entries get the same id.
            return mAppList.get(position).hashCode();
        }

        // Shared by every row's handle icon. The handle's tag holds the row position, so any touch
        // on the handle starts a drag of that row. Returning false lets the event go on to the
        // view.
        private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Object obj = v.getTag();
                if ((obj != null) && (obj instanceof Integer)) {
                    int position = ((Integer) obj).intValue();
                    mListView.startDrag(position);
                }
                return false;
            }
        };

        // Caches a row's views in the row's tag so recycled rows skip the findViewById lookups.
        class CustomViewHolder {
            public TextView txtName;
            public TextView txtNum;
            public ImageView imgLogo2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CustomViewHolder holder;
            // A new row is inflated only when there is no recycled view. The touch listener is
            // attached once here, and the handle's tag is refreshed on every bind.
            if (convertView == null) {
                holder = new CustomViewHolder();
                convertView = LayoutInflater.from(ItemDragActivityAfterQ.this).inflate(R.layout.item_custom, null);
                holder.txtName = (TextView) convertView.findViewById(R.id.txt_item_edit);
                holder.txtNum = (TextView) convertView.findViewById(R.id.txt_item_num);
                holder.imgLogo2 = (ImageView) convertView.findViewById(R.id.img_item_edit2);
                holder.imgLogo2.setOnTouchListener(mOnTouchListener);
                convertView.setTag(holder);
            } else {
                holder = (CustomViewHolder) convertView.getTag();
            }
            String str = (String) getItem(position);
            final String fn = getFileNameFromUri(str);
            holder.txtName.setText(fn);
            holder.imgLogo2.setImageDrawable(Utils.getDrawable(ItemDragActivityAfterQ.this, R.drawable.ic_unfold_more_black_24dp));
            // The position is stored again on each bind because a recycled handle may have
            // belonged to another row.
            holder.imgLogo2.setTag(position);

            // Row numbers start at 1, so position 0 shows "1:".
            holder.txtNum.setText((position + 1) + ":");
            holder.txtNum.setTag(position);

            return convertView;
        }

    };

    /**
     * Builds the swipe menu with two buttons on the same direction (-1). Their add order fixes
     * their buttonPosition in onMenuItemClick: 0 is delete and 1 is crop. Each is 30 pixels wider
     * than the dimension resource.
     */
    public void initMenu() {
        mMenu = new Menu(true);
        com.yydcdut.sdlv.MenuItem deleteItem = new com.yydcdut.sdlv.MenuItem.Builder()
                .setWidth((int) getResources().getDimension(R.dimen.slv_item_bg_btn_width) + 30)
                .setBackground(Utils.getDrawable(this, R.drawable.btn_left0))
                .setDirection(-1)
                .setIcon(getResources().getDrawable(R.drawable.ic_delete_forever_white_24dp))
                .build();
        com.yydcdut.sdlv.MenuItem cropItem = new com.yydcdut.sdlv.MenuItem.Builder()
                .setWidth((int) getResources().getDimension(R.dimen.slv_item_bg_btn_width) + 30)
                .setBackground(Utils.getDrawable(this, R.drawable.btn_left1))
                .setDirection(-1)
                .setIcon(getResources().getDrawable(R.drawable.ic_baseline_crop_rotate_24))
                .build();
        mMenu.addItem(deleteItem);
        mMenu.addItem(cropItem);
    }

    public void initUiAndListener() {
        mListView = (SlideAndDragListView) findViewById(R.id.lv_edit);
        mListView.setMenu(mMenu);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnDragDropListener(this);
        mListView.setOnSlideListener(this);
        mListView.setOnMenuItemClickListener(this);
        mListView.setOnItemDeleteListener(this);
        mListView.setOnScrollListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The click position indexes mAppList directly.
        openImage(mAppList.get(position));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Drag callbacks keep mAppList in step with the rows on screen. Each move takes the entry out
     * at from and puts it in at to. Dragging A in [A,B,C] to the end goes 0→1 giving [B,A,C], then
     * 1→2 giving [B,C,A]. The drop then writes A at the final index.
     */
    @Override
    public void onDragViewStart(int position) {
        mDraggedEntity = mAppList.get(position);
    }

    @Override
    public void onDragDropViewMoved(int from, int to) {
        String item = mAppList.remove(from);
        mAppList.add(to, item);
    }

    @Override
    public void onDragViewDown(int position) {
        mAppList.set(position, mDraggedEntity);
    }

    /**
     * Button 0 only returns 2. The entry is removed later, in onItemDeleteAnimationFinished.
     * Button 1 starts a crop and returns 0.
     */
    @Override
    public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
        if (direction == -1) {
            switch (buttonPosition) {
                case 0: // remove, delete animation from bottom to top
                    return 2;
                case 1: // UCrop
                    try {
                        String inFileStr = mAppList.get(itemPosition);
                        Uri sourceUri = entryToUri(inFileStr);
                        // The output file in the app's files directory is named "cropped_" plus
                        // the source's display name. Cropping the same image again writes to the
                        // same file.
                        String outputImageFileName = "cropped_" + getFileNameFromUri(inFileStr);
                        Uri destinationUri = Uri.fromFile(new File(getFilesDir(), outputImageFileName));

                        // The row index is saved before the crop activity starts, because the
                        // result arrives later in onActivityResult. Any exception while starting
                        // the crop is ignored and the list stays unchanged.
                        croppedPosition = itemPosition;
                        croppedFilePath = destinationUri.toString();

                        UCrop.Options options = new UCrop.Options();
                        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                        // Output is JPEG at quality 100, and the crop frame can be resized freely.
                        options.setCompressionQuality(100);
                        options.setFreeStyleCropEnabled(true);
                        UCrop.of(sourceUri, destinationUri)
                                .withOptions(options)
                                .start(ItemDragActivityAfterQ.this);
                    } catch (Exception e) {
                    }
                    return 0;
            }
        }
        return 0;
    }

    /**
     * The Uri of a list entry. Entries here are content URI strings.
     */
    protected Uri entryToUri(String entry) {
        // Used to build the crop source. uriToEntry turns the crop output back into an entry, so a
        // subclass can override both to store entries in another form.
        return Uri.parse(entry);
    }

    /**
     * The list entry for a Uri, such as a crop's output.
     */
    protected String uriToEntry(Uri uri) {
        return uri.toString();
    }

    @Override
    public void onSlideOpen(View view, View parentView, int position, int direction) {
    }

    @Override
    public void onSlideClose(View view, View parentView, int position, int direction) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful UCrop result changes the list. The entry at croppedPosition is
        // replaced by the output file's URI string, and any error is ignored.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            try {
                Uri resultUri = UCrop.getOutput(data);

                mAppList.set(croppedPosition, uriToEntry(resultUri));

                mAdapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    }

    // 每个Item删除的时候触发
    @Override
    public void onItemDeleteAnimationFinished(View view, int position) {
        // The callback position counts list header rows, so the header count is subtracted to get
        // the index in mAppList.
        mAppList.remove(position - mListView.getHeaderViewsCount());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {

        Intent intent = new Intent();
        intent.putStringArrayListExtra("mListView", this.mAppList);
        setResult(RESULT_OK, intent);

        finish();
    }
}
