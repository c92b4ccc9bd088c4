// Stand-in for the DTE Box (GDExpress) provider service ("Core.svc") on 127.0.0.1: it keeps the
// documents it holds, per environment and group (Emitidos = sent to it by us, Recibidos = issued
// to us by suppliers), and answers what the dteboxcliente stand-in and
// GDExpressCommercialClaimClient ask: send, PDF/XML recovery, search, commercial claim and state.
// Every answer is computed from the held documents. start() points DTEBoxServer at it.
package standin.dtebox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class DTEBoxStandIn {
	/** One document held by the provider. */
	public static final class Held {
		public final String ambiente, grupo, xml;
		public final int tipoDTE;
		public final long folio;
		public final String rutEmisor, rutRecep, rznSoc, cmnaOrigen, fchEmis, fchVenc, mntNeto, mntExe, iva, mntTotal;
		public final String fchRecep;
		public volatile String ted;
		public volatile String claimAction;

		Held(String ambiente, String grupo, String xml, Element doc, String fchRecep) {
			this.ambiente = ambiente;
			this.grupo = grupo;
			this.xml = xml;
			this.tipoDTE = Integer.parseInt(text(doc, "TipoDTE"));
			this.folio = Long.parseLong(text(doc, "Folio"));
			this.rutEmisor = text(doc, "RUTEmisor");
			this.rutRecep = text(doc, "RUTRecep");
			String razon = text(doc, "RznSoc");
			this.rznSoc = razon.isEmpty() ? text(doc, "RznSocEmisor") : razon;
			this.cmnaOrigen = text(doc, "CmnaOrigen");
			this.fchEmis = text(doc, "FchEmis");
			this.fchVenc = text(doc, "FchVenc");
			this.mntNeto = text(doc, "MntNeto");
			this.mntExe = text(doc, "MntExe");
			this.iva = text(doc, "IVA");
			this.mntTotal = text(doc, "MntTotal");
			this.fchRecep = fchRecep;
		}

		String key() {
			return DTEBoxStandIn.key(ambiente, grupo, rutEmisor, tipoDTE, folio);
		}

		String field(String name) {
			return switch (name) {
				case "TipoDTE" -> String.valueOf(tipoDTE);
				case "Folio" -> String.valueOf(folio);
				case "RUTEmisor" -> rutEmisor;
				case "RUTRecep" -> rutRecep;
				case "created" -> fchRecep;
				case "FchEmis" -> fchEmis;
				default -> "";
			};
		}
	}

	private static final Map<String, Held> DOCUMENTS = new ConcurrentHashMap<>();
	private static HttpServer server;

	private DTEBoxStandIn() {}

	/** Binds once and points DTEBoxServer at this server. */
	public static synchronized void start() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			server.createContext("/api/Core.svc/Core/", DTEBoxStandIn::handle);
			server.createContext("/pdf/", DTEBoxStandIn::download);
			server.start();
		}
		DB.executeUpdateEx("UPDATE adempiere.AD_SysConfig SET Value=? WHERE Name='DTEBoxServer'", new Object[] {url()},
				null);
		CacheMgt.get().reset();
	}

	public static String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/Core.svc/Core";
	}

	/**
	 * Files a DTE (its XML) the provider holds as of today: in Recibidos a supplier's document
	 * the SII delivered to us, in Emitidos one we issued earlier.
	 */
	public static Held hold(String ambiente, String grupo, String xml) {
		Held held = new Held(ambiente, grupo, xml, parse(xml), LocalDate.now().toString());
		DOCUMENTS.put(held.key(), held);
		return held;
	}

	/** The document held under that identity, or null. */
	public static Held find(String ambiente, String grupo, String rutEmisor, int tipoDTE, long folio) {
		return DOCUMENTS.get(key(ambiente, grupo, rutEmisor, tipoDTE, folio));
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String operation = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
		JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		JSONObject answer;
		try {
			answer = switch (operation) {
				case "EnviarDocumento" -> send(request);
				case "RecuperarPDF" -> recoverPdf(request);
				case "RecuperarXML" -> recoverXml(request);
				case "BuscarDocumentos" -> search(request, exchange);
				case "ReclamoComercial" -> claim(request);
				case "EstadoDocumento" -> state(request);
				default -> null;
			};
		} catch (RuntimeException e) {
			answer = status(2, "Solicitud inválida: " + e.getMessage());
		}
		if (answer == null) {
			reply(exchange, 404, "text/plain", ("Operación desconocida " + operation).getBytes(StandardCharsets.UTF_8));
			return;
		}
		reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject send(JSONObject request) {
		String xml = request.getString("Documento");
		Held held = new Held(request.getString("Ambiente"), "Emitidos", xml, parse(xml), LocalDate.now().toString());
		Held before = DOCUMENTS.get(held.key());
		if (before != null && !before.xml.equals(xml))
			return status(1, "El folio " + held.folio + " del tipo " + held.tipoDTE + " ya fue emitido con otro contenido.");
		String ted = request.optString("TED", null);
		held.ted = ted != null ? ted : before != null ? before.ted : stamp(held);
		DOCUMENTS.put(held.key(), held);
		return status(0, "Documento recibido").put("TED", held.ted)
				.put("PDF417", Base64.getEncoder().encodeToString(held.ted.getBytes(StandardCharsets.ISO_8859_1)));
	}

	private static JSONObject recoverPdf(JSONObject request) {
		Held held = requested(request);
		if (held == null)
			return status(1, "Documento no encontrado");
		return status(0, "OK").put("Datos", Base64.getEncoder().encodeToString(pdf(held)));
	}

	private static JSONObject recoverXml(JSONObject request) {
		Held held = requested(request);
		if (held == null)
			return status(1, "Documento no encontrado");
		return status(0, "OK").put("Datos", held.xml);
	}

	private static JSONObject search(JSONObject request, HttpExchange exchange) {
		String ambiente = request.getString("Ambiente"), grupo = request.getString("Grupo");
		String query = request.getString("Consulta").trim();
		if (query.startsWith("(") && query.endsWith(")"))
			query = query.substring(1, query.length() - 1);
		List<Held> found = new ArrayList<>();
		for (Held held : DOCUMENTS.values())
			if (held.ambiente.equals(ambiente) && held.grupo.equals(grupo) && matches(held, query))
				found.add(held);
		found.sort((a, b) -> a.key().compareTo(b.key()));
		int size = Math.max(1, request.optInt("TamanoPagina", 10));
		// Pages count from 1; page 0 is read as the first page.
		int page = Math.max(1, request.optInt("Pagina", 1));
		int pages = (found.size() + size - 1) / size;
		JSONArray rows = new JSONArray();
		StringBuilder xml = new StringBuilder("<ResultadoBusqueda>");
		String host = "http://127.0.0.1:" + server.getAddress().getPort();
		for (Held held : found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size))) {
			rows.put(new JSONObject().put("TipoDTE", held.tipoDTE).put("Folio", held.folio).put("RUTEmisor", held.rutEmisor)
					.put("RUTRecep", held.rutRecep).put("RznSoc", held.rznSoc).put("CmnaOrigen", held.cmnaOrigen)
					.put("FchEmis", held.fchEmis).put("FchRecepSII", held.fchRecep).put("FchVenc", held.fchVenc)
					.put("MntNeto", held.mntNeto).put("MntExe", held.mntExe).put("IVA", held.iva).put("MntTotal", held.mntTotal));
			xml.append("<Documento><TipoDTE>").append(held.tipoDTE).append("</TipoDTE><Folio>").append(held.folio)
					.append("</Folio><DownloadCustomerDocumentUrl>").append(host).append("/pdf/")
					.append(held.key().replace('|', '_')).append(".pdf</DownloadCustomerDocumentUrl></Documento>");
		}
		xml.append("</ResultadoBusqueda>");
		return status(0, "OK").put("Documentos", rows).put("TotalDocumentos", found.size()).put("TotalPaginas", pages)
				.put("Xml", xml.toString());
	}

	/** A commercial acceptance (actions 0, 2) or claim (1, 3, 4) on a received document. */
	private static JSONObject claim(JSONObject request) {
		Held held = find(request.getString("Ambiente"), "Recibidos", request.getString("RUTEmisor"),
				request.getInt("TipoDTE"), request.getLong("Folio"));
		if (held == null)
			return new JSONObject().put("Codigo", 1).put("Descripcion", "Documento no encontrado");
		String action = switch (request.getInt("Accion")) {
			case 0 -> "ACD";
			case 1 -> "RCD";
			case 2 -> "ERM";
			case 3 -> "RFP";
			case 4 -> "RFT";
			default -> null;
		};
		if (action == null)
			return new JSONObject().put("Codigo", 2).put("Descripcion", "Acción no válida");
		if (held.claimAction != null)
			return new JSONObject().put("Codigo", 3).put("Descripcion", "El documento ya tiene la acción " + held.claimAction);
		held.claimAction = action;
		return new JSONObject().put("Codigo", 0).put("Descripcion", "Acción " + action + " registrada");
	}

	private static JSONObject state(JSONObject request) {
		Held held = find(request.getString("Ambiente"), "Recibidos", request.getString("RUTEmisor"),
				request.getInt("TipoDTE"), request.getLong("Folio"));
		if (held == null)
			return new JSONObject().put("Codigo", 1).put("Descripcion", "Documento no encontrado");
		String action = held.claimAction;
		boolean rejected = action != null && !action.equals("ACD") && !action.equals("ERM");
		return new JSONObject().put("Codigo", 0)
				.put("CodigoComercial", action == null ? "PENDIENTE" : rejected ? "RECHAZADO" : "ACEPTADO")
				.put("DescripcionComercial", action == null ? "Sin acción del receptor"
						: rejected ? "Rechazado por el receptor" : "Aceptado")
				.put("CodigoSII", "ACEPTADO").put("DescripcionSII", "DTE Recibido")
				.put("AccionReclamo", action == null ? "" : action);
	}

	private static void download(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().replaceFirst(".*/", "").replaceFirst("\\.pdf$", "");
		Held held = DOCUMENTS.get(name.replace('_', '|'));
		if (held == null)
			reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		else
			reply(exchange, 200, "application/pdf", pdf(held));
	}

	private static boolean matches(Held held, String query) {
		for (String term : query.split(" AND ")) {
			term = term.trim();
			boolean negated = term.startsWith("NOT(") && term.endsWith(")");
			if (negated)
				term = term.substring(4, term.length() - 1);
			int colon = term.indexOf(':');
			String value = held.field(term.substring(0, colon));
			String wanted = term.substring(colon + 1);
			boolean hit;
			if (wanted.startsWith("[") && wanted.endsWith("]")) {
				String[] range = wanted.substring(1, wanted.length() - 1).split(" TO ");
				hit = value.compareTo(range[0].trim()) >= 0 && value.compareTo(range[1].trim()) <= 0;
			} else
				hit = value.equalsIgnoreCase(wanted);
			if (hit == negated)
				return false;
		}
		return true;
	}

	private static Held requested(JSONObject request) {
		return find(request.getString("Ambiente"), request.getString("Grupo"), request.getString("RUT"),
				request.getInt("TipoDTE"), request.getLong("Folio"));
	}

	/** The provider's own stamp when no offline TED comes with the document: DD with a digest signature. */
	private static String stamp(Held held) {
		// This stamp's DD carries only these seven fields, with no CAF, and its FRMT is a bare
		// SHA-1 digest of the DD despite naming SHA1withRSA; an SII TED carries the CAF in its DD
		// and an RSA signature made with the CAF key.
		String dd = "<DD><RE>" + held.rutEmisor + "</RE><TD>" + held.tipoDTE + "</TD><F>" + held.folio + "</F><FE>"
				+ held.fchEmis + "</FE><RR>" + held.rutRecep + "</RR><MNT>" + held.mntTotal + "</MNT><TSTED>"
				+ java.time.LocalDateTime.now().withNano(0) + "</TSTED></DD>";
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(dd.getBytes(StandardCharsets.ISO_8859_1));
			return "<TED version=\"1.0\">" + dd + "<FRMT algoritmo=\"SHA1withRSA\">"
					+ Base64.getEncoder().encodeToString(digest) + "</FRMT></TED>";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The PDF is four lines of held fields, with no timbre; an SII printed representation carries
	 * the TED as a PDF417 barcode.
	 */
	private static byte[] pdf(Held held) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Document document = new Document();
			PdfWriter.getInstance(document, out);
			document.open();
			document.add(new Paragraph("DTE tipo " + held.tipoDTE + " folio " + held.folio));
			document.add(new Paragraph("Emisor " + held.rutEmisor + " " + held.rznSoc));
			document.add(new Paragraph("Receptor " + held.rutRecep));
			document.add(new Paragraph("Fecha " + held.fchEmis + "  Total " + held.mntTotal));
			document.close();
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Element parse(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
					.getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("XML inválido: " + e.getMessage());
		}
	}

	private static String text(Element root, String name) {
		NodeList nodes = root.getElementsByTagNameNS("*", name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	static String key(String ambiente, String grupo, String rutEmisor, int tipoDTE, long folio) {
		return ambiente + "|" + grupo + "|" + (rutEmisor == null ? "" : rutEmisor.toUpperCase()) + "|" + tipoDTE + "|" + folio;
	}

	private static JSONObject status(int estado, String descripcion) {
		return new JSONObject().put("Estado", estado).put("Descripcion", descripcion);
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
