/*
 * Fetches the hourly MET Norway forecast for one fixed Santiago coordinate and reduces the next
 * local calendar day to a minimum and a maximum temperature. It stores one row per forecast date
 * in AJ_AI_TrainingCurrent. refresh drives the write path: it asks fetch for tomorrow, and fetch
 * either reuses the shared in-memory response or downloads a new one, after which parse validates
 * the series and builds the Day. readToday is the read path and only queries the stored row, so
 * rendering the forecast never triggers an HTTP request. The static cached field is shared by all
 * callers and is only touched inside the synchronized fetch.
 */
package org.telnolia.ai.training;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.zip.GZIPInputStream;

import org.compiere.model.MSysConfig;
import org.compiere.util.CLogger;
import org.compiere.util.DB;

/**
 * Obtiene el pronóstico de MET Norway para Santiago Centro y conserva una sola entrada por día.
 */
public final class TrainingWeatherForecast {
	// Horario de Chile continental usado para calcular el día calendario del pronóstico.
	public static final ZoneId SANTIAGO = ZoneId.of("America/Santiago");

	// Fuente del pronóstico publicado en la página de inicio.
	public static final String SOURCE_NAME = "MET Norway";
	public static final String SOURCE_URL =
		"https://api.met.no/weatherapi/locationforecast/2.0/documentation";
	public static final String LICENSE_URL = "https://creativecommons.org/licenses/by/4.0/";

	/**
	 * The coordinates are fixed in the query string, so every cached response and stored row
	 * refers to this single point.
	 */
	private static final String FORECAST_URL =
		"https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=-33.4378&lon=-70.6503";
	// Ajuste que apunta la consulta a otro origen; la atribución guardada sigue siendo MET Norway.
	public static final String SYSCONFIG_FORECAST_URL = "EUREKA_TRAINING_FORECAST_URL";
	/**
	 * Used only to recognise rows stored with this older source, so readToday can still show them
	 * with their own label.
	 */
	private static final String LEGACY_SOURCE_URL =
		"https://climatologia.meteochile.gob.cl/application/diarioe/graficoMeteogramaEstacion/330020";
	// Intervalo mínimo entre consultas al origen.
	private static final Duration MIN_REQUEST_INTERVAL = Duration.ofHours(3);
	// Tamaño máximo aceptado para la respuesta del origen.
	private static final int MAX_RESPONSE_BYTES = 256_000;
	private static final CLogger LOG = CLogger.getCLogger(TrainingWeatherForecast.class);
	// Caché en memoria mientras el servidor permanece activo.
	private static Response cached;

	private TrainingWeatherForecast() {
	}

	/**
	 * json is the raw body kept for reparsing, lastModified is sent back as If-Modified-Since, and
	 * nextRequest is the earliest instant at which fetch may contact the origin again.
	 */
	private record Response(String json, String lastModified, Instant nextRequest) {
	}

	// Valores mínimo y máximo del día.
	public record Day(BigDecimal min, BigDecimal max) {

		/**
		 * Formats with a comma decimal separator and no trailing zeros, so 12.50 becomes "12,5"
		 * and 20.0 becomes "20".
		 */
		public String minimum() {
			return min.stripTrailingZeros().toPlainString().replace('.', ',');
		}

		public String maximum() {
			return max.stripTrailingZeros().toPlainString().replace('.', ',');
		}
	}

	// Datos mínimos necesarios para mostrar el clima sin volver a consultar el origen.
	public record PublishedForecast(Day day, String sourceName, String sourceUrl) {
	}

