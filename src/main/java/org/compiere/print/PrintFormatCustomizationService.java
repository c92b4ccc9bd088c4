/*
 * Stores company-level changes to shared print formats in two ways. It can edit a format's header
 * and items directly, or keep named variants as header rows in AD_PrintFormatCustomization with
 * sparse per-item override rows in AD_PrintFormatItemCustomization, where a null field means the
 * template value applies. It can also copy a template into a new company-owned physical format and
 * reset all of a company's variants of a template. Each public entry point checks role and client
 * access, runs its writes through inTransaction so header and items commit or roll back together,
 * then calls invalidate so cached formats and customization rows are reloaded. Cases that turn a
 * report active call ReportQuotaPolicy.requireRoom inside the same transaction.
 */
package org.compiere.print;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Holds only static operations; the private constructor blocks instances, so all shared state
 * lives in the database and in the caches cleared by invalidate.
 */
public final class PrintFormatCustomizationService {
    private PrintFormatCustomizationService() {
    }

    /**
     * Work that inTransaction runs with the name of its open transaction; it may throw checked
     * exceptions such as SQLException, which inTransaction wraps after rolling back.
     */
    @FunctionalInterface
    private interface TransactionWork<T> {
        T execute(String trxName) throws Exception;
    }

    /**
     * Edits a physical format and its items in place rather than through variants. The editability
     * check runs without a transaction on a separately loaded copy; the header and every item in
     * the list are then saved in one transaction, so a rejected item undoes the header change too.
     */
    public static void saveTemplate(Properties ctx, int printFormatId, String name, String description, boolean active,
            boolean ekCopy, List<PrintFormatResolver.ItemCustomization> items) {
        // The editability check is made against the active client from the context, not against
        // the format's own client.
        int clientId = Env.getAD_Client_ID(ctx);
        MPrintFormat current = new MPrintFormat(ctx, printFormatId, null);
        if (!PrintFormatResolver.canEditPhysicalFormat(current, clientId))
            throw new SecurityException("El formato físico no es editable por el cliente activo");
        MRole role = MRole.getDefault();
        // Both table ids are looked up by table name on each call, outside the transaction, and
        // the role needs write access to both before anything is saved.
        int templateTableId = DB.getSQLValue(null, "SELECT AD_Table_ID FROM AD_Table WHERE TableName='AD_PrintFormat'");
        int itemTableId = DB.getSQLValue(null, "SELECT AD_Table_ID FROM AD_Table WHERE TableName='AD_PrintFormatItem'");
        if (!role.isTableAccess(templateTableId, false) || !role.isTableAccess(itemTableId, false))
            throw new SecurityException("El rol no tiene permiso para modificar templates de impresión");
        inTransaction("PFTemplate", trx -> {
            // Clients that pass isAllowedTemplateClient skip the company lock; for every other
            // client the lock is taken before the format is reread, so the activation check below
            // runs under it.
            if (!PrintFormatResolver.isAllowedTemplateClient(clientId))
                ReportQuotaPolicy.lockCompany(trx, clientId);
            // Reloaded inside the transaction so the isActive test below sees the row as stored
            // now, not the copy read before the transaction for the permission check.
            MPrintFormat format = new MPrintFormat(ctx, printFormatId, trx);
            // The quota applies only when an inactive format is being switched on by a client
            // outside the allowed template clients. Example: format inactive, active=true, client
            // not allowed: a null category aborts, "ANALYTICAL" calls requireRoom, and any other
            // category passes with no quota check.
            if (active && !format.isActive() && !PrintFormatResolver.isAllowedTemplateClient(clientId)) {
                // The category is read with plain SQL because it is not a typed model field; a
                // missing value comes back as null and is refused.
                String category = DB.getSQLValueStringEx(trx,
                        "SELECT AJ_ReportCategory FROM adempiere.AD_PrintFormat WHERE AD_PrintFormat_ID=?",
                        Integer.valueOf(printFormatId));
                if (category == null)
                    throw new IllegalStateException("Clasifique el formato antes de activarlo.");
                if ("ANALYTICAL".equals(category))
                    ReportQuotaPolicy.requireRoom(trx, clientId);
            }
            format.setName(requiredName(name));
            format.setDescription(trimToNull(description));
            format.setIsActive(active);
            // IsEkCopy is written from the caller's flag; variants and materialized copies set
            // their own fixed values elsewhere in this class.
            format.set_ValueOfColumn("IsEkCopy", Boolean.valueOf(ekCopy));
            format.saveEx(trx);
            // A null list leaves every item untouched, while an empty list saves only the header.
            if (items != null) {
                for (PrintFormatResolver.ItemCustomization value : items) {
                    MPrintFormatItem item = new MPrintFormatItem(ctx, value.templateItemId, trx);
                    // An unknown id (get_ID of 0) or an item of another format aborts the whole
                    // transaction, header change included.
                    if (item.get_ID() <= 0 || item.getAD_PrintFormat_ID() != printFormatId)
                        throw new IllegalArgumentException("Un ítem no pertenece al template seleccionado");
                    // Items with no bound column skip the column-level access test; the test uses
                    // the table of the format being edited.
                    if (item.getAD_Column_ID() > 0)
                        if (!role.isColumnAccess(format.getAD_Table_ID(), item.getAD_Column_ID(), false))
                            throw new SecurityException("El rol no puede modificar una columna del template");
                    // Only non-null override fields are copied onto the item, so a partial
                    // customization keeps the item's other stored values.
                    applyTemplateItem(item, value);
                    item.saveEx(trx);
                }
            }
            return null;
        });
        // Reached only after a successful commit; when the transaction throws, the caches are left
        // as they were.
        invalidate(printFormatId);
    }

