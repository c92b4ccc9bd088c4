/*
 * Creates spot conversion rates into a fixed target currency for a requested date, using indicator
 * values read from two JSON web APIs. doIt picks either the single currency given as a parameter
 * or the fixed list CUF, USD and EUR. It maps each ISO code to an indicator name and hands it to
 * createConversion. createConversion skips dates that already have a rate; otherwise
 * findIndicatorValue walks back day by day, asking the primary API and then the backup one through
 * fetchIndicator and fetchJSONWithRetries. The parameters set in prepare are read by every later
 * step, so prepare must run before doIt.
 */
package org.telnolia.process;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;
import java.util.logging.Level;


import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MConversionRate;
import org.compiere.model.MSysConfig;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.json.JSONArray;
import org.json.JSONObject;

public class EKProcessCentralBankIndicators extends SvrProcess {

	/**
	 * Both base URLs come from system configuration with built-in defaults and are read once when
	 * the class loads. Each must end with a slash, because the indicator name is appended
	 * directly.
	 */
	private static final String PRIMARY_API = MSysConfig.getValue("EK_MINDICADOR_API_URL", "https://mindicador.cl/api/");
	private static final String BACKUP_API = MSysConfig.getValue("EK_FINDIC_API_URL", "https://findic.cl/api/");
	private static final int HTTP_TIMEOUT_MILLIS = 5000;
	private static final int MAX_RETRIES = 3;
	/**
	 * The offset runs from 0 to 10 inclusive, so up to 11 dates are tried. Each date costs up to 3
	 * attempts per source, and each attempt has 5-second connect and read timeouts.
	 */
	private static final int MAX_DAYS_BACK = 10;
	private static final int CLP_CURRENCY_ID = 228;
	private static final int SPOT_CONVERSION_TYPE_ID = 114;

	private SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
	/** Parameters */
	private int p_C_Currency_ID = 0;
	/** Date */
	private Timestamp p_DateTrx;

	@Override
	protected void prepare() {
		ProcessInfoParameter[] para = getParameter();
		for (int i = 0; i < para.length; i++) {
			String name = para[i].getParameterName();

			// The currency arrives as a BigDecimal. When it is absent the field stays 0, which
			// doIt reads as a request to process the default currency list.
			if ("C_Currency_ID".equals(name)) {
				p_C_Currency_ID = ((BigDecimal) para[i].getParameter()).intValue();
			} else if ("DateTrx".equals(name)) {
				p_DateTrx = (Timestamp) para[i].getParameter();
			} else {
				log.log(Level.SEVERE, "Unknown Parameter: " + name);
			}
		}

	}

	@Override
	protected String doIt() throws Exception {
		if (p_DateTrx == null)
			throw new AdempiereException("Debe indicar la fecha de la tasa de conversi\u00f3n");

		StringBuilder resultado = new StringBuilder("Resultado de Importaci\u00f3n:");
		// Each currency in the list adds its own result segment. A currency that is missing from
		// C_Currency or inactive is logged and skipped, and the others still run.
		if (p_C_Currency_ID == 0) {
			List<String> monedas = List.of("CUF", "USD", "EUR");
			for (String isoCode : monedas) {
				String indicador = getIndicatorCode(isoCode);
				int currencyId = getCurrency_ID_ByCode(isoCode);
				if (currencyId <= 0) {
					String mensaje = "Moneda " + isoCode + " no encontrada en Eureka";
					addLog(mensaje);
					resultado.append(" || ").append(mensaje);
					continue;
				}

				log.config("Obteniendo conversi\u00f3n de " + indicador + " para la fecha " + p_DateTrx);
				resultado.append(" || ").append(createConversion(indicador, currencyId));
			}
		} else {
			// Only CUF, USD and EUR have indicators, so any other chosen currency makes
			// getIndicatorCode throw and the process fails.
			String isoCode = DB.getSQLValueString(get_TrxName(), "SELECT ISO_Code FROM C_Currency WHERE C_Currency_ID=?",
					p_C_Currency_ID);
			if (isoCode == null)
				throw new AdempiereException("No se encontr\u00f3 la moneda seleccionada");

			resultado.append(" || ").append(createConversion(getIndicatorCode(isoCode), p_C_Currency_ID));
		}

		return resultado.toString();
	}

	private String getIndicatorCode(String isoCode) {
		if ("CUF".equals(isoCode))
			return "uf";
		if ("USD".equals(isoCode))
			return "dolar";
		if ("EUR".equals(isoCode))
			return "euro";

		throw new AdempiereException("No hay tasa de conversi\u00f3n configurada para la moneda " + isoCode);
	}

