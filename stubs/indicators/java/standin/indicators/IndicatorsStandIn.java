// Stand-in for the public Chilean economic indicator APIs mindicador.cl and findic.cl, which
// EKProcessCentralBankIndicators reads: GET <base>/api/<indicator>/<dd-MM-yyyy> answers
// {"serie":[{"fecha":..., "valor":...}]}. Values are computed from the indicator and the date
// (UF every day, dollar and euro on weekdays only, as the sources publish them); start() points
// EK_MINDICADOR_API_URL and EK_FINDIC_API_URL at this server.
package standin.indicators;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class IndicatorsStandIn {
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
	private static HttpServer server;

	private IndicatorsStandIn() {}

	/** Binds once and points both indicator settings at this server. */
	public static synchronized void start() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			server.createContext("/mindicador/api/", IndicatorsStandIn::indicator);
			server.createContext("/findic/api/", IndicatorsStandIn::indicator);
			server.start();
		}
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		DB.executeUpdateEx("UPDATE adempiere.AD_SysConfig SET Value=? WHERE Name='EK_MINDICADOR_API_URL'",
				new Object[] {base + "/mindicador/api/"}, null);
		DB.executeUpdateEx("UPDATE adempiere.AD_SysConfig SET Value=? WHERE Name='EK_FINDIC_API_URL'",
				new Object[] {base + "/findic/api/"}, null);
		CacheMgt.get().reset();
	}

	private static void indicator(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String indicator = path[path.length - 2];
		LocalDate date;
		try {
			date = LocalDate.parse(path[path.length - 1], DATE);
		} catch (RuntimeException e) {
			reply(exchange, 400, new JSONObject().put("error", "fecha inválida"));
			return;
		}
		BigDecimal base = switch (indicator) {
			case "uf" -> new BigDecimal("37000");
			case "dolar" -> new BigDecimal("900");
			case "euro" -> new BigDecimal("1000");
			default -> null;
		};
		if (base == null) {
			reply(exchange, 404, new JSONObject().put("error", "indicador desconocido"));
			return;
		}
		JSONArray serie = new JSONArray();
		boolean weekend = date.getDayOfWeek() == DayOfWeek.SATURDAY || date.getDayOfWeek() == DayOfWeek.SUNDAY;
		if (indicator.equals("uf") || !weekend) {
			// a value that moves with the day of the year
			BigDecimal value = base.add(base.multiply(BigDecimal.valueOf(date.getDayOfYear()))
					.divide(BigDecimal.valueOf(36500), 2, RoundingMode.HALF_UP));
			serie.put(new JSONObject().put("fecha", date + "T03:00:00.000Z").put("valor", value));
		}
		reply(exchange, 200, new JSONObject().put("codigo", indicator).put("serie", serie));
	}

	private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
