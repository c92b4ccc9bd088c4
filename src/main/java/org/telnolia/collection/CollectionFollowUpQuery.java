/*
 * Builds and runs one PostgreSQL query listing completed or closed customer invoices (ARI base
 * type) with a positive open balance, each joined to its newest active follow-up of track type
 * '02'. It returns one 50-row page plus five card counts. load checks read access before and after
 * the query, builds a WHERE clause from Filter with positional arguments, then wraps it in CTEs
 * that classify rows, count per card, filter by the chosen card, clamp the page and slice it.
 * scope and scheduleScope build subqueries that limit rows to the current client and the role's
 * access.
 */
package org.telnolia.collection;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class CollectionFollowUpQuery {
    /**
     * card 1 selects today, 2 late, 3 no follow-up and 4 overdue, and any other value selects all
     * rows. sort accepts "partner", "document" or "total" and otherwise sorts by due date. page is
     * zero-based. today must be set, because Date.valueOf throws on null.
     */
    public static final class Filter { public int partnerId; public int invoiceId; public int userId; public int card=-1; public String partner,document,contact; public String sort="due"; public boolean descending; public BigDecimal minimum; public Timestamp invoiceDate,followUpDate; public LocalDate today; public int page; }
    public static final class Row { public int invoiceId,partnerId,orgId,followUpId,userId; public String document,partner,partnerValue,user,contact,observations,currency; public Timestamp due,created,next; public BigDecimal total,balance; }
    /**
     * counts holds all, today, late, new and overdue, in that order.
     */
    public static final class Page { public final List<Row> rows=new ArrayList<>(); public final int[] counts=new int[5]; public int total,number; }
    private CollectionFollowUpQuery(){}

    /** Loads one page of open customer invoices with their latest follow-up, plus the per-card counts. */
    public static Page load(final Filter filter, final int formId, final String stamp) throws Exception {
        // The order of entries in args must match the order of '?' placeholders in the final query
        // text.
        CollectionFollowUpService.requireRead(formId, stamp); final List<Object> args=new ArrayList<>();
        // The correlated subquery picks one follow-up per invoice, the newest by Created with the
        // highest id breaking ties. Invoices without a follow-up still appear, with null follow-up
        // columns.
        final StringBuilder sql=new StringBuilder("SELECT i.C_Invoice_ID AS invoice_id,i.C_BPartner_ID AS partner_id,i.AD_Org_ID AS org_id,i.DocumentNo AS document,bp.Name AS partner,bp.Value AS partner_value,i.GrandTotal AS total,c.ISO_Code AS currency,adempiere.invoiceOpen(i.C_Invoice_ID,0) AS balance,adempiere.paymenttermduedate(i.C_PaymentTerm_ID::numeric,i.DateAcct::timestamptz) AS due,bf.AJC_BusinessFollowUp_ID AS followup_id,bf.AD_User_ID AS user_id,u.Name AS user_name,bf.Created AS created,bf.contact_type AS contact,bf.next_followup_at AS next,bf.observations FROM adempiere.C_Invoice i JOIN adempiere.C_BPartner bp ON bp.C_BPartner_ID=i.C_BPartner_ID AND bp.AD_Client_ID=i.AD_Client_ID JOIN adempiere.C_DocType dt ON dt.C_DocType_ID=i.C_DocType_ID JOIN adempiere.C_Currency c ON c.C_Currency_ID=i.C_Currency_ID LEFT JOIN adempiere."+
        "AJC_BusinessFollowUp bf ON bf.AJC_BusinessFollowUp_ID=(SELECT last.AJC_BusinessFollowUp_ID FROM adempiere.AJC_BusinessFollowUp last WHERE last.C_Invoice_ID=i.C_Invoice_ID AND last.AD_Client_ID=i.AD_Client_ID AND last.track_type='02' AND last.IsActive='Y' ORDER BY last.Created DESC,last.AJC_BusinessFollowUp_ID DESC LIMIT 1) LEFT JOIN adempiere.AD_User u ON u.AD_User_ID=bf.AD_User_ID AND u.AD_Client_ID=i.AD_Client_ID WHERE i.AD_Client_ID=? AND i.IsActive='Y' AND i.IsSOTrx='Y' AND i.DocStatus IN ('CO','CL') AND dt.DocBaseType='ARI' AND adempiere.invoiceOpen(i.C_Invoice_ID,0)>0 ");
        // The follow-up and user scopes are wrapped in "IS NULL OR", so outer-joined rows with no
        // follow-up or no user are not removed.
        args.add(Env.getAD_Client_ID(Env.getCtx())); sql.append(" AND ").append(CollectionFollowUpService.invoiceScope("i",false,stamp)); sql.append(scope("C_BPartner","bp","C_BPartner_ID",stamp)).append(" AND (bf.AJC_BusinessFollowUp_ID IS NULL OR (1=1 ").append(scope("AJC_BusinessFollowUp","bf","AJC_BusinessFollowUp_ID",stamp)).append(")) ").append(" AND (u.AD_User_ID IS NULL OR (1=1 ").append(scope("AD_User","u","AD_User_ID",stamp)).append(")) ");
        // partnerId takes precedence over the partner text. The text matches name or value
        // case-insensitively and binds the same pattern twice.
        if(filter.partnerId>0) add(sql,args,"i.C_BPartner_ID=?",filter.partnerId); else if(text(filter.partner)!=null){sql.append(" AND (upper(bp.Name) LIKE ? ESCAPE '!' OR upper(bp.Value) LIKE ? ESCAPE '!') ");args.add(pattern(filter.partner));args.add(pattern(filter.partner));}
        if(filter.invoiceId>0) add(sql,args,"i.C_Invoice_ID=?",filter.invoiceId); else if(text(filter.document)!=null) add(sql,args,"upper(i.DocumentNo) LIKE ? ESCAPE '!'",pattern(filter.document));
        // These filters test follow-up columns, so they exclude invoices that have no follow-up.
        if(filter.userId>0)add(sql,args,"bf.AD_User_ID=?",filter.userId); if(text(filter.contact)!=null)add(sql,args,"bf.contact_type=?",filter.contact);
        if(filter.minimum!=null)add(sql,args,"i.GrandTotal>=?",filter.minimum); if(filter.invoiceDate!=null)day(sql,args,"i.DateAcct",filter.invoiceDate); if(filter.followUpDate!=null)day(sql,args,"bf.next_followup_at",filter.followUpDate);
        // Every comparison uses the date part only, and each of the three uses its own
        // placeholder, which is why the date is bound three times below.
        final String base=sql.toString(), today="CAST(? AS date)", classified="SELECT base.*,next::date="+today+" AS today_followup,next::date<"+today+" AS late_followup,due::date<"+today+" AS overdue FROM base";
        final Date date=Date.valueOf(filter.today); args.add(date); args.add(date); args.add(date);
        final String card=filter.card==1?"today_followup":filter.card==2?"late_followup":filter.card==3?"followup_id IS NULL":filter.card==4?"overdue":"true";
        // For example, sort "partner" with descending gives "partner DESC NULLS LAST,document DESC
        // NULLS LAST,invoice_id". The final invoice_id keeps paging order stable.
        final String order=("partner".equals(filter.sort)?"partner,document":"document".equals(filter.sort)?"document":"total".equals(filter.sort)?"total":"due").replace(",",filter.descending?" DESC NULLS LAST,":" ASC NULLS LAST,")+(filter.descending?" DESC NULLS LAST":" ASC NULLS LAST")+",invoice_id";
        // meta clamps the requested page to the last one. With 120 filtered rows, (120-1)/50=2, so
        // page 5 becomes 2, and with zero rows the page is 0. The CROSS JOIN with LEFT JOIN ON
        // true always returns at least one row, so counts arrive even when the page is empty.
        final String query="WITH base AS ("+base+"),classified AS ("+classified+"),counts AS (SELECT count(*) AS all_count,count(*) FILTER(WHERE today_followup) AS today_count,count(*) FILTER(WHERE late_followup) AS late_count,count(*) FILTER(WHERE followup_id IS NULL) AS new_count,count(*) FILTER(WHERE overdue) AS overdue_count FROM classified),filtered AS (SELECT * FROM classified WHERE "+card+"),meta AS (SELECT count(*) AS total_count,LEAST(?,GREATEST(0,(count(*)-1)/50)) AS page_no FROM filtered),page AS (SELECT * FROM filtered ORDER BY "+order+" LIMIT 50 OFFSET (SELECT page_no*50 FROM meta)) SELECT counts.*,meta.*,page.* FROM counts CROSS JOIN meta LEFT JOIN page ON true ORDER BY "+order;
        // This is the last argument, used by LEAST, and negative pages become 0.
        args.add(Math.max(0,filter.page)); final Page result=new Page();
        // Every row carries the same counts and meta. A null invoice_id marks the placeholder row
        // of an empty page and is skipped, while null followup_id or user_id read as 0.
        try(PreparedStatement ps=DB.prepareStatement(query,null)){for(int n=0;n<args.size();n++)ps.setObject(n+1,args.get(n));try(final ResultSet rs=ps.executeQuery()){while(rs.next()){result.counts[0]=rs.getInt("all_count");result.counts[1]=rs.getInt("today_count");result.counts[2]=rs.getInt("late_count");result.counts[3]=rs.getInt("new_count");result.counts[4]=rs.getInt("overdue_count");result.total=rs.getInt("total_count");result.number=rs.getInt("page_no");final int id=rs.getInt("invoice_id");if(rs.wasNull())continue;final Row row=new Row();row.invoiceId=id;row.partnerId=rs.getInt("partner_id");row.orgId=rs.getInt("org_id");row.followUpId=rs.getInt("followup_id");row.userId=rs.getInt("user_id");row.document=rs.getString("document");row.partner=rs.getString("partner");row.partnerValue=rs.getString("partner_value");row.user=rs.getString("user_name");row.contact=rs.getString("contact");row.observations=rs.getString("observations");row.currency=rs.getString("currency");row.total=rs.getBigDecimal("total");row.balance=rs.getBigDecimal("balance");row.due=rs.getTimestamp("due");row.created=rs.getTimestamp("created");row.next=rs.getTimestamp("next");result.rows.add(row);}}}
        // Access is checked again after the query, before the page is returned.
        CollectionFollowUpService.requireRead(formId, stamp);return result;
    }
    /**
     * Table, key and alias are concatenated into SQL, so only three tables, the matching _ID key
     * and an identifier-shaped alias are accepted. The client id is inlined, and the
     * AssistantSecurity predicate is added only when stamp is non-null. The clause starts with "
     * AND ".
     */
    public static String scope(final String table,final String alias,final String key,final String stamp){if((!"C_BPartner".equals(table)&&!"AJC_BusinessFollowUp".equals(table)&&!"AD_User".equals(table))||!key.equals(table+"_ID")||!alias.matches("[A-Za-z_][A-Za-z0-9_]*"))throw new IllegalArgumentException("Tabla no admitida");
    final String allowed="SELECT "+table+"."+key+" FROM adempiere."+table+" "+table+" WHERE "+table+".AD_Client_ID="+Env.getAD_Client_ID(Env.getCtx()) +(stamp==null?"":" AND "+AssistantSecurity.scopePredicate(Env.getCtx(),MTable.getTable_ID(table),table));return " AND "+alias+"."+key+" IN ("+CollectionFollowUpService.accessSql(MRole.getDefault(Env.getCtx(),false),allowed,table,false)+") ";
    }
    /**
     * Bare predicate (no leading AND) limiting C_InvoicePaySchedule rows under the alias to the
     * client and the role's access, like scope.
     */
    public static String scheduleScope(final String alias,final String stamp){if(alias==null||!alias.matches("[A-Za-z_][A-Za-z0-9_]*"))throw new IllegalArgumentException("Alias no admitido");
    // Same construction as scope for a single table, returned without a leading AND.
    final String table="C_InvoicePaySchedule",allowed="SELECT "+table+"."+table+"_ID FROM adempiere."+table+" "+table+" WHERE "+table+".AD_Client_ID="+Env.getAD_Client_ID(Env.getCtx())+(stamp==null?"":" AND "+AssistantSecurity.scopePredicate(Env.getCtx(),MTable.getTable_ID(table),table));return alias+"."+table+"_ID IN ("+CollectionFollowUpService.accessSql(MRole.getDefault(Env.getCtx(),false),allowed,table,false)+")";
    }
    /**
     * Appending the predicate and its value together keeps placeholders and arguments aligned.
     */
    private static void add(final StringBuilder sql,final List<Object> args,final String predicate,final Object value){sql.append(" AND ").append(predicate);args.add(value);}
    /**
     * Uses a half-open one-day range, binding the timestamp twice and casting it to a date so the
     * time is ignored.
     */
    private static void day(final StringBuilder sql,final List<Object> args,final String field,final Timestamp value){sql.append(" AND ").append(field).append(">=CAST(? AS date) AND ").append(field).append("<CAST(? AS date)+INTERVAL '1 day' ");args.add(value);args.add(value);}
    /**
     * '!' is doubled first so that escapes added later are not doubled. For example, " 50%_a!"
     * becomes "%50!%!_A!!%".
     */
    private static String pattern(final String value){return "%"+value.trim().toUpperCase(Locale.ROOT).replace("!","!!").replace("%","!%").replace("_","!_")+"%";}
    /**
     * Returns the trimmed text, or null for null or blank input, which callers treat as "no
     * filter".
     */
    private static String text(final String value){return value!=null&&!value.trim().isEmpty()?value.trim():null;}
}
