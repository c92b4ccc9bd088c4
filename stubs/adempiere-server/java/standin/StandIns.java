/*
 * Stand-in for the outside services the ERP reaches over HTTP: starts each local stand-in server
 * (one line per service, added by the helper that writes it) once the host has logged in.
 */
package standin;

public final class StandIns {

	private StandIns() {
	}

	/** Called once by Host.start(). */
	static void startAll() {
		standin.marketplaces.MercadoLibre.start();
		standin.marketplaces.Shopify.start();
		standin.marketplaces.Paris.start();
		standin.marketplaces.Falabella.start();
		standin.marketplaces.Lokal.start();
		standin.marketplaces.Walmart.start();
		org.telnolia.integration.hub.MarketplaceStandInTransports.install();
		org.telnolia.process.commercial.ShopifyStandInSender.install();
		standin.getone.GetOne.start();
		org.telnolia.dte.BcnStandInSender.install();
		standin.ollama.OllamaStandIn.start();
		standin.weather.WeatherStandIn.start();
		standin.dtebox.DTEBoxStandIn.start();
		standin.gmail.Google.start();
		standin.indicators.IndicatorsStandIn.start();
		standin.pricewebhook.PriceWebhookStandIn.start();
	}
}
