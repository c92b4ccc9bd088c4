/*
 * Runs the quick-login flow for System users whose password is stored locally: a checked password
 * yields a Proof, and issue turns that Proof into a stored grant plus a uuid.secret credential for
 * the browser. The AJ_QuickLogin row holds only a hash of the secret, plus a fingerprint built
 * from the secret, the user's current password data and the request address. find, update and
 * revoke all parse the credential, match it on UUID and token hash, and rebuild that fingerprint.
 * A changed password, salt or address therefore makes the row stop matching. Callers must call
 * verifyPassword before issue, and use the credential that issue returns for the other calls.
 */
package org.compiere.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.SecureEngine;
import org.compiere.util.Trx;

/**
 * Quick-login grants stored in AJ_QuickLogin; the browser keeps only an
 * opaque {@code uuid.secret} credential and the server stores hashes.
 */
public final class QuickLogin {

	/** Lifetime of a quick-login grant, in days. */
	public static final int LIFETIME_DAYS = 30;
	/**
	 * Used as hours in the INSERT interval: 30 days gives 720 hours.
	 */
	private static final Duration LIFETIME = Duration.ofDays(LIFETIME_DAYS);
	/**
	 * One shared generator supplies the 32 secret bytes of every issued credential.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Matches 80 characters: a lowercase 36-character UUID, a dot, and 43 URL-safe Base64
	 * characters, which is 32 bytes encoded without padding.
	 */
	private static final Pattern CREDENTIAL = Pattern.compile(
			"([a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-"
					+ "[a-f0-9]{12})[.]([A-Za-z0-9_-]{43})");
	/** Active System login user with a local (non-LDAP) password. */
	private static final String ACCOUNT_FILTER =
			"u.AD_Client_ID=0 AND u.IsActive='Y' AND u.IsLoginUser='Y' "
			+ "AND u.Password IS NOT NULL AND COALESCE(u.LDAPUser,'')=''";
	/** Active, non-expired grant together with its owner's password data. */
	private static final String GRANT_QUERY = "SELECT q.AD_User_ID,q.AD_Client_ID,q.AD_Role_ID,"
					+ "q.AD_Org_ID,q.M_Warehouse_ID,\n"
					+ "       q.AD_Language,q.Destination,q.UIMode,q.ExpiresAt,"
					+ "q.PasswordFingerprint,u.Password,u.Salt\n"
					+ "FROM adempiere.AJ_QuickLogin q\n"
					+ "JOIN adempiere.AD_User u ON u.AD_User_ID=q.AD_User_ID\n"
					+ "JOIN adempiere.AD_Client home ON home.AD_Client_ID=u.AD_Client_ID AND home.IsActive='Y'\n"
					+ "JOIN adempiere.AD_Language lang ON lang.AD_Language=q.AD_Language AND lang.IsActive='Y'\n"
					+ "WHERE q.UUID=? AND q.TokenHash=? AND q.IsActive='Y'\n"
					+ "  AND q.ExpiresAt>statement_timestamp() AND\n"
					+ ACCOUNT_FILTER;

	private QuickLogin() {
	}

	/**
	 * A complete login context.
	 *
	 * @param userId login user
	 * @param clientId selected client
	 * @param roleId role assigned to the user
	 * @param organizationId organization accessible by that role
	 * @param warehouseId zero or a warehouse of the organization
	 * @param language AD_Language value
	 * @param destination stored destination
	 * @param uiMode stored UI mode
	 */
	public record Selection(int userId, int clientId, int roleId,
			int organizationId, int warehouseId, String language,
			String destination, String uiMode) {
	}

	/**
	 * A database-checked quick-login grant.
	 *
	 * @param selection the stored user and context
	 * @param expiresAt expiration of the grant
	 */
	public record Grant(Selection selection, Instant expiresAt) {
	}

