/*
 * Reads, writes and validates fixed attribute values for products, stored one row per product and
 * attribute in AJ_ProductAttributeValue. Every public entry point first loads the product through
 * requireProduct, then checks role access to the value table, and checks the attribute definition
 * and any list option before returning or changing data. Writes go through save, which requires a
 * named transaction and locks the product row. It then validates every edit, deletes the requested
 * removals, updates or inserts rows, and finally checks any formula attributes. Updates and
 * deletes are accepted by validateForPersistence and validateDelete only while the thread-local
 * EDITOR_WRITE flag is set around those calls.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.production.FormulaDefinitionService;
import org.compiere.model.production.ProductionAccess;
import org.compiere.util.DB;
import org.compiere.util.DisplayType;
import org.compiere.util.Env;

/** Persistencia compartida de valores fijos de atributos por producto. */
public final class ProductFixedAttributeService {
    /**
     * Window whose access flag must be TRUE for the role before any write; read paths do not
     * consult it.
     */
    public static final int WINDOW_ID = 140;
    private static final String TABLE = "AJ_ProductAttributeValue";
    /**
     * Upper bound on value rows per product, attributes per set, and edits plus removals per save;
     * queries fetch one row more than this so that an overflow can be detected.
     */
    private static final int MAX_ATTRIBUTES = 200;
    /**
     * Zero until isInstalled has passed every check, then the value table's id; once set it is
     * never cleared, so later calls skip the metadata queries.
     */
    private static volatile int installedTableId;
    /** Marca las escrituras realizadas desde este servicio. */
    private static final ThreadLocal<Boolean> EDITOR_WRITE = new ThreadLocal<>();
    /**
     * The domain columns that isInstalled requires to exist and that requireTableAccess requires
     * the role to see or edit.
     */
    private static final String[] VALUE_COLUMNS = { "M_Product_ID", "M_Attribute_ID",
            "M_AttributeValue_ID", "Value", "ValueNumber", "AJ_ReferenceRecord_ID" };

    private ProductFixedAttributeService() {}

    /**
     * Requested state of one attribute for save. A zero id or null field means unset, and negative
     * ids are rejected. validateValue allows at most the one field that matches the attribute
     * type. expectedUpdated must equal the stored row's Updated, or be null when no row exists
     * yet.
     */
    public static final class Value {
        public int attributeId;
        public int listValueId;
        public int referenceRecordId;
        public String textValue;
        public BigDecimal numberValue;
        public Timestamp expectedUpdated;

        public Value() {}

        public Value(int attributeId, int listValueId, String textValue, BigDecimal numberValue,
                int referenceRecordId, Timestamp expectedUpdated) {
            this.attributeId = attributeId;
            this.listValueId = listValueId;
            this.textValue = textValue;
            this.numberValue = numberValue;
            this.referenceRecordId = referenceRecordId;
            this.expectedUpdated = expectedUpdated;
        }
    }

    /** Valor persistido con su etiqueta de opción ya resuelta. */
    public static final class ListValue {
        public final int id;
        public final int attributeId;
        public final int listValueId;
        public final int referenceRecordId;
        public final String textValue;
        /**
         * Null when neither a list option nor a lookup label was resolved;
         * describeConfiguredValues reads this field directly so it can fall back to the text
         * value.
         */
        private final String choiceLabel;
        public final BigDecimal numberValue;
        public final Timestamp updated;
        public final MAttribute attribute;

        /**
         * attributeId is taken from the definition that the caller loaded for this row's
         * M_Attribute_ID, not re-read from the row.
         */
        private ListValue(MProductAttributeValue row, MAttribute definition, String choiceLabel) {
            id = row.get_ID();
            attributeId = definition.get_ID();
            listValueId = row.get_ValueAsInt("M_AttributeValue_ID");
            textValue = (String) row.get_Value("Value");
            numberValue = (BigDecimal) row.get_Value("ValueNumber");
            referenceRecordId = row.get_ValueAsInt("AJ_ReferenceRecord_ID");
            updated = row.getUpdated();
            attribute = definition;
            this.choiceLabel = choiceLabel;
        }

        public String choiceLabel() {
            return choiceLabel == null ? "" : choiceLabel;
        }
    }

    /** @return verdadero solo cuando la tabla, columnas e identificadores de campo coinciden. */
    public static boolean isInstalled(String trx) {
        // Positive only after a full successful check, so a passing result is cached and a failing
        // one is retried on every call.
        if (installedTableId > 0)
            return true;
        int table = MTable.getTable_ID(TABLE);
        if (table <= 0)
            return false;
        for (String column : VALUE_COLUMNS)
            if (MColumn.getColumn_ID(TABLE, column) <= 0)
                return false;
        // Standard columns are checked separately because VALUE_COLUMNS holds only the domain
        // fields.
        for (String column : new String[] { "AD_Client_ID", "AD_Org_ID", "IsActive", "Updated" })
            if (MColumn.getColumn_ID(TABLE, column) <= 0)
                return false;
        // The IN list names 15 columns, so any missing one lowers the count and the table is
        // reported as not installed, even if the dictionary entries exist.
        if (DB.getSQLValueEx(trx,
                "SELECT COUNT(*) FROM information_schema.columns WHERE table_schema='adempiere' "
                        + "AND table_name='aj_productattributevalue' AND column_name IN "
                        + "('aj_productattributevalue_id','ad_client_id','ad_org_id','isactive',"
                        + "'created','createdby','updated','updatedby','uuid','m_product_id',"
                        + "'m_attribute_id','m_attributevalue_id','value','valuenumber',"
                        + "'aj_referencerecord_id')") != 15)
            return false;
        // Cached only here, after the dictionary and the physical schema both agree.
        installedTableId = table;
        return true;
    }

