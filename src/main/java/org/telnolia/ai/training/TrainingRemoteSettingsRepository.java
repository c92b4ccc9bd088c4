/*
 * Finds this machine's remote training profile by matching its hostname or any of its addresses
 * against configuration rows, and builds TrainingRemoteSettings from a single query. The counts
 * CTE always yields one row, and the left joins keep it. The first row therefore carries the
 * active and total match counts, which lead to an IdentificationFailure reason of ambiguous,
 * disabled or unknown. With exactly one active match, the rows supply the profile, its trusts and
 * its origins. The result is validated before it is returned.
 */
package org.telnolia.ai.training;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Lee el perfil remoto de entrenamiento que coincide con la máquina. */
public final class TrainingRemoteSettingsRepository {

	/** Error de identificación con un motivo corto (ambiguous, disabled, unknown). */
	public static final class IdentificationFailure extends IllegalStateException {
		private static final long serialVersionUID = 1L;
		/**
		 * This is a short code for callers that is separate from the localized message.
		 */
		public final String reason;

		IdentificationFailure(final String reason, final String message) {
			super(message);
			this.reason = reason;
		}
	}

	/** Resuelve el único perfil activo de la máquina actual. */
	public TrainingRemoteSettings load(final Connection connection) throws Exception {
		// The identity used is the live hostname plus the addresses of interfaces that are up.
		return load(connection, TrainingRemoteMachine.current());
	}

	/** Usa una identidad de máquina explícita. */
	public TrainingRemoteSettings load(final Connection connection, final TrainingRemoteMachine machine)
			throws Exception {
		// matches holds the client 0, organization 0 configurations whose hostname equals the
		// machine's or whose address array overlaps it. Configuration fields are joined only when
		// exactly one match is active, and keys only in source mode. Trusts crossed with origins
		// give one row per pair, so 2 trusts and 3 origins return 6 rows.
		final String sql = "WITH matches AS ("
				+ "SELECT AJ_AI_TrainingRemoteConfig_ID,IsActive FROM adempiere.AJ_AI_TrainingRemoteConfig "
				+ "WHERE AD_Client_ID=0 AND AD_Org_ID=0 "
				+ "AND (lower(MachineHostname)=? OR MachineAddresses && ?::inet[])"
				+ "), counts AS ("
				+ "SELECT count(*) FILTER (WHERE IsActive='Y') AS active_count,count(*) AS total_count FROM matches"
				+ ") "
				+ "SELECT n.active_count,n.total_count,c.Profile,c.Mode,c.Audience,c.Issuer,c.Origin,c.Destination,"
				+ "CASE WHEN c.Mode='source' THEN c.EncryptedPrivateKey END,"
				+ "CASE WHEN c.Mode='source' THEN c.SigningPublicKey END,"
				+ "t.TrustId,t.Issuer,t.Origin,t.PublicKeyPem,o.Origin "
				+ "FROM counts n "
				+ "LEFT JOIN matches m ON n.active_count=1 AND m.IsActive='Y' "
				+ "LEFT JOIN adempiere.AJ_AI_TrainingRemoteConfig c "
				+ "ON c.AJ_AI_TrainingRemoteConfig_ID=m.AJ_AI_TrainingRemoteConfig_ID "
				+ "LEFT JOIN adempiere.AJ_AI_TrainingRemoteTrust t ON "
				+ "t.AJ_AI_TrainingRemoteConfig_ID=c.AJ_AI_TrainingRemoteConfig_ID AND t.IsActive='Y' "
				+ "LEFT JOIN adempiere.AJ_AI_TrainingRemoteOrigin o ON "
				+ "o.AJ_AI_TrainingRemoteConfig_ID=c.AJ_AI_TrainingRemoteConfig_ID AND o.IsActive='Y' "
				+ "ORDER BY t.TrustId,o.Origin";
		TrainingRemoteSettings settings = null;
		// The array is created before the statement and freed in finally on every path.
		final Array addresses = connection.createArrayOf("inet", machine.addresses.toArray(new String[0]));
		try (PreparedStatement s = connection.prepareStatement(sql)) {
			// TrainingRemoteMachine already trims and lowercases the hostname, which fits the
			// lower(MachineHostname) comparison.
			s.setString(1, machine.hostname);
			s.setArray(2, addresses);
			try (ResultSet r = s.executeQuery()) {
				while (r.next()) {
					// The counts repeat on every row, so the first row decides the outcome before
					// any field is read.
					if (r.getInt(1) > 1) {
						throw new IdentificationFailure("ambiguous",
								"Hay varios perfiles activos para esta máquina. "
								+ "Revisa sus IP y nombre en la configuración de entrenamiento.");
					}
					// With no active match, any inactive match means disabled, and no match at all
					// means unknown.
					if (r.getInt(1) == 0) {
						if (r.getInt(2) > 0) {
							throw new IdentificationFailure("disabled",
									"El perfil de entrenamiento de esta máquina está desactivado.");
						}
						throw new IdentificationFailure("unknown",
								"Ningún perfil de entrenamiento coincide con las IP locales o el nombre de esta máquina. "
								+ "Revisa su identificación en la base de datos.");
					}
					// Profile columns repeat across the cross product, so they are read once from
					// the first row.
					if (settings == null) {
						settings = new TrainingRemoteSettings();
						settings.profile = r.getString(3);
						settings.mode = r.getString(4);
						settings.audience = r.getString(5);
						settings.issuer = r.getString(6);
						settings.origin = r.getString(7);
						settings.destination = r.getString(8);
						settings.encryptedPrivateKey = r.getString(9);
						settings.signingPublicKey = r.getString(10);
					}
					// Null trust or origin columns come from left joins that found nothing. The
					// map and the set absorb the repeats that the cross product produces.
					if (r.getString(11) != null) {
						final TrainingRemoteSettings.Trust trust = new TrainingRemoteSettings.Trust();
						trust.id = r.getString(11);
						trust.issuer = r.getString(12);
						trust.origin = r.getString(13);
						trust.publicKey = r.getString(14);
						settings.trusts.put(trust.id, trust);
					}
					if (r.getString(15) != null) {
						settings.sourceOrigins.add(r.getString(15));
					}
				}
			}
		} finally {
			addresses.free();
		}
		// This is reached only when the query returned no rows.
		if (settings == null) {
			throw new IdentificationFailure("unknown",
					"No se pudo identificar el perfil de entrenamiento.");
		}
		// validate may still reject the loaded profile, and it also normalizes destination and
		// adds origin to sourceOrigins.
		settings.validate();
		return settings;
	}
}
