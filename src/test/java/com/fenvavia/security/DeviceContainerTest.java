/*
 * Tests the engine in PKCS#11 mode against a device that is a temporary folder. The folder holds
 * copies of the sample container's key and certificate files, renamed to DEV01. Before each test
 * the sample root is reinstalled and the folder is added to the config as device BJP11TEST. Two
 * containers on it, DEV01 and DEV02, are saved with different passwords. Each test then opens
 * engines on them through BJ_Initial.
 */
package com.fenvavia.security;

import static org.junit.Assert.*;

import com.fenvavia.certconfig.manager.CertConfig;
import com.fenvavia.certconfig.valuebean.CertContainerObject;
import com.fenvavia.certconfig.valuebean.DeviceObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/** A PKCS#11 device container: the device is a folder named by the device's privateDll. */
public class DeviceContainerTest {
	private static final String TEXT = "设备容器：签名与数字信封";
	private File device;

	/**
	 * Takes the sample container SF0001 from the config, gives it the new id, the test device type
	 * and the password, and appends it. Nothing reaches the file until a later save().
	 */
	private static void container(CertConfig config, String id, String password) throws Exception {
		CertContainerObject c = config.getCertContainerById("SF0001");
		c.setId(id);
		c.setDevType("BJP11TEST");
		c.setPassword(password);
		config.appendCertContainer(c);
	}

	@Before
	public void deviceAndConfig() throws Exception {
		SampleRoot.install();
		// Only SF0001's files are placed on the device, renamed to DEV01, so DEV02 has no key
		// files of its own there.
		device = Files.createTempDirectory("bjp11").toFile();
		for (String part : new String[] {"-Signature.pfx", "-Signature.der", "-Encipherment.pfx", "-Encipherment.der"})
			Files.copy(new File("/usr/BJCAROOT/Cert/SF0001/SF0001" + part).toPath(), new File(device, "DEV01" + part).toPath());
		CertConfig config = new CertConfig();
		config.open("/usr/BJCAROOT/BJCA_SvrConfig.xml");
		config.appendDevice(new DeviceObject("BJP11TEST", "测试设备", "", device.getPath()));
		container(config, "DEV01", "123456");
		container(config, "DEV02", "111111");
		// save() without a path writes back to the file opened above, so engines created
		// afterwards find the device and both containers.
		config.save();
	}

	/**
	 * Checks that initialising on a device container puts the engine in the PKCS#11 model instead
	 * of the software one.
	 */
	private static SecurityEngine session(String container) {
		SecurityEngine engine = new SecurityEngine();
		assertTrue(engine.BJ_Initial(container));
		assertEquals(SecurityEngine.BCA_PROVIDER_PKCS11, engine.m_Iinitmodel);
		return engine;
	}

	@Test
	public void jobsRunWithTheKeysOnTheDevice() throws Exception {
		SecurityEngine engine = session("DEV01");
		// Device jobs need BJ_Login first. Signing before it gives null rather than throwing.
		assertNull("not logged in", engine.BJE_Pkcs7Sign(TEXT));
		assertTrue(engine.BJ_Login());
		assertArrayEquals(Files.readAllBytes(new File(device, "DEV01-Signature.der").toPath()), engine.BJC_GetSignCertificateBytes());
		byte[] exch = engine.BJC_GetExchCertificateBytes();
		assertArrayEquals(Files.readAllBytes(new File(device, "DEV01-Encipherment.der").toPath()), exch);
		String cert = engine.BJC_GetSignCertificate();

		assertTrue(engine.BJK_RsaVerify(TEXT, engine.BJK_RsaSign(TEXT), cert));
		assertEquals(TEXT, engine.BJK_RsaDecrypt(engine.BJK_RsaEncrypt(TEXT, exch)));
		assertEquals(cert, engine.BJE_Pkcs7Verify(TEXT, engine.BJE_Pkcs7Sign(TEXT)));
		assertEquals(TEXT, engine.BJE_Pkcs7DecodeEnvelope(engine.BJE_Pkcs7EncodeEnvelope(TEXT, exch)));

		// A second engine on the software container SF0001 holds the same keys, because the device
		// files are copies of its files. So sign-and-envelope packages must open across the two
		// engines in both directions.
		SecurityEngine soft = new SecurityEngine();
		assertTrue(soft.BJ_Initial("SF0001"));
		String fromDevice = engine.BJE_Pkcs7EncodeSignAndEnvelope(TEXT, exch);
		assertEquals(TEXT, soft.BJE_Pkcs7DecodeSignAndEnvelope(fromDevice));
		assertEquals(TEXT, engine.BJE_Pkcs7DecodeSignAndEnvelope(soft.BJE_Pkcs7EncodeSignAndEnvelope(TEXT, exch)));
		assertTrue(soft.BJ_Finalize());

		// After BJ_Finalize the session is gone, so opening an envelope fails and gives null.
		assertTrue(engine.BJ_Finalize());
		assertNull(engine.BJE_Pkcs7DecodeEnvelope(engine.BJE_Pkcs7EncodeEnvelope(TEXT, exch)));
	}

	@Test
	public void loginTakesOnlyTheDevicePinAndChangePinReplacesIt() throws Exception {
		// DEV02 was saved with 111111, which does not match the keys on the device, so its login
		// fails.
		assertFalse(session("DEV02").BJ_Login());
		SecurityEngine engine = session("DEV01");
		assertTrue(engine.BJ_Login());
		// A wrong old PIN is refused. The right one then changes the PIN.
		assertFalse(engine.BJ_ChangePin("000000", "654321"));
		assertTrue(engine.BJ_ChangePin("123456", "654321"));
		assertTrue(engine.BJ_Finalize());

		// This new engine logs in with the password from the config, so BJ_ChangePin must also
		// have stored the new PIN there.
		SecurityEngine renewed = session("DEV01");
		assertTrue(renewed.BJ_Login());
		assertNotNull(renewed.BJE_Pkcs7Sign(TEXT));
		CertConfig config = new CertConfig();
		config.open("/usr/BJCAROOT/BJCA_SvrConfig.xml");
		// Giving DEV02 the old PIN 123456 still fails, because login checks against the device's
		// current PIN, now 654321.
		container(config, "DEV02", "123456");
		config.save();
		assertFalse(session("DEV02").BJ_Login());
	}

	@Test
	public void missingDeviceFolderFailsInitial() throws Exception {
		// File.delete removes only an empty directory, so the folder's files are deleted first.
		for (File f : device.listFiles())
			f.delete();
		device.delete();
		assertFalse(new SecurityEngine().BJ_Initial("DEV01"));
	}
}
