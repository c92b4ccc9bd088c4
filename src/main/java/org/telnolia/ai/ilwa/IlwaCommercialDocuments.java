/*
 * Reads sales orders, shipments and invoices into permission-checked snapshots with a content
 * hash, and can render a snapshot as a PDF preview stored under a random key. It also carries out
 * approved writes: status transitions, percentage shipments from an order, invoices from an order
 * or shipment, and external DTE/PDF requests. Each write has an approve call that checks read
 * access and the hash, then stores a canonical request string. A matching execute call either
 * replays a finished approval, or locks the row, rechecks write access, timestamp and hash, does
 * the work and calls finish. Public entry points each run in their own transaction.
 */
package org.telnolia.ai.ilwa;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MRole;
import org.compiere.model.MUOM;
import org.compiere.model.MUOMConversion;
import org.compiere.model.PO;
import org.compiere.model.PrintInfo;
import org.compiere.print.MPrintFormatItem;
import org.compiere.print.ReportEngine;
import org.compiere.print.RuntimeReportData;
import org.compiere.process.DocAction;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Ilwa flow for order transitions, percentage-based deliveries and invoicing.
 *
 * <p>Each write is bound to an approval and runs in its own server transaction.
 */
public final class IlwaCommercialDocuments {

    /**
     * Document type that views, hashes, locks and loads work on; table and tableId map each value
     * to one header table: orders to C_Order, deliveries to M_InOut, invoices to C_Invoice.
     */
    public enum Kind { ORDER, DELIVERY, INVOICE }

    /**
     * Requested document action; transitionAction accepts all three only for orders, and only
     * COMPLETE for deliveries and invoices, rejecting every other combination.
     */
    public enum Transition { PREPARE, COMPLETE, REACTIVATE }

    /**
     * Origin of a new invoice: ORDER bills open order-line quantities, DELIVERY bills the lines of
     * one completed or closed shipment tied to a single sales order.
     */
    public enum InvoiceSource { ORDER, DELIVERY }

    /**
     * Immutable line view used for preview.
     */
    public static final class LineView {

        /**
         * Id of the source line row: an order line, shipment line or invoice line depending on the
         * kind of the enclosing view.
         */
        public final int sourceLineId;
        public final int productId;
        public final int uomId;
        /**
         * Product name when the line has an authorized product, otherwise the line description, so
         * the preview always has some label for the row.
         */
        public final String productName;
        public final String description;
        /**
         * Order views hold QtyOrdered here; delivery and invoice views hold QtyEntered, which is
         * in the line's unit rather than the product's.
         */
        public final BigDecimal original;
        /**
         * For orders, QtyOrdered minus QtyDelivered floored at zero; for deliveries MovementQty;
         * for invoices QtyInvoiced.
         */
        public final BigDecimal open;
        /**
         * For orders, the percentage share of the ordered quantity capped at open; for deliveries
         * and invoices the same value as open. The PDF preview prints this field as the quantity
         * column.
         */
        public final BigDecimal proposed;
        /**
         * Zero for delivery lines, which carry neither price nor discount in this view.
         */
        public final BigDecimal priceActual;
        public final BigDecimal discount;

        private LineView(final int sourceLineId, final int productId, final int uomId,
                final String productName, final String description, final BigDecimal original,
                final BigDecimal open, final BigDecimal proposed, final BigDecimal priceActual,
                final BigDecimal discount) {
            this.sourceLineId = sourceLineId;
            this.productId = productId;
            this.uomId = uomId;
            this.productName = productName;
            this.description = description;
            this.original = original;
            this.open = open;
            this.proposed = proposed;
            this.priceActual = priceActual;
            this.discount = discount;
        }

    }

    /**
     * Authorized document snapshot used for preview.
     */
    public static final class DocumentView {

        public final Kind kind;
        public final int id;
        public final int clientId;
        public final int orgId;
        /**
         * Zero for invoices; only order and delivery views read a warehouse from the header.
         */
        public final int warehouseId;
        public final String documentNo;
        public final String status;
        public final Timestamp updated;
        /**
         * Hash of header, lines and taxes computed by documentHash when the view was built;
         * transition and delivery requests must carry this exact value to be approved.
         */
        public final String documentHash;
        public final List<LineView> lines;

        private DocumentView(final Kind kind, final int id, final int clientId, final int orgId,
                final int warehouseId, final String documentNo, final String status,
                final Timestamp updated, final String documentHash,
                final List<LineView> lines) {
            this.kind = kind;
            this.id = id;
            this.clientId = clientId;
            this.orgId = orgId;
            this.warehouseId = warehouseId;
            this.documentNo = documentNo;
            this.status = status;
            this.documentHash = documentHash;
            // Timestamp is mutable, so a private copy keeps later changes to the caller's object
            // out of the snapshot; null stays null.
            this.updated = updated == null ? null : new Timestamp(updated.getTime());
            // Copies the list and wraps it read-only, so neither the caller's original list nor
            // users of the view can change the lines afterwards.
            this.lines = Collections.unmodifiableList(new ArrayList<LineView>(lines));
        }

    }

    /**
     * Local PDF preview evidence bound to a stored preview record.
     */
    public static final class Preview {

        public final File file;
        /**
         * True when the file is a temporary file this code created, which the failing public
         * preview call may then delete.
         */
        public final boolean ownedFile;
        /**
         * Random key of the stored preview row; a COMPLETE transition must send it back so
         * validatePreview can find and lock that row.
         */
        public final UUID previewKey;
        /**
         * Hash of the exact PDF bytes, also stored as PdfHash and later compared with a transition
         * request's previewHash.
         */
        public final String sha256;
        public final String documentHash;
        /**
         * Moment after which validatePreview no longer accepts the stored row, set thirty minutes
         * after the preview was created.
         */
        public final Timestamp expiresAt;
        public final String formatDescription = "PDF de revisión de Ilwa "
                + "(formato de compañía pendiente de validar)";

        private Preview(final File file, final boolean ownedFile, final UUID previewKey,
                final String sha256, final String documentHash, final Timestamp expiresAt) {
            this.file = file;
            this.ownedFile = ownedFile;
            this.previewKey = previewKey;
            this.sha256 = sha256;
            this.documentHash = documentHash;
            // expiresAt must not be null, because its time is read to make a private copy.
            this.expiresAt = new Timestamp(expiresAt.getTime());
        }

    }


    /**
     * Request that both approval creation and transactional work must repeat.
     */
    public static final class TransitionRequest {

        public final Kind kind;
        public final Transition transition;
        public final int documentId;
        /**
         * Revision number handed to the approval; validation requires it to be positive.
         */
        public final int revision;
        /**
         * Updated timestamp of the document as reviewed; execution requires the current row to
         * match it to the millisecond.
         */
        public final Timestamp documentUpdated;
        public final String previewHash;
        /**
         * Both preview fields are optional except for COMPLETE; whenever previewKey is set,
         * previewHash must be a 64-character hex string.
         */
        public final UUID previewKey;
        public final String documentHash;

        /**
         * Creates a request with defensive timestamp copying and parameter order identical to the canonical approval payload.
         */
        public TransitionRequest(final Kind kind, final Transition transition,
                final int documentId, final int revision,
                final Timestamp documentUpdated, final String documentHash,
                final UUID previewKey,
                final String previewHash) {
            this.kind = kind;
            this.transition = transition;
            this.documentId = documentId;
            this.revision = revision;
            this.documentUpdated = documentUpdated == null ? null
                    : new Timestamp(documentUpdated.getTime());
            this.documentHash = documentHash;
            this.previewKey = previewKey;
            this.previewHash = previewHash;
        }

    }

    /**
     * Requested shipment of a percentage of every order line, bound to the order's Updated
     * timestamp and content hash; canonical turns all its fields into the approved string.
     */
    public static final class DeliveryRequest {

        public final int orderId;
        /**
         * Must equal the order's own warehouse; createDelivery rejects any other and uses it to
         * pick storage rows.
         */
        public final int warehouseId;
        public final int revision;
        /**
         * Must be greater than 0 and at most 100; it is applied to QtyOrdered of each order line,
         * not to the still-open quantity.
         */
        public final BigDecimal percentage;
        /**
         * Hash of the order as computed by documentHash at review time.
         */
        public final String sourceHash;
        public final Timestamp orderUpdated;
        public final Timestamp movementDate;

        public DeliveryRequest(final int orderId, final int warehouseId, final int revision,
                final BigDecimal percentage, final String sourceHash,
                final Timestamp orderUpdated, final Timestamp movementDate) {
            this.orderId = orderId;
            this.warehouseId = warehouseId;
            this.revision = revision;
            this.percentage = percentage;
            this.sourceHash = sourceHash;
            this.orderUpdated = orderUpdated == null ? null
                    : new Timestamp(orderUpdated.getTime());
            this.movementDate = movementDate == null ? null
                    : new Timestamp(movementDate.getTime());
        }

    }

    /**
     * Immutable requested source state for order or delivery invoice generation.
     */
    public static final class InvoiceRequest {

        public final InvoiceSource source;
        public final int sourceId;
        public final int revision;
        /**
         * Hash of the order or shipment named by source and sourceId, checked at approval and
         * again inside the invoice builders.
         */
        public final String sourceHash;
        public final Timestamp sourceUpdated;
        /**
         * Date given to the new invoice header.
         */
        public final Timestamp invoiceDate;

        public InvoiceRequest(final InvoiceSource source, final int sourceId,
                final int revision, final String sourceHash,
                final Timestamp sourceUpdated, final Timestamp invoiceDate) {
            this.source = source;
            this.sourceId = sourceId;
            this.revision = revision;
            this.sourceHash = sourceHash;
            this.sourceUpdated = sourceUpdated == null ? null
                    : new Timestamp(sourceUpdated.getTime());
            this.invoiceDate = invoiceDate == null ? null
                    : new Timestamp(invoiceDate.getTime());
        }

    }


    /**
     * Outcome returned by the write methods; replayed is true when the approval had already been
     * executed and the stored result document is reported instead of repeating the work.
     */
    public static final class Result {

        public final Kind kind;
        public final int documentId;
        public final String documentNo;
        public final String status;
        public final boolean replayed;

        private Result(final Kind kind, final PO record, final String documentNo,
                final String status, final boolean replayed) {
            this.kind = kind;
            // Takes the id from the loaded record rather than a requested id, so a replay reports
            // the document that was actually created.
            this.documentId = record.get_ID();
            this.documentNo = documentNo;
            this.status = status;
            this.replayed = replayed;
        }

    }

