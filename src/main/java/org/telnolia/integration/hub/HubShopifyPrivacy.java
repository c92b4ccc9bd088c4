/*
 * Accepts Shopify privacy webhooks for customer data requests, customer redaction and shop
 * redaction, and keeps each one until a user resolves it. receive checks the HMAC signature,
 * topic, event id and shop, and cuts the JSON body down to the identifiers needed to act on it. It
 * encrypts that reduced text and inserts one row per topic, shop id and event id in its own
 * transaction. For authorized users, pending lists unresolved rows and details decrypts one of
 * them. resolve marks a row and clears its ciphertext, so details works only until resolve
 * succeeds.
 */
package org.telnolia.integration.hub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.SecureEngine;
import org.compiere.util.Trx;
import org.json.JSONArray;
import org.json.JSONObject;

/** Receives and queues Shopify privacy compliance requests in adempiere. */
public final class HubShopifyPrivacy {
  /** Largest accepted compliance message. */
  public static final int MAX_BODY = 256 * 1024;
  /**
   * verify rejects any topic outside this set before the body is parsed.
   */
  private static final Set<String> TOPICS =
      Set.of("customers/data_request", "customers/redact", "shop/redact");

  private HubShopifyPrivacy() {}

  /** A pending Shopify privacy request. */
  public record Request(
      String id,
      String topic,
      String shop,
      String shopId,
      Timestamp received,
      Timestamp due) {}

  /**
   * Only details is encrypted; event id, topic, shop and shop id go into plain columns that form
   * the conflict key and feed the listing.
   */
  record Delivery(String eventId, String topic, String shop, String shopId, String details) {}

  /** Authenticates the request before queueing it encrypted. */
  public static void receive(
      byte[] body, String signature, String topic, String shop, String event) {
    // The pattern accepts exactly 44 base64 characters ending in one '=', which is how a 32-byte
    // digest encodes, and it rejects bad input before the secret is loaded.
    if (signature == null || !signature.matches("[a-zA-Z0-9+/]{43}=")) {
      throw new SecurityException();
    }
    Delivery delivery =
        verify(body, signature, topic, shop, event, HubShopifySettings.app().secret());
    // The ciphertext must differ from the input, must not start with "xyz" and must decrypt back
    // to the same text; if any check fails, nothing is stored.
    String encrypted = SecureEngine.encrypt(delivery.details());
    if (encrypted == null
        || encrypted.equals(delivery.details())
        || encrypted.startsWith("xyz")
        || !delivery.details().equals(SecureEngine.decrypt(encrypted))) {
      throw new IllegalStateException("No está disponible el cifrado de solicitudes de privacidad.");
    }
    // A failed insert is rolled back and rethrown wrapped, and close runs on every path; verify
    // runs outside this try, so its exceptions propagate unchanged.
    Trx tx = Trx.get(Trx.createTrxName("ShopifyPrivacy"), true);
    try {
      save(tx.getConnection(), delivery, encrypted);
      tx.commit(true);
    } catch (SQLException | RuntimeException ex) {
      tx.rollback();
      throw new IllegalStateException("No se pudo registrar la solicitud de privacidad.", ex);
    } finally {
      tx.close();
    }
  }

