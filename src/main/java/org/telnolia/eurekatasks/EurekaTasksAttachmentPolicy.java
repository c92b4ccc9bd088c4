/*
 * Checks uploaded attachments against a fixed allow-list of MIME types, each tied to a kind, its
 * accepted extensions and a content check that reads magic bytes or file structure. validate
 * cleans the file name, normalizes the declared MIME type, looks up its rule in TYPES, reconciles
 * the extension and then runs the rule's check. The declared type therefore decides which check
 * runs, and the bytes must agree with it. validateBatch runs the per-file check on each input
 * while enforcing count and total-size caps. Every rejection is an IllegalArgumentException with a
 * user-facing message, and lookups such as kind and isImage reuse the same table and
 * normalization.
 */
package org.telnolia.eurekatasks;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Seguridad y límites de archivos adjuntos de EurekaTasks.
 *
 * El contenido se interpreta por su firma y estructura real, no por el nombre,
 * que puede estar manipulado.
 */
public final class EurekaTasksAttachmentPolicy {
	/**
	 * validateBatch checks MAX_FILES before inspecting any file. MAX_FILE_BYTES (26,214,400)
	 * applies to each file in validate, and MAX_TOTAL_BYTES applies to the running sum, so three
	 * 20 MiB files fail on the third. The rejection messages spell out 10, 25 MiB and 50 MiB
	 * literally, so changing these values also means editing those strings.
	 */
	public static final int MAX_FILES = 10;
	public static final int MAX_FILE_BYTES = 25 * 1024 * 1024;
	public static final int MAX_TOTAL_BYTES = 50 * 1024 * 1024;
	public static final int MAX_VOICE_NOTE_BYTES = 10 * 1024 * 1024;
	public static final int MAX_VOICE_NOTE_SECONDS = 300;
	public static final int TRANSFER_CHUNK_BYTES = 64 * 1024;
	/**
	 * Dimensions are checked from the header and again after decoding. A 4096 x 4096 image passes
	 * each side limit, but its 16,777,216 pixels exceed MAX_IMAGE_PIXELS.
	 */
	private static final int MAX_IMAGE_DIMENSION = 4096;
	private static final long MAX_IMAGE_PIXELS = 16_000_000L;
	/**
	 * Code page 437 is the ZIP default for entry names whose UTF-8 flag is not set.
	 */
	private static final Charset ZIP_LEGACY_CHARSET = Charset.forName("Cp437");
	/**
	 * Built once by rules(). Insertion order is kept, which fixes the order in which
	 * zkUploadAccept lists MIME types.
	 */
	private static final Map<String, TypeRule> TYPES = rules();

	public enum Kind {
		IMAGE, DOCUMENT, AUDIO, VIDEO
	}

	/**
	 * Immutable result of validate: fileName is the cleaned name, and contentType is the canonical
	 * MIME from the rule rather than the caller's string. The byte array is copied on the way in
	 * and on every bytes() call, so neither the caller's array nor a returned one can change the
	 * stored content.
	 */
	public static final class ValidatedAttachment {
		public final String fileName;
		public final String contentType;
		public final Kind kind;
		private final byte[] content;

		private ValidatedAttachment(final String fileName, final String contentType, final Kind kind,
				final byte[] content) {
			this.fileName = fileName;
			this.contentType = contentType;
			this.kind = kind;
			this.content = content.clone();
		}

		public int size() {
			return content.length;
		}

		public byte[] bytes() {
			return content.clone();
		}
	}

	private interface SignatureValidator {
		void validate(byte[] content);
	}

	/**
	 * One allow-list entry. The first extension is the canonical one that validate appends to
	 * names without an extension, and the validator throws to reject content.
	 */
	private static final class TypeRule {
		final String mime;
		final Kind kind;
		final List<String> extensions;
		final SignatureValidator validator;

		TypeRule(final String mime, final Kind kind, final SignatureValidator validator, final String... extensions) {
			this.mime = mime;
			this.kind = kind;
			this.validator = validator;
			this.extensions = Arrays.asList(extensions);
		}
	}

	private EurekaTasksAttachmentPolicy() {
	}

