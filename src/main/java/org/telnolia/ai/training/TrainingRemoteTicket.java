/*
 * Packs a training manual and the caller's identity into a signed ticket and checks such a ticket
 * on arrival. sign serializes every public field to JSON with Gson, enforces MAX_BYTES, signs the
 * bytes with SHA256withRSA and returns base64url(payload) "." base64url(signature) without
 * padding. verify reverses this: it bounds sizes, checks the signature over the exact received
 * bytes before parsing, then rejects any ticket whose issuer, audience, origin, 60-unit lifetime,
 * identifiers or manual state do not fit.
 */
package org.telnolia.ai.training;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

public final class TrainingRemoteTicket {

	/**
	 * Upper bound of 1,048,576 bytes on the UTF-8 JSON payload, enforced both when signing and
	 * when verifying.
	 */
	public static final int MAX_BYTES = 1024 * 1024;

	public String issuer;
	public String audience;
	public String nonce;
	public String origin;
	public String language;
	public String confirmationCapability;
	public long issuedAt;
	/**
	 * Same time unit as the now passed to verify, which demands expiresAt be exactly issuedAt plus
	 * 60.
	 */
	public long expiresAt;
	public int user;
	public int client;
	public int role;
	public int org;
	public int warehouse;
	public int chapter;
	/**
	 * A positive newsId requires positive newsGuideId and sourceSessionId plus a 36-character
	 * confirmationCapability; zero requires all three to be zero or null.
	 */
	public int newsId;
	public int newsGuideId;
	public int sourceSessionId;
	public TrainingDraft manual;

	public String sign(final PrivateKey key) throws Exception {
		final byte[] payload = new Gson().toJson(this).getBytes(StandardCharsets.UTF_8);
		if(payload.length > MAX_BYTES) throw new IllegalArgumentException("El manual supera el tamaño admitido para transferencia.");
		final Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(key);
		signer.update(payload);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(payload) + "."
				+ Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign());
	}

	public static TrainingRemoteTicket verify(final String authorization, final PublicKey key, final String issuer,
			final String audience, final String origin, final long now) throws Exception {
		if(authorization == null || authorization.length() > 2 * 1024 * 1024)
			throw new SecurityException("Autorización inválida.");
		// The -1 limit keeps trailing empty parts, so "abc." splits into two parts and fails on
		// the empty signature, while "a.b.c" is rejected by the count.
		final String[] parts = authorization.split("\\.", -1);
		if(parts.length != 2) throw new SecurityException("Autorización inválida.");
		// Malformed base64 throws IllegalArgumentException here, not SecurityException.
		final byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
		if(payload.length > MAX_BYTES) throw new SecurityException("Autorización demasiado grande.");
		final Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(key);
		verifier.update(payload);
		if(!verifier.verify(Base64.getUrlDecoder().decode(parts[1])))
			throw new SecurityException("Firma de entrenamiento inválida.");
		// Gson only sees bytes whose signature has already been verified.
		final TrainingRemoteTicket ticket = new Gson().fromJson(
				new String(payload, StandardCharsets.UTF_8), TrainingRemoteTicket.class);
		// With now=1000, issuedAt up to 1005 passes while 1006 is rejected, and expiresAt must be
		// 1060 to 1065 accordingly. The nonce pattern allows any 36 lowercase hex digits or
		// hyphens without fixing hyphen positions.
		if(ticket == null || !issuer.equals(ticket.issuer) || !audience.equals(ticket.audience)
				|| !origin.equals(ticket.origin) || ticket.issuedAt > now + 5 || ticket.expiresAt <= now
				|| ticket.expiresAt - ticket.issuedAt != 60 || ticket.nonce == null
				|| !ticket.nonce.matches("[a-f0-9-]{36}")
				|| ticket.user <= 0 || ticket.client <= 0 || ticket.role <= 0 || ticket.org <= 0
				|| ticket.newsId < 0 || ticket.newsGuideId < 0 || ticket.sourceSessionId < 0
				|| ticket.newsId > 0
					&& (ticket.newsGuideId <= 0 || ticket.sourceSessionId <= 0
						|| ticket.confirmationCapability == null
						|| !ticket.confirmationCapability.matches("[a-f0-9-]{36}"))
				|| ticket.newsId == 0
					&& (ticket.newsGuideId != 0 || ticket.sourceSessionId != 0
						|| ticket.confirmationCapability != null)
				|| ticket.manual == null || !"PUBLISHED".equals(ticket.manual.status)
				|| ticket.manual.chapters == null || ticket.manual.chapters.isEmpty())
			throw new SecurityException("Autorización vencida o incompatible con este ambiente.");
		return ticket;
	}
}
