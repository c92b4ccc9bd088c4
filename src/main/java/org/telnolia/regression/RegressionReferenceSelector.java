/*
 * Picks reference sales data for an assistant regression scenario: a business partner, its newest
 * sales order with status 'CO' or 'CL', and up to ten product lines of that order, or a sample of
 * recent product quantities and prices. Every public entry runs inside
 * AssistantSecurity.readAuthorized with a fresh Access, which checks table, field and window read
 * rights and wraps every subquery in tenant/org scope and role access SQL. Each row id read is
 * then checked again per record. A Selection keeps the identity and authorization stamp it was
 * read under, and revalidate re-reads the same partner and compares fingerprints to detect any
 * change.
 */
package org.telnolia.regression;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.db.DB_PostgreSQL;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads authorized sales references used to parameterise the assistant
 * regression scenario.
 */
public final class RegressionReferenceSelector {
	/**
	 * Only static methods are used, so instances are never created.
	 */
	private RegressionReferenceSelector() {
	}

	/**
	 * Partner represented by an authorized, completed or closed sales order.
	 */
	public static final class RecentPartner {
		public final int partnerId;
		public final int orderId;
		public final String name;
		/**
		 * Updated values are read with getString and kept as text, so any change to a row's
		 * Updated column changes the snapshotJson fingerprint.
		 */
		public final String partnerUpdated;
		public final String orderUpdated;

		private RecentPartner(int partnerId, int orderId, String name, String partnerUpdated, String orderUpdated) {
			this.partnerId = partnerId;
			this.orderId = orderId;
			this.name = name;
			this.partnerUpdated = partnerUpdated;
			this.orderUpdated = orderUpdated;
		}
	}

	/**
	 * Eligible product line of the partner's selected sales order.
	 */
	public static final class Line {
		public final int lineId;
		public final int productId;
		/**
		 * Filled from the order line's QtyOrdered, which the query requires to be greater than
		 * zero.
		 */
		public final BigDecimal quantity;
		public final String lineUpdated;
		public final String productUpdated;

		private Line(int lineId, int productId, BigDecimal quantity, String lineUpdated, String productUpdated) {
			this.lineId = lineId;
			this.productId = productId;
			this.quantity = quantity;
			this.lineUpdated = lineUpdated;
			this.productUpdated = productUpdated;
		}
	}

	/**
	 * Fresh reference and the immutable identity/permission stamp it was read
	 * for.
	 */
	public static final class Selection {
		public final RecentPartner partner;
		/**
		 * The identity fields are copied from ctx when the Selection is built; revalidate compares
		 * them with the context at that later moment.
		 */
		public final int clientId;
		public final int userId;
		public final int roleId;
		public final int orgId;
		/**
		 * Zero for non-POS selections; revalidate uses terminalId > 0 to decide whether to re-read
		 * in POS mode.
		 */
		public final int terminalId;
		public final int terminalOrderId;
		/**
		 * Holds the position after the chosen partner, wrapped by list size, so passing it back to
		 * selectNext moves to the next partner. With 3 partners and index 2 it is (2+1)%3 = 0.
		 */
		public final long nextCursor;
		public final String authorizationStamp;
		public final String terminalUpdated;
		public final String terminalOrderUpdated;
		public final List<Line> lines;

		private Selection(Properties ctx, RecentPartner partner, List<Line> lines, int terminalId, int terminalOrderId,
				String terminalUpdated, String terminalOrderUpdated, long nextCursor) {
			this.partner = partner;
			// The lines are copied before being wrapped, so later changes to the caller's list
			// cannot alter this selection or its fingerprint.
			this.lines = Collections.unmodifiableList(new ArrayList<Line>(lines));
			this.clientId = Env.getAD_Client_ID(ctx);
			this.userId = Env.getAD_User_ID(ctx);
			this.roleId = Env.getAD_Role_ID(ctx);
			this.orgId = Env.getAD_Org_ID(ctx);
			this.terminalId = terminalId;
			this.terminalOrderId = terminalOrderId;
			this.terminalUpdated = terminalUpdated;
			this.terminalOrderUpdated = terminalOrderUpdated;
			this.nextCursor = nextCursor;
			// The stamp is taken at read time; revalidate requires a fresh stamp to equal it
			// exactly.
			this.authorizationStamp = AssistantSecurity.authorizationStamp(ctx);
		}

