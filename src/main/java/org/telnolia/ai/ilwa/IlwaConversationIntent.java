/*
 * Classifies a Spanish chat message into one intent kind by normalizing it (accents stripped,
 * lowercased, whitespace collapsed) and testing fixed regex and substring rules in a fixed order,
 * so the first matching rule wins. parse is the entry point, semantic wraps it when the caller
 * already knows the kind, and explicitUserSearch separately extracts a search term from one narrow
 * command shape. The result is an immutable value holding the kind plus an optional argument;
 * partner and the three flags are filled only by the OPEN and INVOICING rules and by semantic.
 */
package org.telnolia.ai.ilwa;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Deterministic local comprehension for ILWA chat commands. */
public final class IlwaConversationIntent {

    public enum Kind {OPEN, DOCUMENT_STATUS, DOCUMENT_ACTIONS, LATEST_SALES_INVOICE,
        INVOICING, UF, USERS, SYSTEM_USERS, RENAME_USER, CHOOSE, CONFIRM, CANCEL, UNKNOWN}

    public final Kind kind;
    /**
     * Holds the option number, "selected", a rename or search target, or the requested window name
     * for OPEN; empty for the other kinds.
     */
    public final String argument;
    /**
     * Text after "cliente" in an OPEN request, taken from the untrimmed-case original message.
     */
    public final String partner;
    public final boolean previousMonth;
    /**
     * Set when the message points back to an earlier partner ("este cliente", "esta persona" and
     * similar).
     */
    public final boolean currentPartner;
    /**
     * Set only for OPEN requests naming a "factura" that is "en proceso" or "en progreso".
     */
    public final boolean inProgress;

    private IlwaConversationIntent(Kind kind, String argument, String partner, boolean previousMonth,
            boolean currentPartner, boolean inProgress) {
        this.kind = kind;
        this.argument = argument;
        this.partner = partner;
        this.previousMonth = previousMonth;
        this.currentPartner = currentPartner;
        this.inProgress = inProgress;
    }

    /**
     * Returns the name only when the whole message is a user search; "Búscame el usuario llamado
     * Ana María" yields "Ana María", while anything else yields null.
     */
    public static String explicitUserSearch(String message) {
        if (message == null || message.length() > 1500) return null;
        // The capture takes one to six words of letters, digits, underscore, apostrophe or hyphen;
        // a leading or trailing "por favor" and final punctuation stay outside it.
        Matcher match = Pattern.compile("(?iu)^\\s*(?:por favor[ ,]+)?"
                + "(?:b[uú]sca(?:me)?|buscar|mu[eé]stra(?:me)?|encuentra(?:me)?)\\s+"
                + "(?:por favor\\s+)?(?:al?\\s+|el\\s+|los\\s+)?usuarios?\\s+"
                + "(?:(?:que\\s+(?:tiene|tienen)\\s+|con\\s+|de\\s+)?"
                + "(?:el\\s+)?(?:apellido|nombre)\\s+|llamad[oa]s?\\s+)?"
                + "([\\p{L}\\p{N}_'-]+(?:\\s+[\\p{L}\\p{N}_'-]+){0,5}?)"
                + "(?:\\s+por favor)?[.!?]*\\s*$")
                .matcher(message);
        if (!match.matches()) return null;
        String value = match.group(1).trim();
        String searchable = normalize(value);
        // Compound or follow-up requests are refused here, so "busca usuario Ana y Luis" captures
        // "Ana y Luis" but returns null because of "y".
        if (Pattern.compile("\\b(?:y|tambien|ademas|pero|para|por|cambia\\p{L}*|"
                + "modifica\\p{L}*|renombra\\p{L}*|elimina\\p{L}*|borra\\p{L}*|"
                + "crea\\p{L}*|actualiza\\p{L}*|deja\\p{L}*|quiero|necesito|"
                + "socio|apellido|nombre|que|empie\\p{L}*|comien\\p{L}*|"
                + "ese|este|mismo|anterior)\\b").matcher(searchable).find()) return null;
        return value;
    }

