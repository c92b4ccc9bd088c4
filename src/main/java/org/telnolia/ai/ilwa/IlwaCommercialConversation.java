/*
 * Turns a typed product search into one exact sales-order line that can be approved and then
 * applied to an editable order. propose checks the inputs, the order and the read permissions,
 * resolves the order's current price list version and returns searchable candidates. select
 * re-checks the order snapshot and that version, re-reads the chosen product and moves the
 * question to PRICE_CONFIGURATION, PRICE, POS or READY, building a revision request only at READY.
 * confirm and apply repeat those checks against live data before handing the request to
 * IlwaCommercialOrderRevision. Each step after propose refuses a proposal whose authorization
 * stamp differs from the current context's.
 */
package org.telnolia.ai.ilwa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPriceList;
import org.compiere.model.MProduct;
import org.compiere.model.MProductPrice;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Resolves a free-form order-line request into an exact proposal and reuses the
 * approved order-line revision only after every required choice matches.
 */
public final class IlwaCommercialConversation {
  /**
   * MAX_SCANNED_CANDIDATES bounds the rows the search query fetches, while MAX_CANDIDATES bounds
   * how many of them pass the access checks and are returned. MAX_SEARCH caps the trimmed query
   * length, and MAX_DESCRIPTION caps the trimmed line description.
   */
  private static final int MAX_CANDIDATES = 20, MAX_SCANNED_CANDIDATES = 100,
      MAX_SEARCH = 100, MAX_DESCRIPTION = 255;

  /**
   * Next thing the caller must answer: PRODUCT after propose, PRICE_CONFIGURATION when the product
   * has no active price row in the version, PRICE when no unit price was given, POS when the price
   * needs an authorized point of sale that was not supplied, READY once a revision request exists.
   */
  public enum Question {
    PRODUCT,
    PRICE_CONFIGURATION,
    PRICE,
    POS,
    READY
  }

  /**
   * Snapshot of one sold product joined to its price row in a given price list version. Missing
   * price columns are stored as zero, so priceConfigured, not the prices, tells whether a price
   * row existed.
   */
  public static final class Candidate {
    public final int productId, uomId, priceListId, priceListVersionId;
    public final String value, name;
    public final boolean priceConfigured;
    public final BigDecimal listPrice, standardPrice, limitPrice;

    private Candidate(
        int productId,
        int uomId,
        String value,
        String name,
        int priceListId,
        int priceListVersionId,
        boolean priceConfigured,
        BigDecimal listPrice,
        BigDecimal standardPrice,
        BigDecimal limitPrice) {
      this.productId = productId;
      this.uomId = uomId;
      this.value = value;
      this.name = name;
      this.priceListId = priceListId;
      this.priceListVersionId = priceListVersionId;
      this.priceConfigured = priceConfigured;
      this.listPrice = listPrice;
      this.standardPrice = standardPrice;
      this.limitPrice = limitPrice;
    }
  }

  /**
   * Immutable state handed between calls. orderUpdated and documentHash are the order snapshot
   * that select and requireReady compare against the live order.
   */
  public static final class Proposal {
    public final int orderId, actionRevision, selectedIndex;
    public final String documentNo, documentHash;
    public final Timestamp orderUpdated;
    public final BigDecimal quantity, requestedUnitPrice;
    public final boolean missingPrice;
    public final Question question;
    public final List<Candidate> candidates;
    public final List<IlwaCommercialMasters.Choice> pointsOfSale;
    /**
     * Kept private so only this class can read the stamp, the chosen point of sale, the
     * description and the request that confirm and apply use.
     */
    private final String authorizationStamp, description;
    private final int posId;
    private final IlwaCommercialOrderRevision.Request request;

