/*
 * Checks that saving a System setting is refused while the TrainingAcmeIdentityGuard context key
 * is Y, and that the refused save leaves the stored Value as it was. Once the key is N, the same
 * record saves normally.
 */
package org.telnolia.ai.training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class TrainingAcmeIdentityGuardTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void refusesASystemSettingChangeInAPracticeSession() {
		int setting = DB.getSQLValueEx(null, "SELECT AD_SysConfig_ID FROM adempiere.AD_SysConfig WHERE Name='EUREKA_AI_OLLAMA_URL' AND AD_Client_ID=0");
		String before = DB.getSQLValueStringEx(null, "SELECT Value FROM adempiere.AD_SysConfig WHERE AD_SysConfig_ID=?", setting);
		// The flag sits on the shared Env context, so the finally block must set it back to N, or
		// the last save below would be refused too.
		Env.setContext(Env.getCtx(), TrainingAcmeIdentityGuard.CONTEXT_KEY, "Y");
		try {
			AdempiereException refused = assertThrows(AdempiereException.class,
					() -> Host.save("AD_SysConfig", setting, Map.of("Description", "practice change")));
			assertTrue(refused.getMessage().contains("usuario de entrenamiento"), refused.getMessage());
		} finally {
			Env.setContext(Env.getCtx(), TrainingAcmeIdentityGuard.CONTEXT_KEY, "N");
		}
		assertEquals(before, DB.getSQLValueStringEx(null, "SELECT Value FROM adempiere.AD_SysConfig WHERE AD_SysConfig_ID=?", setting));
		// This is the same record with the flag off, and the save must now succeed without an
		// exception.
		Host.save("AD_SysConfig", setting, Map.of("Description", "regular change"));
	}
}
