/*
 * Reads per-client assistant levels from the client customization and answers yes/no checks for
 * the PIA, Fawzi and Ilwa features. level normalizes each stored value and falls back to OFF when
 * the context lacks a client, the value is unknown, or the read fails. grantTrainingPia checks
 * that the target keeps the source's identity and that Fawzi is on for the source. It then stores
 * a signed claim in the target context. trainingPia later rechecks that signature and that the
 * claim's first five fields match the context. It also rechecks that Fawzi is still on for the
 * recorded source client and role. The HMAC key is random per class initialization, so grants
 * verify only within the same running JVM.
 */
package org.telnolia.ai;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.compiere.model.MClientCustomization;
import org.compiere.util.CLogger;
import org.compiere.util.Env;

/**
 * Centralized, on-demand reading of per-tenant capability levels.
 */
public final class AssistantCapabilities
{

    /**
     * Customization column names passed to level.
     */
    public static final String PIA_LEVEL = "PIALevel";
    public static final String FAWZI_LEVEL = "FawziLevel";
    public static final String ILWA_LEVEL = "IlwaLevel";

    /**
     * Context key holding the claim.signature token.
     */
    private static final String TRAINING_GRANT = "EUREKA_TRAINING_PIA_GRANT";
    private static final String SERVLET_SESSION_ID = "servlet.sessionId";
    private static final CLogger LOG = CLogger.getCLogger(AssistantCapabilities.class);
    /**
     * 32 random bytes made once at class initialization and never stored elsewhere.
     */
    private static final byte[] TRAINING_SIGNING_KEY = trainingSigningKey();

    private AssistantCapabilities() {}

    public static boolean piaChat(Properties ctx)
    {
        // Either CHAT or COMMENTS enables chat, and a valid training grant enables it regardless
        // of level.
        String level = level(ctx, PIA_LEVEL, "OFF", "CHAT", "COMMENTS");
        return "CHAT".equals(level) || "COMMENTS".equals(level)
            || trainingPia(ctx);
    }

    public static boolean piaComments(Properties ctx)
    {
        return "COMMENTS".equals(level(ctx, PIA_LEVEL, "OFF", "CHAT", "COMMENTS"))
            || trainingPia(ctx);
    }

    public static boolean fawzi(Properties ctx)
    {
        return "FULL".equals(level(ctx, FAWZI_LEVEL, "OFF", "FULL"));
    }

    public static String ilwaLevel(Properties ctx)
    {
        // Returns one of OFF, ADVISE, FILL or EXECUTE. The three checks below treat them as
        // increasing levels.
        return level(ctx, ILWA_LEVEL, "OFF", "ADVISE", "FILL", "EXECUTE");
    }

    public static boolean ilwaAdvise(Properties ctx)
    {
        return !"OFF".equals(ilwaLevel(ctx));
    }

    public static boolean ilwaFill(Properties ctx)
    {
        String level = ilwaLevel(ctx);
        return "FILL".equals(level) || "EXECUTE".equals(level);
    }

    public static boolean ilwaExecute(Properties ctx)
    {
        return "EXECUTE".equals(ilwaLevel(ctx));
    }

    /** Grants PIA to the verified training session when the source context has Fawzi enabled. */
    public static void grantTrainingPia(Properties ctx, Properties source)
    {
        // Both contexts must pass the role check; its exception propagates to the caller.
        AssistantSecurity.requireRole(ctx);
        AssistantSecurity.requireRole(source);
        // The target context must keep the user and the servlet session of the source. The client
        // must also match, unless the target client is the training client; the && binds tighter than ||.
        if (Env.getAD_User_ID(ctx) != Env.getAD_User_ID(source)
            || !Objects.equals(ctx.getProperty(SERVLET_SESSION_ID),
                source.getProperty(SERVLET_SESSION_ID))
            || Env.getAD_Client_ID(ctx) != Env.getAD_Client_ID(source)
                && Env.getAD_Client_ID(ctx) != AssistantSecurity.TRAINING_CLIENT_ID)
            throw new SecurityException("El contexto de entrenamiento no conserva la identidad autorizada.");
        // Fawzi is checked on the source, not on the target training context.
        if (!fawzi(source))
            throw new SecurityException("Fawzi no está habilitado para el origen del entrenamiento.");
        if (!completeTrainingContext(ctx))
            throw new SecurityException("El contexto de entrenamiento no es válido para PIA.");
        // The claim binds the target's identity fields to the source client and role that
        // trainingPia later uses to recheck Fawzi.
        String claim = trainingClaim(ctx,
            Env.getAD_Client_ID(source), Env.getAD_Role_ID(source));
        ctx.setProperty(TRAINING_GRANT, claim + "." + signature(claim));
    }

    public static void revokeTrainingPia(Properties ctx)
    {
        // A null context is ignored rather than failing.
        if (ctx == null)
            return;
        ctx.remove(TRAINING_GRANT);
    }