    /**
     * Copies each non-null field of the override onto the model item and leaves the item's value
     * wherever the field is null. It is shared by saveTemplate and the materializing copy, and it
     * only changes the in-memory model, so the caller must save the item.
     */
    private static void applyTemplateItem(MPrintFormatItem item, PrintFormatResolver.ItemCustomization value) {
        if (value.itemActive != null) item.setIsActive(value.itemActive.booleanValue());
        if (value.printed != null) item.setIsPrinted(value.printed.booleanValue());
        if (value.seqNo != null) item.setSeqNo(value.seqNo.intValue());
        if (value.relativePosition != null)
            item.setIsRelativePosition(value.relativePosition.booleanValue());
        if (value.nextLine != null) item.setIsNextLine(value.nextLine.booleanValue());
        if (value.xPosition != null) item.setXPosition(value.xPosition.intValue());
        if (value.yPosition != null) item.setYPosition(value.yPosition.intValue());
        if (value.xSpace != null) item.setXSpace(value.xSpace.intValue());
        if (value.ySpace != null) item.setYSpace(value.ySpace.intValue());
        if (value.maxWidth != null) item.setMaxWidth(value.maxWidth.intValue());
        if (value.maxHeight != null) item.setMaxHeight(value.maxHeight.intValue());
        if (value.fixedWidth != null) item.setIsFixedWidth(value.fixedWidth.booleanValue());
        if (value.heightOneLine != null)
            item.setIsHeightOneLine(value.heightOneLine.booleanValue());
        if (value.fieldAlignmentType != null)
            item.setFieldAlignmentType(value.fieldAlignmentType);
        if (value.printColorId != null)
            item.setAD_PrintColor_ID(value.printColorId.intValue());
        if (value.printFontId != null) item.setAD_PrintFont_ID(value.printFontId.intValue());
        if (value.formatPattern != null) item.setFormatPattern(value.formatPattern);
        if (value.printName != null) item.setPrintName(value.printName);
        if (value.barcodeType != null) item.setBarcodeType(value.barcodeType);
        if (value.orderBy != null) item.setIsOrderBy(value.orderBy.booleanValue());
        if (value.sortNo != null) item.setSortNo(value.sortNo.intValue());
        if (value.descending != null) item.setIsDesc(value.descending.booleanValue());
        if (value.groupBy != null) item.setIsGroupBy(value.groupBy.booleanValue());
        if (value.summarized != null)
            item.setIsSummarized(value.summarized.booleanValue());
        if (value.counted != null) item.setIsCounted(value.counted.booleanValue());
        if (value.minimum != null) item.setIsMinCalc(value.minimum.booleanValue());
        if (value.maximum != null) item.setIsMaxCalc(value.maximum.booleanValue());
        if (value.averaged != null) item.setIsAveraged(value.averaged.booleanValue());
        // The AJ_ columns are written by column name through setCustomColumn, which skips nulls
        // like the typed setters above.
        setCustomColumn(item, "AJ_HeaderBG_PrintColor_ID", value.headerBackgroundPrintColorId);
        setCustomColumn(item, "AJ_RangeColor1_ID", value.rangeColor1Id);
        setCustomColumn(item, "AJ_RangeColor2_ID", value.rangeColor2Id);
        setCustomColumn(item, "AJ_RangeMax1", value.rangeMax1);
        setCustomColumn(item, "AJ_RangeMin2", value.rangeMin2);
        setCustomColumn(item, "AJ_RangeMin1", value.rangeMin1);
        setCustomColumn(item, "AJ_RangeMax2", value.rangeMax2);
    }

    /**
     * Writes a custom column only when a value is given, so a null never clears an existing value.
     */
    private static void setCustomColumn(MPrintFormatItem item, String columnName, Object value) {
        if (value != null) item.set_CustomColumn(columnName, value);
    }

    /**
     * Shortcut for an active, non-default variant with no item overrides. With an empty list,
     * replaceItemCustomizations deletes and inserts nothing, so the variant starts as an exact
     * copy of its template.
     */
    public static int createVariant(Properties ctx, int templatePrintFormatId, String name, String description) {
        return createVariant(ctx, templatePrintFormatId, name, description, true, false,
                new ArrayList<PrintFormatResolver.ItemCustomization>());
    }

    /** Persistencia en una sola transacción: el encabezado y todos sus ítems no pueden quedar a medias. */
    public static int createVariant(Properties ctx, int templatePrintFormatId, String name, String description,
            boolean active, boolean defaultVariant, List<PrintFormatResolver.ItemCustomization> items) {
        // Access is checked outside the transaction and the returned value is the active client
        // from the context; every row written below is scoped to it.
        int clientId = validateWriteAccess(ctx, templatePrintFormatId);
        Integer result = inTransaction("PFVariant", trx -> {
            // lockCompany is called before requireRoom in the same transaction, so the room check
            // runs after the lock is taken; inactive variants skip the quota.
            ReportQuotaPolicy.lockCompany(trx, clientId);
            if (active) ReportQuotaPolicy.requireRoom(trx, clientId);
            String variantName = requiredName(name);
            // insertVariant may append a numeric suffix to the name and always inserts with
            // IsActive='Y' and IsDefault='N'. The UPDATE below then applies the requested flags
            // within the same transaction.
            int customizationId = insertVariant(ctx, clientId, templatePrintFormatId,
                    variantName, trimToNull(description), trx);
            MPrintFormat template = new MPrintFormat(ctx, templatePrintFormatId, trx);
            // Before this variant is marked default, IsDefault is cleared on the company's other
            // variants for the same table and report view; the new id is excluded.
            if (defaultVariant)
                clearOtherDefaults(ctx, clientId, template.getAD_Table_ID(), template.getAD_ReportView_ID(),
                        customizationId, trx);
            // The update is scoped by both id and client; its row count is not checked here
            // because the row was inserted moments earlier in this transaction.
            String sql = "UPDATE AD_PrintFormatCustomization SET IsActive=?,IsDefault=?,IsEkCopy='Y',"
                    + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AD_PrintFormatCustomization_ID=? "
                    + "AND AD_Client_ID=?";
            try (PreparedStatement update = DB.prepareStatement(sql, trx)) {
                update.setString(1, active ? "Y" : "N");
                update.setString(2, defaultVariant ? "Y" : "N");
                update.setInt(3, Env.getAD_User_ID(ctx));
                update.setInt(4, customizationId);
                update.setInt(5, clientId);
                update.executeUpdate();
            }
            // Mutates the caller's objects so each points at the new header. A null items list
            // throws a NullPointerException here, and the transaction rolls back.
            for (PrintFormatResolver.ItemCustomization item : items) item.customizationId = customizationId;
            replaceItemCustomizations(ctx, clientId, customizationId, items, trx);
            return Integer.valueOf(customizationId);
        });
        // The template id is what is invalidated, because cached variants hang off their template
        // format.
        invalidate(templatePrintFormatId);
        return result.intValue();
    }

    /**
     * Copia el template en un formato físico de la compañía y, en la misma transacción,
     * aplica los cambios de ítems pendientes.
     */
    public static int materializeEditablePhysicalFormat(Properties ctx, int templatePrintFormatId, String name,
            String description, boolean active, List<PrintFormatResolver.ItemCustomization> items) {
        // Requires customization-table access through validateWriteAccess and also write access to
        // the physical format tables, because this path creates real AD_PrintFormat and
        // AD_PrintFormatItem rows.
        int clientId = validateWriteAccess(ctx, templatePrintFormatId);
        MRole role = MRole.getDefault(ctx, false);
        if (!role.isTableAccess(MTable.getTable_ID("AD_PrintFormat"), false) ||
                !role.isTableAccess(MTable.getTable_ID("AD_PrintFormatItem"), false))
            throw new SecurityException("El rol no puede crear formatos físicos de impresión.");
        // Delegates to the overload that takes a transaction name, so code in this package can run
        // the copy inside a transaction it already holds.
        int formatId = inTransaction("PFMaterialize", trx -> materializeEditablePhysicalFormat(
                ctx, templatePrintFormatId, clientId, name, description, active, items, role, trx));
        // Only the source template is evicted from the format cache; the new format id is returned
        // to the caller.
        invalidate(templatePrintFormatId);
        return formatId;
    }