	/**
	 * Always forecasts the day after the current Santiago date and upserts it under key(date), so
	 * a run at 22:00 on the 4th writes the row for the 5th, which readToday finds during the 5th.
	 * If fetch throws, the exception propagates before any write.
	 */
	public static Day refresh(int userId, String trxName) throws IOException {
		final var fetched = Instant.now();
		// plusDays nunca modifica el LocalDate original: siempre se crea una nueva fecha.
		final var date = fetched.atZone(SANTIAGO).toLocalDate().plusDays(1);
		final var day = fetch(date);
		final var title = "Pronóstico de Santiago Centro para el "
			+ date.format(DateTimeFormatter.ofPattern("dd/MM/uuuu"));
		final var body = "Mín. " + day.minimum() + " °C · Máx. " + day.maximum() + " °C";
		// ValidUntil is local midnight at the start of the forecast date, which readToday accepts
		// as a special case. SummaryText keeps both values as plain numbers separated by "/"
		// because readToday parses it back. The conflict clause overwrites only when the stored
		// FetchedAt is not newer, so a slower concurrent run cannot replace fresher data.
		DB.executeUpdateEx(
			"INSERT INTO adempiere.AJ_AI_TrainingCurrent (AJ_AI_TrainingCurrent_ID,AD_Client_ID,AD_Org_ID,CreatedBy,UpdatedBy,"
				+ "Category,Title,BodyText,SourceName,SourceURL,PublishedAt,FetchedAt,ValidUntil,IsPublished,ContentKey,SummaryText) "
				+ "VALUES(nextval('adempiere.aj_ai_trainingcurrent_seq'),0,0,?,?,'WEATHER',?,?,?,?,?,?,?,'Y',?,?) "
				+ "ON CONFLICT (AD_Client_ID,AD_Org_ID,ContentKey) DO UPDATE SET "
				+ "Title=EXCLUDED.Title,BodyText=EXCLUDED.BodyText,SummaryText=EXCLUDED.SummaryText, "
				+ "SourceName=EXCLUDED.SourceName,SourceURL=EXCLUDED.SourceURL,Updated=CURRENT_TIMESTAMP, "
				+ "UpdatedBy=EXCLUDED.UpdatedBy,PublishedAt=EXCLUDED.PublishedAt,FetchedAt=EXCLUDED.FetchedAt, "
				+ "ValidUntil=EXCLUDED.ValidUntil "
				+ "WHERE AJ_AI_TrainingCurrent.FetchedAt<=EXCLUDED.FetchedAt",
			new Object[] {userId, userId, title, body, SOURCE_NAME, SOURCE_URL,
				Timestamp.from(fetched), Timestamp.from(fetched),
				Timestamp.from(date.atStartOfDay(SANTIAGO).toInstant()), key(date),
				day.min().toPlainString() + "/" + day.max().toPlainString()},
			trxName);
		return day;
	}

	/** Lee el registro ya guardado; no realiza ninguna solicitud externa. */
	public static PublishedForecast readToday() {
		final var today = LocalDate.now(SANTIAGO);
		final var startOfToday = Timestamp.from(today.atStartOfDay(SANTIAGO).toInstant());
		// A row stored for today has ValidUntil equal to today's local midnight, which has already
		// passed during the day. The equality branch keeps that row visible for the whole of
		// today, and tomorrow a different key is looked up.
		final var sql =
			"SELECT SummaryText, SourceURL FROM adempiere.AJ_AI_TrainingCurrent "
				+ "WHERE AD_Client_ID=0 AND AD_Org_ID=0 AND ContentKey=? AND Category='WEATHER' "
				+ "AND SourceURL IN (?,?) "
				+ "AND IsActive='Y' AND IsPublished='Y' AND PublishedAt<=CURRENT_TIMESTAMP "
				+ "AND (ValidUntil>CURRENT_TIMESTAMP OR ValidUntil=?)";
		try (PreparedStatement query = DB.prepareStatement(sql, null)) {
			query.setString(1, key(today));
			query.setString(2, SOURCE_URL);
			query.setString(3, LEGACY_SOURCE_URL);
			query.setTimestamp(4, startOfToday);
			try (ResultSet rows = query.executeQuery()) {
				// A missing row, a missing summary or a summary without exactly two parts yields
				// null rather than an error, so callers must handle null.
				if (!rows.next()) return null;
				final var summary = rows.getString(1);
				if (summary == null) return null;
				final var values = summary.split("/", -1);
				if (values.length != 2) return null;
				// day re-applies the range check; a bad number or range throws a RuntimeException,
				// which the catch below turns into null.
				final var forecast = day(new BigDecimal(values[0]), new BigDecimal(values[1]));
				// The label and link follow the stored SourceURL, so rows from the older source
				// keep their own attribution.
				return SOURCE_URL.equals(rows.getString(2))
					? new PublishedForecast(forecast, "Santiago Centro · " + SOURCE_NAME, SOURCE_URL)
					: new PublishedForecast(forecast,
						"Santiago · Dirección Meteorológica de Chile", LEGACY_SOURCE_URL);
			}
		} catch (SQLException | RuntimeException failure) {
			// Only the exception class is logged, at fine level, and the forecast is simply
			// omitted.
			LOG.fine("Pronóstico de inicio no disponible: " + failure.getClass().getSimpleName());
			return null;
		}
	}