    public static List<ListValue> list(Properties ctx, int productId, String trx) {
        // A null definition list means no attribute filter, so every active row of the product is
        // returned.
        return list(ctx, productId, null, trx);
    }

    public static List<ListValue> list(Properties ctx, int productId, List<MAttribute> definitions,
            String trx) {
        // Read access to the product is checked once here, and the private overload reuses the
        // loaded product.
        return list(ctx, requireProduct(ctx, productId, false, trx), definitions, trx);
    }

    /**
     * Carga los valores de un producto ya controlado. Reusar el producto evita una autorización
     * duplicada.
     */
    private static List<ListValue> list(Properties ctx, MProduct product,
            List<MAttribute> definitions, String trx) {
        // An empty definition list or a product with no active rows returns empty before
        // requireTableAccess runs, so the role check on the value table applies only when rows
        // exist.
        if (!isInstalled(trx) || definitions != null && definitions.isEmpty()
                || !hasValues(product, trx))
            return Collections.emptyList();
        requireTableAccess(ctx, false);
        String where = "M_Product_ID=? AND AD_Client_ID=? AND IsActive='Y'";
        List<Object> parameters = new ArrayList<>();
        parameters.add(product.get_ID());
        parameters.add(product.getAD_Client_ID());
        // Adds one placeholder per definition; for example, three definitions give "IN (?,?,?)"
        // followed by their three ids as parameters.
        if (definitions != null) {
            where += " AND M_Attribute_ID IN ("
                    + String.join(",", Collections.nCopies(definitions.size(), "?")) + ")";
            for (MAttribute definition : definitions)
                parameters.add(definition.get_ID());
        }
        // Fetching MAX_ATTRIBUTES + 1 rows (201) lets the next check detect an overflow without
        // counting every row.
        List<MProductAttributeValue> rows = new Query(ctx, TABLE, where, trx).setParameters(parameters)
                .setOrderBy("M_Attribute_ID").setLimit(MAX_ATTRIBUTES + 1).list();
        if (rows.size() > MAX_ATTRIBUTES)
            throw denied("El producto supera el límite de atributos fijos.");
        List<ListValue> result = new ArrayList<>();
        for (MProductAttributeValue row : rows) {
            // Every row is rechecked against the product's client, org and id, and one failing row
            // aborts the whole listing instead of being skipped.
            requireRow(ctx, product, row, false);
            // Passing active=false lets rows whose attribute was later deactivated still be
            // listed.
            MAttribute attribute = requireDefinition(ctx, row.get_ValueAsInt("M_Attribute_ID"),
                    false, trx);
            int ref = row.get_ValueAsInt("AJ_ReferenceRecord_ID");
            int option = row.get_ValueAsInt("M_AttributeValue_ID");
            String label = null;
            // Only one branch applies, because the attribute type selects either the lookup label
            // or the list option name.
            if ("R".equals(attribute.getAttributeValueType())
                    && ref > 0)
                label = AttributeLookupService.resolve(ctx, attribute, ref, trx).label;
            if (MAttribute.ATTRIBUTEVALUETYPE_List.equals(attribute.getAttributeValueType())
                    && option > 0)
                label = requireListValue(ctx, attribute, option, false, trx).getName();
            result.add(new ListValue(row, attribute, label));
        }
        return result;
    }

    /** Lista los atributos fijos configurados, permitidos e individualmente disponibles. */
    public static List<MAttribute> configuredAttributes(Properties ctx, int productId, String trx) {
        MProduct product = requireProduct(ctx, productId, false, trx);
        List<MAttribute> attributes = configuredAttributesForSet(ctx, product.getM_AttributeSet_ID(), trx);
        // Table access is required only when the set offers attributes, so a product without fixed
        // attributes returns empty without that role check.
        if (!attributes.isEmpty())
            requireTableAccess(ctx, false);
        return attributes;
    }

    /** Indica si el conjunto ofrece al menos un atributo fijo legible. */
    public static boolean hasConfiguredAttributes(Properties ctx, int attributeSetId, String trx) {
        return !configuredAttributesForSet(ctx, attributeSetId, trx).isEmpty();
    }