	/**
	 * Random browser credential and its stored expiration.
	 *
	 * @param credential {@code uuid.randomSecret}; server stores only hashes
	 * @param expiresAt the stored expiration of this grant
	 */
	public record Issued(String credential, Instant expiresAt) {

		/**
		 * Only the expiration appears in the text, so logging an Issued value does not print the
		 * credential.
		 */
		@Override
		public String toString() {
			return "Issued[expiresAt=" + expiresAt + "]";
		}
	}

	/**
	 * Verifies the password of one active local-password System user.
	 *
	 * @param userId selected active user
	 * @param password raw password entered in the login form
	 * @param networkAddress request source address
	 * @return opaque proof or null if invalid, inactive, or LDAP
	 */
	public static Proof verifyPassword(int userId, String password, String networkAddress) {
		// Rejects a non-positive id, an empty password, a missing or over-64-character address,
		// and systems set to LDAP, all before any database query.
		if (userId <= 0 || password == null || password.isEmpty()
				|| !hasNetworkAddress(networkAddress) || !usesLocalPasswords())
			return null;
		// Returns null when the user fails ACCOUNT_FILTER, for example when the user is inactive,
		// has an LDAP user set, belongs to another client or has a null password.
		Account account = account(userId, null);
		if (account == null)
			return null;
		// When the column check reports encryption, the typed password is encrypted before the
		// comparison; a null result rejects the login.
		String typed = MColumn.isEncrypted(417)
				? SecureEngine.encrypt(password) : password;
		if (typed == null)
			return null;
		// Without a salt, the stored value is compared with the typed one in constant time; with a
		// salt, the check goes to MUser.authenticateHash.
		boolean matches = account.salt() == null
				? equal(account.password(), typed)
				: MUser.authenticateHash(typed, account.password(), account.salt());
		// The proof fingerprint uses an empty secret, so issue can rebuild it and detect a
		// password or address change made since verification.
		return matches ? new Proof(userId, fingerprint(account, "", networkAddress)) : null;
	}