    /**
     * Copies the template header, then each of its items, into rows owned by clientId and applies
     * any matching override. It writes only through trxName and does not commit, so the caller
     * owns commit or rollback. Overrides are matched by template item id, and any override left
     * unmatched fails the whole copy.
     */
    static int materializeEditablePhysicalFormat(Properties ctx, int templatePrintFormatId,
            int clientId, String name, String description, boolean active,
            List<PrintFormatResolver.ItemCustomization> items, MRole role, String trxName) {
        // The lock is taken before requireRoom, and an inactive copy skips the quota check.
        ReportQuotaPolicy.lockCompany(trxName, clientId);
        if (active) ReportQuotaPolicy.requireRoom(trxName, clientId);
        MPrintFormat source = new MPrintFormat(ctx, templatePrintFormatId, trxName);
        MPrintFormat target = new MPrintFormat(ctx, 0, trxName);
        // After copyValues, client, organization and UUID are replaced; a fresh UUID keeps the
        // copy from sharing the source's identifier.
        MPrintFormat.copyValues(source, target);
        target.set_ValueOfColumn("AD_Client_ID", Integer.valueOf(clientId));
        target.setAD_Org_ID(0);
        target.set_ValueOfColumn("UUID", UUID.randomUUID().toString());
        target.setName(requiredName(name));
        target.setDescription(trimToNull(description));
        target.setIsActive(active);
        // Materialized copies are stored with IsEkCopy false, while variant headers are always
        // written with 'Y'.
        target.set_ValueOfColumn("IsEkCopy", Boolean.FALSE);
        target.saveEx(trxName);

        // Overrides are indexed by templateItemId; when two entries share an id, the later one
        // replaces the earlier, so only the last override for an item is applied.
        Map<Integer, PrintFormatResolver.ItemCustomization> customizations =
                new HashMap<Integer, PrintFormatResolver.ItemCustomization>();
        if (items != null) for (PrintFormatResolver.ItemCustomization item : items)
            customizations.put(Integer.valueOf(item.templateItemId), item);
        // Each source item becomes a new item row that points at the new header through
        // target.get_ID(), which is set once the header has been saved above.
        for (MPrintFormatItem sourceItem : source.getItems()) {
            MPrintFormatItem targetItem = new MPrintFormatItem(ctx, 0, trxName);
            MPrintFormatItem.copyValues(sourceItem, targetItem);
            targetItem.set_ValueOfColumn("AD_Client_ID", Integer.valueOf(clientId));
            targetItem.setAD_Org_ID(0);
            targetItem.set_ValueOfColumn("UUID", UUID.randomUUID().toString());
            targetItem.setAD_PrintFormat_ID(target.get_ID());
            // Entries are removed as they match, so whatever remains in the map afterwards is an
            // override that named no item of the source.
            PrintFormatResolver.ItemCustomization custom =
                    customizations.remove(Integer.valueOf(sourceItem.get_ID()));
            if (custom != null) {
                // Column access is tested only for items that receive an override; unmodified
                // items are copied without the column check.
                if (targetItem.getAD_Column_ID() > 0 && !role.isColumnAccess(
                        source.getAD_Table_ID(), targetItem.getAD_Column_ID(), false))
                    throw new SecurityException("El rol no puede modificar una columna del formato.");
                applyTemplateItem(targetItem, custom);
            }
            targetItem.saveEx(trxName);
        }
        // Checked after every item has been saved. Throwing here makes the caller roll back the
        // header and items alike. Example: overrides for items 5 and 9 against a source holding
        // only item 5 leave 9 in the map, and the copy fails.
        if (!customizations.isEmpty())
            throw new IllegalArgumentException("Un ítem no pertenece al formato de origen.");
        // Every materialized copy is classified ANALYTICAL through plain SQL on the new id. In
        // saveTemplate, that category makes later activation by a client outside the allowed
        // template clients pass through requireRoom.
        DB.executeUpdateEx("UPDATE adempiere.AD_PrintFormat SET AJ_ReportCategory='ANALYTICAL'"
                + " WHERE AD_PrintFormat_ID=? AND AD_Client_ID=?",
                new Object[]{Integer.valueOf(target.get_ID()), Integer.valueOf(clientId)}, trxName);
        return target.get_ID();
    }

    /**
     * Turns the format the user is currently looking at into a variant. It finds the global
     * template, records only the fields where the current format differs from it, and stores those
     * as item overrides of a new variant.
     */
    public static int copyCurrentAsVariant(Properties ctx, MPrintFormat current, String name) {
        // Formats backed by a Jasper process are rejected because their layout is not held in
        // print format items.
        if (current == null || current.getJasperProcess_ID() > 0)
            throw new IllegalArgumentException("Solo los reportes nativos pueden copiarse como variante");
        int clientId = Env.getAD_Client_ID(ctx);
        // A client 0 format serves as its own template; any other format is mapped to the system
        // template for the same table and report view through findSystemTemplateId.
        int templateId = current.getAD_Client_ID() == 0 ? current.getAD_PrintFormat_ID()
            : PrintFormatResolver.findSystemTemplateId(current.getAD_Table_ID(),
                current.getAD_ReportView_ID(), null);
        // The client id returned here is the same context client read above, so it is ignored.
        validateWriteAccess(ctx, templateId);
        Integer result = inTransaction("PFCopy", trx -> {
            // The new variant is inserted active (insertVariant writes IsActive='Y'), so room is
            // always required on this path.
            ReportQuotaPolicy.requireRoom(trx, clientId);
            MPrintFormat template = new MPrintFormat(ctx, templateId, trx);
            // The description is taken verbatim from the current format and is not trimmed.
            int customizationId = insertVariant(ctx, clientId, templateId, requiredName(name),
                current.getDescription(), trx);
            // differences throws when the current format has an item with no template counterpart;
            // the exception rolls back the header just inserted.
            List<PrintFormatResolver.ItemCustomization> values = differences(template, current,
                customizationId);
            replaceItemCustomizations(ctx, clientId, customizationId, values, trx);
            return Integer.valueOf(customizationId);
        });
        invalidate(templateId);
        return result.intValue();
    }

