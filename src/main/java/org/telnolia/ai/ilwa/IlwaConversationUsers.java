/*
 * Lets a conversational assistant find users in the platform's user directory and rename a user's
 * display name or login, or the business partner linked to a user, within the session role's
 * permissions. Search builds a role-filtered SQL query and retries without accents when the plain
 * match finds nothing. It returns at most MAX_RESULTS Choice snapshots, each carrying the row's
 * Updated timestamp. Partner and combined renames take two steps: previewRename validates and
 * returns a RenameProposal bound to the session's authorization stamp for seven minutes, and
 * confirmRename rechecks it, locks the rows with FOR UPDATE and saves both in one transaction.
 * Direct renames take the expected Updated value from a Choice and refuse to save if the row has
 * changed since.
 */
package org.telnolia.ai.ilwa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantCapabilities;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MBPartner;
import org.compiere.model.MRole;
import org.compiere.model.MUser;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Searches and renames iDempiere users and their linked business partners for a conversation. */
public final class IlwaConversationUsers {

	public static final int USER_TABLE_ID = 114;
	public static final int USER_WINDOW_ID = 108;
	public static final int MAX_RESULTS = 20;

	private static final int MAX_SEARCH_LENGTH = 200;
	private static final int MAX_TOKENS = 8;
	private static final int MAX_NAME_LENGTH = 60;
	private static final int MAX_LOGIN_LENGTH = 40;

	private IlwaConversationUsers() {
	}

	/**
	 * Snapshot of one user row as the search saw it. Later checks compare name, login, active flag
	 * and Updated against the live record through sameChoice, so a stale snapshot is rejected
	 * rather than overwritten. isSystem is true when the row belongs to client 0.
	 */
	public static final class Choice {
		public final int id;
		public final String name;
		public final String login;
		public final boolean isSystem;
		public final boolean active;
		public final Timestamp updated;

		/**
		 * Used when the active flag is not known; the user is then recorded as active.
		 */
		Choice(int id, String name, String login, boolean isSystem, Timestamp updated) {
			this(id, name, login, isSystem, updated, true);
		}

		Choice(int id, String name, String login, boolean isSystem, Timestamp updated, boolean active) {
			this.id = id;
			this.name = name;
			this.login = login;
			this.isSystem = isSystem;
			// Copied on the way in as well as on the way out, so the caller's Timestamp object and
			// the one held here never alias.
			this.updated = copy(updated);
			this.active = active;
		}

		/** Defensive copy required to keep the optimistic-lock value immutable. */
		public Timestamp expectedUpdated() {
			return copy(updated);
		}

		private static Timestamp copy(Timestamp value) {
			if (value == null)
				return null;
			// Timestamp(long) keeps only millisecond precision; setNanos restores the full
			// fraction. Without it, 12:00:00.123456789 would come back as 12:00:00.123 and the
			// equals in same() would fail against the database value.
			Timestamp result = new Timestamp(value.getTime());
			result.setNanos(value.getNanos());
			return result;
		}
	}

	/**
	 * A reviewed rename of a user's name, its linked partner's name, or both, not yet saved. It
	 * keeps the partner name and Updated seen at preview, the session authorization stamp and an
	 * expiry. The used flag makes it single-use: confirmRename sets it atomically, so two
	 * concurrent confirmations cannot both save.
	 */
	public static final class RenameProposal {
		/**
		 * Seven minutes: 7 × 60 × 1000 = 420000 ms after creation, requireCurrent and
		 * confirmRename refuse the proposal.
		 */
		private static final long TTL_MILLIS = 7L * 60L * 1000L;
		public final Choice user;
		/**
		 * Zero when the proposal does not touch the partner; partnerName and partnerUpdated are
		 * then null as well.
		 */
		public final int partnerId;
		public final int partnerWindowId;
		public final String partnerName;
		public final String newUserName;
		public final String newPartnerName;
		private final Timestamp partnerUpdated;
		private final String stamp;
		private final long expires;
		private final AtomicBoolean used = new AtomicBoolean();

		private RenameProposal(Properties ctx, Choice user, int partnerId, int partnerWindowId, String partnerName, Timestamp partnerUpdated, String newUserName,
				String newPartnerName) {
			this.user = user;
			this.partnerId = partnerId;
			this.partnerWindowId = partnerWindowId;
			this.partnerName = partnerName;
			this.partnerUpdated = Choice.copy(partnerUpdated);
			this.newUserName = newUserName;
			this.newPartnerName = newPartnerName;
			// Captured at creation; any later difference from the session's current stamp
			// invalidates the proposal.
			this.stamp = AssistantSecurity.authorizationStamp(ctx);
			this.expires = System.currentTimeMillis() + TTL_MILLIS;
		}

		/**
		 * A requested name equal to the current one is not a change, so a proposal may hold zero,
		 * one or two changes.
		 */
		public boolean changesUser() {
			return newUserName != null && !newUserName.equals(user.name);
		}

		public boolean changesPartner() {
			return newPartnerName != null && !newPartnerName.equals(partnerName);
		}

		public int changeCount() {
			return (changesUser() ? 1 : 0) + (changesPartner() ? 1 : 0);
		}

		/**
		 * Builds the Spanish confirmation text. There is one line per record whose new name was
		 * requested: an arrow when it changes, a keep notice when it already matches. Then comes
		 * either a nothing-to-do sentence or a request for OK that says "los dos cambios" when
		 * changeCount is 2.
		 */
		public String review() {
			return (newUserName == null ? "" : changesUser()
					? "Usuario: «" + user.name + "» → «" + newUserName + "».\n"
					: "Usuario: «" + user.name + "». Ya está como pediste; se conservará su nombre.\n")
					+ (newPartnerName == null ? "" : changesPartner()
							? "Socio de negocio asociado: «" + partnerName + "» → «" + newPartnerName + "».\n"
							: "Socio de negocio asociado: «" + partnerName + "». Ya está como pediste; se conservará su nombre.\n")
					+ (changeCount() == 0 ? "Los nombres solicitados ya están correctos."
							: "¿Está correcto así? Confirma con OK, por escrito o por voz, para guardar" + (changeCount() == 2 ? " los dos cambios." : " el cambio."));
		}

