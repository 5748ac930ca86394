/*
 * Intent extra keys for the scanner; CameraActivity reads only SCAN_MODES.
 */
package com.telrinor.net.sf.zbar.android;

public interface ZBarConstants {
    public static final String SCAN_MODES = "SCAN_MODES";
    public static final String SCAN_RESULT = "SCAN_RESULT";
    public static final String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";

}
