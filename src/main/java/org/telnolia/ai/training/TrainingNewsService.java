/*
 * Serves training novelties from a news table. It lists a recent window and a paginated history
 * that can be filtered by month, counts launches per month, and records at most one
 * acknowledgement per user in the session table. It also lets editors change draft text,
 * publication flags and course links. Every read or write first builds an Identity, from the
 * authenticated context or, for confirmations, from the stored session row, and routes its SQL
 * through securedNews, which adds tenant, publication and role access restrictions before
 * qualifying the table with the validated schema. Each write is one conditional UPDATE in its own
 * transaction, so zero affected rows means "not applied" rather than an error.
 */
package org.telnolia.ai.training;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Properties;
import java.util.regex.Pattern;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Reads, edits and publishes Eureka novelties and records per-user acknowledgements. */
public final class TrainingNewsService {
  /**
   * RECENT_DAYS is subtracted from today's date, so the recent window covers today and the 29 days
   * before it, 30 calendar days inclusive. MAX_RECENT caps recentEligible whatever limit the
   * caller requests.
   */
  private static final int RECENT_DAYS = 29, MAX_RECENT = 20;
  /**
   * Largest history page. history fetches one row past it to learn whether another page exists.
   */
  private static final int MAX_HISTORY_PAGE = 50;
  /**
   * The schema is concatenated into SQL, so it must be a lowercase identifier that starts with a
   * letter and has at most 63 characters (1 + 62), which matches PostgreSQL's identifier length
   * limit.
   */
  private static final Pattern SCHEMA = Pattern.compile("[a-z][a-z0-9_]{0,62}");
/** Immutable value returned by TrainingNewsService operations. */
  public static final class News {
    /**
     * The two course ids come from the course joins in select, not from the raw column. Both are 0
     * when no course is linked or when the linked node, any of its ancestors or its guide is
     * inactive or unpublished.
     */
    public final int id, createdBy, trainingCatalogNodeId, trainingGuideId;
    /**
     * When built by select, subtitle, bodyHtml, description and createdByName are coalesced to
     * empty strings. title is read as stored.
     */
    public final String title, subtitle, bodyHtml, description, createdByName;
    /**
     * Null when the stored launch date is null.
     */
    public final LocalDate launchDate;
    /**
     * True only when the stored flag is exactly "Y".
     */
    public final boolean published;
/** Creates a News instance. */
    private News(int i,String t,String s,String b,String d,LocalDate l,int by,String n,int catalogNode,int guide,boolean p) {
      id=i;title=t;subtitle=s;bodyHtml=b;description=d;launchDate=l;createdBy=by;createdByName=n;trainingCatalogNodeId=catalogNode;trainingGuideId=guide;published=p;
    }
  }
/** Bounded set of novelties returned by the service. */
  public static final class Page {
    public final java.util.List<News> items; public final int offset, limit; public final boolean hasMore;
    /**
     * items is a read-only copy, so the caller's list can change afterwards without affecting the
     * page. limit records the bounded size actually applied, for example 50 when 200 was
     * requested.
     */
    private Page(java.util.List<News> i,int o,int l,boolean m){items=java.util.Collections.unmodifiableList(new java.util.ArrayList<>(i));offset=o;limit=l;hasMore=m;}
  }
/** Immutable value returned by TrainingNewsService operations. */
  public static final class MonthCount { public final java.time.YearMonth month; public final int count;
    /**
     * count is 0 for months that had no visible launches, because historyMonthCounts fills gaps
     * with zero.
     */
    private MonthCount(java.time.YearMonth m,int c){month=m;count=c;} }
/** Immutable value returned by TrainingNewsService operations. */
  public static final class CourseBlock { public final int id; public final String value,name; public final java.util.List<CourseOption> courses;
    /**
     * Read-only copy of the options gathered for one root catalog block.
     */
    private CourseBlock(int i,String v,String n,java.util.List<CourseOption> c){id=i;value=v;name=n;courses=java.util.Collections.unmodifiableList(new java.util.ArrayList<>(c));}
  }
/** Immutable value returned by TrainingNewsService operations. */
  public static final class CourseOption {
    /**
     * published requires both the node and its guide to be flagged published. available also
     * requires every node on the path from the root to be active and published, and the guide to
     * be active.
     */
    public final int catalogNodeId,guideId; public final String value,name; public final boolean published,available;
    private CourseOption(int c,int g,String v,String n,boolean p,boolean a){catalogNodeId=c;guideId=g;value=v;name=n;published=p;available=a;}
  }
/** Outcome of a novelty confirmation attempt. */
  public enum Confirmation { RECORDED, ALREADY_RECORDED, SESSION_ALREADY_USED, NOT_ELIGIBLE }
/** Training publication state accepted by listing and history queries. */
  public enum PublicationFilter { ALL, DRAFT, PUBLISHED }
  /**
   * Resolved caller identity. The role object serves the org, table and record access checks and
   * builds the access SQL in securedNews.
   */
  private static final class Identity {
    private final int clientId, orgId, userId, roleId; private final MRole role;
    private Identity(int c,int o,int u,int r,MRole m){clientId=c;orgId=o;userId=u;roleId=r;role=m;}
  }
  /**
   * Validated lowercase schema that table() prefixes to every whitelisted table name.
   */
  private final String schema;
/** Creates a TrainingNewsService instance. */
  public TrainingNewsService() { this("adempiere"); }
  TrainingNewsService(String schema) {
    // Null becomes an empty string, which fails the pattern, so a missing schema throws. A padded
    // or uppercase name is trimmed and lowercased before it is checked.
    String s=schema==null?"":schema.trim().toLowerCase();
    if(!SCHEMA.matcher(s).matches()) throw new IllegalArgumentException("Esquema de novedades inválido.");
    this.schema=s;
  }
  /**
   * Java mirror of datePredicate. Inactive rows and null dates are never eligible. Counting today
   * as day 0, launches from day -29 through day 0 qualify, while day -30 or any future day does
   * not.
   */
  public static boolean releaseEligible(boolean active, LocalDate launchDate, LocalDate today) {
    return active && launchDate != null && today != null
        && !launchDate.isBefore(today.minusDays(RECENT_DAYS))
        && !launchDate.isAfter(today);
  }
  /**
   * Returns the newest recent novelty that this user has not acknowledged in any session of the
   * current client, or null. select orders by launch date and then id, both descending, which
   * decides between several pending ones.
   */
  public News pending(Properties ctx) {
    Identity id=requireIdentity(ctx);
    String where=recentWhere()+" AND NOT EXISTS (SELECT 1 FROM "+table("AD_Session")+" s WHERE s.AD_Client_ID=? AND s.CreatedBy=? AND s.AJ_AI_TrainingNews_ID=n.AJ_AI_TrainingNews_ID)";
    // The client and user values bind to the NOT EXISTS placeholders in the outer filter. The
    // secured inner query contributes no placeholders.
    java.util.List<News> rows=select(id,where,new Object[]{id.clientId,id.userId},0,1);
    return rows.isEmpty()?null:rows.get(0);
  }

