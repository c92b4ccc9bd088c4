/*
 * Picks the warehouse for a Shopify order when the profile flag is on. warehouse() is the entry
 * point: it keeps the default warehouse when the flag is off or no matching shipping line exists.
 * Otherwise stockSource() reads a numeric id from the eighth token of the shipping codes, and
 * requireWarehouse() checks it against M_Warehouse and the role's read access. Every rejection is
 * a ReviewRequired carrying an Issue, whose Spanish explanation is the text shown to users and can
 * be looked up again by name.
 */
package org.telnolia.integration.hub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONObject;

/** Routes Shopify orders to the warehouse given by Flapp's Stock Source ID. */
public final class ShopifyFlappRouting
{
	public static final String ENABLED = "FlappWarehouseRouting";
	static final String LEGACY_MAPPINGS = "FlappWarehouseMappings";

	/** Routing problems with their user-facing explanation. */
	public enum Issue
	{
		FLAPP_CODE("El pedido Flapp no informa un Stock Source ID válido. Revisa el código de envío del pedido en Shopify o la configuración de origen en Flapp."),
		FLAPP_CONFLICT("Las líneas de envío Flapp indican distintos Stock Source ID. Corrige el origen de stock en Flapp para que el pedido indique una sola bodega."),
		FLAPP_MAPPING("El pedido quedó pendiente con la configuración anterior de Flapp. Reprocésalo para validar el Stock Source ID como bodega de Eureka."),
		FLAPP_WAREHOUSE("El Stock Source ID no identifica una bodega válida para esta conexión. En Eureka, verifica que el ID corresponda a una bodega activa de la misma empresa y organización y que tu rol tenga acceso."),
		FLAPP_CHANGED("La bodega que indica el pedido difiere de la nota de venta existente. Revisa el documento antes de reprocesarlo.");

		public final String explanation;

		Issue (String explanation)
		{
			this.explanation = explanation;
		}
	}

	/** Routing failure that needs review by the user. */
	public static final class ReviewRequired extends IllegalArgumentException
	{
		private static final long serialVersionUID = 1L;
		public final Issue issue;

		public ReviewRequired (Issue issue)
		{
			super (issue.explanation);
			this.issue = issue;
		}

		/**
		 * Only warehouse lookups use this constructor, so the message starts with the rejected id,
		 * e.g. 'Stock Source ID recibido: 42. ...', while issue stays FLAPP_WAREHOUSE.
		 */
		private ReviewRequired (int warehouse)
		{
			super ("Stock Source ID recibido: " + warehouse + ". " + Issue.FLAPP_WAREHOUSE.explanation);
			this.issue = Issue.FLAPP_WAREHOUSE;
		}
	}

	private ShopifyFlappRouting()
	{
	}

	public static boolean enabled (JSONObject profile)
	{
		return profile != null && profile.optBoolean(ENABLED);
	}

	/** Rejects a non-boolean routing flag. */
	static void validateFormat (JSONObject profile)
	{
		// An absent key passes, but a present key must be a JSON boolean; a string or number is
		// refused with a message-less IllegalArgumentException.
		if (profile.has(ENABLED) && !(profile.get(ENABLED) instanceof Boolean))
			throw new IllegalArgumentException();
	}

	/** When routing is enabled, requires the webhook result constraint that accepts Flapp statuses. */
	static void requireWebhookSchema (JSONObject profile, String tx)
	{
		if (!enabled(profile))
			return;
		// Queries the PostgreSQL catalog for the result check constraint on aj_hubwebhook and
		// requires exactly one whose definition mentions FLAPP_WAREHOUSE; a count of zero stops
		// activation.
		if (1 != DB.getSQLValueEx(tx,
				"""
						SELECT count(*) FROM pg_constraint
						WHERE conrelid='adempiere.aj_hubwebhook'::regclass
						  AND conname='aj_hubwebhook_result_check'
						  AND pg_get_constraintdef(oid) LIKE '%FLAPP_WAREHOUSE%'
						"""))
			throw new IllegalArgumentException("Instala la actualización de avisos Shopify para activar Flapp.");
	}

	public static int warehouse (Properties ctx, JSONObject profile,
			JsonObject order, int organization, int defaultWarehouse, String tx)
	{
		if (!enabled(profile))
			return defaultWarehouse;
		Integer warehouse = stockSource(order);
		// With no flapp shipping line and no flapp tag, the order keeps the default warehouse and
		// no database check runs.
		if (warehouse == null)
			return defaultWarehouse;
		requireWarehouse(ctx, organization, warehouse, tx);
		return warehouse;
	}

