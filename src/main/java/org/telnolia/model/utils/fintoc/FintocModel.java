/*
 * Wraps three read-only GET endpoints of a remote banking API and turns their JSON replies into
 * link, account and movement objects. Each public getter builds a URL from the stored token (and,
 * for movements, the account id and page size), hands it to fetchJsonArray, which sends the
 * request and passes the body to parseJsonArray. The resulting array is walked element by element:
 * entries that are not objects are logged and skipped, and each object goes to a parser that fills
 * setters through the optional-field helpers. Parsers call one another because links nest accounts
 * and institutions, and movements nest holder accounts. The only mutable state is the page size,
 * which is read each time movements are fetched.
 */
package org.telnolia.model.utils.fintoc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonStreamParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * Clase que gestiona las operaciones relacionadas con la API de Fintoc, incluyendo enlaces,
 * cuentas y movimientos.
 */
public class FintocModel {

    private static final Logger log = Logger.getLogger(FintocModel.class.getName());
    /**
     * Appended to every URL: as a path segment for links, and as the link_token query parameter
     * for accounts and movements.
     */
    private final String token;
    /**
     * Sent unchanged as the Authorization header of every request.
     */
    private final String apiKey;
    /**
     * Created once in the constructor and reused for every request; send blocks the calling thread
     * until the body has arrived.
     */
    private final HttpClient httpClient;

    /**
     * Used only by getMovements as the per_page query value; starts at 30.
     */
    private int itemPerPage;

    /**
     * Constructor de la clase FintocModel.
     *
     * @param token  Token de acceso para la API.
     * @param apiKey Clave de autenticación de la API.
     */
    public FintocModel(String token, String apiKey) {
        this.token = token;
        this.apiKey = apiKey;
        this.httpClient = HttpClient.newHttpClient();
        this.itemPerPage = 30;
    }

    /**
     * Obtiene la lista de enlaces desde la API.
     *
     * @return Lista de enlaces (FintocLink).
     */
    public List<FintocLink> getLinks() {
        // Here the token is a path segment, so the reply may be a single object; parseJsonArray
        // wraps such an object so the loop below sees exactly one element.
        JsonArray links = fetchJsonArray("https://api.fintoc.com/v1/links/" + token);
        // A null here covers a failed request, an empty body and a body that is neither an array
        // nor an object, so the caller cannot tell failure from no data. The list returned is
        // immutable.
        if (links == null) {
            log.warning("No se encontraron enlaces para el token proporcionado.");
            return List.of();
        }

        List<FintocLink> linkList = new ArrayList<>();
        for (JsonElement link : links) {
            if (link == null || !link.isJsonObject()) {
                log.warning("Elemento de enlace inválido o nulo: " + link);
                continue;
            }
            linkList.add(parseFintocLink(link.getAsJsonObject()));
        }
        return linkList;
    }

    /**
     * Obtiene la lista de cuentas desde la API.
     *
     * @return Lista de cuentas (FintocAccount).
     */
    public List<FintocAccount> getAccounts() {
        // Same pattern as getLinks, with the token passed as a query parameter instead of a path
        // segment.
        JsonArray accounts = fetchJsonArray("https://api.fintoc.com/v1/accounts/?link_token=" + token);
        if (accounts == null) {
            log.warning("No se encontraron cuentas para el token proporcionado.");
            return List.of();
        }

        List<FintocAccount> accountList = new ArrayList<>();
        for (JsonElement account : accounts) {
            if (account == null || !account.isJsonObject()) {
                log.warning("Elemento de cuenta inválido o nulo: " + account);
                continue;
            }
            accountList.add(parseFintocAccount(account.getAsJsonObject()));
        }
        return accountList;
    }

