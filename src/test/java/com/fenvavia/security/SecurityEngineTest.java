/*
 * Software-certificate tests of SecurityEngine on the sample container SF0001. Before each test
 * the sample root is reinstalled and an engine is initialised without naming a container; after
 * each test it must finalise. The tests cover initialisation, PIN change, certificate reading and
 * checking, OCSP against a local openssl responder, hashing, random bytes, Base64, and the RSA,
 * symmetric and PKCS#7 operations. Results are compared with the files on disk, the JDK or the
 * openssl command, and failures are checked by the error code carried in SecurityEngineException.
 * Several tests edit files under the root, so each one needs the fresh install.
 */
package com.fenvavia.security;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import bjcasafeapi.BjcaApiEngine;

import com.fenvavia.certconfig.manager.CertConfig;
import com.fenvavia.security.exception.SecurityEngineException;
import com.fenvavia.security.exception.VerifyException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SecurityEngineTest {
	private static final String CERT_DIR = "/usr/BJCAROOT/Cert/SF0001/";
	private static final String TEXT = "北京数字认证：签名与加密测试";
	private SecurityEngine engine;

	@Before
	public void initial() throws Exception {
		SampleRoot.install();
		engine = new SecurityEngine();
		assertTrue(engine.BJ_Initial());
	}

	@After
	public void finalizeEngine() {
		assertTrue(engine.BJ_Finalize());
	}

	/**
	 * The detail holds the engine's return code as a decimal string, so the expected code is
	 * formatted the same way. If e is not a SecurityEngineException, the cast fails the test.
	 */
	private static void assertEngineCode(int code, Exception e) {
		assertEquals(String.valueOf(code), ((SecurityEngineException) e).getExcptionDetail());
	}

	@Test
	public void initialByContainerAndSetContainer() {
		assertTrue(engine.BJ_Initial("SF0001"));
		assertTrue(engine.BJ_SetContainer("SF0001"));
		assertNotNull(engine.BJC_GetSignCertificate());
		// An unknown container id makes BJ_Initial return false.
		assertFalse(new SecurityEngine().BJ_Initial("NOSUCH"));
		assertTrue(engine.BJ_Finalize());
		// After BJ_Finalize, certificate getters return null.
		assertNull(engine.BJC_GetSignCertificate());
	}

	@Test
	public void changePinRewritesPfxAndConfigAndBack() throws Exception {
		// Read before the change, to show that the PFX file is rewritten under the new password.
		byte[] exch = SampleRoot.read(CERT_DIR + "SF0001-Encipherment.pfx");
		assertFalse(engine.BJ_ChangePin("000000", "654321"));
		assertTrue(engine.BJ_ChangePin("123456", "654321"));
		assertFalse(Arrays.equals(exch, SampleRoot.read(CERT_DIR + "SF0001-Encipherment.pfx")));
		// The container's password in the saved config follows the new PIN.
		assertEquals("654321", savedPassword());
		// A new engine that reads the updated config can sign, verify and decrypt, so the key
		// files and the config agree.
		SecurityEngine other = new SecurityEngine();
		assertTrue(other.BJ_Initial());
		String signature = other.BJK_RsaSign(TEXT);
		assertTrue(other.BJK_RsaVerify(TEXT, signature, other.BJC_GetSignCertificate()));
		assertNotNull(other.BJK_RsaDecrypt(other.BJK_RsaEncrypt(TEXT, other.BJC_GetExchCertificate())));
		// The PIN is set back and the container selected again, so the engine works with the
		// original password.
		assertTrue(engine.BJ_ChangePin("654321", "123456"));
		assertTrue(engine.BJ_SetContainer("SF0001"));
		assertNotNull(engine.BJK_RsaSign(TEXT));
	}

	/**
	 * Reads SF0001's password from the file on disk through a fresh CertConfig, not from any
	 * engine's state.
	 */
	private static String savedPassword() throws Exception {
		CertConfig config = new CertConfig();
		config.open("/usr/BJCAROOT/BJCA_SvrConfig.xml");
		return config.getCertContainerById("SF0001").getPassword();
	}

	@Test
	public void failedChangePinLeavesKeysAndConfig() throws Exception {
		String exch = CERT_DIR + "SF0001-Encipherment.pfx";
		String sign = CERT_DIR + "SF0001-Signature.pfx";
		byte[] exchBytes = SampleRoot.read(exch);
		byte[] signBytes = SampleRoot.read(sign);
		// an encipherment key file that can't be written, not even by root
		assumeTrue(new ProcessBuilder("chattr", "+i", exch).start().waitFor() == 0);
		// chattr +i sets the Linux immutable flag. Where chattr is missing or not permitted,
		// assumeTrue skips the test instead of failing it.
		try {
			assertFalse(engine.BJ_ChangePin("123456", "654321"));
		} finally {
			// The flag is cleared in finally so that the next install can delete and replace the
			// file.
			new ProcessBuilder("chattr", "-i", exch).start().waitFor();
		}
		// The change is all or nothing: the signature file keeps its bytes and the config keeps
		// the old password even though only the other file was locked.
		assertArrayEquals(signBytes, SampleRoot.read(sign));
		assertEquals("123456", savedPassword());

		// a signature key file whose password can't be changed
		Files.write(new File(sign).toPath(), new byte[] {1, 2, 3});
		// With the signature file corrupt, the change fails and the encipherment file is not
		// rewritten.
		assertFalse(engine.BJ_ChangePin("123456", "654321"));
		assertArrayEquals(exchBytes, SampleRoot.read(exch));
	}

	@Test
	public void versionAndCertificates() throws Exception {
		// The version string is the decimal form of BjcaApiEngine.BCA_VERSION.
		assertEquals(String.valueOf(BjcaApiEngine.BCA_VERSION), engine.BJ_GetVersion());
		byte[] sign = SampleRoot.read(CERT_DIR + "SF0001-Signature.der");
		byte[] exch = SampleRoot.read(CERT_DIR + "SF0001-Encipherment.der");
		assertArrayEquals(sign, engine.BJC_GetSignCertificateBytes());
		assertArrayEquals(exch, engine.BJC_GetExchCertificateBytes());
		// The string getters give standard Base64 of the same DER bytes, with no line breaks.
		assertEquals(Base64.getEncoder().encodeToString(sign), engine.BJC_GetSignCertificate());
		assertEquals(Base64.getEncoder().encodeToString(exch), engine.BJC_GetExchCertificate());
	}

	@Test
	public void verifyUsrCertificateTrustsOnlyUnrevokedCertificatesOfTrustedCAs() throws Exception {
		// Each kind of failure must surface as SecurityEngineException with its own code: a
		// revoked certificate, an issuer not in the trust list, and bytes that don't parse.
		assertTrue(engine.BJC_VerifyUsrCertificate(engine.BJC_GetSignCertificate()));
		try {
			engine.BJC_VerifyUsrCertificate(SampleRoot.read("src/test/resources/revoked.der"));
			fail();
		} catch (SecurityEngineException e) {
			assertEngineCode(BjcaApiEngine.BCA_ERR_REVOKED, e);
		}
		try {
			engine.BJC_VerifyUsrCertificate(SampleRoot.read("src/test/resources/untrusted.der"));
			fail();
		} catch (SecurityEngineException e) {
			assertEngineCode(BjcaApiEngine.BCA_ERR_UNTRUSTED, e);
		}
		try {
			engine.BJC_VerifyUsrCertificate(new byte[] {1, 2, 3});
			fail();
		} catch (SecurityEngineException e) {
			assertEngineCode(BjcaApiEngine.BCA_ERR_BAD_DATA, e);
		}

		// With the sample CA's trust entry removed from the config, a newly initialised engine
		// rejects even its own certificate, this time with VerifyException.
		CertConfig config = new CertConfig();
		config.open("/usr/BJCAROOT/BJCA_SvrConfig.xml");
		config.removeTrustById("BJCA");
		config.save();
		SecurityEngine trustingNone = new SecurityEngine();
		assertTrue(trustingNone.BJ_Initial());
		try {
			trustingNone.BJC_VerifyUsrCertificate(trustingNone.BJC_GetSignCertificate());
			fail();
		} catch (VerifyException expected) {
		}
	}

	@Test
	public void checkCertValidatyCountsDaysToExpiry() throws Exception {
		byte[] der = engine.BJC_GetSignCertificateBytes();
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		LocalDate notAfter = cert.getNotAfter().toInstant().atZone(ZoneOffset.UTC).toLocalDate();
		// The expected value is the number of whole days from the given date to the certificate's
		// end date taken in UTC. For example, a notAfter of 2030-01-11 gives 10.
		assertEquals(ChronoUnit.DAYS.between(LocalDate.of(2030, 1, 1), notAfter), engine.BJC_CheckCertValidaty(der, "2030/01/01"));
		// A date that doesn't parse gives 0, not an exception.
		assertEquals(0, engine.BJC_CheckCertValidaty(der, "not a date"));
	}

	@Test
	public void ocspGivesGoodAndRevokedFromOpensslResponder() throws Exception {
		// Binding port 0 gets a free port from the system. The socket is then closed so the
		// responder can take that port.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		byte[] sign = engine.BJC_GetSignCertificateBytes();
		byte[] revoked = SampleRoot.read("src/test/resources/revoked.der");
		File dir = new File("src/test/resources/ocsp");
		Process responder = new ProcessBuilder("openssl", "ocsp", "-index", "index.txt", "-port", String.valueOf(port),
				"-rsigner", "ca.pem", "-rkey", "ca.key", "-CA", "ca.pem").directory(dir).redirectErrorStream(true).start();
		try {
			BufferedReader log = new BufferedReader(new InputStreamReader(responder.getInputStream()));
			// Reads the responder's merged output until it says it is waiting, so no request is
			// sent before it listens. The loop has no body because reading the lines is the whole
			// job.
			for (String line = log.readLine(); line != null && !line.contains("waiting for OCSP client"); line = log.readLine())
				;
			// Host and port come first, then the request certificate (the sign certificate in both
			// calls) and the certificate whose status is asked for.
			assertEquals(SecurityEngine.OCSP_CERTSTATUS_GOOD, engine.BJC_OCSP_VerifyUsrCertificate("127.0.0.1", port, sign, sign));
			assertEquals(SecurityEngine.OCSP_CERTSTATUS_REVOKED, engine.BJC_OCSP_VerifyUsrCertificate("127.0.0.1", port, sign, revoked));
		} finally {
			responder.destroy();
			responder.waitFor();
		}
		// Once the responder is stopped, the status is unknown rather than an exception.
		assertEquals(SecurityEngine.OCSP_CERTSTATUS_UNKNOWN, engine.BJC_OCSP_VerifyUsrCertificate("127.0.0.1", port, sign, sign));
	}

	@Test
	public void certificateInfoExtensionAndUniqIdOid() {
		String cert = engine.BJC_GetSignCertificate();
		// The unique-id OID is looked up by CA id in the trust list. An id that isn't there gives
		// null.
		assertEquals("1.2.156.112562.2.1.1.1", engine.BJC_GetUniqIdOidByCAId("BJCA"));
		assertNull(engine.BJC_GetUniqIdOidByCAId("OTHER"));
		assertEquals("V3", engine.BJC_GetBasicCertInfo(cert, SecurityEngine.BCA_GET_CERT_VERSION));
		assertEquals("1001", engine.BJC_GetBasicCertInfo(cert, SecurityEngine.BCA_GET_CERT_SERIAL));
		assertEquals("CN=张三,O=示例单位,C=CN", engine.BJC_GetBasicCertInfo(cert, SecurityEngine.BCA_GET_CERT_SUBJECT));
		assertEquals("CN=BJCA Sample CA,O=BJCA,C=CN", engine.BJC_GetBasicCertInfo(engine.BJC_GetSignCertificateBytes(), SecurityEngine.BCA_GET_CERT_ISSUER));
		// An info type the engine doesn't know gives null.
		assertNull(engine.BJC_GetBasicCertInfo(cert, 99L));
		// The extension under the CA's unique-id OID holds the user's unique id. An OID absent
		// from the certificate gives null.
		assertEquals("BJ0000000001", engine.BJC_GetExtCertInfo(cert, engine.BJC_GetUniqIdOidByCAId("BJCA")));
		assertNull(engine.BJC_GetExtCertInfo(cert, "1.2.3.4"));
	}

	@Test
	public void randomHashAndBase64() throws Exception {
		// BJK_GenRandom returns Base64 text. It decodes to the 32 bytes asked for, and two calls
		// differ.
		byte[] r1 = Base64.getDecoder().decode(engine.BJK_GenRandom(32));
		assertEquals(32, r1.length);
		assertFalse(Arrays.equals(r1, Base64.getDecoder().decode(engine.BJK_GenRandom(32))));
		byte[] data = TEXT.getBytes();
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), engine.BJS_HashBytes(SecurityEngine.BCA_ALGO_SHA1_160, data, data.length));
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data)), engine.BJS_Hash(SecurityEngine.BCA_ALGO_MD5, data, data.length));
		// An unknown hash algorithm id gives null.
		assertNull(engine.BJS_HashBytes(9L, data, data.length));
		String encoded = engine.BJS_EncodeBase64(data, data.length);
		assertEquals(Base64.getEncoder().encodeToString(data), encoded);
		// Line breaks inside the Base64 text are ignored on decode. Characters outside the Base64
		// alphabet give null.
		assertArrayEquals(data, engine.BJS_DecodeBase64(encoded.substring(0, 20) + "\r\n" + encoded.substring(20)));
		assertNull(engine.BJS_DecodeBase64("***"));
	}

	@Test
	public void rsaEncryptDecryptChineseText() {
		assertEquals(TEXT, engine.BJK_RsaDecrypt(engine.BJK_RsaEncrypt(TEXT, engine.BJC_GetExchCertificateBytes())));
		assertEquals(TEXT, engine.BJK_RsaDecryptBytes(engine.BJK_RsaEncryptBytes(TEXT, engine.BJC_GetExchCertificateBytes())));
		// Text encrypted to the sign certificate can't be opened by the key BJK_RsaDecrypt uses,
		// so decryption gives null.
		assertNull(engine.BJK_RsaDecrypt(engine.BJK_RsaEncrypt(TEXT, engine.BJC_GetSignCertificate())));
	}

	@Test
	public void signVerifiesHereAndWithOpenssl() throws Exception {
		String cert = engine.BJC_GetSignCertificate();
		String signature = engine.BJK_RsaSign(TEXT);
		assertTrue(engine.BJK_RsaVerify(TEXT, signature, cert));
		// Signs with MD5 named explicitly. The one-argument BJK_RsaSign uses SHA-1, as the openssl
		// check below confirms.
		assertTrue(engine.BJK_RsaVerify(TEXT, engine.BJK_RsaSign(TEXT, SecurityEngine.BCA_ALGO_MD5), engine.BJC_GetSignCertificateBytes(), SecurityEngine.BCA_ALGO_MD5));
		try {
			// A changed text is reported by an exception with the bad-signature code, not by a
			// false return.
			engine.BJK_RsaVerify(TEXT + "!", signature, cert);
			fail();
		} catch (SecurityEngineException e) {
			assertEngineCode(BjcaApiEngine.BCA_ERR_BAD_SIGNATURE, e);
		}

		// openssl checks the same signature as a PKCS#1 v1.5 SHA-1 signature over the text bytes.
		// TEXT.getBytes() uses the platform charset, so it must match the encoding the engine
		// signs.
		File dir = Files.createTempDirectory("sig").toFile();
		Files.write(new File(dir, "text").toPath(), TEXT.getBytes());
		Files.write(new File(dir, "sig").toPath(), Base64.getDecoder().decode(signature));
		Files.write(new File(dir, "cert.der").toPath(), engine.BJC_GetSignCertificateBytes());
		Process p = new ProcessBuilder("sh", "-c", "openssl x509 -inform DER -in cert.der -pubkey -noout > pub.pem"
				+ " && openssl dgst -sha1 -verify pub.pem -signature sig text").directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// The openssl exit code must be 0; its output serves as the failure message.
		assertEquals(out, 0, p.waitFor());
		assertTrue(out, out.contains("Verified OK"));
	}

	@Test
	public void symmetricRoundTripAndSsf33Refusal() {
		// A 24-byte key for three-key 3DES and an 8-byte IV, the DES block size.
		byte[] key = "0123456789abcdefABCDEFGH".getBytes();
		byte[] iv = "12345678".getBytes();
		String encrypted = engine.BJS_SymmEncrypt(SecurityEngine.BCA_ALGO_3DES_3KEY, SecurityEngine.BCA_MODE_CBC, key, 24, iv, TEXT);
		assertEquals(TEXT, engine.BJS_SymmDecrypt(SecurityEngine.BCA_ALGO_3DES_3KEY, SecurityEngine.BCA_MODE_CBC, key, 24, iv, encrypted));
		// A key that differs in one byte must not give back the text. A padding failure (null) or
		// garbage both pass.
		assertNotEquals(TEXT, engine.BJS_SymmDecrypt(SecurityEngine.BCA_ALGO_3DES_3KEY, SecurityEngine.BCA_MODE_CBC, "0123456789abcdefABCDEFGX".getBytes(), 24, iv, encrypted));
		// SSF33 is refused: encryption returns null.
		assertNull(engine.BJS_SymmEncrypt(SecurityEngine.BCA_ALGO_SSF33, SecurityEngine.BCA_MODE_CBC, key, 16, iv, TEXT));
	}

	@Test
	public void pkcs7Pairs() throws Exception {
		// Decode takes the encoded bytes together with their length.
		assertEquals(TEXT, engine.BJE_Pkcs7Decode(engine.BJE_Pkcs7Encode(TEXT), engine.BJE_Pkcs7Encode(TEXT).length));

		String signed = engine.BJE_Pkcs7Sign(TEXT);
		// Verify returns the signer certificate in Base64, which equals the engine's own sign
		// certificate.
		assertEquals(engine.BJC_GetSignCertificate(), engine.BJE_Pkcs7Verify(TEXT, signed));
		try {
			engine.BJE_Pkcs7Verify(TEXT + "!", signed);
			fail();
		} catch (VerifyException expected) {
		}

		byte[] exch = engine.BJC_GetExchCertificateBytes();
		String envelope = engine.BJE_Pkcs7EncodeEnvelope(TEXT, exch);
		assertEquals(TEXT, engine.BJE_Pkcs7DecodeEnvelope(envelope));
		// An envelope made for another certificate can't be opened with this container's key, so
		// decoding gives null.
		assertNull(engine.BJE_Pkcs7DecodeEnvelope(engine.BJE_Pkcs7EncodeEnvelope(TEXT, SampleRoot.read("src/test/resources/untrusted.der"))));
		String sealed = engine.BJE_Pkcs7EncodeSignAndEnvelope(TEXT, exch);
		assertEquals(TEXT, engine.BJE_Pkcs7DecodeSignAndEnvelope(sealed));
		// Both envelope kinds must use 3DES-EDE CBC as the content cipher, read from the DER with
		// BouncyCastle.
		for (String enveloped : new String[] {envelope, sealed})
			assertEquals(PKCSObjectIdentifiers.des_EDE3_CBC.getId(), new CMSEnvelopedData(Base64.getDecoder().decode(enveloped)).getEncryptionAlgOID());

		// DES with an 8-byte key and an 8-byte IV.
		byte[] key = "8bytekey".getBytes();
		byte[] iv = "initvect".getBytes();
		String encrypted = engine.BJE_Pkcs7EncodeEncrypt(TEXT, SecurityEngine.BCA_ALGO_DES, key, 8, iv);
		assertEquals(TEXT, engine.BJE_Pkcs7DecodeEncrypt(encrypted, SecurityEngine.BCA_ALGO_DES, key, 8, iv));

		String digested = engine.BJE_Pkcs7EncodeDigest(TEXT, SecurityEngine.BCA_ALGO_SHA1_160);
		assertEquals(TEXT, engine.BJE_Pkcs7DecodeDigest(digested));
		byte[] tampered = Base64.getDecoder().decode(digested);
		// The digest is the last field of DigestedData, so flipping the last bit changes it and
		// decoding gives null.
		tampered[tampered.length - 1] ^= 1;
		assertNull(engine.BJE_Pkcs7DecodeDigest(Base64.getEncoder().encodeToString(tampered)));

		// the signer's CA is no longer trusted
		new File("/usr/BJCAROOT/Trust/p7b/BJCA.p7b").delete();
		// Only an engine initialised after the p7b file is deleted loads the reduced trust list,
		// which is why a new engine is created here.
		SecurityEngine untrusting = new SecurityEngine();
		assertTrue(untrusting.BJ_Initial());
		try {
			untrusting.BJE_Pkcs7Verify(TEXT, signed);
			fail();
		} catch (SecurityEngineException e) {
			assertEngineCode(BjcaApiEngine.BCA_ERR_UNTRUSTED, e);
		}
		assertNull(untrusting.BJE_Pkcs7DecodeSignAndEnvelope(sealed));
	}
}