	/**
	 * A LocalDate prints as yyyy-MM-dd, so each forecast date gets its own ContentKey and the
	 * upsert keeps one row per day.
	 */
	private static String key(LocalDate date) {
		return "eureka-login-forecast:" + date;
	}

	/**
	 * Synchronized so that concurrent refreshes read and replace cached consistently. Before
	 * nextRequest, the cached body is reparsed for the requested date without any network access.
	 */
	private static synchronized Day fetch(LocalDate date) throws IOException {
		final var now = Instant.now();
		if (cached != null && now.isBefore(cached.nextRequest())) {
			return parse(cached.json(), date);
		}

		var connection =
			(HttpURLConnection) URI.create(MSysConfig.getValue(SYSCONFIG_FORECAST_URL, FORECAST_URL))
				.toURL().openConnection();
		connection.setInstanceFollowRedirects(true);
		connection.setConnectTimeout(4_000);
		connection.setReadTimeout(10_000);
		// Se identifica la aplicación que consulta.
		connection.setRequestProperty("User-Agent", "Eureka/1.0 (+https://www.example-org.example/)");
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Accept-Encoding", "gzip");
		if (cached != null && cached.lastModified() != null) {
			// Si la respuesta no cambió, MET Norway responde 304 y ahorra ancho de banda.
			connection.setRequestProperty("If-Modified-Since", cached.lastModified());
		}
		try {
			final var status = connection.getResponseCode();
			// The next allowed request is the later of now plus three hours and the server's
			// Expires time. getExpiration returns 0 when that header is absent, which maps to the
			// epoch and never wins.
			var nextRequest = Instant.now().plus(MIN_REQUEST_INTERVAL);
			final var expires = Instant.ofEpochMilli(connection.getExpiration());
			if (expires.isAfter(nextRequest)) nextRequest = expires;
			final var lastModified = connection.getHeaderField("Last-Modified");

			// On 304 the old body is kept and only the timing and Last-Modified are refreshed. A
			// 304 without a cached body cannot be served and falls through to the non-200 error
			// below.
			if (status == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null) {
				final var forecast = parse(cached.json(), date);
				cached = new Response(cached.json(),
					lastModified == null ? cached.lastModified() : lastModified, nextRequest);
				return forecast;
			}
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("MET Norway respondió con HTTP " + status + ".");
			}
			// The stream is wrapped in GZIPInputStream only when the server declares gzip, so the
			// size limit below counts decompressed bytes.
			try (var raw = connection.getInputStream();
					var input = "gzip".equalsIgnoreCase(connection.getContentEncoding())
							? new GZIPInputStream(raw) : raw) {
				// Se lee un byte más que el límite para detectar respuestas demasiado grandes.
				final var data = input.readNBytes(MAX_RESPONSE_BYTES + 1);
				if (data.length > MAX_RESPONSE_BYTES) {
					throw new IOException("La respuesta de MET Norway excede el tamaño esperado.");
				}
				final var json = new String(data, StandardCharsets.UTF_8);
				final var forecast = parse(json, date);
				// cached is replaced only after parse succeeds, so an invalid body never becomes
				// the cached response and the previous cache and its timing stay in place.
				cached = new Response(json, lastModified, nextRequest);
				return forecast;
			}
		} finally {
			// Runs on every path, including the 304 return and all exceptions.
			connection.disconnect();
		}
	}

	/**
	 * Walks the timeseries and requires exactly one entry per hour from local midnight of date up
	 * to, but excluding, the next local midnight. Because the window is measured in Instants, a
	 * day with a clock change has 23 or 25 hourly entries rather than 24, and the loop still ends
	 * exactly at end.
	 */
	public static Day parse(String json, LocalDate date) throws IOException {
		final var start = date.atStartOfDay(SANTIAGO).toInstant();
		var expected = start;
		final var end = date.plusDays(1).atStartOfDay(SANTIAGO).toInstant();
		BigDecimal minimum = null;
		BigDecimal maximum = null;

		try {
			final JsonObject root = new JsonParser().parse(json).getAsJsonObject();
			final var properties = root.getAsJsonObject("properties");
			final var units =
				properties.getAsJsonObject("meta").getAsJsonObject("units");
			// The whole response is rejected unless the declared unit is celsius, because the
			// range check in day assumes degrees Celsius.
			if (!"celsius".equals(units.get("air_temperature").getAsString())) {
				throw new IOException("MET Norway no entregó temperaturas en Celsius.");
			}

			for (final JsonElement entry : properties.getAsJsonArray("timeseries")) {
				final var hour = entry.getAsJsonObject();
				// El texto ISO de MET Norway contiene el desfase; Instant evita los saltos de la hora legal.
				final var time = Instant.parse(hour.get("time").getAsString());
				// Entries outside the window are skipped, so the series may start earlier than the
				// day and run past it.
				if (time.isBefore(start) || !time.isBefore(end)) continue;

				// Cada hora del día debe aparecer una vez, en orden, a partir de la medianoche local.
				if (!time.equals(expected)) {
					throw new IOException("El pronóstico tiene horas faltantes, duplicadas o fuera de orden.");
				}
				final var details = hour.getAsJsonObject("data")
					.getAsJsonObject("instant").getAsJsonObject("details");
				final JsonPrimitive value = details.getAsJsonPrimitive("air_temperature");
				if (value == null || !value.isNumber()) {
					throw new IOException("Falta la temperatura de una hora del pronóstico.");
				}
				final var temperature = value.getAsBigDecimal();
				// Checks each hourly value on its own against the -40 to 60 range; the returned
				// Day is discarded.
				day(temperature, temperature);
				minimum = minimum == null ? temperature : minimum.min(temperature);
				maximum = maximum == null ? temperature : maximum.max(temperature);
				// For a normal day the first matching entry must be 00:00 local, the next 01:00,
				// and so on; after the 24th entry expected equals end.
				expected = expected.plusSeconds(3_600);
			}
			if (!expected.equals(end)) {
				// Se rechaza una serie incompleta para no publicar un mínimo o máximo parcial.
				throw new IOException("MET Norway no cubre el día completo.");
			}
			return day(minimum, maximum);
		} catch (IOException invalid) {
			throw invalid;
		} catch (Exception invalid) {
			// Gson failures, such as a missing object or a value of the wrong type, and
			// IllegalArgumentException from day are wrapped, so callers only ever see IOException.
			throw new IOException("MET Norway entregó datos de temperatura inválidos.", invalid);
		}
	}

	/**
	 * Accepts only -40 <= min <= max <= 60, so min 5 with max 3 is rejected even though both
	 * values lie within the range.
	 */
	private static Day day(BigDecimal min, BigDecimal max) {
		if (min.compareTo(BigDecimal.valueOf(-40)) < 0
				|| max.compareTo(BigDecimal.valueOf(60)) > 0
				|| min.compareTo(max) > 0) {
			throw new IllegalArgumentException("Rango de temperatura inválido.");
		}
		return new Day(min, max);
	}
}
