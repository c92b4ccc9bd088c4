/*
 * Sends a DTE payload to a BCN endpoint over HTTP, turns the XML reply into a DTEResult, and can
 * download a PDF linked from such a reply. request checks the destination, encodes and size-checks
 * the payload, and sends it with a size-capped body subscriber under a total deadline. It then
 * passes the status and body to parse. parse sorts the outcome into SENT, PREVIEWED, REJECTED or
 * UNCERTAIN and extracts the embedded doc XML and either an inline base64 PDF or a PDF link, which
 * pdf can later fetch under the same host and size limits. Nothing here resends, so what to do
 * after an UNCERTAIN result is left to the caller.
 */
package org.telnolia.dte.getone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.telnolia.dte.DTEResult;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/** Envío HTTP/XML de GetOne PLUS; no reenvía automáticamente ninguna transición incierta. */
public final class GetOnePlusClient {
  /** Límite de tamaño para el documento enviado y la respuesta recibida. */
  public static final int MAX_BYTES = 20 * 1024 * 1024;

  /**
   * Check run on every outbound URI before any request is built; it aborts by throwing. The public
   * constructor installs DNS-based address validation, and the package-private one accepts any
   * other check.
   */
  private final Consumer<URI> destination;

  /** Crea el cliente con validación de destino en tiempo de ejecución. */
  public GetOnePlusClient() {
    this(GetOnePlusClient::validateDestination);
  }

  /**
   * Package-private, so only code in this package can replace the address check.
   */
  GetOnePlusClient(Consumer<URI> destination) {
    this.destination = destination;
  }

  /**
   * Resolves the host and rejects the URI if any resolved address is wildcard, loopback,
   * link-local, site-local, multicast or IPv6 unique local (fc00::/7, matched by masking the first
   * byte with 0xfe). One disallowed address among several is enough to reject.
   */
  private static void validateDestination(URI uri) {
    try {
      for (InetAddress a : InetAddress.getAllByName(uri.getHost()))
        if (a.isAnyLocalAddress()
            || a.isLoopbackAddress()
            || a.isLinkLocalAddress()
            || a.isSiteLocalAddress()
            || a.isMulticastAddress()
            || (a.getAddress().length == 16 && (a.getAddress()[0] & 0xfe) == 0xfc))
          throw new IllegalArgumentException("Destino BCN no autorizado.");
    } catch (UnknownHostException ex) {
      // An unresolvable host is reported with the same exception type as a disallowed address, so
      // callers handle a single failure kind.
      throw new IllegalArgumentException("No se pudo resolver el servidor BCN.", ex);
    }
  }

  /** Genera la vista previa o intenta emitir el documento sin reintentos automáticos. */
  public DTEResult request(
      GetOnePlusConfig config, String payload, String type, String folio, boolean preview)
      throws Exception {
    // endpoint validates type and folio first, so bad input fails before any network work.
    URI endpoint = config.endpoint(preview, type, folio);
    destination.accept(endpoint);

    // A CharsetEncoder reports unmappable characters instead of replacing them. For example, a
    // character outside ISO-8859-1 makes this throw CharacterCodingException rather than sending
    // '?'.
    ByteBuffer encoded = config.charset.newEncoder().encode(CharBuffer.wrap(payload));
    // Only the remaining bytes are copied, because the buffer's backing array can be larger than
    // the encoded content.
    byte[] bytes = new byte[encoded.remaining()];
    encoded.get(bytes);
    // The limit is checked on encoded bytes, not characters, so multibyte UTF-8 text counts at its
    // real size.
    if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("El documento BCN supera 20 MiB.");

    // A new client is built per call. The connect timeout is capped at 10 s even when the
    // configured timeout is up to 30 s. Redirects are never followed, so a 3xx reaches parse as
    // UNCERTAIN and no request goes to a host that was not checked.
    HttpClient client =
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(Math.min(10_000, config.timeout)))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    // Preview uses the configured method (POST or GET) and still carries the body. Emission is
    // always POST.
    HttpRequest request =
        HttpRequest.newBuilder(endpoint)
            .timeout(Duration.ofMillis(config.timeout))
            .header("Content-Type", "text/xml; charset=" + config.charset.name())
            .header("Accept", "application/xml")
            .method(
                preview ? config.previewMethod : "POST",
                HttpRequest.BodyPublishers.ofByteArray(bytes))
            .build();