	/**
	 * Issues a new grant in one transaction, revoking the previous grant when
	 * one is presented. The new grant never outlives the proof.
	 *
	 * @param selection login context to persist
	 * @param proof verified password proof for selection.userId
	 * @param previousCredential current browser credential to replace, if any
	 * @param networkAddress request source address
	 * @return new opaque browser credential, or null if context is not valid
	 */
	public static Issued issue(Selection selection, Proof proof,
			String previousCredential, String networkAddress) {
		// The proof must belong to the selected user and be younger than 30 days.
		if (selection == null || proof == null || proof.userId != selection.userId()
				|| !proof.expiresAt.isAfter(Instant.now())
				|| !hasNetworkAddress(networkAddress) || !usesLocalPasswords())
			return null;
		// A malformed previous credential parses to null and counts as no previous grant, not as a
		// failure.
		Credential prior = parse(previousCredential);
		byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		Credential credential = new Credential(UUID.randomUUID(),
				Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
		// LEAST caps ExpiresAt at both the proof's expiry and database time plus 720 hours;
		// RETURNING reports the value actually stored.
		String sql = """
				INSERT INTO adempiere.AJ_QuickLogin
				    (UUID,TokenHash,PasswordFingerprint,ExpiresAt,AD_User_ID,AD_Client_ID,AD_Role_ID,
				     AD_Org_ID,M_Warehouse_ID,AD_Language,Destination,UIMode,CreatedBy,UpdatedBy)
				VALUES (?,?,?,LEAST(?,statement_timestamp()+INTERVAL '%d hours'),?,?,?,?,?,?,?,?,?,?)
				RETURNING ExpiresAt
				""".formatted(LIFETIME.toHours());
		Trx trx = Trx.get(Trx.createTrxName("QuickLoginIssue"), true);
		// Until commit succeeds this stays false, so every early return and every exception rolls
		// the transaction back in finally.
		boolean committed = false;
		try {
			String name = trx.getTrxName();
			// Passing the transaction name adds FOR SHARE, so a concurrent password change waits
			// until this grant is committed or rolled back.
			Account current = account(selection.userId(), name);
			// The same empty-secret fingerprint as in verifyPassword; it differs when the
			// password, salt or address changed after the proof was made.
			if (current == null
					|| !equal(proof.fingerprint, fingerprint(current, "", networkAddress))
					|| !hasSelection(selection, name))
				return null;
			// Exactly one row must be deactivated; a presented grant that is already inactive or
			// unknown stops the issue and rolls everything back.
			if (prior != null && revoke(prior, name) != 1) {
				// The presented previous grant is no longer active; issue nothing.
				return null;
			}
			Instant expires;
			// Parameters: 1 UUID, 2 token hash, 3 fingerprint with the new secret, 4 proof expiry,
			// 5 user, 6 to 12 selection, 13 and 14 CreatedBy and UpdatedBy as the user.
			try (PreparedStatement ps = DB.prepareStatement(sql, name)) {
				ps.setObject(1, credential.id());
				ps.setString(2, tokenHash(credential));
				ps.setString(3, fingerprint(current, credential.secret(), networkAddress));
				ps.setTimestamp(4, Timestamp.from(proof.expiresAt));
				ps.setInt(5, selection.userId());
				bindSelection(ps, 6, selection);
				ps.setInt(13, selection.userId());
				ps.setInt(14, selection.userId());
				try (ResultSet row = ps.executeQuery()) {
					if (!row.next())
						throw new AdempiereException("No fue posible emitir el permiso de Inicio rápido.");
					expires = row.getTimestamp(1).toInstant();
				}
			}
			commit(trx);
			committed = true;
			// Rebuilds the 80-character form that parse accepts: 36 UUID characters, a dot, and 43
			// secret characters.
			return new Issued(credential.id() + "." + credential.secret(), expires);
		} catch (SQLException exception) {
			throw new AdempiereException("No fue posible emitir el permiso de Inicio rápido.", exception);
		} finally {
			if (!committed)
				trx.rollback();
			// Runs after any rollback, on every path, including early returns.
			trx.close();
		}
	}

	/**
	 * Updates the context of the presented active non-expired grant.
	 *
	 * @param selection login context to persist
	 * @param browserCredential current browser credential
	 * @param networkAddress request source address
	 * @return true only after one active row was changed
	 */
	public static boolean update(Selection selection, String browserCredential, String networkAddress) {
		Credential credential = parse(browserCredential);
		if (selection == null || credential == null || !hasNetworkAddress(networkAddress)
				|| !usesLocalPasswords() || !available())
			return false;
		// The WHERE clause requires the stored fingerprint computed with the current password data
		// and address, so any change there makes this update touch no rows. ExpiresAt is left
		// unchanged.
		String sql = """
				UPDATE adempiere.AJ_QuickLogin
				SET AD_Client_ID=?,AD_Role_ID=?,AD_Org_ID=?,M_Warehouse_ID=?,AD_Language=?,Destination=?,UIMode=?,
				    UpdatedBy=?,Updated=statement_timestamp()
				WHERE UUID=? AND TokenHash=? AND AD_User_ID=? AND IsActive='Y'
				  AND ExpiresAt>statement_timestamp() AND PasswordFingerprint=?
				""";
		Trx trx = Trx.get(Trx.createTrxName("QuickLoginContext"), true);
		boolean committed = false;
		try {
			String name = trx.getTrxName();
			// Locks the user row for the duration of the transaction, as issue does.
			Account current = account(selection.userId(), name);
			if (current == null || !hasSelection(selection, name))
				return false;
			try (PreparedStatement ps = DB.prepareStatement(sql, name)) {
				bindSelection(ps, 1, selection);
				ps.setInt(8, selection.userId());
				ps.setObject(9, credential.id());
				ps.setString(10, tokenHash(credential));
				ps.setInt(11, selection.userId());
				ps.setString(12, fingerprint(current, credential.secret(), networkAddress));
				// Anything other than one changed row returns false, and finally rolls back.
				if (ps.executeUpdate() != 1)
					return false;
			}
			commit(trx);
			committed = true;
			return true;
		} catch (SQLException exception) {
			throw new AdempiereException("No fue posible actualizar Inicio rápido.", exception);
		} finally {
			if (!committed)
				trx.rollback();
			trx.close();
		}
	}

	/**
	 * Looks up and validates the stored context of a grant.
	 *
	 * @param browserCredential {@code uuid.secret} credential
	 * @param networkAddress request source address
	 * @return matching active non-expired grant, or null
	 */
	public static Grant find(String browserCredential, String networkAddress) {
		Credential credential = parse(browserCredential);
		if (credential == null || !hasNetworkAddress(networkAddress)
				|| !usesLocalPasswords() || !available())
			return null;
		Grant grant;
		// Runs without a transaction, so no row is locked.
		try (PreparedStatement ps = DB.prepareStatement(GRANT_QUERY, null)) {
			ps.setObject(1, credential.id());
			ps.setString(2, tokenHash(credential));
			try (ResultSet row = ps.executeQuery()) {
				if (!row.next())
					return null;
				int userId = row.getInt(1);
				// Password and salt come from the joined AD_User row, so the fingerprint is
				// checked against current values.
				Account current = new Account(row.getString(11), row.getString(12));
				// A password change or a different request address fails here even when the UUID
				// and token hash match.
				if (!equal(row.getString(10), fingerprint(current, credential.secret(), networkAddress)))
					return null;
				Selection selection = new Selection(userId, row.getInt(2),
						row.getInt(3), row.getInt(4), row.getInt(5),
						row.getString(6), row.getString(7), row.getString(8));
				// Columns 2 to 8 map in order to client, role, org, warehouse, language,
				// destination and UI mode; column 9 is the expiration.
				grant = new Grant(selection, row.getTimestamp(9).toInstant());
			}
		} catch (SQLException exception) {
			throw new AdempiereException("No fue posible validar Inicio rápido.", exception);
		}
		// Rechecked after reading, so a removed role, org access or warehouse makes an otherwise
		// valid grant return null.
		return hasSelection(grant.selection(), null) ? grant : null;
	}

	/**
	 * Disables the grant of the presented credential.
	 *
	 * @param browserCredential {@code uuid.secret} credential, if present
	 */
	public static void revoke(String browserCredential) {
		// An absent or malformed credential, or a missing table, is ignored without error.
		Credential credential = parse(browserCredential);
		if (credential != null && available())
			revoke(credential, null);
	}

	/**
	 * Checks only the credential format, not whether it has a server grant.
	 *
	 * @param value browser credential
	 * @return true for {@code uuid.secret}
	 */
	public static boolean hasCredentialFormat(String value) {
		return parse(value) != null;
	}

	/**
	 * Blank values and values over 64 characters are refused.
	 */
	private static boolean hasNetworkAddress(String value) {
		return value != null && !value.isBlank() && value.length() <= 64;
	}

	private static boolean usesLocalPasswords() {
		MSystem system = MSystem.get(Env.getCtx());
		return system != null && !system.isLDAP();
	}

	/**
	 * With a null transaction name the read takes no lock; with a name, FOR SHARE holds the user
	 * row until commit or rollback.
	 */
	private static Account account(int id, String trxName) {
		// Inside a transaction, lock the user row until commit.
		String sql = "SELECT u.Password,u.Salt FROM adempiere.AD_User u\n"
				+ "JOIN adempiere.AD_Client c ON c.AD_Client_ID=u.AD_Client_ID AND c.IsActive='Y'\n"
				+ "WHERE u.AD_User_ID=? AND\n" + ACCOUNT_FILTER
				+ (trxName == null ? "" : " FOR SHARE OF u");
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, id);
			try (ResultSet row = ps.executeQuery()) {
				return row.next() ? new Account(row.getString(1), row.getString(2)) : null;
			}
		} catch (SQLException exception) {
			throw new AdempiereException("No fue posible comprobar la cuenta de Inicio rápido.", exception);
		}
	}

	/**
	 * Warehouse 0 means none; a non-zero warehouse must be active, not in transit, and in the
	 * selected org. Client 0 allows org 0; other clients need an org above zero. The user's home
	 * client must be 0 or the selected client.
	 */
	private static boolean hasSelection(Selection selection, String trxName) {
		// The user must still have the role, and the role access to the
		// organization; the warehouse, if any, must belong to it.
		String sql = """
				SELECT COUNT(*)
				FROM adempiere.AD_User_Roles ur
				JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID
				JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.IsActive='Y'
				JOIN adempiere.AD_Client c ON c.AD_Client_ID=r.AD_Client_ID AND c.IsActive='Y'
				JOIN adempiere.AD_Org o ON o.AD_Client_ID=c.AD_Client_ID AND o.IsActive='Y' AND o.IsSummary='N'
				JOIN adempiere.AD_Language l ON l.AD_Language=? AND l.IsActive='Y'
				LEFT JOIN adempiere.M_Warehouse w ON w.AD_Client_ID=c.AD_Client_ID AND w.AD_Org_ID=o.AD_Org_ID
				    AND w.IsActive='Y' AND w.IsInTransit='N' AND w.M_Warehouse_ID=?
				WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? AND ur.IsActive='Y'
				  AND c.AD_Client_ID=? AND o.AD_Org_ID=? AND (?=0 OR w.M_Warehouse_ID IS NOT NULL)
				  AND u.AD_Client_ID IN (0,c.AD_Client_ID) AND (c.AD_Client_ID=0 OR o.AD_Org_ID>0)
				  AND (r.IsAccessAllOrgs='Y'
				    OR (r.IsUseUserOrgAccess='N' AND EXISTS (
				        SELECT 1 FROM adempiere.AD_Role_OrgAccess a
				        WHERE a.AD_Role_ID=r.AD_Role_ID AND a.AD_Org_ID=o.AD_Org_ID AND a.IsActive='Y'))
				    OR (r.IsUseUserOrgAccess='Y' AND EXISTS (
				        SELECT 1 FROM adempiere.AD_User_OrgAccess a
				        WHERE a.AD_User_ID=u.AD_User_ID AND a.AD_Org_ID=o.AD_Org_ID AND a.IsActive='Y')))
				""";
		// Parameter order follows the placeholders: language, warehouse for the join, user, role,
		// client, org, then warehouse again for the zero test.
		return DB.getSQLValueEx(trxName, sql, selection.language(),
				selection.warehouseId(), selection.userId(), selection.roleId(),
				selection.clientId(), selection.organizationId(),
				selection.warehouseId()) > 0;
	}

	/**
	 * Fills seven consecutive parameters from offset: client, role, org, warehouse, language,
	 * destination and UI mode. issue uses 6 to 12 and update uses 1 to 7.
	 */
	private static void bindSelection(PreparedStatement ps, int offset,
			Selection selection) throws SQLException {
		ps.setInt(offset, selection.clientId());
		ps.setInt(offset + 1, selection.roleId());
		ps.setInt(offset + 2, selection.organizationId());
		// A warehouse of 0 is stored as NULL, not as 0.
		if (selection.warehouseId() == 0)
			ps.setNull(offset + 3, java.sql.Types.NUMERIC);
		else
			ps.setInt(offset + 3, selection.warehouseId());
		ps.setString(offset + 4, selection.language());
		ps.setString(offset + 5, selection.destination());
		ps.setString(offset + 6, selection.uiMode());
	}

	/**
	 * Returns the number of rows deactivated; the UUID is bound as text and cast in SQL.
	 */
	private static int revoke(Credential credential, String trxName) {
		return DB.executeUpdateEx("""
				UPDATE adempiere.AJ_QuickLogin
				SET IsActive='N',Updated=statement_timestamp(),UpdatedBy=AD_User_ID
				WHERE UUID=CAST(? AS uuid) AND TokenHash=? AND IsActive='Y'
				""", new Object[] { credential.id().toString(), tokenHash(credential) }, trxName);
	}

	/**
	 * A failed commit throws; the caller's committed flag stays false, so finally rolls back.
	 */
	private static void commit(Trx trx) throws SQLException {
		if (!trx.commit(true))
			throw new AdempiereException("No fue posible confirmar Inicio rápido.");
	}

	private static Credential parse(String value) {
		// The length check rejects wrong-sized input before the pattern is run.
		if (value == null || value.length() != 80)
			return null;
		Matcher matcher = CREDENTIAL.matcher(value);
		return matcher.matches()
				? new Credential(UUID.fromString(matcher.group(1)), matcher.group(2)) : null;
	}

	private static String tokenHash(Credential credential) {
		// The label keeps this hash separate from fingerprint hashes of the same secret.
		return digest("quick-login-token", credential.secret());
	}

	private static String fingerprint(Account account, String secret,
			String networkAddress) {
		// The secret is empty in a Proof and real in stored grants, so the two kinds of
		// fingerprint never match each other.
		return digest("quick-login-password-network-v2", secret, account.password(), account.salt(),
				networkAddress);
	}

	/**
	 * Each field is followed by a zero byte, so ("ab","c") and ("a","bc") hash differently; a null
	 * field adds only the separator, which makes it hash the same as an empty string.
	 */
	private static String digest(String... fields) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (String field : fields) {
				if (field != null)
					digest.update(field.getBytes(StandardCharsets.UTF_8));
				digest.update((byte) 0);
			}
			// Returns 64 lowercase hex characters.
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException unavailable) {
			throw new IllegalStateException("SHA-256 no está disponible.", unavailable);
		}
	}

	private static boolean equal(String first, String second) {
		// Compares the UTF-8 bytes in time that does not depend on where they first differ.
		return MessageDigest.isEqual(first.getBytes(StandardCharsets.UTF_8),
				second.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Checks whether the quick-login table exists.
	 *
	 * @return true when the quick-login table exists
	 */
	public static boolean available() {
		// to_regclass gives NULL when the relation is absent, which maps to 0 here.
		return DB.getSQLValueEx(null,
				"SELECT CASE WHEN to_regclass('adempiere.aj_quicklogin') IS NULL THEN 0 ELSE 1 END") == 1;
	}

	/**
	 * Checks whether the user is an active login user of Client System.
	 *
	 * @param userId typed account id
	 * @return true for an existing active login user in Client System
	 */
	public static boolean isSystemUser(int userId) {
		// Returns true only when exactly one matching row exists.
		return userId > 0 && DB.getSQLValueEx(null,
				"SELECT COUNT(*) FROM adempiere.AD_User "
						+ "WHERE AD_User_ID=? AND AD_Client_ID=0 "
						+ "AND IsActive='Y' AND IsLoginUser='Y'",
				userId) == 1;
	}

	/**
	 * The only constructor is private, so Proof objects come only from verifyPassword, and only
	 * QuickLogin reads their fields. The expiry is 30 days after creation.
	 */
	public static final class Proof {
		private final int userId;
		private final String fingerprint;
		private final Instant expiresAt;

		private Proof(int userId, String fingerprint) {
			this.userId = userId;
			this.fingerprint = fingerprint;
			this.expiresAt = Instant.now().plus(LIFETIME);
		}
	}

	private record Account(String password, String salt) {
	}

	/**
	 * id is the public row key and secret is the part that only the browser keeps.
	 */
	private record Credential(UUID id, String secret) {
	}
}
