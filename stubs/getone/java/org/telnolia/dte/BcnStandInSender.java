/*
 * Stand-in for the network path of DTEBillingService (its GetOnePlusClient refuses loopback hosts):
 * its sender, set by the start (standin.StandIns), sends the request GetOnePlusClient sends (method,
 * path, body and charset) to the GetOne stand-in and reads the reply as GetOnePlusClient does.
 */
package org.telnolia.dte;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.telnolia.dte.getone.GetOnePlusClient;

import standin.getone.GetOne;

public final class BcnStandInSender {
	private BcnStandInSender() {
	}

	public static void install() {
		DTEBillingService.sender = (configuration, text, documentType, folio, preview) -> {
			URI endpoint = configuration.endpoint(preview, documentType, folio);
			HttpResponse<byte[]> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(GetOne.url() + endpoint.getRawPath()))
					.header("Content-Type", "text/xml; charset=" + configuration.charset.name()).header("Accept", "application/xml")
					.method(preview ? configuration.previewMethod : "POST", HttpRequest.BodyPublishers.ofByteArray(text.getBytes(configuration.charset)))
					.build(), HttpResponse.BodyHandlers.ofByteArray());
			return GetOnePlusClient.parse(reply.statusCode(), reply.body(), configuration, preview);
		};
	}
}
