package org.compiere.util;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MSysConfig;

/**
 * Resolves the System-managed attachment root.
 * System Configuration supplies the absolute root; the platform separator selects which key is read.
 */
public final class EurekaAttachmentStorage {

	/** Configuration key for the Windows attachment root. */
	public static final String ROOT_WINDOWS = "EUREKA_ATTACHMENTS_ROOT_WINDOWS";

	/** Configuration key for the Unix-like attachment root. */
	public static final String ROOT_UNIX = "EUREKA_ATTACHMENTS_ROOT_UNIX";

	private EurekaAttachmentStorage() {
	}

	/**
	 * Read the configured absolute root for the current runtime platform.
	 *
	 * @return normalized root path, or null when the configuration has no value
	 */
	public static Path configuredRoot() {
		// A backslash separator marks Windows, which reads ROOT_WINDOWS; every other platform
		// reads ROOT_UNIX.
		String key = File.separatorChar == '\\' ? ROOT_WINDOWS : ROOT_UNIX;
		String configured = MSysConfig.getValue(key, null, 0, 0);
		// A missing or blank value means no root is configured and returns null rather than
		// failing.
		if (configured == null || configured.trim().isEmpty()) {
			return null;
		}
		try {
			Path root = Paths.get(configured.trim());
			// Only absolute roots are accepted, so attachment paths never depend on the server's
			// working directory.
			if (!root.isAbsolute()) {
				throw new AdempiereException("System attachment root in " + key + " must be absolute");
			}
			// Normalizing removes "." and ".." segments, so "/data/./att/../files" becomes
			// "/data/files".
			return root.normalize();
		} catch (InvalidPathException exception) {
			throw new AdempiereException("Invalid System attachment root in " + key, exception);
		}
	}
}
