/*
 * Reads and validates workshop data for the caller's role and client: vehicles, visits, job lines,
 * operators, customer defaults and reception settings. Most reads go through WorkshopPolicy checks
 * and the shared list helper, which return Row maps whose keys are lower-case column names.
 * Configuration comes from AJ_WorkshopConfig rows. A client-wide row (organization 0) applies only
 * when its WorkshopOrg_ID is empty or matches, and an organization-specific row overrides it.
 * applyDefaults must be called inside the order's own transaction, and it saves only orders that
 * already have an ID.
 */
package org.telnolia.workshop;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MColumn;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONObject;

public final class WorkshopService {

	/**
	 * Column map keyed in lower case; each accessor lower-cases its argument, so "C_BPartner_ID"
	 * and "c_bpartner_id" read the same entry. Missing values come back as "", 0 or
	 * BigDecimal.ZERO rather than null.
	 */
	public static final class Row extends LinkedHashMap<String,Object> {
		private static final long serialVersionUID = 1L;
		public String text(String col){ Object v=get(col.toLowerCase()); return v==null?"":v.toString(); }
		/**
		 * Only Number values count; a String such as "12" yields 0.
		 */
		public int id(String col){ Object v=get(col.toLowerCase()); return v instanceof Number n?n.intValue():0; }
		public BigDecimal number(String col){ Object v=get(col.toLowerCase()); return v==null?BigDecimal.ZERO:new BigDecimal(v.toString()); }
		/**
		 * Accepts both the "Y" flag form and the literal "true", so a Boolean true also passes
		 * through text().
		 */
		public boolean yes(String col)  { return "Y".equals(text(col)) || "true".equals(text(col)); }
	}

	/** Active lines of the jobs visible to the caller. */
	public List<Row> jobLines(Properties ctx){
		var jobs=jobs(ctx);
		// Returning early avoids building an "IN ()" clause, which would be invalid SQL when the
		// caller can see no jobs.
		if(jobs.isEmpty()) return new ArrayList<>();
		List<Integer> ids=new ArrayList<>();
		for(Row j:jobs) ids.add(j.id("AJ_WorkshopJob_ID"));
		// One placeholder per job ID, so the IN list is bound in the same order as the ids array;
		// three jobs give "?,?,?".
		String marks=String.join(",",Collections.nCopies(ids.size(),"?"));
		return list(ctx,"AJ_WorkshopJobLine","AJ_WorkshopJob_ID IN ("+marks+") AND IsActive='Y'",ids.toArray(),"AJ_WorkshopJob_ID,SeqNo,AJ_WorkshopJobLine_ID",0,2001,false);
	}