	private String createConversion(String indicador, int c_currency_id) {
		// Any system-level rate for this currency whose ValidFrom equals the requested date counts
		// as existing, whatever its target currency or type. In that case nothing is fetched or
		// written.
		int conversionRateID = DB.getSQLValue(get_TrxName(),
				"SELECT MAX(C_Conversion_Rate_ID) FROM C_Conversion_Rate WHERE AD_Client_ID=? AND C_Currency_ID=? AND ValidFrom=?",
				0, c_currency_id, p_DateTrx);

		if (conversionRateID > 0) {
			MConversionRate cr = MConversionRate.get(getCtx(), conversionRateID);
			addLog("Moneda " + indicador + " ya creada para la fecha " + format.format(p_DateTrx) + " con valor "
					+ cr.getMultiplyRate());
			return "Moneda " + indicador + " ya creada para esta fecha";
		}

		// Null means neither API gave a usable value for the date or for any of the ten days
		// before it.
		IndicatorValue indicatorValue = findIndicatorValue(indicador);
		if (indicatorValue == null) {
			String mensaje = "No fue posible obtener la tasa de " + indicador + " desde mindicador.cl ni findic.cl";
			addLog(mensaje);
			return mensaje;
		}

		try {
			MConversionRate conversionRate = new MConversionRate(getCtx(), 0, get_TrxName());
			conversionRate.setC_Currency_ID(c_currency_id);
			conversionRate.setC_Currency_ID_To(CLP_CURRENCY_ID);
			conversionRate.setC_ConversionType_ID(SPOT_CONVERSION_TYPE_ID);
			// The rate is dated on the requested day even when findIndicatorValue took its value
			// from an earlier day.
			conversionRate.setValidFrom(p_DateTrx);
			conversionRate.setValidTo(p_DateTrx);
			conversionRate.setAD_Org_ID(0);
			// The client is set to 0 through a custom column, so the rate is stored at system
			// level and matches the existence check above.
			conversionRate.set_CustomColumn("AD_Client_ID", 0);
			conversionRate.setMultiplyRate(indicatorValue.value);
			conversionRate.saveEx();

			String mensaje = "Se obtiene conversi\u00f3n de " + indicador + " con valor " + indicatorValue.value
					+ " desde " + indicatorValue.source + " para la fecha consultada " + format.format(p_DateTrx);
			addLog(mensaje);
			return mensaje;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Error al guardar conversi\u00f3n de " + indicador, e);
			throw new AdempiereException("Error al guardar conversi\u00f3n de " + indicador, e);
		}
	}

	private IndicatorValue findIndicatorValue(String indicador) {
		LocalDateTime requestedDate = p_DateTrx.toLocalDateTime();

		// Example: for day D, the primary API is asked for D, then the backup for D, then both for
		// D-1, and so on down to D-10. The first non-null value wins.
		for (int daysBack = 0; daysBack <= MAX_DAYS_BACK; daysBack++) {
			Timestamp queryDate = Timestamp.valueOf(requestedDate.minusDays(daysBack));
			String formattedDate = format.format(queryDate);

			IndicatorValue value = fetchIndicator(PRIMARY_API, "mindicador.cl", indicador, formattedDate);
			if (value != null)
				return value;

			addLog("No se obtuvo " + indicador + " desde mindicador.cl para " + formattedDate + "; se consulta findic.cl");
			value = fetchIndicator(BACKUP_API, "findic.cl", indicador, formattedDate);
			if (value != null)
				return value;
		}

		return null;
	}

	private IndicatorValue fetchIndicator(String apiBaseUrl, String source, String indicador, String formattedDate) {
		String endpoint = apiBaseUrl + indicador + "/" + formattedDate;
		String jsonText = fetchJSONWithRetries(endpoint, HTTP_TIMEOUT_MILLIS, MAX_RETRIES);
		if (jsonText == null)
			return null;

		try {
			JSONObject json = new JSONObject(jsonText);
			// Only the first element of "serie" is used. A missing or empty array yields null, so
			// the caller moves on to the next source or day.
			JSONArray serie = json.optJSONArray("serie");
			if (serie == null || serie.isEmpty())
				return null;

			JSONObject record = serie.getJSONObject(0);
			// Whatever JSON type holds "valor" is converted through its text. A missing key or
			// non-numeric text throws and is caught below, which also yields null.
			BigDecimal value = new BigDecimal(record.get("valor").toString());
			String date = record.optString("fecha", formattedDate);
			return new IndicatorValue(value, source, date);
		} catch (Exception e) {
			log.log(Level.WARNING, "Respuesta inv\u00e1lida desde " + source + " para " + indicador + " en "
					+ formattedDate + ": " + e.getMessage());
			return null;
		}
	}

	private int getCurrency_ID_ByCode(String isoCode) {
		String sql = "SELECT MAX(C_Currency_ID) FROM C_Currency WHERE ISO_Code=? AND IsActive='Y'";
		return DB.getSQLValue(get_TrxName(), sql, isoCode);
	}

	private String fetchJSONWithRetries(String urlString, int timeoutMillis, int maxRetries) {
		// Attempts follow one another without delay. A non-2xx status or any exception moves on to
		// the next attempt, and after the last attempt null is returned.
		for (int attempt = 1; attempt <= maxRetries; attempt++) {
			HttpURLConnection connection = null;
			try {
				URL url = new URL(urlString);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(timeoutMillis);
				connection.setReadTimeout(timeoutMillis);
				connection.setRequestProperty("Accept", "application/json");
				connection.setRequestProperty("User-Agent", "Eureka/1.0");

				int statusCode = connection.getResponseCode();
				if (statusCode >= 200 && statusCode < 300) {
					try (BufferedReader reader = new BufferedReader(
							new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
						StringBuilder response = new StringBuilder();
						String line;
						while ((line = reader.readLine()) != null)
							response.append(line);

						return response.toString();
					}
				}

				log.warning("HTTP " + statusCode + " desde " + urlString + " en intento " + attempt + " de " + maxRetries);
			} catch (Exception e) {
				log.log(Level.WARNING, "Intento " + attempt + " fallido para " + urlString + ": " + e.getMessage());
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}

		return null;
	}

	/**
	 * Immutable holder that ties a fetched value to the source label shown in the result message.
	 */
	private static final class IndicatorValue {
		private final BigDecimal value;
		private final String source;
		private final String date;

		private IndicatorValue(BigDecimal value, String source, String date) {
			this.value = value;
			this.source = source;
			this.date = date;
		}
	}

} // EKProcessCentralBankIndicators