  /** Returns a bounded, pending-independent window of the freshest launched novelties. */
  public java.util.List<News> recentEligible(Properties ctx,int limit) {
    // A non-positive limit returns before the identity check, so it yields an empty list even
    // without a context.
    if(limit<=0) return java.util.Collections.emptyList();
    Identity id=requireIdentity(ctx);
    // At most MAX_RECENT rows are requested; for example, a limit of 50 returns no more than 20.
    return java.util.Collections.unmodifiableList(select(id,recentWhere(),new Object[0],0,Math.min(limit,MAX_RECENT)));
  }

  public Page history(Properties ctx,int offset,int limit) {return history(ctx,offset,limit,null);}
/** Returns a history page, optionally limited to one month. */
  public Page history(Properties ctx,int offset,int limit,java.time.YearMonth month) {
    // By default, acknowledged novelties and both draft and published ones are included, still
    // subject to securedNews tenant rules.
    return history(ctx,offset,limit,month,true,PublicationFilter.ALL);
  }

  public Page history(Properties ctx,int offset,int limit,java.time.YearMonth month,
      boolean includeAcknowledged,PublicationFilter stateFilter) {
    // A negative offset throws. A non-positive limit returns an empty page that echoes the offset,
    // without checking identity or querying.
    if(offset<0) throw new IllegalArgumentException("El desplazamiento del historial no puede ser negativo.");
    if(limit<=0) return new Page(java.util.Collections.emptyList(),offset,0,false);
    // For example, a requested limit of 200 is capped to 50.
    int bounded=Math.min(limit,MAX_HISTORY_PAGE); Identity id=requireIdentity(ctx);
    // Only novelties launched on or before today in that time zone appear. The publication filter
    // narrows drafts or published rows, and a null filter throws in publicationPredicate.
    String message=" AND n.LaunchDate::date <= (CURRENT_TIMESTAMP AT TIME ZONE 'America/Santiago')::date"
        + publicationPredicate(stateFilter);
    java.util.List<Object> args=new java.util.ArrayList<>();
    // The text of the acknowledgement subquery is appended before the month bounds, and the
    // arguments below are added in the same order. Swapping the two blocks would bind dates to the
    // id placeholders.
    if(!includeAcknowledged)
      message+=" AND NOT EXISTS (SELECT 1 FROM "+table("AD_Session")
          +" acknowledged WHERE acknowledged.AD_Client_ID=? AND acknowledged.CreatedBy=?"
          +" AND acknowledged.AJ_AI_TrainingNews_ID=n.AJ_AI_TrainingNews_ID)";
    if(!includeAcknowledged) {
      args.add(id.clientId);
      args.add(id.userId);
    }
    if(month!=null) {
      // The month filter is half-open: from the first day of the month up to, but excluding, the
      // first day of the next month. A launch on the month's last day is included and one on the
      // next month's first day is not.
      java.time.LocalDate start=month.atDay(1);
      message+=" AND n.LaunchDate::date >= ? AND n.LaunchDate::date < ?";
      args.add(java.sql.Date.valueOf(start));
      args.add(java.sql.Date.valueOf(start.plusMonths(1)));
    }
    // One extra row is requested as a probe. With bounded 50, getting 51 rows means another page
    // exists, and the probe row is removed before the page is built.
    java.util.List<News> rows=select(id,message,args.toArray(new Object[args.size()]),offset,bounded+1);
    boolean more=rows.size()>bounded; if(more) rows.remove(rows.size()-1);
    return new Page(rows,offset,bounded,more);
  }

  /**
   * Counts every visible launched novelty, acknowledged or not, in any publication state.
   */
  public java.util.List<MonthCount> historyMonthCounts(Properties ctx) {
    return historyMonthCounts(ctx,true,PublicationFilter.ALL);
  }

  public java.util.List<MonthCount> historyMonthCounts(
      Properties ctx,boolean includeAcknowledged,PublicationFilter stateFilter) {
    Identity id=requireIdentity(ctx);
    // Today is taken in the same time zone the SQL uses, so the Java month window and the database
    // date agree.
    LocalDate today=LocalDate.now(ZoneId.of("America/Santiago"));
    java.time.YearMonth current=java.time.YearMonth.from(today);
    // The window spans 13 months. If the current month is M, first is day 1 of M-12 and after is
    // day 1 of M+1, which is exclusive.
    LocalDate first=current.minusMonths(12).atDay(1),after=current.plusMonths(1).atDay(1);
    String where=publicationPredicate(stateFilter);
    if(!includeAcknowledged)
      where+=" AND NOT EXISTS (SELECT 1 FROM "+table("AD_Session")
          +" acknowledged WHERE acknowledged.AD_Client_ID=? AND acknowledged.CreatedBy=?"
          +" AND acknowledged.AJ_AI_TrainingNews_ID=n.AJ_AI_TrainingNews_ID)";
    // The date bounds come before the optional acknowledgement subquery, fixing positions 1-2 for
    // dates and 3-4 for client and user. false requests read-only access scope.
    String secured=securedNews(id,
        "SELECT n.LaunchDate::date AS launch_date FROM AJ_AI_TrainingNews n WHERE n.IsActive='Y'"
            +" AND n.LaunchDate::date >= ? AND n.LaunchDate::date < ?"
            +" AND n.LaunchDate::date <= (CURRENT_TIMESTAMP AT TIME ZONE 'America/Santiago')::date"
            +where,false);
    java.util.Map<java.time.YearMonth,Integer> counts=new java.util.HashMap<>();
    // The secured query is wrapped as a derived table, so tenant and role restrictions apply
    // before rows are grouped by the first day of their month.
    try(java.sql.PreparedStatement ps=DB.prepareStatement(
        "SELECT date_trunc('month',launch_date)::date,COUNT(*) FROM ("+secured+") visible_news GROUP BY 1",null)) {
      // A five-second query timeout. The catch below turns a timeout or any other failure into
      // IllegalStateException.
      ps.setQueryTimeout(5);
      ps.setDate(1,java.sql.Date.valueOf(first));
      ps.setDate(2,java.sql.Date.valueOf(after));
      if(!includeAcknowledged){ps.setInt(3,id.clientId);ps.setInt(4,id.userId);}
      try(java.sql.ResultSet rows=ps.executeQuery()) {
        while(rows.next()) {
          java.sql.Date month=rows.getDate(1);
          // Rows with a null month are skipped, and each returned month keys its count by
          // YearMonth.
          if(month!=null) counts.put(java.time.YearMonth.from(month.toLocalDate()),rows.getInt(2));
        }
      }
    } catch(Exception ex) { throw new IllegalStateException("No se pudieron contar las novedades por mes.",ex); }
    java.util.List<MonthCount> result=new java.util.ArrayList<>(13);
    // Always produces exactly 13 entries, from the current month backwards, with 0 for months the
    // query did not return. Callers get a fixed-length series even when nothing matched.
    for(int i=0;i<=12;i++) {
      java.time.YearMonth month=current.minusMonths(i);
      result.add(new MonthCount(month,counts.containsKey(month)?counts.get(month):0));
    }
    return java.util.Collections.unmodifiableList(result);
  }