    // LimitedBody enforces MAX_BYTES while the response streams, before the whole body is held.
    CompletableFuture<HttpResponse<byte[]>> future =
        client.sendAsync(request, info -> new LimitedBody());
    try {
      // The same timeout on future.get bounds the total wait, body streaming included.
      HttpResponse<byte[]> response = future.get(config.timeout, TimeUnit.MILLISECONDS);
      return parse(response.statusCode(), response.body(), config, preview);
    } catch (TimeoutException ex) {
      // Cancelling stops the exchange from running on after the caller has given up.
      future.cancel(true);
      throw new SocketTimeoutException("BCN excedió el tiempo total de espera.");
    } catch (InterruptedException ex) {
      future.cancel(true);
      // Restores the interrupt flag before rethrowing, so code further up still sees the
      // interruption.
      Thread.currentThread().interrupt();
      throw ex;
    } catch (ExecutionException ex) {
      // Unwraps the cause, such as a connection failure or the size-limit IOException raised in
      // LimitedBody.
      throw new IOException("No se pudo completar la respuesta BCN.", ex.getCause());
    }
  }

  /** Descarga un PDF sólo desde hosts configurados y verifica su firma mínima. */
  public byte[] pdf(GetOnePlusConfig config, String url) throws Exception {
    // pdfURL accepts only http(s) links to configured PDF hosts; the destination check then vets
    // the addresses those hosts resolve to.
    URI uri = URI.create(config.pdfURL(url));
    destination.accept(uri);
    HttpClient client =
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(Math.min(10_000, config.timeout)))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    CompletableFuture<HttpResponse<byte[]>> future =
        client.sendAsync(
            HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMillis(config.timeout))
                .header("Accept", "application/pdf")
                .GET()
                .build(),
            i -> new LimitedBody());
    try {
      HttpResponse<byte[]> response = future.get(config.timeout, TimeUnit.MILLISECONDS);
      byte[] body = response.body();
      // Accepts only HTTP 200 with a body that starts with "%PDF-". The length test runs first, so
      // short bodies are rejected before indexing. ExecutionException is not caught in this method
      // and reaches the caller as is.
      if (response.statusCode() != 200
          || body.length < 5
          || body[0] != '%'
          || body[1] != 'P'
          || body[2] != 'D'
          || body[3] != 'F'
          || body[4] != '-')
        throw new IOException("BCN no devolvió un PDF válido.");
      return body;
    } catch (TimeoutException ex) {
      future.cancel(true);
      throw new SocketTimeoutException("BCN excedió el tiempo de descarga del PDF.");
    } catch (InterruptedException ex) {
      future.cancel(true);
      Thread.currentThread().interrupt();
      throw ex;
    }
  }

  /** Interpreta el sobre XML y clasifica éxito, rechazo y resultado incierto de forma segura. */
  public static DTEResult parse(
      int status, byte[] body, GetOnePlusConfig config, boolean preview) throws Exception {
    // parse is public and can be called with any array, so the size limit is checked again here.
    if (body.length > MAX_BYTES) throw new IOException("Respuesta BCN demasiado grande.");

    // Any status other than 200 or 202 fails. The listed client-error codes give REJECTED and all
    // others give UNCERTAIN: 429 → REJECTED, while 500 or a 302 → UNCERTAIN.
    if (status != 200 && status != 202) {
      String state =
          Set.of(400, 401, 403, 404, 405, 413, 415, 422, 429).contains(status)
              ? "REJECTED"
              : "UNCERTAIN";
      // The summary never echoes the provider's text; that text travels only through
      // providerError, cleaned and truncated.
      return new DTEResult(
          false,
          "BCN",
          state,
          "BCN respondió HTTP " + status + ". " + responseSummary(body) + " No se reenvía automáticamente.",
          status,
          null,
          null,
          null,
          providerError(body));
    }

    // For 200 and 202, a body that is malformed XML or has a root other than respuesta throws
    // instead of being classified.
    Element root = responseRoot(body);
    if (!"respuesta".equals(root.getTagName()))
      throw new IOException("Contrato XML BCN no reconocido.");
    // A missing mensaje yields "", so missing and blank are treated the same.
    String message = text(root, "mensaje");
    // Emission with 202 is left UNCERTAIN unless mensaje is OK, compared case-insensitively.
    if (status == 202 && !preview && !"OK".equalsIgnoreCase(message))
      return new DTEResult(
          false,
          "BCN",
          "UNCERTAIN",
          "BCN respondió HTTP 202 sin confirmar la emisión. "
              + responseSummary(body)
              + " No se reenvía automáticamente.",
          status,
          null,
          null,
          null,
          providerError(body));
    // Reached only for previews, because non-preview 202 replies without OK have already returned.
    if (status == 202 && message.isBlank())
      return new DTEResult(
          false,
          "BCN",
          "UNCERTAIN",
          "BCN respondió HTTP 202 sin confirmación OK de la vista previa. "
              + responseSummary(body),
          status,
          null,
          null,
          null);
    // A non-empty, non-OK message is REJECTED for preview but UNCERTAIN for emission, with the
    // provider detail cleaned by boundedDetail.
    if (!message.isBlank() && !"OK".equalsIgnoreCase(message))
      return new DTEResult(
          false,
          "BCN",
          preview ? "REJECTED" : "UNCERTAIN",
          preview
              ? "BCN informó un error al generar la vista previa. Revisa el detalle en esta ventana."
              : "BCN informó un error de procesamiento; confirma con el proveedor antes de reenviar.",
          status,
          null,
          null,
          null,
          boundedDetail(message));

    // From here mensaje is blank or OK.
    String xml = document(root);
    String value = text(root, "pdf");
    String pdfUrl = null;
    byte[] pdf = null;
    // An http(s) value is a link, which must pass both the host allow-list and the address check.
    // Any other non-blank value is decoded as MIME base64, which tolerates line breaks and throws
    // IllegalArgumentException on invalid characters.
    if (value.startsWith("https://") || value.startsWith("http://")) {
      pdfUrl = config.pdfURL(value);
      validateDestination(URI.create(pdfUrl));
    } else if (!value.isBlank()) {
      pdf = Base64.getMimeDecoder().decode(value);
      if (pdf.length < 5
          || pdf[0] != '%'
          || pdf[1] != 'P'
          || pdf[2] != 'D'
          || pdf[3] != 'F'
          || pdf[4] != '-')
        throw new IOException("BCN no devolvió un PDF válido.");
    }
    // A preview must produce a PDF, inline or linked. An emission needs at least the doc XML or a
    // PDF.
    if ((preview && pdf == null && pdfUrl == null)
        || (!preview && pdf == null && pdfUrl == null && xml.isBlank()))
      throw new IOException("BCN devolvió HTTP " + status + " sin artefactos verificables.");
    // Emission with 202 stays UNCERTAIN even with OK and artifacts, but the artifacts are returned
    // so the caller can inspect them.
    if (status == 202 && !preview)
      return new DTEResult(
          false,
          "BCN",
          "UNCERTAIN",
          "BCN respondió HTTP 202 con mensaje OK y artefactos, pero la emisión no está confirmada según el contrato. No se reenvía automáticamente.",
          status,
          xml,
          pdf,
          pdfUrl);
    // Emission reaches success only with 200; a preview can succeed with 200 or with 202 plus OK.
    return new DTEResult(
        true,
        "BCN",
        preview ? "PREVIEWED" : "SENT",
        preview ? "Vista previa BCN generada; no se emitió el documento." : "Documento aceptado por BCN.",
        status,
        xml,
        pdf,
        pdfUrl);
  }

  /**
   * Returns the cleaned mensaje text of an error body. It returns null when the body does not
   * parse, has another root, or carries a blank or OK message, and it never throws.
   */
  private static String providerError(byte[] body) {
    try {
      Element root = responseRoot(body);
      if (!"respuesta".equals(root.getTagName())) return null;
      String message = text(root, "mensaje");
      return message.isBlank() || "OK".equalsIgnoreCase(message) ? null : boundedDetail(message);
    } catch (Exception ignored) {
      return null;
    }
  }

  private static String boundedDetail(String value) {
    // Strips control characters except CR, LF and tab. A 2,500-character message becomes its first
    // 2,000 characters plus the truncation marker.
    String clean = value.replaceAll("[\\p{Cntrl}&&[^\\r\\n\\t]]", "");
    return clean.length() > 2_000 ? clean.substring(0, 2_000) + "… [mensaje recortado]" : clean;
  }

  /**
   * Describes a reply without echoing its content: byte count, whether mensaje is empty, OK or an
   * error, and whether doc and pdf are present. Any parse failure yields a fixed phrase.
   */
  private static String responseSummary(byte[] body) {
    String size = "Respuesta: " + body.length + " bytes; ";
    // An empty body returns early instead of being passed to the parser.
    if (body.length == 0) return size + "cuerpo vacío.";
    try {
      Element root = responseRoot(body);
      if (!"respuesta".equals(root.getTagName()))
        return size + "XML con estructura distinta de respuesta BCN.";
      String message = text(root, "mensaje");
      String state =
          message.isBlank()
              ? "vacío"
              : "OK".equalsIgnoreCase(message) ? "OK" : "error informado por BCN (contenido protegido)";
      return size
          + "XML BCN; mensaje="
          + state
          + "; doc="
          + (hasContent(root, "doc") ? "presente" : "ausente")
          + "; pdf="
          + (hasContent(root, "pdf") ? "presente" : "ausente")
          + ".";
    } catch (Exception ignored) {
      return size + "cuerpo no interpretable como XML seguro.";
    }
  }

  /**
   * Looks only at the first element with that name, found at any depth. It counts as present if it
   * has a child element or non-blank text.
   */
  private static boolean hasContent(Element root, String name) {
    NodeList nodes = root.getElementsByTagName(name);
    if (nodes.getLength() == 0) return false;
    Node node = nodes.item(0);
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      if (child instanceof Element) return true;
    return !node.getTextContent().isBlank();
  }

  /**
   * Configures the parser to forbid a DOCTYPE and to disable external entities, XInclude, entity
   * expansion and external DTD or schema access. The two access attributes sit in a try block
   * because some parser implementations reject them.
   */
  private static Element responseRoot(byte[] body) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    f.setFeature("http://xml.org/sax/features/external-general-entities", false);
    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    f.setXIncludeAware(false);
    f.setExpandEntityReferences(false);
    try {
      f.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
      f.setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
    } catch (IllegalArgumentException ignored) {}
    DocumentBuilder parser = f.newDocumentBuilder();
    // DefaultHandler ignores warnings and recoverable errors and keeps the parser from printing
    // them; fatal errors still throw.
    parser.setErrorHandler(new DefaultHandler());
    return parser.parse(new ByteArrayInputStream(body)).getDocumentElement();
  }

  /**
   * Returns the first child element of the first doc element, serialized as XML; later sibling
   * elements are ignored. If doc has no child element, it returns the trimmed text, and "" when
   * doc is missing.
   */
  private static String document(Element root) throws Exception {
    NodeList nodes = root.getElementsByTagName("doc");
    if (nodes.getLength() == 0) return "";
    Node doc = nodes.item(0);
    for (Node child = doc.getFirstChild(); child != null; child = child.getNextSibling())
      if (child instanceof Element) {
        // The serializer uses secure processing and blocks external DTD and stylesheet access.
        TransformerFactory f = TransformerFactory.newInstance();
        f.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        f.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        f.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");

        StringWriter xml = new StringWriter();
        f.newTransformer()
            .transform(new DOMSource(child), new StreamResult(xml));
        return xml.toString();
      }
    return doc.getTextContent().trim();
  }

  /**
   * Takes the first match in document order at any depth and returns its trimmed text, with
   * descendant text concatenated, or "" when there is no match.
   */
  private static String text(Element root, String name) {
    NodeList n = root.getElementsByTagName(name);
    return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
  }

  /**
   * Collects the response in memory, one batch at a time, and fails the body future once the total
   * would pass MAX_BYTES. For example, holding exactly 20 MiB and then receiving a 1-byte buffer
   * fails.
   */
  private static final class LimitedBody implements HttpResponse.BodySubscriber<byte[]> {
    private final CompletableFuture<byte[]> result = new CompletableFuture<>();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Flow.Subscription subscription;

    @Override
    public CompletionStage<byte[]> getBody() {
      return result;
    }

    @Override
    public void onSubscribe(Flow.Subscription s) {
      subscription = s;
      // One batch is requested at a time, so buffers arrive only as fast as they are stored.
      s.request(1);
    }

    @Override
    public void onNext(List<ByteBuffer> buffers) {
      try {
        for (ByteBuffer b : buffers) {
          // The long cast keeps the sum from overflowing int.
          if ((long) out.size() + b.remaining() > MAX_BYTES)
            throw new IOException("Respuesta BCN superior a 20 MiB.");
          byte[] data = new byte[b.remaining()];
          b.get(data);
          out.write(data);
        }
        subscription.request(1);
      } catch (Exception ex) {
        // Cancelling stops further reads. Completing exceptionally makes future.get throw
        // ExecutionException.
        subscription.cancel();
        result.completeExceptionally(ex);
      }
    }

    @Override
    public void onError(Throwable ex) {
      result.completeExceptionally(ex);
    }

    @Override
    public void onComplete() {
      result.complete(out.toByteArray());
    }
  }
}
