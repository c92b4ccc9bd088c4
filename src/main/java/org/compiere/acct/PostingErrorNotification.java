/*
 * Saves a posting-error note for one user in its own short transaction, apart from any caller
 * transaction, and reports the outcome as a boolean instead of throwing. It first sets timeouts,
 * then confirms that the recipient exists for the client or the system client, and finally saves
 * and commits. Any failure rolls back, closes the transaction and logs a warning.
 */
package org.compiere.acct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;

import org.compiere.model.MNote;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Trx;

/** Independent delivery of posting-failure recipient notifications. */
final class PostingErrorNotification {

    private static final CLogger LOG = CLogger.getCLogger(PostingErrorNotification.class);

    private PostingErrorNotification() {
    }

    static boolean deliver(Properties context, String messageKey, int recipient, int client, int organization,
            int table, int record, String reference, String text) {
        Trx notification = null;
        try {
            // A fresh unique name, and Trx.get with true creates the transaction, so the note
            // commits or fails independently of the caller.
            String name = Trx.createTrxName("PostingErrorNote");
            notification = Trx.get(name, true);
            MNote note = new MNote(context, messageKey, recipient, client, organization, name);
            note.setRecord(table, record);
            note.setReference(reference);
            note.setTextMsg(text);
            // With the local flag true, these settings last only for this transaction: statements
            // stop after 3000 ms and lock waits after 1000 ms, alongside a 3-second JDBC timeout.
            try (PreparedStatement timeout = DB.prepareStatement("SELECT "
                            + "set_config('statement_timeout','3000',true),"
                            + "set_config('lock_timeout','1000',true)", name)) {
                timeout.setQueryTimeout(3);
                timeout.execute();
            }
            // FOR KEY SHARE keeps the user row from being deleted until commit, so the note's
            // recipient stays valid; client 0 admits system users.
            try (PreparedStatement select = DB.prepareStatement("SELECT AD_User_ID FROM AD_User "
                            + "WHERE AD_User_ID=? AND AD_Client_ID IN (0,?) FOR KEY SHARE", name)) {
                select.setQueryTimeout(3);
                select.setInt(1, recipient);
                select.setInt(2, client);
                try (ResultSet row = select.executeQuery()) {
                    if (!row.next()) {
                        notification.rollback(true);
                        LOG.warning("event=posting_note_recipient_unavailable user=" + recipient
                                + " client=" + client + " table=" + table + " record=" + record);
                        return false;
                    }
                }
            }
            note.saveEx();
            notification.commit(true);
            return true;
        } catch (SQLException | RuntimeException failure) {
            if (notification != null) {
                try {
                    notification.rollback(true);
                } catch (SQLException rollbackFailure) {
                    failure.addSuppressed(rollbackFailure);
                }
            }
            LOG.log(Level.WARNING,
                    "event=posting_note_failed client=" + client + " table=" + table + " record=" + record
                            + " failure=" + failure.getClass().getSimpleName());
            return false;
        } finally {
            // Runs on every path, including the early return for a missing recipient.
            if (notification != null) {
                notification.close();
            }
        }
    }
}
