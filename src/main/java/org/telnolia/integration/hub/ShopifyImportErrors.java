/*
 * Turns any import failure into one user-facing Spanish line, and separately into a server-side
 * diagnostic string. message() walks the cause chain once, collecting a routing or business
 * message, a database condition and a recognised native exception. The order of precedence then
 * picks the text, and the correlation id is appended wherever support must follow up. Text that
 * may leak technical detail is screened by the TECHNICAL pattern before it reaches the user, both
 * in free messages and in product or warehouse references.
 */
package org.telnolia.integration.hub;

import java.sql.SQLException;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.adempiere.exceptions.AdempiereException;

public final class ShopifyImportErrors
{
	/**
	 * Matching is case-insensitive and spans newlines. One hit anywhere hides the whole text; e.g.
	 * a SKU 'Select Kit' matches the word select.
	 */
	private static final Pattern TECHNICAL = Pattern.compile("(?is)("
			// SQL, credentials, URLs, class names, file paths and JSON that must not be shown to the user.
			+ "\\b(select|insert|update|delete|alter|drop|truncate|grant|revoke|jdbc|sqlstate|"
			+ "password|passwd|pwd|authorization|access[_-]?token|refresh[_-]?token|client[_-]?secret|"
			+ "api[_ -]?key|token|bearer|basic)\\b|shp[a-z]{2}_|https?://|(?:org|com|java|javax)\\.[a-z_]+\\.|"
			+ "\\bSQL\\s*[=:]|(?:[A-Za-z]:\\\\)|[\\{\\[]\\s*\")");

	public static final class Functional extends AdempiereException
	{
		private static final long serialVersionUID = 1L;

		public Functional (String message)
		{
			super(message);
		}

