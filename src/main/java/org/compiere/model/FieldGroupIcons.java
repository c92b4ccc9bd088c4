/*
 * Maps field group labels, in English or Spanish and regardless of case, accents or outer spaces,
 * to icon class names, and returns a default class for anything not listed. A static table is
 * built once at class load by create: put registers base labels and alias copies an already stored
 * icon under another label. Every label goes through normalize, both when the table is built and
 * when it is looked up. Because of that, iconClass, hasExplicitIcon and the table keys always
 * compare the same folded form. The finished table is read-only and shared by all callers, and
 * needs no setup call before use.
 */
package org.compiere.model;

import java.text.Normalizer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Icon catalog for FieldGroup tabs.
 *
 * Labels and technical keys are normalized before lookup and unknown groups
 * keep the default icon.
 */
public final class FieldGroupIcons {

	/**
	 * Returned for null, blank and unlisted labels; "Datos generales" maps to the same class but
	 * as an explicit entry, so only hasExplicitIcon can tell the two cases apart.
	 */
	private static final String FALLBACK = "z-icon-folder-open-o";
	/**
	 * Initialized after FALLBACK because static fields run in declaration order; its keys are
	 * normalized forms, not labels as written, so "Acción" is stored as "accion".
	 */
	private static final Map<String, String> ICONS = create();

	/**
	 * Only static members are used; the class is never instantiated.
	 */
	private FieldGroupIcons() {
	}

	/**
	 * Folds the label, short-circuits an empty key to FALLBACK, then looks it up; e.g. "
	 * CONFIGURACIÓN " becomes "configuracion", an alias of Setup, and yields z-icon-cog, while an
	 * unlisted label yields FALLBACK.
	 */
	public static String iconClass(String fieldGroup) {
		String key = normalize(fieldGroup);
		// Null and all-blank labels normalize to an empty key, and no entry has an empty key, so
		// this check only skips a lookup that would miss anyway.
		if (key.isEmpty())
			return FALLBACK;
		String iconClass = ICONS.get(key);
		return iconClass != null ? iconClass : FALLBACK;
	}

	/**
	 * Hands out the shared table itself, which create wrapped as unmodifiable, so any attempt to
	 * change it throws UnsupportedOperationException. Iteration follows insertion order: base
	 * labels first, then aliases, in normalized form.
	 */
	public static Map<String, String> mappings() {
		return ICONS;
	}

	/**
	 * True only for labels with their own entry, so a caller can tell "Datos generales" from an
	 * unknown label even though iconClass returns the same class for both; null folds to an empty
	 * key and gives false.
	 */
	public static boolean hasExplicitIcon(String fieldGroup) {
		return ICONS.containsKey(normalize(fieldGroup));
	}

