/*
 * Exercises the XML runtime's building blocks directly: value facets, whitespace rules, date,
 * duration and binary conversions, attribute writing, occurrence limits, type constants after Java
 * serialization and the MD5 digest. Only one generated DTE enumeration is used; everything else is
 * a runtime class. Each test builds its own inputs and shares no state, so the tests may run in
 * any order. Refusals are checked by the runtime's own exception types, so a change that raises a
 * different type for the same input fails here.
 */
package com.daltenex.ltxmllib12;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidParamException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;
import com.daltenex.ltxmllib12.exceptions.LtValidationException;

import TelraNia.SiiDte.DTEType;

/** The runtime rules the DTE bindings rest on, on the runtime classes themselves. */
class RuntimeRulesTest {

	/** RUT and amount facets as TelraNia.SiiDte.DD declares them for RE and MNT / TSTED. */
	@Test
	void restrictionsAcceptAndRefuse() throws Exception {
		// The pattern takes digits, a hyphen and one digit or K, so "76123456-X" fails on form.
		// "761234567890-1" has a valid form but 14 characters, above the 10 passed as the third
		// argument, so it fails on length alone.
		PrimitiveRestrictions rut = new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1");
		PrimitiveValidator.validateValue("RE", "76123456-K", ConversionType.type_String, rut);
		assertThrows(LtInvalidValueException.class, () -> PrimitiveValidator.validateValue("RE", "76123456-X", ConversionType.type_String, rut));
		assertThrows(LtInvalidValueException.class, () -> PrimitiveValidator.validateValue("RE", "761234567890-1", ConversionType.type_String, rut));

		// The fourth and fifth arguments bound the value: 19.00 lies between 0.01 and 99.99, while
		// 100 is above the upper bound.
		PrimitiveRestrictions rate = new PrimitiveRestrictions("", "-1", "-1", "0.01", "99.99", "", "", "-1");
		PrimitiveValidator.validateValue("TasaIVA", new BigDecimal("19.00"), ConversionType.type_Decimal, rate);
		assertThrows(LtInvalidValueException.class, () -> PrimitiveValidator.validateValue("TasaIVA", new BigDecimal("100"), ConversionType.type_Decimal, rate));

		// The same two bound positions take date-time text when the value is a DateTime; a value
		// one second before the lower bound is refused.
		PrimitiveRestrictions tsted = new PrimitiveRestrictions("", "-1", "-1", "2000-01-01T00:00:00", "2050-12-31T23:59:59", "", "", "-1");
		PrimitiveValidator.validateValue("TSTED", Conversions.convertDateTimeFromString("2026-12-18T10:15:00", WhitespaceRule.Collapse), ConversionType.type_DateTime, tsted);
		assertThrows(LtInvalidValueException.class, () -> PrimitiveValidator.validateValue("TSTED",
				Conversions.convertDateTimeFromString("1999-12-31T23:59:59", WhitespaceRule.Collapse), ConversionType.type_DateTime, tsted));

		// a generated enumeration refuses a code outside the schema, as a checked LtException
		LtException unknown = assertThrows(LtInvalidValueException.class, () -> DTEType.fromString("99"));
		assertTrue(unknown instanceof Exception);
		// A code from the schema converts back to the same text.
		assertEquals("33", DTEType.fromString("33").toString());
	}

	@Test
	void whitespaceRules() throws Exception {
		// Collapse turns tab, CR and LF into spaces, merges each run into one and trims both ends:
		// " \t a \r\n  b \n" becomes "a b".
		assertEquals("a b", WhitespaceUtils.applyRule(WhitespaceRule.Collapse, " \t a \r\n  b \n"));
		// Replace maps each of tab, newline and CR to its own space without merging or trimming:
		// "a\t\nb\r" becomes "a  b ".
		assertEquals("a  b ", WhitespaceUtils.applyRule(WhitespaceRule.Replace, "a\t\nb\r"));
		assertEquals(" x\t", WhitespaceUtils.applyRule(WhitespaceRule.None, " x\t"));
		// A missing rule is a parameter error, not a pass-through.
		assertThrows(LtInvalidParamException.class, () -> WhitespaceUtils.applyRule(null, "x"));
	}