  public Confirmation confirm(Properties ctx,int newsId) {
    // The session id is taken from the context. A missing or non-positive session cannot be
    // confirmed.
    Identity id=requireIdentity(ctx); int session=Env.getContextAsInt(ctx,"#AD_Session_ID");
    if(session<=0) return Confirmation.NOT_ELIGIBLE;
    // The context identity only gates the call. confirmStarted rebuilds the identity from the
    // stored session row before deciding.
    return confirmStarted(newsId,id.clientId,id.userId,session);
  }

  /** Confirms only for the exact user/session recorded in AD_Session. */
  public Confirmation confirmStarted(int newsId,int clientId,int userId,int sessionId) {return confirmStarted(newsId,0,clientId,userId,sessionId);}
  /** Confirms only for the exact user/session recorded in AD_Session, optionally tied to a course guide. */
  public Confirmation confirmStarted(int newsId,int guideId,int clientId,int userId,int sessionId) {
    // clientId may be 0 (System). Ids for the novelty, user and session must be positive.
    if(newsId<=0||clientId<0||userId<=0||sessionId<=0)return Confirmation.NOT_ELIGIBLE;
    // The identity comes from the session as stored, so the role checked is the one the session
    // recorded. A session belonging to another user or client yields null.
    Identity id=sessionIdentity(clientId,userId,sessionId);
    // Pre-check outside the transaction: the novelty must be active, inside the recent window and
    // readable by the session's role. When guideId is positive, it must also be linked to that
    // published guide. The same conditions are repeated inside the UPDATE so they still hold at
    // write time.
    if(id==null||!isEligible(id,newsId,guideId))return Confirmation.NOT_ELIGIBLE;
    String eligible=securedNews(id,
        "SELECT 1 FROM AJ_AI_TrainingNews n WHERE n.AJ_AI_TrainingNews_ID=? AND n.IsActive='Y'"
        +datePredicate()+coursePredicate(guideId),false);
    // One statement records the acknowledgement only if all of these hold: the session matches
    // client and user, the session has no acknowledgement yet, no other session of this user
    // already acknowledged this novelty, and the novelty is still eligible. If any condition
    // fails, 0 rows change.
    String sql="UPDATE "+table("AD_Session")+" s SET AJ_AI_TrainingNews_ID=?,Updated=now(),UpdatedBy=?"
        +" WHERE s.AD_Session_ID=? AND s.AD_Client_ID=? AND s.CreatedBy=?"
        +" AND s.AJ_AI_TrainingNews_ID IS NULL"
        +" AND NOT EXISTS (SELECT 1 FROM "+table("AD_Session")
        +" prior WHERE prior.AD_Client_ID=? AND prior.CreatedBy=? AND prior.AJ_AI_TrainingNews_ID=?)"
        +" AND EXISTS ("+eligible+")";
    org.compiere.util.Trx trx=org.compiere.util.Trx.get(
        org.compiere.util.Trx.createTrxName("TrainingNewsConfirm"),true);
    try{
      String trxName=trx.getTrxName();
      // Takes a transaction-scoped PostgreSQL advisory lock keyed on client and user. Concurrent
      // confirmations for the same user then run one at a time, so the prior-acknowledgement check
      // cannot pass for two sessions at once. Commit or rollback releases the lock. The CASE
      // yields 1 either way, so the call always has an integer to return.
      DB.getSQLValueEx(trxName,
          "SELECT CASE WHEN pg_advisory_xact_lock(hashtextextended('training-news:'||?::text"
          +"||':'||?::text,0)) IS NULL THEN 1 ELSE 1 END",Integer.valueOf(clientId),Integer.valueOf(userId));
      try(java.sql.PreparedStatement ps=DB.prepareStatement(sql,trxName)) {
        // Bind order follows the SQL text: 1 news, 2 UpdatedBy, 3 session, 4-5 client and user of
        // the session, 6-8 client, user and news for the prior check, 9 news inside the
        // eligibility subquery. coursePredicate inlines guideId, so it takes no slot.
        ps.setQueryTimeout(5); ps.setInt(1,newsId); ps.setInt(2,userId); ps.setInt(3,sessionId);
        ps.setInt(4,clientId); ps.setInt(5,userId); ps.setInt(6,clientId); ps.setInt(7,userId);
        ps.setInt(8,newsId); ps.setInt(9,newsId);
        // Exactly one changed row means the acknowledgement was written. A failed commit throws,
        // and the catch then rolls back.
        if(ps.executeUpdate()==1){
          if(!trx.commit()) throw new IllegalStateException("No se pudo confirmar la transacción de la novedad.");
          return Confirmation.RECORDED;
        }
      }
      // When nothing changed, the session is re-read in the same transaction, still under the
      // lock, to explain why.
      Number current=sessionNews(clientId,userId,sessionId,trx.getTrxName());
      Confirmation result;
      // Null means the session row no longer matches, so NOT_ELIGIBLE. A positive id means the
      // session already carries a novelty: the same one gives ALREADY_RECORDED and a different one
      // gives SESSION_ALREADY_USED. Zero means the session is free, so an acknowledgement of this
      // novelty in another session gives ALREADY_RECORDED; otherwise eligibility failed.
      if(current==null) result=Confirmation.NOT_ELIGIBLE;
      else if(current.intValue()>0) result=current.intValue()==newsId
          ? Confirmation.ALREADY_RECORDED : Confirmation.SESSION_ALREADY_USED;
      else result=confirmationExists(clientId,userId,newsId,trx.getTrxName())
          ? Confirmation.ALREADY_RECORDED : Confirmation.NOT_ELIGIBLE;
      // Nothing was written. The rollback only ends the transaction and releases the lock.
      trx.rollback();
      return result;
    }catch(Exception e){
      trx.rollback();
      // RuntimeExceptions propagate unchanged and checked exceptions are wrapped. The finally
      // block closes the transaction in every path.
      throw e instanceof RuntimeException?(RuntimeException)e:new IllegalStateException("No se pudo confirmar la novedad.",e);
    }finally{trx.close();}
  }