  /**
   * Checks run in order: signature over the raw bytes, then size, topic and event id, then the
   * shop named in the body against the caller's shop, so an unsigned body is never parsed.
   */
  static Delivery verify(
      byte[] body, String signature, String topic, String shop, String event, String secret) {
    // The pattern guard runs before decode, so malformed base64 gives SecurityException instead of
    // a decoder error; MessageDigest.isEqual compares the digests.
    if (signature == null
        || !signature.matches("[a-zA-Z0-9+/]{43}=")
        || !MessageDigest.isEqual(
            HubShopifyOAuth.hmac(secret, body), Base64.getDecoder().decode(signature))) {
      throw new SecurityException();
    }
    // The body must be 1 to 262144 bytes, and the event id 1 to 128 letters, digits, underscores
    // or hyphens.
    if (body.length == 0
        || body.length > MAX_BODY
        || topic == null
        || !TOPICS.contains(topic)
        || event == null
        || !event.matches("[A-Za-z0-9_-]{1,128}")) {
      throw new IllegalArgumentException("Solicitud de privacidad inválida.");
    }
    JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
    String actualShop = HubShopifyInstall.shop(json.getString("shop_domain"));
    if (!actualShop.equals(shop)) {
      throw new IllegalArgumentException("La tienda del aviso no coincide.");
    }
    String shopId = identifier(json.get("shop_id"));
    // Keep only the identifiers needed to attend the request.
    JSONObject details = new JSONObject();
    // A missing data_request, customer or order array throws JSONException, rejecting the
    // delivery; shop/redact keeps an empty object and must carry no customer or order fields.
    if ("customers/data_request".equals(topic)) {
      details.put("data_request_id", identifier(json.getJSONObject("data_request").get("id")));
      details.put("orders", orderIds(json.getJSONArray("orders_requested")));
      details.put("customer", customer(json.getJSONObject("customer")));
    } else if ("customers/redact".equals(topic)) {
      details.put("orders", orderIds(json.getJSONArray("orders_to_redact")));
      details.put("customer", customer(json.getJSONObject("customer")));
    } else if (json.has("customer")
        || json.has("orders_requested")
        || json.has("orders_to_redact")) {
      throw new IllegalArgumentException("El cuerpo no corresponde a una solicitud de tienda.");
    }
    return new Delivery(event, topic, actualShop, shopId, details.toString());
  }

  /**
   * Keeps a non-null id plus email and phone only when they are non-blank strings of at most 320
   * characters; for example {"id":null,"email":""} keeps nothing and is rejected.
   */
  private static JSONObject customer(JSONObject customer) {
    JSONObject retained = new JSONObject();
    if (!customer.isNull("id")) {
      retained.put("id", identifier(customer.get("id")));
    }
    for (String key : List.of("email", "phone")) {
      Object value = customer.opt(key);
      if (value instanceof String text && !text.isBlank()) {
        if (text.length() > 320) {
          throw new IllegalArgumentException();
        }
        retained.put(key, text);
      }
    }
    if (retained.isEmpty()) {
      throw new IllegalArgumentException("Shopify no identificó al cliente.");
    }
    return retained;
  }

  private static JSONArray orderIds(JSONArray values) {
    JSONArray retained = new JSONArray();
    // Over 10,000 entries is rejected before copying, and one invalid entry rejects the whole
    // delivery.
    if (values.length() > 10_000) {
      throw new IllegalArgumentException();
    }
    for (Object value : values) {
      retained.put(identifier(value));
    }
    return retained;
  }

  /**
   * Accepts a Number or String whose text is 1 to 20 digits with no leading zero: 123 gives "123",
   * while "007", "0" and 12.0 ("12.0") fail; null fails the type test before toString is called.
   */
  private static String identifier(Object value) {
    if (!(value instanceof Number) && !(value instanceof String)
        || !value.toString().matches("[1-9][0-9]{0,19}")) {
      throw new IllegalArgumentException();
    }
    return value.toString();
  }

  /**
   * ON CONFLICT makes a redelivered event a no-op, so a repeat delivery still succeeds without a
   * second row; committing is left to the caller's transaction.
   */
  static void save(Connection connection, Delivery delivery, String encrypted)
      throws SQLException {
    try (PreparedStatement statement =
        connection.prepareStatement(
            """
            INSERT INTO adempiere.AJ_ShopifyPrivacyRequest
                   (EventId, Topic, ShopDomain, ShopId, RequestEncrypted)
            VALUES (?, ?, ?, ?, ?)
            ON CONFLICT (Topic, ShopId, EventId) DO NOTHING
            """)) {
      statement.setString(1, delivery.eventId());
      statement.setString(2, delivery.topic());
      statement.setString(3, delivery.shop());
      statement.setString(4, delivery.shopId());
      statement.setString(5, encrypted);
      statement.executeUpdate();
    }
  }

