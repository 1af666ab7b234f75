/*
 * Holds the core library's version label as one compile-time string.
 */
package com.talvotra;

public class VersionControl {

	public static final String CORE_LIBRARY_VERSION = "Core 1.0";

}
