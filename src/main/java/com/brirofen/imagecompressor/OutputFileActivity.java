/*
 * Lists the images in the output folder that the parent activity's preferences name, and offers
 * open, delete, rename and share on each one. onCreate reads the preferences, makes sure the
 * folder exists, then builds the adapter over mFileLists. updateFileItems refills that same list
 * and notifies the adapter, and the directory-click, delete and rename paths all refresh through
 * it. Tapping a file opens an action dialog whose choice goes to openAllImages, deleteFile2,
 * renameFile or shareFile. Opening scans the chosen file with MediaScannerConnection and starts a
 * viewer for the resulting URI, falling back to openImage when an exception is thrown.
 */
package com.brirofen.imagecompressor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.brirofen.imagecompressor.adapter.FileChooserAdapter;
import com.brirofen.imagecompressor.adapter.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Output File Browser.
 */
public class OutputFileActivity extends OutputFolderActivity {
    private String SCAN_PATH;
    /**
     * Unsorted listing of finalOutputFolder from the last openAllImages call; filePosition indexes
     * into this array, not into mFileLists.
     */
    private File[] allFiles;
    /**
     * Backing list shared with the adapter; after its first creation it is only cleared and
     * refilled, never reassigned.
     */
    private ArrayList<FileInfo> mFileLists;
    private FileChooserAdapter mAdatper;
    /**
     * Set to the output folder in onCreate; delete and rename refresh from this path, so after
     * either one the list shows the root folder again.
     */
    private String mSdcardRootPath;
    private ListView lvOutputFiles;
    private String mLastFilePath;
    private int filePosition=0;


