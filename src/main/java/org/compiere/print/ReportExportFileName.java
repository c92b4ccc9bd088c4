/*
 * Builds export file names for reports. resolveBaseName picks a base name from the process, then
 * the print format, then a fallback title. build adds the day of execution and a normalized
 * extension. withExtension instead cleans a name typed by the user. The base name always passes
 * through sanitizeBaseName, and the extension through normalizeExtension.
 */
package org.compiere.print;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Properties;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Util;

/** Construye nombres de archivo descriptivos con una fecha estable para cada exportación. */
public final class ReportExportFileName {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ISO_LOCAL_DATE;
    /**
     * Matches a known report extension at the end of a name, ignoring case.
     */
    private static final String REPORT_EXTENSION_SUFFIX = "(?i)\\.(pdf|html|xls|xlsx|csv|rtf)$";
    public static final int MAX_CUSTOM_NAME_LENGTH = 160;

    private ReportExportFileName() {
    }

    /** Obtiene la base preferida: nombre traducido del proceso y luego del formato de impresión. */
    public static String resolveBaseName(Properties ctx, int processId, int printFormatId,
            String fallbackTitle) {
        // With no context the language is null. The translation join then matches nothing, and
        // COALESCE falls back to the base process name.
        String language = ctx == null ? null : Env.getAD_Language(ctx);
        String name = processName(processId, language);
        if (Util.isEmpty(name, true))
            name = printFormatName(printFormatId);
        if (Util.isEmpty(name, true))
            name = fallbackTitle;
        return sanitizeBaseName(name);
    }

    /** Crea nombre final conservando el día de inicio en la zona horaria de la sesión. */
    public static String build(String baseName, Instant executedAt, ZoneId sessionZone,
            String extension) {
        // A null instant means the current moment, and a null zone means the JVM default. For
        // example, base "Ventas/Mes" with extension ".PDF" becomes "Ventas_Mes_" followed by the
        // yyyy-MM-dd day and ".pdf".
        Instant instant = executedAt == null ? Instant.now() : executedAt;
        ZoneId zone = sessionZone == null ? ZoneId.systemDefault() : sessionZone;
        String ext = normalizeExtension(extension);
        return sanitizeBaseName(baseName) + '_' + DATE.format(instant.atZone(zone)) + '.' + ext;
    }

    /** Completa o reemplaza la extensión conservando acentos y caracteres escritos por el usuario. */
    public static String withExtension(String value, String extension) {
        String name = value == null ? "" : value.strip();
        // Replaces path separators, characters reserved on Windows, control characters and
        // bidirectional formatting marks. It then drops one trailing report extension along with
        // the trailing dots and spaces around it, so "informe.PDF " with "xlsx" becomes
        // "informe.xlsx".
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}\u061C\u200E\u200F\u202A-\u202E\u2066-\u2069]",
                        "_")
                .replaceFirst("[. ]+$", "")
                .replaceFirst(REPORT_EXTENSION_SUFFIX, "")
                .replaceFirst("[. ]+$", "");
        if (name.isEmpty())
            name = "Reporte";
        if (name.length() > MAX_CUSTOM_NAME_LENGTH) {
            int end = MAX_CUSTOM_NAME_LENGTH;
            // Cuts one character earlier when the cut would split a surrogate pair, so no half
            // character is left at the end.
            if (Character.isHighSurrogate(name.charAt(end - 1)))
                end--;
            name = name.substring(0, end).replaceFirst("[. ]+$", "");
        }
        // Prefixes Windows device names, with or without an extension, with an underscore. For
        // example, "con" becomes "_con.pdf".
        if (name.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9\u00B9\u00B2\u00B3]|LPT[1-9\u00B9\u00B2\u00B3])(?:\\..*)?"))
            name = '_' + name;
        return name + '.' + normalizeExtension(extension);
    }

    static String sanitizeBaseName(String value) {
        String name = Util.isEmpty(value, true) ? "Reporte" : value.trim();
        name = name.replaceFirst(REPORT_EXTENSION_SUFFIX, "");
        // Conserva Unicode visible y reemplaza separadores, caracteres de control y formato.
        name = name.replaceAll("[^\\p{L}\\p{N}._ -]+", "_")
                .replaceAll("\\s+", " ")
                .trim();
        // En Windows los puntos y espacios finales se eliminan silenciosamente.
        name = name.replaceAll("[. ]+$", "");
        // Falls back to "Reporte" when no letter or digit is left. For example, "..." loses its
        // trailing dots and becomes empty.
        return name.matches(".*[\\p{L}\\p{N}].*") ? name : "Reporte";
    }

    private static String processName(int processId, String language) {
        if (processId <= 0)
            return null;
        // Both lookups run outside any transaction and return null when nothing is found, which
        // lets the next source be tried.
        return DB.getSQLValueStringEx(null,
                "SELECT COALESCE(NULLIF(TRIM(pt.Name),''), NULLIF(TRIM(p.Name),'')) "
                        + "FROM AD_Process p "
                        + "LEFT JOIN AD_Process_Trl pt ON (pt.AD_Process_ID=p.AD_Process_ID "
                        + "AND pt.AD_Language=?) "
                        + "WHERE p.AD_Process_ID=?",
                language, processId);
    }

    private static String printFormatName(int printFormatId) {
        if (printFormatId <= 0)
            return null;
        return DB.getSQLValueStringEx(null,
                "SELECT NULLIF(TRIM(Name),'') FROM AD_PrintFormat WHERE AD_PrintFormat_ID=?",
                printFormatId);
    }

    private static String normalizeExtension(String extension) {
        String ext = extension == null ? "" : extension.trim();
        while (ext.startsWith("."))
            ext = ext.substring(1);
        // Leading dots are removed, and what remains must be one or more ASCII letters or digits.
        // So ".PDF" becomes "pdf", while "tar.gz" or an empty value throws.
        if (!ext.matches("[A-Za-z0-9]+"))
            throw new IllegalArgumentException("Extensión de exportación inválida: " + extension);
        return ext.toLowerCase(Locale.ROOT);
    }
}
