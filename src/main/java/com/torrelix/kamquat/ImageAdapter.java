/*
 * Supplies the thumbnails for one accessory category to a Gallery. The constructor builds the
 * whole list of drawable ids once, from the category name, and getView turns one id into a
 * fixed-size image. Position 0 is always a platform dialog-button drawable, and each later
 * position maps to one entry of the category's string-array resource.
 */
package com.torrelix.kamquat;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class ImageAdapter extends BaseAdapter {
	  private Context mContext;
	  private String mType;
	  private String[] mImageStringIds;
	  private Integer[] mImageIds;
	  private int mGalleryItemBackground;
	  private boolean isLeftRight=false;

	  public ImageAdapter(MenuActivity context, String type) {
	    mContext = context;
	    mType = type;
	    // Ears and rings use the left-side thumbnail variant; every other type uses the centre
	    // variant.
	    if(mType.equals("ears") || mType.equals("rings"))
	    	isLeftRight = true;
	    
	    // get the id of the string array associated with the type we selected
	    Integer stringArrayId = mContext.getResources().getIdentifier(mType+"_drawables_list", "array","com.torrelix.kamquat");
		// build the list of ids associate with type
	    mImageStringIds = mContext.getResources().getStringArray(stringArrayId);
		
	    String name = "center";
		if(isLeftRight)
			name="left";
		
		// Holds one more slot than the string array: a four-name array gives five ids, with index
		// 0 reserved for the leading platform drawable.
		mImageIds= new Integer[mImageStringIds.length+1];
		mImageIds[0] = android.R.drawable.btn_dialog;
		// look for get ids themes button associate to menu button
		for(int i=0;i<mImageStringIds.length;++i) {
			// Builds names such as "<entry>_left_thumb"; getIdentifier returns 0 when no drawable
			// has that name.
			mImageIds[i+1] = mContext.getResources().getIdentifier(mImageStringIds[i] +"_"+name+"_thumb", "drawable", "com.torrelix.kamquat"); // thumbs
		}
		
		
	    // Reads the first attribute of the gallery style for use as each item's background.
	    TypedArray attr = mContext.obtainStyledAttributes(R.styleable.HelloGallery);
	    mGalleryItemBackground = attr.getResourceId(0, 0);
	    attr.recycle();
	  }
	  
	  public int getCount() {
	    return mImageIds.length;
	  }

	  public Object getItem(int position) {
	    return position;
	  }

	  public long getItemId(int position) {
	    return position;
	  }

	  public View getView(int position, View convertView, ViewGroup parent) {
	    // A new view is built on every call, and convertView is not reused.
	    ImageView i = new ImageView(mContext);

	    i.setImageResource(mImageIds[position]);
	    i.setLayoutParams(new Gallery.LayoutParams(150, 100));
	    i.setScaleType(ImageView.ScaleType.FIT_XY);
	    i.setBackgroundResource(mGalleryItemBackground);
	    
	    return i;
	  }
	  
	  public String getType() {
		  return mType;
	  }
	}
