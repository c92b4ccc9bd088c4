package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

/** The company's mobile configuration and the users' tab customizations the mobile client reads. */
class MobileCustomizationTest {

	/**
	 * The System administrator enables the company's mobile configuration on ADempiere's Sales Order
	 * window; the company's session reads it enabled there.
	 */
	@Test
	void theSystemAdministratorEnablesTheCompanysMobileConfiguration() {
		Properties ctx = Host.start();
		int row = enable(ctx);
		try {
			assertTrue(MobileConfiguration.read(ctx).isWindowEnabled(ctx, 143));
		} finally {
			DB.executeUpdateEx("DELETE FROM AJ_ClientCustomization WHERE AJ_ClientCustomization_ID=?", new Object[] { row }, null);
		}
	}

	/** Returns the company's customization row made for it (0 when it had one), which the test removes. */
	private static int enable(Properties ctx) {
		// the company's own customization row, made here when it has none and then removed, so the
		// other tests keep inheriting System's defaults
		boolean made = DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AJ_ClientCustomization WHERE AD_Client_ID=11 AND AD_Org_ID=0") == 0;
		int row = made ? Host.save("AJ_ClientCustomization", 0, Map.of("AD_Org_ID", 0)).get_ID() : 0;
		Properties system = new Properties();
		system.putAll(ctx);
		Env.setContext(system, "#AD_Client_ID", 0);
		Env.setContext(system, "#AD_Org_ID", 0);
		Env.setContext(system, "#AD_Role_ID", 0);
		ClientCustomizationAdministrationService.Settings settings = ClientCustomizationAdministrationService.load(system, Host.AD_CLIENT_ID);

		// the form's fields as the administrator leaves them: unset assistant levels off, unset limits 0
		Map<String, String> levels = new HashMap<>();
		settings.levels.forEach((level, value) -> levels.put(level, value == null || value.isEmpty() ? "OFF" : value));
		Map<String, Integer> limits = new HashMap<>();
		settings.limits.forEach((limit, value) -> limits.put(limit, value == null ? 0 : value));

		ClientCustomizationAdministrationService.save(system, settings, levels, limits,
				"{\"version\":1,\"enabled\":true,\"homeByRoleType\":{},\"homeByRole\":{},\"windows\":[\""
						+ DB.getSQLValueStringEx(null, "SELECT UUID FROM AD_Window WHERE AD_Window_ID=143") + "\"]}");
		return row;
	}

	/** A user's own customization of the payment tab (a field read by OCR) is saved and resolved for that user. */
	@Test
	void aUsersOwnTabCustomizationIsSavedAndResolved() throws Exception {
		Properties ctx = Host.start();
		int tab = DB.getSQLValueEx(null, "SELECT MIN(t.AD_Tab_ID) FROM AD_Tab t JOIN AD_Table tb ON tb.AD_Table_ID=t.AD_Table_ID"
				+ " WHERE tb.TableName='C_Payment'");
		int field = DB.getSQLValueEx(null, "SELECT f.AD_Field_ID FROM AD_Field f JOIN AD_Column c ON c.AD_Column_ID=f.AD_Column_ID"
				+ " WHERE f.AD_Tab_ID=? AND c.ColumnName='Description'", tab);
		customize(ctx, tab, "\"" + field + "\":{\"mobile\":{\"cameraMode\":\"OCR\"}}");

		assertEquals(TabCustomizationConfig.CameraMode.OCR, TabCustomizationService.resolve(ctx, tab).fields().get(field).mobile().cameraMode());
	}

	/** The user's own customization of a tab with the given fields' settings, saved as the client does. */
	private static void customize(Properties ctx, int tab, String fields) throws Exception {
		TabCustomizationService.Scope mine = TabCustomizationService.Scope.personal(ctx);
		Trx trx = Trx.get(Trx.createTrxName("TabCustomization"), true);
		try {
			TabCustomizationService.save(ctx, tab, mine, TabCustomizationService.load(ctx, tab, mine).revision(),
					TabCustomizationConfig.parse("{\"version\":1,\"fields\":{" + fields + "},\"groups\":{}}"), trx.getTrxName());
			trx.commit(true);
		} finally {
			trx.close();
		}
	}

	/**
	 * On a saved sales order opened in the Sales Order window (enabled for mobile, the user's camera
	 * modes on its tab), a photo is attached to the order and the text of another is read for its
	 * description.
	 */
	@Test
	void aPhotoIsAttachedToASalesOrderAndItsTextRecognized() throws Exception {
		ModelsFixture.partner("PHOTO" + System.nanoTime() % 100000);
		Properties ctx = Host.start();
		GridTab order = Host.openTab("C_Order", ModelsFixture.order(BigDecimal.ONE, BigDecimal.TEN, ModelsFixture.product));
		GridField reference = order.getField("POReference"), description = order.getField("Description");
		customize(ctx, order.getAD_Tab_ID(), "\"" + reference.getAD_Field_ID() + "\":{\"mobile\":{\"cameraMode\":\"ATTACHMENT\"}},\""
				+ description.getAD_Field_ID() + "\":{\"mobile\":{\"cameraMode\":\"OCR\"}}");
		int row = enable(ctx);
		try {
			MobilePhotoService.attach(ctx, order, reference, png("PEDIDO 815"));
			MAttachment attachment = MAttachment.get(ctx, order.getAD_Table_ID(), order.getRecord_ID());
			assertTrue(attachment.getEntryCount() == 1 && attachment.getEntryName(0).endsWith(".png"));

			assertEquals("FACTURA 4711", MobilePhotoService.recognize(ctx, order, description, png("FACTURA 4711")));
		} finally {
			DB.executeUpdateEx("DELETE FROM AJ_ClientCustomization WHERE AJ_ClientCustomization_ID=?", new Object[] { row }, null);
		}
	}

	private static byte[] png(String text) throws Exception {
		BufferedImage image = new BufferedImage(700, 150, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 700, 150);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
		g.drawString(text, 30, 95);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