		/**
		 * Semantic reference fingerprint excluding the advancing cursor.
		 */
		public String snapshotJson() {
			// Covers identity, update times and line data but neither nextCursor nor
			// authorizationStamp, so two reads of an unchanged reference match even when reached
			// from different cursors.
			JSONObject value = new JSONObject().put("clientId", clientId).put("userId", userId).put("roleId", roleId)
					.put("orgId", orgId).put("partnerId", partner.partnerId)
					.put("partnerUpdated", partner.partnerUpdated).put("orderId", partner.orderId)
					.put("orderUpdated", partner.orderUpdated).put("terminalId", terminalId)
					.put("terminalUpdated", terminalUpdated).put("terminalOrderId", terminalOrderId)
					.put("terminalOrderUpdated", terminalOrderUpdated);
			JSONArray rows = new JSONArray();
			for (Line line : lines) {
				// toPlainString avoids exponent notation, so 1E+1 renders as "10"; scale still
				// counts, so "2.50" and "2.5" produce different fingerprints.
				rows.put(new JSONObject().put("lineId", line.lineId).put("productId", line.productId)
						.put("quantity", line.quantity.toPlainString()).put("lineUpdated", line.lineUpdated)
						.put("productUpdated", line.productUpdated));
			}
			return value.put("lines", rows).toString();
		}
	}

	/**
	 * Returns the distinct sales partners represented by up to ten recent
	 * sales-order references.
	 */
	public static List<RecentPartner> recentPartners(Properties ctx) {
		// A null terminal means no POS filter is added; Access is built inside the authorized read
		// so its permission checks run there too.
		return AssistantSecurity.readAuthorized(ctx, () -> recent(ctx, new Access(ctx), null));
	}