    /**
     * Names the process class to run for an external DTE or PDF request and the parameter that
     * carries the shipment or invoice id; only external builds it.
     */
    public static final class ExternalAction {

        public final String processClass;
        public final String parameterName;
        public final int recordId;
        public final boolean replayed;

        private ExternalAction(final String processClass, final String parameterName,
                final int recordId, final boolean replayed) {
            this.processClass = processClass;
            this.parameterName = parameterName;
            this.recordId = recordId;
            this.replayed = replayed;
        }

    }

    /**
     * Only static members exist; the private constructor blocks instantiation.
     */
    private IlwaCommercialDocuments() {
        super();
    }

    /**
     * Builds the authorized order view using the normal Ilwa 35% default.
     */
    public static DocumentView viewOrder(final Properties ctx, final int orderId) {
        return viewOrder(ctx, orderId, new BigDecimal("35"));
    }

    /**
     * Builds an authorized order snapshot and proposes a percentage of each ordered quantity, capped at the open quantity.
     *
     * @param percentage positive percentage up to 100
     * @return immutable order snapshot
     * @throws IllegalArgumentException when an invalid percentage is provided
     * @throws SecurityException when order, line, or product access is not permitted
     */
    public static DocumentView viewOrder(final Properties ctx, final int orderId,
            final BigDecimal percentage) {
        // Validates the percentage before any database read, so a bad value fails without loading
        // the order.
        requirePercentage(percentage);
        // Read with no transaction name, so the view does not see uncommitted changes of a pending
        // write transaction.
        final MOrder order = new MOrder(ctx, orderId, null);
        requireRead(ctx, order);
        // Checks field-level read permission on every column the snapshot and preview expose, for
        // order, order line, product and unit, before any line is read.
        AssistantSecurity.requireFields(ctx, MOrder.Table_ID,
                "C_Order_ID", "AD_Client_ID", "AD_Org_ID", "DocumentNo", "DocStatus",
                "Updated", "M_Warehouse_ID");
        AssistantSecurity.requireFields(ctx, MOrderLine.Table_ID,
                "C_OrderLine_ID", "C_Order_ID", "AD_Client_ID", "AD_Org_ID", "M_Product_ID",
                "C_UOM_ID", "QtyOrdered", "QtyDelivered", "Description", "PriceActual",
                "Discount");
        AssistantSecurity.requireFields(ctx, MProduct.Table_ID, "M_Product_ID", "AD_Client_ID",
                "Name");
        AssistantSecurity.requireFields(ctx, MUOM.Table_ID, "C_UOM_ID", "AD_Client_ID",
                "StdPrecision", "IsActive");
        final List<LineView> lines = new ArrayList<LineView>();
        // Requeries the lines, sorted by line number and then id, so the preview prints them in
        // document order.
        for (MOrderLine line : order.getLines(true, "Line,C_OrderLine_ID")) {
            AssistantSecurity.requireRecordRead(ctx, MOrderLine.Table_ID,
                    line.get_ID());
            // Each line must belong to the session client and to this very order; either mismatch
            // aborts the whole view with SecurityException.
            if (line.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
                    || line.getC_Order_ID() != order.get_ID()) {
                throw new SecurityException(
                        "La línea no pertenece al documento comercial autorizado.");
            }
            final BigDecimal original = value(line.getQtyOrdered());
            // Open quantity never goes below zero, so an over-delivered line shows 0 and its
            // proposal is capped to 0.
            final BigDecimal open = original.subtract(value(line.getQtyDelivered())).max(Env.ZERO);
            final int precision = uomPrecision(line.getC_UOM_ID(), null);
            // Example: 10 ordered at 35% with unit precision 0 gives 350 / 100 = 3.5, rounded
            // HALF_UP to 4; if only 3 remain open, the cap below lowers it to 3.
            BigDecimal proposed = original.multiply(percentage)
                    .divide(new BigDecimal("100"), precision, RoundingMode.HALF_UP);
            if (proposed.compareTo(open) > 0) {
                proposed = open;
            }
            // Lines without a product skip the product checks and show their description as the
            // name.
            final MProduct product = line.getM_Product_ID() > 0
                    ? MProduct.get(ctx, line.getM_Product_ID()) : null;
            if (product != null) {
                AssistantSecurity.requireRecordRead(ctx, MProduct.Table_ID,
                        product.get_ID());
                if (product.getAD_Client_ID() != Env.getAD_Client_ID(ctx)) {
                    throw new SecurityException(
                            "El producto no pertenece al cliente autorizado.");
                }
            }
            lines.add(new LineView(line.getC_OrderLine_ID(), line.getM_Product_ID(), line.getC_UOM_ID(),
                    product == null ? line.getDescription() : product.getName(),
                    line.getDescription(), original, open, proposed, value(line.getPriceActual()),
                    value(line.getDiscount())));
        }
        return new DocumentView(Kind.ORDER, order.get_ID(), order.getAD_Client_ID(),
                order.getAD_Org_ID(), order.getM_Warehouse_ID(), order.getDocumentNo(), order.getDocStatus(),
                order.getUpdated(), documentHash(Kind.ORDER, order), lines);
    }

    /**
     * Builds the standardized read-only snapshot for order, delivery, or invoice.
     */
    public static DocumentView viewDocument(final Properties ctx, final Kind kind,
            final int documentId) {
        // Orders go through viewOrder, so their proposed quantities use the 35% default rather
        // than quantities stored on the order.
        if (kind == Kind.ORDER) {
            return viewOrder(ctx, documentId);
        }
        // Only deliveries and invoices reach here, which is why the casts below use MInOut or
        // MInvoice only.
        final PO record = load(ctx, kind, documentId, null);
        requireRead(ctx, record);
        AssistantSecurity.requireFields(ctx, record.get_Table_ID(), "AD_Client_ID",
                "AD_Org_ID", "DocumentNo", "DocStatus", "Updated");
        if (kind == Kind.DELIVERY) {
            AssistantSecurity.requireFields(ctx, MInOut.Table_ID, "M_Warehouse_ID");
        }
        // Number, status, warehouse and lines are read through the concrete model type because the
        // common record type does not expose them.
        final String no = kind == Kind.DELIVERY ? ((MInOut) record).getDocumentNo()
                : ((MInvoice) record).getDocumentNo();
        final String status = kind == Kind.DELIVERY ? ((MInOut) record).getDocStatus()
                : ((MInvoice) record).getDocStatus();
        final int warehouse = kind == Kind.DELIVERY ? ((MInOut) record).getM_Warehouse_ID() : 0;
        final List<LineView> lines = kind == Kind.DELIVERY ? deliveryLines(ctx, (MInOut) record)
                : invoiceLines(ctx, (MInvoice) record);
        return new DocumentView(kind, record.get_ID(), record.getAD_Client_ID(),
                record.getAD_Org_ID(), warehouse, no, status, record.getUpdated(),
                documentHash(kind, record), lines);
    }

    /**
     * Generates client PDF evidence and stores its binding envelope atomically.
     */
    public static Preview preview(final Properties ctx, final Kind kind,
            final int documentId) {
        // Each public preview gets its own transaction, so the stored preview row commits or
        // vanishes together with this call.
        final String trxName = Trx.createTrxName("IlwaCommercialPreview");
        final Trx trx = Trx.get(trxName, true);
        Preview preview = null;
        try {
            preview = preview(ctx, kind, documentId, trxName);
            trx.commit(true);
            return preview;
        } catch (final Exception failure) {
            trx.rollback();
            // preview is set only when the inner call returned, so this runs when the commit
            // itself failed; the PDF is then removed because no committed row refers to it.
            if (preview != null && preview.ownedFile) {
                try {
                    Files.deleteIfExists(preview.file.toPath());
                } catch (final IOException ignored) {
                    // Transaction rollback is the authoritative failure.
                }
            }
            // Runtime failures pass through unchanged; checked ones are wrapped with this message
            // by runtime.
            throw runtime("No fue posible guardar la previsualización comercial.",
                    failure);
        } finally {
            trx.close();
        }
    }

    /**
     * Renders the snapshot to a temporary PDF, hashes it and inserts a preview row binding user,
     * document, document hash and PDF hash in the caller's transaction; the caller owns commit and
     * rollback.
     */
    static Preview preview(final Properties ctx, final Kind kind,
            final int documentId, final String trxName) {
        // The view supplies all printed data, and building it runs the read checks for the
        // document, its lines and products.
        final DocumentView view = viewDocument(ctx, kind, documentId);
        final ReportEngine engine = authorizedLocalPreview(ctx, view);
        File ownedTemp = null;
        try {
            // The engine writes into a fresh temporary file rather than a fixed path, so
            // concurrent previews get separate files.
            ownedTemp = Files.createTempFile("ilwa-commercial-", ".pdf").toFile();
            final File generated = engine.getPDF(ownedTemp);
            // A missing, non-regular or empty result counts as a failed render.
            if (generated == null || !generated.isFile() || generated.length() == 0L) {
                throw new AdempiereException("No fue posible generar la previsualización PDF.");
            }
            // Limit is 25 × 1024 × 1024 = 26,214,400 bytes; anything larger is rejected before the
            // bytes are read into memory.
            if (generated.length() > 25L * 1024L * 1024L) {
                throw new AdempiereException("La previsualización PDF supera 25 MiB.");
            }
            // The hash covers the exact bytes that will be shown, so a later approval can prove it
            // refers to this PDF.
            final String pdfHash = IlwaCommercialApprovals.hash(Files.readAllBytes(generated.toPath()));
            final UUID previewKey = UUID.randomUUID();
            // Expiry is 30 × 60 × 1000 = 1,800,000 ms after now on the application clock, while
            // validatePreview compares it with the database's now().
            final Timestamp expires = new Timestamp(System.currentTimeMillis() + 30L * 60L * 1000L);
            // CreatedBy is stored so validatePreview can require the same user to approve; the key
            // is bound as text and cast to uuid in SQL.
            DB.executeUpdateEx("INSERT INTO adempiere.AJ_IlwaDocumentPreview "
                    + "(AD_Client_ID,AD_Org_ID,CreatedBy,UpdatedBy,PreviewKey,"
                    + "DocumentTable,Document_ID,DocumentHash,PdfHash,ExpiresAt) "
                    + "VALUES(?,?,?,?,?::uuid,?,?,?,?,?)",
                    new Object[] { view.clientId, view.orgId, Env.getAD_User_ID(ctx),
                            Env.getAD_User_ID(ctx), previewKey.toString(),
                            table(kind), view.id, view.documentHash, pdfHash, expires },
                    trxName);
            return new Preview(generated, ownedTemp != null, previewKey, pdfHash,
                    view.documentHash, expires);
        } catch (final IOException failure) {
            // I/O failures while creating, writing or reading the file remove the temp file and
            // surface as AdempiereException.
            if (ownedTemp != null) {
                try {
                    Files.deleteIfExists(ownedTemp.toPath());
                } catch (final IOException ignored) {
                    // Preserve the I/O failure that caused cleanup.
                }
            }
            throw new AdempiereException("No fue posible leer la previsualización PDF.", failure);
        } catch (final RuntimeException failure) {
            // Also cleans up after the AdempiereException raised above for empty or oversized
            // PDFs, then rethrows the same exception.
            if (ownedTemp != null) {
                try {
                    Files.deleteIfExists(ownedTemp.toPath());
                } catch (final IOException ignored) {
                    // Propagate the original rendering failure.
                }
            }
            throw failure;
        }
    }