	/**
	 * No customer filter (0), first page, no date range.
	 */
	public List<Row> vehicles(Properties ctx,String search){ return vehicles(ctx,search,0,0); }
	public List<Row> vehicles(Properties ctx,String search,int customerId,int offset){
		return vehicles(ctx,search,customerId,offset,null,null);
	}
	public List<Row> vehicles(Properties ctx,String search,int customerId,int offset,Timestamp createdFrom,Timestamp createdUntilExclusive){
		// Zero means "no filter" for the customer and "start" for the offset, so only negative
		// values are rejected.
		if(customerId<0||offset<0) throw new IllegalArgumentException("Filtro de veh\u00edculos no v\u00e1lido.");
		// The range is half-open and must be non-empty; equal bounds fail here because from is not
		// strictly before until.
		if(createdFrom!=null&&createdUntilExclusive!=null&&!createdFrom.before(createdUntilExclusive)) throw new IllegalArgumentException("La fecha inicial debe ser anterior al t\u00e9rmino del rango.");
		return AssistantSecurity.readAuthorized(ctx,()->{
			if(customerId>0) requirePartner(ctx,customerId,false);
			String pattern="%"+clean(search)+"%";
			// The same pattern is bound four times, once for each ILIKE placeholder in the order
			// they appear in the WHERE text below.
			List<Object> args=new ArrayList<>(Arrays.asList(pattern,pattern,pattern,pattern));
			String where="IsActive='Y' AND (Value ILIKE ? OR VIN ILIKE ? OR Brand ILIKE ? OR Model ILIKE ?)";
			// The customer ID is appended after the four patterns to match the placeholder order.
			if(customerId>0){ where+=" AND C_BPartner_ID=?"; args.add(customerId); }
			// Keep only vehicles whose latest visit in the role's organizations falls within the range.
			if(createdFrom!=null||createdUntilExclusive!=null){
				WorkshopPolicy.columns(ctx,"AJ_WorkshopOrder",false,"AJ_WorkshopVehicle_ID","DateDoc","AD_Client_ID","AD_Org_ID");
				MRole role=WorkshopPolicy.require(ctx,false);
				// Can be null, in which case the visit subquery has no role organization filter.
				String orgs=role.getOrgWhere(false);
				where+=" AND AJ_WorkshopVehicle_ID IN (SELECT visit.AJ_WorkshopVehicle_ID FROM adempiere.AJ_WorkshopOrder visit WHERE visit.AD_Client_ID=? AND visit.AJ_WorkshopVehicle_ID IS NOT NULL AND (visit.AD_Org_ID=0 OR EXISTS(SELECT 1 FROM adempiere.AD_Org owner WHERE owner.AD_Org_ID=visit.AD_Org_ID AND owner.AD_Client_ID=visit.AD_Client_ID))"+(orgs==null?"":" AND ("+orgs.replace("AD_Org_ID","visit.AD_Org_ID")+")")+" GROUP BY visit.AJ_WorkshopVehicle_ID HAVING 1=1";
				// The client ID must be added before the date bounds because its placeholder comes
				// first in the subquery.
				args.add(Env.getAD_Client_ID(ctx));
				if(createdFrom!=null){ where+=" AND MAX(visit.DateDoc)>=?"; args.add(createdFrom); }
				if(createdUntilExclusive!=null){ where+=" AND MAX(visit.DateDoc)<?"; args.add(createdUntilExclusive); }
				where+=")";
			}
			List<Row> result=list(ctx,"AJ_WorkshopVehicle",where,args.toArray(),"Value,Brand,Model,AJ_WorkshopVehicle_ID",offset,51,false);
			// Runs after the page is loaded, so names are looked up only for the vehicles actually
			// returned.
			vehicleCustomerNames(ctx,result);
			return result;
		});
	}

	/** Adds each vehicle's customer name when the role may read customer names; otherwise leaves it empty. */
	private static void vehicleCustomerNames(Properties ctx,List<Row> vehicles){
		Map<Integer,String> names=new LinkedHashMap<>();
		for(Row vehicle:vehicles){
			// Every row gets the key up front, so it stays "" whenever this method returns early.
			vehicle.put("customername","");
			// The map deduplicates partner IDs; ten vehicles of one customer bind a single
			// placeholder.
			if(vehicle.id("C_BPartner_ID")>0) names.put(vehicle.id("C_BPartner_ID"),"");
		}
		if(names.isEmpty()) return;
		MRole role=WorkshopPolicy.require(ctx,false);
		int table=MTable.getTable_ID("C_BPartner");
		if(!role.isTableAccess(table,true)) return;
		for(String column:new String[]{"C_BPartner_ID","AD_Client_ID","AD_Org_ID","Name"}){
			int columnId=MColumn.getColumn_ID("C_BPartner",column);
			// Stops silently if any required column is missing or unreadable, leaving all names
			// empty rather than failing the vehicle search.
			if(columnId<=0||!role.isColumnAccess(table,columnId,true)) return;
		}
		String marks=String.join(",",Collections.nCopies(names.size(),"?"));
		String sql=role.addAccessSQL("SELECT customer.C_BPartner_ID,customer.Name FROM adempiere.C_BPartner customer WHERE customer.AD_Client_ID=? AND customer.C_BPartner_ID IN ("+marks+")","customer",true,false);
		try(var statement=DB.prepareStatement(sql,null)){
			statement.setInt(1,Env.getAD_Client_ID(ctx));
			// Parameter 1 is the client, so partner IDs start at index 2.
			int index=2;
			for(Integer id:names.keySet()) statement.setInt(index++,id);
			try(var rows=statement.executeQuery()){
				while(rows.next()) names.put(rows.getInt(1),rows.getString(2));
			}
		}catch(SQLException failure){
			throw new IllegalStateException("No se pudieron cargar los clientes de los veh\u00edculos.",failure);
		}
		// Partners the access SQL filtered out keep the "" placeholder value set in the first
		// loop.
		for(Row vehicle:vehicles) vehicle.put("customername",names.getOrDefault(vehicle.id("C_BPartner_ID"),""));
	}