  /** Returns whether the authenticated context can read an exact novelty. */
  public boolean canRead(Properties ctx,int newsId){
    // Ordinary readers see only active, already launched rows. Callers who pass canUpdate can also
    // read inactive or future-dated ones.
    if(newsId<=0)return false; Identity id=requireIdentity(ctx);
    return isReadable(id,newsId,false)||canUpdate(id,newsId);
  }

  /** Reads an exact novelty when the authenticated context may read it. */
  public News get(Properties ctx,int newsId) {
    if(newsId<=0||!canRead(ctx,newsId)) return null;
    Identity id=requireIdentity(ctx);
    // includeInactive is true so an editor can load inactive rows that canRead allowed. The row
    // still passes through securedNews.
    java.util.List<News> rows=select(id," AND n.AJ_AI_TrainingNews_ID=?",new Object[]{newsId},0,1,true);
    return rows.isEmpty()?null:rows.get(0);
  }

  /** Validates the complete draft/publication editorial boundary with read-only evidence. */
  public boolean canManage(Properties ctx,int newsId) {
    if(newsId<=0) return false;
    // The field list covers the whole editorial surface. Only SecurityException becomes false;
    // database failures still propagate.
    try{requireEditorialWrite(ctx,newsId,"Title","Subtitle","BodyText","IsPublished");return true;}
    catch(SecurityException denied){return false;}
  }

  /** Changes only the publication flag after a race-safe editorial authorisation. */
  public boolean setPublished(Properties ctx,int newsId,boolean published){
    // Only write access on the IsPublished field is required here.
    Identity id=requireEditorialWrite(ctx,newsId,"IsPublished"); String value=published?"Y":"N";
    // The correlated subquery on alias edited re-applies tenant and role restrictions at update
    // time, and true requests read-write scope.
    String visible=securedNews(id,
        "SELECT 1 FROM AJ_AI_TrainingNews n WHERE n.AJ_AI_TrainingNews_ID=edited.AJ_AI_TrainingNews_ID",true);
    // The row is updated only when the flag actually changes. Setting a novelty to its current
    // state, or to a row hidden by access, affects 0 rows and returns false.
    return executeEditorialUpdate(
        "UPDATE "+table("AJ_AI_TrainingNews")+" edited SET IsPublished=?,Updated=now(),UpdatedBy=?"
            +" WHERE edited.AJ_AI_TrainingNews_ID=? AND edited.IsPublished<>?"
            +" AND EXISTS ("+visible+")",
        new Object[]{value,id.userId,newsId,value},
        "No se pudo cambiar la publicación de la novedad.");
  }

  /** Saves a bounded draft atomically after editorial authorisation and fail-closed sanitisation. */
  public boolean saveDraftContent(Properties ctx,int newsId,String title,String subtitle,String html){
    // Inputs are normalised before authorisation: a null title or subtitle becomes empty, both are
    // trimmed, and the HTML is sanitised. The check below treats a null sanitised result as empty
    // content.
    String t=title==null?"":title.trim(); String s=subtitle==null?"":subtitle.trim(); String b=TrainingNewsHtml.sanitize(html);
    // Lengths are counted in Java chars after trimming: the title must be 1-100 and the subtitle
    // 0-180.
    if(t.isEmpty()||t.length()>100)throw new IllegalArgumentException("El título de la novedad debe tener entre 1 y 100 caracteres.");
    if(s.length()>180)throw new IllegalArgumentException("El subtítulo de la novedad no puede superar 180 caracteres.");
    if(b==null)throw new IllegalArgumentException("El contenido de la novedad no puede quedar vacío.");
    // Invalid input throws IllegalArgumentException before any access check runs.
    Identity id=requireEditorialWrite(ctx,newsId,"Title","Subtitle","BodyText");
    String visible=securedNews(id,
        "SELECT 1 FROM AJ_AI_TrainingNews n WHERE n.AJ_AI_TrainingNews_ID=edited.AJ_AI_TrainingNews_ID",true);
    // Only drafts are edited. The stored values, with nulls coalesced to empty strings, are
    // compared as a row with the new ones, so saving identical text affects 0 rows and returns
    // false; a null and an empty subtitle count as equal.
    return executeEditorialUpdate(
        "UPDATE "+table("AJ_AI_TrainingNews")+" edited SET Title=?,Subtitle=?,BodyText=?,Updated=now(),UpdatedBy=?"
            +" WHERE edited.AJ_AI_TrainingNews_ID=? AND edited.IsPublished='N'"
            +" AND (edited.Title,COALESCE(edited.Subtitle,''),COALESCE(edited.BodyText,''))"
            +" IS DISTINCT FROM (?,?,?)"
            +" AND EXISTS ("+visible+")",
        new Object[]{t,s,b,id.userId,newsId,t,s,b},
        "No se pudo guardar el borrador de la novedad.");
  }