    /**
     * Builds a local runtime printable report from the view snapshot.
     */
    static ReportEngine authorizedLocalPreview(final Properties ctx, final DocumentView view) {
        // Seven columns in a fixed order; every row below must list its values in exactly this
        // order.
        final List<RuntimeReportData.Column> columns = Arrays.asList(
                new RuntimeReportData.Column("DocumentNo", "Documento", 10),
                new RuntimeReportData.Column("Status", "Estado", 10),
                new RuntimeReportData.Column("Product", "Producto", 10),
                new RuntimeReportData.Column("Description", "Descripción", 10),
                new RuntimeReportData.Column("Quantity", "Cantidad", 29),
                new RuntimeReportData.Column("Price", "Precio", 12),
                new RuntimeReportData.Column("Discount", "Descuento %", 22));
        final List<List<? extends Serializable>> rows = new ArrayList<List<? extends Serializable>>();
        // A document with no lines still prints one row with its number, status and zero amounts,
        // so the report has content.
        if (view.lines.isEmpty()) {
            rows.add(Arrays.<Serializable>asList(view.documentNo, view.status, "", "",
                    Env.ZERO, Env.ZERO, Env.ZERO));
        } else {
            for (LineView line : view.lines) {
                // The quantity column prints proposed, which for orders is the percentage
                // proposal, not the ordered quantity.
                rows.add(Arrays.<Serializable>asList(view.documentNo, view.status,
                        value(line.productName), value(line.description), line.proposed,
                        line.priceActual, line.discount));
            }
        }
        final String title = "Revisión Ilwa · " + view.documentNo;
        final RuntimeReportData data = RuntimeReportData.of(ctx, title,
                columns, rows, false);
        // PrintInfo carries the document's table id and record id; the format is created from the
        // runtime data, not loaded from a stored print format.
        return RuntimeReportData.createEngine(ctx, data.createFormat(ctx), null,
                new PrintInfo(title, tableId(view.kind), view.id), null,
                data);
    }

    /**
     * Builds delivery line views after checking field read access on shipment lines, record read
     * access on each line, that each line belongs to this shipment and its client, and product
     * access.
     */
    private static List<LineView> deliveryLines(final Properties ctx, final MInOut delivery) {
        AssistantSecurity.requireFields(ctx, MInOutLine.Table_ID, "M_InOutLine_ID",
                "M_InOut_ID", "AD_Client_ID", "AD_Org_ID", "M_Product_ID", "C_UOM_ID",
                "Description", "QtyEntered", "MovementQty");
        final List<LineView> result = new ArrayList<LineView>();
        // false means lines already loaded on the model may be reused instead of requerying.
        for (MInOutLine line : delivery.getLines(false)) {
            AssistantSecurity.requireRecordRead(ctx, MInOutLine.Table_ID,
                    line.get_ID(), delivery.get_TrxName());
            // Compares with the shipment's client; requireRead has already matched the shipment to
            // the session client, so both must agree.
            if (line.getAD_Client_ID() != delivery.getAD_Client_ID()
                    || line.getM_InOut_ID() != delivery.get_ID()) {
                throw new SecurityException(
                        "La línea no pertenece al despacho autorizado.");
            }
            final MProduct product = authorizedProduct(ctx, line.getM_Product_ID());
            result.add(new LineView(line.get_ID(), line.getM_Product_ID(), line.getC_UOM_ID(),
                    product == null ? line.getDescription() : product.getName(),
                    line.getDescription(), value(line.getQtyEntered()),
                    value(line.getMovementQty()), value(line.getMovementQty()), Env.ZERO, Env.ZERO));
        }
        return result;
    }

    /**
     * Builds invoice line views with the same membership and product checks as deliveryLines, plus
     * price and discount from each line.
     */
    private static List<LineView> invoiceLines(final Properties ctx, final MInvoice invoice) {
        AssistantSecurity.requireFields(ctx, MInvoiceLine.Table_ID,
                "C_InvoiceLine_ID", "C_Invoice_ID", "AD_Client_ID", "AD_Org_ID", "M_Product_ID",
                "C_UOM_ID", "Description", "QtyEntered", "QtyInvoiced", "PriceActual",
                "Discount");
        final List<LineView> result = new ArrayList<LineView>();
        for (MInvoiceLine line : invoice.getLines(false)) {
            AssistantSecurity.requireRecordRead(ctx, MInvoiceLine.Table_ID,
                    line.get_ID(), invoice.get_TrxName());
            if (line.getAD_Client_ID() != invoice.getAD_Client_ID()
                    || line.getC_Invoice_ID() != invoice.get_ID()) {
                throw new SecurityException(
                        "La línea no pertenece a la factura autorizada.");
            }
            final MProduct product = authorizedProduct(ctx, line.getM_Product_ID());
            result.add(new LineView(line.get_ID(), line.getM_Product_ID(), line.getC_UOM_ID(),
                    product == null ? line.getDescription() : product.getName(),
                    line.getDescription(), value(line.getQtyEntered()),
                    value(line.getQtyInvoiced()), value(line.getQtyInvoiced()),
                    value(line.getPriceActual()), value((BigDecimal) line.get_Value("Discount"))));
        }
        return result;
    }

    /**
     * Returns null for lines without a product (id zero or negative); otherwise checks field and
     * record read access and that the product belongs to the session client, throwing
     * SecurityException on any failure.
     */
    private static MProduct authorizedProduct(final Properties ctx, final int productId) {
        if (productId <= 0) {
            return null;
        }
        AssistantSecurity.requireFields(ctx, MProduct.Table_ID, "M_Product_ID",
                "AD_Client_ID", "Name");
        AssistantSecurity.requireRecordRead(ctx, MProduct.Table_ID, productId);
        final MProduct product = MProduct.get(ctx, productId);
        if (product == null || product.getAD_Client_ID() != Env.getAD_Client_ID(ctx)) {
            throw new SecurityException("El producto no pertenece al cliente autorizado.");
        }
        return product;
    }

    static void requireNativePreviewFormat(final Properties ctx, final ReportEngine engine,
            final Kind kind) {
        // Accepts a stored print format only when every data source traces to the document table
        // and the user's column rights: no report view, a physical table behind it, no child
        // formats, and each column-bound field item on a plain column of that table.
        requireTraceableReportView(engine.getPrintFormat().getAD_ReportView_ID());
        final int expectedTable = tableId(kind);
        // Asks PostgreSQL's catalog how the document table is stored; relkind 'r' is an ordinary
        // table and 'p' a partitioned table, while views, other kinds or no match are rejected.
        final String relkind = DB.getSQLValueStringEx(null,
                "SELECT c.relkind::text FROM pg_class c "
                        + "JOIN adempiere.AD_Table t ON lower(t.TableName)=c.relname "
                        + "WHERE t.AD_Table_ID=? AND t.IsActive='Y'",
                expectedTable);
        if (!"r".equals(relkind) && !"p".equals(relkind)) {
            throw new SecurityException("La previsualización no está disponible porque la fuente documental no es una tabla física verificable.");
        }
        for (MPrintFormatItem item : engine.getPrintFormat().getItems()) {
            // Items of type P and items with a child format both embed another print format, so
            // any such item rejects the whole format.
            if ("P".equals(item.getPrintFormatType())
                    || item.getAD_PrintFormatChild_ID() > 0) {
                throw new SecurityException(
                        "La previsualización no está disponible porque el formato "
                                + "incluye un subformato sin trazabilidad de permisos.");
            }
            // Only field items bound to a column are checked here; other item types pass through.
            if ("F".equals(item.getPrintFormatType()) && item.getAD_Column_ID() > 0) {
                final int tableId = DB.getSQLValueEx(null,
                        "SELECT AD_Table_ID FROM adempiere.AD_Column "
                                + "WHERE AD_Column_ID=? AND IsActive='Y'",
                        item.getAD_Column_ID());
                // A missing or inactive column gives no positive table id.
                if (tableId <= 0) {
                    throw new SecurityException(
                            "La previsualización no está disponible porque el "
                                    + "formato usa una columna no verificable.");
                }
                if (tableId != expectedTable) {
                    throw new SecurityException(
                            "La previsualización no está disponible porque el "
                                    + "formato usa una fuente distinta al documento.");
                }
                final int referenceId = DB.getSQLValueEx(null,
                        "SELECT AD_Reference_ID FROM adempiere.AD_Column WHERE AD_Column_ID=?",
                        item.getAD_Column_ID());
                // References from 17 upwards resolve values through lookups.
                if (referenceId >= 17) {
                    throw new SecurityException("La previsualización no está disponible porque el formato usa un lookup cuya fuente no está verificada.");
                }
                // Finally the role must be allowed to read this particular column.
                AssistantSecurity.requireColumnRead(ctx, tableId, item.getAD_Column_ID());
            }
        }
    }

    /**
     * Rejects print formats that are based on a report view.
     */
    static void requireTraceableReportView(final int reportViewId) {
        // Any positive report view id rejects the format; zero or negative passes.
        if (reportViewId > 0) {
            throw new SecurityException(
                    "La previsualización no está disponible porque el formato usa una "
                            + "vista cuya trazabilidad de permisos no está comprobada.");
        }
    }

