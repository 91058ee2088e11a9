/*
 * Round-trip tests for the CertConfig XML store. Each test fills a config in memory after open(),
 * saves it to a temp file, reopens that file in a new CertConfig and reads the values back. The
 * tests cover the device, trust and certificate container lists and the verify type. They also
 * cover replacing an entry when its id is appended again, removal, the available-only container
 * list, and the exceptions thrown before any file is open.
 */
package com.fenvavia.certconfig.manager;

import static org.junit.Assert.*;

import com.fenvavia.certconfig.valuebean.CertContainerObject;
import com.fenvavia.certconfig.valuebean.DeviceObject;
import com.fenvavia.certconfig.valuebean.TrustObject;
import com.fenvavia.security.exception.ConfigMgrException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class CertConfigTest {

	/**
	 * Sets every field to a distinct value, so a field that is lost or swapped on save fails one
	 * of the assertions. The uniq id is the id with U in front, so container("SF01", true) gets
	 * USF01.
	 */
	private static CertContainerObject container(String id, boolean available) {
		CertContainerObject c = new CertContainerObject();
		c.setId(id);
		c.setUniqId("U" + id);
		c.setUniqIdOid("1.2.3.4");
		c.setSubjectName("张三");
		c.setDeptName("示例单位");
		c.setIssueName("测试CA");
		c.setAvailable(available);
		c.setTradeType("1");
		c.setDevType("BJSOFT");
		c.setCaType("BJCA");
		c.setPassword("123456");
		c.setKeyType("2");
		c.setSignKeySn("1001");
		c.setExchKeySn("1002");
		return c;
	}

	/**
	 * Loads the saved file into a separate CertConfig, so the assertions see only what reached the
	 * disk and not the first object's memory. The reopened config must report the path it was
	 * opened from.
	 */
	private static CertConfig saveAndReopen(CertConfig config) throws Exception {
		File file = File.createTempFile("svrconfig", ".xml");
		file.deleteOnExit();
		config.save(file.getPath());
		CertConfig reopened = new CertConfig();
		reopened.open(file.getPath());
		assertEquals(file.getPath(), reopened.getPath());
		return reopened;
	}

	@Test
	public void savedFileGivesBackEveryValue() throws Exception {
		CertConfig config = new CertConfig();
		// open() without a path is enough for the appends below and for a later save(path).
		config.open();
		config.appendDevice(new DeviceObject("BJP11KEY", "钥匙盘", "provider", "/dev/key"));
		config.appendTrust(new TrustObject("BJCA", "北京CA", "1.2.3.4"));
		config.setVerifyType("1");
		config.appendCertContainer(container("SF01", true));
		CertConfig reopened = saveAndReopen(config);
		// The file is decoded as GBK and the subject name must appear as plain element text, so
		// non-ASCII values are written as characters in that charset and not escaped.
		assertTrue(new String(Files.readAllBytes(new File(reopened.getPath()).toPath()), "GBK").contains("<subjectname>张三</subjectname>"));

		DeviceObject dev = reopened.getDeviceById("BJP11KEY");
		assertEquals("钥匙盘", dev.getDeviceName());
		assertEquals("provider", dev.getProviderName());
		assertEquals("/dev/key", dev.getDllName());
		assertEquals(1, reopened.getAllDevice().size());
		TrustObject trust = reopened.getTrustById("BJCA");
		assertEquals("北京CA", trust.getName());
		assertEquals("1.2.3.4", trust.getUniqIdOid());
		assertEquals(1, reopened.getAllTrust().size());
		assertEquals("1", reopened.getVerifyType());
		CertContainerObject c = reopened.getCertContainerById("SF01");
		assertEquals("SF01", c.getId());
		assertEquals("USF01", c.getUniqId());
		assertEquals("1.2.3.4", c.getUniqIdOid());
		assertEquals("张三", c.getSubjectName());
		assertEquals("示例单位", c.getDeptName());
		assertEquals("测试CA", c.getIssueName());
		assertTrue(c.isAvailable());
		assertEquals("1", c.getTradeType());
		assertEquals("BJSOFT", c.getDevType());
		assertEquals("BJCA", c.getCaType());
		assertEquals("123456", c.getPassword());
		assertEquals("2", c.getKeyType());
		assertEquals("1001", c.getSignKeySn());
		assertEquals("1002", c.getExchKeySn());

		// Counts this process's open descriptors through /proc/self/fd, which exists only on
		// Linux. Ten more saves must leave the count unchanged, which catches a save that leaves
		// its output stream open.
		int openFiles = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 10; i++)
			reopened.save();
		assertEquals(openFiles, new File("/proc/self/fd").list().length);
	}

	@Test
	public void appendUpdatesAnExistingIdAndAvailableLeavesOutUnavailable() throws Exception {
		CertConfig config = new CertConfig();
		config.open();
		// A second device with the same id replaces the first: one device remains, and it has the
		// later name.
		config.appendDevice(new DeviceObject("BJSOFT", "soft", "", ""));
		config.appendDevice(new DeviceObject("BJSOFT", "软证书", "", ""));
		config.appendCertContainer(container("A", true));
		CertContainerObject changed = container("A", true);
		changed.setPassword("654321");
		// A null field on the replacing container must come back null, not keep the earlier value
		// and not become an empty string.
		changed.setExchKeySn(null);
		config.appendCertContainer(changed);
		// B is stored with available false. It counts in getAllCertContainer (2) but not in
		// getAllAvailableCertContainer (1, only A).
		config.appendCertContainer(container("B", false));
		// Setting the verify type twice keeps only the last value, 2.
		config.setVerifyType("1");
		config.setVerifyType("2");
		CertConfig reopened = saveAndReopen(config);

		assertEquals(1, reopened.getAllDevice().size());
		assertEquals("软证书", reopened.getDeviceById("BJSOFT").getDeviceName());
		assertEquals("654321", reopened.getCertContainerById("A").getPassword());
		assertNull(reopened.getCertContainerById("A").getExchKeySn());
		assertEquals("2", reopened.getVerifyType());
		assertEquals(2, reopened.getAllCertContainer().size());
		List available = reopened.getAllAvailableCertContainer();
		assertEquals(1, available.size());
		assertEquals("A", ((CertContainerObject) available.get(0)).getId());
		assertFalse(reopened.getCertContainerById("B").isAvailable());
	}

	@Test
	public void removesDeviceContainerAndTrust() throws Exception {
		CertConfig config = new CertConfig();
		config.open();
		config.appendDevice(new DeviceObject("BJSOFT", "soft", "", ""));
		config.appendTrust(new TrustObject("BJCA", "CA", "1.2.3.4"));
		config.appendCertContainer(container("A", true));
		assertTrue(config.removeDeviceById("BJSOFT"));
		assertTrue(config.removeCertContainerById("A"));
		// A remove returns true only while the id is present, so removing the same trust id a
		// second time returns false.
		assertTrue(config.removeTrustById("BJCA"));
		assertFalse(config.removeTrustById("BJCA"));
		CertConfig reopened = saveAndReopen(config);
		assertNull(reopened.getDeviceById("BJSOFT"));
		assertNull(reopened.getCertContainerById("A"));
		assertNull(reopened.getTrustById("BJCA"));
	}

	@Test
	public void callsBeforeOpenThrow() {
		CertConfig config = new CertConfig();
		try {
			config.getAllDevice();
			fail();
		} catch (ConfigMgrException e) {
			// Before open(), any access throws ConfigMgrException with the fixed not-opened
			// message.
			assertEquals("配置文件没有打开！", e.getMessage());
		}
		try {
			config.save("x.xml");
			fail();
		} catch (ConfigMgrException expected) {
		}
		try {
			// A failed open leaves the config without a path, so getPath() stays null.
			config.open("/nonexistent/BJCA_SvrConfig.xml");
			fail();
		} catch (ConfigMgrException expected) {
			assertNull(config.getPath());
		}
	}
}
