/*
 * Stand-in transport for Google: an HttpClient that sends the requests the help desk addresses to
 * Google's hosts (accounts.google.com, oauth2.googleapis.com, www.googleapis.com,
 * gmail.googleapis.com) to the local Google stand-in, keeping path and query.
 */
package standin.gmail;

import java.io.IOException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Sends every request through a default HttpClient, but a request whose host ends in google.com or
 * googleapis.com is first rebuilt with all its headers and its method and body, and aimed at base
 * resolved with the raw path and query. A real HttpClient sends to the request's own URI. The
 * accessor methods report the settings of the delegate, not of this client.
 */
final class RedirectingHttpClient extends HttpClient {
	private final HttpClient delegate = HttpClient.newHttpClient();
	private final URI base;

	RedirectingHttpClient(URI base) {
		this.base = base;
	}

	private HttpRequest local(HttpRequest request) {
		URI uri = request.uri();
		String host = uri.getHost() == null ? "" : uri.getHost();
		if (!host.endsWith("google.com") && !host.endsWith("googleapis.com"))
			return request;
		URI target = base.resolve(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
		return HttpRequest.newBuilder(request, (name, value) -> true).uri(target).build();
	}

	@Override
	public <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler)
			throws IOException, InterruptedException {
		return delegate.send(local(request), handler);
	}

	@Override
	public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request,
			HttpResponse.BodyHandler<T> handler) {
		return delegate.sendAsync(local(request), handler);
	}

	@Override
	public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request,
			HttpResponse.BodyHandler<T> handler, HttpResponse.PushPromiseHandler<T> push) {
		return delegate.sendAsync(local(request), handler, push);
	}

	@Override
	public Optional<CookieHandler> cookieHandler() {
		return delegate.cookieHandler();
	}

	@Override
	public Optional<Duration> connectTimeout() {
		return delegate.connectTimeout();
	}

	@Override
	public Redirect followRedirects() {
		return delegate.followRedirects();
	}

	@Override
	public Optional<ProxySelector> proxy() {
		return delegate.proxy();
	}

	@Override
	public SSLContext sslContext() {
		return delegate.sslContext();
	}

	@Override
	public SSLParameters sslParameters() {
		return delegate.sslParameters();
	}

	@Override
	public Optional<Authenticator> authenticator() {
		return delegate.authenticator();
	}

	@Override
	public Version version() {
		return delegate.version();
	}

	@Override
	public Optional<Executor> executor() {
		return delegate.executor();
	}
}