    private Proposal(
        int orderId,
        String documentNo,
        Timestamp orderUpdated,
        String documentHash,
        BigDecimal quantity,
        BigDecimal unitPrice,
        Question question,
        List<Candidate> candidates,
        List<IlwaCommercialMasters.Choice> pointsOfSale,
        int selectedIndex,
        int revision,
        int posId,
        String description,
        String stamp,
        IlwaCommercialOrderRevision.Request request) {
      this.orderId = orderId;
      this.documentNo = documentNo;
      // Timestamp is mutable, so a copy keeps later changes to the caller's object out of the
      // snapshot.
      this.orderUpdated = orderUpdated == null ? null : new Timestamp(orderUpdated.getTime());
      this.documentHash = documentHash;
      this.quantity = quantity;
      this.requestedUnitPrice = unitPrice;
      // True exactly when no unit price was given, as in the PRICE branch of select.
      this.missingPrice = unitPrice == null;
      this.question = question;
      // Copying before wrapping means later changes to the source lists do not show through the
      // proposal.
      this.candidates = Collections.unmodifiableList(new ArrayList<Candidate>(candidates));
      this.pointsOfSale = Collections.unmodifiableList(new ArrayList<IlwaCommercialMasters.Choice>(pointsOfSale));
      this.selectedIndex = selectedIndex;
      this.actionRevision = revision;
      this.posId = posId;
      this.description = description;
      this.authorizationStamp = stamp;
      this.request = request;
    }

    /**
     * Both conditions are needed; only the final branch of select sets READY together with a
     * non-null request.
     */
    public boolean isReady() {
      return question == Question.READY && request != null;
    }

    /**
     * Returns null for the -1 index that propose sets; select always stores 0 over a one-element
     * list.
     */
    public Candidate selectedCandidate() {
      return selectedIndex >= 0 && selectedIndex < candidates.size() ? candidates.get(selectedIndex) : null;
    }
  }

  private IlwaCommercialConversation() {
    // Stateless service.
  }

  /**
   * Passes a null transaction name to the package-level variant.
   */
  public static Proposal propose(
      Properties context, int orderId, String rawProductQuery, BigDecimal quantity, BigDecimal requestedUnitPrice) {
    return propose(context, orderId, rawProductQuery, quantity, requestedUnitPrice, null);
  }

  static Proposal propose(
      Properties context,
      int orderId,
      String rawProductQuery,
      BigDecimal quantity,
      BigDecimal requestedUnitPrice,
      String transactionName) {
    // Inputs are checked before any database access; a missing price is allowed here and asked for
    // later.
    validateQuantity(quantity);
    validatePrice(requestedUnitPrice, true);
    // A null query becomes empty and fails the length check; for example " a " trims to "a",
    // length 1, and is rejected.
    String query = rawProductQuery == null ? "" : rawProductQuery.trim();
    if (query.length() < 2 || query.length() > MAX_SEARCH)
      throw new IllegalArgumentException(
          "Indique al menos dos caracteres del producto.");
    // The order is checked for existence, access, type and status first, then the read permissions
    // the search needs, then the price list version the search joins on.
    MOrder order = editableOrder(context, orderId, transactionName);
    requireReadProjection(context);
    MasterSelection masters = masterSelection(context, order, transactionName);
    List<Candidate> candidates = findCandidates(context, order, masters.priceListVersionId, query, transactionName);
    // Nothing is selected yet: index -1, revision 0, no point of sale or request, and the
    // context's current stamp binds the proposal to this actor.
    return new Proposal(
        order.get_ID(),
        order.getDocumentNo(),
        order.getUpdated(),
        IlwaCommercialDocuments.documentHash(IlwaCommercialDocuments.Kind.ORDER, order),
        quantity,
        requestedUnitPrice,
        Question.PRODUCT,
        candidates,
        masters.pointsOfSale,
        -1,
        0,
        0,
        null,
        AssistantSecurity.authorizationStamp(context),
        null);
  }

