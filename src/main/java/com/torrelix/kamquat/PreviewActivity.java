/*
 * Builds the fullscreen camera screen: a FrameLayout stacking the Preview, the FaceView and an
 * inflated buttons layout, with the buttons wired to both views. Zoom and flash buttons change the
 * state Preview keeps and push it to the open camera, while the shutter, menu and gallery buttons
 * hand off to the FaceView. The switch button gets a listener only when more than one camera
 * exists. onResume and onPause reload and recycle the FaceView.
 */
package com.torrelix.kamquat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ZoomControls;

import java.io.IOException;
import java.util.List;

public class PreviewActivity extends Activity {

	protected Preview mPreview;
	protected Context ctx;
	protected FaceView faceView;
	private ImageButton mCameraButton;
	private ImageButton mMenuButton;
	private ImageButton mGalleryButton;
	private ImageButton mSwitchCamButton;
	private View mButtonsView;
	private ImageButton mFlashButton;
	private ZoomControls zooming;
	protected FrameLayout layout;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set fullscreen mode before calling setContentView()
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ctx = this;
		// requestWindowFeature must come before setContentView, which is called only at the end of
		// the try block.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		try {
			layout = new FrameLayout(this);
			
			// Create our Preview view and set it as the content of our activity.
			faceView = new FaceView(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// Inflated against the layout for its layout parameters but not attached, so it can be
			// added last.
			mButtonsView = inflater.inflate(R.layout.buttons, layout, false);
			// Preview gets the buttons view so surfaceChanged can show or hide the zoom and flash
			// controls.
			mPreview = new Preview(this, faceView, mButtonsView);

			// Add zoom controls
			zooming = (ZoomControls) mButtonsView.findViewById(R.id.zoomControls);
			zooming.setOnZoomInClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.i("ZOOM", "Request zoom in");
					Camera.Parameters p = mPreview.getCamera().getParameters();
					int maxZoom = p.getMaxZoom();
					// Zoom-in steps by a quarter of getMaxZoom(). With a max of 30, the step is 7,
					// giving 0, 7, 14, 21, 28. When the max is below 4, the step is 1.
					int step = Math.max(p.getMaxZoom()/4, 1);
					if(p.isZoomSupported()) {
						if(mPreview.getZoom()+step <= maxZoom) {
							mPreview.setZoom(mPreview.getZoom() + step);
							Log.i("ZOOM", "Zoomed in");
						} else {
							Log.i("ZOOM", "Max zoom reached : " + (mPreview.getZoom() + step) + " > " + maxZoom);
						}
						p.setZoom(mPreview.getZoom());
					}
					
					// Parameters are written back and the preview restarted even when zoom is
					// unsupported.
					mPreview.getCamera().setParameters(p);
					try {
						mPreview.getCamera().setPreviewDisplay(mPreview.getHolder());
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					mPreview.getCamera().startPreview();
				}
			});
			zooming.setOnZoomOutClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.i("ZOOM", "Request zoom out");
					Camera.Parameters p = mPreview.getCamera().getParameters();

					if(p.isZoomSupported()) {
						// Zoom-out uses a fixed step of 10 and stops at 0. From 7, for example, it
						// goes to 0.
						if(mPreview.getZoom() > 0) {
							mPreview.setZoom(Math.max(mPreview.getZoom() - 10, 0));
							Log.i("ZOOM", "Zoomed out");
						} else {
							Log.i("ZOOM", "Min zoom reached : " + (mPreview.getZoom() - 10));
						}
						p.setZoom(mPreview.getZoom());
					}
					
					// Same write-back and restart as zoom-in, whether or not the zoom changed.
					mPreview.getCamera().setParameters(p);
					try {
						mPreview.getCamera().setPreviewDisplay(mPreview.getHolder());
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					mPreview.getCamera().startPreview();
				}
			});
			
			// Set buttons events
			mCameraButton = (ImageButton) mButtonsView.findViewById(R.id.take_picture_button);
			mCameraButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Capture is delegated to the FaceView.
					faceView.takePicture();
				}
			});
			mMenuButton = (ImageButton) mButtonsView.findViewById(R.id.conf_button);
			mMenuButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					faceView.goToMenu();
				}
			});
			mGalleryButton = (ImageButton) mButtonsView.findViewById(R.id.preview_thumbnail);
			mGalleryButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Processing is stopped before the activity finishes.
					faceView.stopProcessing();
					PreviewActivity.this.finish();
				}
			});
			
			// Show the camera switch button only if there are several cameras
			try {
				int numberOfCameras = Camera.getNumberOfCameras();
				mSwitchCamButton = (ImageButton) mButtonsView.findViewById(R.id.switch_cam_button);
				// With zero or one camera the switch button is hidden and gets no listener.
				if(numberOfCameras <= 1) {
					mSwitchCamButton.setVisibility(View.GONE);
					Log.i("CAMS", "Only one or no cam on the device.");
				} else {
					mSwitchCamButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mPreview.switchCamera();
						}
					});
				}
			
			// In case we're being tested on an API version < 9
			} catch (NoSuchMethodError e) {
				e.printStackTrace();
			}
			
			mFlashButton = (ImageButton) mButtonsView.findViewById(R.id.flash_button);
			mFlashButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Camera.Parameters p = mPreview.getCamera().getParameters();
					List<String> modes = p.getSupportedFlashModes(); // Modes: auto, on, off, red-eye, torch
					if(p.getSupportedFlashModes() != null) {
						int mode = mPreview.getFlashMode();
						// Torch and red-eye are skipped by jumping one index further, as long as
						// the next one is such a mode. A mode of -1 starts the cycle at index 0.
						while(modes.get((mode+1) % modes.size()).equals(Camera.Parameters.FLASH_MODE_TORCH)
								|| modes.get((mode+1) % modes.size()).equals(Camera.Parameters.FLASH_MODE_RED_EYE)) {
							mode++;
						}
						
						// Example: with modes off, auto, on, torch and a stored index 2, index 3
						// is torch so mode moves to 3, and (3+1) % 4 gives 0, which is off.
						mPreview.setFlashMode((mode+1) % modes.size());
						// reloadFlash applies the new index to the camera at once.
						mPreview.reloadFlash();
						
						// Only auto, off and on have icons; any other mode keeps the current icon.
						if(modes.get(mPreview.getFlashMode()).equals(Camera.Parameters.FLASH_MODE_AUTO)) { // Auto
							mFlashButton.setImageResource(R.drawable.ic_flash_auto_holo_light);
						} else if(modes.get(mPreview.getFlashMode()).equals(Camera.Parameters.FLASH_MODE_OFF)) {
							mFlashButton.setImageResource(R.drawable.ic_flash_off_holo_light);
						} else if(modes.get(mPreview.getFlashMode()).equals(Camera.Parameters.FLASH_MODE_ON)) {
							mFlashButton.setImageResource(R.drawable.ic_flash_on_holo_light);
						} // TODO Handle red-eye and torch ?
					}
				}
			});
			
			// Linking elements
			layout.addView(mPreview);
			// FrameLayout draws later children on top, so the buttons sit over the FaceView, which
			// sits over the preview.
			layout.addView(faceView);
			layout.addView(mButtonsView);
			setContentView(layout);
			
		} catch (IOException exception) {
			exception.printStackTrace();
			// Only the FaceView constructor can throw this checked exception here; its message is
			// shown and no content view is set.
			new AlertDialog.Builder(this).setMessage(exception.getMessage()).create().show();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// After an out-of-memory error the content view is never set.
			System.gc();
		}

	}
	
	public Preview getPreview() {
		return mPreview;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The FaceView reloads its configuration each time the screen returns.
		faceView.reloadConf();
	}
	
	@Override
	public void onPause() {
		// The null check covers an onCreate that failed before the FaceView was built.
		if(faceView != null) {
			faceView.recycle();
		}
		super.onPause();
	}
}
