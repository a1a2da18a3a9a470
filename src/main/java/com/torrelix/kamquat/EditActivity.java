package com.torrelix.kamquat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Editor screen for one picture, given by the "uri" extra or else the "path" extra; the category
 * menus write the chosen index per type to "<type>.conf" and ask FaceView to reload it.
 */
public class EditActivity extends Activity {
	private ImageButton mButtonBeard, mButtonGlass, mButtonEar,
		mButtonHat, mButtonAccessory, mButtonRing, mButtonTheme;
	private ImageButton mProcessButton, mRotateButton, mCameraButton, mDeleteButton; // Button located below we take the photos
	private FaceView mFaceView;
	private ArrayList<ImageButton> mButtons = new ArrayList<ImageButton>();
	private LinearLayout mSubcategoryLayout;
	private boolean wasPaused = false;
	private Uri mUri;
	private String mPath;
	private ImageButton mShareButton;
	private RelativeLayout mLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit);
		
		mLayout = (RelativeLayout)findViewById(R.id.main_layout);
		mSubcategoryLayout = (LinearLayout)findViewById(R.id.subcategory_linear_layout);
		
		// We get the uri pictures
		try {
			// A missing "uri" extra makes Uri.parse throw, which is caught below and leaves mUri
			// null so the path extra is tried instead.
			mUri = Uri.parse(getIntent().getStringExtra("uri"));
			Log.i("URI", " Uri passed : " + getIntent().getStringExtra("uri"));
		}catch (NullPointerException npe) {
			npe.printStackTrace();
		}catch(Exception e) {
			e.printStackTrace();
		}
		// We get the path (if we have a path that not uri)
		try {
			mPath = getIntent().getStringExtra("path");
			Log.i("PATH", " Path passed : " + getIntent().getStringExtra("path"));
		}catch(Exception e) {
		}
		try{
			mFaceView = (FaceView)findViewById(R.id.faceview);
			// The uri wins when both extras are present; with neither, FaceView is left without a
			// picture.
			if(mUri!=null)
				mFaceView.setUri(mUri);
			else if(mPath != null) {
				mFaceView.setPath(mPath);
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		constructSelector();
		constructTools();
	}
	
	////////////////////////////// SELECTOR /////////////////////////////////
	
	// Create buttons menu and they listeners
	private void constructSelector() {
		
		mButtonTheme = (ImageButton)findViewById(R.id.theme_button);
		mButtonEar = (ImageButton)findViewById(R.id.ear_button);
		mButtonHat = (ImageButton)findViewById(R.id.hat_button);
		mButtonBeard = (ImageButton)findViewById(R.id.beard_button);
		mButtonRing = (ImageButton)findViewById(R.id.ring_button);
		mButtonGlass = (ImageButton)findViewById(R.id.glass_button);
		mButtonAccessory = (ImageButton)findViewById(R.id.accessory_button);
		setListenerToCategoryButton(mButtonTheme, "themes");
		setListenerToCategoryButton(mButtonEar, "ears");
		setListenerToCategoryButton(mButtonHat, "hats");
		setListenerToCategoryButton(mButtonBeard, "beards");
		setListenerToCategoryButton(mButtonRing, "rings");
		setListenerToCategoryButton(mButtonGlass, "glasses");
		setListenerToCategoryButton(mButtonAccessory, "accessories");
	}
	
	// Set listener to category menu buttons and they listeners
	// Call setListenerToSubcategoryButton when listeners called
	private void setListenerToCategoryButton(ImageButton button, final String type) {
		button.setOnClickListener(new View.OnClickListener () {
			// This flag lives on the listener and is never reset, so once set it stays true for
			// every later click on this button.
			private boolean isLeftRight=false;
			@Override
			public void onClick(View v) {
				cleanSubcategory();
				
				// Ears and rings have left and right variants, so their thumbnails are looked up
				// with "left" instead of "center".
				if(type.equals("ears") || type.equals("rings"))
					isLeftRight = true;
				
				// get the id of the string array associated with the type we selected
				Integer stringArrayId = v.getContext().getResources()
						.getIdentifier(type+"_drawables_list", "array", "com.torrelix.kamquat");
				// build the list of ids associate with type
				String[] imageStringIds = v.getContext().getResources()
						.getStringArray(stringArrayId);
				
				String name = "center";
				if(isLeftRight)
					name="left";
				
				// Slot 0 holds an extra button before the real items, so subcategory position i
				// maps to imageStringIds[i-1]; with 3 items the menu shows 4 buttons, positions 0
				// to 3.
				Integer[] imageIds = new Integer[imageStringIds.length+1];
				imageIds[0] = android.R.drawable.btn_dialog;
				
				// look for get ids themes button associate to menu button
				for(int i=0;i<imageStringIds.length;++i) {
					// A thumbnail name is built as item + "_" + side + "_thumb", e.g.
					// "x_left_thumb"; getIdentifier returns 0 when no such drawable exists.
					imageIds[i+1] = v.getContext().getResources().getIdentifier(imageStringIds[i] +"_"+name+"_thumb", "drawable", "com.torrelix.kamquat"); // thumbs
				}

				// build the dynamic menu button subcategory
				for(int i=0;i<imageIds.length;++i) {
					ImageButton tmp = new ImageButton(v.getContext());
					LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(50,50);
					tmp.setBackgroundResource(imageIds[i]);
					tmp.setLayoutParams(lp);
					// The position passed here counts the extra button at slot 0, so it matches
					// the indices MenuActivity writes to the same conf file.
					setListenerToSubcategoryButton(tmp, type,i);
					mSubcategoryLayout.addView(tmp);
					mButtons.add(tmp); // remember it for clean subcategory menu
				}
			}
		});
	}
	// Set listener to subcategory menu buttons
	private void setListenerToSubcategoryButton(ImageButton button, final String type, final int position) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 means nothing read, so any click writes the file when the conf is missing or
				// unreadable.
				int selected=-1;
				try {
					// get the index from type (ex. beard, hat ...) we selected
					InputStream is = openFileInput(type+".conf");
					if(is!=null) {
						  InputStreamReader inputreader = new InputStreamReader(is);
						  BufferedReader buffreader = new BufferedReader(inputreader);
						  
						  // readLine returns null on an empty file; the resulting exception is
						  // caught by the generic handler and selected stays -1.
						  String str = buffreader.readLine();
						  	selected = (int)Double.parseDouble(str);
					}
					
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}catch(Exception e) {
					e.printStackTrace();
				}
				try {
					// Writing happens only when the index changes, so clicking the current choice
					// does not reload FaceView.
					if(position!=selected) {
						// if index has changed we reload it
						FileOutputStream fos = openFileOutput(type+".conf", MODE_PRIVATE);
					
						fos.write(String.valueOf(position).getBytes());
						fos.close();
						// reloadConf must follow close so FaceView reads the new value rather than
						// a partly written file.
						mFaceView.reloadConf();
						mFaceView.postInvalidate(); // force display
					}
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		});
	}
	
	// clean up subcategory menu
	private void cleanSubcategory() {
		// Views are dropped before the list is cleared, so the layout and mButtons stay in step
		// between menus.
		mSubcategoryLayout.removeAllViewsInLayout(); //remove all views of subcategory layout
		Iterator<ImageButton> it = mButtons.iterator();
		while(it.hasNext()) { // remove all buttons to help gc clean up memory
			it.next().setBackgroundDrawable(null);
			it.remove();
		}
		System.gc();
	}
	
	////////////////////////////////////////// TOOLS ////////////////////////////////////////////
	
	// Create tools button and they listeners
	private void constructTools() {
		mProcessButton = (ImageButton)findViewById(R.id.process_button);
		mRotateButton = (ImageButton)findViewById(R.id.rotate_button);
		mDeleteButton = (ImageButton)findViewById(R.id.delete_button);
		mShareButton = (ImageButton)findViewById(R.id.share_button);
		mCameraButton = (ImageButton)findViewById(R.id.camera_button);
		
	
		mRotateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFaceView.rotateClockwise(); // rotate picture
			}
		});
		
		mProcessButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				new AlertDialog.Builder(v.getContext())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.process_picture)
					.setMessage(R.string.really_process)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// process picture for find more face on picture
							mFaceView.moreFaces();
						}
					})
					.setNegativeButton(R.string.no, null)
					.show();
			}
		});
		
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(v.getContext())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.delete_picture)
					.setMessage(R.string.really_delete)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mFaceView.deleteTempPictures(); // delete pictures
							finish();
						}
					})
					.setNegativeButton(R.string.no, null)
					.show();
			}
		});
	
		
		mShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// save image for share
				String path = mFaceView.saveImage();
				// finish only schedules closing, so the chooser below is still started from this
				// activity.
				finish();
				// launch intent for share our picture(SEND)
			    Intent i = new Intent(Intent.ACTION_SEND);
			    i.setType("image/jpeg");
			    i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+path));
			    EditActivity.this.startActivity(Intent.createChooser(i, EditActivity.this.getResources().getString(R.string.share_image)));
			}
		});
	
		mCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// save image and close the editor
				mFaceView.saveImage();
				finish();
			}
		});
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onPause() {
		// The bitmap is released while paused; wasPaused tells onResume to load it again.
		if(mFaceView!=null)
			mFaceView.recycle();
		wasPaused = true;
		super.onPause();
	}
	
	// Reload picture when we come back after a pause
	@Override
	protected void onResume() {
		// On first start onCreate has already loaded the picture, so it is reloaded only after a
		// real pause.
		if(mFaceView!=null && wasPaused) {
			if(mUri!=null)
				try {
					mFaceView.setUri(mUri);
				} catch (IOException e) {
					e.printStackTrace();
				}
			else if(mPath!=null){
				mFaceView.setPath(mPath);
			}
			// Conf files may have been changed elsewhere while paused, so the selections are read
			// again.
			mFaceView.reloadConf();
		}
		super.onResume();
		wasPaused = false;
		// mFaceView is used here without a null check, unlike the check above.
		mFaceView.postInvalidate(); // force display
	}
}
