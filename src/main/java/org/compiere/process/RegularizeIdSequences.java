/*
 * Checks every active, non-view table whose single-column primary key is named after the table
 * plus _ID, and tests whether the next ID to be handed out lies above the largest key already
 * stored. Depending on SYSTEM_NATIVE_SEQUENCE, doIt sends each table either to the native
 * PostgreSQL sequence path (inspectNative, repairNative) or to the AD_Sequence row path
 * (inspectTraditional, repairTraditional). Inspection only reads, inside the process transaction.
 * A repair runs in its own short transaction that takes locks, re-reads everything, moves values
 * only forward and verifies them before committing. Each table yields one Outcome: its status
 * drives the summary counters and its log line goes to addLog.
 */
package org.compiere.process;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.compiere.model.MSysConfig;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 *检查标准表并在确认维护窗口后修正 AD_Sequence。
 */
public final class RegularizeIdSequences extends SvrProcess {

	/**
	 * Value of the AD_Process row to which the caller's role must have active read-write access;
	 * requireSystemAdministrator matches it.
	 */
	private static final String PROCESS_VALUE = "AJ_RegularizeIdSequences";
	/**
	 * Only schema examined: loadTargets joins on it, and inspectNative skips any sequence that
	 * resolves to another schema.
	 */
	private static final String SCHEMA = "adempiere";

	/**
	 * Splits stored keys into two bands. Keys below it feed CurrentNextSys; keys at or above it
	 * feed CurrentNext, which is never set below this value. CurrentNextSys must also stay below
	 * it.
	 */
	private static final BigInteger SYSTEM_START = BigInteger.valueOf(1_000_000L);
	/**
	 * Floor for CurrentNextSys. If no key lies below SYSTEM_START, or the largest such key plus
	 * one is smaller than this, the required system next is this value.
	 */
	private static final BigInteger SYSTEM_ID_START = BigInteger.valueOf(50_000L);
	/**
	 * Largest int value; no next ID computed or set here may exceed it.
	 */
	private static final BigInteger JAVA_ID_MAX = BigInteger.valueOf(Integer.MAX_VALUE);
	/**
	 * Lock wait limit for repair transactions. A longer wait fails the SQL, rolls back, and the
	 * table is reported as ERROR.
	 */
	private static final int LOCK_TIMEOUT_SECONDS = 5;

	/**
	 * A value of zero or less means every eligible table, because loadTargets adds the table
	 * filter only when it is positive.
	 */
	private int tableId;
	private boolean applyCorrection;
	private boolean maintenanceWindow;

	@Override
	protected void prepare() {
		tableId = getParameterAsInt("AD_Table_ID");
		applyCorrection = getParameterAsBoolean("IsApplyCorrection");
		maintenanceWindow = getParameterAsBoolean("IsMaintenanceWindow");
	}

	@Override
	protected String doIt() throws Exception {
		// Runs before anything else, so no table is read for a caller without the required context
		// and role.
		requireSystemAdministrator();
		// Every catalog query below uses pg_catalog and PostgreSQL sequence commands, so other
		// databases are refused outright.
		if (!DB.isPostgreSQL())
			throw new IllegalStateException("El proceso requiere PostgreSQL.");
		// Diagnosis never needs the window. A correction run without the confirmation is refused
		// before any table is read.
		if (applyCorrection && !maintenanceWindow)
			throw new IllegalArgumentException("Para aplicar cambios, confirme la ventana de mantenimiento. "
					+ "Detenga escrituras de usuarios y procesos y espere a que finalicen las operaciones en curso.");
		// Read once for the whole run. Each repair calls requireMode to confirm the setting still
		// matches before it writes.
		boolean nativeMode = MSysConfig.getBooleanValue("SYSTEM_NATIVE_SEQUENCE", false);
		List<TableTarget> targets = loadTargets(tableId);
		if (targets.isEmpty())
			return "No hay tablas con clave primaria simple aplicables al filtro indicado.";

		int correct = 0;
		int behind = 0;
		int repaired = 0;
		int omitted = 0;
		int errors = 0;
		addLog("Modo de asignación: " + (nativeMode ? "secuencias nativas PostgreSQL" : "AD_Sequence")
				+ (applyCorrection ? " — aplicación habilitada" : " — solo diagnóstico"));
		addLog("Tablas elegibles: " + targets.size() + "; ventana de mantenimiento confirmada: "
				+ (maintenanceWindow ? "Sí" : "No"));

		// Tables are handled independently. Repairs catch their own failures and return ERROR, so
		// this catch only sees failures from the inspection reads; it counts them and moves on to
		// the next table.
		for (TableTarget target : targets) {
			try {
				Outcome result = nativeMode
						? inspectNative(target, applyCorrection)
						: inspectTraditional(target, applyCorrection);
				addLog(result.toLogLine());
				switch (result.status) {
					case CORRECTA:
						correct++;
						break;
					case ATRASADA:
						behind++;
						break;
					case CORREGIDA:
						repaired++;
						break;
					case OMITIDA:
						omitted++;
						break;
					case ERROR:
						errors++;
						break;
				}
			} catch (Exception ex) {
				errors++;
				addLog(target.tableName + " | " + target.keyColumn + " | Error: " + safeMessage(ex));
			}
		}

		return "Revisadas=" + targets.size()
				+ ", Correctas=" + correct
				+ ", Atrasadas=" + behind
				+ ", Corregidas=" + repaired
				+ ", Omitidas=" + omitted
				+ ", Errores=" + errors;
	}