    /**
     * Never returns null: null or blank input normalizes to "" and falls through every rule to
     * UNKNOWN. Short replies (confirm, cancel, choose) are tested first so "si" or "2" never
     * reaches the broader rules below.
     */
    public static IlwaConversationIntent parse(String message) {
        String raw = message == null ? "" : message.trim();
        String text = normalize(raw);
        if (raw.length() > 1500) return intent(Kind.UNKNOWN, "");
        // "Sí, hazlo!" normalizes to "si, hazlo!" and matches here.
        if (text.matches("(si[, ]*)?(confirmo|confirmar|si confirma|si confirmar|si hazlo|hazlo|si)([.! ]*)")) {
            return intent(Kind.CONFIRM, "");
        }
        if (text.matches("(no|cancelar|cancela|cancelalo)([.! ]*)")) {
            return intent(Kind.CANCEL, "");
        }
        // "Opción 3" becomes "opcion 3" and argument "3"; only 1 to 99 pass, since the first digit
        // must be 1 to 9.
        if (text.matches("(?:el |la |opcion |numero )?[1-9][0-9]?")) {
            return intent(Kind.CHOOSE, text.replaceAll("\\D", ""));
        }
        if (text.matches("(?:este|ese|ese usuario|este usuario)[.! ]*")) {
            return intent(Kind.CHOOSE, "selected");
        }
        // The status word must come before the document word, and this rule runs before
        // DOCUMENT_ACTIONS.
        if (text.matches(".*\\b(estado|situacion)\\b.*\\b(documento|nota|orden|pedido|factura|"
                + "guia|despacho|recepcion|pago|inventario)\\b.*")) {
            return intent(Kind.DOCUMENT_STATUS, "");
        }
        if (text.matches(".*\\b(acciones|procesar|procesa|completar|completa|reactivar|"
                + "reactiva|anular|anula|revertir|revierte)\\b.*\\b(documento|nota|orden|"
                + "pedido|factura|guia|despacho|recepcion|pago|inventario)\\b.*")) {
            return intent(Kind.DOCUMENT_ACTIONS, "");
        }
        if (text.contains("usuario") && (text.contains("sistema") || text.contains("system"))
                && (text.contains("cual") || text.contains("quien") || text.contains("esos"))) {
            return intent(Kind.SYSTEM_USERS, "");
        }
        // Checked before the USERS search, so a message that both names a user and asks to change
        // it is treated as a rename.
        if ((text.contains("cambi") || text.contains("renombra")) && text.contains("usuario")) {
            // Runs on the raw text to keep the new name's case; the earliest standalone "por" or
            // "a" starts the target, so "Cambia el usuario Ana por “Ana Pérez”." yields "Ana
            // Pérez".
            Matcher target = Pattern.compile("(?iu)(?:\\bpor\\b|\\ba\\b)\\s+[\"“]?(.+?)"
                    + "[\"”]?[.!?]*$").matcher(raw);
            return intent(Kind.RENAME_USER, target.find() ? target.group(1).trim() : "");
        }
        if (text.contains("usuario") && (text.contains("busca") || text.contains("dime")
                || text.contains("muestra") || text.contains("encuentra"))) {
            // "Busca usuarios de ventas" captures "ventas"; with no match the argument is empty.
            Matcher match = Pattern.compile("(?iu)(?:nombre\\s+de\\s+usuario\\s+(?:es\\s+)?|"
                    + "usuarios?\\s+(?:que\\s+tiene\\s+|de\\s+|llamados?\\s+)?)"
                    + "(.+?)[.!?]*$").matcher(raw);
            return intent(Kind.USERS, match.find() ? match.group(1).trim() : "");
        }
        if (text.matches(".*\\buf\\b.*") && (text.contains("valor") || text.contains("cobr")
                || text.contains("factura") || text.contains("nota") || text.contains("cuanto"))) {
            return intent(Kind.UF, "");
        }
        // Tested before INVOICING, so "última facturación de clientes" is a latest-invoice
        // request, not a totals request.
        if (isLatestSalesInvoiceRequest(text)) {
            return intent(Kind.LATEST_SALES_INVOICE, "");
        }
        if (text.contains("facturacion") || (text.contains("cuanto") && (text.contains("factur") || text.contains("vend")))) {
            boolean currentPartner = text.contains("este mismo") || text.contains("esta misma") || text.contains("este cliente")
                    || text.contains("esta persona") || text.contains("este socio");
            return new IlwaConversationIntent(Kind.INVOICING, "", "",
                    text.contains("mes pasado") || text.contains("mes anterior"), currentPartner, false);
        }

        // An OPEN request needs "abre"/"abrir", or a show verb together with "ventana"/"menu" or
        // one of the known invoice or collection phrases; "muéstrame las ventas" is UNKNOWN while
        // "muéstrame la ventana de pagos" opens "pagos".
        Pattern openVerb = Pattern.compile("\\b(?:abre(?:me)?|abrir)\\b");
        Pattern showVerb = Pattern.compile("\\b(?:muestra(?:me)?|ver)\\b");
        Pattern destination = Pattern.compile("\\b(?:ventana|menu)\\b");
        boolean known = text.contains("cobranza")
                || (text.contains("factura") && (text.contains("consolidad") || text.contains("en proceso")
                || text.contains("en progreso")));
        if (!openVerb.matcher(text).find() && (!showVerb.matcher(text).find()
                || (!destination.matcher(text).find() && !known))) {
            return intent(Kind.UNKNOWN, "");
        }
        boolean requestedInProgress = text.contains("factura") && (text.contains("en proceso") || text.contains("en progreso"));
        String requested = "";
        // Known phrases map to fixed window names; "cobranza" wins over the invoice phrases when
        // both appear.
        if (text.contains("cobranza")) {
            requested = "gestion de cobranza";
        } else if (text.contains("factura") && text.contains("consolidad")) {
            requested = "facturas consolidadas";
        } else if (requestedInProgress) {
            requested = "factura (cliente)";
        }
        if (requested.isEmpty()) {
            // Drops a trailing "y filtra..." clause, so "abre pedidos y filtra por cliente Norte"
            // requests "pedidos".
            Matcher match = Pattern.compile("(?:abre(?:me)?|abrir|muestra(?:me)?|\\bver)"
                    + "\\s+(?:(?:la|el|las|los)\\s+)?(?:ventana\\s+(?:de\\s+)?)?(.+?)"
                    + "(?:\\s+y\\s+filtr.*|$)").matcher(text);
            if (match.find()) requested = normalize(match.group(1));
        }
        String partnerText = "";
        // For the same message this captures "Norte" from the raw text as partner.
        Matcher partner = Pattern.compile("(?iu)\\bcliente\\s+(.+?)[.!?]*$").matcher(raw);
        if (partner.find()) partnerText = partner.group(1).trim();
        return new IlwaConversationIntent(Kind.OPEN, requested, partnerText, false, false,
                requestedInProgress);
    }