  public static Proposal select(
      Properties context,
      Proposal proposal,
      int candidateIndex,
      BigDecimal requestedUnitPrice,
      int reviewedRevision,
      int posId,
      String description) {
    return select(
        context, proposal, candidateIndex, requestedUnitPrice, reviewedRevision, posId, description, null);
  }

  /**
   * Reuses the price captured by propose; with a null proposal the price is null and
   * requireProposalActor then rejects it.
   */
  public static Proposal select(
      Properties context,
      Proposal proposal,
      int candidateIndex,
      int reviewedRevision,
      int posId,
      String description) {
    return select(
        context,
        proposal,
        candidateIndex,
        proposal == null ? null : proposal.requestedUnitPrice,
        reviewedRevision,
        posId,
        description,
        null);
  }

  static Proposal select(
      Properties context,
      Proposal proposal,
      int candidateIndex,
      BigDecimal requestedUnitPrice,
      int reviewedRevision,
      int posId,
      String description,
      String transactionName) {
    // Runs first so a null or foreign proposal is rejected before proposal.candidates is read
    // below.
    requireProposalActor(context, proposal);
    validatePrice(requestedUnitPrice, true);
    // The reviewed revision must be positive, while posId 0 stands for no point of sale.
    if (reviewedRevision <= 0 || posId < 0)
      throw new IllegalArgumentException(
          "La revisión y el POS deben ser válidos.");
    String cleanDescription = cleanDescription(description);
    if (candidateIndex < 0 || candidateIndex >= proposal.candidates.size())
      throw new IllegalArgumentException(
          "Seleccione un candidato de producto válido.");
    MOrder order = editableOrder(context, proposal.orderId, transactionName);
    // Rejects the request when the order no longer matches the timestamp and document hash
    // captured by propose.
    requireSnapshot(order, proposal);
    Candidate original = proposal.candidates.get(candidateIndex);
    MasterSelection masters = masterSelection(context, order, transactionName);
    // The candidate remembers the list and version it was priced in; if the order's list or its
    // current version changed, its prices are stale.
    if (original.priceListId != order.getM_PriceList_ID()
        || original.priceListVersionId != masters.priceListVersionId)
      throw new AdempiereException(
          "La versión de precios cambió; vuelva a buscar el producto.");
    // Re-reads the product so deactivation, loss of access or a unit change since the search is
    // caught.
    Candidate current = findCandidate(
        context, order, masters.priceListVersionId, original.productId, transactionName);
    if (current == null || current.uomId != original.uomId)
      throw new AdempiereException(
          "El producto seleccionado cambió; vuelva a buscarlo.");
    List<Candidate> exact = Collections.singletonList(current);
    // With no price row there is nothing to validate, so the point of sale is reset to 0 and no
    // request is built.
    if (!current.priceConfigured)
      return new Proposal(
          order.get_ID(),
          order.getDocumentNo(),
          order.getUpdated(),
          proposal.documentHash,
          proposal.quantity,
          requestedUnitPrice,
          Question.PRICE_CONFIGURATION,
          exact,
          masters.pointsOfSale,
          0,
          reviewedRevision,
          0,
          cleanDescription,
          proposal.authorizationStamp,
          null);
    // Unlike the POS branch, this one keeps the caller's posId while asking for the price.
    if (requestedUnitPrice == null)
      return new Proposal(
          order.get_ID(),
          order.getDocumentNo(),
          order.getUpdated(),
          proposal.documentHash,
          proposal.quantity,
          null,
          Question.PRICE,
          exact,
          masters.pointsOfSale,
          0,
          reviewedRevision,
          posId,
          cleanDescription,
          proposal.authorizationStamp,
          null);

    // With precision 2, 12.500 strips to 12.5 (scale 1) and passes, while 12.345 has scale 3 and
    // is rejected.
    int priceScale = order.getPrecision();
    if (requestedUnitPrice.stripTrailingZeros().scale() > priceScale)
      throw new IllegalArgumentException(
          "El precio excede la precisión de la moneda.");
    // This order line is only built to carry product, unit, quantity and the price list's prices
    // into the price policy check; it is not saved here.
    MOrderLine priceCandidate = new MOrderLine(order);
    priceCandidate.setM_Product_ID(current.productId, current.uomId);
    priceCandidate.setQty(proposal.quantity);
    priceCandidate.setPrice(order.getM_PriceList_ID());
    IlwaSalesPricePolicy.requireAllowed(context, order, priceCandidate, requestedUnitPrice, transactionName);
    // Worked example: list 80, requested 60 gives 100 - 75.00000000 = 25 percent.
    BigDecimal discount = discount(current.listPrice, requestedUnitPrice);
    // The second test also catches prices above list, where discount is 0; for example list 80 and
    // price 90 still require authorization.
    boolean discountRequiresAuthorization = discount.signum() > 0
        || current.listPrice.compareTo(requestedUnitPrice) != 0;
    // contains returns false for posId 0, so a price off list without an authorized point of sale
    // sends back the POS question with posId reset to 0.
    if (discountRequiresAuthorization && !contains(masters.pointsOfSale, posId)) {
      return new Proposal(
          order.get_ID(),
          order.getDocumentNo(),
          order.getUpdated(),
          proposal.documentHash,
          proposal.quantity,
          requestedUnitPrice,
          Question.POS,
          exact,
          masters.pointsOfSale,
          0,
          reviewedRevision,
          0,
          cleanDescription,
          proposal.authorizationStamp,
          null);
    }
    // When no authorization is needed, posId 0 is accepted, but a nonzero one must still be in the
    // authorized list.
    if (posId > 0 && !contains(masters.pointsOfSale, posId))
      throw new SecurityException(
          "El punto de venta seleccionado no está autorizado.");

    // Uses the re-read product and unit, the proposal quantity, the requested price and the
    // computed discount.
    IlwaCommercialOrderRevision.LineChange line = new IlwaCommercialOrderRevision.LineChange(
        0,
        current.productId,
        current.uomId,
        proposal.quantity,
        requestedUnitPrice,
        discount,
        false,
        cleanDescription);
    // Binds the request to the order id, reviewed revision, point of sale and the order's
    // timestamp and hash, so the revision layer can match it against the order.
    IlwaCommercialOrderRevision.Request request = new IlwaCommercialOrderRevision.Request(
        order.get_ID(),
        reviewedRevision,
        posId,
        order.getUpdated(),
        proposal.documentHash,
        Collections.singletonList(line));
    return new Proposal(
        order.get_ID(),
        order.getDocumentNo(),
        order.getUpdated(),
        proposal.documentHash,
        proposal.quantity,
        requestedUnitPrice,
        Question.READY,
        exact,
        masters.pointsOfSale,
        0,
        reviewedRevision,
        posId,
        cleanDescription,
        proposal.authorizationStamp,
        request);
  }

