/*
 * Runs the Shopify app install in two steps. begin verifies the signed install request, checks the
 * shop host, creates a random state and builds the authorize URL into an Attempt. complete checks
 * the callback against that Attempt for state, expiry, app fingerprint, signature and shop. It
 * then exchanges the code for a token and returns a Grant that keeps only the shop and
 * fingerprint. beginLink uses a Grant that is still in time to start OAuth linking of an existing
 * Shopify order connection.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/** Shopify app installation: verifies the install request and callback, then links one Shopify order store. */
public final class HubShopifyInstall
{
	private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();
	/**
	 * Ten minutes, 600000 ms. Attempt and Grant each set their own expiry when they are created,
	 * so a Grant's window starts at complete.
	 */
	private static final long WINDOW_MS = 10L * 60L * 1000L;

	public static final class Attempt implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private final String state;
		private final String shop;
		private final String fingerprint;
		private final String url;
		private final long expires = System.currentTimeMillis() + WINDOW_MS;
		private Attempt(String state, String shop, HubShopifySettings.App app)
		{
			this.state = state;
			this.shop = shop;
			fingerprint = app.fingerprint();
			// The state is inserted without encoding because base64url output without padding has
			// only URL-safe characters. The scopes read orders and products, and per-user grant
			// options are requested.
			url = "https://" + shop + "/admin/oauth/authorize?client_id=" + HubHttp.encode(app.clientId())
					+ "&scope=" + HubHttp.encode("read_orders,read_products") + "&redirect_uri="
					+ HubHttp.encode(app.callback()) + "&state=" + state + "&grant_options%5B%5D=per-user";
		}
		public String url()
		{
			return url;
		}
		public boolean matches(String incoming)
		{
			// A null state or one of a different length is rejected before the comparison.
			return incoming != null && incoming.length() == state.length() && HubShopifyOAuth.equal(state, incoming);
		}
	}

	/** Short-lived authorization bound to one shop; the access token itself is not kept. */
	public static final class Grant
	{
		private final String shop;
		private final String fingerprint;
		private final long expires = System.currentTimeMillis() + WINDOW_MS;
		private Grant(Attempt attempt)
		{
			shop = attempt.shop;
			fingerprint = attempt.fingerprint;
		}
		public String shop()
		{
			return shop;
		}
		public boolean matches(HubTypes.Connection row)
		{
			return row != null && row.active && !row.draft && "SHOPIFY".equals(row.provider)
					&& "OAUTH".equals(row.authType) && ("https://" + shop).equals(row.baseUrl);
		}
	}

	private HubShopifyInstall()
	{
	}

	public static Attempt begin(Map<String, String> parameters)
	{
		return begin(parameters, HubShopifySettings.app());
	}

	static Attempt begin(Map<String, String> parameters, HubShopifySettings.App app)
	{
		// The signature is verified with the app secret before any other parameter is trusted.
		HubShopifyOAuth.verifyCallback(parameters, app.secret());
		// An install request carries neither code nor state; those belong to the OAuth callback.
		if (parameters.containsKey("code") || parameters.containsKey("state"))
		{
			throw new HubShopifyOAuth.Rejection(HubShopifyOAuth.RejectionReason.INVALID_REQUEST);
		}
		String shop = shop(parameters.get("shop"));
		// 32 random bytes encode to a 43-character unpadded base64url state.
		byte[] nonce = new byte[32];
		RANDOM.nextBytes(nonce);
		return new Attempt(java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(nonce), shop, app);
	}

	/** Verifies one Shopify callback and returns a shop-bound authorization. */
	public static Grant complete(Attempt attempt, Map<String, String> parameters)
	{
		return complete(attempt, parameters, HubShopifySettings.app(), HubShopify::post);
	}

	static Grant complete(Attempt attempt, Map<String, String> parameters, HubShopifySettings.App app,
			HubShopify.Transport transport)
	{
		// State is checked first, then expiry, app fingerprint, signature, shop and finally code.
		// An expiry equal to the current time already counts as expired.
		if (!attempt.matches(parameters.get("state")))
		{
			throw new HubShopifyOAuth.Rejection(HubShopifyOAuth.RejectionReason.STATE_MISMATCH);
		}
		if (attempt.expires <= System.currentTimeMillis())
		{
			throw new HubShopifyOAuth.Rejection(HubShopifyOAuth.RejectionReason.EXPIRED);
		}
		if (!attempt.fingerprint.equals(app.fingerprint()))
		{
			throw new HubShopifyOAuth.Rejection(HubShopifyOAuth.RejectionReason.APP_CHANGED);
		}
		HubShopifyOAuth.verifyCallback(parameters, app.secret());
		if (!attempt.shop.equals(parameters.get("shop")))
		{
			throw new HubShopifyOAuth.Rejection(HubShopifyOAuth.RejectionReason.SHOP_MISMATCH);
		}
		String code = parameters.get("code");
		if (code == null || code.isBlank() || code.length() > 4096)
		{
			throw new HubShopifyOAuth.Rejection(HubShopifyOAuth.RejectionReason.INVALID_REQUEST);
		}
		HubTypes.Connection external = new HubTypes.Connection();
		external.baseUrl = "https://" + attempt.shop;
		external.timeout = 15000;
		JSONObject request = new JSONObject()
				.put("client_id", app.clientId())
				.put("client_secret", app.secret())
				.put("code", code);
		try
		{
			HubHttp.Reply reply = transport.post(external, "/admin/oauth/access_token", request.toString(),
					"application/json", null, HubHttp.MAX_BYTES);
			if (reply.status != 200)
			{
				throw new IllegalStateException("Shopify rechazó la autorización de instalación.");
			}
			JSONObject authenticated = new JSONObject(reply.body());
			// The reply must hold a non-blank token, a positive expires_in and an associated_user
			// object. The token itself is then dropped, and the Grant is built from the attempt
			// alone.
			if (authenticated.optString("access_token").isBlank()
					|| authenticated.optLong("expires_in") <= 0
					|| authenticated.optJSONObject("associated_user") == null)
			{
				throw new IllegalStateException("Shopify devolvió una autorización de instalación inválida.");
			}
			return new Grant(attempt);
		}
		catch (IOException failure)
		{
			throw new IllegalStateException("Shopify no pudo completar la instalación.", failure);
		}
	}

	/** Starts linking an administrator-selected store under a still valid grant. */
	public static HubShopifyOAuth.Pending beginLink(Properties ctx, Grant grant, int connectionId)
	{
		// Expiry is checked before administrator rights and before the connection is loaded.
		if (grant.expires <= System.currentTimeMillis())
		{
			throw new IllegalArgumentException("La autorización venció. Abre Eureka nuevamente desde Shopify.");
		}
		HubPolicy.requireAdministrator(ctx);
		HubTypes.Connection row = new HubService().get(ctx, connectionId, false);
		if (!grant.matches(row))
		{
			throw new IllegalArgumentException("Selecciona una conexión de pedidos OAuth para esta tienda.");
		}
		// The fingerprint is compared with the current app settings, so a grant stops working if
		// the app changes after install.
		if (!grant.fingerprint.equals(HubShopifySettings.app().fingerprint()))
		{
			throw new IllegalArgumentException("La aplicación Shopify cambió. Abre Eureka nuevamente desde Shopify.");
		}
		return HubShopifyOAuth.begin(ctx, connectionId);
	}

	static String shop(String value)
	{
		// Accepts one label of 1 to 63 lowercase letters, digits or hyphens, not starting or
		// ending with a hyphen, followed by .myshopify.com. For example, "my-shop.myshopify.com"
		// passes, while "My-Shop.myshopify.com" and "-shop.myshopify.com" fail.
		if (value == null || !value.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.myshopify\\.com"))
		{
			throw new IllegalArgumentException("La tienda Shopify no es válida.");
		}
		return value;
	}

}