	/** Reads the Stock Source ID from the eighth token of "flapp rates ..." shipping codes; null when none applies. */
	static Integer stockSource (JsonObject order)
	{
		boolean tagged = false;
		// A trimmed, case-insensitive 'flapp' tag turns a missing id into an error at the end
		// instead of a silent fallback.
		if (order.has("tags") && order.get("tags").isJsonArray())
			for (JsonElement tag : order.getAsJsonArray("tags"))
				tagged |= "flapp".equalsIgnoreCase(text(tag).strip());
		JsonObject shipping = object(order.get("shippingLines"));
		if (shipping == null || !shipping.has("edges") || !shipping.get("edges").isJsonArray())
			throw new ReviewRequired(Issue.FLAPP_CODE);
		JsonObject page = object(shipping.get("pageInfo"));
		// While routing is on, every order needs a shippingLines connection whose
		// pageInfo.hasNextPage is literally false. Lines on further pages are never read and could
		// carry another id, so such an order goes to review.
		if (page == null || !page.has("hasNextPage") || !page.get("hasNextPage").isJsonPrimitive()
				|| !page.getAsJsonPrimitive("hasNextPage").isBoolean()
				|| page.get("hasNextPage").getAsBoolean())
			throw new ReviewRequired(Issue.FLAPP_CODE);

		Integer found = null;
		for (JsonElement edge : shipping.getAsJsonArray("edges"))
		{
			JsonObject entry = object(edge);
			JsonObject line = entry == null ? null : object(entry.get("node"));
			if (line == null)
				throw new ReviewRequired(Issue.FLAPP_CODE);
			// An absent or non-string code becomes an empty string, and splitting it still yields
			// one element, so tokens[0] always exists.
			String[] tokens = text(line.get("code")).strip().split("\\s+");
			boolean flapp = "flapp".equalsIgnoreCase(tokens[0]);
			// A line is skipped only when its code does not start with flapp and its source is not
			// the expected rate source. A line matched by source alone then fails the flapp test
			// below.
			if (!flapp && !"Tarificador Flapp".equalsIgnoreCase(text(line.get("source")).strip()))
				continue;
			// Example: code 'flapp rates a b c d e 42' gives tokens[7] = '42'. Fewer than eight
			// tokens, a second token other than rates, or a literal null id all raise FLAPP_CODE.
			if (tokens.length < 8 || !flapp || !"rates".equalsIgnoreCase(tokens[1])
					|| "null".equalsIgnoreCase(tokens[7]))
				throw new ReviewRequired(Issue.FLAPP_CODE);
			int warehouse = parseWarehouse(tokens[7]);
			// All matching lines must agree: ids 42 and 43 on two lines raise FLAPP_CONFLICT,
			// while 42 repeated is accepted.
			if (found != null && found != warehouse)
				throw new ReviewRequired(Issue.FLAPP_CONFLICT);
			found = warehouse;
		}
		if (tagged && found == null)
			throw new ReviewRequired(Issue.FLAPP_CODE);
		return found;
	}

	private static int parseWarehouse (String id)
	{
		// Up to ten digits pass the pattern. A value such as 9999999999 overflows parseInt and is
		// caught below, and 0 fails the positive check.
		if (!id.matches("[0-9]{1,10}"))
			throw new ReviewRequired(Issue.FLAPP_WAREHOUSE);
		try
		{
			int warehouse = Integer.parseInt(id);
			if (warehouse <= 0)
				throw new ReviewRequired(Issue.FLAPP_WAREHOUSE);
			return warehouse;
		}
		catch (NumberFormatException overflow)
		{
			throw new ReviewRequired(Issue.FLAPP_WAREHOUSE);
		}
	}

	/** Returns the explanation for an issue name, or an empty string when unknown. */
	public static String explanation (String status)
	{
		for (Issue issue : Issue.values())
			if (issue.name().equals(status))
				return issue.explanation;
		return "";
	}

	/** Requires an active warehouse of the client and organization that the role can read. */
	private static void requireWarehouse (Properties ctx, int organization, int warehouse, String tx)
	{
		int client = Env.getAD_Client_ID(ctx);
		// A non-positive organization fails before any query runs; otherwise exactly one active
		// row with this id, the context client and the organization must exist.
		if (organization <= 0 || 1 != DB.getSQLValueEx(tx,
				"""
						SELECT count(*) FROM adempiere.M_Warehouse
						WHERE M_Warehouse_ID=? AND AD_Client_ID=? AND AD_Org_ID=? AND IsActive='Y'
						""", warehouse, client, organization))
			throw new ReviewRequired(warehouse);
		try
		{
			// A SecurityException from the role check gets the same FLAPP_WAREHOUSE message, so a
			// missing warehouse and an unreadable one look the same to the user.
			AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("M_Warehouse"), warehouse, tx);
		}
		catch (SecurityException denied)
		{
			throw new ReviewRequired(warehouse);
		}
	}

	private static JsonObject object (JsonElement value)
	{
		return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
	}

	private static String text (JsonElement value)
	{
		return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
				? value.getAsString() : "";
	}
}
