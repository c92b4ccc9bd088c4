/*
 * Copies the PDF of a confirmed BCN emission into the organization's configured server folder,
 * under a name built from the record identities and the SHA-256 of the content. copy runs the
 * access checks inside AssistantSecurity.readAuthorized and resolves the export folder. It then
 * passes write a callback that repeats the checks right before anything becomes visible. write
 * validates the name prefix and the bytes, writes a temporary file in the target folder, forces it
 * to disk, runs the callback and atomically moves the file into place. An existing file with the
 * same name is accepted only if its bytes are identical.
 */
package org.telnolia.dte;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MInvoice;
import org.compiere.model.MOrg;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class DTEPdfArchive {
	private DTEPdfArchive() {
	}

	/**
	 * Returns only the file name, not the full path. The authorization stamp is taken before any
	 * check so that the publish callback can detect permission changes made while the file was
	 * being written.
	 */
	public static String copy(Properties ctx, int invoice, int attempt, byte[] pdf) throws Exception {
		String stamp = AssistantSecurity.authorizationStamp(ctx);
		Path directory = AssistantSecurity.readAuthorized(ctx, () -> {
			AssistantSecurity.requireRecordRead(ctx, MInvoice.Table_ID, invoice, null);
			AssistantSecurity.requireFields(ctx, MInvoice.Table_ID, "AD_Client_ID",
					"AD_Org_ID", "IsSOTrx");
			MInvoice invoiceRecord = new MInvoice(ctx, invoice, null);
			// Comparing get_ID with the requested id rejects a row that did not load as that
			// invoice, as well as purchase invoices and other clients' invoices.
			if (invoiceRecord.get_ID() != invoice
					|| invoiceRecord.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
					|| !invoiceRecord.isSOTrx()) {
				throw new SecurityException("Selecciona una factura de venta de esta compañía.");
			}
			// Exactly one row must match: the attempt must be a SENT EMIT dispatch of this same
			// invoice, client and org. A zero count covers both unconfirmed attempts and ids that
			// belong to another invoice.
			if (DB.getSQLValueEx(null,
					"SELECT count(*) FROM adempiere.AJ_DTEDispatch WHERE AJ_DTEDispatch_ID=? "
							+ "AND AD_Client_ID=? AND AD_Org_ID=? AND C_Invoice_ID=? "
							+ "AND Action='EMIT' AND Status='SENT'",
					attempt, invoiceRecord.getAD_Client_ID(), invoiceRecord.getAD_Org_ID(), invoice) != 1) {
				throw new SecurityException("Sólo se archivan físicamente PDFs de emisiones BCN confirmadas.");
			}
			AssistantSecurity.requireRecordRead(ctx, MOrg.Table_ID, invoiceRecord.getAD_Org_ID(), null);
			AssistantSecurity.requireFields(ctx, MOrg.Table_ID, "EK_ExportPath");
			String configured = new MOrg(ctx, invoiceRecord.getAD_Org_ID(), null)
					.get_ValueAsString("EK_ExportPath").trim();
			if (configured.isEmpty()) {
				throw new IllegalArgumentException(
						"Configura EK_ExportPath en la organización para guardar la copia física BCN.");
			}
			// A relative path is rejected so the target never depends on the server's working
			// directory.
			Path path = Path.of(configured);
			if (!path.isAbsolute()) {
				throw new IllegalArgumentException("EK_ExportPath debe ser una carpeta absoluta del servidor.");
			}
			return path;
		});
		// Builds the prefix from the loaded invoice. For example, client 11, org 50000, invoice
		// 1000123 and attempt 7 give "BCN-C11-O50000-I1000123-A7".
		MInvoice row = new MInvoice(ctx, invoice, null);
		String prefix = "BCN-C" + row.getAD_Client_ID() + "-O" + row.getAD_Org_ID()
				+ "-I" + invoice + "-A" + attempt;
		// write runs this check just before publishing, or before accepting a file that already
		// exists. It requires the same stamp, read access to the invoice and the org again, and an
		// EK_ExportPath whose trimmed value still equals directory as a Path.
		return write(directory, prefix, pdf, () -> {
			if (!stamp.equals(AssistantSecurity.authorizationStamp(ctx))) {
				throw new SecurityException("Tus permisos cambiaron; no se publicó la copia física del PDF.");
			}
			AssistantSecurity.requireRecordRead(ctx, MInvoice.Table_ID, invoice, null);
			AssistantSecurity.requireRecordRead(ctx, MOrg.Table_ID, row.getAD_Org_ID(), null);
			AssistantSecurity.requireFields(ctx, MOrg.Table_ID, "EK_ExportPath");
			if (!directory.equals(Path.of(new MOrg(ctx, row.getAD_Org_ID(), null)
					.get_ValueAsString("EK_ExportPath").trim()))) {
				throw new SecurityException("La carpeta de exportación cambió; recupera nuevamente el PDF.");
			}
		});
	}

	/**
	 * Package-private entry point. authorize aborts publication by throwing.
	 */
	static String write(Path directory, String prefix, byte[] pdf, Runnable authorize)
			throws Exception {
		// Only digits are allowed between the markers, so negative ids and path separators can
		// never reach the file name.
		if (!prefix.matches("BCN-C[0-9]+-O[0-9]+-I[0-9]+-A[0-9]+")) {
			throw new IllegalArgumentException("Identidad de archivo BCN inválida.");
		}
		// Accept only documents up to 20 MiB that start with the "%PDF-" header
		if (pdf == null || pdf.length < 5 || pdf.length > 20 * 1024 * 1024
				|| pdf[0] != 0x25 || pdf[1] != 0x50 || pdf[2] != 0x44
				|| pdf[3] != 0x46 || pdf[4] != 0x2d) {
			throw new IOException("BCN no devolvió un PDF válido para archivar.");
		}
		// toRealPath resolves symbolic links and throws when the folder does not exist, so target
		// is always resolved against the real folder.
		Path root = directory.toRealPath();
		if (!Files.isDirectory(root)) {
			throw new IOException("EK_ExportPath no es una carpeta del servidor.");
		}
		// The 64-character SHA-256 hex suffix gives different contents for the same attempt
		// different names, while a retry with identical bytes maps to the same name.
		String name = prefix + "-" + HexFormat.of().formatHex(
				MessageDigest.getInstance("SHA-256").digest(pdf)) + ".pdf";
		Path target = root.resolve(name);
		// NOFOLLOW_LINKS makes a symbolic link at the name count as existing. matches then rejects
		// it because it is not a regular file. The existing copy is reused, never rewritten.
		if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
			authorize.run();
			if (!matches(target, pdf)) {
				throw new IOException("La copia física existente no coincide con el PDF original.");
			}
			return name;
		}
		// The temporary file lives in the same folder so ATOMIC_MOVE stays within one file store.
		// Where POSIX attributes are supported, it is created readable only by its owner.
		Path temporary = Files.getFileStore(root).supportsFileAttributeView("posix")
				? Files.createTempFile(root, ".bcn-", ".tmp",
						PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
				: Files.createTempFile(root, ".bcn-", ".tmp");
		try {
			try (FileChannel file = FileChannel.open(temporary, StandardOpenOption.WRITE,
					StandardOpenOption.TRUNCATE_EXISTING)) {
				ByteBuffer bytes = ByteBuffer.wrap(pdf);
				// FileChannel.write may write fewer bytes than remain, so it loops until the
				// buffer is drained.
				while (bytes.hasRemaining()) {
					file.write(bytes);
				}
				// force(true) flushes both the content and the metadata before the file can become
				// visible under its final name.
				file.force(true);
			}
			// Authorization is rechecked after the slow write but before the move. A failure here
			// leaves nothing published, and finally removes the temporary file.
			authorize.run();
			try {
				Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
			} catch (FileAlreadyExistsException concurrent) {
				if (!matches(target, pdf)) {
					throw concurrent;
				}
			}
			return name;
		} finally {
			// After a successful move the temporary path no longer exists, so this only removes
			// leftovers from failed runs.
			Files.deleteIfExists(temporary);
		}
	}

	private static boolean matches(Path target, byte[] pdf) throws IOException {
		// Returns false for directories, links and special files, and for any size mismatch,
		// before reading anything.
		if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
				|| Files.size(target) != pdf.length) {
			return false;
		}
		try (InputStream input = Files.newInputStream(target, LinkOption.NOFOLLOW_LINKS)) {
			// Reading one extra byte detects a file that grew after the size check
			return Arrays.equals(input.readNBytes(pdf.length + 1), pdf);
		}
	}
}