	/** Returns the vehicle's latest visit, or an empty row when it has none. */
	public Row lastVisit(Properties ctx,int vehicleId){
		// The vehicle record is checked through WorkshopPolicy before its orders are listed.
		WorkshopPolicy.record(ctx,po(ctx,"AJ_WorkshopVehicle",vehicleId,null),false);
		// The ID breaks ties between visits on the same DateDoc, so the most recently created
		// order of that date wins.
		List<Row> visits=list(ctx,"AJ_WorkshopOrder","AJ_WorkshopVehicle_ID=?",new Object[]{vehicleId},"DateDoc DESC,AJ_WorkshopOrder_ID DESC",0,51,false);
		return visits.isEmpty()?new Row():visits.get(0);
	}

	/**
	 * Checks the vehicle record through WorkshopPolicy, then throws if the filtered list returns
	 * nothing.
	 */
	public Row vehicle(Properties ctx,int vehicleId){ WorkshopPolicy.record(ctx,po(ctx,"AJ_WorkshopVehicle",vehicleId,null),false); return (Row)list(ctx,"AJ_WorkshopVehicle","AJ_WorkshopVehicle_ID=?",new Object[]{vehicleId},"AJ_WorkshopVehicle_ID",0,1,false).stream().findFirst().orElseThrow(()->new IllegalArgumentException("Veh\u00edculo no disponible.")); }

	public static int operatingOrganization(Properties ctx){ return operatingOrganization(ctx,null); }
	/** The workshop organization from the client-wide configuration, falling back to the login organization. */
	private static int operatingOrganization(Properties ctx,String tx){
		MRole role=WorkshopPolicy.require(ctx,false);
		WorkshopPolicy.columns(ctx,"AJ_WorkshopConfig",false,"WorkshopOrg_ID","IsActive","AD_Org_ID");
		// A non-positive result means there is no active client-wide configuration, and the login
		// organization stays in use.
		int configId=DB.getSQLValueEx(tx,"SELECT AJ_WorkshopConfig_ID FROM adempiere.AJ_WorkshopConfig WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y'",Env.getAD_Client_ID(ctx));
		int org=Env.getAD_Org_ID(ctx);
		if(configId>0){
			PO c=po(ctx,"AJ_WorkshopConfig",configId,tx);
			WorkshopPolicy.record(ctx,c,false);
			// A configured organization replaces the login one only when it is positive.
			if(value(c,"WorkshopOrg_ID")>0) org=value(c,"WorkshopOrg_ID");
		}
		if(org<=0) throw new IllegalArgumentException("Selecciona una organizaci\u00f3n de trabajo en la configuraci\u00f3n del taller.");
		requireChoice(ctx,"AD_Org",org,false);
		WorkshopPolicy.columns(ctx,"AD_Org",false,"Name","IsActive");
		// The true flag requires the role to have read-write organization access, not only read
		// access.
		if(!role.isOrgAccess(org,true)) throw new SecurityException("Tu rol no puede trabajar en la organizaci\u00f3n configurada del taller.");
		return org;
	}

