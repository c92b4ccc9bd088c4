/*
 * Picks one content item for a narration turn, either a product release note or a recent
 * current-affairs row, and skips keys the session has already shown. alternative sets the order of
 * intents: weather once, then a rotation over the other intents driven by how many non-weather
 * items were seen. choose resolves one intent against the release service or the
 * AJ_AI_TrainingCurrent table after checking the caller's role and organization. Each Item's key
 * starts with "release:" or "current:<category>:", and heading and the seen set use that prefix to
 * recognize it.
 */
package org.telnolia.ai.training;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.Properties;
import java.util.Set;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Time-limited contextual content used by guided training packages. */
public final class TrainingContent {
    private TrainingContent() {}

    /** Plain-text content for one narration turn. */
    public static final class Item {
        public final String key;
        public final String text;
        public final String attribution;
        public final String title;
        public final String summary;

        public Item(String key, String text, String attribution) {
            // The short form leaves title and summary as empty strings, not null.
            this(key, text, attribution, "", "");
        }

        public Item(String key, String text, String attribution, String title, String summary) {
            this.key = key;
            this.text = text;
            this.attribution = attribution;
            this.title = title;
            this.summary = summary;
        }
    }

    /** @return whether the launch date permits showing a product update. */
    public static boolean releaseEligible(boolean active, LocalDate launch, LocalDate today) {
        return TrainingNewsService.releaseEligible(active, launch, today);
    }

    /** @return whether a current story must be marked published before use. */
    public static boolean requiresPublication(String category) {
        return "TECHNOLOGY".equals(category) || "OTHER".equals(category);
    }

    /** Uses weather at most once, then rotates through the other content intents. */
    public static Item alternative(Properties ctx, Set<String> seen) throws Exception {
        // Weather is offered only while no weather key is in seen; once one has been shown, later
        // calls go straight to the rotation.
        boolean freshWeather = seen.stream().noneMatch(key -> key.startsWith("current:WEATHER:"));
        if (freshWeather) {
            Item weather = choose(ctx, "@WEATHER", seen);
            if (weather != null) return weather;
        }
        String[] intents = {"@NOVEDADES", "@CHILE", "@INTERNATIONAL", "@TECHNOLOGY"};
        // The rotation starts at the count of non-weather keys seen, modulo 4; with 5 such keys
        // the start is 1, giving @CHILE, @INTERNATIONAL, @TECHNOLOGY, @NOVEDADES. Returns null
        // once every intent is exhausted.
        int start = (int) seen.stream().filter(key -> !key.startsWith("current:WEATHER:")).count() % intents.length;
        for (int index = 0; index < intents.length; index++) {
            Item item = choose(ctx, intents[(start + index) % intents.length], seen);
            if (item != null) return item;
        }
        return null;
    }

    /** @return a neutral heading for the content item. */
    public static String heading(Item item) {
        // A null item gets a generic tip heading; "current:" categories without their own heading
        // fall back to a general current-affairs heading.
        if (item == null) return "Consejo para tu trabajo";
        if (item.key.startsWith("release:")) return "Novedades de Eureka";
        if (item.key.startsWith("current:WEATHER:")) return "El tiempo en Santiago";
        if (item.key.startsWith("current:TECHNOLOGY:")) return "Tecnología";
        return "Actualidad";
    }