  /** Lists System courses grouped by their root catalog block, with publication and availability flags. */
  public java.util.List<CourseBlock> listCourseBlocks(Properties ctx) {
    // Only System editors with window, table and course-field write access reach the catalog.
    requireSystemCourseEditor(ctx);
    String c=table("AJ_AI_TrainingCatalogNode"), g=table("AJ_AI_TrainingGuide");
    // A recursive walk starts at System root nodes and descends through System children. It
    // carries each root's id, value, name and sequence down so every descendant knows its block,
    // and it ANDs IsActive and IsPublished along the path. Only nodes linked to a System guide are
    // returned, ordered so each block's rows are contiguous.
    String sql="WITH RECURSIVE catalog_path AS (SELECT n.AJ_AI_TrainingCatalogNode_ID,n.Parent_ID,n.Value,n.Name,n.SeqNo,"
        +"n.AJ_AI_TrainingGuide_ID,n.IsActive,n.IsPublished,n.AJ_AI_TrainingCatalogNode_ID AS block_id,"
        +"n.Value AS block_value,n.Name AS block_name,n.SeqNo AS block_seq,(n.IsActive='Y') AS path_active,"
        +"(n.IsPublished='Y') AS path_published FROM "+c+" n WHERE n.AD_Client_ID=0 AND n.Parent_ID IS NULL "
        +"UNION ALL "
        +"SELECT child.AJ_AI_TrainingCatalogNode_ID,child.Parent_ID,child.Value,child.Name,child.SeqNo,"
        +"child.AJ_AI_TrainingGuide_ID,child.IsActive,child.IsPublished,parent.block_id,parent.block_value,"
        +"parent.block_name,parent.block_seq,(parent.path_active AND child.IsActive='Y'),"
        +"(parent.path_published AND child.IsPublished='Y') FROM "+c
        +" child JOIN catalog_path parent ON parent.AJ_AI_TrainingCatalogNode_ID=child.Parent_ID "
        +"WHERE child.AD_Client_ID=0) "
        +"SELECT path.block_id,path.block_value,path.block_name,path.AJ_AI_TrainingCatalogNode_ID,"
        +"g.AJ_AI_TrainingGuide_ID,path.Value,path.Name,(path.IsPublished='Y' AND g.IsPublished='Y') AS published,"
        +"(path.path_active AND path.path_published AND g.IsActive='Y' AND g.IsPublished='Y') AS available "
        +"FROM catalog_path path JOIN "+g
        +" g ON g.AJ_AI_TrainingGuide_ID=path.AJ_AI_TrainingGuide_ID AND g.AD_Client_ID=0 "
        +"WHERE path.AJ_AI_TrainingGuide_ID IS NOT NULL "
        +"ORDER BY path.block_seq,path.block_name,path.block_id,path.SeqNo,path.Name,path.AJ_AI_TrainingCatalogNode_ID";
    // blockId -1 means no block has been seen yet.
    java.util.List<CourseBlock> blocks=new java.util.ArrayList<>(); int blockId=-1; String blockValue=null,blockName=null;
    java.util.List<CourseOption> options=new java.util.ArrayList<>();
    try(java.sql.PreparedStatement ps=DB.prepareStatement(sql,null)) {
      ps.setQueryTimeout(5);
      try(java.sql.ResultSet rows=ps.executeQuery()) {
        while(rows.next()) {
          int id=rows.getInt(1);
          // Control break: when the block id changes, the finished block is stored and a fresh
          // option list is started. This relies on the ORDER BY keeping each block's rows
          // together.
          if(blockId!=-1&&blockId!=id){blocks.add(new CourseBlock(blockId,blockValue,blockName,options));options=new java.util.ArrayList<>();}
          blockId=id;blockValue=rows.getString(2);blockName=rows.getString(3);
          options.add(new CourseOption(rows.getInt(4),rows.getInt(5),rows.getString(6),rows.getString(7),rows.getBoolean(8),rows.getBoolean(9)));
        }
      }
      // Stores the last open block. With no rows, the result is an empty list.
      if(blockId!=-1)blocks.add(new CourseBlock(blockId,blockValue,blockName,options));
    }catch(Exception e){throw new IllegalStateException("No se pudieron consultar los cursos de la Escuela.",e);}
    return java.util.Collections.unmodifiableList(blocks);
  }

  /**
   * Reads the raw stored link, or 0 when it is unset. Unlike News.trainingCatalogNodeId, it also
   * returns links whose course is unpublished.
   */
  public int getAssignedCourseId(Properties ctx,int newsId) {
    requireSystemEditorialWrite(ctx,newsId,"AJ_AI_TrainingCatalogNode_ID");
    return DB.getSQLValueEx(null,
        "SELECT COALESCE(AJ_AI_TrainingCatalogNode_ID,0) FROM "+table("AJ_AI_TrainingNews")
            +" WHERE AJ_AI_TrainingNews_ID=?",Integer.valueOf(newsId));
  }

  public boolean saveCourseLink(Properties ctx,int newsId,int catalogNodeId) {
    // 0 clears the link and negative ids are rejected.
    if(catalogNodeId<0)throw new IllegalArgumentException("El curso seleccionado no es válido.");
    Identity id=requireSystemEditorialWrite(ctx,newsId,"AJ_AI_TrainingCatalogNode_ID");
    // 0 is stored as SQL NULL.
    Integer value=catalogNodeId==0?null:Integer.valueOf(catalogNodeId);
    String visible=securedNews(id,
        "SELECT 1 FROM AJ_AI_TrainingNews n WHERE n.AJ_AI_TrainingNews_ID=edited.AJ_AI_TrainingNews_ID",true);
    // A newly chosen course must be an active System node whose guide is an active System guide.
    // This check does not require publication.
    String validCourse="SELECT 1 FROM "+table("AJ_AI_TrainingCatalogNode")
        +" chosen JOIN "+table("AJ_AI_TrainingGuide")
        +" chosen_guide ON chosen_guide.AJ_AI_TrainingGuide_ID=chosen.AJ_AI_TrainingGuide_ID"
        +" AND chosen_guide.AD_Client_ID=0 AND chosen_guide.IsActive='Y'"
        +" WHERE chosen.AJ_AI_TrainingCatalogNode_ID=? AND chosen.AD_Client_ID=0"
        +" AND chosen.IsActive='Y'";
    // Only drafts change, and an unchanged link (NULL compares as 0) affects 0 rows. "?=0" skips
    // the course check when clearing. Bind order: new value, user, news, then catalogNodeId three
    // times for the comparison, the clear test and the course subquery.
    return executeEditorialUpdate(
        "UPDATE "+table("AJ_AI_TrainingNews")+" edited SET AJ_AI_TrainingCatalogNode_ID=?,Updated=now(),UpdatedBy=?"
            +" WHERE edited.AJ_AI_TrainingNews_ID=? AND edited.IsPublished='N'"
            +" AND COALESCE(edited.AJ_AI_TrainingCatalogNode_ID,0)<>?"
            +" AND (?=0 OR EXISTS ("+validCourse+"))"
            +" AND EXISTS ("+visible+")",
        new Object[]{value,id.userId,newsId,catalogNodeId,catalogNodeId,catalogNodeId},
        "No se pudo guardar el curso de la novedad.");
  }

  /**
   * Public alias of canManage, separate from the private overload that takes an Identity.
   */
  public boolean canUpdate(Properties ctx,int newsId){return canManage(ctx,newsId);}
  private boolean canUpdate(Identity id,int newsId) {
    int table=DB.getSQLValueEx(null,"SELECT AD_Table_ID FROM adempiere.AD_Table WHERE lower(TableName)='aj_ai_trainingnews'");
    // A missing table id (0 or less), or no table or record access for the role, denies.
    if(table<=0||!id.role.isTableAccess(table,false)||!id.role.isRecordAccess(table,newsId,false)) return false;
    // Counts active read-write accesses of this role to the news window by name. Exactly one is
    // required, so zero or several matches deny.
    int windows=DB.getSQLValueEx(null,"SELECT COUNT(*) FROM adempiere.AD_Window_Access wa "
        +"JOIN adempiere.AD_Window w ON w.AD_Window_ID=wa.AD_Window_ID WHERE w.Name='Novedades de Eureka' AND w.IsActive='Y' "
        +"AND wa.AD_Role_ID=? AND wa.IsActive='Y' AND wa.IsReadWrite='Y'",Integer.valueOf(id.roleId));
    // The final read check allows inactive rows and uses read-write access scope.
    return windows==1 && isReadable(id,newsId,true);
  }

