/*
 * Tests processes that copy role access between clients. copy() clones an existing row (role 102,
 * doc type 102, client 11) with a fresh id and some columns overridden. Client ids are a large
 * offset plus a fresh sequence value, so each test works in a client no earlier run used. Each
 * test seeds access rows for a source role, runs one process, and then counts or reads the access
 * rows of the role expected in the target client.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.compiere.model.MRole;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Copying roles' access between clients. */
class RoleCopyProcessesTest {

	@BeforeAll
	static void host() {
		// Only the host is started. Unlike the project tests, these need no ModelsFixture rows.
		Host.start();
	}

	/** A copy of a row with some columns changed; returns the new id. */
	static int copy(String table, int id, Map<String, Object> changes) {
		// The new id comes from the table's own sequence through ad_next_id.
		int newId = DB.getSQLValueEx(null, "SELECT ad_next_id(?)", table);
		// The primary key goes in first as <table>_id in lower case, so it overrides the source
		// row's id. Keys are lower-cased because jsonb_populate_record matches them against
		// PostgreSQL's lower-case column names.
		StringBuilder json = new StringBuilder("{\"" + table.toLowerCase() + "_id\":" + newId);
		// Strings are wrapped in quotes and everything else is written with String.valueOf, so "Y"
		// becomes "Y" quoted and 2000000 stays bare. Values are not escaped, so a string must not
		// contain a double quote or a backslash.
		changes.forEach((k, v) -> json.append(",\"").append(k.toLowerCase()).append("\":")
				.append(v instanceof String ? "\"" + v + "\"" : String.valueOf(v)));
		json.append("}");
		// to_jsonb(r) || changes merges the two objects with the changes winning, and
		// jsonb_populate_record turns the result back into a row of the table. .* expands it in
		// column order, which is why the INSERT needs no column list. For example,
		// copy("AD_Role",102,{Name:"X"}) inserts role 102 with ad_role_id set to the new id and
		// name X.
		DB.executeUpdateEx("INSERT INTO " + table + " SELECT (jsonb_populate_record(NULL::" + table + ", to_jsonb(r) || CAST(? AS jsonb))).*"
				+ " FROM " + table + " r WHERE " + table + "_ID=?", new Object[] { json.toString(), id }, null);
		return newId;
	}

	@Test
	void docActionAccessIsClonedToTheRoleOfTheSameDescriptionInTheTargetClient() {
		// The offset keeps the id clear of real clients. This test inserts no AD_Client row for
		// it: the id only tags the target rows.
		int target = 2000000 + DB.getSQLValueEx(null, "SELECT ad_next_id('AD_Role')");
		String description = "Ventas " + target;
		// Source and destination roles share this Description, and the test expects the process to
		// pair roles across clients by it.
		int source = copy("AD_Role", 102, Map.of("Name", "Origen " + target, "Description", description));
		int dest = copy("AD_Role", 102, Map.of("AD_Client_ID", target, "Name", "Destino " + target, "Description", description));
		// A doc type owned by the target client. The cloned access must point here instead of at
		// doc type 102.
		int destDocType = copy("C_DocType", 102, Map.of("AD_Client_ID", target));
		DB.executeUpdateEx("INSERT INTO AD_Document_Action_Access (AD_Client_ID,AD_Org_ID,C_DocType_ID,AD_Role_ID,AD_Ref_List_ID)"
				+ " VALUES (11,0,102,?,?)", new Object[] { source, 1000000 }, null);
		// The source role is the record, and the target client is passed as a parameter.
		ProcessInfo pi = Host.runProcess("EKProcessCloneDocActionAccess", MRole.Table_ID, source, Map.of("AD_client_ID_Target", target));
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals(destDocType, DB.getSQLValueEx(null, "SELECT C_DocType_ID FROM AD_Document_Action_Access WHERE AD_Role_ID=?", dest));
	}

	@Test
	void docActionAccessMovesToTheFirstDocTypeOfTheSameName() {
		int client = 2000000 + DB.getSQLValueEx(null, "SELECT ad_next_id('AD_Role')");
		// Both copies of doc type 102 carry the same name in one client, and first has the lower
		// id.
		int first = copy("C_DocType", 102, Map.of("AD_Client_ID", client));
		int second = copy("C_DocType", 102, Map.of("AD_Client_ID", client));
		int role = copy("AD_Role", 102, Map.of("AD_Client_ID", client, "Name", "Ventas " + client));
		// The access row starts on the second doc type; the process is expected to move it to the
		// first.
		DB.executeUpdateEx("INSERT INTO AD_Document_Action_Access (AD_Client_ID,AD_Org_ID,C_DocType_ID,AD_Role_ID,AD_Ref_List_ID)"
				+ " VALUES (?,0,?,?,?)", new Object[] { client, second, role, 1000000 }, null);
		// Runs with no record (table 0, id 0); the client comes only from the parameter.
		ProcessInfo pi = Host.runProcess("EKProcessUpdate_DocumentActionAccess", 0, 0, Map.of("AD_Client_ID", client));
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals(first, DB.getSQLValueEx(null, "SELECT C_DocType_ID FROM AD_Document_Action_Access WHERE AD_Role_ID=?", role));
	}

