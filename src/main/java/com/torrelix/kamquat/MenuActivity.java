/*
 * Shows one Gallery per accessory category and keeps each gallery's chosen position in a private
 * file named "<category>.conf". A single text number is stored per category. On create and on
 * every resume, each gallery's selection is restored from its file. Each change of selection
 * rewrites the file and may show a short toast, which the two throttle fields limit.
 */
package com.torrelix.kamquat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MenuActivity extends Activity {
	/**
	 * Set after a toast is shown, so that later changes stay silent until the counter below resets
	 * it.
	 */
	private boolean displayingMessage=false;
	/**
	 * Counts changes made since the last toast or reset.
	 */
	private	int waitingDisplaying=0;
	
	private Gallery mGalleryBeards, mGalleryHats, mGalleryEars,
		mGalleryAccessories, mGalleryRings, mGalleryGlasses;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.menu);
		
		mGalleryEars = (Gallery) findViewById(R.id.gallery_ears);
		mGalleryHats = (Gallery) findViewById(R.id.gallery_hats);
		mGalleryBeards = (Gallery) findViewById(R.id.gallery_beards);
		mGalleryRings = (Gallery) findViewById(R.id.gallery_rings);
		mGalleryGlasses = (Gallery) findViewById(R.id.gallery_glasses);
		mGalleryAccessories = (Gallery) findViewById(R.id.gallery_accessories);

		mGalleryEars.setAdapter(new ImageAdapter(this, "ears"));
		mGalleryHats.setAdapter(new ImageAdapter(this, "hats"));
		mGalleryBeards.setAdapter(new ImageAdapter(this, "beards"));
		mGalleryRings.setAdapter(new ImageAdapter(this, "rings"));
		mGalleryGlasses.setAdapter(new ImageAdapter(this, "glasses"));
		mGalleryAccessories.setAdapter(new ImageAdapter(this, "accessories"));

		// Restores the stored selections before the listeners are attached.
		reloadConf();
		
		setListenerToGallery(mGalleryEars,"ears", R.string.changed_ears);
		setListenerToGallery(mGalleryHats, "hats",R.string.changed_hats);
		setListenerToGallery(mGalleryBeards, "beards", R.string.changed_beards);
		setListenerToGallery(mGalleryRings, "rings",R.string.changed_rings);
		setListenerToGallery(mGalleryGlasses, "glasses",R.string.changed_glasses);
		setListenerToGallery(mGalleryAccessories, "accessories", R.string.changed_accessories);
		
	}
	
	private void setListenerToGallery(Gallery gallery, final String conf, final int resource_id) {
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Stays -1 when the file is missing or unreadable, so any position counts as a
				// change.
				int selected = -1;
				try{
					InputStream is = openFileInput(conf+".conf");
					
					if(is!=null) {
					  InputStreamReader inputreader = new InputStreamReader(is);
					  BufferedReader buffreader = new BufferedReader(inputreader);
					  
					  String str = buffreader.readLine();
					  	// Parsing as a double accepts both "2" and "2.0"; the value is then
					  	// truncated to an int.
					  	selected = (int)Double.parseDouble(str);
					}
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}catch(Exception e) {
					e.printStackTrace();
				}
				try {
					// Writes only when the position differs from the stored one; MODE_PRIVATE
					// replaces the previous contents.
					if(position!=selected) {
						FileOutputStream fos = openFileOutput(conf+".conf", MODE_PRIVATE);
						
						fos.write(String.valueOf(position).getBytes());
						fos.close();
						// No toast appears when the previous stored position was 0, the leading
						// item.
						if(!displayingMessage && selected!=0) {
							Toast.makeText(MenuActivity.this, MenuActivity.this.getResources().getString(resource_id), Toast.LENGTH_SHORT).show();
							displayingMessage = true;
							waitingDisplaying = 0;
						}
						// Trace: a toast sets the counter to 0, which then becomes 1. The next
						// five changes raise it to 6. The change after that resets both fields, so
						// the change following it can toast again.
						if(waitingDisplaying > 5) {
							displayingMessage = false;
							waitingDisplaying = 0;
						}else 
							++waitingDisplaying;
					}
				}catch(IOException e){
					e.printStackTrace();
				}
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Clears the throttle, so the next real change can show a toast at once.
				displayingMessage = false;
				waitingDisplaying = 0;
			}
		
		});
	}

	/**
	 * Reads the stored index for one category and selects it, falling back to a default when no
	 * value was read.
	 */
	private void reloadConf(Gallery gallery, String conf) {
		int selected = -1;
		
		try {
			InputStream is = openFileInput(conf+".conf");
			if(is!=null) {
				  InputStreamReader inputreader = new InputStreamReader(is);
				  BufferedReader buffreader = new BufferedReader(inputreader);
				  String str = buffreader.readLine();
				  	selected = (int)Double.parseDouble(str);
			}
			 is.close();
		}catch(IOException e){
			e.printStackTrace();
		}catch(Exception e) {
			e.printStackTrace();
		}
	
    	
    	// A stored index is applied as is. Otherwise ears start at position 3 and every other
    	// category starts at position 0.
    	if(selected!=-1 && gallery!=null) {
    		gallery.setSelection(selected);
    	}else{
    		if (conf.equals("ears"))
    			gallery.setSelection(3);
    		else
    			gallery.setSelection(0);
    	}
	}
	
	private void reloadConf() {
		reloadConf(mGalleryEars, "ears");
		reloadConf(mGalleryHats, "hats");
		reloadConf(mGalleryBeards, "beards");
		reloadConf(mGalleryRings, "rings");
		reloadConf(mGalleryGlasses, "glasses");
		reloadConf(mGalleryAccessories, "accessories");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs again on every resume, so the galleries show values that were written while this
		// screen was not in front.
		reloadConf();
	}
}
