/*
 * Splits sales amounts into net, tax and gross totals, with one component per applied tax, for
 * prices that either include or exclude tax. forOrderLines rounds each line, groups lines by tax
 * id, and passes either each group total or each single line to fromDocumentAmount, then adds up
 * the tax. fromDocumentAmount replaces a summary tax with its child taxes and has each child
 * compute tax on the same rounded amount. documentAmountFromGross turns a gross price back into a
 * net amount, using the combined tax on one unit.
 */
package org.compiere.model.custody;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MTax;
import org.compiere.model.Tax;

public final class SalesTaxBreakdown {
 public static final class Line {
  public final int taxId;
  public final BigDecimal amount;
  public Line(int taxId, BigDecimal amount) {
   this.taxId = taxId;
   this.amount = amount;
  }
 }

 /**
  * The document total is the sum of the rounded line amounts. When tax is included, that total is
  * the gross and the net is the total minus the tax; otherwise the total is the net and the gross
  * adds the tax. For example, at precision 2, lines of 10.004 and 5.006 round to 10.00 and 5.01,
  * giving a total of 15.01.
  */
 public static SalesTaxBreakdown forOrderLines(Properties ctx, List<Line> lines, boolean included, int precision) {
  // LinkedHashMap keeps the groups, and so the components, in the order each tax id first appears.
  Map<Integer, List<BigDecimal>> groups = new LinkedHashMap<>();
  BigDecimal documentTotal = BigDecimal.ZERO;
  for (Line line : lines) {
   BigDecimal rounded = line.amount.setScale(precision, RoundingMode.HALF_UP);
   documentTotal = documentTotal.add(rounded);
   if (!groups.containsKey(line.taxId))
    groups.put(line.taxId, new ArrayList<>());
   groups.get(line.taxId).add(rounded);
  }
  List<Component> components = new ArrayList<>();
  BigDecimal taxTotal = BigDecimal.ZERO;
  for (Map.Entry<Integer, List<BigDecimal>> group : groups.entrySet()) {
   MTax selected = MTax.get(ctx, group.getKey().intValue());
   BigDecimal base = BigDecimal.ZERO;
   for (BigDecimal amount : group.getValue())
    base = base.add(amount);
   // Summary and document-level taxes apply to the group total; other taxes are computed per line
   if (selected.isSummary() || selected.isDocumentLevel()) {
    // The tax is computed once on the summed group base, so the group adds a single set of
    // components.
    SalesTaxBreakdown part = fromDocumentAmount(selected, base, included, precision);
    components.addAll(part.components);
    taxTotal = taxTotal.add(part.tax);
   } else {
    // Each line gets its own fromDocumentAmount call, so the group adds one set of components per
    // line.
    for (BigDecimal amount : group.getValue()) {
     SalesTaxBreakdown part = fromDocumentAmount(selected, amount, included, precision);
     components.addAll(part.components);
     taxTotal = taxTotal.add(part.tax);
    }
   }
  }
  return new SalesTaxBreakdown(included ? documentTotal.subtract(taxTotal) : documentTotal, taxTotal,
    included ? documentTotal : documentTotal.add(taxTotal), components);
 }
 public static final class Component {
  public final int taxId;
  public final BigDecimal rate;
  public final BigDecimal base;
  public final BigDecimal amount;
  /**
   * When tax is included, base is the rounded amount minus only this child's tax, not minus the
   * combined tax of all children.
   */
  private Component(MTax tax, BigDecimal base, BigDecimal amount) {
   this.taxId = tax.getC_Tax_ID();
   this.rate = tax.getRate();
   this.base = base;
   this.amount = amount;
  }
 }
 public final BigDecimal net;
 public final BigDecimal tax;
 public final BigDecimal gross;
 public final List<Component> components;
 private SalesTaxBreakdown(BigDecimal net, BigDecimal tax, BigDecimal gross, List<Component> components) {
  this.net = net;
  this.tax = tax;
  this.gross = gross;
  // The wrapper is a read-only view, so changes to the passed list would still show through it.
  this.components = Collections.unmodifiableList(components);
 }
 public static int resolveTax(Properties ctx, int productId, Timestamp date, int orgId, int warehouseId,
   int partnerLocationId, String trxName) {
  // The same date and the same partner location fill both paired positions, and 0 follows the
  // product; any result of zero or less is rejected.
  int id = Tax.get(ctx, productId, 0, date, date, orgId, warehouseId, partnerLocationId, partnerLocationId, true,
    trxName);
  if (id <= 0)
   throw new AdempiereException("No se encontró un impuesto para el producto y destino de la venta.");
  return id;
 }
 public static BigDecimal discountedLine(BigDecimal price, BigDecimal quantity, BigDecimal discountPercent, int precision) {
  if (price == null || quantity == null || discountPercent == null || precision < 0
    || discountPercent.signum() < 0 || discountPercent.compareTo(new BigDecimal("100")) > 0)
   throw new IllegalArgumentException("Precio, cantidad, descuento o precisión inválidos.");
  // Computes price × quantity × (100 − discount) / 100, rounded half-up. For example, 19.99 × 3 at
  // 15% gives 5097.45 / 100 = 50.9745, which becomes 50.97.
  return price.multiply(quantity).multiply(new BigDecimal("100").subtract(discountPercent))
    .divide(new BigDecimal("100"), precision, RoundingMode.HALF_UP);
 }
 public static SalesTaxBreakdown fromDocumentAmount(Properties ctx, int taxId, BigDecimal amount, boolean included, int precision) {
  return fromDocumentAmount(MTax.get(ctx, taxId), amount, included, precision);
 }

