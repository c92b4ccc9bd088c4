/*
 * Holds a validated PDF of a sales invoice in memory for fifteen minutes, tied to the
 * authorization stamp current when it was created. publish builds the preview, writes a temporary
 * file copy for the process report and attaches both to the ProcessInfo. data hands out a copy
 * only after checking that the preview is open, unexpired, under the same stamp and still
 * readable. close zeroes the bytes and deletes the temporary file, and discard detaches the
 * preview from the process before closing it.
 */
package org.telnolia.dte;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MInvoice;
import org.compiere.process.ProcessInfo;
import org.compiere.util.Env;

public final class DTEPdfPreview implements Serializable, AutoCloseable {
	private static final long serialVersionUID = 20261017L;
	/**
	 * Fifteen minutes, that is 900,000 ms, measured from construction.
	 */
	private static final long LIFETIME_MILLIS = 15 * 60 * 1000L;
	private final int invoice;
	private final String stamp;
	private final String title;
	private final long expires;
	/**
	 * Null once the preview is closed. Every method that reads or clears it is synchronized.
	 */
	private byte[] bytes;
	/**
	 * Set only by publish. It is null for previews built directly with the constructor.
	 */
	private File legacyFile;

	public DTEPdfPreview(Properties ctx, int invoice, byte[] pdf, String title) {
		// Accept only documents up to 20 MiB that start with the "%PDF-" header
		if (pdf == null || pdf.length < 5 || pdf.length > 20 * 1024 * 1024
				|| pdf[0] != 0x25 || pdf[1] != 0x50 || pdf[2] != 0x44
				|| pdf[3] != 0x46 || pdf[4] != 0x2d) {
			throw new IllegalArgumentException("El documento no contiene un PDF válido o supera 20 MiB.");
		}
		requireInvoice(ctx, invoice);
		this.invoice = invoice;
		this.stamp = AssistantSecurity.authorizationStamp(ctx);
		// Keeps a private copy, so later changes to the caller's array do not reach the preview,
		// and close zeroes only this copy.
		this.bytes = pdf.clone();
		this.title = title;
		this.expires = System.currentTimeMillis() + LIFETIME_MILLIS;
	}

	public static void publish(ProcessInfo process, Properties ctx, int invoice, byte[] pdf, String title)
			throws Exception {
		DTEPdfPreview preview = new DTEPdfPreview(ctx, invoice, pdf, title);
		try {
			// deleteOnExit is a fallback for files never released. Any failure in these steps
			// closes the preview and rethrows.
			preview.legacyFile = Files.createTempFile("Eureka-DTE-", ".pdf").toFile();
			preview.legacyFile.deleteOnExit();
			Files.write(preview.legacyFile.toPath(), pdf);
			process.setPDFReport(preview.legacyFile);
			process.setTransientObject(preview);
		} catch (Exception failure) {
			preview.close();
			throw failure;
		}
	}

	public synchronized byte[] data(Properties ctx) {
		if (bytes == null) {
			throw new SecurityException("La vista PDF está cerrada. Abre nuevamente el documento.");
		}
		// An expired preview closes itself, so later calls get the closed message instead.
		if (System.currentTimeMillis() >= expires) {
			close();
			throw new SecurityException("La vista PDF caducó. Abre nuevamente el documento.");
		}
		// A changed stamp rejects the call but leaves the preview open.
		if (!stamp.equals(AssistantSecurity.authorizationStamp(ctx))) {
			throw new SecurityException("La sesión o sus permisos cambiaron. Abre nuevamente el documento.");
		}
		requireInvoice(ctx, invoice);
		// Returns a copy, so callers cannot alter or zero the held bytes.
		return bytes.clone();
	}

	private static void requireInvoice(Properties ctx, int invoice) {
		AssistantSecurity.requireRecordRead(ctx, MInvoice.Table_ID, invoice, null);
		AssistantSecurity.requireFields(ctx, MInvoice.Table_ID, "AD_Client_ID",
				"AD_Org_ID", "IsSOTrx");
		MInvoice row = new MInvoice(ctx, invoice, null);
		// Same test as in DTEPdfArchive: the invoice must load under its id, belong to the context
		// client and be a sales transaction.
		if (row.get_ID() != invoice
				|| row.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
				|| !row.isSOTrx()) {
			throw new SecurityException("No tienes acceso a este PDF de venta.");
		}
	}

	public String title() {
		return title;
	}

	public synchronized void releaseLegacyFile() {
		if (legacyFile != null) {
			legacyFile.delete();
		}
	}

	@Override
	public synchronized void close() {
		if (bytes != null) {
			Arrays.fill(bytes, (byte) 0);
			bytes = null;
		}
		releaseLegacyFile();
	}

	public static void discard(ProcessInfo process) {
		if (process == null || !(process.getTransientObject() instanceof DTEPdfPreview)) {
			return;
		}
		DTEPdfPreview preview = (DTEPdfPreview) process.getTransientObject();
		process.setTransientObject(null);
		// Compares references, so a report file set by other code is left in place.
		if (process.getPDFReport() == preview.legacyFile) {
			process.setPDFReport(null);
		}
		preview.close();
	}

	@Override
	public String toString() {
		return "Vista PDF temporal";
	}
}