  /** Lists up to 100 pending requests without their details. */
  public static List<Request> pending(Properties ctx) {
    // Oldest first, at most 100 rows; later requests appear as earlier ones are resolved, and due
    // is computed in SQL as Received plus 30 days.
    return AssistantSecurity.readAuthorized(
        ctx,
        () -> {
          HubGlobalSettings.require(ctx);
          List<Request> requests = new ArrayList<>();
          try (PreparedStatement statement =
                  DB.prepareStatement(
                      """
                      SELECT EventId,Topic,ShopDomain,ShopId,Received,Received+interval '30 days'
                      FROM adempiere.AJ_ShopifyPrivacyRequest
                      WHERE Resolved IS NULL
                      ORDER BY Received,ShopId,Topic,EventId LIMIT 100
                      """,
                      null);
              ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
              requests.add(
                  new Request(
                      rows.getString(1),
                      rows.getString(2),
                      rows.getString(3),
                      rows.getString(4),
                      rows.getTimestamp(5),
                      rows.getTimestamp(6)));
            }
          } catch (SQLException ex) {
            throw new IllegalStateException("No se pudieron consultar las solicitudes de privacidad.", ex);
          }
          // Re-check access after the query.
          HubGlobalSettings.require(ctx);
          // Returns an unmodifiable copy.
          return List.copyOf(requests);
        });
  }

  /** Decrypts the details of one pending request. */
  public static String details(Properties ctx, Request request) {
    // The lookup matches only unresolved rows, and a resolved row has no ciphertext, so such a
    // request gives "no longer pending"; shop_id and shop_domain come from the Request, not from
    // the encrypted text.
    return AssistantSecurity.readAuthorized(
        ctx,
        () -> {
          HubGlobalSettings.require(ctx);
          String encrypted =
              DB.getSQLValueStringEx(
                  null,
                  """
                  SELECT RequestEncrypted FROM adempiere.AJ_ShopifyPrivacyRequest
                  WHERE Topic=? AND ShopId=? AND EventId=? AND Resolved IS NULL
                  """,
                  request.topic(),
                  request.shopId(),
                  request.id());
          if (encrypted == null) {
            throw new IllegalArgumentException("La solicitud ya no está pendiente.");
          }
          JSONObject details =
              new JSONObject(SecureEngine.decrypt(encrypted))
                  .put("shop_id", request.shopId())
                  .put("shop_domain", request.shop());
          HubGlobalSettings.require(ctx);
          return details.toString(2);
        });
  }

  /** Resolves a request and clears its encrypted details. */
  public static void resolve(Properties ctx, Request request, boolean retain) {
    // An access request cannot be closed as retained; the update clears the ciphertext and records
    // the user, the time and either RETAINED or ATTENDED.
    HubGlobalSettings.require(ctx);
    if (retain && "customers/data_request".equals(request.topic())) {
      throw new IllegalArgumentException(
          "Una solicitud de acceso requiere entregar la información solicitada.");
    }
    Trx tx = Trx.get(Trx.createTrxName("ShopifyPrivacyResolution"), true);
    try {
      int changed =
          DB.executeUpdateEx(
              """
              UPDATE adempiere.AJ_ShopifyPrivacyRequest
              SET RequestEncrypted=NULL,Resolved=now(),ResolvedBy=?,Resolution=?
              WHERE Topic=? AND ShopId=? AND EventId=? AND Resolved IS NULL
              """,
              new Object[] {
                Env.getAD_User_ID(ctx),
                retain ? "RETAINED" : "ATTENDED",
                request.topic(),
                request.shopId(),
                request.id()
              },
              tx.getTrxName());
      // Zero rows means another call already resolved it or it never existed; the exception is
      // rolled back and rewrapped as IllegalStateException by the catch below.
      if (changed != 1) {
        throw new IllegalArgumentException("La solicitud ya no está pendiente.");
      }
      // Abort if authorization was withdrawn while this statement was running.
      HubGlobalSettings.require(ctx);
      tx.commit(true);
    } catch (SQLException | RuntimeException ex) {
      tx.rollback();
      throw new IllegalStateException("No se pudo resolver la solicitud de privacidad.", ex);
    } finally {
      tx.close();
    }
  }
}