	/**
	 * Order matters here. Size limits run before any parsing, the name is cleaned before its
	 * extension is read, and the content check runs last with the rule chosen by the declared MIME
	 * type. Null or empty content and anything over 25 MiB are rejected at once.
	 */
	public static ValidatedAttachment validate(final String fileName, final String declaredContentType,
			final byte[] content) {
		if (content == null || content.length == 0) {
			throw new IllegalArgumentException("El archivo está vacío.");
		}
		if (content.length > MAX_FILE_BYTES) {
			throw new IllegalArgumentException("Cada archivo puede pesar hasta 25 MiB.");
		}
		String safeName = safeFileName(fileName);
		String mime = normalizeMime(declaredContentType);
		final TypeRule rule = TYPES.get(mime);
		if (rule == null) {
			throw new IllegalArgumentException("El tipo de archivo no está permitido.");
		}
		// A name without an extension gets the rule's canonical one, so "informe" declared as
		// image/jpeg becomes "informe.jpg"; the base is cut first so the result stays within 180
		// characters. A name with an extension must use one listed for the rule, so "foto.png"
		// declared as image/jpeg is refused.
		final String extension = extension(safeName);
		if (extension.isEmpty()) {
			final String canonical = rule.extensions.get(0);
			final int baseLength = Math.max(1, 180 - canonical.length());
			if (safeName.length() > baseLength) {
				safeName = safeName.substring(0, baseLength).replaceAll("[. ]+$", "");
			}
			safeName += canonical;
		} else if (!rule.extensions.contains(extension)) {
			throw new IllegalArgumentException("La extensión del archivo no coincide con su tipo.");
		}
		// The validators' own IllegalArgumentExceptions, such as the image size message, pass
		// through unchanged. Any other runtime failure, for instance an array index error while
		// reading headers, becomes the generic content message.
		try {
			rule.validator.validate(content);
		} catch (final IllegalArgumentException e) {
			throw e;
		} catch (final RuntimeException e) {
			throw invalidContent();
		}
		return new ValidatedAttachment(safeName, rule.mime, rule.kind, content);
	}

	/**
	 * Null or empty input yields an empty list rather than an error. Files are validated in order
	 * and the first failure aborts the whole batch. The running total is checked after each file,
	 * so a batch can fail on size even when every file is within its own limit. The returned list
	 * is unmodifiable.
	 */
	public static List<ValidatedAttachment> validateBatch(final List<EurekaTasksDtos.AttachmentInput> attachments) {
		if (attachments == null || attachments.isEmpty()) {
			return Collections.emptyList();
		}
		if (attachments.size() > MAX_FILES) {
			throw new IllegalArgumentException("Puedes adjuntar hasta 10 archivos por mensaje.");
		}
		final List<ValidatedAttachment> validated = new ArrayList<ValidatedAttachment>(attachments.size());
		long total = 0;
		for (final EurekaTasksDtos.AttachmentInput input : attachments) {
			if (input == null) {
				throw new IllegalArgumentException("El archivo adjunto no es válido.");
			}
			final ValidatedAttachment file = validate(input.fileName, input.contentType, input.content);
			total += file.size();
			if (total > MAX_TOTAL_BYTES) {
				throw new IllegalArgumentException("Los adjuntos pueden pesar hasta 50 MiB en total.");
			}
			validated.add(file);
		}
		return Collections.unmodifiableList(validated);
	}

	/**
	 * A fixed string, not built from TYPES.
	 */
	public static String acceptAttribute() {
		return ".png,.jpg,.jpeg,.gif,.webp,.pdf,.doc,.xls,.ppt,.docx,.xlsx,.pptx,.mp4,.webm,.ogg,.wav,.mp3";
	}

	/**
	 * The MIME types joined with '|' in TYPES insertion order, starting "image/png|image/jpeg|".
	 */
	public static String zkUploadAccept() {
		return String.join("|", TYPES.keySet());
	}

	public static boolean isImage(final String contentType) {
		return kind(contentType) == Kind.IMAGE;
	}

	public static boolean isAudio(final String contentType) {
		return kind(contentType) == Kind.AUDIO;
	}

	public static boolean isVideo(final String contentType) {
		return kind(contentType) == Kind.VIDEO;
	}

	/**
	 * Returns null for any type not in TYPES, so isImage, isAudio and isVideo return false for
	 * unknown or null input.
	 */
	public static Kind kind(final String contentType) {
		final TypeRule rule = TYPES.get(normalizeMime(contentType));
		return rule == null ? null : rule.kind;
	}

