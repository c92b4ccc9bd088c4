package TelraNia.SiiDte;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import MiveTro.SiiDte.BOLETADefType;

/**
 * This copy of the XML runtime is not licensed: the first use of a binding runs its Registration,
 * whose placeholder serial fails the licence check inside the static initialiser.
 */
class DTELicenceTest {

	@Test
	void firstUseOfADteBindingEndsAtTheLicenceRefusal() {
		// as the DTE processes start a document
		LinkageError dte = assertThrows(LinkageError.class, () -> {
			DTE document = new DTE();
			document.getDTE_Choice().setDocumento(new Documento());
		});
		assertLicenceRefusal(dte);
		// the boleta bindings register through their own Registration, refused the same way
		assertLicenceRefusal(assertThrows(LinkageError.class, () -> new BOLETADefType()));
	}

	/** ExceptionInInitializerError on the first use; later uses get NoClassDefFoundError carrying it. */
	private static void assertLicenceRefusal(LinkageError error) {
		Throwable initError = error instanceof ExceptionInInitializerError ? error : error.getCause();
		assertTrue(initError instanceof ExceptionInInitializerError, String.valueOf(error));
		String cause = initError.getCause() != null ? initError.getCause().toString() : initError.getMessage();
		assertTrue(cause.contains("StringIndexOutOfBoundsException"), cause);
	}
}