		public void requireCurrent(Properties ctx) {
			requireCurrent(ctx, null);
		}

		/**
		 * Validity check that does not consume the proposal. It rejects used, expired or
		 * stamp-mismatched proposals and rechecks the user choice. When a partner name is part of
		 * the proposal, it re-reads the partner with read permissions and requires the same link,
		 * name and Updated as at preview.
		 */
		void requireCurrent(Properties ctx, String trxName) {
			if (used.get() || System.currentTimeMillis() >= expires || !stamp.equals(AssistantSecurity.authorizationStamp(ctx)))
				throw new SecurityException("La actividad venció o la sesión cambió. Vuelve a solicitar el cambio.");
			requireChoiceRead(ctx, user, trxName);
			if (newPartnerName != null) {
				requirePartner(ctx, false);
				AssistantSecurity.requireRecordRead(ctx, MBPartner.Table_ID, partnerId, trxName);
				AssistantSecurity.requireFields(ctx, USER_TABLE_ID, "C_BPartner_ID");
				MUser current = new MUser(ctx, user.id, trxName);
				MBPartner partner = new MBPartner(ctx, partnerId, trxName);
				checkPartner(ctx, partner, false);
				if (current.getC_BPartner_ID() != partnerId || !same(partnerUpdated, partner.getUpdated())
						|| !Objects.equals(partnerName, partner.getName()))
					throw new IllegalArgumentException("El socio asociado cambió. Revisa una nueva actividad.");
			}
		}
	}

	/** Prepares one or two independently reviewed names without modifying either record. */
	public static RenameProposal previewRename(Properties ctx, Choice user, String newUserName, String newPartnerName) {
		return previewRename(ctx, user, newUserName, newPartnerName, null, null);
	}

	static RenameProposal previewRename(Properties ctx, Choice user, String newUserName, String newPartnerName, String trxName) {
		return previewRename(ctx, user, newUserName, newPartnerName, null, trxName);
	}

	static RenameProposal previewRename(Properties ctx, Choice user, String newUserName, String newPartnerName, String expectedPartnerSurname, String trxName) {
		return previewRename(ctx, user, newUserName, newPartnerName, null, null, null, expectedPartnerSurname, trxName);
	}

	/**
	 * Each record takes either a full new name or a surname change. updatedUserName replaces
	 * expectedUserSurname inside the current user name. updatedPartnerSurname replaces
	 * explicitPartnerSurname in the partner name or, when none is given, the surname the user
	 * rename changed. Nothing is written; permissions are checked for each record that will
	 * change.
	 */
	static RenameProposal previewRename(Properties ctx, Choice user, String newUserName, String newPartnerName, String expectedUserSurname, String updatedUserName,
			String explicitPartnerSurname, String updatedPartnerSurname, String trxName) {
		if (user == null || (newUserName == null && newPartnerName == null && updatedPartnerSurname == null && updatedUserName == null))
			throw new IllegalArgumentException("Selecciona un usuario e indica el nuevo nombre.");
		// A full name and a surname change for the same record would conflict, so supplying both
		// is refused.
		if ((newUserName != null && updatedUserName != null) || (newPartnerName != null && updatedPartnerSurname != null))
			throw new IllegalArgumentException("Elige nombre completo o cambio de apellido para cada registro.");
		requireRead(ctx);
		AssistantSecurity.requireRecordRead(ctx, USER_TABLE_ID, user.id, trxName);
		MUser current = new MUser(ctx, user.id, trxName);
		// The choice must still match the live user before any name is derived from user.name.
		if (!sameChoice(user, current))
			throw new IllegalArgumentException("El usuario cambió. Vuelve a buscarlo.");
		if (updatedUserName != null)
			newUserName = replaceEntityNamePart("el usuario", user.name, expectedUserSurname, updatedUserName);
		// Write permission on the user Name field is needed only when a user name is part of the
		// proposal; a partner-only proposal stays possible with read-only access to the user.
		if (newUserName != null) {
			requireWrite(ctx, false);
			checkedName(USER_TABLE_ID, newUserName);
		}
		int partnerId = 0;
		int partnerWindowId = 0;
		String partnerName = null;
		Timestamp partnerUpdated = null;
		if (newPartnerName != null || updatedPartnerSurname != null) {
			AssistantSecurity.requireFields(ctx, USER_TABLE_ID, "C_BPartner_ID");
			// The partner comes from the live user row, never from the caller, and its id must be
			// positive.
			partnerId = current.getC_BPartner_ID();
			if (partnerId <= 0)
				throw new IllegalArgumentException("Este usuario no tiene un socio de negocio asociado.");
			// Write access is checked now so that a proposal the role cannot save is never shown;
			// the returned window id is kept in the proposal.
			partnerWindowId = requirePartner(ctx, true);
			AssistantSecurity.requireRecordRead(ctx, MBPartner.Table_ID, partnerId, trxName);
			MBPartner partner = new MBPartner(ctx, partnerId, trxName);
			checkPartner(ctx, partner, true);
			partnerName = partner.getName();
			partnerUpdated = partner.getUpdated();
			if (updatedPartnerSurname != null) {
				// Without an explicit partner surname, the old surname is inferred from the user
				// rename. For example, "Ana López Ruiz" → "Ana Pérez Ruiz" with "Pérez" gives
				// "López". The result is null when not exactly one token changed.
				String source = explicitPartnerSurname == null ? changedSurnameOrigin(user.name, newUserName, updatedPartnerSurname) : explicitPartnerSurname;
				// If the partner already ends with the new surname and the old one is gone, the
				// partner name is kept as is instead of failing; changesPartner then reports false
				// and review says it is already correct.
				if (alreadyHasSurname(partnerName, source, updatedPartnerSurname))
					newPartnerName = partnerName;
				else if (explicitPartnerSurname != null)
					newPartnerName = replaceEntityNamePart("el socio de negocio asociado", partnerName, explicitPartnerSurname, updatedPartnerSurname);
				else
					try {
						newPartnerName = replaceSurname(user.name, newUserName, partnerName, updatedPartnerSurname);
					} catch (IllegalArgumentException invalid) {
						// Prefixes the partner's current name so the message tells which record
						// could not be adjusted.
						throw new IllegalArgumentException("Socio de negocio asociado: «" + partnerName + "». " + invalid.getMessage(), invalid);
					}
			}
			// Runs on every partner branch, including a name kept unchanged, so the dictionary
			// length limit and the no-surrounding-spaces rule always apply.
			checkedName(MBPartner.Table_ID, newPartnerName);
		}
		return new RenameProposal(ctx, user, partnerId, partnerWindowId, partnerName, partnerUpdated, newUserName, newPartnerName);
	}

