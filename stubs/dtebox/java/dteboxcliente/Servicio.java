// Stand-in for the DTE Box (GDExpress) client SDK "dteboxcliente", which no registry serves: the
// service client the DTE processes call. Each call is one HTTP POST to <url>/<operation> with a
// JSON body and the API key in the AuthKey header; the answer is JSON with Estado/Descripcion and
// the operation's data. A document is sent as the XML the binding runtime writes from the DTE or
// boleta object, as the real SDK does. Transport or parse failures come back as a non-zero Estado
// carrying the original exception, never as a thrown exception.
package dteboxcliente;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.daltenex.ltxmllib12.XmlGeneratedClass;

public class Servicio {
	private final String url;
	private final String authKey;

	public Servicio(String url, String authKey) {
		this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		this.authKey = authKey;
	}

	public ResultadoEnvioDocumento EnviarDocumento(XmlGeneratedClass documento, String ambiente,
			String fechaResolucion, int numeroResolucion, int tipoPdf417) {
		return EnviarDocumento(documento, ambiente, fechaResolucion, numeroResolucion, tipoPdf417, null);
	}

	/** Sends the document; a non-null ted is the stamp generated offline, which the provider keeps. */
	public ResultadoEnvioDocumento EnviarDocumento(XmlGeneratedClass documento, String ambiente,
			String fechaResolucion, int numeroResolucion, int tipoPdf417, String ted) {
		try {
			JSONObject request = new JSONObject().put("Ambiente", ambiente).put("Documento", documento.toXml())
					.put("FechaResolucion", fechaResolucion).put("NumeroResolucion", numeroResolucion)
					.put("TipoPdf417", tipoPdf417);
			if (ted != null)
				request.put("TED", ted);
			JSONObject answer = call("EnviarDocumento", request);
			return new ResultadoEnvioDocumento(resultado(answer), answer.optString("TED", null),
					answer.optString("PDF417", null));
		} catch (Exception e) {
			return new ResultadoEnvioDocumento(fallo(e), null, null);
		}
	}

	public ResultadoRecuperarPDF RecuperarPdf(String ambiente, GrupoBusqueda grupo, String rut, int tipoDTE,
			long folio) {
		try {
			JSONObject answer = call("RecuperarPDF", documento(ambiente, grupo, rut, tipoDTE, folio));
			String datos = answer.optString("Datos", null);
			return new ResultadoRecuperarPDF(resultado(answer), datos == null ? null : Base64.getDecoder().decode(datos));
		} catch (Exception e) {
			return new ResultadoRecuperarPDF(fallo(e), null);
		}
	}

	public ResultadoRecuperarXML RecuperarXml(String ambiente, GrupoBusqueda grupo, String rut, int tipoDTE,
			long folio, boolean paraDistribucion) {
		try {
			JSONObject answer = call("RecuperarXML",
					documento(ambiente, grupo, rut, tipoDTE, folio).put("ParaDistribucion", paraDistribucion));
			return new ResultadoRecuperarXML(resultado(answer), answer.optString("Datos", null));
		} catch (Exception e) {
			return new ResultadoRecuperarXML(fallo(e), null);
		}
	}

	public ResultadoDocumentos BuscarDocumentos(String ambiente, GrupoBusqueda grupo, String consulta, int pagina,
			int tamanoPagina) {
		try {
			JSONObject answer = call("BuscarDocumentos", new JSONObject().put("Ambiente", ambiente)
					.put("Grupo", grupo.name()).put("Consulta", consulta).put("Pagina", pagina)
					.put("TamanoPagina", tamanoPagina));
			List<ResumenDTE> documentos = new ArrayList<>();
			JSONArray rows = answer.optJSONArray("Documentos");
			SimpleDateFormat fecha = new SimpleDateFormat("yyyy-MM-dd");
			for (int i = 0; rows != null && i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				ResumenDTE resumen = new ResumenDTE();
				resumen.TipoDTE = row.getInt("TipoDTE");
				resumen.Folio = row.getLong("Folio");
				resumen.RUTEmisor = row.optString("RUTEmisor");
				resumen.RUTRecep = row.optString("RUTRecep");
				resumen.RznSoc = row.optString("RznSoc");
				resumen.CmnaOrigen = row.optString("CmnaOrigen");
				resumen.FchEmis = date(fecha, row.optString("FchEmis"));
				resumen.FchRecepSII = date(fecha, row.optString("FchRecepSII"));
				resumen.FchVenc = date(fecha, row.optString("FchVenc"));
				resumen.MntNeto = row.optString("MntNeto");
				resumen.MntExe = row.optString("MntExe");
				resumen.IVA = row.optString("IVA");
				resumen.MntTotal = row.optString("MntTotal");
				documentos.add(resumen);
			}
			return new ResultadoDocumentos(resultado(answer), documentos, answer.optInt("TotalDocumentos"),
					answer.optInt("TotalPaginas"), answer.optString("Xml", null));
		} catch (Exception e) {
			return new ResultadoDocumentos(fallo(e), List.of(), 0, 0, null);
		}
	}

	private static JSONObject documento(String ambiente, GrupoBusqueda grupo, String rut, int tipoDTE, long folio) {
		return new JSONObject().put("Ambiente", ambiente).put("Grupo", grupo.name()).put("RUT", rut)
				.put("TipoDTE", tipoDTE).put("Folio", folio);
	}

	private static Date date(SimpleDateFormat format, String value) throws Exception {
		return value == null || value.isEmpty() ? null : format.parse(value);
	}

	private static ResultadoServicio resultado(JSONObject answer) {
		return new ResultadoServicio(answer.optInt("Estado", -1), answer.optString("Descripcion", ""), null);
	}

	private static ResultadoServicio fallo(Exception e) {
		return new ResultadoServicio(-1, "Error de comunicación con DTE Box: " + e, e);
	}

	private JSONObject call(String operation, JSONObject request) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) URI.create(url + "/" + operation).toURL().openConnection();
		connection.setRequestMethod("POST");
		connection.setConnectTimeout(15_000);
		connection.setReadTimeout(60_000);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		connection.setRequestProperty("AuthKey", authKey);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request.toString().getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null)
			try (in) {
				in.transferTo(body);
			}
		String text = body.toString(StandardCharsets.UTF_8);
		if (status >= 400 && !text.startsWith("{"))
			throw new java.io.IOException("HTTP " + status + " " + text);
		return new JSONObject(text);
	}
}
