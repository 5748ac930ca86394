// Stand-in for ZBar's Image: a camera frame whose first width*height bytes are the 8-bit
// luminance plane ("Y800"; an NV21 preview frame starts with it too).
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	byte[] data;

	/**
	 * The format argument is ignored here, unlike ZBar.
	 */
	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