	/**
	 * Drops any parameters after ';', then trims and lower-cases with the root locale, then maps a
	 * few aliases. For example, "Image/JPG; q=1" becomes "image/jpeg". Null becomes the empty
	 * string, which matches no rule.
	 */
	public static String normalizeMime(final String value) {
		String mime = value == null ? "" : value.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
		if ("image/jpg".equals(mime)) {
			return "image/jpeg";
		}
		if ("audio/x-wav".equals(mime) || "audio/wave".equals(mime)) {
			return "audio/wav";
		}
		if ("audio/mp3".equals(mime)) {
			return "audio/mpeg";
		}
		return mime;
	}

	/**
	 * Replaces path separators, characters reserved on common file systems and control characters
	 * with '_'. It then collapses whitespace and strips leading and trailing dots and spaces, so
	 * "../a.pdf" becomes "_a.pdf".
	 */
	public static String safeFileName(final String value) {
		String safe = value == null ? "" : value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
		safe = safe.replaceAll("\\s+", " ").replaceAll("^[. ]+|[. ]+$", "");
		// Names over 180 characters are cut while keeping the extension. A 200-character name
		// ending in ".pdf" keeps its first 176 characters, drops any trailing dots or spaces
		// there, and gets ".pdf" back.
		if (safe.length() > 180) {
			final String suffix = extension(safe);
			final int baseLength = Math.max(1, 180 - suffix.length());
			safe = safe.substring(0, baseLength).replaceAll("[. ]+$", "") + suffix;
		}
		if (safe.isEmpty() || safe.startsWith(".")) {
			throw new IllegalArgumentException("El archivo debe tener un nombre válido.");
		}
		return safe;
	}

	/**
	 * Each MIME type maps to one rule. The .webm extension appears under both video/webm and
	 * audio/webm with the same validator, so the declared type alone decides the kind. The three
	 * OLE types share one check that cannot tell them apart.
	 */
	private static Map<String, TypeRule> rules() {
		final Map<String, TypeRule> rules = new LinkedHashMap<String, TypeRule>();
		add(rules, "image/png", Kind.IMAGE, content -> validateImage(content, "png"), ".png");
		add(rules, "image/jpeg", Kind.IMAGE, content -> validateImage(content, "jpeg"), ".jpg", ".jpeg");
		add(rules, "image/gif", Kind.IMAGE, content -> validateImage(content, "gif"), ".gif");
		add(rules, "image/webp", Kind.IMAGE, EurekaTasksAttachmentPolicy::validateWebp, ".webp");
		add(rules, "application/pdf", Kind.DOCUMENT, EurekaTasksAttachmentPolicy::validatePdf, ".pdf");
		add(rules, "application/msword", Kind.DOCUMENT, EurekaTasksAttachmentPolicy::validateOle, ".doc");
		add(rules, "application/vnd.ms-excel", Kind.DOCUMENT, EurekaTasksAttachmentPolicy::validateOle, ".xls");
		add(rules, "application/vnd.ms-powerpoint", Kind.DOCUMENT, EurekaTasksAttachmentPolicy::validateOle, ".ppt");
		add(rules, "application/vnd.openxmlformats-officedocument.wordprocessingml.document", Kind.DOCUMENT,
				content -> validateOoxml(content, "word/"), ".docx");
		add(rules, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", Kind.DOCUMENT,
				content -> validateOoxml(content, "xl/"), ".xlsx");
		add(rules, "application/vnd.openxmlformats-officedocument.presentationml.presentation", Kind.DOCUMENT,
				content -> validateOoxml(content, "ppt/"), ".pptx");
		add(rules, "video/mp4", Kind.VIDEO, EurekaTasksAttachmentPolicy::validateMp4, ".mp4");
		add(rules, "video/webm", Kind.VIDEO, EurekaTasksAttachmentPolicy::validateWebm, ".webm");
		add(rules, "audio/webm", Kind.AUDIO, EurekaTasksAttachmentPolicy::validateWebm, ".webm");
		add(rules, "audio/ogg", Kind.AUDIO, EurekaTasksAttachmentPolicy::validateOgg, ".ogg");
		add(rules, "audio/wav", Kind.AUDIO, EurekaTasksAttachmentPolicy::validateWav, ".wav");
		add(rules, "audio/mpeg", Kind.AUDIO, EurekaTasksAttachmentPolicy::validateMp3, ".mp3");
		return Collections.unmodifiableMap(rules);
	}

	private static void add(final Map<String, TypeRule> rules, final String mime, final Kind kind,
			final SignatureValidator validator, final String... extensions) {
		rules.put(mime, new TypeRule(mime, kind, validator, extensions));
	}