 public static SalesTaxBreakdown fromDocumentAmount(MTax selected, BigDecimal amount, boolean included, int precision) {
  if (selected == null || selected.get_ID() <= 0 || amount == null || precision < 0)
   throw new AdempiereException("Falta el impuesto o el importe de la venta.");
  // Rounding comes first so every child tax works on the same base, and net or gross come out at
  // the document's precision.
  BigDecimal rounded = amount.setScale(precision, RoundingMode.HALF_UP);
  List<Component> components = new ArrayList<>();
  BigDecimal totalTax = BigDecimal.ZERO;
  MTax[] taxes = selected.isSummary() ? selected.getChildTaxes(false) : new MTax[] { selected };
  for (MTax child : taxes) {
   BigDecimal part = child.calculateTax(rounded, included, precision);
   totalTax = totalTax.add(part);
   components.add(new Component(child, included ? rounded.subtract(part) : rounded, part));
  }
  return new SalesTaxBreakdown(included ? rounded.subtract(totalTax) : rounded, totalTax,
    included ? rounded : rounded.add(totalTax), components);
 }
 public static BigDecimal documentAmountFromGross(Properties ctx, int taxId, BigDecimal gross, boolean included, int precision) {
  // An included price already is the document amount, so no tax is looked up.
  if (included)
   return gross.setScale(precision, RoundingMode.HALF_UP);
  MTax selected = MTax.get(ctx, taxId);
  if (selected.get_ID() <= 0)
   throw new AdempiereException("Falta el impuesto de la venta.");
  // Combined tax on one unit gives the factor between gross and net amount
  BigDecimal taxOnUnit = BigDecimal.ZERO;
  MTax[] taxes = selected.isSummary() ? selected.getChildTaxes(false) : new MTax[] { selected };
  for (MTax child : taxes)
   taxOnUnit = taxOnUnit.add(child.calculateTax(BigDecimal.ONE, false, 12));
  BigDecimal factor = BigDecimal.ONE.add(taxOnUnit);
  // Guards the division below, since a zero factor cannot be divided by.
  if (factor.signum() <= 0)
   throw new AdempiereException("La configuración de impuesto no permite convertir el precio bruto.");
  return gross.divide(factor, precision, RoundingMode.HALF_UP);
 }
}