	/**
	 * Returns recent authorized partners with boletas in the latest terminal
	 * used for Punto de Venta.
	 */
	public static List<RecentPartner> recentPartnersForPos(Properties ctx) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			Access access = new Access(ctx);
			// The terminal must be resolved first because its id is bound as the POS parameter in
			// recent's query.
			Terminal terminal = terminal(ctx, access);
			return recent(ctx, access, terminal);
		});
	}

	/**
	 * Selects the next distinct partner and up to ten ordered product lines.
	 */
	public static Selection selectNext(Properties ctx, long cursor) {
		return selectNext(ctx, cursor, false);
	}

	/**
	 * Randomly selects one distinct partner and up to ten ordered product lines.
	 */
	public static Selection selectRandom(Properties ctx) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			Access access = new Access(ctx);
			List<RecentPartner> partners = recent(ctx, access, null);
			if (partners.isEmpty()) {
				throw unavailable("No hay socios con notas de venta elegibles para la prueba.");
			}
			// nextInt(size) yields 0 to size-1; the empty check above is required because
			// nextInt(0) throws IllegalArgumentException.
			int index = ThreadLocalRandom.current().nextInt(partners.size());
			// The next cursor follows the random pick the same way as in selectNext, so a later
			// selectNext continues from the partner after it.
			return select(ctx, access, partners.get(index), (index + 1) % partners.size(), null);
		});
	}

	/**
	 * One sampled product with quantity and price taken from randomly chosen
	 * recent sales lines of that product.
	 */
	public static final class SampledLine {
		public final int productId;
		public final int unitId;
		public final int currencyId;
		public final int quantitySourceLineId;
		public final int priceSourceLineId;
		public final java.math.BigDecimal quantity;
		public final java.math.BigDecimal price;

		private SampledLine(int product, int unit, int currency, int quantitySource, int priceSource,
				java.math.BigDecimal quantity, java.math.BigDecimal price) {
			this.productId = product;
			this.unitId = unit;
			this.currencyId = currency;
			this.quantitySourceLineId = quantitySource;
			this.priceSourceLineId = priceSource;
			this.quantity = quantity;
			this.price = price;
		}

		public JSONObject toJson() {
			return new JSONObject().put("productId", productId).put("unitId", unitId).put("currencyId", currencyId)
					.put("quantitySourceLineId", quantitySourceLineId).put("priceSourceLineId", priceSourceLineId)
					.put("quantity", quantity.toPlainString()).put("price", price.toPlainString());
		}
	}

	/**
	 * Picks the requested number of distinct products among the ten most
	 * recently sold eligible product/unit pairs for one currency, then
	 * independently samples their quantities and prices.
	 */
	public static List<SampledLine> sampleSalesLines(Properties ctx, int currencyId, int count) {
		// Checked before any database access; the upper bound matches the LIMIT 10 of the
		// candidate query, so larger counts could never be satisfied.
		if (currencyId <= 0 || count < 1 || count > 10) {
			throw new IllegalArgumentException("Indique moneda y entre una y diez líneas.");
		}
		return AssistantSecurity.readAuthorized(ctx, () -> {
			Access a = new Access(ctx);
			// These checks cover the columns only this method reads, beyond the baseline field
			// checks done in the Access constructor.
			a.fields("C_Order", "C_Currency_ID");
			a.fields("C_OrderLine", "C_UOM_ID", "QtyEntered", "PriceEntered", "Created");
			a.fields("M_Product", "C_UOM_ID");
			// The only bind parameter in these subqueries is the currency placeholder, so it is
			// always parameter 1 of both statements below.
			String orders = a.sql("C_Order", "o", "o.C_Order_ID", a.sale("o", false) + " AND o.C_Currency_ID=?");
			String products = a.sql("M_Product", "p", "p.M_Product_ID,p.C_UOM_ID", "p.IsActive='Y'");
			String lines = a.sql("C_OrderLine", "l",
					"l.C_OrderLine_ID,l.C_Order_ID,l.M_Product_ID,l.C_UOM_ID,l.QtyEntered,l.PriceEntered,l.Created",
					"l.IsActive='Y' AND l.M_Product_ID>0 AND l.QtyEntered>0 AND l.PriceEntered>=0");
			// Keeps lines from eligible orders in the currency whose unit equals the active
			// product's own C_UOM_ID, so quantities and prices are always in the product's unit.
			String eligible = "SELECT l.* FROM (" + lines + ") l JOIN (" + orders
					+ ") o ON o.C_Order_ID=l.C_Order_ID JOIN (" + products
					+ ") p ON p.M_Product_ID=l.M_Product_ID AND p.C_UOM_ID=l.C_UOM_ID";
			// DISTINCT ON keeps one row per product: its newest eligible line by Created, with the
			// higher line id breaking ties.
			String latest = "SELECT DISTINCT ON (M_Product_ID) M_Product_ID,C_UOM_ID,Created,C_OrderLine_ID FROM ("
					+ eligible + ") e ORDER BY M_Product_ID,Created DESC,C_OrderLine_ID DESC";
			java.util.List<int[]> candidates = new java.util.ArrayList<int[]>();
			// Sorting those per-product rows newest first and keeping ten yields the ten most
			// recently sold products, each appearing once.
			try (java.sql.PreparedStatement ps = DB.prepareStatement(
					"SELECT M_Product_ID,C_UOM_ID FROM (" + latest + ") x ORDER BY Created DESC,C_OrderLine_ID DESC " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 10",
					null)) {
				ps.setInt(1, currencyId);
				try (java.sql.ResultSet r = ps.executeQuery()) {
					while (r.next()) {
						candidates.add(new int[] { r.getInt(1), r.getInt(2) });
					}
				}
			} catch (SQLException e) {
				throw failure(e);
			}
			// For example, asking for 5 lines when only 3 products qualify fails here instead of
			// returning a short list.
			if (candidates.size() < count) {
				throw unavailable("No hay suficientes productos distintos con ventas elegibles en esa moneda y unidad.");
			}
			// Shuffling and then taking the first count entries picks a random subset of distinct
			// products.
			java.util.Collections.shuffle(candidates);
			// For count 3 this produces "?,?,?" for the IN list.
			String placeholders = String.join(",", java.util.Collections.nCopies(count, "?"));
			// row_number numbers each product's eligible lines newest first; the outer filter
			// keeps ranks up to 10, so each product has at most ten history rows.
			String ranked = "SELECT e.*,row_number() OVER (PARTITION BY M_Product_ID ORDER BY Created DESC,C_OrderLine_ID DESC) AS sample_rank FROM ("
					+ eligible + ") e WHERE M_Product_ID IN (" + placeholders + ")";
			java.util.Map<Integer, java.util.List<Object[]>> history = new java.util.HashMap<Integer, java.util.List<Object[]>>();
			try (java.sql.PreparedStatement ps = DB.prepareStatement(
					"SELECT M_Product_ID,C_UOM_ID,C_OrderLine_ID,QtyEntered,PriceEntered FROM (" + ranked
							+ ") samples WHERE sample_rank<=10",
					null)) {
				// The currency placeholder inside eligible comes before the IN list in the SQL
				// text, so product ids bind from position 2 to count+1.
				ps.setInt(1, currencyId);
				for (int i = 0; i < count; i++) {
					ps.setInt(i + 2, candidates.get(i)[0]);
				}
				try (java.sql.ResultSet r = ps.executeQuery()) {
					while (r.next()) {
						// Every history line must pass the role's record check; one denied line
						// aborts the whole sample with a SecurityException.
						a.record("C_OrderLine", r.getInt(3));
						// Each row array holds line id, QtyEntered, PriceEntered and unit, in that
						// order.
						history.computeIfAbsent(r.getInt(1), k -> new java.util.ArrayList<Object[]>()).add(
								new Object[] { r.getInt(3), r.getBigDecimal(4), r.getBigDecimal(5), r.getInt(2) });
					}
				}
			} catch (SQLException e) {
				throw failure(e);
			}
			java.util.List<SampledLine> samples = new java.util.ArrayList<SampledLine>();
			for (int i = 0; i < count; i++) {
				int[] c = candidates.get(i);
				java.util.List<Object[]> rows = history.get(c[0]);
				// Data can change between the two queries; a product with no history, or one whose
				// unit no longer matches the candidate's, rejects the whole request.
				if (rows == null || rows.isEmpty() || rows.stream().anyMatch(row -> ((Integer) row[3]).intValue() != c[1])) {
					throw unavailable("Las ventas elegibles o la unidad cambiaron; vuelva a preparar las referencias.");
				}
				a.record("M_Product", c[0]);
				java.util.concurrent.ThreadLocalRandom random = java.util.concurrent.ThreadLocalRandom.current();
				// Quantity and price are drawn independently, so with four history rows the
				// quantity may come from row 1 and the price from row 3; the two source line ids
				// record which.
				Object[] quantity = rows.get(random.nextInt(rows.size()));
				Object[] price = rows.get(random.nextInt(rows.size()));
				samples.add(new SampledLine(c[0], c[1], currencyId, ((Integer) quantity[0]).intValue(),
						((Integer) price[0]).intValue(), (java.math.BigDecimal) quantity[1], (java.math.BigDecimal) price[2]));
			}
			return java.util.Collections.unmodifiableList(samples);
		});
	}

	/**
	 * Selects the next recent authorized partner that has a matching POS boleta
	 * in the latest terminal used for Punto de Venta.
	 */
	public static Selection selectNextForPos(Properties ctx, long cursor) {
		return selectNext(ctx, cursor, true);
	}

	/**
	 * Shared by selectNext and selectNextForPos; the flag decides whether the latest terminal is
	 * resolved and used as a filter.
	 */
	private static Selection selectNext(Properties ctx, long cursor, boolean terminalRequired) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			Access access = new Access(ctx);
			Terminal terminal = terminalRequired ? terminal(ctx, access) : null;
			List<RecentPartner> partners = recent(ctx, access, terminal);
			if (partners.isEmpty()) {
				throw unavailable(terminalRequired
						? "La última terminal utilizada no tiene socios con boletas autorizadas elegibles para la prueba."
						: "No hay socios con notas de venta elegibles para la prueba.");
			}
			// floorMod keeps the index in range for any cursor: with 4 partners, cursor -1 gives 3
			// and cursor 10 gives 2, so the int cast cannot overflow.
			int index = (int) Math.floorMod(cursor, (long) partners.size());
			return select(ctx, access, partners.get(index), (index + 1) % partners.size(), terminal);
		});
	}

	/**
	 * Resubmits the selector for a partner returned by
	 * {@link #recentPartners(Properties)}. The product lines and quantities
	 * still originate exclusively from the orders currently visible here.
	 */
	public static Selection selectForPartner(Properties ctx, int partnerId) {
		return selectForPartner(ctx, partnerId, false);
	}

	/**
	 * Resubmits the selector for a partner returned by
	 * {@link #recentPartnersForPos(Properties)}.
	 */
	public static Selection selectForPartnerForPos(Properties ctx, int partnerId) {
		return selectForPartner(ctx, partnerId, true);
	}

	/**
	 * The partner is looked up in the current recent list, not by id directly, so a partner no
	 * longer among the ten newest references is refused.
	 */
	private static Selection selectForPartner(Properties ctx, int partnerId, boolean terminalRequired) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			Access access = new Access(ctx);
			Terminal terminal = terminalRequired ? terminal(ctx, access) : null;
			List<RecentPartner> partners = recent(ctx, access, terminal);
			for (int i = 0; i < partners.size(); i++) {
				if (partners.get(i).partnerId == partnerId) {
					// The next cursor is derived from the partner's current position, the same way
					// as for cursor-based selection.
					return select(ctx, access, partners.get(i), (i + 1) % partners.size(), terminal);
				}
			}
			throw unavailable("El socio ya no está entre las referencias de venta autorizadas.");
		});
	}

	/**
	 * Reconfirms the current context identity and permissions and compares the
	 * reference with a fresh read of the same partner.
	 */
	public static void revalidate(Properties ctx, Selection selection) {
		// Checked before reading, since the checks below dereference the selection's fields.
		if (selection == null) {
			throw unavailable("Falta la referencia de la prueba.");
		}
		AssistantSecurity.readAuthorized(ctx, () -> {
			// Identity or permission drift raises SecurityException, kept apart from the
			// IllegalStateException used when only the data changed.
			if (selection.clientId != Env.getAD_Client_ID(ctx) || selection.userId != Env.getAD_User_ID(ctx)
					|| selection.roleId != Env.getAD_Role_ID(ctx) || selection.orgId != Env.getAD_Org_ID(ctx)
					|| !selection.authorizationStamp.equals(AssistantSecurity.authorizationStamp(ctx))) {
				throw new SecurityException("Cambió la identidad o los permisos de la referencia.");
			}
			// POS mode re-resolves the latest terminal, so a newer POS sale on another terminal
			// changes the terminal fields and fails the comparison.
			Selection current = selectForPartner(ctx, selection.partner.partnerId, selection.terminalId > 0);
			if (!current.snapshotJson().equals(selection.snapshotJson())) {
				throw unavailable("La referencia de venta cambió; seleccione nuevamente antes de continuar.");
			}
			// readAuthorized needs a value from the lambda; the result is discarded.
			return Boolean.TRUE;
		});
	}

	/**
	 * Returns up to ten partners, each paired with its newest eligible sales order and ordered
	 * newest first.
	 */
	private static List<RecentPartner> recent(Properties ctx, Access a, Terminal terminal) {
		String bp = a.sql("C_BPartner", "bp", "bp.C_BPartner_ID,bp.Name,bp.Updated", "bp.IsActive='Y'");
		// The POS predicate adds the only bind parameter of this query, which is why it is set
		// only when a terminal is given.
		String posPredicate = terminal == null ? ""
				: " AND o.C_POS_ID=? AND EXISTS (" + a.boleta("o.C_Order_ID") + ")";
		String orders = a.sql("C_Order", "o", "o.C_Order_ID,o.C_BPartner_ID,o.Created,o.Updated",
				a.sale("o", false) + posPredicate + " AND EXISTS (" + a.eligibleLines("o.C_Order_ID") + ")");
		// DISTINCT ON keeps each partner's newest eligible order. The join then drops partners
		// that are inactive or out of scope, and only after that are the rows sorted newest first
		// and cut to ten.
		String sql = "SELECT x.C_BPartner_ID,x.C_Order_ID,b.Name,b.Updated,x.Updated FROM ("
				+ "SELECT DISTINCT ON (s.C_BPartner_ID) s.* FROM (" + orders
				+ ") s ORDER BY s.C_BPartner_ID,s.Created DESC,s.C_Order_ID DESC"
				+ ") x JOIN (" + bp + ") b ON b.C_BPartner_ID=x.C_BPartner_ID "
				+ "ORDER BY x.Created DESC,x.C_Order_ID DESC " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 10";
		List<RecentPartner> result = new ArrayList<RecentPartner>();
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			if (terminal != null) {
				p.setInt(1, terminal.id);
			}
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					// A denied partner or order throws rather than being skipped, so the list
					// never silently excludes a reference.
					a.record("C_BPartner", r.getInt(1));
					a.record("C_Order", r.getInt(2));
					result.add(new RecentPartner(r.getInt(1), r.getInt(2), r.getString(3), r.getString(4),
							r.getString(5)));
				}
			}
		} catch (SQLException e) {
			throw failure(e);
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Reads the chosen order's lines in Line then line id order, at most ten. The cursor is only
	 * stored as nextCursor.
	 */
	private static Selection select(Properties ctx, Access a, RecentPartner partner, long cursor, Terminal terminal) {
		String products = a.sql("M_Product", "p", "p.M_Product_ID,p.Updated", "p.IsActive='Y'");
		String lines = a.sql("C_OrderLine", "l", "l.C_OrderLine_ID,l.M_Product_ID,l.QtyOrdered,l.Updated,l.Line",
				"l.C_Order_ID=? AND l.M_Product_ID>0 AND l.QtyOrdered>0 AND l.IsActive='Y'");
		String sql = "SELECT l.C_OrderLine_ID,l.M_Product_ID,l.QtyOrdered,l.Updated,p.Updated "
				+ "FROM (" + lines + ") l JOIN (" + products + ") p ON p.M_Product_ID=l.M_Product_ID "
				+ "ORDER BY l.Line,l.C_OrderLine_ID " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 10";
		List<Line> selected = new ArrayList<Line>();
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setInt(1, partner.orderId);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					a.record("C_OrderLine", r.getInt(1));
					a.record("M_Product", r.getInt(2));
					selected.add(new Line(r.getInt(1), r.getInt(2), r.getBigDecimal(3), r.getString(4), r.getString(5)));
				}
			}
		} catch (SQLException e) {
			throw failure(e);
		}
		// Reached when the order's eligible lines vanished or became hidden after recent checked
		// that one existed.
		if (selected.isEmpty()) {
			throw unavailable("La nota de venta ya no tiene líneas de producto elegibles.");
		}
		// Non-POS selections store zero ids and null update times for the terminal fields.
		return terminal == null ? new Selection(ctx, partner, selected, 0, 0, null, null, cursor)
				: new Selection(ctx, partner, selected, terminal.id, terminal.orderId, terminal.updated,
						terminal.orderUpdated, cursor);
	}

	/**
	 * The latest POS terminal together with the order that identified it; both update times enter
	 * the fingerprint.
	 */
	private static final class Terminal {
		private final int id;
		private final int orderId;
		private final String updated;
		private final String orderUpdated;

		private Terminal(int id, int orderId, String updated, String orderUpdated) {
			this.id = id;
			this.orderId = orderId;
			this.updated = updated;
			this.orderUpdated = orderUpdated;
		}
	}

	/**
	 * Uses only the terminal of the newest eligible sale that has a POS terminal. If that terminal
	 * is inactive or hidden it fails instead of trying an older one.
	 */
	private static Terminal terminal(Properties ctx, Access a) {
		a.fields("C_Order", "C_POS_ID");
		a.fields("C_POS", "C_POS_ID", "Updated", "AD_Client_ID", "AD_Org_ID", "IsActive");
		String orders = a.sql("C_Order", "o", "o.C_Order_ID,o.C_POS_ID,o.Created,o.Updated",
				a.sale("o", false) + " AND o.C_POS_ID>0");
		String sql = "SELECT o.C_Order_ID,o.C_POS_ID,o.Updated FROM (" + orders
				+ ") o ORDER BY o.Created DESC,o.C_Order_ID DESC " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 1";
		int orderId;
		int terminalId;
		String orderUpdated;
		// The query has no bind parameters, so the statement and result set are opened together.
		try (PreparedStatement p = DB.prepareStatement(sql, null); ResultSet r = p.executeQuery()) {
			if (!r.next()) {
				throw unavailable("No hay una terminal autorizada utilizada por una venta completada.");
			}
			orderId = r.getInt(1);
			terminalId = r.getInt(2);
			orderUpdated = r.getString(3);
			// The order is checked for record access before its terminal is looked up.
			a.record("C_Order", orderId);
		} catch (SQLException e) {
			throw failure(e);
		}
		// The terminal row must be visible through scope and role access SQL and must be active.
		sql = a.sql("C_POS", "t", "t.C_POS_ID,t.Updated", "t.C_POS_ID=? AND t.IsActive='Y'");
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setInt(1, terminalId);
			try (ResultSet r = p.executeQuery()) {
				if (!r.next()) {
					throw unavailable("La última terminal utilizada está inactiva o no está autorizada; no se seleccionó otra terminal.");
				}
				a.record("C_POS", terminalId);
				return new Terminal(terminalId, orderId, r.getString(2), orderUpdated);
			}
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	/**
	 * Generates row-level tenant/org predicates and enforces every table,
	 * field, window and read-only record-access decision imposed by the role.
	 */
	private static final class Access {
		private final Properties ctx;
		private final MRole role;
		/**
		 * Caches table name to AD_Table_ID, so each table's dictionary lookup and table-read check
		 * run once per Access.
		 */
		private final Map<String, Integer> tables = new HashMap<String, Integer>();
		/**
		 * True when the test-document registry table exists; it decides whether notTest adds an
		 * exclusion.
		 */
		private final boolean registry;

		/**
		 * Order matters: the role is required first, then a client above zero, then the C_Order
		 * field checks (which resolve its table id), and only then the window read check.
		 */
		private Access(Properties ctx) {
			this.ctx = ctx;
			this.role = AssistantSecurity.requireRole(ctx);
			if (Env.getAD_Client_ID(ctx) <= 0) {
				throw new SecurityException("Seleccione una compañía empresarial para la prueba.");
			}
			fields("C_Order", "C_Order_ID", "C_BPartner_ID", "Created", "Updated", "DocStatus", "IsSOTrx", "IsActive",
					"AD_Client_ID", "AD_Org_ID");
			// The window checked is the one the dictionary links to C_Order.
			int window = DB.getSQLValueEx(null,
					"SELECT AD_Window_ID FROM adempiere.AD_Table WHERE AD_Table_ID=?", id("C_Order"));
			AssistantSecurity.requireWindowRead(ctx, window);
			fields("C_BPartner", "C_BPartner_ID", "Name", "Updated", "IsActive", "AD_Client_ID", "AD_Org_ID");
			fields("C_OrderLine", "C_OrderLine_ID", "C_Order_ID", "M_Product_ID", "QtyOrdered", "Updated", "Line",
					"IsActive", "AD_Client_ID", "AD_Org_ID");
			fields("M_Product", "M_Product_ID", "Updated", "IsActive", "AD_Client_ID", "AD_Org_ID");
			// to_regclass returns NULL for a missing table, so databases without the registry skip
			// test-document exclusion entirely.
			registry = DB.getSQLValueEx(null,
					"SELECT CASE WHEN to_regclass('adempiere.aj_testdocument') IS NULL THEN 0 ELSE 1 END") == 1;
			// If the table exists, all five listed columns must be present; a count other than 5
			// stops the read instead of building a query that would fail.
			if (registry && DB.getSQLValueEx(null,
					"SELECT COUNT(*) FROM information_schema.columns WHERE table_schema='adempiere' "
							+ "AND table_name='aj_testdocument' AND column_name IN "
							+ "('ad_client_id','ad_table_id','record_id','documentrole','isactive')") != 5) {
				throw unavailable("El registro de documentos de prueba está incompleto.");
			}
		}

		/**
		 * Table names are concatenated into SQL by sql(), so only the listed names are accepted;
		 * an unknown or inactive dictionary entry fails before any table-read check.
		 */
		private int id(String table) {
			Integer known = tables.get(table);
			if (known != null) {
				return known.intValue();
			}
			if (!Arrays.asList("C_Order", "C_OrderLine", "C_BPartner", "M_Product", "C_POS", "C_Invoice", "C_DocType")
					.contains(table)) {
				throw new IllegalArgumentException("Tabla de referencia inválida.");
			}
			int id = DB.getSQLValueEx(null,
					"SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName=? AND IsActive='Y'", table);
			if (id <= 0) {
				throw unavailable("Falta el diccionario de una tabla de referencia.");
			}
			AssistantSecurity.requireTableRead(ctx, id);
			tables.put(table, id);
			return id;
		}

		private void fields(String table, String... names) {
			AssistantSecurity.requireFields(ctx, id(table), names);
		}

		/**
		 * The caller's predicate is appended after the scope predicate, and the whole statement
		 * goes through addAccessSQL with the alias, fully qualified and for read-only access.
		 */
		private String sql(String table, String alias, String projection, String predicate) {
			return role.addAccessSQL("SELECT " + projection + " FROM adempiere." + table + " " + alias + " WHERE "
					+ AssistantSecurity.scopePredicate(ctx, id(table), alias) + " AND " + predicate, alias, true,
					false);
		}

		/**
		 * Ids of zero or below are rejected along with ids the role may not read.
		 */
		private void record(String table, int recordId) {
			if (recordId <= 0 || !role.isRecordAccess(id(table), recordId, true)) {
				throw new SecurityException("Una referencia ya no está autorizada para el rol actual.");
			}
		}

		/**
		 * With completedOnly false, statuses 'CO' and 'CL' are both accepted; sales orders
		 * registered as test documents are always excluded.
		 */
		private String sale(String alias, boolean completedOnly) {
			String predicate = alias + ".IsSOTrx='Y' AND " + alias + ".DocStatus"
					+ (completedOnly ? "='CO'" : " IN ('CO','CL')");
			return predicate + notTest("C_Order", alias + ".C_Order_ID");
		}

		/**
		 * Builds a correlated EXISTS body for an invoice of the given order with status 'CO' or
		 * 'CL', not registered as a test document, whose sales document type has one of the listed
		 * codes.
		 */
		private String boleta(String orderKey) {
			fields("C_Invoice", "C_Invoice_ID", "C_Order_ID", "C_DocType_ID", "DocStatus", "IsSOTrx",
					"AD_Client_ID", "AD_Org_ID");
			fields("C_DocType", "C_DocType_ID", "EK_SIICode", "IsSOTrx", "AD_Client_ID", "AD_Org_ID");
			String type = sql("C_DocType", "bt", "1", "bt.C_DocType_ID=bi.C_DocType_ID AND bt.IsSOTrx='Y' "
					+ "AND bt.EK_SIICode IN ('39','41')");
			return sql("C_Invoice", "bi", "1", "bi.C_Order_ID=" + orderKey + " AND bi.IsSOTrx='Y' "
					+ "AND bi.DocStatus IN ('CO','CL')" + notTest("C_Invoice", "bi.C_Invoice_ID")
					+ " AND EXISTS (" + type + ")");
		}

		/**
		 * Client id and table id are inlined as numbers, so the exclusion adds no bind parameters;
		 * records registered with role CREATED or OUTPUT are excluded.
		 */
		private String notTest(String table, String recordKey) {
			if (!registry) {
				return "";
			}
			return " AND NOT EXISTS (SELECT 1 FROM adempiere.AJ_TestDocument testdoc "
					+ "WHERE testdoc.AD_Client_ID=" + Env.getAD_Client_ID(ctx) + " AND testdoc.AD_Table_ID=" + id(table)
					+ " AND testdoc.Record_ID=" + recordKey + " AND testdoc.DocumentRole IN ('CREATED','OUTPUT') "
					+ "AND testdoc.IsActive='Y')";
		}

		/**
		 * Applies the same line criteria as select (positive product id and QtyOrdered, active
		 * line and product), so an order passes only if select could return a line from it.
		 */
		private String eligibleLines(String orderKey) {
			String product = sql("M_Product", "ep", "1",
					"ep.M_Product_ID=el.M_Product_ID AND ep.IsActive='Y'");
			return sql("C_OrderLine", "el", "1", "el.C_Order_ID=" + orderKey + " AND el.M_Product_ID>0 AND "
					+ "el.QtyOrdered>0 AND el.IsActive='Y' AND EXISTS (" + product + ")");
		}
	}

	/**
	 * Used for missing or changed reference data, as distinct from the SecurityException used for
	 * permission problems.
	 */
	private static IllegalStateException unavailable(String message) {
		return new IllegalStateException(message);
	}

	/**
	 * Wraps any SQL error in one fixed message and keeps the cause.
	 */
	private static AdempiereException failure(SQLException cause) {
		return new AdempiereException("No fue posible leer las referencias de venta para la prueba.", cause);
	}
}