	/**
	 * Returns the lower-cased suffix from the last dot. It returns "" when there is no dot or the
	 * dot is the first or last character: "a.PDF" gives ".pdf", while ".env" and "a." give "".
	 */
	private static String extension(final String name) {
		final int dot = name == null ? -1 : name.lastIndexOf('.');
		return dot <= 0 || dot == name.length() - 1 ? "" : name.substring(dot).toLowerCase(Locale.ROOT);
	}

	/**
	 * The magic bytes are checked first, so ImageIO only sees data that starts like the declared
	 * format. The image is then fully decoded, which also catches truncated or malformed bodies.
	 */
	private static void validateImage(final byte[] content, final String expected) {
		if ("png".equals(expected)) {
			require(content, 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a);
		} else if ("jpeg".equals(expected)) {
			require(content, 0xff, 0xd8, 0xff);
		} else if (!asciiAt(content, 0, "GIF87a") && !asciiAt(content, 0, "GIF89a")) {
			throw invalidContent();
		}
		ImageReader reader = null;
		try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(content))) {
			if (stream == null) {
				throw invalidContent();
			}
			// ImageIO picks the reader from the stream content, not from expected.
			final Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
			if (!readers.hasNext()) {
				throw invalidContent();
			}
			reader = readers.next();
			// Input is read forward only, with metadata ignored.
			reader.setInput(stream, true, true);
			// Comprobación barata antes de pedir un lienzo a Java: un archivo pequeño
			// puede declarar millones de píxeles.
			validateImageDimensions(reader.getWidth(0), reader.getHeight(0));
			final BufferedImage decoded = reader.read(0);
			if (decoded == null) {
				throw invalidContent();
			}
			validateImageDimensions(decoded.getWidth(), decoded.getHeight());
		} catch (final IOException | IndexOutOfBoundsException e) {
			throw invalidContent();
		} finally {
			// The reader is disposed whether or not decoding succeeded; the stream itself is
			// closed by the try-with-resources.
			if (reader != null) {
				reader.dispose();
			}
		}
	}

	/**
	 * Width and height are multiplied as long so the product cannot overflow. A 4000 x 4000 image
	 * equals 16,000,000 pixels and is allowed, since only a larger product fails.
	 */
	private static void validateImageDimensions(final int width, final int height) {
		if (width <= 0 || height <= 0 || width > MAX_IMAGE_DIMENSION || height > MAX_IMAGE_DIMENSION
				|| (long) width * height > MAX_IMAGE_PIXELS) {
			throw new IllegalArgumentException("La imagen supera 4096 px o 16 megapíxeles.");
		}
	}

	/**
	 * Needs RIFF at offset 0, WEBP at 8 and one of the three VP8 chunk tags at 12. The 16-byte
	 * minimum guarantees the tag can be read.
	 */
	private static void validateWebp(final byte[] content) {
		if (content.length < 16 || !asciiAt(content, 0, "RIFF") || !asciiAt(content, 8, "WEBP")) {
			throw invalidContent();
		}
		final String chunk = ascii(content, 12, 4);
		if (!"VP8 ".equals(chunk) && !"VP8L".equals(chunk) && !"VP8X".equals(chunk)) {
			throw invalidContent();
		}
	}

	/**
	 * The header must open the file, and an %%EOF marker must appear in the last 2048 bytes. For a
	 * 10,000-byte file the search starts at offset 7,952.
	 */
	private static void validatePdf(final byte[] content) {
		if (content.length < 12 || !asciiAt(content, 0, "%PDF-")) {
			throw invalidContent();
		}
		final int start = Math.max(0, content.length - 2048);
		if (indexOf(content, "%%EOF".getBytes(StandardCharsets.US_ASCII), start, content.length) < 0) {
			throw invalidContent();
		}
	}

	/**
	 * Only the eight-byte compound file signature is checked.
	 */
	private static void validateOle(final byte[] content) {
		require(content, 0xd0, 0xcf, 0x11, 0xe0, 0xa1, 0xb1, 0x1a, 0xe1);
	}

	/**
	 * Walks the ZIP central directory without inflating anything. The archive must contain
	 * [Content_Types].xml, _rels/.rels and at least one entry under expectedPrefix, such as
	 * "word/" for .docx. Every entry name must be relative, free of ".." segments and NUL, and not
	 * a macro, ActiveX, executable, script or HTML part.
	 */
	private static void validateOoxml(final byte[] content, final String expectedPrefix) {
		final int eocd = findEndOfCentralDirectory(content);
		if (eocd < 0) {
			throw invalidContent();
		}
		final int entries = little16(content, eocd + 10);
		final long centralSize = little32(content, eocd + 12);
		final long centralOffset = little32(content, eocd + 16);
		// The directory must lie wholly before the end record. little32 returns -1 when a read is
		// out of bounds, and the negative checks reject that.
		if (entries <= 0 || entries > 10000 || centralOffset < 0 || centralSize < 0
				|| centralOffset + centralSize > eocd) {
			throw invalidContent();
		}
		int cursor = (int) centralOffset;
		final int end = (int) (centralOffset + centralSize);
		boolean contentTypes = false;
		boolean relationships = false;
		boolean expected = false;
		// Each header is 46 fixed bytes followed by the name, extra field and comment. The cursor
		// moves past all of them before the name is decoded, so the name starts at the cursor
		// minus those three lengths.
		for (int i = 0; i < entries && cursor < end; i++) {
			if (cursor + 46 > end || little32(content, cursor) != 0x02014b50L) {
				throw invalidContent();
			}
			final int flags = little16(content, cursor + 8);
			final int nameLength = little16(content, cursor + 28);
			final int extraLength = little16(content, cursor + 30);
			final int commentLength = little16(content, cursor + 32);
			cursor += 46 + nameLength + extraLength + commentLength;
			if (nameLength <= 0 || cursor > end) {
				throw invalidContent();
			}
			// Bit 11 of the general purpose flags marks UTF-8 names.
			final Charset charset = (flags & 0x0800) != 0 ? StandardCharsets.UTF_8 : ZIP_LEGACY_CHARSET;
			// Backslashes become '/' so the path checks below also catch Windows-style separators.
			final String entry = new String(content, cursor - commentLength - extraLength - nameLength, nameLength,
					charset).replace('\\', '/');
			final String lower = entry.toLowerCase(Locale.ROOT);
			if (entry.startsWith("/") || entry.contains("../") || entry.equals("..") || entry.indexOf(0) >= 0) {
				throw invalidContent();
			}
			if ("[Content_Types].xml".equals(entry)) {
				contentTypes = true;
			}
			if ("_rels/.rels".equals(entry)) {
				relationships = true;
			}
			if (entry.startsWith(expectedPrefix)) {
				expected = true;
			}
			if (lower.endsWith("vbaproject.bin") || lower.contains("/activex/") || lower.endsWith(".exe")
					|| lower.endsWith(".dll") || lower.endsWith(".js") || lower.endsWith(".html")
					|| lower.endsWith(".htm")) {
				throw invalidContent();
			}
		}
		// The directory must be consumed exactly, and all three required parts must have been
		// seen. A declared count that stops early leaves the cursor before end and fails.
		if (cursor != end || !contentTypes || !relationships || !expected) {
			throw invalidContent();
		}
	}

	/**
	 * Scans backward for the end record, whose 22 fixed bytes may be followed by a comment of up
	 * to 65,535 bytes, hence the 65,557-byte window. A match counts only if its comment length
	 * reaches exactly to the end of the file. Files shorter than 22 bytes return -1 without
	 * looping.
	 */
	private static int findEndOfCentralDirectory(final byte[] content) {
		final int start = Math.max(0, content.length - 65557);
		for (int i = content.length - 22; i >= start; i--) {
			if (little32(content, i) == 0x06054b50L && i + 22 + little16(content, i + 20) == content.length) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Requires an ftyp box first. Its big-endian size at offset 0 must be at least 16 and no
	 * larger than the file; for example, 00 00 00 20 gives 32.
	 */
	private static void validateMp4(final byte[] content) {
		if (content.length < 16 || !asciiAt(content, 4, "ftyp")) {
			throw invalidContent();
		}
		final long firstBoxSize = big32(content, 0);
		if (firstBoxSize < 16 || firstBoxSize > content.length) {
			throw invalidContent();
		}
	}

	/**
	 * Requires the EBML magic at the start plus the ASCII doc type "webm" somewhere in the first
	 * 4096 bytes.
	 */
	private static void validateWebm(final byte[] content) {
		require(content, 0x1a, 0x45, 0xdf, 0xa3);
		if (indexOf(content, "webm".getBytes(StandardCharsets.US_ASCII), 0,
				Math.min(content.length, 4096)) < 0) {
			throw invalidContent();
		}
	}

	/**
	 * Requires the OggS capture pattern and stream structure version 0 at byte 4.
	 */
	private static void validateOgg(final byte[] content) {
		if (content.length < 32 || !asciiAt(content, 0, "OggS") || content[4] != 0) {
			throw invalidContent();
		}
	}

	private static void validateWav(final byte[] content) {
		if (content.length < 44 || !asciiAt(content, 0, "RIFF") || !asciiAt(content, 8, "WAVE")) {
			throw invalidContent();
		}
	}

	/**
	 * A leading ID3 tag is accepted if its flag byte has the low four bits clear. Otherwise the
	 * first two bytes must form a frame sync: 0xFF, then a byte with its top three bits set and
	 * non-zero layer bits. So FF FB passes, while FF F9 fails on the layer bits.
	 */
	private static void validateMp3(final byte[] content) {
		if (content.length < 4) {
			throw invalidContent();
		}
		if (asciiAt(content, 0, "ID3")) {
			if (content.length < 10 || (content[5] & 0x0f) != 0) {
				throw invalidContent();
			}
			return;
		}
		final int second = content[1] & 0xff;
		if ((content[0] & 0xff) != 0xff || (second & 0xe0) != 0xe0 || (second & 0x06) == 0) {
			throw invalidContent();
		}
	}

	/**
	 * Compares the leading bytes, read as unsigned values, against magic. It throws on a file too
	 * short to hold them or on the first mismatch.
	 */
	private static void require(final byte[] content, final int... magic) {
		if (content.length < magic.length) {
			throw invalidContent();
		}
		for (int i = 0; i < magic.length; i++) {
			if ((content[i] & 0xff) != magic[i]) {
				throw invalidContent();
			}
		}
	}

	/**
	 * Returns false rather than throwing when the text would run past the end of the array.
	 */
	private static boolean asciiAt(final byte[] content, final int offset, final String expected) {
		if (offset < 0 || offset + expected.length() > content.length) {
			return false;
		}
		for (int i = 0; i < expected.length(); i++) {
			if ((content[offset + i] & 0xff) != expected.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private static String ascii(final byte[] content, final int offset, final int length) {
		if (offset < 0 || offset + length > content.length) {
			return "";
		}
		return new String(content, offset, length, StandardCharsets.US_ASCII);
	}

	/**
	 * Returns the first offset in [start, end) where target fits fully and matches, or -1 if none
	 * does. end is clamped to the array length.
	 */
	private static int indexOf(final byte[] content, final byte[] target, final int start, final int end) {
		final int last = Math.min(end, content.length) - target.length;
		for (int offset = Math.max(0, start); offset <= last; offset++) {
			int index = 0;
			while (index < target.length && content[offset + index] == target[index]) {
				index++;
			}
			if (index == target.length) {
				return offset;
			}
		}
		return -1;
	}

	/**
	 * Unsigned little-endian read: bytes 34 12 give 0x1234. An out-of-range offset yields -1,
	 * which the callers' checks treat as invalid.
	 */
	private static int little16(final byte[] content, final int offset) {
		if (offset < 0 || offset + 2 > content.length) {
			return -1;
		}
		return (content[offset] & 0xff) | ((content[offset + 1] & 0xff) << 8);
	}

	private static long little32(final byte[] content, final int offset) {
		if (offset < 0 || offset + 4 > content.length) {
			return -1;
		}
		return (content[offset] & 0xffL) | ((content[offset + 1] & 0xffL) << 8)
				| ((content[offset + 2] & 0xffL) << 16) | ((content[offset + 3] & 0xffL) << 24);
	}

	/**
	 * Big-endian counterpart, used here for MP4 box sizes.
	 */
	private static long big32(final byte[] content, final int offset) {
		if (offset < 0 || offset + 4 > content.length) {
			return -1;
		}
		return ((content[offset] & 0xffL) << 24) | ((content[offset + 1] & 0xffL) << 16)
				| ((content[offset + 2] & 0xffL) << 8) | (content[offset + 3] & 0xffL);
	}

	/**
	 * Builds a new exception on each call, carrying the generic format-mismatch message.
	 */
	private static IllegalArgumentException invalidContent() {
		return new IllegalArgumentException("El contenido del archivo no coincide con el formato declarado.");
	}
}
