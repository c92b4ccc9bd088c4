package lanrenix.timbre;

/**
 * Base64 text of signatures and PDF417 images in the TED.
 */
class Base64 {

	static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
