/*
 * Checks processes that copy menu trees between clients and that set up a new client from the
 * template client. Every test first builds a fresh client by copying client 11 through
 * RoleCopyProcessesTest.copy, so each test starts from a client no other test touches. After
 * running a process it counts the client's menu tree nodes, tree names, roles, organizations or
 * setup rows. The last two tests run the same setup process, once on a well-formed client and once
 * on one with conflicting document types, to show success and the reported failure.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.compiere.model.MRole;
import org.compiere.model.MTree;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Menu trees copied to other clients, and a new client set up from the template client 1000053. */
class MenuCopyProcessesTest {

	/** The template client the new-client jobs copy from. */
	static final int TEMPLATE = 1000053;

	@BeforeAll
	static void host() {
		// Only the host is started here; the copies below take client 11, role 102 and tree 100
		// from data already present.
		Host.start();
	}

	/** A new client with the value given; returns its id. */
	static int client(String value) {
		// The new id is the next AD_Client key plus 5000000; value and name get that id appended
		// so they are unique too.
		int id = 5000000 + DB.getSQLValueEx(null, "SELECT ad_next_id('AD_Client')");
		RoleCopyProcessesTest.copy("AD_Client", 11, Map.of("AD_Client_ID", id, "Value", value + id, "Name", value + id));
		return id;
	}

	/** Menu nodes of the client's tree of that description. */
	static int menuNodes(int client, String description) {
		// The extra client match on the nodes leaves out node rows that belong to other clients
		// but point at the same tree.
		return DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_TreeNodeMM n JOIN AD_Tree t ON t.AD_Tree_ID=n.AD_Tree_ID"
				+ " WHERE t.AD_Client_ID=? AND t.Description=? AND n.AD_Client_ID=t.AD_Client_ID", client, description);
	}

	@Test
	void menuTreeIsCopiedToTheOtherClients() {
		int client = client("B");
		// Runs against tree 100 of the tree table; the new client must end up with three menu
		// nodes and a tree named from its own name plus " Menu".
		ProcessInfo pi = Host.runProcess("EKProcess_CopyMenu", MTree.Table_ID, 100, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals(3, menuNodes(client, "Menu"));
		assertEquals("B" + client + " Menu", DB.getSQLValueStringEx(null, "SELECT Name FROM AD_Tree WHERE AD_Client_ID=? AND AD_Org_ID=0", client));
	}

	@Test
	void roleMenuIsCopiedToTheClientThenRefreshedWhenMarked() {
		int client = client("G");
		Map<String, Object> params = Map.of("AD_Client_ID_Destination", client, "CheckOrphans", "Y");
		// Runs for role 102, copying its menu to the given client.
		ProcessInfo pi = Host.runProcess("EKProcess_CopyMenuToClient", MRole.Table_ID, 102, params);
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals(3, menuNodes(client, "Menu"));
		// Marks the client's trees as copies, then deletes one of its nodes to simulate a tree
		// that fell behind.
		DB.executeUpdateEx("UPDATE AD_Tree SET IsEkCopy='Y' WHERE AD_Client_ID=?", new Object[] { client }, null);
		DB.executeUpdateEx("DELETE FROM AD_TreeNodeMM WHERE AD_Client_ID=? AND Node_ID=102", new Object[] { client }, null);
		Host.runProcess("EKProcess_CopyMenuToClient", MRole.Table_ID, 102, params);
		// The second run must bring the node count back to three.
		assertEquals(3, menuNodes(client, "Menu"));
	}

	@Test
	void newClientGetsTheTemplateMenuTreesAndItsRolesPointAtThem() {
		// The template client's 'RP Menu' tree, which the copied role below points at.
		int template = DB.getSQLValueEx(null, "SELECT AD_Tree_ID FROM AD_Tree WHERE AD_Client_ID=? AND Name='RP Menu'", TEMPLATE);
		int client = client("N");
		int role = RoleCopyProcessesTest.copy("AD_Role", 102, Map.of("AD_Client_ID", client, "AD_Tree_Menu_ID", template));
		// An extra tree the client owns before the run.
		DB.executeUpdateEx("INSERT INTO AD_Tree (AD_Tree_ID,AD_Client_ID,Name,TreeType,IsAllNodes,IsDefault,Processing)"
				+ " VALUES (ad_next_id('AD_Tree'),?,'Viejo','MM','N','N','N')", new Object[] { client }, null);
		ProcessInfo pi = Host.runProcess("EKProcessCreateNewClient2_menu", 0, 0, Map.of("AD_Client_ID", client));
		assertFalse(pi.isError(), pi.getSummary());
		// Afterwards the client has a single tree, so the 'Viejo' tree is gone and only the copied
		// menu remains.
		assertEquals("N" + client + " Menu", DB.getSQLValueStringEx(null, "SELECT string_agg(Name, ',') FROM AD_Tree WHERE AD_Client_ID=?", client));
		// The role now points at a menu tree holding two nodes of this client.
		assertEquals(2, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_TreeNodeMM n JOIN AD_Role r ON r.AD_Tree_Menu_ID=n.AD_Tree_ID"
				+ " WHERE r.AD_Role_ID=? AND n.AD_Client_ID=?", role, client));
	}

	@Test
	void newClientGetsTheTemplateSetupAndKeepsOneOrganization() {
		int client = client("S");
		// the client's own copy of the template role 'RP Compras'
		int role = RoleCopyProcessesTest.copy("AD_Role", 102, Map.of("AD_Client_ID", client, "Name", "S" + client + " Compras"));
		for (int i = 1; i <= 2; i++)
			RoleCopyProcessesTest.copy("AD_Org", 11, Map.of("AD_Client_ID", client, "Value", "O" + i));
		ProcessInfo pi = Host.runProcess("EKProcessCopyFromAjah", 0, 0, Map.of("AD_Client_ID", client));
		assertFalse(pi.isError(), pi.getSummary());
		// Status, goal and measure rows must be created for the client's own role, with the
		// measure also owned by the client.
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM PA_DocumentStatus WHERE AD_Client_ID=? AND AD_Role_ID=?", client, role));
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM PA_Goal g JOIN PA_Measure m USING (PA_Measure_ID)"
				+ " WHERE g.AD_Client_ID=? AND g.AD_Role_ID=? AND m.AD_Client_ID=?", client, role, client));
		assertEquals("N", DB.getSQLValueStringEx(null, "SELECT Value FROM AD_SysConfig WHERE AD_Client_ID=?"
				+ " AND Name='EKModelValidInvoice2.ValidOrderProject'", client));
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM M_CostType WHERE AD_Client_ID=?", client));
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_Org WHERE AD_Client_ID=?", client));
	}

	@Test
	void newClientSetupStopsWithTheErrorOfAFailedStep() {
		int client = client("F");
		// two invoice types of one name: the doc type link cannot be repointed
		int invoiceType = RoleCopyProcessesTest.copy("C_DocType", 102, Map.of("AD_Client_ID", client, "Name", "Factura F"));
		RoleCopyProcessesTest.copy("C_DocType", 102, Map.of("AD_Client_ID", client, "Name", "Factura F"));
		RoleCopyProcessesTest.copy("C_DocType", 102, Map.of("AD_Client_ID", client, "Name", "Pedido F", "C_DocTypeInvoice_ID", invoiceType));
		ProcessInfo pi = Host.runProcess("EKProcessCopyFromAjah", 0, 0, Map.of("AD_Client_ID", client));
		// The run must report an error instead of finishing.
		assertTrue(pi.isError(), pi.getSummary());
	}
}