	@Test
	void dateTimeConversions() throws Exception {
		// Collapse strips the surrounding spaces before parsing, and the string form comes back
		// without them.
		DateTime date = Conversions.convertDateFromString(" 2024-01-31 ", WhitespaceRule.Collapse);
		assertEquals("2024-01-31", Conversions.convertDateToString(date));
		DateTime stamp = Conversions.convertDateTimeFromString("2024-01-31T14:05:09", WhitespaceRule.Collapse);
		assertEquals("2024-01-31T14:05:09", Conversions.convertDateTimeToString(stamp));
		// compareTo returns a CompareResult constant rather than an int, so it is checked by
		// identity.
		assertTrue(date.compareTo(Conversions.convertDateFromString("2024-02-01", WhitespaceRule.Collapse)) == CompareResult.lessThan);
		// A day that does not exist in its month is refused instead of rolling over into the next
		// month.
		assertThrows(LtInvalidValueException.class, () -> Conversions.convertDateFromString("2024-02-30", WhitespaceRule.Collapse));
	}

	/** A month added to 31 January ends on the last day of February, not on 31 February. */
	@Test
	void monthShiftEndsOnAValidDay() throws Exception {
		// The test year is a leap year, so the clamped day is the 29th.
		DateTime due = Conversions.convertDateFromString("2024-01-31", WhitespaceRule.Collapse)
				.add(Conversions.convertDurationFromString("P1M", WhitespaceRule.Collapse));
		assertEquals("2024-02-29", Conversions.convertDateToString(due));
	}

	/** Seven to nine fraction digits fill the nanoseconds; one day and 24 hours are one key. */
	@Test
	void durationFractionAndHash() throws Exception {
		// The nine fraction digits 000000123 become 123 nanoseconds; the whole second is not part
		// of getNanoSeconds.
		assertEquals(123, Conversions.convertDurationFromString("PT1.000000123S", WhitespaceRule.Collapse).getNanoSeconds());
		// equals and hashCode must agree that one day equals 24 hours, or the HashSet lookup
		// misses.
		assertTrue(new HashSet<>(List.of(Conversions.convertDurationFromString("P1D", WhitespaceRule.Collapse)))
				.contains(Conversions.convertDurationFromString("PT24H", WhitespaceRule.Collapse)));
	}

