/*
 * Validates and processes photos from the native camera on the server. requireAccess rechecks a
 * caller's right to use a field's camera mode against tab and field state, tab customization, the
 * mobile window switch, role access, dictionary rows and the stored record. attach and recognize
 * both call it first, then validateImage, and call it again before committing or returning text.
 * attach appends the image to the record's attachment inside its own transaction while the record
 * row is locked. recognize writes the image to a temporary directory, runs an external OCR
 * executable without a shell and returns its trimmed output; all settings are read from system
 * properties on each call.
 */
package org.compiere.model;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.DisplayType;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Valida permisos y procesa fotos de la cámara nativa en el servidor. */
public final class MobilePhotoService
{
	/**
	 * Upper bound on the raw upload, checked before any decoding: 10 * 1024 * 1024 = 10,485,760
	 * bytes.
	 */
	public static final int MAX_IMAGE_BYTES = 10 * 1024 * 1024;

	/** Límite predeterminado de 40 millones de píxeles. */
	public static final long DEFAULT_MAX_PIXELS = 40_000_000L;

	/**
	 * System property naming the OCR executable; recognize falls back to "tesseract" when it is
	 * unset.
	 */
	public static final String OCR_EXECUTABLE_PROPERTY = "eureka.mobile.ocr.executable";

	/**
	 * System property holding the language argument passed after -l; recognize defaults it to
	 * "spa+eng".
	 */
	public static final String OCR_LANGUAGE_PROPERTY = "eureka.mobile.ocr.language";

	/**
	 * System property that overrides DEFAULT_MAX_PIXELS; maximumPixels ignores blank, non-numeric
	 * or non-positive values.
	 */
	public static final String MAX_PIXELS_PROPERTY = "eureka.mobile.photo.maxPixels";

	private MobilePhotoService()
	{
	}