	/**
	 * Requires client 0 in the context and exactly one matching row. That row must join the
	 * current user and current role (active, client 0, named System Administrator) to an active
	 * read-write access entry for this process. Any mismatch gives 0. A count above one, for
	 * example from duplicate access rows, is refused as well.
	 */
	private void requireSystemAdministrator() {
		if (Env.getAD_Client_ID(getCtx()) != 0)
			throw new IllegalStateException("El proceso solo puede ejecutarse en contexto System.");
		String sql = "SELECT COUNT(*) FROM adempiere.AD_User u "
				+ "JOIN adempiere.AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID "
				+ "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
				+ "JOIN adempiere.AD_Process_Access pa ON pa.AD_Role_ID=r.AD_Role_ID "
				+ "JOIN adempiere.AD_Process p ON p.AD_Process_ID=pa.AD_Process_ID "
				+ "WHERE u.AD_User_ID=? AND u.IsActive='Y' AND ur.AD_Client_ID=0 AND ur.AD_Role_ID=? AND ur.IsActive='Y' "
				+ "AND r.AD_Client_ID=0 AND r.IsActive='Y' AND r.Name='System Administrator' "
				+ "AND pa.IsActive='Y' AND pa.IsReadWrite='Y' "
				+ "AND p.Value=? AND p.IsActive='Y' AND p.AccessLevel='4'";
		int allowed = DB.getSQLValueEx(null, sql, Env.getAD_User_ID(getCtx()), Env.getAD_Role_ID(getCtx()), PROCESS_VALUE);
		if (allowed != 1)
			throw new IllegalStateException("Acceso denegado: se requiere el rol System Administrator activo "
					+ "y su permiso explícito para este proceso.");
	}