    /**
     * Approves a document transition in its own transaction.
     */
    public static IlwaCommercialApprovals.Approval approveTransition(
            final Properties ctx, final UUID key, final TransitionRequest request) {
        // Validated before opening a transaction, so malformed requests cost no database work.
        validateTransitionRequest(request);
        final String trxName = Trx.createTrxName("IlwaTransitionApproval");
        final Trx trx = Trx.get(trxName, true);
        try {
            final IlwaCommercialApprovals.Approval result = approveTransition(ctx, key,
                    request, trxName);
            trx.commit(true);
            return result;
        } catch (final Exception failure) {
            trx.rollback();
            throw runtime("No fue posible confirmar la aprobación documental.", failure);
        } finally {
            trx.close();
        }
    }

    /**
     * Checks read access, that the document still hashes to the reviewed value and, when a preview
     * key is given, that the stored preview matches; then stores the approval with the request's
     * canonical string in the caller's transaction.
     */
    static IlwaCommercialApprovals.Approval approveTransition(
            final Properties ctx, final UUID key, final TransitionRequest request,
            final String trxName) {
        // Repeats validation so this overload also rejects bad requests when called without the
        // public wrapper.
        validateTransitionRequest(request);
        final PO record = load(ctx, request.kind, request.documentId, trxName);
        requireRead(ctx, record);
        requireDocumentHash(request.kind, record, request.documentHash);
        // The preview check runs in the same transaction and locks the preview row until commit.
        validatePreview(ctx, request, trxName);
        return IlwaCommercialApprovals.approve(ctx, key, transitionAction(request),
                request.revision, request.documentUpdated, request.previewHash,
                canonical(request), trxName);
    }

    /**
     * Runs the approved document transition once under its approval envelope.
     */
    public static Result executeTransition(final Properties ctx,
            final IlwaCommercialApprovals.Approval approval,
            final TransitionRequest request) {
        validateTransitionRequest(request);
        final String trxName = Trx.createTrxName("IlwaDocumentTransition");
        final Trx trx = Trx.get(trxName, true);
        try {
            final Result result = executeTransition(ctx, approval, request, trxName);
            trx.commit(true);
            return result;
        } catch (final Exception failure) {
            trx.rollback();
            throw runtime("No fue posible cambiar el estado documental.", failure);
        } finally {
            trx.close();
        }
    }

    /**
     * Runs an approved transition once: a done execution returns the stored result as a replay;
     * otherwise the row is locked, write access, timestamp and hash are rechecked, the role's
     * right to the DocAction process is verified, and the action is processed, saved and recorded
     * with finish.
     */
    static Result executeTransition(final Properties ctx,
            final IlwaCommercialApprovals.Approval approval,
            final TransitionRequest request,
            final String trxName) throws Exception {
        validateTransitionRequest(request);
        final IlwaCommercialApprovals.Action action = transitionAction(request);
        // Rebuilds the canonical string from the request and hands it to requireExecution together
        // with the approval.
        final IlwaCommercialApprovals.Execution execution = IlwaCommercialApprovals
                .requireExecution(ctx, approval, action, canonical(request), trxName);
        // A second call with the same approval returns the earlier outcome without touching the
        // document.
        if (execution.isDone()) {
            return result(ctx, request.kind, execution.resultId, trxName, true);
        }
        // The lock comes before load, so no other transaction can change the row between these
        // checks and the save.
        lock(request.kind, request.documentId, trxName);
        final PO record = load(ctx, request.kind, request.documentId, trxName);
        requireWrite(ctx, record);
        requireRevision(record, request.documentUpdated);
        requireDocumentHash(request.kind, record, request.documentHash);
        final DocAction document = (DocAction) record;
        // PREPARE maps to prepare, COMPLETE to complete and REACTIVATE to reactivate;
        // transitionAction has already rejected combinations the kind does not allow.
        final String process = request.transition == Transition.PREPARE ? DocAction.ACTION_Prepare
                : request.transition == Transition.COMPLETE
                        ? DocAction.ACTION_Complete : DocAction.ACTION_ReActivate;
        requireDocumentAction(ctx, request.kind, process);
        // The action is stored as the DocAction button stores it: a new order keeps PR, and its
        // completeIt then only prepares.
        record.set_ValueOfColumn("DocAction", process);
        // processIt returning false throws with the document's own message, or the fallback when
        // it is blank, so the transaction rolls back.
        process(document, process, "No se pudo cambiar el estado documental.");
        record.saveEx();
        // finish records the resulting document id so a later replay can return it.
        IlwaCommercialApprovals.finish(ctx, approval, table(request.kind), record.get_ID(),
                trxName);
        return result(ctx, request.kind, record.get_ID(), trxName, false);
    }

    public static IlwaCommercialApprovals.Approval approveDelivery(
            final Properties ctx, final UUID key, final DeliveryRequest request) {
        validateDeliveryRequest(request);
        final String trxName = Trx.createTrxName("IlwaDeliveryApproval");
        final Trx trx = Trx.get(trxName, true);
        try {
            final IlwaCommercialApprovals.Approval result = approveDelivery(ctx, key,
                    request, trxName);
            trx.commit(true);
            return result;
        } catch (final Exception failure) {
            trx.rollback();
            throw runtime("No fue posible aprobar el despacho.", failure);
        } finally {
            trx.close();
        }
    }

    /**
     * Unlike transition approval, delivery approval also checks the order's Updated timestamp, and
     * it passes no preview hash.
     */
    static IlwaCommercialApprovals.Approval approveDelivery(
            final Properties ctx, final UUID key, final DeliveryRequest request,
            final String trxName) {
        validateDeliveryRequest(request);
        final MOrder order = new MOrder(ctx, request.orderId, trxName);
        requireRead(ctx, order);
        requireRevision(order, request.orderUpdated);
        requireDocumentHash(Kind.ORDER, order, request.sourceHash);
        return IlwaCommercialApprovals.approve(ctx, key, IlwaCommercialApprovals.Action.DELIVERY_CREATE,
                request.revision, request.orderUpdated, null, canonical(request), trxName);
    }

    /**
     * Creates a prepared percentage-based delivery once for a revision-bound completed or closed sales order.
     */
    public static Result createDelivery(final Properties ctx,
            final IlwaCommercialApprovals.Approval approval,
            final DeliveryRequest request) {
        validateDeliveryRequest(request);
        final String trxName = Trx.createTrxName("IlwaDelivery35");
        final Trx trx = Trx.get(trxName, true);
        try {
            final Result result = createDelivery(ctx, approval, request, trxName);
            trx.commit(true);
            return result;
        } catch (final Exception failure) {
            trx.rollback();
            throw runtime("No fue posible crear el despacho.", failure);
        } finally {
            trx.close();
        }
    }

    /**
     * Creates and prepares a shipment for the approved percentage of every line of a completed or
     * closed sales order, in the caller's transaction, after the same replay, lock, write,
     * timestamp and hash checks as transitions.
     */
    static Result createDelivery(final Properties ctx,
            final IlwaCommercialApprovals.Approval approval,
            final DeliveryRequest request,
            final String trxName) throws Exception {
        validateDeliveryRequest(request);
        final IlwaCommercialApprovals.Execution execution = IlwaCommercialApprovals
                .requireExecution(ctx, approval, IlwaCommercialApprovals.Action.DELIVERY_CREATE,
                        canonical(request), trxName);
        if (execution.isDone()) {
            return result(ctx, Kind.DELIVERY, execution.resultId, trxName, true);
        }
        lock(Kind.ORDER, request.orderId, trxName);
        final MOrder order = new MOrder(ctx, request.orderId, trxName);
        requireWrite(ctx, order);
        requireRevision(order, request.orderUpdated);
        requireDocumentHash(Kind.ORDER, order, request.sourceHash);
        // Only sales orders that are completed or closed can be shipped; drafts, in-progress and
        // voided orders are rejected.
        if (!order.isSOTrx()
                || (!DocAction.STATUS_Completed.equals(order.getDocStatus())
                && !DocAction.STATUS_Closed.equals(order.getDocStatus()))) {
            throw new IllegalArgumentException(
                    "La nota de venta debe estar completa o cerrada para despachar.");
        }
        if (request.warehouseId != order.getM_Warehouse_ID()) {
            throw new IllegalArgumentException(
                    "La bodega no coincide con la nota de venta.");
        }
        // Write access on both shipment tables is required before any row is created.
        requireDestinationWrite(ctx, MInOut.Table_ID, MInOutLine.Table_ID);
        // The header is built from the order with the approved movement date; the warehouse is
        // then set to the request's, already proven equal to the order's.
        final MInOut delivery = new MInOut(order, 0, request.movementDate);
        delivery.setM_Warehouse_ID(request.warehouseId);
        // Example: percentage 35.00 prints as 35 because trailing zeros are stripped, giving
        // "Despacho Ilwa 35% desde " followed by the order number.
        delivery.setDescription("Despacho Ilwa "
                + request.percentage.stripTrailingZeros().toPlainString()
                + "% desde " + order.getDocumentNo());
        delivery.saveEx();
        int created = 0;
        // Each call may add several shipment lines, one per storage row it draws from.
        for (MOrderLine line : order.getLines(true, "Line,C_OrderLine_ID")) {
            created += createDeliveryLines(ctx, order, delivery, line, request.percentage, trxName);
        }
        // Every line either added shipment lines or was skipped because its share rounded to zero;
        // if all were skipped the shipment would be empty, so the whole transaction is rejected.
        if (created == 0) {
            throw new IllegalArgumentException("La nota no tiene cantidades disponibles para el porcentaje de despacho aprobado.");
        }
        // The shipment is only prepared, so completing it takes a separate approved COMPLETE
        // transition.
        requireDocumentAction(ctx, Kind.DELIVERY, DocAction.ACTION_Prepare);
        process(delivery, DocAction.ACTION_Prepare, "No fue posible preparar el despacho.");
        delivery.saveEx();
        IlwaCommercialApprovals.finish(ctx, approval, table(Kind.DELIVERY),
                delivery.get_ID(), trxName);
        return result(ctx, Kind.DELIVERY, delivery.get_ID(), trxName, false);
    }

    public static IlwaCommercialApprovals.Approval approveInvoice(
            final Properties ctx, final UUID key, final InvoiceRequest request) {
        validateInvoiceRequest(request);
        final String trxName = Trx.createTrxName("IlwaInvoiceApproval");
        final Trx trx = Trx.get(trxName, true);
        try {
            final IlwaCommercialApprovals.Approval result = approveInvoice(ctx, key, request, trxName);
            trx.commit(true);
            return result;
        } catch (final Exception failure) {
            trx.rollback();
            throw runtime("No fue posible aprobar la factura.", failure);
        } finally {
            trx.close();
        }
    }

