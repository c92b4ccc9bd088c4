/*
 * Sends a test email through EurekaMailService to the address of the user running the process, and
 * reports success or the service's error detail as text instead of throwing.
 */
package org.telnolia.process;

import org.telnolia.email.EurekaMailRequest;
import org.telnolia.email.EurekaMailResult;
import org.telnolia.email.EurekaMailService;
import org.compiere.model.MUser;
import org.compiere.process.SvrProcess;
import org.compiere.util.Env;

public class TestSendMailProcess extends SvrProcess {

	@Override
	protected void prepare() {
	}

	@Override
	protected String doIt() throws Exception {
		MUser user = MUser.get(getCtx(), getAD_User_ID());
		String recipient = user == null ? null : user.getEMail();
		// A missing user or blank address returns a message and sends nothing.
		if (recipient == null || recipient.trim().isEmpty())
			return "El usuario que ejecuta el proceso no tiene correo configurado.";

		EurekaMailRequest request = new EurekaMailRequest();
		request.adClientId = getAD_Client_ID();
		// The organization is taken from the session context.
		request.adOrgId = Env.getAD_Org_ID(getCtx());
		request.adUserId = getAD_User_ID();
		request.origin = "MAIL_TEST";
		request.subject = "Correo de prueba Eureka";
		request.htmlBody = "<p>Este es un correo de prueba enviado mediante la conexión OAuth Gmail de Eureka Tasks.</p>";
		request.to.add(recipient);
		EurekaMailResult result = new EurekaMailService().send(request);
		// On failure the service's detail text is appended to the message.
		return result.isSent()
				? "Correo de prueba enviado correctamente."
				: "Error al enviar correo: " + result.detail;
	}
}
