// Stand-in for IDAutomation's PDF417 barcode component (com.idautomation.pdf417.PDF417, a commercial
// SDK no registry serves): only the members lanrenix.timbre.Generador uses. The settings it holds
// are drawn by barCodeEncoder through ZXing's PDF417 encoder.
package com.idautomation.pdf417;

public class PDF417 {

	/** The text to encode */
	public String code = "";

	/** Number of data columns (1..30) */
	public int PDFColumns = 0;

	/** Error correction level (0..8) */
	public int PDFECLevel = 0;

	/** Compaction mode; 0 = automatic */
	public int PDFMode = 0;

	/** Truncated (compact) PDF417: the right row indicator and stop pattern are left out */
	public boolean truncated = false;

	private boolean enabled = true;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