    static IlwaCommercialApprovals.Approval approveInvoice(
            final Properties ctx, final UUID key, final InvoiceRequest request,
            final String trxName) {
        validateInvoiceRequest(request);
        // An order source is loaded and hashed as an order, a delivery source as a shipment.
        final Kind kind = request.source == InvoiceSource.ORDER
                ? Kind.ORDER : Kind.DELIVERY;
        final PO source = load(ctx, kind, request.sourceId, trxName);
        requireRead(ctx, source);
        requireRevision(source, request.sourceUpdated);
        requireDocumentHash(kind, source, request.sourceHash);
        final IlwaCommercialApprovals.Action action = request.source == InvoiceSource.ORDER
                ? IlwaCommercialApprovals.Action.INVOICE_ORDER
                : IlwaCommercialApprovals.Action.INVOICE_DELIVERY;
        return IlwaCommercialApprovals.approve(ctx, key, action,
                request.revision, request.sourceUpdated, null, canonical(request), trxName);
    }

    /**
     * Creates a sales invoice from one order or one delivery.
     */
    public static Result createInvoice(final Properties ctx,
            final IlwaCommercialApprovals.Approval approval,
            final InvoiceRequest request) {
        validateInvoiceRequest(request);
        final String trxName = Trx.createTrxName("IlwaSalesInvoice");
        final Trx trx = Trx.get(trxName, true);
        try {
            final Result result = createInvoice(ctx, approval, request, trxName);
            trx.commit(true);
            return result;
        } catch (final Exception failure) {
            trx.rollback();
            throw runtime("No fue posible crear la factura.", failure);
        } finally {
            trx.close();
        }
    }

    static Result createInvoice(final Properties ctx,
            final IlwaCommercialApprovals.Approval approval,
            final InvoiceRequest request,
            final String trxName) {
        validateInvoiceRequest(request);
        final IlwaCommercialApprovals.Action action = request.source == InvoiceSource.ORDER
                ? IlwaCommercialApprovals.Action.INVOICE_ORDER
                : IlwaCommercialApprovals.Action.INVOICE_DELIVERY;
        final IlwaCommercialApprovals.Execution execution = IlwaCommercialApprovals
                .requireExecution(ctx, approval, action, canonical(request), trxName);
        if (execution.isDone()) {
            return result(ctx, Kind.INVOICE, execution.resultId, trxName, true);
        }
        // Both builders lock, recheck and fill the invoice; if either throws, finish is never
        // reached and the transaction rolls back.
        final MInvoice invoice = request.source == InvoiceSource.ORDER
                ? invoiceFromOrder(ctx, request, trxName)
                : invoiceFromDelivery(ctx, request, trxName);
        IlwaCommercialApprovals.finish(ctx, approval, table(Kind.INVOICE), invoice.get_ID(),
                trxName);
        return result(ctx, Kind.INVOICE, invoice.get_ID(), trxName, false);
    }

    /**
     * Stores the approval for an external DTE or PDF request, reusing an existing one for the same document.
     */
    public static IlwaCommercialApprovals.Approval approveExternal(
            final Properties ctx, final UUID key, final Kind kind, final int documentId,
            final int revision, final Timestamp updated, final String documentHash,
            final boolean pdfOnly) {
        // Orders have no external DTE or PDF process, so only deliveries and invoices are
        // accepted.
        if (kind == Kind.ORDER) {
            throw new IllegalArgumentException("DTE/PDF externo solo admite despacho o factura.");
        }
        final String trxName = Trx.createTrxName("IlwaExternalApproval");
        final Trx trx = Trx.get(trxName, true);
        try {
            final PO document = load(ctx, kind, documentId, trxName);
            requireRead(ctx, document);
            requireRevision(document, updated);
            requireDocumentHash(kind, document, documentHash);
            final IlwaCommercialApprovals.Action action = pdfOnly
                    ? IlwaCommercialApprovals.Action.PDF_REQUEST
                    : IlwaCommercialApprovals.Action.DTE_REQUEST;
            // An approval already bound to this document and action is returned as is, and the
            // provided key is not used.
            final IlwaCommercialApprovals.Approval existing = IlwaCommercialExternalActions
                    .findApproval(ctx, kind, documentId, action, trxName);
            if (existing != null) {
                trx.commit(true);
                return existing;
            }
            // Building the canonical string also validates id, revision, timestamp and hash
            // format.
            final String canonical = externalCanonical(kind, documentId, revision, updated,
                    documentHash, pdfOnly);
            final IlwaCommercialApprovals.Approval created = IlwaCommercialApprovals
                    .approve(ctx, key, action, revision, updated, null, canonical, trxName);
            // Binds the new approval to the document and hash in the same transaction, so approval
            // and binding commit together.
            IlwaCommercialExternalActions.bindTarget(ctx, created, kind, documentId,
                    documentHash, trxName);
            trx.commit(true);
            return created;
        } catch (final Exception failure) {
            trx.rollback();
            throw runtime("No fue posible aprobar la acción externa.", failure);
        } finally {
            trx.close();
        }
    }

    /**
     * Marks the external action as pending in its own transaction and returns the process to run.
     */
    public static ExternalAction requestExternal(
            final Properties ctx, final IlwaCommercialApprovals.Approval approval,
            final Kind kind, final int documentId, final int revision,
            final Timestamp updated, final String documentHash, final boolean pdfOnly) {
        if (kind == Kind.ORDER) {
            throw new IllegalArgumentException("DTE/PDF externo solo admite despacho o factura.");
        }
        // Built before the transaction opens, so malformed input throws IllegalArgumentException
        // directly, without rollback or runtime wrapping.
        final String canonical = externalCanonical(kind, documentId, revision, updated,
                documentHash, pdfOnly);
        final String trxName = Trx.createTrxName("IlwaExternalRequest");
        final Trx trx = Trx.get(trxName, true);
        try {
            final IlwaCommercialApprovals.Action action = pdfOnly
                    ? IlwaCommercialApprovals.Action.PDF_REQUEST
                    : IlwaCommercialApprovals.Action.DTE_REQUEST;
            final IlwaCommercialApprovals.Execution execution = IlwaCommercialApprovals
                    .requireExecution(ctx, approval, action, canonical, trxName);
            // A status beginning with EXTERNAL_ counts as already requested: the process
            // description is returned with replayed set, and the document is not reloaded or
            // rechecked.
            if (execution.status.startsWith("EXTERNAL_")) {
                final ExternalAction replay = external(kind, documentId, pdfOnly, true);
                trx.commit(true);
                return replay;
            }
            final PO document = load(ctx, kind, documentId, trxName);
            requireWrite(ctx, document);
            requireRevision(document, updated);
            requireDocumentHash(kind, document, documentHash);
            // Marks the approval pending with the document table and id, using PDF_PENDING for
            // PDF-only requests and PENDING for DTE requests.
            IlwaCommercialApprovals.markExternalPending(ctx, approval, table(kind), documentId,
                    pdfOnly ? "PDF_PENDING" : "PENDING", trxName);
            final ExternalAction result = external(kind, documentId, pdfOnly, false);
            trx.commit(true);
            return result;
        } catch (final Exception failure) {
            trx.rollback();
            throw runtime("No fue posible registrar la acción externa.", failure);
        } finally {
            trx.close();
        }
    }

    /**
     * Records the external request and then runs the DTE/PDF dispatch.
     */
    public static IlwaCommercialExternalActions.Result dispatchExternal(
            final Properties ctx, final IlwaCommercialApprovals.Approval approval,
            final Kind kind, final int documentId, final int revision,
            final Timestamp updated, final String documentHash, final boolean pdfOnly) {
        // The pending mark commits in its own transaction first, so the request stays recorded
        // even if dispatch then fails; the returned ExternalAction is discarded.
        requestExternal(ctx, approval, kind, documentId, revision, updated,
                documentHash, pdfOnly);
        return IlwaCommercialExternalActions.dispatch(ctx, approval, kind, documentId,
                revision, updated, documentHash, pdfOnly);
    }

    public static IlwaCommercialApprovals.Approval approveOrderRevision(
            final Properties ctx, final UUID key,
            final IlwaCommercialOrderRevision.Request request, final String pin) {
        // Thin delegates to the order revision and external action helpers; no checks are added
        // here.
        return IlwaCommercialOrderRevision.approve(ctx, key, request, pin);
    }

    public static DocumentView reviseOrder(final Properties ctx,
            final IlwaCommercialApprovals.Approval approval,
            final IlwaCommercialOrderRevision.Request request) {
        return IlwaCommercialOrderRevision.revise(ctx, approval, request);
    }

    public static IlwaCommercialExternalActions.Pending findExternalOperation(
            final Properties ctx, final Kind kind, final int documentId,
            final boolean pdfOnly) {
        return IlwaCommercialExternalActions.find(ctx, kind, documentId, pdfOnly);
    }

    public static IlwaCommercialExternalActions.Result resumeExternal(final Properties ctx,
            final UUID operationKey) {
        return IlwaCommercialExternalActions.resume(ctx, operationKey);
    }

    static ExternalAction external(final Kind kind, final int id, final boolean pdf,
            final boolean replayed) {
        // Chooses among four process classes by kind and pdf; any kind other than INVOICE falls to
        // the shipment classes, and the public callers reject ORDER before reaching here.
        final String clazz = kind == Kind.INVOICE
                ? (pdf ? "org.telnolia.process.EKProcessGDExpressGetPDF"
                        : "org.telnolia.process.EKProcessGDExpressDTEInvoice")
                : (pdf ? "org.telnolia.process.EKProcessGDExpressGetPDFInOut"
                        : "org.telnolia.process.EKProcessGDExpressDTEInOut");
        return new ExternalAction(clazz, kind == Kind.INVOICE ? "C_Invoice_ID" : "M_InOut_ID",
                id, replayed);
    }

