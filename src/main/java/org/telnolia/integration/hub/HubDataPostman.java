/*
 * Builds a collection v2.1 document with one GET request per HubData definition. collection walks
 * the definitions in list order, turning each one into an item. It adds two collection variables:
 * the base URL, prefilled with applicationUrl, and an empty bearer token. Each item's URL and auth
 * refer to those variables through double-brace placeholders, so the user fills in the token only
 * once. Query parameters come from the page size, the cursor and the definition's own parameter
 * names, and all of them start disabled.
 */
package org.telnolia.integration.hub;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts one or more HubData definitions into a ready-to-import Postman
 * collection. Every query field is optional and disabled by default.
 */
public final class HubDataPostman {
  private static final String SCHEMA = "https://schema.postman.com/json/collection/v2.1.0/collection.json";
  private static final String BASE_URL = "eureka_base_url";
  private static final String TOKEN = "eureka_token";

  private HubDataPostman() {
  }

  /**
   * An invalid code in any definition throws from item, so no partial collection is returned.
   */
  public static JSONObject collection(final String hubName,
      final List<HubDataDefinitions.Definition> definitions, final String applicationUrl) {
    final JSONArray items = new JSONArray();
    for (final HubDataDefinitions.Definition definition : definitions) {
      items.put(item(definition));
    }
    final JSONObject info = new JSONObject()
        .put("name", hubName + " · Eureka")
        .put("schema", SCHEMA)
        .put("description", "Completa eureka_token con un token vigente de un usuario autorizado. " +
            "En Eureka, cada definición debe estar activa y tener habilitada la consulta API.");
    return new JSONObject()
        .put("info", info)
        .put("variable", new JSONArray()
            .put(variable(BASE_URL, applicationUrl,
                "Dirección de Eureka, incluido el contexto de la aplicación y sin barra final."))
            .put(variable(TOKEN, "", "Token Bearer de Eureka. Completa el valor en Postman.")))
        .put("item", items);
  }

  private static JSONObject item(final HubDataDefinitions.Definition definition) {
    final String code = definition.code;
    // The code becomes a URL path segment, so it is validated before use.
    if (!HubDataDefinitions.isValidCode(code)) {
      throw new IllegalArgumentException("La definición tiene un código de API inválido.");
    }
    // limite is prefilled with the definition's page size but disabled, so it is not sent unless
    // the user enables it.
    final JSONArray query = new JSONArray()
        .put(optionalParameter("limite", Integer.toString(definition.pageSize),
            "Registros por página. Por defecto, Eureka usa el tamaño guardado en la definición."))
        .put(optionalParameter("cursor", "",
            "Usa el valor de siguiente_cursor de la respuesta anterior. Déjalo deshabilitado para la primera página."));
    // definition.json is parsed as a JSON object, and malformed text throws a JSONException.
    final JSONObject definitionJson = new JSONObject(definition.json);
    final JSONObject parameters = definitionJson.optJSONObject("parameters");
    if (parameters != null) {
      // Parameter names are sorted so the query list order is stable, and their values are left
      // empty.
      parameters.keySet().stream().sorted().forEach(name -> query.put(optionalParameter(name, "",
          "Filtro de consulta configurado en Eureka.")));
    }
    // Example: code ventas gives raw {{eureka_base_url}}/api/v1/data/ventas and the path segments
    // api, v1, data and ventas.
    final String route = "/api/v1/data/" + code;
    // substring(1) drops the leading slash so that split does not yield an empty first segment.
    final JSONObject url = new JSONObject()
        .put("raw", "{{" + BASE_URL + "}}" + route)
        .put("host", new JSONArray().put("{{" + BASE_URL + "}}"))
        .put("path", new JSONArray(route.substring(1).split("/")))
        .put("query", query);
    // The token value is the collection variable placeholder, which is resolved when the request
    // is sent.
    final JSONObject bearer = new JSONObject()
        .put("type", "bearer")
        .put("bearer", new JSONArray().put(new JSONObject()
            .put("key", "token")
            .put("value", "{{" + TOKEN + "}}")
            .put("type", "string")));
    final JSONObject request = new JSONObject()
        .put("method", "GET")
        .put("url", url)
        .put("auth", bearer)
        .put("header", new JSONArray().put(new JSONObject()
            .put("key", "Accept")
            .put("value", "application/json")))
        .put("description",
            "Habilita los parámetros que quieras enviar. Si siguiente_cursor tiene valor, puedes usarlo para consultar la siguiente página.");
    return new JSONObject().put("name", "Consultar " + definition.name).put("request", request);
  }

  private static JSONObject optionalParameter(final String key, final String value,
      final String description) {
    // Setting disabled to true keeps the parameter in the request template without sending it.
    return new JSONObject().put("key", key).put("value", value).put("disabled", true)
        .put("description", description);
  }

  private static JSONObject variable(final String key, final String value,
      final String description) {
    // Collection variables are always typed as strings, including the empty token.
    return new JSONObject().put("key", key).put("value", value).put("type", "string")
        .put("description", description);
  }
}
