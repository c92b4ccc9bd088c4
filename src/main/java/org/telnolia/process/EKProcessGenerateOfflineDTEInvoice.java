/*
 * Builds the signed stamp block (TED) for one invoice offline from an active folio authorization
 * record (AJ_DTECAF) and stores it on the invoice with the CAF id, an input hash and status "P".
 * doIt locks the invoice row, checks client, organization, document code and folio, and collects
 * the receiver, first item name and total. For code 110 these come from the export DTE that
 * EKProcessSendOfflineDTEInvoice builds; otherwise they come from the invoice and its partner. If
 * a TED is already stored, doIt only proves the hashed inputs still match and keeps that stamp;
 * otherwise it calls the stamp generator in a temporary directory and saves the result. ensureTed
 * runs the same path inside a caller's context and transaction, after which productData and
 * stampedFirstItem can be read.
 */
package org.telnolia.process;

import TelraNia.SiiDte.Exportaciones;
import TelraNia.SiiDte.ReceptorB;

import lanrenix.timbre.Generador;
import lanrenix.timbre.TED;
import lanrenix.timbre.TipoDocumento;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.dte.DTEInvoiceTaxes;
import org.telnolia.regression.RegressionExternalGuard;
import org.compiere.model.MBPartner;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrg;
import org.compiere.model.MProduct;
import org.compiere.model.MRefList;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Generates an offline TED from an active CAF without sending it online. */
public class EKProcessGenerateOfflineDTEInvoice extends SvrProcess {

    private static final String EXPORT_SDK_REQUIRED =
            "Para timbrar un DTE 110, instale DTETimbreJDK14.jar de timbre_offline_java.zip y retire la versión anterior del classpath.";

    /**
     * Set by prepare when run as a process, or by ensureTed when called directly.
     */
    private int invoiceId;
    /**
     * When non-null, these two override the process context and transaction for every query and
     * save, so the lock and the save share the caller's transaction.
     */
    private Properties callerContext;
    private String callerTrxName;
    /**
     * Loaded in doIt and possibly replaced by the previous-values variant when only that variant
     * reproduces the stored hash.
     */
    private GDExpressInvoiceProductData productData;
    /**
     * The first item name that matches the stored or new hash, which may differ from the current
     * first line name.
     */
    private String stampedFirstItem;

    /**
     * A real transaction name is required because the row lock in lockInvoice lasts only as long
     * as that transaction. Any failed check surfaces as an exception rather than a return value.
     */
    public String ensureTed(int C_Invoice_ID, Properties ctx, String trxName) throws Exception {
        if (C_Invoice_ID <= 0 || ctx == null || trxName == null || trxName.isEmpty())
            throw new AdempiereException("Falta contexto de transacción para generar el TED.");
        invoiceId = C_Invoice_ID;
        callerContext = ctx;
        callerTrxName = trxName;
        return doIt();
    }

    GDExpressInvoiceProductData getProductData() {
        return productData;
    }

    String getStampedFirstItem() {
        return stampedFirstItem;
    }

    private Properties processContext() {
        return callerContext != null ? callerContext : getCtx();
    }

    private String processTrxName() {
        return callerTrxName != null ? callerTrxName : get_TrxName();
    }

    @Override
    protected void prepare() {
        invoiceId = getRecord_ID();
    }