	/**
	 * Revalida toda la autorización desde metadata, rol y registro persistido.
	 *
	 * @param ctx contexto de la sesión que ejecuta la acción
	 * @param tab pestaña propietaria del campo
	 * @param field campo cuyo valor se reemplazará
	 * @param modeName modo solicitado, ATTACHMENT u OCR
	 * @throws SecurityException cuando la acción no está autorizada para el registro
	 */
	public static void requireAccess(Properties ctx, GridTab tab, GridField field, String modeName)
	{
		// Parsing comes first, so a null, unknown or OFF mode throws before any tab or field is
		// inspected.
		TabCustomizationConfig.CameraMode requested = parseMode(modeName);
		// An OCR draft is a new row with no record ID yet: OCR may fill text before the first
		// save, so record-specific checks below are relaxed for this case only.
		boolean ocrDraft = requested == TabCustomizationConfig.CameraMode.OCR
				&& tab != null && tab.isNew() && tab.getRecord_ID() <= 0;
		// Structural consistency: every dictionary ID must be positive and the field must belong
		// to this exact tab, so a field taken from another tab is refused.
		if (ctx == null || tab == null || field == null
				|| tab.getAD_Tab_ID() <= 0 || tab.getAD_Window_ID() <= 0
				|| tab.getAD_Table_ID() <= 0 || field.getAD_Field_ID() <= 0
				|| field.getAD_Column_ID() <= 0
				|| field.getAD_Tab_ID() != tab.getAD_Tab_ID()
				|| (field.getGridTab() != null && field.getGridTab() != tab))
			throw denied();
		// UI state: non-draft actions need a saved record, a draft needs insert permission,
		// ATTACHMENT refuses pending unsaved changes, and the field must be displayed, editable
		// and backed by a stored, unencrypted column.
		if ((!ocrDraft && (tab.getRecord_ID() <= 0 || tab.isNew()))
				|| (ocrDraft && !tab.isInsertRecord())
				|| (requested == TabCustomizationConfig.CameraMode.ATTACHMENT
					&& tab.needSave(false, true))
				|| tab.isReadOnly() || !tab.isActive()
				|| !field.isDisplayed(true) || !field.isEditable(true)
				|| (!ocrDraft && !field.isUpdateable())
				|| field.isReadOnly()
				|| field.isVirtualColumn() || field.isEncrypted()
				|| field.isEncryptedColumn())
			throw new SecurityException("Guarde el registro y confirme que el campo siga editable antes de usar la cámara.");

		TabCustomizationService.authorizeTab(ctx, tab.getAD_Tab_ID());
		if (!MobileConfiguration.read(ctx).isWindowEnabled(ctx, tab.getAD_Window_ID()))
			throw denied();

		TabCustomizationConfig config = TabCustomizationService.resolve(ctx, tab.getAD_Tab_ID());
		TabCustomizationConfig.Field configured = config.fields().get(field.getAD_Field_ID());
		// A field with no configuration, or no mobile settings, counts as OFF.
		TabCustomizationConfig.CameraMode current = configured != null && configured.mobile() != null
				? configured.mobile().cameraMode()
				: TabCustomizationConfig.CameraMode.OFF;
		// Because parseMode never returns OFF, current != requested is true whenever configured or
		// its mobile settings are null, so short-circuiting keeps the later dereferences from
		// running on null.
		if (current != requested || Boolean.TRUE.equals(configured.readOnly())
				|| Boolean.FALSE.equals(configured.visible())
				|| Boolean.FALSE.equals(configured.mobile().visible()))
			throw new SecurityException("La cámara ya no está habilitada para este campo y modo.");
		// OCR writes text into the field, so only String, Text and Memo display types qualify.
		if (requested == TabCustomizationConfig.CameraMode.OCR
				&& field.getDisplayType() != DisplayType.String
				&& field.getDisplayType() != DisplayType.Text
				&& field.getDisplayType() != DisplayType.Memo)
			throw new SecurityException("El OCR solo puede aplicarse a campos de texto editables.");

		int tableId = tab.getAD_Table_ID();
		int recordId = tab.getRecord_ID();
		// Window access must be exactly TRUE, so a null answer is a denial; record access is
		// skipped for drafts because there is no record ID to check.
		MRole role = MRole.getDefault(ctx, true);
		if (!Boolean.TRUE.equals(role.getWindowAccess(tab.getAD_Window_ID()))
				|| !role.isTableAccess(tableId, false)
				|| !role.isColumnAccess(tableId, field.getAD_Column_ID(), false)
				|| (!ocrDraft && !role.isRecordAccess(tableId, recordId, false)))
			throw denied();

		// Re-reads the dictionary so field, column, tab and table still belong together and are
		// active; exactly one row must match.
		StringBuilder columnSql = new StringBuilder("SELECT COUNT(*) FROM adempiere.AD_Field f "
			+ "JOIN adempiere.AD_Column c ON c.AD_Column_ID=f.AD_Column_ID AND c.AD_Table_ID=? "
			+ "WHERE f.AD_Field_ID=? AND f.AD_Tab_ID=? AND f.AD_Column_ID=? "
			+ "AND f.IsActive='Y' AND c.IsActive='Y'");
		// Drafts may set non-updateable columns because the row is still being inserted.
		if (!ocrDraft)
			columnSql.append(" AND c.IsUpdateable='Y'");
		// Encrypted and SQL-computed columns are excluded in every mode.
		columnSql.append(" AND c.IsEncrypted='N' AND c.ColumnSQL IS NULL");
		int matches = DB.getSQLValueEx(null, columnSql.toString(), tableId, field.getAD_Field_ID(),
			tab.getAD_Tab_ID(), field.getAD_Column_ID());
		if (matches != 1)
			throw denied();

		int clientId = Env.getAD_Client_ID(ctx);
		// Drafts have no stored row, so client and org come from the tab's current values,
		// defaulting to the session's; a non-numeric value is denied by integerValue.
		if (ocrDraft)
		{
			int draftClient = integerValue(tab.getValue("AD_Client_ID"), clientId);
			int draftOrg = integerValue(tab.getValue("AD_Org_ID"), Env.getAD_Org_ID(ctx));
			if (draftClient != clientId || draftOrg < 0 || !role.isOrgAccess(draftOrg, true))
				throw denied();
			return;
		}

		// Loads the stored record without a transaction and refuses it when it belongs to another
		// client, lies outside the role's orgs, is processing, or is processed unless the field is
		// always updateable.
		PO po = MTable.get(ctx, tableId).getPO(recordId, null);
		if (po == null || po.get_ID() != recordId || po.getAD_Client_ID() != clientId
				|| po.getAD_Org_ID() < 0 || !role.isOrgAccess(po.getAD_Org_ID(), true)
				|| (po.get_ColumnIndex("Processing") >= 0
					&& Boolean.TRUE.equals(po.get_Value("Processing")))
				|| (po.get_ColumnIndex("Processed") >= 0
					&& Boolean.TRUE.equals(po.get_Value("Processed"))
					&& !field.isAlwaysUpdateable()))
			throw denied();
		// IsSOTrx must agree between the stored record and the tab; sameValue compares text
		// ignoring case, so Boolean true matches "TRUE", and null matches only null.
		if (po.get_ColumnIndex("IsSOTrx") >= 0
				&& !sameValue(po.get_Value("IsSOTrx"), tab.getValue("IsSOTrx")))
			throw denied();
	}

