// Stand-in for ZBar's Symbol: a decoded code's data, and the symbology id the app enables.
package net.sourceforge.zbar;

public class Symbol {
	/**
	 * Fixed at 1 here, unlike ZBar, where QRCODE is 64.
	 */
	public static final int QRCODE = 1;
	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