    /**
     * Adds shipment lines for one order line and returns how many were added: 0 when its share
     * rounds to zero, 1 for a non-stocked product or a line without product, or one per storage
     * row used for stocked products.
     */
    private static int createDeliveryLines(final Properties ctx, final MOrder order,
            final MInOut delivery, final MOrderLine orderLine, final BigDecimal percentage,
            final String trxName) {
        final BigDecimal original = value(orderLine.getQtyOrdered());
        BigDecimal open = original.subtract(value(orderLine.getQtyDelivered()));
        // Sums movement quantities of this order line on active shipments that are still drafted
        // (DR) or in progress (IP).
        final BigDecimal already = value(DB.getSQLValueBD(trxName,
                "SELECT COALESCE(SUM(l.MovementQty),0) FROM adempiere.M_InOutLine l "
                        + "JOIN adempiere.M_InOut h ON h.M_InOut_ID=l.M_InOut_ID "
                        + "WHERE l.C_OrderLine_ID=? AND h.IsActive='Y' "
                        + "AND h.DocStatus IN ('DR','IP')",
                orderLine.get_ID()));
        // Any such pending quantity rejects the whole request, so two open shipments never cover
        // the same order line.
        if (already.signum() > 0) {
            throw new IllegalArgumentException(
                    "La línea " + orderLine.getLine()
                            + " ya tiene un despacho pendiente; complételo o anúlelo antes de crear otro.");
        }
        // Remaining open quantity, floored at zero as in viewOrder.
        open = open.subtract(already).max(Env.ZERO);
        int precision = uomPrecision(orderLine.getC_UOM_ID(), trxName);
        final MProduct product = orderLine.getM_Product_ID() > 0
                ? MProduct.get(ctx, orderLine.getM_Product_ID()) : null;
        // A negative-priced discount service line gets at least four decimals, so 35% of 1 gives
        // 0.3500 instead of rounding to 0 at precision 0.
        if (product != null && isDiscountProduct(product)
                && orderLine.getPriceActual().signum() < 0) {
            precision = Math.max(precision, 4);
        }
        // Example: 7 ordered at 35% with precision 0 gives 245 / 100 = 2.45, rounded HALF_UP to 2.
        final BigDecimal requested = original.multiply(percentage)
                .divide(new BigDecimal("100"), precision, RoundingMode.HALF_UP);
        // A zero share skips the line instead of failing; the caller rejects only when every line
        // was skipped.
        if (requested.signum() <= 0) {
            return 0;
        }
        // Unlike viewOrder, which caps the proposal at open, execution refuses to ship less than
        // the approved share.
        if (requested.compareTo(open) > 0) {
            throw new IllegalArgumentException("La línea " + orderLine.getLine()
                    + " ya no tiene abierta la cantidad porcentual aprobada.");
        }
        // Stocked products draw on storage rows of the shipment's warehouse with positive on-hand
        // quantity, sorted by attribute set instance and then locator.
        if (product != null && product.isStocked()) {
            BigDecimal remaining = requested;
            int count = 0;
            try (PreparedStatement statement = DB.prepareStatement(
                    "SELECT s.M_Locator_ID,COALESCE(s.M_AttributeSetInstance_ID,0),COALESCE(s.QtyOnHand,0) "
                            + "FROM adempiere.M_Storage s JOIN adempiere.M_Locator l ON l.M_Locator_ID=s.M_Locator_ID "
                            + "WHERE l.M_Warehouse_ID=? AND s.M_Product_ID=? AND s.QtyOnHand>0 "
                            + "ORDER BY s.M_AttributeSetInstance_ID,s.M_Locator_ID", trxName)) {
                statement.setInt(1, delivery.getM_Warehouse_ID());
                statement.setInt(2, orderLine.getM_Product_ID());
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next() && remaining.signum() > 0) {
                        // Example: 5 requested over rows holding 3 and 4 gives lines of 3 and 2,
                        // after which the loop stops because nothing remains.
                        final BigDecimal qty = rows.getBigDecimal(3).min(remaining);
                        final MInOutLine line = new MInOutLine(delivery);
                        // setOrderLine is called first so the line's product and unit ids are
                        // available for the conversion below.
                        line.setOrderLine(orderLine, rows.getInt(1), qty);
                        line.setQtyEntered(entered(ctx, line.getM_Product_ID(), line.getC_UOM_ID(), qty));
                        line.setMovementQty(qty);
                        // An attribute instance of 0, produced by the COALESCE for a missing one,
                        // leaves the line's instance unset.
                        if (rows.getInt(2) > 0) {
                            line.setM_AttributeSetInstance_ID(rows.getInt(2));
                        }
                        line.saveEx();
                        remaining = remaining.subtract(qty);
                        count++;
                    }
                }
            } catch (final SQLException failure) {
                throw new AdempiereException("No fue posible asignar stock al despacho.",
                        failure);
            }
            // Storage that ran out before the share was covered rejects the whole request.
            if (remaining.signum() > 0) {
                throw new IllegalArgumentException("Stock/ASI insuficiente para la cantidad porcentual de la línea " + orderLine.getLine() + ".");
            }
            return count;
        }
        // Without stock tracking, a single line with locator id 0 takes the full share.
        final MInOutLine line = new MInOutLine(delivery);
        line.setOrderLine(orderLine, 0, requested);
        line.setQtyEntered(entered(ctx, line.getM_Product_ID(), line.getC_UOM_ID(), requested));
        line.setMovementQty(requested);
        line.saveEx();
        return 1;
    }

    /**
     * Builds an invoice from a completed or closed sales order, with one line per order line still
     * open for billing, then computes taxes; the order row is locked and rechecked first.
     */
    private static MInvoice invoiceFromOrder(final Properties ctx, final InvoiceRequest request,
            final String trxName) {
        lock(Kind.ORDER, request.sourceId, trxName);
        final MOrder order = new MOrder(ctx, request.sourceId, trxName);
        requireWrite(ctx, order);
        requireRevision(order, request.sourceUpdated);
        requireDocumentHash(Kind.ORDER, order, request.sourceHash);
        if (!order.isSOTrx() || (!DocAction.STATUS_Completed.equals(order.getDocStatus())
                && !DocAction.STATUS_Closed.equals(order.getDocStatus()))) {
            throw new IllegalArgumentException(
                    "La venta debe estar completa o cerrada para facturar.");
        }
        requireDestinationWrite(ctx, MInvoice.Table_ID, MInvoiceLine.Table_ID);
        final int type = invoiceType(order);
        final MInvoice invoice = new MInvoice(order, type, request.invoiceDate);
        invoice.setC_Order_ID(order.get_ID());
        invoice.saveEx();
        int count = 0;
        for (MOrderLine orderLine : order.getLines(true, "Line,C_OrderLine_ID")) {
            // Billed quantity counts active lines of active invoices that are not voided (VO) or
            // reversed (RE), drafts included.
            final BigDecimal billed = value(DB.getSQLValueBD(trxName,
                    "SELECT COALESCE(SUM(il.QtyInvoiced),0) FROM C_InvoiceLine il "
                            + "JOIN C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID "
                            + "WHERE il.C_OrderLine_ID=? AND il.IsActive='Y' AND i.IsActive='Y' "
                            + "AND i.DocStatus NOT IN ('VO','RE')", orderLine.get_ID()));
            // Example: 10 ordered and 4 already billed leaves 6 to bill; a fully billed or
            // over-billed line is skipped.
            final BigDecimal open = value(orderLine.getQtyOrdered()).subtract(billed);
            if (open.signum() > 0) {
                final MInvoiceLine line = new MInvoiceLine(invoice);
                line.setOrderLine(orderLine);
                // QtyEntered is converted into the line's unit, while QtyInvoiced keeps the
                // quantity as computed.
                line.setQtyEntered(entered(ctx, line.getM_Product_ID(), line.getC_UOM_ID(), open));
                line.setQtyInvoiced(open);
                line.saveEx();
                count++;
            }
        }
        if (count == 0) {
            throw new IllegalArgumentException("La venta no tiene cantidades abiertas para facturar.");
        }
        // Taxes are computed once all lines exist; a false result aborts the transaction.
        if (!invoice.calculateTaxTotal()) {
            throw new AdempiereException("No fue posible calcular los impuestos de la factura.");
        }
        invoice.saveEx();
        return invoice;
    }

    /**
     * Builds an invoice from one completed or closed sales shipment that traces to exactly one
     * sales order, billing each shipment line up to what is open on both the shipment line and its
     * order line.
     */
    private static MInvoice invoiceFromDelivery(final Properties ctx, final InvoiceRequest request,
            final String trxName) {
        // MIN yields the order id and COUNT DISTINCT proves it is the only one; shipment lines
        // without an order line drop out of the join.
        final int orderId = DB.getSQLValueEx(trxName,
                "SELECT MIN(ol.C_Order_ID) FROM M_InOutLine iol "
                        + "JOIN C_OrderLine ol ON ol.C_OrderLine_ID=iol.C_OrderLine_ID "
                        + "WHERE iol.M_InOut_ID=?", request.sourceId);
        final int orderCount = DB.getSQLValueEx(trxName,
                "SELECT COUNT(DISTINCT ol.C_Order_ID) FROM M_InOutLine iol "
                        + "JOIN C_OrderLine ol ON ol.C_OrderLine_ID=iol.C_OrderLine_ID "
                        + "WHERE iol.M_InOut_ID=?", request.sourceId);
        if (orderId <= 0 || orderCount != 1) {
            throw new IllegalArgumentException("El despacho debe estar vinculado a una única nota de venta.");
        }
        // Locks the order and then the shipment, so neither changes while open quantities are
        // computed.
        lock(Kind.ORDER, orderId, trxName);
        lock(Kind.DELIVERY, request.sourceId, trxName);
        final MOrder order = new MOrder(ctx, orderId, trxName);
        requireWrite(ctx, order);
        final MInOut delivery = new MInOut(ctx, request.sourceId, trxName);
        requireWrite(ctx, delivery);
        requireRevision(delivery, request.sourceUpdated);
        requireDocumentHash(Kind.DELIVERY, delivery, request.sourceHash);
        if (!delivery.isSOTrx() || (!DocAction.STATUS_Completed.equals(delivery.getDocStatus())
                && !DocAction.STATUS_Closed.equals(delivery.getDocStatus()))) {
            throw new IllegalArgumentException(
                    "El despacho debe estar completo o cerrado para facturar.");
        }
        requireDestinationWrite(ctx, MInvoice.Table_ID, MInvoiceLine.Table_ID);
        final MInvoice invoice = new MInvoice(delivery, request.invoiceDate);
        // The document type and price list come from the order, not from the shipment.
        invoice.setC_DocTypeTarget_ID(invoiceType(order));
        invoice.setM_PriceList_ID(order.getM_PriceList_ID());
        invoice.saveEx();
        int count = 0;
        for (MInOutLine source : delivery.getLines(false)) {
            final BigDecimal deliveryBilled = value(DB.getSQLValueBD(trxName,
                    "SELECT COALESCE(SUM(il.QtyInvoiced),0) FROM C_InvoiceLine il "
                            + "JOIN C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID "
                            + "WHERE il.M_InOutLine_ID=? AND il.IsActive='Y' AND i.IsActive='Y' "
                            + "AND i.DocStatus NOT IN ('VO','RE')", source.get_ID()));
            final BigDecimal orderBilled = value(DB.getSQLValueBD(trxName,
                    "SELECT COALESCE(SUM(il.QtyInvoiced),0) FROM C_InvoiceLine il "
                            + "JOIN C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID "
                            + "WHERE il.C_OrderLine_ID=? AND il.IsActive='Y' AND i.IsActive='Y' "
                            + "AND i.DocStatus NOT IN ('VO','RE')", source.getC_OrderLine_ID()));
            final BigDecimal orderQty = value(DB.getSQLValueBD(trxName,
                    "SELECT QtyOrdered FROM C_OrderLine WHERE C_OrderLine_ID=?",
                    source.getC_OrderLine_ID()));
            // Example: shipped 4 with 1 already billed gives 3; ordered 10 with 8 billed gives 2;
            // the line bills min(3, 2) = 2.
            final BigDecimal open = value(source.getMovementQty()).subtract(deliveryBilled)
                    .min(orderQty.subtract(orderBilled));
            if (open.signum() > 0) {
                final MInvoiceLine line = new MInvoiceLine(invoice);
                line.setShipLine(source);
                line.setQtyEntered(entered(ctx, line.getM_Product_ID(), line.getC_UOM_ID(), open));
                line.setQtyInvoiced(open);
                line.saveEx();
                count++;
            }
        }
        if (count == 0) {
            throw new IllegalArgumentException("El despacho no tiene cantidades abiertas para facturar.");
        }
        if (!invoice.calculateTaxTotal()) {
            throw new AdempiereException("No fue posible calcular los impuestos de la factura.");
        }
        invoice.saveEx();
        return invoice;
    }

    /**
     * Returns the invoice document type configured on the order's document type, falling back to
     * its target document type, and throws when neither has one.
     */
    private static int invoiceType(final MOrder order) {
        int type = order.getC_DocType().getC_DocTypeInvoice_ID();
        if (type <= 0) {
            type = order.getC_DocTypeTarget().getC_DocTypeInvoice_ID();
        }
        if (type <= 0) {
            throw new IllegalArgumentException("El tipo de nota de venta no tiene tipo de factura configurado.");
        }
        return type;
    }

    /**
     * Checks shape only: required fields, positive id and revision, and a 64-hex document hash;
     * COMPLETE also needs a preview key with a valid hash, and any other transition that sends a
     * key must send a valid hash too.
     */
    private static void validateTransitionRequest(final TransitionRequest request) {
        if (request == null || request.kind == null || request.transition == null
                || request.documentId <= 0 || request.revision <= 0 || request.documentUpdated == null) {
            throw new IllegalArgumentException("Documento, transición y revisión son obligatorios.");
        }
        if (!isHash(request.documentHash)) {
            throw new IllegalArgumentException("La revisión del documento no es válida.");
        }
        if (request.transition == Transition.COMPLETE
                && (request.previewKey == null || !isHash(request.previewHash))) {
            throw new IllegalArgumentException("Completar requiere una previsualización PDF vigente del servidor.");
        }
        if (request.previewKey != null && !isHash(request.previewHash)) {
            throw new IllegalArgumentException("La evidencia PDF no es válida.");
        }
    }

    /**
     * Rejects missing fields, non-positive ids or revision, or a malformed order hash, then checks
     * the percentage range.
     */
    private static void validateDeliveryRequest(final DeliveryRequest request) {
        if (request == null || request.orderId <= 0 || request.warehouseId <= 0 || request.revision <= 0
                || request.orderUpdated == null || request.movementDate == null
                || !isHash(request.sourceHash)) {
            throw new IllegalArgumentException("Venta, bodega, revisión y fecha de despacho son obligatorias.");
        }
        requirePercentage(request.percentage);
    }

    private static void validateInvoiceRequest(final InvoiceRequest request) {
        if (request == null || request.source == null || request.sourceId <= 0 || request.revision <= 0
                || request.sourceUpdated == null || request.invoiceDate == null
                || !isHash(request.sourceHash)) {
            throw new IllegalArgumentException("Origen, revisión y fecha de factura son obligatorios.");
        }
    }

    /**
     * Maps kind and transition to an approval action: three order actions, COMPLETE for deliveries
     * and invoices, and IllegalArgumentException otherwise, for example PREPARE on a delivery.
     */
    private static IlwaCommercialApprovals.Action transitionAction(final TransitionRequest request) {
        if (request.kind == Kind.ORDER) {
            return request.transition == Transition.PREPARE
                    ? IlwaCommercialApprovals.Action.ORDER_PREPARE
                    : request.transition == Transition.COMPLETE
                            ? IlwaCommercialApprovals.Action.ORDER_COMPLETE
                            : IlwaCommercialApprovals.Action.ORDER_REACTIVATE;
        }
        if (request.kind == Kind.DELIVERY && request.transition == Transition.COMPLETE) {
            return IlwaCommercialApprovals.Action.DELIVERY_COMPLETE;
        }
        if (request.kind == Kind.INVOICE && request.transition == Transition.COMPLETE) {
            return IlwaCommercialApprovals.Action.INVOICE_COMPLETE;
        }
        throw new IllegalArgumentException("La transición no está habilitada para este tipo documental.");
    }

    /**
     * Joins every field with '|' in a fixed order, e.g. ORDER|COMPLETE|1000|3|<Updated
     * millis>|<hash>|<preview key>|<preview hash>; a missing preview key or hash becomes an empty
     * field, and any format change alters the string passed at execution.
     */
    private static String canonical(final TransitionRequest r) {
        return r.kind + "|" + r.transition + "|" + r.documentId + "|" + r.revision
                + "|" + r.documentUpdated.getTime() + "|" + r.documentHash + "|"
                + (r.previewKey == null ? "" : r.previewKey.toString())
                + "|" + value(r.previewHash);
    }

    /**
     * The percentage is normalized, so 35, 35.0 and 35.00 all give 35 and therefore the same
     * approval string.
     */
    private static String canonical(final DeliveryRequest r) {
        return "DELIVERY|" + r.orderId + "|" + r.warehouseId + "|"
                + r.percentage.stripTrailingZeros().toPlainString()
                + "|" + r.revision + "|" + r.sourceHash
                + "|" + r.orderUpdated.getTime() + "|" + r.movementDate.getTime();
    }

    /**
     * The source name leads the string, e.g. ORDER|... or DELIVERY|..., so both invoice sources
     * for the same id stay distinct.
     */
    private static String canonical(final InvoiceRequest r) {
        return r.source + "|" + r.sourceId + "|" + r.revision + "|" + r.sourceHash
                + "|" + r.sourceUpdated.getTime() + "|" + r.invoiceDate.getTime();
    }

    /**
     * Validates id, revision, timestamp and hash, then builds e.g.
     * INVOICE|55|2|<millis>|<hash>|PDF; the DTE and PDF variants for one document differ only in
     * the last field.
     */
    static String externalCanonical(final Kind kind, final int id, final int revision,
            final Timestamp updated, final String documentHash, final boolean pdf) {
        if (id <= 0 || revision <= 0 || updated == null || !isHash(documentHash)) {
            throw new IllegalArgumentException("Documento y revisión externa son obligatorios.");
        }
        return kind + "|" + id + "|" + revision + "|" + updated.getTime()
                + "|" + documentHash + "|" + (pdf ? "PDF" : "DTE");
    }

    /**
     * Constructs the model for the kind and rejects a record whose id is not positive after
     * loading.
     */
    private static PO load(final Properties ctx, final Kind kind, final int id,
            final String trxName) {
        final PO record = kind == Kind.ORDER ? new MOrder(ctx, id, trxName)
                : kind == Kind.DELIVERY ? new MInOut(ctx, id, trxName)
                : new MInvoice(ctx, id, trxName);
        if (record.get_ID() <= 0) {
            throw new IllegalArgumentException("El documento no existe.");
        }
        return record;
    }

    /**
     * Header table name used in SQL, preview rows, finish calls and the preview table comparison.
     */
    static String table(final Kind kind) {
        return kind == Kind.ORDER ? "C_Order" : kind == Kind.DELIVERY ? "M_InOut" : "C_Invoice";
    }

    /**
     * Runs SELECT id ... FOR UPDATE in the given transaction, row-locking the header until commit
     * or rollback so other writers wait instead of changing it mid-check.
     */
    private static void lock(final Kind kind, final int id, final String trxName) {
        DB.getSQLValueEx(trxName, "SELECT "
                + (kind == Kind.ORDER ? "C_Order_ID" : kind == Kind.DELIVERY
                        ? "M_InOut_ID" : "C_Invoice_ID") + " FROM adempiere."
                + table(kind) + " WHERE "
                + (kind == Kind.ORDER ? "C_Order_ID" : kind == Kind.DELIVERY
                        ? "M_InOut_ID" : "C_Invoice_ID") + "=? FOR UPDATE", id);
    }

    private static int tableId(final Kind kind) {
        return kind == Kind.ORDER ? MOrder.Table_ID
                : kind == Kind.DELIVERY ? MInOut.Table_ID : MInvoice.Table_ID;
    }

    /**
     * Verifies that the linked column, process, and current role actually allow the requested document action.
     */
    private static void requireDocumentAction(final Properties ctx, final Kind kind,
            final String action) {
        // Finds the document table's active, non-encrypted, non-virtual DocAction column.
        final int targetTable = tableId(kind);
        final int columnId = DB.getSQLValueEx(null,
                "SELECT AD_Column_ID FROM adempiere.AD_Column "
                        + "WHERE AD_Table_ID=? AND ColumnName='DocAction' AND IsActive='Y' "
                        + "AND COALESCE(IsEncrypted,'N')='N' AND ColumnSQL IS NULL",
                targetTable);
        // Reads the process linked to that column; 0 when no column was found.
        final int processId = columnId > 0 ? DB.getSQLValueEx(null,
                "SELECT AD_Process_ID FROM adempiere.AD_Column WHERE AD_Column_ID=?", columnId) : 0;
        final MRole role = IlwaCommercialApprovals.requireActor(ctx);
        // getProcessAccess returns a Boolean that may be null, so only TRUE passes; column access
        // is asked with read-write rights.
        if (columnId <= 0 || processId <= 0 || !role.isColumnAccess(targetTable, columnId, false)
                || !Boolean.TRUE.equals(role.getProcessAccess(processId))) {
            throw new SecurityException(
                    "No tienes permiso para el proceso documental " + action + ".");
        }
    }

    /**
     * Reloads the document in the transaction and requires read access before reporting number and
     * status, so replays are also subject to current read rights.
     */
    private static Result result(final Properties ctx, final Kind kind, final int id,
            final String trxName, final boolean replayed) {
        final PO record = load(ctx, kind, id, trxName);
        requireRead(ctx, record);
        final String no = kind == Kind.ORDER ? ((MOrder) record).getDocumentNo()
                : kind == Kind.DELIVERY ? ((MInOut) record).getDocumentNo()
                : ((MInvoice) record).getDocumentNo();
        final String status = kind == Kind.ORDER ? ((MOrder) record).getDocStatus()
                : kind == Kind.DELIVERY ? ((MInOut) record).getDocStatus()
                : ((MInvoice) record).getDocStatus();
        return new Result(kind, record, no, status, replayed);
    }

    /**
     * Builds one JSON text in PostgreSQL from the full header row, all line rows ordered by line
     * id and, for orders and invoices, all tax rows ordered by tax id (an empty array for
     * deliveries), then hashes it. Any column change, Updated included, changes the hash.
     */
    static String documentHash(final Kind kind, final PO record) {
        final String header = table(kind);
        final String id = kind == Kind.ORDER ? "C_Order_ID"
                : kind == Kind.DELIVERY ? "M_InOut_ID" : "C_Invoice_ID";
        final String line = kind == Kind.ORDER ? "C_OrderLine"
                : kind == Kind.DELIVERY ? "M_InOutLine" : "C_InvoiceLine";
        final String lineId = kind == Kind.ORDER ? "C_OrderLine_ID"
                : kind == Kind.DELIVERY ? "M_InOutLine_ID" : "C_InvoiceLine_ID";
        final String tax = kind == Kind.ORDER ? "C_OrderTax"
                : kind == Kind.INVOICE ? "C_InvoiceTax" : null;
        final String taxes = tax == null ? "'[]'::jsonb"
                : "COALESCE((SELECT jsonb_agg(to_jsonb(t) ORDER BY t.C_Tax_ID) "
                        + "FROM adempiere." + tax
                        + " t WHERE t." + id + "=h." + id + "),'[]'::jsonb)";
        final String sql = "SELECT jsonb_build_object('header',to_jsonb(h),"
                + "'lines',COALESCE((SELECT jsonb_agg(to_jsonb(l) ORDER BY l."
                + lineId + ") FROM adempiere." + line + " l WHERE l." + id + "=h." + id
                + "),'[]'::jsonb),'taxes'," + taxes + ")::text FROM adempiere."
                + header + " h WHERE h." + id + "=?";
        // Reads in the record's own transaction, so inside a write it sees that transaction's
        // uncommitted changes.
        final String canonical = DB.getSQLValueStringEx(record.get_TrxName(), sql,
                record.get_ID());
        if (canonical == null) {
            throw new IllegalArgumentException("El documento no existe.");
        }
        return IlwaCommercialApprovals.hash(canonical);
    }

    private static void validatePreview(final Properties ctx,
            final TransitionRequest request, final String trxName) {
        // No key means no preview check; validateTransitionRequest already forces a key for
        // COMPLETE.
        if (request.previewKey == null) {
            return;
        }
        // Only an active, unexpired row of the session client qualifies; FOR UPDATE keeps it
        // locked until the approval transaction ends.
        try (PreparedStatement statement = DB.prepareStatement(
                "SELECT CreatedBy,DocumentTable,Document_ID,DocumentHash,PdfHash "
                        + "FROM adempiere.AJ_IlwaDocumentPreview WHERE AD_Client_ID=? "
                        + "AND PreviewKey=?::uuid AND IsActive='Y' AND ExpiresAt>now() "
                        + "FOR UPDATE", trxName)) {
            statement.setInt(1, Env.getAD_Client_ID(ctx));
            statement.setString(2, request.previewKey.toString());
            try (ResultSet row = statement.executeQuery()) {
                // A missing row and any mismatch of creator, table, document, document hash or PDF
                // hash raise the same error; hashes compare case-insensitively.
                if (!row.next() || row.getInt(1) != Env.getAD_User_ID(ctx)
                        || !table(request.kind).equals(row.getString(2))
                        || row.getInt(3) != request.documentId
                        || !request.documentHash.equalsIgnoreCase(row.getString(4))
                        || !request.previewHash.equalsIgnoreCase(row.getString(5))) {
                    throw new SecurityException(
                            "La previsualización no corresponde al usuario y revisión aprobados.");
                }
            }
        } catch (final SQLException failure) {
            throw new AdempiereException("No fue posible comprobar la previsualización.",
                    failure);
        }
    }

    /**
     * Accepts 0 < p ≤ 100: 0.5 and 100 pass, 0, negatives and 100.01 fail.
     */
    private static void requirePercentage(final BigDecimal percentage) {
        if (percentage == null || percentage.signum() <= 0
                || percentage.compareTo(new BigDecimal("100")) > 0) {
            throw new IllegalArgumentException("El porcentaje de despacho debe ser mayor que 0 y menor o igual a 100.");
        }
    }

    /**
     * True only for exactly 64 hexadecimal characters, upper or lower case.
     */
    private static boolean isHash(final String value) {
        return value != null && value.matches("[0-9A-Fa-f]{64}");
    }

    /**
     * Compares millisecond values exactly; a null expected value or a null record timestamp also
     * fails.
     */
    static void requireRevision(final PO record, final Timestamp expected) {
        if (expected == null || record.getUpdated() == null
                || record.getUpdated().getTime() != expected.getTime()) {
            throw new AdempiereException("El documento cambió después de la revisión; vuelva a previsualizar y aprobar.");
        }
    }

    static void requireDocumentHash(final Kind kind, final PO record,
            final String expected) {
        // Recomputes the hash now and compares case-insensitively; a null expected value never
        // matches and so fails.
        if (!documentHash(kind, record).equalsIgnoreCase(expected)) {
            throw new AdempiereException(
                    "El documento o sus líneas cambiaron; vuelva a revisar y aprobar.");
        }
    }

    /**
     * Requires an actor role, record read through AssistantSecurity, the session client, and
     * read-only table, organization and record access from the role.
     */
    static void requireRead(final Properties ctx, final PO record) {
        final MRole role = IlwaCommercialApprovals.requireActor(ctx);
        AssistantSecurity.requireRecordRead(ctx, record.get_Table_ID(), record.get_ID(),
                record.get_TrxName());
        if (record.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
                || !role.isTableAccess(record.get_Table_ID(), true)
                || !role.isOrgAccess(record.getAD_Org_ID(), false)
                || !role.isRecordAccess(record.get_Table_ID(), record.get_ID(), true)) {
            throw new SecurityException("El rol no puede consultar el documento comercial.");
        }
    }

    /**
     * Same shape as requireRead, but table write goes through AssistantSecurity and every role
     * check asks for read-write access.
     */
    static void requireWrite(final Properties ctx, final PO record) {
        AssistantSecurity.requireTableWrite(ctx, record.get_Table_ID());
        final MRole role = IlwaCommercialApprovals.requireActor(ctx);
        if (record.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
                || !role.isTableAccess(record.get_Table_ID(), false)
                || !role.isOrgAccess(record.getAD_Org_ID(), true)
                || !role.isRecordAccess(record.get_Table_ID(), record.get_ID(), false)) {
            throw new SecurityException("El rol no puede modificar el documento comercial.");
        }
    }

    /**
     * Requires write access to both new commercial destination tables.
     */
    private static void requireDestinationWrite(final Properties ctx, final int headerTableId,
            final int lineTableId) {
        AssistantSecurity.requireTableWrite(ctx, headerTableId);
        AssistantSecurity.requireTableWrite(ctx, lineTableId);
    }

    /**
     * Reads StdPrecision of an active unit; a negative result, which is what the lookup gives when
     * no active unit matches, is rejected.
     */
    private static int uomPrecision(final int uomId, final String trxName) {
        final int precision = DB.getSQLValueEx(trxName,
                "SELECT StdPrecision FROM adempiere.C_UOM WHERE C_UOM_ID=? AND IsActive='Y'", uomId);
        if (precision < 0) {
            throw new IllegalArgumentException("La UOM no tiene precisión válida.");
        }
        return precision;
    }

    /**
     * True only for non-stocked service products whose key, name, description or UPC contains
     * "descuento" in any letter case.
     */
    private static boolean isDiscountProduct(final MProduct product) {
        final String marker = value(product.getValue()) + " " + value(product.getName()) + " "
                + value(product.getDescription()) + " " + value(product.getUPC());
        final String normalized = marker.toLowerCase(Locale.ROOT);
        return MProduct.PRODUCTTYPE_Service.equals(product.getProductType())
                && !product.isStocked() && (normalized.contains("descuento"));
    }

    /** A quantity in the product's unit, in the line's unit as its QtyEntered holds it. */
    private static BigDecimal entered(final Properties ctx, final int productId, final int uomId,
            final BigDecimal qty) {
        // Without a product, or when the conversion gives null, the quantity is used unchanged.
        final BigDecimal converted = productId > 0
                ? MUOMConversion.convertProductTo(ctx, productId, uomId, qty) : null;
        return converted != null ? converted : qty;
    }

    /**
     * Null-safe readers: a null number becomes zero and a null string the empty string.
     */
    private static BigDecimal value(final BigDecimal value) {
        return value == null ? Env.ZERO : value;
    }

    private static String value(final String value) {
        return value == null ? "" : value;
    }

    /**
     * Blank or whitespace-only messages fall back, so errors always carry readable text.
     */
    private static String message(final String value, final String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    private static void process(final DocAction document, final String action,
            final String fallback) throws Exception {
        if (!document.processIt(action)) {
            throw new AdempiereException(message(document.getProcessMsg(), fallback));
        }
    }

    /**
     * RuntimeExceptions pass through, so callers still see SecurityException and
     * IllegalArgumentException as thrown; checked ones are wrapped with the fallback message.
     */
    private static RuntimeException runtime(final String fallback, final Exception failure) {
        return failure instanceof RuntimeException ? (RuntimeException) failure
                : new AdempiereException(fallback, failure);
    }

}