	/**
	 * Valida la foto dentro de una transacción independiente y la agrega al adjunto del registro,
	 * creándolo si aún no existe.
	 *
	 * @param ctx contexto de la sesión que ejecuta la acción
	 * @param tab pestaña propietaria con el registro guardado
	 * @param field campo de origen de la acción
	 * @param image bytes JPEG o PNG
	 */
	public static void attach(Properties ctx, GridTab tab, GridField field, byte[] image)
	{
		// Checked before decoding, so a denied caller never reaches the image decoder.
		requireAccess(ctx, tab, field, TabCustomizationConfig.CameraMode.ATTACHMENT.name());
		ImageInfo info = validateImage(image);
		// A separate named transaction keeps the attachment write apart from the tab's own
		// transaction.
		String trxName = Trx.createTrxName("MobilePhotoAttachment");
		Trx trx = Trx.get(trxName, true);
		try
		{
			// Bloquea la fila del registro y reconfirma que pertenece al cliente de la sesión.
			int tableId = tab.getAD_Table_ID();
			int recordId = tab.getRecord_ID();
			MTable table = MTable.get(ctx, tableId);
			String tableName = table.getTableName();
			// Table and key names are concatenated into SQL, so exactly one key column is required
			// and both names must pass identifier().
			String key = singleIdentifier(table.getKeyColumns());
			if (!identifier(tableName))
				throw denied();
			// FOR UPDATE locks the record row until commit or rollback; the client filter means a
			// row of another client gives a result other than recordId, which is denied.
			int physical = DB.getSQLValueEx(trxName, "SELECT " + key
				+ " FROM adempiere." + tableName + " WHERE " + key + "=? AND AD_Client_ID=? FOR UPDATE",
				recordId, Env.getAD_Client_ID(ctx));
			if (physical != recordId)
				throw denied();
			// Rechecked after the lock, so a permission change made before locking is seen while
			// the row is held.
			requireAccess(ctx, tab, field, TabCustomizationConfig.CameraMode.ATTACHMENT.name());
			PO po = table.getPO(recordId, trxName);
			if (po == null)
				throw denied();

			// Locks the oldest attachment of this record so concurrent attaches wait and append to
			// the same one; a value of zero or less means none exists yet.
			int attachmentId = DB.getSQLValueEx(trxName,
				"SELECT AD_Attachment_ID FROM adempiere.AD_Attachment "
					+ "WHERE AD_Table_ID=? AND Record_ID=? ORDER BY AD_Attachment_ID LIMIT 1 FOR UPDATE",
				tableId, recordId);
			MAttachment attachment = attachmentId > 0
				? new MAttachment(ctx, attachmentId, trxName)
				: new MAttachment(ctx, 0, trxName);
			if (attachmentId <= 0)
			{
				attachment.setAD_Table_ID(tableId);
				attachment.setRecord_ID(recordId);
			}
			// The attachment takes the record's client and org whether it is new or existing.
			attachment.setClientOrg(po.getAD_Client_ID(), po.getAD_Org_ID());
			// A random UUID keeps entry names from colliding, giving for example
			// mobile-photo-<uuid>.jpg.
			String name = "mobile-photo-" + UUID.randomUUID().toString() + "." + info.extension;
			if (!attachment.addEntry(name, image))
				throw new AdempiereException("No fue posible agregar la foto al adjunto del registro.");
			attachment.saveEx();
			// Commit comes before loadAttachments so the tab reloads the committed entry.
			trx.commit(true);
			tab.loadAttachments();
		}
		catch (RuntimeException e)
		{
			// Runtime failures, including SecurityException from the recheck, roll back and
			// propagate unchanged; checked exceptions roll back and are wrapped.
			trx.rollback();
			throw e;
		}
		catch (Exception e)
		{
			trx.rollback();
			throw new AdempiereException("No fue posible guardar la foto en el adjunto del registro.", e);
		}
		finally
		{
			// Closing runs on every path, after either commit or rollback.
			trx.close();
		}
	}