    @Override
    protected String doIt() throws Exception {
        if (invoiceId <= 0)
            throw new AdempiereException("Ejecute el proceso desde una factura guardada.");
        // Locking first makes concurrent runs on one invoice wait for each other, so the second
        // run sees the TED saved by the first and takes the reuse path instead of stamping twice.
        lockInvoice();
        MInvoice invoice = new MInvoice(processContext(), invoiceId, processTrxName());
        if (invoice.get_ID() <= 0 || invoice.getAD_Client_ID() != Env.getAD_Client_ID(processContext()))
            throw new AdempiereException("Factura inexistente o de otro cliente.");
        RegressionExternalGuard.requireFiscalDeliveryAllowed(invoice);
        if (invoice.getAD_Org_ID() <= 0 || invoice.getDateAcct() == null)
            throw new AdempiereException("La factura requiere organización y fecha contable.");
        MDocType documentType = new MDocType(processContext(), invoice.getC_DocTypeTarget_ID(), processTrxName());
        String documentCode = documentType.get_ValueAsString("EK_SIICode").trim();
        TipoDocumento documentType2 = documentType(documentCode);
        // grouped is true when the invoice carries no additional tax. The exempt code 34 and the
        // export code 110 refuse invoices that have one.
        boolean grouped = DTEInvoiceTaxes.forAdditionalTax(invoice) == null;
        if (!grouped && ("34".equals(documentCode) || "110".equals(documentCode)))
            throw new AdempiereException("El impuesto adicional requiere un DTE nacional afecto.");
        int folio;
        // The folio is the document number itself: " 1500 " gives 1500, while "F-1500", "0" or a
        // null number all end in the same error.
        try {
            folio = Integer.parseInt(invoice.getDocumentNo().trim());
            if (folio <= 0) throw new NumberFormatException();
        } catch (NumberFormatException | NullPointerException e) {
            throw new AdempiereException("DocumentNo debe contener únicamente un folio numérico positivo.", e);
        }
        MOrg organization = MOrg.get(processContext(), invoice.getAD_Org_ID());
        String emitterRut = required(organization.get_ValueAsString("EK_Value"), "RUT de la organización");
        boolean supplierData = OfflineDTEInvoiceRouting.isSalesInvoice(invoice, documentCode);
        productData = GDExpressInvoiceProductData.load(invoice, supplierData);
        String receiverRut;
        String receiverName;
        String firstItem;
        String amountForHash;
        // For exports, receiver, first item and total are read from the built export document, so
        // the stamp matches what is sent.
        if ("110".equals(documentCode)) {
            Exportaciones export = EKProcessSendOfflineDTEInvoice.buildExportDte(invoice, productData)
                    .getDTE_Choice().getExportaciones();
            ReceptorB receiver = export.getEncabezado().getReceptor();
            receiverRut = required(receiver.getRUTRecep(), "RUT del receptor");
            receiverName = required(receiver.getRznSocRecep(), "nombre del receptor");
            if (export.getDetalle().count() == 0)
                throw new AdempiereException("La factura de exportación requiere al menos una línea de detalle.");
            firstItem = required(export.getDetalle().getItem(0).getNmbItem(), "primer ítem");
            BigDecimal total = export.getEncabezado().getTotales().getMntTotal();
            if (total == null || total.signum() < 0)
                throw new AdempiereException("Monto total de exportación inválido.");
            // stripTrailingZeros decides the scale: 1234.50 becomes 1234.5 with scale 1 and is
            // accepted, 1234.567 has scale 3 and is rejected, and 1000.00 becomes 1E+3 with scale
            // -3 and is rejected like every whole amount.
            int scale = total.stripTrailingZeros().scale();
            if (scale > 2)
                throw new AdempiereException("El SDK de timbre admite hasta dos decimales en el total del DTE 110.");
            if (scale <= 0)
                throw new AdempiereException("Esta versión del SDK genera un MNT con punto final para montos enteros del DTE 110, y el cliente GDExpress rechaza ese TED.");
            // The total is passed to the generator as a double, so it must convert back to the
            // exact same decimal value.
            double sdkTotal = total.doubleValue();
            if (!Double.isFinite(sdkTotal) || BigDecimal.valueOf(sdkTotal).compareTo(total) != 0)
                throw new AdempiereException("El SDK de timbre no puede representar el monto total de exportación.");
            amountForHash = total.stripTrailingZeros().toPlainString();
        } else {
            MBPartner partner = new MBPartner(processContext(), invoice.getC_BPartner_ID(), processTrxName());
            receiverRut = partner.getValue();
            // A credit note (61) whose partner value fails the check digit test is stamped with
            // the fixed receiver RUT.
            if ("61".equals(documentCode) && !validRut(receiverRut)) receiverRut = "66666666-6";
            receiverRut = required(receiverRut, "RUT del receptor");
            required(partner.getName(), "nombre del receptor");
            // Quote characters are removed from the receiver name both for hashing and for
            // stamping.
            receiverName = partner.getName().replace("'", "").replace("\"", "");
            firstItem = firstDteItemName(invoice, productData, grouped);
            BigDecimal total = invoice.getGrandTotal();
            if (total == null || total.signum() < 0)
                throw new AdempiereException("Monto total de factura inválido.");
            // The fractional part is dropped, so 1234.56 hashes as "1234". longValueExact throws
            // if the integer part does not fit in a long.
            long integerTotal = total.toBigInteger().longValueExact();
            amountForHash = Long.toString(integerTotal);
        }

        PO caf;
        // With a stored TED the CAF is reloaded by its saved id instead of searched again, so
        // later CAF changes cannot swap the authorization behind an existing stamp.
        String existingTed = invoice.get_ValueAsString("AJ_OfflineTED");
        if (existingTed != null && !existingTed.isEmpty()) {
            int cafId = invoice.get_ValueAsInt("AJ_OfflineCAF_ID");
            caf = MTable.get(processContext(), "AJ_DTECAF").getPO(cafId, processTrxName());
            if (caf == null || cafId <= 0 || caf.get_ID() != cafId
                    || caf.getAD_Client_ID() != invoice.getAD_Client_ID()
                    || caf.get_ValueAsInt("AD_Org_ID") != invoice.getAD_Org_ID())
                throw new AdempiereException("El TED guardado no tiene un CAF válido de esta organización.");
        } else caf = findCaf(invoice, documentCode, folio);
        String cafXml = (String) caf.get_Value("CAF_XML");
        if (cafXml == null || cafXml.trim().isEmpty())
            throw new AdempiereException("El CAF seleccionado no contiene CAF_XML.");
        // Both RUTs are compared without dots, dashes or case, so "76.123.456-k" and "76123456K"
        // match.
        if (!normalizeRut(emitterRut).equals(normalizeRut(caf.get_ValueAsString("RUTEmisor"))))
            throw new AdempiereException("El RUT del CAF no coincide con AD_Org.EK_Value.");
        // Hash input is newline-joined fields with the first item between a fixed prefix and
        // suffix, so alternative first item names can be re-hashed without rebuilding the rest.
        String inputPrefix = invoice.getAD_Client_ID() + "\n" + invoice.getAD_Org_ID()
                + "\n" + documentCode + "\n" + folio + "\n" + invoice.getDateAcct().getTime() + "\n" + emitterRut
                + "\n" + receiverRut + "\n" + receiverName + "\n" + amountForHash + "\n";
        String inputSuffix = "\n" + sha256(cafXml);
        String inputData = inputPrefix + firstItem + inputSuffix;
        // The supplier variant adds a fixed label line, so its digest never equals the plain one
        // for the same fields.
        String supplierHash = supplierData ? sha256("GDExpressSupplierFields\n" + inputData) : null;
        String inputHash = productData.hasSupplierValues() ? supplierHash : sha256(inputData);
        stampedFirstItem = firstItem;
        // Reuse path: the stored stamp is kept only if some accepted combination of inputs
        // reproduces AJ_OfflineHash.
        if (existingTed != null && !existingTed.isEmpty()) {
            String storedHash = invoice.get_ValueAsString("AJ_OfflineHash");
            // A stored hash equal to either the current hash or the supplier-variant hash needs no
            // further checks.
            if (!inputHash.equals(storedHash) && (supplierHash == null || !supplierHash.equals(storedHash))) {
                // Next try is the previous product values; on a match those values and that first
                // item become what getProductData and getStampedFirstItem return.
                GDExpressInvoiceProductData pinnedProductData = productData.usingPreviousValues();
                String pinnedFirstItem = "110".equals(documentCode)
                        ? required(EKProcessSendOfflineDTEInvoice.buildExportDte(invoice, pinnedProductData)
                                .getDTE_Choice().getExportaciones().getDetalle().getItem(0).getNmbItem(), "primer ítem")
                        : firstDteItemName(invoice, pinnedProductData, grouped);
                if (sha256(inputPrefix + pinnedFirstItem + inputSuffix).equals(storedHash)) {
                    productData = pinnedProductData;
                    stampedFirstItem = pinnedFirstItem;
                } else {
                    // Last try, for non-export invoices with an additional tax only, is the first
                    // item computed with grouped naming; for other invoices the current first item
                    // is simply rechecked.
                    String historicalFirstItem = !"110".equals(documentCode) && !grouped
                            ? firstDteItemName(invoice, productData, true) : firstItem;
                    if (!sha256(inputPrefix + historicalFirstItem + inputSuffix).equals(storedHash))
                        throw new AdempiereException("Ya existe un TED offline y cambiaron los datos usados para timbrar. No se regeneró; revise la factura.");
                    stampedFirstItem = historicalFirstItem;
                }
            }
            // A pending stored TED is checked again for TSTED placement before it is kept.
            if ("P".equals(invoice.get_ValueAsString("AJ_OfflineStatus")))
                validateTstedPosition(existingTed);
            return "TED offline existente; se conserva el mismo timbre. Folio " + folio;
        }
        // The generator writes files to outputPath; the directory exists only for this call and is
        // emptied in finally.
        Path temporaryDirectory = Files.createTempDirectory("dte-offline-" + invoiceId + "-");
        try {
            Date acctDate = new Date(invoice.getDateAcct().getTime());
            byte[] cafData = cafXml.getBytes(StandardCharsets.UTF_8);
            String outputPath = temporaryDirectory.toString() + File.separator;
            // Logging the location the generator class was loaded from shows which SDK jar is
            // actually on the classpath.
            CodeSource sdkSource = Generador.class.getProtectionDomain().getCodeSource();
            log.info("SDK TED cargado desde: " + (sdkSource == null ? "origen desconocido" : sdkSource.getLocation()));
            TED ted;
            if ("110".equals(documentCode)) {
                ted = generateExportTed(emitterRut, documentType2, acctDate, folio, receiverRut,
                        receiverName, Double.parseDouble(amountForHash), firstItem, cafData, outputPath);
            } else {
                double sdkAmount = Double.parseDouble(amountForHash);
                // Same round-trip rule as for exports: the double handed to the generator must
                // equal the integer total exactly.
                if (!Double.isFinite(sdkAmount)
                        || new BigDecimal(sdkAmount).compareTo(new BigDecimal(amountForHash)) != 0)
                    throw new AdempiereException("El SDK de timbre no puede representar el monto total de factura.");
                ted = Generador.GenerarTimbre(emitterRut, documentType2, acctDate, folio,
                        receiverRut, receiverName, (long) sdkAmount, firstItem, cafData, 1, 18, 2, false, "JPEG", outputPath);
            }
            if (ted == null || ted.getValor() == null || ted.getValor().isEmpty())
                throw new AdempiereException("El generador no entregó el TED.");
            // The generated TED is checked before anything is stored, so a malformed stamp never
            // reaches the invoice.
            validateTstedPosition(ted.getValor());
            invoice.set_CustomColumn("AJ_OfflineTED", ted.getValor());
            invoice.set_CustomColumn("AJ_OfflineCAF_ID", caf.get_ID());
            invoice.set_CustomColumn("AJ_OfflineHash", inputHash);
            invoice.set_CustomColumn("AJ_OfflineStatus", "P");
            // Saved in the same transaction that holds the lock; the stamp and status become
            // visible when that transaction commits.
            invoice.saveEx(processTrxName());
            return "TED generado offline; PDF417 a cargo de Jasper. Envío pendiente. Folio " + folio;
        } finally {
            // Only files directly inside the directory are removed; anything that cannot be
            // deleted now is scheduled for deletion at JVM exit.
            File[] generatedFiles = temporaryDirectory.toFile().listFiles();
            if (generatedFiles != null) for (File generatedFile : generatedFiles)
                if (!generatedFile.delete()) generatedFile.deleteOnExit();
            if (!temporaryDirectory.toFile().delete()) temporaryDirectory.toFile().deleteOnExit();
        }
    }

