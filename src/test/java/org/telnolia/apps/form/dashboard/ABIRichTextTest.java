/*
 * Checks that ABIRichText.sanitize drops event attributes, script tags, javascript: links and
 * disallowed style properties, while keeping text, the https link and color. Input made only of a
 * disallowed img element gives null.
 */
package org.telnolia.apps.form.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ABIRichTextTest {

	@Test
	void onlyWhitelistedTagsStylesAndWebLinksSurvive() {
		String html = ABIRichText.sanitize("<p onclick=\"x()\" style=\"color:#ff0000;position:fixed\">Hola "
				+ "<script>alert(1)</script><a href=\"javascript:alert(1)\">uno</a> "
				+ "<a href=\"https://eureka.test/a\">dos</a></p>");
		// The script's inner text alert(1) still appears as plain text, even though the tag itself
		// is removed.
		assertEquals("Hola alert(1) uno dos", ABIRichText.plainText(html).trim());
		assertEquals(false, html.contains("script") || html.contains("onclick") || html.contains("javascript")
				|| html.contains("position"), html);
		assertEquals(true, html.contains("https://eureka.test/a") && html.contains("color"), html);
		// The img element with an onerror handler is expected to come back as null, not as an
		// empty string.
		assertNull(ABIRichText.sanitize("<img src=x onerror=alert(1)>"));
	}
}