    /**
     * Obtiene la lista de movimientos para una cuenta específica.
     *
     * @param accountId ID de la cuenta.
     * @return Lista de movimientos (FintocMovement).
     */
    public List<FintocMovement> getMovements(String accountId) {
        // One request per call, using whatever itemPerPage holds at that moment; the account id
        // and the token are concatenated into the URL as they are.
        JsonArray movements = fetchJsonArray("https://api.fintoc.com/v1/accounts/" + accountId + "/movements?link_token=" + token + "&per_page=" + this.itemPerPage);
        if (movements == null) {
            log.warning("No se encontraron movimientos para la cuenta ID: " + accountId);
            return List.of();
        }

        List<FintocMovement> movementList = new ArrayList<>();
        for (JsonElement movement : movements) {
            if (movement == null || !movement.isJsonObject()) {
                log.warning("Elemento de movimiento inválido o nulo: " + movement);
                continue;
            }
            movementList.add(parseFintocMovement(movement.getAsJsonObject()));
        }
        return movementList;
    }

    /**
     * Realiza una solicitud HTTP GET y devuelve el cuerpo de la respuesta como un JsonArray.
     *
     * @param url URL de la API.
     * @return JsonArray con los datos obtenidos, o null si ocurre un error.
     */
    private JsonArray fetchJsonArray(String url) {
        // Any exception is caught, including an IllegalArgumentException from URI.create when the
        // token or id holds characters a URI cannot contain. All of these end as a logged null.
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("accept", "application/json")
                    .header("Authorization", apiKey)
                    .GET()
                    .build();

            // A reply outside the 2xx range is logged and ends as null; otherwise the body alone
            // decides the result.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                log.severe("Error al obtener datos de la API: HTTP " + response.statusCode());
                return null;
            }
            return parseJsonArray(response.body());

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.severe("Error al obtener datos de la API: " + e.getMessage());
            return null;
        } catch (Exception e) {
            log.severe("Error al obtener datos de la API: " + e.getMessage());
            return null;
        }
    }

    /**
     * Analiza una cadena JSON y la convierte en un JsonArray.
     *
     * @param jsonString Cadena de texto en formato JSON.
     * @return JsonArray representado por la cadena, o null si no es válido.
     */
    private JsonArray parseJsonArray(String jsonString) {
        try {
            // Only the first top-level JSON value is read; anything after it in the body is
            // ignored.
            JsonStreamParser parser = new JsonStreamParser(jsonString);

            // An empty body has no value, so it yields null rather than an empty array.
            if (!parser.hasNext()) {
                return null; // Si no hay datos en el JSON.
            }

            // For example, "[{...},{...}]" returns an array of two, and "{...}" is wrapped into an
            // array of one. A primitive such as 42 or a literal null falls through both branches
            // to the final null.
            JsonElement element = parser.next();
            if (element.isJsonArray()) {
                return element.getAsJsonArray(); // Si es un arreglo, lo devolvemos directamente.
            } else if (element.isJsonObject()) {
                // Si es un objeto único, lo envolvemos en un JsonArray.
                JsonArray jsonArray = new JsonArray();
                jsonArray.add(element.getAsJsonObject());
                return jsonArray;
            }

        } catch (Exception e) {
            // Malformed JSON surfaces here as a parse exception and is logged; the method then
            // returns null.
            log.severe("Error al parsear JSON a JsonArray: " + e.getMessage());
        }

        return null; // Retorna null si no hay JSON válido.
    }


    /**
     * Convierte un objeto JSON en un objeto FintocLink.
     *
     * @param linkObj Objeto JSON que representa un enlace.
     * @return FintocLink reconstruido desde el JSON.
     */
    private FintocLink parseFintocLink(JsonObject linkObj) {
        // Every field read through a helper stays null when its key is absent or set to JSON null.
        FintocLink link = new FintocLink();
        link.setId(getOptionalString(linkObj, "id"));
        link.setObject(getOptionalString(linkObj, "object"));
        link.setUsername(getOptionalString(linkObj, "username"));
        link.setHolderId(getOptionalString(linkObj, "holder_id"));
        link.setLinkToken(getOptionalString(linkObj, "link_token"));
        link.setMode(getOptionalString(linkObj, "mode"));
        // An absent "active" key gives false.
        link.setActive(linkObj.has("active") && linkObj.get("active").getAsBoolean());
        link.setStatus(getOptionalString(linkObj, "status"));
        link.setHolderType(getOptionalString(linkObj, "holder_type"));
        link.setCreatedAt(getOptionalDate(linkObj, "created_at"));

        // The nested object is delegated; parseFintocInstitution logs and returns null when it
        // receives null.
        if (linkObj.has("institution") && !linkObj.get("institution").isJsonNull()) {
            link.setInstitution(parseFintocInstitution(linkObj.getAsJsonObject("institution")));
        }

        // Nested accounts reuse the top-level account parser. Non-object entries are dropped
        // without a log entry, so [{...}, null, {...}] yields two accounts. When the key is
        // missing or is not an array, setAccounts is not called.
        if (linkObj.has("accounts") && linkObj.get("accounts").isJsonArray()) {
            JsonArray accountsArray = linkObj.getAsJsonArray("accounts");
            List<FintocAccount> accounts = new ArrayList<>();
            for (JsonElement account : accountsArray) {
                if (account.isJsonObject()) {
                    accounts.add(parseFintocAccount(account.getAsJsonObject()));
                }
            }
            link.setAccounts(accounts);
        }

        return link;
    }

    /**
     * Convierte un objeto JSON en un objeto FintocAccount.
     *
     * @param accountObj Objeto JSON que representa una cuenta.
     * @return FintocAccount reconstruido desde el JSON.
     */
    private FintocAccount parseFintocAccount(JsonObject accountObj) {
        FintocAccount account = new FintocAccount();
        account.setId(getOptionalString(accountObj, "id"));
        account.setObject(getOptionalString(accountObj, "object"));
        account.setName(getOptionalString(accountObj, "name"));
        account.setOfficialName(getOptionalString(accountObj, "official_name"));
        account.setNumber(getOptionalString(accountObj, "number"));
        account.setHolderId(getOptionalString(accountObj, "holder_id"));
        account.setHolderName(getOptionalString(accountObj, "holder_name"));
        account.setType(getOptionalString(accountObj, "type"));
        account.setCurrency(getOptionalString(accountObj, "currency"));
        // Parsed with the same ISO date-time rules as every other timestamp in this class.
        account.setRefreshedAt(getOptionalDate(accountObj, "refreshed_at"));

        // "available" and "current" are read directly, without the presence check the helpers do,
        // so they must exist whenever "balance" is an object. "limit" goes through the optional
        // helper, an absent or null limit counting as 0, and the three values are passed to the
        // constructor in that order. An absent or null balance leaves it unset.
        if (accountObj.has("balance") && !accountObj.get("balance").isJsonNull()) {
            JsonObject balanceObj = accountObj.getAsJsonObject("balance");
            FintocBalance balance = new FintocBalance(
                    balanceObj.get("available").getAsDouble(),
                    balanceObj.get("current").getAsDouble(),
                    Objects.requireNonNullElse(getOptionalDouble(balanceObj, "limit"), 0.0)
            );
            account.setBalance(balance);
        }

        return account;
    }

    /**
     * Convierte un objeto JSON en un objeto FintocMovement.
     *
     * @param movementObj Objeto JSON que representa un movimiento.
     * @return FintocMovement reconstruido desde el JSON.
     */
    private FintocMovement parseFintocMovement(JsonObject movementObj) {
        FintocMovement movement = new FintocMovement();
        movement.setId(getOptionalString(movementObj, "id"));
        // "amount" and "pending" are treated as required: they are read without a presence check,
        // unlike the other fields.
        movement.setAmount(movementObj.get("amount").getAsDouble());
        movement.setPostDate(getOptionalDate(movementObj, "post_date"));
        movement.setTransactionDate(getOptionalDate(movementObj, "transaction_date"));
        movement.setDescription(getOptionalString(movementObj, "description"));
        movement.setCurrency(getOptionalString(movementObj, "currency"));
        movement.setReferenceId(getOptionalString(movementObj, "reference_id"));
        movement.setType(getOptionalString(movementObj, "type"));
        movement.setPending(movementObj.get("pending").getAsBoolean());
        movement.setComment(getOptionalString(movementObj, "comment"));

        // Both keys must be present. The recipient takes precedence, and the sender is used only
        // when the recipient is JSON null. If both are null, no holder account is set.
        if (!movementObj.get("recipient_account").isJsonNull()) {
            movement.setHolderAccount(parseFintocHolderAccount(movementObj.getAsJsonObject("recipient_account")));
        } else if (!movementObj.get("sender_account").isJsonNull()) {
            movement.setHolderAccount(parseFintocHolderAccount(movementObj.getAsJsonObject("sender_account")));
        }

        return movement;
    }

    /**
     * Convierte un objeto JSON en un objeto FintocInstitution.
     *
     * @param institutionObj Objeto JSON que representa una institución.
     * @return FintocInstitution reconstruido desde el JSON.
     */
    private FintocInstitution parseFintocInstitution(JsonObject institutionObj) {
        // Returns null for a null input, so callers such as parseFintocLink can pass an
        // institution straight through.
        if (institutionObj == null || institutionObj.isJsonNull()) {
            log.warning("El objeto institución es nulo o inválido.");
            return null;
        }

        FintocInstitution institution = new FintocInstitution();
        institution.setId(getOptionalString(institutionObj, "id"));
        institution.setName(getOptionalString(institutionObj, "name"));
        institution.setCountry(getOptionalString(institutionObj, "country"));
        return institution;
    }

    /**
     * Convierte un objeto JSON en un objeto FintocHolderAccount.
     *
     * @param holderObj Objeto JSON que representa una cuenta de titular.
     * @return FintocHolderAccount reconstruido desde el JSON, o null si el JSON es inválido.
     */
    private FintocHolderAccount parseFintocHolderAccount(JsonObject holderObj) {
        if (holderObj == null || holderObj.isJsonNull()) {
            log.warning("El objeto institución es nulo o inválido.");
            return null;
        }
        FintocHolderAccount holder = new FintocHolderAccount();
        holder.setHolderId(getOptionalString(holderObj, "holder_id"));
        holder.setHolderName(getOptionalString(holderObj, "holder_name"));
        holder.setNumber(getOptionalString(holderObj, "number"));

        // Like parseFintocLink, this method checks for JSON null before delegating, so an
        // explicit null institution simply leaves the field unset.
        if (holderObj.has("institution") && !holderObj.get("institution").isJsonNull()) {
            holder.setInstitution(parseFintocInstitution(
                    holderObj.getAsJsonObject("institution")
            ));
        }

        return holder;
    }

    /**
     * Returns null for an absent key or a JSON null value. A numeric value comes back as its text,
     * so 123 becomes "123".
     */
    private String getOptionalString(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null;
    }

    /**
     * ISO_DATE_TIME also accepts a trailing offset or zone; the offset is dropped and only the
     * local date and time are kept. A value without a time part throws DateTimeParseException,
     * which this class does not catch, so the exception leaves the public getter.
     */
    private LocalDateTime getOptionalDate(JsonObject obj, String key) {
        return (obj.has(key) && !obj.get(key).isJsonNull())
                ? LocalDateTime.parse(obj.get(key).getAsString(), DateTimeFormatter.ISO_DATE_TIME)
                : null;
    }

    /**
     * Returns a boxed Double so that an absent key or a JSON null value can be reported as null.
     */
    private Double getOptionalDouble(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsDouble() : null;
    }

    public int getItemPerPage() {
        return itemPerPage;
    }

    /**
     * Takes effect on the next getMovements call. There is no range check, so zero or a negative
     * value is sent in the query as it is.
     */
    public void setItemPerPage(int itemPerPage) {
        this.itemPerPage = itemPerPage;
    }
}
