/*
 * Drives the native requisition and purchase-order documents behind workshop orders, always inside
 * a transaction the caller names. approveReq locks a requisition's lines, confirms each one hangs
 * off an active workshop material, activity and order, and then completes the requisition and logs
 * an event on each workshop order. eligibleRequisitionLines lists the approved, not yet ordered
 * requisition lines of one workshop order. purchaseOrders takes such a selection, re-validates and
 * locks each line, groups the lines, and runs the standard requisition-to-PO process once per
 * group. It then forces each order line's quantities to the summed requisition quantities and
 * recalculates the orders, with WorkshopPolicy checks before every read or write.
 */
package org.telnolia.workshop;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.adempiere.util.ProcessUtil;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPInstance;
import org.compiere.model.MPInstancePara;
import org.compiere.model.MProduct;
import org.compiere.model.MRequisition;
import org.compiere.model.MRequisitionLine;
import org.compiere.model.MRole;
import org.compiere.model.PO;
import org.compiere.process.ProcessInfo;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.RequisitionPOCreate;
import org.compiere.process.RequisitionPOCreateAbstract;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Native documents used by the workshop. */
public final class WorkshopDocuments {
	/**
	 * Normalizes a status filter: null or blank becomes "pending", anything else is trimmed and
	 * lower-cased, so " Approved " yields "approved". Any value outside pending, approved,
	 * complete and all raises IllegalArgumentException.
	 */
	private static String documentScope(String status){
		String scope=status!=null&&!status.trim().isEmpty()?status.trim().toLowerCase():"pending";
		if(!Arrays.asList(new String[]{"pending","approved","complete","all"}).contains(scope))
			throw new IllegalArgumentException("Filtro documental no disponible.");
		return scope;
	}
	/**
	 * Completes a drafted requisition whose every active line is tied to active workshop records,
	 * and returns the same id. Every check runs before processIt, so a failing check leaves the
	 * document untouched in the caller's transaction.
	 */
	public static int approveReq(Properties ctx, int id, String tx) {
		requireTransaction(tx);
		WorkshopPolicy.nativeDocument(ctx, MRequisition.Table_Name, id, true,
				null, tx);
		WorkshopPolicy.columns(ctx, MRequisition.Table_Name, true,
				MRequisition.COLUMNNAME_C_DocType_ID,
				MRequisition.COLUMNNAME_DocStatus,
				MRequisition.COLUMNNAME_DocAction,
				MRequisition.COLUMNNAME_IsApproved);
		WorkshopPolicy.columns(ctx, MRequisitionLine.Table_Name, false,
				MRequisitionLine.COLUMNNAME_M_Requisition_ID,
				MRequisitionLine.COLUMNNAME_C_BPartner_ID);
		WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false,
				"AJ_WorkshopOrder_ID");
		WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", false,
				"AJ_WorkshopActivity_ID",
				"M_RequisitionLine_ID");
		// Lock the requisition's lines while validating the workshop chain.
		String sql = "SELECT o.AJ_WorkshopOrder_ID,a.AJ_WorkshopActivity_ID,"
				+ "m.AJ_WorkshopMaterial_ID,rl.M_RequisitionLine_ID,rl.C_BPartner_ID "
				+ "FROM adempiere.M_RequisitionLine rl JOIN "
				+ "adempiere.AJ_WorkshopMaterial m ON m.M_RequisitionLine_ID"
				+ "=rl.M_RequisitionLine_ID"
				+ " JOIN adempiere.AJ_WorkshopActivity a ON a."
				+ "AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID"
				+ " JOIN adempiere.AJ_WorkshopOrder o ON o."
				+ "AJ_WorkshopOrder_ID=a.AJ_WorkshopOrder_ID"
				+ " WHERE rl.M_Requisition_ID"
				+ "=? AND rl.AD_Client_ID"
				+ "=? AND rl.IsActive='Y'"
				+ " AND m.IsActive='Y'"
				+ " AND a.IsActive='Y'"
				+ " AND o.IsActive"
				+ "='Y' FOR UPDATE OF rl";
		// A LinkedHashSet keeps each workshop order once, in first-seen order, even when several
		// lines or materials point to the same order.
		Set<Integer> orders = new LinkedHashSet<Integer>();
		try (PreparedStatement statement=DB.prepareStatement(sql,tx)){
			statement.setInt(1,id);
			statement.setInt(2,Env.getAD_Client_ID(ctx));
			try (ResultSet result=statement.executeQuery()){
				while(result.next()){
					orders.add(result.getInt(1));
					authorizedChild(ctx,"AJ_WorkshopActivity",
							result.getInt(2),tx);
					authorizedChild(ctx,"AJ_WorkshopMaterial",
							result.getInt(3),tx);
					authorizedChild(ctx,MRequisitionLine.Table_Name,
							result.getInt(4),tx);
					// A partner id of zero or less means the line has no vendor yet, so only set
					// partners are checked.
					if(result.getInt(5)>0)
						authorizedChild(ctx,"C_BPartner",result.getInt(5),tx);
				}
			}
		} catch(Exception failure){
			// Runtime failures, including policy rejections, pass through unchanged, while checked
			// SQL errors are wrapped with a readable message.
			throw failure instanceof RuntimeException?(RuntimeException)failure
					:new AdempiereException(
							"No fue posible validar la solicitud de compra.",failure);
		}
		int lines=DB.getSQLValueEx(tx,"SELECT COUNT(*) FROM "
				+"adempiere.M_RequisitionLine WHERE "
				+"M_Requisition_ID=? AND "
				+"AD_Client_ID=? AND "
				+"IsActive='Y'",
				Integer.valueOf(id),Integer.valueOf(Env.getAD_Client_ID(ctx)));
		// Every active line of the requisition must belong to a workshop material.
		int linked=DB.getSQLValueEx(tx,"SELECT COUNT(DISTINCT rl."
				+"M_RequisitionLine_ID) FROM "
				+"adempiere.M_RequisitionLine rl JOIN "
				+"adempiere.AJ_WorkshopMaterial m ON m."
				+"M_RequisitionLine_ID=rl."
				+"M_RequisitionLine_ID WHERE rl."
				+"M_Requisition_ID=? AND rl."
				+"AD_Client_ID=? AND rl."
				+"IsActive='Y' AND m."
				+"IsActive='Y'",
				Integer.valueOf(id),Integer.valueOf(Env.getAD_Client_ID(ctx)));
		// An empty set means no active line reached an active workshop order, which covers a
		// missing, foreign-client or fully unlinked requisition.
		if(orders.isEmpty()||lines!=linked)
			throw new AdempiereException("La solicitud contiene líneas ajenas al taller o ya no está disponible.");
		for(Integer orderId:orders)
			WorkshopPolicy.requireOrder(ctx,orderId.intValue(),tx,true,true);
		MRequisition requisition=new MRequisition(ctx,id,tx);
		if(!MRequisition.DOCSTATUS_Drafted.equals(requisition.getDocStatus()))
			throw new AdempiereException("La solicitud debe estar en borrador para aprobarla.");
		// The role must be allowed the CO action on this client and document type before processIt
		// is attempted.
		requireAction(ctx,requisition.getAD_Client_ID(),requisition.getC_DocType_ID(),"CO");
		requisition.setDocAction("CO");
		// processIt can return true without reaching Completed, so the status is checked as well;
		// either failure surfaces the document's own process message when it has one.
		if(!requisition.processIt("CO")
				||!MRequisition.DOCSTATUS_Completed.equals(requisition.getDocStatus()))
			throw new AdempiereException(text(requisition.getProcessMsg(),"No fue posible aprobar la solicitud."));
		requisition.saveEx();
		for(Integer orderId:orders)
			WorkshopPolicy.event(ctx,orderId.intValue(),"Solicitud de compra "
					+requisition.getDocumentNo()+" aprobada.",tx);
		return id;
	}
	/**
	 * Returns at most 201 line ids, the same cap purchaseOrders accepts, in ascending line id
	 * order. Only lines of completed and approved requisitions, with a vendor and no order line
	 * yet, that belong to the workshop order's client and organization are listed.
	 */
	public static List<Integer> eligibleRequisitionLines(Properties ctx,int orderId,String transactionName){
		PO order=WorkshopPolicy.requireOrder(ctx,orderId,transactionName,false,false);
		WorkshopPolicy.columns(ctx,"AJ_WorkshopMaterial",false,"AJ_WorkshopActivity_ID","M_RequisitionLine_ID");
		WorkshopPolicy.columns(ctx,MRequisitionLine.Table_Name,false,MRequisitionLine.COLUMNNAME_M_Requisition_ID,MRequisitionLine.COLUMNNAME_C_BPartner_ID,MRequisitionLine.COLUMNNAME_C_OrderLine_ID);
		List<Integer> ids=new ArrayList<>();
		String sql="SELECT DISTINCT rl.M_RequisitionLine_ID,rl.M_Requisition_ID,rl.C_BPartner_ID FROM adempiere.AJ_WorkshopActivity a JOIN adempiere.AJ_WorkshopMaterial m ON m.AJ_WorkshopActivity_ID=a.AJ_WorkshopActivity_ID JOIN adempiere.M_RequisitionLine rl ON rl.M_RequisitionLine_ID=m.M_RequisitionLine_ID JOIN adempiere.M_Requisition r ON r.M_Requisition_ID=rl.M_Requisition_ID WHERE a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=? AND a.AD_Org_ID=? AND a.IsActive='Y' AND m.IsActive='Y' AND rl.IsActive='Y' AND r.DocStatus='CO' AND r.IsApproved='Y' AND rl.C_OrderLine_ID IS NULL AND rl.C_BPartner_ID>0 ORDER BY rl.M_RequisitionLine_ID";
		try (PreparedStatement statement=DB.prepareStatement(sql,transactionName)){
			statement.setInt(1,orderId);
			statement.setInt(2,order.getAD_Client_ID());
			statement.setInt(3,order.getAD_Org_ID());
			try (ResultSet result=statement.executeQuery()){
				// result.next() runs before the size test, so the loop stops once 201 ids are
				// collected.
				while(result.next()&&ids.size()<201){
					int lineId=result.getInt(1);
					// Each row is re-authorized one by one, so a single forbidden line, partner or
					// requisition makes the whole listing fail instead of being silently dropped.
					authorizedChild(ctx,MRequisitionLine.Table_Name,lineId,transactionName);
					authorizedChild(ctx,"C_BPartner",result.getInt(3),transactionName);
					WorkshopPolicy.nativeDocument(ctx,MRequisition.Table_Name,result.getInt(2),false,null,transactionName);
					ids.add(Integer.valueOf(lineId));}
			}
		} catch(Exception failure){throw failure instanceof RuntimeException?(RuntimeException)failure:new AdempiereException("No fue posible listar las solicitudes aptas para OC.",failure);}
		return ids;
	}
	/**
	 * Selected lines must be 1 to 201 ids; the method returns the ids of the purchase orders that
	 * now hold them, in first-seen order.
	 */
	public static List<Integer> purchaseOrders(Properties ctx,List<Integer> requisitionLineIds,String transactionName){
		requireTransaction(transactionName);
		if(requisitionLineIds==null||requisitionLineIds.isEmpty()||requisitionLineIds.size()>201)
			throw new IllegalArgumentException("Selecciona entre 1 y 201 líneas de solicitud.");
		// Table-level permissions, passed with id 0, are checked before any row is read.
		WorkshopPolicy.nativeDocument(ctx,MRequisition.Table_Name,0,true,null,transactionName);
		WorkshopPolicy.nativeDocument(ctx,MOrder.Table_Name,0,true,Boolean.FALSE,transactionName);
		WorkshopPolicy.columns(ctx,MRequisitionLine.Table_Name,true,MRequisitionLine.COLUMNNAME_M_Requisition_ID,MRequisitionLine.COLUMNNAME_C_BPartner_ID,MRequisitionLine.COLUMNNAME_C_OrderLine_ID);
		Set<Integer> selected=new LinkedHashSet<>();Set<Integer> workshops=new LinkedHashSet<>();Map<String,List<Integer>> groups=new LinkedHashMap<>();
		WorkshopPolicy.columns(ctx,MRequisition.Table_Name,false,MRequisition.COLUMNNAME_DateRequired,MRequisition.COLUMNNAME_M_PriceList_ID,MRequisition.COLUMNNAME_M_Warehouse_ID);
		WorkshopPolicy.columns(ctx,MOrder.Table_Name,true,MOrder.COLUMNNAME_C_BPartner_ID,MOrder.COLUMNNAME_C_BPartner_Location_ID,MOrder.COLUMNNAME_M_Warehouse_ID,MOrder.COLUMNNAME_M_PriceList_ID,MOrder.COLUMNNAME_C_DocTypeTarget_ID,"DatePromised",MOrder.COLUMNNAME_Description);
		WorkshopPolicy.columns(ctx,MOrderLine.Table_Name,true,MOrderLine.COLUMNNAME_C_Order_ID,MOrderLine.COLUMNNAME_M_Product_ID,MOrderLine.COLUMNNAME_M_AttributeSetInstance_ID,MOrderLine.COLUMNNAME_QtyEntered,MOrderLine.COLUMNNAME_QtyOrdered,MOrderLine.COLUMNNAME_PriceEntered,MOrderLine.COLUMNNAME_PriceActual,MOrderLine.COLUMNNAME_C_UOM_ID,MOrderLine.COLUMNNAME_C_Tax_ID);
		for(Integer id:requisitionLineIds){
			// A null id becomes 0, which matches no row and therefore fails validation below.
			int requisitionId=id==null?0:id.intValue();int workshopId=0;
			String validation="SELECT rl.M_RequisitionLine_ID,o."
					+"AJ_WorkshopOrder_ID FROM adempiere.M_RequisitionLine rl JOIN "
					+"adempiere.M_Requisition r ON r.M_Requisition_ID=rl."
					+"M_Requisition_ID JOIN adempiere.AJ_WorkshopMaterial"
					+" m ON m.M_RequisitionLine_ID=rl."
					+"M_RequisitionLine_ID JOIN adempiere.AJ_WorkshopActivity"
					+" a ON a.AJ_WorkshopActivity_ID=m."
					+"AJ_WorkshopActivity_ID JOIN adempiere.AJ_WorkshopOrder"
					+" o ON o.AJ_WorkshopOrder_ID=a."
					+"AJ_WorkshopOrder_ID"
					+" WHERE rl.M_RequisitionLine_ID=? AND o."
					+"AD_Client_ID=? AND r."
					+"DocStatus='CO' AND r."
					+"IsApproved='Y' AND rl."
					+"IsActive='Y' AND rl."
					+"C_OrderLine_ID IS NULL AND rl."
					+"C_BPartner_ID>0 FOR UPDATE OF rl,r";
			// FOR UPDATE OF rl,r locks both the line and its requisition, so their status and
			// order link cannot change until the transaction ends.
			try (PreparedStatement statement=DB.prepareStatement(validation,transactionName)){
				statement.setInt(1,requisitionId);statement.setInt(2,Env.getAD_Client_ID(ctx));
				try (ResultSet result=statement.executeQuery()){
					while(result.next()){int foundWorkshop=result.getInt(2);
						// workshopId stays 0 when no row qualifies and becomes -1 when a line's
						// materials reach two different workshop orders, such as 7 and 9; both
						// cases are rejected just below.
						if(workshopId==0)workshopId=foundWorkshop;else if(workshopId!=foundWorkshop){workshopId=-1;break;}}
				}
			} catch(Exception validationFailure){throw validationFailure instanceof RuntimeException?(RuntimeException)validationFailure:new AdempiereException("No fue posible validar la solicitud seleccionada.",validationFailure);}
			if(workshopId<=0)throw new AdempiereException("Una solicitud cambió, no está aprobada o ya tiene OC.");
			WorkshopPolicy.requireOrder(ctx,workshopId,transactionName,true,true);
			MRequisitionLine line=new MRequisitionLine(ctx,requisitionId,transactionName);
			WorkshopPolicy.record(ctx,line,true);
			WorkshopPolicy.nativeDocument(ctx,MRequisition.Table_Name,line.getM_Requisition_ID(),true,null,transactionName);
			authorizedChild(ctx,"C_BPartner",line.getC_BPartner_ID(),transactionName);
			selected.add(Integer.valueOf(requisitionId));workshops.add(Integer.valueOf(workshopId));
			// Lines whose requisitions share organization, warehouse, price list and required
			// date, and that share a line vendor, get the same key. A key such as 11:50:118:101
			// followed by the date gathers them into one process run.
			MRequisition source=line.getParent();
			String key=source.getAD_Org_ID()+":"+source.getM_Warehouse_ID()+":"
					+line.getC_BPartner_ID()+":"+source.getM_PriceList_ID()+":"
					+source.getDateRequired();
			groups.computeIfAbsent(key,k->new ArrayList<>()).add(Integer.valueOf(requisitionId));
		}
		// Each group runs the PO-creation process separately, in the order its key first appeared.
		for(List<Integer> group:groups.values())createPurchaseGroup(ctx,group,transactionName);
		Set<Integer> orders=new LinkedHashSet<>();
		for(Integer requisitionLineId:selected){
			// After the process, every selected line must carry an order line; a line left
			// unlinked yields a non-positive value and aborts the whole selection.
			int orderId=DB.getSQLValueEx(transactionName,"SELECT ol.C_Order_ID FROM adempiere.M_RequisitionLine rl JOIN adempiere.C_OrderLine ol ON ol.C_OrderLine_ID=rl.C_OrderLine_ID WHERE rl.M_RequisitionLine_ID=?",requisitionLineId);
			if(orderId<=0)throw new AdempiereException("El proceso no vinculó todas las solicitudes.");
			WorkshopPolicy.nativeDocument(ctx,MOrder.Table_Name,orderId,false,Boolean.FALSE,transactionName);orders.add(Integer.valueOf(orderId));}
		// Quantities are corrected only after every group's process has run and every order id is
		// known.
		normalizePurchaseQuantities(ctx,selected,orders,transactionName);
		for(Integer workshopId:workshops)WorkshopPolicy.event(ctx,workshopId.intValue(),"Órdenes de compra creadas desde solicitudes aprobadas.",transactionName);
		return new ArrayList<>(orders);
	}
	/** Sets each purchase line's quantity to the sum of its source requisition
	 * lines and recalculates the created orders. */
	private static void normalizePurchaseQuantities(Properties ctx,
			Set<Integer> requisitionLineIds,Set<Integer> orderIds,
			String transactionName){
		// Several requisition lines can be consolidated into one order line, so their quantities
		// are summed per order line; for example, 3 and 2 on the same order line give 5.
		Map<Integer,java.math.BigDecimal> totals=new LinkedHashMap<>();
		for(Integer id:requisitionLineIds){MRequisitionLine requisitionLine=new MRequisitionLine(ctx,id.intValue(),transactionName);
			int orderLineId=requisitionLine.getC_OrderLine_ID();
			totals.merge(orderLineId,requisitionLine.getQty(),java.math.BigDecimal::add);}
		for(Map.Entry<Integer,java.math.BigDecimal> entry:totals.entrySet()){
			PurchaseLine purchaseLine=new PurchaseLine(ctx,entry.getKey().intValue(),transactionName);
			MOrder order=purchaseLine.getParent();
			WorkshopPolicy.record(ctx,purchaseLine,true);
			WorkshopPolicy.nativeDocument(ctx,MOrder.Table_Name,order.get_ID(),true,Boolean.FALSE,transactionName);
			// Only orders created in this call that are still unprocessed drafts may be edited.
			if(!orderIds.contains(Integer.valueOf(order.get_ID()))
					||!MOrder.DOCSTATUS_Drafted.equals(order.getDocStatus())
					||order.isProcessed())
				throw new AdempiereException("La orden de compra creada ya no es un borrador editable.");
			MProduct product=new MProduct(ctx,purchaseLine.getM_Product_ID(),transactionName);
			// Requested and ordered quantities must use the product's unit.
			if(purchaseLine.getC_UOM_ID()!=product.getC_UOM_ID())
				throw new AdempiereException("La unidad de compra difiere de la solicitud.");
			validateQuantity(product,entry.getValue());
			purchaseLine.setQtyEntered(entry.getValue());
			// Writes the same total into QtyOrdered after QtyEntered, so both columns hold the
			// requisition sum.
			purchaseLine.setDerivedQuantity(entry.getValue());
			purchaseLine.saveEx();
			// Re-reads both quantities after saveEx; compareTo ignores scale, so 5.00 still
			// matches 5, but any change made during the save aborts the call.
			if(purchaseLine.getQtyOrdered().compareTo(entry.getValue())!=0
					||purchaseLine.getQtyEntered().compareTo(entry.getValue())!=0)
				throw new AdempiereException("La cantidad de compra no coincide con las solicitudes.");
		}
		// Tax and totals are recalculated once per order, after all of its lines carry their final
		// quantities.
		for(Integer orderId:orderIds){MOrder order=new MOrder(ctx,orderId.intValue(),transactionName);
			if(!order.calculateTaxTotal())throw new AdempiereException("No fue posible calcular la orden de compra.");
			order.saveEx();}
	}
	/** Order line whose QtyOrdered can be set directly. */
	private static final class PurchaseLine extends MOrderLine {
		private static final long serialVersionUID=1L;
		PurchaseLine(Properties ctx,int id,String transactionName){
			super(ctx,id,transactionName);
		}
		/**
		 * Used only by normalizePurchaseQuantities, where the post-save comparison confirms the
		 * value was kept.
		 */
		void setDerivedQuantity(java.math.BigDecimal quantity){
			set_ValueNoCheck(COLUMNNAME_QtyOrdered,quantity);
		}
	}
	/**
	 * Runs the requisition-to-PO process for one group of line ids. Every line in the group shares
	 * the key's organization, so the first line's requisition decides the document type.
	 */
	private static void createPurchaseGroup(Properties ctx,List<Integer> group,String transactionName){
		MRequisitionLine first=new MRequisitionLine(ctx,group.get(0).intValue(),transactionName);
		// The document type comes from the organization's purchasing
		// configuration; sales types are rejected.
		int documentTypeId=purchaseDocumentType(ctx,first.getParent().getAD_Org_ID(),transactionName);
		// The role from WorkshopPolicy.require must have explicit access to the process; a null
		// answer counts as no access.
		int processId=RequisitionPOCreateAbstract.getProcessId();MRole role=WorkshopPolicy.require(ctx,true);
		if(!Boolean.TRUE.equals(role.getProcessAccess(processId)))throw new AdempiereException("Tu rol no permite crear órdenes desde solicitudes.");
		// Store the parameters on a process instance.
		MPInstance instance=new MPInstance(ctx,processId,0);instance.saveEx();
		MPInstancePara consolidate=new MPInstancePara(instance,10);
		consolidate.setParameter("ConsolidateDocument",true);consolidate.saveEx();
		MPInstancePara purchaseType=new MPInstancePara(instance,20);
		purchaseType.setParameter("C_DocType_ID",documentTypeId);purchaseType.saveEx();
		ProcessInfo info=new ProcessInfo("Crear OC desde solicitudes del taller",processId);
		// Pass the configured type explicitly.
		info.setParameter(new ProcessInfoParameter[]{new ProcessInfoParameter("ConsolidateDocument","Y",null,null,null),new ProcessInfoParameter("C_DocType_ID",java.math.BigDecimal.valueOf(documentTypeId),null,null,null)});
		info.setAD_PInstance_ID(instance.getAD_PInstance_ID());info.setAD_Client_ID(Env.getAD_Client_ID(ctx));info.setAD_User_ID(Env.getAD_User_ID(ctx));
		// Pass a copy of the validated request lines as the process selection.
		info.setSelectionKeys(new ArrayList<>(group));
		// Unmanaged execution on the caller's transaction keeps the created orders uncommitted, so
		// a later failure in purchaseOrders can still roll them back.
		info.setClassName(RequisitionPOCreate.class.getName());info.setTransactionName(transactionName);info.setManagedTransaction(false);
		// A false return or an error flag both abort, with the process summary as the message when
		// it has one.
		if(!ProcessUtil.startJavaProcess(ctx,info,Trx.get(transactionName,false),false)||info.isError())
			throw new AdempiereException(text(info.getSummary(),"No fue posible crear las órdenes de compra."));
	}
	/** Resolves the standard purchase order type for the organization. */
	private static int purchaseDocumentType(Properties ctx,int organization,String transactionName){
		// A configured type is tried first; the lookup below runs only when none is found.
		int id=configuredDocumentType(ctx,organization,"C_DocType_ID",transactionName);
		WorkshopPolicy.columns(ctx,"C_DocType",false,"DocBaseType","DocSubTypeSO","IsSOTrx","IsActive");
		// Sorting by AD_Org_ID DESC puts the organization's own type ahead of client-wide ones
		// with org 0. IsDefault DESC then prefers default types, and the lowest id breaks any tie
		// that remains.
		if(id<=0)id=DB.getSQLValueEx(transactionName,
				"SELECT C_DocType_ID FROM adempiere.C_DocType WHERE AD_Client_ID=? AND AD_Org_ID IN (0,?) AND IsActive='Y' AND IsSOTrx='N' AND DocBaseType='POO' AND DocSubTypeSO='SO' ORDER BY AD_Org_ID DESC,IsDefault DESC,C_DocType_ID LIMIT 1",
				Integer.valueOf(Env.getAD_Client_ID(ctx)),Integer.valueOf(organization));
		if(id<=0)throw new AdempiereException("Configura un tipo normal de orden de compra en los predeterminados del taller.");
		PO type=authorizedChild(ctx,"C_DocType",id,transactionName);
		// The type is re-checked whether it was configured or looked up. It must be active, a
		// standard purchase order (POO with subtype SO), not a sales transaction, and owned by org
		// 0 or by this organization.
		if(!type.isActive()||!"POO".equals(type.get_ValueAsString("DocBaseType"))||!"SO".equals(type.get_ValueAsString("DocSubTypeSO"))||type.get_ValueAsBoolean("IsSOTrx")||(type.getAD_Org_ID()!=0&&type.getAD_Org_ID()!=organization))
			throw new AdempiereException("El taller requiere una OC normal de su organización, con recepción y factura separadas.");
		return id;
	}
}
