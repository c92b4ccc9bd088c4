/*
 * Manages a review queue of proposals for a fixed set of courses: a scan turns course changes,
 * missing field targets, recurring usage, recurring errors and unpublished news into proposals.
 * Reviewers then approve, reject or mark them implemented. Each proposal is deduplicated by a
 * SHA-256 fingerprint of its course, type, evidence and source reference, enforced by an ON
 * CONFLICT insert. Status changes lock the row and check a revision number, so two reviewers
 * cannot both decide the same revision. Each change also writes a history row. Approving a news
 * proposal publishes the underlying news item in the same transaction.
 */
package org.telnolia.ai.ilwa;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class IlwaEvolution {
    /**
     * Proposal lifecycle: new rows start PENDING and move to APPROVED or REJECTED; only APPROVED
     * rows can move on to IMPLEMENTED.
     */
    public static final String PENDING="PENDING";
    public static final String APPROVED="APPROVED";
    public static final String REJECTED="REJECTED";
    public static final String IMPLEMENTED="IMPLEMENTED";
    /**
     * Proposal types accepted by validate; any other type string is rejected.
     */
    public static final String CONTENT="CONTENT";
    public static final String CODE="CODE";
    public static final String NEWS="NEWS";
    /**
     * Allowlist of course values: scan walks these in order, and validate rejects any non-empty
     * course outside it.
     */
    private static final List<String> COURSES=Collections.unmodifiableList(Arrays.asList(
            "SALES_ORDER_BASIC","FAWZI_ORDEN_COMPRA","FAWZI_CENTRO_MANDO_POS"));
    private IlwaEvolution() {}

    /**
     * Immutable copy of one proposal row; the revision value is what callers must pass back to
     * approve, reject or markImplemented.
     */
    public static final class Proposal {
        public final int id,revision,clientId;
        public final String course,type,status,title,evidence,sourceRef;
        public final java.sql.Timestamp created,updated;
        Proposal(int id,int revision,int clientId,String course,String type,String status,String title,String evidence,String sourceRef,java.sql.Timestamp created,java.sql.Timestamp updated) {
            this.id=id;this.revision=revision;this.clientId=clientId;this.course=course;this.type=type;this.status=status;this.title=title;this.evidence=evidence;this.sourceRef=sourceRef;this.created=created;this.updated=updated;
        }
    }

    /**
     * Counts from one scan: created is new inserts, deduplicated is inserts dropped by the
     * fingerprint conflict, pending is the total PENDING count read after commit.
     */
    public static final class ScanSummary {
        public final int created,deduplicated,pending;
        ScanSummary(int created,int deduplicated,int pending){this.created=created;this.deduplicated=deduplicated;this.pending=pending;}
    }

    public static boolean isReviewer(Properties ctx) {
        // Only a context with role 0 and a positive user passes to the query; the user row must
        // then be active and belong to client 0, and any query error counts as not a reviewer.
        if (ctx == null || Env.getAD_Role_ID(ctx) != 0 || Env.getAD_User_ID(ctx) <= 0) return false;
        try {
            return DB.getSQLValueEx(null,"SELECT COUNT(*) FROM AD_User WHERE AD_User_ID=? AND AD_Client_ID=0 AND IsActive='Y'",Env.getAD_User_ID(ctx))==1;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns an empty list instead of failing for non-reviewers; a null or blank status lists
     * every active proposal, newest first, capped at 200 rows.
     */
    public static List<Proposal> list(Properties ctx,String status) {
        if (!isReviewer(ctx)) return Collections.emptyList();
        String sql="SELECT AJ_AI_IlwaEvolutionProposal_ID,RevisionNo,AD_Client_ID,CourseValue,ProposalType,ProposalStatus,Title,EvidenceText,SourceRef,Created,Updated FROM AJ_AI_IlwaEvolutionProposal WHERE IsActive='Y'"+((status==null||status.trim().isEmpty())?"":" AND ProposalStatus=?")+" ORDER BY Created DESC,AJ_AI_IlwaEvolutionProposal_ID DESC FETCH FIRST 200 ROWS ONLY";
        List<Proposal> out=new ArrayList<>();
        // The status parameter is bound only when the SQL gained the extra placeholder, mirroring
        // the blank check used when building the string.
        try(PreparedStatement p=DB.prepareStatement(sql,null)){p.setQueryTimeout(5);if(status!=null&&!status.trim().isEmpty())p.setString(1,status);try(ResultSet r=p.executeQuery()){while(r.next())out.add(row(r));}return out;}
        catch(Exception e){throw new IllegalStateException("No se pudieron cargar las propuestas de evolución.",e);}
    }

    /**
     * Counts committed PENDING rows outside any transaction; non-reviewers get 0.
     */
    public static int pendingCount(Properties ctx){return isReviewer(ctx)?DB.getSQLValueEx(null,"SELECT COUNT(*) FROM AJ_AI_IlwaEvolutionProposal WHERE IsActive='Y' AND ProposalStatus='PENDING'"):0;}

    /**
     * Runs every course scan and then the news scan in one transaction, so any failure rolls back
     * all snapshots and proposals from this run.
     */
    public static ScanSummary scan(Properties ctx) {
        requireReviewer(ctx);
        int user=Env.getAD_User_ID(ctx),created=0,duplicates=0;
        String trxName=Trx.createTrxName("IlwaEvolutionScan");
        Trx trx=Trx.get(trxName,true);
        try {
            for(String course:COURSES){int[] r=scanCourse(course,user,trxName);created+=r[0];duplicates+=r[1];}
            int[] n=scanNews(user,trxName);created+=n[0];duplicates+=n[1];
            trx.commit(true);
        } catch(Exception e){trx.rollback();throw failure("No se pudo analizar la evolución de Ilwa.",e);}
        finally{trx.close();}
        // Read after commit without a transaction name, so pending includes the rows just created
        // plus any older PENDING ones.
        return new ScanSummary(created,duplicates,pendingCount(ctx));
    }

    /**
     * Standalone entry point that wraps the transactional overload in its own transaction and
     * returns the new id, or 0 when the evidence was already recorded.
     */
    public static int propose(Properties ctx,String course,String type,String title,String evidence,String sourceRef){
        requireReviewer(ctx);String trxName=Trx.createTrxName("IlwaEvolutionProposal");Trx trx=Trx.get(trxName,true);
        try{int id=propose(ctx,course,type,title,evidence,sourceRef,trxName);trx.commit(true);return id;}catch(Exception e){trx.rollback();throw failure("No se pudo registrar la propuesta.",e);}finally{trx.close();}
    }

    public static int propose(Properties ctx,String course,String type,String title,String evidence,String sourceRef,String trxName){
        // The fingerprint is taken over the raw inputs before clean trims and truncates them for
        // storage, so inputs that differ only past the stored length still get distinct
        // fingerprints.
        requireReviewer(ctx);validate(course,type,title,evidence,sourceRef);String fp=fingerprint(course,type,evidence,sourceRef);
        // A sequence value is drawn before the insert, so a duplicate still consumes one id even
        // though no row is written.
        int id=DB.getSQLValueEx(trxName,"SELECT nextval('adempiere.aj_ai_ilwaevolutionproposal_seq')");
        try(PreparedStatement p=DB.prepareStatement("INSERT INTO AJ_AI_IlwaEvolutionProposal(AJ_AI_IlwaEvolutionProposal_ID,AD_Client_ID,AD_Org_ID,CreatedBy,UpdatedBy,CourseValue,ProposalType,ProposalStatus,Title,EvidenceText,SourceRef,EvidenceFingerprint,RevisionNo) VALUES(?,?,?,?,?,?,?,'PENDING',?,?,?,?,1) ON CONFLICT(EvidenceFingerprint) DO NOTHING",trxName)){
            p.setInt(1,id);p.setInt(2,Env.getAD_Client_ID(ctx));p.setInt(3,0);p.setInt(4,Env.getAD_User_ID(ctx));p.setInt(5,Env.getAD_User_ID(ctx));p.setString(6,course);p.setString(7,type);p.setString(8,clean(title,250));p.setString(9,clean(evidence,2000));p.setString(10,clean(sourceRef,250));p.setString(11,fp);
            // ON CONFLICT DO NOTHING makes the update count 0 for a duplicate fingerprint, which
            // callers read as a deduplicated proposal.
            return p.executeUpdate()==1?id:0;
        }catch(Exception e){throw failure("No se pudo deduplicar la evidencia.",e);}
    }

    /**
     * approve, reject and markImplemented all go through transition; reject and markImplemented
     * require a non-blank note.
     */
    public static void approve(Properties ctx,int proposalId,int revision){transition(ctx,proposalId,revision,APPROVED,null);}    
    public static void reject(Properties ctx,int proposalId,int revision,String note){transition(ctx,proposalId,revision,REJECTED,note);}    
    public static void markImplemented(Properties ctx,int proposalId,int revision,String note){transition(ctx,proposalId,revision,IMPLEMENTED,note);}    

    public static String fingerprint(String course,String type,String evidence,String sourceRef){
        // Fields are joined with the U+001F separator, so ("a","bc") and ("ab","c") hash
        // differently; nulls hash as empty, and b&0xff keeps negative bytes as two lowercase hex
        // digits, giving 64 characters.
        try{byte[] bytes=(safe(course)+'\u001F'+safe(type)+'\u001F'+safe(evidence)+'\u001F'+safe(sourceRef)).getBytes(StandardCharsets.UTF_8);byte[] hash=MessageDigest.getInstance("SHA-256").digest(bytes);StringBuilder out=new StringBuilder(64);for(byte b:hash)out.append(String.format("%02x",b&0xff));return out.toString();}catch(Exception e){throw new IllegalStateException("SHA-256 no disponible",e);}    
    }

    private static int[] scanCourse(String course,int user,String trxName){
        // Picks the highest published version of the course's guide in client 0; a missing guide
        // or a non-positive id makes the course contribute nothing.
        int guide=DB.getSQLValueEx(trxName,"SELECT COALESCE(AJ_AI_TrainingGuide_ID,0) FROM AJ_AI_TrainingGuide WHERE AD_Client_ID=0 AND IsActive='Y' AND IsPublished='Y' AND Value=? ORDER BY VersionNo DESC,AJ_AI_TrainingGuide_ID DESC FETCH FIRST 1 ROW ONLY",course);
        if(guide<=0)return new int[]{0,0};
        String source=IlwaKnowledge.sourceHash(guide,trxName),dict=dictionaryHash(guide,trxName);int created=0,duplicates=0;
        // FOR UPDATE locks the course's baseline row so concurrent scans cannot both compare
        // against the same old hashes.
        try(PreparedStatement p=DB.prepareStatement("SELECT SourceHash,DictionaryHash FROM AJ_AI_IlwaEvolutionSnapshot WHERE CourseValue=? FOR UPDATE",trxName)){
            p.setString(1,course);try(ResultSet r=p.executeQuery()){
                // The first scan of a course only records a baseline and creates no proposals.
                if(!r.next())DB.executeUpdateEx("INSERT INTO AJ_AI_IlwaEvolutionSnapshot(CourseValue,AJ_AI_TrainingGuide_ID,SourceHash,DictionaryHash,UpdatedBy) VALUES(?,?,?,?,?)",new Object[]{course,guide,source,dict,user},trxName);
                else{
                    String oldSource=r.getString(1),oldDict=r.getString(2);
                    // The source reference embeds the new hash, so if a course changes A→B, then
                    // B→A, then A→B again, the last change has the same fingerprint as the first
                    // and counts as a duplicate.
                    if(!safe(oldSource).equals(safe(source))){if(insertSystem(course,CONTENT,"El curso cambió desde la última revisión","La huella del curso cambió; revisa sus pasos antes de preparar una nueva versión.","COURSE:"+guide+":"+source,user,trxName)>0)created++;else duplicates++;}
                    if(!safe(oldDict).equals(safe(dict))){if(insertSystem(course,CONTENT,"La superficie del diccionario cambió","Los metadatos de campos del curso cambiaron; revisa los destinos afectados.","DICTIONARY:"+guide+":"+dict,user,trxName)>0)created++;else duplicates++;}
                    // The baseline is refreshed whether or not a proposal was created, so the next
                    // scan compares against this run's hashes.
                    DB.executeUpdateEx("UPDATE AJ_AI_IlwaEvolutionSnapshot SET AJ_AI_TrainingGuide_ID=?,SourceHash=?,DictionaryHash=?,Updated=now(),UpdatedBy=? WHERE CourseValue=?",new Object[]{guide,source,dict,user,course},trxName);
                }
            }
        }catch(Exception e){throw failure("No se pudo guardar la línea base del curso.",e);}        
        // Finds active field steps whose target column has no field on the step's tab within the
        // guide's window; setMaxRows limits this to 20 keys.
        String missing="SELECT DISTINCT s.TargetKey FROM AJ_AI_TrainingStep s WHERE s.AJ_AI_TrainingGuide_ID=? AND s.IsActive='Y' AND s.TargetKind='FIELD' AND COALESCE(s.TargetKey,'')<>'' AND NOT EXISTS(SELECT 1 FROM AD_Field f JOIN AD_Column c ON c.AD_Column_ID=f.AD_Column_ID JOIN AD_Tab t ON t.AD_Tab_ID=f.AD_Tab_ID WHERE f.AD_Tab_ID=s.AD_Tab_ID AND c.ColumnName=s.TargetKey AND t.AD_Window_ID=(SELECT AD_Window_ID FROM AJ_AI_TrainingGuide WHERE AJ_AI_TrainingGuide_ID=?)) ORDER BY 1";
        try(PreparedStatement p=DB.prepareStatement(missing,trxName)){p.setInt(1,guide);p.setInt(2,guide);p.setMaxRows(20);try(ResultSet r=p.executeQuery()){while(r.next()){String key=r.getString(1);if(insertSystem(course,CONTENT,"Destino de curso sin campo de diccionario","El destino "+key+" ya no existe como columna; requiere revisión humana.","MISSING_FIELD:"+guide+":"+key,user,trxName)>0)created++;else duplicates++;}}}
        catch(Exception e){throw failure("No se pudo revisar los destinos del curso.",e);}
        // Event targets seen at least 5 times that are real columns in the window but not covered
        // by any active field step, most frequent first, top 20.
        String patterns="SELECT e.TargetKey,COUNT(*) FROM AJ_AI_IlwaEvent e WHERE e.AD_Window_ID=(SELECT AD_Window_ID FROM AJ_AI_TrainingGuide WHERE AJ_AI_TrainingGuide_ID=?) AND e.TargetKey IS NOT NULL AND EXISTS(SELECT 1 FROM AD_Field f JOIN AD_Column c ON c.AD_Column_ID=f.AD_Column_ID JOIN AD_Tab t ON t.AD_Tab_ID=f.AD_Tab_ID WHERE t.AD_Window_ID=e.AD_Window_ID AND c.ColumnName=e.TargetKey) AND NOT EXISTS(SELECT 1 FROM AJ_AI_TrainingStep s WHERE s.AJ_AI_TrainingGuide_ID=? AND s.IsActive='Y' AND s.TargetKind='FIELD' AND s.TargetKey=e.TargetKey) GROUP BY e.TargetKey HAVING COUNT(*)>=5 ORDER BY COUNT(*) DESC,e.TargetKey FETCH FIRST 20 ROWS ONLY";
        try(PreparedStatement p=DB.prepareStatement(patterns,trxName)){p.setInt(1,guide);p.setInt(2,guide);try(ResultSet r=p.executeQuery()){while(r.next()){String key=r.getString(1);if(insertSystem(course,CONTENT,"Patrón de uso para revisar","Se registró uso recurrente del destino "+key+"; revisa si el manual requiere contexto adicional.","EVENT_PATTERN:"+guide+":"+key,user,trxName)>0)created++;else duplicates++;}}
        }catch(Exception e){throw failure("No se pudieron resumir los patrones de uso.",e);}
        // Error descriptions observed at least 3 times for the guide's window, top 20.
        String errors="SELECT Description,COUNT(*) FROM AJ_AI_IlwaEvent WHERE EventType='ERROR_OBSERVED' AND AD_Window_ID=(SELECT AD_Window_ID FROM AJ_AI_TrainingGuide WHERE AJ_AI_TrainingGuide_ID=?) AND COALESCE(Description,'')<>'' GROUP BY Description HAVING COUNT(*)>=3 ORDER BY COUNT(*) DESC,Description FETCH FIRST 20 ROWS ONLY";
        // The description is truncated to 180 characters before going into the source reference,
        // so descriptions sharing their first 180 characters map to one fingerprint.
        try(PreparedStatement p=DB.prepareStatement(errors,trxName)){p.setInt(1,guide);try(ResultSet r=p.executeQuery()){while(r.next()){String code=clean(r.getString(1),180);if(insertSystem(course,CODE,"Error recurrente para desarrollo","El código nativo "+code+" fue observado repetidamente; informar a Codex sin editar automáticamente.","ERROR_CODE:"+guide+":"+code,user,trxName)>0)created++;else duplicates++;}}
        }catch(Exception e){throw failure("No se pudieron resumir los errores recurrentes.",e);}
        // Element 0 is created and element 1 is duplicates, the order scan adds them in.
        return new int[]{created,duplicates};
    }

    private static int[] scanNews(int user,String trxName){
        int created=0,duplicates=0;
        // Only unpublished system-level news rows are considered, newest first, reading at most
        // 500.
        String sql="SELECT n.AJ_AI_TrainingCurrent_ID,n.Title,n.BodyText,n.SourceName,n.SourceURL,n.Updated FROM AJ_AI_TrainingCurrent n WHERE n.AD_Client_ID=0 AND n.AD_Org_ID=0 AND n.IsActive='Y' AND n.IsPublished='N' ORDER BY n.PublishedAt DESC,n.AJ_AI_TrainingCurrent_ID DESC FETCH FIRST 500 ROWS ONLY";
        try(PreparedStatement p=DB.prepareStatement(sql,trxName);ResultSet r=p.executeQuery()){
            while(r.next()){
                // The signature covers title, body, source, URL and update time, so an edited news
                // row gets a new reference and a fresh proposal.
                int id=r.getInt(1);String signature=newsSignature(r.getString(2),r.getString(3),r.getString(4),r.getString(5),r.getTimestamp(6));String title=clean(r.getString(2),180);String evidence=clean("Fuente: "+safe(r.getString(4))+" | URL: "+safe(r.getString(5))+" | Contenido: "+safe(r.getString(3)),2000);String ref="CURRENT:"+id+':'+signature;
                // The check runs before the insert, so at most 50 proposals are created; rows left
                // after the 50th creation are neither created nor counted as duplicates.
                if(created>=50)break;
                // News proposals carry an empty course, which validate allows.
                if(insertSystem("",NEWS,"Publicar actualidad revisada: "+title,evidence,ref,user,trxName)>0)created++;else duplicates++;
            }
        }catch(Exception e){throw failure("No se pudo agrupar la actualidad pendiente.",e);}
        return new int[]{created,duplicates};
    }

    /**
     * Builds a separate system context (client 0, org 0, role 0) carrying the scanning user, so
     * scan proposals are stored under client 0 and the caller's context is left untouched.
     */
    private static int insertSystem(String course,String type,String title,String evidence,String sourceRef,int user,String trxName){Properties system=new Properties();Env.setContext(system,"#AD_Client_ID",0);Env.setContext(system,"#AD_Org_ID",0);Env.setContext(system,"#AD_User_ID",user);Env.setContext(system,"#AD_Role_ID",0);return propose(system,course,type,title,evidence,sourceRef,trxName);}
    private static String dictionaryHash(int guide,String trxName){
        // The LEFT JOINs keep steps whose column or field is gone, hashing them with 0 and empty
        // strings; a change to a column's or field's Updated or IsActive values alters the hash.
        StringBuilder b=new StringBuilder();String sql="SELECT COALESCE(s.TargetKey,s.TargetName,''),COALESCE(c.AD_Column_ID,0),COALESCE(c.Updated::text,''),COALESCE(c.IsActive,'')||COALESCE(f.Updated::text,'')||COALESCE(f.IsActive,'') FROM AJ_AI_TrainingStep s LEFT JOIN AD_Column c ON c.AD_Table_ID=(SELECT t.AD_Table_ID FROM AD_Tab t WHERE t.AD_Tab_ID=s.AD_Tab_ID) AND c.ColumnName=COALESCE(s.TargetKey,s.TargetName) LEFT JOIN AD_Field f ON f.AD_Tab_ID=s.AD_Tab_ID AND f.AD_Column_ID=c.AD_Column_ID WHERE s.AJ_AI_TrainingGuide_ID=? AND s.IsActive='Y' AND s.TargetKind='FIELD' ORDER BY s.SeqNo,s.AJ_AI_TrainingStep_ID,c.AD_Column_ID,f.AD_Field_ID";
        // Each of the four values per row is followed by the separator before the whole text is
        // fingerprinted under fixed course and type values, with the guide id as reference.
        try(PreparedStatement p=DB.prepareStatement(sql,trxName)){p.setInt(1,guide);try(ResultSet r=p.executeQuery()){while(r.next())for(int i=1;i<=4;i++)b.append(safe(r.getString(i))).append('\u001F');}}catch(Exception e){throw failure("No se pudo leer el diccionario del curso.",e);}return fingerprint("DICTIONARY",CONTENT,b.toString(),String.valueOf(guide));
    }

    private static void transition(Properties ctx,int id,int revision,String to,String note){
        requireReviewer(ctx);if(id<=0||revision<=0)throw new IllegalArgumentException("La revisión de la propuesta es inválida.");
        // For approval a null note is allowed and is stored as an empty string in history.
        if((REJECTED.equals(to)||IMPLEMENTED.equals(to))&&clean(note,1000).isEmpty())throw new IllegalArgumentException("Indica el motivo de la decisión.");
        String trxName=Trx.createTrxName("IlwaEvolutionReview");Trx trx=Trx.get(trxName,true);
        // Example: a PENDING proposal at revision 1 becomes APPROVED at revision 2 via
        // approve(id,1); markImplemented(id,2,note) then gives IMPLEMENTED at revision 3, while a
        // second approve(id,1) fails the revision check. News is published before the status
        // update, so a failed update rolls the publication back too.
        try{Proposal old=loadForUpdate(id,trxName);if(old==null||old.revision!=revision||(IMPLEMENTED.equals(to)?!APPROVED.equals(old.status):!PENDING.equals(old.status)))throw new IllegalStateException("La propuesta ya fue revisada por otra persona.");if(IMPLEMENTED.equals(to)&&NEWS.equals(old.type))throw new IllegalStateException("Las noticias publicadas no se marcan como implementadas.");if(APPROVED.equals(to)&&NEWS.equals(old.type))publishNews(old,ctx,trxName);int n=DB.executeUpdateEx("UPDATE AJ_AI_IlwaEvolutionProposal SET ProposalStatus=?,RevisionNo=RevisionNo+1,Updated=now(),UpdatedBy=? WHERE AJ_AI_IlwaEvolutionProposal_ID=? AND RevisionNo=? AND ProposalStatus=?",new Object[]{to,Env.getAD_User_ID(ctx),id,revision,old.status},trxName);if(n!=1)throw new IllegalStateException("La propuesta cambió durante la revisión.");DB.executeUpdateEx("INSERT INTO AJ_AI_IlwaEvolutionHistory(AJ_AI_IlwaEvolutionProposal_ID,FromStatus,ToStatus,NoteText,CreatedBy) VALUES(?,?,?,?,?)",new Object[]{id,old.status,to,clean(note,1000),Env.getAD_User_ID(ctx)},trxName);trx.commit(true);}catch(Exception e){trx.rollback();throw failure("No se pudo registrar la decisión.",e);}finally{trx.close();}        
    }

    private static void publishNews(Proposal proposal,Properties ctx,String trxName){
        // The reference must be exactly CURRENT:id:signature; the -1 split limit keeps a trailing
        // empty part so a malformed reference fails the length check. A non-numeric id throws and
        // is wrapped by transition.
        String[] parts=safe(proposal.sourceRef).split(":",-1);if(parts.length!=3||!"CURRENT".equals(parts[0]))throw new IllegalStateException("La noticia ya no conserva una referencia verificable.");int id=Integer.parseInt(parts[1]);
        // Re-reads and locks the news row and compares its current signature with the one captured
        // at scan time; IllegalStateException is rethrown first so its specific message is not
        // replaced by the generic one.
        try(PreparedStatement p=DB.prepareStatement("SELECT Title,BodyText,SourceName,SourceURL,Updated FROM AJ_AI_TrainingCurrent WHERE AJ_AI_TrainingCurrent_ID=? AND AD_Client_ID=0 AND AD_Org_ID=0 AND IsActive='Y' AND IsPublished='N' FOR UPDATE",trxName)){p.setInt(1,id);try(ResultSet r=p.executeQuery()){if(!r.next()||!parts[2].equals(newsSignature(r.getString(1),r.getString(2),r.getString(3),r.getString(4),r.getTimestamp(5))))throw new IllegalStateException("La actualidad cambió o ya fue publicada; vuelve a analizarla.");}}catch(IllegalStateException e){throw e;}catch(Exception e){throw failure("No se pudo validar la actualidad.",e);}
        // The IsPublished='N' guard means a row already published elsewhere updates 0 rows and
        // aborts the approval.
        int n=DB.executeUpdateEx("UPDATE AJ_AI_TrainingCurrent SET IsPublished='Y',Updated=now(),UpdatedBy=? WHERE AJ_AI_TrainingCurrent_ID=? AND AD_Client_ID=0 AND AD_Org_ID=0 AND IsPublished='N'",new Object[]{Env.getAD_User_ID(ctx),id},trxName);
        if(n!=1)throw new IllegalStateException("La actualidad cambió o ya fue publicada; vuelve a analizarla.");
    }

    /**
     * Returns null for a missing or inactive proposal; the row lock lasts until the caller's
     * transaction ends.
     */
    private static Proposal loadForUpdate(int id,String trxName){try(PreparedStatement p=DB.prepareStatement("SELECT AJ_AI_IlwaEvolutionProposal_ID,RevisionNo,AD_Client_ID,CourseValue,ProposalType,ProposalStatus,Title,EvidenceText,SourceRef,Created,Updated FROM AJ_AI_IlwaEvolutionProposal WHERE AJ_AI_IlwaEvolutionProposal_ID=? AND IsActive='Y' FOR UPDATE",trxName)){p.setInt(1,id);try(ResultSet r=p.executeQuery()){return r.next()?row(r):null;}}catch(Exception e){throw failure("No se pudo bloquear la propuesta.",e);}}
    /**
     * Column positions must match the SELECT lists in list and loadForUpdate.
     */
    private static Proposal row(ResultSet r)throws Exception{return new Proposal(r.getInt(1),r.getInt(2),r.getInt(3),r.getString(4),r.getString(5),r.getString(6),r.getString(7),r.getString(8),r.getString(9),r.getTimestamp(10),r.getTimestamp(11));}
    /**
     * Groups title and body as the evidence and source, URL and update time as the reference
     * before hashing, with an empty course and the NEWS type.
     */
    private static String newsSignature(String title,String body,String src,String url,java.sql.Timestamp updated){return fingerprint("",NEWS,safe(title)+'\u001F'+safe(body),safe(src)+'\u001F'+safe(url)+'\u001F'+(updated==null?"":updated.toString()));}
    /**
     * Throws before any transaction is opened; inside a scan the same exception is caught and
     * wrapped by failure.
     */
    private static void requireReviewer(Properties ctx){if(!isReviewer(ctx))throw new SecurityException("Solo el usuario System con rol 0 puede revisar la evolución de Ilwa.");}
    /**
     * A null course is treated as empty; title, evidence and source must each be non-blank after
     * trimming.
     */
    private static void validate(String course,String type,String title,String evidence,String source){if(course==null)course="";if(!course.isEmpty()&&!COURSES.contains(course))throw new IllegalArgumentException("El curso no pertenece al alcance autorizado.");if(!CONTENT.equals(type)&&!CODE.equals(type)&&!NEWS.equals(type))throw new IllegalArgumentException("Tipo de propuesta inválido.");if(clean(title,250).isEmpty()||clean(evidence,2000).isEmpty()||clean(source,250).isEmpty())throw new IllegalArgumentException("La propuesta requiere título, evidencia y fuente.");}
    /**
     * Trims and then truncates to max characters; for example "  abcd " with max 3 gives "abc",
     * and null gives "".
     */
    private static String clean(String s,int max){s=safe(s).trim();return s.length()>max?s.substring(0,max):s;}
    private static String safe(String s){return s==null?"":s;}
    /**
     * Returns an existing IllegalStateException unchanged, so the innermost message survives
     * nested calls such as scan → scanCourse → propose.
     */
    private static IllegalStateException failure(String message,Exception e){return e instanceof IllegalStateException?(IllegalStateException)e:new IllegalStateException(message,e);}
}
