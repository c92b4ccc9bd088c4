/*
 * Sets a project's scheduled finish date to its scheduled start plus a given number of days.
 * prepare takes the project from the record the process runs on and reads the day count from a
 * parameter named Dias or PlazoDias. doIt checks the record, the count and the start date, then
 * writes DateFinishSchedule and saves in the process transaction.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;

import org.compiere.model.MProject;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;

public class EKProcessCalcFinishSchedule extends SvrProcess {

    private int p_C_Project_ID = 0;
    private int p_Dias = 0;

    @Override
    protected void prepare() {

        // proceso debe correr desde Projects
        p_C_Project_ID = getRecord_ID();

        ProcessInfoParameter[] para = getParameter();
        if (para != null) {
            for (ProcessInfoParameter p : para) {
                String name = p.getParameterName();
                if (name == null) continue;

                if ("Dias".equalsIgnoreCase(name) || "PlazoDias".equalsIgnoreCase(name)) {
                    // The cast expects a BigDecimal and throws ClassCastException for any other
                    // type; intValue truncates, so 2.9 days becomes 2.
                    if (p.getParameter() != null)
                        p_Dias = ((BigDecimal) p.getParameter()).intValue();
                } else {
                    if (p.getParameter() != null) {
                    }
                }
            }
        }
    }

    @Override
    protected String doIt() throws Exception {
        if (p_C_Project_ID <= 0)
            throw new IllegalArgumentException("No se encontró C_Project_ID (ejecuta desde un Proyecto o pasa el registro).");

        if (p_Dias <= 0)
            throw new IllegalArgumentException("El plazo (Días) debe ser mayor a 0.");

        MProject project = new MProject(getCtx(), p_C_Project_ID, get_TrxName());
        if (project.getC_Project_ID() <= 0)
            throw new IllegalArgumentException("Proyecto no existe. C_Project_ID=" + p_C_Project_ID);

        // The start date is read by column name, and a null value stops the process before
        // anything is saved.
        Timestamp start = (Timestamp) project.get_Value("DateStartSchedule");
        if (start == null)
            throw new IllegalArgumentException("El proyecto no tiene DateStartSchedule. Completa ese campo antes de calcular.");

        // Regla de negocio simple: finish = start + dias
        Timestamp finish = addDays(start, p_Dias);

        project.set_ValueOfColumn("DateFinishSchedule", finish);
        project.saveEx(get_TrxName());

        // substring(0, 10) keeps the yyyy-mm-dd part of Timestamp.toString.
        return "Fecha Fin Programado calculada: " + finish.toString().substring(0, 10)
                + " (Inicio Programado=" + start.toString().substring(0, 10)
                + ", Días=" + p_Dias + ")";
    }

    /**
     * Calendar uses the default time zone and adds calendar days, so the time of day is kept
     * across month ends. Example: the 30th of January plus 3 days gives the 2nd of February.
     */
    private Timestamp addDays(Timestamp t, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t.getTime());
        c.add(Calendar.DAY_OF_MONTH, days);
        return new Timestamp(c.getTimeInMillis());
    }
}
