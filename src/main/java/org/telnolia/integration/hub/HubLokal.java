/*
 * Imports confirmed Somos Lokal sub-orders as draft sales orders, using one transaction per order.
 * A connection's settings are a small JSON profile: profile checks its shape and validateProfile
 * resolves it against the database. execution reloads the connection, repeats those checks with
 * every permission the import needs and returns it, and same compares that reload with the copy a
 * run started from, so any change stops the import. run claims a lease, lists orders and passes
 * each eligible sale to document, which locks on the order key, skips orders already linked and
 * otherwise builds the order through create. Result gathers per-order outcomes and renders an
 * escaped HTML report later, after checking permissions again.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.compiere.model.MBPartner;
import org.compiere.model.MCurrency;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPriceList;
import org.compiere.model.MProduct;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor prevents instances, and Connector is the part
 * exposed through the hub connector interface.
 */
public final class HubLokal {
	/**
	 * process looks up the active AD_Process row by this class name.
	 */
	public static final String PROCESS="org.telnolia.process.commercial.ImportLokalOrders";
	public static final String BASE_URL="https://api.somoslokal.cl";
	/**
	 * Keys are the only numeric settings profile accepts, and values are the labels shown in
	 * messages. LinkedHashMap keeps insertion order, so the completeness loop in validateProfile
	 * reports the first missing key in the order listed here.
	 */
	private static final Map<String,String>FIELDS=new LinkedHashMap<String,String>();
	static{
		FIELDS.put("C_DocTypeTarget_ID","Documento de nota de venta");
		FIELDS.put("M_PriceList_ID","Lista de venta CLP sin IVA incluido");
		FIELDS.put("M_Warehouse_ID","Bodega");
		FIELDS.put("SalesRep_ID","Vendedor");
		FIELDS.put("C_BPartner_ID","Cliente facturable · Somos Lokal");}
	private HubLokal(){}
	/**
	 * Callers receive a read-only view, so the static map cannot be modified through it.
	 */
	public static Map<String,String>fields(){return Collections.unmodifiableMap(FIELDS);}
	/**
	 * Accepts only a JSON object of at most 4000 characters whose keys are FIELDS entries or
	 * MakerID. Each FIELDS value must be a JSON number that is an exact non-negative int: 12
	 * passes, while 1.5, -3 or a value above Integer.MAX_VALUE fail. MakerID must be a string
	 * already in the form LokalSale.id returns for it. Any parse or check error, including
	 * ArithmeticException from intValueExact, becomes one generic IllegalArgumentException.
	 * Missing keys pass here; completeness is enforced only by validateProfile with execute set.
	 */
	public static JSONObject profile(String settings){try{if(settings==null||settings.length()>4000)throw new IllegalArgumentException();JSONObject p=new JSONObject(settings);for(String key:p.keySet()){if(FIELDS.containsKey(key)){Object raw=p.get(key);if(!(raw instanceof Number)||new java.math.BigDecimal(raw.toString()).intValueExact()<0)throw new IllegalArgumentException();}else if("MakerID".equals(key)){if(!(p.get(key) instanceof String)||!p.getString(key).equals(LokalSale.id(p.get(key))))throw new IllegalArgumentException();}else throw new IllegalArgumentException();}return p;}
		catch(RuntimeException invalid){throw new IllegalArgumentException("Revisa la marca y los parámetros fijos de Somos Lokal.");}}
	/**
	 * Business partner and sales rep lookups list active records of the caller's client, with
	 * partners limited to customers. Every other FIELDS key is delegated to
	 * HubSalesProfile.choices.
	 */
	public static Map<Integer,String>choices(Properties ctx,String key,String search,int selected){
		if(!FIELDS.containsKey(key))throw new IllegalArgumentException("Parámetro de Somos Lokal no disponible.");
		if(!"C_BPartner_ID".equals(key)&&!"SalesRep_ID".equals(key))return HubSalesProfile.choices(ctx,key,search,selected);
		return AssistantSecurity.readAuthorized(ctx,()->{boolean customer="C_BPartner_ID".equals(key);String table=customer?"C_BPartner":"AD_User";String id=customer?"C_BPartner_ID":"AD_User_ID";
			HubPolicy.requireAdministrator(ctx);HubPolicy.columns(ctx,table,false,id,"Name","IsActive","AD_Client_ID","AD_Org_ID");
			if(customer)HubPolicy.columns(ctx,table,false,"IsCustomer");
			AssistantSecurity.requireTableRead(ctx,HubPolicy.table(table));
			// The selected id both passes the filter and sorts first, so the current value stays
			// listed even when the search text excludes it. Name and then id give a stable order
			// for the remaining rows, capped at 101.
			String sql=HubPolicy.access(HubPolicy.require(ctx,false),"SELECT "+id+",Name FROM adempiere."+table+" WHERE AD_Client_ID=? AND IsActive='Y' "+(customer?"AND IsCustomer='Y' ":"")+"AND (Name ILIKE ? OR "+id+"=?)",table)+" ORDER BY CASE WHEN "+id+"=? THEN 0 ELSE 1 END,Name,"+id+" LIMIT 101";
			// Parameters follow the placeholders: client, pattern, then the selected id twice. A
			// null search becomes "%%", which matches every name. Each row goes through
			// requireRecordRead, so a single unreadable row aborts the whole lookup instead of
			// being left out.
			Map<Integer,String>result=new LinkedHashMap<Integer,String>();try(PreparedStatement query=DB.prepareStatement(sql,null)){query.setInt(1,Env.getAD_Client_ID(ctx));query.setString(2,"%"+(search==null?"":search.trim())+"%");query.setInt(3,selected);query.setInt(4,selected);try(ResultSet records=query.executeQuery()){while(records.next()){int record=records.getInt(1);AssistantSecurity.requireRecordRead(ctx,HubPolicy.table(table),record);result.put(record,records.getString(2));}}return result;}catch(SQLException failure){throw new IllegalStateException("No se pudieron consultar los parámetros de Somos Lokal.",failure);}});}
	/**
	 * With execute false, only values already present are checked, so a partly filled profile
	 * still validates. With execute true, every FIELDS id must be positive, MakerID must be set,
	 * the context org must own the connection, and the warehouse must belong to that client and
	 * org.
	 */
	public static void validateProfile(Properties ctx,HubTypes.Connection row,boolean execute){
		JSONObject p=profile(row.settings);HubSalesProfile.validateProfile(ctx,row,false,false);int partner=p.optInt("C_BPartner_ID");
		if(partner>0){HubPolicy.columns(ctx,"C_BPartner",false,"C_BPartner_ID","IsCustomer","IsActive");AssistantSecurity.requireRecordRead(ctx,HubPolicy.table("C_BPartner"),partner);if(DB.getSQLValueEx(null,"SELECT count(*) FROM adempiere.C_BPartner WHERE C_BPartner_ID=? AND AD_Client_ID=? AND IsActive='Y' AND IsCustomer='Y'",partner,Env.getAD_Client_ID(ctx))!=1)throw new IllegalArgumentException("Selecciona un cliente facturable activo de esta empresa.");}
		// The list must be CLP and tax-excluded because create compares line totals with the
		// marketplace net amount. Each count must be exactly 1.
		if(p.optInt("M_PriceList_ID")>0){HubPolicy.columns(ctx,"M_PriceList",false,"IsTaxIncluded","C_Currency_ID");HubPolicy.columns(ctx,"C_Currency",false,"ISO_Code");if(DB.getSQLValueEx(null,"SELECT count(*) FROM adempiere.M_PriceList p JOIN adempiere.C_Currency c ON c.C_Currency_ID=p.C_Currency_ID WHERE p.M_PriceList_ID=? AND p.IsTaxIncluded='N' AND c.ISO_Code='CLP'",p.getInt("M_PriceList_ID"))!=1)throw new IllegalArgumentException("Somos Lokal requiere una lista CLP sin IVA incluido: total_amount_to_bill es neto.");}
		if(p.optInt("C_DocTypeTarget_ID")>0){HubPolicy.columns(ctx,"C_DocType",false,"DocSubTypeSO");if(DB.getSQLValueEx(null,"SELECT count(*) FROM adempiere.C_DocType WHERE C_DocType_ID=? AND DocSubTypeSO='SO'",p.getInt("C_DocTypeTarget_ID"))!=1)throw new IllegalArgumentException("Selecciona una nota de venta estándar, sin emisión automática POS.");}
		if(execute){
			for(String key:FIELDS.keySet())if(p.optInt(key)<=0)throw new IllegalArgumentException("Completa el parámetro: "+FIELDS.get(key));
			if(p.optString("MakerID").isEmpty())throw new IllegalArgumentException("Configura el maker_id de Somos Lokal.");
			if(row.orgId<=0||row.orgId!=Env.getAD_Org_ID(ctx))throw new IllegalArgumentException("Cambia a la organización propietaria de esta conexión.");
			if(DB.getSQLValueEx(null,"SELECT count(*) FROM adempiere.M_Warehouse WHERE M_Warehouse_ID=? AND AD_Client_ID=? AND AD_Org_ID=?",p.getInt("M_Warehouse_ID"),row.clientId,row.orgId)!=1)throw new IllegalArgumentException("La bodega debe pertenecer a la organización de la conexión.");}
		// The row is given the serialization of the parsed profile. Rows returned by execution
		// therefore carry settings in this form, which same compares as plain strings.
		row.settings=p.toString();}
	/**
	 * A null result from getProcessAccess counts as denied, because only Boolean.TRUE passes.
	 */
	public static int process(Properties ctx){int id=DB.getSQLValueEx(null,"SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Classname=? AND IsActive='Y'",PROCESS);if(id<=0)throw new IllegalArgumentException("Falta instalar el proceso de importación de Somos Lokal.");if(!Boolean.TRUE.equals(HubPolicy.require(ctx,true).getProcessAccess(id)))throw new SecurityException("Tu rol necesita permiso para importar notas de venta de Somos Lokal.");return id;}
	/**
	 * Every call re-reads the connection and re-checks provider, profile, links and table
	 * permissions, so a role or configuration change between calls surfaces here. C_Order and
	 * C_OrderLine need both read and write access; the lookup tables that create uses need read
	 * access only.
	 */
	public static HubTypes.Connection execution(Properties ctx,int id){return AssistantSecurity.readAuthorized(ctx,()->{HubTypes.Connection row=new HubService().get(ctx,id,false);HubPolicy.require(ctx,true);process(ctx);if(!row.active||!"LOKAL".equals(row.provider))throw new IllegalArgumentException("Selecciona una conexión activa de Somos Lokal.");validateProfile(ctx,row,true);HubSalesLinks.require(ctx);for(String table:new String[]{"C_Order","C_OrderLine"}){HubSalesProfile.readAll(ctx,table);HubSalesProfile.writeAll(ctx,table);}for(String table:new String[]{"AD_User","M_Product","M_PriceList","M_PriceList_Version","M_ProductPrice","C_Currency","C_BPartner","C_BPartner_Location"})HubSalesProfile.readAll(ctx,table);return row;});}
	/**
	 * Also checks for interruption, so every comparison is a cancellation point. Any difference in
	 * revision, credential, client, org or settings throws SecurityException, which run rethrows
	 * instead of recording, ending the whole import.
	 */
	private static void same(HubTypes.Connection expected,HubTypes.Connection actual){HubMercadoLibre.checkInterrupted();if(expected.revision!=actual.revision||expected.credentialId!=actual.credentialId||expected.clientId!=actual.clientId||expected.orgId!=actual.orgId||!expected.settings.equals(actual.settings))throw new SecurityException("La conexión de Somos Lokal cambió durante la importación.");}
	/**
	 * The reader re-validates the connection before fetching each API path and then reads with the
	 * connection's credential. A change during pagination therefore stops the import before the
	 * next request.
	 */
	public static HubTypes.TestResult run(Properties ctx,int id,Timestamp from,Timestamp to,Consumer<HubTypes.ImportProgress>progress){HubTypes.Connection row=execution(ctx,id);return run(ctx,row,from,to,progress,path->{same(row,execution(ctx,id));return LokalClient.read(HubService.requireCredential(ctx,row,false),path);});}
	/**
	 * The lease is claimed before any request, and the finally block releases it with the final
	 * outcome even after a SecurityException, when outcome is still ERROR. Per-order failures are
	 * recorded and the loop moves on, except an IOException, which leaves later orders
	 * unattempted. For example, 3 created, 1 skipped and 1 failed gives PARTIAL; all failed gives
	 * ERROR; no orders at all gives OK. The report is produced lazily through result::html.
	 */
	static HubTypes.TestResult run(Properties ctx,HubTypes.Connection row,Timestamp from,Timestamp to,Consumer<HubTypes.ImportProgress>progress,LokalClient.Reader reader){HubMercadoLibre.validateDates(from,to);same(row,execution(ctx,row.id));long started=System.currentTimeMillis();HubPolicy.record(ctx,row,true);HubPolicy.columns(ctx,"AJ_HubConnection",true,"RunLease");HubPolicy.columns(ctx,"AJ_HubAudit",true,"Action","Result","DurationMs","AJ_HubConnection_ID");String lease=UUID.randomUUID().toString();lease(ctx,row,lease,true,"STARTED",started);Result result=new Result(ctx,row);String outcome="ERROR";try{LokalClient client=new LokalClient(reader);String maker=profile(row.settings).getString("MakerID");progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.READING,0,0,0));List<JSONObject>orders=client.orders(maker,from,to);for(JSONObject order:orders){String reference=LokalSale.id(order.get("id"));try{same(row,execution(ctx,row.id));if(!LokalSale.eligible(order)){result.add(reference,"Omitida: estado no importable.",0,1);continue;}LokalSale sale=LokalSale.from(maker,order,client.products(reference));if(sale.date.before(from)||sale.date.after(to))throw new ShopifyImportErrors.Functional("La fecha de confirmación está fuera del rango solicitado.");progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.IMPORTING,result.created,result.skipped,result.failed));document(ctx,row,sale,result);}catch(SecurityException denied){throw denied;}catch(Exception failure){result.failure(reference,failure);if(failure instanceof IOException)break;}}outcome=result.failed==0?"OK":(result.created+result.skipped)>0?"PARTIAL":"ERROR";}catch(SecurityException denied){throw denied;}catch(Exception failure){result.failure("Consulta de pedidos",failure);outcome=(result.created+result.skipped)>0?"PARTIAL":"ERROR";}finally{lease(ctx,row,lease,false,outcome,started);}same(row,execution(ctx,row.id));progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.FINISHED,result.created,result.skipped,result.failed));return new HubTypes.TestResult(outcome,"Somos Lokal: "+result.created+" notas creadas, "+result.skipped+" omitidas y "+result.failed+" fallidas.",started,result::html);}
	// Claims or releases the connection's run lease and audits it in a separate transaction.
	private static void lease(Properties ctx,HubTypes.Connection row,String lease,boolean claim,String outcome,long started){String tx=Trx.createTrxName("LokalLease");Trx trx=Trx.get(tx,true);try{int changed=DB.executeUpdateEx(claim?"UPDATE adempiere.AJ_HubConnection SET RunLease=? WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND Revision=? AND IsActive='Y' AND RunLease IS NULL":"UPDATE adempiere.AJ_HubConnection SET RunLease=NULL WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND RunLease=?",claim?new Object[]{lease,row.id,row.clientId,row.revision}:new Object[]{row.id,row.clientId,lease},tx);if(changed!=1)throw new IllegalStateException("La conexión cambió o tiene otra ejecución. Revisa las notas y el estado de la conexión antes de reintentar.");HubService.audit(ctx,row.id,"RUN",outcome,claim?0:System.currentTimeMillis()-started,tx);trx.commit(true);}catch(Exception failure){trx.rollback();throw new IllegalStateException("No se pudo actualizar la reserva de Somos Lokal.",failure);}finally{trx.close();}}
	// The advisory lock serializes concurrent imports of the same order within the transaction.
	private static void document(Properties ctx,HubTypes.Connection row,LokalSale sale,Result result){String tx=Trx.createTrxName("LokalSale");Trx trx=Trx.get(tx,true);try{same(row,execution(ctx,row.id));try(PreparedStatement lock=trx.getConnection().prepareStatement("SELECT pg_advisory_xact_lock(hashtextextended(?,0))")){lock.setQueryTimeout(30);lock.setString(1,row.clientId+":Lokal:"+sale.maker+":"+sale.id);lock.execute();}
		// When a link already exists, the rollback releases the advisory lock and the sale counts
		// as skipped with the existing order id. Otherwise the order, the write check and the link
		// commit together, so a failure at any step leaves neither an order nor a link. Runtime
		// exceptions pass through unchanged so that run can still tell SecurityException apart;
		// checked exceptions are wrapped.
		int existing=HubSalesLinks.existing(ctx,row,sale.maker,Set.of(sale.id),sale.id,sale.fingerprint,tx);if(existing>0){trx.rollback();result.add(sale.id,"Omitida: ya importada; se conservó la nota existente.",existing,1);return;}MOrder order=create(ctx,row,sale,tx);same(row,execution(ctx,row.id));AssistantSecurity.requireRecordWrite(ctx,HubPolicy.table("C_Order"),order.get_ID(),tx);HubSalesLinks.record(ctx,row,sale.maker,Set.of(sale.id),sale.id,sale.fingerprint,order,tx);HubMercadoLibre.checkInterrupted();trx.commit(true);result.add(sale.id,"Creada en borrador.",order.get_ID(),0);}catch(Exception failure){trx.rollback();if(failure instanceof RuntimeException)throw(RuntimeException)failure;throw new IllegalStateException("No se pudo crear la nota de Somos Lokal.",failure);}finally{trx.close();}}
	/**
	 * The price list and partner are re-checked inside the transaction because they may have
	 * changed since validation. The chosen version is the newest active one whose ValidFrom is on
	 * or before the sale date, with the higher id breaking ties.
	 */
	private static MOrder create(Properties ctx,HubTypes.Connection row,LokalSale sale,String tx){JSONObject p=profile(row.settings);int list=p.getInt("M_PriceList_ID"),partner=p.getInt("C_BPartner_ID");MPriceList priceList=new MPriceList(ctx,list,tx);AssistantSecurity.requireRecordRead(ctx,HubPolicy.table("C_Currency"),priceList.getC_Currency_ID(),tx);MCurrency currency=new MCurrency(ctx,priceList.getC_Currency_ID(),tx);if(!"CLP".equals(currency.getISO_Code())||priceList.isTaxIncluded())throw new ShopifyImportErrors.Functional("La lista debe ser CLP sin IVA incluido.");int version=DB.getSQLValueEx(tx,"SELECT M_PriceList_Version_ID FROM adempiere.M_PriceList_Version WHERE M_PriceList_ID=? AND AD_Client_ID=? AND IsActive='Y' AND ValidFrom<=? ORDER BY ValidFrom DESC,M_PriceList_Version_ID DESC LIMIT 1",list,row.clientId,sale.date);if(version<=0)throw new ShopifyImportErrors.Functional("La lista no tiene una versión vigente para la fecha del pedido.");AssistantSecurity.requireRecordRead(ctx,HubPolicy.table("M_PriceList_Version"),version,tx);MBPartner bp=new MBPartner(ctx,partner,tx);AssistantSecurity.requireRecordRead(ctx,HubPolicy.table("C_BPartner"),partner,tx);if(!bp.isActive()||!bp.isCustomer())throw new ShopifyImportErrors.Functional("El cliente facturable dejó de estar disponible.");
		// Lines are numbered 10, 20, 30 in sale order. Each price field is set to the marketplace
		// net unit price with zero discount. A missing product or price throws, and the rollback
		// in document then discards the header too. All header dates use the sale date, and
		// POReference carries the Lokal id.
		MOrder order=new MOrder(ctx,0,tx);order.setAD_Org_ID(row.orgId);order.setIsSOTrx(true);order.setBPartner(bp);order.setC_DocTypeTarget_ID(p.getInt("C_DocTypeTarget_ID"));order.setM_Warehouse_ID(p.getInt("M_Warehouse_ID"));order.setM_PriceList_ID(list);order.setC_Currency_ID(priceList.getC_Currency_ID());order.setIsTaxIncluded(false);order.setSalesRep_ID(p.getInt("SalesRep_ID"));order.setC_BPartner_Location_ID(HubSalesDocuments.location(ctx,partner,false,tx));order.setBill_Location_ID(HubSalesDocuments.location(ctx,partner,true,tx));order.setDateOrdered(sale.date);order.setDatePromised(sale.date);order.setDateAcct(sale.date);order.setPOReference("Lokal:"+sale.id);order.setDescription("Somos Lokal · pedido "+sale.id);order.saveEx();int number=10;for(LokalSale.Line item:sale.lines){MProduct product=HubSalesDocuments.product(ctx,item.sku,tx);if(product==null)throw new ShopifyImportErrors.Functional("No se encontró un producto activo y accesible para el SKU "+ShopifyImportErrors.reference(item.sku)+".");if(!HubSalesDocuments.price(ctx,version,product,item.price,false,tx))throw new ShopifyImportErrors.Functional("El SKU "+ShopifyImportErrors.reference(item.sku)+" no tiene precio en la versión vigente de la lista.");MOrderLine line=new MOrderLine(order);line.setM_Product_ID(product.get_ID(),true);line.setLine(number);number+=10;line.setQty(item.quantity);line.setPrice(item.price);line.setPriceEntered(item.price);line.setPriceList(item.price);line.setPriceLimit(item.price);line.setDiscount(BigDecimal.ZERO);line.setDescription("Somos Lokal · línea "+item.id);line.saveEx();}
		// The reload picks up TotalLines computed from the saved lines. Scaling with UNNECESSARY
		// at precision 0 turns 15000.00 into 15000, but 15000.50 throws ArithmeticException.
		// Either that exception or a mismatch fails the order, and it is rolled back.
		order.load(tx);if(order.getTotalLines().compareTo(sale.net.setScale(currency.getStdPrecision(),RoundingMode.UNNECESSARY))!=0)throw new ShopifyImportErrors.Functional("El neto calculado en Eureka no coincide con total_amount_to_bill; se revirtió toda la nota.");return order;}
	/**
	 * Copies the context and captures the authorization stamp, so html, called later, refuses to
	 * render if permissions or the connection changed in the meantime. add counts skip 1 as
	 * skipped and anything else as created. failure logs a full diagnostic under a random
	 * correlation id. Users see functional and remote messages verbatim, a generic text for
	 * IOException, and otherwise ShopifyImportErrors.message with that id. An entry's order id 0
	 * shows no document number; other ids require record read access.
	 */
	private static final class Result{final Properties ctx=new Properties();final HubTypes.Connection row;final String stamp;final List<String[]>entries=new ArrayList<String[]>();int created,skipped,failed;Result(Properties ctx,HubTypes.Connection row){this.ctx.putAll(ctx);this.row=row;stamp=AssistantSecurity.authorizationStamp(ctx);}void add(String reference,String message,int order,int skip){if(skip==1)skipped++;else created++;entries.add(new String[]{reference,message,Integer.toString(order)});}void failure(String reference,Throwable failure){failed++;String correlation=UUID.randomUUID().toString();CLogger.getCLogger(HubLokal.class).warning(ShopifyImportErrors.diagnostic(failure,"Somos Lokal",correlation));entries.add(new String[]{reference,failure instanceof ShopifyImportErrors.Functional||failure instanceof LokalClient.RemoteFailure?failure.getMessage():failure instanceof IOException?"No se pudo completar la consulta a Somos Lokal; revisa la conexión antes de reintentar.":ShopifyImportErrors.message(failure,"Importación Somos Lokal",correlation),"0"});}String html(){return AssistantSecurity.readAuthorized(ctx,()->{if(!stamp.equals(AssistantSecurity.authorizationStamp(ctx)))throw new SecurityException("Los permisos cambiaron; consulta nuevamente con tu sesión actual.");HubLokal.same(row,HubLokal.execution(ctx,row.id));StringBuilder html=new StringBuilder().append("<!doctype html><html lang='es'><meta charset='utf-8'><body>").append("<p>Notas creadas: ").append(created).append(" · Omitidas: ").append(skipped).append(" · Fallidas: ").append(failed).append("</p><table><tr><th>Pedido Lokal</th><th>Resultado</th><th>Nota de venta</th></tr>");for(String[]entry:entries){int id=Integer.parseInt(entry[2]);String document="";if(id>0){AssistantSecurity.requireRecordRead(ctx,HubPolicy.table("C_Order"),id);document=new MOrder(ctx,id,null).getDocumentNo();}html.append("<tr><td>").append(HubLokal.escape(entry[0])).append("</td><td>").append(HubLokal.escape(entry[1])).append("</td><td>").append(HubLokal.escape(document)).append("</td></tr>");}return html.append("</table><p>Importes netos en CLP. IVA calculado por Eureka. Las notas quedan en borrador; cambios y cancelaciones requieren revisión.</p></body></html>").toString();});}}
	/**
	 * "&" is replaced first so the entities added afterwards are not escaped again; "<b>&" becomes
	 * "&lt;b&gt;&amp;". Both quote characters are replaced as well.
	 */
	private static String escape(String value){return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");}
	public static final class Connector implements HubConnector{
		/**
		 * Checks only the connection's shape and MakerID, not the FIELDS ids, so a connection can
		 * be tested before its import profile is complete.
		 */
		@Override
		public void validate(HubTypes.Connection row){HubHttp.base(row.baseUrl,"LOKAL");JSONObject p=HubLokal.profile(row.settings);if(!"BEARER".equals(row.authType)||!"MARKETPLACE".equals(row.category)||!Set.of("PROD","TEST").contains(row.environment)||row.timeout<1000||row.timeout>30000||!row.operations.isEmpty())throw new IllegalArgumentException("Somos Lokal utiliza Bearer, categoría Marketplace, timeout entre 1.000 y 30.000 ms y consultas GET predefinidas.");if(p.optString("MakerID").isEmpty())throw new IllegalArgumentException("Configura el maker_id de Somos Lokal.");}
		/**
		 * Requests page[number]=1&page[size]=1, with the brackets percent-encoded, so at most one
		 * order is returned. 401 or 403 maps to UNAUTHORIZED, 3xx to REDIRECT and any other status
		 * to ERROR. An IOException caused by a RuntimeException becomes INVALID_RESPONSE; other IO
		 * errors propagate.
		 */
		@Override
		public HubTypes.TestResult test(HubTypes.Connection row,MAJAPIAuthentication auth)throws IOException{validate(row);long started=System.currentTimeMillis();String maker=HubLokal.profile(row.settings).getString("MakerID");LokalClient.Response response;try{response=LokalClient.read(auth,"/api/v1/makers/"+maker+"/sub_orders?page%5Bnumber%5D=1&page%5Bsize%5D=1");}catch(LokalClient.RemoteFailure failure){return new HubTypes.TestResult(failure.status==401||failure.status==403?"UNAUTHORIZED":failure.status>=300&&failure.status<400?"REDIRECT":"ERROR",failure.getMessage(),started);}catch(IOException invalid){if(invalid.getCause() instanceof RuntimeException)return new HubTypes.TestResult("INVALID_RESPONSE","Somos Lokal entregó una respuesta o paginación inválida.",started);throw invalid;}return HubLokal.probe(maker,response,started);}
		@Override
		public boolean authorizationRequired(){return false;}}
	/**
	 * The response must echo page 1 and size 1, report a non-negative total, and hold exactly
	 * min(1,total) orders: total 0 needs an empty array, and total 42 needs exactly one order.
	 * Each order's maker_id, normalized by LokalSale.id, must equal the configured maker. A
	 * missing key or wrong type also yields INVALID_RESPONSE.
	 */
	static HubTypes.TestResult probe(String maker,LokalClient.Response response,long started){try{JSONArray orders=response.body.getJSONArray("sub_orders");if(orders.length()>1||response.page!=1||response.size!=1||response.total<0||orders.length()!=Math.min(1,response.total))throw new IllegalArgumentException();for(int i=0;i<orders.length();i++)if(!maker.equals(LokalSale.id(orders.getJSONObject(i).get("maker_id"))))throw new IllegalArgumentException();return new HubTypes.TestResult("OK","Conexión de Somos Lokal verificada mediante GET.",started);}catch(RuntimeException invalid){return new HubTypes.TestResult("INVALID_RESPONSE","La respuesta de Somos Lokal no corresponde a la marca o consulta configurada.",started);}}}
