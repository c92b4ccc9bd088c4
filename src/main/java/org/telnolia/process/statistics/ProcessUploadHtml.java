/*
 * Copies an HTML file, named by a process parameter, into a fixed server directory and returns a
 * link to it under the /pdf/html/ web path. prepare reads the file path from either accepted
 * parameter name and resolves the public host name once. doIt first logs a link for every HTML
 * file already in the directory. It then validates the name, copies the file, sets POSIX
 * permissions and builds the result link. The host name field is shared by the listing and the
 * result link, and it stays empty if the lookup fails.
 */
package org.telnolia.process.statistics;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.stream.Stream;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;

/**
 * Subir un archivo HTML desde el cliente al servidor
 */
public class ProcessUploadHtml extends SvrProcess {

    /**
     * Local path of the uploaded file; if both parameter names are given, the later one in the
     * parameter array wins.
     */
    private String p_FileName = null;

    private static final String TARGET_DIR = "/opt/pdf/html/";

    private String serverHostName = "";

    @Override
    protected void prepare() {
        ProcessInfoParameter[] para = getParameter();

        for (int i = 0; i < para.length; i++) {
            String name = para[i].getParameterName();

            if (("FileName".equalsIgnoreCase(name) || "UploadFile".equalsIgnoreCase(name))
                    && para[i].getParameter() != null) {
                p_FileName = para[i].getParameter().toString();
            }
        }

        try {
            serverHostName = getServerHostName();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doIt() throws Exception {

        // Runs before validation and copying, so the count covers only files present before this
        // upload, and a failed upload still produces the listing.
        int totalHtml = addHtmlFilesToLog();

        if (p_FileName == null || p_FileName.trim().length() == 0) {
            throw new AdempiereException("Debe seleccionar un archivo HTML.");
        }

        File sourceFile = new File(p_FileName);

        if (!sourceFile.exists() || !sourceFile.isFile()) {
            throw new AdempiereException("El archivo seleccionado no existe o no es válido: " + p_FileName);
        }

        String originalName = sourceFile.getName();
        // Strips the upload prefix: for example, adempiere_4711_report.html becomes report.html.
        originalName = cleanUploadedFileName(originalName);

        if (!originalName.toLowerCase().endsWith(".html")) {
            throw new AdempiereException("Solo se permite subir archivos con extensión .html.");
        }

        // Checked after cleaning so that the name resolved against the target directory is a bare
        // file name with no path parts.
        if (originalName.contains("/") || originalName.contains("\\") || originalName.contains("..")) {
            throw new AdempiereException("Nombre de archivo inválido: " + originalName);
        }

        Path targetDirectory = Paths.get(TARGET_DIR);

        // createDirectories also builds any missing parent folders of the target path.
        if (!Files.exists(targetDirectory)) {
            Files.createDirectories(targetDirectory);
        }

        Path targetFile = targetDirectory.resolve(originalName);

        Files.copy(sourceFile.toPath(), targetFile, StandardCopyOption.REPLACE_EXISTING);

        applyPermissions(targetFile);

        // The link uses the cleaned name, which matches the name of the copied file.
        String url = "https://" + serverHostName + "/pdf/html/" + originalName;
        String link = buildHtmlLink(url);

        return "Archivo HTML subido correctamente: " + link
                + "<br>Total archivos HTML encontrados: " + totalHtml;
    }

    private void applyPermissions(Path filePath) throws Exception {
        String os = System.getProperty("os.name").toLowerCase();

        // Skipped on Windows; elsewhere rwxr-xr-x gives the owner full access and everyone else
        // read and execute.
        if (!os.contains("win")) {
            Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rwxr-xr-x");
            Files.setPosixFilePermissions(filePath, permissions);
        }
    }

    private int addHtmlFilesToLog() throws Exception {
        Path targetDirectory = Paths.get(TARGET_DIR);

        if (!Files.exists(targetDirectory)) {
            addLog("No existe la ruta: " + TARGET_DIR);
            return 0;
        }

        int count = 0;

        try (Stream<Path> files = Files.list(targetDirectory)) {
            // The stream is turned into an Iterable through its iterator so that the loop can call
            // addLog for each file; sorting orders the links by path.
            for (Path path : (Iterable<Path>) files
                    .filter(file -> Files.isRegularFile(file))
                    .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".html"))
                    .sorted()::iterator) {

                String fileName = path.getFileName().toString();
                String url = "https://" + serverHostName + "/pdf/html/" + fileName;
                String link = "<a href=\"" + url + "\" target=\"_blank\">" + fileName + "</a>";

                // Record ID 0, with no date or amount, logs only the anchor text.
                addLog(0, null, null, link);
                count++;
            }
        }

        if (count == 0) {
            addLog("No se encontraron archivos HTML en: " + TARGET_DIR);
        }

        return count;
    }

    private String getServerHostName() throws Exception {
        InetAddress ip = InetAddress.getLocalHost();
        String hostName = ip.getHostName();

        // Known local host names are swapped for fixed public names; any other host name is used
        // as it is.
        if (hostName.contains("ad2211")) {
            return "portal.example";
        }

        if (hostName.contains("ad2217")) {
            return "portal-dev.example";
        }

        return hostName;
    }

    private String cleanUploadedFileName(String fileName) {
        // A null name passes through unchanged.
        if (fileName == null) {
            return null;
        }

        return fileName.replaceFirst("^adempiere_[0-9]+_", "");
    }

    private String buildHtmlLink(String url) {
        return "<a href=\"" + url + "\" target=\"_blank\">" + url + "</a>";
    }
}