    /** Guarda encabezado e ítems en una sola transacción. */
    public static void saveVariant(Properties ctx, PrintFormatResolver.Variant variant,
            List<PrintFormatResolver.ItemCustomization> items) {
        // An id of zero or below means the variant was never saved and cannot be updated here.
        if (variant == null || variant.id <= 0)
            throw new IllegalArgumentException("La variante de reporte es obligatoria");
        // Access is checked against the template id the caller supplied; inside the transaction it
        // is compared with the stored one.
        int clientId = validateWriteAccess(ctx, variant.templatePrintFormatId);
        inTransaction("PFSave", trx -> {
            ReportQuotaPolicy.lockCompany(trx, clientId);
            // Rereads the stored variant after the company lock. A missing row, or a template id
            // that differs from the caller's, means the caller worked on stale or foreign data,
            // and the save is refused.
            PrintFormatResolver.Variant current = PrintFormatResolver.loadVariant(
                variant.id, clientId, trx);
            if (current == null || current.templatePrintFormatId != variant.templatePrintFormatId)
                throw new IllegalStateException("La variante cambió o no pertenece a la compañía activa");
            // Quota is checked only when an inactive variant is being turned on; saving an already
            // active one never consumes room.
            if (variant.active && !current.active) ReportQuotaPolicy.requireRoom(trx, clientId);
            // Unlike insertVariant, which picks a suffixed name, saving rejects a duplicate name;
            // the variant's own id is excluded so keeping its name is allowed.
            validateUniqueVariantName(clientId, requiredName(variant.name), variant.id, trx);
            if (variant.defaultVariant)
                clearOtherDefaults(ctx, clientId, current.tableId, current.reportViewId, current.id, trx);
            String sql = "UPDATE AD_PrintFormatCustomization SET Name=?,Description=?,IsActive=?,"
                + "IsDefault=?,IsEkCopy='Y',Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
                + "WHERE AD_PrintFormatCustomization_ID=? AND AD_Client_ID=?";
            try (PreparedStatement update = DB.prepareStatement(sql, trx)) {
                update.setString(1, requiredName(variant.name));
                update.setString(2, trimToNull(variant.description));
                update.setString(3, variant.active ? "Y" : "N");
                update.setString(4, variant.defaultVariant ? "Y" : "N");
                update.setInt(5, Env.getAD_User_ID(ctx));
                update.setInt(6, variant.id);
                update.setInt(7, clientId);
                // Exactly one row must change; zero means the row was removed or belongs to
                // another client, and the exception rolls everything back.
                if (update.executeUpdate() != 1) throw new IllegalStateException("No se actualizó la variante de reporte");
            }
            // A null list is treated as empty, which deletes all item overrides of the variant; in
            // saveTemplate, a null list leaves items untouched instead.
            replaceItemCustomizations(ctx, clientId, variant.id,
                items == null ? new ArrayList<PrintFormatResolver.ItemCustomization>() : items, trx);
            return null;
        });
        invalidate(variant.templatePrintFormatId);
    }

    /**
     * Deletes every variant the active company holds for this template, together with their item
     * overrides, which leaves the plain template in effect.
     */
    public static void resetTemplate(Properties ctx, int templatePrintFormatId) {
        int clientId = validateWriteAccess(ctx, templatePrintFormatId);
        inTransaction("PFReset", trx -> {
            ReportQuotaPolicy.lockCompany(trx, clientId);
            // Item rows go first because their DELETE finds them through an EXISTS on the header
            // rows; deleting the headers first would leave those item rows unreachable by this
            // query.
            deleteTemplateItemCustomizations(clientId, templatePrintFormatId, trx);
            String sql = "DELETE FROM AD_PrintFormatCustomization WHERE AD_PrintFormat_ID=? "
                    + "AND AD_Client_ID=?";
            try (PreparedStatement delete = DB.prepareStatement(sql, trx)) {
                delete.setInt(1, templatePrintFormatId);
                delete.setInt(2, clientId);
                delete.executeUpdate();
            }
            return null;
        });
        invalidate(templatePrintFormatId);
    }

    /**
     * Inserts a variant header for a validated template and returns its new id. The template is
     * rechecked inside the transaction because validateWriteAccess read it outside, and the name
     * is made unique within the client before the insert.
     */
    private static int insertVariant(Properties ctx, int clientId, int templatePrintFormatId, String name,
            String description, String trxName) throws SQLException {
        MPrintFormat template = new MPrintFormat(ctx, templatePrintFormatId, trxName);
        if (template.get_ID() <= 0
                || !PrintFormatResolver.isAllowedTemplateClient(template.getAD_Client_ID())
                || template.getJasperProcess_ID() > 0
                || !template.isActive())
            throw new IllegalArgumentException("El template debe ser nativo y pertenecer a System o al fallback 1000062");
        // Nombre libre dentro de la compañía, sin distinguir mayúsculas.
        name = nextAvailableVariantName(clientId, name, trxName);
        // The id comes from a database sequence through nextval, in PostgreSQL syntax, and is
        // consumed even if the transaction later rolls back.
        int id = DB.getSQLValue(trxName, "SELECT nextval('adempiere.ad_printformatcustomization_seq')");
        // Fixed values: organization 0, IsActive 'Y', IsDefault 'N' and IsEkCopy 'Y'. Callers that
        // need other flags update the row afterwards in the same transaction.
        String sql = "INSERT INTO AD_PrintFormatCustomization (AD_PrintFormatCustomization_ID,"
                + "AD_Client_ID,AD_Org_ID,IsActive,Created,CreatedBy,Updated,UpdatedBy,Name,Description,"
                + "AD_PrintFormat_ID,AD_Table_ID,AD_ReportView_ID,IsDefault,IsEkCopy) VALUES "
                + "(?,?,0,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?,?,?,?,?,?,'N','Y')";
        try (PreparedStatement insert = DB.prepareStatement(sql, trxName)) {
            int i = 1;
            insert.setInt(i++, id);
            insert.setInt(i++, clientId);
            insert.setInt(i++, Env.getAD_User_ID(ctx));
            insert.setInt(i++, Env.getAD_User_ID(ctx));
            insert.setString(i++, name);
            insert.setString(i++, description);
            insert.setInt(i++, templatePrintFormatId);
            insert.setInt(i++, template.getAD_Table_ID());
            // A report view id of zero is stored as NULL, which is why clearOtherDefaults compares
            // COALESCE(AD_ReportView_ID,0).
            if (template.getAD_ReportView_ID() > 0) insert.setInt(i++, template.getAD_ReportView_ID());
            else insert.setNull(i++, Types.NUMERIC);
            insert.executeUpdate();
        }
        return id;
    }

    /**
     * Throws when another variant of the client already uses the name, comparing in the same way
     * as variantNameExists.
     */
    private static void validateUniqueVariantName(int clientId, String name, int excludedCustomizationId, String trxName) {
        if (variantNameExists(clientId, name, excludedCustomizationId, trxName))
            throw new IllegalArgumentException("Ya existe un reporte llamado '" + name
                + "' en esta compañía. Ingrese otro nombre.");
    }

