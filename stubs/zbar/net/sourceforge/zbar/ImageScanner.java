// Stand-in for ZBar's ImageScanner: its native library can't load here, so the frame's luminance
// plane goes to ZXing's decoder, limited to the enabled symbologies (all by default). The
// density settings are not needed by ZXing and are ignored.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class ImageScanner {
	private static final int[] IDS = { Symbol.EAN8, Symbol.UPCE, Symbol.UPCA, Symbol.EAN13, Symbol.I25,
			Symbol.DATABAR, Symbol.DATABAR_EXP, Symbol.CODABAR, Symbol.CODE39, Symbol.PDF417, Symbol.QRCODE,
			Symbol.CODE93, Symbol.CODE128 };
	private static final BarcodeFormat[] FORMATS = { BarcodeFormat.EAN_8, BarcodeFormat.UPC_E,
			BarcodeFormat.UPC_A, BarcodeFormat.EAN_13, BarcodeFormat.ITF, BarcodeFormat.RSS_14,
			BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.PDF_417,
			BarcodeFormat.QR_CODE, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128 };
	private final Set<BarcodeFormat> enabled = EnumSet.copyOf(Arrays.asList(FORMATS));
	private SymbolSet results = new SymbolSet();

	/** Symbol id 0 stands for every symbology. */
	public void setConfig(int symbol, int config, int value) {
		if (config != Config.ENABLE)
			return;
		for (int i = 0; i < IDS.length; i++) {
			if (symbol == 0 || symbol == IDS[i]) {
				if (value != 0)
					enabled.add(FORMATS[i]);
				else
					enabled.remove(FORMATS[i]);
			}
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