	/**
	 * Wraps replaceNamePart failures with the record label, its current name and the requested
	 * pair, so the reply identifies which record failed.
	 */
	private static String replaceEntityNamePart(String label, String current, String expected, String replacement) {
		try {
			return replaceNamePart(current, expected, replacement);
		} catch (IllegalArgumentException invalid) {
			throw new IllegalArgumentException("Para " + label + " «" + current + "», no pude sustituir «" + expected + "» por «" + replacement + "». "
					+ invalid.getMessage(), invalid);
		}
	}

	/**
	 * True when current already ends with the replacement tokens (compared after fold) and, if an
	 * old surname different from the replacement was given, that old surname no longer appears as
	 * a whole word. For example, current "Ana Pérez" with expected "López" and replacement "perez"
	 * gives true, while "López Pérez" gives false because "lopez" is still present.
	 */
	private static boolean alreadyHasSurname(String current, String expected, String replacement) {
		if (current == null || replacement == null || replacement.isBlank())
			return false;
		String[] tokens = current.trim().split("\\s+");
		String[] wanted = replacement.trim().split("\\s+");
		// At least one token must remain for the given name, so a name of "Pérez" alone against
		// the replacement "Pérez" returns false.
		if (wanted.length >= tokens.length)
			return false;
		for (int index = 0; index < wanted.length; index++)
			if (!fold(tokens[tokens.length - wanted.length + index]).equals(fold(wanted[index])))
				return false;
		if (expected == null || expected.isBlank() || fold(expected).equals(fold(replacement)))
			return true;
		// The lookarounds make the match whole-word: "lopez" is found in "ana lopez" but not in
		// "ana lopezano".
		String separated = "(?<![\\p{L}\\p{N}])" + Pattern.quote(fold(expected)) + "(?![\\p{L}\\p{N}])";
		return !Pattern.compile(separated).matcher(fold(current)).find();
	}

	/** Replaces a complete person-name token only; substrings inside other words are left untouched. */
	static String replaceNamePart(String current, String expected, String replacement) {
		if (current == null || expected == null || expected.isBlank() || replacement == null || replacement.isBlank())
			throw new IllegalArgumentException("Indica el apellido actual y el nuevo.");
		// Splitting on whitespace collapses runs of spaces, so the result is rebuilt with single
		// spaces. For example, "Ana  María López" with expected "lópez" and replacement "Pérez"
		// gives "Ana María Pérez".
		String[] tokens = current.trim().split("\\s+");
		String[] search = expected.trim().split("\\s+");
		String[] substitute = replacement.trim().split("\\s+");
		int found = -1;
		// Slides the expected token sequence over the name and compares folded tokens. A second
		// match anywhere makes the replacement ambiguous and throws instead of picking one.
		for (int index = 0; index + search.length <= tokens.length; index++) {
			boolean match = true;
			for (int offset = 0; offset < search.length; offset++)
				match &= fold(tokens[index + offset]).equals(fold(search[offset]));
			if (match) {
				if (found >= 0)
					throw new IllegalArgumentException("El apellido actual aparece más de una vez; precisa qué parte quieres cambiar.");
				found = index;
			}
		}
		// The expected part must match and must leave at least one other token, so the whole name
		// cannot be replaced through this path.
		if (found < 0 || search.length >= tokens.length)
			throw new IllegalArgumentException("No pude identificar de forma única ese apellido conservando el nombre actual.");
		List<String> result = new ArrayList<>();
		result.addAll(Arrays.asList(tokens).subList(0, found));
		result.addAll(Arrays.asList(substitute));
		result.addAll(Arrays.asList(tokens).subList(found + search.length, tokens.length));
		String renamed = String.join(" ", result);
		// A replacement that differs only in accents or case, such as "lopez" for "López", counts
		// as no change.
		if (fold(renamed).equals(fold(current)))
			throw new IllegalArgumentException("El apellido propuesto es igual al actual.");
		return renamed;
	}

