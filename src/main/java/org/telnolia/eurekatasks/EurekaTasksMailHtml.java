/*
 * Turns mail HTML into markup limited to an allow-list of tags, keeping only a few attributes.
 * sanitize first removes whole active elements with ACTIVE, then walks what remains tag by tag
 * with TAG. Text between tags is escaped, and appendTag rebuilds each tag from scratch instead of
 * copying it, so any attribute not explicitly extracted never reaches the output.
 */
package org.telnolia.eurekatasks;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reduces mail HTML to a limited set of tags and attributes.
 */
public final class EurekaTasksMailHtml {
	/**
	 * Upper bound of 2,097,152, checked against the caller-supplied rawSourceLength, not against
	 * html.length().
	 */
	private static final int MAX_LENGTH = 2 * 1024 * 1024;
	/**
	 * Matches either a complete element with its content, lazily up to the same-named close tag,
	 * or a lone opening or self-closing tag of the same names.
	 */
	private static final Pattern ACTIVE = Pattern.compile(
			"(?is)<(script|style|iframe|object|embed|svg|math|form|input|"
					+ "button|textarea|select|meta|link|base)\\b[^>]*>"
					+ ".*?</\\1\\s*>|<(script|style|iframe|object|embed|svg|"
					+ "math|form|input|button|textarea|select|meta|link|base)"
					+ "\\b[^>]*/?\\s*>");
	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	private static final Pattern NAME =
			Pattern.compile("^<\\s*(/?)\\s*([a-zA-Z0-9]+)([^>]*)>$");
	private static final Pattern HREF = Pattern.compile(
			"(?i)\\bhref\\s*=\\s*([\"'])(https?://[^\"']+)\\1");
	private static final Pattern SRC = Pattern.compile(
			"(?i)\\bsrc\\s*=\\s*([\"'])"
					+ "(data:image/(?:png|jpeg|gif|webp);base64,[a-z0-9+/=_-]+)"
					+ "\\1");
	private static final Pattern TEXT_ATTRIBUTE = Pattern.compile(
			"(?i)\\b(alt|title)\\s*=\\s*([\"'])([^\"']{0,500})\\2");
	private static final Pattern CLASS = Pattern.compile(
			"(?i)\\bclass\\s*=\\s*([\"'])([^\"']*)\\1");

	/**
	 * @param html raw HTML or null
	 * @param rawSourceLength length of the original markup, at most 2 MiB
	 * @return limited HTML, or an empty string when the HTML is blank
	 */
	public static String sanitize(final String html,
			final int rawSourceLength) {
		// Blank input returns "" before the length check, so an out-of-range rawSourceLength is
		// rejected only for non-blank HTML.
		if (html == null || html.trim().isEmpty()) {
			return "";
		}
		if (rawSourceLength < 0 || rawSourceLength > MAX_LENGTH) {
			throw new IllegalArgumentException(
					"El correo supera 2 MiB de HTML");
		}
		final String normalized = ACTIVE.matcher(html).replaceAll("");
		final StringBuilder safe = new StringBuilder(normalized.length());
		final Matcher tags = TAG.matcher(normalized);
		int position = 0;
		while (tags.find()) {
			safe.append(escape(normalized.substring(position, tags.start())));
			appendTag(safe, tags.group());
			position = tags.end();
		}
		// Text after the last tag is escaped as well. A stray "<" with no closing ">" never
		// matches TAG and ends up as &lt;.
		safe.append(escape(normalized.substring(position)));
		return safe.toString();
	}

	/**
	 * Unmatched or disallowed tags are dropped while the text around them is kept, and closing
	 * tags of void elements are dropped too. The only attributes that survive are href on a,
	 * src/alt/title on img, and a signature class on div.
	 */
	private static void appendTag(final StringBuilder safe, final String raw) {
		final Matcher match = NAME.matcher(raw);
		if (!match.matches()) {
			return; // comments, processing instructions and malformed markup
		}
		final boolean closing = !match.group(1).isEmpty();
		final String name = match.group(2).toLowerCase(Locale.ROOT);
		if (!allowed(name)) {
			return;
		}
		if (closing) {
			if (!voidTag(name)) {
				safe.append("</").append(name).append('>');
			}
			return;
		}
		safe.append('<').append(name);
		// A link keeps only an http or https href and always opens in a new tab. An a tag without
		// such an href is emitted bare.
		if ("a".equals(name)) {
			final Matcher href = HREF.matcher(match.group(3));
			if (href.find()) {
				safe.append(" href=\"").append(escape(href.group(2)))
						.append("\" target=\"_blank\" rel=\"noopener noreferrer\"");
			}
		} else if ("img".equals(name)) {
			final Matcher src = SRC.matcher(match.group(3));
			if (!src.find()) {
				// An img without an inline base64 data image is removed entirely by trimming the
				// "<img" already appended: 3 name characters plus the "<".
				safe.setLength(safe.length() - name.length() - 1);
				return;
			}
			// src is appended unescaped because, after the data prefix, SRC only admits letters,
			// digits and +/=_-.
			safe.append(" src=\"").append(src.group(2)).append('"');
			final Matcher text = TEXT_ATTRIBUTE.matcher(match.group(3));
			while (text.find()) {
				safe.append(' ').append(text.group(1).toLowerCase(Locale.ROOT))
						.append("=\"").append(escape(text.group(3)))
						.append('"');
			}
			safe.append(" class=\"ekt-mail-inline-image\""
					+ " tabindex=\"0\" role=\"button\""
					+ " aria-label=\"Ampliar imagen del correo\""
					+ " loading=\"lazy\"");
		} else if ("div".equals(name)) {
			final Matcher css = CLASS.matcher(match.group(3));
			// A div whose class list contains signature or gmail_signature as a whole word gets
			// class gmail_signature. Every other class is dropped.
			if (css.find() && css.group(2).toLowerCase(Locale.ROOT)
					.matches(".*(?:^|\\s)(?:gmail_signature|signature)(?:\\s|$).*")) {
				safe.append(" class=\"gmail_signature\"");
			}
		}
		safe.append('>');
	}

	private static boolean allowed(final String name) {
		return name.matches(
				"p|div|br|strong|b|em|i|u|span|ul|ol|li|a|blockquote|table|thead|"
						+ "tbody|tfoot|tr|td|th|hr|img|pre|code");
	}

	private static boolean voidTag(final String name) {
		return "br".equals(name) || "hr".equals(name) || "img".equals(name);
	}

	/**
	 * Existing entities are kept and bare ampersands are escaped: "a &amp; b" stays as it is,
	 * while "&copy;" becomes "&amp;copy;". Double quotes are escaped because every emitted
	 * attribute value is double-quoted.
	 */
	private static String escape(final String value) {
		return value.replaceAll(
				"&(?!amp;|lt;|gt;|quot;|apos;|nbsp;|#[0-9]{1,7};|#x[0-9a-fA-F]{1,6};)",
						"&amp;")
				.replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	private EurekaTasksMailHtml() {
	}
}