	/**
	 * Call order matters: every alias must come after the put of its target, because alias reads
	 * the icon already stored and silently adds nothing when the target is missing. A later put or
	 * alias whose normalized key is already present overwrites the icon but keeps the key's first
	 * position in the LinkedHashMap.
	 */
	private static Map<String, String> create() {
		LinkedHashMap<String, String> icons = new LinkedHashMap<>();

		// Base entries; labels that differ only by case, accents or outer spaces collapse into a
		// single key.
		put(icons, "Access", "z-icon-user");
		put(icons, "Accounts", "z-icon-list-alt");
		put(icons, "Action", "z-icon-bolt");
		put(icons, "Actual Costs", "z-icon-calculator");
		put(icons, "AJ - Asistentes", "z-icon-magic");
		put(icons, "AJ - Catálogo", "z-icon-list-alt");
		put(icons, "AJ - Dashboards", "z-icon-bar-chart");
		put(icons, "AJ - Reportes", "z-icon-file-text-o");
		put(icons, "Ajuste de Costo", "z-icon-calculator");
		put(icons, "Allow Info In Role", "z-icon-user");
		put(icons, "Allowed Operations for Seller", "z-icon-check-square");
		put(icons, "Amounts", "z-icon-calculator");
		put(icons, "Auditoria de Montos", "z-icon-search");
		put(icons, "Bank", "z-icon-university");
		put(icons, "Behavior", "z-icon-cog");
		put(icons, "Business Days", "z-icon-calendar");
		put(icons, "Business Partner", "z-icon-users");
		put(icons, "Calculations", "z-icon-calculator");
		put(icons, "Cash Book", "z-icon-money");
		put(icons, "Checks", "z-icon-check-circle-o");
		put(icons, "Clasificacion", "z-icon-list-alt");
		put(icons, "Clasificación y Categorización", "z-icon-list-alt");
		put(icons, "Cobranza", "z-icon-money");
		put(icons, "Column Definition", "z-icon-columns");
		put(icons, "Comex", "z-icon-globe");
		put(icons, "Comision", "z-icon-percent");
		put(icons, "Common", "z-icon-bars");
		put(icons, "Compatibilidad", "z-icon-cog");
		put(icons, "Conciliacion", "z-icon-refresh");
		put(icons, "Configuración de crédito", "z-icon-credit-card");
		put(icons, "Contact", "z-icon-user");
		put(icons, "Contract", "z-icon-file-text-o");
		put(icons, "Costs", "z-icon-calculator");
		put(icons, "Costs Inherited", "z-icon-calculator");
		put(icons, "Costs Issues", "z-icon-calculator");
		put(icons, "Costs Issues Lower Level", "z-icon-calculator");
		put(icons, "Costs Lower Level", "z-icon-calculator");
		put(icons, "Costs Project", "z-icon-calculator");
		put(icons, "Database", "z-icon-database");
		put(icons, "Dates", "z-icon-calendar");
		put(icons, "Defaults", "z-icon-cog");
		put(icons, "Delivery", "z-icon-truck");
		put(icons, "Delivery Rules", "z-icon-truck");
		put(icons, "Deprecado", "z-icon-archive");
		put(icons, "Depreciation", "z-icon-repeat");
		// The trailing space is trimmed by normalize, so a lookup without it still matches; the
		// same holds for "DTE " and "Job Summary ".
		put(icons, "Dimension & Measurements ", "z-icon-arrows-alt");
		put(icons, "Document", "z-icon-file-text-o");
		put(icons, "DTE ", "z-icon-file-text-o");
		put(icons, "Dunning", "z-icon-exclamation-circle");
		put(icons, "Education", "z-icon-list-alt");
		put(icons, "Electronic Invoice", "z-icon-file-text-o");
		put(icons, "Empleado", "z-icon-user");
		put(icons, "Estado Crediticio", "z-icon-credit-card");
		put(icons, "External", "z-icon-bars");
		put(icons, "Facturador", "z-icon-print");
		put(icons, "Financial Clasification", "z-icon-list-alt");
		put(icons, "Fintoc", "z-icon-university");
		put(icons, "FiscalDefinition", "z-icon-file-text-o");
		put(icons, "Fixed Asset", "z-icon-building");
		put(icons, "Funding", "z-icon-calculator");
		put(icons, "General", "z-icon-list-alt");
		put(icons, "General Ledger", "z-icon-list-alt");
		put(icons, "History", "z-icon-history");
		put(icons, "Información", "z-icon-comment-o");
		put(icons, "Información de ejecución", "z-icon-bolt");
		put(icons, "Internal", "z-icon-cog");
		put(icons, "Investment and Loan Management System", "z-icon-calculator");
		put(icons, "Invoicing", "z-icon-file-text-o");
		put(icons, "Job Detail", "z-icon-file-text-o");
		put(icons, "Job Summary ", "z-icon-list-alt");
		put(icons, "Line", "z-icon-arrow-right");
		put(icons, "Line Format", "z-icon-columns");
		put(icons, "Loan Definition", "z-icon-calculator");
		put(icons, "Location", "z-icon-building-o");
		put(icons, "Logo", "z-icon-picture-o");
		put(icons, "Machines", "z-icon-cog");
		put(icons, "Maintenance", "z-icon-refresh");
		put(icons, "Manufacturing", "z-icon-cog");
		put(icons, "Margin", "z-icon-percent");
		put(icons, "Margin Lower Level", "z-icon-percent");
		put(icons, "Non Business Days", "z-icon-calendar");
		put(icons, "Notifications", "z-icon-comment-o");
		// Punctuation survives normalize, so the lookup must include the two dots to match "only
		// ..".
		put(icons, "Only ..", "z-icon-eye-slash");
		put(icons, "Only for Days", "z-icon-calendar");
		put(icons, "Opciones avanzadas", "z-icon-sliders");
		put(icons, "Options", "z-icon-sliders");
		put(icons, "Payment Info", "z-icon-credit-card");
		put(icons, "Payroll Info", "z-icon-users");
		put(icons, "Personal Info", "z-icon-user");
		put(icons, "Print Format", "z-icon-file-text-o");
		put(icons, "Product", "z-icon-cube");
		put(icons, "Programador", "z-icon-calendar");
		put(icons, "Project", "z-icon-briefcase");
		put(icons, "Proxy", "z-icon-paperclip");
		put(icons, "Quantities", "z-icon-cubes");
		put(icons, "Reference", "z-icon-bookmark");
		put(icons, "RemotePrint", "z-icon-file-text-o");
		put(icons, "Request Management", "z-icon-comment-o");
		put(icons, "Resolution and closure data", "z-icon-check-circle-o");
		put(icons, "Retaceo", "z-icon-repeat");
		put(icons, "Revaluation Accounts", "z-icon-columns");
		put(icons, "Revenue", "z-icon-columns");
		put(icons, "Revenue Lower Level", "z-icon-columns");
		put(icons, "Selection", "z-icon-check-square");
		put(icons, "Sequence", "z-icon-repeat");
		put(icons, "Setup", "z-icon-cog");
		put(icons, "Shipment", "z-icon-truck");
		put(icons, "Shopify", "z-icon-shopping-bag");
		put(icons, "Simulation", "z-icon-magic");
		put(icons, "Standard Cost", "z-icon-calculator");
		put(icons, "Statistics", "z-icon-bar-chart");
		put(icons, "Status", "z-icon-comment-o");
		put(icons, "Tax", "z-icon-percent");
		put(icons, "Tipo de Reabastecimiento", "z-icon-refresh");
		put(icons, "Warehouse", "z-icon-archive");
		put(icons, "Web Store", "z-icon-shopping-bag");
		put(icons, "Workflow", "z-icon-list-alt");
		// Its icon equals FALLBACK, but listing it makes hasExplicitIcon report the label as
		// known.
		put(icons, "Datos generales", "z-icon-folder-open-o");

		// Each alias reuses the icon of an English or base label stored above; e.g. "Acceso" reads
		// the entry under "access" and stores z-icon-user under "acceso".
		alias(icons, "Acceso", "Access");
		alias(icons, "Cuentas", "Accounts");
		alias(icons, "Acción", "Action");
		alias(icons, "Costos Actuales", "Actual Costs");
		alias(icons, "Distribución de Costos", "Ajuste de Costo");
		alias(icons, "Permitir información en rol", "Allow Info In Role");
		alias(icons, "Totales", "Amounts");
		alias(icons, "Banco", "Bank");
		alias(icons, "Comportamiento", "Behavior");
		alias(icons, "Socio del Negocio", "Business Partner");
		alias(icons, "Cálculos", "Calculations");
		alias(icons, "Caja Menor", "Cash Book");
		alias(icons, "Cheques", "Checks");
		alias(icons, "Definición de Columna", "Column Definition");
		alias(icons, "Común", "Common");
		alias(icons, "Contacto", "Contact");
		alias(icons, "Contrato", "Contract");
		alias(icons, "Costos", "Costs");
		alias(icons, "Costos Heredados", "Costs Inherited");
		alias(icons, "Costos Salidas", "Costs Issues");
		alias(icons, "Costos Salidas Nivel Inferior", "Costs Issues Lower Level");
		alias(icons, "Costos Nivel Inferior", "Costs Lower Level");
		alias(icons, "Costos Proyecto", "Costs Project");
		alias(icons, "Base de Datos", "Database");
		alias(icons, "Fechas", "Dates");
		alias(icons, "Predeterminados", "Defaults");
		alias(icons, "Entrega", "Delivery");
		// The leading space on the alias and the trailing space on the target are both trimmed, so
		// this resolves to the "dimension & measurements" entry.
		alias(icons, " Dimensiones y Medidas", "Dimension & Measurements ");
		alias(icons, "Documento", "Document");
		alias(icons, "Morosidad", "Dunning");
		alias(icons, "Educación", "Education");
		alias(icons, "Facturacion Electronica", "Electronic Invoice");
		alias(icons, "Externo", "External");
		alias(icons, "Definicion Fiscal", "FiscalDefinition");
		alias(icons, "Activo Fijo", "Fixed Asset");
		alias(icons, "Contabilidad General", "General Ledger");
		alias(icons, "Historia", "History");
		alias(icons, "Interno", "Internal");
		alias(icons, "Inversiones y Administración de Préstamo", "Investment and Loan Management System");
		alias(icons, "Facturación", "Invoicing");
		alias(icons, "Detalle Nomina", "Job Detail");
		alias(icons, "Línea", "Line");
		alias(icons, "Formato de Línea", "Line Format");
		alias(icons, "Definición de Préstamo", "Loan Definition");
		alias(icons, "Ubicacion", "Location");
		alias(icons, "Máquinas", "Machines");
		alias(icons, "Manufactura", "Manufacturing");
		alias(icons, "Margen", "Margin");
		alias(icons, "Margen Nivel Inferior", "Margin Lower Level");
		alias(icons, "Notificaciones", "Notifications");
		// After folding, "Sólo .." becomes "solo ..", so the dots here must match the base entry
		// exactly.
		alias(icons, "Sólo ..", "Only ..");
		alias(icons, "Opciones", "Options");
		alias(icons, "Información de Pago", "Payment Info");
		alias(icons, "Información de Nómina", "Payroll Info");
		alias(icons, "Información Personal", "Personal Info");
		alias(icons, "Formato de Impresión", "Print Format");
		alias(icons, "Producto", "Product");
		alias(icons, "Proyecto", "Project");
		alias(icons, "Apoderado", "Proxy");
		alias(icons, "Cantidades", "Quantities");
		alias(icons, "Referencia", "Reference");
		alias(icons, "Definicion Impresion", "RemotePrint");
		alias(icons, "Gestión de Solicitudes", "Request Management");
		alias(icons, "Datos de Resolución y Cierre", "Resolution and closure data");
		alias(icons, "Cuentas de Reevaluación", "Revaluation Accounts");
		alias(icons, "Ventas", "Revenue");
		alias(icons, "Ventas Nivel Inferior", "Revenue Lower Level");
		alias(icons, "Selección", "Selection");
		alias(icons, "Secuencia", "Sequence");
		alias(icons, "Configuración", "Setup");
		alias(icons, "Envío", "Shipment");
		alias(icons, "Simulación", "Simulation");
		alias(icons, "Costo Estándar", "Standard Cost");
		alias(icons, "Estadísticas", "Statistics");
		alias(icons, "Estado", "Status");
		alias(icons, "Impuesto", "Tax");
		alias(icons, "Almacén", "Warehouse");
		alias(icons, "Tienda Web", "Web Store");
		alias(icons, "Flujo de Trabajo", "Workflow");
		// Wrapped so that the map handed out by mappings cannot be changed after class
		// initialization.
		return Collections.unmodifiableMap(icons);
	}

	/**
	 * Stores under the folded label so the key matches what iconClass and hasExplicitIcon will
	 * look up.
	 */
	private static void put(Map<String, String> icons, String key, String iconClass) {
		icons.put(normalize(key), iconClass);
	}

	/**
	 * Copies the icon value as it stands at this moment, so a later put on the target would not
	 * reach the alias. A target label that is not stored produces no entry and no error.
	 */
	private static void alias(Map<String, String> icons, String alias, String existingKey) {
		String iconClass = icons.get(normalize(existingKey));
		if (iconClass != null)
			icons.put(normalize(alias), iconClass);
	}

	/**
	 * Folds a label into its lookup key. Null becomes empty and outer whitespace is trimmed. NFD
	 * decomposition splits accented letters into a base letter and a combining mark, and \p{M}
	 * removes the marks. Root-locale lowercasing avoids locale-specific case rules. E.g. "
	 * Información de Pago" becomes "informacion de pago". Inner spaces and punctuation are kept,
	 * so a doubled inner space does not match.
	 */
	private static String normalize(String value) {
		if (value == null)
			return "";
		String normalized = Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
				.replaceAll("\\p{M}+", "");
		return normalized.toLowerCase(Locale.ROOT);
	}
}
