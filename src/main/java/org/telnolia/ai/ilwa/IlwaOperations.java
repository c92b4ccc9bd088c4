/*
 * Checks a sales order, purchase order or POS context held in an immutable Context snapshot and
 * returns Spanish advice, lists unexpired lots a sale line can draw from, and maps native error
 * text to advice. inspect combines checks on the snapshot's values map with database lookups. Each
 * lookup first requires role read access to the table and its columns, then queries through the
 * role's access filter. report turns the advice into at most three next steps. All members are
 * static and keep no mutable state; the Properties argument supplies client and role.
 */
package org.telnolia.ai.ilwa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Static utility holder; the private constructor blocks instantiation.
 */
public final class IlwaOperations {
	/**
	 * Only these two table names pass validContext; any other table makes inspect return
	 * INVALID_CONTEXT and lotChoices return an empty list.
	 */
	public static final String ORDER = "C_Order"; public static final String POS = "POS";
	public enum Severity { ERROR, WARNING, INFO }
	/**
	 * Immutable finding: severity, a code, the column it targets, a user message and an optional
	 * suggestion, which every path here leaves null.
	 */
	public static final class Advice { public final Severity severity; public final String code, target, message, suggestedValue;
		public Advice(Severity s, String code, String target, String message, String suggestion){ severity=s; this.code=code; this.target=target; this.message=message; suggestedValue=suggestion; } }
	public static final class Report { public final List<Advice> advice; public final List<String> nextSteps;
		/**
		 * Copies both lists before wrapping them, so later changes to the caller's lists do not
		 * show through the report.
		 */
		private Report(List<Advice> a, List<String> n){ advice=Collections.unmodifiableList(new ArrayList<Advice>(a)); nextSteps=Collections.unmodifiableList(new ArrayList<String>(n)); } }
	public static final class LotChoice { public final int attributeSetInstanceId; public final String label; public final BigDecimal availableQty; public final Timestamp guaranteeDate;
		private LotChoice(int id, String l, BigDecimal q, Timestamp g){ attributeSetInstanceId=id; label=l; availableQty=q; guaranteeDate=g; } }
	public static final class Context { public final String table; public final String window; public final int orderId; public final int recordId; public final int productId; public final int priceListId; public final int warehouseId; public final BigDecimal qty, price; public final Timestamp dateOrdered, datePromised; public final Map<String,String> currentValues;
		/**
		 * Clones both timestamps and copies the values map into an unmodifiable LinkedHashMap,
		 * keeping key order; a null map becomes empty. The map also carries control keys read
		 * elsewhere: "surface", "request", "IsSOTrx", "mandatory:<col>" and "missing:<col>".
		 */
		public Context(String table,String window,int orderId,int recordId,int productId,int pl,int wh,BigDecimal qty,BigDecimal price,Timestamp dateOrdered,Timestamp datePromised,Map<String,String> current){ this.table=table; this.window=window; this.orderId=orderId; this.recordId=recordId; this.productId=productId; priceListId=pl; warehouseId=wh; this.qty=qty; this.price=price; this.dateOrdered=dateOrdered==null?null:(Timestamp)dateOrdered.clone(); this.datePromised=datePromised==null?null:(Timestamp)datePromised.clone(); currentValues=Collections.unmodifiableMap(new LinkedHashMap<String,String>(current==null?Collections.<String,String>emptyMap():current)); } }
	private IlwaOperations(){}
	/**
	 * An invalid context returns at once with report(null, ...), so nextSteps holds only that one
	 * message. A hidden order returns its own single advice, but with the standard steps appended.
	 * SecurityException from requireColumns inside visibleOrder is not caught here and reaches the
	 * caller.
	 */
	public static Report inspect(Properties p, Context c){ List<Advice> a=new ArrayList<Advice>(); if(!validContext(p,c)) return report(null,advice("INVALID_CONTEXT","table","El contexto no pertenece a Nota de venta, Orden de compra ni POS.")); boolean purchase=purchase(c); if(c.orderId>0 && !visibleOrder(p,c.orderId,purchase)) return report(c,advice("ORDER_NOT_VISIBLE","C_Order_ID","El pedido no est\u00e1 disponible para el rol, organizaci\u00f3n y empresa actuales."));
		// A "LINE" surface switches from header checks (dates, partner, warehouse, price list) to
		// line checks (product, quantity, price).
		mandatory(c,a); boolean line="LINE".equalsIgnoreCase(c.currentValues.get("surface"));
		if(!POS.equals(c.table)&&!line&&c.dateOrdered==null) a.add(error("DATE_ORDERED_REQUIRED","DateOrdered","Ingrese la fecha del documento."));
		if(!POS.equals(c.table)&&!line&&c.datePromised!=null&&c.dateOrdered!=null&&c.datePromised.before(c.dateOrdered)) a.add(error("PROMISED_BEFORE_ORDER","DatePromised","La fecha prometida no puede ser anterior a la fecha del documento."));
		// errorOnce is used because a mandatory entry for C_BPartner_ID may already have flagged
		// this column. blank treats "0" as empty, so an unset id string counts as missing.
		if(!POS.equals(c.table)&&!line&&blank(c.currentValues.get("C_BPartner_ID"))) errorOnce(a,"PARTNER_REQUIRED","C_BPartner_ID",purchase?"Seleccione un proveedor.":"Seleccione un cliente.");
		// Applies to POS too, since only the line surface skips it.
		if(!line&&c.warehouseId<=0) a.add(error("WAREHOUSE_REQUIRED","M_Warehouse_ID","Seleccione una bodega."));
		if(!line&&c.priceListId<=0) a.add(error("PRICE_LIST_REQUIRED","M_PriceList_ID","Seleccione una lista de precios."));
		// A charge id in the values map stands in for a product, so a charge-only line passes.
		if(line&&c.productId<=0&&blank(c.currentValues.get("C_Charge_ID"))) a.add(error("PRODUCT_REQUIRED","M_Product_ID","Seleccione un producto o cargo."));
		// A null quantity gives only QTY_REQUIRED, and the signum check gives QTY_INVALID for zero
		// or negative values. A null price is accepted; only a negative one is an error.
		if(line&&c.qty==null) a.add(error("QTY_REQUIRED","QtyOrdered","Ingrese una cantidad.")); if(line&&c.qty!=null&&c.qty.signum()<=0) a.add(error("QTY_INVALID","QtyOrdered","La cantidad debe ser mayor que cero.")); if(line&&c.price!=null&&c.price.signum()<0) a.add(error("PRICE_INVALID","PriceActual","El precio no puede ser negativo."));
		// Only a warning and only on sales product lines: a zero price on a purchase or charge
		// line is not flagged.
		if(line&&!purchase&&c.productId>0&&c.price!=null&&c.price.signum()==0) a.add(new Advice(Severity.WARNING,"ZERO_SALES_PRICE","PriceActual","Revise que el precio cero sea intencional.",null));
		// Runs on both surfaces whenever a price list id is set. For a sale it requires
		// IsSOPriceList='Y'; for a purchase, 'N'.
		if(c.priceListId>0&&!priceListMatches(p,c.priceListId,purchase)) a.add(error("PRICE_LIST_PURPOSE","M_PriceList_ID",purchase?"La lista debe ser de compras.":"La lista debe ser de ventas."));
		// Completion is checked only when the values map has request=COMPLETE. An unsaved order
		// (id <= 0) needs saving first; a saved one needs at least one active line with a product
		// or charge.
		if(completionRequested(c)&&c.orderId<=0) a.add(error("ORDER_REQUIRED_FOR_COMPLETE","DocAction","Guarde el pedido y vuelva a revisar antes de completar."));
		if(completionRequested(c)&&c.orderId>0&&!hasVisibleLines(p,c.orderId)) a.add(error("ORDER_LINES_REQUIRED","DocAction","Agregue y guarde al menos una l\u00ednea antes de completar."));return report(c,a);} 
	/**
	 * Purchases never get lot choices. Every table and column the query touches must be readable
	 * by the role, or a SecurityException is thrown before any query runs.
	 */
	public static List<LotChoice> lotChoices(Properties p,Context c){ if(!validLotRequest(p,c)||purchase(c)) return Collections.emptyList(); for(String t:new String[]{"M_Storage","M_Locator","M_AttributeSetInstance","M_Product"}) AssistantSecurity.requireTableRead(p,MTable.get(p,t).getAD_Table_ID()); requireColumns(p,"M_Storage","M_AttributeSetInstance_ID","QtyOnHand","QtyReserved","M_Locator_ID","M_Product_ID","AD_Client_ID","IsActive"); requireColumns(p,"M_Locator","M_Locator_ID","AD_Client_ID","M_Warehouse_ID","IsActive"); requireColumns(p,"M_AttributeSetInstance","M_AttributeSetInstance_ID","Description","Lot","SerNo","GuaranteeDate","M_AttributeSet_ID","AD_Client_ID","IsActive"); requireColumns(p,"M_Product","M_Product_ID","M_AttributeSet_ID","AD_Client_ID");
		// Unexpired lots of the product in the warehouse, role-scoped, summed per lot and capped at 20
		String sql="SELECT s.M_AttributeSetInstance_ID AS AsiId,COALESCE(NULLIF(a.Description,''),NULLIF(a.Lot,''),NULLIF(a.SerNo,''),CAST(s.M_AttributeSetInstance_ID AS VARCHAR)) AS LotLabel,(s.QtyOnHand-s.QtyReserved) AS Available,a.GuaranteeDate FROM M_Storage s,M_Locator l,M_AttributeSetInstance a,M_Product p WHERE s.M_Locator_ID=l.M_Locator_ID AND l.AD_Client_ID=s.AD_Client_ID AND a.M_AttributeSetInstance_ID=s.M_AttributeSetInstance_ID AND a.AD_Client_ID=s.AD_Client_ID AND p.M_Product_ID=s.M_Product_ID AND p.AD_Client_ID=s.AD_Client_ID AND p.M_AttributeSet_ID=a.M_AttributeSet_ID AND s.AD_Client_ID=? AND s.M_Product_ID=? AND l.M_Warehouse_ID=? AND s.M_AttributeSetInstance_ID>0 AND s.IsActive='Y' AND l.IsActive='Y' AND a.IsActive='Y' AND (a.GuaranteeDate IS NULL OR a.GuaranteeDate>=CURRENT_DATE) "; Map<Integer,LotChoice> rows=new LinkedHashMap<Integer,LotChoice>(); if(!productVisible(p,c.productId)) return Collections.emptyList(); sql=role(p).addAccessSQL(sql,"s",true,false); sql="SELECT scoped.AsiId,scoped.LotLabel,SUM(scoped.Available),scoped.GuaranteeDate FROM ("+sql+") scoped GROUP BY scoped.AsiId,scoped.LotLabel,scoped.GuaranteeDate HAVING SUM(scoped.Available)>=? ORDER BY scoped.GuaranteeDate ASC NULLS LAST,scoped.AsiId FETCH FIRST 20 ROWS ONLY"; try(PreparedStatement st=DB.prepareStatement(sql,null)){st.setQueryTimeout(3);st.setInt(1,Env.getAD_Client_ID(p));st.setInt(2,c.productId);st.setInt(3,c.warehouseId);st.setBigDecimal(4,c.qty);try(ResultSet r=st.executeQuery()){while(r.next()){int id=r.getInt(1);BigDecimal q=r.getBigDecimal(3);LotChoice old=rows.get(id);rows.put(id,new LotChoice(id,r.getString(2),old==null?q:old.availableQty.add(q),r.getTimestamp(4)));}}
		}catch(Exception ex){throw new IllegalStateException("No se pudieron consultar los lotes disponibles de Ilwa",ex);}List<LotChoice> out=new ArrayList<LotChoice>(); for(LotChoice l:rows.values()) if(l.availableQty.compareTo(c.qty)>=0&&out.size()<20) out.add(l); out.retainAll(visibleAsis(p,out)); return out; }
	/**
	 * Re-runs the full lotChoices query, so an id is valid only if it is among the current at most
	 * 20 choices for this product, warehouse and quantity. An id of zero or less is rejected
	 * without a query.
	 */
	public static boolean validateLot(Properties p,Context c,int id){if(id<=0)return false;for(LotChoice l:lotChoices(p,c))if(l.attributeSetInstanceId==id)return true;return false;}
	/**
	 * Lower-cases with Locale.ROOT and tests the keywords in a fixed order, so the first match
	 * wins. For example, "No hay stock para el lote" becomes a lot error, not a stock error. The
	 * (?s) flag lets the word-bounded "asi" match across line breaks. A null message falls through
	 * to the generic advice.
	 */
	public static Advice explainError(String m){String s=m==null?"":m.toLowerCase(Locale.ROOT); if(s.contains("lote")||s.matches("(?s).*\\basi\\b.*")||s.contains("atributo")||s.contains("attribute")) return error("NATIVE_LOT_ERROR","M_AttributeSetInstance_ID","El sistema inform\u00f3 un problema de lote o atributos; seleccione un lote v\u00e1lido y revise la cantidad."); if(s.contains("stock")||s.contains("inventario")) return error("NATIVE_STOCK_ERROR","M_Warehouse_ID","El sistema inform\u00f3 falta de stock; revise bodega, cantidad y lote."); if(s.contains("fecha")||s.contains("date")) return error("NATIVE_DATE_ERROR","DatePromised","El sistema inform\u00f3 un problema de fecha; revise las fechas del documento."); if(s.contains("precio")||s.contains("price")) return error("NATIVE_PRICE_ERROR","PriceActual","El sistema inform\u00f3 un problema de precio; revise precio y lista."); return new Advice(Severity.ERROR,"NATIVE_OPERATION_ERROR","","El sistema no pudo completar la operaci\u00f3n. Revise los datos indicados por los controles nativos y vuelva a intentar.",null);} 
	/**
	 * POS contexts need only a role; order contexts also need read access to C_Order. A
	 * SecurityException from either check returns false instead of propagating.
	 */
	private static boolean validContext(Properties p,Context c){if(p==null||Env.getAD_Client_ID(p)<=0||c==null||!(ORDER.equals(c.table)||POS.equals(c.table)))return false;try{AssistantSecurity.requireRole(p);if(ORDER.equals(c.table))AssistantSecurity.requireTableRead(p,MTable.get(p,ORDER).getAD_Table_ID());return true;}catch(SecurityException e){return false;}}
	/**
	 * Lot lookup also needs a product, a visible active warehouse and a positive quantity, since
	 * the quantity is the HAVING threshold.
	 */
	private static boolean validLotRequest(Properties p,Context c){return validContext(p,c)&&c.productId>0&&c.warehouseId>0&&c.qty!=null&&c.qty.signum()>0&&warehouseVisible(p,c.warehouseId);} 
	/**
	 * Each helper first requires the filter columns to be readable, then delegates to exists. The
	 * order and price list helpers add an IsSOTrx or IsSOPriceList filter of 'Y' for sales and 'N'
	 * for purchases.
	 */
	private static boolean visibleOrder(Properties p,int id,boolean purchase){requireColumns(p,"C_Order","C_Order_ID","AD_Client_ID","IsActive","IsSOTrx"); return exists(p,"C_Order","C_Order_ID",id," AND IsSOTrx='"+(purchase?"N":"Y")+"'");} private static boolean warehouseVisible(Properties p,int id){requireColumns(p,"M_Warehouse","M_Warehouse_ID","AD_Client_ID","IsActive"); return exists(p,"M_Warehouse","M_Warehouse_ID",id,"");} private static boolean productVisible(Properties p,int id){requireColumns(p,"M_Product","M_Product_ID","AD_Client_ID","IsActive"); return exists(p,"M_Product","M_Product_ID",id,"");} private static boolean priceListMatches(Properties p,int id,boolean purchase){requireColumns(p,"M_PriceList","M_PriceList_ID","AD_Client_ID","IsActive","IsSOPriceList"); return exists(p,"M_PriceList","M_PriceList_ID",id," AND IsSOPriceList='"+(purchase?"N":"Y")+"'");}
	/**
	 * Returns true if any active row of the current client matches after the role access filter is
	 * applied. The table-read check runs before the try block, so its SecurityException propagates
	 * unwrapped. Failures inside the query are rethrown as IllegalStateException.
	 */
	private static boolean exists(Properties p,String t,String k,int id,String extra){AssistantSecurity.requireTableRead(p,MTable.get(p,t).getAD_Table_ID());String sql="SELECT "+k+" FROM "+t+" WHERE "+k+"=? AND AD_Client_ID=? AND IsActive='Y'"+extra;try(PreparedStatement st=DB.prepareStatement(role(p).addAccessSQL(sql,t,true,false),null)){st.setQueryTimeout(3);st.setInt(1,id);st.setInt(2,Env.getAD_Client_ID(p));try(ResultSet r=st.executeQuery()){return r.next();}}catch(Exception e){throw new IllegalStateException("No se pudo validar el contexto operativo de Ilwa",e);}}
	/**
	 * Resolves each column name through AD_Column for this table, then checks column read access.
	 * A missing or inactive column raises SecurityException, just as denied access does.
	 */
	private static MRole role(Properties p){return MRole.getDefault(p,false);} private static void requireColumns(Properties p,String t,String... cols){int tab=MTable.get(p,t).getAD_Table_ID();AssistantSecurity.requireTableRead(p,tab);for(String col:cols){int id=DB.getSQLValueEx(null,"SELECT AD_Column_ID FROM AD_Column WHERE AD_Table_ID=? AND ColumnName=? AND IsActive='Y'",tab,col);if(id<=0)throw new SecurityException("La columna requerida no est\u00e1 disponible.");AssistantSecurity.requireColumnRead(p,tab,id);}}
	/**
	 * Builds one placeholder per lot; parameter 1 is the client, so with three lots the query ends
	 * "IN (?,?,?)" and the ids bind to indexes 2 to 4. It returns the same LotChoice instances, so
	 * retainAll in lotChoices, which matches by identity, keeps the caller's date ordering.
	 */
	private static List<LotChoice> visibleAsis(Properties p,List<LotChoice> rows){if(rows.isEmpty())return rows;AssistantSecurity.requireTableRead(p,MTable.get(p,"M_AttributeSetInstance").getAD_Table_ID());requireColumns(p,"M_AttributeSetInstance","M_AttributeSetInstance_ID","AD_Client_ID","IsActive");StringBuilder sql=new StringBuilder("SELECT M_AttributeSetInstance_ID FROM M_AttributeSetInstance WHERE AD_Client_ID=? AND IsActive='Y' AND M_AttributeSetInstance_ID IN (");for(int i=0;i<rows.size();i++)sql.append(i==0?"?":",?");sql.append(')');List<LotChoice> out=new ArrayList<LotChoice>();try(PreparedStatement st=DB.prepareStatement(role(p).addAccessSQL(sql.toString(),"M_AttributeSetInstance",true,false),null)){st.setQueryTimeout(3);st.setInt(1,Env.getAD_Client_ID(p));for(int i=0;i<rows.size();i++)st.setInt(i+2,rows.get(i).attributeSetInstanceId);try(ResultSet r=st.executeQuery()){while(r.next())for(LotChoice l:rows)if(l.attributeSetInstanceId==r.getInt(1))out.add(l);}}catch(Exception e){throw new IllegalStateException("No se pudieron validar los lotes de Ilwa",e);}return out;}
	/**
	 * The lines check reuses exists keyed on C_Order_ID, so any single active product or charge
	 * line is enough.
	 */
	private static boolean completionRequested(Context c){return "COMPLETE".equalsIgnoreCase(c.currentValues.get("request"));} private static boolean hasVisibleLines(Properties p,int id){requireColumns(p,"C_OrderLine","C_Order_ID","AD_Client_ID","IsActive","M_Product_ID","C_Charge_ID");return exists(p,"C_OrderLine","C_Order_ID",id," AND (M_Product_ID>0 OR C_Charge_ID>0)");}
	// "mandatory:<column>" entries carry the field label; the column is missing when flagged via "missing:<column>" or empty
	private static void mandatory(Context c,List<Advice> a){for(Map.Entry<String,String> e:c.currentValues.entrySet()) if(e.getKey().startsWith("mandatory:")){String col=e.getKey().substring(10);if("Y".equals(c.currentValues.get("missing:"+col))||mandatoryMissing(c.currentValues.get(col)))errorOnce(a,"MANDATORY_VALUE_REQUIRED",col,"Ingrese "+(mandatoryMissing(e.getValue())?col:e.getValue())+".");}}
	/**
	 * Next steps begin with up to three ERROR messages, in advice order. With a context, standard
	 * steps then fill the rest without duplicates; two errors, for example, add only the first
	 * standard step. Warnings never become steps. The standard list depends on the context: POS,
	 * then a line surface, then the document header.
	 */
	private static boolean purchase(Context c){return "N".equalsIgnoreCase(c.currentValues.get("IsSOTrx"));} private static boolean blank(String s){return s==null||s.trim().isEmpty()||"0".equals(s.trim());} private static boolean mandatoryMissing(String s){return s==null||s.trim().isEmpty();} private static void errorOnce(List<Advice> a,String code,String target,String message){for(Advice x:a)if(target.equals(x.target))return;a.add(error(code,target,message));} private static Advice error(String code,String target,String msg){return new Advice(Severity.ERROR,code,target,msg,null);} private static Report report(Context c,List<Advice> a){List<String> n=new ArrayList<String>();for(Advice x:a)if(x.severity==Severity.ERROR&&n.size()<3)n.add(x.message);if(c!=null)for(String s:standardSteps(c))if(n.size()<3&&!n.contains(s))n.add(s);return new Report(a,n);} private static List<Advice> advice(String code,String target,String msg){return Collections.singletonList(error(code,target,msg));} private static List<String> standardSteps(Context c){ if(POS.equals(c.table))return Arrays.asList("Revise el cliente.","Agregue y revise los productos.","Contin\u00fae con el cobro usando los controles nativos."); if("LINE".equalsIgnoreCase(c.currentValues.get("surface")))return Arrays.asList("Seleccione el producto.","Revise cantidad y precio.","Guarde la l\u00ednea con los controles nativos."); return Arrays.asList("Seleccione el cliente o proveedor.","Agregue las l\u00edneas del documento.","Revise y guarde el documento con los controles nativos."); }
}
