/*
 * Chooses a fresh path for a temporary mail attachment, each call under a new job-<uuid>
 * directory. When a common attachment root is configured, the path goes under its Mail folder,
 * with checks against symbolic links and against leaving the folder. Otherwise it tries the
 * client's archive path, then its attachment path, then the JVM temp directory, each under
 * eureka-mail. create returns the path only; the caller writes the file, and delete later removes
 * it and its job directory.
 */
package org.telnolia.email;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.compiere.model.MClient;
import org.compiere.util.Env;
import org.compiere.util.EurekaAttachmentStorage;

public final class EurekaMailTemporaryFiles {

	public static File create(String prefix, String suffix) throws IOException {
		Path common = EurekaAttachmentStorage.configuredRoot();
		if (common != null) {
			return createInCommonRoot(common, prefix, suffix);
		}
		MClient client = new MClient(Env.getCtx(),
			Env.getAD_Client_ID(Env.getCtx()), null);
		// The OS name decides whether the Windows or the Unix path columns of the client are used.
		boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
		// Keeps the try order and drops a root that appears twice, such as an archive path equal
		// to the attachment path.
		Set<String> roots = new LinkedHashSet<>();
		add(roots, windows ? client.getWindowsArchivePath() : client.getUnixArchivePath());
		add(roots, windows ? client.getWindowsAttachmentPath() : client.getUnixAttachmentPath());
		add(roots, System.getProperty("java.io.tmpdir"));
		IOException lastFailure = null;
		StringBuilder attempted = new StringBuilder();
		// The first root that yields a writable job folder wins. A runtime error such as an
		// invalid path is wrapped, and the next root is tried. Only the last failure is kept as
		// the cause.
		for (String root : roots) {
			try {
				Path folder = Path.of(root).toAbsolutePath().normalize().resolve("eureka-mail");
				if (attempted.length() > 0) {
					attempted.append(", ");
				}
				attempted.append(folder);
				Files.createDirectories(folder);
				if (!Files.isDirectory(folder) || !Files.isWritable(folder)) {
					throw new IOException("La carpeta no está disponible para escritura");
				}
				Path job = folder.resolve("job-" + UUID.randomUUID());
				Files.createDirectories(job);
				return job.resolve(safe(prefix) + suffix).toFile();
			} catch (IOException | RuntimeException exception) {
				lastFailure = exception instanceof IOException
					? (IOException) exception : new IOException(exception.getMessage(), exception);
			}
		}
		throw new IOException("No existe una ruta temporal disponible para los adjuntos. "
			+ "Rutas probadas: " + attempted, lastFailure);
	}

	private static File createInCommonRoot(Path root, String prefix, String suffix)
			throws IOException {
		Path base = root.toAbsolutePath().normalize();
		Path mail = base.resolve("Mail").normalize();
		// Guards the Mail folder against resolving outside the root.
		if (!mail.startsWith(base)) {
			throw new IOException("La ruta común de adjuntos no es válida");
		}
		// Checked before and after creating the folder, so a link in the path is rejected whether
		// it already existed or appeared during creation.
		rejectSymlinks(mail);
		Files.createDirectories(mail);
		rejectSymlinks(mail);
		if (!Files.isDirectory(mail) || !Files.isWritable(mail)) {
			throw new IOException("La carpeta común de correo no está disponible para escritura");
		}
		Path job = mail.resolve("job-" + UUID.randomUUID()).normalize();
		if (!job.startsWith(mail)) {
			throw new IOException("La carpeta temporal de correo no es válida");
		}
		rejectSymlinks(job);
		Files.createDirectories(job);
		rejectSymlinks(job);
		// The sanitized name can hold no separator, and the containment check rejects any result
		// that still leaves the job folder.
		Path file = job.resolve(safe(prefix) + suffix).normalize();
		if (!file.startsWith(job)) {
			throw new IOException("El nombre del adjunto no es válido");
		}
		return file.toFile();
	}

	/**
	 * Resolves the path one part at a time from the file-system root and rejects it if any prefix
	 * is a symbolic link.
	 */
	private static void rejectSymlinks(Path target) throws IOException {
		Path absolute = target.toAbsolutePath().normalize();
		Path current = absolute.getRoot();
		if (current == null) {
			throw new IOException("La ruta temporal de correo no tiene raíz de sistema");
		}
		for (Path part : absolute) {
			current = current.resolve(part);
			if (Files.isSymbolicLink(current)) {
				throw new IOException("La ruta temporal de correo no puede contener "
					+ "enlaces simbólicos");
			}
		}
	}

	public static void delete(File file) throws IOException {
		if (file == null) {
			return;
		}
		Path path = file.toPath();
		// A null file or one already gone is not an error.
		Files.deleteIfExists(path);
		Path parent = path.getParent();
		// The parent is removed only when it is a job- folder. Files.deleteIfExists throws
		// DirectoryNotEmptyException if it still holds other files.
		if (parent != null && parent.getFileName() != null
			&& parent.getFileName().toString().startsWith("job-")) {
			Files.deleteIfExists(parent);
		}
	}

	/**
	 * Replaces path separators, reserved characters and control characters with _, then caps the
	 * name at 120 characters. Null, or a name under 3 characters after trimming, gives "reporte";
	 * "a/b" becomes "a_b" and "x?" becomes "reporte".
	 */
	private static String safe(String value) {
		String safe = value == null ? "reporte" : value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
		return safe.length() < 3 ? "reporte" : safe.substring(0, Math.min(120, safe.length()));
	}

	private static void add(Set<String> roots, String value) {
		if (value != null && !value.trim().isEmpty()) {
			roots.add(value.trim());
		}
	}

	private EurekaMailTemporaryFiles() {
	}
}
