/*
 * Stand-in for JavaCV's com.googlecode.javacv.cpp.opencv_highgui, which no registry serves: image
 * files read and written by org.bytedeco's OpenCV.
 */
package com.googlecode.javacv.cpp;

import static org.bytedeco.opencv.global.opencv_imgcodecs.*;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import org.bytedeco.opencv.helper.opencv_imgcodecs;
import org.bytedeco.opencv.opencv_core.CvArr;

public class opencv_highgui {

	/**
	 * The picture's pixels as they are stored (EXIF orientation not applied, as JavaCV's OpenCV 2
	 * did), three-channel BGR, or null when the file can't be read as a picture.
	 */
	public static IplImage cvLoadImage(String filename) {
		if (haveImageReader(filename)) {
			return new IplImage(opencv_imgcodecs.cvLoadImage(filename, IMREAD_COLOR | IMREAD_IGNORE_ORIENTATION));
		}
		return null;
	}

	public static int cvSaveImage(String filename, CvArr image) {
		return opencv_imgcodecs.cvSaveImage(filename, image);
	}
}