  /**
   * Re-validates the proposal against live data before the approval is requested, using no named
   * transaction.
   */
  public static IlwaCommercialApprovals.Approval confirm(
      Properties context, UUID challengeId, Proposal proposal, String pin) {
    requireReady(context, proposal, null);
    return IlwaCommercialOrderRevision.approve(context, challengeId, proposal.request, pin);
  }

  static IlwaCommercialApprovals.Approval confirm(
      Properties context, UUID challengeId, Proposal proposal, String pin, String transactionName) {
    requireReady(context, proposal, transactionName);
    return IlwaCommercialOrderRevision.approve(context, challengeId, proposal.request, pin, transactionName);
  }

  /**
   * Runs the revision in its own new transaction, rolling back on any failure; checked exceptions
   * are wrapped, runtime ones are rethrown unchanged.
   */
  public static IlwaCommercialDocuments.DocumentView apply(
      Properties context, IlwaCommercialApprovals.Approval approval, Proposal proposal) {
    String name = Trx.createTrxName("IlwaCommercialConversation");
    Trx transaction = Trx.get(name, true);
    try {
      apply(context, approval, proposal, name);
      transaction.commit(true);
    } catch (Exception failure) {
      transaction.rollback();
      throw failure instanceof RuntimeException
          ? (RuntimeException) failure
          : new AdempiereException(
                "No fue posible agregar la línea confirmada.", failure);
    } finally {
      transaction.close();
    }
    // Read after the transaction is committed and closed, so the view reflects the applied line.
    return IlwaCommercialDocuments.viewOrder(context, proposal.orderId);
  }

