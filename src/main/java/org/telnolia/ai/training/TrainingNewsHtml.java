/*
 * Reduces user-supplied news HTML to a small allowed subset and can derive plain text from the
 * result. sanitize first deletes whole blocks of script-like elements. It then walks the remaining
 * tags and comments in order: text between them is entity-decoded and re-escaped, allow-listed
 * tags are rebuilt from scratch with filtered attributes, and every other tag is dropped while its
 * inner text stays. toPlainText runs sanitize and then turns the cleaned markup into text with
 * line breaks and bullets. All members are static and keep no state.
 */
package org.telnolia.ai.training;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TrainingNewsHtml {
    /**
     * Longer input is rejected with IllegalArgumentException rather than truncated.
     */
    private static final int MAXIMUM_LENGTH = 200_000;
    /**
     * Matches an opening tag of one of these elements through the nearest closing tag of the same
     * name, ignoring case and spanning lines; the \1 backreference ties the closing tag to the
     * opening name.
     */
    private static final Pattern DANGEROUS_BLOCK = Pattern.compile(
        "(?is)<\\s*(script|style|iframe|object|embed|svg|math|form|template|noscript)\\b[^>]*>.*?<\\s*/\\s*\\1\\s*>");
    /**
     * Tokens are comments, declarations such as <!DOCTYPE ...> and any other tag. Comments and
     * declarations never match TAG, so they are dropped.
     */
    private static final Pattern HTML_TOKEN = Pattern.compile(
        "(?s)<!--.*?-->|<![^>]*>|<[^>]*>");
    /**
     * Group 1 is the slash of a closing tag, group 2 the tag name and group 3 the raw attribute
     * text.
     */
    private static final Pattern TAG = Pattern.compile(
        "(?s)^<\\s*(/?)\\s*([a-zA-Z][a-zA-Z0-9]*)(.*?)>$");
    /**
     * Group 1 is the attribute name; the value is in group 2, 3 or 4 depending on whether it was
     * double-quoted, single-quoted or unquoted.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile(
        "(?is)([a-zA-Z][a-zA-Z0-9:-]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'=<>`]+))");
    /**
     * Accepts only an image endpoint path with positive numeric news and attachment ids and a
     * short entry, optionally after one leading path segment. For example
     * "/app/training-news-image?news=3&attachment=7&entry=a.png" matches, and any absolute URL
     * does not.
     */
    private static final Pattern SAFE_IMAGE = Pattern.compile(
        "(?i)^(?:/[a-z0-9][a-z0-9._~-]*)?/training-news-image\\?news="
            + "[1-9][0-9]*&attachment=[1-9][0-9]*&entry=[a-z0-9._-]{1,160}$");
    /**
     * Only these named entities and decimal (up to 7 digits) or lower-case hex (up to 6 digits)
     * numeric references are decoded; any other entity-like text is escaped as literal text.
     */
    private static final Pattern ENTITY = Pattern.compile(
        "&(?:amp|lt|gt|quot|apos|nbsp|#[0-9]{1,7}|#x[0-9a-fA-F]{1,6});");
    /**
     * Accepts 1 to 3 digits per component; values above 255 are rejected in safeColor.
     */
    private static final Pattern RGB = Pattern.compile(
        "(?i)^rgb\\(\\s*([0-9]{1,3})\\s*,\\s*([0-9]{1,3})\\s*,\\s*([0-9]{1,3})\\s*\\)$");

    public static String sanitize(String source) {
        if (source == null || source.trim().isEmpty()) {
            return null;
        }
        if (source.length() > MAXIMUM_LENGTH) {
            throw new IllegalArgumentException(
                "El contenido no puede superar " + MAXIMUM_LENGTH + " caracteres.");
        }
        String input = removeDangerousBlocks(source);
        StringBuilder safe = new StringBuilder(input.length());
        Matcher tokens = HTML_TOKEN.matcher(input);
        int position = 0;
        boolean image = false;
        // position marks the end of the previous token, so each stretch of text between tokens is
        // escaped exactly once, and text after the last token is handled after the loop.
        while (tokens.find()) {
            safe.append(escapeText(input.substring(position, tokens.start())));
            // Records whether at least one image was kept, so an image-only post is not treated as
            // empty.
            image |= appendAllowedTag(safe, tokens.group());
            position = tokens.end();
        }
        safe.append(escapeText(input.substring(position)));
        String result = safe.toString().trim();
        // Returns null when the result shows no text and has no image. For example "<p>&nbsp;</p>"
        // keeps a no-break space that String.trim leaves alone, but plainTextFromSafe turns it
        // into a space and trims it to "", so the result is null.
        return image || !plainTextFromSafe(result).isEmpty() ? result : null;
    }

    public static String toPlainText(String html) {
        // A blank but non-empty string still goes through sanitize, which returns null, giving "".
        if (html == null || html.isEmpty()) {
            return "";
        }
        String safe = sanitize(html);
        return safe == null ? "" : plainTextFromSafe(safe);
    }

    private static String plainTextFromSafe(String html) {
        // br tags and closing block tags become newlines, opening li tags become bullets, and any
        // remaining tag becomes a space so that adjacent words do not merge.
        String value = html
            .replaceAll("(?i)<\\s*br\\s*/?\\s*>", "\n")
            .replaceAll("(?i)<\\s*/\\s*(p|div|h[1-4]|li|blockquote|tr)\\s*>", "\n")
            .replaceAll("(?i)<\\s*li(?:\\s[^>]*)?>", "• ")
            .replaceAll("(?s)<[^>]*>", " ");
        // Entities are decoded only after tags are removed, so a decoded "<" is never read as
        // markup. No-break spaces become ordinary spaces.
        value = decodeEntities(value).replace('\u00A0', ' ');
        // Collapses runs of horizontal whitespace, removes spaces around newlines and allows at
        // most one blank line in a row.
        value = value.replaceAll("[\\t\\x0B\\f\\r ]+", " ")
            .replaceAll(" *\\n *", "\n")
            .replaceAll("\\n{3,}", "\n\n");
        return value.trim();
    }

    private static String removeDangerousBlocks(String value) {
        String current = value;
        // Removal repeats because deleting an inner block can join fragments into a new one. For
        // example, "<scr<script>x</script>ipt>y</script>" becomes "<script>y</script>" after the
        // first pass and is removed in the second. The loop stops early once a pass changes
        // nothing.
        for (int pass = 0; pass < 8; pass++) {
            String next = DANGEROUS_BLOCK.matcher(current).replaceAll("");
            if (next.equals(current)) {
                return next;
            }
            current = next;
        }
        return current;
    }

    /**
     * Returns true only when an img element was written.
     */
    private static boolean appendAllowedTag(StringBuilder safe, String raw) {
        Matcher match = TAG.matcher(raw);
        if (!match.matches()) {
            return false;
        }
        boolean closing = !match.group(1).isEmpty();
        String name = match.group(2).toLowerCase(Locale.ROOT);
        if (!allowed(name)) {
            return false;
        }
        // Closing tags are written as the bare lower-case name; closing tags of void elements are
        // dropped.
        if (closing) {
            if (!voidTag(name)) {
                safe.append("</").append(name).append('>');
            }
            return false;
        }
        // The image tag is rebuilt with only src, alt and a fixed style. The src is
        // entity-decoded, checked against SAFE_IMAGE and escaped again; if it is missing or does
        // not match, the whole tag is dropped.
        if ("img".equals(name)) {
            String src = attribute(match.group(3), "src");
            if (src == null || !SAFE_IMAGE.matcher(decodeUrlEntities(src)).matches()) {
                return false;
            }
            String alt = attribute(match.group(3), "alt");
            safe.append("<img src=\"")
                .append(escapeAttribute(decodeUrlEntities(src)))
                .append("\" alt=\"")
                .append(escapeAttribute(alt == null ? "Imagen de la novedad" : decodeAttributeEntities(alt)))
                .append("\" style=\"max-width:100%;height:auto\">");
            return true;
        }
        safe.append('<').append(name);
        // Every kept opening tag keeps only its filtered style; all other attributes are
        // discarded.
        String style = safeStyle(attribute(match.group(3), "style"));
        if (!style.isEmpty()) {
            safe.append(" style=\"").append(style).append("\"");
        }
        if ("a".equals(name)) {
            String href = decodeAttributeEntities(attribute(match.group(3), "href"));
            // href is kept only for https URLs without whitespace or angle brackets, and such
            // links open in a new tab with rel noopener noreferrer. Otherwise the anchor is
            // written with no href.
            if (href != null && href.matches("(?i)^https://[^\\s<>]+$")) {
                safe.append(" href=\"").append(escapeAttribute(href))
                    .append("\" target=\"_blank\" rel=\"noopener noreferrer\"");
            }
        }
        safe.append('>');
        return false;
    }

    private static boolean allowed(String name) {
        // Compared after lower-casing; matches requires the whole name to be in this list.
        return name.matches(
            "p|div|br|hr|strong|b|em|i|u|s|span|ul|ol|li|a|img|h1|h2|h3|h4|blockquote");
    }

    private static boolean voidTag(String name) {
        return "br".equals(name) || "hr".equals(name) || "img".equals(name);
    }

    /**
     * Returns the value of the first attribute whose name matches, ignoring case, or null when
     * none does. Attributes without a value never match ATTRIBUTE.
     */
    private static String attribute(String attributes, String requested) {
        Matcher matcher = ATTRIBUTE.matcher(attributes == null ? "" : attributes);
        while (matcher.find()) {
            if (!requested.equalsIgnoreCase(matcher.group(1))) {
                continue;
            }
            for (int group = 2; group <= 4; group++) {
                if (matcher.group(group) != null) {
                    return matcher.group(group);
                }
            }
        }
        return null;
    }

    /**
     * Splits on ';' and keeps only listed properties whose values fit fixed patterns, then
     * rebuilds them in a normalized form. For example "color: rgb(255,0,0) !important;
     * position:fixed" becomes "color:#FF0000".
     */
    private static String safeStyle(String source) {
        if (source == null || source.trim().isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (String declaration : source.split(";")) {
            int separator = declaration.indexOf(':');
            // Skips declarations that have no colon or an empty name before it.
            if (separator <= 0) {
                continue;
            }
            String name = declaration.substring(0, separator).trim().toLowerCase(Locale.ROOT);
            String value = declaration.substring(separator + 1).trim()
                .replaceFirst("(?i)\\s*!important\\s*$", "")
                .trim();
            if ("color".equals(name) || "background-color".equals(name)) {
                String color = safeColor(value);
                if (color != null) {
                    appendStyle(result, name, color);
                }
            } else if ("font-size".equals(name) && value.matches("[0-9]{1,2}px")) {
                int pixels = Integer.parseInt(value.substring(0, value.length() - 2));
                if (pixels >= 8 && pixels <= 96) {
                    appendStyle(result, name, pixels + "px");
                }
            } else if ("font-weight".equals(name) && value.matches("400|500|600|700|bold|normal")) {
                appendStyle(result, name, value);
            } else if ("font-style".equals(name) && value.matches("italic|normal")) {
                appendStyle(result, name, value);
            } else if ("text-decoration".equals(name) && value.matches("underline|line-through|none")) {
                appendStyle(result, name, value);
            } else if ("text-align".equals(name) && value.matches("left|center|right|justify")) {
                appendStyle(result, name, value);
            }
        }
        return result.toString();
    }

    /**
     * Six-digit hex colors are upper-cased and rgb() values are converted to the same hex form.
     * Named colors, short hex and components over 255 return null, so the declaration is dropped.
     */
    private static String safeColor(String value) {
        if (value.matches("#[0-9a-fA-F]{6}")) {
            return value.toUpperCase(Locale.ROOT);
        }
        Matcher rgb = RGB.matcher(value);
        if (!rgb.matches()) {
            return null;
        }
        int red = Integer.parseInt(rgb.group(1));
        int green = Integer.parseInt(rgb.group(2));
        int blue = Integer.parseInt(rgb.group(3));
        if (red > 255 || green > 255 || blue > 255) {
            return null;
        }
        return String.format(Locale.ROOT, "#%02X%02X%02X", red, green, blue);
    }

    private static void appendStyle(StringBuilder result, String name, String value) {
        // Separates declarations with ';' and adds none after the last one.
        if (result.length() > 0) {
            result.append(';');
        }
        result.append(name).append(':').append(value);
    }

    private static String decodeEntities(String value) {
        Matcher matcher = ENTITY.matcher(value);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement keeps a decoded "$" or "\" from being read as a group reference by
            // appendReplacement.
            matcher.appendReplacement(result,
                Matcher.quoteReplacement(decodeEntity(matcher.group())));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String decodeUrlEntities(String value) {
        // A second pass on "&amp;" undoes double encoding in URLs, so
        // "news=1&amp;amp;attachment=2" ends up as "news=1&attachment=2".
        return decodeAttributeEntities(value).replace("&amp;", "&");
    }

    private static String decodeAttributeEntities(String value) {
        // A null value becomes "", so a missing href fails the https check instead of throwing.
        return value == null ? "" : decodeEntities(value);
    }

    private static String decodeEntity(String entity) {
        if ("&amp;".equals(entity)) {
            return "&";
        }
        if ("&lt;".equals(entity)) {
            return "<";
        }
        if ("&gt;".equals(entity)) {
            return ">";
        }
        if ("&quot;".equals(entity)) {
            return "\"";
        }
        if ("&apos;".equals(entity) || "&#39;".equals(entity)) {
            return "'";
        }
        if ("&nbsp;".equals(entity) || "&#160;".equals(entity)) {
            return "\u00A0";
        }
        try {
            // After the named cases above, only numeric references can reach this point; "&#x"
            // selects base 16 and skips three characters, otherwise base 10 skips two.
            int radix = entity.startsWith("&#x") ? 16 : 10;
            int start = radix == 16 ? 3 : 2;
            int codePoint = Integer.parseInt(
                entity.substring(start, entity.length() - 1), radix);
            // Out-of-range values and surrogate code points are returned as written, so escapeText
            // later turns "&#xD800;" into the literal text "&amp;#xD800;".
            if (!Character.isValidCodePoint(codePoint)
                    || (codePoint >= 0xD800 && codePoint <= 0xDFFF)) {
                return entity;
            }
            return new String(Character.toChars(codePoint));
        } catch (RuntimeException exception) {
            return entity;
        }
    }

    /**
     * Decoding and re-escaping also turn a bare "&" in text into "&amp;".
     */
    private static String escapeText(String value) {
        // Entities are decoded first and everything is escaped again, so "&amp;lt;" and "&lt;"
        // both come out as one "&lt;" with no double escaping.
        return decodeEntities(value).replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;");
    }

    /**
     * Also escapes both quote characters, so the value cannot end the double-quoted attribute it
     * is written into.
     */
    private static String escapeAttribute(String value) {
        return escapeText(value == null ? "" : value)
            .replace("\"", "&quot;")
            .replace("'", "&#39;");
    }

    /**
     * The private constructor prevents instances; the class is used only through its static
     * methods.
     */
    private TrainingNewsHtml() {
    }
}
