// Stand-in for IDAutomation's PDF417 font encoder (IDautomationPDFE.PDF417Encoder, a commercial SDK
// no registry serves). The vendor's barcode font is not available either, so fontEncode gives the
// symbol ZXing encodes as text that any monospaced font draws: one line per row, a full block
// (U+2588) per bar module and a space per space module.
package IDautomationPDFE;

import java.io.IOException;

import com.idautomation.pdf417.encoder.barCodeEncoder;

public class PDF417Encoder {

	public int PDFColumns = 0;

	public int PDFECLevel = 0;

	public int PDFMode = 0;

	public boolean truncated = false;

	public String fontEncode(String data) {
		byte[][] rows;
		try {
			rows = barCodeEncoder.encode(data, PDFColumns, PDFECLevel, truncated);
		} catch (IOException e) {
			// the text cannot be encoded (too long for the columns asked)
			return "";
		}
		StringBuilder text = new StringBuilder();
		for (byte[] row : rows) {
			for (byte module : row)
				text.append(module == 1 ? '\u2588' : ' ');
			text.append("\r\n");
		}
		return text.toString();
	}
}