    /**
     * Compares names trimmed and upper-cased, so " ventas " matches "Ventas". An excluded id of 0
     * disables the exclusion through the (?=0 OR ...) clause, which is why the id is bound twice.
     */
    static boolean variantNameExists(int clientId, String name, int excludedCustomizationId, String trxName) {
        String sql = "SELECT COUNT(*) FROM AD_PrintFormatCustomization WHERE AD_Client_ID=? "
            + "AND UPPER(TRIM(Name))=UPPER(TRIM(?)) "
            + "AND (?=0 OR AD_PrintFormatCustomization_ID<>?)";
        return DB.getSQLValue(trxName, sql, clientId, name,
            Integer.valueOf(excludedCustomizationId), Integer.valueOf(excludedCustomizationId)) > 0;
    }

    /** Conserva el nombre pedido cuando está libre; si no, agrega un sufijo numérico. */
    private static String nextAvailableVariantName(int clientId, String requestedName, String trxName) {
        // Example: "Ventas" and "Ventas - 1" taken gives "Ventas - 2". Up to 9999 suffixes are
        // tried before it gives up. Only the base name passes requiredName's length limit.
        String base = requiredName(requestedName);
        if (!variantNameExists(clientId, base, 0, trxName)) return base;
        for (int suffix = 1; suffix < 10000; suffix++) {
            String candidate = base + " - " + suffix;
            if (!variantNameExists(clientId, candidate, 0, trxName)) return candidate;
        }
        throw new IllegalStateException("No fue posible asignar un nombre único a la copia del reporte");
    }

