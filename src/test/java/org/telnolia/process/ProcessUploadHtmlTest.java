/*
 * Runs ProcessUploadHtml on an HTML file whose name carries a prefix ahead of the report name. It
 * checks that the content lands under /opt/pdf/html with the name stripped of that prefix, and
 * that the summary links to it.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.compiere.process.ProcessInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** An HTML report uploaded into the server's fixed web folder /opt/pdf/html (the code has no setting for it). */
class ProcessUploadHtmlTest {

	@Test
	void uploadedHtmlIsCopiedIntoTheWebFolderAndLinked(@TempDir Path dir) throws Exception {
		String name = "reporte-" + System.nanoTime() + ".html";
		// The upload sits in a JUnit temporary directory, which JUnit removes afterwards.
		Path upload = Files.writeString(dir.resolve("adempiere_123_" + name), "<html><body>Ventas</body></html>");
		Path published = Path.of("/opt/pdf/html", name);
		try {
			ProcessInfo pi = Host.runProcess("ProcessUploadHtml", 0, 0, Map.of("FileName", upload.toString()));
			assertFalse(pi.isError(), pi.getSummary());
			assertEquals("<html><body>Ventas</body></html>", Files.readString(published));
			assertTrue(pi.getSummary().contains("/pdf/html/" + name + "</a>"), pi.getSummary());
		} finally {
			// The published copy lies outside that directory, so it is deleted here even when an
			// assertion fails.
			Files.deleteIfExists(published);
		}
	}
}
