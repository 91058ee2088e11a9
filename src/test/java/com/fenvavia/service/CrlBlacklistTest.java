/*
 * Tests CrlEntryOperator, which keeps revocation entries in an XML file under the sample root, and
 * DataValidate, which looks entries up in that file. Each test starts without the file, and a new
 * operator creates it. Reads go through fresh operators, so they check what reached the disk.
 */
package com.fenvavia.service;

import static org.junit.Assert.*;

import com.fenvavia.service.beans.CrlEntry;
import com.fenvavia.service.beans.CrlEntryOperator;
import com.fenvavia.service.validate.DataValidate;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class CrlBlacklistTest {
	private static final File FILE = new File("/usr/BJCAROOT/Trust/crl/crlbjcacrl.xml");

	@Before
	public void freshFile() {
		FILE.getParentFile().mkdirs();
		// Deleting the file gives each test an empty list; mkdirs makes sure the operator can
		// create the file.
		FILE.delete();
	}

	@Test
	public void addGetModifyDeleteThroughTheFile() {
		CrlEntryOperator operator = new CrlEntryOperator();
		// Constructing an operator must create the file.
		assertTrue(FILE.exists());
		assertTrue(operator.addCrlEntry(new CrlEntry("BJCA", "1001", "20260101", "20250101", "20300101")));
		assertTrue(operator.addCrlEntry("BJCA", "1002", "20260202", "20250101", "20300101"));

		// Constructor fields in order: CA id, serial, revoke date, not-before, not-after.
		CrlEntry entry = new CrlEntryOperator().getCrlEntry("BJCA", "1002");
		assertEquals("20260202", entry.getRevokedate());
		assertEquals("20300101", entry.getNotafter());

		assertTrue(operator.modifyCrlEntry(new CrlEntry("BJCA", "1001", "20260303", "20250505", "20310101")));
		entry = new CrlEntryOperator().getCrlEntry("BJCA", "1001");
		assertEquals("20260303", entry.getRevokedate());
		assertEquals("20250505", entry.getNotbefore());
		assertEquals("20310101", entry.getNotafter());
		// Modifying a serial that isn't in the file, or passing an empty field, returns false.
		assertFalse(operator.modifyCrlEntry(new CrlEntry("BJCA", "9999", "20260303", "20250505", "20310101")));
		assertFalse(operator.modifyCrlEntry(new CrlEntry("BJCA", "1001", "", "20250505", "20310101")));

		assertTrue(operator.delCrlEntry(new CrlEntry("BJCA", "1001", null, null, null)));
		assertFalse(operator.delCrlEntry(new CrlEntry("BJCA", "1001", null, null, null)));
		assertNull(new CrlEntryOperator().getCrlEntry("BJCA", "1001"));
		assertNotNull(new CrlEntryOperator().getCrlEntry("BJCA", "1002"));
	}

	@Test
	public void dataValidateFindsListedCertificatesOnly() {
		new CrlEntryOperator().addCrlEntry("BJCA", "1003", "20260101", "20250101", "20300101");
		DataValidate validate = new DataValidate();
		// isAvailable returns true only when the serial is listed under that same CA id.
		assertTrue(validate.isAvailable("BJCA", "1003"));
		assertFalse(validate.isAvailable("BJCA", "1004"));
		assertFalse(validate.isAvailable("Other", "1003"));
	}

	@Test
	public void entryWithAnEmptyFieldIsRefused() {
		CrlEntryOperator operator = new CrlEntryOperator();
		// A blank (space-only) or null field makes add return false and writes nothing.
		assertFalse(operator.addCrlEntry("BJCA", " ", "20260101", "20250101", "20300101"));
		assertFalse(operator.addCrlEntry(new CrlEntry("BJCA", "1005", "20260101", null, "20300101")));
		assertNull(new CrlEntryOperator().getCrlEntry("BJCA", "1005"));
	}

	@Test
	public void failedWriteAndUnreadableFileAreReported() throws Exception {
		CrlEntryOperator operator = new CrlEntryOperator();
		FILE.delete();
		// A directory at the file's path makes the write fail, reported as false. A file that
		// isn't XML makes the constructor throw IllegalStateException.
		FILE.mkdir();
		assertFalse(operator.addCrlEntry("BJCA", "1006", "20260101", "20250101", "20300101"));
		FILE.delete();
		Files.write(FILE.toPath(), "not xml".getBytes());
		try {
			new CrlEntryOperator();
			fail();
		} catch (IllegalStateException expected) {
		}
	}
}