  static void apply(
      Properties context, IlwaCommercialApprovals.Approval approval, Proposal proposal, String transactionName) {
    requireProposalActor(context, proposal);
    if (!proposal.isReady())
      throw new IllegalArgumentException(
          "Confirme primero el producto y el precio exactos.");
    // When the approved revision is already done, requireReady is skipped, so a repeated apply is
    // not judged against a snapshot the finished revision may have changed; revise is called in
    // both cases.
    boolean alreadyDone = IlwaCommercialOrderRevision.isDone(context, approval, proposal.request, transactionName);
    if (!alreadyDone)
      requireReady(context, proposal, transactionName);
    IlwaCommercialOrderRevision.revise(context, approval, proposal.request, transactionName);
  }

  /**
   * Returns the order only if it exists, is readable and writable, is a sales order, is not
   * processed, is Drafted or In Progress, and the caller may write every order-line column that
   * select fills in.
   */
  private static MOrder editableOrder(Properties context, int orderId, String transactionName) {
    MOrder order = new MOrder(context, orderId, transactionName);
    if (order.get_ID() <= 0)
      throw new IllegalArgumentException("La nota de venta no existe.");
    IlwaCommercialDocuments.requireRead(context, order);
    IlwaCommercialDocuments.requireWrite(context, order);
    if (!order.isSOTrx())
      throw new SecurityException(
          "La operación solo admite notas de venta.");
    if (order.isProcessed()
        || (!"DR".equals(order.getDocStatus()) && !"IP".equals(order.getDocStatus())))
      throw new IllegalArgumentException(
          "Reactive la nota de venta antes de agregar líneas.");
    AssistantSecurity.requireFieldsWrite(
        context,
        MOrderLine.Table_ID,
        "M_Product_ID",
        "C_UOM_ID",
        "QtyEntered",
        "QtyOrdered",
        "PriceEntered",
        "PriceActual",
        "Discount",
        "Description");
    return order;
  }

  /**
   * Fails before any search unless the caller may read every product, product-price and price-list
   * column the queries use.
   */
  private static void requireReadProjection(Properties context) {
    AssistantSecurity.requireFields(
        context,
        MProduct.Table_ID,
        "M_Product_ID",
        "C_UOM_ID",
        "Value",
        "Name",
        "IsActive",
        "IsSold");
    AssistantSecurity.requireFields(
        context,
        MProductPrice.Table_ID,
        "M_Product_ID",
        "M_PriceList_Version_ID",
        "PriceList",
        "PriceStd",
        "PriceLimit",
        "IsActive");
    AssistantSecurity.requireFields(
        context, MPriceList.Table_ID, "M_PriceList_ID", "IsSOPriceList", "IsActive");
  }

