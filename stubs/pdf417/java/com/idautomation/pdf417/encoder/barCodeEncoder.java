// Stand-in for IDAutomation's PDF417 image writer (com.idautomation.pdf417.encoder.barCodeEncoder,
// a commercial SDK no registry serves): encodes the component's code with ZXing's PDF417 encoder
// and writes it as an image file in the given format ("JPEG", "GIF", ...).
package com.idautomation.pdf417.encoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.google.zxing.WriterException;
import com.idautomation.pdf417.PDF417;

public class barCodeEncoder {

	/** Pixels per module, horizontally */
	private static final int MODULE = 2;

	/** Rows are drawn three modules high, as PDF417 asks */
	private static final int ROW_HEIGHT = 3;

	/** Quiet zone around the symbol, in modules */
	private static final int QUIET = 2;

	public barCodeEncoder(PDF417 pdf, String format, String file) throws IOException {
		byte[][] rows = encode(pdf.code, pdf.PDFColumns, pdf.PDFECLevel, pdf.truncated);
		int width = rows[0].length;
		BufferedImage image = new BufferedImage((width + 2 * QUIET) * MODULE,
				(rows.length * ROW_HEIGHT + 2 * QUIET) * MODULE, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				image.setRGB(x, y, 0xFFFFFF);
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < width; c++)
				if (rows[r][c] == 1)
					for (int dy = 0; dy < ROW_HEIGHT * MODULE; dy++)
						for (int dx = 0; dx < MODULE; dx++)
							image.setRGB((QUIET + c) * MODULE + dx, (QUIET + r * ROW_HEIGHT) * MODULE + dy, 0);
		if (!ImageIO.write(image, format == null || format.isEmpty() ? "JPEG" : format, new File(file)))
			throw new IOException("No image writer for format " + format);
	}

	/**
	 * @return the symbol's modules, one array per row, 1 = bar
	 */
	public static byte[][] encode(String code, int columns, int ecLevel, boolean truncated) throws IOException {
		com.google.zxing.pdf417.encoder.PDF417 encoder = new com.google.zxing.pdf417.encoder.PDF417(truncated);
		if (columns > 0)
			encoder.setDimensions(columns, columns, 90, 3);
		try {
			encoder.generateBarcodeLogic(code, ecLevel);
		} catch (WriterException e) {
			throw new IOException("PDF417: " + e.getMessage(), e);
		}
		return encoder.getBarcodeMatrix().getMatrix();
	}
}
