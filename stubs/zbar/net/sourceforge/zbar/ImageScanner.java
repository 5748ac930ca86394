// Stand-in for ZBar's ImageScanner: its native library can't load here, so the frame's luminance
// plane goes to ZXing's decoder, limited to the enabled symbologies (all by default; the stand-in
// knows the QR code alone, the one the app enables). The density settings are not needed by ZXing
// and are ignored.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class ImageScanner {
	private final Set<BarcodeFormat> enabled = EnumSet.of(BarcodeFormat.QR_CODE);
	private SymbolSet results = new SymbolSet();

	/** Symbol id 0 stands for every symbology. */
	public void setConfig(int symbol, int config, int value) {
		// Only QR code can be switched here, where ZBar also enables or disables its other
		// symbologies through this call.
		if (config != Config.ENABLE)
			return;
		if (symbol == 0 || symbol == Symbol.QRCODE) {
			if (value != 0)
				enabled.add(BarcodeFormat.QR_CODE);
			else
				enabled.remove(BarcodeFormat.QR_CODE);
		}
	}

	/** Returns the number of symbols found; getResults then holds them. */
	public int scanImage(Image image) {
		results = new SymbolSet();
		if (enabled.isEmpty())
			return 0;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, enabled);
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
				0, 0, image.width, image.height, false);
		try {
			String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
			// At most one symbol per frame here, where ZBar reports every symbol it finds in the
			// image.
			results.symbols.add(new Symbol(text));
		} catch (NotFoundException e) {
			// Nothing found in this frame.
		}
		return results.symbols.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