    /**
     * NFD splits accented letters into base letter plus combining mark and the marks are removed,
     * so "Facturación" becomes "facturacion"; null yields "".
     */
    public static String normalize(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    /**
     * Only the six data-query kinds are accepted. If parse already reaches the requested kind that
     * result is returned; otherwise the kind is forced and only the month and same-partner flags
     * are read from the text.
     */
    public static IlwaConversationIntent semantic(Kind kind, String message) {
        if (!Set.of(Kind.OPEN, Kind.DOCUMENT_STATUS, Kind.DOCUMENT_ACTIONS, Kind.LATEST_SALES_INVOICE,
                Kind.INVOICING, Kind.UF).contains(kind)) {
            throw new IllegalArgumentException("Operación semántica no registrada.");
        }
        IlwaConversationIntent parsed = parse(message);
        if (parsed.kind == kind) return parsed;
        String text = normalize(message);
        // OPEN cannot be forced because it has no window name without a successful parse.
        if (kind == Kind.OPEN) throw new IllegalArgumentException("Indica la ventana que deseas abrir.");
        return new IlwaConversationIntent(kind, "", "",
                text.contains("mes pasado") || text.contains("mes anterior"),
                text.contains("este mismo") || text.contains("esta misma") || text.contains("este cliente")
                || text.contains("esta persona") || text.contains("este socio"), false);
    }

    /**
     * Detects a request for the newest customer invoice while excluding purchases
     * and suppliers.
     */
    private static boolean isLatestSalesInvoiceRequest(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        // Any purchase or supplier word vetoes the match before the other checks.
        if (text.matches(".*\\b(compra|compras|proveedor|proveedores)\\b.*")) {
            return false;
        }
        boolean latest = text.matches(".*\\b(ultima|ultimo|mas reciente|reciente)\\b.*");
        boolean invoice = text.matches(".*\\bfactura(?:s|cion)?\\b.*");
        boolean sale = text.matches(".*\\b(venta|ventas|cliente|clientes|emitida|emitidas)\\b.*");
        // "última factura de venta" sets all three flags and returns true; missing any one group
        // returns false.
        return latest && invoice && sale;
    }

    /**
     * Builds a value with empty partner and all flags false.
     */
    private static IlwaConversationIntent intent(Kind kind, String argument) {
        return new IlwaConversationIntent(kind, argument, "", false, false, false);
    }
}
