/*
 * Lets a principal find and edit activity items they wrote on a ticket, each named by a key of
 * "CHAT-", "EVENT-" or "NOTE-" plus a row id. editableKeys runs one query for the principal's own
 * rows on an active, unfinished ticket inside their access scope, and keeps only the keys the
 * caller asked about. update checks the same rules again inside one transaction, then writes the
 * new body, logs a COMMENT_UPDATED event and touches the ticket. The change signal fires only
 * after the commit.
 */
package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.telnolia.apps.form.dashboard.ABIRichText;
import org.compiere.util.DB;
import org.compiere.util.Trx;

public final class EurekaTasksCommentEditService {
    /**
     * Keys come from each row's "activitykey" entry via toString, and rows without one are
     * skipped. With no requested keys, it returns an empty set without querying.
     */
    public Set<String> editableKeys(EurekaTasksDtos.Principal principal, int ticketId, List<Map<String, Object>> activity) { requirePrincipal(principal); Set<String> requested = new HashSet<>(); Set<String> result = new HashSet<>(); if (activity != null) for (Map<String, Object> row : activity) { Object key = row.get("activitykey"); if (key != null) requested.add(key.toString()); } if (requested.isEmpty()) return result;
        // The scope fragment uses the alias "t", and its params are bound right after the ticket
        // id, so it must stay in that position in the SQL.
        EurekaTasksService.AccessScope scope = EurekaTasksService.ticketScope(principal, "t");
        String sql = "WITH authorized AS (SELECT t.EKT_Ticket_ID FROM adempiere.EKT_Ticket t WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND t.IsActive='Y' AND t.ResolutionState<>'FINISHED' AND " + scope.sql + ") " +
            "SELECT 'CHAT-'||m.EKT_ChatMessage_ID AS key FROM adempiere.EKT_ChatMessage m JOIN adempiere.EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID JOIN authorized a ON a.EKT_Ticket_ID=c.EKT_Ticket_ID WHERE c.Channel='CHAT' AND c.IsActive='Y' AND c.AD_Client_ID=0 AND m.AD_Client_ID=0 AND m.IsActive='Y' AND COALESCE(m.IsAI,'N')='N' AND m.AuthorSide IN ('CLIENT','EUREKA') AND m.Author_AD_User_ID=?";
        // Support users may also edit their own ticket comments and task notes
        if (principal.isSupport()) sql += " UNION ALL SELECT 'EVENT-'||e.EKT_TicketEvent_ID FROM adempiere.EKT_TicketEvent e JOIN authorized a ON a.EKT_Ticket_ID=e.EKT_Ticket_ID WHERE e.AD_Client_ID=0 AND e.IsActive='Y' AND e.EventType='COMMENT' AND e.CreatedBy=? UNION ALL SELECT 'NOTE-'||n.EKT_TaskNote_ID FROM adempiere.EKT_TaskNote n JOIN authorized a ON a.EKT_Ticket_ID=n.EKT_Ticket_ID WHERE n.CreatedBy=?";
        // The binds follow the placeholder order: ticket id, scope params, chat author, then for
        // support users the event CreatedBy and the note CreatedBy. A new UNION branch needs its
        // bind added here in the same position.
        try (PreparedStatement ps=DB.prepareStatement(sql,null)) { int parameter=1; ps.setInt(parameter++,ticketId); for (Object value:scope.params) ps.setObject(parameter++,value); ps.setInt(parameter++,principal.adUserId); if (principal.isSupport()) { ps.setInt(parameter++,principal.adUserId); ps.setInt(parameter++,principal.adUserId); }
            // The SQL builds keys as prefix plus id, so a requested "CHAT-42" matches. A requested
            // "CHAT-042" would never match.
            try (ResultSet rs=ps.executeQuery()) { while(rs.next()) { String key=rs.getString(1); if (requested.contains(key)) result.add(key); } } return result;
        } catch (SQLException failure) { throw new IllegalStateException("No se pudieron comprobar los comentarios editables.",failure); }
    }

