/*
 * Stand-in for JavaCV's com.googlecode.javacv.cpp.opencv_core, which no registry serves: the C API
 * that Kamquat calls, handed on to org.bytedeco's OpenCV (its functions are inherited), with the
 * JavaCV types that the callers name.
 */
package com.googlecode.javacv.cpp;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.opencv.opencv_objdetect.CascadeClassifier;

public class opencv_core extends org.bytedeco.opencv.global.opencv_core {

	public static class IplImage extends org.bytedeco.opencv.opencv_core.IplImage {
		public IplImage(Pointer p) {
			super(p);
		}

		public static IplImage create(int width, int height, int depth, int channels) {
			return create(opencv_core.cvSize(width, height), depth, channels);
		}

		public static IplImage create(org.bytedeco.opencv.opencv_core.CvSize size, int depth, int channels) {
			return new IplImage(cvCreateImage(size, depth, channels));
		}

		@Override
		public void release() {
			cvReleaseImage(this);
		}
	}

	public static class CvSize extends org.bytedeco.opencv.opencv_core.CvSize {
	}

	public static class CvRect extends org.bytedeco.opencv.opencv_core.CvRect {
		public CvRect() {
		}

		public CvRect(Pointer p) {
			super(p);
		}
	}

	public static class CvSeq extends org.bytedeco.opencv.opencv_core.CvSeq {
		public CvSeq(Pointer p) {
			super(p);
		}
	}

	public static class CvMemStorage extends org.bytedeco.opencv.opencv_core.CvMemStorage {
		public CvMemStorage(Pointer p) {
			super(p);
		}

		public static CvMemStorage create() {
			return new CvMemStorage(cvCreateMemStorage(0));
		}
	}

	public static CvSize cvSize(int width, int height) {
		CvSize size = new CvSize();
		size.width(width).height(height);
		return size;
	}

	public static CvRect cvRect(int x, int y, int width, int height) {
		CvRect rect = new CvRect();
		rect.x(x).y(y).width(width).height(height);
		return rect;
	}

	/** OpenCV 4 has no cvLoad: the file is read as the cascade that cvHaarDetectObjects runs, null when it fails. */
	public static Pointer cvLoad(String filename) {
		CascadeClassifier cascade = new CascadeClassifier();
		return cascade.load(filename) ? cascade : null;
	}
}
