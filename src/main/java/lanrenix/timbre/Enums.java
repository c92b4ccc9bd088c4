/*
 * Constants that pick the PDF417 output in Generador: font text or an image, plus image format
 * names.
 */
package lanrenix.timbre;

public class Enums {

	public class TipoPdf417 {
		public static final int FUENTE = 1;
		public static final int GRAFICO = 2;
	}

	public class FormatoPdf417 {
		public static final String JPEG = "JPEG";
		public static final String GIF = "GIF";
	}
}