    /**
     * Non-support users may only edit CHAT keys. The id is read after the prefix and hyphen:
     * "NOTE-17" gives type "NOTE", then substring(5) gives 17. keyType allows at most nine digits,
     * so parseInt cannot overflow. EVENT bodies are stored as plain text of the sanitized HTML.
     * The limits apply to the stored body: 1000 for EVENT, 10000 for CHAT and 12000 for NOTE.
     */
    public void update(EurekaTasksDtos.Principal principal, int ticketId, String activityKey, String expectedBody, String replacementHtml) { requirePrincipal(principal); String type=keyType(activityKey); if (!"CHAT".equals(type) && !principal.isSupport()) throw denied(); int id=Integer.parseInt(activityKey.substring(type.length()+1)); String safe=ABIRichText.sanitize(replacementHtml); if (safe==null) throw new IllegalArgumentException("El comentario no puede estar vacío."); String body="EVENT".equals(type)?ABIRichText.plainText(safe):safe; if (body.length()>("EVENT".equals(type)?1000:"CHAT".equals(type)?10000:12000)) throw new IllegalArgumentException("El comentario supera el largo permitido."); String trxName=Trx.createTrxName("EKTCommentEdit"); Trx trx=Trx.get(trxName,true);
        // The FINISHED check runs here inside the transaction, because a caller can reach update
        // without going through editableKeys.
        try { EurekaTasksService.lockTicketAccess(principal,ticketId,trxName); if ("FINISHED".equals(DB.getSQLValueStringEx(trxName,"SELECT ResolutionState FROM adempiere.EKT_Ticket WHERE EKT_Ticket_ID=?",ticketId))) throw new IllegalStateException("El ticket está terminado y es de solo lectura.");
            // Table, column, owner column and filter are all fixed literals picked by type, so
            // only values are bound. Each filter holds exactly one placeholder, for the ticket id,
            // bound as the third parameter. CHAT rows reach the ticket through their conversation.
            // NOTE updates skip the Updated/UpdatedBy columns, so their bind array leaves out the
            // user id.
            String table="CHAT".equals(type)?"EKT_ChatMessage":"NOTE".equals(type)?"EKT_TaskNote":"EKT_TicketEvent"; String column="CHAT".equals(type)?"BodyText":"NOTE".equals(type)?"BodyHTML":"Description"; String own="CHAT".equals(type)?"s.Author_AD_User_ID":"s.CreatedBy"; String filter="CHAT".equals(type)?"s.AD_Client_ID=0 AND s.IsActive='Y' AND COALESCE(s.IsAI,'N')='N' AND s.AuthorSide IN ('CLIENT','EUREKA') AND EXISTS(SELECT 1 FROM adempiere.EKT_Conversation c WHERE c.EKT_Conversation_ID=s.EKT_Conversation_ID AND c.EKT_Ticket_ID=? AND c.Channel='CHAT' AND c.AD_Client_ID=0 AND c.IsActive='Y')":"s.EKT_Ticket_ID=?"+("EVENT".equals(type)?" AND s.AD_Client_ID=0 AND s.IsActive='Y' AND s.EventType='COMMENT'":"");
            // Lock the author's own row and read its current body
            String current; try (PreparedStatement ps=DB.prepareStatement("SELECT s."+column+" FROM adempiere."+table+" s WHERE s."+table+"_ID=? AND "+own+"=? AND "+filter+" FOR UPDATE OF s",trxName)) { ps.setInt(1,id); ps.setInt(2,principal.adUserId); ps.setInt(3,ticketId); try (ResultSet rs=ps.executeQuery()) { if(!rs.next()) throw denied(); current=rs.getString(1); } }
            // Optimistic check: only overwrite if the body is still what the caller saw
            if (!Objects.equals(current,expectedBody)) throw new IllegalStateException("El comentario cambió. Recarga la actividad antes de guardar."); String audit="NOTE".equals(type)?"":",Updated=CURRENT_TIMESTAMP,UpdatedBy=?"; String format="CHAT".equals(type)?",BodyFormat='HTML'":""; Object[] values="NOTE".equals(type)?new Object[]{body,id,expectedBody}:new Object[]{body,principal.adUserId,id,expectedBody}; if (DB.executeUpdateEx("UPDATE adempiere."+table+" SET "+column+"=?"+format+audit+" WHERE "+table+"_ID=? AND "+column+" IS NOT DISTINCT FROM ?",values,trxName)!=1) throw new IllegalStateException("El comentario cambió. Recarga la actividad antes de guardar.");
            // The audit row puts the activity key, not the bodies, in both OldValue and NewValue.
            // The commit comes after all three writes, so a failure rolls back all of them.
            DB.executeUpdateEx("INSERT INTO adempiere.EKT_TicketEvent(EKT_TicketEvent_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,EventType,OldValue,NewValue,Description,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(nextval('adempiere.ekt_ticketevent_seq'),0,0,?,'COMMENT_UPDATED',?,?,'Comentario editado por su autor','Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",new Object[]{ticketId,activityKey,activityKey,principal.adUserId,principal.adUserId},trxName); DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket SET Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=?",new Object[]{principal.adUserId,ticketId},trxName); trx.commit(true);
        } catch (Exception e) { trx.rollback(); if (e instanceof RuntimeException) throw (RuntimeException)e; throw new IllegalStateException("No se pudo editar el comentario.",e); } finally { trx.close(); }
        // This runs only after a successful commit, because any exception is rethrown before
        // reaching it.
        EurekaTasksEvents.changed(ticketId);
    }
    /**
     * A null or malformed key, such as "CHAT-0" or "chat-5", gets the same SecurityException as a
     * permission failure.
     */
    private static String keyType(String key) { if (key==null || !key.matches("(?:EVENT|NOTE|CHAT)-[1-9][0-9]{0,8}")) throw denied(); return key.substring(0,key.indexOf('-')); }
    private static void requirePrincipal(EurekaTasksDtos.Principal principal){ if (!EurekaTasksSecurity.isValidPrincipal(principal)) throw denied(); }
    /**
     * The exception is returned rather than thrown, so callers write "throw denied()".
     */
    private static SecurityException denied(){ return new SecurityException("No tienes permiso para editar este comentario."); }
}