    /**
     * Replaces a variant's overrides wholesale: it deletes every existing item row, then inserts
     * one row per non-empty override. Each override is checked against the variant's template and
     * the role's column access before its row is written, so a rejected item fails the surrounding
     * transaction.
     */
    private static void replaceItemCustomizations(Properties ctx, int clientId, int customizationId,
            List<PrintFormatResolver.ItemCustomization> values, String trxName) throws SQLException {
        deleteItemCustomizations(clientId, customizationId, trxName);
        String sql = "INSERT INTO AD_PrintFormatItemCustomization (AD_PFItemCustomization_ID,"
                + "AD_Client_ID,AD_Org_ID,IsActive,Created,CreatedBy,Updated,UpdatedBy,"
                + "AD_PrintFormatCustomization_ID,AD_PrintFormatItem_ID,AD_Column_ID,ItemIsActive,"
                + "IsPrinted,SeqNo,IsRelativePosition,IsNextLine,IsNextPage,XPosition,YPosition,"
                + "XSpace,YSpace,MaxWidth,MaxHeight,IsFixedWidth,IsHeightOneLine,FieldAlignmentType,"
                + "LineAlignmentType,AD_PrintColor_ID,AD_PrintFont_ID,FormatPattern,PrintName,"
                + "PrintNameSuffix,BelowColumn,LineWidth,ArcDiameter,ShapeType,IsFilledRectangle,"
                + "BarcodeType,IsOrderBy,SortNo,IsDesc,IsGroupBy,IsSummarized,IsCounted,IsMinCalc,"
                + "IsMaxCalc,IsAveraged,AJ_HeaderBG_PrintColor_ID,AJ_RangeColor1_ID,"
                + "AJ_RangeColor2_ID,AJ_RangeMax1,AJ_RangeMin2,AJ_RangeMin1,AJ_RangeMax2) VALUES "
                + "(?,?,0,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        for (PrintFormatResolver.ItemCustomization item : values) {
            // Null entries and overrides with every field null are skipped, so a stored row always
            // overrides at least one value.
            if (item == null || isEmpty(item)) continue;
            validateItemAccess(ctx, customizationId, item, trxName);
            // Each row draws its own id from the item sequence; the statement is prepared again
            // for every row.
            int id = DB.getSQLValue(trxName, "SELECT nextval('adempiere.ad_printformatitemcustomization_seq')");
            try (PreparedStatement insert = DB.prepareStatement(sql, trxName)) {
                int i = 1;
                insert.setInt(i++, id);
                insert.setInt(i++, clientId);
                insert.setInt(i++, Env.getAD_User_ID(ctx));
                insert.setInt(i++, Env.getAD_User_ID(ctx));
                insert.setInt(i++, customizationId);
                insert.setInt(i++, item.templateItemId);
                // The stored column id is the caller's value, while validateItemAccess checks the
                // column of the template item itself.
                setInteger(insert, i++, item.columnId);
                setBoolean(insert, i++, item.itemActive);
                setBoolean(insert, i++, item.printed);
                setInteger(insert, i++, item.seqNo);
                setBoolean(insert, i++, item.relativePosition);
                setBoolean(insert, i++, item.nextLine);
                setBoolean(insert, i++, item.nextPage);
                setInteger(insert, i++, item.xPosition);
                setInteger(insert, i++, item.yPosition);
                setInteger(insert, i++, item.xSpace);
                setInteger(insert, i++, item.ySpace);
                setInteger(insert, i++, item.maxWidth);
                setInteger(insert, i++, item.maxHeight);
                setBoolean(insert, i++, item.fixedWidth);
                setBoolean(insert, i++, item.heightOneLine);
                // Code-like text columns are trimmed to null, while formatPattern, printName and
                // printNameSuffix are stored exactly as given.
                insert.setString(i++, trimToNull(item.fieldAlignmentType));
                insert.setString(i++, trimToNull(item.lineAlignmentType));
                setInteger(insert, i++, item.printColorId);
                setInteger(insert, i++, item.printFontId);
                insert.setString(i++, item.formatPattern);
                insert.setString(i++, item.printName);
                insert.setString(i++, item.printNameSuffix);
                setInteger(insert, i++, item.belowColumn);
                setInteger(insert, i++, item.lineWidth);
                setInteger(insert, i++, item.arcDiameter);
                insert.setString(i++, trimToNull(item.shapeType));
                setBoolean(insert, i++, item.filledRectangle);
                insert.setString(i++, trimToNull(item.barcodeType));
                setBoolean(insert, i++, item.orderBy);
                setInteger(insert, i++, item.sortNo);
                setBoolean(insert, i++, item.descending);
                setBoolean(insert, i++, item.groupBy);
                setBoolean(insert, i++, item.summarized);
                setBoolean(insert, i++, item.counted);
                setBoolean(insert, i++, item.minimum);
                setBoolean(insert, i++, item.maximum);
                setBoolean(insert, i++, item.averaged);
                setInteger(insert, i++, item.headerBackgroundPrintColorId);
                setInteger(insert, i++, item.rangeColor1Id);
                setInteger(insert, i++, item.rangeColor2Id);
                setDecimal(insert, i++, item.rangeMax1);
                setDecimal(insert, i++, item.rangeMin2);
                setDecimal(insert, i++, item.rangeMin1);
                setDecimal(insert, i++, item.rangeMax2);
                insert.executeUpdate();
            }
        }
    }

    /**
     * Deletes every item override of one variant, restricted to the client so another company's
     * rows are never touched.
     */
    private static void deleteItemCustomizations(int clientId, int customizationId, String trxName)
            throws SQLException {
        String sql = "DELETE FROM AD_PrintFormatItemCustomization WHERE AD_PrintFormatCustomization_ID=? "
                + "AND AD_Client_ID=?";
        try (PreparedStatement delete = DB.prepareStatement(sql, trxName)) {
            delete.setInt(1, customizationId);
            delete.setInt(2, clientId);
            delete.executeUpdate();
        }
    }

    /**
     * Deletes the client's item overrides for all of its variants of one template, found through
     * their header rows.
     */
    private static void deleteTemplateItemCustomizations(int clientId, int templatePrintFormatId,
            String trxName) throws SQLException {
        String sql = "DELETE FROM AD_PrintFormatItemCustomization i WHERE i.AD_Client_ID=? AND EXISTS "
                + "(SELECT 1 FROM AD_PrintFormatCustomization c WHERE c.AD_PrintFormatCustomization_ID="
                + "i.AD_PrintFormatCustomization_ID AND c.AD_Client_ID=? AND c.AD_PrintFormat_ID=?)";
        try (PreparedStatement delete = DB.prepareStatement(sql, trxName)) {
            delete.setInt(1, clientId);
            delete.setInt(2, clientId);
            delete.setInt(3, templatePrintFormatId);
            delete.executeUpdate();
        }
    }

    /**
     * Confirms the override's item belongs to the format behind the variant. The join yields no
     * row when the item, the variant or the link between them is missing. The template item's
     * column, with COALESCE turning none into 0, then decides whether column access is checked
     * against that format's table.
     */
    private static void validateItemAccess(Properties ctx, int customizationId,
            PrintFormatResolver.ItemCustomization value, String trxName) throws SQLException {
        String sql = "SELECT pf.AD_Table_ID,COALESCE(i.AD_Column_ID,0) FROM "
                + "AD_PrintFormatCustomization c JOIN AD_PrintFormat pf ON pf.AD_PrintFormat_ID="
                + "c.AD_PrintFormat_ID JOIN AD_PrintFormatItem i ON i.AD_PrintFormat_ID="
                + "pf.AD_PrintFormat_ID AND i.AD_PrintFormatItem_ID=? WHERE "
                + "c.AD_PrintFormatCustomization_ID=?";
        try (PreparedStatement query = DB.prepareStatement(sql, trxName)) {
            query.setInt(1, value.templateItemId);
            query.setInt(2, customizationId);
            try (ResultSet result = query.executeQuery()) {
                if (!result.next()) throw new IllegalArgumentException("El ítem no pertenece al template de la variante");
                int columnId = result.getInt(2);
                if (columnId > 0) {
                    // The role comes from the default session role, not from ctx.
                    MRole role = MRole.getDefault();
                    if (!role.isColumnAccess(result.getInt(1), columnId, false))
                        throw new SecurityException("El rol no puede personalizar una columna restringida");
                }
            }
        }
    }

    /**
     * Clears IsDefault on the client's other variants for one table and report view. A
     * reportViewId of 0 matches rows with a NULL view through COALESCE, and only rows currently
     * marked default are updated.
     */
    private static void clearOtherDefaults(Properties ctx, int clientId, int tableId, int reportViewId,
            int excludedId, String trxName) throws SQLException {
        String sql = "UPDATE AD_PrintFormatCustomization SET IsDefault='N',Updated=CURRENT_TIMESTAMP,"
                + "UpdatedBy=? WHERE AD_Client_ID=? AND AD_Table_ID=? "
                + "AND COALESCE(AD_ReportView_ID,0)=? AND AD_PrintFormatCustomization_ID<>? AND IsDefault='Y'";
        try (PreparedStatement update = DB.prepareStatement(sql, trxName)) {
            update.setInt(1, Env.getAD_User_ID(ctx));
            update.setInt(2, clientId);
            update.setInt(3, tableId);
            update.setInt(4, reportViewId);
            update.setInt(5, excludedId);
            update.executeUpdate();
        }
    }

    // El forkeo solo se acepta cuando no se pierde ninguna configuración visible del reporte.
    private static List<PrintFormatResolver.ItemCustomization> differences(
            MPrintFormat base, MPrintFormat effective, int customizationId) {
        // Effective items are indexed three ways for matching: by item id, by column (only for
        // items that have one) and by signature. When two items share a column or a signature, the
        // later one replaces the earlier in that map.
        Map<Integer, MPrintFormatItem> effectiveById = new HashMap<Integer, MPrintFormatItem>();
        Map<Integer, MPrintFormatItem> effectiveByColumn = new HashMap<Integer, MPrintFormatItem>();
        Map<String, MPrintFormatItem> effectiveBySignature = new HashMap<String, MPrintFormatItem>();
        Set<Integer> effectiveMatched = new HashSet<Integer>();
        for (MPrintFormatItem item : effective.getItems()) {
            effectiveById.put(item.getAD_PrintFormatItem_ID(), item);
            if (item.getAD_Column_ID() > 0) effectiveByColumn.put(item.getAD_Column_ID(), item);
            effectiveBySignature.put(signature(item), item);
        }
        List<PrintFormatResolver.ItemCustomization> result = new ArrayList<PrintFormatResolver.ItemCustomization>();
        // Each base item is matched by id, then by column when it has one, then by signature; the
        // first hit wins.
        for (MPrintFormatItem baseItem : base.getItems()) {
            MPrintFormatItem current = effectiveById.get(baseItem.getAD_PrintFormatItem_ID());
            if (current == null && baseItem.getAD_Column_ID() > 0)
                current = effectiveByColumn.get(baseItem.getAD_Column_ID());
            if (current == null) current = effectiveBySignature.get(signature(baseItem));
            PrintFormatResolver.ItemCustomization diff = new PrintFormatResolver.ItemCustomization();
            diff.customizationId = customizationId;
            diff.templateItemId = baseItem.getAD_PrintFormatItem_ID();
            diff.columnId = baseItem.getAD_Column_ID() > 0 ? Integer.valueOf(baseItem.getAD_Column_ID()) : null;
            // A template item with no counterpart is stored as hidden through itemActive false.
            if (current == null) {
                diff.itemActive = Boolean.FALSE;
            } else {
                // Matched ids are recorded so effective items left unclaimed can be detected after
                // the loop.
                effectiveMatched.add(current.getAD_PrintFormatItem_ID());
                // Each field holds null when it equals the template and the effective value
                // otherwise. Example: template SeqNo 10 and current 20 give seqNo 20, while equal
                // values give null. itemActive is not compared for matched items.
                diff.printed = difference(baseItem.isPrinted(), current.isPrinted());
                diff.seqNo = difference(baseItem.getSeqNo(), current.getSeqNo());
                diff.relativePosition = difference(baseItem.isRelativePosition(), current.isRelativePosition());
                diff.nextLine = difference(baseItem.isNextLine(), current.isNextLine());
                diff.nextPage = difference(baseItem.isNextPage(), current.isNextPage());
                diff.xPosition = difference(baseItem.getXPosition(), current.getXPosition());
                diff.yPosition = difference(baseItem.getYPosition(), current.getYPosition());
                diff.xSpace = difference(baseItem.getXSpace(), current.getXSpace());
                diff.ySpace = difference(baseItem.getYSpace(), current.getYSpace());
                diff.maxWidth = difference(baseItem.getMaxWidth(), current.getMaxWidth());
                diff.maxHeight = difference(baseItem.getMaxHeight(), current.getMaxHeight());
                diff.fixedWidth = difference(baseItem.isFixedWidth(), current.isFixedWidth());
                diff.heightOneLine = difference(baseItem.isHeightOneLine(), current.isHeightOneLine());
                diff.fieldAlignmentType = difference(baseItem.getFieldAlignmentType(), current.getFieldAlignmentType());
                diff.lineAlignmentType = difference(baseItem.getLineAlignmentType(), current.getLineAlignmentType());
                diff.printColorId = difference(baseItem.getAD_PrintColor_ID(), current.getAD_PrintColor_ID());
                diff.printFontId = difference(baseItem.getAD_PrintFont_ID(), current.getAD_PrintFont_ID());
                diff.formatPattern = difference(baseItem.getFormatPattern(), current.getFormatPattern());
                diff.printName = difference(baseItem.getPrintName(), current.getPrintName());
                diff.printNameSuffix = difference(baseItem.getPrintNameSuffix(), current.getPrintNameSuffix());
                diff.belowColumn = difference(baseItem.getBelowColumn(), current.getBelowColumn());
                diff.lineWidth = difference(baseItem.getLineWidth(), current.getLineWidth());
                diff.arcDiameter = difference(baseItem.getArcDiameter(), current.getArcDiameter());
                diff.shapeType = difference(baseItem.getShapeType(), current.getShapeType());
                diff.filledRectangle = difference(baseItem.isFilledRectangle(), current.isFilledRectangle());
                diff.barcodeType = difference(baseItem.getBarcodeType(), current.getBarcodeType());
                diff.orderBy = difference(baseItem.isOrderBy(), current.isOrderBy());
                diff.sortNo = difference(baseItem.getSortNo(), current.getSortNo());
                diff.descending = difference(baseItem.isDesc(), current.isDesc());
                diff.groupBy = difference(baseItem.isGroupBy(), current.isGroupBy());
                diff.summarized = difference(baseItem.isSummarized(), current.isSummarized());
                diff.counted = difference(baseItem.isCounted(), current.isCounted());
                diff.minimum = difference(baseItem.isMinCalc(), current.isMinCalc());
                diff.maximum = difference(baseItem.isMaxCalc(), current.isMaxCalc());
                diff.averaged = difference(baseItem.isAveraged(), current.isAveraged());
                diff.headerBackgroundPrintColorId = difference(
                    customInt(baseItem, "AJ_HeaderBG_PrintColor_ID"),
                    customInt(current, "AJ_HeaderBG_PrintColor_ID"));
                diff.rangeColor1Id = difference(customInt(baseItem, "AJ_RangeColor1_ID"),
                    customInt(current, "AJ_RangeColor1_ID"));
                diff.rangeColor2Id = difference(customInt(baseItem, "AJ_RangeColor2_ID"),
                    customInt(current, "AJ_RangeColor2_ID"));
                diff.rangeMax1 = difference(customDecimal(baseItem, "AJ_RangeMax1"),
                    customDecimal(current, "AJ_RangeMax1"));
                diff.rangeMin2 = difference(customDecimal(baseItem, "AJ_RangeMin2"),
                    customDecimal(current, "AJ_RangeMin2"));
                diff.rangeMin1 = difference(customDecimal(baseItem, "AJ_RangeMin1"),
                    customDecimal(current, "AJ_RangeMin1"));
                diff.rangeMax2 = difference(customDecimal(baseItem, "AJ_RangeMax2"),
                    customDecimal(current, "AJ_RangeMax2"));
            }
            // A matched item identical to its template produces no row.
            if (!isEmpty(diff)) result.add(diff);
        }
        // Any effective item that no template item claimed aborts the copy, because variant rows
        // can only override existing template items.
        for (MPrintFormatItem current : effective.getItems())
            if (!effectiveMatched.contains(current.getAD_PrintFormatItem_ID()))
                throw new IllegalArgumentException("No se puede copiar sin pérdida: el ítem '"
                    + current.getName() + "' no existe en el template global");
        return result;
    }

    /**
     * Builds the fallback match key from name, print format type and sequence, for example
     * "Total|F|50". A null name becomes the text "null", and items sharing all three values
     * collide.
     */
    private static String signature(MPrintFormatItem item) {
        return item.getName() + "|" + item.getPrintFormatType() + "|" + item.getSeqNo();
    }

    /**
     * Shared precondition of the variant and copy paths. Customization tables must be installed,
     * the context client must not be System, and the source must be an active native template
     * owned by an allowed template client. The role must be able to report on its table and access
     * both customization tables. Returns the context client.
     */
    private static int validateWriteAccess(Properties ctx, int templatePrintFormatId) {
        if (!PrintFormatResolver.isCustomizationInstalled())
            throw new IllegalStateException("Instale primero las tablas de personalización de reportes");
        int clientId = Env.getAD_Client_ID(ctx);
        if (clientId <= 0) throw new IllegalStateException("System no crea variantes de compañía");
        // Loaded without a transaction; write paths check the template again inside their
        // transaction where needed.
        MPrintFormat template = new MPrintFormat(ctx, templatePrintFormatId, null);
        if (template.get_ID() <= 0
                || !PrintFormatResolver.isAllowedTemplateClient(template.getAD_Client_ID())
                || template.getJasperProcess_ID() > 0
                || !template.isActive())
            throw new IllegalArgumentException("El origen debe ser un template nativo activo de System o del fallback 1000062");
        MRole role = MRole.getDefault();
        if (!role.isCanReport(template.getAD_Table_ID()))
            throw new SecurityException("El rol no puede ejecutar reportes de esta tabla");
        int headerTable = DB.getSQLValue(null, "SELECT AD_Table_ID FROM AD_Table WHERE TableName=?",
            "AD_PrintFormatCustomization");
        int itemTable = DB.getSQLValue(null, "SELECT AD_Table_ID FROM AD_Table WHERE TableName=?",
            "AD_PrintFormatItemCustomization");
        if (!role.isTableAccess(headerTable, false) || !role.isTableAccess(itemTable, false))
            throw new SecurityException("El rol no tiene permiso para personalizar reportes");
        return clientId;
    }

    /**
     * Runs work in a fresh named transaction and commits it. A false commit result becomes an
     * SQLException so it takes the same rollback path. Runtime exceptions are rethrown unchanged
     * after rollback, and checked ones are wrapped in AdempiereException with the root cause's
     * message. The transaction is closed in every case.
     */
    private static <T> T inTransaction(String prefix, TransactionWork<T> work) {
        String trxName = Trx.createTrxName(prefix);
        Trx trx = Trx.get(trxName, true);
        try {
            T result = work.execute(trxName);
            if (!trx.commit(true))
                throw new SQLException("La transacción no pudo confirmar la personalización");
            return result;
        } catch (Exception ex) {
            trx.rollback();
            if (ex instanceof RuntimeException) throw (RuntimeException)ex;
            throw new AdempiereException(saveFailureMessage(ex), ex);
        } finally {
            trx.close();
        }
    }

    /**
     * Walks to the innermost cause, stopping at a self-referencing cause, and appends its message
     * when present. Example: a wrapper around an SQLException whose message is "duplicate key"
     * yields the generic text followed by ": duplicate key".
     */
    private static String saveFailureMessage(Exception ex) {
        Throwable cause = ex;
        while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
        String message = trimToNull(cause.getMessage());
        return message == null ? "No fue posible guardar la personalización del reporte"
            : "No fue posible guardar la personalización del reporte: " + message;
    }

    /**
     * Evicts one format from the MPrintFormat cache and resets the caches registered under both
     * customization table names, so resolvers reload variants of that template.
     */
    private static void invalidate(int templatePrintFormatId) {
        MPrintFormat.deleteFromCache(templatePrintFormatId);
        CacheMgt.get().reset("AD_PrintFormatCustomization");
        CacheMgt.get().reset("AD_PrintFormatItemCustomization");
    }

    /**
     * Trims and requires a name, then checks the length after trimming. Example: "  Ventas  "
     * becomes "Ventas", and a blank or 121-character name is rejected.
     */
    private static String requiredName(String name) {
        String value = trimToNull(name);
        if (value == null) throw new IllegalArgumentException("Ingrese el nombre del nuevo reporte");
        if (value.length() > 120)
            throw new IllegalArgumentException("El nombre del reporte no puede superar 120 caracteres");
        return value;
    }

    /**
     * Turns null, empty and whitespace-only text into null; otherwise returns the trimmed text.
     */
    private static String trimToNull(String value) {
        if (value == null) return null;
        String result = value.trim();
        return result.length() == 0 ? null : result;
    }

    /**
     * Binds a nullable Integer as a NUMERIC null or an int.
     */
    private static void setInteger(PreparedStatement statement, int index, Integer value) throws SQLException {
        if (value == null) statement.setNull(index, Types.NUMERIC);
        else statement.setInt(index, value.intValue());
    }

    /**
     * Binds a nullable BigDecimal, using a NUMERIC null for absence.
     */
    private static void setDecimal(PreparedStatement statement, int index, BigDecimal value) throws SQLException {
        if (value == null) statement.setNull(index, Types.NUMERIC);
        else statement.setBigDecimal(index, value);
    }

    /**
     * Reads a custom column as a primitive int so differences compares it with the int overload.
     */
    private static int customInt(MPrintFormatItem item, String columnName) {
        return item.get_ValueAsInt(columnName);
    }

    /**
     * Returns a BigDecimal as is, null as null, and converts any other value through its text.
     * Example: an Integer 5 becomes BigDecimal 5.
     */
    private static BigDecimal customDecimal(MPrintFormatItem item, String columnName) {
        Object value = item.get_Value(columnName);
        return value instanceof BigDecimal ? (BigDecimal)value : value == null ? null : new BigDecimal(value.toString());
    }

    /**
     * Stores flags as 'Y' or 'N', and absence as a CHAR null.
     */
    private static void setBoolean(PreparedStatement statement, int index, Boolean value) throws SQLException {
        if (value == null) statement.setNull(index, Types.CHAR);
        else statement.setString(index, value.booleanValue() ? "Y" : "N");
    }

    /**
     * True when every override field is null. customizationId, templateItemId and columnId are not
     * considered, so an override naming only its item counts as empty and is never stored.
     */
    private static boolean isEmpty(PrintFormatResolver.ItemCustomization item) {
        return item.itemActive == null && item.printed == null && item.seqNo == null
                && item.relativePosition == null && item.nextLine == null && item.nextPage == null
                && item.xPosition == null && item.yPosition == null
                && item.xSpace == null && item.ySpace == null && item.maxWidth == null
                && item.maxHeight == null && item.fixedWidth == null && item.heightOneLine == null
                && item.fieldAlignmentType == null && item.lineAlignmentType == null
                && item.printColorId == null && item.printFontId == null
                && item.formatPattern == null && item.printName == null
                && item.printNameSuffix == null && item.belowColumn == null
                && item.lineWidth == null && item.arcDiameter == null
                && item.shapeType == null && item.filledRectangle == null
                && item.barcodeType == null && item.orderBy == null
                && item.sortNo == null && item.descending == null
                && item.groupBy == null && item.summarized == null
                && item.counted == null && item.minimum == null
                && item.maximum == null && item.averaged == null
                && item.headerBackgroundPrintColorId == null
                && item.rangeColor1Id == null && item.rangeColor2Id == null
                && item.rangeMax1 == null && item.rangeMin2 == null
                && item.rangeMin1 == null && item.rangeMax2 == null;
    }

    /**
     * Each difference overload returns null when the values match and the effective value
     * otherwise, which keeps overrides sparse.
     */
    private static Boolean difference(boolean base, boolean effective) {
        return base == effective ? null : Boolean.valueOf(effective);
    }

    private static Integer difference(int base, int effective) {
        return base == effective ? null : Integer.valueOf(effective);
    }

    private static String difference(String base, String effective) {
        return Objects.equals(base, effective) ? null : effective;
    }

    /**
     * Objects.equals on BigDecimal compares scale too, so 1.0 against 1.00 counts as a change and
     * is stored.
     */
    private static BigDecimal difference(BigDecimal base, BigDecimal effective) {
        return Objects.equals(base, effective) ? null : effective;
    }
}
