/*
 * Holds one machine's remote training profile as mutable fields, along with its trusted issuers
 * and allowed source origins. validate checks the profile according to its mode. A source needs an
 * issuer, an origin, an HTTPS destination, an encrypted signing key and its public key. A receiver
 * must have no keys and at least one trust. validate also normalizes destination and adds origin
 * to sourceOrigins, so it should run before sourceOrigin is relied on.
 */
package org.telnolia.ai.training;

import java.net.URI;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Configuración remota de entrenamiento de esta máquina. */
public final class TrainingRemoteSettings {

	public String profile;
	public String mode;
	public String audience;
	public String issuer;
	public String origin;
	public String destination;
	public String encryptedPrivateKey;
	public String signingPublicKey;
	/**
	 * This set is filled from the database, and validate adds the profile's own origin to it.
	 * sourceOrigin accepts only exact members.
	 */
	public final Set<String> sourceOrigins = new LinkedHashSet<>();
	/**
	 * Entries are keyed by Trust.id, so a later trust with the same id replaces the earlier one.
	 */
	public final Map<String, Trust> trusts = new LinkedHashMap<>();

	public static final class Trust {
		public String id;
		public String issuer;
		public String origin;
		public String publicKey;
	}

	/** Comprehensive local validation of the complete profile. */
	public void validate() throws Exception {
		// mode is compared exactly, so "Source" or null fails.
		if (!"source".equals(mode) && !"receiver".equals(mode)) {
			throw new IllegalStateException("El modo remoto debe ser source o receiver.");
		}
		// audience is required in both modes.
		identifier(audience);
		if ("source".equals(mode)) {
			identifier(issuer);
			validateOrigin(origin);
			destination = destination(destination);
			// The own origin is added first, and then every entry is checked, including entries
			// loaded from the database.
			sourceOrigins.add(origin);
			for (final String sourceOrigin : sourceOrigins) {
				validateOrigin(sourceOrigin);
			}
			// Only the "v1." prefix is checked here.
			if (encryptedPrivateKey == null || !encryptedPrivateKey.startsWith("v1.")) {
				throw new IllegalStateException("Falta la clave privada cifrada de firma.");
			}
			TrainingKeyCipher.publicKey(signingPublicKey);
		} else {
			if (encryptedPrivateKey != null || signingPublicKey != null) {
				throw new IllegalStateException("El receptor no debe contener claves privadas de firma.");
			}
			if (trusts.isEmpty()) {
				throw new IllegalStateException("El receptor no tiene emisores de confianza activos.");
			}
		}
		// Trust checks run in both modes. Two trusts with the same origin are rejected even when
		// their ids differ.
		final Set<String> origins = new HashSet<>();
		for (final Trust trust : trusts.values()) {
			identifier(trust.id);
			identifier(trust.issuer);
			validateOrigin(trust.origin);
			TrainingKeyCipher.publicKey(trust.publicKey);
			if (!origins.add(trust.origin)) {
				throw new IllegalStateException("Hay más de un emisor para el mismo origen.");
			}
		}
	}

	/** Normalizes a validated source destination. */
	public static String destination(final String value) {
		final URI uri = uri(value);
		if (!"https".equals(uri.getScheme())) {
			throw new IllegalStateException("El destino de pruebas debe ser HTTPS.");
		}
		// The trailing slash is appended only when it is missing, so the function returns the same
		// result if applied twice.
		return value.endsWith("/") ? value : value + "/";
	}

	private static void validateOrigin(final String value) {
		final URI uri = uri(value);
		if ((!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) || !uri.getPath().isEmpty()) {
			throw new IllegalStateException("El origen debe contener solo esquema, host y puerto.");
		}
	}

	private static URI uri(final String value) {
		if (value == null || value.isBlank()) {
			throw new IllegalStateException("Falta una URL de configuración remota.");
		}
		// Malformed text makes URI.create throw IllegalArgumentException, not
		// IllegalStateException.
		final URI uri = URI.create(value);
		// A host is required, so relative and opaque values fail. An empty query such as a
		// trailing "?" is still a non-null query and is rejected.
		if (uri.getHost() == null || uri.getRawUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) {
			throw new IllegalStateException("La URL remota no admite credenciales, parámetros ni fragmentos.");
		}
		return uri;
	}

	private static void identifier(final String value) {
		// The value must be 1 to 200 characters of letters, digits, underscore, dot or hyphen, and
		// matches requires the whole string to fit.
		if (value == null || !value.matches("[A-Za-z0-9_.-]{1,200}")) {
			throw new IllegalStateException("Identificador de configuración remota inválido.");
		}
	}

	/** Confirma que el origen recibido está entre los orígenes configurados del emisor. */
	public String sourceOrigin(final String value) {
		if (!"source".equals(mode) || value == null || !sourceOrigins.contains(value)) {
			throw new SecurityException("El origen de Eureka no coincide con la configuración remota.");
		}
		return value;
	}
}