	@Test
	void binaryConversions() throws Exception {
		// Collapse removes the leading space and trailing newline; lowercase hex digits are
		// accepted and written back in uppercase.
		BinaryData hex = Conversions.convertHexBinaryFromString(" 000aFF\n", WhitespaceRule.Collapse);
		assertEquals("000AFF", Conversions.convertHexBinaryToString(hex));
		// The same three bytes, written as Base64.
		assertEquals("AAr/", Conversions.convertBase64BinaryToString(hex));
		BinaryData b64 = Conversions.convertBase64BinaryFromString("AAr/\n", WhitespaceRule.Collapse);
		assertEquals("000AFF", b64.getAsHexString());
		assertEquals(3, b64.getLength());
		// A bad hex digit makes the converter return null, while the BinaryData constructor below
		// throws on Base64 with padding in the middle.
		assertNull(Conversions.convertHexBinaryFromString("0G", WhitespaceRule.Collapse));
		assertThrows(LtInvalidParamException.class, () -> new BinaryData("AA=A", "Base64"));
		// An eighth argument of 3 accepts this value of three bytes.
		PrimitiveValidator.validateValue("Modulus", b64, ConversionType.type_Base64Binary, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "3"));
		// A second argument of 4 refuses the same three bytes.
		assertThrows(LtInvalidValueException.class, () -> PrimitiveValidator.validateValue("Modulus", b64, ConversionType.type_HexBinary,
				new PrimitiveRestrictions("", "4", "-1", "", "", "", "", "-1")));
	}

	/** Attributes: values are escaped and put in the attribute's namespace; refused values are not written. */
	@Test
	void attributeSerialisation() throws Exception {
		StringWriter out = new StringWriter();
		// LF is passed as the line-end type for everything this writer emits.
		XmlTextWriter tw = new XmlTextWriter(out, EOLType.LF);
		tw.writeStartElement("Documento", "");
		AttributeCol extra = new AttributeCol("", "##any", "");
		// The ampersand and the quotes must reach the output as entities inside the attribute
		// value.
		extra.add("ID", "F33T1 & \"x\"", "");
		extra.add("TpoDTE", "33", "http://www.sii.cl/SiiDte");
		extra.toXml(tw, false, "", XmlSerializationContext.Default, false);
		tw.writeEndElement();
		tw.flush();
		assertTrue(out.toString().contains("ID=\"F33T1 &amp; &quot;x&quot;\""), out.toString());
		// The group captures whatever prefix the writer declares for the namespace, and the
		// backreference requires TpoDTE to carry that same prefix, so the test does not depend on
		// which prefix is chosen.
		assertTrue(out.toString().matches("(?s).*xmlns:(\\w+)=\"http://www.sii.cl/SiiDte\".*\\1:TpoDTE=\"33\".*"), out.toString());

		// Equal lower and upper bounds of 1.0 leave 1.0 as the only accepted value.
		AttributeInfoPrimitive version = new AttributeInfoPrimitive("version", "", null, null, ConversionType.type_Decimal, null,
				WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "1.0", "1.0", "", "", "-1"), null);
		version.checkRestriction(new BigDecimal("1.0"));
		assertThrows(LtInvalidValueException.class, () -> version.checkRestriction(new BigDecimal("2.0")));
	}

	/** An element collection keeps the occurrence limits it is built with, and the count check uses them. */
	@Test
	void elementCollectionKeepsItsOccurrenceLimits() {
		// The last argument is the maximum the getter returns; the collection holds no items, so
		// the count check throws.
		ElementCol col = new ElementCol("", "urn:a", "urn:a", 1, 2);
		assertEquals(2, col.getMaxOccurs());
		assertThrows(LtValidationException.class, () -> col.validateCount(XmlSerializationContext.Default));
	}

	/** A deserialized type is the shared constant the runtime compares by identity. */
	@Test
	void typeConstantsSurviveSerialization() throws Exception {
		// assertSame rather than assertEquals, because readObject must resolve to the existing
		// constant, not a new instance.
		assertSame(XmlElementType.PseudoElement, roundTrip(XmlElementType.PseudoElement));
		assertSame(XmlElementType.Element, roundTrip(XmlElementType.Element));
		assertSame(ConversionType.type_String, roundTrip(ConversionType.type_String));
	}

	/**
	 * The output stream is closed before the bytes are read, so everything written has been
	 * flushed.
	 */
	private static Object roundTrip(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	/** The licence check hashes with a real MD5 (RFC 1321 test vectors). */
	@Test
	void md5() throws Exception {
		MD5 md5 = new MD5();
		md5.Update("abc", null);
		assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(md5.Final()));
		MD5 longer = new MD5();
		// Eighty bytes exceed one 64-byte block, so this vector also covers input spanning blocks.
		longer.Update("12345678901234567890123456789012345678901234567890123456789012345678901234567890", "US-ASCII");
		assertEquals("57edf4a22be3c955ac49da2e2107b67a", hex(longer.Final()));
	}

	/**
	 * %02x gives two lowercase digits per byte; a negative byte such as -1 prints as ff, not as a
	 * sign-extended int.
	 */
	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}
}