  /** Authorises exact window/tab/fields/table/record before any canonical editorial mutation. */
  private Identity requireEditorialWrite(Properties ctx,int newsId,String... fields) {
    if(newsId<=0)throw new SecurityException("La novedad editorial no es válida.");
    Identity id=requireIdentity(ctx);
    // Only System (0) or the training client may edit novelties.
    if(id.clientId!=0&&id.clientId!=AssistantSecurity.TRAINING_CLIENT_ID)
      throw new SecurityException("La identidad actual no administra novedades.");
    int table=DB.getSQLValueEx(null,"SELECT AD_Table_ID FROM adempiere.AD_Table "
        +"WHERE lower(TableName)='aj_ai_trainingnews' AND IsActive='Y'");
    // Picks the lowest-id active window with that name that has an active tab on the news table.
    // The window write check below decides what a missing result means.
    int window=DB.getSQLValueEx(null,"SELECT w.AD_Window_ID FROM adempiere.AD_Window w "
        +"JOIN adempiere.AD_Tab t ON t.AD_Window_ID=w.AD_Window_ID AND t.IsActive='Y' "
        +"WHERE t.AD_Table_ID=? AND w.IsActive='Y' AND w.Name='Novedades de Eureka' "
        +"ORDER BY w.AD_Window_ID FETCH FIRST 1 ROW ONLY",Integer.valueOf(table));
    // Window, table and field checks run in that order, then the record check. Each denial throws
    // SecurityException.
    AssistantSecurity.requireWindowWrite(ctx,window);
    AssistantSecurity.requireTableWrite(ctx,table);
    AssistantSecurity.requireFieldsWrite(ctx,table,fields);
    // The record must pass the role's record access and be readable with read-write scope,
    // inactive rows included.
    if(!id.role.isRecordAccess(table,newsId,false)||!isReadable(id,newsId,true))
      throw new SecurityException("El registro de la novedad no es editable.");
    return id;
  }

  /** Proves the System authority and every Eureka write edge before exposing courses. */
  private Identity requireSystemCourseEditor(Properties ctx) {
    Identity id=requireIdentity(ctx);
    // Course administration is System-only, narrower than draft editing, which also admits the
    // training client.
    if(id.clientId!=0)throw new SecurityException("Solo un editor System puede administrar cursos de novedades.");
    // newsTableId throws when the table is missing, so the window lookup always receives a
    // positive id.
    int table=newsTableId(),window=newsWindowId(table);
    AssistantSecurity.requireWindowWrite(ctx,window);
    AssistantSecurity.requireTableWrite(ctx,table);
    AssistantSecurity.requireFieldsWrite(ctx,table,"AJ_AI_TrainingCatalogNode_ID");
    return id;
  }

  private Identity requireSystemEditorialWrite(Properties ctx,int newsId,String... fields) {
    // The full editorial check runs first, then access is narrowed to System.
    Identity id=requireEditorialWrite(ctx,newsId,fields);
    if(id.clientId!=0)throw new SecurityException("Solo un editor System puede administrar cursos de novedades.");
    return id;
  }

  private static int newsTableId() {
    int table=DB.getSQLValueEx(null,"SELECT AD_Table_ID FROM adempiere.AD_Table "
        +"WHERE lower(TableName)='aj_ai_trainingnews' AND IsActive='Y'");
    if(table<=0)throw new SecurityException("La tabla de novedades no está disponible.");
    return table;
  }

  private static int newsWindowId(int table) {
    // Lowest-id active window with that name that has an active tab on the table.
    return DB.getSQLValueEx(null,"SELECT w.AD_Window_ID FROM adempiere.AD_Window w "
        +"JOIN adempiere.AD_Tab t ON t.AD_Window_ID=w.AD_Window_ID AND t.IsActive='Y' "
        +"WHERE t.AD_Table_ID=? AND w.IsActive='Y' AND w.Name='Novedades de Eureka' "
        +"ORDER BY w.AD_Window_ID FETCH FIRST 1 ROW ONLY",Integer.valueOf(table));
  }

  /** Commits one parameterised single-row mutation in its own transaction. */
  private boolean executeEditorialUpdate(String sql,Object[] values,String failure) {
    org.compiere.util.Trx trx=org.compiere.util.Trx.get(
        org.compiere.util.Trx.createTrxName("TrainingNewsEdit"),true);
    try{
      // One changed row commits. Zero rows, meaning no change, not a draft, or not visible at
      // write time, rolls back and returns false, as would any other count.
      int changed=DB.executeUpdateEx(sql,values,trx.getTrxName());
      if(changed==1){
        if(!trx.commit())throw new IllegalStateException("No se pudo confirmar la edición de la novedad.");
        return true;
      }
      trx.rollback();
      return false;
    }catch(RuntimeException e){
      trx.rollback();
      throw new IllegalStateException(failure,e);
    }finally{trx.close();}
  }

  /**
   * The recent listings and confirmation eligibility share one date predicate, so their windows
   * stay identical.
   */
  private static String recentWhere(){return datePredicate();}
  private static String datePredicate() {
    // BETWEEN is inclusive at both ends. RECENT_DAYS is inlined as an integer, giving today minus
    // 29 through today in that time zone.
    return " AND n.LaunchDate::date BETWEEN"
        +" (CURRENT_TIMESTAMP AT TIME ZONE 'America/Santiago')::date-"+RECENT_DAYS
        +" AND (CURRENT_TIMESTAMP AT TIME ZONE 'America/Santiago')::date";
  }

  /** Applies only the explicitly requested draft/publication predicate. */
  private static String publicationPredicate(PublicationFilter requested) {
    // A null filter throws. ALL adds no predicate.
    if(requested==null)
      throw new IllegalArgumentException("El filtro de publicación es obligatorio.");
    if(requested==PublicationFilter.DRAFT)
      return " AND n.IsPublished='N'";
    if(requested==PublicationFilter.PUBLISHED)
      return " AND n.IsPublished='Y'";
    return "";
  }

