/*
 * Fetches prices for product URLs from a webhook and writes them as product prices into selected
 * price list versions. doIt parses a JSON array of product codes with their URLs and posts that
 * same array to an endpoint and bearer token read from system configuration. It then reads per-URL
 * results from the response's output array. For each price list version, the list name picks one
 * domain, and computeBestPricesByDomain keeps the lowest chosen price per product code among
 * results for that domain. Each price is rounded to the currency precision and saved through
 * getOrCreateProductPrice, and the method returns a text report with a final tally.
 */
package org.telnolia.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.compiere.model.MPriceList;
import org.compiere.model.MPriceListVersion;
import org.compiere.model.MProductPrice;
import org.compiere.model.MSysConfig;
import org.compiere.model.Query;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

public class EKProcessBulkWebhookByUrls extends SvrProcess {

    // Parámetros
    private String p_PLVListCsv;     // CSV con PLVs (ej: "1000257,1000250")
    /**
     * Each element needs codigo_producto and a urls array. This class reads only those two keys,
     * though the whole array is sent to the webhook.
     */
    private String p_PayloadJson;    // JSON array (codigo_producto + urls[])
    /**
     * Used as both the connect and the read timeout in postJsonArray, in milliseconds.
     */
    private Integer p_TimeoutMs = 20000;
    /**
     * Percentage added to PriceStd to get PriceList; while null, both prices are equal.
     */
    private BigDecimal p_MarginPct = null; // opcional

    // SysConfig (fijos)
    private static final String SC_WH_URL   = "WEBHOOK_FORWARD_URL";
    /**
     * Both keys are looked up for the context's client and organization, and either one being
     * empty ends the run before any HTTP call.
     */
    private static final String SC_WH_TOKEN = "WEBHOOK_FORWARD_TOKEN";

    @Override
    protected void prepare() {
    }