  /**
   * Returns at most MAX_CANDIDATES products the caller may read, matched by value or name; rows
   * denied by access checks are skipped silently rather than failing the search.
   */
  private static List<Candidate> findCandidates(
      Properties context, MOrder order, int priceListVersionId, String query, String transactionName) {
    MRole role = IlwaCommercialApprovals.requireActor(context);
    AssistantSecurity.requireRecordRead(
        context, MPriceList.Table_ID, order.getM_PriceList_ID(), transactionName);
    // "!" is escaped before "%" and "_", so the escape characters added for them are not doubled;
    // the result is wrapped in % for a contains match.
    String likeQuery = "%"
        + IlwaConversationIntent.normalize(query)
            .replace("!", "!!")
            .replace("%", "!%")
            .replace("_", "!_")
        + "%";
    // The LEFT JOIN keeps products without an active price row in the version, flagged by
    // PriceConfigured false. Sorting by name, value and id gives a stable order, so candidate
    // indexes refer to the same rows while the data is unchanged.
    String sql = "SELECT p.M_Product_ID,p.C_UOM_ID,p.Value,p.Name,pp.PriceList,pp.PriceStd,pp.PriceLimit,(pp.M_Product_ID IS NOT NULL) AS PriceConfigured "
        + "FROM adempiere.M_Product p LEFT JOIN adempiere.M_ProductPrice pp ON pp.M_Product_ID=p.M_Product_ID AND pp.M_PriceList_Version_ID=? AND pp.IsActive='Y' "
        + "WHERE p.AD_Client_ID=? AND p.IsActive='Y' AND p.IsSold='Y' AND "
        + "(translate(lower(p.Value),'áéíóúüñ','aeiouun') LIKE ? ESCAPE '!' "
        + "OR translate(lower(p.Name),'áéíóúüñ','aeiouun') LIKE ? ESCAPE '!') "
        + "ORDER BY p.Name,p.Value,p.M_Product_ID FETCH FIRST "
        + MAX_SCANNED_CANDIDATES + " ROWS ONLY";
    List<Candidate> result = new ArrayList<Candidate>();
    try (PreparedStatement statement = DB.prepareStatement(sql, transactionName)) {
      statement.setInt(1, priceListVersionId);
      statement.setInt(2, order.getAD_Client_ID());
      statement.setString(3, likeQuery);
      statement.setString(4, likeQuery);
      try (ResultSet rows = statement.executeQuery()) {
        // Stops after 20 accepted rows or when rows run out; since at most 100 rows are fetched,
        // many denials can leave fewer than 20 even when more products match.
        while (rows.next() && result.size() < MAX_CANDIDATES) {
          // The role's record access and the assistant's record-read check must both pass; a
          // denial from either only skips the row.
          if (!role.isRecordAccess(MProduct.Table_ID, rows.getInt(1), true))
            continue;
          try {
            AssistantSecurity.requireRecordRead(
                context, MProduct.Table_ID, rows.getInt(1), transactionName);
          } catch (SecurityException denied) {
            continue;
          }
          result.add(candidate(rows, order.getM_PriceList_ID(), priceListVersionId));
        }
      }
    } catch (SQLException failure) {
      throw new AdempiereException(
          "No fue posible buscar productos autorizados.", failure);
    }
    return result;
  }

  /**
   * Unlike the search, a read denial throws here; null means the product is missing, inactive, not
   * sold or belongs to another client.
   */
  private static Candidate findCandidate(
      Properties context, MOrder order, int priceListVersionId, int productId, String transactionName) {
    AssistantSecurity.requireRecordRead(context, MProduct.Table_ID, productId, transactionName);
    String sql = "SELECT p.M_Product_ID,p.C_UOM_ID,p.Value,p.Name,pp.PriceList,pp.PriceStd,pp.PriceLimit,(pp.M_Product_ID IS NOT NULL) AS PriceConfigured "
        + "FROM adempiere.M_Product p LEFT JOIN adempiere.M_ProductPrice pp ON pp.M_Product_ID=p.M_Product_ID AND pp.M_PriceList_Version_ID=? AND pp.IsActive='Y' "
        + "WHERE p.M_Product_ID=? AND p.AD_Client_ID=? AND p.IsActive='Y' AND p.IsSold='Y'";
    try (PreparedStatement statement = DB.prepareStatement(sql, transactionName)) {
      statement.setInt(1, priceListVersionId);
      statement.setInt(2, productId);
      statement.setInt(3, order.getAD_Client_ID());
      try (ResultSet row = statement.executeQuery()) {
        return row.next() ? candidate(row, order.getM_PriceList_ID(), priceListVersionId) : null;
      }
    } catch (SQLException failure) {
      throw new AdempiereException(
          "No fue posible validar el producto seleccionado.", failure);
    }
  }