  private java.util.List<News> select(Identity id,String where,Object[] args,int offset,int limit){
    return select(id,where,args,offset,limit,false);
  }
  /**
   * Wraps the secured query as derived table n, so the caller's filter, which refers to n, applies
   * only to rows the role may read. offset and limit are ints inlined into the SQL text, and
   * setMaxRows repeats the limit.
   */
  private java.util.List<News> select(Identity id,String where,Object[] args,int offset,int limit,boolean includeInactive){
    String news=securedNews(id,"SELECT n.AJ_AI_TrainingNews_ID,n.Title,n.Subtitle,n.BodyText,n.Description,"
        +"n.LaunchDate,n.CreatedBy,n.AJ_AI_TrainingCatalogNode_ID,n.IsPublished FROM AJ_AI_TrainingNews n "
        +"WHERE "+(includeInactive?"1=1":"n.IsActive='Y'"),false);
    // Column positions are what read consumes: 1 id through 11 IsPublished. Reordering here
    // requires the same change in read.
    String sql="SELECT n.AJ_AI_TrainingNews_ID,n.Title,COALESCE(n.Subtitle,''),COALESCE(n.BodyText,''),"
        +"COALESCE(n.Description,''),n.LaunchDate,n.CreatedBy,COALESCE(u.Name,''),"
        +"COALESCE(cn.AJ_AI_TrainingCatalogNode_ID,0),COALESCE(g.AJ_AI_TrainingGuide_ID,0),"
        +"n.IsPublished FROM ("+news
        +") n LEFT JOIN adempiere.AD_User u ON u.AD_User_ID=n.CreatedBy "
        +"LEFT JOIN "+table("AJ_AI_TrainingCatalogNode")+" cn ON cn.AJ_AI_TrainingCatalogNode_ID="
        +"n.AJ_AI_TrainingCatalogNode_ID AND cn.AD_Client_ID=0 AND cn.IsActive='Y' AND cn.IsPublished='Y'"
        +publishedCourseTreePredicate("cn")
        +" LEFT JOIN "+table("AJ_AI_TrainingGuide")+" g ON g.AJ_AI_TrainingGuide_ID=cn.AJ_AI_TrainingGuide_ID "
        +"AND g.AD_Client_ID=0 AND g.IsActive='Y' "
        +"AND g.IsPublished='Y' WHERE 1=1"
        +where+" ORDER BY n.LaunchDate DESC,n.AJ_AI_TrainingNews_ID DESC OFFSET "+offset+" ROWS FETCH NEXT "+limit+" ROWS ONLY";
    java.util.List<News> out=new java.util.ArrayList<>();
    try(java.sql.PreparedStatement ps=DB.prepareStatement(sql,null)) {
      // Arguments are bound from position 1 in order. The secured subquery adds no placeholders,
      // so they line up with the caller's filter.
      ps.setQueryTimeout(5); int i=1; for(Object a:args) ps.setObject(i++,a);
      ps.setMaxRows(limit);
      try(java.sql.ResultSet rows=ps.executeQuery()) { while(rows.next()) out.add(read(rows)); }
    } catch(Exception e) { throw new IllegalStateException("No se pudieron consultar las novedades de Eureka.",e); }
    return out;
  }
  private static News read(java.sql.ResultSet r) throws Exception {
    // Column 6 is the launch date, and null stays null.
    java.sql.Date d=r.getDate(6);
    return new News(r.getInt(1),r.getString(2),r.getString(3),r.getString(4),r.getString(5),
        d==null?null:d.toLocalDate(),r.getInt(7),r.getString(8),r.getInt(9),r.getInt(10),"Y".equals(r.getString(11)));
  }
  /**
   * Without allowInactive, the row must be active and launched on or before today. With it, any
   * row passing tenant and role access qualifies, and the same flag requests read-write scope.
   */
  private boolean isReadable(Identity id,int newsId,boolean allowInactive) {
    String sql=securedNews(id,"SELECT n.AJ_AI_TrainingNews_ID FROM AJ_AI_TrainingNews n WHERE n.AJ_AI_TrainingNews_ID=?"
        +(allowInactive ? "" : " AND n.IsActive='Y' AND n.LaunchDate::date <= (CURRENT_TIMESTAMP AT TIME ZONE 'America/Santiago')::date"),allowInactive);
    try(java.sql.PreparedStatement ps=DB.prepareStatement(sql,null)) {
      ps.setQueryTimeout(5);
      ps.setInt(1,newsId);
      try(java.sql.ResultSet r=ps.executeQuery()) { return r.next(); }
    } catch(Exception e) { throw new IllegalStateException("No se pudo validar el acceso a la novedad.",e); }
  }
  /**
   * Same conditions as the eligibility subquery in confirmStarted, evaluated outside the
   * transaction as a pre-check.
   */
  private boolean isEligible(Identity id,int newsId,int guideId) {
    String sql=securedNews(id,"SELECT n.AJ_AI_TrainingNews_ID FROM AJ_AI_TrainingNews n"
        +" WHERE n.AJ_AI_TrainingNews_ID=? AND n.IsActive='Y'"+datePredicate()+coursePredicate(guideId),false);
    try(java.sql.PreparedStatement ps=DB.prepareStatement(sql,null)){
      ps.setQueryTimeout(5);ps.setInt(1,newsId);
      try(java.sql.ResultSet r=ps.executeQuery()){return r.next();}
    }catch(Exception e){throw new IllegalStateException("No se pudo validar la vigencia de la novedad.",e);}
  }
  /**
   * A guideId of 0 or less adds no course requirement. Otherwise the novelty's node must be an
   * active, published System node under a fully published tree, and its guide must be the
   * requested one, inlined as an int.
   */
  private String coursePredicate(int guideId){
    if(guideId<=0)return "";
    return " AND EXISTS (SELECT 1 FROM "+table("AJ_AI_TrainingCatalogNode")
        +" expected_node JOIN "+table("AJ_AI_TrainingGuide")
        +" expected_guide ON expected_guide.AJ_AI_TrainingGuide_ID=expected_node.AJ_AI_TrainingGuide_ID"
        +" AND expected_guide.AD_Client_ID=0 AND expected_guide.IsActive='Y' AND expected_guide.IsPublished='Y'"
        +" WHERE expected_node.AJ_AI_TrainingCatalogNode_ID=n.AJ_AI_TrainingCatalogNode_ID"
        +" AND expected_node.AD_Client_ID=0 AND expected_node.IsActive='Y' AND expected_node.IsPublished='Y'"
        +publishedCourseTreePredicate("expected_node")+" AND expected_guide.AJ_AI_TrainingGuide_ID="+guideId+")";
  }
  /** Requires every ascendant of the course node up to a System root to be active and published. */
  private String publishedCourseTreePredicate(String nodeAlias) {
    // The alias is concatenated into SQL, so only the two aliases actually used are accepted.
    if(!"cn".equals(nodeAlias)&&!"expected_node".equals(nodeAlias))
      throw new IllegalArgumentException("Alias de curso inválido.");
    String c=table("AJ_AI_TrainingCatalogNode");
    // The CTE descends only through active, published System nodes, starting from active,
    // published roots. A node with any hidden ancestor is never in the set.
    return " AND "+nodeAlias+".AJ_AI_TrainingCatalogNode_ID IN ("
        +"WITH RECURSIVE published_catalog(node_id) AS ("
        +"SELECT root.AJ_AI_TrainingCatalogNode_ID FROM "+c
        +" root WHERE root.AD_Client_ID=0 AND root.Parent_ID IS NULL"
        +" AND root.IsActive='Y' AND root.IsPublished='Y' UNION ALL "
        +"SELECT child.AJ_AI_TrainingCatalogNode_ID FROM "+c
        +" child JOIN published_catalog parent ON parent.node_id=child.Parent_ID"
        +" WHERE child.AD_Client_ID=0 AND child.IsActive='Y' AND child.IsPublished='Y') "
        +"SELECT node_id FROM published_catalog)";
  }

