/*
 * Stand-in for JavaCV's com.googlecode.javacv.cpp.opencv_objdetect, which no registry serves.
 * OpenCV 4 has no C Haar API: the cascade is org.bytedeco's CascadeClassifier, and its
 * detectMultiScale finds the objects, handed back as a CvSeq of CvRect in the given storage.
 */
package com.googlecode.javacv.cpp;

import static com.googlecode.javacv.cpp.opencv_core.*;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.opencv.opencv_objdetect.CascadeClassifier;
import org.bytedeco.opencv.opencv_core.CvArr;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.RectVector;
import org.bytedeco.opencv.opencv_core.Size;

public class opencv_objdetect extends org.bytedeco.opencv.global.opencv_objdetect {

	public static final int CV_HAAR_DO_CANNY_PRUNING = CASCADE_DO_CANNY_PRUNING;

	public static class CvHaarClassifierCascade extends Pointer {
		final CascadeClassifier cascade;

		/** From what cvLoad returns; isNull() when it did not load. */
		public CvHaarClassifierCascade(Pointer p) {
			super(p);
			// Only what this stub's cvLoad returns casts here; JavaCV wrapped any cascade pointer.
			cascade = (CascadeClassifier) p;
		}
	}

	public static CvSeq cvHaarDetectObjects(CvArr image, CvHaarClassifierCascade cascade, CvMemStorage storage,
			double scaleFactor, int minNeighbors, int flags) {
		RectVector found = new RectVector();
		cascade.cascade.detectMultiScale(cvarrToMat(image), found, scaleFactor, minNeighbors, flags, new Size(),
				new Size());
		CvSeq seq = new CvSeq(cvCreateSeq(0, org.bytedeco.javacpp.Loader.sizeof(org.bytedeco.opencv.opencv_core.CvSeq.class),
				org.bytedeco.javacpp.Loader.sizeof(org.bytedeco.opencv.opencv_core.CvRect.class), storage));
		for (long i = 0; i < found.size(); i++) {
			Rect r = found.get(i);
			cvSeqPush(seq, cvRect(r.x(), r.y(), r.width(), r.height()));
		}
		return seq;
	}
}
