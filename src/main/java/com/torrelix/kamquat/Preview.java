/*
 * Shows the live camera feed on a SurfaceView and drives one android.hardware.Camera through its
 * life: surface callbacks open and release it, and surfaceChanged picks preview and picture sizes,
 * flash, zoom and rotation, queues a frame buffer for the FaceView and starts the preview.
 * takePicture sets the JPEG rotation from the FaceView orientation and clears isPreviewing.
 * onPictureTaken then saves the bytes under external storage and hands the path to EditActivity,
 * or restarts the preview on failure. Flash index, zoom and camera id live here across camera
 * restarts and are read and changed by PreviewActivity's buttons.
 */
package com.torrelix.kamquat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

class Preview extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback, Camera.ShutterCallback {
	
	SurfaceHolder mHolder;
	Camera mCamera;
	/**
	 * True only between startPreview in surfaceChanged and the next stopCam or takePicture;
	 * takePicture does nothing while it is false.
	 */
	boolean isPreviewing = false;
	private int mCameraId;
	private String mPath;
	private String mTimestamp;
	/**
	 * Zoom in the camera's own zoom steps, applied by surfaceChanged and the zoom buttons, and
	 * reset to 0 on a camera switch.
	 */
	private int mZoom = 0;
	/**
	 * Empty until a JPEG has been written, then the full path of the last saved file.
	 */
	private String mLastPath = "";
	protected Context mContext;
	FaceView previewCallback;
	private View mButtonsView;
	/**
	 * Index into the current camera's getSupportedFlashModes list, or -1 while none has been
	 * chosen for this camera.
	 */
	private int mFlashMode = -1;
	