  private String securedNews(Identity id,String sql,boolean editorialTable) {
    // Rows from System (0) or the caller's client. Any client other than System and the training
    // client sees only published rows.
    String explicitTenant=sql+" AND n.AD_Client_ID IN (0,"+id.clientId+")"
        +(id.clientId!=0&&id.clientId!=AssistantSecurity.TRAINING_CLIENT_ID?" AND n.IsPublished='Y'":"");
    // Access SQL is built against the unqualified table with alias n. The literal FROM clause is
    // then replaced with the schema-qualified one, and the code throws if the role rewrite removed
    // that text.
    String secured=id.role.addAccessSQL(explicitTenant,"n",true,editorialTable);
    String marker="FROM AJ_AI_TrainingNews n";
    if(!secured.contains(marker)) throw new IllegalStateException("No se pudo aplicar el alcance de la tabla de novedades.");
    return secured.replace(marker,"FROM "+table("AJ_AI_TrainingNews")+" n");
  }

  private Identity sessionIdentity(int clientId,int userId,int sessionId) {
    // A null role is read as -1, so such a session yields no identity.
    String sql="SELECT AD_Org_ID,COALESCE(AD_Role_ID,-1) FROM "+table("AD_Session")
        +" WHERE AD_Session_ID=? AND AD_Client_ID=? AND CreatedBy=?";
    try(java.sql.PreparedStatement ps=DB.prepareStatement(sql,null)) {
      ps.setQueryTimeout(5); ps.setInt(1,sessionId); ps.setInt(2,clientId); ps.setInt(3,userId);
      try(java.sql.ResultSet r=ps.executeQuery()) {
        if(!r.next()) return null;
        int role=r.getInt(2); if(role<0) return null;
        // A fresh context is filled from the session row, and requireIdentity re-runs the role and
        // org checks on it.
        Properties ctx=new Properties();
        Env.setContext(ctx,"#AD_Client_ID",clientId); Env.setContext(ctx,"#AD_Org_ID",r.getInt(1));
        Env.setContext(ctx,"#AD_User_ID",userId); Env.setContext(ctx,"#AD_Role_ID",role);
        return requireIdentity(ctx);
      }
    } catch(Exception e) { throw new IllegalStateException("No se pudo revalidar la sesión de la novedad.",e); }
  }

  /**
   * Returns null when no session row matches, 0 when the column is null, and the stored id
   * otherwise.
   */
  private Number sessionNews(int clientId,int userId,int sessionId,String trxName){
    String sql="SELECT AJ_AI_TrainingNews_ID FROM "+table("AD_Session")
        +" WHERE AD_Session_ID=? AND AD_Client_ID=? AND CreatedBy=?";
    try(java.sql.PreparedStatement ps=DB.prepareStatement(sql,trxName)){
      ps.setQueryTimeout(5);ps.setInt(1,sessionId);ps.setInt(2,clientId);ps.setInt(3,userId);
      try(java.sql.ResultSet r=ps.executeQuery()){
        if(!r.next())return null;
        Number value=(Number)r.getObject(1);
        return value==null?Integer.valueOf(0):value;
      }
    }catch(Exception e){throw new IllegalStateException("No se pudo comprobar la confirmación de la sesión.",e);}
  }

  private boolean confirmationExists(int clientId,int userId,int newsId,String trxName){
    String sql="SELECT 1 FROM "+table("AD_Session")
        +" WHERE AD_Client_ID=? AND CreatedBy=? AND AJ_AI_TrainingNews_ID=? FETCH FIRST 1 ROW ONLY";
    try(java.sql.PreparedStatement ps=DB.prepareStatement(sql,trxName)){
      ps.setQueryTimeout(5);ps.setInt(1,clientId);ps.setInt(2,userId);ps.setInt(3,newsId);
      try(java.sql.ResultSet r=ps.executeQuery()){return r.next();}
    }catch(Exception e){throw new IllegalStateException("No se pudo comprobar el historial de confirmaciones.",e);}
  }

  private static Identity requireIdentity(Properties ctx) {
    // All four keys must be present before any value is parsed.
    if(ctx==null||ctx.getProperty("#AD_Client_ID")==null||ctx.getProperty("#AD_Org_ID")==null
        ||ctx.getProperty("#AD_User_ID")==null||ctx.getProperty("#AD_Role_ID")==null)
      throw new SecurityException("Falta un contexto autenticado para consultar novedades.");
    int c=Env.getAD_Client_ID(ctx),o=Env.getAD_Org_ID(ctx),u=Env.getAD_User_ID(ctx),r=Env.getAD_Role_ID(ctx);
    // Client, org and role may be 0. The user must be positive.
    if(c<0||o<0||u<=0||r<0) throw new SecurityException("La identidad de novedades no es válida.");
    MRole role=AssistantSecurity.requireRole(ctx);
    // Org access is checked only for a specific org; org 0 skips the check.
    if(o>0&&!role.isOrgAccess(o,false)) throw new SecurityException("El rol no puede usar la compañía u organización actuales.");
    return new Identity(c,o,u,r,role);
  }
  private String table(String table){
    // Whitelist, because the name is concatenated into SQL after the schema.
    if(!"AJ_AI_TrainingNews".equals(table)&&!"AD_Session".equals(table)
        &&!"AJ_AI_TrainingCatalogNode".equals(table)&&!"AJ_AI_TrainingGuide".equals(table))throw new IllegalArgumentException("Tabla de novedades inválida.");
    return schema+"."+table;
  }
}
