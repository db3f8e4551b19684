/*
 * Lets the user collect source images, reorder or clear them, and batch re-encode them as JPEG,
 * PNG or WebP with an optional maximum width, height and file size. Every result handled in
 * onActivityResult ends up in imagesUri. startCompression checks that list, copies the text fields
 * and spinner into fields, reads the output folder and switches from MainActivity, shows a
 * progress dialog and starts one background task chosen by Android version. Below Android 11 the
 * task reads file paths and writes into the output folder; from Android 11 it reads content URIs
 * through descriptors and inserts new Downloads entries. Both tasks apply EXIF rotation and the
 * size limits while decoding, lower JPEG or WebP quality to meet the size limit, then report
 * failures and may open the first output through a media scan.
 */
package com.brirofen.imagecompressor;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.nereo.multi_image_selector.MultiImageSelector;

public class FragmentConvert extends Fragment {
	
	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	private Button button5;
	private EditText edittext1;
	private EditText edittext2;
	private EditText edittext3;
	private EditText edittext4;
	private Spinner spinner1;
	private TextView textview1;
	
	/**
	 * Source list that both compression tasks walk in order. Entries are file paths from the
	 * pre-Android-11 selector, or content URI strings from the system pickers and the folder tree.
	 */
	public ArrayList<String> imagesUri;
	
    /**
     * Request codes routed in onActivityResult: 14 returns a reordered list, 2 the bundled
     * selector result, 17 the system image picker result and 18 a picked document tree.
     */
    private static final int REQUEST_CHANGE_POSITION = 14;
	private static final int REQUEST_IMAGE = 2;
	private static final int FILE_CHOOSER_AFTER_Q_REQUEST_CODE = 17;
	private static final int CHOOSER_FOLDER_ANDROID_Q_CODE = 18;

	/**
	 * Mirror of imagesUri that is handed to the bundled selector as its origin list. Each selector
	 * or reorder result replaces it, addStringtoArrary appends to it, and its size is what the
	 * label shows.
	 */
	ArrayList<String> mSelectPath;
	
	public String sourceFileNoEx;			// "a.dat", "a"
	public String sourceFileEx;
	/**
	 * Set per file from the spinner and the source extension; it picks the Bitmap.CompressFormat
	 * and is the suffix of the output name.
	 */
	public String targetFileEx;
	
	private String SCAN_PATH;
	String filename;
	String path;
	
	/**
	 * Spinner position: 1 gives jpg, 2 png and 3 webp. Any other position keeps a jpg, png or webp
	 * source in its format and turns everything else into jpg.
	 */
	Integer outputImageFormat = 0;
	String outputImageQuality = "60";
	/**
	 * Holds only the digits of a kilobyte limit once startCompression has stripped k, m, b and
	 * spaces; empty means no size limit.
	 */
	String outputMaxFileSize = "";
	/**
	 * Empty means no bound on that side; the tasks then use 10000 for it.
	 */
	String outputMaxImageSizeWidth = "";
	String outputMaxImageSizeHeight = "";
	
	String currentFile;
	String currentFileName;
	
	String imagePath = "";
	Integer currentPageNum = 1;
	/**
	 * Number of sources when the run starts. It is the divisor for the progress percentage and the
	 * total in the failure toast.
	 */
	Integer currentFileNum = 1;
	Integer currentProgress = 0;
	int maxProgress = 100;
    public ProgressDialog progressDialog;
    
    /**
     * Listing of the output folder, filled by openAllImages to find the first output.
     */
    private File[] allFiles;
    private int filePosition;		// Index in allFiles[] of a file, the full path name of which is as fileOpenAfterConversion.
    Boolean parentSettingSwith2 = true;	// Whether to open the output files after conversion

    private AdView mAdView;
    LayoutInflater publicInFlater;

    String fileOpenAfterConversion;		// The first output file, which is opened after conversion when the setting is on.
    
    View view;
    
    /**
     * Subfolder under Downloads for the Android 11+ MediaStore inserts. startCompression
     * overwrites it from MainActivity; empty means Downloads itself.
     */
    public String subFolder = "ImageCompressor";
	public String finalOutputFolder = "";
	public String targetFile;
	
	/**
	 * Connects to the media scanner for one file and, once the scan reports a content URI, opens
	 * it with ACTION_VIEW. The connection is closed whether opening works or not. Exceptions
	 * during connect or scan are swallowed, so a scan that never reaches onScanCompleted opens
	 * nothing and shows no message.
	 */
	public class SingleMediaScanner2 implements MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection mMs;
		private File mFile;

		public SingleMediaScanner2(Context context, File f) {

			try {
				mFile = f;
				// mFile is assigned before connecting because onMediaScannerConnected reads it
				// once the connection is up.
				mMs = new MediaScannerConnection(context, this);
				mMs.connect();
			}
			catch (Exception e) {
			}

		}

		public void onMediaScannerConnected() {

			try {
				mMs.scanFile(mFile.getAbsolutePath(), null);
			}
			catch (Exception e) {
			}

		}

