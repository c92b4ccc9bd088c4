/*
 * Writes attachment bytes under a per-client Task folder and maps stored relative paths back to
 * files. store validates the content, builds a name from the date, document ids and supplied file
 * name, picks either the configured common root with a shared-v1 subfolder or the client's archive
 * path, and creates the file, adding a numeric suffix on collision. The returned relative path
 * starts with Task/<clientId>/, which resolve uses to pick the same root again. Both directions
 * confine paths to that root and refuse symbolic links.
 */
package org.telnolia.eurekatasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.compiere.util.DB;
import org.compiere.util.EurekaAttachmentStorage;

/**
 * Controlled filesystem storage for server-controlled task attachments.
 */
final class EurekaTasksFileStorage {
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("ddMMyy");
	/**
	 * Minute, second and millisecond of the call, appended only when a name would lack a document
	 * id or a file name.
	 */
	private static final DateTimeFormatter DISCRIMINATOR = DateTimeFormatter.ofPattern("mmssSSS");

	private EurekaTasksFileStorage() {
	}

	static final class StoredFile {
		final String relativePath;
		final Path absolutePath;
		StoredFile(String relativePath, Path absolutePath) {
			this.relativePath = relativePath;
			this.absolutePath = absolutePath;
		}
	}

	static StoredFile store(int clientId, Integer tableId, Integer recordId, String originalName,
			String contentType, byte[] content) throws IOException {
		if (clientId <= 0) {
			throw new IllegalArgumentException("La compañía del archivo no es válida");
		}
		EurekaTasksAttachmentPolicy.ValidatedAttachment validated = EurekaTasksAttachmentPolicy
			.validate(originalName, contentType, content);
		byte[] safeContent = validated.bytes();
		LocalDateTime now = LocalDateTime.now();
		String supplied = safeName(validated.fileName);
		String extension = extension(supplied, validated.contentType);
		String nameWithoutExtension = withoutExtension(supplied, extension);
		boolean incomplete = tableId == null || tableId.intValue() <= 0 || recordId == null
			|| recordId.intValue() <= 0 || nameWithoutExtension.isEmpty();
		// With table 259, record 1000 and file Factura.PDF the base is ddMMyy-259-1000-Factura and
		// the file becomes ddMMyy-259-1000-Factura.pdf; without the record it becomes
		// ddMMyy-259-mmssSSS-Factura.
		StringBuilder base = new StringBuilder(DATE.format(now));
		if (tableId != null && tableId.intValue() > 0) {
			base.append('-').append(tableId.intValue());
		}
		if (recordId != null && recordId.intValue() > 0) {
			base.append('-').append(recordId.intValue());
		}
		if (incomplete) {
			base.append('-').append(DISCRIMINATOR.format(now));
		}
		if (!nameWithoutExtension.isEmpty()) {
			base.append('-').append(nameWithoutExtension);
		}
		Path common = EurekaAttachmentStorage.configuredRoot();
		boolean shared = common != null;
		// The common root does not depend on the client, hence the extra shared-v1 level under
		// Task/<clientId>; otherwise the client's own archive path is used and created if needed.
		Path root = shared ? common : archiveRoot(clientId, true);
		Path folder = root.resolve("Task").resolve(Integer.toString(clientId));
		if (shared) {
			folder = folder.resolve("shared-v1");
		}
		folder = folder.normalize();
		if (!folder.startsWith(root)) {
			throw new SecurityException("La carpeta de Task no pertenece al archivador configurado");
		}
		// Checked both before and after createDirectories, since creating the folders can add
		// components that did not exist at the first check.
		rejectSymlinks(root, folder);
		Files.createDirectories(folder);
		rejectSymlinks(root, folder);
		// CREATE_NEW fails when the target exists, so a taken name moves on to the next suffix,
		// e.g. ...-Factura.pdf, then ...-Factura2.pdf, up to 9999 attempts.
		for (int sequence = 1; sequence <= 9999; sequence++) {
			String suffix = sequence == 1 ? "" : Integer.toString(sequence);
			Path target = folder.resolve(base.toString() + suffix + extension).normalize();
			if (!target.startsWith(folder)) {
				throw new SecurityException("El nombre del archivo no es válido");
			}
			rejectSymlinks(root, target);
			try {
				Files.write(target, safeContent, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
				String relative = root.relativize(target).toString().replace(File.separatorChar, '/');
				return new StoredFile(relative, target);
			} catch (FileAlreadyExistsException e) {
				continue;
			} catch (IOException e) {
				// Any other write failure removes the possibly partial file before rethrowing; a
				// failed cleanup is attached as suppressed.
				try {
					Files.deleteIfExists(target);
				} catch (IOException cleanup) {
					e.addSuppressed(cleanup);
				}
				throw e;
			}
		}
		throw new IOException("No fue posible obtener un nombre disponible para el archivo");
	}

	/**
	 * Accepts only Task/<clientId>/... paths, with backslashes read as slashes and no .. segment.
	 * A shared-v1 path needs the common root; any other path uses the client's archive path, which
	 * is not created here. Whether the file exists is not checked.
	 */
	static Path resolve(int clientId, String relativePath) {
		if (relativePath == null || relativePath.trim().isEmpty()) {
			throw new SecurityException("La ruta del archivo adjunto está vacía");
		}
		if (clientId <= 0) {
			throw new SecurityException("La compañía del archivo adjunto no es válida");
		}
		String normalizedRelative = relativePath.replace('\\', '/');
		for (String segment : normalizedRelative.split("/", -1)) {
			if ("..".equals(segment)) {
				throw new SecurityException("La ruta del archivo adjunto no es válida");
			}
		}
		String clientPrefix = "Task/" + clientId + "/";
		if (!normalizedRelative.startsWith(clientPrefix)) {
			throw new SecurityException("La compañía del archivo adjunto no coincide");
		}
		String sharedPrefix = clientPrefix + "shared-v1/";
		Path root;
		if (normalizedRelative.startsWith(sharedPrefix)) {
			root = EurekaAttachmentStorage.configuredRoot();
			if (root == null) {
				throw new IllegalStateException("El adjunto shared-v1 requiere la raíz común configurada");
			}
			Path sharedRoot = root.resolve("Task").resolve(Integer.toString(clientId))
				.resolve("shared-v1").normalize();
			Path sharedFile = root.resolve(normalizedRelative).normalize();
			if (!sharedFile.startsWith(sharedRoot)) {
				throw new SecurityException("La ruta del archivo compartido no es válida");
			}
		} else {
			root = archiveRoot(clientId, false);
		}
		Path file = root.resolve(normalizedRelative).normalize();
		if (!file.startsWith(root)) {
			throw new SecurityException("La ruta del archivo no pertenece al archivador configurado");
		}
		rejectSymlinks(root, file);
		return file;
	}

	private static Path archiveRoot(int clientId, boolean writable) {
		// Picks the column by the local path separator, so a Windows server reads
		// WindowsArchivePath and others read UnixArchivePath, and only from an active AD_Client
		// row.
		String column = File.separatorChar == '\\' ? "WindowsArchivePath" : "UnixArchivePath";
		String configured = DB.getSQLValueString(null,
			"SELECT " + column + " FROM AD_Client WHERE AD_Client_ID=? AND IsActive='Y'", clientId);
		if (configured == null || configured.trim().isEmpty()) {
			throw new IllegalStateException("La compañía no tiene configurada la carpeta de archivador para este sistema operativo");
		}
		Path root = new File(configured.trim()).toPath().toAbsolutePath().normalize();
		try {
			if (writable) {
				Files.createDirectories(root);
			}
			if (!Files.isDirectory(root) || (writable && !Files.isWritable(root))) {
				throw new IOException("La ruta no está disponible para escritura");
			}
			return root;
		} catch (IOException e) {
			throw new IllegalStateException("No fue posible acceder al archivador configurado de la compañía", e);
		}
	}

	private static void rejectSymlinks(Path root, Path target) {
		Path base = root.toAbsolutePath().normalize();
		Path candidate = target.toAbsolutePath().normalize();
		if (!candidate.startsWith(base)) {
			throw new SecurityException("La ruta del archivo no pertenece al archivador configurado");
		}
		// Walks from the filesystem root through every component, including those above the
		// archive root, so a root reached through a symbolic link is refused too; components that
		// do not exist yet pass.
		Path current = candidate.getRoot();
		if (current == null) {
			current = base.getRoot();
		}
		for (Path part : candidate) {
			current = current.resolve(part);
			if (Files.isSymbolicLink(current)) {
				throw new SecurityException("La ruta del archivo no puede contener enlaces simbólicos");
			}
		}
	}

	private static String safeName(String value) {
		if (value == null) {
			return "";
		}
		// Replaces separators, reserved characters and control characters with underscores,
		// collapses whitespace, strips leading and trailing dots and spaces, and keeps at most 160
		// characters, e.g. "  my:file..  " becomes my_file.
		String safe = value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
		safe = safe.replaceAll("\\s+", " ").replaceAll("^[. ]+|[. ]+$", "");
		return safe.substring(0, Math.min(160, safe.length()));
	}

	private static String extension(String name, String contentType) {
		// The name's own extension wins, lower-cased, when its dot is neither first nor last, e.g.
		// report.tar.gz gives .gz; otherwise the content type picks one, or none when it is
		// unknown.
		int dot = name.lastIndexOf('.');
		if (dot > 0 && dot < name.length() - 1) {
			return name.substring(dot).toLowerCase();
		}
		if ("image/png".equals(contentType)) {
			return ".png";
		}
		if ("image/jpeg".equals(contentType)) {
			return ".jpg";
		}
		if ("image/webp".equals(contentType)) {
			return ".webp";
		}
		if ("image/gif".equals(contentType)) {
			return ".gif";
		}
		if ("application/pdf".equals(contentType)) {
			return ".pdf";
		}
		if ("video/mp4".equals(contentType)) {
			return ".mp4";
		}
		if ("video/webm".equals(contentType) || "audio/webm".equals(contentType)) {
			return ".webm";
		}
		if ("audio/ogg".equals(contentType)) {
			return ".ogg";
		}
		if ("audio/wav".equals(contentType)) {
			return ".wav";
		}
		if ("audio/mpeg".equals(contentType)) {
			return ".mp3";
		}
		return "";
	}

	/**
	 * Strips the extension case-insensitively, so Photo.PNG with .png gives Photo.
	 */
	private static String withoutExtension(String name, String extension) {
		if (name.isEmpty()) {
			return "";
		}
		// The extension may come from the content type, in which case the name does not carry it.
		return extension.isEmpty()
			|| !name.regionMatches(true, name.length() - extension.length(), extension, 0, extension.length())
				? name : name.substring(0, name.length() - extension.length());
	}
}
