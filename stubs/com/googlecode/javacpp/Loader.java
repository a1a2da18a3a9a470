/*
 * Stand-in for JavaCV's com.googlecode.javacpp.Loader, which no registry serves: it hands on to
 * org.bytedeco.javacpp.Loader (extractResource is inherited from it).
 */
package com.googlecode.javacpp;

public class Loader extends org.bytedeco.javacpp.Loader {

	/** Loads the native library behind a stand-in class: that of the org.bytedeco class it extends. */
	public static String load(Class cls) {
		// Loads for the superclass, not cls as JavaCPP does.
		return org.bytedeco.javacpp.Loader.load(cls.getSuperclass());
	}
}