	Preview(Context context, FaceView callback, View view) { // context == PreviewActivity
		super(context);
		previewCallback = callback;
		mButtonsView = view;
		mContext = context;

		// Install a SurfaceHolder.Callback so we get notified when the underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Older Android versions require this type for a camera preview surface; newer ones ignore
		// it.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// Try to find rear camera
		try {
			int numberOfCameras = Camera.getNumberOfCameras();
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			// There is no break, so with several back-facing cameras the last one wins; with none,
			// the id keeps its default of 0.
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					setCameraId(i);
				}
			}
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
			// If so, let's go with the only camera working
		}
	}
	
	/**
	 * Applies the stored flash index to the open camera at once, so callers store the index with
	 * setFlashMode first; cameras without flash modes are left as they are.
	 */
	public void reloadFlash() {
		Camera.Parameters p = mCamera.getParameters();
		if(p.getSupportedFlashModes() != null) {
			p.setFlashMode(p.getSupportedFlashModes().get(this.getFlashMode()));
			mCamera.setParameters(p);
		}
		
	}
	
	/**
	 * Out-of-range indices are ignored and the previous mode is kept. With no camera open nothing
	 * is stored, so switchCamera calls setFlashMode(-1) before it releases the camera.
	 */
	public void setFlashMode(int i) {
		if(mCamera != null) {
			Camera.Parameters p = mCamera.getParameters();
			if(p.getSupportedFlashModes() != null) {
				if(i < p.getSupportedFlashModes().size()) {
					mFlashMode = i;
				}
			}
		}
	}
	
	public int getFlashMode() {
		return mFlashMode;
	}
	
	/**
	 * Cycles to the next camera id, wrapping at the count: with two cameras, id 1 becomes 0. The
	 * flash index is cleared while the old camera is still open, then the camera is reopened on
	 * the same holder and surfaceChanged is run by hand to reapply sizes, flash and zoom and
	 * restart the preview.
	 */
	public void switchCamera() {
		try {
			int numberOfCameras = Camera.getNumberOfCameras();
			int currentCamId = getCameraId();
			setCameraId((currentCamId + 1) % numberOfCameras);
			setFlashMode(-1);
			stopCam();
			setZoom(0);
			startCam(getHolder());
			previewCallback.reloadConf();
			surfaceChanged(getHolder(), 0, this.getWidth(), this.getHeight()); // Dirty :3
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
			// If so, let's go with the only camera working
		}
	}

	public String getLastPath() {
		return mLastPath;
	}

	public void setZoom(int i) {
		mZoom = i;
	}
	
	public int getZoom() {
		return mZoom;
	}
	
	public void setPreviewing(boolean previewing) {
		isPreviewing = previewing;
	}
	
	public Camera getCamera() {
		return mCamera;
	}
	
	public boolean isPreviewing() {
		return isPreviewing;
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, acquire the camera and tell it where to draw.
		startCam(holder);
	}
	
	/**
	 * Opens the camera chosen by getCameraId and attaches it to the holder without starting the
	 * preview, which surfaceChanged does. If attaching fails, the camera is released and mCamera
	 * left null.
	 */
	public void startCam(SurfaceHolder holder) {
		mCamera = Camera.open(getCameraId());
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException exception) {
			Log.d("CAM", "Camera will release");
			mCamera.release();
			mCamera = null;
		}
	}
	
	public void stopCam() {
		Log.d("CAM", "Camera will release");
		if(mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		// Cleared even when no camera was open, so takePicture stays a no-op until the preview
		// restarts.
		isPreviewing = false;
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopCam();
	}
	
	/**
	 * Among sizes whose width-to-height ratio is within 0.05 of w/h, takes the one whose height is
	 * nearest h, keeping the earlier size on a tie; if none match, the ratio is ignored. Example:
	 * for h 800 with no ratio match, heights 480, 720 and 1080 differ by 320, 80 and 280, so the
	 * 720-high size wins. Returns null only for a null list.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.05;
		double targetRatio = (double) w / h;
		if (sizes == null) {
			return null;
		}
		
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
				continue;
			}
			
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}

		return optimalSize;
	}
	
	/**
	 * Keeps the size with the largest width times height, the earlier one on a tie: 2048x1536
	 * (3,145,728 pixels) beats 1920x1080 (2,073,600).
	 */
	private Camera.Size getBiggestPictureSize(List<Camera.Size> sizes, Camera.Size previewSize) {
		Camera.Size optimalSize = null;
		if (sizes == null) {
			return null;
		}
		
		// Loop through all the sizes and keep the biggest
		for (Camera.Size size : sizes) {
			// Look for the biggest
			if(optimalSize == null) {
				optimalSize = size;
			} else {
				int resultArea = optimalSize.width * optimalSize.height;
				int newArea = size.width * size.height;
				
				if(newArea > resultArea) {
					optimalSize = size;
				}
			}
		}
		
		return optimalSize;
	}
	
	/**
	 * Looks setDisplayOrientation up by reflection, so the call runs where the method exists and
	 * is silently skipped where lookup or invocation throws.
	 */
	protected void setDisplayOrientation(Camera camera, int angle){
		Method setDisplayOrientationMethod;
		try
		    {
		    setDisplayOrientationMethod = camera.getClass().getMethod("setDisplayOrientation", new Class[] { int.class });
		    if (setDisplayOrientationMethod != null)
		        setDisplayOrientationMethod.invoke(camera, new Object[] { angle });
		    }
		catch (Exception e1)
		   {
		   }
		}
	

	
	/**
	 * Runs on each surface size change and is also called directly after a camera switch or a
	 * failed capture, so an open camera is required; w and h are the view size used to pick the
	 * preview size.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		System.gc();
		// Now that the size is known, set up the camera parameters and begin
		// the preview.
		Camera.Parameters parameters = mCamera.getParameters();
				
		// Zoom controls are shown only when the camera reports zoom with a maximum of at least 1.
		if(parameters.isZoomSupported() && (!parameters.isZoomSupported() || parameters.getMaxZoom() >= 1)) {
			mButtonsView.findViewById(R.id.zoomControls).setVisibility(View.VISIBLE);
			Log.i("ZOOM", "Zoom is supported by the device, max Zoom = " + parameters.getMaxZoom());
		} else {
			mButtonsView.findViewById(R.id.zoomControls).setVisibility(View.GONE);
			Log.i("ZOOM", "Zoom is not supported by the device");
		}

		// If there is a better preview size, start using it 
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		Camera.Size optimalSize = getOptimalPreviewSize(sizes, w, h);
		parameters.setPreviewSize(optimalSize.width, optimalSize.height);
		
		List<Camera.Size> sizesPic = parameters.getSupportedPictureSizes();
		Camera.Size biggestSizePic = getBiggestPictureSize(sizesPic, optimalSize);
		parameters.setPictureSize(biggestSizePic.width, biggestSizePic.height);
		
		Log.d("PARAM", "Preview size : " + optimalSize.width + " " + optimalSize.height);
		
		// Set the flash modes if the feature is present
		if(parameters.getSupportedFlashModes() != null) {
			ImageButton flashButton = (ImageButton) mButtonsView.findViewById(R.id.flash_button);
			flashButton.setVisibility(View.VISIBLE);
			
			if(getFlashMode() != -1) {
				// switchCamera resets the index to -1, so a stored index was chosen on this camera.
				parameters.setFlashMode(parameters.getSupportedFlashModes().get(getFlashMode()));
			} else if(parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO)) {
				// Without a stored index, auto is preferred and its index stored, so the flash
				// button cycles on from it.
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				flashButton.setImageResource(R.drawable.ic_flash_auto_holo_light);
				setFlashMode(parameters.getSupportedFlashModes().indexOf(Camera.Parameters.FLASH_MODE_AUTO));
			} else {
				// Otherwise the first supported mode is used and index 0 stored.
				parameters.setFlashMode(parameters.getSupportedFlashModes().get(0));
				setFlashMode(0);
			}
		} else {
			ImageButton flashButton = (ImageButton) mButtonsView.findViewById(R.id.flash_button);
			flashButton.setVisibility(View.GONE);
			Log.i("ZOOM", "Flash is not supported by the camera");
		}
		

		parameters.setPictureFormat(ImageFormat.JPEG);
		parameters.setZoom(getZoom());
		
		// While the FaceView is taking a picture, the rotation set by takePicture is not reset to
		// 90.
		if(!previewCallback.isTakingPicture()) {
			parameters.setRotation(90); // Portrait mode !
		}
		
		// From API level 8 the display is rotated 90 degrees through the camera; below that, raw
		// orientation and rotation parameters are set from the screen configuration.
		if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
			setDisplayOrientation(mCamera, 90);
		} else {
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				parameters.set("orientation", "portrait");
				parameters.set("rotation", 90);
			}
			
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				parameters.set("orientation", "landscape");
				parameters.set("rotation", 90);
			}
		}
		
		mCamera.setParameters(parameters);
		if (previewCallback != null) {
			mCamera.setPreviewCallbackWithBuffer(previewCallback);
			
			Camera.Size size = parameters.getPreviewSize();
			Camera.Size sizePic = parameters.getPictureSize();
			
			Log.d("PARAM", "Picture size : " + sizePic.width + " " + sizePic.height);
			
			// The buffer uses whichever of picture and preview size has more pixels, at width
			// times height times bits per pixel over 8: a 640x480 frame at 12 bits per pixel needs
			// 460,800 bytes.
			Camera.Size bufSize = sizePic;
			if(sizePic.height*sizePic.width < size.width * size.height) {
				bufSize = size;
			}
			
			try {
				// Do with preview Size or Picture Size, according to image definition
				byte[] data = new byte[bufSize.width*bufSize.height*ImageFormat.getBitsPerPixel(parameters.getPreviewFormat())/8];
				mCamera.addCallbackBuffer(data);
			} catch (OutOfMemoryError e) {
				try {
					// Retry with the smaller of the two sizes
					e.printStackTrace();
					if(sizePic.height*sizePic.width > size.width * size.height) {
						bufSize = size;
					} else {
						bufSize = sizePic;
					}
					byte[] data = new byte[bufSize.width*bufSize.height*ImageFormat.getBitsPerPixel(parameters.getPreviewFormat())/8];
					mCamera.addCallbackBuffer(data);
				} catch (OutOfMemoryError e2) {
					e2.printStackTrace();
					// If the smaller buffer also cannot be allocated, no buffer is queued and the
					// memory error is shown, but the preview still starts.
					Toast.makeText(mContext, this.getContext().getResources().getString(R.string.memory_error), Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		Log.d("CAM", "Camera will start preview");
		mCamera.startPreview();
		isPreviewing = true;
	}
	
	public void takePicture(){
		
		if(isPreviewing()) {
			Log.d("CAM", "Calling takePicture");
			// Set Orientation for Picture here !
			Camera.Parameters p = this.getCamera().getParameters();
			p.set("orientation", "portrait");
			// FaceView orientation codes map to JPEG rotation: 1 or 5 give 90, 4 gives 180, 3
			// gives 270 and 2 gives 0; any other code keeps the rotation already set. Each angle
			// goes both through setRotation and the raw "rotation" key.
			if((this.previewCallback.getOrientation() == 1
					|| this.previewCallback.getOrientation() == 5)) {
				p.setRotation(90); 
				p.set("rotation", 90);
			} else if(this.previewCallback.getOrientation() == 4) {
				p.setRotation(180); 
				p.set("rotation", 180);
			} else if(this.previewCallback.getOrientation() == 3) {
				p.setRotation(270); 
				p.set("rotation", 270);
			} else if(this.previewCallback.getOrientation() == 2) {
				p.setRotation(0); 
				p.set("rotation", 0);
			}
			this.getCamera().setParameters(p);
			System.gc();
			if(isPreviewing()) {
				// Check again in case of a previous attempt not finished
				setPreviewing(false);
				Toast.makeText(mContext, this.getContext().getResources().getString(R.string.saving_and_processing), Toast.LENGTH_SHORT).show();
				// This view is both the shutter and the JPEG callback; no raw callback is
				// requested.
				this.getCamera().takePicture(this, null, this);
			}
		}
	}
	
	@Override
	public void onShutter() {
		Log.d("CAM ASYNC", "Called Shutter");

	}
	
	/**
	 * Gets the JPEG bytes, or null when the camera produced none. On success the file is written,
	 * the camera released and EditActivity started; on null the camera is reopened and the preview
	 * restarted. Any exception inside is only printed.
	 */
	@Override
	public void onPictureTaken(byte[] imageData, Camera camera) {

		try {

			System.gc();
			if (imageData != null) {
				
				Log.d("PICTURE", "Picture is not null");
				
				// Remove IplImages to reduce memory usage
				
				previewCallback.nullifyIplImages();
				
				// The current time in milliseconds becomes the file name, so each capture gets a
				// new file unless two land in the same millisecond.
				mTimestamp = Long.toString(System.currentTimeMillis());
				// Path
				mPath = Environment.getExternalStorageDirectory().toString() + "/" + "Kamquat/.tmp/";

				Log.d("PICTURE", "Found path to save picture : " + mPath);

				// Create folder
				File dir = new File(mPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				// Write to SD Card
				try {
					
					FileOutputStream fos = new FileOutputStream(mPath + mTimestamp
							+ ".jpg");

					fos.write(imageData);
					fos.flush();
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
					// Without the file there is nothing to edit: the preview restarts as after a null JPEG.
					onPictureTaken(null, camera);
					return;
				}
				
				// Set only after the write has succeeded.
				mLastPath = mPath + mTimestamp + ".jpg";

				System.gc();
				
				Log.d("PICTURE", "Took picture");

				Toast.makeText(mContext, this.getContext().getResources().getString(R.string.picture_callback_success), Toast.LENGTH_LONG).show();

				// The FaceView and the camera are released before EditActivity starts, as goToEdit
				// finishes this activity.
				previewCallback.recycle();
				stopCam();
				
				goToEdit();
				
			} else {
				Log.d("PICTURE", "JPEG Picture IS null");
				System.gc();
				// Same restart as after a switch: release, reopen on the same holder, reapply
				// parameters and restart the preview.
				stopCam();
				startCam(getHolder());
				surfaceChanged(getHolder(), 0, this.getWidth(), this.getHeight()); // Dirty :3
				previewCallback.reloadConf();

				Toast.makeText(mContext, this.getContext().getResources().getString(R.string.picture_callback_error), Toast.LENGTH_LONG).show();
			}
			
			Log.d("PICTURE", "Re-start preview");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.gc();

	}
	
	/**
	 * Passes the saved file path under the "path" extra and finishes the hosting activity, so the
	 * context must be an Activity.
	 */
	private void goToEdit() {
		Intent editIntent = new Intent(this.getContext(), EditActivity.class);
		editIntent.putExtra("path", mPath + mTimestamp + ".jpg");
		this.getContext().startActivity(editIntent);
		((Activity) this.getContext()).finish();
	}
	
	public int getCameraId() {
		return mCameraId;
	}

	public void setCameraId(int cameraId) {
		mCameraId = cameraId;
	}
}