	/**
	 * Replaces the partner token equal to the surname the user rename changed. Exactly one folded
	 * match must exist, and the replacement is inserted as given. For example, user "Ana López" →
	 * "Ana Pérez" turns partner "Ana López Ruiz" into "Ana Pérez Ruiz".
	 */
	private static String replaceSurname(String previousUser, String newUser, String partner, String replacement) {
		if (newUser == null)
			throw new IllegalArgumentException("Para cambiar sólo el apellido necesito el nombre completo final del usuario.");
		String expected = changedSurnameOrigin(previousUser, newUser, replacement);
		if (expected == null)
			throw new IllegalArgumentException("El cambio no identifica un único apellido entre el nombre anterior y el nuevo.");
		String[] tokens = partner.trim().split("\\s+");
		int found = -1;
		for (int index = 0; index < tokens.length; index++) {
			if (fold(tokens[index]).equals(fold(expected))) {
				if (found >= 0)
					throw new IllegalArgumentException("El apellido actual aparece más de una vez en el socio asociado; no se preparó ningún cambio.");
				found = index;
			}
		}
		if (found < 0)
			throw new IllegalArgumentException("No pude identificar el apellido actual del socio asociado; no se preparó ningún cambio.");
		tokens[found] = replacement;
		String result = String.join(" ", tokens);
		if (fold(result).equals(fold(partner)))
			throw new IllegalArgumentException("El cambio de apellido no modifica el socio asociado.");
		return result;
	}

	/**
	 * Finds the single token that differs between two names by stripping the longest common folded
	 * prefix, then suffix. Exactly one token must remain on each side, and the new one must equal
	 * replacement. For example, "Ana López Ruiz" against "Ana Pérez Ruiz" leaves prefix 1 and
	 * suffix 1, returning "López" for "Pérez"; otherwise the result is null.
	 */
	private static String changedSurnameOrigin(String previousUser, String newUser, String replacement) {
		if (previousUser == null || newUser == null || replacement == null)
			return null;
		String[] left = previousUser.trim().split("\\s+");
		String[] right = newUser.trim().split("\\s+");
		int prefix = 0;
		while (prefix < left.length && prefix < right.length && fold(left[prefix]).equals(fold(right[prefix])))
			prefix++;
		int suffix = 0;
		// The suffix is bounded by what the prefix left. Identical names therefore give prefix
		// equal to the length and suffix 0, and the middle-count test below returns null.
		while (suffix < left.length - prefix && suffix < right.length - prefix
				&& fold(left[left.length - 1 - suffix]).equals(fold(right[right.length - 1 - suffix])))
			suffix++;
		if (left.length - prefix - suffix != 1 || right.length - prefix - suffix != 1
				|| !fold(right[prefix]).equals(fold(replacement)))
			return null;
		return left[prefix];
	}

