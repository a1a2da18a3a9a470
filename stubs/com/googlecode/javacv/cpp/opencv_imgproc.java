/*
 * Stand-in for JavaCV's com.googlecode.javacv.cpp.opencv_imgproc, which no registry serves:
 * cvResize, cvCvtColor and CV_RGB2GRAY are org.bytedeco's OpenCV ones, inherited.
 */
package com.googlecode.javacv.cpp;

public class opencv_imgproc extends org.bytedeco.opencv.global.opencv_imgproc {
}
