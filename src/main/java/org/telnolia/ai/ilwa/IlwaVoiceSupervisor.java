/*
 * Keeps one embedded voice engine, loaded by reflection on a single worker thread, and sends both
 * recovery and synthesis through that thread so engine use is serialized. The public static entry
 * points first check the caller's role, then call checkAsync, which either reuses a pending
 * recovery or schedules recover(); recover tries up to three loads with a backoff and, once those
 * are used up, raises an alert. The attempt count and incident timestamp are saved to a properties
 * file under the temp directory, so a restart resumes a blocked state instead of retrying.
 * shutdown marks the supervisor as closing, queues the engine release behind pending work and
 * waits a bounded time.
 */
package org.telnolia.ai.ilwa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.telnolia.ai.AssistantCapabilities;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Supervises the embedded voice engine with asynchronous startup and bounded, persisted recovery attempts.
 */
public final class IlwaVoiceSupervisor {
	private static final Logger LOG = Logger.getLogger(IlwaVoiceSupervisor.class.getName());
	private static final long SHUTDOWN_TIMEOUT_SECONDS = 10L;
	/**
	 * Single instance behind every static entry point.
	 */
	private static final IlwaVoiceSupervisor INSTANCE = new IlwaVoiceSupervisor();

	/**
	 * Limits buffered and active speech requests; the engine remains internally single-flight.
	 */
	private final Semaphore speechSlots = new Semaphore(2);
	/**
	 * update replaces this whole map, so readers never see a state paired with the availability
	 * flag of another update.
	 */
	private volatile Map<String, String> snapshot = Map.of("estado", "Inactiva", "disponible", "false");
	private volatile String alert = "";
	private volatile boolean closing;
	/**
	 * True while a synthesis task runs, so that checkAsync answers from the snapshot instead of
	 * queuing recovery behind speech.
	 */
	private volatile boolean busy;
	private ExecutorService worker;
	private CompletableFuture<Boolean> operation;
	private Object engine;
	private Path stateFile;
	/**
	 * Consecutive failed loads, in the range 0 to 3; a value of 3 means blocked until a manual
	 * retry resets it.
	 */
	private int attempts;
	/**
	 * Time of the first exhaustion; blocked() keeps it, so repeated alerts show the same number
	 * until a successful load clears it.
	 */
	private long incident;
	private IlwaVoiceSupervisor() {
	}
	public static void initialize() {
		initialize(null);
	}
	public static void initialize(String deployment) {
		// open must run before checkAsync, because checkAsync reports false while there is no
		// worker.
		INSTANCE.open(deployment);
		INSTANCE.checkAsync(false);
	}
	public static void shutdown() {
		INSTANCE.close();
	}
	public static Map<String, String> status(Properties ctx) {
		IlwaKnowledgeNotes.requireSystemAdministrator(ctx);
		INSTANCE.checkAsync(false);
		return Map.copyOf(INSTANCE.snapshot);
	}
	public static CompletableFuture<Map<String, String>> inspect(Properties ctx, boolean restart) {
		IlwaKnowledgeNotes.requireSystemAdministrator(ctx);
		if (restart)
			LOG.info("Reintento de voz Java solicitado por AD_User_ID=" + Env.getAD_User_ID(ctx)
					+ ", AD_Role_ID=" + Env.getAD_Role_ID(ctx));
		return INSTANCE.checkAsync(restart).thenApply(ready -> Map.copyOf(INSTANCE.snapshot));
	}
	public static void requestStart(Properties ctx) {
		inspect(ctx, true);
	}
	public static void requestAvailability(Properties ctx) {
		authorizeUse(ctx);
		INSTANCE.checkAsync(false);
	}
	public static void ensureReady(Properties ctx) throws IOException {
		authorizeUse(ctx);
		try {
			// Waits at most 20 seconds; false means recovery was exhausted or the supervisor is
			// closing.
			if (!INSTANCE.checkAsync(false).get(20L, TimeUnit.SECONDS))
				throw new IOException("La voz requiere atención de un administrador System.");
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			throw new IOException("Solicitud de voz interrumpida.", interrupted);
		} catch (ExecutionException | TimeoutException failure) {
			throw new IOException("La voz aún no está disponible.", failure);
		}
	}
	public static byte[] synthesize(Properties ctx, String text) throws Exception {
		authorizeUse(ctx);
		IlwaSpeechService.validateText(text);
		// The check does not block: with two permits, a third concurrent caller fails at once.
		if (!INSTANCE.speechSlots.tryAcquire())
			throw new IOException("La voz está ocupada. Vuelve a escuchar en unos segundos.");
		boolean queued = false;
		try {
			ensureReady(ctx);
			CompletableFuture<byte[]> result = INSTANCE.enqueueSpeech(text);
			// Once the task is queued, the worker's finally releases the permit, so a request that
			// times out here keeps its slot until the engine returns.
			queued = true;
			byte[] audio = result.get(45, TimeUnit.SECONDS);
			// Role and capability are checked again after a wait of up to 45 seconds before the
			// audio is handed back.
			authorizeUse(ctx);
			return audio;
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			throw new IOException("Solicitud de voz interrumpida.", interrupted);
		} catch (ExecutionException failure) {
			// CompletableFuture.get exposes the exception thrown by the task, which enqueueSpeech
			// has already unwrapped.
			throw new IOException("No se pudo generar la voz.", failure.getCause());
		} catch (TimeoutException timeout) {
			throw new IOException("La voz demoró demasiado; la solicitud en curso conserva su cupo hasta terminar.",
					timeout);
		} finally {
			if (!queued)
				INSTANCE.speechSlots.release();
		}
	}
	private synchronized CompletableFuture<byte[]> enqueueSpeech(String text) throws IOException {
		if (closing || worker == null)
			throw new IOException("La voz se está cerrando.");
		return CompletableFuture.supplyAsync(() -> {
			busy = true;
			try {
				if (closing || engine == null)
					throw new IOException("La voz no está disponible.");
				return (byte[]) engine.getClass().getMethod("synthesize", String.class).invoke(engine, text);
			} catch (Exception | LinkageError failure) {
				// Any failure drops the engine and marks voice unavailable, so the next check
				// schedules a fresh load.
				releaseEngine();
				update(false, "Voz inactiva");
				throw new CompletionException(unwrap(failure));
			} finally {
				busy = false;
				speechSlots.release();
			}
		}, worker);
	}
	public static String alertText() {
		return INSTANCE.alert;
	}
	public static boolean canReceiveAlert(Properties ctx) {
		try {
			AssistantSecurity.requireRole(ctx);
			return DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_User WHERE AD_User_ID=? "
					+ "AND AD_Client_ID=0 AND IsActive='Y'", Env.getAD_User_ID(ctx)) == 1;
		} catch (SecurityException denied) {
			return false;
		}
	}
	private static void authorizeUse(Properties ctx) {
		AssistantSecurity.requireRole(ctx);
		if (!AssistantCapabilities.ilwaAdvise(ctx))
			throw new SecurityException("Ilwa no está habilitada para esta sesión.");
	}
	private synchronized void open(String deployment) {
		// A worker that has not terminated, even one still shutting down, makes open a no-op; only
		// a fully terminated worker is replaced.
		if (worker != null)
			if (!worker.isTerminated())
				return;
			else
				worker = null;
		closing = false;
		attempts = 0;
		incident = 0L;
		alert = "";
		// The file name comes from the deployment's hashCode in hex; a null deployment gives
		// state-0.properties.
		stateFile = Path.of(System.getProperty("java.io.tmpdir"), "eureka-ilwa-voice",
				"state-" + Integer.toHexString(deployment == null ? 0 : deployment.hashCode()) + ".properties");
		try {
			loadState();
		} catch (IOException | IllegalArgumentException invalid) {
			// A state file that cannot be read or parsed is treated as blocked rather than as a
			// fresh start.
			attempts = 3;
			LOG.warning("No se pudo leer el contador de voz Java: " + invalid.getClass().getSimpleName());
		}
		worker = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "IlwaEmbeddedVoice");
			t.setDaemon(true);
			return t;
		});
		if (attempts >= 3)
			blocked();
		else
			update(false, "Voz inactiva");
	}
	private synchronized CompletableFuture<Boolean> checkAsync(boolean manual) {
		if (worker == null || closing)
			return CompletableFuture.completedFuture(false);
		// Concurrent checks share the recovery already in flight.
		if (operation != null && !operation.isDone())
			return operation;
		if (!manual && Boolean.parseBoolean(snapshot.get("disponible")))
			return CompletableFuture.completedFuture(true);
		if (busy)
			return CompletableFuture.completedFuture(Boolean.parseBoolean(snapshot.get("disponible")));
		operation = CompletableFuture.supplyAsync(() -> {
			// The manual reset runs on the worker, not on the caller, so it is ordered with any
			// recovery already queued.
			if (manual) {
				attempts = 0;
				saveState();
			}
			return recover();
		}, worker);
		return operation;
	}
	private boolean recover() {
		if (closing)
			return false;
		if (engine != null)
			return true;
		while (!closing && attempts < 3) {
			attempts++;
			// The attempt is saved before the load, so a process that dies while loading still has
			// that attempt counted on restart.
			saveState();
			update(false, "Preparando voz…");
			try {
				Class<?> type = Class.forName("org.telnolia.ilwavoice.EmbeddedVoice", true,
						IlwaVoiceSupervisor.class.getClassLoader());
				engine = type.getConstructor().newInstance();
				// If shutdown started during construction, the new engine is released at once
				// instead of being published.
				if (closing) {
					releaseEngine();
					return false;
				}
				attempts = 0;
				incident = 0L;
				alert = "";
				saveState();
				update(true, "Voz activa");
				return true;
			} catch (ReflectiveOperationException | LinkageError failure) {
				releaseEngine();
				LOG.warning("No se pudo cargar voz Java, intento " + attempts + "/3: "
						+ unwrap(failure).getClass().getSimpleName());
				// The third failure does not sleep; the loop ends and blocked() raises the alert.
				if (attempts < 3)
					try {
						Thread.sleep(backoffMillis(attempts));
					} catch (InterruptedException stopped) {
						Thread.currentThread().interrupt();
						return false;
					}
			}
		}
		if (!closing)
			blocked();
		return false;
	}

	private static Throwable unwrap(Throwable value) {
		return value instanceof InvocationTargetException && value.getCause() != null ? value.getCause() : value;
	}
	/**
	 * Keeps retries short while avoiding rapid native-load loops.
	 */
	static long backoffMillis(int failures) {
		// For example, 0 or 1 failures wait 2000 ms, and 2 or more wait 4000 ms because of the
		// cap.
		return Math.min(4_000L, 2_000L * Math.max(1, failures));
	}
	private void blocked() {
		attempts = 3;
		if (incident == 0L)
			incident = System.currentTimeMillis();
		alert = "ALERTA: la voz de Ilwa no está disponible tras 3 intentos. Abre Estado voz y pulsa Reintentar. Incidencia "
				+ incident + ".";
		saveState();
		update(false, "Voz inactiva");
	}
	private void saveState() {
		try {
			Files.createDirectories(stateFile.getParent());
			Properties p = new Properties();
			p.setProperty("attempts", Integer.toString(attempts));
			p.setProperty("incident", Long.toString(incident));
			// Writing to a temp file and then moving it keeps readers from seeing a half-written
			// file; deleteIfExists removes the temp file when the move fails and does nothing
			// after a successful move.
			Path tmp = Files.createTempFile(stateFile.getParent(), "state-", ".tmp");
			try {
				try (OutputStream out = Files.newOutputStream(tmp)) {
					p.store(out, "Ilwa Java recovery state");
				}
				Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING);
			} finally {
				Files.deleteIfExists(tmp);
			}
		} catch (IOException failure) {
			LOG.warning("No se pudo guardar el contador de voz Java: " + failure.getClass().getSimpleName());
		}
	}
	private void loadState() throws IOException {
		if (!Files.exists(stateFile))
			return;
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(stateFile)) {
			p.load(in);
		}
		// A non-numeric value throws NumberFormatException, which open catches as
		// IllegalArgumentException.
		attempts = Integer.parseInt(p.getProperty("attempts", "0"));
		incident = Long.parseLong(p.getProperty("incident", "0"));
		// Any count outside 0 to 3 is treated as blocked.
		if (attempts < 0 || attempts > 3)
			attempts = 3;
	}
	private void update(boolean available, String state) {
		snapshot = Map.of("estado", state, "disponible", Boolean.toString(available));
	}
	private void releaseEngine() {
		Object current = engine;
		engine = null;
		if (current != null)
			try {
				((AutoCloseable) current).close();
			} catch (Exception failure) {
				LOG.warning("No se pudo liberar voz Java: " + failure.getClass().getSimpleName());
			}
	}
	private void close() {
		ExecutorService current;
		synchronized (this) {
			closing = true;
			current = worker;
			operation = null;
			if (current != null && !current.isShutdown()) {
				// The release is queued on the worker, so it runs after tasks already queued and
				// on the thread that owns the engine.
				current.execute(this::releaseEngine);
				current.shutdown();
			}
			update(false, "Voz inactiva");
		}
		if (current == null)
			return;
		try {
			// Waiting happens outside the lock, so other callers still get a prompt false or a
			// closing error from checkAsync or enqueueSpeech meanwhile.
			if (!current.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS))
				LOG.warning(
						"La voz Java sigue cerrando recursos nativos después de " + SHUTDOWN_TIMEOUT_SECONDS
								+ " segundos.");
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			LOG.warning("Se interrumpió la espera del cierre de voz Java; la limpieza serializada continúa.");
		}
		synchronized (this) {
			// worker is cleared only if it terminated and was not replaced, so a later open can
			// start a new worker.
			if (worker == current && current.isTerminated())
				worker = null;
		}
	}
}
