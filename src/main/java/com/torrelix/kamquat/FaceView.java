/*
 * Shows a face-decorating view on Android: a Haar cascade from OpenCV, used through JavaCV, finds
 * faces in live camera preview frames or in a still picture loaded from storage, and the overlay
 * images the user chose (ears, rings, hats, beards, glasses, accessories) are drawn around each
 * face found. Preview frames go through onPreviewFrame into processImage, which fills a subsampled
 * gray image, stores the result in faces and asks for a redraw. onDraw then scales each face
 * rectangle to view pixels and hands it to the per-overlay draw methods. reloadConf reads the
 * selected variant of each overlay type from small private files and decodes the matching
 * drawables. When a picture is taken or saved, changeDrawablesToIpl turns those drawables into
 * four-channel OpenCV images, and drawFaces composites them into the full-size picture through
 * each overlay's alpha channel.
 */
package com.torrelix.kamquat;

import static com.googlecode.javacv.cpp.opencv_core.*;
import static com.googlecode.javacv.cpp.opencv_highgui.*;
import static com.googlecode.javacv.cpp.opencv_imgproc.*;
import static com.googlecode.javacv.cpp.opencv_objdetect.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Toast;

import com.googlecode.javacpp.Loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

/**
 * Works in two modes chosen by the constructor. In editing mode (mEditing true), a picture from a
 * path or content Uri is shown and processed in a background task. In preview mode, built with a
 * PreviewActivity, each camera frame is processed and an orientation listener tracks how the
 * device is held. Most methods branch on mEditing. Calls that reach into previewActivity, such as
 * stopProcessing and takePicture, need the preview constructor, because no other constructor sets
 * that field.
 */
class FaceView extends View implements Camera.PreviewCallback {

	/**
	 * Step by which the Haar detector enlarges its search window between scales; 1.1 makes each
	 * scale 10% larger than the one before.
	 */
	public static final double SCALE_FACTOR = 1.1;
	/**
	 * Preview frames are reduced by this factor along each axis before detection. A 640 by 480
	 * frame becomes 80 by 60 gray pixels, or 60 by 80 when it is read turned.
	 */
	public static final int SUBSAMPLING_FACTOR = 8;
	/**
	 * Subsampling for the loaded picture in editing mode. It is not final: calculateDownsampling
	 * sets it from the bitmap size and moreFaces halves it. Being static, it is shared by every
	 * instance.
	 */
	public static int SUBSAMPLING_FACTOR_PICTURE = 4;
	/**
	 * Passed to the detector as the minimum number of overlapping hits a candidate needs to count
	 * as a face, in preview mode; editing mode passes 7 instead.
	 */
	public static final int FACE_OVERLAY_THRESHOLD = 5;

	/**
	 * Orientation codes held in mOrientation. processImage uses them to pick a pixel copy loop,
	 * and onDraw and drawFaces use them to turn the canvas and swap the scale axes.
	 */
	public static final int ORIENTATION_VERTICAL = 1;
	public static final int ORIENTATION_RIGHT = 2;
	public static final int ORIENTATION_UPSIDEDOWN = 3;
	public static final int ORIENTATION_LEFT = 4;
	public static final int ORIENTATION_FLAT = 5;
	/**
	 * Only the preview orientation listener changes this. In editing mode it stays VERTICAL, and
	 * loadImage resets it to VERTICAL after each decode.
	 */
	private int mOrientation = ORIENTATION_VERTICAL;

	/**
	 * Selected variant per overlay type, as returned by reloadConf. 0 means none, and the matching
	 * draw method then skips that overlay. An index with no case in the draw method's switch
	 * leaves the box at all zeros.
	 */
	private int selectedEar = 0;
	private int selectedRing = 0;
	private int selectedBeard = 0;
	private int selectedHat = 0;
	private int selectedAccessory;
	private int selectedGlass;
	/**
	 * Set by takePicture and saveImage and cleared only by reloadConf. While it is set, preview
	 * frames are skipped, and stopProcessing and goToMenu do nothing.
	 */
	private boolean mIsTakingPicture = false;
	/**
	 * Set by stopProcessing so that onPreviewFrame skips detection; reloadConf clears it.
	 */
	private boolean mStopProcessing = false;
	/**
	 * While true, onDraw draws nothing. stopProcessing and recycle set it after freeing resources,
	 * and reloadConf or a new decode in loadImage clears it.
	 */
	private boolean mIsRecycled = false;

	/**
	 * Native OpenCV images that nullifyIplImages releases. grayImage is the detector input and is
	 * reused while its size stays the same. The others are four-channel copies of the overlay
	 * drawables made by changeDrawablesToIpl, used only when compositing into a captured or saved
	 * picture.
	 */
	private IplImage grayImage, mLeftEarCv, mRightEarCv, mLeftRingCv, mRightRingCv, mCenterHatCv, mCenterBeardCv;
	private IplImage mCenterGlassCv, mCenterAccessoryCv;
	/**
	 * Size of the gray image the last detection ran on. Face rectangles are in these units, so
	 * onDraw and saveImage divide by them to get scale factors. The width is 0 until the first
	 * detection, and onDraw checks for that.
	 */
	private int mGrayImageWidth;
	private int mGrayImageHeight;
	/**
	 * mPictureTaken is the decoded, subsampled picture shown in editing mode; loadImage decodes
	 * only while it is null.
	 */
	private Bitmap mPictureTaken, grayBitmap;
	/**
	 * classifier is loaded once in construct. storage is the native memory pool for detection
	 * results. faces holds the latest result, and it is set to null when the orientation changes
	 * or the picture is turned.
	 */
	private CvHaarClassifierCascade classifier;
	private CvMemStorage storage;
	private CvSeq faces;
	/**
	 * Target box for decoding the picture. loadImage overwrites it with the view size before each
	 * decode.
	 */
	private static int SELECTED_IMAGE_WIDTH = 480;
	private static int SELECTED_IMAGE_HEIGHT = 590;
	/**
	 * Size at which the picture is drawn, keeping its aspect ratio. It is set by getSelectedImage
	 * and also used to scale faces in editing mode.
	 */
	private static int mDisplayedWidth;
	private static int mDisplayedHeight;
	/**
	 * Original picture size divided by the target size, per axis, as computed in getSelectedImage.
	 */
	private static double mRatioW;
	private static double mRatioH;

	/**
	 * Overlays for live drawing, set by reloadConf. Ears and rings come as a left and a right
	 * piece; the other types have one centred piece. They are null when nothing is selected, or
	 * after takePicture or saveImage has turned them into native images.
	 */
	private Drawable mLeftEar, mRightEar, mLeftRing, mRightRing;
	private Drawable mCenterHat, mCenterBeard, mCenterGlass;
	private Drawable mCenterAccessory;

	/**
	 * Static, so every instance uses the context of the view built last, for example for the
	 * progress dialog and the toast in saveImage.
	 */
	private static Context mContext;
	private ProcessImageTask mProcessAsync;
	/**
	 * mWasntProcessed stays true until onDraw starts background detection for the current picture;
	 * rotateClockwise sets it again. mEditing is true for the picture constructors and false for
	 * the preview one.
	 */
	private boolean mWasntProcessed = true, mEditing;
	/**
	 * mTimestamp is taken once in construct, and saveImage builds its file name from it. mPath is
	 * the directory that saved pictures go to. mPreviousPath is the file being edited, and
	 * rotateImage and rotateClockwise overwrite that file in place.
	 */
	private String mTimestamp, mPath, mPreviousPath;
	/**
	 * Set only by the preview constructor, so it is null in editing mode.
	 */
	private PreviewActivity previewActivity;
	private OrientationEventListener mOrientationEventListener;
	private Uri mUri;

	/**
	 * A pool of one stream holding the shutter sound, which takePicture and saveImage play.
	 */
	private SoundPool soundPool;
	private int shutterSound;

	/**
	 * Editing-mode constructors. No picture is loaded until setUri or setPath gives a path.
	 */
	public FaceView(Context context) throws IOException {
		super(context);
		mContext = context;
		// mEditing must be set before construct, because reloadConf enables the orientation
		// listener only when it is false. These constructors create no listener.
		mEditing = true;
		construct();
	}

	public FaceView(Context context, AttributeSet attr) throws IOException {
		super(context, attr);
		mContext = context;
		mEditing = true;
		construct();
	}

	/**
	 * Editing constructor that also starts loading the given picture. The decode waits for the
	 * view to have a size, so it happens on a later measure or size change.
	 */
	public FaceView(EditActivity context, Uri uri) throws IOException {
		super(context);
		mContext = context;
		mEditing = true;
		construct();
		setUri(uri);
	}

	/**
	 * Preview-mode constructor. Faces come from camera frames, and orientation changes steer how
	 * frames are read and how overlays are turned.
	 */
	public FaceView(PreviewActivity context) throws IOException {
		super(context);
		previewActivity = context;
		mContext = context;
		mEditing = false;
		// Maps the sensor angle in degrees to an orientation code. Below 46 or from 315 up gives
		// VERTICAL, 46 to 135 gives LEFT, 136 to 225 gives UPSIDEDOWN, and 226 to 314 gives RIGHT.
		mOrientationEventListener = new OrientationEventListener(getContext()) {
			@Override
			public void onOrientationChanged(int orientation) {
				int oldOrientation = mOrientation;
				if (orientation > 45 && orientation < 315) {
					if (orientation > 45 && orientation <= 135) {
						mOrientation = ORIENTATION_LEFT;
					}
					else if (orientation > 135 && orientation <= 225) {
						mOrientation = ORIENTATION_UPSIDEDOWN;
					}
					else if (orientation > 225 && orientation < 315) {
						mOrientation = ORIENTATION_RIGHT;
					} else if (orientation == -1) {
						mOrientation = ORIENTATION_FLAT;
					}
				} else {
					mOrientation = ORIENTATION_VERTICAL;
				}
				// When the orientation changes, faces is cleared, so boxes found in the old pixel
				// layout are not drawn turned the new way.
				if (oldOrientation != mOrientation) {
					faces = null;
				}
			}
		};
		// construct runs after the listener exists, because its reloadConf call enables the
		// listener in preview mode.
		construct();
	}

	/**
	 * Resolves the content Uri to a file path through the media store, with the Uri's own path as
	 * fallback, and then tries to load it. loadImage keeps a bitmap that is already decoded, so a
	 * second call only changes the path until that bitmap is dropped.
	 */
	public void setUri(Uri uri) throws IOException {
		mUri = uri;
		mPreviousPath = getRealPathFromURI(uri);
		loadImage();
	}

	/**
	 * Same as setUri for a plain file path. The load waits until the view has a size and no bitmap
	 * is held.
	 */
	public void setPath(String path) {
		mPreviousPath = path;
		loadImage();
	}

