package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.adempiere.core.domains.models.X_M_Product_Class;
import org.compiere.model.Query;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Proceso para importar clases de producto desde la importación de productos.
 * 
 * Este proceso importa clases de producto desde la tabla de importación
 * {@code I_Product} basándose en el nombre recibido. El campo clave para la
 * importación es el nombre.
 * 
 * 
 * Proceso de importación:
 * 
 * <ol>
 * <li>Validar parámetros de entrada</li>
 * <li>Buscar clases existentes con el mismo nombre o valor</li>
 * <li>Si existe una o varias clases (activas o inactivas), se omiten</li>
 * <li>Si no existe ninguna clase, se crea una nueva con el mismo nombre y
 * valor</li>
 * <li>Devolver mensaje con cantidad de registros procesados</li>
 * </ol>
 * 
 * 
 */
public class EKProcessImportProductClasses extends SvrProcess {

	/**
	 * Método de preparación ejecutado antes del proceso principal.
	 * 
	 * Rechaza cualquier parámetro recibido.
	 */
	@Override
	protected void prepare() {
		if (getParameter().length > 0) {
			throw new IllegalArgumentException("Este proceso no admite parámetros.");
		}
	}

	/**
	 * Método principal que realiza la importación de clases desde
	 * {@code I_Product}.
	 * 
	 * @return Mensaje con el número de registros procesados
	 */
	@Override
	protected String doIt() throws Exception {

		/**
		 * Obtenemos el cliente actual desde el contexto.
		 */
		int clientId = Env.getAD_Client_ID(getCtx());
		if (clientId <= 0) {
			throw new IllegalStateException("Ejecute el proceso desde un cliente distinto de Sistema.");
		}
		// Without a transaction the advisory lock would be released at once and the checks and
		// inserts below would not be serialized.
		if (get_TrxName() == null) {
			throw new IllegalStateException("El proceso requiere una transacción.");
		}

		/**
		 * El bloqueo garantiza una importación secuencial por tabla y cliente.
		 */
		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			// A transaction-scoped advisory lock keyed on the table ID and client ID, so two runs
			// for the same client wait for each other instead of both creating the same class.
			statement = DB.prepareStatement("SELECT pg_advisory_xact_lock(?, ?)", get_TrxName());
			statement.setInt(1, X_M_Product_Class.Table_ID);
			statement.setInt(2, clientId);
			result = statement.executeQuery();
			// The lock row itself is ignored; reading it only makes sure the query ran, so the
			// lock is held until this transaction commits or rolls back.
			result.next();
		} finally {
			DB.close(result, statement);
		}

		/**
		 * Leemos los valores distintos desde la tabla intermedia.
		 * 
		 * El criterio de distinción es un TRIM y una comparación sin distinción de
		 * mayúsculas del nombre proporcionado por el usuario en la importación.
		 */
		List<String> names = new ArrayList<>();
		statement = null;
		result = null;
		try {
			// Names are grouped by their trimmed upper-case form, so " Tools" and "TOOLS" give one
			// row; MIN picks one spelling deterministically, and blank or null names are skipped.
			statement = DB.prepareStatement("SELECT MIN(TRIM(ProductClass_Name)) FROM I_Product "
					+ "WHERE AD_Client_ID=? AND NULLIF(TRIM(ProductClass_Name), '') IS NOT NULL "
					+ "GROUP BY UPPER(TRIM(ProductClass_Name)) "
					+ "ORDER BY MIN(TRIM(ProductClass_Name))", get_TrxName());
			statement.setInt(1, clientId);
			result = statement.executeQuery();
			while (result.next()) {
				names.add(result.getString(1));
			}
		} finally {
			DB.close(result, statement);
		}

		/**
		 * Si ya existe un registro con el mismo nombre, se omite.
		 */
		int created = 0;
		int existing = 0;
		int inactive = 0;

		for (String name : names) {

			/**
			 * Buscar una clase activa o inactiva con el mismo nombre o valor.
			 */
			X_M_Product_Class record = new Query(getCtx(), X_M_Product_Class.Table_Name,
					"AD_Client_ID=? AND (UPPER(TRIM(Name))=UPPER(TRIM(?)) OR UPPER(TRIM(Value))=UPPER(TRIM(?)))",
					get_TrxName()).setParameters(clientId, name, name).setOrderBy("IsActive DESC, M_Product_Class_ID ASC")
					.first();

			/**
			 * Ya existe.
			 */
			if (record != null) {
				// Matches are only counted, never reactivated or updated; inactive ones are also
				// reported in the warning log.
				existing++;
				if (!record.isActive()) {
					inactive++;
					log.warning("Registro existente inactivo: " + name);
				}
				continue;
			}

			/**
			 * Crear nuevo registro.
			 * 
			 * Si el nombre no se conserva íntegro en Name y Value, se rechaza la
			 * importación.
			 */
			record = new X_M_Product_Class(getCtx(), 0, get_TrxName());
			// Organization 0 makes the class shared across all organizations of the client.
			record.setAD_Org_ID(0);
			record.setValue(name);
			record.setName(name);
			record.setIsActive(true);
			record.setIsDefault(false);

			// If a setter truncated the name to the column length, the stored key would differ
			// from the import name and later runs could create duplicates, so the run fails
			// instead.
			if (!name.equals(record.getName()) || !name.equals(record.getValue())) {
				throw new IllegalArgumentException("El nombre excede la longitud permitida: " + name);
			}

			record.saveEx();
			created++;
			log.info("Registro creado: " + name + " - ID=" + record.get_ID());
		}

		/**
		 * Mensaje final de ejecución.
		 */
		return "clases: nombres distintos=" + names.size() + "; creados=" + created + "; existentes omitidos="
				+ existing + "; existentes inactivos=" + inactive;
	}
}