  /**
   * Maps columns by position: id, unit, value, name, then the flag from column 8, and the three
   * prices from columns 5 to 7 with nulls turned to zero.
   */
  private static Candidate candidate(ResultSet row, int priceListId, int priceListVersionId) throws SQLException {
    return new Candidate(
        row.getInt(1),
        row.getInt(2),
        row.getString(3),
        row.getString(4),
        priceListId,
        priceListVersionId,
        row.getBoolean(8),
        value(row.getBigDecimal(5)),
        value(row.getBigDecimal(6)),
        value(row.getBigDecimal(7)));
  }

  /**
   * Picks the newest active version of the order's price list that is valid on the order date,
   * breaking equal dates by the higher version id. Both the list and that version must be in the
   * organization's authorized catalog, and the version record must be readable.
   */
  private static MasterSelection masterSelection(Properties context, MOrder order, String transactionName) {
    IlwaCommercialMasters.Catalog masters = IlwaCommercialMasters.catalog(context, order.getAD_Org_ID());
    if (!contains(masters.priceLists, order.getM_PriceList_ID()))
      throw new SecurityException(
          "La lista de precios de la nota no está autorizada.");
    int version = DB.getSQLValueEx(
        transactionName,
        "SELECT M_PriceList_Version_ID FROM adempiere.M_PriceList_Version WHERE M_PriceList_ID=? AND IsActive='Y' AND ValidFrom<=? "
            + "ORDER BY ValidFrom DESC,M_PriceList_Version_ID DESC FETCH FIRST 1 ROW ONLY",
        order.getM_PriceList_ID(),
        order.getDateOrdered());
    int tableId = MTable.getTable_ID("M_PriceList_Version");
    // A non-positive version means no version qualified; a non-positive table id means the table
    // lookup failed.
    if (version <= 0 || tableId <= 0 || !contains(masters.priceListVersions, version))
      throw new SecurityException(
          "La versión vigente de precios no está autorizada.");
    AssistantSecurity.requireRecordRead(
        context, tableId, version, transactionName);
    return new MasterSelection(version, masters.pointsOfSale);
  }

  /**
   * Non-positive ids never match, so posId 0 is never treated as an authorized point of sale.
   */
  private static boolean contains(List<IlwaCommercialMasters.Choice> choices, int id) {
    if (id <= 0)
      return false;
    for (IlwaCommercialMasters.Choice choice : choices) {
      if (choice.id == id)
        return true;
    }
    return false;
  }

  /**
   * Both the update timestamp and the document hash must still match the values in the proposal.
   */
  private static void requireSnapshot(MOrder order, Proposal proposal) {
    IlwaCommercialDocuments.requireRevision(order, proposal.orderUpdated);
    IlwaCommercialDocuments.requireDocumentHash(IlwaCommercialDocuments.Kind.ORDER, order, proposal.documentHash);
  }

  private static void requireProposalActor(Properties context, Proposal proposal) {
    // The stamp is compared with the one recorded by propose and carried through select, so a
    // proposal cannot be continued under a different authorization context.
    if (proposal == null || !AssistantSecurity.authorizationStamp(context).equals(proposal.authorizationStamp))
      throw new SecurityException(
          "La propuesta no pertenece al contexto autorizado actual.");
  }