    /**
     * Requires TSTED to lie wholly inside DD, e.g. "<DD>..<TSTED>x</TSTED></DD>" passes while a
     * TSTED after "</DD>" fails. Only the first occurrence of each tag is inspected.
     */
    private void validateTstedPosition(String ted) {
        int documentStart = ted.indexOf("<DD>");
        int documentEnd = ted.indexOf("</DD>");
        int timestampStart = ted.indexOf("<TSTED>");
        int timestampEnd = ted.indexOf("</TSTED>");
        if (documentStart < 0
                || documentEnd < 0
                || timestampStart <= documentStart
                || timestampEnd < timestampStart + "<TSTED>".length()
                || timestampEnd + "</TSTED>".length() > documentEnd)
            throw new AdempiereException("TED offline inválido: TSTED debe estar dentro de DD.");
    }

    /**
     * The generator method is looked up by reflection and called with the same arguments as the
     * national path; if the loaded SDK lacks that signature the install message is thrown.
     */
    private TED generateExportTed(String emitterRut, TipoDocumento documentType, Date acctDate,
            int folio, String receiverRut, String receiverName, double total, String firstItem,
            byte[] cafData, String outputPath) throws Exception {
        Method generator;
        try {
            generator = Generador.class.getMethod("GenerarTimbre", String.class,
                    TipoDocumento.class, Date.class, int.class, String.class, String.class,
                    double.class, String.class, byte[].class, int.class, int.class, int.class,
                    boolean.class, String.class, String.class);
        } catch (NoSuchMethodException e) {
            throw new AdempiereException(EXPORT_SDK_REQUIRED, e);
        }
        try {
            return (TED) generator.invoke(null, emitterRut, documentType, acctDate, folio,
                    receiverRut, receiverName, total, firstItem, cafData, 1, 18, 2, false, "JPEG", outputPath);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw e;
        }
    }

