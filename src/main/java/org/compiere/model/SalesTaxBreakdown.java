/*
 * Splits sales amounts into net, tax and gross, with one component for each tax applied, all
 * rounded to a given currency precision. Its central method, fromDocumentAmount, handles three
 * cases: a single tax, a plain summary tax whose children each apply to the whole amount, and an
 * additional-tax summary. In the last case the amount is split so that the components add up
 * exactly to the rounded total tax. forOrderLines feeds grouped order lines through that method.
 * grossFactor is shared with documentAmountFromGross, so converting a gross price and splitting a
 * tax-included amount use the same divisor.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;

/** Currency-rounded sales tax breakdown of document amounts. */
public final class SalesTaxBreakdown
{
    /**
     * Input for forOrderLines: one order line's amount with its tax. The amount is rounded to the
     * precision only when forOrderLines reads it.
     */
    public static final class Line
    {
        public final int taxId;
        public final BigDecimal amount;
        public Line(int taxId, BigDecimal amount)
        {
            this.taxId=taxId;
            this.amount=amount;
        }
    }

    /**
     * Groups the rounded line amounts by tax ID, keeping the order in which each ID is first seen.
     * Summary and document-level taxes are computed once on the group's total; every other tax is
     * computed line by line. Rounding can therefore differ from taxing the sum. Net and gross are
     * derived from the overall sum of rounded lines, so with tax included the gross is that sum
     * and the net is that sum less the tax.
     */
    public static SalesTaxBreakdown forOrderLines(Properties ctx, List<Line> lines,
        boolean priceIncludesTax, int dec)
    {
        Map<Integer,List<BigDecimal>> grouped=new LinkedHashMap<>();
        BigDecimal gross=BigDecimal.ZERO;
        for (Line line:lines)
        {
            BigDecimal amount=line.amount.setScale(dec,RoundingMode.HALF_UP);
            gross=gross.add(amount);
            if (!grouped.containsKey(line.taxId)) grouped.put(line.taxId,new ArrayList<>());
            grouped.get(line.taxId).add(amount);
        }
        List<Component> totalComponents=new ArrayList<>();
        BigDecimal tax=BigDecimal.ZERO;
        for (Map.Entry<Integer,List<BigDecimal>> entry:grouped.entrySet())
        {
            MTax total=MTax.get(ctx,entry.getKey());
            BigDecimal groupGross=BigDecimal.ZERO;
            for (BigDecimal amount:entry.getValue()) groupGross=groupGross.add(amount);
            if (total.isSummary() || total.isDocumentLevel())
            {
                SalesTaxBreakdown summary=fromDocumentAmount(
                    total,groupGross,priceIncludesTax,dec);
                totalComponents.addAll(summary.components);
                tax=tax.add(summary.tax);
            }
            else
            {
                for (BigDecimal amount:entry.getValue())
                {
                    SalesTaxBreakdown line=fromDocumentAmount(
                        total,amount,priceIncludesTax,dec);
                    totalComponents.addAll(line.components);
                    tax=tax.add(line.tax);
                }
            }
        }
        return new SalesTaxBreakdown(priceIncludesTax
            ? gross.subtract(tax):gross,tax,priceIncludesTax
            ? gross:gross.add(tax),totalComponents);
    }

    /**
     * One tax's share of a breakdown: its rate, the base it was taken from, and the tax amount
     * rounded to the document precision.
     */
    public static final class Component
    {
        public final int taxId;
        public final BigDecimal rate;
        public final BigDecimal base;
        public final BigDecimal amount;

        private Component(MTax tax,BigDecimal base,BigDecimal amount)
        {
            this.taxId=tax.getC_Tax_ID();
            this.rate=tax.getRate();
            this.base=base;
            this.amount=amount;
        }
    }

    public final BigDecimal net;
    public final BigDecimal tax;
    public final BigDecimal gross;
    public final List<Component> components;

    /**
     * The list is wrapped, not copied, so callers must not keep changing the list they pass in.
     */
    private SalesTaxBreakdown(BigDecimal net,BigDecimal tax,BigDecimal gross,List<Component> components)
    {
        this.net=net; this.tax=tax; this.gross=gross;
        this.components=Collections.unmodifiableList(components);
    }

