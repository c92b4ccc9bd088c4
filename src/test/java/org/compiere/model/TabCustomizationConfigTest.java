/*
 * Parses tab-customization JSON and merges a patch over it. A field without a camera mode must
 * read as OFF. A patch setting OCR must keep the field's other mobile settings. An unknown mode
 * must be refused when parsed.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.adempiere.exceptions.AdempiereException;
import org.junit.jupiter.api.Test;

/** The mobile camera mode of a field, as MobilePhotoService reads it. */
class TabCustomizationConfigTest {

	@Test
	void aFieldWithoutCameraModeIsOffAndAPatchSetsIt() {
		TabCustomizationConfig base = TabCustomizationConfig.parse(
				"{\"version\":1,\"fields\":{\"10\":{\"mobile\":{\"visible\":true}}},\"groups\":{}}");
		// The field key is a string in the JSON but is looked up here by the integer 10.
		assertEquals(TabCustomizationConfig.CameraMode.OFF, base.fields().get(10).mobile().cameraMode());

		// The patch names only cameraMode, so visible=true from the base must survive the merge.
		TabCustomizationConfig merged = TabCustomizationConfig.merge(base, TabCustomizationConfig.parse(
				"{\"version\":1,\"fields\":{\"10\":{\"mobile\":{\"cameraMode\":\"OCR\"}}},\"groups\":{}}"));
		assertEquals(TabCustomizationConfig.CameraMode.OCR, merged.fields().get(10).mobile().cameraMode());
		assertEquals(Boolean.TRUE, merged.fields().get(10).mobile().visible());
	}

	@Test
	void refusesAnUnknownCameraMode() {
		// VIDEO is not a CameraMode, so parsing throws instead of falling back to OFF.
		assertThrows(AdempiereException.class, () -> TabCustomizationConfig.parse(
				"{\"version\":1,\"fields\":{\"10\":{\"mobile\":{\"cameraMode\":\"VIDEO\"}}},\"groups\":{}}"));
	}
}