    /**
     * SELECT ... FOR UPDATE with a client filter both proves the invoice belongs to the current
     * client and holds its row lock until the transaction ends.
     */
    private void lockInvoice() throws Exception {
        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            // Lock the invoice row for the rest of the transaction.
            statement = DB.prepareStatement(
                    "SELECT C_Invoice_ID FROM C_Invoice WHERE C_Invoice_ID=? AND AD_Client_ID=? FOR UPDATE",
                    processTrxName());
            statement.setInt(1, invoiceId);
            statement.setInt(2, Env.getAD_Client_ID(processContext()));
            result = statement.executeQuery();
            if (!result.next())
                throw new AdempiereException("No se encontró la factura.");
        } finally {
            DB.close(result, statement);
        }
    }

    /**
     * Reading at most two rows is enough to tell no match, exactly one and overlapping ranges
     * apart; FOR SHARE keeps the chosen CAF row from being changed by other transactions until
     * this one ends.
     */
    private PO findCaf(MInvoice invoice, String documentCode, int folio) throws SQLException {
        String sql = "SELECT * FROM adempiere.AJ_DTECAF "
                + "WHERE AD_Client_ID=? AND AD_Org_ID=? AND EK_SIICode=? AND ? BETWEEN FolioDesde AND FolioHasta AND IsActive='Y' "
                + "ORDER BY AJ_DTECAF_ID LIMIT 2 FOR SHARE";
        try (PreparedStatement statement = DB.prepareStatement(sql, processTrxName())) {
            DB.setParameters(statement, new Object[] {invoice.getAD_Client_ID(), invoice.getAD_Org_ID(), documentCode, folio});
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next())
                    throw new AdempiereException("No existe CAF activo para la organización, tipo DTE y folio.");
                PO caf = MTable.get(processContext(), "AJ_DTECAF").getPO(result, processTrxName());
                if (result.next())
                    throw new AdempiereException("Hay varios CAF activos para el mismo folio; corrija rangos superpuestos.");
                if (caf == null || caf.get_ID() <= 0)
                    throw new AdempiereException("No se pudo cargar el CAF.");
                return caf;
            }
        }
    }

    /**
     * Maps the document code to the generator's document type; any code not listed is rejected
     * here, before any CAF lookup.
     */
    private TipoDocumento documentType(String code) {
        if ("33".equals(code)) return TipoDocumento.FacturaElectronica;
        if ("34".equals(code)) return TipoDocumento.FacturaElectronicaNoAfectaOExenta;
        if ("46".equals(code)) return TipoDocumento.FacturaCompraElectronica;
        if ("52".equals(code)) return TipoDocumento.GuiaDespachoElectronica;
        if ("56".equals(code)) return TipoDocumento.NotaDebitoElectronica;
        if ("61".equals(code)) return TipoDocumento.NotaCreditoElectronica;
        if ("110".equals(code)) {
            try {
                // Code 110 is read as a static field by name, so an SDK without it fails with the
                // install message instead of a linkage error.
                return (TipoDocumento) TipoDocumento.class.getField("FacturaExportacion110").get(null);
            } catch (ReflectiveOperationException e) {
                throw new AdempiereException(EXPORT_SDK_REQUIRED, e);
            }
        }
        throw new AdempiereException("Tipo DTE " + code + " aún no habilitado para impresión offline.");
    }

    /**
     * In grouped mode a line marked "EP" anywhere wins over any "ED" line, and the mapped list
     * name, or a fixed fallback label, replaces every real item name.
     */
    private String firstDteItemName(MInvoice invoice, GDExpressInvoiceProductData data, boolean grouped) {
        MInvoiceLine[] lines = invoice.getLines(false);
        if (grouped) {
            for (String override : new String[] {"EP", "ED"}) {
                for (MInvoiceLine line : lines) {
                    if ((line.getM_Product_ID() > 0 || line.getC_Charge_ID() > 0)
                            && override.equals(line.get_ValueAsString("AJ_NameOverride"))) {
                        String name = MRefList.getListName(processContext(), 2000008, override);
                        return name == null || name.trim().isEmpty()
                                ? ("EP".equals(override) ? "Estados de Pago" : "ED") : name;
                    }
                }
            }
        }
        for (MInvoiceLine line : lines) {
            // Lines with neither product nor charge do not become DTE detail lines and cannot
            // supply the first item.
            if (line.getM_Product_ID() == 0 && line.getC_Charge_ID() == 0) continue;
            if (isGlobalDiscount(line)) continue;
            // Product names come from the supplied product data, charge names from the charge
            // itself; a non-empty list name for the line's override replaces either.
            String nameValue = line.getM_Product_ID() > 0 ? data.forLine(line).name() : line.getC_Charge().getName();
            String override = line.get_ValueAsString("AJ_NameOverride");
            if (override != null && !override.isEmpty()) {
                String mapped = MRefList.getListName(processContext(), 2000008, override);
                if (mapped != null && !mapped.isEmpty()) nameValue = mapped;
            }
            return required(nameValue, "nombre del primer detalle DTE");
        }
        throw new AdempiereException("No existe una primera línea DTE para timbrar.");
    }

    /**
     * A line counts as a global discount when its charge name contains "descuento", or when it is
     * a service product with a negative net amount whose UPC or description contains that word, in
     * any case.
     */
    private boolean isGlobalDiscount(MInvoiceLine line) {
        if (line.getC_Charge_ID() > 0) {
            String charge = line.getC_Charge().getName();
            if (charge != null && charge.toLowerCase(Locale.ROOT).contains("descuento"))
                return true;
        }
        if (line.getM_Product_ID() <= 0) return false;
        MProduct product = MProduct.get(processContext(), line.getM_Product_ID());
        return product != null && "S".equals(product.getProductType())
                && line.getLineNetAmt().signum() < 0
                && ((product.getUPC() != null
                && product.getUPC().toLowerCase(Locale.ROOT).contains("descuento"))
                || (product.getDescription() != null
                && product.getDescription().toLowerCase(Locale.ROOT).contains("descuento")));
    }

    /**
     * Returns the trimmed value, so stamped fields never carry surrounding spaces.
     */
    private static String required(String value, String message) {
        if (value == null || value.trim().isEmpty())
            throw new AdempiereException("Falta " + message + ".");
        return value.trim();
    }

    /**
     * A null value normalizes to the empty string.
     */
    private static String normalizeRut(String value) {
        return value == null ? "" : value.replace(".", "").replace("-", "").trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Modulus-11 check digit with weights 2 to 7 from the right. For "12.345.678-5" the weighted
     * sum is 138, 138 % 11 = 6, 11 - 6 = 5, so '5' is expected and the RUT is valid. A result of
     * 11 expects '0' and 10 expects 'K'.
     */
    private static boolean validRut(String value) {
        String rut = normalizeRut(value);
        if (!rut.matches("[0-9]{1,8}[0-9K]")) return false;
        int sum = 0, factor = 2;
        for (int i = rut.length() - 2; i >= 0; i--) {
            sum += (rut.charAt(i) - '0') * factor;
            factor = factor == 7 ? 2 : factor + 1;
        }
        int mod = 11 - sum % 11;
        char expected = mod == 11 ? '0' : mod == 10 ? 'K' : (char) ('0' + mod);
        return expected == rut.charAt(rut.length() - 1);
    }

    /**
     * Returns the digest as 64 lowercase hexadecimal characters over the UTF-8 bytes, the same
     * form compared with AJ_OfflineHash.
     */
    private static String sha256(String value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(hash.length * 2);
        for (byte b : hash) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
