/*
 * Stand-in for the BCN / GetOne PLUS e-invoicing service: preview (POST|GET /rs/vistaprevia/{domain}/{type})
 * and emission (POST /rs/{domain}/{type}/{folio}) of the TXT document GetOnePlusTxtBuilder writes. It
 * keeps every document it is sent, answers the XML envelope <respuesta> with <mensaje>, the document
 * under <doc> and a PDF (Base64) rendered from the received text under <pdf>, and refuses a second
 * emission of the same folio. Reached through DTEBillingService's sender (the client refuses loopback).
 */
package standin.getone;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GetOne {
	private static HttpServer server;
	/** "domain/type/folio" of each emitted document to the text received; previews are not kept. */
	private static final Map<String, String> DOCUMENTS = new ConcurrentHashMap<>();

	private GetOne() {
	}

	public static synchronized void start() {
		if (server != null)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.createContext("/rs/", GetOne::handle);
		server.start();
	}

	public static String url() {
		start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The text of an emitted document, or null. */
	public static String document(String domain, String type, String folio) {
		return DOCUMENTS.get(domain + "/" + type + "/" + folio);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String[] path = exchange.getRequestURI().getPath().substring("/rs/".length()).split("/");
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			Charset charset = contentType.toLowerCase().contains("iso-8859-1") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
			String text = new String(exchange.getRequestBody().readAllBytes(), charset);
			boolean preview = path.length == 3 && "vistaprevia".equals(path[0]);
			boolean emit = path.length == 3 && !preview && "POST".equals(exchange.getRequestMethod());
			if (!preview && !emit) {
				send(exchange, 404, "<respuesta><mensaje>Recurso no encontrado</mensaje></respuesta>");
				return;
			}
			if (text.isBlank()) {
				send(exchange, 200, "<respuesta><mensaje>Documento vacío</mensaje></respuesta>");
				return;
			}
			if (emit && DOCUMENTS.putIfAbsent(String.join("/", path), text) != null) {
				send(exchange, 200, "<respuesta><mensaje>Folio " + path[2] + " ya emitido</mensaje></respuesta>");
				return;
			}
			String type = preview ? path[2] : path[1];
			send(exchange, 200, "<respuesta><mensaje>OK</mensaje><doc><documento tipo=\"" + type + "\"><![CDATA["
					+ text.replace("]]>", "]]]]><![CDATA[>") + "]]></documento></doc><pdf>"
					+ Base64.getEncoder().encodeToString(pdf((preview ? "VISTA PREVIA " : "") + "DTE " + type + "\n" + text))
					+ "</pdf></respuesta>");
		}
	}

	/** A one-page PDF listing the lines of the text. */
	private static byte[] pdf(String text) {
		StringBuilder content = new StringBuilder("BT /F1 9 Tf 40 800 Td 11 TL\n");
		for (String line : text.split("\r?\n"))
			content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
		content.append("ET");
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>",
				"<< /Length " + content.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start)
				.append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