	/**
	 * Ejecuta un Tesseract local sin shell sobre archivos temporales ya validados.
	 *
	 * @param ctx contexto de la sesión que ejecuta la acción
	 * @param tab pestaña con el campo de destino
	 * @param field campo de texto que recibirá el resultado
	 * @param image imagen JPEG o PNG efímera
	 * @return texto extraído
	 */
	public static String recognize(Properties ctx, GridTab tab, GridField field, byte[] image)
	{
		requireAccess(ctx, tab, field, TabCustomizationConfig.CameraMode.OCR.name());
		ImageInfo info = validateImage(image);
		// Both values are trimmed on each call and must be non-empty, so a property set to spaces
		// fails fast.
		String executable = System.getProperty(OCR_EXECUTABLE_PROPERTY, "tesseract").trim();
		String language = System.getProperty(OCR_LANGUAGE_PROPERTY, "spa+eng").trim();
		if (executable.isEmpty() || language.isEmpty())
			throw new AdempiereException("La configuración local de OCR está incompleta.");
		Path directory = null;
		Process process = null;
		try
		{
			// A fresh temporary directory per call holds input, output and error files, so
			// concurrent calls never share paths.
			directory = Files.createTempDirectory("eureka-mobile-ocr-");
			Path input = directory.resolve("capture." + info.extension);
			Path output = directory.resolve("tesseract-output.txt");
			Path errors = directory.resolve("tesseract-errors.txt");
			Files.write(input, image);
			// Arguments are passed as a list with no shell; "stdout" makes the tool print its
			// text, which is redirected to the output file, while errors go to their own file.
			process = new ProcessBuilder(executable, input.toString(), "stdout",
				"-l", language, "--psm", "6")
				.redirectOutput(output.toFile())
				.redirectError(errors.toFile())
				.start();
			// Waits at most 30 seconds; on timeout the child is killed and the call fails.
			if (!process.waitFor(30, TimeUnit.SECONDS))
			{
				process.destroyForcibly();
				throw new AdempiereException("El OCR local excedió el tiempo máximo de 30 segundos.");
			}
			if (process.exitValue() != 0)
			{
				// Error output, when present, is appended to the message capped at 500 characters.
				String detail = Files.exists(errors)
					? new String(Files.readAllBytes(errors), StandardCharsets.UTF_8).trim()
					: "";
				throw new AdempiereException("El OCR local no pudo procesar la foto."
					+ (detail.isEmpty() ? "" : " " + bounded(detail, 500)));
			}
			// Revalida inmediatamente antes de exponer texto al cliente.
			requireAccess(ctx, tab, field, TabCustomizationConfig.CameraMode.OCR.name());
			// A missing output or one over 1 MiB (1,048,576 bytes) is rejected before being read
			// into memory.
			if (!Files.exists(output) || Files.size(output) > 1024 * 1024)
				throw new AdempiereException("La salida del OCR local es inválida o demasiado extensa.");
			// Windows line endings become \n and surrounding whitespace is trimmed.
			return new String(Files.readAllBytes(output), StandardCharsets.UTF_8)
				.replace("\r\n", "\n").trim();
		}
		catch (IOException e)
		{
			// Any IOException, including writing the temp file or starting the process, is
			// reported as OCR unavailable.
			throw new AdempiereException("Tesseract no está disponible en el servidor. "
				+ "Configure " + OCR_EXECUTABLE_PROPERTY + ".", e);
		}
		catch (InterruptedException e)
		{
			// Interruption kills the child and restores the thread's interrupt flag before
			// failing.
			if (process != null)
				process.destroyForcibly();
			Thread.currentThread().interrupt();
			throw new AdempiereException("El OCR local fue interrumpido.", e);
		}
		finally
		{
			// On every path a still-running child is killed and the temporary files are deleted.
			if (process != null && process.isAlive())
				process.destroyForcibly();
			deleteTemporary(directory);
		}
	}