	/**
	 * Returns the single-token substitution that turns the previous name into the revised one.
	 *
	 * <p>The returned value is {@code {originalSurname, replacementSurname}}, or {@code null}
	 * when the names differ in length, have fewer than two tokens, or no unambiguous
	 * substitution is found.
	 */
	static String[] reviewedSurnameChange(String previousUser, String newUser) {
		if (previousUser == null || newUser == null)
			return null;
		String[] left = previousUser.trim().split("\\s+");
		String[] right = newUser.trim().split("\\s+");
		if (left.length != right.length || left.length < 2)
			return null;
		// Tries each new token as the replacement. changedSurnameOrigin accepts at most one, and
		// replaceNamePart must reproduce newUser exactly. An ambiguous old surname ends the search
		// with null instead of trying further tokens.
		for (String replacement : right) {
			String original = changedSurnameOrigin(previousUser, newUser, replacement);
			if (original == null)
				continue;
			try {
				if (replaceNamePart(previousUser, original, replacement).equals(newUser))
					return new String[] { original, replacement };
			} catch (IllegalArgumentException ambiguous) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Comparison key for all name matching: canonical decomposition, removal of combining marks,
	 * then locale-independent lowercasing, so "Peña" and "PENA" both become "pena".
	 */
	private static String fold(String value) {
		return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
				.toLowerCase(Locale.ROOT);
	}

	/**
	 * Needs an explicit yes. The proposal is validated outside any transaction, then the saves run
	 * in a fresh transaction that is committed on success and rolled back on any exception.
	 * failure rethrows unchecked exceptions unchanged and wraps checked ones.
	 */
	public static Choice confirmRename(Properties ctx, RenameProposal proposal, boolean yesOrConfirm) {
		if (!yesOrConfirm || proposal == null)
			throw new SecurityException("Debes confirmar la actividad antes de guardar.");
		proposal.requireCurrent(ctx);
		String trxName = Trx.createTrxName("IlwaNames");
		Trx trx = Trx.get(trxName, true);
		try {
			Choice choice = confirmRename(ctx, proposal, trxName);
			trx.commit(true);
			return choice;
		} catch (Exception error) {
			trx.rollback();
			throw failure(error);
		} finally {
			trx.close();
		}
	}

	/** Executes the two independent updates inside the caller's single transaction. */
	static Choice confirmRename(Properties ctx, RenameProposal proposal, String trxName) {
		// The proposal is consumed only after the stamp, expiry, transaction and change-count
		// checks pass. From then on, a failure leaves it used and a new preview is required.
		if (!proposal.stamp.equals(AssistantSecurity.authorizationStamp(ctx)) || System.currentTimeMillis() >= proposal.expires)
			throw denied();
		if (trxName == null || Trx.get(trxName, false) == null)
			throw new IllegalArgumentException("Se requiere una transacción activa.");
		if (proposal.changeCount() == 0)
			throw new IllegalArgumentException("Los nombres solicitados ya están correctos; no hay cambios para guardar.");
		if (!proposal.used.compareAndSet(false, true))
			throw new SecurityException("Esta actividad ya fue confirmada.");
		// Write permission on the user is needed only when the user name changes; a partner-only
		// rename needs read access to the user and write access to the partner through
		// requirePartner.
		MRole role = proposal.newUserName == null ? requireRead(ctx) : requireWrite(ctx, false);
		// Locks the user row inside the transaction before re-reading it, so the comparison with
		// the preview and the later save see the same row version.
		lockAuthorized(ctx, role, proposal.user.id, trxName);
		AssistantSecurity.requireRecordRead(ctx, USER_TABLE_ID, proposal.user.id, trxName);
		MUser currentUser = new MUser(ctx, proposal.user.id, trxName);
		if (!sameChoice(proposal.user, currentUser))
			throw new IllegalArgumentException("El usuario cambió desde la previsualización. Revisa una nueva actividad.");
		if (proposal.newPartnerName != null) {
			AssistantSecurity.requireFields(ctx, USER_TABLE_ID, "C_BPartner_ID");
			if (currentUser.getC_BPartner_ID() != proposal.partnerId)
				throw new IllegalArgumentException("Cambió el socio asociado al usuario. Revisa una nueva actividad.");
			requirePartner(ctx, true);
			String sql = "SELECT C_BPartner.C_BPartner_ID FROM adempiere.C_BPartner C_BPartner WHERE C_BPartner.C_BPartner_ID=? AND "
					+ AssistantSecurity.scopePredicate(ctx, MBPartner.Table_ID, "C_BPartner");
			sql = role.addAccessSQL(sql, "C_BPartner", true, false) + " FOR UPDATE";
			// The scoped, role-filtered SELECT ... FOR UPDATE both locks the partner and proves
			// the role can see it; any value other than the id means the row is missing or out of
			// scope.
			if (DB.getSQLValueEx(trxName, sql, proposal.partnerId) != proposal.partnerId)
				throw denied();
			AssistantSecurity.requireRecordRead(ctx, MBPartner.Table_ID, proposal.partnerId, trxName);
			MBPartner partner = new MBPartner(ctx, proposal.partnerId, trxName);
			checkPartner(ctx, partner, true);
			// Partner name and Updated must still equal the previewed values. The partner is saved
			// first; both saves share trxName, so a later failure in the user rename rolls it back
			// too.
			if (!same(proposal.partnerUpdated, partner.getUpdated()) || !Objects.equals(proposal.partnerName, partner.getName()))
				throw new IllegalArgumentException("El socio de negocio cambió desde la previsualización. Revisa una nueva actividad.");
			if (proposal.changesPartner()) {
				partner.setName(proposal.newPartnerName);
				partner.saveEx();
			}
		}
		if (proposal.changesUser())
			return rename(ctx, proposal.user.id, proposal.user.updated, proposal.newUserName, false, trxName);
		// When only the partner changed, returns a fresh snapshot of the unchanged user.
		return new Choice(currentUser.getAD_User_ID(), currentUser.getName(), currentUser.getValue(), currentUser.getAD_Client_ID() == 0,
				currentUser.getUpdated(), currentUser.isActive());
	}

	/**
	 * Finds the business-partner window through the table's dictionary entry and checks window,
	 * table and field access on it. Write mode also needs the execute capability and write access
	 * to Name. The window id must be positive.
	 */
	private static int requirePartner(Properties ctx, boolean write) {
		int window = DB.getSQLValueEx(null,
				"SELECT AD_Window_ID FROM adempiere.AD_Table WHERE AD_Table_ID=? AND TableName='C_BPartner' AND IsActive='Y'", MBPartner.Table_ID);
		if (window <= 0)
			throw denied();
		if (write) {
			if (!AssistantCapabilities.ilwaExecute(ctx))
				throw denied();
			AssistantSecurity.requireWindowWrite(ctx, window);
			AssistantSecurity.requireTableWrite(ctx, MBPartner.Table_ID);
			AssistantSecurity.requireFieldsWrite(ctx, MBPartner.Table_ID, "Name");
		} else {
			AssistantSecurity.requireWindowRead(ctx, window);
			AssistantSecurity.requireTableRead(ctx, MBPartner.Table_ID);
		}
		AssistantSecurity.requireFields(ctx, MBPartner.Table_ID, "C_BPartner_ID", "Name", "Updated", "AD_Client_ID", "AD_Org_ID", "IsActive");
		return window;
	}

	/**
	 * The partner must exist, be active, belong to the session's client, sit in an organization
	 * the role may read or edit, and pass record-level access. The last argument of isRecordAccess
	 * is true for read-only checks.
	 */
	private static void checkPartner(Properties ctx, MBPartner partner, boolean editable) {
		MRole role = AssistantSecurity.requireRole(ctx);
		if (partner.get_ID() <= 0 || !partner.isActive() || partner.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
				|| !authorizedOrg(ctx, role, partner.getAD_Org_ID(), editable) || !role.isRecordAccess(MBPartner.Table_ID, partner.get_ID(), !editable))
			throw denied();
	}

	/**
	 * The length limit comes from the dictionary's Name column for the given table. A blank name,
	 * one with surrounding spaces or one over the limit is refused, as is any table whose column
	 * has no positive length.
	 */
	private static void checkedName(int table, String value) {
		int maximum = DB.getSQLValueEx(null,
				"SELECT FieldLength FROM adempiere.AD_Column WHERE AD_Table_ID=? AND ColumnName='Name' AND IsActive='Y'", table);
		if (value == null || value.isBlank() || !value.equals(value.trim()) || maximum <= 0 || value.length() > maximum)
			throw new IllegalArgumentException("El nuevo nombre no es válido para este registro.");
	}

	/** Rechecks that a previously selected choice is still the same authorized record. */
	public static void requireChoiceRead(Properties ctx, Choice choice) {
		requireChoiceRead(ctx, choice, null);
	}

	/**
	 * Users of client 0 are accepted as well as those of the session's client. Their organization
	 * must be readable and active, and the live row must still match the choice.
	 */
	static void requireChoiceRead(Properties ctx, Choice choice, String trxName) {
		MRole role = requireRead(ctx);
		AssistantSecurity.requireUserDirectoryRecordRead(ctx, choice.id, trxName);
		MUser current = new MUser(ctx, choice.id, trxName);
		if ((current.getAD_Client_ID() != 0 && current.getAD_Client_ID() != Env.getAD_Client_ID(ctx))
				|| !authorizedOrg(ctx, role, current.getAD_Org_ID(), false))
			throw denied();
		if (!sameChoice(choice, current))
			throw new IllegalArgumentException("El usuario cambió. Repite la búsqueda.");
	}

	/** Ensures a displayed rename review still describes the current authorized records. */
	static void requireRenameResultRead(Properties ctx, RenameProposal review, String trxName) {
		// Used after saving. Unlike requireCurrent, it ignores expiry and the used flag, and for a
		// partner change it expects the stored name to equal the new name.
		if (!review.stamp.equals(AssistantSecurity.authorizationStamp(ctx)))
			throw denied();
		if (review.newPartnerName != null) {
			requirePartner(ctx, false);
			AssistantSecurity.requireRecordRead(ctx, MBPartner.Table_ID, review.partnerId, trxName);
			MBPartner partner = new MBPartner(ctx, review.partnerId, trxName);
			checkPartner(ctx, partner, false);
			if (!review.newPartnerName.equals(partner.getName()))
				throw new IllegalArgumentException("El socio volvió a cambiar. Revisa el registro actualizado.");
		}
	}

	public static List<Choice> search(Properties ctx, String term) {
		return search(ctx, term, null);
	}

	/**
	 * Searches name and login combined and returns only the choices, dropping the accent and
	 * truncation flags.
	 */
	static List<Choice> search(Properties ctx, String term, String trxName) {
		return searchResult(ctx, term, false, trxName).choices;
	}

	/**
	 * ignoredAccents is true when the exact pass found nothing and the list comes from the
	 * accent-insensitive retry.
	 */
	public static final class SearchResult {
		public final List<Choice> choices;
		public final boolean ignoredAccents;
		public final boolean truncated;
		public final SearchField field;

		private SearchResult(List<Choice> choices, boolean ignoredAccents) {
			this(choices, ignoredAccents, SearchField.ANY);
		}

		private SearchResult(List<Choice> choices, boolean ignoredAccents, SearchField field) {
			// find is asked for MAX_RESULTS + 1 rows, so a 21st surviving row marks the list
			// truncated and only the first 20 are kept.
			this.truncated = choices.size() > MAX_RESULTS;
			this.choices = List.copyOf(choices.subList(0, Math.min(MAX_RESULTS, choices.size())));
			this.ignoredAccents = ignoredAccents;
			this.field = field;
		}
	}

	public enum SearchField {
		NAME,
		LOGIN,
		ANY
	}

	public static SearchResult searchResult(Properties ctx, String term, SearchField field, boolean startsWith) {
		return searchResult(ctx, term, field, startsWith, null);
	}

	/**
	 * tokens(term) always runs first, so null, empty, over-long or over-wordy terms are rejected.
	 * With startsWith, the whole trimmed, lowercased term becomes one prefix, spaces included;
	 * otherwise every word must appear somewhere. The accent-insensitive pass runs only when the
	 * exact pass returns nothing.
	 */
	static SearchResult searchResult(Properties ctx, String term, SearchField field, boolean startsWith, String trxName) {
		if (field == null)
			throw new IllegalArgumentException("Selecciona el campo de búsqueda.");
		List<String> tokens = tokens(term);
		if (startsWith)
			tokens = Collections.singletonList(term.trim().toLowerCase(Locale.ROOT));
		List<Choice> exact = find(ctx, tokens, startsWith, false, trxName, field, MAX_RESULTS + 1);
		return exact.isEmpty() ? new SearchResult(find(ctx, tokens, startsWith, true, trxName, field, MAX_RESULTS + 1), true, field)
				: new SearchResult(exact, false, field);
	}

	static SearchResult searchResult(Properties ctx, String term, boolean startsWith, String trxName) {
		List<String> tokens = tokens(term);
		if (startsWith)
			tokens = Collections.singletonList(term.trim().toLowerCase(Locale.ROOT));
		List<Choice> exact = find(ctx, tokens, startsWith, false, trxName);
		return exact.isEmpty() ? new SearchResult(find(ctx, tokens, startsWith, true, trxName), true) : new SearchResult(exact, false);
	}

	private static List<Choice> find(Properties ctx, List<String> tokens, boolean prefix, boolean accentInsensitive, String trxName) {
		return find(ctx, tokens, prefix, accentInsensitive, trxName, SearchField.ANY, MAX_RESULTS + 1);
	}

	/**
	 * Builds one query: the user-directory scope predicate, an active-organization test for
	 * non-zero orgs, one ANDed LIKE per token, a stable order by name, login and id, and a row
	 * limit. Role access SQL is added last. Rows are then filtered again in Java, so fewer than
	 * limit rows may come back even when more match in SQL.
	 */
	private static List<Choice> find(Properties ctx, List<String> tokens, boolean prefix, boolean accentInsensitive, String trxName,
			SearchField field, int limit) {
		MRole role = requireRead(ctx);
		StringBuilder sql = new StringBuilder("SELECT AD_User.AD_User_ID,AD_User.Name,AD_User.Value,AD_User.AD_Client_ID,AD_User.AD_Org_ID,AD_User.Updated,AD_User.IsActive FROM adempiere.AD_User AD_User WHERE ")
				.append(AssistantSecurity.userDirectoryScopePredicate(ctx, "AD_User"))
				.append(" AND (AD_User.AD_Org_ID=0 OR EXISTS (SELECT 1 FROM adempiere.AD_Org assistant_user_org WHERE assistant_user_org.AD_Org_ID=AD_User.AD_Org_ID AND assistant_user_org.AD_Client_ID=AD_User.AD_Client_ID AND assistant_user_org.IsActive='Y'))");
		String name = searchExpression("COALESCE(AD_User.Name,'')", accentInsensitive);
		String login = searchExpression("COALESCE(AD_User.Value,'')", accentInsensitive);
		String searchText = field == SearchField.NAME ? name : field == SearchField.LOGIN ? login
				: searchExpression("COALESCE(AD_User.Name,'')||' '||COALESCE(AD_User.Value,'')", accentInsensitive);
		// For a prefix search across both fields, each token must start either the name or the
		// login; on the concatenated text, a prefix could only match the start of the name. Two
		// placeholders are then bound per token.
		boolean orderNameThenLogin = prefix && field == SearchField.ANY;
		for (int index = 0; index < tokens.size(); index++)
			sql.append(orderNameThenLogin ? " AND (" + name + " LIKE ? OR " + login + " LIKE ?)" : " AND " + searchText + " LIKE ?");
		sql.append(" ORDER BY lower(AD_User.Name),lower(COALESCE(AD_User.Value,'')),AD_User.AD_User_ID FETCH FIRST ").append(limit).append(" ROWS ONLY");
		String secured = role.addAccessSQL(sql.toString(), "AD_User", true, false);
		List<Choice> result = new ArrayList<>();
		try (PreparedStatement statement = DB.prepareStatement(secured, trxName)) {
			int parameter = 1;
			for (String token : tokens) {
				// Tokens are already lowercase. A prefix search gives "ana%", otherwise "%ana%".
				// In the accent-insensitive pass, vowels are folded like the SQL translate, so
				// "josé" becomes "%jose%".
				String pattern = (prefix ? "" : "%") + escapeLike(accentInsensitive ? foldVowels(token) : token) + "%";
				statement.setString(parameter++, pattern);
				if (orderNameThenLogin)
					statement.setString(parameter++, pattern);
			}
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next())
					if (role.isRecordAccess(USER_TABLE_ID, rs.getInt(1), true) && authorizedOrg(ctx, role, rs.getInt(5), false)) {
						AssistantSecurity.requireUserDirectoryRecordRead(ctx, rs.getInt(1), trxName);
						result.add(new Choice(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4) == 0,
								rs.getTimestamp(6), "Y".equals(rs.getString(7))));
					}
			}
		} catch (SQLException exception) {
			throw new AdempiereException("No fue posible buscar usuarios autorizados.", exception);
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Lowercases the column and, in the accent-insensitive pass, maps only the lowercase á é í ó ú
	 * ü to plain vowels; foldVowels applies the same mapping to the token.
	 */
	private static String searchExpression(String expression, boolean accentInsensitive) {
		String lower = "lower(" + expression + ")";
		return accentInsensitive
				? "translate(" + lower + ",'áéíóúü','aeiouu')"
				: lower;
	}

	private static String foldVowels(String value) {
		return value.replace('á', 'a').replace('é', 'e').replace('í', 'i').replace('ó', 'o').replace('ú', 'u').replace('ü', 'u');
	}

	/**
	 * rename and renameName both change the display name; renameLogin changes the login held in
	 * Value.
	 */
	public static Choice rename(Properties ctx, int userId, Timestamp expectedUpdated, String name) {
		return renameName(ctx, userId, expectedUpdated, name);
	}

	public static Choice renameName(Properties ctx, int userId, Timestamp expectedUpdated, String name) {
		return renameOwned(ctx, userId, expectedUpdated, name, false);
	}

	public static Choice renameLogin(Properties ctx, int userId, Timestamp expectedUpdated, String login) {
		return renameOwned(ctx, userId, expectedUpdated, login, true);
	}

	/**
	 * Runs a single rename in its own transaction: commit on success, rollback and rethrow on
	 * failure, and the transaction is always closed.
	 */
	private static Choice renameOwned(Properties ctx, int userId, Timestamp expectedUpdated, String value, boolean login) {
		String trxName = Trx.createTrxName("IlwaConversationUser");
		Trx trx = Trx.get(trxName, true);
		try {
			Choice choice = rename(ctx, userId, expectedUpdated, value, login, trxName);
			trx.commit(true);
			return choice;
		} catch (Exception error) {
			trx.rollback();
			throw failure(error);
		} finally {
			trx.close();
		}
	}

	/**
	 * Validates input, checks write permission for the target field and locks the row. The live
	 * row must then be in the session's client, in an editable organization and record-writable,
	 * with Updated equal to expectedUpdated. Unlike requireChoiceRead, client 0 users are refused
	 * here.
	 */
	static Choice rename(Properties ctx, int userId, Timestamp expectedUpdated, String value, boolean login, String trxName) {
		String requested = validateRename(userId, expectedUpdated, value, login, trxName);
		MRole role = requireWrite(ctx, login);
		lockAuthorized(ctx, role, userId, trxName);
		MUser user = new MUser(ctx, userId, trxName);
		if (user.getAD_User_ID() != userId || user.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
				|| !authorizedOrg(ctx, role, user.getAD_Org_ID(), true) || !role.isRecordAccess(USER_TABLE_ID, userId, false))
			throw denied();
		AssistantSecurity.requireRecordRead(ctx, USER_TABLE_ID, userId, trxName);
		// Optimistic lock: a row changed since it was selected fails here even though it is now
		// locked.
		if (!same(expectedUpdated, user.getUpdated()))
			throw new IllegalStateException("El usuario cambió desde que fue seleccionado; vuelve a buscarlo.");
		if (login) {
			user.setValue(requested);
			// If the model alters the login while setting it, the request is refused rather than
			// saving a login different from the one asked for.
			if (!requested.equals(user.getValue()))
				throw new IllegalArgumentException("El nombre de acceso contiene caracteres que el ERP no admite.");
		} else
			user.setName(requested);
		user.saveEx();
		// Updated is read back after the save, so the returned Choice holds the stored value for
		// the next rename.
		Timestamp savedUpdated = DB.getSQLValueTSEx(trxName, "SELECT Updated FROM adempiere.AD_User WHERE AD_User_ID=?", userId);
		return new Choice(userId, user.getName(), user.getValue(), user.getAD_Client_ID() == 0, savedUpdated, user.isActive());
	}

	/**
	 * Read needs the advise capability, read access to the user window and table, and the listed
	 * fields; the session role is returned for the access checks that follow.
	 */
	private static MRole requireRead(Properties ctx) {
		if (!AssistantCapabilities.ilwaAdvise(ctx))
			throw denied();
		AssistantSecurity.requireWindowRead(ctx, USER_WINDOW_ID);
		AssistantSecurity.requireTableRead(ctx, USER_TABLE_ID);
		AssistantSecurity.requireFields(ctx, USER_TABLE_ID, "AD_User_ID", "Name", "Value", "AD_Client_ID", "AD_Org_ID", "IsActive", "Updated");
		return AssistantSecurity.requireRole(ctx);
	}

	/**
	 * Write needs the execute capability and write access to the one field being changed: Value
	 * for a login, Name otherwise.
	 */
	private static MRole requireWrite(Properties ctx, boolean login) {
		if (!AssistantCapabilities.ilwaExecute(ctx))
			throw denied();
		AssistantSecurity.requireWindowWrite(ctx, USER_WINDOW_ID);
		AssistantSecurity.requireTableWrite(ctx, USER_TABLE_ID);
		AssistantSecurity.requireFieldsWrite(ctx, USER_TABLE_ID, login ? "Value" : "Name");
		AssistantSecurity.requireFields(ctx, USER_TABLE_ID, "AD_User_ID", "Name", "Value", "AD_Client_ID", "AD_Org_ID", "IsActive", "Updated");
		return AssistantSecurity.requireRole(ctx);
	}

	/**
	 * Selects the user through the scope predicate and role access SQL with FOR UPDATE. No row
	 * means the user is not visible or not in scope, reported as denied. The lock lasts until the
	 * caller's transaction ends.
	 */
	private static void lockAuthorized(Properties ctx, MRole role, int userId, String trxName) {
		String sql = "SELECT AD_User.AD_User_ID FROM adempiere.AD_User AD_User WHERE AD_User.AD_User_ID=? AND "
				+ AssistantSecurity.scopePredicate(ctx, USER_TABLE_ID, "AD_User");
		sql = role.addAccessSQL(sql, "AD_User", true, false) + " FOR UPDATE";
		try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
			statement.setInt(1, userId);
			try (ResultSet rs = statement.executeQuery()) {
				if (!rs.next())
					throw denied();
			}
		} catch (SecurityException denied) {
			throw denied;
		} catch (SQLException exception) {
			throw new AdempiereException("No fue posible bloquear el usuario autorizado.", exception);
		}
	}