    @Override
    protected String doIt() throws Exception {

        // =========================
        // HARDCODE (mientras no tengas panel)
        // =========================

        p_PLVListCsv = "1000519,1000518,1000517";

        p_PayloadJson = "[\r\n"
        		+ "  {\r\n"
        		+ "    \"codigo_producto\": \"ARM-92735\",\r\n"
        		+ "    \"nombre\": \"My Way Le Parfum V90Ml\",\r\n"
        		+ "    \"urls\": [\r\n"
        		+ "      \"https://www.falabella.com/falabella-cl/product/50200233/Perfume-Mujer-My-Way-Parfum-90Ml-Giorgio-Armani/50200233\",\r\n"
        		+ "      \"https://www.paris.cl/perfume-my-way-le-parfum-90-ml-231714999.html\",\r\n"
        		+ "    ]\r\n"
        		+ "  },\r\n"
        		+ "  {\r\n"
        		+ "    \"codigo_producto\": \"CHE-99469\",\r\n"
        		+ "    \"nombre\": \"212 Heroes For Her Edp 80 Ml\",\r\n"
        		+ "    \"urls\": [\r\n"
        		+ "      \"https://www.falabella.com/falabella-cl/product/50044656/Perfume-Mujer-212-Heroes-Edp-80Ml-Carolina-Herrera/50044656\",\r\n"
        		+ "      \"https://www.paris.cl/perfume-212-heroes-for-her-edp-80-ml-517179999.html\",\r\n"
        		+ "    ]\r\n"
        		+ "  },\r\n"
        		+ "\t{\r\n"
        		+ "    \"codigo_producto\": \"ARM-92735\",\r\n"
        		+ "    \"nombre\": \"My Way Le Parfum V90Ml\",\r\n"
        		+ "    \"urls\": [\r\n"
        		+ "      \"https://www.falabella.com/falabella-cl/product/50268626/Perfume-Mujer-Divine-EDP-50-Ml-Jean-Paul-Gaultier/50268626\",\r\n"
        		+ "      \"https://www.paris.cl/perfume-gaultier-divine-edp-mujer-50-ml-218382999.html\",\r\n"
        		+ "    ]\r\n"
        		+ "  }\r\n"
        		+ "]\r\n"
        		+ "";

        // =========================
        // Validaciones
        // =========================
        if (isEmpty(p_PLVListCsv)) return "Falta PLV_List (IDs separados por coma).";
        if (isEmpty(p_PayloadJson)) return "Falta PayloadJson (array con productos y urls).";

        // Segments that are not integers are dropped silently, so "12,abc" yields one ID; the
        // invalid-list message appears only when no segment parses.
        List<Integer> plvIds = parseIntCsv(p_PLVListCsv);
        if (plvIds.isEmpty()) return "PLV_List inválido.";

        // 1) Parsear payload y mapear url -> codigo_producto
        JSONArray inputArr = new JSONArray(p_PayloadJson);
        // A URL listed under two codes maps to the later one, while one code can own many URLs.
        Map<String, String> urlToProductCode = buildUrlToCodeMap(inputArr);

        // 2) Leer SysConfig (fijos)
        int AD_Client_ID = Env.getAD_Client_ID(getCtx());
        int AD_Org_ID    = Env.getAD_Org_ID(getCtx());

        String urlToCall = MSysConfig.getValue(SC_WH_URL, null, AD_Client_ID, AD_Org_ID);
        String authToken = MSysConfig.getValue(SC_WH_TOKEN, null, AD_Client_ID, AD_Org_ID);

        if (isEmpty(urlToCall)) return "SysConfig " + SC_WH_URL + " vacío.";
        if (isEmpty(authToken)) return "SysConfig " + SC_WH_TOKEN + " vacío.";

        // Si el token no trae "Bearer", se lo agregamos
        if (!authToken.toLowerCase().startsWith("bearer ")) {
            // The prefix check ignores case, so a token already starting with "bearer " is sent as
            // is; any other token is trimmed and prefixed.
            authToken = "Bearer " + authToken.trim();
        }

        // 3) Llamar webhook con JSONArray
        JSONObject webhookResp = postJsonArray(urlToCall, inputArr, p_TimeoutMs, authToken);

        // postJsonArray has already wrapped a bare array response as an object with output, so
        // this lookup covers both response shapes.
        JSONArray output = webhookResp.optJSONArray("output");
        if (output == null) {
            // objeto con clave "0": se envuelve tal cual en un array
            if (webhookResp.has("0")) {
                output = new JSONArray().put(webhookResp);
            } else {
                // Without output or key "0", the run stops here, before any price list version is
                // touched.
                return "Respuesta del webhook no contiene 'output'. Resp=" + webhookResp;
            }
        }

        // 4) Actualizar precios por cada lista
        StringBuilder report = new StringBuilder();
        int ok = 0, err = 0;

        for (Integer plvId : plvIds) {
            MPriceListVersion plv = new MPriceListVersion(getCtx(), plvId, get_TrxName());
            // get_ID is 0 when no row has that ID, so a missing version is reported and counted as
            // an error while the other versions still run.
            if (plv.get_ID() <= 0) {
                report.append("PLV no encontrada: ").append(plvId).append("\n");
                err++;
                continue;
            }

            MPriceList pl = new MPriceList(getCtx(), plv.getM_PriceList_ID(), get_TrxName());
            if (pl.get_ID() <= 0) {
                report.append("Lista no encontrada para PLV=").append(plvId).append("\n");
                err++;
                continue;
            }

            // The phrase match ignores case. A list matching neither phrase is skipped without
            // counting as an error.
            String listName = (pl.getName() != null) ? pl.getName().toLowerCase() : "";
            String domainFilter = null;
            if (listName.contains("ventas falabella")) {
                domainFilter = "falabella.com";
            } else if (listName.contains("ventas paris")) {
                domainFilter = "paris.cl";
            } else {
                report.append("Lista ").append(listName).append(" sin dominio asociado, se omite.\n");
                continue;
            }

            report.append("\n===> Procesando lista: ").append(listName)
                  .append(" (filtro: ").append(domainFilter).append(")\n");

            // getSQLValue gives -1 when no currency row is found, which falls back to 2 decimals.
            int precision = getCurrencyPrecision(pl.getC_Currency_ID());
            if (precision < 0) precision = 2;

            // Mejor precio por codigo_producto según precedencia y dominio
            Map<String, BigDecimal> filteredPrices = computeBestPricesByDomain(output, urlToProductCode, domainFilter);

            for (Map.Entry<String, BigDecimal> e : filteredPrices.entrySet()) {

                String productCode = e.getKey();

                // Example with precision 0: 19990.5 rounds HALF_UP to 19991.
                BigDecimal priceStd = e.getValue().setScale(precision, RoundingMode.HALF_UP);

                BigDecimal priceList = priceStd;
                if (p_MarginPct != null) {
                    BigDecimal factor = BigDecimal.ONE.add(p_MarginPct.movePointLeft(2)); // 10 => 1.10
                    // Example: PriceStd 1000 with margin 15 gives 1000 × 1.15 = 1150, then rounded
                    // to the currency precision.
                    priceList = priceStd.multiply(factor).setScale(precision, RoundingMode.HALF_UP);
                }

                try {
                	Integer M_Product_ID = getProductIdByValue(productCode);
                    // DB.getSQLValue devuelve -1 si no encuentra el producto
                    if (M_Product_ID == null || M_Product_ID <= 0) {
                        report.append("Producto no encontrado (Value): ").append(productCode)
                              .append(" [PLV ").append(plvId).append("]\n");
                        err++;
                        continue;
                    }

                    // An existing row for the version and product is updated in place, so a rerun
                    // replaces earlier prices instead of adding rows.
                    MProductPrice pp = getOrCreateProductPrice(plvId, M_Product_ID);

                    pp.setPriceStd(priceStd);
                    pp.setPriceList(priceList);

                    // Si es nueva, por defecto igualamos PriceLimit
                    if (pp.getM_ProductPrice_ID() == 0 || pp.getPriceLimit() == null) {
                        // An existing PriceLimit is kept; only new rows or rows without a limit
                        // get the standard price.
                        pp.setPriceLimit(priceStd);
                    }

                    // save reports failure by returning false. Thrown exceptions go to the catch
                    // below and also count as errors, and neither case stops the loop.
                    if (!pp.save()) {
                        report.append("No se pudo guardar precio para ").append(productCode)
                              .append(" [PLV ").append(plvId).append("]\n");
                        err++;
                        continue;
                    }

                    ok++;

                    report.append("OK ").append(productCode)
                          .append(" @PLV ").append(plvId)
                          .append(" -> PriceStd=").append(priceStd)
                          .append(", PriceList=").append(priceList)
                          .append("\n");

                } catch (Exception ex) {
                    err++;
                    report.append("ERROR ").append(productCode)
                          .append(" @PLV ").append(plvId)
                          .append(": ").append(ex.getMessage()).append("\n");
                }
            }
        }

        report.append("\nResumen: OK=").append(ok).append(", Error=").append(err);
        return report.toString();
    }