    private static boolean trainingPia(Properties ctx)
    {
        if (ctx == null)
            return false;
        // Uses get rather than getProperty so a non-String value still reaches the parsing below.
        Object token = ctx.get(TRAINING_GRANT);
        if (token == null || !completeTrainingContext(ctx))
            return false;
        // The token must be exactly claim.signature, split at its last dot because the session id
        // may contain dots. A token ending in a dot leaves an empty signature and is rejected.
        String[] pieces = String.valueOf(token).split("\\.(?=[^.]*$)", -1);
        // MessageDigest.isEqual compares the signatures in constant time. The signature is
        // URL-safe Base64 without padding, so it contains no dot.
        if (pieces.length != 2
            || !MessageDigest.isEqual(signature(pieces[0]).getBytes(StandardCharsets.US_ASCII),
                    pieces[1].getBytes(StandardCharsets.US_ASCII)))
            return false;
        // Limit -1 keeps trailing empty fields. A session id containing a colon yields more than
        // seven fields and is rejected.
        String[] claim = pieces[0].split(":", -1);
        // Built with source 0 and 0 and cut by three characters to keep the prefix through the
        // session id. Example: "5:10:20:0:abc:0:0" becomes "5:10:20:0:abc:".
        String identity = trainingClaim(ctx, 0, 0);
        if (claim.length != 7
            || !pieces[0].startsWith(identity.substring(0, identity.length() - 3)))
            return false;
        try
        {
            AssistantSecurity.requireRole(ctx);
            // A non-numeric field raises NumberFormatException, an IllegalArgumentException, so
            // the grant is refused.
            int sourceClient = Integer.parseInt(claim[5]);
            if (Env.getAD_Client_ID(ctx) != sourceClient
                && Env.getAD_Client_ID(ctx) != AssistantSecurity.TRAINING_CLIENT_ID)
                return false;
            // Fawzi is re-evaluated on every call, so disabling it for the source client ends the
            // grant.
            return fawzi(contextForClient(ctx, sourceClient,
                Integer.parseInt(claim[6])));
        }
        catch (IllegalArgumentException | SecurityException ex)
        {
            return false;
        }
    }

    private static String level(Properties ctx, String column, String... accepted)
    {
        // Without a client in the context, OFF is returned before any role check or read.
        if (ctx == null || !ctx.containsKey("#AD_Client_ID"))
            return "OFF";
        try
        {
            AssistantSecurity.requireRole(ctx);
            MClientCustomization customization = MClientCustomization.read(ctx);
            String value = customization.level(column);
            if (value == null)
                return "OFF";
            // Example: a stored " chat " becomes CHAT and is accepted.
            value = value.trim().toUpperCase(Locale.ROOT);
            for (String candidate : accepted)
                if (candidate.equals(value)) return value;
            return "OFF";
        }
        catch (Exception ex)
        {
            // Any failure, including a failed role check, is logged and disables the feature.
            LOG.warning("No fue posible validar " + column + "; el asistente se mantiene deshabilitado: "
                + ex.getMessage());
            return "OFF";
        }
    }

    private static boolean completeTrainingContext(Properties ctx)
    {
        // User and role must be positive, org and client may be zero, and the session id must be
        // non-empty.
        return ctx != null && Env.getAD_User_ID(ctx) > 0
            && Env.getAD_Role_ID(ctx) > 0
            && Env.getAD_Org_ID(ctx) >= 0
            && Env.getAD_Client_ID(ctx) >= 0
            && ctx.getProperty(SERVLET_SESSION_ID) != null
            && !ctx.getProperty(SERVLET_SESSION_ID).isEmpty();
    }

    private static String trainingClaim(Properties ctx, int sourceClientId, int sourceRoleId)
    {
        return Env.getAD_Client_ID(ctx) + ":" + Env.getAD_User_ID(ctx)
            + ":" + Env.getAD_Role_ID(ctx)
            + ":" + Env.getAD_Org_ID(ctx)
            + ":" + ctx.getProperty(SERVLET_SESSION_ID)
            + ":" + sourceClientId + ":" + sourceRoleId;
    }

    private static Properties contextForClient(Properties current, int clientId, int roleId)
    {
        // A copy keeps the caller's context unchanged while client and role are replaced.
        Properties source = new Properties();
        source.putAll(current);
        Env.setContext(source, "#AD_Client_ID", clientId);
        Env.setContext(source, "#AD_Role_ID", roleId);
        return source;
    }

    private static String signature(String claim)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(TRAINING_SIGNING_KEY, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(mac.doFinal(claim.getBytes(StandardCharsets.UTF_8)));
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("No fue posible firmar la autorización de entrenamiento.", ex);
        }
    }

    private static byte[] trainingSigningKey()
    {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return key;
    }
}
