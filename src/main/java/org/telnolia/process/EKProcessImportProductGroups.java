package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.adempiere.core.domains.models.X_M_Product_Group;
import org.compiere.model.Query;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Proceso para importar grupos de productos desde importación de productos.
 *
 * Este proceso importa grupos de productos desde la tabla de importación {@code
 * I_Product} basándose en el nombre recibido. El campo clave para la
 * importación es el nombre.
 *
 * Proceso de importación:
 *
 * <ol>
 *   <li>Validar parámetros de entrada
 *   <li>Buscar grupos existentes con el mismo nombre o valor
 *   <li>Si existe uno o varios grupos (activos o inactivos), se omiten
 *   <li>Si no existe ningún grupo, se crea uno nuevo con el mismo nombre y valor
 *   <li>Devolver mensaje con cantidad de registros procesados
 * </ol>
 */
public class EKProcessImportProductGroups extends SvrProcess {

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
   * Método principal que realiza la importación de grupos desde {@code I_Product}.
   *
   * @return Mensaje con el número de registros procesados
   */
  @Override
  protected String doIt() throws Exception {

    /** Obtenemos el cliente actual desde el contexto. */
    int clientId = Env.getAD_Client_ID(getCtx());
    if (clientId <= 0) {
      throw new IllegalStateException("Ejecute el proceso desde un cliente distinto de Sistema.");
    }
    // The advisory lock is tied to the transaction, so a run without one would get no
    // serialization.
    if (get_TrxName() == null) {
      throw new IllegalStateException("El proceso requiere una transacción.");
    }

    /** El bloqueo garantiza una importación secuencial por tabla y cliente. */
    PreparedStatement statement = null;
    ResultSet result = null;
    try {
      statement = DB.prepareStatement("SELECT pg_advisory_xact_lock(?, ?)", get_TrxName());
      statement.setInt(1, X_M_Product_Group.Table_ID);
      statement.setInt(2, clientId);
      result = statement.executeQuery();
      // Held until this transaction ends, so concurrent runs for the same client and product group
      // table run one after another; the returned row is not used.
      result.next();
    } finally {
      DB.close(result, statement);
    }

    /** Leemos los valores distintos desde la tabla intermedia. El criterio de distinción es un TRIM y una comparación sin distinción de mayúsculas del nombre proporcionado por el usuario
     * en la importación.
     */
    List<String> names = new ArrayList<>();
    statement = null;
    result = null;
    try {
      // One row per distinct name after trimming and ignoring case, e.g. "Bebidas " and "BEBIDAS"
      // become a single entry; MIN chooses which spelling is used, and null or blank names are
      // left out.
      statement =
          DB.prepareStatement(
              "SELECT MIN(TRIM(ProductGroup_Name)) FROM I_Product "
                  + "WHERE AD_Client_ID=? AND NULLIF(TRIM(ProductGroup_Name), '') IS NOT NULL "
                  + "GROUP BY UPPER(TRIM(ProductGroup_Name)) "
                  + "ORDER BY MIN(TRIM(ProductGroup_Name))",
              get_TrxName());
      statement.setInt(1, clientId);
      result = statement.executeQuery();
      while (result.next()) {
        names.add(result.getString(1));
      }
    } finally {
      DB.close(result, statement);
    }

    /** Si ya existe un registro con el mismo nombre, se omite. */
    int created = 0;
    int existing = 0;
    int inactive = 0;

    for (String name : names) {

      /** Buscar un grupo activo o inactivo con el mismo nombre o valor. */
      X_M_Product_Group record =
          new Query(
                  getCtx(),
                  X_M_Product_Group.Table_Name,
                  "AD_Client_ID=? AND (UPPER(TRIM(Name))=UPPER(TRIM(?)) OR UPPER(TRIM(Value))=UPPER(TRIM(?)))",
                  get_TrxName())
              .setParameters(clientId, name, name)
              .setOrderBy("IsActive DESC, M_Product_Group_ID ASC")
              .first();

      /** Ya existe. */
      if (record != null) {
        // An existing group, active or not, is skipped and left unchanged; inactive ones are
        // counted separately so the result shows them.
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
       * <p>Si el nombre no se conserva íntegro en Name y Value, se rechaza la importación.
       */
      record = new X_M_Product_Group(getCtx(), 0, get_TrxName());
      // Organization 0 makes the group visible to every organization of the client.
      record.setAD_Org_ID(0);
      record.setValue(name);
      record.setName(name);
      record.setIsActive(true);
      record.setIsDefault(false);

      // A setter truncating to the column length would store a different key than the import name,
      // causing duplicates on later runs, so the whole run aborts.
      if (!name.equals(record.getName()) || !name.equals(record.getValue())) {
        throw new IllegalArgumentException("El nombre excede la longitud permitida: " + name);
      }

      record.saveEx();
      created++;
      log.info("Registro creado: " + name + " - ID=" + record.get_ID());
    }

    return "grupos: nombres distintos=" + names.size() + "; creados=" + created + "; existentes omitidos=" + existing + "; existentes inactivos=" + inactive;
  }
}