  /**
   * Repeats the select-time checks against live data just before approval or revision, so any
   * change after review rejects the line.
   */
  private static void requireReady(Properties context, Proposal proposal, String transactionName) {
    requireProposalActor(context, proposal);
    if (!proposal.isReady())
      throw new IllegalArgumentException(
          "Confirme primero el producto y el precio exactos.");
    Candidate reviewed = proposal.selectedCandidate();
    MOrder order = editableOrder(context, proposal.orderId, transactionName);
    requireSnapshot(order, proposal);
    MasterSelection masters = masterSelection(context, order, transactionName);
    Candidate current = findCandidate(
        context, order, masters.priceListVersionId, reviewed.productId, transactionName);
    // compareTo ignores scale, so 10.0 and 10.00 count as equal; the version test catches a newer
    // price list version becoming current after review.
    if (current == null
        || !current.priceConfigured
        || reviewed.priceListVersionId != current.priceListVersionId
        || reviewed.uomId != current.uomId
        || reviewed.listPrice.compareTo(current.listPrice) != 0
        || reviewed.standardPrice.compareTo(current.standardPrice) != 0
        || reviewed.limitPrice.compareTo(current.limitPrice) != 0)
      throw new AdempiereException(
          "El producto o su precio cambió; vuelva a revisar la línea.");
    // A point of sale authorized during select must still be in the current catalog; posId 0 skips
    // this check.
    if (proposal.posId > 0 && !contains(masters.pointsOfSale, proposal.posId))
      throw new SecurityException(
          "El punto de venta aprobado ya no está autorizado.");
  }

  /**
   * Returns a percentage off list rounded to 8 places, or zero when there is no positive list
   * price or the price is above list. For list 3 and price 2: 200/3 = 66.66666667, so the discount
   * is 33.33333333.
   */
  private static BigDecimal discount(BigDecimal listPrice, BigDecimal unitPrice) {
    if (listPrice == null || listPrice.signum() <= 0 || unitPrice.compareTo(listPrice) > 0)
      return Env.ZERO;
    return Env.ONEHUNDRED
        .subtract(unitPrice.multiply(Env.ONEHUNDRED).divide(listPrice, 8, RoundingMode.HALF_UP))
        .max(Env.ZERO);
  }

  private static void validateQuantity(BigDecimal quantity) {
    if (quantity == null || quantity.signum() <= 0)
      throw new IllegalArgumentException("La cantidad debe ser mayor que cero.");
  }

  /**
   * With missingAllowed a null price passes; otherwise null, zero and negative prices are all
   * rejected.
   */
  private static void validatePrice(BigDecimal unitPrice, boolean missingAllowed) {
    if (unitPrice == null && missingAllowed)
      return;
    if (unitPrice == null || unitPrice.signum() <= 0)
      throw new IllegalArgumentException(
          "El precio unitario debe ser mayor que cero.");
  }

  /**
   * Blank text becomes null, and the length limit applies after trimming, so surrounding spaces do
   * not count.
   */
  private static String cleanDescription(String description) {
    if (description == null || description.trim().isEmpty())
      return null;
    String clean = description.trim();
    if (clean.length() > MAX_DESCRIPTION)
      throw new IllegalArgumentException(
          "La descripción de línea excede 255 caracteres.");
    return clean;
  }

  /**
   * Used for price columns, so a null price is stored as zero and stays safe for compareTo in
   * requireReady.
   */
  private static BigDecimal value(BigDecimal value) {
    return value == null ? Env.ZERO : value;
  }

  /**
   * Pairs the resolved version with a frozen copy of the authorized points of sale, so callers
   * work from one consistent catalog snapshot.
   */
  private static final class MasterSelection {
    final int priceListVersionId;
    final List<IlwaCommercialMasters.Choice> pointsOfSale;

    MasterSelection(int priceListVersionId, List<IlwaCommercialMasters.Choice> pointsOfSale) {
      this.priceListVersionId = priceListVersionId;
      this.pointsOfSale = Collections.unmodifiableList(
          new ArrayList<IlwaCommercialMasters.Choice>(pointsOfSale));
    }
  }
}