	/**
	 * Returns true if the path already exists or mkdir succeeds. mkdir creates only the last path
	 * component, so a missing parent folder makes this return false.
	 */
	boolean isFolderExists(String strFolder)
	{
		boolean result = false;
		File filder = new File(strFolder);
		if (!filder.exists())
		{
			if (filder.mkdir())
			{
				result = true;
			}
		}
		else
		{
			result = true;
		}
		return result;
	}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_output_list);
        // Must run before finalOutputFolder is read below, because that field is filled from the
        // preferences. The result of isFolderExists is ignored: if the folder can't be made,
        // listFiles returns null and the list stays empty.
        getPreference();
        isFolderExists(finalOutputFolder);

        mSdcardRootPath = finalOutputFolder;
        // findViewById only works after setContentView above has inflated the layout.
        lvOutputFiles = (ListView)findViewById(R.id.lvOutputFiles);
        lvOutputFiles.setOnItemClickListener(mItemClickListener);
        setListViewAdapter(mSdcardRootPath);
    }


    /**
     * Closes the screen when the up button is pressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * ListView Adapter Settings
     */
    private void setListViewAdapter(String filePath)
    {
        // Runs before the adapter exists, so the notify inside is skipped and the adapter is then
        // built over the already filled list.
        updateFileItems(filePath);
        mAdatper = new FileChooserAdapter(this, mFileLists);
        lvOutputFiles.setAdapter(mAdatper);
    }

    /**
     * Update files
     */
    private void updateFileItems(String filePath)
    {
        mLastFilePath = filePath;
        // Created only once; later calls reuse it because the adapter holds this exact list.
        if(mFileLists == null) {
            mFileLists = new ArrayList<FileInfo>();
        }
        if(!mFileLists.isEmpty()) {
            mFileLists.clear();
        }

        File[] files = folderScan(filePath);
        // listFiles gives null when the path is not a readable directory; the list has already
        // been cleared at this point.
        if(files == null) {
            return;
        }
        for(int i = 0; i < files.length; i++) {
            // Zero-length files are skipped. The extension test matches the substring anywhere in
            // the lowercased name, so "IMG.JPG" and "a.jpg.tmp" both pass.
            if(files[i].length()==0)   continue;
            if ((files[i].getName().toLowerCase().indexOf(".jpg") != -1 ||
                    (files[i].getName().toLowerCase().indexOf(".png") != -1 ||
                            (files[i].getName().toLowerCase().indexOf(".webp") != -1 )))) {

                String _path = files[i].getAbsolutePath();
                String _name = files[i].getName();
                boolean _isDirectory = files[i].isDirectory();
                long _date = files[i].lastModified();
                FileInfo item = new FileInfo(_path, _name, _isDirectory, _date);
                mFileLists.add(item);
            }
        }
        // Newest first; see ItemFileNameComparator for how ties are broken.
        Collections.sort(mFileLists, new ItemFileNameComparator());
        // On the first call the adapter doesn't exist yet; setListViewAdapter builds it over this
        // same list. Later calls change that list in place and notify, so mFileLists must never be
        // replaced by a new list.
        if(mAdatper != null)
            mAdatper.notifyDataSetChanged();
        // Scrolls back to the top after every refresh.
        lvOutputFiles.setSelection(0);
    }

    /**
     * Lists the files in a folder
     */
    private File[] folderScan(String path) {
        File dir = new File(path);
        return dir.listFiles();
    }

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Reads the item from the list's own adapter, so the position always matches the list
            // currently shown.
            FileChooserAdapter mAdapter = (FileChooserAdapter)parent.getAdapter();
            FileInfo fileInfo = mAdapter.getItem(position);
            if(fileInfo.isDirectory()) {
                //Open new folder
                updateFileItems(fileInfo.getFilePath());
            } else {
                try {
                    // Any exception from building the dialog is swallowed, so a failed tap does
                    // nothing visible.
                    showFileActions(fileInfo.getFilePath());
                } catch (Exception e) {
                }

            }
        }
    };

    /**
     * ListView comparator
     */
    private class ItemFileNameComparator implements Comparator<FileInfo> {
        /**
         * Builds keys of the form "time-flag-name" and compares them as strings in reverse. Equal
         * times fall through to the flag, so a directory ("-1-") sorts before a file ("-0-"), and
         * then the name decides in descending order. For example "1000-0-b.jpg" comes before
         * "1000-0-a.jpg". Times are compared as text, so the order follows time only while the
         * timestamps have the same number of digits.
         */
        @Override
        public int compare(FileInfo lhs, FileInfo rhs) {
            String lName = "";
            if(lhs.fileType == FileInfo.FileType.DIRECTORY)
                lName = String.valueOf(lhs.fileDatetime) + "-1-" + lhs.fileName.toLowerCase();
            else{
                //Sort by date, if files were created by multiple sessions
                lName = String.valueOf(lhs.fileDatetime) + "-0-" +
                        lhs.fileName.toLowerCase();
            }
            String rName = "";
            if(rhs.fileType == FileInfo.FileType.DIRECTORY)
                rName = String.valueOf(rhs.fileDatetime) + "-1-" + rhs.fileName.toLowerCase();
            else
                rName = String.valueOf(rhs.fileDatetime) + "-0-" +
                        rhs.fileName.toLowerCase();
            // Comparing right against left reverses the natural order, which puts larger keys
            // first.
            return rName.compareTo(lName);
        }
    }

    void openImage(String filePath)
    {
        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri photoURI = FileProvider.getUriForFile(OutputFileActivity.this, "com.brirofen.imagecompressor.fileprovider", new File(filePath));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(photoURI, "image/*");
                startActivity(intent);
            } else {
                File file = new File(filePath);
                if (file.isFile()) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    Uri uri = Uri.fromFile(file);
                    intent.setDataAndType(uri, "image/*");
                    startActivity(intent);
                }
            }
        } catch(Exception e){
            // Also covers the case where no app can handle ACTION_VIEW for images.
            Toast.makeText(OutputFileActivity.this, "Failed to open file.", Toast.LENGTH_LONG).show();
        }
    }

    void openAllImages(String filePath)
    {
        try {
            // Lists the output folder directly rather than mFileLists, so the index found below
            // refers to the unfiltered, unsorted listing.
            File file = new File(finalOutputFolder);

            if (isFolderExists(finalOutputFolder)){
                allFiles=file.listFiles();
                if (allFiles!=null){
                    // If filePath is not found, filePosition stays 0 and the first listed file is
                    // opened instead. With an empty listing, allFiles[0] throws and the catch
                    // falls back to openImage.
                    filePosition=0;
                    for(int i=0;i<allFiles.length;i++) {
                         if (allFiles[i].getAbsolutePath().equals(filePath)) {
                            filePosition=i;
                            break;
                        }
                    }
                    // Not kept in a field; the scan and the viewer launch finish later through the
                    // connection callbacks.
                    new SingleMediaScanner(this, allFiles[filePosition]);
                }
            }
        } catch(Exception e){
            openImage(filePath);
        }
    }

    /**
     * Connects in the constructor, scans the single file once connected, then launches a viewer
     * for the scanned URI and disconnects in onScanCompleted.
     */
    public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mMs;
        private File mFile;

        public SingleMediaScanner(Context context, File f) {
            try {
                mFile = f;
                mMs = new MediaScannerConnection(context, this);
                mMs.connect();
            } catch (Exception e) {
            }
        }

        @Override
        public void onMediaScannerConnected() {
            try {
                // A null MIME type lets the scanner infer the type from the file extension.
                mMs.scanFile(mFile.getAbsolutePath(), null);
            } catch (Exception e) {
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
                // Disconnects after the viewer is started, or in the catch if startActivity throws.
                mMs.disconnect();
            } catch (Exception e) {
                mMs.disconnect();
                // The toast is posted through runOnUiThread, so it is shown on the main thread
                // whichever thread delivers this callback.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(OutputFileActivity.this, "Failed to open file.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private void shareFile(String filePath){

		try {
            Uri fileUri;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                fileUri = FileProvider.getUriForFile(this,"com.brirofen.imagecompressor.fileprovider",new File(filePath));
            else
                fileUri = Uri.fromFile(new File(filePath));

			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_SUBJECT, "Share");
            share.putExtra(Intent.EXTRA_TEXT, "Check the image file attached.");
            share.setType("image/*");
			share.putExtra(Intent.EXTRA_STREAM, fileUri);
            // Without this grant the receiving app could not read the content URI.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The chooser lets the user pick the target app on every share, rather than reusing a
			// default.
			startActivity(Intent.createChooser(share, "Sharing"));
		} catch(Exception e){
            Toast.makeText(OutputFileActivity.this, "Failed to share file.", Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Delete Files
     */
    void deleteFile2( final String filePath)
    {
        // Asks for confirmation first; the file is deleted only from the OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete File");
        builder.setMessage("Are you sure you want to delete this file?");
        // Click to delete the file
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File file = new File(filePath);
                // If the file is already gone, nothing happens and no toast is shown.
                if(file.exists()) {
                    boolean result = file.delete();
                    if(result)
                    {
                        updateFileItems(mSdcardRootPath);

                        String[] paths = new String[1];
                        paths[0] = filePath;
                        // Scans the now-missing path so the media store can drop its entry; no
                        // callback is needed.
                        MediaScannerConnection.scanFile(OutputFileActivity.this, paths, null, null);
                        Toast.makeText(OutputFileActivity.this, "File is deleted.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(OutputFileActivity.this, "Failed to delete file.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        // Cancel delete
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Rename  File
     */
    private void renameFile(final String filePath) {
        // The new name comes from a plain EditText with no default text, so the user must type the
        // full name.
        final EditText et = new EditText(this);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Rename File").setView(et);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = et.getText().toString();
                if(newName != null && !newName.equals("")) {
                    File file = new File(filePath);
                    // Rebuilds the parent folder by joining every segment except the last. For
                    // "/storage/out/a.jpg" this gives "//storage/out", because the leading empty
                    // segment adds an extra slash. java.io.File collapses the duplicate separator,
                    // so the target resolves to "/storage/out/<newName>".
                    String[] filePathArray = filePath.split("/");
                    String newPath = "";
                    for(int i = 0; i<filePathArray.length-1; i++){
                        newPath=newPath+"/"+filePathArray[i];
                    }
                    // Appends ".jpg" only when none of the three extensions appears anywhere in
                    // the name, so "photo" becomes "photo.jpg" while "my.pngfile" is kept as
                    // typed.
                    if (newName.toLowerCase().indexOf(".jpg") == -1 &&
                            newName.toLowerCase().indexOf(".png") == -1 &&
                            newName.toLowerCase().indexOf(".webp") == -1)
                        newName=newName+".jpg";
                    // renameTo reports failure only through its boolean result, so both outcomes
                    // are handled here.
                    boolean result = file.renameTo(new File(newPath + "/" + newName));
                    if(result){
                        updateFileItems(mSdcardRootPath);
                        Toast.makeText(OutputFileActivity.this, "File is renamed.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(OutputFileActivity.this, "Failed to rename file.", Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(OutputFileActivity.this, "File name can't be blank.", Toast.LENGTH_LONG).show();
            }
        }).show();
    }

    void showFileActions(final String chosenFileName) {
        // The index of each label here must match the which branches below; reordering this array
        // changes which action runs.
        String[] items = {"Open File", "Delete File", "Rename File", "Share File"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Action:");
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    openAllImages(chosenFileName);
                } else if (which == 1) {
                    deleteFile2(chosenFileName);
                } else if (which == 2) {
                    renameFile(chosenFileName);
                } else if (which == 3) {
                    shareFile(chosenFileName);
                }
            }
        });
        builder.show();
    };

}
