/*
 * Where the marketplace stand-ins keep the data they were given (sellers and keys, orders, stock),
 * so that the next run of the start finds it: one JSON file a stand-in in
 * target/standin-state/<database>/ (the database of $ADEMPIERE_DB_NAME, which the data belongs
 * with; stubs/adempiere-db/load.sh clears the folder when it recreates the database), read when the
 * stand-in starts and written whenever its data changes.
 */
package standin.marketplaces;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

final class State {
	private static final Path DIR = Path.of("target", "standin-state",
			System.getenv().getOrDefault("ADEMPIERE_DB_NAME", "adempiere_test")).toAbsolutePath();

	private State() {
	}

	/** The stand-in's file as written last (or by a user), or an empty object. */
	static JSONObject load(String name) {
		try {
			Path file = DIR.resolve(name + ".json");
			return Files.exists(file) ? new JSONObject(Files.readString(file)) : new JSONObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static void save(String name, JSONObject state) {
		try {
			Files.createDirectories(DIR);
			Files.writeString(DIR.resolve(name + ".json"), state.toString(2));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
