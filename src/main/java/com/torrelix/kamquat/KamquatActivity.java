package com.torrelix.kamquat;

import static com.googlecode.javacv.cpp.opencv_core.*;
import static com.googlecode.javacv.cpp.opencv_highgui.*;
import static com.googlecode.javacv.cpp.opencv_imgproc.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class KamquatActivity extends Activity implements
		MediaScannerConnection.MediaScannerConnectionClient {

	// UI CONTROLS
	private ImageButton mMenuButton; // Button to menu
	private ImageButton mKamquatButton;
	private ImageButton mMoreButton; // Button to load more thumbnails

	private int mCubeWidth = 0; // Square layout for classic photos - width
	private int mSpaceWidth = 0; // Padding around images
	private int mBigCubeWidth = 0; // Square layout for 2x2 photos - width
									//         (width should be equal to height)
	private boolean mIsViewingImage = false; // TRUE if viewing full size image

	private LinearLayout mThumbLayout;
	private ArrayList<ImageView> mImageViews = new ArrayList<ImageView>();

	// PATHS
	private String mKamquatDirPath; 								// Path of Kamquat directory
	private String mThumbnailDirPath;							// Path of Thumbnails directory
	private String[] allFilesKamquat;						// Files in Kamquat directory
	private String[] allFilesThumb;					  // Files in Thumbnails directory

	// Dimensions of screen windows
	private static double SELECTED_IMAGE_WIDTH;
	private static double SELECTED_IMAGE_HEIGHT;

	// Picture intents
	private static final int PICK_FROM_CAMERA = 0;
	private static final String FILE_TYPE = "image/*";
	private static final int PICK_FROM_FILE = 1;
	protected Uri mImageCaptureUri;
	protected RelativeLayout mLayout;

	// Threads
	private RefreshThumbnailsTask task;

	private int NUMBER_OF_THUMBNAILS = 21;
	private int THUMBNAILS_INCREASE = 21;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Create layout from compiled XML - main.xml
		setContentView(R.layout.main);

		mLayout = (RelativeLayout) findViewById(R.id.main_layout);
		mThumbLayout = (LinearLayout) findViewById(R.id.thumb_layout);

		// Add buttons to layout
		mMenuButton = (ImageButton) findViewById(R.id.conf_button);
		mMenuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				goToMenu();
			}
		});

		mKamquatButton = (ImageButton) findViewById(R.id.kamquat_button);
		mKamquatButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				pickSource(); // Choose between camera or picture in memory

			}
		});

		// Read Kamquat images and Thumbnails from SD Card
		try {
			mKamquatDirPath = Environment.getExternalStorageDirectory()
					.toString() + "/Kamquat/";
			mThumbnailDirPath = Environment.getExternalStorageDirectory()
					.toString() + "/Kamquat/.thumbnails/";
			File fKamDir = new File(mKamquatDirPath);
			File fThmDir = new File(mThumbnailDirPath);

			// Enter here if directories exist
			if (fKamDir.exists() && fThmDir.exists()) {
				allFilesKamquat = fKamDir.list();
				allFilesThumb = fThmDir.list();

				allFilesKamquat = pruneFiles(allFilesKamquat);
			}
		} catch (Exception e) { // Catch if directories don't exist or SD Card
								// is unmounted
		}

		// Refresh thumbnails in background
		task = new RefreshThumbnailsTask();
		task.execute("");
	}

	// Prune all but image files
	private String[] pruneFiles(String[] allFiles) {
		// Create new array
		ArrayList<String> toClean;
		if (allFiles != null) {
			toClean = new ArrayList<String>();
			for (int i = 0; i < allFiles.length; i++) {
				toClean.add(allFiles[i]);
			}

			Iterator<String> ite = toClean.iterator();
			String file;
			// Prune all NON Image files
			while (ite.hasNext()) {
				file = ite.next();
				if (file.endsWith(".jpg") || file.endsWith(".jpeg")
						|| file.endsWith(".JPG") || file.endsWith(".JPEG")
						|| file.endsWith(".png") || file.endsWith(".PNG")) {
					continue;
				}
				ite.remove();
			}

			// A new array of the kept names alone
			return toClean.toArray(new String[toClean.size()]);
		} else {
			return null;
		}
	}

	@Override
	protected void onPause() {

		// FreeMemory BEFORE finishing
		cleanImages();

		super.onPause(); // Routine call
	}

	// Called after onCreate is called and screen layout initialized
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Retrieve size of screen to fit thumbnails well
		// Must be called after onCreate in order for width and heights
		// parameters to be initialized. A full image still shown (after a
		// dialog over it) stays.
		if (hasFocus && !mIsViewingImage) {
			int w = getWindowManager().getDefaultDisplay().getWidth();
			int h = getWindowManager().getDefaultDisplay().getHeight();

			Log.i("LAYOUT", "width " + w);

			SELECTED_IMAGE_HEIGHT = h;
			SELECTED_IMAGE_WIDTH = w;

			// Worked example for a 720 px wide screen: padding = (720 / 32) / 2 = 22 / 2 = 11,
			// cube = 240 - 11 = 229, big cube = 2 * 229 + 3 * 11 = 491. The big cube spans two
			// small cubes plus the padding between them.
			mSpaceWidth = (w / 32) / 2; // Padding around images
			mCubeWidth = (w / 3) - mSpaceWidth;
			mBigCubeWidth = 2 * mCubeWidth + 3 * mSpaceWidth;

			// A new task starts only when none exists or the previous one has finished. An
			// AsyncTask instance can be executed only once.
			if (task == null) {
				task = new RefreshThumbnailsTask();
				task.execute("");
			} else if (task.getStatus() == RefreshThumbnailsTask.Status.FINISHED) {
				task = new RefreshThumbnailsTask();
				task.execute("");
			}

			// Shows whatever lists are current now. The task redisplays once it finishes.
			displayThumbnails();
		}
	}

	/**
	 * Create a dialog asking the user where to pick the image
	 */
	protected void pickSource() {

		final Item[] items = {
				new Item(getResources().getString(R.string.pick_kamquat),
						R.drawable.ic_launcher),
				new Item(getResources().getString(R.string.pick_camera),
						R.drawable.ic_launcher_camera),
				new Item(getResources().getString(R.string.pick_gallery),
						R.drawable.ic_launcher_gallery) };

		ListAdapter adapter = new ArrayAdapter<Item>(this,
				android.R.layout.select_dialog_item, android.R.id.text1, items) {
			public View getView(int position, View convertView, ViewGroup parent) {
				// User super class to create the View
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon,
						0, 0, 0);
				// Converts 5 dp to pixels, rounding to nearest. For example, at density 1.5 this
				// gives 5 * 1.5 + 0.5 = 8 px.
				int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
				// Add margin between image and text (support various screen
				// densities)
				tv.setCompoundDrawablePadding(dp5);

				return v;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.select_source));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				// Thumbnails are freed before another activity is opened.
				cleanImages(); // Free thumbnail images before leaving

				if (item == 0) { // PICK FROM KAMQUAT DIR
					Intent photoPickerIntent = new Intent(mLayout.getContext(),
							PreviewActivity.class);
					mLayout.getContext().startActivity(photoPickerIntent);

				} else if (item == 1) { // TAKE PHOTO

					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);

					// The current time in milliseconds names the temporary capture file, so each
					// photo gets its own file.
					String ts = Long.toString(System.currentTimeMillis());
					String path = Environment.getExternalStorageDirectory()
							.toString() + "/" + "Kamquat/.tmp/";
					File tmpDir = new File(path);
					if (!tmpDir.exists()) {
						tmpDir.mkdirs();
					}

					// The URI is kept in a field because the camera writes the photo to
					// EXTRA_OUTPUT. onActivityResult then reads this field instead of the returned
					// intent.
					mImageCaptureUri = Uri.fromFile(new File(path + "/" + ts
							+ ".jpg"));

					// Store the photo taken in temporary directory
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

					try {
						intent.putExtra("return-data", true);
						// onActivityResult will be called once photo is taken
						startActivityForResult(intent, PICK_FROM_CAMERA);

					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}

				} else { // PICK FROM GALLERY
							// Add filter to get images only
					Intent intent = new Intent();
					intent.setType(FILE_TYPE);
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent, 
							getResources().getString(R.string.action_using)),
							PICK_FROM_FILE);
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	protected void goToMenu() {
		Intent menuIntent = new Intent(this, MenuActivity.class);
		this.startActivity(menuIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent dataFile) {

		// Cancelled or failed picks are ignored.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {

		// Intent for GALLERY sending back path to selected picture stored in
		// memory
		case PICK_FROM_FILE: {
			mImageCaptureUri = dataFile.getData();
			Log.i("CUSTO", " Got " + mImageCaptureUri);
			// A gallery result without data gives a null URI, reported with a toast.
			if (mImageCaptureUri == null)
				Toast.makeText(
						mLayout.getContext(),
						mLayout.getContext().getResources()
								.getString(R.string.picture_callback_error),
						Toast.LENGTH_SHORT).show();
			else {
				Intent intent = new Intent(this, EditActivity.class);
				intent.putExtra("uri", mImageCaptureUri
						.toString());

				// Editing will be done in another Activity
				startActivity(intent);
			}
			break;
		}

		// Intent for the CAMERA sending back data
		case PICK_FROM_CAMERA: {
			// Stored in mImageCaptureUri if user selected the camera
			Log.i("URI", "Giving to intent : " + mImageCaptureUri);

			// The field is null when no camera capture was started in this instance. A toast is
			// shown instead of opening the editor.
			if (mImageCaptureUri == null) {
				Toast.makeText(
						mLayout.getContext(),
						mLayout.getContext().getResources()
								.getString(R.string.picture_callback_error),
						Toast.LENGTH_SHORT).show();

			} else {
				Intent intent = new Intent(this, EditActivity.class);
				intent.putExtra("uri", mImageCaptureUri
						.toString());

				// Editing will be done in another Activity
				startActivity(intent);
			}
			break;
		}
		}

	}

	// Resources to get media scanner working
	private MediaScannerConnection conn;
	private String SCAN_PATH;

	@Override
	public void onMediaScannerConnected() {
		Log.d("onMediaScannerConnected", "success" + conn);
		conn.scanFile(SCAN_PATH, FILE_TYPE);

	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		try {
			Log.d("onScanCompleted", uri + "success" + conn);
		} finally {
			// Free media scanner resource
			conn.disconnect();
			conn = null;
		}
	}

	private void cleanImages() {

		mThumbLayout.removeAllViewsInLayout();
		mIsViewingImage = false; // The full image view is gone too

		Iterator<ImageView> ite = mImageViews.iterator();
		while (ite.hasNext()) {
			ImageView i = ite.next();
			// Setting resource 0 drops the view's drawable, so its bitmap is no longer referenced
			// from here.
			i.setImageResource(0);
			ite.remove();
		}

		mThumbLayout.postInvalidate();

		// Only a hint to the VM to collect the released bitmaps.
		System.gc();
	}

	private void addMoreButton() {
		LinearLayout tmpL;
		tmpL = new LinearLayout(mLayout.getContext());
		tmpL.setOrientation(LinearLayout.HORIZONTAL);
		tmpL.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// Create button to load more thumbnails
		mMoreButton = new ImageButton(mLayout.getContext());
		mMoreButton.setImageResource(android.R.drawable.ic_menu_add);
		mMoreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each press shows 21 more thumbnails, and the whole grid is then rebuilt.
				NUMBER_OF_THUMBNAILS += THUMBNAILS_INCREASE;

				displayThumbnails();
			}
		});
		mMoreButton.setMaxHeight(mCubeWidth);
		mMoreButton.setMaxWidth(mCubeWidth);
		tmpL.addView(mMoreButton);

		mThumbLayout.addView(tmpL);
	}

	/**
	 * Display the thumbnails stored in .thumbnails directory
	 */
	private void displayThumbnails() {
		int j;
		ImageView tmpI;
		LinearLayout tmpL;
		LinearLayout vertical;
		LinearLayout horizontalOne;
		LinearLayout horizontalTwo;

		try {

			// Either list is null when a directory is missing or could not be listed. In that case
			// only the empty-content text is shown.
			if ((allFilesThumb == null) || (allFilesKamquat == null)) {
				TextView emptyText = (TextView) findViewById(R.id.no_picture_text);
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText(R.string.no_content);
				return;
			}

			// Free memory of old images before reloading new ones
			// Refresh
			cleanImages();

			// If TextView is visible, remove it
			TextView emptyText = (TextView) findViewById(R.id.no_picture_text);
			emptyText.setVisibility(View.GONE);

			int index = 0;
			boolean isBig = true;

			// Order most recent thumbnails
			ArrayList<String> sortedArray = new ArrayList<String>();
			for (int w = 0; w < allFilesKamquat.length; ++w) {
				if (allFilesKamquat[w] != null) {
					sortedArray.add(allFilesKamquat[w]);
				}
			}

			Collections.sort(sortedArray, new Comparator<String>() {

				@Override
				public int compare(String object1, String object2) {
					// The arguments are reversed, so names sort in descending order, ignoring
					// case. Timestamp-named files appear newest first.
					return object2.compareToIgnoreCase(object1);
				}
			});

			// Display all thumbnails on the screen
			// Limit in number of thumbnails (default = 21)
			while ((index < sortedArray.size())
					&& (index < NUMBER_OF_THUMBNAILS)) {
				tmpL = new LinearLayout(mLayout.getContext());
				tmpL.setOrientation(LinearLayout.HORIZONTAL);
				tmpL.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

				// Rows alternate. A big-thumbnail row puts the big image on the left and two small
				// ones on the right. The next row puts two small ones on the left and the big one
				// on the right.
				if (isBig) {
					// Insert image based layout
					ImageView bigI;
					bigI = new ImageView(mLayout.getContext());
					bigI.setPadding(mSpaceWidth, mSpaceWidth, mSpaceWidth,
							mSpaceWidth);
					bigI.setMaxWidth(mBigCubeWidth);
					bigI.setMaxHeight(mBigCubeWidth);
					// Add big image located on the left
					try {
						bigI.setImageURI(Uri
								.parse(new File(mThumbnailDirPath + "/bigThumb"
										+ sortedArray.get(index)).toString()));

						// Set onClickListener
						setOnClickListenerToThumb(bigI, mKamquatDirPath + "/"
								+ sortedArray.get(index), mThumbnailDirPath
								+ "/" + sortedArray.get(index));
					} catch (Exception e) {
						e.printStackTrace();
					}

					mImageViews.add(bigI);

					tmpL.addView(bigI);
					++index;
				}

				// First I create 2 horizontals to fit in the vertical

				// Update end variable to add 2 images on the vertical (mini
				// thumbnails)
				int end = index + 2;
				if (end > sortedArray.size()) {
					end = sortedArray.size();
				}

				vertical = new LinearLayout(mLayout.getContext());
				vertical.setOrientation(LinearLayout.VERTICAL);
				vertical.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				horizontalOne = new LinearLayout(mLayout.getContext());
				horizontalOne.setOrientation(LinearLayout.HORIZONTAL);
				horizontalOne.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				horizontalTwo = new LinearLayout(mLayout.getContext());
				horizontalTwo.setOrientation(LinearLayout.HORIZONTAL);
				horizontalTwo.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				int isFilled = 0;
				// Populate the horizontals across the vertical
				for (j = index; j < end; ++j) {
					tmpI = new ImageView(mLayout.getContext());
					tmpI.setPadding(mSpaceWidth, mSpaceWidth, mSpaceWidth,
							mSpaceWidth);
					tmpI.setMaxWidth(mCubeWidth);
					tmpI.setMaxHeight(mCubeWidth);
					try {
						tmpI.setImageURI(Uri
								.parse(new File(mThumbnailDirPath + "/"
										+ sortedArray.get(j)).toString()));
						setOnClickListenerToThumb(tmpI, mKamquatDirPath + "/"
								+ sortedArray.get(j), mThumbnailDirPath + "/"
								+ sortedArray.get(j));
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The first small image goes in the top row of the column and the second in
					// the bottom row.
					if (isFilled < 1) {
						horizontalOne.addView(tmpI);

					} else {
						horizontalTwo.addView(tmpI);
					}

					mImageViews.add(tmpI);
					++isFilled;
				}

				vertical.addView(horizontalOne);
				vertical.addView(horizontalTwo);
				tmpL.addView(vertical);

				// Here the big image takes the entry at index end, just after the small ones.
				if (!isBig && (end < sortedArray.size())) {
					// Add the 3rd column based layout
					ImageView bigI;
					bigI = new ImageView(mLayout.getContext());
					bigI.setPadding(mSpaceWidth, mSpaceWidth, mSpaceWidth,
							mSpaceWidth);
					bigI.setMaxWidth(mBigCubeWidth);
					bigI.setMaxHeight(mBigCubeWidth);
					try {
						bigI.setImageURI(Uri
								.parse(new File(mThumbnailDirPath + "/bigThumb"
										+ sortedArray.get(end)).toString()));

						// Set on click listener
						setOnClickListenerToThumb(bigI, mKamquatDirPath + "/"
								+ sortedArray.get(end), mThumbnailDirPath + "/"
								+ sortedArray.get(end));
					} catch (Exception e) {
						e.printStackTrace();
					}
					mImageViews.add(bigI);

					tmpL.addView(bigI);
					++index;
				}

				mThumbLayout.addView(tmpL);
				// for loop update
				index += 2;

				// Flips the layout for the next row.
				if (isBig) {
					isBig = false;
				} else {
					isBig = true;
				}
			}

			// The "more" button is shown only when images exist beyond the current limit.
			if (sortedArray.size() > NUMBER_OF_THUMBNAILS) {
				addMoreButton();
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Reset thumbnail count and garbage collect
			NUMBER_OF_THUMBNAILS = 21;
			System.gc();
		}
	}

	private void setOnClickListenerToThumb(ImageView thumb,
			final String path, final String pathThumb) {

		thumb.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clean images before adding new
				cleanImages();

				mIsViewingImage = true;
				LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View view = li.inflate(R.layout.image, mLayout, false);

				ImageView image = (ImageView) view
						.findViewById(R.id.image_view);

				try {

					image.setImageBitmap(getSelectedImage(path));

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Add listener to buttons
				ImageButton share = (ImageButton) view
						.findViewById(R.id.share_button);
				share.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent shareIntent = new Intent(
								android.content.Intent.ACTION_SEND);

						shareIntent.setType("image/jpeg");
						
						Log.i("SHARING", "Sharing to Gmail : "
								+ Uri.parse("file://" + path).toString());
						shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri
								.parse("file://" + path));

						startActivity(Intent.createChooser(
								shareIntent,
								getResources().getString(
										R.string.share_image)));
					}
				});

				ImageButton delete = (ImageButton) view
						.findViewById(R.id.delete_button);
				delete.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						new AlertDialog.Builder(v.getContext())
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.delete_picture)
								.setMessage(R.string.really_delete)
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The image and both its thumbnails are deleted
												// before the grid is rebuilt.
												File fKam = new File(path);
												fKam.delete();
												File fTh = new File(
														pathThumb);
												fTh.delete();
												new File(fTh.getParent(), "bigThumb" + fTh.getName()).delete();

												displayThumbnails();
											}
										}).setNegativeButton(R.string.no, null)
								.show();
					}
				});

				// The full image is tracked in mImageViews so the next cleanImages frees it too.
				mImageViews.add(image);
				mThumbLayout.addView(view);
			}
		});
	}

	public Bitmap getSelectedImage(String path) throws FileNotFoundException,
			IOException {

		try {
			Bitmap selectedImageBitmap = null;
			BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth
			// and outHeight. They stay -1 when the file cannot be decoded.
			onlyBoundsOptions.inJustDecodeBounds = true; // Obtenir que les
															// bounds
			onlyBoundsOptions.inDither = true; // Dithering
			onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

			BitmapFactory.decodeFile(path, onlyBoundsOptions);

			// récupère les bounds
			if (onlyBoundsOptions.outWidth != -1
					&& onlyBoundsOptions.outHeight != -1) {
				int originalW = onlyBoundsOptions.outWidth;
				int originalH = onlyBoundsOptions.outHeight;
				double ratio;
				double ratioWidth = originalW / SELECTED_IMAGE_WIDTH;
				double ratioHeight = originalH / SELECTED_IMAGE_HEIGHT;

				if (ratioHeight > ratioWidth) {
					ratio = ratioHeight;
				} else {
					ratio = ratioWidth;
				}

				Log.i("RATIO", "RatioW " + ratioWidth + " RatioH "
						+ ratioHeight + " Ratio" + ratio + " ceiled "
						+ (int) Math.ceil(ratio));

				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
				// The sample size is the larger of the two ratios rounded up, so the whole image
				// fits the screen. For example, a 3264x2448 photo on a 720x1280 screen gives 4.53
				// and 1.91, so 5 is used. BitmapFactory may round this down to a power of two. A
				// ratio below 1 gives 1, which decodes at full size.
				bitmapOptions.inSampleSize = (int) Math.ceil(ratio);
				bitmapOptions.inDither = true;
				bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
				selectedImageBitmap = BitmapFactory
						.decodeFile(path, bitmapOptions);

			}
			return selectedImageBitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private class RefreshThumbnailsTask extends
			AsyncTask<String, Integer, Long> {

		protected boolean failed = false;

		@Override
		protected Long doInBackground(String... pushToRefresh) {
			try {
				File fKamDir = new File(mKamquatDirPath);
				File fThmDir = new File(mThumbnailDirPath);

				if (fKamDir.exists() && fThmDir.exists()) {

					allFilesKamquat = fKamDir.list();
					allFilesThumb = fThmDir.list();
					allFilesKamquat = pruneFiles(allFilesKamquat);

					// All image files
					int i = 0;
					int j = 0;
					boolean isFound = false;

					// Any image whose name has no match in the thumbnail directory gets thumbnails
					// generated. This compares every image against every thumbnail entry.
					for (i = 0; i < allFilesKamquat.length; ++i) {
						isFound = false;
						Log.i("THUMB", "Reading file " + allFilesKamquat[i]);

						for (j = 0; j < allFilesThumb.length; ++j) {
							if (allFilesKamquat[i]
									.equals(allFilesThumb[j])) {
								isFound = true;
							}
						}

						// New picture inserted in Kamquat directory, generate
						// Thumbnail
						if (!isFound) {
							// A failure on one image is logged, and the loop goes on with the
							// remaining images.
							try {
								generateThumbnail(mKamquatDirPath + "/"
										+ allFilesKamquat[i], mThumbnailDirPath,
										allFilesKamquat[i]);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					// Index 0 throws when no image is left after pruning. The exception is caught
					// below, and the task reports that there is no picture.
					SCAN_PATH = Environment.getExternalStorageDirectory()
							.toString() + "/Kamquat/" + allFilesKamquat[0];
					conn = new MediaScannerConnection(KamquatActivity.this, KamquatActivity.this);
					conn.connect();

				} else {
					// mkdir creates only the last level, so the thumbnail directory is made after
					// the Kamquat directory.
					Log.i("THUMB", "Creating directories on SD card");
					fKamDir.mkdir();
					fThmDir.mkdir();
				}
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}

			return 0L;
		}

		protected void generateThumbnail(String fromDir, String intoDir,
				String filename) {

			// Load the file as an IplImage
			IplImage colorImage = cvLoadImage(fromDir);

			// An unreadable or non-image file produces no thumbnails.
			if ((colorImage == null) || (colorImage.isNull())) {
				cvReleaseImage(colorImage);
				return;
			}

			// Both thumbnails are 8-bit, 3-channel squares sized from the current screen-based
			// cube widths.
			IplImage thumb = IplImage.create(mCubeWidth, mCubeWidth,
					IPL_DEPTH_8U, 3);
			IplImage bigthumb = IplImage.create(mBigCubeWidth, mBigCubeWidth,
					IPL_DEPTH_8U, 3);

			int width = colorImage.cvSize().width();
			int height = colorImage.cvSize().height();
			int x = 0;
			int y = 0;
			// Landscape case. For 640x480, x = (640 - 480) / 2 = 80, so the crop is the 480x480
			// square at (80, 0).
			if (height <= width) {
				x = (width - height) / 2;
			} else { // Image in portrait orientation
				// Portrait case. The sides are swapped so that "height" always holds the shorter
				// side. For 480x640, width becomes 640 and height 480, and y = 80, so the crop is
				// the 480x480 square at (0, 80).
				int temp = width;
				width = height;
				height = temp;

				x = 0;
				y = (width - height) / 2;
			}

			Log.i("THUMB", "width " + width);
			Log.i("THUMB", "height " + height);
			Log.i("THUMB", "x " + x);
			Log.i("THUMB", "y " + y);
			Log.i("THUMB", "BT w " + bigthumb.cvSize().width());
			Log.i("THUMB", "BT h " + bigthumb.cvSize().height());
			Log.i("THUMB", "T w " + thumb.cvSize().width());
			Log.i("THUMB", "T h " + thumb.cvSize().height());

			// Centered square crop of the smaller side
			CvRect rect = cvRect(x, y, height, height);
			Log.i("THUMB", "CV RECT " + x + " " + y + " " + height + " "
					+ height);

			// The ROI restricts both resizes to the square crop. Each cvResize scales it to its
			// destination's size. The ROI is reset before the source image is released.
			cvSetImageROI(colorImage, rect);

			cvResize(colorImage, bigthumb);

			cvResize(colorImage, thumb);

			cvResetImageROI(colorImage);
			cvReleaseImage(colorImage);

			// The small thumbnail keeps the original file name so the name check in doInBackground
			// finds it on the next run. The big one is stored with a "bigThumb" prefix in the same
			// directory.
			cvSaveImage(intoDir + "/" + filename, thumb);
			cvSaveImage(intoDir + "/" + "bigThumb" + filename, bigthumb);

			thumb.release();
			bigthumb.release();

			Log.i("THUMB", "Inserting thumbnails for pic " + filename);
		}

		@Override
		protected void onPreExecute() {
			mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		protected void onPostExecute(Long result) {
			// Free items to reserve memory
			System.gc();

			mProgressBar.setVisibility(View.GONE);
			// This is the only place the failed flag is read.
			if (failed) {
				TextView emptyText = (TextView) findViewById(R.id.no_picture_text);
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText(R.string.no_content);
			}
			else {
				TextView emptyText = (TextView) findViewById(R.id.no_picture_text);
				emptyText.setVisibility(View.GONE);
				displayThumbnails();
			}
		}
	}

	public View mProgressBar;

	// Called when user clicks on back button
	@Override
	public void onBackPressed() {
		Log.d("CDA", "onBackPressed Called");

		// Redisplay thumbnails if already viewing full screen image
		if (mIsViewingImage) {
			displayThumbnails();
		} else { // close activity
			super.onBackPressed();
		}
	}

}
