/*
 * Rewrites user-supplied rich-text HTML by walking every tag-shaped substring. Text between tags
 * is escaped, and each tag is rebuilt only if its name is in a fixed list, keeping a narrow set of
 * style declarations and, for links, an http or https href. sanitize drives the loop,
 * appendAllowedTag rebuilds one tag, safeStyle filters its attributes with safeColor normalizing
 * colours, and plainText strips tags to decide whether any visible text is left. All members are
 * static and share only the compiled patterns.
 */
package org.telnolia.apps.form.dashboard;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Whitelist sanitizer for rich text HTML. */
public final class ABIRichText {

	/**
	 * Longer input is rejected rather than truncated, and the check runs on the raw source before
	 * any tag is processed.
	 */
	private static final int MAXIMUM_LENGTH = 12_000;
	/**
	 * Matches from '<' to the next '>', so a '<' with no later '>' stays in the text and is
	 * escaped to &lt;.
	 */
	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	/**
	 * Group 1 is the optional slash of a closing tag, group 2 the alphanumeric name, and group 3
	 * all text after the name, which both STYLE and HREF scan.
	 */
	private static final Pattern NAME = Pattern.compile("^<\\s*(/?)\\s*([a-zA-Z0-9]+)([^>]*)>$");
	/**
	 * A property must start the text or follow ';' or a quote, and its value ends at ';' or a
	 * quote. For example, style="font-size:14px;color:#ff0000" yields font-size=14px and
	 * color=#ff0000.
	 */
	private static final Pattern STYLE = Pattern.compile(
			"(?i)(?:^|[;\\\"'])\\s*(background-color|color|font-size|font-weight|font-style|" +
			"text-decoration|text-transform|text-align|padding|border|border-radius)\\s*:\\s*([^;\\\"']+)");
	/**
	 * The backreference requires the closing quote to equal the opening one, so an unquoted href
	 * does not match and the link is written without one.
	 */
	private static final Pattern HREF = Pattern.compile("(?i)\\bhref\\s*=\\s*([\\\"'])(https?://[^\\\"']+)\\1");
	/**
	 * Each component accepts up to three digits, and safeColor enforces the 255 limit afterwards.
	 */
	private static final Pattern RGB = Pattern.compile(
			"(?i)^rgb\\(\\s*([0-9]{1,3})\\s*,\\s*([0-9]{1,3})\\s*,\\s*([0-9]{1,3})\\s*\\)$");

	/** Returns sanitized HTML, or null when no visible text remains. */
	public static String sanitize(final String source) {
		if (source == null || source.trim().isEmpty())
			return null;
		if (source.length() > MAXIMUM_LENGTH)
			throw new IllegalArgumentException("El texto enriquecido no puede superar 12000 caracteres.");
		final StringBuilder safe = new StringBuilder();
		final Matcher tags = TAG.matcher(source);
		int position = 0;
		// Each match emits the escaped text before it and then the rebuilt tag, and position moves
		// to the end of that tag.
		while (tags.find()) {
			safe.append(escape(source.substring(position, tags.start())));
			appendAllowedTag(safe, tags.group());
			position = tags.end();
		}
		// Appends the text after the last tag, or the whole input when it has no tags.
		safe.append(escape(source.substring(position)));
		final String value = safe.toString();
		// Because plainText drops tags, input made only of empty markup such as "<p></p><br>"
		// returns null.
		return plainText(value).trim().isEmpty() ? null : value;
	}

	/** Extracts the visible text of the given HTML. */
	public static String plainText(final String html) {
		if (html == null)
			return "";
		// Tags become a space rather than nothing, so "a<br>b" yields "a b". Only five entities
		// are decoded before whitespace runs collapse.
		return TAG.matcher(html).replaceAll(" ")
				.replace("&nbsp;"," ").replace("&amp;","&").replace("&lt;","<").replace("&gt;",">").replace("&quot;","\"")
				.replaceAll("\\s+"," ").trim();
	}

	/** Appends only the allowed tags, keeping safe styles and http(s) links. */
	private static void appendAllowedTag(final StringBuilder safe, final String rawTag) {
		final Matcher match = NAME.matcher(rawTag);
		if (!match.matches())
			return;
		final boolean closing = "/".equals(match.group(1));
		final String name = match.group(2).toLowerCase(Locale.ROOT);
		// A tag outside this list is dropped, but the text around it still goes through escape in
		// sanitize.
		if (!("p".equals(name)||"div".equals(name)||"br".equals(name)||"strong".equals(name)||"b".equals(name)||
				"em".equals(name)||"i".equals(name)||"u".equals(name)||"span".equals(name)||"ul".equals(name)||
				"ol".equals(name)||"li".equals(name)||"a".equals(name)))
			return;
		// Closing tags are written without attributes, and "</br>" is dropped entirely.
		if (closing) {
			if (!"br".equals(name))
				safe.append("</").append(name).append('>');
			return;
		}
		safe.append('<').append(name);
		// Styles are taken from the whole attribute text, not only from a style attribute.
		final String style = safeStyle(match.group(3));
		if (!style.isEmpty())
			safe.append(" style=\"").append(style).append("\"");
		if ("a".equals(name)) {
			final Matcher href = HREF.matcher(match.group(3));
			if (href.find())
				safe.append(" href=\"").append(escape(href.group(2)))
						.append("\" target=\"_blank\" rel=\"noopener noreferrer\"");
		}
		safe.append('>');
	}

