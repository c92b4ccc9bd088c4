/*
 * Turns a free-text Spanish request into a command carrying an action and an optional product,
 * quantity, price and percentage. parse matches against the IlwaConversationIntent.normalize form
 * while keeping the trimmed original as text. It filters out oversized, confirmation and cancel
 * messages, requires one of its listed verbs, then takes the first action that matches in a fixed
 * order. fromCoursePlan builds a command straight from a planner result instead.
 */
package org.telnolia.ai.ilwa;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parser mínimo de escrituras comerciales autorizadas por Ilwa. */
public final class IlwaCommercialCommand {
	public enum Action {
		CREATE_ORDER, ADD_LINE, PREVIEW, PREPARE, COMPLETE, REACTIVATE, DELIVERY,
		INVOICE, SEND_FEL, PDF_LOCAL, PDF_PROVIDER, DISCOUNT, CONFIRM, CANCEL, UNKNOWN
	}

	public final Action action;
	public final String text, product;
	public final BigDecimal quantity, price, percentage;

	private IlwaCommercialCommand(Action action, String text, String product, BigDecimal quantity,
			BigDecimal price, BigDecimal percentage) {
		this.action = action; this.text = text; this.product = product;
		this.quantity = quantity; this.price = price; this.percentage = percentage;
	}

	/**
	 * plan.action must equal a constant name exactly, or valueOf throws IllegalArgumentException;
	 * percentage is always null here.
	 */
	public static IlwaCommercialCommand fromCoursePlan(IlwaCoursePlanner.Plan plan, String text) {
		return new IlwaCommercialCommand(Action.valueOf(plan.action), text, plan.product,
				plan.quantity, plan.price, null);
	}

	public static IlwaCommercialCommand parse(String value) {
		String text = value == null ? "" : value.trim(), n = IlwaConversationIntent.normalize(text);
		Action action = Action.UNKNOWN;
		// Text over 2000 characters is returned as UNKNOWN before any pattern runs.
		if (text.length() > 2000) return command(Action.UNKNOWN, text);
		// Text starting with "confirmar propuesta " skips the confirmation check and goes on to
		// the verb test.
		if (!n.startsWith("confirmar propuesta ") && IlwaSkillRuntime.isConfirmation(text))
			return command(Action.CONFIRM, text);
		// The whole normalized text must match, so "no!" or "cancelar." cancel but "no gracias"
		// does not.
		if (n.matches("(?:cancelar|cancela|no)[.! ]*")) return command(Action.CANCEL, text);
		// Without one of these verbs the result is UNKNOWN, even if the text mentions "factura".
		boolean request = n.matches(".*\\b(?:crea|crear|genera|generar|haz|hacer|agrega|agregar|anade|"
				+ "anadir|completa|completar|prepara|preparar|reactiva|reactivar|envia|enviar|"
				+ "manda|muestra|mostrar|previsualiza|previsualizar|recupera|recuperar|descarga|descargar)\\b.*");
		if (!request) return command(Action.UNKNOWN, text);
		// The first match wins, for example "agrega descuento de 10%" becomes DISCOUNT before
		// ADD_LINE is tested; when nothing matches, the action stays UNKNOWN but the numbers are
		// still parsed.
		if (n.matches(".*\\b(?:envia|enviar|manda)\\b.*\\b(?:fel|gexpress|tributario|sii)\\b.*"))
			action = Action.SEND_FEL;
		else if (n.contains("pdf") && (n.contains("tributario") || n.contains("recuper")
				|| n.contains("proveedor")))
			action = Action.PDF_PROVIDER;
		else if (n.contains("pdf")) action = Action.PDF_LOCAL;
		else if (n.contains("descuento")) action = Action.DISCOUNT;
		else if (n.matches(".*\\b(?:agrega|agregar|anade|anadir)\\b.*\\b(?:linea|producto)\\b.*"))
			action = Action.ADD_LINE;
		else if (n.matches(".*\\b(?:reactiva|reactivar)\\b.*")) action = Action.REACTIVATE;
		else if (n.matches(".*\\b(?:completa|completar)\\b.*")) action = Action.COMPLETE;
		else if (n.matches(".*\\b(?:prepara|preparar)\\b.*")) action = Action.PREPARE;
		else if (n.contains("previsual") || n.contains("muestra")) action = Action.PREVIEW;
		else if (n.matches(".*\\b(?:guia|despacho|entrega)\\b.*")) action = Action.DELIVERY;
		else if (n.contains("factura")) action = Action.INVOICE;
		else if (n.contains("nota de venta") || n.contains("nota de ventas")) action = Action.CREATE_ORDER;
		String product = "";
		if (action == Action.ADD_LINE) {
			// Example, if normalization leaves it unchanged: "agrega linea de tornillo con
			// cantidad 5" gives product "tornillo", because the lookahead stops before "con
			// cantidad".
			Matcher m = Pattern.compile("(?:linea|producto)\\s+(?:(?:de|del|con)\\s+)?(.+?)"
					+ "(?=\\s+(?:(?:con|y)\\s+)?(?:cantidad|precio)\\b|$)").matcher(n);
			if (m.find()) product = m.group(1).trim();
		}
		// All three numbers are read from the normalized text for every action; those not found
		// stay null.
		return new IlwaCommercialCommand(action, text, product,
				number(n, "cantidad\\s*(?:de|:|=)?\\s*([0-9]+(?:[.,][0-9]+)?)"),
				number(n, "precio\\s*(?:unitario\\s*)?(?:de|:|=)?\\s*([0-9]+(?:[.,][0-9]+)?)"),
				number(n, "([0-9]+(?:[.,][0-9]+)?)\\s*(?:%|por ciento)"));
	}

	private static IlwaCommercialCommand command(Action action, String text) {
		return new IlwaCommercialCommand(action, text, "", null, null, null);
	}

	private static BigDecimal number(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// Only the first match counts, and a decimal comma becomes a dot, so "cantidad: 3,5"
		// yields 3.5.
		return m.find() ? new BigDecimal(m.group(1).replace(',', '.')) : null;
	}
}