		/**
		 * The failure toast is posted through runOnUiThread so it shows on the main thread
		 * whichever thread delivers this callback.
		 */
		public void onScanCompleted(String path, Uri uri) {

			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				// Uses the fragment's startActivity, so the fragment must still be attached when
				// the scan completes; otherwise nothing opens.
				startActivity(intent);
				mMs.disconnect();
			}
			catch (Exception e) {
				mMs.disconnect();
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, "Failed to open file.", Toast.LENGTH_LONG).show();
						}
					});
				}
			}

		}

	}
    
    /**
     * Queries the content resolver for the DISPLAY_NAME of a content URI string, so a picker URI
     * yields a name such as "IMG_1.jpg". The name stays "unknown_file_name.jpg" when the cursor
     * has no rows or any step throws. Throwable is caught, so a detached fragment or an unknown
     * URI also gives the default.
     */
    public String getFileNameFromUri(String filePath) {
		
		String fileName = "unknown_file_name.jpg";
		
		try {
			Uri returnUri = Uri.parse(filePath);
			Cursor returnCursor = getActivity().getContentResolver().query(returnUri, null, null, null, null, null);
			// moveToFirst guards an empty cursor, and only the first row is read.
			if (returnCursor != null && returnCursor.moveToFirst()) {
				int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				fileName = returnCursor.getString(nameIndex);
			}
			// If the query returned null, this call throws and the catch still returns the default
			// name.
			returnCursor.close();
		} catch (Throwable e) {
		}
		return fileName;
	}
	
	/**
	 * Returns the text between the last slash and the last dot, e.g. "/sdcard/DCIM/IMG_1.jpg"
	 * gives "IMG_1". Returns null when there is no slash or no dot.
	 */
	public String getFileName(String filePath) {
		int slashIndex = filePath.lastIndexOf("/");
		int dotIndex = filePath.lastIndexOf(".");
		if (slashIndex != -1 && dotIndex != -1) {
			return filePath.substring(slashIndex + 1, dotIndex);
		} else {
			return null;
		}
	}
	
	/**
	 * Cuts everything from the last dot on: "a.dat" gives "a", "a.b.c" gives "a.b" and "a." gives
	 * "a". Null, empty and dotless input come back unchanged.
	 */
	public static String getFileNameNoEx(String filePath) {
	    if ((filePath != null) && (filePath.length() > 0)) {
	        int dot = filePath.lastIndexOf('.');
	        if ((dot >-1) && (dot < (filePath.length()))) {
	        	filePath = filePath.substring(0, dot);
	        }
	    }
	    return filePath;
	}

	/**
	 * Returns the text after the last dot, e.g. "IMG_1.JPG" gives "JPG". Input with no dot, or
	 * ending in a dot, comes back whole, so "file." stays "file.", matches none of jpg, png or
	 * webp, and the output falls back to jpg.
	 */
	public static String getExtensionName(String filePath) {
	    if ((filePath != null) && (filePath.length() > 0)) {
	        int dot = filePath.lastIndexOf('.');
	        if ((dot >-1) && (dot < (filePath.length() - 1))) {
	        	filePath = filePath.substring(dot + 1);
	        }
	    }
	    return filePath;
	}

	/**
	 * True only when new File(path) exists. A null path makes the File constructor throw, which is
	 * caught and reported as false. An empty path, the value fileOpenAfterConversion is reset to,
	 * also reports false.
	 */
	public boolean isFileExists(String filePath) {
		File mfile;
		try {
			mfile = new File(filePath);
	    	if (!mfile.exists()) {
				return false;
			}
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}
	
    /**
     * Creates the folder if it is missing and reports whether it exists afterwards. mkdir creates
     * only the last level, so a missing parent gives false.
     */
    boolean isFolderExists(String strFolder) {
		File file = new File(strFolder);		
		if (!file.exists()) {	
			if (file.mkdir() ) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}
    
	public FragmentConvert() {
		// Required empty public constructor
	}

	/**
	 * Passes needInfo through setArguments under the key "info", so it survives when the framework
	 * recreates the fragment.
	 */
	public static FragmentConvert newInstance(String needInfo) {
		FragmentConvert fragmentConvert = new FragmentConvert();
		Bundle args = new Bundle();
		args.putString("info", needInfo);
		fragmentConvert.setArguments(args);
		return fragmentConvert;
	}

	/**
	 * Inflates the layout, requests a banner ad, caches the widgets in fields and wires the five
	 * buttons. imagesUri and mSelectPath are recreated empty each time the view is built, so a
	 * rebuilt view starts with no sources.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		publicInFlater = inflater;
		view = publicInFlater.inflate(R.layout.fragment_convert, null);

		// AdMob
		mAdView = (AdView) view.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	
		button1 = (Button) view.findViewById(R.id.button1);
		button2 = (Button) view.findViewById(R.id.button2);
		button3 = (Button) view.findViewById(R.id.button3);
		button4 = (Button) view.findViewById(R.id.button4);
		button5 = (Button) view.findViewById(R.id.button5);
		edittext1 = (EditText) view.findViewById(R.id.editText1);
		edittext2 = (EditText) view.findViewById(R.id.editText2);
		edittext3 = (EditText) view.findViewById(R.id.editText3);
		edittext4 = (EditText) view.findViewById(R.id.editText4);
		spinner1 = (Spinner) view.findViewById(R.id.spinner1);
		textview1 = (TextView) view.findViewById(R.id.textView1);
		
		imagesUri = new ArrayList<String>();
		mSelectPath = new ArrayList<String>();

		//----------------------------------------------------------------------------------------------------
		// button1: Select source file(s)

		button1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// From Android 11 the system pickers return content URIs handled under code 17.
				// Earlier versions use the bundled selector, which returns file paths under code
				// 2.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					//After Android 11, directly open the system photo selector
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						try {
							Intent intent1 = new Intent(MediaStore.ACTION_PICK_IMAGES);
				            intent1.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MediaStore.getPickImagesMaxLimit());
				            intent1.setType("image/*");
				            startActivityForResult(intent1, FILE_CHOOSER_AFTER_Q_REQUEST_CODE);
						} catch (Exception exception) {
							try {
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								intent.setType("image/*");
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
								intent.addCategory(Intent.CATEGORY_OPENABLE);
								startActivityForResult(intent, FILE_CHOOSER_AFTER_Q_REQUEST_CODE);
							} catch (ActivityNotFoundException ae) {
				        		Toast.makeText(getActivity(), R.string.message_no_file_access_permissions, Toast.LENGTH_LONG).show();
							}
				        }
					} else {
						try {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							startActivityForResult(intent, FILE_CHOOSER_AFTER_Q_REQUEST_CODE);
						} catch (ActivityNotFoundException ae) {
			        		Toast.makeText(getActivity(), R.string.message_no_file_access_permissions, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Before Android 11, the built-in photo selector library is used for local pictures

					//--------------------------------------------------------------------------------
			        // Check permissions
					
			        try {
				        // The bundled selector reads paths directly, so both storage permissions
				        // must already be granted; this only checks them and never requests them.
				        // If the check itself throws, the exception is ignored and the selector
				        // still opens.
				        int permissionCheck1 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
				        int permissionCheck2 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
				        if (permissionCheck1 != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
				    		Toast.makeText(getActivity(), R.string.message_no_file_access_permissions, Toast.LENGTH_LONG).show();
				    		return;
				        }
			        } catch (Exception e) {
					}
			        //--------------------------------------------------------------------------------
			        
					MultiImageSelector selector = MultiImageSelector.create(getActivity());
					selector.showCamera(false);
					selector.count(9999);
					selector.multi();
					// The current mSelectPath is passed as the selector's origin list.
					selector.origin(mSelectPath);
					selector.start(FragmentConvert.this, REQUEST_IMAGE);
					
				}
			}
		});

		//----------------------------------------------------------------------------------------------------
		// button2: Adjust the order of the source file
		
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
	            // Both drag activities receive imagesUri under "mAppList" and must send back the
	            // reordered list as "mListView" for request code 14. The activity is chosen by the
	            // same Android 11 split as the pickers.
	            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
		            Intent intent = new Intent(getActivity(), ItemDragActivity.class); //Create a drag and drop activity
		            intent.putStringArrayListExtra("mAppList", imagesUri); //Tell the drag activity what list to load
		            startActivityForResult(intent, REQUEST_CHANGE_POSITION); //Pass a request code to activity to obtain the return result
	            } else {
	            	Intent intent = new Intent(getActivity(), ItemDragActivityAfterQ.class); //Create a drag and drop activity
		            intent.putStringArrayListExtra("mAppList", imagesUri); //Tell the drag activity what list to load
		            startActivityForResult(intent, REQUEST_CHANGE_POSITION); //Pass a request code to activity to obtain the return result
	            }

			}
		});

		//----------------------------------------------------------------------------------------------------
		//button5: Clear the source file
		
		button5.setOnClickListener(new View.OnClickListener() {
			// Empties both lists and disables reorder and clear; the next startCompression then
			// stops with the "No file chosen." toast.
			public void onClick(View v) {
				if (mSelectPath != null) {
					mSelectPath.clear();
				}
				imagesUri.clear();
				button2.setEnabled(false);
				button5.setEnabled(false);
				textview1.setText("Source File: No file chosen."); 
			}
		});
		
		//----------------------------------------------------------------------------------------------------
		// button4: Select the folder to save the output file
		
		button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Below Android 11 a folder chooser dialog is shown with MainActivity as its host,
				// and this fragment handles no result from it. From Android 11 a document tree is
				// picked, and under code 18 the image files in it are added to the source list.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			
					//--------------------------------------------------------------------------------
			        // Check permissions

			        try {
				        int permissionCheck1 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
				        int permissionCheck2 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
				        if (permissionCheck1 != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
				    		Toast.makeText(getActivity(), R.string.message_no_file_access_permissions, Toast.LENGTH_LONG).show();
				    		return;
				        }
			        } catch (Exception e) {
					}
			        //--------------------------------------------------------------------------------
	
			        MainActivity activity = (MainActivity) getActivity();
			        if (activity != null) {
					    new FolderChooserDialog.Builder(activity)
					    	.chooseButton(R.string.md_choose_label)
					    	.show(activity);
					}
				} else {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				    try {
					    startActivityForResult(intent, CHOOSER_FOLDER_ANDROID_Q_CODE);
					} catch (Exception e) {
						Toast.makeText(getActivity(), "Failed to choose folder!", Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		//----------------------------------------------------------------------------------------------------
		// button3: Run
		
		button3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startCompression ();
			}
		});
	
		return view;
	}
	
	/**
	 * Opens one image in a viewer. From Android 7 it sends a FileProvider content URI with a read
	 * grant, because file URIs passed to other apps throw FileUriExposedException there. Older
	 * versions send a file URI, and only when the path is a regular file. Any failure shows a
	 * toast.
	 */
	void openImage(String filePath) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Uri uri = FileProvider.getUriForFile(getActivity(),
					"com.brirofen.imagecompressor.fileprovider", new File(filePath));
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.addCategory(Intent.CATEGORY_DEFAULT);
				viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				viewIntent.setDataAndType(uri, "image/*");
				startActivity(viewIntent);
			} else {
				File file = new File(filePath);
				if (file.isFile()) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri = Uri.fromFile(file);
					intent.setDataAndType(uri, "image/*");
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			Toast.makeText(getActivity(), "Failed to open file.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Lists the folder held in path, not the folder of filePath, looks for filePath in that
	 * listing and media-scans the match so SingleMediaScanner2 opens it. If nothing matches, entry
	 * 0 is scanned instead. An empty folder makes allFiles[0] throw, and the catch falls back to
	 * openImage(filePath).
	 */
	void openAllImages(String filePath) {
		try{
			File mfile = new File(path);
	    	if (isFolderExists(path) && (allFiles = mfile.listFiles()) != null) {  // Get all the files in the folder
	    		filePosition = 0;
				for (int k = 0; k < allFiles.length; k++) {
					if (allFiles[k].getAbsolutePath().equals(filePath)) {
						filePosition = k;
						break;
					}
				}
				new SingleMediaScanner2(getActivity(), allFiles[filePosition]);
			}
		} catch (Exception e) {
			openImage(filePath);
		}
	}
	
	/**
	 * Validates the inputs, copies the UI settings into fields, reads the folder and switches from
	 * MainActivity, shows the progress dialog and starts the task for this Android version. The
	 * tasks read these fields rather than the widgets.
	 */
	void startCompression () {

        if (imagesUri.size() == 0) {
    		Toast.makeText(getActivity(), "No file chosen.", Toast.LENGTH_LONG).show();
    		return;
        }
        
		// isNumeric accepts empty text, so a blank quality passes here and becomes 60 below. Blank
		// width or height pass too and mean no bound.
		if (!isNumeric(edittext1.getText().toString().trim(), " ")) {
			Toast.makeText(getActivity(), "Image quality must be number.", Toast.LENGTH_LONG).show();
			return;
		}

		if (!isNumeric(edittext3.getText().toString().trim(), " ") || !isNumeric(edittext4.getText().toString().trim(), " ")) {
			Toast.makeText(getActivity(), "Max image width or height must be number.", Toast.LENGTH_LONG).show();
			return;
		}
		
		// A new dialog replaces the field on each run; the tasks update and cancel whichever
		// dialog the field holds.
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setProgress(0);
		progressDialog.setTitle("Compressing...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		maxProgress = 100;
		progressDialog.setMax(maxProgress);
		progressDialog.show();

		// Get output setting
		currentFileNum = imagesUri.size();
		outputImageFormat = spinner1.getSelectedItemPosition();
		outputImageQuality = edittext1.getText().toString().trim();
		if (outputImageQuality == null || "".equals(outputImageQuality)) {
			outputImageQuality = "60";
		}
		outputMaxFileSize = edittext2.getText().toString().trim();
		// Removing k, m, b and spaces turns "500 kb" into "500", which is read later as kilobytes.
		// Any other character stays, and Integer.parseInt then throws inside the task, which
		// counts that file as failed.
		outputMaxFileSize = outputMaxFileSize.replace("k", "");
		outputMaxFileSize = outputMaxFileSize.replace("m", "");
		outputMaxFileSize = outputMaxFileSize.replace("b", "");
		outputMaxFileSize = outputMaxFileSize.replace(" ", "");
		outputMaxImageSizeWidth = edittext3.getText().toString().trim();
		outputMaxImageSizeHeight = edittext4.getText().toString().trim();

        MainActivity activity = (MainActivity) getActivity();

        // Get preference
		activity.getPreference();
		// The result is ignored. If the folder can't be made, the pre-Android-11 task fails to
		// open each output stream and counts those files as failed.
		isFolderExists(activity.finalOutputFolder);
		path = activity.finalOutputFolder;
		subFolder = activity.subFolder;

		// Whether to open the output file after conversion
		parentSettingSwith2 = activity.settingSwith2;
		
		// Reset so that, if this run's first file fails, nothing from an earlier run is reopened
		// or announced.
		fileOpenAfterConversion = "";


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			new asyncCompression().execute();
        } else {
        	new asyncCompressionAfterQ().execute();
        }



	}

	/**
	 * Picks the decode subsample from the bounds-only decode. Both source sides are divided by the
	 * larger requested side, and the larger rounded ratio wins: for 4000x3000 with a request of
	 * 1000x750, reqSize is 1000, the ratios are round(3.0)=3 and round(4.0)=4, and the result is
	 * 4. An image within both limits gets 1. BitmapFactory rounds values that are not powers of
	 * two down to one.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)	{
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    if (height > reqHeight || width > reqWidth) {
	        // Divide both sides by the larger requested side and keep the larger ratio
	        final float reqSize = reqHeight > reqWidth ? reqHeight : reqWidth;
	        final int heightRatio = Math.round(height / reqSize);
	        final int widthRatio = Math.round(width / reqSize);
	        inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
	    }
	    return inSampleSize;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        //Listen to the return results
		if (resultCode == Activity.RESULT_OK) {
	        if (requestCode == REQUEST_IMAGE) {
	        		// Choose file(s) in the photo library API before Android 11
		            mSelectPath = data.getStringArrayListExtra("select_result");
		            
		            imagesUri.clear();
		            for (int i = 0; i < mSelectPath.size(); i++) {
		            	imagesUri.add(mSelectPath.get(i).toString());
		            }
		            if (imagesUri.size() > 0) {
		        		button2.setEnabled(true);
				        button5.setEnabled(true);
			        } else {
		        		button2.setEnabled(false);
				        button5.setEnabled(false);
			        }
			        
		            if (imagesUri.size() == 1) {
						textview1.setText("Source File: 1 image file");
		            } else if (imagesUri.size() == 0) {
						textview1.setText("Source File: No file chosen.");
					} else {
						textview1.setText("Source Files: " + Integer.toString(mSelectPath.size()) + " image files");
					}      
	        } else if (requestCode == REQUEST_CHANGE_POSITION) {
	        	// For adjusting the order of files
	            mSelectPath = data.getStringArrayListExtra("mListView"); // Here is the order of the getting adjustment
	            
	            imagesUri.clear();
	            for (int i = 0; i < mSelectPath.size(); i++) {
	            	imagesUri.add(mSelectPath.get(i).toString());
	            }
	            if (imagesUri.size() > 0) {
	        		button2.setEnabled(true);
			        button5.setEnabled(true);
		        } else {
	        		button2.setEnabled(false);
			        button5.setEnabled(false);
		        }
		        
	            if (imagesUri.size() == 1) {
					textview1.setText("Source File: 1 image file");
	            } else if (imagesUri.size() == 0) {
					textview1.setText("Source File: No file chosen.");
				} else {
					textview1.setText("Source Files: " + Integer.toString(mSelectPath.size()) + " image files");
				}      
	        } else if (requestCode == FILE_CHOOSER_AFTER_Q_REQUEST_CODE) {
				// Choose file(s) in the photo library API after Android 11
			    if (getActivity() == null) {
			    	return;
			    }
			    
			    // For cases where one image is selected
			    if (data.getData() != null) {
				    try {
				    	String uri = data.getData().toString();
				    	addStringtoArrary(uri);
				    } catch (Exception e) {
				    }
				} else {
				    // For cases where multiple images has been selected
				    ClipData cd = data.getClipData();
				    if (cd != null) {
				    	for (int i = 0; i < cd.getItemCount(); i++) {
				    		String uri = cd.getItemAt(i).getUri().toString();
				    		addStringtoArrary(uri);
				    	}
				    }
				    
				}
			} else if (requestCode == CHOOSER_FOLDER_ANDROID_Q_CODE) {
				// Adds each file in the picked tree whose lowercased name contains one of the
				// listed extensions anywhere, e.g. "a.jpg.txt" also matches. Only direct children
				// are listed, not subfolders. Any exception ends the scan and keeps the files
				// added so far.
				if (data == null) {
					return;
				}

	    		try {
	                Uri uri = data.getData();
	                DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), uri);
	                DocumentFile[] files = documentFile.listFiles();
	                for (int i = 0; i < files.length; i++) {
	                	if (files[i].getName().toLowerCase().contains(".jpg") || 
	                		files[i].getName().toLowerCase().contains(".jpeg") || 
							files[i].getName().toLowerCase().contains(".bmp") || 
	                		files[i].getName().toLowerCase().contains(".png") || 
	                		files[i].getName().toLowerCase().contains(".webp") || 
		            		files[i].getName().toLowerCase().contains(".gif") || 
	                		files[i].getName().toLowerCase().contains(".avif") || 
	                		files[i].getName().toLowerCase().contains(".heic") || 
	                		files[i].getName().toLowerCase().contains(".heif") ) {
		                	String uri1 = files[i].getUri().toString();
		                    addStringtoArrary(uri1);
	                    }
	                }
	    		} catch (Exception e) {
				}
			}
		}
	}
	
	//====================================================================================================
	public static boolean isNumeric(String str,String type){  
		if (str == null || "".equals(str)) {
			return true;
	    }
		if (type != null && !"".equals(type)) {
			str = str.replace(type, "");
	    } 
		Pattern pattern = Pattern.compile("[0-9]*"); 
		Matcher isNum = pattern.matcher(str);    
		return isNum.matches();    
	 }  

	//----------------------------------------------------------------------------------------------------
	public class asyncCompression extends AsyncTask<String, String, String> {
		// Sources that were skipped, reported when the task ends
		int failedFiles = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {

	    	Bitmap originalBitmap = null;
	    	Bitmap rotatedBitmap;
	    	Bitmap targetBitmap = null;

	    	MainActivity activity = (MainActivity) getActivity();
	    	
			for (int loopIndex1 = 0; loopIndex1 < imagesUri.size(); loopIndex1++) {

		        // Update progress
				try {
					// Reported before each file, so the last file shows (n-1)*100/n and the bar
					// never reaches 100. If the dialog call throws, the task returns at once and
					// the remaining files are not processed.
					currentProgress = Math.round(loopIndex1 * 100 / currentFileNum);
			        progressDialog.setProgress(currentProgress);
				} catch (Exception exception) {
					return null;
				}

				try {
	        	
		        	// Get image path
					imagePath = imagesUri.get(loopIndex1);
					
			    	// Sources that don't exist on disk are skipped and not counted as failed.
			    	if (!isFileExists(imagePath)) {
			    		continue;
			    	}
					
		    	    // ------------------------------------------------------------------------------------------------------
		    	    // Detect and set rotate angle first. A rotated image is always redrawn.
		    		boolean overload = false;
		    		boolean rotated = false;		// Whether the image is rotated 90 or 270 degrees
		    		Matrix matrix = null;
		    		ExifInterface exif;
					// If the EXIF can't be read, matrix stays null and both flags stay false.
					// Other orientation values, mirrored ones included, leave the image unrotated.
					try {
						exif = new ExifInterface(imagePath);
			            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			    		matrix = new Matrix();
			    		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			    			rotated = true;
			    			overload = true;
			    			matrix.postRotate(90);
			    		} else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			    			overload = true;
			    			matrix.postRotate(180);
			    		} else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			    			rotated = true;
			    			overload = true;
			    			matrix.postRotate(270);
			    		}
					} catch (IOException e) {
					}
		    	    	
	    	    	// Get the original width and height of the input image, not the image itself.
		    		BitmapFactory.Options bounds = new BitmapFactory.Options();
			    	bounds.inJustDecodeBounds = true;
			        // With inJustDecodeBounds only outWidth and outHeight are filled and the call
			        // returns no bitmap.
			        originalBitmap = BitmapFactory.decodeFile(imagePath, bounds);
					int heightRatio_t = bounds.outHeight;
					int widthRatio_t = bounds.outWidth;
					
					// ---------------------
					// Avoid decoding a too large (%) image.
	    			while (widthRatio_t > 200000 || heightRatio_t > 200000) {
	    				widthRatio_t = widthRatio_t / 2;
	    				heightRatio_t = heightRatio_t / 2;
	    			}
	    			// ---------------------
	    			
	    			// ---------------------
	    			// Get max width and height from original aspect ratio. 
	    			Float maxWidth;
	    			Float maxHeight;
	    			// A blank limit becomes 10000 and leaves overload false. Without rotation or a
	    			// limit, the output size then comes only from the decode sample size.
	    			if (outputMaxImageSizeWidth == null || "".equals(outputMaxImageSizeWidth)) {
	    				maxWidth = 10000f;
	    			} else {
	    				overload = true;
	    				maxWidth = Float.parseFloat(outputMaxImageSizeWidth);
	    			}
	    			if (outputMaxImageSizeHeight == null || "".equals(outputMaxImageSizeHeight)) {
	    				maxHeight = 10000f;
	    			} else {
	    				overload = true;
	    				maxHeight = Float.parseFloat(outputMaxImageSizeHeight);
	    			}
	    			int newWidth = widthRatio_t;
	    	    	int newHeight = heightRatio_t;

	    			// Aspect ratios are kept as integers scaled by 10000, e.g. 4000x3000 gives
	    			// 13333, and the limits are compared in the same scale. Limits of 800x800 give
	    			// 10000, so 13333 >= 10000 makes the width take 800 and the height
	    			// 800*10000/13333 = 600.
	    			final int ratio_t = widthRatio_t * 10000 / heightRatio_t;
	    			final Float maxWidthHeightRatio_t = maxWidth * 10000 / maxHeight;

	    			// Check if width and height out of max width or height
	    			if (rotated) {
	    				widthRatio_t = heightRatio_t * 10000 / widthRatio_t;
	    				if (newHeight >= maxWidth && newWidth >= maxHeight) {
	    					if (widthRatio_t >= maxWidthHeightRatio_t) {
	    						// Ratio not smaller than max width and height ratio, the height of the rotated image takes maxWidth
	   				        	newHeight = maxWidth.intValue();
		    					newWidth = (int) (newHeight * 10000 / (float) widthRatio_t);
					        } else {
					    		// Ratio smaller than max width and height ratio, the width of the rotated image takes maxHeight
					        	newWidth = maxHeight.intValue();
		    					newHeight = (int) ((float) widthRatio_t * newWidth / 10000f);
			    	    	}
			    		} else {
			    			if (newHeight >= maxWidth) {
				        		newHeight = maxWidth.intValue();
		    					newWidth = (int) (newHeight * 10000 / (float) widthRatio_t);
					        } else if (newWidth >= maxHeight) {
					        	newWidth = maxHeight.intValue();
		    					newHeight = (int) (newWidth * (float) widthRatio_t / 10000f);
					        }
			    		}
	    			}
	    			else {
	    				if (newWidth >= maxWidth && newHeight >= maxHeight) {
	    					if (ratio_t >= maxWidthHeightRatio_t) {
					        	newWidth= maxWidth.intValue();
		    					newHeight = (int) (newWidth * 10000 / (float) ratio_t);
					        } else {
					        	newHeight = maxHeight.intValue();
		    					newWidth= (int) ((float) ratio_t * newHeight / 10000f);
			    	    	}
			    		} else {
			    			// Only one limit reached, e.g. 4000x3000 with a width limit of 1000:
			    			// the width becomes 1000 and the height 1000*10000/13333 = 750.
			    			if (newWidth >= maxWidth) {
				        		newWidth= maxWidth.intValue();
		    					newHeight = (int) (newWidth * 10000 / (float) ratio_t);
					        } else if (newHeight >= maxHeight) {
					        	newHeight = maxHeight.intValue();
		    					newWidth= (int) ((float) ratio_t * newHeight / 10000f);
					        }
			    		}
	    			}
	    			// ---------------------

	    			bounds.inSampleSize = calculateInSampleSize (bounds, newWidth, newHeight);
	    	    	bounds.inJustDecodeBounds = false;
	    	    	// These two options have no effect from Android 5.0 on.
	    	    	bounds.inPurgeable = true;
	    	    	bounds.inInputShareable = true;
	    	    	bounds.inTempStorage = new byte[16 * 1024];
	        		
	    	    	try {
						// Without overload the subsampled decode is used as is. Its size is the
						// source size divided by the sample factor, not exactly newWidth x
						// newHeight.
						if (!overload) {
		        		    // If not overload, use Options to create a small image directly
					        targetBitmap = BitmapFactory.decodeFile(imagePath, bounds);
						}
						else {
				        	// If overload, decode the image using Options, draw it on a bitmap of the new size, then rotate it
							originalBitmap = BitmapFactory.decodeFile(imagePath, bounds);

							try {
						        // If the target-sized bitmap can't be allocated, the source is
						        // decoded again with the same options and used without redraw or
						        // rotation.
						        rotatedBitmap = Bitmap.createBitmap(newWidth, newHeight, Config.ARGB_8888);
							} catch(OutOfMemoryError exception2){
								rotatedBitmap = null;
								targetBitmap = BitmapFactory.decodeFile(imagePath, bounds);
						    }
							
							if (rotatedBitmap != null) {
							    
								// The scale is centred on the canvas and the bitmap is drawn
								// centred, so together they stretch it over the whole target. A
								// 1000x750 decode into 800x600 is drawn at (-100,-75), scaled by
								// 0.8 around (400,300), and covers 0 to 800 by 0 to 600.
								float ScaleWidth = ((float) newWidth) / bounds.outWidth;
								float ScaleHeight = ((float) newHeight) / bounds.outHeight;
	
							    Matrix matrix2 = new Matrix();
							    matrix2.setScale(ScaleWidth, ScaleHeight, newWidth/2f, newHeight/2f);
							    
							    Canvas canvas = new Canvas(rotatedBitmap);
							    canvas.setMatrix(matrix2);
							    canvas.drawBitmap(originalBitmap, newWidth/2f - originalBitmap.getWidth()/2, newHeight/2f - originalBitmap.getHeight()/2, new Paint(Paint.FILTER_BITMAP_FLAG));
							    
							    // Rotate the redrawn image; keep it unrotated if memory runs out
							    targetBitmap = rotatedBitmap;
				            	try {
									// With no EXIF rotation the matrix holds no rotation, so only
									// the redrawn size remains.
									targetBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), matrix, true);
				            	} catch(OutOfMemoryError exception3){
				            	}
							}
		        		}
	    	    	} catch (OutOfMemoryError exception) {
	    	    		failedFiles++;
	    	    		continue;
	    	    	}
	    	    	// A source that can't be decoded is skipped before any output is created.
	    	    	if (targetBitmap == null) {
	    	    		// The catch at the end of the loop counts this file as failed.
	    	    		throw new IOException("Can't decode " + imagePath);
	    	    	}
				
					// ------------------------------------------------------------------------------------------------------
                    // Compress images to the size and quality required

			    	sourceFileNoEx = getFileNameNoEx(getFileName(imagesUri.get(loopIndex1)));
			    	sourceFileEx = getExtensionName(imagesUri.get(loopIndex1)).toLowerCase();
			    	
					// Output jpg, png or webp
                
					if (outputImageFormat == 1) {
						targetFileEx = "jpg";
					} else if (outputImageFormat == 2) {
                    	targetFileEx = "png";
					} else if (outputImageFormat == 3) {
                    	targetFileEx = "webp";
					} else {
						if (sourceFileEx != null && (sourceFileEx.equals("jpg") || sourceFileEx.equals("png") || sourceFileEx.equals("webp"))) {
							targetFileEx = sourceFileEx;
						} else {
		                    targetFileEx = "jpg";
						}
					}
                     
                    // createFileName is called twice, so both calls must give the same name for
                    // currentFileName to match the end of currentFile.
                    currentFileName = activity.createFileName(sourceFileNoEx) + "." + targetFileEx;
                	
                    currentFile = path + activity.createFileName(sourceFileNoEx) + "." + targetFileEx;
                     
                    // The first output file is opened after conversion
                    if (loopIndex1 == 0) {
                		// Set only for index 0. If that source is skipped before this point,
                		// nothing is opened and no completion is announced at the end.
                		fileOpenAfterConversion = currentFile;
                    }

					//----------------------------------------
					// Check file exist
                    
                    if (activity.isFileExists(currentFile)) {
						if (activity.settingSwith == false) {
							// Overwriting is off: stop the whole task
	                		return null;
						} else {
							// With overwriting on, the old output is removed before the new one is
							// written.
							activity.deleteFile(currentFile);
						}
					}
					File outputFile = new File(currentFile);

					// With a limit, each encoding goes into memory first so its byte count can be
					// checked. A limit of 200 gives 204800 bytes, and quality 60 then steps
					// through 55, 50 and so on until the result fits. Quality never drops below 5
					// and the loop stops there even if the result is still too large; a start of 7
					// goes to 2, is raised to 5 and stops.
					if (outputMaxFileSize != null && !"".equals(outputMaxFileSize)) {

	                	int sizeBytes = Integer.parseInt(outputMaxFileSize) * 1024;
	                	ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        int quality = Integer.parseInt(outputImageQuality);

	                    if (targetFileEx.equals("png")) {
	                    	targetBitmap.compress(CompressFormat.PNG, quality, bos);
	                    } else if (targetFileEx.equals("webp")) {
		                	targetBitmap.compress(CompressFormat.WEBP, quality, bos);
                		} else {
	                    	targetBitmap.compress(CompressFormat.JPEG, quality, bos);
                		}
	                    
                    	while (bos.toByteArray().length > sizeBytes) {
                    		if (targetFileEx.equals("png")) {
                    			// PNG ignores the quality, keep the first result
                    			break;
                    		}
                    		bos.reset();
                    		quality = quality - 5;
                    		if (quality <= 5) {
                    			quality = 5;
                    		}
                    		if (targetFileEx.equals("webp")) {
	                        	targetBitmap.compress(CompressFormat.WEBP, quality, bos);
	                        } else {
                            	targetBitmap.compress(CompressFormat.JPEG, quality, bos);
                    		}
                    		if (quality == 5) {
                    			break;
                        	}
                    	}
	                    
				    	// Writes whatever the last encoding produced, whether or not it fits the
				    	// limit.
				    	FileOutputStream fos = new FileOutputStream(outputFile);
			            fos.write(bos.toByteArray());
		                fos.flush();
	                	fos.close();
	                	bos.flush();
	                	bos.close();

						// Recycling frees the pixel memory before the next file is decoded.
						if (originalBitmap != null) {
							originalBitmap.recycle();
						}
						if (targetBitmap != null) {
							targetBitmap.recycle();
						}

	                } else {

	                	// Without a limit the bitmap is encoded straight into the file at the
	                	// entered quality.
	                	FileOutputStream fos = new FileOutputStream(outputFile);
	                	
						if (targetFileEx.equals("png")) {
		            		targetBitmap.compress(CompressFormat.PNG, Integer.parseInt(outputImageQuality), fos);
		            	} else if (targetFileEx.equals("webp")) {
			            	targetBitmap.compress(CompressFormat.WEBP, Integer.parseInt(outputImageQuality), fos);
		                } else {
                			targetBitmap.compress(CompressFormat.JPEG, Integer.parseInt(outputImageQuality), fos);
                		}

		                fos.flush();
		                fos.close();

						if (originalBitmap != null) {
							originalBitmap.recycle();
						}
						if (targetBitmap != null) {
							targetBitmap.recycle();
						}
	                }

					// Scan a file
					String[] files = {currentFile};
					MediaScannerConnection.scanFile(getContext(), files, null, null);
					
		    	} catch (Exception e) {
		    		failedFiles++;
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			
			// Exceptions here are swallowed, so a detached fragment just skips the dialog
			// dismissal and the toasts.
			try {
				if (progressDialog != null) {
					progressDialog.cancel();
				}
				
		        // The toast and the auto-open need the first output to exist on disk. If the first
		        // file failed, only the failed count is announced even when later files were written.
		        if (isFileExists(fileOpenAfterConversion) && getActivity() != null) {
		    		// Open the output files when the setting is on
		    		if (parentSettingSwith2) {
		    			openAllImages(fileOpenAfterConversion);
		    		}
					Toast.makeText(getActivity(), "Compression complete! File is saved to \"" + fileOpenAfterConversion + "\".", Toast.LENGTH_LONG).show();
				}
				// failedFiles counts exceptions, OutOfMemoryErrors and undecodable sources.
				// Sources missing on disk are not included.
				if (failedFiles > 0 && getActivity() != null) {
					Toast.makeText(getActivity(), "Failed to compress " + failedFiles + " of " + currentFileNum + " files.", Toast.LENGTH_LONG).show();
				}
		        
			}
			catch (Exception e) {
			}
		}
	}

	//----------------------------------------------------------------------------------------------------
	// For updating files after Android Q
	
	public class asyncCompressionAfterQ extends AsyncTask<String, String, String> {
		// Sources that were skipped, reported when the task ends
		int failedFiles = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... arg0) {

	    	Bitmap originalBitmap = null;
	    	Bitmap rotatedBitmap = null;
	    	Bitmap targetBitmap = null;

	    	MainActivity activity = (MainActivity) getActivity();
	    	
			for (int loopIndex1 = 0; loopIndex1 < imagesUri.size(); loopIndex1++) {

		        // Update progress
				try {
					currentProgress = Math.round(loopIndex1 * 100 / currentFileNum);
			        progressDialog.setProgress(currentProgress);
				} catch (Exception exception) {
					return null;
				}

				try {

			    	// Get image path
					imagePath = imagesUri.get(loopIndex1);
			        // imagePath keeps the raw URI string here; it is only used for the EXIF
			        // fallback and in the decode-failure message.
			        Uri imageUri = Uri.parse(imagesUri.get((loopIndex1)));		    	
		    		ParcelFileDescriptor parcelFileDescriptor = null;

				    // Detect and set rotate angle first. A rotated image is always redrawn.
		    		boolean overload = false;
		    		boolean rotated = false;		// Whether the image is rotated 90 or 270 degrees
		    		Matrix matrix = null;
					ExifInterface exif;
					try {
						// A separate descriptor is opened for the EXIF read, the bounds decode and
						// the full decode, and each is closed right after use. If this open throws
						// FileNotFoundException, the EXIF step is skipped, the same open below
						// fails as well, and the file is counted as failed.
						parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(imageUri, "r");
						FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
						
						// Get image rotate angle
			            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			            	exif = new ExifInterface(fileDescriptor);
			            } else {
				    		exif = new ExifInterface(imagePath);
			            }
			            parcelFileDescriptor.close();
			            
			            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			    		matrix = new Matrix();

			            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			    			rotated = true;
			    			overload = true;
			    			matrix.postRotate(90);
			            } else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			            	overload = true;
			    			matrix.postRotate(180);
			            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			    			rotated = true;
			    			overload = true;
			    			matrix.postRotate(270);
			            }
					} catch (IOException e) {
					}
	    	    	
	    	    	// Get the original width and height of the input image, not the image itself.
		    		BitmapFactory.Options bounds = new BitmapFactory.Options();
			    	bounds.inJustDecodeBounds = true;
					
					// Bounds-only decode; the call returns no bitmap and fills outWidth and
					// outHeight.
					parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(imageUri, "r");
					originalBitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, bounds);
					parcelFileDescriptor.close();
					
					int heightRatio_t = bounds.outHeight;
					int widthRatio_t = bounds.outWidth;

					// ---------------------
					// Avoid decoding a too large (%) image.
	    			while (widthRatio_t > 200000 || heightRatio_t > 200000) {
	    				widthRatio_t = widthRatio_t / 2;
	    				heightRatio_t = heightRatio_t / 2;
	    			}
	    			// ---------------------
	    			
	    			// ---------------------
	    			// Get max width and height from original aspect ratio. 
	    			Float maxWidth;
	    			Float maxHeight;
	    			if (outputMaxImageSizeWidth == null || "".equals(outputMaxImageSizeWidth)) {
	    				maxWidth = 10000f;
	    			} else {
	    				overload = true;
	    				maxWidth = Float.parseFloat(outputMaxImageSizeWidth);
	    			}
	    			if (outputMaxImageSizeHeight == null || "".equals(outputMaxImageSizeHeight)) {
	    				maxHeight = 10000f;
	    			} else {
	    				overload = true;
	    				maxHeight = Float.parseFloat(outputMaxImageSizeHeight);
	    			}
	    			int newWidth = widthRatio_t;
	    	    	int newHeight = heightRatio_t;

	    			// Same integer aspect math and the same 200000 cap as the pre-Android-11 task,
	    			// so the worked numbers there apply here too.
	    			final int ratio_t = widthRatio_t * 10000 / heightRatio_t;
	    			final Float maxWidthHeightRatio_t = maxWidth * 10000 / maxHeight;
	    			

	    			// Check if width and height out of max width or height
	    			if (rotated) {
	    				widthRatio_t = heightRatio_t * 10000 / widthRatio_t;
	    				if (newHeight >= maxWidth && newWidth >= maxHeight) {
	    					if (widthRatio_t >= maxWidthHeightRatio_t) {
	    						// Ratio not smaller than max width and height ratio, the height of the rotated image takes maxWidth
	   				        	newHeight = maxWidth.intValue();
		    					newWidth = (int) (newHeight * 10000 / (float) widthRatio_t);
					        } else {
					    		// Ratio smaller than max width and height ratio, the width of the rotated image takes maxHeight
					        	newWidth = maxHeight.intValue();
		    					newHeight = (int) ((float) widthRatio_t * newWidth / 10000f);
			    	    	}
			    		} else {
			    			if (newHeight >= maxWidth) {
				        		newHeight = maxWidth.intValue();
		    					newWidth = (int) (newHeight * 10000 / (float) widthRatio_t);
					        } else if (newWidth >= maxHeight) {
					        	newWidth = maxHeight.intValue();
		    					newHeight = (int) (newWidth * (float) widthRatio_t / 10000f);
					        }
			    		}
	    			}
	    			else {
	    				if (newWidth >= maxWidth && newHeight >= maxHeight) {
	    					if (ratio_t >= maxWidthHeightRatio_t) {
					        	newWidth= maxWidth.intValue();
		    					newHeight = (int) (newWidth * 10000 / (float) ratio_t);
					        } else {
					        	newHeight = maxHeight.intValue();
		    					newWidth= (int) ((float) ratio_t * newHeight / 10000f);
			    	    	}
			    		} else {
			    			if (newWidth >= maxWidth) {
				        		newWidth= maxWidth.intValue();
		    					newHeight = (int) (newWidth * 10000 / (float) ratio_t);
					        } else if (newHeight >= maxHeight) {
					        	newHeight = maxHeight.intValue();
		    					newWidth= (int) ((float) ratio_t * newHeight / 10000f);
					        }
			    		}
	    			}
			    	// ---------------------
	    	    	bounds.inSampleSize = calculateInSampleSize (bounds, newWidth, newHeight);
	    	    	bounds.inJustDecodeBounds = false;
	    	    	bounds.inPurgeable = true;
	    	    	bounds.inInputShareable = true;
	    	    	bounds.inTempStorage = new byte[16 * 1024];
					
	    	    	try {
		    	    	if (!overload) {
		    			
		        		    // If not overload, use Options to create a small image directly
							parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(imageUri, "r");
					        targetBitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, bounds);
					        parcelFileDescriptor.close();
						    
			            } else {
			            
			        	    // If overload, decode the image using Options, draw it on a bitmap of the new size, then rotate it
							parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(imageUri, "r");
					        originalBitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, bounds);
					        parcelFileDescriptor.close();
					        
					        try {
						        // If this allocation fails, a fresh descriptor is opened and the
						        // subsampled decode is used without redraw or rotation.
						        rotatedBitmap = Bitmap.createBitmap(newWidth, newHeight, Config.ARGB_8888);		
							} catch(OutOfMemoryError exception2){
								rotatedBitmap = null;
								parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(imageUri, "r");
								targetBitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, bounds);
								parcelFileDescriptor.close();
						    }
	    	
					        if (rotatedBitmap != null) {
							    
								float ScaleWidth = ((float) newWidth) / bounds.outWidth;
								float ScaleHeight = ((float) newHeight) / bounds.outHeight;
	
							    Matrix matrix2 = new Matrix();
							    matrix2.setScale(ScaleWidth, ScaleHeight, newWidth/2f, newHeight/2f);
							    
							    Canvas canvas = new Canvas(rotatedBitmap);
							    canvas.setMatrix(matrix2);
							    canvas.drawBitmap(originalBitmap, newWidth/2f - originalBitmap.getWidth()/2, newHeight/2f - originalBitmap.getHeight()/2, new Paint(Paint.FILTER_BITMAP_FLAG));
							    
							    // Rotate the redrawn image; keep it unrotated if memory runs out
							    targetBitmap = rotatedBitmap;
				            	try {
									targetBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), matrix, true);
				            	} catch(OutOfMemoryError exception3){
				            	}
							}
				        }
	    	    	} catch (OutOfMemoryError exception) {
	    	    		// Counts the file as failed and moves on to the next source.
	    	    		parcelFileDescriptor.close();
	    	    		failedFiles++;
	    	    		continue;
	    	    	}
	    	    	// A source that can't be decoded is skipped before its Downloads entry is made.
	    	    	if (targetBitmap == null) {
	    	    		throw new IOException("Can't decode " + imagePath);
	    	    	}
			        
			    	// Name and extension come from the provider's DISPLAY_NAME, so "IMG_1.jpg"
			    	// yields "IMG_1" and "jpg". A failed lookup yields "unknown_file_name" and
			    	// "jpg".
			    	sourceFileNoEx = getFileNameNoEx(getFileNameFromUri(imagesUri.get(loopIndex1)));
			    	sourceFileEx = getExtensionName(getFileNameFromUri(imagesUri.get(loopIndex1)).toLowerCase());
			    	
					// Output jpg, png or webp

					if (outputImageFormat == 1) {
						targetFileEx = "jpg";
					} else if (outputImageFormat == 2) {
                    	targetFileEx = "png";
					} else if (outputImageFormat == 3) {
                    	targetFileEx = "webp";
					} else {
						
						if (sourceFileEx != null && (sourceFileEx.equals("jpg") || sourceFileEx.equals("png") || sourceFileEx.equals("webp"))) {
							targetFileEx = sourceFileEx;
						} else {
		                    targetFileEx = "jpg";
						}
					}
                     
                    // currentFileName becomes the entry's DISPLAY_NAME. currentFile, which is path
                    // plus the same name, is only used for the scan, the auto-open and the
                    // completion toast.
                    currentFileName = activity.createFileName(sourceFileNoEx) + "." + targetFileEx;
                    currentFile = path + activity.createFileName(sourceFileNoEx) + "." + targetFileEx;

                    // The first output file is opened after conversion
                    if (loopIndex1 == 0) {
                		fileOpenAfterConversion = currentFile;
                    }
                    
                    Uri newFile;
			        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			        	
						File outputFile = new File(path + currentFileName);
		            	newFile = FileProvider.getUriForFile(getActivity(), "com.brirofen.imageconverter.fileprovider", outputFile);
			        } else {

		                // The new entry goes into Downloads/subFolder, or into Downloads itself
		                // when subFolder is empty.
		                ContentResolver resolver = getActivity().getContentResolver();
		                ContentValues values = new ContentValues();
		                values.put(MediaColumns.DISPLAY_NAME, currentFileName);
		                if (subFolder != null && !"".equals(subFolder)) {
			                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
					        	values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + subFolder);
			                } else {
		                    	values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + subFolder);
			                }
		                } else {
		                	values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
		                }
	    				// insert returns the URI of the new entry, which is then opened for
	    				// writing.
	    				newFile = resolver.insert(MediaStore.Files.getContentUri("external"), values);
			        }
					
	            	// A failed insert returns null, and the file is skipped.
	            	if (newFile == null) {
	            		failedFiles++;
	            	} else {
                        OutputStream fos;
						
						if (outputMaxFileSize != null && !"".equals(outputMaxFileSize)) {

		                	int sizeBytes = Integer.parseInt(outputMaxFileSize) * 1024;
		                	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                        int quality = Integer.parseInt(outputImageQuality);

	                        if (targetFileEx.equals("png")) {
	                        	targetBitmap.compress(CompressFormat.PNG, quality, bos);
	                        } else if (targetFileEx.equals("webp")) {
		                        targetBitmap.compress(CompressFormat.WEBP, quality, bos);
	                        } else {
	                        	targetBitmap.compress(CompressFormat.JPEG, quality, bos);
                    		}
		                    
	                    	while (bos.toByteArray().length > sizeBytes) {
	                    		if (targetFileEx.equals("png")) {
	                    			// PNG ignores the quality, keep the first result
	                    			break;
	                    		}
	                    		bos.reset();
	                    		quality = quality - 5;
	                    		if (quality <= 5) {
                        			quality = 5;
	                    		}
	                    		if (targetFileEx.equals("webp")) {
		                        	targetBitmap.compress(CompressFormat.WEBP, quality, bos);
		                        } else {
	                            	targetBitmap.compress(CompressFormat.JPEG, quality, bos);
                        		}
                        		if (quality == 5) {
                        			break;
                            	}
                        	}
		                    
		                	// The bytes go to the MediaStore entry. currentFile is built from
		                	// path, and only that path is scanned and checked in onPostExecute.
		                	fos = getActivity().getContentResolver().openOutputStream(newFile);
				            fos.write(bos.toByteArray());
			                fos.flush();
		                	fos.close();
		                	bos.flush();
		                	bos.close();
                        
                        	if (originalBitmap != null) {
								originalBitmap.recycle();
							}
	                        if (targetBitmap != null) {
								targetBitmap.recycle();
							}
                        
	                    } else {

		                	fos = getActivity().getContentResolver().openOutputStream(newFile);

		                	if (targetFileEx.equals("png")) {
			            		targetBitmap.compress(CompressFormat.PNG, Integer.parseInt(outputImageQuality), fos);
			            	} else if (targetFileEx.equals("webp")) {
				            	targetBitmap.compress(CompressFormat.WEBP, Integer.parseInt(outputImageQuality), fos);
			                } else {
		            			targetBitmap.compress(CompressFormat.JPEG, Integer.parseInt(outputImageQuality), fos);
	                		}

			                fos.flush();
		                	fos.close();
			            	
			            	if (originalBitmap != null) {
								originalBitmap.recycle();
							}
	                        if (targetBitmap != null) {
								targetBitmap.recycle();
							}
		            	}

						// Scan a file
						String[] files = {currentFile};
						MediaScannerConnection.scanFile(getContext(), files, null, null);
	            	}  
				}
				catch (Exception e) {
					failedFiles++;
				}

			}

			return null;
		}
		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			
			try {
				if (progressDialog != null) {
					progressDialog.cancel();
				}
				
		        if (isFileExists(fileOpenAfterConversion) && getActivity() != null) {

		    		// Open the output files when the setting is on
		    		if (parentSettingSwith2) {
		    			openAllImages(fileOpenAfterConversion);
		    		}

					Toast.makeText(getActivity(), "Compression complete! File is saved to \"" + fileOpenAfterConversion + "\".", Toast.LENGTH_LONG).show();
				}
				if (failedFiles > 0 && getActivity() != null) {
					Toast.makeText(getActivity(), "Failed to compress " + failedFiles + " of " + currentFileNum + " files.", Toast.LENGTH_LONG).show();
				}
		        
			}
			catch (Exception e) {
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------------

	public void addStringtoArrary(String em) {
    	if (em == null) {
	    	return;
	    }

		if (imagesUri == null || imagesUri.isEmpty()) {
			imagesUri = new ArrayList<>();
		}
		if (mSelectPath == null || mSelectPath.isEmpty()) {
			mSelectPath = new ArrayList<>();
		}
		
    	// Linear duplicate scan: picking the same photo twice leaves one entry. mSelectPath
    	// receives the same appends, so the label count taken from it matches.
    	boolean isFound = false;
    	if (imagesUri.size() > 0) {
	    	for (int i=0; i < imagesUri.size(); i++) {
                if (em.equals(imagesUri.get(i))) {
		            isFound = true;
		            break;
	            }
		    }
		}		    	    	    
	    if (isFound == false) {
			imagesUri.add(em);
		    mSelectPath.add(em); 
		}	
		     
	    // After an append or a duplicate hit the list holds at least one item, so both buttons end
	    // up enabled.
	    if (imagesUri != null && !imagesUri.isEmpty()) {
	    	if (imagesUri.size() > 0) {
	    		if (button2 != null) {
	        		button2.setEnabled(true);
	        	}
		        if (button5 != null) {
	        		button5.setEnabled(true);
		        }
	        } else {
	        	if (button2 != null) {
	        		button2.setEnabled(false);
		        }
		        if (button5 != null) {
	        		button5.setEnabled(false);
		        }
	        }

	        if (imagesUri.size() == 1) {
	        	if (textview1 != null) {
					textview1.setText("Source File: 1 image file");
				}
            } else if (imagesUri.size() == 0) {
            	if (textview1 != null) {
					textview1.setText("Source File: No file chosen.");
				}
			} else {
				if (textview1 != null) {		
					textview1.setText("Source Files: " + Integer.toString(mSelectPath.size()) + " image files");
				}
			}
		}
	}
	
	/**
	 * Exceptions are ignored, e.g. the one thrown when this is called before onCreateView has set
	 * mAdView.
	 */
	public void showBanner()
	{
		try {
			mAdView.setVisibility(View.VISIBLE);
		}
		catch (Exception e) {
		}
	}
	/**
	 * GONE also releases the banner's space in the layout; exceptions are ignored as in
	 * showBanner.
	 */
	public void hideBanner()
	{
		try {
			mAdView.setVisibility(View.GONE);
		}
		catch (Exception e) {
		}
	}

}