	/** Keeps only safe declarations and canonicalizes colors to #RRGGBB. */
	private static String safeStyle(final String attributes) {
		if (attributes == null)
			return "";
		final Matcher styles = STYLE.matcher(attributes);
		final StringBuilder safe = new StringBuilder();
		while (styles.find()) {
			final String name = styles.group(1).toLowerCase(Locale.ROOT);
			// Trailing quotes and a trailing !important are removed, so "14px !important" becomes
			// "14px".
			String value = styles.group(2).trim().replaceAll("[\\\"']+$", "").trim()
					.replaceFirst("(?i)\\s*!important\\s*$","").trim();
			if ("color".equals(name)||"background-color".equals(name)) {
				final String color = safeColor(value);
				if (color != null)
					appendStyle(safe, name, color);
			} else if ("font-size".equals(name) && value.matches("[0-9]{1,2}(?:px|pt)")) {
				final boolean points = value.endsWith("pt");
				final int size = Integer.parseInt(value.substring(0, value.length()-2));
				if (((!points && size >= 8 && size <= 96) || (points && size >= 8 && size <= 36)))
					appendStyle(safe, name, size + (points ? "pt!important" : "px!important"));
			} else if ("font-weight".equals(name) && ("700".equals(value)||"400".equals(value)))
				appendStyle(safe, name, value);
			else if ("font-style".equals(name) && ("italic".equals(value)||"normal".equals(value)))
				appendStyle(safe, name, value);
			else if ("text-decoration".equals(name) && ("underline".equals(value)||"none".equals(value)))
				appendStyle(safe, name, value);
			else if ("text-transform".equals(name) && "uppercase".equalsIgnoreCase(value))
				appendStyle(safe, name, "uppercase");
			else if ("text-align".equals(name) && value.matches("(?i)left|center|right|justify"))
				appendStyle(safe, name, value.toLowerCase(Locale.ROOT));
			else if ("padding".equals(name) && value.matches("[0-9]{1,2}px")) {
				final int pixels = Integer.parseInt(value.substring(0, value.length()-2));
				if (pixels <= 40)
					appendStyle(safe, name, pixels + "px");
			} else if ("border-radius".equals(name) && value.matches("[0-9]{1,2}px")) {
				final int pixels = Integer.parseInt(value.substring(0, value.length()-2));
				if (pixels <= 32)
					appendStyle(safe, name, pixels + "px");
			} else if ("border".equals(name) && value.matches("(?i)[0-4]px\\s+solid\\s+(#[0-9a-f]{6}|rgb\\([^)]{1,24}\\))"))
				appendStyle(safe, name, value);
		}
		return safe.toString();
	}

	/** Returns #RRGGBB for a six-digit hex color or decimal RGB, otherwise null. */
	private static String safeColor(final String value) {
		if (value.matches("#[0-9a-fA-F]{6}"))
			return value.toUpperCase(Locale.ROOT);
		final Matcher rgb = RGB.matcher(value);
		if (!rgb.matches())
			return null;
		final int red = Integer.parseInt(rgb.group(1)), green = Integer.parseInt(rgb.group(2)),
				blue = Integer.parseInt(rgb.group(3));
		if (red > 255 || green > 255 || blue > 255)
			return null;
		// For example, rgb(255, 0, 16) becomes "#FF0010".
		return String.format(Locale.ROOT, "#%02X%02X%02X", red, green, blue);
	}

	private static void appendStyle(final StringBuilder style, final String name, final String value) {
		if (style.length() > 0)
			style.append(';');
		style.append(name).append(':').append(value);
	}

	private static String escape(final String value) {
		// An '&' that already starts a listed entity, such as "&amp;" or "&#169;", is kept, while
		// "a & b" becomes "a &amp; b". Then <, > and " are escaped.
		return value.replaceAll("&(?!amp;|lt;|gt;|quot;|apos;|nbsp;|#[0-9]{1,7};|#x[0-9a-fA-F]{1,6};)", "&amp;")
				.replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
	}

	private ABIRichText() {
	}
}