	/**
	 * Matches dictionary key columns to the physical primary key. The relation must be an ordinary
	 * or partitioned table in SCHEMA, its primary-key index must have exactly one key attribute,
	 * and that attribute must equal the dictionary key column ignoring case. DISTINCT removes
	 * duplicate join rows. Sorting by name keeps the log order stable.
	 */
	private List<TableTarget> loadTargets(int selectedTableId) throws SQLException {
		String sql = "SELECT DISTINCT t.AD_Table_ID,t.TableName,c.ColumnName,a.attname,n.nspname,r.relname "
				+ "FROM adempiere.AD_Table t "
				+ "JOIN adempiere.AD_Column c ON c.AD_Table_ID=t.AD_Table_ID AND c.IsKey='Y' "
				+ "JOIN pg_catalog.pg_namespace n ON n.nspname=? "
				+ "JOIN pg_catalog.pg_class r ON r.relnamespace=n.oid AND r.relname=lower(t.TableName) "
				+ "AND r.relkind IN ('r','p') "
				+ "JOIN pg_catalog.pg_index i ON i.indrelid=r.oid AND i.indisprimary AND i.indnkeyatts=1 "
				+ "JOIN pg_catalog.pg_attribute a ON a.attrelid=r.oid AND a.attnum=i.indkey[0] "
				+ "AND lower(a.attname)=lower(c.ColumnName) "
				+ "WHERE t.IsActive='Y' AND t.IsView='N' AND c.ColumnName=t.TableName||'_ID' "
				+ (selectedTableId > 0 ? "AND t.AD_Table_ID=? " : "")
				+ "ORDER BY t.TableName,t.AD_Table_ID";
		List<TableTarget> targets = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement(sql, get_TrxName())) {
			// Parameter 1 is always the schema; parameter 2 exists only when the table filter
			// clause was appended.
			ps.setString(1, SCHEMA);
			if (selectedTableId > 0)
				ps.setInt(2, selectedTableId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// attname and relname keep their catalog spelling, so quoteIdent can later
					// address the exact physical names while keyColumn stays the dictionary
					// spelling for logs.
					targets.add(new TableTarget(rs.getInt(1), rs.getString(2), rs.getString(3),
							rs.getString(4), rs.getString(5), rs.getString(6)));
				}
			}
		}
		return targets;
	}

	/**
	 * Compares the sequence's next value with MAX(key). For example, a maximum of 120 with next
	 * 100 and increment 1 is behind, and advancePast proposes 121. With next 121 the table is
	 * correct. An empty table gives a null maximum and is always correct.
	 */
	private Outcome inspectNative(TableTarget target, boolean apply) {
		BigInteger maximum = readMaximum(target, get_TrxName());
		NativeSequence sequence = resolveNativeSequence(target);
		// A null result means to_regclass found no sequence by the unqualified name, so there is
		// nothing to compare.
		if (sequence == null)
			return Outcome.omitted(target, "", maximum, null, "No se encontró en el search_path la secuencia usada por DB.getNextID().");
		if (!SCHEMA.equals(sequence.schema))
			return Outcome.omitted(target, sequence.qualifiedName(), maximum, null,
					"DB.getNextID() resuelve una secuencia fuera del esquema " + SCHEMA + ".");

		NativeState current = readNativeState(sequence, get_TrxName());
		String unsupported = current.unsupportedReason();
		if (unsupported != null)
			return Outcome.omitted(target, sequence.qualifiedName(), maximum, current.next,
					unsupported + " El valor persistido se muestra solo como referencia, no como siguiente ID garantizado.");
		// Equality counts as behind, because the next value would collide with the stored maximum.
		if (maximum != null && current.next.compareTo(maximum) <= 0) {
			BigInteger aligned = advancePast(maximum, current.next, current.increment);
			// The proposed restart must fit the sequence's own MINVALUE/MAXVALUE and the int
			// range. Otherwise the table is skipped instead of being repaired.
			if (aligned == null || aligned.compareTo(current.minimum) < 0
					|| aligned.compareTo(current.maximum) > 0 || aligned.compareTo(JAVA_ID_MAX) > 0)
				return Outcome.omitted(target, sequence.qualifiedName(), maximum, current.next,
						"No existe un siguiente valor seguro dentro de los límites de la secuencia y del ID de Eureka.");
			if (!apply)
				return Outcome.behind(target, sequence.qualifiedName(), maximum, current.next,
						"El siguiente valor no supera el ID máximo; diagnóstico sin cambios.");
			return repairNative(target, sequence, maximum, current);
		}
		return Outcome.correct(target, sequence.qualifiedName(), maximum, current.next, current.next);
	}

	/**
	 * Repair order matters: bound lock waits, lock the table, check support, lock the sequence,
	 * confirm the mode, then re-read both the sequence and MAX under those locks. Only after that
	 * does it restart forward and verify. The values from the inspection serve only for the error
	 * report.
	 */
	private Outcome repairNative(TableTarget target, NativeSequence sequence, BigInteger initialMaximum, NativeState initial) {
		String trxName = Trx.createTrxName("RegularizeNativeId");
		Trx trx = Trx.get(trxName, true);
		try {
			// SET LOCAL lasts only for this transaction. It must come first so that both lock
			// waits that follow are bounded.
			DB.executeUpdateEx("SET LOCAL lock_timeout='" + LOCK_TIMEOUT_SECONDS + "s'", trxName);
			// SHARE ROW EXCLUSIVE conflicts with the ROW EXCLUSIVE lock taken by INSERT, UPDATE
			// and DELETE. No key can change while the maximum is re-read and the sequence moved,
			// yet plain reads still proceed.
			DB.executeUpdateEx("LOCK TABLE " + target.qualifiedTable() + " IN SHARE ROW EXCLUSIVE MODE", trxName);
			// Checked before the ALTER, so an unsupported sequence is never altered and the ALTER
			// reuses the increment currently in the catalog.
			NativeState lockState = readNativeState(sequence, trxName);
			String unsupported = lockState.unsupportedReason();
			if (unsupported != null)
				throw new IllegalStateException(unsupported);
			// 以相同的 INCREMENT 执行 ALTER，从而在本事务中锁定序列。
			DB.executeUpdateEx("ALTER SEQUENCE " + sequence.qualifiedName() + " INCREMENT BY " + lockState.increment, trxName);
			// Rechecked after the locks are held, so a setting switched during the run cancels the
			// write instead of moving the wrong allocator.
			requireMode(true);
			// Read again because the previous state was taken before the sequence was locked, and
			// other sessions could still have drawn values then.
			NativeState current = readNativeState(sequence, trxName);
			String conditionReason = current.unsupportedReason();
			if (conditionReason != null)
				throw new IllegalStateException(conditionReason);
			BigInteger maximum = readMaximum(target, trxName);
			// Another session may have moved the sequence past the maximum meanwhile. Nothing is
			// written then, and the commit only releases the locks.
			if (maximum == null || current.next.compareTo(maximum) > 0) {
				if (!trx.commit(true))
					throw new IllegalStateException("No se confirmó la inspección de " + target.tableName);
				return Outcome.correct(target, sequence.qualifiedName(), maximum, current.next, current.next);
			}
			// Computed from the values read under lock, never from the inspection values.
			BigInteger restartWith = advancePast(maximum, current.next, current.increment);
			validateRestart(restartWith, current);
			DB.executeUpdateEx("ALTER SEQUENCE " + sequence.qualifiedName() + " RESTART WITH " + restartWith, trxName);
			NativeState after = readNativeState(sequence, trxName);
			// After RESTART WITH, is_called is false, so readNativeState reports next equal to
			// last_value. That must be exactly the validated value.
			if (!restartWith.equals(after.next))
				throw new IllegalStateException("La secuencia no quedó en el valor validado tras RESTART.");
			if (!trx.commit(true))
				throw new IllegalStateException("No se confirmó la corrección de " + target.tableName);
			return Outcome.corrected(target, sequence.qualifiedName(), maximum, current.next, after.next,
					"Reinicio hacia adelante tras revalidación con bloqueos.");
		} catch (Exception ex) {
			trx.rollback();
			return Outcome.error(target, sequence.qualifiedName(), initialMaximum, initial.next, safeMessage(ex));
		} finally {
			trx.close();
		}
	}

	private NativeSequence resolveNativeSequence(TableTarget target) {
		// Example: table C_Order gives c_order_seq. to_regclass resolves this unqualified name
		// through search_path and yields NULL for an unknown name, so no row comes back. relkind
		// 'S' keeps only sequences.
		final String unqualified = (target.tableName + "_SEQ").toLowerCase(Locale.ROOT);
		String sql = "SELECT n.nspname,c.relname FROM pg_catalog.pg_class c "
				+ "JOIN pg_catalog.pg_namespace n ON n.oid=c.relnamespace "
				+ "WHERE c.oid=pg_catalog.to_regclass(?) AND c.relkind='S'";
		try (PreparedStatement ps = DB.prepareStatement(sql, get_TrxName())) {
			ps.setString(1, unqualified);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				return new NativeSequence(rs.getString(1), rs.getString(2));
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("No se pudo resolver la secuencia " + unqualified, ex);
		}
	}

	/**
	 * Combines the catalog settings from pg_sequence with the live last_value/is_called read from
	 * the sequence relation itself, both through the given transaction.
	 */
	private NativeState readNativeState(NativeSequence sequence, String trxName) {
		String metadataSql = "SELECT s.seqstart,s.seqincrement,s.seqmin,s.seqmax,s.seqcache,s.seqcycle,"
				+ "format_type(s.seqtypid,NULL) FROM pg_catalog.pg_class c "
				+ "JOIN pg_catalog.pg_namespace n ON n.oid=c.relnamespace "
				+ "JOIN pg_catalog.pg_sequence s ON s.seqrelid=c.oid "
				+ "WHERE n.nspname=? AND c.relname=? AND c.relkind='S'";
		try (PreparedStatement ps = DB.prepareStatement(metadataSql, trxName)) {
			ps.setString(1, sequence.schema);
			ps.setString(2, sequence.name);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					throw new IllegalStateException("La secuencia desapareció durante el diagnóstico.");
				BigInteger start = BigInteger.valueOf(rs.getLong(1));
				BigInteger increment = BigInteger.valueOf(rs.getLong(2));
				BigInteger minimum = BigInteger.valueOf(rs.getLong(3));
				BigInteger maximum = BigInteger.valueOf(rs.getLong(4));
				long cache = rs.getLong(5);
				boolean cycle = rs.getBoolean(6);
				// format_type gives the declared type name, such as integer or bigint, which
				// unsupportedReason compares against.
				String type = rs.getString(7);
				String stateSql = "SELECT last_value,is_called FROM " + sequence.qualifiedName();
				try (PreparedStatement stateStatement = DB.prepareStatement(stateSql, trxName);
						ResultSet stateRs = stateStatement.executeQuery()) {
					if (!stateRs.next())
						throw new IllegalStateException("No se pudo leer el estado nativo.");
					BigInteger last = BigInteger.valueOf(stateRs.getLong(1));
					boolean called = stateRs.getBoolean(2);
					// If is_called is false, last_value has not been handed out yet and is itself
					// the next value. Otherwise next is last_value plus increment. Example:
					// last_value 500, is_called true, increment 1 gives 501.
					BigInteger next = called ? last.add(increment) : last;
					return new NativeState(start, increment, minimum, maximum, cache, cycle, type, last, called, next);
				}
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("No se pudo leer la secuencia " + sequence.qualifiedName(), ex);
		}
	}

	/**
	 * Compares both AD_Sequence pools with the key bands from readTraditionalMaxima. The table is
	 * skipped when no single sequence row qualifies or when expectedLegacy finds a range
	 * exhausted.
	 */
	private Outcome inspectTraditional(TableTarget target, boolean apply) {
		TableMaxima maxima = readTraditionalMaxima(target, get_TrxName());
		LegacySequence sequence = resolveLegacySequence(target, get_TrxName());
		if (sequence == null)
			return Outcome.omitted(target, "AD_Sequence", maxima.overall, null,
					"No existe una única secuencia activa de tabla IsTableID=Y e IsAutoSequence=Y.");
		// The current pool values are passed in as lower bounds, so the expected values can only
		// move forward.
		LegacyExpected expected = expectedLegacy(maxima, sequence.increment, readIdRangeEnd(get_TrxName()),
				sequence.currentNext, sequence.currentNextSys);
		if (expected.reason != null)
			return Outcome.omitted(target, sequence.name, maxima.overall,
					sequence.currentNext + "/" + sequence.currentNextSys, expected.reason);

		// Each pool is judged on its own, and only a pool that is behind is changed.
		boolean highBehind = sequence.currentNext.compareTo(expected.currentNext) < 0;
		boolean systemBehind = sequence.currentNextSys.compareTo(expected.currentNextSys) < 0;
		if (!highBehind && !systemBehind)
			return Outcome.correct(target, sequence.name, maxima.overall,
					sequence.currentNext + "/" + sequence.currentNextSys,
					sequence.currentNext + "/" + sequence.currentNextSys);
		String before = sequence.currentNext + "/" + sequence.currentNextSys;
		// Example: CurrentNext 1000150 behind an expected 1000201, with CurrentNextSys 50010
		// already sufficient, gives "1000201/50010".
		String targetNext = (highBehind ? expected.currentNext : sequence.currentNext)
				+ "/" + (systemBehind ? expected.currentNextSys : sequence.currentNextSys);
		if (!apply)
			return Outcome.behind(target, sequence.name, maxima.overall, before,
					"CurrentNext/CurrentNextSys requeridos=" + targetNext + "; diagnóstico sin cambios.");
		return repairTraditional(target, sequence, maxima);
	}

	/**
	 * Same pattern as the native repair, applied to the AD_Sequence row. It takes the row lock and
	 * the table lock, confirms the mode, recomputes maxima and expectations under the locks, then
	 * writes with a compare-and-set update and re-reads the row before committing.
	 */
	private Outcome repairTraditional(TableTarget target, LegacySequence initial, TableMaxima initialMaxima) {
		String trxName = Trx.createTrxName("RegularizeLegacyId");
		Trx trx = Trx.get(trxName, true);
		try {
			DB.executeUpdateEx("SET LOCAL lock_timeout='" + LOCK_TIMEOUT_SECONDS + "s'", trxName);
			// FOR UPDATE holds the row until commit or rollback, so other updates of this row
			// wait. The pool values used below come from this locked read, not from the
			// inspection.
			LegacySequence currentSequence = lockLegacySequence(initial.id, trxName);
			DB.executeUpdateEx("LOCK TABLE " + target.qualifiedTable() + " IN SHARE ROW EXCLUSIVE MODE", trxName);
			requireMode(false);
			TableMaxima maxima = readTraditionalMaxima(target, trxName);
			LegacyExpected expected = expectedLegacy(maxima, currentSequence.increment, readIdRangeEnd(trxName),
					currentSequence.currentNext, currentSequence.currentNextSys);
			if (expected.reason != null)
				throw new IllegalStateException(expected.reason);
			boolean highBehind = currentSequence.currentNext.compareTo(expected.currentNext) < 0;
			boolean systemBehind = currentSequence.currentNextSys.compareTo(expected.currentNextSys) < 0;
			// Another session may already have advanced the pools. Nothing is written then, and
			// the commit only releases the locks.
			if (!highBehind && !systemBehind) {
				if (!trx.commit(true))
					throw new IllegalStateException("No se confirmó la revalidación de " + target.tableName);
				String value = currentSequence.currentNext + "/" + currentSequence.currentNextSys;
				return Outcome.correct(target, "AD_Sequence." + currentSequence.name, maxima.overall, value, value);
			}
			BigInteger afterHigh = highBehind ? expected.currentNext : currentSequence.currentNext;
			BigInteger afterSystem = systemBehind ? expected.currentNextSys : currentSequence.currentNextSys;
			// Both pools are written in one UPDATE. A pool that is not behind is written back with
			// its current value.
			updateLegacySequence(currentSequence, afterHigh, afterSystem, highBehind, systemBehind, trxName);
			// Re-read within the same transaction to confirm the row holds exactly the computed
			// values before anything is committed.
			LegacySequence after = readLegacySequence(currentSequence.id, trxName);
			if (after.currentNext.compareTo(afterHigh) != 0 || after.currentNextSys.compareTo(afterSystem) != 0)
				throw new IllegalStateException("AD_Sequence no quedó en los valores revalidados.");
			if (!trx.commit(true))
				throw new IllegalStateException("No se confirmó la corrección de " + target.tableName);
			String before = currentSequence.currentNext + "/" + currentSequence.currentNextSys;
			String afterText = after.currentNext + "/" + after.currentNextSys;
			return Outcome.corrected(target, "AD_Sequence." + after.name, maxima.overall, before, afterText,
					"Pools: CurrentNext/CurrentNextSys.");
		} catch (Exception ex) {
			trx.rollback();
			return Outcome.error(target, "AD_Sequence." + initial.name, initialMaxima.overall,
					initial.currentNext + "/" + initial.currentNextSys, safeMessage(ex));
		} finally {
			trx.close();
		}
	}

	/**
	 * Returns null unless exactly one active row with IsTableID=Y and IsAutoSequence=Y matches the
	 * table name ignoring case. A second row makes the choice ambiguous, so the table is skipped.
	 */
	private LegacySequence resolveLegacySequence(TableTarget target, String trxName) {
		String sql = "SELECT AD_Sequence_ID,Name,CurrentNext,CurrentNextSys,IncrementNo FROM adempiere.AD_Sequence "
				+ "WHERE lower(Name)=lower(?) AND IsActive='Y' AND IsTableID='Y' AND IsAutoSequence='Y' "
				+ "ORDER BY AD_Sequence_ID";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setString(1, target.tableName);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				LegacySequence sequence = new LegacySequence(rs.getInt(1), rs.getString(2),
						BigInteger.valueOf(rs.getLong(3)), BigInteger.valueOf(rs.getLong(4)),
						BigInteger.valueOf(rs.getLong(5)));
				return rs.next() ? null : sequence;
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("No se pudo leer AD_Sequence de " + target.tableName, ex);
		}
	}

	/**
	 * Unlike the lookup by name, this reads by id and still requires the active flags. A row
	 * deactivated since the inspection aborts the repair.
	 */
	private LegacySequence lockLegacySequence(int sequenceId, String trxName) throws SQLException {
		String sql = "SELECT AD_Sequence_ID,Name,CurrentNext,CurrentNextSys,IncrementNo FROM adempiere.AD_Sequence "
				+ "WHERE AD_Sequence_ID=? AND IsActive='Y' AND IsTableID='Y' AND IsAutoSequence='Y' FOR UPDATE";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, sequenceId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					throw new IllegalStateException("La secuencia tradicional cambió o dejó de estar activa.");
				return new LegacySequence(rs.getInt(1), rs.getString(2), BigInteger.valueOf(rs.getLong(3)),
						BigInteger.valueOf(rs.getLong(4)), BigInteger.valueOf(rs.getLong(5)));
			}
		}
	}

	private BigInteger readIdRangeEnd(String trxName) {
		// COALESCE turns "no AD_System row" and "no IDRangeEnd" into 0. The method maps that to
		// null, meaning no upper limit.
		int end = DB.getSQLValueEx(trxName, "SELECT COALESCE(MAX(IDRangeEnd),0) FROM adempiere.AD_System");
		return end > 0 ? BigInteger.valueOf(end) : null;
	}

	/**
	 * Computes three maxima in one scan: all keys; keys below SYSTEM_START; and keys from
	 * SYSTEM_START up to, but excluding, IDRangeEnd when it is set. With a null range end, "? IS
	 * NULL" is true and the upper bound drops out. Example: keys 100, 49999, 1000005 and 2000000
	 * with IDRangeEnd 2000000 give 2000000, 49999 and 1000005.
	 */
	private TableMaxima readTraditionalMaxima(TableTarget target, String trxName) {
		String key = quoteIdent(target.physicalKeyColumn);
		String sql = "SELECT MAX(" + key + ")::numeric,"
				+ "MAX(" + key + ") FILTER (WHERE " + key + "<" + SYSTEM_START + ")::numeric,"
				+ "MAX(" + key + ") FILTER (WHERE " + key + ">= " + SYSTEM_START
				+ " AND (? IS NULL OR " + key + "<?))::numeric FROM " + target.qualifiedTable();
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			// Read through the same transaction as the scan, so a repair sees the range end under
			// the same locks.
			BigInteger end = readIdRangeEnd(trxName);
			if (end == null) {
				ps.setNull(1, Types.NUMERIC);
				ps.setNull(2, Types.NUMERIC);
			} else {
				ps.setBigDecimal(1, new BigDecimal(end));
				ps.setBigDecimal(2, new BigDecimal(end));
			}
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					throw new IllegalStateException("No se pudieron calcular máximos para " + target.tableName);
				// Each MAX is cast to numeric so bigInteger reads it the same way whatever the
				// key's integer type. A band with no keys gives null.
				return new TableMaxima(bigInteger(rs, 1), bigInteger(rs, 2), bigInteger(rs, 3));
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("No se pudieron calcular máximos de " + target.tableName, ex);
		}
	}

	/**
	 * Returns null for an empty table; callers treat that as nothing to align with.
	 */
	private BigInteger readMaximum(TableTarget target, String trxName) {
		String sql = "SELECT MAX(" + quoteIdent(target.physicalKeyColumn) + ")::numeric FROM "
				+ target.qualifiedTable();
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName);
				ResultSet rs = ps.executeQuery()) {
			if (!rs.next())
				throw new IllegalStateException("No se pudo leer MAX(" + target.keyColumn + ").");
			return bigInteger(rs, 1);
		} catch (SQLException ex) {
			throw new IllegalStateException("No se pudo leer el ID máximo de " + target.tableName, ex);
		}
	}

	/**
	 * Derives the pool values needed to clear the stored keys, never lower than the current ones.
	 * Example: client maximum 1000200 gives required 1000201, and with CurrentNext 1000150 the
	 * expected value is 1000201. System maximum 49000 gives max(49001, 50000) = 50000, so a
	 * CurrentNextSys of 50010 stays. IncrementNo is only checked for being positive and does not
	 * enter the arithmetic.
	 */
	private LegacyExpected expectedLegacy(TableMaxima maxima, BigInteger increment, BigInteger idRangeEnd,
			BigInteger currentNext, BigInteger currentNextSys) {
		if (increment.signum() <= 0)
			return LegacyExpected.invalid("IncrementNo debe ser positivo.");
		BigInteger requiredNext = maxima.client == null ? SYSTEM_START : maxima.client.add(BigInteger.ONE).max(SYSTEM_START);
		BigInteger requiredNextSys = maxima.system == null ? SYSTEM_ID_START : maxima.system.add(BigInteger.ONE).max(SYSTEM_ID_START);
		BigInteger expectedNext = currentNext.max(requiredNext);
		BigInteger expectedNextSys = currentNextSys.max(requiredNextSys);
		// The normal pool fails if it would exceed int or reach IDRangeEnd. IDs at or above the
		// range end belong to neither band.
		if (expectedNext.compareTo(JAVA_ID_MAX) > 0 || (idRangeEnd != null && expectedNext.compareTo(idRangeEnd) >= 0))
			return LegacyExpected.invalid("El rango normal de IDs está agotado o excede IDRangeEnd.");
		if (expectedNextSys.compareTo(SYSTEM_START) >= 0 || expectedNextSys.compareTo(JAVA_ID_MAX) > 0)
			return LegacyExpected.invalid("El rango de IDs System está agotado.");
		return new LegacyExpected(expectedNext, expectedNextSys, null);
	}

	/**
	 * The WHERE clause repeats the values read under the lock, so the update applies only if the
	 * row is still unchanged. Zero affected rows aborts the repair and rolls it back.
	 */
	private void updateLegacySequence(LegacySequence current, BigInteger next, BigInteger nextSys,
			boolean updateNext, boolean updateSystem, String trxName) throws SQLException {
		String sql = "UPDATE adempiere.AD_Sequence SET CurrentNext=?,CurrentNextSys=?,Updated=CURRENT_TIMESTAMP,"
				+ "UpdatedBy=? WHERE AD_Sequence_ID=? AND CurrentNext=? AND CurrentNextSys=?";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setBigDecimal(1, new BigDecimal(updateNext ? next : current.currentNext));
			ps.setBigDecimal(2, new BigDecimal(updateSystem ? nextSys : current.currentNextSys));
			ps.setInt(3, Env.getAD_User_ID(getCtx()));
			ps.setInt(4, current.id);
			ps.setBigDecimal(5, new BigDecimal(current.currentNext));
			ps.setBigDecimal(6, new BigDecimal(current.currentNextSys));
			if (ps.executeUpdate() != 1)
				throw new IllegalStateException("AD_Sequence cambió durante la corrección.");
		}
	}

	/**
	 * Reads without the active flags, because it only verifies the row just updated in this
	 * transaction.
	 */
	private LegacySequence readLegacySequence(int sequenceId, String trxName) throws SQLException {
		String sql = "SELECT AD_Sequence_ID,Name,CurrentNext,CurrentNextSys,IncrementNo FROM adempiere.AD_Sequence "
				+ "WHERE AD_Sequence_ID=?";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, sequenceId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					throw new IllegalStateException("Desapareció AD_Sequence_ID=" + sequenceId);
				return new LegacySequence(rs.getInt(1), rs.getString(2), BigInteger.valueOf(rs.getLong(3)),
						BigInteger.valueOf(rs.getLong(4)), BigInteger.valueOf(rs.getLong(5)));
			}
		}
	}

	/**
	 * Called inside each repair transaction to confirm the allocator mode still matches the path
	 * chosen when doIt started.
	 */
	private void requireMode(boolean expectedNative) {
		if (!DB.isPostgreSQL() || MSysConfig.getBooleanValue("SYSTEM_NATIVE_SEQUENCE", false) != expectedNative)
			throw new IllegalStateException("El modo de asignación cambió durante el proceso; se canceló la corrección.");
	}

	/**
	 * Returns the smallest value of the form current + k·increment that is at least maximum + 1,
	 * using ceiling division. Example: maximum 120, current 100, increment 10: needed 121,
	 * distance 21, (21+9)/10 = 3, result 130. With increment 7 the result is 121. A current value
	 * already past the maximum is returned unchanged. The result is null when there is no maximum
	 * or when increment is not positive.
	 */
	private static BigInteger advancePast(BigInteger maximum, BigInteger current, BigInteger increment) {
		if (maximum == null || increment.signum() <= 0)
			return null;
		BigInteger needed = maximum.add(BigInteger.ONE);
		if (current.compareTo(needed) >= 0)
			return current;
		BigInteger distance = needed.subtract(current);
		BigInteger rounded = distance.add(increment).subtract(BigInteger.ONE).divide(increment);
		return current.add(rounded.multiply(increment));
	}

	/**
	 * Same bounds as the inspection check, repeated on the value computed under locks just before
	 * RESTART.
	 */
	private static void validateRestart(BigInteger value, NativeState state) {
		if (value == null || value.compareTo(state.minimum) < 0 || value.compareTo(state.maximum) > 0
				|| value.compareTo(JAVA_ID_MAX) > 0)
			throw new IllegalStateException("El RESTART solicitado excede límites de la secuencia o del ID Java.");
	}

	private static BigInteger bigInteger(ResultSet rs, int index) throws SQLException {
		BigDecimal value = rs.getBigDecimal(index);
		// toBigIntegerExact throws if the value has a fractional part, so a non-integer key is
		// never silently truncated.
		return value == null ? null : value.toBigIntegerExact();
	}

	private static String quoteIdent(String value) {
		// Doubles embedded quotes and keeps the exact case. This is why SQL uses the catalog
		// spellings of schema, relation and column.
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Keeps each log entry on one line and always non-empty, falling back to the exception's class
	 * name.
	 */
	private static String safeMessage(Exception ex) {
		String value = ex.getLocalizedMessage();
		if (value == null || value.trim().isEmpty())
			value = ex.getClass().getSimpleName();
		return value.replace('\n', ' ').replace('\r', ' ');
	}

	/**
	 * One eligible table. keyColumn is the dictionary spelling, used in logs; physicalKeyColumn,
	 * schema and relation are catalog spellings, used in SQL.
	 */
	private static final class TableTarget {
		final int id;
		final String tableName;
		final String keyColumn;
		final String physicalKeyColumn;
		final String schema;
		final String relation;

		TableTarget(int id, String tableName, String keyColumn, String physicalKeyColumn,
				String schema, String relation) {
			this.id = id;
			this.tableName = tableName;
			this.keyColumn = keyColumn;
			this.physicalKeyColumn = physicalKeyColumn;
			this.schema = schema;
			this.relation = relation;
		}

		String qualifiedTable() {
			return quoteIdent(schema) + "." + quoteIdent(relation);
		}
	}

	private static final class NativeSequence {
		final String schema;
		final String name;

		NativeSequence(String schema, String name) {
			this.schema = schema;
			this.name = name;
		}

		String qualifiedName() {
			return quoteIdent(schema) + "." + quoteIdent(name);
		}
	}

	/**
	 * Snapshot of one sequence at one read. next is derived from last and called in
	 * readNativeState, not read from the database.
	 */
	private static final class NativeState {
		final BigInteger start;
		final BigInteger increment;
		final BigInteger minimum;
		final BigInteger maximum;
		final long cache;
		final boolean cycle;
		final String type;
		final BigInteger last;
		final boolean called;
		final BigInteger next;

		NativeState(BigInteger start, BigInteger increment, BigInteger minimum, BigInteger maximum,
				long cache, boolean cycle, String type, BigInteger last, boolean called, BigInteger next) {
			this.start = start;
			this.increment = increment;
			this.minimum = minimum;
			this.maximum = maximum;
			this.cache = cache;
			this.cycle = cycle;
			this.type = type;
			this.last = last;
			this.called = called;
			this.next = next;
		}

		/**
		 * Returns null only when the next value can be trusted as the single next ID to be handed
		 * out. That requires a positive increment, CACHE 1, no CYCLE, an integer or bigint type,
		 * and a next value within MINVALUE..MAXVALUE.
		 */
		String unsupportedReason() {
			if (increment.signum() <= 0)
				return "Secuencias descendentes no soportadas para IDs.";
			if (cache != 1)
				return "CACHE=" + cache + " impide conocer el siguiente ID global sin valores reservados por otras sesiones.";
			if (cycle)
				return "La secuencia tiene CYCLE habilitado.";
			if (!"integer".equals(type) && !"bigint".equals(type))
				return "Tipo de secuencia no soportado: " + type;
			if (next.compareTo(minimum) < 0 || next.compareTo(maximum) > 0)
				return "El estado actual excede los límites de la secuencia.";
			return null;
		}
	}

	/**
	 * Each field is null when no key falls in that band, including an empty table.
	 */
	private static final class TableMaxima {
		final BigInteger overall;
		final BigInteger system;
		final BigInteger client;

		TableMaxima(BigInteger overall, BigInteger system, BigInteger client) {
			this.overall = overall;
			this.system = system;
			this.client = client;
		}
	}

	private static final class LegacySequence {
		final int id;
		final String name;
		final BigInteger currentNext;
		final BigInteger currentNextSys;
		final BigInteger increment;

		LegacySequence(int id, String name, BigInteger currentNext, BigInteger currentNextSys, BigInteger increment) {
			this.id = id;
			this.name = name;
			this.currentNext = currentNext;
			this.currentNextSys = currentNextSys;
			this.increment = increment;
		}
	}

	/**
	 * A non-null reason means both values are null. Inspection then skips the table and repair
	 * throws.
	 */
	private static final class LegacyExpected {
		final BigInteger currentNext;
		final BigInteger currentNextSys;
		final String reason;

		LegacyExpected(BigInteger currentNext, BigInteger currentNextSys, String reason) {
			this.currentNext = currentNext;
			this.currentNextSys = currentNextSys;
			this.reason = reason;
		}

		static LegacyExpected invalid(String reason) {
			return new LegacyExpected(null, null, reason);
		}
	}

	/**
	 * Each value maps to exactly one counter in doIt.
	 */
	private enum Status {
		CORRECTA, ATRASADA, CORREGIDA, OMITIDA, ERROR
	}

	/**
	 * before and after are plain objects because the native path passes numbers and the legacy
	 * path passes "next/nextSys" text. "—" marks a result where nothing was written.
	 */
	private static final class Outcome {
		final TableTarget target;
		final String sequence;
		final BigInteger maximum;
		final Object before;
		final Object after;
		final Status status;
		final String reason;

		Outcome(TableTarget target, String sequence, BigInteger maximum, Object before, Object after,
				Status status, String reason) {
			this.target = target;
			this.sequence = sequence;
			this.maximum = maximum;
			this.before = before;
			this.after = after;
			this.status = status;
			this.reason = reason;
		}

		static Outcome correct(TableTarget target, String sequence, BigInteger maximum, Object before, Object after) {
			return new Outcome(target, sequence, maximum, before, after, Status.CORRECTA, "");
		}

		static Outcome behind(TableTarget target, String sequence, BigInteger maximum, Object before, String reason) {
			return new Outcome(target, sequence, maximum, before, "—", Status.ATRASADA, reason);
		}

		static Outcome corrected(TableTarget target, String sequence, BigInteger maximum, Object before, Object after, String reason) {
			return new Outcome(target, sequence, maximum, before, after, Status.CORREGIDA, reason);
		}

		static Outcome omitted(TableTarget target, String sequence, BigInteger maximum, Object before, String reason) {
			return new Outcome(target, sequence, maximum, before, "—", Status.OMITIDA, reason);
		}

		static Outcome omitted(TableTarget target, String sequence, BigInteger maximum, String reason) {
			return omitted(target, sequence, maximum, null, reason);
		}

		static Outcome error(TableTarget target, String sequence, BigInteger maximum, Object before, String reason) {
			return new Outcome(target, sequence, maximum, before, "—", Status.ERROR, reason);
		}

		/**
		 * A null maximum prints as "(vacía)". Correct outcomes carry an empty reason, so the
		 * trailing reason field is omitted for them.
		 */
		String toLogLine() {
			return target.tableName + " | " + target.keyColumn + " | " + sequence + " | max="
					+ (maximum == null ? "(vacía)" : maximum) + " | siguiente antes=" + value(before)
					+ " | siguiente después=" + value(after) + " | " + status
					+ (reason.isEmpty() ? "" : " | " + reason);
		}

		private static String value(Object value) {
			return value == null ? "(n/d)" : value.toString();
		}
	}
}