	/** Defaults for new customers: group and a consistent country, region and commune, plus the workshop organization. */
	public static Row customerDefaults(Properties ctx){
		int org=operatingOrganization(ctx);
		Row defaults=new Row();
		// Ordered by AD_Org_ID, so an organization-specific row is visited after the client-wide
		// row and its non-empty fields overwrite it.
		for(Row c:new WorkshopService().list(ctx,"AJ_WorkshopConfig","IsActive='Y' AND AD_Org_ID IN(0,?) AND (AD_Org_ID<>0 OR WorkshopOrg_ID IS NULL OR WorkshopOrg_ID=?)",new Object[]{org,org},"AD_Org_ID,AJ_WorkshopConfig_ID",0,2,false))
			for(String field:new String[]{"C_BP_Group_ID","C_Country_ID","C_Region_ID","C_City_ID"})
				if(c.id(field)>0) defaults.put(field.toLowerCase(),c.id(field));
		int group=defaults.id("C_BP_Group_ID"),country=defaults.id("C_Country_ID"),region=defaults.id("C_Region_ID"),city=defaults.id("C_City_ID");
		if(group>0){
			requireChoice(ctx,"C_BP_Group",group,false);
			int groupOrg=po(ctx,"C_BP_Group",group,null).getAD_Org_ID();
			if(groupOrg!=0&&groupOrg!=org) throw new IllegalArgumentException("El grupo de nuevos clientes debe pertenecer a la organizaci\u00f3n del taller o ser compartido.");
		}
		// The commune is authoritative. For example, a configured country of 5 with a commune in
		// country 7 is rejected; with no configured country, 7 is adopted.
		if(city>0){
			PO commune=geography(ctx,"C_City",city,"C_Country_ID","C_Region_ID");
			int cityCountry=value(commune,"C_Country_ID"),cityRegion=value(commune,"C_Region_ID");
			if((country>0&&country!=cityCountry)||(region>0&&region!=cityRegion)) throw new IllegalArgumentException("La comuna de nuevos clientes no coincide con el pa\u00eds y la regi\u00f3n configurados.");
			country=cityCountry; region=cityRegion;
		}
		// Uses the region taken from the commune when one was set, so the country is checked
		// against the whole chain.
		if(region>0){
			PO area=geography(ctx,"C_Region",region,"C_Country_ID");
			int regionCountry=value(area,"C_Country_ID");
			if(country>0&&country!=regionCountry) throw new IllegalArgumentException("La regi\u00f3n de nuevos clientes no pertenece al pa\u00eds configurado.");
			country=regionCountry;
		}
		if(country>0) geography(ctx,"C_Country",country);
		// These overwrite the entries copied from configuration with the values derived above.
		defaults.put("c_country_id",country); defaults.put("c_region_id",region); defaults.put("ad_org_id",org);
		return defaults;
	}

	/** Whether the standard job is hidden at reception (default: shown). */
	public static boolean isReceptionStandardJobHidden(Properties ctx,int organization){
		JSONObject settings=receptionSettings(ctx,organization);
		// Only "Y" hides the job; a missing or null setting means shown.
		return "Y".equals(settings.optString("hide"));
	}
	/** Order-age thresholds in days; invalid settings fall back to 5 and 10. */
	public record OrderAgeThresholds(int orangeDays,int redDays){}
	public static OrderAgeThresholds receptionAgeThresholds(Properties ctx,int organization){
		JSONObject settings=receptionSettings(ctx,organization);
		int orange=settings.optInt("orange",5),red=settings.optInt("red",10);
		// Orange must be non-negative and strictly below red. For example, 12 and 8, or -1 and 10,
		// both revert to 5 and 10.
		return orange>=0&&orange<red?new OrderAgeThresholds(orange,red):new OrderAgeThresholds(5,10);
	}
	/** Reception settings from the most specific active configuration row of the organization. */
	private static JSONObject receptionSettings(Properties ctx,int organization){
		MRole role=WorkshopPolicy.require(ctx,false);
		// Organization 0 or below yields empty settings, so callers get the defaults.
		if(organization<=0) return new JSONObject();
		if(!role.isOrgAccess(organization,false)) throw new SecurityException("Tu rol no tiene acceso a esa organizaci\u00f3n.");
		// Reading through to_jsonb(c) returns JSON nulls instead of SQL errors for absent fields.
		// Ordering by AD_Org_ID DESC picks the organization's row over the client-wide one, and
		// the newest ID breaks ties.
		String value=DB.getSQLValueStringEx(null,"SELECT jsonb_build_object('hide',to_jsonb(c)->'aj_hidereceptionstandardjob', 'orange',to_jsonb(c)->'aj_orderorangedays','red',to_jsonb(c)->'aj_orderreddays')::text FROM adempiere.AJ_WorkshopConfig c WHERE c.AD_Client_ID=? AND c.IsActive='Y' AND c.AD_Org_ID IN(0,?) AND (c.AD_Org_ID<>0 OR c.WorkshopOrg_ID IS NULL OR c.WorkshopOrg_ID=?) ORDER BY c.AD_Org_ID DESC,c.AJ_WorkshopConfig_ID DESC FETCH FIRST 1 ROW ONLY",Env.getAD_Client_ID(ctx),organization,organization);
		return new JSONObject(value==null?"{}":value);
	}

