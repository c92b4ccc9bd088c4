package org.telnolia.ilwavoice;

import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Voz femenina en español sintetizada con Sherpa-ONNX. */
public final class EmbeddedVoice implements AutoCloseable {
	private static final int MAX_SAMPLES = 2_097_130;
	private OfflineTts engine;

	public EmbeddedVoice() throws Exception {
		String architecture = System.getProperty("os.arch", "").toLowerCase(java.util.Locale.ROOT);
		String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
		if ((!architecture.equals("amd64") && !architecture.equals("x86_64"))
				|| (!os.contains("windows") && !os.contains("linux"))) {
			throw new IOException("El paquete de voz requiere Windows o Linux x86_64.");
		}
		Path root = extract();
		OfflineTtsVitsModelConfig vits = OfflineTtsVitsModelConfig.builder()
				.setModel(root.resolve("es_ES-sharvard-medium.onnx").toString())
				.setTokens(root.resolve("tokens.txt").toString())
				.setDataDir(root.resolve("espeak-ng-data").toString()).build();
		OfflineTtsModelConfig models = OfflineTtsModelConfig.builder().setVits(vits)
				.setNumThreads(2).setDebug(false).setProvider("cpu").build();
		engine = new OfflineTts(OfflineTtsConfig.builder().setModel(models)
				.setMaxNumSentences(1).build());
		if (engine.getNumSpeakers() != 2 || engine.getSampleRate() != 22050) {
			close();
			throw new IOException("El modelo de voz no coincide con la voz instalada.");
		}
	}

	public synchronized byte[] synthesize(String text) throws IOException {
		if (text == null || text.isBlank() || text.length() > 500 || text.indexOf('\u0000') >= 0) {
			throw new IllegalArgumentException("Frase de voz no válida.");
		}
		if (engine == null) {
			throw new IOException("La voz está cerrada.");
		}
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(40);
		AtomicInteger generated = new AtomicInteger();
		float[] samples = engine.generateWithCallback(text, 1, 1.0f, chunk ->
				!Thread.currentThread().isInterrupted() && System.nanoTime() <= deadline
						&& generated.addAndGet(chunk.length) <= MAX_SAMPLES ? 1 : 0).getSamples();
		if (System.nanoTime() > deadline || Thread.currentThread().isInterrupted()
				|| generated.get() > MAX_SAMPLES || samples.length == 0
				|| samples.length > MAX_SAMPLES) {
			throw new IOException("La síntesis superó su límite de tiempo o tamaño.");
		}
		ByteBuffer wave = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		wave.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples.length * 2)
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(22050).putInt(44100).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples.length * 2);
		for (float sample : samples) {
			if (!Float.isFinite(sample)) {
				throw new IOException("Audio inválido.");
			}
			wave.putShort((short) Math.round(Math.max(-1f, Math.min(1f, sample)) * Short.MAX_VALUE));
		}
		return wave.array();
	}

	@Override
	public synchronized void close() {
		if (engine != null) {
			engine.release();
			engine = null;
		}
	}

	private static Path extract() throws Exception {
		Path root = Path.of(System.getProperty("java.io.tmpdir"), "eureka-ilwa-voice",
				"sharvard-sherpa-1.13.8-v1").toAbsolutePath().normalize();
		Files.createDirectories(root);
		try (FileChannel channel = FileChannel.open(root.resolve("extract.lock"), java.nio.file.StandardOpenOption.CREATE,
				java.nio.file.StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
			try (BufferedReader manifest = new BufferedReader(new InputStreamReader(resource("resources.sha256"),
					StandardCharsets.UTF_8))) {
				String line;
				while ((line = manifest.readLine()) != null) {
					if (line.isBlank()) {
						continue;
					}
					String[] parts = line.split("  ", 2);
					if (parts.length != 2) {
						throw new IOException("Manifiesto inválido.");
					}
					Path target = root.resolve(parts[1]).normalize();
					if (!target.startsWith(root) || parts[1].contains("\\")) {
						throw new IOException("Ruta de recurso inválida.");
					}
					if (Files.isSymbolicLink(target)) {
						throw new IOException("Recurso no permitido.");
					}
					if (Files.isRegularFile(target) && digest(target).equals(parts[0])) {
						continue;
					}
					Files.createDirectories(target.getParent());
					Path temp = Files.createTempFile(target.getParent(), "voice-", ".tmp");
					try {
						try (InputStream input = resource(parts[1])) {
							Files.copy(input, temp, StandardCopyOption.REPLACE_EXISTING);
						}
						if (!digest(temp).equals(parts[0])) {
							throw new IOException("Integridad de la voz incorrecta.");
						}
						Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
					} finally {
						Files.deleteIfExists(temp);
					}
				}
			}
		}
		return root;
	}

	private static InputStream resource(String name) throws IOException {
		InputStream input = EmbeddedVoice.class.getResourceAsStream("/ilwa-voice/model/" + name);
		if (input == null) {
			throw new IOException("Recurso de voz ausente: " + name);
		}
		return input;
	}

	private static String digest(Path file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream input = Files.newInputStream(file)) {
			byte[] buffer = new byte[65536];
			int read;
			while ((read = input.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.out.println("Uso: java -jar ilwa-voice-1.0.0.jar /ruta/prueba-ilwa.wav");
			return;
		}
		long started = System.nanoTime();
		try (EmbeddedVoice voice = new EmbeddedVoice()) {
			byte[] audio = voice.synthesize("Hola, soy Ilwa. Mi voz funciona directamente desde Java.");
			Files.write(Path.of(args[0]), audio);
			System.out.println("OK: voz femenina española, 22050 Hz, " + audio.length + " bytes, "
					+ (System.nanoTime() - started) / 1_000_000 + " ms. Sin Python ni puerto de voz.");
		}
	}
}