	/**
	 * Does nothing until the view has been given a size.
	 */
	private void loadImage() {
		// The view size becomes the target size for decoding. Before the first layout, getWidth
		// and getHeight are 0, so nothing loads. onSizeChanged calls this again once a real size
		// exists, and loading happens then.
		SELECTED_IMAGE_HEIGHT = getHeight();
		SELECTED_IMAGE_WIDTH = getWidth();
		Log.i("SIZE", "Size of view : "+getWidth()+" "+getHeight());
		if (SELECTED_IMAGE_HEIGHT != 0 && SELECTED_IMAGE_WIDTH != 0 && mPreviousPath != null) {
			if (mPictureTaken == null) {
				try {
					mPictureTaken = getSelectedImage(mPreviousPath);
					// calculateDownsampling needs the decoded bitmap, so it follows the decode; a
					// null result leaves the factor unchanged.
					calculateDownsampling();
					mIsRecycled = false;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A freshly decoded picture counts as upright, because rotateImage has already
				// applied its EXIF orientation to the file.
				mOrientation = ORIENTATION_VERTICAL;
			}
		}		
	}

	/**
	 * Both layout hooks retry the load. loadImage does nothing while the size is zero or once a
	 * bitmap exists, so repeated calls cost only the size check.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Log.i("SIZE", "measured : "+widthMeasureSpec+" "+heightMeasureSpec);
		loadImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		loadImage();
	}

	/**
	 * Loads the face classifier, the shutter sound and the overlay selection, and makes sure the
	 * save directory exists. It throws IOException if the classifier can't be extracted or loaded.
	 */
	private void construct() throws IOException {
		// cvLoad reads from a file path, so the cascade XML is first copied out of the Java
		// resources into the cache directory; the copy is deleted once it is parsed.
		File classifierFile = Loader.extractResource(getClass(), "/com/torrelix/kamquat/haarcascade_frontalface_alt.xml", mContext.getCacheDir(), "classifier", ".xml");
		if (classifierFile == null || classifierFile.length() <= 0) {
			throw new IOException("Could not extract the classifier file from Java resource.");
		}
		// Loader.load loads JavaCPP's native objdetect library before any of its functions run.
		Loader.load(com.googlecode.javacv.cpp.opencv_objdetect.class);
		classifier = new CvHaarClassifierCascade(cvLoad(classifierFile.getAbsolutePath()));
		classifierFile.delete();
		if (classifier.isNull()) {
			throw new IOException("Could not load the classifier file.");
		}
		// One storage pool, reused by every detection and cleared after each one.
		storage = CvMemStorage.create();
		//SOUND
		soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		shutterSound = soundPool.load(getContext(), R.raw.camera_shutter, 0);
		reloadConf();

		try {
			// The timestamp is taken once here, and saveImage builds its output file name from it.
			mTimestamp = Long.toString(System.currentTimeMillis());
			
			mPath = Environment.getExternalStorageDirectory().toString() + "/" + "Kamquat/";
			Log.d("PICTURE", "Found path to save picture : "+mPath);
			File dir = new File(mPath);
			// Creates the save directory and any missing parents. A failure here is only logged,
			// by the catch below.
			if (!dir.exists()) {
				dir.mkdirs();
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the picture at the given path, subsampled to fit the view.
	 * @param path
	 * @return the bitmap, or null if it can't be decoded
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static Bitmap getSelectedImage(String path) throws FileNotFoundException, IOException {
		Bitmap bitmap = null;
		try {
			// Apply the EXIF orientation to the file first
			rotateImage(path);

			// First load only the bounds to check dimensions
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			// inJustDecodeBounds reads only the header, so outWidth and outHeight are filled
			// without allocating pixels. They are -1 when the file can't be decoded, and the check
			// below returns null then.
			bitmapOptions.inJustDecodeBounds = true;
			bitmapOptions.inDither = true;
			bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

			BitmapFactory.decodeFile(path, bitmapOptions);

			if ((bitmapOptions.outWidth == -1) || (bitmapOptions.outHeight == -1))
				return null;

			int originalW = bitmapOptions.outWidth;
			int originalH = bitmapOptions.outHeight;
			// The larger ratio decides the sample size, so the image fits the target on both axes.
			// Example: a 2592 by 1944 picture into 480 by 590 gives ratioW 5.4 and ratioH about
			// 3.29, so ratio 5.4.
			mRatioH = (double) originalH / (double) SELECTED_IMAGE_HEIGHT;
			mRatioW = (double) originalW / (double) SELECTED_IMAGE_WIDTH;
			double ratio;
			if (mRatioH > mRatioW) {
				ratio = mRatioH;
			}
			else {
				ratio = mRatioW;
			}

			Log.i("RATIO", "RatioW " + mRatioW + " RatioH " + mRatioH + " Ratio" + ratio + " ceiled "
					+ (int) Math.ceil(ratio));


			// The new bitmap is smaller in memory
			bitmapOptions = new BitmapFactory.Options();

			// The ceiling of 5.4 gives 6. BitmapFactory rounds inSampleSize down to a power of
			// two, so the decode uses 4 and yields 648 by 486.
			bitmapOptions.inSampleSize = (int) Math.ceil(ratio);
			bitmapOptions.inDither = true;
			bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

			bitmap = BitmapFactory.decodeFile(path, bitmapOptions);

			// The axis with the larger ratio is set to the target length, and the other is scaled
			// to keep the aspect ratio. Continuing the example, ratioW is larger, so the width is
			// 480 and the height is 486 times 480/648, which is 360.
			if (mRatioW > mRatioH) {
				mDisplayedWidth = SELECTED_IMAGE_WIDTH;
				mDisplayedHeight = (int) ((bitmap.getHeight() * ((double) SELECTED_IMAGE_WIDTH
						/ (double) bitmap.getWidth())));
			} else {
				mDisplayedWidth = (int) ((bitmap.getWidth() * ((double) SELECTED_IMAGE_HEIGHT
						/ (double) bitmap.getHeight())));
				mDisplayedHeight = SELECTED_IMAGE_HEIGHT;
			}
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Picks the detection subsampling so that the shorter side of the picture comes out near 180
	 * pixels, rounded down to a power of two. Example: 648 by 486 gives ratios 3.6 and 2.7. The
	 * smaller, 2.7, has a ceiling of 3, whose highest bit is 2, so detection runs on 324 by 243.
	 */
	private void calculateDownsampling() {
		if(mPictureTaken != null) {
			float ratioWidth = mPictureTaken.getWidth() / 180f;
			float ratioHeight = mPictureTaken.getHeight() / 180f;
			float ratioProcessing = ratioWidth;
			if(ratioHeight < ratioWidth) {
				ratioProcessing = ratioHeight;
			}
			SUBSAMPLING_FACTOR_PICTURE = FaceView.getPowerOfTwoForSampleRatio(ratioProcessing);

			Log.i("PROC", "Downsampling by " + SUBSAMPLING_FACTOR_PICTURE);
		}
	}

	/**
	 * Rewrites the file at path so its pixels stand the way its EXIF orientation tag says, using
	 * OpenCV flips and transposes. Normal or undefined orientation leaves the file alone.
	 */
	private static void rotateImage(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			String attribute = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

			// A missing tag makes parseInt throw; the outer catch logs it, and the file is left
			// untouched.
			int orientation = Integer.parseInt(attribute);

			Log.i("EXIF", "Exif orientation : " + orientation);

			if (orientation == ExifInterface.ORIENTATION_NORMAL || orientation == ExifInterface.ORIENTATION_UNDEFINED) {
				Log.i("EXIF", "Do nothing");
			} else {		
				IplImage im_inter = cvLoadImage(path);

				int h, w;
				h = im_inter.cvSize().height();
				w = im_inter.cvSize().width();

				Log.i("SIZE", " h " + h + " w " + w);
				// EXIF values 5 to 8 turn the picture a quarter, so the output swaps width and height.
				// The three lines swap without a temporary. For example, w=4 and h=3 become w=7, then
				// h=4, then w=3.
				if (orientation == ExifInterface.ORIENTATION_ROTATE_270 || orientation == ExifInterface.ORIENTATION_ROTATE_90
						|| orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
					w = w + h;
					h = w - h;
					w = w - h;
				}

				Log.i("SIZE", "Rotated h " + h + " w " + w);


				// The target gets the source's channel count and the possibly swapped size, so
				// each branch below fills all of it.
				IplImage rotated_im = IplImage.create(cvSize(w, h), IPL_DEPTH_8U, im_inter.nChannels());

				// cvFlip mode 1 mirrors about the vertical axis, mode 0 about the horizontal axis,
				// and mode -1 about both, which equals a half turn.
				if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) {
					Log.i("EXIF", "Flip horizontal");
					cvFlip(im_inter, rotated_im, 1);
				} else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) {
					Log.i("EXIF", "Flip vertical");
					cvFlip(im_inter, rotated_im, 0);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					Log.i("EXIF", "Rotate 180");
					cvFlip(im_inter, rotated_im, -1);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					Log.i("EXIF", "Rotate 270");
					// A transpose followed by a vertical flip (mode 0) turns the picture a quarter
					// counter-clockwise. The ROTATE_90 case below follows it with mode 1 instead,
					// which turns it clockwise.
					cvTranspose(im_inter, rotated_im);
					cvFlip(rotated_im, rotated_im, 0);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					Log.i("EXIF", "Rotate 90");
					cvTranspose(im_inter, rotated_im);
					cvFlip(rotated_im, rotated_im, 1);  
				} else if (orientation == ExifInterface.ORIENTATION_TRANSPOSE) {
					Log.i("EXIF", "Transpose");
					cvTranspose(im_inter, rotated_im);  
				} else if (orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
					Log.i("EXIF", "Transverse");  
					cvTranspose(im_inter, rotated_im);
					cvFlip(rotated_im, rotated_im, -1);
				}
				
				// The file is overwritten in place, so the decodes that follow and saveImage read
				// the upright version.
				cvSaveImage(path, rotated_im);

				rotated_im.release();
				cvReleaseImage(im_inter);

				System.gc();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.gc();
		}
	}

	/**
	 * Turns the edited picture file a quarter clockwise on disk and reloads it for display. It
	 * does nothing while no path is set.
	 */
	public void rotateClockwise() {
		if (mPreviousPath != null) {
			Log.i("ROT", "Rotating clockwise !");

			try {
				IplImage im_inter = cvLoadImage(mPreviousPath);

				int h, w;
				h = im_inter.cvSize().height();
				w = im_inter.cvSize().width();

				IplImage rotated_im = IplImage.create(cvSize(h, w), IPL_DEPTH_8U, im_inter.nChannels());

				// This transposes and then flips around the y-axis, the same combination the EXIF
				// ROTATE_90 case uses. The output has width and height swapped, and the file is
				// rewritten in place.
				cvTranspose(im_inter, rotated_im);
				cvFlip(rotated_im, rotated_im, 1);
				cvSaveImage(mPreviousPath, rotated_im);
				rotated_im.release();
				cvReleaseImage(im_inter);

				// The old bitmap has to be dropped before loadImage, which does nothing while a
				// bitmap exists. The downsampling is then recomputed for the new shape, and the
				// faces of the unturned picture are dropped so that the next draw looks again.
				faces = null;
				mWasntProcessed = true;
				if (mPictureTaken != null) {
					mPictureTaken.recycle();
					mPictureTaken = null;
				}
				System.gc();

				loadImage();
				postInvalidate();
				calculateDownsampling();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//Return 1, 2, 4, 8, etc. for the best sample size
	private static int getPowerOfTwoForSampleRatio(double ratio) {
		// highestOneBit keeps only the top set bit, so the ceiling is rounded down: 3 gives 2, 5
		// gives 4, 8 gives 8. Ratios above 0 and at most 1 give 1. A ratio of exactly 0 gives a
		// ceiling of 0, which the next line turns into 1.
		int k = Integer.highestOneBit((int)Math.ceil(ratio));
		if (k == 0) return 1;
		else return k;
	}

	/**
	 * Stops the preview processing and releases the overlays.
	 */
	public void stopProcessing() {
		// This is ignored while a capture is in progress, so the overlays needed by the running
		// capture are not released. Otherwise the preview surface is torn down and all overlay
		// resources are freed. mIsRecycled then makes onDraw draw nothing until reloadConf.
		if (!mIsTakingPicture) {
			mStopProcessing  = true;
			previewActivity.getPreview().surfaceDestroyed(previewActivity.getPreview().getHolder());
			nullifyDrawables();
			nullifyIplImages();
			mIsRecycled = true;
		}
	}

	/**
	 * Loads the drawables selected for the given type
	 * @return the selected index
	 */
	private int reloadConf(String type, boolean isCenter) {
		System.gc();
		// In preview mode, every call enables the listener again; recycle is where it is disabled.
		if (!mEditing) {
			mOrientationEventListener.enable();
		}
		int selected = 0;
		Drawable left = null;
		Drawable right = null;
		boolean fail = true;
		int i = 0;
		// Decoding can run out of memory, so reading and decoding are retried up to five times,
		// with a garbage collection and a 100 ms pause between tries. If all five tries fail, this
		// type keeps its old drawables, and the index read last is still returned.
		while (fail && i < 5) {//Loop if Out of memory
			try {
				try {
					InputStream inputStream = getContext().openFileInput(type + ".conf");
					if ( inputStream != null ) {
						InputStreamReader inputreader = new InputStreamReader(inputStream);
						BufferedReader buffreader = new BufferedReader(inputreader);
						String line = buffreader.readLine();
						// The file holds one number on its first line. It is parsed as a double
						// and truncated, so "3" and "3.0" both give 3. A missing or empty file, or
						// text that isn't a number, leaves selected at 0.
						selected = (int) Double.parseDouble(line);
					}
					inputStream.close();

				}
				catch (IOException e) {
					e.printStackTrace();
					// A missing ears file counts as a first run. A welcome dialog is shown and
					// ears.conf is written with 3. selected stays 0 for this call, and the stored
					// 3 is read on the next reload.
					if (type.equals("ears")) { // Enter here only the first time
						AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
						alert.setTitle("Kamquat");
						alert.setMessage(getContext().getResources().getString(R.string.welcome_message));
						alert.setPositiveButton("OK", null);
						alert.show();
						// Put by default
						try {
							FileOutputStream fos = getContext().openFileOutput("ears.conf", Context.MODE_PRIVATE);
							fos.write(String.valueOf(3).getBytes());
							fos.close();
						} catch (IOException eExt) {
							eExt.printStackTrace();
						} catch (NullPointerException eExt) {
							eExt.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Resource names are built as type_index_left and type_index_right, or
				// type_index_center, for example ears_3_left. getIdentifier returns 0 for a name
				// that doesn't exist; then nothing is decoded and the field becomes null below.
				if (selected > 0 && !isCenter) {
					int idLeft = getResources().getIdentifier(type + "_" + selected + "_left", "drawable",
							"com.torrelix.kamquat");
					int idRight = getResources().getIdentifier(type + "_" + selected + "_right", "drawable",
							"com.torrelix.kamquat");
					if(idLeft != 0 && idRight != 0) {
						left = decodeDrawable(idLeft);
						right = decodeDrawable(idRight);
					} 
				} 
				// Centred types decode their single piece into left, which the assignments below
				// store in the matching center field.
				if (selected > 0 && isCenter) {
					int idCenter = getResources().getIdentifier(type + "_" + selected + "_center", "drawable",
							"com.torrelix.kamquat");
					if(idCenter != 0) {
						left = decodeDrawable(idCenter);
					}
				}
				// A negative index for ears falls back to the ears_3 pair; other types get no
				// drawable for a negative index.
				if (selected < 0 && type.equals("ears")) {
					left = decodeDrawable(R.drawable.ears_3_left);
					right = decodeDrawable(R.drawable.ears_3_right);
				}

				// Reaching this point means no OutOfMemoryError was thrown. The loop ends, and the
				// decoded drawables, or null, replace the old ones for this type.
				fail = false;
				if (type.equals("ears")) {
					mLeftEar = left;
					mRightEar = right;
				} else if (type.equals("rings")) {
					mLeftRing = left;
					mRightRing = right;
				} else if (type.equals("hats")) {
					mCenterHat = left;
				} else if (type.equals("beards")) {
					mCenterBeard = left;
				} else if (type.equals("glasses")) {
					mCenterGlass = left;
				} else if (type.equals("accessories")) {
					mCenterAccessory = left;
				}
			} catch (OutOfMemoryError e) {
				Log.d("OOME", "Bitmap out of memory : calling garbage collector");
				System.gc();
				i++;

				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		return selected;
	}

	/**
	 * The drawable with a bitmap of its own, not the resources' shared one, since
	 * changeDrawablesToIpl recycles it.
	 */
	private Drawable decodeDrawable(int id) {
		return new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), id));
	}

	/**
	 * Releases the native overlay copies and the gray image, then reloads all six overlay types.
	 * Ears come first, so a first-run dialog appears before any other load. Finally it clears the
	 * capture, stop and recycled flags, so preview processing and drawing resume.
	 */
	public void reloadConf() {
		// Delete unused IplImage to save memory
		nullifyIplImages();
		selectedEar = reloadConf("ears", false);
		selectedRing = reloadConf("rings", false);
		selectedHat = reloadConf("hats", true);
		selectedBeard = reloadConf("beards", true);
		selectedGlass = reloadConf("glasses", true);
		selectedAccessory = reloadConf("accessories", true);

		mIsTakingPicture = false;
		mStopProcessing = false;
		mIsRecycled = false;
	}

	/**
	 * Runs detection on the loaded bitmap. data is null because the editing branch of processImage
	 * reads mPictureTaken directly; with no bitmap it does nothing.
	 */
	public void processPicture() {
		if (mPictureTaken != null) {
			processImage(null, mPictureTaken.getWidth(), mPictureTaken.getHeight(), false, null);
		}
	}

	/**
	 * Each preview frame runs detection unless a capture is running or processing was stopped, and
	 * then the view is redrawn.
	 */
	public void onPreviewFrame(byte[] data, Camera camera) {
		try {
			Camera.Size size = camera.getParameters().getPreviewSize();
			if (!mIsTakingPicture && !mStopProcessing) {
				processImage(data, size.width, size.height, false, null);
			}
			// addCallbackBuffer returns the array to the camera to be filled with a later frame,
			// and this happens whether or not the frame was processed. A RuntimeException from the
			// camera calls drops the frame with a log line.
			camera.addCallbackBuffer(data);
		} catch(RuntimeException e) {
			Log.d("CAM", "Cannot preview frame, camera was released ?");
		}

		invalidate();
	}

	/**
	 * Builds a grayscale, subsampled, upright image for the detector and stores the face
	 * rectangles found in faces, in that image's pixels. The source is the captured picture when
	 * isTakingPicture is true, the loaded bitmap in editing mode, or otherwise the preview bytes.
	 * For those bytes, every f-th byte of the leading luminance plane is read as gray.
	 */
	protected void processImage(byte[] data, int width, int height, boolean isTakingPicture, IplImage picture) {
		try {
			boolean isFacingCamera = false;
			// Only preview mode asks the camera. A front camera delivers a mirrored frame, so the
			// copy loops below read it from the opposite side.
			if (!mEditing) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(previewActivity.getPreview().getCameraId(), info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					isFacingCamera = true;
				}
			}

			// Editing uses the picture's own subsampling and a stricter minimum of 7 neighbours.
			int f = SUBSAMPLING_FACTOR;
			int t = FACE_OVERLAY_THRESHOLD;
			if(mEditing) {
				t = 7;
				f = SUBSAMPLING_FACTOR_PICTURE;
			}

			int rW, rH;
			// Preview frames arrive in the camera's landscape layout. For VERTICAL, FLAT and
			// UPSIDEDOWN the gray image swaps width and height, and the loops read the frame
			// turned a quarter. Example: a 640 by 480 frame held upright gives rW 480 and rH 640,
			// which with f 8 makes a 60 by 80 gray image.
			if(mOrientation == ORIENTATION_RIGHT || mOrientation == ORIENTATION_LEFT || isTakingPicture || mEditing) {
				rW = width;
				rH = height;
			} else {
				rW = height;
				rH = width;
			}

			// The gray image is kept between frames and recreated only when the size needed
			// changes, for example after an orientation change or when moreFaces lowers the
			// factor.
			if (grayImage == null || grayImage.width() != rW / f || grayImage.height() != rH / f) {

				if(grayImage != null) {
					grayImage.release();
					grayImage = null;
				}
				grayImage = IplImage.create(rW / f, rH / f, IPL_DEPTH_8U, 1);
			}

			int imageWidth  = grayImage.width();
			int imageHeight = grayImage.height();
			// One gray row advances f source rows, and each source row is width bytes long.
			// imageStride is the gray row length in bytes, which OpenCV may pad beyond the width,
			// so writes use it rather than imageWidth.
			int dataStride = f * width;
			int imageStride = grayImage.widthStep();
			ByteBuffer imageBuffer = grayImage.getByteBuffer();

			// This path is used when a captured frame is passed in. The colour picture is reduced
			// to gray at full size, and then resized with linear interpolation down to the
			// subsampled grayImage.
			if (isTakingPicture) {
				// Converts the captured colour picture to gray at full size, then resizes it with
				// linear interpolation into the subsampled grayImage.
				IplImage grayImageBig = IplImage.create(cvGetSize(picture), IPL_DEPTH_8U, 1);
				cvCvtColor(picture, grayImageBig, CV_RGB2GRAY);

				cvResize(grayImageBig, grayImage, CV_INTER_LINEAR);
				grayImageBig.release();
			} 
			else if(mEditing) {
				// copyPixelsToBuffer fills the four-channel image with the bitmap's bytes, which
				// needs a buffer at least as large as the bitmap. The bitmap must stay unrecycled
				// while this runs in the background task.
				IplImage pictureTakenCv = IplImage.create(cvSize(mPictureTaken.getWidth(), mPictureTaken.getHeight()), IPL_DEPTH_8U, 4);
				IplImage img0 = IplImage.create(cvSize(mPictureTaken.getWidth(), mPictureTaken.getHeight()), IPL_DEPTH_8U, 1);
				IplImage img1 = IplImage.create(cvSize(mPictureTaken.getWidth(), mPictureTaken.getHeight()), IPL_DEPTH_8U, 1);
				IplImage img2 = IplImage.create(cvSize(mPictureTaken.getWidth(), mPictureTaken.getHeight()), IPL_DEPTH_8U, 1);
				IplImage img3 = IplImage.create(cvSize(mPictureTaken.getWidth(), mPictureTaken.getHeight()), IPL_DEPTH_8U, 1);
				mPictureTaken.copyPixelsToBuffer(pictureTakenCv.getByteBuffer());
				cvSplit(pictureTakenCv, img0, img1, img2, img3);
				//Convert to BGR for face detector
				cvMerge(img2, img1, img0, img3, pictureTakenCv);
				releaseTmpIpl(img0, img1, img2, img3);
				//Convert to gray
				IplImage grayImageBig = IplImage.create(cvGetSize(pictureTakenCv), IPL_DEPTH_8U, 1);
				cvCvtColor(pictureTakenCv, grayImageBig, CV_RGB2GRAY);
				cvResize(grayImageBig, grayImage, CV_INTER_LINEAR);

				grayImageBig.release();
				pictureTakenCv.release();
			} 
			else if (mOrientation == ORIENTATION_RIGHT) {

				// The device is turned so the frame is already in landscape. Rows are read in
				// order, taking every f-th byte. For the front camera, each row is read from its
				// right end to undo the mirror.
				if(isFacingCamera) {
					for (int y = 0; y < imageHeight; y++) {
						int dataLine = y * dataStride;
						int imageLine = y * imageStride;
						for (int x = 0; x < imageWidth; x++) {
							imageBuffer.put(imageLine+x, data[(imageWidth - x) * f + dataLine]);
						}
					}
				} else {
					for (int y = 0; y < imageHeight; y++) {
						int dataLine = y * dataStride;
						int imageLine = y * imageStride;
						for (int x = 0; x < imageWidth; x++) {
							imageBuffer.put(imageLine+x, data[dataLine + x * f]);
						}
					}
				}
			}
			else if (mOrientation == ORIENTATION_VERTICAL || mOrientation == ORIENTATION_FLAT) { // PORTRAIT

				// Gray pixel (x, y) comes from source row height - x*f and column y*f, so gray
				// rows follow source columns, which turns the frame a quarter. The front camera
				// reads columns from the far end, (imageHeight - y)*f, to undo the mirror.
				if(isFacingCamera) {
					for (int y = 0; y < imageHeight; y++) {
						for (int x = 0; x < imageWidth; x++) {
							int dataidx = width * (height - x * f) + (imageHeight - y) * f;
							int imageidx = y * imageStride + x;
							imageBuffer.put(imageidx, data[dataidx]);
						}
					}
				} else {
					for (int y = 0; y < imageHeight; y++) {
						for (int x = 0; x < imageWidth; x++) {
							int dataidx = width * (height - x * f) + y * f;
							int imageidx = y * imageStride + x;
							imageBuffer.put(imageidx, data[dataidx]);
						}
					}
				}
			}

			else if (mOrientation == ORIENTATION_LEFT) {

				// Rows are taken bottom-up, from (imageHeight - y). With the back camera each row
				// is also read from its right end, which turns the frame a half compared with
				// RIGHT; the front camera only flips the rows.
				if(isFacingCamera) {
					for (int y = 0; y < imageHeight; y++) {
						int dataLine = (imageHeight - y) * dataStride;
						int imageLine = y * imageStride;
						for (int x = 0; x < imageWidth; x++) {
							imageBuffer.put(imageLine+x, data[dataLine + x * f]);
						}
					}
				} else {
					for (int y = 0; y < imageHeight; y++) {
						int dataLine = (imageHeight - y) * dataStride;
						int imageLine = y * imageStride;
						for (int x = 0; x < imageWidth; x++) {
							imageBuffer.put(imageLine+x, data[(imageWidth - x) * f + dataLine]);
						}
					}
				}
			} else if (mOrientation == ORIENTATION_UPSIDEDOWN) {

				// Gray pixel (x, y) comes from source row x*f. The front camera takes column y*f
				// and the back camera column (imageHeight - y)*f, the reverse of the VERTICAL
				// case.
				if(isFacingCamera) {
					for (int y = 0; y < imageHeight; y++) {
						for (int x = 0; x < imageWidth; x++) {
							int dataidx = width * x * f + y * f;
							int imageidx = y * imageStride + x;
							imageBuffer.put(imageidx, data[dataidx]);
						}
					}
				} else {
					for (int y = 0; y < imageHeight; y++) {
						for (int x = 0; x < imageWidth; x++) {
							int dataidx = width * x * f + (imageHeight - y) * f;
							int imageidx = y * imageStride + x;
							imageBuffer.put(imageidx, data[dataidx]);
						}
					}
				}
			}

			// Recorded so that onDraw and saveImage can turn face coordinates into view or picture
			// pixels by dividing by these sizes.
			mGrayImageWidth = grayImage.width();
			mGrayImageHeight = grayImage.height();

			// CV_HAAR_DO_CANNY_PRUNING skips regions with too few edges to hold a face.
			// postInvalidate is used because in editing mode this runs on the AsyncTask's worker
			// thread.
			faces = cvHaarDetectObjects(grayImage, classifier, storage, SCALE_FACTOR, t, CV_HAAR_DO_CANNY_PRUNING);
			postInvalidate();
			cvClearMemStorage(storage);

		} catch (Exception e) {
			// On failure, faces keeps its previous value and the storage is still cleared.
			e.printStackTrace();
			postInvalidate();
			cvClearMemStorage(storage);
		}
	}

	/**
	 * In editing mode the picture is drawn at the top left at its displayed size, with the
	 * overlays on top of it. In preview mode only the overlays are drawn.
	 */
	@Override 
	protected void onDraw(Canvas canvas) {
		Log.i("DRAW", "Calling onDraw");
		if(!mIsRecycled) {
			if(mEditing) {
				if (mPictureTaken != null) {
					Log.i("DRAW", "Will draw picture w "+mPictureTaken.getWidth() + " h "+mPictureTaken.getHeight());
					Rect src = new Rect(0, 0, mPictureTaken.getWidth(), mPictureTaken.getHeight());
					Rect dst = new Rect(0, 0, mDisplayedWidth, mDisplayedHeight);
					canvas.drawBitmap(mPictureTaken, src, dst, new Paint());

					// Detection on the loaded picture starts once, on the first draw that has the
					// bitmap (again after a rotation), and runs in the background. moreFaces is the
					// way to run it again.
					if (mWasntProcessed) {
						mProcessAsync = new ProcessImageTask();
						mProcessAsync.execute("");
						mWasntProcessed = false;
					}
				}
			}

			// mGrayImageWidth is 0 until a detection has run, which would make the scale infinite.
			if (faces != null && mGrayImageWidth != 0) {
				float scaleX, scaleY;
				// Scale factors map gray pixels to view pixels. In preview, a 60 by 80 gray image
				// in a 480 by 640 view gives 8 on both axes. In editing, a 324 by 243 gray image
				// shown at 480 by 360 gives about 1.48 on both.
				if (!mEditing) {
					scaleX = (float) getWidth() / (float) mGrayImageWidth;
					scaleY = (float) getHeight() / (float) mGrayImageHeight;
				} else {
					scaleX = (float) mDisplayedWidth / (float) mGrayImageWidth;
					scaleY = (float) mDisplayedHeight / (float) mGrayImageHeight;
				}
				// For LEFT and RIGHT, drawFaces turns the canvas a quarter, so the view's height
				// runs along the gray width and its width along the gray height.
				if (mOrientation == ORIENTATION_RIGHT || mOrientation == ORIENTATION_LEFT) {
					scaleX = (float) getHeight() / (float) mGrayImageWidth;
					scaleY = (float) getWidth() / (float) mGrayImageHeight;
				}
				Log.i("DRAW", "Will draw faces");
				drawFaces(scaleX, scaleY, canvas, false, null);
			}
		}
	}

	/**
	 * Draws the overlays of every detected face, either on the view canvas or, when takingPicture
	 * is true, into picture; in that case canvas is not used and may be null. faces must be
	 * non-null. Each draw method gets the face's x, y, w and h in gray pixels and applies the
	 * scale itself.
	 */
	public void drawFaces(float scaleX, float scaleY, Canvas canvas, boolean takingPicture, IplImage picture) {

		// DEBUG BITMAP :
		if (grayBitmap != null && !takingPicture) {
			canvas.drawBitmap(grayBitmap, 50, 50, new Paint());
		}

		// For the live view, the canvas is turned about its top-left corner to match how the
		// device is held, so the overlays stand upright to the user. The per-face offsets below
		// keep the turned drawing inside the visible area.
		if (!takingPicture) {
			if (mOrientation == ORIENTATION_RIGHT) {
				canvas.save();
				canvas.rotate(90.0f, 0, 0);
			}
			else if (mOrientation == ORIENTATION_LEFT) {
				canvas.save();
				canvas.rotate(-90.0f, 0, 0);
			}
			else if (mOrientation == ORIENTATION_UPSIDEDOWN) {
				canvas.save();
				canvas.rotate(-180.0f, 0, 0);
			}
		}

		// total is the number of faces found; if it is zero, nothing is drawn.
		int total = faces.total();
		for (int i = 0; i < total; i++) {
			CvRect r = new CvRect(cvGetSeqElem(faces, i));

			int x = r.x();
			int y = r.y();
			int w = r.width();
			int h = r.height();
			Log.d("DETECT", " Face " + (i + 1) + " x=" + x + " y=" + y);

			if (!takingPicture) {
				// Move the face into the rotated canvas coordinates
				if (mOrientation == ORIENTATION_RIGHT) {
					// After a quarter turn, the face's width and height lie along the other axes.
					// Subtracting the gray height puts the box in view: under the +90 turn, the
					// screen x becomes (grayHeight - y) times the scale, which is the view width
					// minus the scaled y.
					y = y - mGrayImageHeight;
					// Change width and height
					int inter = w;
					w = h;
					h = inter;
				}
				else if (mOrientation == ORIENTATION_LEFT) {
					x = x - mGrayImageWidth;
					// Change width and height
					int inter = w;
					w = h;
					h = inter;
				} else if (mOrientation == ORIENTATION_UPSIDEDOWN) {
					x = x - mGrayImageWidth;
					y = y - mGrayImageHeight;
				}
			}

			// The overlays are drawn in this order, so rings lie under the hat, the ears, the
			// beard, the glasses and the accessory wherever they overlap.
			drawRings(x, y, w, h, scaleX, scaleY, canvas, takingPicture, picture);
			drawHat(x, y, w, h, scaleX, scaleY, canvas, takingPicture, picture);
			drawEars(x, y, w, h, scaleX, scaleY, canvas, takingPicture, picture);
			drawBeard(x, y, w, h, scaleX, scaleY, canvas, takingPicture, picture);
			drawGlass(x, y, w, h, scaleX, scaleY, canvas, takingPicture, picture);
			drawAccessory(x, y, w, h, scaleX, scaleY, canvas, takingPicture, picture);

			if(takingPicture) {
				System.gc();
			}
		}

		if (!takingPicture) {
			// Opposite orientation
			if (mOrientation == ORIENTATION_RIGHT) {
				canvas.save();
				canvas.rotate(-90.0f, 0, 0);
			}
			else if (mOrientation == ORIENTATION_LEFT) {
				canvas.save();
				canvas.rotate(90.0f, 0, 0);
			} else if (mOrientation == ORIENTATION_UPSIDEDOWN) {
				canvas.save();
				canvas.rotate(180.0f, 0, 0);
			}
		}
	}

	/**
	 * Places a pair of pieces using thirds of the face width: the left piece over the first third
	 * and the right piece over the last third, above the face for most variants. Example for
	 * variant 1 with x 30, y 40, w 30, h 30 and scale 8: left from 240 to 320 and right from 400
	 * to 480, both from y 240 to 320. Divisions are integer and happen before scaling.
	 */
	private void drawEars(int x, int y, int w, int h, float scaleX, float scaleY, Canvas canvas, boolean takingPicture, IplImage picture) {

		if (this.selectedEar != 0) {
			// Left ear spans x1..x2, right ear spans x3..x4
			int x1 = 0, x2 = 0, x3 = 0, x4 = 0, y1 = 0, y2 = 0;
			switch (this.selectedEar) {
			case 1:
				// Ears on top
				x1 = (int) (x*scaleX);
				x2 = (int) ((x + w / 3)*scaleX);
				x3 = (int) ((x + w * 2 / 3)*scaleX);
				x4 = (int) ((x + w)*scaleX);
				y1 = (int) (((y - h / 3))*scaleY);
				y2 = (int) (y*scaleY);
				break;
			case 2:
				// Ears higher on top
				x1 = (int) (x*scaleX);
				x2 = (int) ((x + w / 3)*scaleX);
				x3 = (int) ((x + w * 2 / 3)*scaleX);
				x4 = (int) ((x + w)*scaleX);
				y1 = (int) (((y - h * 2 / 3))*scaleY);
				y2 = (int) (y*scaleY);
				break;
			case 3:
				// Ears on top
				x1 = (int) (x*scaleX);
				x2 = (int) ((x + w / 3)*scaleX);
				x3 = (int) ((x + w * 2 / 3)*scaleX);
				x4 = (int) ((x + w)*scaleX);
				y1 = (int) (((y - h / 3))*scaleY);
				y2 = (int) (y*scaleY);
				break;
			case 4:
				// Ears wider on top
				x1 = (int) (((x - w / 8))*scaleX);
				x2 = (int) ((x + w / 3)*scaleX);
				x3 = (int) ((x + w * 2 / 3)*scaleX);
				x4 = (int) ((x + w * 9 / 8)*scaleX);
				y1 = (int) (((y - h / 2))*scaleY);
				y2 = (int) (y*scaleY);
				break;
			case 5:
				// Ears on top
				x1 = (int) (x*scaleX);
				x2 = (int) ((x + w / 3)*scaleX);
				x3 = (int) ((x + w * 2 / 3)*scaleX);
				x4 = (int) ((x + w)*scaleX);
				y1 = (int) (((y - h / 3))*scaleY);
				y2 = (int) (y*scaleY);
				break;
			case 6:
				// Ears a little lower on top
				x1 = (int) (x*scaleX);
				x2 = (int) ((x + w / 3)*scaleX);
				x3 = (int) ((x + w * 2 / 3)*scaleX);
				x4 = (int) ((x + w)*scaleX);
				y1 = (int) (((y - h / 3 + h / 12))*scaleY);
				y2 = (int) ((y + h / 12)*scaleY);
				break;
			// Variant 7 puts each piece beside the face instead, from two thirds of a width
			// outside to a third inside, over the full face height.
			case 7:
				// Ears beside the face
				x1 = (int) (((x - w * 2 / 3))*scaleX);
				x2 = (int) ((x + w / 3)*scaleX);
				x3 = (int) ((x + w * 2 / 3)*scaleX);
				x4 = (int) ((x + w * 5 / 3)*scaleX);
				y1 = (int) ((y)*scaleY);
				y2 = (int) ((y + h)*scaleY);
				break;
			default:
				break;
			}

			// Both pieces must be loaded for anything to be drawn; their bounds are in canvas
			// pixels.
			if (!takingPicture && mLeftEar != null && mRightEar != null) {
				mLeftEar.setBounds(x1, y1, x2, y2);
				mRightEar.setBounds(x3, y1, x4, y2);

				mLeftEar.draw(canvas);
				mRightEar.draw(canvas);
			}
			// DRAW IN IPL IMAGE
			else if (takingPicture && mLeftEarCv != null && mRightEarCv != null) {
				Log.i("CV", "draw Ear");

				IplImage resized;
				CvRect rect;

				// If the box lies fully inside the picture, the whole overlay is scaled into it.
				// Otherwise the box is clamped to the picture edges, and the matching part of the
				// source, in its own pixels, is cut out so the visible part is cropped instead of squeezed.
				if (x1 > 0 && y1 > 0 && x2 < picture.width() && y2 < picture.height()) {
					rect = cvRect(x1, y1, x2 - x1, y2 - y1);
					resized = IplImage.create(cvSize(rect.width(), rect.height()), IPL_DEPTH_8U, 4);
					cvResize(mLeftEarCv, resized);
				} else {
					
					int x1R = 0;
					int x2R = 0;
					int y1R = 0;
					int y2R = 0;
					
					x2R = mLeftEarCv.width();
					y2R = mLeftEarCv.height();
					
					// Example of the crop: a box from -50 to 150 over a source 200 pixels wide
					// gives x1R = 50 * 200 / 200 = 50. The left quarter of the source is cut off,
					// matching the 50 pixels of the box that lie outside the picture.
					if (x1 < 0) {
						x1R = -x1 * x2R / (x2 - x1);
						x1 = 0;
					}
					if (y1 < 0) {
						y1R = -y1 * y2R / (y2 - y1);
						y1 = 0;
					}
					if (x2 > picture.width()) {
						x2R = x2R - (x2 - picture.width()) * (x2R - x1R) / (x2 - x1);
						x2 = picture.width() -1;
					}
					if (y2 > picture.height()) {
						y2R = y2R - (y2 - picture.height()) * (y2R - y1R) / (y2 - y1);
						y2 = picture.height() - 1;
					}
					
					rect = cvRect(x1, y1, x2 - x1, y2 - y1);
					CvRect rectR = cvRect(x1R, y1R, x2R - x1R, y2R - y1R);
					resized = IplImage.create(cvSize(rect.width(), rect.height()), IPL_DEPTH_8U, 4);
					// The ROI limits cvResize to the cut part of the source and is reset right
					// after, because the same overlay image is used again for later faces.
					cvSetImageROI(mLeftEarCv, rectR);
					cvResize(mLeftEarCv, resized);
					cvResetImageROI(mLeftEarCv);
				}

				// The fourth channel of the resized overlay, its alpha, becomes the mask. cvCopy
				// copies only pixels whose mask value is non-zero, so transparent parts leave the
				// picture unchanged, and any non-zero alpha copies the pixel fully, without
				// blending.
				IplImage mask = IplImage.create(resized.cvSize(), IPL_DEPTH_8U, 1);
				cvSplit(resized, null, null, null, mask);

				// With the picture's ROI set to rect, cvCopy writes into that area. The ROI is
				// reset afterwards so later draws see the whole picture. cvCopy also needs the
				// four channels that saveImage gives the picture.
				cvSetImageROI(picture, rect);
				cvCopy(resized, picture, mask);

				cvResetImageROI(picture);

				mask.release();
				resized.release();

				// RIGHT

				if (x3 > 0 && y1 > 0 && x4 < picture.width() && y2 < picture.height()) {
					// The right piece goes through the same fit-or-crop and mask steps over x3 to
					// x4.
					rect = cvRect(x3, y1, x4 - x3, y2 - y1);
					resized = IplImage.create(cvSize(rect.width(), rect.height()), IPL_DEPTH_8U, 4);
					cvResize(mRightEarCv, resized);
				} else {
					
					int x3R = 0;
					int x4R = 0;
					int y1R = 0;
					int y2R = 0;
					
					x4R = mRightEarCv.width();
					y2R = mRightEarCv.height();
					
					if (x3 < 0) {
						x3R = -x3 * x4R / (x4 - x3);
						x3 = 0;
					}
					if (y1 < 0) {
						y1R = -y1 * y2R / (y2 - y1);
						y1 = 0;
					}
					if (x4 > picture.width()) {
						x4R = x4R - (x4 - picture.width()) * (x4R - x3R) / (x4 - x3);
						x4 = picture.width() -1;
					}
					if (y2 > picture.height()) {
						y2R = y2R - (y2 - picture.height()) * (y2R - y1R) / (y2 - y1);
						y2 = picture.height() - 1;
					}
					
					rect = cvRect(x3, y1, x4 - x3, y2 - y1);
					CvRect rectR = cvRect(x3R, y1R, x4R - x3R, y2R - y1R);
					resized = IplImage.create(cvSize(rect.width(), rect.height()), IPL_DEPTH_8U, 4);
					cvSetImageROI(mRightEarCv, rectR);
					cvResize(mRightEarCv, resized);
					cvResetImageROI(mRightEarCv);
				}

				mask = IplImage.create(resized.cvSize(), IPL_DEPTH_8U, 1);
				cvSplit(resized, null, null, null, mask);

				cvSetImageROI(picture, rect);

				cvCopy(resized, picture, mask);

				cvResetImageROI(picture);

				mask.release();
				resized.release();
			}
		}
	}

	/**
	 * Places the beard across the middle of the face, from 2/9 to 7/9 of its width, in the lower
	 * part of the face. The variants differ only by how far the box is lifted, from h/17 down to
	 * h/35. Example for variant 1 with x 0, y 0, w 90, h 90 and scale 1: x from 20 to 70, y from
	 * 54 + 6 - 4 = 56 to 67 + 10 - 4 = 73.
	 */
	private void drawBeard(int x, int y, int w, int h, float scaleX, float scaleY, Canvas canvas, boolean takingPicture,
			IplImage picture) {
		IplImage resized;
		CvRect rect;

		if (selectedBeard != 0) {
			int x1 = 0, x2 = 0, y1 = 0, y2 = 0;

			switch (selectedBeard) {
			case 1:
				x1 = (int) (((x + w * 2 / 9))*scaleX);
				x2 = (int) ((x + w * 7 / 9)*scaleX);
				y1 = (int) ((y + h * 3 / 5 + h / 15 - h / 20)*scaleY);
				y2 = (int) ((y + h * 3 / 4 + h / 9 - h / 20)*scaleY);
				break;
			case 2:
				x1 = (int) ((x + w * 2 / 9)*scaleX);
				x2 = (int) ((x + w * 7 / 9)*scaleX);
				y1 = (int) ((y + h * 3 / 5 + h / 15 - h / 25)*scaleY);
				y2 = (int) ((y + h * 3 / 4 + h / 9 - h / 25)*scaleY);
				break;
			case 3:
				x1 = (int) ((x + w * 2 / 9)*scaleX);
				x2 = (int) ((x + w * 7 / 9)*scaleX);
				y1 = (int) ((y + h * 3 / 5 + h / 15 - h / 25)*scaleY);
				y2 = (int) ((y + h * 3 / 4 + h / 9 - h / 25)*scaleY);
				break;
			case 4:
				x1 = (int) ((x + w * 2 / 9)*scaleX);
				x2 = (int) ((x + w * 7 / 9)*scaleX);
				y1 = (int) ((y + h * 3 / 5 + h / 15 - h / 17)*scaleY);
				y2 = (int) ((y + h * 3 / 4 + h / 9 - h / 17)*scaleY);
				break;
			case 5:
				x1 = (int) ((x + w * 2 / 9)*scaleX);
				x2 = (int) ((x + w * 7 / 9)*scaleX);
				y1 = (int) ((y + h * 3 / 5 + h / 15 - h / 30)*scaleY);
				y2 = (int) ((y + h * 3 / 4 + h / 9 - h / 30)*scaleY);
				break;
			case 6:
				x1 = (int) ((x + w * 2 / 9)*scaleX);
				x2 = (int) ((x + w * 7 / 9)*scaleX);
				y1 = (int) ((y + h * 3 / 5 + h / 15 - h / 35)*scaleY);
				y2 = (int) ((y + h * 3 / 4 + h / 9 - h / 35)*scaleY);
				break;
			case 7:
				x1 = (int) ((x + w * 2 / 9)*scaleX);
				x2 = (int) ((x + w * 7 / 9)*scaleX);
				y1 = (int) ((y + h * 3 / 5 + h / 15 - h / 18)*scaleY);
				y2 = (int) ((y + h * 3 / 4 + h / 9 - h / 18)*scaleY);
				break;
			case 8:
				x1 = (int) ((x + w * 2 / 9)*scaleX);
				x2 = (int) ((x + w * 7 / 9)*scaleX);
				y1 = (int) ((y + h * 3 / 5 + h / 15 - h / 25)*scaleY);
				y2 = (int) ((y + h * 3 / 4 + h / 9 - h / 25)*scaleY);
				break;
			case 9:
				x1 = (int) ((x + w * 2 / 9)*scaleX);
				x2 = (int) ((x + w * 7 / 9)*scaleX);
				y1 = (int) ((y + h * 3 / 5 + h / 15 - h / 25)*scaleY);
				y2 = (int) ((y + h * 3 / 4 + h / 9 - h / 25)*scaleY);
				break;
			default:
				break;
			}

			// The live view draws the drawable. When takingPicture is true, the single box goes
			// through the same fit-or-crop and alpha-mask steps as each ear piece.
			if (!takingPicture && mCenterBeard != null) {
				mCenterBeard.setBounds(x1, y1, x2, y2);

				mCenterBeard.draw(canvas);
			} else if (takingPicture && mCenterBeardCv != null) {
				Log.i("CV", "draw Beard");

				if (x1 > 0 && y1 > 0 && x2 < picture.width() && y2 < picture.height()) {
					rect = cvRect(x1, y1, x2 - x1, y2 - y1);
					resized = IplImage.create(cvSize(rect.width(), rect.height()), IPL_DEPTH_8U, 4);
					cvResize(mCenterBeardCv, resized);
				} else {
					
					int x1R = 0;
					int x2R = 0;
					int y1R = 0;
					int y2R = 0;
					
					x2R = mCenterBeardCv.width();
					y2R = mCenterBeardCv.height();
					
					if (x1 < 0) {
						x1R = -x1 * x2R / (x2 - x1);
						x1 = 0;
					}
					if (y1 < 0) {
						y1R = -y1 * y2R / (y2 - y1);
						y1 = 0;
					}
					if (x2 > picture.width()) {
						x2R = x2R - (x2 - picture.width()) * (x2R - x1R) / (x2 - x1);
						x2 = picture.width() -1;
					}
					if (y2 > picture.height()) {
						y2R = y2R - (y2 - picture.height()) * (y2R - y1R) / (y2 - y1);
						y2 = picture.height() - 1;
					}
					
					rect = cvRect(x1, y1, x2 - x1, y2 - y1);
					CvRect rectR = cvRect(x1R, y1R, x2R - x1R, y2R - y1R);
					resized = IplImage.create(cvSize(rect.width(), rect.height()), IPL_DEPTH_8U, 4);
					cvSetImageROI(mCenterBeardCv, rectR);
					cvResize(mCenterBeardCv, resized);
					cvResetImageROI(mCenterBeardCv);
				}

				IplImage mask = IplImage.create(resized.cvSize(), IPL_DEPTH_8U, 1);
				cvSplit(resized, null, null, null, mask);

				cvSetImageROI(picture, rect);
				Log.i("DEPTH", "rect size " + rect.width() + " " + rect.height());
				Log.i("DEPTH", "resized channels " + resized.nChannels() + " depth " + resized.depth());
				Log.i("DEPTH", "picture channels " + picture.nChannels() + " depth " + picture.depth());
				cvCopy(resized, picture, mask);

				cvResetImageROI(picture);

				mask.release();
				resized.release();
			}
		}
	}

	/**
	 * Places glasses across nearly the full face width, about a twelfth in from each side, between
	 * 2/7 and 4/7 of the face height. Example for variant 1 with x 0, y 0, w 84, h 84 and scale 1:
	 * x from 7 to 77, y from 24 to 48.
	 */
	private void drawGlass(int x, int y, int w, int h, float scaleX, float scaleY, Canvas canvas, boolean takingPicture,
			IplImage picture) {
		IplImage resized;
		CvRect rect;

		if (selectedGlass != 0) {
			int x1 = 0, x2 = 0, y1 = 0, y2 = 0;

			switch (selectedGlass) {
			case 1:
				x1 = (int) ((x + w / 12) * scaleX);
				x2 = (int) ((x + w - w / 12) * scaleX);
				y1 = (int) ((y + h * 2 / 7) * scaleY);
				y2 = (int) ((y + h * 4 / 7)* scaleY);
				break;
			case 2:
				x1 = (int) ((x + w / 12) * scaleX);
				x2 = (int) ((x + w - w / 12) * scaleX);
				y1 = (int) ((y + h * 2 / 7)*scaleY);
				y2 = (int) ((y + h * 4 / 7)*scaleY);
				break;
			case 3:
				x1 = (int) ((x + w / 12)*scaleX);
				x2 = (int) ((x + w - w / 15)*scaleX);
				y1 = (int) ((y + h * 2 / 7)*scaleY);
				y2 = (int) ((y + h * 4 / 7 + h / 8 - h / 10)*scaleY);
				break;
			case 4:
				x1 = (int) ((x + w / 12)*scaleX);
				x2 = (int) ((x + w - w / 15)*scaleX);
				y1 = (int) ((y + h * 2 / 7)*scaleY);
				y2 = (int) ((y + h * 4 / 7)*scaleY);
				break;
			case 5:
				x1 = (int) ((x + w / 15)*scaleX);
				x2 = (int) ((x + w - w / 20)*scaleX);
				y1 = (int) ((y + h * 2 / 7 - h / 12)*scaleY);
				y2 = (int) ((y + h * 4 / 7 + h / 8 - h / 10)*scaleY);
				break;
			case 6:
				x1 = (int) ((x + w / 12)*scaleX);
				x2 = (int) ((x + w - w / 15)*scaleX);
				y1 = (int) ((y + h * 2 / 7)*scaleY);
				y2 = (int) ((y + h * 4 / 7)*scaleY);
				break;
			case 7:
				x1 = (int) ((x + w / 12 + w / 20)*scaleX);
				x2 = (int) ((x + w - w / 15 - w / 20)*scaleX);
				y1 = (int) ((y + h * 2 / 7 - h / 35)*scaleY);
				y2 = (int) ((y + h * 4 / 7 - h / 35)*scaleY);
				break;	
			case 8:
				x1 = (int) ((x + w / 12 + w / 25)*scaleX);
				x2 = (int) ((x + w - w / 15 - w / 25)*scaleX);
				y1 = (int) ((y + h * 2 / 7)*scaleY);
				y2 = (int) ((y + h * 4 / 7)*scaleY);
				break;
			case 9:
				x1 = (int) ((x + w / 12 - w / 20)*scaleX);
				x2 = (int) ((x + w - w / 15 + w / 30)*scaleX);
				y1 = (int) ((y + h * 2 / 7)*scaleY);
				y2 = (int) ((y + h * 4 / 7)*scaleY);
				break;	
			default:
				break;
			}

			// Live drawing or compositing follow the same pattern as drawBeard, using the glasses
			// images.
			if (!takingPicture && mCenterGlass != null) {
				mCenterGlass.setBounds(x1, y1, x2, y2);

				mCenterGlass.draw(canvas);
			} else if (takingPicture && mCenterGlassCv != null) {
				Log.i("CV", "draw Glass");

				if (x1 > 0 && y1 > 0 && x2 < picture.width() && y2 < picture.height()) {
					rect = cvRect(x1, y1, x2 - x1, y2 - y1);
					resized = IplImage.create(cvSize(rect.width(), rect.height()), IPL_DEPTH_8U, 4);
					cvResize(mCenterGlassCv, resized);
				} else {
					int x1R = 0;
					int x2R = 0;
					int y1R = 0;
					int y2R = 0;
					
					x2R = mCenterGlassCv.width();
					y2R = mCenterGlassCv.height();
					
					if (x1 < 0) {
						x1R = -x1 * x2R / (x2 - x1);
						x1 = 0;
					}
					if (y1 < 0) {
						y1R = -y1 * y2R / (y2 - y1);
						y1 = 0;
					}
					if (x2 > picture.width()) {
						x2R = x2R - (x2 - picture.width()) * (x2R - x1R) / (x2 - x1);
						x2 = picture.width() -1;
					}
					if (y2 > picture.height()) {
						y2R = y2R - (y2 - picture.height()) * (y2R - y1R) / (y2 - y1);
						y2 = picture.height() - 1;
					}
					
					rect = cvRect(x1, y1, x2 - x1, y2 - y1);
					CvRect rectR = cvRect(x1R, y1R, x2R - x1R, y2R - y1R);
					resized = IplImage.create(cvSize(rect.width(), rect.height()), IPL_DEPTH_8U, 4);
					cvSetImageROI(mCenterGlassCv, rectR);
					cvResize(mCenterGlassCv, resized);
					cvResetImageROI(mCenterGlassCv);
				}

				IplImage mask = IplImage.create(resized.cvSize(), IPL_DEPTH_8U, 1);
				cvSplit(resized, null, null, null, mask);

				cvSetImageROI(picture, rect);
				Log.i("DEPTH", "rect size " + rect.width() + " " + rect.height());
				Log.i("DEPTH", "resized channels " + resized.nChannels() + " depth " + resized.depth());
				Log.i("DEPTH", "picture channels " + picture.nChannels() + " depth " + picture.depth());
				cvCopy(resized, picture, mask);

				cvResetImageROI(picture);

				mask.release();
				resized.release();
			}
		}
	}

	/**
	 * Variants 1, 3, 4 and 7 place a small box about a quarter of the face width wide, near the
	 * face's left edge and shifted right by w/10. Its height is w/4, taken from the width, so it
	 * is about as tall as it is wide before scaling. Variant 2 moves that box further right and up
	 * by a third of the height, while variants 5 and 6 cover the top of the face.
	 */
	private void drawAccessory(int x, int y, int w, int h, float scaleX, float scaleY, Canvas canvas, boolean takingPicture,
			IplImage picture) {
		IplImage resized;
		CvRect rect;

		if (selectedAccessory != 0) {
			int x1 = 0, x2 = 0, y1 = 0, y2 = 0;

			switch (selectedAccessory) {
			case 1:
				x1 = (int) ((x-w/8 + w/10)*scaleX);
				x2 = (int) ((x + w/8 + w/10)*scaleX);
				y1 = (int) (y*scaleY);
				y2 = (int) ((y + w/4) * scaleY);
				break;
			case 2:
				x1 = (int) ((x-w/8 + w/10 + w/10)*scaleX);
				x2 = (int) ((x + w/8 + w/10 + w/10)*scaleX);
				y1 = (int) ((y - h/3)*scaleY);
				y2 = (int) ((y + w/4 - h/3)*scaleY);
				break;
			case 3:
				x1 = (int) ((x-w/8 + w/10)*scaleX);
				x2 = (int) ((x + w/8 + w/10)*scaleX);
				y1 = (int) ((y - h/20)*scaleY);
				y2 = (int) ((y + w/4 - h/20)*scaleY);
				break;
			case 4:
				x1 = (int) ((x-w/8 + w/10)*scaleX);
				x2 = (int) ((x + w/8 + w/10)*scaleX);
				y1 = (int) (y*scaleY);
				y2 = (int) ((y + w/4) * scaleY);
				break;
			case 5:
				x1 = (int) ((x + w/8)*scaleX);
				x2 = (int) ((x + w * 7 / 8)*scaleX);
				y1 = (int) ((y - h/3 + h/15)*scaleY);
				y2 = (int) ((y + h/15)*scaleY);
				break;
			case 6:
				x1 = (int) ((x - w/8)*scaleX);
				x2 = (int) ((x + w)*scaleX);
				y1 = (int) ((y - h*3/5 + h/8)*scaleY);
				y2 = (int) ((y + h/5 + h/5)*scaleY);
				break;
			case 7:
				x1 = (int) ((x-w/8 + w/10)*scaleX);
				x2 = (int) ((x + w/8 + w/10)*scaleX);
				y1 = (int) (y*scaleY);
				y2 = (int) ((y + w/4) * scaleY);
				break;
			default:
				break;
			}

			// Live drawing or compositing follow the same pattern as drawBeard, using the
			// accessory images.
			if (!takingPicture && mCenterAccessory != null) {
				mCenterAccessory.setBounds(x1, y1, x2, y2);

				mCenterAccessory.draw(canvas);
			} else if (takingPicture && mCenterAccessoryCv != null) {
				Log.i("CV", "draw Accessory");

				if (x1 > 0 && y1 > 0 && x2 < picture.width() && y2 < picture.height()) {
					rect = cvRect(x1, y1, x2 - x1, y2 - y1);
					resized = IplImage.create(cvSize(rect.width(), rect.height()), IPL_DEPTH_8U, 4);
					cvResize(mCenterAccessoryCv, resized);
				} else {
					int x1R = 0;
					int x2R = 0;
					int y1R = 0;
					int y2R = 0;
					
					x2R = mCenterAccessoryCv.width();
					y2R = mCenterAccessoryCv.height();
					
					if (x1 < 0) {
						x1R = -x1 * x2R / (x2 - x1);
						x1 = 0;
					}
					if (y1 < 0) {
						y1R = -y1 * y2R / (y2 - y1);
						y1 = 0;
					}
					if (x2 > picture.width()) {
						x2R = x2R - (x2 - picture.width()) * (x2R - x1R) / (x2 - x1);
						x2 = picture.width() -1;
					}
					if (y2 > picture.height()) {
						y2R = y2R - (y2 - picture.height()) * (y2R - y1R) / (y2 - y1);
						y2 = picture.height() - 1;
					}
					
					rect = cvRect(x1, y1, x2 - x1, y2 - y1);
					CvRect rectR = cvRect(x1R, y1R, x2R - x1R, y2R - y1R);
					resized = IplImage.create(cvSize(rect.width(), rect.height()), IPL_DEPTH_8U, 4);
					cvSetImageROI(mCenterAccessoryCv, rectR);
					cvResize(mCenterAccessoryCv, resized);
					cvResetImageROI(mCenterAccessoryCv);
				}

				IplImage mask = IplImage.create(resized.cvSize(), IPL_DEPTH_8U, 1);
				cvSplit(resized, null, null, null, mask);

				cvSetImageROI(picture, rect);
				Log.i("DEPTH", "rect size " + rect.width() + " " + rect.height());
				Log.i("DEPTH", "resized channels " + resized.nChannels() + " depth " + resized.depth());
				Log.i("DEPTH", "picture channels " + picture.nChannels() + " depth " + picture.depth());
				cvCopy(resized, picture, mask);

				cvResetImageROI(picture);

				mask.release();
				resized.release();
			}
		}
	}

	/**
	 * Hat boxes mostly start above the face, up to 3/5 of its height, and reach a little into it,
	 * and many are about w/8 wider than the face on each side. Example for variant 4 with x 80, y
	 * 80, w 80, h 80 and scale 1: x from 70 to 170, y from 32 to 80 + 16 + 10 + 10 = 116.
	 */
	private void drawHat(int x, int y, int w, int h, float scaleX, float scaleY, Canvas canvas, boolean takingPicture,
			IplImage picture) {
		IplImage resized;
		CvRect rect;

		if (selectedHat != 0) {
			int x1 = 0, x2 = 0, y1 = 0, y2 = 0;

			switch (selectedHat) {
			case 1:
				x1 = (int) ((x - w/3 + w/10)*scaleX);
				x2 = (int) ((x + w + w/8)*scaleX);
				y1 = (int) ((y - h/5 - h/10 - h/4 + h/10 + h/12)*scaleY);
				y2 = (int) ((y + h/8 + h/4 + h/4 - h/10 - h/12)*scaleY);
				break;
			case 2:
				x1 = (int) ((x - w/8 - w/10 + w/12)*scaleX);
				x2 = (int) ((x + w * 9/8 + w/12)*scaleX);
				y1 = (int) ((y - h * 3 / 5 + h / 7)*scaleY);
				y2 = (int) ((y + h/5 + h/8)*scaleY);
				break;
			case 3:
				x1 = (int) (x*scaleX);
				x2 = (int) ((x + w)*scaleX);
				y1 = (int) ((y - h * 3 / 5 + h / 7)*scaleY);
				y2 = (int) ((y + h/5 + h/8 + h/8)*scaleY);
				break;
			case 4:
				x1 = (int) ((x - w/8)*scaleX);
				x2 = (int) ((x + w * 9/8)*scaleX);
				y1 = (int) ((y - h * 3 / 5)*scaleY);
				y2 = (int) ((y + h/5 + h/8 + h/8)*scaleY);
				break;
			case 5:
				x1 = (int) ((x + w/8)*scaleX);
				x2 = (int) ((x + w * 7/8)*scaleX);
				y1 = (int) ((y - h/3)*scaleY);
				y2 = (int) (y*scaleY);
				break;
			case 6:
				x1 = (int) ((x - w/8)*scaleX);
				x2 = (int) ((x + w * 9/8)*scaleX);
				y1 = (int) ((y - h * 3 / 5)*scaleY);
				y2 = (int) ((y + h/5)*scaleY);
				break;
			case 7:
				x1 = (int) ((x - w/8)*scaleX);
				x2 = (int) ((x + w * 9/8)*scaleX);
				y1 = (int) ((y - h * 3 / 5 + h / 7)*scaleY);
				y2 = (int) ((y + h/5 + h/8)*scaleY);
				break;
			case 8:
				x1 = (int) ((x - w/8 + w/10)*scaleX);
				x2 = (int) ((x + w * 9/8 + w/9 - w/10)*scaleX);
				y1 = (int) ((y - h * 3 / 5 + h / 7)*scaleY);
				y2 = (int) ((y + h/5 + h/5 + h/8 + h/8)*scaleY);
				break;
			case 9:
				x1 = (int) ((x - w/8 - w/8)*scaleX);
				x2 = (int) ((x + w * 9/8 - w/8 - w/10)*scaleX);
				y1 = (int) ((y - h * 3 / 5 + h / 7 - h/10)*scaleY);
				y2 = (int) ((y + h/5 + h/8 + h/8 - h/10)*scaleY);
				break;
			case 10:
				x1 = (int) ((x - w/12)*scaleX);
				x2 = (int) ((x + w * 9/8 + w/20)*scaleX);
				y1 = (int) ((y - h * 3 / 5 + h / 8)*scaleY);
				y2 = (int) ((y + h/5 + h/8 + h/8)*scaleY);
				break;
			case 11:
				x1 = (int) ((x - w/8)*scaleX);
				x2 = (int) ((x + w * 9/8)*scaleX);
				y1 = (int) ((y - h * 3 / 5 + h / 15 + h / 18 + h/25)*scaleY);
				y2 = (int) ((y + h/5 + h/8 + h/4 + h/8 + h/8 + h/18 + h/25)*scaleY);
				break;
			case 12:
				x1 = (int) ((x - w/8 - w/10 - w/25)*scaleX);
				x2 = (int) ((x + w * 9/8 + w/10 - w/25)*scaleX);
				y1 = (int) ((y - h * 3 / 5 + h / 7 - h/10)*scaleY);
				y2 = (int) ((y + h/5 + h/8 + h/10)*scaleY);
				break;
			case 13:
				x1 = (int) ((x - w/8 + w/15)*scaleX);
				x2 = (int) ((x + w * 9/8 - w/15)*scaleX);
				y1 = (int) ((y - h * 3 / 5 + h / 7 - h/5)*scaleY);
				y2 = (int) ((y + h/5 + h/8 + h/5)*scaleY);
				break;
			default:
				break;
			}

			// Live drawing or compositing follow the same pattern as drawBeard, using the hat
			// images.
			if (!takingPicture && mCenterHat != null) {
				mCenterHat.setBounds(x1, y1, x2, y2);

				mCenterHat.draw(canvas);
			} else if (takingPicture && mCenterHatCv != null) {
				Log.i("CV", "draw Hat");

				if (x1 > 0 && y1 > 0 && x2 < picture.width() && y2 < picture.height()) {
					rect = cvRect(x1, y1, x2 - x1, y2 - y1);
					resized = IplImage.create(cvSize(rect.width(), rect.height()), IPL_DEPTH_8U, 4);
					cvResize(mCenterHatCv, resized);
				} else {
					int x1R = 0;
					int x2R = 0;
					int y1R = 0;
					int y2R = 0;
					
					x2R = mCenterHatCv.width();
					y2R = mCenterHatCv.height();
					
					if (x1 < 0) {
						x1R = -x1 * x2R / (x2 - x1);
						x1 = 0;
					}
					if (y1 < 0) {
						y1R = -y1 * y2R / (y2 - y1);
						y1 = 0;
					}
					if (x2 > picture.width()) {
						x2R = x2R - (x2 - picture.width()) * (x2R - x1R) / (x2 - x1);
						x2 = picture.width() -1;
					}
					if (y2 > picture.height()) {
						y2R = y2R - (y2 - picture.height()) * (y2R - y1R) / (y2 - y1);
						y2 = picture.height() - 1;
					}
					
					rect = cvRect(x1, y1, x2 - x1, y2 - y1);
					CvRect rectR = cvRect(x1R, y1R, x2R - x1R, y2R - y1R);
					resized = IplImage.create(cvSize(rect.width(), rect.height()), IPL_DEPTH_8U, 4);
					cvSetImageROI(mCenterHatCv, rectR);
					cvResize(mCenterHatCv, resized);
					cvResetImageROI(mCenterHatCv);
				}

				IplImage mask = IplImage.create(resized.cvSize(), IPL_DEPTH_8U, 1);
				cvSplit(resized, null, null, null, mask);

				cvSetImageROI(picture, rect);
				Log.i("DEPTH", "rect size " + rect.width() + " " + rect.height() + " rect position " + rect.x() + " " + rect.y());
				Log.i("DEPTH", "resized channels " + resized.nChannels() + " depth " + resized.depth() + " size "
						+ resized.cvSize().width() + " " + resized.cvSize().height());
				Log.i("DEPTH", "picture channels " + picture.nChannels() + " depth " + picture.depth() + " size "
						+ picture.cvSize().width() + " " + picture.cvSize().height());
				cvCopy(resized, picture, mask);

				cvResetImageROI(picture);

				mask.release();
				resized.release();
			}
		}
	}

	/**
	 * Places a pair of small boxes near the lower outer corners of the face: the left one near x
	 * and the right one from 5/6 of the width, both starting around 3/5 of the height. Example for
	 * variant 2 with x 0, y 0, w 60, h 80 and scale 1: left from 0 to 10, right from 50 to 60, y
	 * from 48 to 70.
	 */
	private void drawRings(int x, int y, int w, int h, float scaleX, float scaleY, Canvas canvas, boolean takingPicture,
			IplImage picture) {

		if (this.selectedRing != 0) {
			// Left ring spans x1..x2, right ring spans x3..x4
			int x1 = 0, x2 = 0, x3 = 0, x4 = 0, y1 = 0, y2 = 0;
			switch (this.selectedRing) {
			case 1:
				x1 = (int) ((x + w / 10 - w / 12 + w / 15)*scaleX);
				x2 = (int) ((x + w / 6 + w / 10 - w / 12 - w / 25 + w / 15)*scaleX);
				x3 = (int) ((x + w * 5 / 6)*scaleX);
				x4 = (int) ((x + w - w / 20)*scaleX);
				y1 = (int) ((y + h * 3 / 5 + h / 18)*scaleY);
				y2 = (int) ((y + h * 7 / 8 + h / 18)*scaleY);
				break;
			case 2:
				x1 = (int) (x*scaleX);
				x2 = (int) ((x + w / 6)*scaleX);
				x3 = (int) ((x + w * 5 / 6)*scaleX);
				x4 = (int) ((x + w)*scaleX);
				y1 = (int) ((y + h * 3 / 5)*scaleY);
				y2 = (int) ((y + h * 7 / 8)*scaleY);
				break;
			case 3:
				x1 = (int) ((x + w / 10 - w / 12 + w / 18)*scaleX);
				x2 = (int) ((x + w / 6 - w / 12 + w / 18 - w / 50)*scaleX);
				x3 = (int) ((x + w * 5 / 6 + w / 18 + w / 40)*scaleX);
				x4 = (int) ((x + w - w / 10 + w / 18)*scaleX);
				y1 = (int) ((y + h * 3 / 5 + h / 10)*scaleY);
				y2 = (int) ((y + h * 6 / 8)*scaleY);
				break;
			case 4:
				x1 = (int) ((x + w / 10 - w / 12 + w / 18)*scaleX);
				x2 = (int) ((x + w / 6 - w / 12 + w / 18 + w / 40)*scaleX);
				x3 = (int) ((x + w * 5 / 6 + w / 18 + w / 50)*scaleX);
				x4 = (int) ((x + w - w / 10 + w / 18 + w / 48)*scaleX);
				y1 = (int) ((y + h * 3 / 5 + h / 10)*scaleY);
				y2 = (int) ((y + h * 6 / 8 + h / 12)*scaleY);
				break;
			case 5:
				x1 = (int) ((x + w / 10 - w / 12)*scaleX);
				x2 = (int) ((x + w / 6 + w / 10 - w / 12)*scaleX);
				x3 = (int) ((x + w * 5 / 6)*scaleX);
				x4 = (int) ((x + w)*scaleX);
				y1 = (int) ((y + h * 3 / 5 + h / 18 + h / 30)*scaleY);
				y2 = (int) ((y + h * 7 / 8 + h / 18 + h / 30)*scaleY);
				break;
			case 6:
				x1 = (int) ((x + w / 10 - w / 12)*scaleX);
				x2 = (int) ((x + w / 6 + w / 10 - w / 12)*scaleX);
				x3 = (int) ((x + w * 5 / 6)*scaleX);
				x4 = (int) ((x + w)*scaleX);
				y1 = (int) ((y + h * 3 / 5 + h / 28)*scaleY);
				y2 = (int) ((y + h * 7 / 8 + h / 28)*scaleY);
				break;
			case 7:
				x1 = (int) ((x + w / 10 - w / 12)*scaleX);
				x2 = (int) ((x + w / 6 + w / 10 - w / 12)*scaleX);
				x3 = (int) ((x + w * 5 / 6)*scaleX);
				x4 = (int) ((x + w)*scaleX);
				y1 = (int) ((y + h * 3 / 5 + h / 30)*scaleY);
				y2 = (int) ((y + h * 7 / 8 + h / 30)*scaleY);
				break;
			case 8:
				x1 = (int) ((x + w / 10 - w / 12)*scaleX);
				x2 = (int) ((x + w / 6 + w / 10 - w / 12)*scaleX);
				x3 = (int) ((x + w * 5 / 6)*scaleX);
				x4 = (int) ((x + w)*scaleX);
				y1 = (int) ((y + h * 3 / 5 + h / 20)*scaleY);
				y2 = (int) ((y + h * 7 / 8 + h / 20)*scaleY);
				break;
			default:
				break;
			}

			// Both ring pieces must be loaded; compositing uses the same fit-or-crop and mask
			// steps as drawEars.
			if (!takingPicture && mLeftRing != null && mRightRing != null) {
				mLeftRing.setBounds(x1, y1, x2, y2);
				mRightRing.setBounds(x3, y1, x4, y2);

				mLeftRing.draw(canvas);
				mRightRing.draw(canvas);
			} else if (takingPicture && mLeftRingCv != null && mRightRingCv != null) {
				Log.i("CV", "draw Ring");

				IplImage resized;
				CvRect rect;

				if (x1 > 0 && y1 > 0 && x2 < picture.width() && y2 < picture.height()) {
					rect = cvRect(x1, y1, x2 - x1, y2 - y1);
					resized = IplImage.create(cvSize(rect.width(), rect.height()), IPL_DEPTH_8U, 4);
					cvResize(mLeftRingCv, resized);
				} else {
					
					int x1R = 0;
					int x2R = 0;
					int y1R = 0;
					int y2R = 0;
					
					x2R = mLeftRingCv.width();
					y2R = mLeftRingCv.height();
					
					if (x1 < 0) {
						x1R = -x1 * x2R / (x2 - x1);
						x1 = 0;
					}
					if (y1 < 0) {
						y1R = -y1 * y2R / (y2 - y1);
						y1 = 0;
					}
					if (x2 > picture.width()) {
						x2R = x2R - (x2 - picture.width()) * (x2R - x1R) / (x2 - x1);
						x2 = picture.width() -1;
					}
					if (y2 > picture.height()) {
						y2R = y2R - (y2 - picture.height()) * (y2R - y1R) / (y2 - y1);
						y2 = picture.height() - 1;
					}
					
					rect = cvRect(x1, y1, x2 - x1, y2 - y1);
					CvRect rectR = cvRect(x1R, y1R, x2R - x1R, y2R - y1R);
					resized = IplImage.create(cvSize(rect.width(), rect.height()), IPL_DEPTH_8U, 4);
					cvSetImageROI(mLeftRingCv, rectR);
					cvResize(mLeftRingCv, resized);
					cvResetImageROI(mLeftRingCv);
				}

				IplImage mask = IplImage.create(resized.cvSize(), IPL_DEPTH_8U, 1);
				cvSplit(resized, null, null, null, mask);

				cvSetImageROI(picture, rect);
				cvCopy(resized, picture, mask);

				cvResetImageROI(picture);

				mask.release();
				resized.release();

				// RIGHT

				if (x3 > 0 && y1 > 0 && x4 < picture.width() && y2 < picture.height()) {
					rect = cvRect(x3, y1, x4 - x3, y2 - y1);
					resized = IplImage.create(cvSize(rect.width(), rect.height()), IPL_DEPTH_8U, 4);
					cvResize(mRightRingCv, resized);
				} else {
					
					int x3R = 0;
					int x4R = 0;
					int y1R = 0;
					int y2R = 0;
					
					x4R = mRightRingCv.width();
					y2R = mRightRingCv.height();
					
					if (x3 < 0) {
						x3R = -x3 * x4R / (x4 - x3);
						x3 = 0;
					}
					if (y1 < 0) {
						y1R = -y1 * y2R / (y2 - y1);
						y1 = 0;
					}
					if (x4 > picture.width()) {
						x4R = x4R - (x4 - picture.width()) * (x4R - x3R) / (x4 - x3);
						x4 = picture.width() -1;
					}
					if (y2 > picture.height()) {
						y2R = y2R - (y2 - picture.height()) * (y2R - y1R) / (y2 - y1);
						y2 = picture.height() - 1;
					}
					
					rect = cvRect(x3, y1, x4 - x3, y2 - y1);
					CvRect rectR = cvRect(x3R, y1R, x4R - x3R, y2R - y1R);
					resized = IplImage.create(cvSize(rect.width(), rect.height()), IPL_DEPTH_8U, 4);
					cvSetImageROI(mRightRingCv, rectR);
					cvResize(mRightRingCv, resized);
					cvResetImageROI(mRightRingCv);
				}

				mask = IplImage.create(resized.cvSize(), IPL_DEPTH_8U, 1);
				cvSplit(resized, null, null, null, mask);

				cvSetImageROI(picture, rect);

				cvCopy(resized, picture, mask);

				cvResetImageROI(picture);

				mask.release();
				resized.release();
			}
		}
	}

	public int getOrientation() {
		return mOrientation;
	}

	/**
	 * The latest detection result, in gray-image pixels. It is null before any detection, after an
	 * orientation change and after a rotation.
	 */
	public CvSeq getFaces() {
		return faces;
	}

	/**
	 * grayImage is null before the first detection and after nullifyIplImages; these getters throw
	 * a NullPointerException then.
	 */
	public float getGrayImageWidth() {
		return grayImage.width();
	}

	public float getGrayImageHeight() {
		return grayImage.height();
	}

	/**
	 * Starts a capture in preview mode, only while external storage is mounted read-write. It
	 * marks the capture as running, which stops frame processing, plays the shutter sound, turns
	 * the overlays into native images and asks the preview to take the picture. The flag stays set
	 * until reloadConf, so repeated taps do nothing.
	 */
	public void takePicture() {

		if (!mIsTakingPicture) {//Avoid double tap

			String state = Environment.getExternalStorageState();

			boolean externalStorageAvailable = false;
			boolean externalStorageWriteable = false;
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can access media and write on it
				externalStorageAvailable = externalStorageWriteable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
				externalStorageAvailable = true;
				externalStorageWriteable = false;
			} else {
				// We can neither read nor write
				externalStorageAvailable = externalStorageWriteable = false;
			}

			if (externalStorageAvailable && externalStorageWriteable) {
				mIsTakingPicture = true;
				soundPool.play(shutterSound, 3, 3, 0, 0, 1);

				// The conversion must come before nullifyDrawables, because it reads the
				// drawables' bitmaps. Afterwards no live overlays remain until reloadConf.
				changeDrawablesToIpl();
				nullifyDrawables();

				previewActivity.getPreview().takePicture();
				Log.d("PICTURE", "Trying to take the picture");
			} else {
				// Storage that is missing or read-only only shows a centred message; no state
				// changes.
				Toast msg = Toast.makeText(getContext(), getContext().getResources().getString(R.string.external_storage_error),
						Toast.LENGTH_LONG);
				msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
				msg.show();

			}
		}
	}

	/**
	 * Makes a four-channel native copy of each loaded overlay for compositing, then drops the
	 * drawable and recycles its bitmap. The bitmap's bytes are copied in, and the first and third
	 * channels are swapped so they match the picture's channel order; the fourth channel later
	 * serves as the mask. A type whose drawable is null keeps any native copy it already had.
	 */
	private void changeDrawablesToIpl() {
		/*
		 * 
		 * EARS && RINGS
		 */

		if (mLeftEar != null && mRightEar != null && mLeftEar instanceof BitmapDrawable
				&& mRightEar instanceof BitmapDrawable) {
			// LEFT EAR
			if(mLeftEarCv != null) {
				mLeftEarCv.release();
				mLeftEarCv = null;
			}
			if(mRightEarCv != null) {
				mRightEarCv.release();
				mRightEarCv = null;
			}
			IplImage im_a, im_b, im_c;

			// The native image is sized from the drawable's intrinsic size, and it must hold all
			// of the bitmap's bytes for copyPixelsToBuffer to succeed.
			CvSize size = cvSize(mLeftEar.getIntrinsicWidth(), mLeftEar.getIntrinsicHeight());
			mLeftEarCv = IplImage.create(size, IPL_DEPTH_8U, 4);
			im_a = IplImage.create(size, IPL_DEPTH_8U, 1);
			im_b = IplImage.create(size, IPL_DEPTH_8U, 1);
			im_c = IplImage.create(size, IPL_DEPTH_8U, 1);
			IplImage img3 = IplImage.create(size, IPL_DEPTH_8U, 1);
			Bitmap bmp = ((BitmapDrawable) mLeftEar).getBitmap();
			bmp.copyPixelsToBuffer(mLeftEarCv.getByteBuffer());
			cvSplit(mLeftEarCv, im_a, im_b, im_c, img3);
			//Convert to BGRA
			cvMerge(im_c, im_b, im_a, img3, mLeftEarCv);

			releaseTmpIpl(im_a, im_b, im_c, img3);
			bmp.recycle();

			//RIGHT EAR

			size = cvSize(mRightEar.getIntrinsicWidth(), mRightEar.getIntrinsicHeight());
			mRightEarCv = IplImage.create(size, IPL_DEPTH_8U, 4);
			im_a = IplImage.create(size, IPL_DEPTH_8U, 1);
			im_b = IplImage.create(size, IPL_DEPTH_8U, 1);
			im_c = IplImage.create(size, IPL_DEPTH_8U, 1);
			img3 = IplImage.create(size, IPL_DEPTH_8U, 1);
			bmp = ((BitmapDrawable) mRightEar).getBitmap();
			bmp.copyPixelsToBuffer(mRightEarCv.getByteBuffer());
			cvSplit(mRightEarCv, im_a, im_b, im_c, img3);
			//Convert to BGRA
			cvMerge(im_c, im_b, im_a, img3, mRightEarCv);

			releaseTmpIpl(im_a, im_b, im_c, img3);
			bmp.recycle();
		}
		// Cleared even when no copy was made, so a pair with only one loaded piece is dropped as
		// well.
		mLeftEar = null;
		mRightEar = null;

		//RINGS


		if (mLeftRing != null && mRightRing != null && mLeftRing instanceof BitmapDrawable
				&& mRightRing instanceof BitmapDrawable) {
			if(mLeftRingCv != null) {
				mLeftRingCv.release();
				mLeftRingCv = null;
			}
			if(mRightRingCv != null) {
				mRightRingCv.release();
				mRightRingCv = null;
			}
			// LEFT RING
			IplImage im_a, im_b, im_c, img3;

			CvSize size = cvSize(mLeftRing.getIntrinsicWidth(), mLeftRing.getIntrinsicHeight());
			mLeftRingCv = IplImage.create(size, IPL_DEPTH_8U, 4);
			im_a = IplImage.create(size, IPL_DEPTH_8U, 1);
			im_b = IplImage.create(size, IPL_DEPTH_8U, 1);
			im_c = IplImage.create(size, IPL_DEPTH_8U, 1);
			img3 = IplImage.create(size, IPL_DEPTH_8U, 1);
			Bitmap bmp = ((BitmapDrawable) mLeftRing).getBitmap();
			bmp.copyPixelsToBuffer(mLeftRingCv.getByteBuffer());
			cvSplit(mLeftRingCv, im_a, im_b, im_c, img3);
			//Convert to BGRA
			cvMerge(im_c, im_b, im_a, img3, mLeftRingCv);

			releaseTmpIpl(im_a, im_b, im_c, img3);
			bmp.recycle();

			// RIGHT RING
			size = cvSize(mRightRing.getIntrinsicWidth(), mRightRing.getIntrinsicHeight());
			mRightRingCv = IplImage.create(size, IPL_DEPTH_8U, 4);
			im_a = IplImage.create(size, IPL_DEPTH_8U, 1);
			im_b = IplImage.create(size, IPL_DEPTH_8U, 1);
			im_c = IplImage.create(size, IPL_DEPTH_8U, 1);
			img3 = IplImage.create(size, IPL_DEPTH_8U, 1);
			bmp = ((BitmapDrawable) mRightRing).getBitmap();
			bmp.copyPixelsToBuffer(mRightRingCv.getByteBuffer());
			cvSplit(mRightRingCv, im_a, im_b, im_c, img3);
			//Convert to BGRA
			cvMerge(im_c, im_b, im_a, img3, mRightRingCv);

			releaseTmpIpl(im_a, im_b, im_c, img3);
			bmp.recycle();
		}
		mLeftRing = null;
		mRightRing = null;


		//HATS

		if (mCenterHat != null && mCenterHat instanceof BitmapDrawable) {
			if(mCenterHatCv != null) {
				mCenterHatCv.release();
				mCenterHatCv = null;
			}
			IplImage im_a, im_b, im_c, img3;

			CvSize size = cvSize(mCenterHat.getIntrinsicWidth(), mCenterHat.getIntrinsicHeight());
			mCenterHatCv = IplImage.create(size, IPL_DEPTH_8U, 4);
			im_a = IplImage.create(size, IPL_DEPTH_8U, 1);
			im_b = IplImage.create(size, IPL_DEPTH_8U, 1);
			im_c = IplImage.create(size, IPL_DEPTH_8U, 1);
			img3 = IplImage.create(size, IPL_DEPTH_8U, 1);
			Bitmap bmp = ((BitmapDrawable) mCenterHat).getBitmap();
			bmp.copyPixelsToBuffer(mCenterHatCv.getByteBuffer());
			cvSplit(mCenterHatCv, im_a, im_b, im_c, img3);
			//Convert to BGRA
			cvMerge(im_c, im_b, im_a, img3, mCenterHatCv);

			releaseTmpIpl(im_a, im_b, im_c, img3);
			bmp.recycle();

		}
		mCenterHat = null;

		//BEARDS

		if (mCenterBeard != null && mCenterBeard instanceof BitmapDrawable) {
			if(mCenterBeardCv != null) {
				mCenterBeardCv.release();
				mCenterBeardCv = null;
			}
			IplImage im_a, im_b, im_c, img3;

			CvSize size = cvSize(mCenterBeard.getIntrinsicWidth(), mCenterBeard.getIntrinsicHeight());
			mCenterBeardCv = IplImage.create(size, IPL_DEPTH_8U, 4);
			im_a = IplImage.create(size, IPL_DEPTH_8U, 1);
			im_b = IplImage.create(size, IPL_DEPTH_8U, 1);
			im_c = IplImage.create(size, IPL_DEPTH_8U, 1);
			img3 = IplImage.create(size, IPL_DEPTH_8U, 1);
			Bitmap bmp = ((BitmapDrawable) mCenterBeard).getBitmap();
			bmp.copyPixelsToBuffer(mCenterBeardCv.getByteBuffer());
			cvSplit(mCenterBeardCv, im_a, im_b, im_c, img3);
			//Convert to BGRA
			cvMerge(im_c, im_b, im_a, img3, mCenterBeardCv);

			releaseTmpIpl(im_a, im_b, im_c, img3);
			bmp.recycle();

		}
		mCenterBeard = null;

		//GLASSES

		if (mCenterGlass != null && mCenterGlass instanceof BitmapDrawable) {
			if(mCenterGlassCv != null) {
				mCenterGlassCv.release();
				mCenterGlassCv = null;
			}
			IplImage im_a, im_b, im_c, img3;

			CvSize size = cvSize(mCenterGlass.getIntrinsicWidth(), mCenterGlass.getIntrinsicHeight());
			mCenterGlassCv = IplImage.create(size, IPL_DEPTH_8U, 4);
			im_a = IplImage.create(size, IPL_DEPTH_8U, 1);
			im_b = IplImage.create(size, IPL_DEPTH_8U, 1);
			im_c = IplImage.create(size, IPL_DEPTH_8U, 1);
			img3 = IplImage.create(size, IPL_DEPTH_8U, 1);
			Bitmap bmp = ((BitmapDrawable) mCenterGlass).getBitmap();
			bmp.copyPixelsToBuffer(mCenterGlassCv.getByteBuffer());
			cvSplit(mCenterGlassCv, im_a, im_b, im_c, img3);
			//Convert to BGRA
			cvMerge(im_c, im_b, im_a, img3, mCenterGlassCv);

			releaseTmpIpl(im_a, im_b, im_c, img3);
			bmp.recycle();

		}
		mCenterGlass = null;

		//ACCESSORIES

		if (mCenterAccessory != null && mCenterAccessory instanceof BitmapDrawable) {
			if(mCenterAccessoryCv != null) {
				mCenterAccessoryCv.release();
				mCenterAccessoryCv = null;
			}
			IplImage im_a, im_b, im_c, img3;

			CvSize size = cvSize(mCenterAccessory.getIntrinsicWidth(), mCenterAccessory.getIntrinsicHeight());
			mCenterAccessoryCv = IplImage.create(size, IPL_DEPTH_8U, 4);
			im_a = IplImage.create(size, IPL_DEPTH_8U, 1);
			im_b = IplImage.create(size, IPL_DEPTH_8U, 1);
			im_c = IplImage.create(size, IPL_DEPTH_8U, 1);
			img3 = IplImage.create(size, IPL_DEPTH_8U, 1);
			Bitmap bmp = ((BitmapDrawable) mCenterAccessory).getBitmap();
			bmp.copyPixelsToBuffer(mCenterAccessoryCv.getByteBuffer());
			cvSplit(mCenterAccessoryCv, im_a, im_b, im_c, img3);
			//Convert to BGRA
			cvMerge(im_c, im_b, im_a, img3, mCenterAccessoryCv);

			releaseTmpIpl(im_a, im_b, im_c, img3);
			bmp.recycle();
		}
		mCenterAccessory = null;

		System.gc();
	}

	/**
	 * Releases up to four temporary native images, skipping null arguments.
	 */
	private void releaseTmpIpl(IplImage im_a, IplImage im_b, IplImage im_c, IplImage img3) {
		if(im_a != null ) {
			im_a.release();
		}
		if(im_b != null) {
			im_b.release();
		}
		if(im_c != null) {
			im_c.release();
		}
		if(img3 != null) {
			img3.release();
		}
	}

	/**
	 * Drops the references only, without recycling bitmaps, and leaves their memory to the garbage
	 * collector, which is asked to run at the end.
	 */
	private void nullifyDrawables() {
		mLeftEar = null;
		mRightEar = null;
		mLeftRing = null;
		mRightRing = null;
		mCenterHat = null;
		mCenterBeard = null;
		mCenterGlass = null;
		mCenterAccessory = null;

		System.gc();
	}

	/**
	 * Releases the gray image and all overlay IplImages.
	 */
	public void nullifyIplImages() {
		// grayImage is released too, so the next processImage call recreates it; getGrayImageWidth
		// and getGrayImageHeight must not be called in between.
		if(grayImage != null) {
			grayImage.release();
			grayImage = null;
		}
		if(mLeftEarCv != null) {
			mLeftEarCv.release();
			mLeftEarCv = null;
		}
		if(mRightEarCv != null) {
			mRightEarCv.release();
			mRightEarCv = null;
		}
		if(mLeftRingCv != null ) {
			mLeftRingCv.release();
			mLeftRingCv = null;
		}
		if(mRightRingCv != null) {
			mRightRingCv.release();
			mRightRingCv = null;
		}
		if(mCenterHatCv != null) {
			mCenterHatCv.release();
			mCenterHatCv = null;
		}
		if(mCenterBeardCv != null) {
			mCenterBeardCv.release();
			mCenterBeardCv = null;
		}
		if(mCenterGlassCv != null) {
			mCenterGlassCv.release();
			mCenterGlassCv = null;
		}
		if(mCenterAccessoryCv != null) {
			mCenterAccessoryCv.release();
			mCenterAccessoryCv = null;
		}

		System.gc();
	}

	/**
	 * Ignored while a capture is running. Otherwise preview processing is stopped and its
	 * resources freed before the menu starts.
	 */
	public void goToMenu() {
		if (!mIsTakingPicture) {
			stopProcessing();
			Intent intent = new Intent(getContext(), MenuActivity.class);
			getContext().startActivity(intent);
		}
	}

	public boolean isTakingPicture() {
		return mIsTakingPicture;
	}

	/**
	 * Frees the drawables, the native images and the edited bitmap, and makes onDraw draw nothing.
	 * After this, reloadConf and a new load are needed before the view can show overlays or a
	 * picture again.
	 */
	public void recycle() {
		Log.i("CLEAN", "Recycling images ...");
		nullifyDrawables();
		nullifyIplImages();
		mIsRecycled = true;
		if (mPictureTaken != null) {
			mPictureTaken.recycle();
			mPictureTaken = null;
		}
		// reloadConf enables the orientation listener again.
		if (!mEditing) {
			mOrientationEventListener.disable();
		}

		System.gc();
	}

	/**
	 * Composites the overlays into the edited picture at full resolution and saves it as a JPEG in
	 * the picture directory. It returns the saved path, or null when no path is set. The file is
	 * reloaded with OpenCV rather than reusing the displayed bitmap, so the output keeps the
	 * file's full size.
	 */
	public String saveImage() {
		String fileName;
		Toast.makeText(mContext, getContext().getResources().getString(R.string.saving_and_processing), Toast.LENGTH_SHORT).show();
		mIsTakingPicture = true;
		soundPool.play(shutterSound, 3, 3, 0, 0, 1);
		changeDrawablesToIpl();
		nullifyDrawables();
		// A null or empty path skips saving. The capture flag and the conversion of the overlays
		// have already happened by then.
		if (mPreviousPath != null && !mPreviousPath.equals("")) {
			IplImage im_inter = cvLoadImage(mPreviousPath);

			IplImage im_a, im_b, im_c;
			// The loaded image is split into three channels and merged with a null fourth, giving
			// a four-channel picture. cvCopy in the draw methods needs this, because the overlays
			// have four channels.
			im_a = IplImage.create(im_inter.cvSize().width(), im_inter.cvSize().height(), IPL_DEPTH_8U, 1);
			im_b = IplImage.create(im_inter.cvSize().width(), im_inter.cvSize().height(), IPL_DEPTH_8U, 1);
			im_c = IplImage.create(im_inter.cvSize().width(), im_inter.cvSize().height(), IPL_DEPTH_8U, 1);
			cvSplit(im_inter, im_a, im_b, im_c, null);
			cvReleaseImage(im_inter);
			IplImage picture = IplImage.create(im_a.cvSize(), IPL_DEPTH_8U, 4);
			cvMerge(im_a, im_b, im_c, null, picture);
			// Picture has 4 channels of depth 8
			im_a.release();
			im_b.release();
			im_c.release();

			Log.i("IPL",
					"Decoded jpeg byte array : " + "width " + picture.cvSize().width() + " height " + picture.cvSize().height()
					+ ", ipl deepth " + picture.depth() + " ipl channels " + picture.nChannels());

			// Without a detection result, the picture is saved without overlays.
			if (getFaces() != null) {

				float picW = picture.width();
				float picH = picture.height();
				// Face rectangles from the small gray image are scaled by picture size over gray
				// size. Example: a 2592 by 1944 file with a 324 by 243 gray image gives 8 on both
				// axes.
				float scaleX = picW / mGrayImageWidth;
				float scaleY = picH / mGrayImageHeight;

				drawFaces(scaleX, scaleY, null, true, picture);
			} else {
				Log.d("PROC", "Face is null.");
			}

			// cvSaveImage picks the JPEG format from the .jpg extension.
			cvSaveImage(mPath + mTimestamp + ".jpg", picture);
			Log.d("PICTURE", "Insert picture");

			// The broadcast asks the media scanner to rescan external storage so the new file gets
			// indexed.
			mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			picture.release();
			// After recycle the view draws nothing, and mIsTakingPicture stays set until
			// reloadConf.
			recycle();
			//Then delete unnecessary pictures in temp folder
			deleteTempPictures();
			System.gc();

			fileName = mPath + mTimestamp + ".jpg";
		} else {
			fileName = null;
		}
		return fileName;
	}


	/**
	 * Queries the media store's data column for the Uri. A NullPointerException, for example when
	 * the query returns no cursor, falls back to the Uri's own path. Any other failure, including
	 * a context that isn't an Activity, returns null.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String result = null;
		try {
			try {
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = ((Activity) getContext()).managedQuery(contentUri, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				result = cursor.getString(column_index);
			} catch (NullPointerException npe) {
				npe.printStackTrace();
				result = contentUri.getPath();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Deletes each file directly inside the temporary subfolder of the picture directory;
	 * File.delete does not remove subfolders that still have contents.
	 */
	public void deleteTempPictures() {
		String path = Environment.getExternalStorageDirectory().toString() + "/" + "Kamquat/.tmp/";
		File dir = new File(path);
		if (dir.exists()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				File tmpFile = new File(path + "/" + children[i]);
				tmpFile.delete();
			}
		}

	}

	/**
	 * Halves the editing subsampling, never going below 1, and runs detection again in the
	 * background on a gray image twice as large along each axis. This lets it look for faces too
	 * small to be found at the coarser size. Example: 4 becomes 2, then 1, and then stays at 1.
	 */
	public void moreFaces() {
		SUBSAMPLING_FACTOR_PICTURE = SUBSAMPLING_FACTOR_PICTURE / 2;
		if(SUBSAMPLING_FACTOR_PICTURE < 1) {
			SUBSAMPLING_FACTOR_PICTURE = 1;
		}
		mProcessAsync = new ProcessImageTask();
		mProcessAsync.execute("");
	}

	/**
	 * Runs processPicture off the UI thread while a progress dialog is shown. The dialog is
	 * created and shown in onPreExecute and dismissed in onPostExecute, both on the UI thread.
	 * Errors in processing are logged and the task still completes, so the dialog is dismissed
	 * even then.
	 */
	private class ProcessImageTask extends AsyncTask<String, Integer, Long> {
		private ProgressDialog dialog;
		protected boolean failed = false;

		protected Long doInBackground(String... urls) {
			try {
				processPicture();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0L;
		}

		protected void onPreExecute() {
			try {
				// mContext is static and holds the context of the view built last, so the dialog
				// appears there.
				dialog = new ProgressDialog(mContext);
				dialog.setMessage(getResources().getString(R.string.processing_picture));

				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		protected void onPostExecute(final Long result) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
