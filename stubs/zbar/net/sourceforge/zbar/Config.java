// Stand-in for ZBar's Config: the scanner settings CameraActivity sets (the native ZBar library
// can't load here; the stand-in scanner decodes with ZXing).
package net.sourceforge.zbar;

public class Config {
	public static final int ENABLE = 0;
	/**
	 * ZBar numbers X_DENSITY and Y_DENSITY 0x100 and 0x101.
	 */
	public static final int X_DENSITY = 1;
	public static final int Y_DENSITY = 2;
}