	private static PO geography(Properties ctx,String table,int id,String...columns){
		List<String> required=new ArrayList<>(Arrays.asList("Name","IsActive")); required.addAll(Arrays.asList(columns));
		WorkshopPolicy.columns(ctx,table,false,required.toArray(String[]::new));
		PO row=po(ctx,table,id,null);
		MRole role=WorkshopPolicy.require(ctx,false);
		// Client 0 rows count as shared. Any other client, an inactive row, or missing
		// organization or record access rejects the default location.
		if(!row.isActive() || (row.getAD_Client_ID()!=0&&row.getAD_Client_ID()!=Env.getAD_Client_ID(ctx)) || !role.isOrgAccess(row.getAD_Org_ID(),false) || !role.isRecordAccess(row.get_Table_ID(),id,true)) throw new SecurityException("La ubicaci\u00f3n predeterminada de nuevos clientes no est\u00e1 autorizada.");
		return row;
	}

	/** Fills the order's empty fields from the workshop configuration without overwriting values already set. */
	public static void applyDefaults(Properties ctx,PO order,String tx){
		// The order must already be bound to a transaction, and the caller must pass that same
		// name.
		if(tx==null||!tx.equals(order.get_TrxName())) throw new IllegalArgumentException("La configuraci\u00f3n requiere la transacci\u00f3n de la orden.");
		WorkshopPolicy.record(ctx,order,true);
		Map<String,Object> values=configuredDefaults(ctx,order);
		// Keeps existing values: a default is dropped when the order already holds a positive ID
		// for that column.
		values.entrySet().removeIf(entry->order.get_ValueAsInt(entry.getKey())>0);
		// The configured labor product is applied only to orders with a vehicle.
		if(value(order,"AJ_WorkshopVehicle_ID")<=0) values.remove("M_Product_ID");
		if(values.isEmpty()) return;
		validateOrderSettings(ctx,order,values);
		put(ctx,order,values);
		// New orders are only filled in; saving them is left to the caller.
		if(order.get_ID()>0) order.saveEx();
	}

	/** Organization-specific rows override the client-wide row. */
	private static Map<String,Object> configuredDefaults(Properties ctx,PO order){
		Map<String,Object> values=new LinkedHashMap<>();
		int orgId=order.getAD_Org_ID();
		// The client-wide row is read first, so the organization row's fields win in the map.
		for(Row config:new WorkshopService().list(ctx,"AJ_WorkshopConfig","IsActive='Y' AND AD_Org_ID IN(0,?) AND (AD_Org_ID<>0 OR WorkshopOrg_ID IS NULL OR WorkshopOrg_ID=?)",new Object[]{orgId,orgId},"AD_Org_ID,AJ_WorkshopConfig_ID",0,2,false))
			for(String field:new String[]{"M_Warehouse_ID","M_PriceList_ID","C_Charge_ID","SalesCharge_ID","C_UOM_ID","M_Product_ID"}) if(config.id(field)>0) values.put(field,config.id(field));
		return values;
	}