    /** Lista atributos fijos de un conjunto vigente y legible por compañía/organización y rol. */
    public static List<MAttribute> configuredAttributesForSet(Properties ctx, int attributeSetId,
            String trx) {
        // A missing set id or an uninstalled table yields an empty list rather than an error.
        if (attributeSetId <= 0 || !isInstalled(trx))
            return Collections.emptyList();
        MAttributeSet set = new MAttributeSet(ctx, attributeSetId, trx);
        MRole role = MRole.getDefault(ctx, false);
        // Rejects a set that failed to load, is inactive, belongs to another client (system client
        // 0 is allowed), or that the role may not read.
        if (set.get_ID() != attributeSetId || !set.isActive()
                || set.getAD_Client_ID() != 0
                        && set.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
                || !canReadSet(role, attributeSetId, set.getAD_Org_ID()))
            return Collections.emptyList();
        List<MAttribute> attributes = new ArrayList<>();
        // Only active, non-instance attributes of the five supported value types are selected,
        // ordered by the set's SeqNo; Use_Org_ID carries the org of the use row for the per-row
        // check below.
        String sql = "SELECT a.*, u.AD_Org_ID AS Use_Org_ID"
                + " FROM adempiere.M_AttributeUse u"
                + " JOIN adempiere.M_Attribute a ON a.M_Attribute_ID=u.M_Attribute_ID"
                + " WHERE u.M_AttributeSet_ID=? AND u.IsActive='Y' AND a.IsActive='Y'"
                + " AND a.IsInstanceAttribute='N'"
                + " AND a.AttributeValueType IN ('S','N','L','R','F')"
                + " AND u.AD_Client_ID IN (0,?) AND a.AD_Client_ID IN (0,?)"
                + " ORDER BY u.SeqNo, a.M_Attribute_ID";
        try (PreparedStatement statement = DB.prepareStatement(sql, trx)) {
            statement.setInt(1, attributeSetId);
            statement.setInt(2, Env.getAD_Client_ID(ctx));
            statement.setInt(3, Env.getAD_Client_ID(ctx));
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // Org access is checked on the attribute-use row, and the attribute's own org
                    // is checked later in canReadDefinition.
                    if (!role.isOrgAccess(rows.getInt("Use_Org_ID"), false))
                        continue;
                    MAttribute attribute = new MAttribute(ctx, rows, trx);
                    if (canReadDefinition(ctx, attribute))
                        attributes.add(attribute);
                }
            }
        } catch (SQLException ex) {
            throw new AdempiereException("No fue posible leer los atributos fijos del conjunto.", ex);
        }
        // Checked after all rows are read, because this query has no row limit.
        if (attributes.size() > MAX_ATTRIBUTES)
            throw denied("El conjunto supera el límite de atributos fijos.");
        return attributes;
    }

    /** Resume en un texto los valores configurados del producto. */
    public static String describeConfiguredValues(Properties ctx, int productId, int setId,
            List<MAttribute> definitions, String trx) {
        MProduct product = requireProduct(ctx, productId, false, trx);
        // A set id that differs from the product's current set gives an empty summary, so callers
        // holding stale definitions get nothing.
        if (product.getM_AttributeSet_ID() != setId)
            return "";

        // Keyed by attribute id so that the loop below emits labels in the order of definitions,
        // not in the order of the rows.
        Map<Integer, ListValue> values = new LinkedHashMap<>();
        for (ListValue value : list(ctx, product, definitions, trx))
            values.put(value.attributeId, value);

        StringJoiner summary = new StringJoiner(" · ");
        DecimalFormat numbers = DisplayType.getNumberFormat(DisplayType.Number,
                Env.getLanguage(ctx));
        // Iterates the caller's definitions, so the list must be non-null here even though list
        // accepts null.
        for (MAttribute definition : definitions) {
            ListValue value = values.get(definition.get_ID());
            if (value == null)
                continue;
            // A number always overrides this label in the step below.
            String label = value.choiceLabel != null ? value.choiceLabel : value.textValue;
            if (value.numberValue != null) {
                // Trailing zeros are stripped first, so 12.500 has scale 1 and prints with one
                // fraction digit as 12.5, in the user's locale.
                BigDecimal number = value.numberValue.stripTrailingZeros();
                numbers.setMinimumFractionDigits(0);
                // A negative scale, as 1200 stripped to 1.2E+3 with scale -2, is clamped to 0
                // digits, so the value prints as a whole number.
                numbers.setMaximumFractionDigits(Math.max(0, number.scale()));
                label = numbers.format(number);
            }
            if (label != null && !label.isBlank())
                summary.add(label.strip());
        }
        return summary.toString();
    }

    /** Valida acceso de organización, tabla y registro del conjunto para el rol. */
    private static boolean canReadSet(MRole role, int setId, int orgId) {
        // Requires org access plus read-only table and record access on the set.
        return role != null && role.isOrgAccess(orgId, false)
                && role.isTableAccess(MAttributeSet.Table_ID, true)
                && role.isRecordAccess(MAttributeSet.Table_ID, setId, true);
    }

    /** Opciones vigentes y disponibles de un atributo de lista. */
    public static List<MAttributeValue> availableListValues(Properties ctx, int attributeId,
            String trx) {
        // Inactive attributes are accepted here, because active=false is passed.
        MAttribute attribute = requireDefinition(ctx, attributeId, false, trx);
        if (!MAttribute.ATTRIBUTEVALUETYPE_List.equals(attribute.getAttributeValueType()))
            throw denied("El atributo no es de tipo lista.");
        MRole role = MRole.getDefault(ctx, false);
        int table = MTable.getTable_ID("M_AttributeValue");
        // Both table access and access to the Name column are required before any option is
        // returned.
        if (!role.isTableAccess(table, true)
                || !role.isColumnAccess(table,
                        MColumn.getColumn_ID("M_AttributeValue", "Name"), true))
            throw denied("El rol no tiene acceso a las opciones del atributo.");
        // The limit of 1001 detects more than 1000 options without reading the whole catalog.
        List<MAttributeValue> rows = new Query(ctx, "M_AttributeValue",
                "M_Attribute_ID=? AND AD_Client_ID IN(0,?) AND IsActive='Y'", trx)
                .setParameters(attributeId, Env.getAD_Client_ID(ctx))
                .setOrderBy("Value,M_AttributeValue_ID")
                .setLimit(1001).list();
        if (rows.size() > 1000)
            throw denied("La lista supera 1000 opciones; reduzca su catálogo.");
        List<MAttributeValue> result = new ArrayList<>();
        // Options outside the role's orgs or record access are dropped silently rather than
        // rejected.
        for (MAttributeValue row : rows)
            if (role.isOrgAccess(row.getAD_Org_ID(), false)
                    && role.isRecordAccess(table, row.get_ID(), true))
                result.add(row);
        return result;
    }

    public static void save(Properties ctx, int productId, List<Value> edits, Set<Integer> removed,
            String trx) {
        // A set carries no Updated timestamps to compare, so removals through this overload are
        // refused and only edits are saved.
        if (removed != null && !removed.isEmpty())
            throw denied("Para quitar un atributo se requiere su versión original.");
        save(ctx, productId, edits, Collections.emptyMap(), trx);
    }

    public static void save(Properties ctx, int productId, List<Value> edits,
            Map<Integer, Timestamp> removed, String trx) {
        save(ctx, productId, edits, removed, false, trx);
    }

    /** Guarda solo atributos configurados coincidentes con el producto. */
    public static void saveConfigured(Properties ctx, int productId, List<Value> edits, String trx) {
        save(ctx, productId, edits, Collections.emptyMap(), true, trx);
    }

    private static void save(Properties ctx, int productId, List<Value> edits,
            Map<Integer, Timestamp> removed, boolean configuredOnly, String trx) {
        // A named transaction is required because lockProduct takes a row lock that must last
        // until the caller commits.
        if (trx == null || trx.isBlank())
            throw denied("Guardar atributos fijos requiere una transacción.");
        MProduct product = requireProduct(ctx, productId, true, trx);
        requireTableAccess(ctx, true);
        // The product row is locked before any value row is read, so two saves for one product run
        // one after the other.
        lockProduct(product, trx);
        List<Value> requested = edits == null ? Collections.emptyList() : edits;
        Map<Integer, Timestamp> removals = removed == null ? Collections.emptyMap() : removed;
        // Edits and removals count together against the limit; for example, 150 edits and 51
        // removals are refused.
        if (requested.size() + removals.size() > MAX_ATTRIBUTES)
            throw denied("Demasiados atributos en una operación.");
        Set<Integer> seen = new HashSet<>();
        for (Value value : requested) {
            // Rejects null entries, non-positive ids, an attribute edited twice, and an attribute
            // that is both edited and removed.
            if (value == null || value.attributeId <= 0 || !seen.add(value.attributeId)
                    || removals.containsKey(value.attributeId))
                throw denied("La operación repite un atributo.");
            MProductAttributeValue existing = find(ctx, product, value.attributeId, trx);
            // The version is checked before the value, so a concurrent change is reported even
            // when the new value is valid.
            requireRevision(existing, value.expectedUpdated);
            if (configuredOnly)
                requireConfiguredAttribute(product, value.attributeId, trx);
            // Every edit is validated before any row is deleted or written, so invalid input
            // throws before any change.
            validateValue(ctx, product, value, existing, trx);
        }
        for (Map.Entry<Integer, Timestamp> removal : removals.entrySet()) {
            if (removal.getKey() == null || removal.getKey() <= 0)
                throw denied("El atributo a quitar no es válido.");
            MProductAttributeValue row = find(ctx, product, removal.getKey(), trx);
            // A missing row with a null timestamp is a no-op, and a missing row with a timestamp
            // is treated as a concurrent change.
            requireRevision(row, removal.getValue());
            if (row != null) {
                requireRow(ctx, product, row, true);
                EDITOR_WRITE.set(Boolean.TRUE);
                try {
                    row.deleteEx(true);
                } finally {
                    EDITOR_WRITE.remove();
                }
            }
        }
        // Rows are looked up again because removals may have deleted rows that the first loop saw.
        for (Value value : requested) {
            MProductAttributeValue row = find(ctx, product, value.attributeId, trx);
            if (row == null)
                insert(ctx, product, value, trx);
            else {
                requireRow(ctx, product, row, true);
                // Zero ids and blank text are stored as NULL, so validateDefinitionChange's
                // all-NULL query can find rows that hold no value.
                row.set_ValueOfColumn("M_AttributeValue_ID", value.listValueId > 0 ? value.listValueId : null);
                row.set_ValueOfColumn("Value", emptyToNull(value.textValue));
                row.set_ValueOfColumn("ValueNumber", value.numberValue);
                row.set_ValueOfColumn("AJ_ReferenceRecord_ID", value.referenceRecordId > 0 ? value.referenceRecordId : null);
                EDITOR_WRITE.set(Boolean.TRUE);
                try {
                    row.saveEx();
                } finally {
                    EDITOR_WRITE.remove();
                }
            }
        }
        // Runs after the writes so the formula snapshot sees the new values; any formula whose
        // snapshot reports deferred attributes fails the whole save.
        boolean formula = list(ctx, productId, trx).stream()
                .anyMatch(value -> FormulaDefinitionService.isFormulaAttribute(value.attribute));
        if (formula && !FormulaDefinitionService.fixedAttributeSnapshot(ctx, productId,
                Collections.emptyMap(), trx).deferredAttributeIds.isEmpty())
            throw denied("Una fórmula fija solo puede utilizar datos del maestro de producto.");
    }

    public static Map<Integer, BigDecimal> numericValues(Properties ctx, int productId, String trx) {
        Map<Integer, BigDecimal> result = new LinkedHashMap<>();
        // Keeps only Number attributes that hold a value, keyed by attribute id in the attribute
        // order used by list.
        for (ListValue value : list(ctx, productId, trx))
            if (MAttribute.ATTRIBUTEVALUETYPE_Number.equals(value.attribute.getAttributeValueType())
                    && value.numberValue != null)
                result.put(value.attributeId, value.numberValue);
        return result;
    }

    public static void validateDefinitionChange(MAttribute attribute, boolean newRecord) {
        // Only existing attributes are checked, and only when the value table is installed.
        if (attribute == null || newRecord || attribute.get_ID() <= 0 || !isInstalled(attribute.get_TrxName()))
            return;
        boolean semantic = false;
        // get_ColumnIndex guards columns that may be absent from the model, so only present and
        // changed ones count as semantic.
        for (String column : new String[] { "IsInstanceAttribute", "AttributeValueType", "AJ_LookupReference_ID", "AJ_IdentityRole" })
            if (attribute.get_ColumnIndex(column) >= 0 && attribute.is_ValueChanged(column))
                semantic = true;
        // Changes that touch no semantic column, the formula JSON or IsMandatory need no check.
        if (!semantic && !attribute.is_ValueChanged("AJ_FormulaJSON")
                && !attribute.is_ValueChanged(MAttribute.COLUMNNAME_IsMandatory))
            return;
        // Locks the attribute row so that no value rows can be saved against it while the change
        // is validated; without a transaction this always fails.
        if (attribute.get_TrxName() == null || DB.getSQLValueEx(attribute.get_TrxName(),
                "SELECT M_Attribute_ID FROM adempiere.M_Attribute WHERE M_Attribute_ID=? FOR UPDATE",
                attribute.get_ID()) != attribute.get_ID())
            throw denied("No fue posible bloquear la definición del atributo fijo.");
        // Making a non-formula attribute mandatory is refused while any row stores all four value
        // columns as NULL.
        if (attribute.is_ValueChanged(MAttribute.COLUMNNAME_IsMandatory) && attribute.isMandatory()
                && !FormulaDefinitionService.isFormulaAttribute(attribute)
                && DB.getSQLValueEx(attribute.get_TrxName(),
                "SELECT COUNT(*) FROM adempiere.AJ_ProductAttributeValue WHERE M_Attribute_ID=? "
                        + "AND Value IS NULL AND ValueNumber IS NULL AND M_AttributeValue_ID IS NULL "
                        + "AND AJ_ReferenceRecord_ID IS NULL", attribute.get_ID()) > 0)
            throw denied("Complete los valores fijos existentes antes de marcar el atributo como obligatorio.");
        // Attributes that no row uses may change freely.
        if (DB.getSQLValueEx(attribute.get_TrxName(),
                "SELECT COUNT(*) FROM adempiere.AJ_ProductAttributeValue WHERE M_Attribute_ID=?",
                attribute.get_ID()) <= 0)
            return;
        // Type, scope, lookup or identity changes are refused once values exist, because stored
        // values would no longer match the type.
        if (semantic)
            throw denied("No puede cambiar el ámbito, tipo o referencia de un atributo con valores fijos asignados.");
        // A formula attribute in use must still pass formula validation with its new JSON.
        if (FormulaDefinitionService.isFormulaAttribute(attribute))
            FormulaDefinitionService.validateFixedAttributeFormula(attribute.getCtx(), attribute.get_ID(),
                    attribute.get_ValueAsString("AJ_FormulaJSON"), attribute.get_TrxName());
    }

    public static void validateForPersistence(MProductAttributeValue row, boolean isNew) {
        String trx = row.get_TrxName();
        if (trx == null || trx.isBlank())
            throw denied("El valor fijo requiere una transacción.");
        // Only updates made inside save are accepted. A new row always reaches the denial below,
        // and insert writes new rows with SQL instead.
        if (!isNew && Boolean.TRUE.equals(EDITOR_WRITE.get())) {
            MProduct product = requireProduct(row.getCtx(), row.get_ValueAsInt("M_Product_ID"), true, trx);
            requireTableAccess(row.getCtx(), true);
            lockProduct(product, trx);
            // Key and ownership columns are frozen, so an existing row cannot be moved to another
            // product, attribute, client or org.
            for (String column : new String[] { "M_Product_ID", "M_Attribute_ID", "AD_Client_ID", "AD_Org_ID" })
                if (row.is_ValueChanged(column))
                    throw denied("No puede trasladar un valor fijo a otro producto o atributo.");
            requireRow(row.getCtx(), product, row, true);
            // The stored copy acts as the existing row, so an unchanged list option or reference
            // skips the active-only checks in validateValue.
            MProductAttributeValue stored = new MProductAttributeValue(row.getCtx(), row.get_ID(), trx);
            validateValue(row.getCtx(), product, new Value(row.get_ValueAsInt("M_Attribute_ID"),
                    row.get_ValueAsInt("M_AttributeValue_ID"), (String) row.get_Value("Value"),
                    (BigDecimal) row.get_Value("ValueNumber"), row.get_ValueAsInt("AJ_ReferenceRecord_ID"),
                    row.getUpdated()), stored, trx);
            return;
        }
        throw denied("Modifique los atributos fijos desde el editor del producto.");
    }

    public static void validateDelete(MProductAttributeValue row) {
        // A delete is refused unless save set the flag on this thread.
        if (!Boolean.TRUE.equals(EDITOR_WRITE.get()))
            throw denied("Quite los atributos fijos desde el editor del producto.");
        MProduct product = requireProduct(row.getCtx(), row.get_ValueAsInt("M_Product_ID"), true,
                row.get_TrxName());
        requireTableAccess(row.getCtx(), true);
        lockProduct(product, row.get_TrxName());
        requireRow(row.getCtx(), product, row, true);
    }

    /** Renueva la versión gestionada por la base aunque varias operaciones ocurran en un ms. */
    public static void stampUpdated(MProductAttributeValue row, Timestamp previous) {
        // GREATEST keeps the new stamp strictly after the previous one; if previous is T and the
        // clock still reads T, the row gets T plus one microsecond, so revision checks cannot see
        // two writes as equal.
        String sql = "UPDATE adempiere.AJ_ProductAttributeValue SET Updated=GREATEST"
                + "(clock_timestamp()::timestamp,?::timestamp+interval '1 microsecond') "
                + "WHERE AJ_ProductAttributeValue_ID=? AND AD_Client_ID=? RETURNING Updated";
        try (PreparedStatement ps = DB.prepareStatement(sql, row.get_TrxName())) {
            ps.setTimestamp(1, previous);
            ps.setInt(2, row.get_ID());
            ps.setInt(3, row.getAD_Client_ID());
            try (ResultSet rs = ps.executeQuery()) {
                // No returned row means the id and client no longer match a row.
                if (!rs.next())
                    throw denied("El valor fijo ya no está disponible.");
                // The returned value is copied into the model so the caller sees the stamp written
                // by the database.
                row.set_ValueNoCheck("Updated", rs.getTimestamp(1));
            }
        } catch (SQLException ex) {
            throw new AdempiereException("No fue posible actualizar la versión del atributo fijo.", ex);
        }
    }

    private static void insert(Properties ctx, MProduct product, Value value, String trx) {
        // The key comes from the product's client sequence, and a non-positive id aborts before
        // the insert.
        int id = DB.getNextID(product.getAD_Client_ID(), TABLE, trx);
        if (id <= 0)
            throw denied("No fue posible asignar la clave del atributo fijo.");
        // Writes the row directly with clock_timestamp for Created and Updated; client and org
        // come from the product, which requireRow later demands, and 12 placeholders match the 12
        // parameters.
        String sql = "INSERT INTO adempiere." + TABLE + "("
                + TABLE + "_ID,AD_Client_ID,AD_Org_ID,IsActive,Created,CreatedBy,Updated,UpdatedBy,UUID,"
                + "M_Product_ID,M_Attribute_ID,M_AttributeValue_ID,Value,ValueNumber,AJ_ReferenceRecord_ID)"
                + " VALUES(?,?,?,'Y',clock_timestamp(),?,clock_timestamp(),?,?, ?,?,?, ?,?,?)";
        DB.executeUpdateEx(sql,
                new Object[] { id, product.getAD_Client_ID(), product.getAD_Org_ID(),
                        Env.getAD_User_ID(ctx), Env.getAD_User_ID(ctx), UUID.randomUUID().toString(),
                        product.get_ID(), value.attributeId, value.listValueId > 0 ? value.listValueId : null,
                        emptyToNull(value.textValue), value.numberValue,
                        value.referenceRecordId > 0 ? value.referenceRecordId : null }, trx);
    }

    private static MProduct requireProduct(Properties ctx, int id, boolean write, String trx) {
        if (id <= 0)
            throw denied("Guarde el producto antes de definir sus atributos fijos.");
        MProduct product = new MProduct(ctx, id, trx);
        // The write flag selects the access level checked on the product record.
        ProductionAccess.requireRecord(ctx, product, write);
        return product;
    }

    /** Bloquea el producto padre antes de tocar sus atributos. */
    private static void lockProduct(MProduct product, String trx) {
        // Succeeds only when the locked row still exists under the product's client; a blank
        // transaction or a vanished row is treated as unavailable.
        if (trx != null && !trx.isBlank() && DB.getSQLValueEx(trx,
                "SELECT M_Product_ID FROM adempiere.M_Product WHERE M_Product_ID=? AND AD_Client_ID=? FOR UPDATE",
                product.get_ID(), product.getAD_Client_ID()) == product.get_ID())
            return;
        throw denied("El producto ya no está disponible.");
    }

    /** Lee el conjunto y la definición compartidos para evitar una fila borrada por otra sesión. */
    private static void requireConfiguredAttribute(MProduct product, int attributeId, String trx) {
        // FOR SHARE OF s,u,a holds the set, use and attribute rows against change or deletion
        // until the transaction ends.
        String sql = "SELECT s.M_AttributeSet_ID,s.AD_Org_ID,u.AD_Org_ID"
                + " FROM adempiere.M_Product p"
                + " JOIN adempiere.M_AttributeSet s ON s.M_AttributeSet_ID=p.M_AttributeSet_ID"
                + " JOIN adempiere.M_AttributeUse u ON u.M_AttributeSet_ID=s.M_AttributeSet_ID"
                + " JOIN adempiere.M_Attribute a ON a.M_Attribute_ID=u.M_Attribute_ID"
                + " WHERE p.M_Product_ID=? AND s.IsActive='Y'"
                + " AND s.AD_Client_ID IN (0,?) AND u.M_Attribute_ID=? AND u.IsActive='Y'"
                + " AND u.AD_Client_ID IN (0,?) AND a.IsActive='Y'"
                + " AND a.IsInstanceAttribute='N' FOR SHARE OF s,u,a";
        try (PreparedStatement statement = DB.prepareStatement(sql, trx)) {
            statement.setInt(1, product.get_ID());
            statement.setInt(2, product.getAD_Client_ID());
            statement.setInt(3, attributeId);
            statement.setInt(4, product.getAD_Client_ID());
            try (ResultSet rows = statement.executeQuery()) {
                MRole role = MRole.getDefault(product.getCtx(), false);
                // Only the first matching row is checked, requiring set access plus org access on
                // the use row.
                if (rows.next() && canReadSet(role, rows.getInt(1), rows.getInt(2))
                        && role.isOrgAccess(rows.getInt(3), false))
                    return;
            }
        } catch (SQLException ex) {
            throw new AdempiereException("No fue posible validar la pertenencia del atributo fijo.", ex);
        }
        throw denied("El atributo fijo ya no pertenece al conjunto del producto. Cierre y vuelva a abrir el editor.");
    }

    private static boolean hasValues(MProduct product, String trx) {
        // A cheap existence probe with LIMIT 1 that returns true only when the query yields 1.
        return DB.getSQLValueEx(trx,
                "SELECT 1 FROM adempiere." + TABLE + " WHERE M_Product_ID=? AND AD_Client_ID=?"
                        + " AND IsActive='Y' LIMIT 1",
                product.get_ID(), product.getAD_Client_ID()) == 1;
    }

    private static MProductAttributeValue find(Properties ctx, MProduct product, int attributeId, String trx) {
        // Matches regardless of IsActive, so an inactive row is updated rather than a second row
        // inserted.
        int id = DB.getSQLValueEx(trx,
                "SELECT " + TABLE + "_ID FROM adempiere." + TABLE
                        + " WHERE M_Product_ID=? AND M_Attribute_ID=? AND AD_Client_ID=?",
                product.get_ID(), attributeId, product.getAD_Client_ID());
        return id > 0 ? new MProductAttributeValue(ctx, id, trx) : null;
    }

    private static void requireRevision(MProductAttributeValue row, Timestamp expected) {
        // With no row, expected must be null; with a row, expected must equal its Updated. For
        // example, a row stamped T with expected T passes, while a null or older stamp is denied.
        if (row == null ? expected != null : expected == null || !expected.equals(row.getUpdated()))
            throw denied("Estos atributos cambiaron en otra sesión. Cierre y vuelva a abrir el editor.");
    }

    private static void requireRow(Properties ctx, MProduct product, MProductAttributeValue row, boolean write) {
        // A row must share the product's client, org and id before record access is checked.
        if (row.getAD_Client_ID() != product.getAD_Client_ID() || row.getAD_Org_ID() != product.getAD_Org_ID()
                || row.get_ValueAsInt("M_Product_ID") != product.get_ID())
            throw denied("El valor fijo no corresponde al producto.");
        ProductionAccess.requireRecord(ctx, row, write);
    }

    private static void requireTableAccess(Properties ctx, boolean write) {
        // Also makes sure installedTableId is set before it is used below.
        if (!isInstalled(null))
            throw denied("Falta instalar el almacenamiento de atributos fijos.");
        MRole role = MRole.getDefault(ctx, false);
        Boolean window = role == null ? null : role.getWindowAccess(WINDOW_ID);
        // Writes need window access plus read-write table access, while reads pass readOnly=true;
        // a missing role is always denied.
        if (role == null || write && !Boolean.TRUE.equals(window) || !role.isTableAccess(installedTableId, !write))
            throw denied("El rol no tiene acceso a los atributos fijos del producto.");
        // Every value column must be visible for reads, or editable for writes, and the first
        // failing column is named in the message.
        for (String column : VALUE_COLUMNS)
            if (!role.isColumnAccess(installedTableId,
                    MColumn.getColumn_ID(TABLE, column), !write))
                throw denied("El rol no tiene acceso al campo de atributo fijo: " + column + ".");
    }

    private static boolean canReadDefinition(Properties ctx, MAttribute attribute) {
        MRole role = MRole.getDefault(ctx, false);
        // Requires a loaded, non-instance attribute from the current or system client, plus org,
        // table, record and Name/AttributeValueType column read access.
        return attribute.get_ID() > 0
                && (attribute.getAD_Client_ID() == 0
                        || attribute.getAD_Client_ID() == Env.getAD_Client_ID(ctx))
                && !attribute.isInstanceAttribute() && role != null
                && role.isOrgAccess(attribute.getAD_Org_ID(), false)
                && role.isTableAccess(MAttribute.Table_ID, true)
                && role.isRecordAccess(MAttribute.Table_ID, attribute.get_ID(), true)
                && role.isColumnAccess(MAttribute.Table_ID,
                        MColumn.getColumn_ID("M_Attribute", "Name"), true)
                && role.isColumnAccess(MAttribute.Table_ID,
                        MColumn.getColumn_ID("M_Attribute", "AttributeValueType"), true);
    }

    private static MAttribute requireDefinition(Properties ctx, int id, boolean active, String trx) {
        MAttribute attribute = new MAttribute(ctx, id, trx);
        // Activity is required only when active is true, which validateValue passes for new rows.
        if (!canReadDefinition(ctx, attribute) || active && !attribute.isActive())
            throw denied("El atributo fijo no está disponible para esta compañía y rol.");
        return attribute;
    }

    private static MAttributeValue requireListValue(Properties ctx, MAttribute attribute, int id,
            boolean active, String trx) {
        MAttributeValue option = new MAttributeValue(ctx, id, trx);
        MRole role = MRole.getDefault(ctx, false);
        // Rejects an option that failed to load, belongs to another attribute or client, is
        // inactive when activity is required, or that the role may not read.
        if (option.get_ID() != id || option.getM_Attribute_ID() != attribute.get_ID()
                || option.getAD_Client_ID() != 0
                        && option.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
                || active && !option.isActive()
                || !role.isOrgAccess(option.getAD_Org_ID(), false)
                || !role.isTableAccess(option.get_Table_ID(), true)
                || !role.isRecordAccess(option.get_Table_ID(), id, true)
                || !role.isColumnAccess(option.get_Table_ID(),
                        MColumn.getColumn_ID("M_AttributeValue", "Name"), true))
            throw denied("La opción de lista no pertenece al atributo o no está disponible.");
        return option;
    }

    private static void validateValue(Properties ctx, MProduct product, Value value,
            MProductAttributeValue existing, String trx) {
        // Share-locks the attribute row so its definition cannot change before the transaction
        // ends, and confirms it belongs to the product's client or the system client.
        if (DB.getSQLValueEx(trx,
                "SELECT M_Attribute_ID FROM adempiere.M_Attribute WHERE M_Attribute_ID=? "
                        + "AND AD_Client_ID IN(0,?) FOR SHARE",
                value.attributeId, product.getAD_Client_ID()) != value.attributeId)
            throw denied("El atributo fijo no está disponible.");
        // An existing row may keep an attribute that has since been deactivated, while a new row
        // needs an active one.
        MAttribute attribute = requireDefinition(ctx, value.attributeId, existing == null, trx);
        if (value.listValueId < 0 || value.referenceRecordId < 0)
            throw denied("La selección del atributo no es válida.");
        // Blank text counts as no text, matching emptyToNull on write.
        boolean text = value.textValue != null && !value.textValue.isBlank();
        boolean number = value.numberValue != null;
        // The limit applies to the raw string, including surrounding whitespace.
        if (value.textValue != null && value.textValue.length() > 2000)
            throw denied("El texto del atributo fijo supera 2000 caracteres.");
        boolean list = value.listValueId > 0;
        boolean reference = value.referenceRecordId > 0;
        String type = attribute.getAttributeValueType();
        // The set mirrors the types that configuredAttributesForSet selects; any other type is
        // refused.
        if (!Set.of(MAttribute.ATTRIBUTEVALUETYPE_StringMax40,
                MAttribute.ATTRIBUTEVALUETYPE_Number, MAttribute.ATTRIBUTEVALUETYPE_List,
                "R", "F")
                .contains(type))
            throw denied("El tipo de atributo fijo no está soportado.");
        // Each type admits only its own field. For example, a Number attribute with text "abc" is
        // denied, and an F attribute accepts no stored value.
        if (MAttribute.ATTRIBUTEVALUETYPE_StringMax40.equals(type) && (number || list || reference)
                || MAttribute.ATTRIBUTEVALUETYPE_Number.equals(type) && (text || list || reference)
                || MAttribute.ATTRIBUTEVALUETYPE_List.equals(type) && (text || number || reference)
                || "R".equals(type) && (text || number || list)
                || "F".equals(type)
                        && (text || number || list || reference))
            throw denied("El valor no corresponde al tipo de atributo.");
        // F attributes are exempt, since they can never hold a value.
        if (!"F".equals(type)
                && attribute.isMandatory() && !text && !number && !list && !reference)
            throw denied("Complete el atributo obligatorio: " + attribute.getName() + ".");
        // Activity is required only for a new row or a changed option, so an unchanged option that
        // was later deactivated stays valid.
        if (list)
            requireListValue(ctx, attribute, value.listValueId,
                    existing == null || existing.get_ValueAsInt("M_AttributeValue_ID") != value.listValueId, trx);
        if (reference) {
            // The selection is locked first; an unchanged reference only needs to resolve, while a
            // new one must pass full selection validation.
            AttributeLookupService.lockSelection(ctx, attribute, value.referenceRecordId, trx);
            if (existing != null && existing.get_ValueAsInt("AJ_ReferenceRecord_ID") == value.referenceRecordId)
                AttributeLookupService.resolve(ctx, attribute, value.referenceRecordId, trx);
            else
                AttributeLookupService.validateSelection(ctx, attribute, value.referenceRecordId, trx);
        }
        // An F attribute is valid only while its formula JSON passes validation for fixed
        // attributes.
        if ("F".equals(type))
            FormulaDefinitionService.validateFixedAttributeFormula(ctx, attribute.get_ID(),
                    attribute.get_ValueAsString("AJ_FormulaJSON"), trx);
    }

    private static String emptyToNull(String value) {
        // Whitespace-only text becomes NULL, so it is stored as no text.
        return value == null || value.isBlank() ? null : value;
    }

    private static AdempiereException denied(String message) {
        // Every rule failure in this class is raised as AdempiereException with a user-facing
        // message.
        return new AdempiereException(message);
    }
}