	@Test
	void manualRoleIsCopiedWithItsAccessToTheOtherClients() {
		// Unlike the tests above, this one inserts a real AD_Client row by copying client 11, so
		// the process finds it among the clients to copy into.
		int client = 5000000 + DB.getSQLValueEx(null, "SELECT ad_next_id('AD_Client')");
		copy("AD_Client", 11, Map.of("AD_Client_ID", client, "Value", "R" + client, "Name", "R" + client));
		String description = "Bodega " + client;
		int source = copy("AD_Role", 102, Map.of("Name", description, "Description", description, "IsManual", "Y"));
		// Gives the source role exactly one window access row, using the lowest window id.
		DB.executeUpdateEx("INSERT INTO AD_Window_Access (AD_Client_ID,AD_Org_ID,AD_Window_ID,AD_Role_ID,IsReadWrite)"
				+ " SELECT 11,0,MIN(AD_Window_ID),?,'Y' FROM AD_Window", new Object[] { source }, null);
		ProcessInfo pi = Host.runProcess("EKProcess_CopyRole", MRole.Table_ID, source, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		// The copy is looked up in the new client by the source's Description and by a name built
		// as "<client name> -> <source name>". Its single window access row must have come across
		// with it.
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_Window_Access a JOIN AD_Role r ON r.AD_Role_ID=a.AD_Role_ID"
				+ " WHERE r.AD_Client_ID=? AND r.Description=? AND r.Name=?", client, description, "R" + client + " -> " + description));
	}

	@Test
	void roleWithoutDescriptionIsCopiedOnceToEachClient() {
		int client = 5000000 + DB.getSQLValueEx(null, "SELECT ad_next_id('AD_Client')");
		copy("AD_Client", 11, Map.of("AD_Client_ID", client, "Value", "R" + client, "Name", "R" + client));
		int source = copy("AD_Role", 102, Map.of("Name", "Sin descripcion " + client, "IsManual", "Y")); // 102 has no Description
		// Running the copy twice tests that the second run adds no duplicate role for a source
		// that has no Description.
		for (int run = 0; run < 2; run++)
			assertFalse(Host.runProcess("EKProcess_CopyRole", MRole.Table_ID, source, Map.of()).isError());
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_Role WHERE AD_Client_ID=? AND Name=?",
				client, "R" + client + " -> Sin descripcion " + client));
	}

	@Test
	void roleAccessIsReplacedByTheSourceRolesInTheTargetClient() {
		int target = 2000000 + DB.getSQLValueEx(null, "SELECT ad_next_id('AD_Role')");
		String description = "Compras " + target;
		int source = copy("AD_Role", 102, Map.of("Name", "Origen " + target, "Description", description));
		int dest = copy("AD_Role", 102, Map.of("AD_Client_ID", target, "Name", "Destino " + target, "Description", description));
		// The source gets one form access row, and the destination starts with one window access
		// row of its own.
		DB.executeUpdateEx("INSERT INTO AD_Form_Access (AD_Client_ID,AD_Org_ID,AD_Form_ID,AD_Role_ID,IsReadWrite)"
				+ " SELECT 11,0,MIN(AD_Form_ID),?,'Y' FROM AD_Form", new Object[] { source }, null);
		DB.executeUpdateEx("INSERT INTO AD_Window_Access (AD_Client_ID,AD_Org_ID,AD_Window_ID,AD_Role_ID,IsReadWrite)"
				+ " SELECT ?,0,MIN(AD_Window_ID),?,'Y' FROM AD_Window", new Object[] { target, dest }, null);
		// Here the source role is a parameter rather than the record. After the run, the
		// destination must hold the source's form access, and its own window access must be gone:
		// access is replaced, not merged.
		ProcessInfo pi = Host.runProcess("EKProcessCloneRoleAccess", 0, 0, Map.of("AD_Role_ID_Source", source, "AD_client_ID_Target", target));
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_Form_Access WHERE AD_Role_ID=? AND AD_Client_ID=?", dest, target));
		assertEquals(0, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_Window_Access WHERE AD_Role_ID=?", dest));
	}
}