	/** Labor product: the order's own when it has a vehicle, otherwise the configured one. */
	static int defaultLaborProduct(Properties ctx,PO order){
		// With a vehicle, the order's own product is used even when it is 0; without one, the
		// configured product is used.
		return value(order,"AJ_WorkshopVehicle_ID")>0?value(order,"M_Product_ID"):integer(configuredDefaults(ctx,order).get("M_Product_ID"));
	}

	/** Responsible user of the active stage with the given code. */
	private int stageResponsible(Properties ctx,String stage){ var stages=activeStages(ctx); return stageResponsible(ctx,stages.get(stageIndex(stages,stage))); }
	/**
	 * Stage "W" never has a responsible user; otherwise a positive user must pass the operator
	 * check.
	 */
	private int stageResponsible(Properties ctx,Row stage){ if("W".equals(stage.text("Value"))) return 0; int user=stage.id("AD_User_ID"); if(user>0) requireResponsible(ctx,user,null); return user; }

	/** Active operators of the client that the role may see. */
	public List<Row> responsibleUsers(Properties ctx){
		WorkshopPolicy.columns(ctx,"AD_User",false,"AD_User_ID","AD_Client_ID","AD_Org_ID","Name","Value","Type","IsActive");
		MRole role=WorkshopPolicy.require(ctx,false);
		int table=MTable.get(ctx,"AD_User").get_ID();
		List<Row> result=new ArrayList<>();
		String base="SELECT AD_User_ID,AD_Org_ID,COALESCE(NULLIF(Name,''),Value) AS Name FROM adempiere.AD_User AD_User WHERE AD_Client_ID=? AND IsActive='Y' AND Type='OPE'";
		// One row over the cap is fetched so that an overflow can be detected below.
		String sql=role.addAccessSQL(base,"AD_User",false,false)+" ORDER BY Name,AD_User_ID LIMIT 502";
		try(var statement=DB.prepareStatement(sql,null)){
			statement.setInt(1,Env.getAD_Client_ID(ctx));
			// The Java check adds organization and record access per row on top of the access SQL.
			// A row's id and ad_user_id hold the same value.
			try(var rows=statement.executeQuery()){ while(rows.next()){ if(role.isOrgAccess(rows.getInt(2),false)&&role.isRecordAccess(table,rows.getInt(1),true)){ Row row=new Row(); row.put("id",rows.getInt(1)); row.put("ad_user_id",rows.getInt(1)); row.put("name",rows.getString(3)); result.add(row); } } }
		}catch(SQLException failure){ throw new IllegalStateException("No se pudieron consultar los operarios.",failure); }
		// More than 501 visible operators is treated as an error rather than a truncated list.
		if(result.size()>501) throw new IllegalArgumentException("Hay m\u00e1s de 501 responsables disponibles; acota la configuraci\u00f3n de acceso del taller.");
		return result;
	}

	/**
	 * The user must be active with Type "OPE", the same condition responsibleUsers uses for its
	 * list.
	 */
	private static void requireResponsible(Properties ctx,int id,String tx){ requireChoice(ctx,"AD_User",id,false); WorkshopPolicy.columns(ctx,"AD_User",false,"Type","IsActive"); PO user=po(ctx,"AD_User",id,tx); if(!user.isActive()||!"OPE".equals(user.get_ValueAsString("Type"))) throw new IllegalArgumentException("Selecciona un operario activo como responsable."); }

	/**
	 * A null filter applies no service-flag condition.
	 */
	public List<Row> choices(Properties ctx,String table,String search){ return choices(ctx,table,search,null); }

	/** Product search for job lines, filtered by the service flag. */
	public List<Row> jobProducts(Properties ctx,String search,boolean service){ return choices(ctx,"M_Product",search,Boolean.valueOf(service)); }

}