	/**
	 * Org 0 needs only role access; any other org must also be active and belong to the session's
	 * client, found as exactly one row.
	 */
	private static boolean authorizedOrg(Properties ctx, MRole role, int organizationId, boolean write) {
		if (!role.isOrgAccess(organizationId, write))
			return false;
		return organizationId == 0 || DB.getSQLValueEx(null,
				"SELECT COUNT(*) FROM adempiere.AD_Org WHERE AD_Org_ID=? AND AD_Client_ID=? AND IsActive='Y'", organizationId, Env.getAD_Client_ID(ctx)) == 1;
	}

	/**
	 * Validates and splits a search term: trimmed length 1 to 200, lowercased with the root
	 * locale, at most 8 whitespace-separated words. "Ana  López" gives ["ana", "lópez"].
	 */
	private static List<String> tokens(String term) {
		if (term == null)
			throw new IllegalArgumentException("Ingrese un nombre o nombre de acceso para buscar.");
		String clean = term.trim();
		if (clean.isEmpty() || clean.length() > MAX_SEARCH_LENGTH)
			throw new IllegalArgumentException("La búsqueda de usuario no es válida.");
		String[] parts = clean.toLowerCase(Locale.ROOT).split("\\s+");
		if (parts.length > MAX_TOKENS)
			throw new IllegalArgumentException("La búsqueda contiene demasiados términos.");
		List<String> result = new ArrayList<>();
		for (String part : parts)
			if (!part.isEmpty())
				result.add(part);
		return result;
	}

