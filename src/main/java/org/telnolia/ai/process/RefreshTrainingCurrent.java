/*
 * Server process behind FAWZI_REFRESH_CURRENT, which TrainingCurrentRefresh runs in the System
 * context when the current sources are missing. It reads the latest METAR of Santiago airport
 * (SCEL) from aviationweather.gov and keeps it as the System WEATHER row of AJ_AI_TrainingCurrent,
 * valid for three hours from the observation, under the SourceURL the readers look for.
 */
package org.telnolia.ai.process;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;

import org.compiere.model.MSysConfig;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.json.JSONArray;
import org.json.JSONObject;

/** Refreshes the current weather of Santiago for Fawzi; runs only from System. */
public class RefreshTrainingCurrent extends SvrProcess {
  /** The source the readers match in SourceURL. */
  public static final String METAR_URL = "https://aviationweather.gov/api/data/metar?ids=SCEL&format=json";
  /** Setting that points the request elsewhere; the stored SourceURL stays METAR_URL. */
  public static final String SYSCONFIG_METAR_URL = "EUREKA_TRAINING_METAR_URL";
  /**
   * fetch reads one byte more than this cap, so an oversized reply is detected instead of being
   * cut off silently; exactly 256,000 bytes is accepted.
   */
  private static final int MAX_RESPONSE_BYTES = 256_000;

  @Override
  protected void prepare() {}

  @Override
  protected String doIt() throws Exception {
    // The row is written with AD_Client_ID 0, so only a run in the System client may write it.
    if (getAD_Client_ID() != 0)
      throw new SecurityException("La actualidad de Fawzi se actualiza desde System.");
    JSONObject metar = fetch();
    // obsTime is in epoch seconds; it sets PublishedAt, the end of validity three hours later, and
    // the content key.
    Instant observed = Instant.ofEpochSecond(metar.getLong("obsTime"));
    StringBuilder body = new StringBuilder();
    // Temperature and wind are each skipped when absent or JSON null. The raw report is always
    // appended, with a separator only when something comes before it, for example "Temperatura
    // 12,5 °C · viento 5 nudos · " followed by the raw text.
    if (metar.has("temp") && !metar.isNull("temp"))
      body.append("Temperatura ").append(decimal(metar.get("temp"))).append(" °C");
    if (metar.has("wspd") && !metar.isNull("wspd"))
      body.append(body.length() > 0 ? " · " : "").append("viento ").append(metar.get("wspd")).append(" nudos");
    body.append(body.length() > 0 ? " · " : "").append(metar.optString("rawOb"));
    String title = "Tiempo actual en Santiago (" + metar.optString("icaoId", "SCEL") + ")";
    // The upsert is keyed on client, org and ContentKey, and ContentKey holds the observation
    // time. Running again for the same observation only refreshes the texts, Updated and
    // FetchedAt, and leaves PublishedAt and ValidUntil as first written; a newer observation adds
    // a new row.
    DB.executeUpdateEx(
        "INSERT INTO adempiere.AJ_AI_TrainingCurrent (AJ_AI_TrainingCurrent_ID,AD_Client_ID,AD_Org_ID,CreatedBy,UpdatedBy,"
            + "Category,Title,BodyText,SourceName,SourceURL,PublishedAt,FetchedAt,ValidUntil,IsPublished,ContentKey,SummaryText) "
            + "VALUES(nextval('adempiere.aj_ai_trainingcurrent_seq'),0,0,?,?,'WEATHER',?,?,?,?,?,?,?,'Y',?,?) "
            + "ON CONFLICT (AD_Client_ID,AD_Org_ID,ContentKey) DO UPDATE SET Title=EXCLUDED.Title,"
            + "BodyText=EXCLUDED.BodyText,SummaryText=EXCLUDED.SummaryText,Updated=CURRENT_TIMESTAMP,"
            + "UpdatedBy=EXCLUDED.UpdatedBy,FetchedAt=EXCLUDED.FetchedAt",
        new Object[] {getAD_User_ID(), getAD_User_ID(), title, body.toString(), "Aviation Weather Center (NOAA)",
            METAR_URL, Timestamp.from(observed), new Timestamp(System.currentTimeMillis()),
            Timestamp.from(observed.plus(Duration.ofHours(3))), "metar:SCEL:" + observed.getEpochSecond(),
            metar.optString("rawOb")},
        get_TrxName());
    return title + ": " + body;
  }

  private static JSONObject fetch() throws IOException {
    // The setting can redirect the request, but the stored SourceURL is always METAR_URL.
    String url = MSysConfig.getValue(SYSCONFIG_METAR_URL, METAR_URL);
    HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
    connection.setConnectTimeout(4_000);
    connection.setReadTimeout(10_000);
    connection.setRequestProperty("Accept", "application/json");
    try {
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK)
        throw new IOException("aviationweather.gov respondió con HTTP " + status + ".");
      byte[] data = connection.getInputStream().readNBytes(MAX_RESPONSE_BYTES + 1);
      if (data.length > MAX_RESPONSE_BYTES)
        throw new IOException("La respuesta de aviationweather.gov excede el tamaño esperado.");
      JSONArray reports = new JSONArray(new String(data, StandardCharsets.UTF_8));
      // Only the first report is used. It must carry obsTime, which doIt reads with getLong.
      if (reports.length() == 0 || !reports.getJSONObject(0).has("obsTime"))
        throw new IOException("aviationweather.gov no entregó observaciones de SCEL.");
      return reports.getJSONObject(0);
    } finally {
      connection.disconnect();
    }
  }

  private static String decimal(Object value) {
    // Formats numbers for Spanish text: 12.50 becomes 12,5, and 20.0 becomes 20, because
    // toPlainString turns the stripped 2E+1 back into 20.
    return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString().replace('.', ',');
  }
}
