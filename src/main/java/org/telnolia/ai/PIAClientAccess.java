package org.telnolia.ai;

import java.util.Properties;

import org.compiere.util.Env;

/** Client-scoped PIA feature access */
public final class PIAClientAccess {
	/** Column name for PIA availability */
	public static final String COLUMN_NAME = "PIALevel";

	private PIAClientAccess() {

	}

	/** Returns whether PIA is enabled for the active client */
	public static boolean isEnabled() {
		return isEnabled(Env.getCtx());
	}

	/** Returns whether PIA is enabled for the given context */
	public static boolean isEnabled(Properties ctx) {
		// Any runtime failure, including a role denial, reads as disabled rather than propagating.
		try {
			AssistantSecurity.requireRole(ctx);
			return AssistantCapabilities.piaChat(ctx);
		} catch (RuntimeException denied) {
			return false;
		}
	}

	/** Returns whether PIA comments are separately enabled */
	public static boolean commentsEnabled(Properties ctx) {
		// Same role gate as chat; comments report false whenever the role check throws.
		try {
			AssistantSecurity.requireRole(ctx);
			return AssistantCapabilities.piaComments(ctx);
		} catch (RuntimeException denied) {
			return false;
		}
	}

	/** Enforces the active-client PIA feature */
	public static void requireEnabled() {
		requireEnabled(Env.getCtx());
	}

	/** Enforces the given-client PIA feature */
	public static void requireEnabled(Properties ctx) {
		// Unlike isEnabled, a role denial propagates to the caller instead of becoming false.
		AssistantSecurity.requireRole(ctx);
		if (!AssistantCapabilities.piaChat(ctx))
			throw new IllegalStateException("PIA no está habilitada para la compañía activa.");
	}

}