    /** Resolves the single sales tax applicable to a product and destination. */
    public static int resolveTax(Properties ctx,int productId,Timestamp date,
        int orgId,int warehouseId,int partnerLocationId,String trxName)
    {
        // Passes charge 0, the same date for both dates, the same partner location for both
        // locations, and true for a sales transaction. Any non-positive result means no tax was
        // found, and the method throws.
        int taxId=Tax.get(ctx,productId,0,date,date,orgId,warehouseId,
            partnerLocationId,partnerLocationId,true,trxName);
        if (taxId<=0)
            throw new AdempiereException(
                "No se encontr\u00f3 un impuesto para el producto y destino de la venta.");
        return taxId;
    }

    /**
     * Returns price x quantity x (100 - discount%) / 100, rounded to the
     * currency precision.
     */
    public static BigDecimal discountedLine(BigDecimal price,BigDecimal quantity,
        BigDecimal discountPercent,int precision)
    {
        // The discount must lie between 0 and 100 inclusive. A negative precision is rejected
        // before it can reach divide.
        if (price==null || quantity==null || discountPercent==null || precision<0
            || discountPercent.signum()<0
            || discountPercent.compareTo(new BigDecimal("100"))>0)
            throw new IllegalArgumentException(
                "Precio, cantidad, descuento o precisi\u00f3n inv\u00e1lidos.");
        // Rounds only once, at the end. For example, price 10.00, quantity 3 and discount 15 give
        // 30 × 85 / 100 = 25.50.
        return price.multiply(quantity)
            .multiply(new BigDecimal("100").subtract(discountPercent))
            .divide(new BigDecimal("100"),precision,RoundingMode.HALF_UP);
    }

    public static SalesTaxBreakdown fromDocumentAmount(Properties ctx,int taxId,
        BigDecimal amount,boolean priceIncludesTax,int dec)
    {
        return fromDocumentAmount(MTax.get(ctx,taxId),amount,priceIncludesTax,dec);
    }

    /** A summary with any child of tax indicator 23 is an additional-tax summary. */
    public static boolean isAdditionalTaxSummary(MTax tax)
    {
        // A non-summary tax is never an additional-tax summary, and neither is a summary without
        // children. The indicator is trimmed, so padded values still match.
        if (!tax.isSummary()) return false;
        for (MTax child:tax.getChildTaxes(false))
        {
            String indicator=child.getTaxIndicator();
            if (indicator!=null && "23".equals(indicator.trim())) return true;
        }
        return false;
    }