    // =========================
    // Helpers
    // =========================
    private boolean isEmpty(String s) { return (s == null || s.trim().isEmpty()); }

    private List<Integer> parseIntCsv(String csv) {
        if (isEmpty(csv)) return Collections.emptyList();
        List<Integer> out = new ArrayList<>();
        for (String part : csv.split(",")) {
            String t = part.trim();
            // Empty segments, as in "1,,2", are skipped.
            if (t.isEmpty()) continue;
            try { out.add(Integer.parseInt(t)); } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Construye un mapa { "https://...": "CODIGO_PRODUCTO" }
     */
    private Map<String, String> buildUrlToCodeMap(JSONArray inputArr) {
        Map<String, String> map = new HashMap<>();

        for (int i = 0; i < inputArr.length(); i++) {
            JSONObject obj = inputArr.getJSONObject(i);

            String code = obj.optString("codigo_producto", null);
            JSONArray urls = obj.optJSONArray("urls");

            if (code == null || urls == null) continue;

            for (int j = 0; j < urls.length(); j++) {
                String u = urls.optString(j, null);
                if (u != null && !u.trim().isEmpty()) {
                    map.put(u.trim(), code);
                }
            }
        }

        return map;
    }

    private boolean gtZero(BigDecimal n) {
        return (n != null && n.compareTo(BigDecimal.ZERO) > 0);
    }

    /**
     * JSON numbers are converted through their text form. Strings lose "CLP", "$", dots and commas
     * before parsing, so "$19.990" becomes 19990 and "19.5" becomes 195. Any text that still fails
     * to parse returns null.
     */
    private BigDecimal getNum(JSONObject o, String key) {
        if (!o.has(key)) return null;
        Object v = o.get(key);
        if (v == null) return null;
        if (v instanceof Number) return new BigDecimal(((Number) v).toString());

        String s = v.toString()
                .replace("CLP", "")
                .replace("$", "")
                .replace(".", "")
                .replace(",", "")
                .trim();

        if (s.isEmpty()) return null;
        try { return new BigDecimal(s); } catch (Exception e) { return null; }
    }

    /**
     * The match is on Value within the context client, among active products only.
     */
    private Integer getProductIdByValue(String value)  {
        String sql = "SELECT M_Product_ID FROM M_Product WHERE AD_Client_ID=? AND Value=? AND IsActive='Y'";
        return DB.getSQLValue(get_TrxName(), sql, Env.getAD_Client_ID(getCtx()), value);
    }

    private int getCurrencyPrecision(int C_Currency_ID)  {
        String sql = "SELECT StdPrecision FROM C_Currency WHERE C_Currency_ID=?";
        return DB.getSQLValue(get_TrxName(), sql, C_Currency_ID);
    }

    /**
     * A newly built price is not saved here; doIt fills in the prices and saves it.
     */
    private MProductPrice getOrCreateProductPrice(int M_PriceList_Version_ID, int M_Product_ID) {
        MProductPrice pp = new Query(getCtx(), MProductPrice.Table_Name,
                "M_PriceList_Version_ID=? AND M_Product_ID=?", get_TrxName())
                .setParameters(M_PriceList_Version_ID, M_Product_ID)
                .first();

        if (pp == null) {
            pp = new MProductPrice(getCtx(), 0, get_TrxName());
            pp.setM_PriceList_Version_ID(M_PriceList_Version_ID);
            pp.setM_Product_ID(M_Product_ID);
        }
        return pp;
    }

    // =========================
    // HTTP
    // =========================

    /**
     * Envía un JSONArray como body y devuelve un JSONObject.
     * Si la respuesta viene como array directo, lo envolvemos en {"output":[...]}
     */
    private JSONObject postJsonArray(String url, JSONArray bodyArr, int timeoutMs, String authToken) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        con.setConnectTimeout(timeoutMs);
        con.setReadTimeout(timeoutMs);
        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        con.setRequestProperty("Authorization", authToken);
        con.setDoOutput(true);

        try (OutputStream os = con.getOutputStream()) {
            os.write(bodyArr.toString().getBytes(StandardCharsets.UTF_8));
        }

        // Status 400 and above reads the error stream, so an error body is parsed like a normal
        // reply. An empty body becomes {}, which doIt reports as missing output. A body not
        // starting with { is parsed as an array, and invalid JSON throws out of doIt.
        int status = con.getResponseCode();
        String resp = readAll(status >= 400 ? con.getErrorStream() : con.getInputStream());
        if (resp == null || resp.trim().isEmpty()) resp = "{}";

        String trimmed = resp.trim();
        if (trimmed.startsWith("{")) {
            return new JSONObject(trimmed);
        } else {
            JSONArray arr = new JSONArray(trimmed);
            JSONObject wrap = new JSONObject();
            wrap.put("output", arr);
            return wrap;
        }
    }

    // =========================
    // Lógica de precios con dominio + mapping por URL
    // =========================

    /**
     * Recorre output[] y selecciona el mejor precio por codigo_producto PARA domainFilter.
     *
     * Precedencia:
     * 1) precio_especial
     * 2) precio_oferta
     * 3) precio
     *
     * code_principle:
     * - primero intenta mapear por URL (urlToProductCode)
     * - si no encuentra, usa output[i].codigo (fallback)
     */
    private Map<String, BigDecimal> computeBestPricesByDomain(JSONArray output,
            Map<String, String> urlToProductCode,
            String domainFilter) {

Map<String, BigDecimal> best = new HashMap<>();

for (int i = 0; i < output.length(); i++) {
JSONObject it = output.getJSONObject(i);

String url = it.optString("url", null);
// This is a plain substring check, so the domain may appear anywhere in the URL.
if (url == null || !url.contains(domainFilter)) continue;

String productCode = null;

// 1) principal: mapear por URL
if (urlToProductCode.containsKey(url)) {
productCode = urlToProductCode.get(url);
} else {
// 2) fallback: el campo codigo que manda el webhook
productCode = it.optString("codigo", null);
}

if (productCode == null || productCode.trim().isEmpty()) continue;
productCode = productCode.trim();

BigDecimal special = getNum(it, "precio_especial");
BigDecimal offer   = getNum(it, "precio_oferta");
BigDecimal normal  = getNum(it, "precio");

// Precedence applies within one result: a positive special price is used even if the normal price
// in the same result is lower.
BigDecimal candidate = null;
if (gtZero(special)) candidate = special;
else if (gtZero(offer)) candidate = offer;
else if (gtZero(normal)) candidate = normal;

// <-- IMPORTANTE: si no hay candidato válido, saltamos
if (!gtZero(candidate)) continue;

BigDecimal current = best.get(productCode);
// Across results for the same code, the lowest candidate wins. Example: two URLs mapped to one
// code with 21990 and 19990 keep 19990.
if (current == null || candidate.compareTo(current) < 0) {
best.put(productCode, candidate);
}
}

return best;
}

    /**
     * Lines are joined with no separator, and a null stream returns null, which postJsonArray
     * replaces with {}.
     */
    private String readAll(InputStream is) {
        if (is == null) return null;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String ln;
            while ((ln = br.readLine()) != null) sb.append(ln);
            return sb.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