	/**
	 * Decodifica y limita los bytes de imagen; acepta solo JPEG o PNG.
	 */
	static ImageInfo validateImage(byte[] image)
	{
		// Checks run cheapest first: empty, then byte size, then format from the stream header,
		// then declared dimensions, and only then a full decode.
		if (image == null || image.length == 0)
			throw new AdempiereException("La foto está vacía.");
		if (image.length > MAX_IMAGE_BYTES)
			throw new AdempiereException("La foto excede el límite de 10 MB.");
		try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(image)))
		{
			if (input == null)
				throw new AdempiereException("La foto no se pudo leer.");
			// Only the first matching reader is used; any format it reports other than png, jpeg
			// or jpg is refused.
			Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
			if (!readers.hasNext())
				throw new AdempiereException("La foto debe ser JPEG o PNG.");
			ImageReader reader = readers.next();
			try
			{
				// Seeks forward only and ignores metadata; only image 0 is examined.
				reader.setInput(input, true, true);
				String format = reader.getFormatName().toLowerCase(Locale.ROOT);
				String extension = "png".equals(format) ? "png"
					: "jpeg".equals(format) || "jpg".equals(format) ? "jpg" : null;
				if (extension == null)
					throw new AdempiereException("La foto debe ser JPEG o PNG.");
				int width = reader.getWidth(0);
				int height = reader.getHeight(0);
				// Multiplied as long so, for example, 50,000 x 50,000 = 2,500,000,000 does not
				// overflow int; it exceeds the 40,000,000 default and is rejected.
				long pixels = (long) width * height;
				if (width <= 0 || height <= 0 || pixels > maximumPixels())
					throw new AdempiereException("La foto tiene dimensiones inválidas o demasiados píxeles.");
				// Fuerza la decodificación completa para detectar imágenes truncadas.
				BufferedImage decoded = reader.read(0);
				// The decoded size must equal the header's, so a header promising dimensions the
				// data does not deliver is refused.
				if (decoded == null || decoded.getWidth() != width || decoded.getHeight() != height)
					throw new AdempiereException("La foto está dañada o incompleta.");
				return new ImageInfo(extension, width, height);
			}
			finally
			{
				// The reader is disposed whether validation succeeds or throws.
				reader.dispose();
			}
		}
		catch (IOException e)
		{
			throw new AdempiereException("La foto está dañada o incompleta.", e);
		}
	}

	private static TabCustomizationConfig.CameraMode parseMode(String modeName)
	{
		try
		{
			// Null becomes an empty name, which valueOf rejects; input is trimmed and uppercased,
			// so " ocr " parses as OCR.
			TabCustomizationConfig.CameraMode mode = TabCustomizationConfig.CameraMode
				.valueOf(modeName == null ? "" : modeName.trim().toUpperCase(Locale.ROOT));
			// denied() is a SecurityException, not an IllegalArgumentException, so it passes the
			// catch below unchanged.
			if (mode == TabCustomizationConfig.CameraMode.OFF)
				throw denied();
			return mode;
		}
		catch (IllegalArgumentException e)
		{
			throw new SecurityException("Modo de cámara móvil inválido.");
		}
	}

	private static String singleIdentifier(String[] keys)
	{
		if (keys == null || keys.length != 1 || !identifier(keys[0]))
			throw denied();
		return keys[0];
	}

	private static boolean identifier(String value)
	{
		// One letter then up to 62 letters, digits or underscores, so 1 to 63 characters; names
		// with dots, spaces or quotes fail.
		return value != null && value.matches("[A-Za-z][A-Za-z0-9_]{0,62}");
	}

	private static boolean sameValue(Object persistent, Object requested)
	{
		return persistent == null ? requested == null
			: requested != null && persistent.toString().equalsIgnoreCase(requested.toString());
	}

	/** Convierte un valor de contexto a entero; un valor no numérico deniega el acceso. */
	private static int integerValue(Object value, int defaultValue)
	{
		// Null takes the default, numbers are narrowed with intValue, and strings must parse as
		// integers or access is denied.
		if (value == null)
			return defaultValue;
		if (value instanceof Number)
			return ((Number) value).intValue();
		try
		{
			return Integer.parseInt(value.toString());
		}
		catch (NumberFormatException ignored)
		{
			throw denied();
		}
	}

	private static long maximumPixels()
	{
		// Read on every call, so a changed system property applies to the next photo.
		String configured = System.getProperty(MAX_PIXELS_PROPERTY);
		if (configured == null || configured.trim().isEmpty())
			return DEFAULT_MAX_PIXELS;
		try
		{
			long value = Long.parseLong(configured.trim());
			return value > 0 ? value : DEFAULT_MAX_PIXELS;
		}
		catch (NumberFormatException ignored)
		{
			return DEFAULT_MAX_PIXELS;
		}
	}

	private static void deleteTemporary(Path directory)
	{
		if (directory == null)
			return;
		// Deletes only the direct children, which is all recognize creates; if listing fails the
		// directory itself is left in place.
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory))
		{
			for (Path file : stream)
				Files.deleteIfExists(file);
		}
		catch (IOException ignored)
		{
			return;
		}
		try
		{
			// Removal failures are ignored so cleanup never replaces the method's result or
			// exception.
			Files.deleteIfExists(directory);
		}
		catch (IOException ignored)
		{
		}
	}

	private static String bounded(String value, int maximum)
	{
		// Keeps the first maximum characters, e.g. a 700-character message keeps 500.
		return value.length() <= maximum ? value : value.substring(0, maximum);
	}

	/**
	 * Returns a new exception each call, with one shared message for every generic denial.
	 */
	private static SecurityException denied()
	{
		return new SecurityException("La sesión ya no tiene permiso para usar la cámara en este registro.");
	}

	/** Resultado no mutable de la validación del decodificador. */
	static final class ImageInfo
	{
		/**
		 * Either png or jpg, used for temporary and attachment file names.
		 */
		final String extension;
		final int width;
		final int height;

		ImageInfo(String extension, int width, int height)
		{
			this.extension = extension;
			this.width = width;
			this.height = height;
		}
	}
}