    /**
     * Builds every tax component from one rounded document amount.
     */
    public static SalesTaxBreakdown fromDocumentAmount(MTax tax,BigDecimal amount,
        boolean priceIncludesTax,int dec)
    {
        // The amount is rounded once here, so every later step works on the amount as the document
        // shows it.
        if (tax==null || tax.get_ID()<=0 || amount==null || dec<0)
            throw new AdempiereException("Falta el impuesto o el importe de la venta.");
        amount=amount.setScale(dec,RoundingMode.HALF_UP);
        List<Component> components=new ArrayList<>();
        // For a single tax, the one component carries the whole tax. Its base is the net, which
        // equals the amount when tax is not included.
        if (!tax.isSummary())
        {
            BigDecimal taxAmount=tax.calculateTax(amount,priceIncludesTax,dec);
            BigDecimal net=priceIncludesTax ? amount.subtract(taxAmount):amount;
            components.add(new Component(tax,net,taxAmount));
            return new SalesTaxBreakdown(net,taxAmount,priceIncludesTax?
                amount:amount.add(taxAmount),components);
        }

        MTax[] children=tax.getChildTaxes(false);
        // For a plain summary, each child is taxed on the full amount on its own. With tax
        // included, each component's base is the amount less that child's own tax, not less the
        // combined tax.
        if (!isAdditionalTaxSummary(tax))
        {
            BigDecimal total=BigDecimal.ZERO;
            for (MTax child:children)
            {
                BigDecimal childTax=child.calculateTax(amount,priceIncludesTax,dec);
                total=total.add(childTax);
                components.add(new Component(child,priceIncludesTax?
                    amount.subtract(childTax):amount,childTax));
            }
            return new SalesTaxBreakdown(priceIncludesTax
                ? amount.subtract(total):amount,total,priceIncludesTax?
                amount:amount.add(total),components);
        }

        // Sorting a copy leaves the array from getChildTaxes in its original order. Ascending IDs
        // fix which child comes last and takes the rounding remainder.
        children=children.clone();
        Arrays.sort(children,Comparator.comparingInt(PO::get_ID));
        // The net keeps 12 extra digits, so the child taxes and the total tax are rounded only
        // once each. Example: 120.00 with children taxing 1 at 0.18 and 0.02 gives a factor of
        // 1.20, a net of 100, a total tax of 20.00 and a remaining net of 100.00.
        BigDecimal net=priceIncludesTax
            ? amount.divide(grossFactor(children),dec+12,RoundingMode.HALF_UP)
            : amount;
        BigDecimal totalTax=amount.subtract(net).setScale(dec,RoundingMode.HALF_UP);
        BigDecimal remainingNet=amount.subtract(totalTax);
        BigDecimal applied=BigDecimal.ZERO,cumulativeUnrounded=BigDecimal.ZERO;
        for (int i=0;i<children.length;i++)
        {
            MTax child=children[i];
            if (priceIncludesTax)
            {
                // Each component's tax is the rounded running total minus the amount already
                // applied, and the last child takes whatever remains of totalTax. In the example,
                // the first child gets 18.00 and the last gets 20.00 − 18.00 = 2.00, so the
                // components always add up to the total tax.
                cumulativeUnrounded=cumulativeUnrounded.add(
                    child.calculateTax(net,false,dec+12));
                BigDecimal cumulative=i==children.length-1 ? totalTax
                    : cumulativeUnrounded.setScale(dec,RoundingMode.HALF_UP);
                components.add(new Component(child,remainingNet,cumulative.subtract(applied)));
                applied=cumulative;
            }
            else
            {
                // Without tax included, totalTax is zero, so remainingNet equals the amount, and
                // each child's tax is rounded on its own.
                BigDecimal childTax=child.calculateTax(net,false,dec);
                applied=applied.add(childTax);
                components.add(new Component(child,remainingNet,childTax));
            }
        }
        return new SalesTaxBreakdown(remainingNet,applied,priceIncludesTax?
            amount:amount.add(applied),components);
    }

    /** Converts a gross amount into the document amount for the given tax-included flag. */
    public static BigDecimal documentAmountFromGross(Properties ctx,int taxId,
        BigDecimal gross,boolean priceIncludesTax,int dec)
    {
        // A tax-included document amount is the gross itself. Otherwise the gross is divided by
        // the factor; for example, 118.00 with a factor of 1.18 gives 100.00. For any summary, all
        // of its children go into the factor.
        if (priceIncludesTax) return gross.setScale(dec,RoundingMode.HALF_UP);
        MTax tax=MTax.get(ctx,taxId);
        if (tax.get_ID()<=0) throw new AdempiereException("Falta el impuesto de la venta.");
        return gross.divide(grossFactor(tax.isSummary()?tax.getChildTaxes(false):
            new MTax[]{tax}),dec,RoundingMode.HALF_UP);
    }

    /**
     * The factor is 1 plus each child's tax on an amount of 1, taken at scale 12, so an empty
     * array gives 1. A total of zero or less is rejected, which prevents division by zero or a
     * negative divisor.
     */
    private static BigDecimal grossFactor(MTax[] children)
    {
        BigDecimal factor=BigDecimal.ZERO;
        for (MTax child:children) factor=factor.add(child.calculateTax(BigDecimal.ONE,false,12));
        BigDecimal total=BigDecimal.ONE.add(factor);
        if (total.signum()<=0)
            throw new AdempiereException("La configuraci\u00f3n de impuesto no permite convertir el precio bruto.");
        return total;
    }
}
