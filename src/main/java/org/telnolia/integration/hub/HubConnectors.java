/*
 * Maps a provider code to a new HubConnector on each call and defines two of the connectors
 * itself. Bcn only checks the connection's configuration and reports its test as UNTESTED without
 * a network call. MercadoLibre checks category, auth type, environment, timeout and operations,
 * then calls /users/me and turns the HTTP status into OK, UNAUTHORIZED or ERROR.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.util.Set;

import org.telnolia.domains.models.MAJAPIAuthentication;
import org.telnolia.dte.getone.GetOnePlusConfig;

/**
 * Lookup of the connector for a provider code as stored in AJ_HubConnection.ProviderCode.
 */
public final class HubConnectors {
	private HubConnectors() {
	}

	/** Unknown or unsupported codes are refused with IllegalArgumentException. */
	public static HubConnector get(final String provider) {
		// Null is treated as the empty code and falls to the default branch; matching is
		// case-sensitive, so "meli" is refused.
		return switch (provider == null ? "" : provider) {
		case "SHOPIFY" -> new HubShopify.Connector();
		case "MELI" -> new MercadoLibre();
		case "WALMART" -> new HubWalmart.Connector();
		case "PARIS" -> new HubParis.Connector();
		case "LOKAL" -> new HubLokal.Connector();
		case "FALABELLA" -> new HubFalabella.Connector();
		case HubFlapp.CODE -> new HubFlapp();
		case HubDataWebhook.PROVIDER -> new HubDataWebhook.Connector();
		case "BCN" -> new Bcn();
		default -> throw new IllegalArgumentException("El proveedor de integración no está soportado.");
		};
	}

	/**
	 * BCN (GetOne) DTE provider: GetOnePlusConfig holds its rules; the connection is proven by a
	 * document preview (DTEBillingService), not by a connector test.
	 */
	static final class Bcn implements HubConnector {
		@Override
		public void validate(final HubTypes.Connection row) {
			// The built config is discarded, so validation rests on what the GetOnePlusConfig
			// constructor throws for an unfit row.
			new GetOnePlusConfig(row);
		}

		@Override
		public HubTypes.TestResult test(final HubTypes.Connection row, final MAJAPIAuthentication auth) {
			validate(row);
			// Makes no network call; the time passed is the moment of the check.
			return new HubTypes.TestResult("UNTESTED",
					"La conexión BCN se valida con la vista previa de un documento.", System.currentTimeMillis());
		}

		@Override
		public boolean authorizationRequired() {
			return false;
		}
	}

	/**
	 * Mercado Libre: pinned API host, fixed parameters of HubMercadoLibre, OAuth or Bearer. The test
	 * reads the authorized account.
	 */
	static final class MercadoLibre implements HubConnector {
		@Override
		public void validate(final HubTypes.Connection row) {
			// The base URL and settings checks run first, so their errors surface before the field
			// rules below.
			HubHttp.base(row.baseUrl, "MELI");
			HubMercadoLibre.profile(row.settings);
			// The timeout bounds are inclusive: 1000 and 30000 ms pass, while 999 or 30001 fail.
			// Any configured operation also fails the check.
			if (!"MARKETPLACE".equals(row.category) || !Set.of("OAUTH", "BEARER").contains(row.authType)
					|| !Set.of("TEST", "PROD").contains(row.environment) || row.timeout < 1000 || row.timeout > 30000
					|| !row.operations.isEmpty())
				throw new IllegalArgumentException(
						"Mercado Libre requiere categoría Marketplace, OAuth o Bearer y timeout de 1 a 30 segundos.");
		}

		@Override
		public HubTypes.TestResult test(final HubTypes.Connection row, final MAJAPIAuthentication auth)
				throws IOException {
			validate(row);
			// Taken before the request is opened and passed to every TestResult below.
			final long start = System.currentTimeMillis();
			final var request = HubHttp.open(auth, "MELI", "/users/me");
			// The row's timeout is applied to both connect and read.
			request.setConnectTimeout(row.timeout);
			request.setReadTimeout(row.timeout);
			request.setRequestProperty("Accept", "application/json");
			final HubHttp.Reply reply = HubHttp.read(request);
			// 401 and 403 are kept apart from other failures so the result names an authorization
			// problem.
			if (reply.status == 401 || reply.status == 403)
				return new HubTypes.TestResult("UNAUTHORIZED", "Mercado Libre rechazó la autorización (HTTP " + reply.status + ").", start);
			// Only 200 counts as success, so 204 or a redirect reports ERROR.
			if (reply.status != 200)
				return new HubTypes.TestResult("ERROR", "Mercado Libre respondió HTTP " + reply.status + ".", start);
			return new HubTypes.TestResult("OK", "Cuenta de Mercado Libre verificada.", start);
		}

		@Override
		public boolean authorizationRequired() {
			// Unlike Bcn, requires an interactive authorization before use.
			return true;
		}
	}
}