    public static Item choose(Properties ctx, String intent, Set<String> seen) throws Exception {
        if (intent == null) return null;
        // The role check runs before either branch, so release notes also need a resolvable role.
        MRole role = AssistantSecurity.requireRole(ctx);
        // Intents are matched by substring, so a release token wins over any category token in the
        // same intent.
        boolean release = intent.contains("@NOVEDADES");
        if (release) {
            // Candidates are taken in the order the service returns them; the first release whose
            // key is not in seen is returned.
            for (TrainingNewsService.News candidate
                    : new TrainingNewsService().recentEligible(ctx, 20)) {
                String key = "release:" + candidate.id;
                if (seen.contains(key)) continue;
                return new Item(key, "Lanzado el " + candidate.launchDate
                        + ". " + candidate.title + ". " + candidate.subtitle + ". "
                        + TrainingNewsHtml.toPlainText(candidate.bodyHtml),
                        "Novedad de Eureka · " + candidate.launchDate);
            }
            return null;
        }
        String explicitCategory = null;
        // The first category found in this order wins; "@ACTUALIDAD" without a category searches
        // all categories.
        for (String category : new String[] {"WEATHER", "CHILE", "INTERNATIONAL",
                "TECHNOLOGY", "USD"}) {
            if (intent.contains("@" + category)) {
                explicitCategory = category;
                break;
            }
        }
        boolean newsRequest = intent.contains("@ACTUALIDAD") || explicitCategory != null;
        if (!newsRequest) return null;
        int client = Env.getAD_Client_ID(ctx), org = Env.getAD_Org_ID(ctx);
        if (!role.isOrgAccess(org, false)) throw new SecurityException(
                "La organización no está disponible para el rol conectado.");
        String where = " WHERE IsActive='Y'"
                + " AND (AD_Client_ID=0 OR AD_Client_ID=?)"
                + " AND (AD_Org_ID=0 OR AD_Org_ID=?)";
        // Parameters: 1 is the client, 2 the org, 3 the org again so weather rows must belong to
        // this org unless they are the system-level row from the fixed weather source, and 4 the
        // explicit category when there is one. Weather rows count for 3 hours after publication
        // and others for 5 days. Categories outside the four listed must also be flagged
        // published, matching requiresPublication.
        String select = "SELECT AJ_AI_TrainingCurrent_ID,Title,BodyText,SourceName,"
                + "SourceURL,PublishedAt,Category,"
                + "COALESCE(SummaryText,'') FROM AJ_AI_TrainingCurrent" + where
                + " AND PublishedAt>CURRENT_TIMESTAMP-CASE WHEN Category='WEATHER' THEN interval '3 hours' ELSE interval '5 days' END"
                + " AND ValidUntil>CURRENT_TIMESTAMP"
                + " AND PublishedAt<=CURRENT_TIMESTAMP"
                + " AND (Category IN ('CHILE','INTERNATIONAL','USD','WEATHER') OR IsPublished='Y')"
                + " AND (Category<>'WEATHER' OR AD_Org_ID=? OR (AD_Client_ID=0 AND AD_Org_ID=0 AND SourceURL='https://aviationweather.gov/api/data/metar?ids=SCEL&format=json'))"
                + (explicitCategory == null ? "" : " AND Category=?")
                + " ORDER BY PublishedAt DESC,AJ_AI_TrainingCurrent_ID DESC";
        // Only the 20 newest rows are scanned, so if all of them are in seen the method returns
        // null even when older unseen rows exist.
        try (PreparedStatement query = DB.prepareStatement(
                select + " FETCH FIRST 20 ROWS ONLY", null)) {
            query.setQueryTimeout(3);
            query.setInt(1, client); query.setInt(2, org); query.setInt(3, org);
            if (explicitCategory != null) query.setString(4, explicitCategory);
            try (ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    // The key pairs the Category column with the row id, the same shape that
                    // alternative and heading test.
                    String key = "current:" + rows.getString(7) + ":"
                            + rows.getInt(1);
                    if (seen.contains(key)) continue;
                    // The text is title then body; the attribution joins source name, publication
                    // date and source URL.
                    return new Item(key,
                            rows.getString(2) + ". " + rows.getString(3),
                            rows.getString(4) + " · "
                            + rows.getTimestamp(6).toLocalDateTime().toLocalDate()
                            + " · " + rows.getString(5),
                            rows.getString(2), rows.getString(8));
                }
            }
        }
        return null;
    }
}
