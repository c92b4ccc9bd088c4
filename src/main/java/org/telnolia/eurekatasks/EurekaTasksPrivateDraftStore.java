package org.telnolia.eurekatasks;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.compiere.util.EurekaAttachmentStorage;

/**
 * Private draft files of the Task composer, one folder per scope under Drafts in the common
 * attachment root. Retention removes a scope folder once nothing in it changed after the cutoff.
 */
public final class EurekaTasksPrivateDraftStore {
	private EurekaTasksPrivateDraftStore() {
	}

	public static final class PurgeResult {
		public int scannedScopes;
		public int deletedScopes;
		public int retainedRecentScopes;
		public boolean limited;
	}

	/**
	 * Scans at most maxScopes scope folders; without a configured root or a Drafts folder there is
	 * nothing to purge. Links are never followed or deleted through.
	 */
	public static PurgeResult purgeOlderThan(Instant cutoff, int maxScopes) throws IOException {
		if (cutoff == null || maxScopes <= 0)
			throw new IllegalArgumentException("Los parámetros de retención de borradores no son válidos.");
		PurgeResult result = new PurgeResult();
		Path root = EurekaAttachmentStorage.configuredRoot();
		if (root == null)
			return result;
		Path drafts = root.resolve("Drafts").normalize();
		if (!drafts.startsWith(root) || !Files.isDirectory(drafts, LinkOption.NOFOLLOW_LINKS))
			return result;
		try (DirectoryStream<Path> scopes = Files.newDirectoryStream(drafts)) {
			for (Path scope : scopes) {
				if (!Files.isDirectory(scope, LinkOption.NOFOLLOW_LINKS))
					continue;
				if (result.scannedScopes >= maxScopes) {
					result.limited = true;
					break;
				}
				result.scannedScopes++;
				if (changedSince(scope, cutoff)) {
					result.retainedRecentScopes++;
					continue;
				}
				delete(scope);
				result.deletedScopes++;
			}
		}
		return result;
	}

	private static boolean changedSince(Path scope, Instant cutoff) throws IOException {
		try (Stream<Path> entries = Files.walk(scope)) {
			for (Path entry : (Iterable<Path>) entries::iterator) {
				BasicFileAttributes attributes = Files.readAttributes(entry, BasicFileAttributes.class,
						LinkOption.NOFOLLOW_LINKS);
				if (attributes.isSymbolicLink() || attributes.lastModifiedTime().toInstant().isAfter(cutoff))
					return true;
			}
		}
		return false;
	}

	private static void delete(Path scope) throws IOException {
		List<Path> entries = new ArrayList<>();
		try (Stream<Path> walk = Files.walk(scope)) {
			walk.forEach(entries::add);
		}
		entries.sort(Comparator.reverseOrder());
		for (Path entry : entries)
			Files.deleteIfExists(entry);
	}
}