		public Functional (String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	private ShopifyImportErrors()
	{
	}

	public static String reference (String value)
	{
		// Control characters become spaces before the check, and text over 120 characters is cut
		// to 120 plus an ellipsis.
		if (value == null || value.isBlank())
			return "(sin código/SKU)";
		String clean = value.replaceAll("[\\p{Cntrl}]", " ").trim();
		if (TECHNICAL.matcher(clean).find())
			return "(referencia no mostrable)";
		return clean.length() > 120 ? clean.substring(0, 120) + "…" : clean;
	}

	public static String message (Throwable failure, String stage, String correlation)
	{
		// The identity set and the 24-entry cap stop the walk on cyclic or very deep cause chains.
		Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
		String nativeMessage = null;
		String databaseState = null;
		String databaseRaw = null;
		boolean databaseSeen = false;
		for (Throwable t = failure; t != null && seen.add(t) && seen.size() <= 24; t = t.getCause())
		{
			// Routing review messages already carry their full explanation and are returned whole,
			// without the stage prefix.
			if (t instanceof ShopifyFlappRouting.ReviewRequired review)
				return review.getMessage();
			// A business exception wins only if its message passes safeBusinessText; otherwise the
			// walk goes on to deeper causes.
			if (t instanceof Functional || t instanceof ShopifyOrderSnapshot.ReconciliationRequired)
			{
				String text = safeBusinessText(t.getMessage());
				if (text != null)
					return stage + ": " + text;
			}
			// Only the first database state is kept. A SQLException with a null SQLState still
			// sets databaseSeen, which later forces the generic database message.
			if (t instanceof SQLException && databaseState == null)
			{
				databaseSeen = true;
				databaseState = ((SQLException) t).getSQLState();
				databaseRaw = t.getMessage();
			}
			// Causes that are not SQLException can still reveal a database condition through their
			// wording; e.g. 'duplicate key value' gives 23505.
			String inferred = databaseState(t.getMessage());
			if (databaseState == null && inferred != null)
			{
				databaseState = inferred;
				databaseRaw = t.getMessage();
			}
			String known = nativeReason(t);
			// Overwritten on each hit, so the deepest recognised native reason wins.
			if (known != null)
				nativeMessage = known;
		}
		// Native reasons are used only when no database condition was found, so a database state
		// outranks them. The date and number checks look only at the top-level failure.
		if (!databaseSeen && databaseState == null)
		{
			if (nativeMessage != null)
				return stage + ": " + nativeMessage;
			if (failure instanceof DateTimeParseException)
				return stage + ": Shopify entregó una fecha inválida. Revisa las fechas del pedido.";
			if (failure instanceof NumberFormatException)
				return stage + ": Shopify entregó una cantidad o un importe inválido. Revisa los valores del pedido.";
			return stage + ": Eureka no pudo terminar esta operación por un error interno. Solicita revisión de soporte con la referencia " + correlation + ".";
		}
		return stage + ": " + databaseMessage(databaseState, databaseRaw) + " Referencia para soporte: " + correlation + ".";
	}

	private static String safeBusinessText (String value)
	{
		// The technical check runs on the raw text, before control characters are replaced.
		// Accepted text is capped at 2000 characters.
		if (value == null || value.isBlank() || TECHNICAL.matcher(value).find())
			return null;
		String clean = value.replaceAll("[\\p{Cntrl}]", " ").trim();
		return clean.length() > 2000 ? clean.substring(0, 2000) + "…" : clean;
	}

	private static String databaseMessage (String state, String raw)
	{
		// Maps standard SQLSTATE codes: 23505 unique, 23503 foreign key, 23502 not null, 23514
		// check, 42P01/42703 missing table or column, 40001/40P01/55P03 serialization, deadlock
		// and lock timeout, class 08 connection, 42501 privilege. Anything else, null included,
		// gets the generic rejection.
		if ("23505".equals(state))
			return "La base de datos detectó un identificador duplicado. Revisa la numeración y los registros existentes antes de reintentar.";
		if ("23503".equals(state))
			return "Un registro relacionado no existe o cambió. Revisa los parámetros de documento, producto, socio y ubicación.";
		// For not-null violations the raw message is searched for the column name.
		if ("23502".equals(state))
			return mandatoryMessage(raw);
		if ("23514".equals(state))
			return "Un dato del documento incumple una validación de la base de datos. Soporte debe revisar la regla rechazada.";
		if ("42P01".equals(state) || "42703".equals(state))
			return "La instalación de Eureka está incompleta: falta una tabla o un campo requerido para esta operación. Solicita revisar la actualización de la base de datos.";
		if ("40001".equals(state) || "40P01".equals(state) || "55P03".equals(state))
			return "Otra operación está modificando estos datos. Revisa el resultado del pedido y vuelve a intentar cuando termine.";
		if (state != null && state.startsWith("08"))
			return "Se interrumpió la conexión con la base de datos. Revisa si el pedido quedó creado antes de volver a intentar.";
		if ("42501".equals(state))
			return "La cuenta de conexión a la base de datos no tiene permiso para esta operación. Solicita revisión de soporte.";
		return "La base de datos rechazó esta operación. Solicita revisar el diagnóstico técnico del pedido.";
	}

	private static String databaseState(String message)
	{
		if (message == null)
			return null;
		String text = message.toLowerCase(Locale.ROOT);
		// Matches English and Spanish server wording in lower case, and the first test that hits
		// decides; e.g. 'null value in column "c_tax_id"' becomes 23502.
		if (text.contains("null value in column") || text.contains("valor nulo en la columna"))
			return "23502";
		if (text.contains("duplicate key value") || text.contains("llave duplicada") || text.contains("restricción de unicidad"))
			return "23505";
		if (text.contains("foreign key constraint") || text.contains("viola la llave foránea"))
			return "23503";
		// && binds tighter than ||, so English wording needs both 'does not exist' and 'relation',
		// while either Spanish phrase is enough on its own.
		if (text.contains("does not exist") && text.contains("relation") || text.contains("no existe la relación")
				|| text.contains("no existe la relaci"))
			return "42P01";
		if (text.contains("does not exist") && text.contains("column") || text.contains("no existe la columna"))
			return "42703";
		if (text.contains("violates check constraint") || text.contains("viola la restricción check"))
			return "23514";
		return null;
	}

	private static String nativeReason (Throwable failure)
	{
		// Types are recognised by simple class name or by message keys such as @FillMandatory@, so
		// these exception classes are never referenced directly.
		String type = failure.getClass().getSimpleName();
		String raw = failure.getMessage();
		String text = raw == null ? "" : raw;
		// Stock shortages are tried first because they get their own per-line message.
		String stock = nativeStockReason(failure, text);
		if (stock != null)
			return stock;
		if (type.equals("FillMandatoryException") || text.contains("@FillMandatory@"))
			return mandatoryMessage(text);
		if (type.equals("PeriodClosedException") || text.contains("@PeriodClosed@"))
			return "El período contable está cerrado para la fecha de la nota de venta. Revisa su fecha contable y la apertura del período.";
		// This runs before the generic Tax…Exception test below, which would also match
		// TaxCriteriaNotFoundException by name.
		if (type.equals("TaxCriteriaNotFoundException") || text.contains("@TaxCriteriaNotFound@")
				|| text.startsWith("Criteria for Tax not found"))
			return "Faltan datos de ubicación para determinar el impuesto. Revisa la dirección de la organización y las direcciones de facturación y despacho del socio.";
		if ((type.startsWith("Tax") && type.endsWith("Exception")) || text.startsWith("Could not find tax")
				|| text.contains("@TaxNotFound@") || text.equals("Error calculating tax"))
			return "No se pudo determinar o calcular el impuesto. Revisa la categoría tributaria del producto, las reglas de impuesto y la fecha del pedido.";
		if (type.equals("BPartnerNoAddressException") || type.equals("BPartnerNoShipToAddressException")
				|| type.equals("BPartnerNoBillToAddressException"))
			return "El socio no tiene una dirección válida para facturación o despacho. Completa sus direcciones antes de importar.";
		if (type.equals("NoCurrencyConversionException") || text.contains("@NoCurrencyConversion@"))
			return "Falta una tasa de conversión válida para las monedas y la fecha del pedido. Configura la tasa antes de importar.";
		if (type.equals("NoUOMConversionException"))
			return "Falta una conversión de unidades de medida para el producto. Revisa la unidad del producto y de la venta.";
		if (type.equals("ProductNotOnPriceListException"))
			return "El producto no tiene precio en la versión vigente de la lista seleccionada. Agrega su precio o habilita añadir precios faltantes.";
		if (type.equals("CostInsufficientQtyException") || text.contains("@QtyNotReserved@"))
			return "No hay existencias suficientes para reservar o procesar el producto. Revisa la disponibilidad en la bodega seleccionada.";
		if (type.equals("DocTypeNotFoundException") || text.contains("@CannotChangeDocType@"))
			return "El tipo de documento no está configurado o no puede aplicarse a esta orden. Revisa el documento seleccionado y su numeración.";
		if (text.contains("@NoLines@"))
			return "La nota de venta no tiene líneas válidas para completarse. Revisa las cantidades y productos del pedido.";
		return null;
	}

	private static String nativeStockReason (Throwable failure, String text)
	{
		// Only AdempiereException messages of up to 32000 characters are parsed; an optional
		// 'Falló completar: ' prefix is removed first.
		if (!(failure instanceof AdempiereException) || text == null || text.length() > 32000)
			return null;
		if (text.startsWith("Falló completar: "))
			text = text.substring("Falló completar: ".length());
		if (!text.startsWith("No hay stock suficiente para el producto "))
			return null;
		Pattern format = Pattern.compile("No hay stock suficiente para el producto (.{1,500}?) en la línea "
				+ "([1-9][0-9]{0,8}) bodega (.{1,500}?)\\. Disponible: (-?[0-9]+(?:\\.[0-9]+)?"
				+ "(?:[Ee][+-]?[0-9]+)?), Requerido: ([0-9]+(?:\\.[0-9]+)?(?:[Ee][+-]?[0-9]+)?)");
		StringBuilder detail = new StringBuilder();
		int count = 0;
		for (String line : text.strip().split("\\R"))
		{
			Matcher match = format.matcher(line.strip());
			// All or nothing: a single line that does not match the format discards the whole
			// stock explanation and lets the other checks run.
			if (!match.matches())
				return null;
			// count is incremented before the separator test, so the first entry has no '; '.
			// Product and warehouse pass through reference() to hide technical text.
			if (count++ < 5)
				detail.append(count == 1 ? "" : "; ")
						.append("Producto: ").append(reference(match.group(1)))
						.append(". Línea: ").append(match.group(2))
						.append(". Bodega: ").append(reference(match.group(3)))
						.append(". Disponible: ").append(match.group(4))
						.append(". Requerido: ").append(match.group(5));
		}
		if (count == 0)
			return null;
		// Only five lines are detailed; with seven matching lines the text ends with '; y 2 líneas
		// adicionales con falta de stock'.
		if (count > 5)
			detail.append("; y ").append(count - 5).append(" líneas adicionales con falta de stock");
		return "Stock insuficiente para procesar la nota de venta. " + detail
				+ ". Revisa las existencias o la bodega configurada.";
	}

	private static String mandatoryMessage (String text)
	{
		// Keys are lower-case column names, so the lookup ignores the case used in the message.
		Map<String, String> names = new LinkedHashMap<>();
		names.put("c_bpartner_id", "socio de negocio");
		names.put("c_bpartner_location_id", "dirección del socio");
		names.put("m_warehouse_id", "bodega");
		names.put("salesrep_id", "vendedor");
		names.put("c_paymentterm_id", "condición de pago");
		names.put("c_currency_id", "moneda");
		names.put("m_pricelist_id", "lista de precios");
		names.put("m_product_id", "producto");
		names.put("c_tax_id", "impuesto");
		names.put("c_uom_id", "unidad de medida");
		names.put("dateacct", "fecha contable");
		names.put("c_doctypetarget_id", "tipo de documento");
		names.put("ad_org_id", "organización");
		Set<String> fields = new LinkedHashSet<String>();
		if (text != null)
		{
			// Finds @Key@ tokens, or a quoted name after column/columna. Unknown names are
			// ignored, and the linked set keeps first-seen order without duplicates; e.g.
			// '@C_BPartner_ID@ @M_Warehouse_ID@' gives 'socio de negocio, bodega'.
			java.util.regex.Matcher m = Pattern.compile("@([A-Za-z][A-Za-z0-9_]*)@|(?i:column|columna)\\s+[\"'«“]([A-Za-z][A-Za-z0-9_]*)[\"'»”]").matcher(text);
			while (m.find())
			{
				String key = m.group(1) != null ? m.group(1) : m.group(2);
				String label = names.get(key.toLowerCase(Locale.ROOT));
				if (label != null)
					fields.add(label);
			}
		}
		return fields.isEmpty()
				? "Falta un dato obligatorio para guardar el documento. Soporte debe revisar el campo rechazado."
				: "Faltan datos obligatorios: " + String.join(", ", fields) + ". Completa esos datos en la configuración del documento.";
	}

	/** Compact server-side diagnosis; it omits raw exception messages. */
	public static String diagnostic (Throwable failure, String stage, String correlation)
	{
		// Each cause adds its class name, its SQLState when it is a SQLException, the business or
		// native reason, any inferred database condition and its top stack frame. The same
		// identity set and 24-entry cap guard the loop.
		StringBuilder out = new StringBuilder("Marketplace import failure ")
				.append(correlation).append("; stage=").append(stage);
		Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
		for (Throwable t = failure; t != null && seen.add(t) && seen.size() <= 24; t = t.getCause())
		{
			out.append("; cause=").append(t.getClass().getName());
			if (t instanceof SQLException)
				out.append("; SQLState=").append(((SQLException) t).getSQLState());
			String business = t instanceof Functional || t instanceof ShopifyOrderSnapshot.ReconciliationRequired
					? safeBusinessText(t.getMessage()) : nativeReason(t);
			if (business != null)
				out.append("; validation=").append(business);
			String inferred = databaseState(t.getMessage());
			if (inferred != null)
				out.append("; nativeDatabaseCondition=").append(inferred);
			StackTraceElement[] stack = t.getStackTrace();
			if (stack.length > 0)
				out.append("; at=").append(stack[0].getClassName()).append('.')
						.append(stack[0].getMethodName()).append(':').append(stack[0].getLineNumber());
		}
		return out.toString();
	}
}
