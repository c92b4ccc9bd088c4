/*
 * Stand-in for ADempiere's application server and client (no registry serves them): starts the
 * real ADempiere environment (org.compiere.Adempiere.startup) on the stand-in database
 * (stubs/adempiere-db), logs in as the stand-in user, and does what a user does in the ERP: runs a
 * registered process, saves a record (validators fire), runs a document action, changes a field
 * of a record opened in a window tab (its callouts fire, as in the client).
 *
 * Command line (stubs/adempiere-server/start):
 *   process <Value|Classname> [--record <Table>:<ID>] [--selection <ID>,...] [Name=value ...] (a date range: Name=from Name_To=to)
 *   save <Table> [<ID>] Column=value ...
 *   doc <Table> <ID> <DocAction>
 *   field <Table> <ID> Column=value ...
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.Adempiere;
import org.compiere.db.CConnection;
import org.compiere.model.GridField;
import org.compiere.model.GridTab;
import org.compiere.model.GridWindow;
import org.compiere.model.MQuery;
import org.compiere.model.MPInstance;
import org.compiere.model.MPInstancePara;
import org.compiere.model.MProcess;
import org.compiere.model.MProcessPara;
import org.compiere.model.MRole;
import org.compiere.model.MSession;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.POInfo;
import org.compiere.model.Query;
import org.compiere.process.DocAction;
import org.compiere.process.ProcessInfo;
import org.compiere.process.ProcessInfoLog;
import org.compiere.process.ServerProcessCtl;
import org.compiere.util.CLogMgt;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.DisplayType;
import org.compiere.util.Env;
import org.compiere.util.Ini;
import org.compiere.util.KeyNamePair;
import org.compiere.util.Login;
import org.compiere.util.Trx;

public final class Host {

	/** The stand-in login: client 11, org 11, user 100 (SuperUser), role 102. */
	public static final int AD_CLIENT_ID = 11;
	public static final int AD_ORG_ID = 11;
	public static final int AD_USER_ID = 100;
	public static final int AD_ROLE_ID = 102;

	private static Properties ctx;
	private static int windowNo;
	/** The user logged in: $ADEMPIERE_USER_ID (a user of role 102), else SuperUser; see loginAs. */
	private static int userId = Integer.parseInt(System.getenv().getOrDefault("ADEMPIERE_USER_ID", String.valueOf(AD_USER_ID)));

	private Host() {
	}

	/** Starts ADempiere on $ADEMPIERE_DB_NAME (default adempiere_test) and logs in; idempotent. */
	public static synchronized Properties start() {
		if (ctx != null)
			return ctx;
		if (System.getenv("ADEMPIERE_APPS_TYPE") == null)
			throw new IllegalStateException("Environment variable ADEMPIERE_APPS_TYPE is not set (e.g. server)");
		String home = System.getProperty("ADEMPIERE_HOME");
		if (home == null) {
			home = Path.of("target", "adempiere-home").toAbsolutePath().toString();
			System.setProperty("ADEMPIERE_HOME", home);
		}
		pruneLogs(Path.of(home, "log"));
		String db = System.getenv().getOrDefault("ADEMPIERE_DB_NAME", "adempiere_test");
		// The startup's console chatter (JNDI lookup, banner) is shown only when it fails.
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream chatter = new ByteArrayOutputStream();
		boolean started;
		try {
			System.setOut(new PrintStream(chatter, true));
			System.setErr(new PrintStream(chatter, true));
			CConnection cc = CConnection.get("PostgreSQL", "127.0.0.1", 5432, db, "adempiere", "adempiere");
			Ini.setClient(false);
			Ini.setProperty(Ini.P_CONNECTION, cc.toStringLong());
			DB.setDBTarget(cc);
			started = Adempiere.startup(false);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		if (!started) {
			err.print(chatter);
			throw new IllegalStateException("ADempiere did not start on database " + db + " (run stubs/adempiere-db/load.sh " + db + ")");
		}
		CLogMgt.setLevel(Level.WARNING);
		ctx = Env.getCtx();
		login(AD_CLIENT_ID, AD_ORG_ID, AD_ROLE_ID);
		StandIns.startAll();
		return ctx;
	}

	/** Logs in again as another user of role 102 (client 11, org 11), as that user's own login does. */
	public static synchronized void loginAs(int user) {
		start();
		userId = user;
		login(AD_CLIENT_ID, AD_ORG_ID, AD_ROLE_ID);
	}

	/** Logs in as the user with the client, org and role, as the ERP's login does (with its AD_Session). */
	private static void login(int clientId, int orgId, int roleId) {
		Env.setContext(ctx, "#AD_Client_ID", clientId);
		Env.setContext(ctx, "#AD_Org_ID", orgId);
		Env.setContext(ctx, "#AD_User_ID", userId);
		Env.setContext(ctx, "#AD_Role_ID", roleId);
		Env.setContext(ctx, "#AD_User_Name", DB.getSQLValueStringEx(null, "SELECT Name FROM AD_User WHERE AD_User_ID=?", userId));
		Env.setContext(ctx, "#AD_Language", "en_US");
		Env.setContext(ctx, "#Date", new Timestamp(System.currentTimeMillis()));
		MRole.getDefault(ctx, true);
		String error = new Login(ctx).validateLogin(new KeyNamePair(orgId, String.valueOf(orgId)));
		if (error != null && !error.isEmpty())
			throw new AdempiereException("Login refused: " + error);
		MSession.get(ctx, true); // the login's AD_Session (#AD_Session_ID), kept when the login changes role
	}

	/**
	 * Runs a registered process (AD_Process by Value or Classname) with its parameters, typed from
	 * AD_Process_Para, on the record given (0 for none). A System-only process (AccessLevel 4) runs
	 * under the System login (client 0, role 0), the only role that reaches it in the ERP.
	 */
	public static ProcessInfo runProcess(String valueOrClassName, int AD_Table_ID, int Record_ID,
			Map<String, Object> params) {
		return runProcess(valueOrClassName, AD_Table_ID, Record_ID, params, null);
	}

	/** As above, with the record ids the user selected in the window (the client's multi-selection). */
	public static ProcessInfo runProcess(String valueOrClassName, int AD_Table_ID, int Record_ID,
			Map<String, Object> params, List<Integer> selection) {
		start();
		MProcess process = new Query(ctx, MProcess.Table_Name, "Value=? OR Classname=?", null)
				.setParameters(valueOrClassName, valueOrClassName).setOnlyActiveRecords(true).first();
		if (process == null)
			throw new AdempiereException("No process " + valueOrClassName);
		boolean system = MProcess.ACCESSLEVEL_SystemOnly.equals(process.getAccessLevel());
		if (system)
			login(0, 0, 0);
		try {
			MPInstance instance = new MPInstance(ctx, process.getAD_Process_ID(), Record_ID);
			instance.saveEx();
			int seq = 10;
			for (Map.Entry<String, Object> e : params == null ? Map.<String, Object>of().entrySet() : params.entrySet()) {
				MProcessPara para = null;
				for (MProcessPara p : process.getParameters())
					if (p.getColumnName().equalsIgnoreCase(e.getKey()))
						para = p;
				if (para == null && e.getKey().endsWith("_To") && params.containsKey(e.getKey().substring(0, e.getKey().length() - 3)))
					continue; // the end of a date range (Name_To), set with its start below
				if (para == null)
					throw new AdempiereException("Process " + process.getValue() + " has no parameter " + e.getKey());
				MPInstancePara ip = new MPInstancePara(instance, seq);
				seq += 10;
				int type = para.getAD_Reference_ID();
				Object value = e.getValue();
				if (value == null)
					ip.setParameterName(para.getColumnName());
				else if (type == DisplayType.YesNo)
					ip.setParameter(para.getColumnName(), (Boolean) convert(Boolean.class, value));
				else if (DisplayType.isID(type) || type == DisplayType.Integer)
					ip.setParameter(para.getColumnName(), (Integer) convert(Integer.class, value));
				else if (DisplayType.isNumeric(type))
					ip.setParameter(para.getColumnName(), (BigDecimal) convert(BigDecimal.class, value));
				else if (DisplayType.isDate(type)) {
					ip.setParameter(para.getColumnName(), (Timestamp) convert(Timestamp.class, value));
					ip.setP_Date_To((Timestamp) convert(Timestamp.class, params.get(e.getKey() + "_To")));
				}
				else
					ip.setParameter(para.getColumnName(), String.valueOf(value));
				ip.saveEx();
			}
			ProcessInfo pi = new ProcessInfo(process.getName(), process.getAD_Process_ID(), AD_Table_ID, Record_ID);
			pi.setAD_PInstance_ID(instance.getAD_PInstance_ID());
			pi.setClassName(process.getClassname());
			pi.setAD_Client_ID(Env.getAD_Client_ID(ctx));
			pi.setAD_User_ID(userId);
			pi.setInterfaceType(ProcessInfo.INTERFACE_TYPE_ZK); // run from the ERP's web client
			if (selection != null) {
				pi.setIsSelection(true);
				pi.setSelectionKeys(selection);
			}
			new ServerProcessCtl(null, pi, null).run();
			return pi;
		} finally {
			if (system)
				login(AD_CLIENT_ID, AD_ORG_ID, AD_ROLE_ID);
		}
	}

	/** Creates (recordId 0) or changes a record and saves it, so validators fire. */
	public static PO save(String tableName, int recordId, Map<String, Object> values) {
		start();
		MTable table = MTable.get(ctx, tableName);
		if (table == null)
			throw new AdempiereException("No table " + tableName);
		PO po = table.getPO(recordId, null);
		if (po == null || recordId > 0 && po.get_ID() != recordId)
			throw new AdempiereException("No " + tableName + " record " + recordId);
		POInfo info = POInfo.getPOInfo(ctx, table.getAD_Table_ID());
		for (Map.Entry<String, Object> e : values.entrySet()) {
			int index = po.get_ColumnIndex(e.getKey());
			if (index < 0)
				throw new AdempiereException(tableName + " has no column " + e.getKey());
			if (!po.set_ValueOfColumnReturningBoolean(e.getKey(), convert(info.getColumnClass(index), e.getValue())))
				throw new AdempiereException(CLogger.retrieveErrorString(e.getKey() + " could not be set"));
		}
		if (!po.save())
			throw new AdempiereException(CLogger.retrieveErrorString("Could not save " + tableName));
		return po;
	}

	/**
	 * Runs a document action (CO, VO, ...) on a record in one transaction, as the ERP does: its
	 * document action dialog sets the record's DocAction to the chosen action first; a refusal
	 * rolls the transaction back.
	 */
	public static boolean docAction(String tableName, int recordId, String docAction) {
		start();
		Trx trx = Trx.get(Trx.createTrxName("DocAction"), true);
		try {
			PO po = MTable.get(ctx, tableName).getPO(recordId, trx.getTrxName());
			if (po == null || po.get_ID() != recordId)
				throw new AdempiereException("No " + tableName + " record " + recordId);
			if (!(po instanceof DocAction doc))
				throw new AdempiereException(tableName + " " + recordId + " is no document");
			po.set_ValueOfColumn("DocAction", docAction);
			if (!doc.processIt(docAction)) {
				String message = doc.getProcessMsg();
				throw new AdempiereException(message != null && !message.isEmpty() ? message
						: CLogger.retrieveErrorString(docAction + " failed on " + tableName + " " + recordId));
			}
			po.saveEx();
			trx.commit(true);
			// A statement that failed inside the action aborts the transaction, and the commit then
			// rolls it back without an error: the action persisted only if the stored status is the one reached.
			if (!doc.getDocStatus().equals(DB.getSQLValueString(null, "SELECT DocStatus FROM " + tableName + " WHERE "
					+ tableName + "_ID=?", recordId)))
				throw new AdempiereException(docAction + " on " + tableName + " " + recordId + " did not persist: "
						+ CLogger.retrieveErrorString("the transaction was rolled back"));
			return true;
		} catch (AdempiereException e) {
			trx.rollback();
			throw e;
		} catch (Exception e) {
			trx.rollback();
			throw new AdempiereException(e);
		} finally {
			trx.close();
		}
	}

	/**
	 * Opens a record (0 = a new one) in the tab of a window showing the table (the first with
	 * fields), as a user does in the ERP's client.
	 */
	public static GridTab openTab(String tableName, int recordId) {
		start();
		int tabId = DB.getSQLValue(null, "SELECT MIN(t.AD_Tab_ID) FROM AD_Tab t JOIN AD_Table tb ON tb.AD_Table_ID=t.AD_Table_ID"
				+ " WHERE tb.TableName=? AND t.IsActive='Y' AND EXISTS (SELECT 1 FROM AD_Field f WHERE f.AD_Tab_ID=t.AD_Tab_ID)",
				tableName);
		if (tabId <= 0)
			throw new AdempiereException("No window tab on " + tableName);
		GridWindow window = GridWindow.get(ctx, ++windowNo,
				DB.getSQLValue(null, "SELECT AD_Window_ID FROM AD_Tab WHERE AD_Tab_ID=?", tabId));
		if (window != null) // the client's window panel sets it before its tabs load
			Env.setContext(ctx, windowNo, "IsSOTrx", window.isSOTrx());
		for (int i = 0; window != null && i < window.getTabCount(); i++) {
			if (window.getTab(i).getAD_Tab_ID() != tabId)
				continue;
			window.initTab(i);
			GridTab tab = window.getTab(i);
			tab.setQuery(MQuery.getEqualQuery(tab.getKeyColumnName(), recordId));
			tab.query(false);
			if (recordId == 0)
				tab.dataNew(false);
			else if (tab.getRowCount() != 1)
				throw new AdempiereException("No " + tableName + " record " + recordId);
			else
				tab.setCurrentRow(0);
			return tab;
		}
		throw new AdempiereException("Window tab " + tabId + " on " + tableName + " could not be opened");
	}

	/** Sets a field through the tab and runs its callouts, as the client does; returns their message. */
	public static String setField(GridTab tab, String columnName, Object value) {
		GridField field = tab.getField(columnName);
		if (field == null)
			throw new AdempiereException(tab.getTableName() + " has no field " + columnName);
		String error = tab.setValue(field, convert(DisplayType.getClass(field.getDisplayType(), true), value));
		return error != null && !error.isEmpty() ? error : tab.processFieldChange(field);
	}

	/** Value in the Java class of the column (or parameter): strings as typed on the command line. */
	static Object convert(Class<?> type, Object value) {
		if (value == null || type == null || type.isInstance(value))
			return value;
		String text = String.valueOf(value).trim();
		if (text.isEmpty() || text.equalsIgnoreCase("null"))
			return null;
		if (type == Integer.class)
			return value instanceof Number n ? n.intValue() : Integer.valueOf(text);
		if (type == BigDecimal.class)
			return new BigDecimal(text);
		if (type == Boolean.class)
			return text.equalsIgnoreCase("Y") || text.equalsIgnoreCase("true");
		if (type == Timestamp.class) {
			if (value instanceof LocalDate d)
				return Timestamp.valueOf(d.atStartOfDay());
			if (value instanceof LocalDateTime d)
				return Timestamp.valueOf(d);
			if (value instanceof java.util.Date d)
				return new Timestamp(d.getTime());
			return text.length() <= 10 ? Timestamp.valueOf(LocalDate.parse(text).atStartOfDay())
					: Timestamp.valueOf(text.replace('T', ' '));
		}
		if (type == String.class)
			return text;
		return value;
	}

	private static void pruneLogs(Path logs) {
		if (!Files.isDirectory(logs))
			return;
		try (Stream<Path> files = Files.list(logs)) {
			files.sorted().toList().reversed().stream().skip(20).forEach(f -> f.toFile().delete());
		} catch (IOException e) {
			// the log folder is only kept small
		}
	}

	public static void main(String[] args) {
		int status = 0;
		try {
			status = run(args);
		} catch (Throwable e) {
			Throwable cause = e;
			while (cause.getCause() != null && cause.getCause() != cause)
				cause = cause.getCause();
			System.out.println("FAILED: " + e.getMessage()
					+ (cause != e ? " (" + cause.getClass().getName() + ": " + cause.getMessage() + ")" : ""));
			if (!(e instanceof AdempiereException))
				e.printStackTrace();
			status = 1;
		}
		System.exit(status);
	}

	private static int run(String[] args) {
		if (args.length < 2) {
			System.out.println("""
					usage: start process <Value|Classname> [--record <Table>:<ID>] [--selection <ID>,...] [Name=value ...]
					       start save <Table> [<ID>] Column=value ...
					       start doc <Table> <ID> <DocAction>
					       start field <Table> <ID> Column=value ...""");
			return 2;
		}
		switch (args[0]) {
			case "process" -> {
				int tableId = 0;
				int recordId = 0;
				List<Integer> selection = null;
				Map<String, Object> params = new LinkedHashMap<>();
				for (int i = 2; i < args.length; i++) {
					if (args[i].equals("--selection"))
						selection = Stream.of(args[++i].split(",")).map(Integer::valueOf).toList();
					else if (args[i].equals("--record")) {
						String[] record = args[++i].split(":");
						start();
						tableId = MTable.getTable_ID(record[0]);
						recordId = Integer.parseInt(record[1]);
					} else
						params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
				}
				ProcessInfo pi = runProcess(args[1], tableId, recordId, params, selection);
				System.out.println((pi.isError() ? "FAILED: " : "OK: ") + pi.getTitle() + " (AD_PInstance_ID="
						+ pi.getAD_PInstance_ID() + ")");
				System.out.println("Summary: " + pi.getSummary());
				ProcessInfoLog[] logs = pi.getLogs();
				if (logs != null)
					for (ProcessInfoLog log : logs)
						System.out.println("  " + (log.getP_Date() != null ? log.getP_Date() + " " : "")
								+ (log.getP_Number() != null ? log.getP_Number() + " " : "")
								+ (log.getP_Msg() != null ? log.getP_Msg() : ""));
				for (File file : new File[] { pi.getPDFReport(), pi.getReportAsFile() })
					if (file != null)
						System.out.println("File: " + file.getAbsolutePath());
				return pi.isError() ? 1 : 0;
			}
			case "save" -> {
				int i = 2;
				int recordId = 0;
				if (args.length > 2 && args[2].matches("\\d+"))
					recordId = Integer.parseInt(args[i++]);
				Map<String, Object> values = new LinkedHashMap<>();
				for (; i < args.length; i++)
					values.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
				PO po = save(args[1], recordId, values);
				System.out.println("OK: saved " + po.get_TableName() + " " + po.get_ID());
				return 0;
			}
			case "doc" -> {
				docAction(args[1], Integer.parseInt(args[2]), args[3]);
				PO po = MTable.get(ctx, args[1]).getPO(Integer.parseInt(args[2]), null);
				System.out.println("OK: " + args[1] + " " + args[2] + " " + args[3] + " -> DocStatus "
						+ po.get_Value("DocStatus"));
				return 0;
			}
			case "field" -> {
				GridTab tab = openTab(args[1], Integer.parseInt(args[2]));
				tab.addDataStatusListener(e -> {
					if (e.getAD_Message() != null && !e.getAD_Message().isEmpty())
						System.out.println("Status: " + e.getAD_Message() + " " + (e.getInfo() != null ? e.getInfo() : ""));
				});
				Map<String, Object> before = new LinkedHashMap<>();
				for (GridField field : tab.getFields())
					before.put(field.getColumnName(), field.getValue());
				for (int i = 3; i < args.length; i++) {
					String error = setField(tab, args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
					if (error != null && !error.isEmpty())
						System.out.println("Callout: " + error);
				}
				for (GridField field : tab.getFields())
					if (!java.util.Objects.equals(before.get(field.getColumnName()), field.getValue()))
						System.out.println("  " + field.getColumnName() + ": " + before.get(field.getColumnName()) + " -> " + field.getValue());
				return 0;
			}
			default -> {
				System.out.println("Unknown command " + args[0] + " (process | save | doc | field)");
				return 2;
			}
		}
	}
}
