/*
 * Stand-in for the network path of NewImportShopifyOrdersPOS (it pins <tienda>.myshopify.com): its
 * sender, set by the start (standin.StandIns), sends each store request (token and GraphQL, with
 * method, headers and body) to the Shopify stand-in, keeping path and query.
 */
package org.telnolia.process.commercial;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import standin.marketplaces.Shopify;

public final class ShopifyStandInSender {
	private ShopifyStandInSender() {
	}

	public static void install() {
		NewImportShopifyOrdersPOS.sender = (http, request) -> http.send(HttpRequest.newBuilder(request, (name, value) -> true)
				.uri(URI.create(Shopify.url() + request.uri().getRawPath()
						+ (request.uri().getRawQuery() == null ? "" : "?" + request.uri().getRawQuery()))).build(),
				HttpResponse.BodyHandlers.ofString());
	}
}