	/**
	 * Backslash is escaped first so the escapes added for % and _ are not doubled; user text then
	 * cannot act as LIKE wildcards.
	 */
	private static String escapeLike(String value) {
		return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	/**
	 * The value must already be trimmed: " Ana" is refused, not cleaned. Names allow 60 characters
	 * and logins 40, checked before the model sees them.
	 */
	private static String validateRename(int userId, Timestamp expectedUpdated, String value, boolean login, String trxName) {
		if (userId <= 0 || expectedUpdated == null || trxName == null || trxName.trim().isEmpty() || value == null)
			throw new IllegalArgumentException("Usuario, versión y nuevo valor son obligatorios.");
		String clean = value.trim();
		int maximum = login ? MAX_LOGIN_LENGTH : MAX_NAME_LENGTH;
		if (clean.isEmpty() || clean.length() > maximum || !clean.equals(value))
			throw new IllegalArgumentException(login ? "El nombre de acceso no es válido." : "El nombre visible no es válido.");
		return clean;
	}

	/**
	 * A null database value never matches; Timestamp.equals includes nanoseconds.
	 */
	private static boolean same(Timestamp expected, Timestamp actual) {
		return actual != null && expected.equals(actual);
	}

	private static boolean sameChoice(Choice expected, MUser actual) {
		return same(expected.updated, actual.getUpdated()) && expected.active == actual.isActive()
				&& Objects.equals(expected.name, actual.getName()) && Objects.equals(expected.login, actual.getValue());
	}

	/**
	 * Every permission and scope failure shares this one message, so the reply does not reveal
	 * which check failed.
	 */
	private static SecurityException denied() {
		return new SecurityException("El rol conectado no tiene permiso para administrar este usuario.");
	}

	private static RuntimeException failure(Exception error) {
		return error instanceof RuntimeException ? (RuntimeException) error : new AdempiereException("No fue posible renombrar el usuario.", error);
	}
}
