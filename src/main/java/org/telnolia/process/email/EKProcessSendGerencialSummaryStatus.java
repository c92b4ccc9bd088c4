/*
 * Sends an HTML summary email to each active user with an email address whose job category name
 * matches 'gerencia' for the running client, or, in test mode, to one given user ID and address.
 * For each recipient, generarTablaHtml renders the rows of RJG_MailAP1 into a table, using the
 * first row as column titles. doIt wraps that table in a built-in body or a mail template body,
 * sends it through EurekaMailService and counts sent and failed mails. prepare must run first,
 * since it loads the template ID, test flag, test user and test address that doIt reads.
 */
package org.telnolia.process.email;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.telnolia.email.EurekaMailRequest;
import org.telnolia.email.EurekaMailResult;
import org.telnolia.email.EurekaMailService;
import org.compiere.model.MMailText;
import org.compiere.model.MUser;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKProcessSendGerencialSummaryStatus extends SvrProcess {

	/**
	 * Client of the run; bound into the recipient query outside test mode and copied onto every
	 * mail request.
	 */
	private int adClientId;
	/**
	 * Mail template ID; when above zero, the template replaces the built-in subject and body text.
	 */
	private int p_mailtext_id = 0;
	private boolean isTest = false;
	/**
	 * Test user ID and test address, used only when isTest is set, as the two bound values of the
	 * one-row test query.
	 */
	private int p_AD_User_ID = 0;
	private String p_EMail = "";

	@Override
	protected void prepare() {
		adClientId = getAD_Client_ID();
		ProcessInfoParameter[] para = getParameter();
		// Parameter names that match none of the four branches are ignored, and unset parameters
		// keep their field defaults.
		for (ProcessInfoParameter p : para) {
			String name = p.getParameterName();
			if (name.equals("R_MailText_ID")) {
				p_mailtext_id = p.getParameterAsInt();
			} else if (name.equals("IsTest")) {
				isTest = p.getParameterAsBoolean();
			} else if (name.equals("AD_User_ID")) {
				p_AD_User_ID = p.getParameterAsInt();
			} else if (name.equals("EMail")) {
				p_EMail = p.getParameterAsString();
			}
		}
	}

	@Override
	protected String doIt() throws Exception {
		// Recipients are active users of the client with a non-null email whose job category name
		// equals 'gerencia' ignoring case (PostgreSQL ilike).
		String sqlUsuarios = "SELECT u.ad_user_id, u.email, u.name " + "FROM ad_user u "
				+ "JOIN c_job j ON u.c_job_id = j.c_job_id " + "JOIN c_jobcategory jc ON jc.c_jobcategory_id=j.c_jobcategory_id "
				+ "WHERE jc.name ilike 'gerencia' AND u.ad_client_id=? AND u.isactive='Y' AND u.email IS NOT NULL";
		if (isTest) {
			// The test query reads no table and returns exactly one row built from the two bound
			// values, so a single mail goes to p_EMail.
			sqlUsuarios = "SELECT ?::numeric AS ad_user_id, ?::varchar AS email, 'Test'::varchar AS name";
		}
		int enviados = 0;
		int fallidos = 0;
		String ultimoError = null;
		EurekaMailService mailService = new EurekaMailService();
		try (PreparedStatement ps = DB.prepareStatement(sqlUsuarios, get_TrxName())) {
			// Parameter 1 is the test user in test mode and the client otherwise; only the test
			// query has a second parameter.
			ps.setInt(1, isTest ? p_AD_User_ID : adClientId);
			if (isTest) {
				ps.setString(2, p_EMail);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int userId = rs.getInt("ad_user_id");
					String emailTo = rs.getString("email");
					// A table is built per recipient, and null means the view query failed; that
					// user counts as failed and gets no mail.
					String tablaHtml = generarTablaHtml(userId);
					if (tablaHtml == null) {
						fallidos++;
						continue;
					}
					String header = "Resumen semanal de actividad de usuarios";
					String cuerpo = "Estimados,<br><br>" + "Adjunto encontrarán el resumen semanal de actividad por usuario correspondiente a la última semana.<br><br>"
							+ "Este informe considera:<br>" + "1.- Cantidad de sesiones iniciadas en el sistema.<br>" + "2.- Número de documentos creados (órdenes de venta o compra).<br>"
							+ "3.- Cantidad de inventarios físicos registrados.<br><br>" + "La información está agrupada por semana y por usuario, e incluye el RUT y nombre del "
							+ "socio de negocio asociado a cada usuario.<br><br>" + "A continuación, se detalla la información correspondiente:<br><br>" + tablaHtml
							+ "<br><br>" + "Saludos cordiales,<br>" + "Equipo Acme";
					// With a template, the body is its first text, then the table, then its second
					// text (or nothing when that is null); the template is reloaded for each
					// recipient.
					if (p_mailtext_id > 0) {
						MMailText mailText = new MMailText(getCtx(), p_mailtext_id, get_TrxName());
						header = mailText.getMailHeader();
						cuerpo = mailText.getMailText().concat(tablaHtml).concat(mailText.getMailText2() != null ? mailText.getMailText2() : "");
					}

					// The chosen body is wrapped in a full HTML document that declares UTF-8 and
					// sets the table spacing styles.
					String finalHtml = "<!DOCTYPE html>"
							+ "<html>"
							+ "<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>"
							+ "<style>"
							+ "table { border-collapse: collapse; }"
							+ "td, th { padding: 4px 8px; }"
							+ "</style>"
							+ "</head>"
							+ "<body>"
							+ cuerpo
							+ "</body>"
							+ "</html>";
					// Each request carries one recipient, the context organization and the process
					// user as sender metadata.
					EurekaMailRequest request = new EurekaMailRequest();
					request.adClientId = adClientId;
					request.adOrgId = Env.getAD_Org_ID(getCtx());
					request.adUserId = getAD_User_ID();
					request.origin = "GERENCIAL_SUMMARY";
					request.subject = header;
					request.htmlBody = finalHtml;
					request.to.add(emailTo);
					EurekaMailResult result = mailService.send(request);
					if (result.isSent()) {
						enviados++;
					} else {
						fallidos++;
						// Only the detail of the most recent failure is kept for the summary.
						ultimoError = result.detail;
					}
				}
			}
		}
		// For example, 5 sent, 2 failed and a last detail "x" yield "Correos enviados
		// correctamente: 5; fallidos: 2; último error: x".
		String resultado = "Correos enviados correctamente: " + enviados;
		if (fallidos > 0) {
			resultado += "; fallidos: " + fallidos;
			if (ultimoError != null) {
				resultado += "; último error: " + ultimoError;
			}
		}
		return resultado;
	}

	/**
	 * The user ID only serves to look up the user's client, so every recipient of the same client
	 * gets the same table: all view rows for that client or with a null client, read through
	 * columns columna1 to columna5.
	 */
	private String generarTablaHtml(int userId) {
		MUser user = MUser.get(getCtx(), userId);
		String sql = "SELECT * FROM RJG_MailAP1 WHERE ad_client_id = ? or ad_client_id is null";
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sb = new StringBuilder();
		try {
			ps = DB.prepareStatement(sql, get_TrxName());
			ps.setInt(1, user.getAD_Client_ID());
			rs = ps.executeQuery();

			sb.append("<table border='1' cellpadding='5' cellspacing='0' ")
					.append("style='border-collapse: collapse; width: 100%; font-family: Arial, sans-serif; font-size: 13px;'>");

			boolean primerRegistro = true;
			boolean tieneDatos = false;
			boolean esPar = false;

			while (rs.next()) {
				tieneDatos = true;
				// The header row also flips esPar, so the first data row is grey (#F0F0F0), the
				// second white, and so on.
				String bgColor = esPar ? "#F0F0F0" : "#FFFFFF";
				esPar = !esPar;

				// the first row of the view holds the column titles
				if (primerRegistro) {
					sb.append("<tr>")
							.append("<th style='background-color: #A9C3A9; color: black; border: 1px solid #ccc;'>").append(rs.getString("columna1")).append("</th>")
							.append("<th style='background-color: #A9C3A9; color: black; border: 1px solid #ccc;'>").append(rs.getString("columna2")).append("</th>")
							.append("<th style='background-color: #A9C3A9; color: black; border: 1px solid #ccc;'>").append(rs.getString("columna3")).append("</th>")
							.append("<th style='background-color: #A9C3A9; color: black; border: 1px solid #ccc;'>").append(rs.getString("columna4")).append("</th>")
							.append("<th style='background-color: #A9C3A9; color: black; border: 1px solid #ccc;'>").append(rs.getString("columna5")).append("</th>")
							.append("</tr>");
					primerRegistro = false;
				} else {
					sb.append("<tr>")
							.append("<td style='background-color: ").append(bgColor).append(";text-align: center; border: 1px solid #ccc;'>").append(rs.getString("columna1"))
							.append("</td>")
							.append("<td style='background-color: ").append(bgColor).append(";text-align: center; border: 1px solid #ccc;'>").append(rs.getString("columna2"))
							.append("</td>")
							.append("<td style='background-color: ").append(bgColor).append(";text-align: center; border: 1px solid #ccc;'>").append(rs.getString("columna3"))
							.append("</td>")
							.append("<td style='background-color: ").append(bgColor).append(";text-align: center; border: 1px solid #ccc;'>").append(rs.getString("columna4"))
							.append("</td>")
							.append("<td style='background-color: ").append(bgColor).append(";text-align: center; border: 1px solid #ccc;'>").append(rs.getString("columna5"))
							.append("</td>")
							.append("</tr>");
				}
			}

			// With no rows at all, one italic "Sin registros" cell spans the five columns; a view
			// that returns only the title row yields a table with titles only.
			if (!tieneDatos) {
				sb.append("<tr>")
						.append("<td colspan='5' style='text-align:center; font-style: italic; background-color: #FFFFFF; border: 1px solid #ccc;'>Sin registros</td>")
						.append("</tr>");
			}

			sb.append("</table>");
			return sb.toString();
		} catch (Exception e) {
			log.severe("Error generando tabla: " + e.getMessage());
			return null;
		} finally {
			DB.close(rs, ps);
		}
	}

}
