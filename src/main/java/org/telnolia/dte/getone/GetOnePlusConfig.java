/*
 * Builds a checked BCN configuration from a hub connection row and produces the URLs
 * GetOnePlusClient uses. The constructor rejects a row with the wrong provider, auth or category,
 * an environment other than TEST or PROD, unknown settings keys, or out-of-range values. It
 * derives origin, domain, preview method, charset, timeout and the PDF host allow-list. endpoint
 * builds emission and preview URIs, and pdfURL checks links returned by BCN.
 */
package org.telnolia.dte.getone;

import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.telnolia.integration.hub.HubHttp;
import org.telnolia.integration.hub.HubTypes;
import org.json.JSONObject;

/** Configuración verificada de GetOne PLUS/BCN en ambiente TEST o PROD. */
public final class GetOnePlusConfig {
  public final URI origin;
  public final String domain;
  public final String previewMethod;
  public final String environment;
  public final Charset charset;
  public final int timeout;
  /**
   * Lower-cased host names; always includes the origin's host.
   */
  public final Set<String> pdfHosts;

  public GetOnePlusConfig(HubTypes.Connection row) {
    if (!"BCN".equals(row.provider) || !"NONE".equals(row.authType) || !"DTE".equals(row.category))
      throw new IllegalArgumentException("BCN requiere categoría Facturación y autenticación Sin credenciales.");
    origin = HubHttp.base(row.baseUrl, "BCN");
    // Malformed settings JSON throws here, from the JSON library.
    JSONObject p = new JSONObject(row.settings);
    domain = p.optString("Domain", "").trim();
    previewMethod = p.optString("PreviewMethod", "POST");
    if (!Set.of("TEST", "PROD").contains(row.environment)) throw new IllegalArgumentException("Ambiente BCN inválido.");
    // Unknown keys are rejected, so a misspelled key fails instead of being ignored.
    for (String key : p.keySet())
      if (!Set.of("Domain", "PreviewMethod", "Encoding", "PdfHosts").contains(key))
        throw new IllegalArgumentException("Parámetro BCN no admitido: " + key);
    String encoding = p.optString("Encoding", "UTF-8");
    // Domain has no usable default: the empty string fails this 1–120 character pattern.
    if (!domain.matches("[A-Za-z0-9_-]{1,120}"))
      throw new IllegalArgumentException(
          "Indica el dominio BCN, respetando mayúsculas y sin rutas ni espacios.");
    if (!Set.of("POST", "GET").contains(previewMethod))
      throw new IllegalArgumentException("El método de vista previa BCN debe ser POST o GET confirmado con BCN.");
    if (!Set.of("UTF-8", "ISO-8859-1").contains(encoding))
      throw new IllegalArgumentException("La codificación BCN debe ser UTF-8 o ISO-8859-1.");
    charset = Charset.forName(encoding);
    timeout = row.timeout;
    environment = row.environment;
    // Milliseconds, 1,000 to 30,000 inclusive; also the total request deadline in the client.
    if (timeout < 1_000 || timeout > 30_000)
      throw new IllegalArgumentException("El timeout BCN debe ser entre 1.000 y 30.000 ms.");
    Set<String> hosts = new HashSet<>();
    hosts.add(origin.getHost().toLowerCase(Locale.ROOT));
    // Entries are split on commas, trimmed and lower-cased, and empty ones are skipped. For
    // example, " Pdf.Host , " adds only "pdf.host".
    for (String host : p.optString("PdfHosts", "").split(",")) {
      host = host.trim().toLowerCase(Locale.ROOT);
      if (!host.isEmpty()) {
        if (!host.matches("[a-z0-9.-]+"))
          throw new IllegalArgumentException("Los hosts PDF deben ser nombres de servidor separados por coma.");
        hosts.add(host);
      }
    }
    pdfHosts = Set.copyOf(hosts);
  }

  /** Valida el tipo DTE y el folio y resuelve el endpoint de vista previa o emisión. */
  public URI endpoint(boolean preview, String type, String folio) {
    // The type must be 33, 56 or 61, and the folio 1 to 20 digits and non-zero; "000" fails.
    // BigInteger is used because 20 digits can exceed long.
    if (!Set.of("33", "56", "61").contains(type) || !folio.matches("[0-9]{1,20}")
        || new BigInteger(folio).signum() <= 0)
      throw new IllegalArgumentException("BCN admite tipos 33/56/61 y folio positivo de hasta 20 dígitos.");
    // Trailing slashes are removed so the joined path has no double slash.
    String base = origin.toString().replaceAll("/+$", "");
    return URI.create(base + (preview ? "/rs/vistaprevia/" : "/rs/") + domain + "/" + type
        + (preview ? "" : "/" + folio));
  }

  /**
   * Requires an absolute http(s) URI with a host in pdfHosts, no user info or fragment, and an
   * explicit port, if present, from 1 to 65535. URI.create throws on bad syntax. It returns the
   * ASCII form.
   */
  public String pdfURL(String value) {
    URI uri = URI.create(value);
    if (!Set.of("https", "http").contains(uri.getScheme()) || uri.getHost() == null
        || uri.getUserInfo() != null || uri.getFragment() != null || uri.getPort() == 0
        || uri.getPort() > 65535
        || !pdfHosts.contains(uri.getHost().toLowerCase(Locale.ROOT)))
      throw new IllegalArgumentException(
          "BCN devolvió un enlace PDF de un host no autorizado; configura sus hosts PDF.");
    return uri.toASCIIString();
  }
}
