/*
 * Wraps a native SafeEngine object to verify certificates, encrypt and decrypt digital envelopes,
 * sign data, check signatures, read certificate fields and check certificates against a CRL. The
 * first constructor call runs getSafeEngineObject, which finds ServerConfig.xml in a
 * platform-dependent directory. It reads the key, chain, password and timeout settings through
 * getProperties and initialises one SafeEngine that every instance shares through a static field.
 * Each operation then calls the engine and reads its status with getErrorCode. On zero it returns
 * the result; on other codes it returns null or -1, or throws SafeEngineException. Failure text is
 * also kept in the static errorInfo, which getLastErrorMessage reads.
 */
package com.fenvavia.safe;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import shecasafeapi.SafeEngine;

import sun.misc.BASE64Decoder;

/**
 * All instances share one engine and the static fields filled from the configuration, so
 * getProperties only works after the first constructor has set xmlname.
 */
public class SafeEngineDeal {

	/**
	 * Unix root for configuration and key material; getConfigPath returns it as is, and
	 * dirGetConfigFile appends BJCA_CERT_INI_NAME to it.
	 */
	private static String BJCA_CERTS_PATH_UNIX = "/usr/BJCACerts";

	/**
	 * Directory name joined to the drive prefix of user.home on non-Unix systems, giving for
	 * example C:\BJCACerts when user.home is C:\Users\app.
	 */
	private static String BJCA_CERTS_PATH_WIN = "BJCACerts";

	/**
	 * XML file name that getProperties reads once dirGetConfigFile has joined it to the platform
	 * directory.
	 */
	private static String BJCA_CERT_INI_NAME = "ServerConfig.xml";

	/**
	 * Full path of the XML configuration; getSafeEngineObject sets it before its first
	 * getProperties call, and every later lookup reuses it, including those from
	 * getPemServerCertify and findCertInCRL.
	 */
	private static String xmlname = null;

	/**
	 * Single engine shared by all instances; it stays null until initialisation succeeds and is
	 * set back to null whenever shecaInitEnviroment returns a non-zero flag, so the next
	 * constructor retries the whole setup.
	 */
	private static SafeEngine safeEngineObjStatic = null;

	/**
	 * Private key password exactly as handed to shecaInitEnviroment, after any decryption;
	 * getPemServerCertify reuses it.
	 */
	private static String pwdKeyStatic = null;

	/**
	 * Holds the last server certificate fetched by getPemServerCertify, stored even when the
	 * engine then reports an error.
	 */
	public static byte[] serverCertPem = null;

	public static byte[] serverCertUnPem = null;

	/**
	 * Per-instance reference to the shared engine, set in the constructor; the null checks in the
	 * data methods test this field.
	 */
	private SafeEngine safeEngineObj = null;

	/**
	 * Last failure message from any instance or thread; each mapped error overwrites it, and
	 * success never clears it.
	 */
	public static String errorInfo = null;

	/**
	 * This and the next four fields hold values from the OperateType section, read once during
	 * initialisation and exposed as raw strings.
	 */
	public static String loginType = null;

	public static String decrypType = null;

	public static String encrypType = null;

	public static String signType = null;

	public static String verifyType = null;

	/**
	 * Construction either returns with the shared engine in place or passes on the initialisation
	 * failure, including configuration parse errors and a NumberFormatException from missing
	 * numeric settings.
	 */
	public SafeEngineDeal() throws Exception {
		safeEngineObj = getSafeEngineObject();
	}

	/**
	 * Calls shecaClearEnviroment on the shared engine and returns 0 on success; any other code
	 * sets errorInfo and throws, and three codes get specific messages.
	 */
	public int ClearEnviroment() throws SafeEngineException {
		int ret = safeEngineObj.shecaClearEnviroment();
		if (ret == 0) {
			return ret;
		} else if (ret == -2113667062) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(ClearEnviroment) The Object of SafeEngine failed to be initiated.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifyCertify) The Object of SafeEngine failed to be initiated.");
		} else if (ret == -2113667072) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(ClearEnviroment) DLL failed to be loaded.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(ClearEnviroment) DLL failed to be loaded.");
		} else if (ret == -2113667061) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(ClearEnviroment) DLL failed to be released.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(ClearEnviroment) DLL failed to be released.");
		} else {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(ClearEnviroment) unknown error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(ClearEnviroment) unknown error.");
		}
	}

	/**
	 * Checks a PEM certificate with the engine and returns 0 when it passes; every non-zero code
	 * sets errorInfo and throws, so callers never see a non-zero return.
	 */
	public int verifyCertify(byte[] certificatePem) throws SafeEngineException {
		if (certificatePem == null) {
			throw new SafeEngineException("certificatePem == null");
		}

		// The PEM bytes are turned into a String with the platform default charset before they
		// reach the engine.
		int ret = safeEngineObj.shecaVerifyCertificate(new String(certificatePem));
		if (ret == 0) {
			return ret;
		} else if (ret == -2113667062) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifyCertify) The Object of SafeEngine failed to be initiated.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifyCertify) The Object of SafeEngine failed to be initiated.");
		} else if (ret == -2113667072) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifyCertify) DLL failed to be loaded.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifyCertify) DLL failed to be loaded.");
		} else if (ret == -2113667048) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifyCertify) The connection of System failed.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifyCertify) The connection of System failed.");
		} else if (ret == -2113667057) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifyCertify) The certificate loaded when Error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifyCertify) The certificate loaded when Error.");
		} else if (ret == -2113667054) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifyCertify) The loaded certificate expired.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifyCertify) The loaded certificate expired.");
		} else if (ret == -2113667051) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifyCertify) The loaded certificate had been not authorized by CA.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifyCertify) The loaded certificate had been not authorized by CA.");
		} else if (ret == -2113667046) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifyCertify) OCSP echo invalidly.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifyCertify) OCSP echo invalidly.");
		} else if (ret == -2113667045) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifyCertify) OCSP echo error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifyCertify) OCSP echo error.");
		} else if (ret == -2113667044) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifyCertify) OCSP echo expired.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifyCertify) OCSP echo error.");
		} else if (ret == -2113667043) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifyCertify) OCSP echo sign error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifyCertify) OCSP echo sign error.");
		} else if (ret == -2113667050) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifyCertify) The Certification had been removed.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifyCertify) The Certification had been removed.");
		} else if (ret == -2113667042) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifyCertify) The Certification states is not clear.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifyCertify) The Certification states is not clear.");
		} else if (ret == -2113667071) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifyCertify) The memory states is error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifyCertify) The memory states is error.");
		} else if (ret == -13) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifyCertify) The PEM certification states is error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifyCertify) The PEM certification states is error.");
		} else {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifyCertify) unknown error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifyCertify) unknown error.");
		}
	}

	/**
	 * Builds the engine once under the class lock, so concurrent first constructions cannot
	 * initialise it twice; later calls return the cached object at once.
	 */
	private static synchronized SafeEngine getSafeEngineObject() throws Exception {
		if (safeEngineObjStatic == null) {
			String keys = null;
			String certchain = null;
			String pwd_c = null;
			String timeout = null;
			String type_k = null;
			String type_c = null;
			String pwd_k = null;

			// Must run before any getProperties call, because getProperties opens the file named
			// by xmlname.
			xmlname = SafeEngineDeal.dirGetConfigFile();
			{
				StringBuffer skeys = new StringBuffer();
				// The private key path joins getConfigPath, then the certFile and key values from
				// the Cert section, with the platform separator between them.
				keys = skeys.append(SafeEngineDeal.getConfigPath()).append(File.separator).append(SafeEngineDeal.getProperties("Cert", "certFile"))
						.append(File.separator).append(SafeEngineDeal.getProperties("Cert", "key")).toString();
			}

			timeout = SafeEngineDeal.getProperties("Cert", "timeout");
			pwd_k = SafeEngineDeal.getProperties("Cert", "pwd_key");

			// a private key password longer than 9 bytes is stored Base64-encoded and DES-encrypted
			if(pwd_k!=null && pwd_k.getBytes().length > 9)
			{
				byte[] KeyBuf = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };  
				  try{
					 DESKeySpec oKeySpec = new DESKeySpec(KeyBuf);
					 SecretKeyFactory   oKeyFactory   =   SecretKeyFactory.getInstance("DES");
					 SecretKey   Key = oKeyFactory.generateSecret(oKeySpec);
					 BASE64Decoder   oDecoder   =   new   BASE64Decoder(); 
					 byte[] tempPwBuf = oDecoder.decodeBuffer(pwd_k);
					 
					 Cipher oCipher = Cipher.getInstance("DES");
					 
					 oCipher.init(Cipher.DECRYPT_MODE,Key);
					 byte[] decData = oCipher.doFinal(tempPwBuf);
					 
					 pwd_k  = new String(decData);

				  }catch(Exception e){
					  // If decoding or decryption fails, the trace is printed and pwd_k keeps its
					  // configured text, which is then used unchanged as the password.
					  e.printStackTrace();
				  }
			}
			pwdKeyStatic = pwd_k;

			type_k = SafeEngineDeal.getProperties("Cert", "privateKeyType");
			
			{
				StringBuffer scertchain = new StringBuffer();
				// The chain path joins getConfigPath, then certRoot, then certchain from the
				// RootCert section, with the platform separator between them.
				certchain = scertchain.append(SafeEngineDeal.getConfigPath()).append(File.separator)
						.append(SafeEngineDeal.getProperties("RootCert", "certRoot")).append(File.separator).append(SafeEngineDeal.getProperties("RootCert", "certchain"))
						.toString();
			}
			pwd_c = SafeEngineDeal.getProperties("RootCert", "pwd_certchain");
			type_c = SafeEngineDeal.getProperties("RootCert", "certChainType");

			loginType = SafeEngineDeal.getProperties("OperateType", "loginType");
			decrypType = SafeEngineDeal.getProperties("OperateType", "decrypType");
			encrypType = SafeEngineDeal.getProperties("OperateType", "encrypType");
			signType = SafeEngineDeal.getProperties("OperateType", "signType");
			verifyType = SafeEngineDeal.getProperties("OperateType", "verifyType");

			// These parse the configured strings before any engine is created; a missing element
			// makes getChildTextTrim return null, and parseInt then throws NumberFormatException.
			int t_k = Integer.parseInt(type_k);
			int t_c = Integer.parseInt(type_c);
			int to = Integer.parseInt(timeout);
			
			safeEngineObjStatic = new SafeEngine();

			// Passes the private key type, path, password and timeout, then the chain type, path
			// and password, in that argument order.
			int flag = safeEngineObjStatic.shecaInitEnviroment(t_k, keys, pwd_k, to, t_c, certchain, pwd_c);
			if (flag == 0) {
				return safeEngineObjStatic;
			} else if (flag == -2113667072) {
				// Each failure branch clears the static reference before throwing, so a later call
				// never receives an engine whose initialisation failed.
				safeEngineObjStatic = null;
				SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(getSafeEngineObject) DLL failed to be loaded.";
				throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(getSafeEngineObject) DLL failed to be loaded.");
			} else if (flag == -2113667070) {
				safeEngineObjStatic = null;
				SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(getSafeEngineObject) The private key device is error.";
				throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(getSafeEngineObject) The private key device is error.");
			} else if (flag == -2113667069) {
				safeEngineObjStatic = null;
				SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(getSafeEngineObject) The private key password is error.";
				throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(getSafeEngineObject) The private key password is error.");
			} else if (flag == -2113667068) {
				safeEngineObjStatic = null;
				SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(getSafeEngineObject) The root certification device is error.";
				throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(getSafeEngineObject) The root certification device is error.");
			} else if (flag == -2113667067) {
				safeEngineObjStatic = null;
				SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(getSafeEngineObject) The root certification password is error.";
				throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(getSafeEngineObject) The root certification password is error.");
			} else if (flag == -2113667062) {
				safeEngineObjStatic = null;
				SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(getSafeEngineObject) The certification initiation is error.";
				throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(getSafeEngineObject) The certification initiation is error.");
			} else if (flag == -2113667071) {
				safeEngineObjStatic = null;
				SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(getSafeEngineObject) The memory states is error.";
				throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(getSafeEngineObject) The memory states is error.");
			} else {
				safeEngineObjStatic = null;
				SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(getSafeEngineObject) unknown error.";
				throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(getSafeEngineObject) unknown error.");

			}
		}
		return safeEngineObjStatic;
	}

	/**
	 * Parses the whole XML file on every call and returns the trimmed text of child configName
	 * under the root's child firstNode, or null when that child is absent.
	 */
	private static String getProperties(String firstNode, String configName) throws SafeEngineException {
		String configValue = null;

		if (configValue == null) {
			try (FileInputStream in = new FileInputStream(xmlname)) {
				SAXBuilder oBuilder = new SAXBuilder();
				Document oDoc = oBuilder.build(in);
				Element oRoot = oDoc.getRootElement();
				Element oEl = oRoot.getChild(firstNode);

				configValue = oEl.getChildTextTrim(configName);
			} catch (Exception e) {
				// Any failure gets this one message and leaves errorInfo unchanged; this covers a
				// missing firstNode element (which leaves oEl null), an unreadable file and a null
				// xmlname.
				throw new SafeEngineException("SafeEngine properties file nullpointer Excelption.");
			}
		}
		return configValue;
	}

	/**
	 * Builds a PEM-encoded digital envelope of mingData for the holder of the given PEM
	 * certificate: it decodes the certificate, envelopes the data, then PEM-encodes the result.
	 */
	public byte[] encryptData(byte[] mingData, byte[] byteCertificatePem) throws SafeEngineException {
		if (safeEngineObj == null || mingData == null || byteCertificatePem == null)
			throw new SafeEngineException("mingData, instance of SafeEngine or byteCertificatePem NullPointerException");

		byte[] envelope = null;
		byteCertificatePem = safeEngineObj.shecaPEMDecode(byteCertificatePem);
		// The engine reports status through getErrorCode rather than the return value, so it is
		// read after each call; the first two stages return null without setting errorInfo.
		int iRet = safeEngineObj.getErrorCode();
		if (iRet != 0)
			return null;

		iRet = -1;
		// Mode 1 here and mode 2 in decryptData are the two values passed to the same
		// shecaEnvelopeByte call.
		envelope = safeEngineObj.shecaEnvelopeByte(1, mingData, byteCertificatePem);
		iRet = safeEngineObj.getErrorCode();
		if (iRet != 0)
			return null;

		iRet = -1;
		byte[] PEMenvelope = safeEngineObj.shecaPEMEncode(envelope);
		iRet = safeEngineObj.getErrorCode();
		// Only the status of the final PEM encoding is mapped to messages; the unknown-code branch
		// throws without updating errorInfo.
		if (iRet == 0)
			return PEMenvelope;
		else if (iRet == -2113667062) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(encryptData) The Object of SafeEngine failed to be initiated.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(encryptData) The Object of SafeEngine failed to be initiated.");
		} else if (iRet == -2113667072) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(encryptData) DLL failed to be loaded.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(encryptData) DLL failed to be loaded.");
		} else if (iRet == -2113667056) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(encryptData) The digit envelop failed to be processed.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(encryptData) The digit envelop failed to be processed.");
		} else if (iRet == -2113667064) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(encryptData) Timeout or The password of privatekey error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(encryptData) Timeout or The password of privatekey error.");
		} else if (iRet == -2113667057) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(encryptData) certification invalid.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(encryptData) certification invalid.");
		} else if (iRet == -2113667071) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(encryptData) The memory states error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(encryptData) The memory states error.");
		} else if (iRet == -6) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(encryptData) The PEM certification error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(encryptData) The PEM certification error.");
		} else if (iRet == -7) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(encryptData) The PEM envelop error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(encryptData) The PEM envelop error.");
		} else if (iRet == -8) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(encryptData) The antiPEM envelop error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(encryptData) The antiPEM envelop error.");
		} else {
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(encryptData) unknown error.");
		}
	}

	/**
	 * Reverses encryptData: it PEM-decodes miData, then opens the envelope with mode 2 and returns
	 * the raw bytes without PEM encoding.
	 */
	public byte[] decryptData(byte[] miData, byte[] byteCertificate) throws SafeEngineException {
		if (miData == null || safeEngineObj == null || byteCertificate == null)
			throw new SafeEngineException("miData, instance of SafeEngine or byteCertificate NullPointerException");
		byte[] envelope = safeEngineObj.shecaPEMDecode(miData);
		int iRet = safeEngineObj.getErrorCode();
		if (iRet != 0) {
			return null;
		}
		iRet = -1;
		// byteCertificate is passed as given, with no PEM decoding, unlike the certificate in
		// encryptData.
		byte[] xmlStr = safeEngineObj.shecaEnvelopeByte(2, envelope, byteCertificate);

		iRet = safeEngineObj.getErrorCode();
		if (iRet == 0)
			return xmlStr;
		else if (iRet == -2113667062) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(decryptData) The Object of SafeEngine failed to be initiated.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(decryptData) The Object of SafeEngine failed to be initiated.");
		} else if (iRet == -2113667072) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(decryptData) DLL failed to be loaded.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(decryptData) DLL failed to be loaded.");
		} else if (iRet == -2113667056) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(decryptData) The digit envelop failed to be processed.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(decryptData) The digit envelop failed to be processed.");
		} else if (iRet == -2113667064) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(decryptData) Timeout or The password of privatekey error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(decryptData) Timeout or The password of privatekey error.");
		} else if (iRet == -2113667057) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(decryptData) certification invalid.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(decryptData) certification invalid.");
		} else if (iRet == -2113667071) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(decryptData) The memory states error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(decryptData) The memory states error.");
		} else if (iRet == -6) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(decryptData) The PEM certification error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(decryptData) The PEM certification error.");
		} else if (iRet == -7) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(decryptData) The PEM envelop error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(decryptData) The PEM envelop error.");
		} else if (iRet == -8) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(decryptData) The antiPEM envelop error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(decryptData) The antiPEM envelop error.");
		} else {
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(decryptData) unknown error.");
		}
	}

	/**
	 * Returns 0 when the signature matches and -1 when any engine status read through getErrorCode
	 * is non-zero; it throws for the other listed result codes.
	 */
	public int verifySignData(byte[] byteOrignData, byte[] byteSignedDataPem, byte[] byteCeritificatePem) throws SafeEngineException {
		if (safeEngineObj == null || byteOrignData == null || byteSignedDataPem == null || byteCeritificatePem == null)
			throw new SafeEngineException("VerifySignData my==null||byteData==null||byteSignedData==null||byteCeritificate==null");

		byteCeritificatePem = safeEngineObj.shecaPEMDecode(byteCeritificatePem);
		int iRet = safeEngineObj.getErrorCode();
		if (iRet != 0)
			return -1;

		// The signature arrives PEM-encoded, the form signData produces, and is decoded before
		// verification.
		byte[] byteSignedData = safeEngineObj.shecaPEMDecode(byteSignedDataPem);
		iRet = safeEngineObj.getErrorCode();
		if (iRet != 0)
			return -1;

		iRet = -1;
		// Passes 3 as the second argument, the same value signData passes to shecaSignDataByte.
		int result = safeEngineObj.shecaVerifySignDataByte(byteOrignData, 3, byteSignedData, byteCeritificatePem);
		iRet = safeEngineObj.getErrorCode();
		if (iRet != 0)
			return -1;

		// This branch runs only when getErrorCode was zero, so the codes mapped here come from the
		// return value alone.
		if (result == 0) {
			return result;
		} else if (result == -2113667062) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifySignData) The Object of SafeEngine failed to be initiated.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifySignData) The Object of SafeEngine failed to be initiated.");
		} else if (result == -2113667072) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifySignData) DLL failed to be loaded.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifySignData) DLL failed to be loaded.");
		} else if (result == -2113667059) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifySignData) sign error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifySignData) sign error.");
		} else if (result == -2113667057) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifySignData) certificate error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifySignData) certificate error.");
		} else if (result == -2113667071) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifySignData) memory error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifySignData) memory error.");
		} else if (result == -5) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifySignData) The PEM certificate error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifySignData) The PEM certificate error.");
		} else if (result == -6) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(verifySignData) The antiPEM signdata error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifySignData) The antiPEM signdata error.");
		} else {
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(verifySignData) The PEM certificate error.");
		}
	}

	/**
	 * Signs originData with the private key loaded at initialisation and returns the signature
	 * PEM-encoded, the form verifySignData expects; it returns null if the signing status is
	 * non-zero.
	 */
	public byte[] signData(byte[] originData) throws SafeEngineException {
		if (safeEngineObj == null || originData == null)
			throw new SafeEngineException("safeEngObj == null||originData == null");

		byte[] signData = safeEngineObj.shecaSignDataByte(originData, 3);
		int iRet = safeEngineObj.getErrorCode();
		if (iRet != 0)
			return null;
		iRet = -1;
		signData = safeEngineObj.shecaPEMEncode(signData);
		iRet = safeEngineObj.getErrorCode();
		if (iRet == 0)
			return signData;
		else if (iRet == -2113667062) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(signData) The Object of SafeEngine failed to be initiated.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(signData) The Object of SafeEngine failed to be initiated.");
		} else if (iRet == -2113667072) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(signData) DLL failed to be loaded.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(signData) DLL failed to be loaded.");
		} else if (iRet == -2113667060) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(signData) sign error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(signData) sign error.");
		} else if (iRet == -2113667064) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(signData) certificate error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(signData) certificate error.");
		} else if (iRet == -5) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(signData) PEM certificate error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(signData) PEM certificate error.");
		} else {
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(signData) unknown error.");
		}

	}

	public byte[] getPemServerCertify() throws PropertiesException, SafeEngineException {
		// Returns serverCertUnPem without calling the engine whenever that field has been set.
		if (serverCertUnPem != null) {
			return serverCertUnPem;
		}

		String strServerCertPath = null;
		{
			StringBuffer sServerCertPath = new StringBuffer();
			// The server certificate path joins getConfigPath, then the certFile and servercert
			// values from the Cert section.
			strServerCertPath = sServerCertPath.append(SafeEngineDeal.getConfigPath()).append(File.separator)
					.append(SafeEngineDeal.getProperties("Cert", "certFile")).append(File.separator).append(SafeEngineDeal.getProperties("Cert", "servercert"))
					.toString();
		}
		// Uses the private key password stored at initialisation; the text is turned into bytes
		// with the platform default charset and cached in serverCertPem before the status is
		// checked.
		serverCertPem = safeEngineObj.shecaGetSelfCertificate(2, strServerCertPath, pwdKeyStatic).getBytes();
		int iRet = safeEngineObj.getErrorCode();
		if (iRet == 0)
			return serverCertPem;
		else
			return null;

	}

	/**
	 * Returns one certificate field chosen by i, which must be 1 to 26. Values 1 to 21 go to
	 * shecaGetCertDetail with full error mapping; 22 returns the unique ID, 23 the long from
	 * shecaGetCertValidDate as decimal text (365 becomes "365"), and 24 to 26 look up fixed OIDs.
	 */
	public String getCertifyDetailInfo(byte[] certificatePem, int i) throws SafeEngineException {
		String certInfo = null;
		int iRet = -1;
		if (certificatePem == null) {
			throw new SafeEngineException("certificatePem == null||i == null");
		}
		if (i > 26 || i < 1) {
			throw new SafeEngineException("error code!!!");
		}

		if (i < 22 && i > 0) {
			certInfo = safeEngineObj.shecaGetCertDetail(new String(certificatePem), i);
			iRet = safeEngineObj.getErrorCode();
			if (iRet == 0)
				return certInfo;
			else if (iRet == -2113667062) {
				SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(signData) The Object of SafeEngine failed to be initiated.";
				throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(signData) The Object of SafeEngine failed to be initiated.");
			} else if (iRet == -2113667072) {
				SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(signData) DLL failed to be loaded.";
				throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(signData) DLL failed to be loaded.");
			} else if (iRet == -2113667039) {
				SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(signData) read certificate detail error.";
				throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(signData) read certificate detail error.");
			} else if (iRet == -2113667063) {
				SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(signData) buffer length no enough error.";
				throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(signData) buffer length no enough error.");
			} else if (iRet == -2113667071) {
				SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(signData) memory error.";
				throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(signData) memory error.");
			} else if (iRet == -5) {
				SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(signData) The antiPEM certificate error.";
				throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(signData) The antiPEM certificate error.");
			} else {
				SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(signData) unknown error.";
				throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(signData) unknown error.");
			}
		}

		// For 22 to 26 a non-zero status does not throw; control falls through to the final
		// return, which yields whatever the call produced.
		if (i == 22) {
			certInfo = safeEngineObj.shecaGetCertUniqueID(new String(certificatePem));
			iRet = safeEngineObj.getErrorCode();
			if (iRet == 0)
				return certInfo;
		}
		if (i == 23) {
			long days = safeEngineObj.shecaGetCertValidDate(new String(certificatePem));
			certInfo = Long.toString(days);
			iRet = safeEngineObj.getErrorCode();
			if (iRet == 0)
				return certInfo;
		}
		if (i == 24) {
			certInfo = safeEngineObj.shecaGetCertInfoByOID(new String(certificatePem), "1.2.156.1.8888.176.2");
			iRet = safeEngineObj.getErrorCode();
			if (iRet == 0)
				return certInfo;
		}
		if (i == 25) {
			certInfo = safeEngineObj.shecaGetCertInfoByOID(new String(certificatePem), "1.2.156.1.8888.176.3");
			iRet = safeEngineObj.getErrorCode();
			if (iRet == 0)
				return certInfo;
		}
		if (i == 26) {
			certInfo = safeEngineObj.shecaGetCertInfoByOID(new String(certificatePem), "1.2.156.1.8888.176.4");
			iRet = safeEngineObj.getErrorCode();
			if (iRet == 0)
				return certInfo;
		}
		return certInfo;
	}

	/**
	 * Creates a fresh SecureRandom per call; nextInt covers the whole int range, so the text may
	 * be negative, for example -1234567, and is at most 11 characters long.
	 */
	public String getRandomStr() {
		SecureRandom ran = new SecureRandom();
		return Integer.toString(ran.nextInt());
	}

	/**
	 * Reads the shared static message, so under concurrent use it may come from another instance's
	 * call.
	 */
	public String getLastErrorMessage() {
		return SafeEngineDeal.errorInfo;
	}

	/**
	 * A "/" separator is treated as Unix and gets the fixed directory. Otherwise the first two
	 * characters of user.home are taken as the drive, so C:\Users\app gives
	 * C:\BJCACerts\ServerConfig.xml.
	 */
	private static String dirGetConfigFile() {
		String path = null;
		String fileSep = System.getProperty("file.separator");
		if (fileSep.equals("/")) {
			StringBuffer spath = new StringBuffer();
			path = spath.append(BJCA_CERTS_PATH_UNIX).append(File.separator).append(BJCA_CERT_INI_NAME).toString();
		} else {
			String sUserDir = System.getProperty("user.home");
			// Needs user.home to be at least two characters long, or substring throws
			// StringIndexOutOfBoundsException.
			String sDir = sUserDir.substring(0, 2);

			StringBuffer spath = new StringBuffer();
			path = spath.append(sDir).append(File.separator).append(SafeEngineDeal.BJCA_CERTS_PATH_WIN).append(File.separator)
					.append(SafeEngineDeal.BJCA_CERT_INI_NAME).toString();
		}
		return path;
	}

	/**
	 * Makes the same platform choice as dirGetConfigFile but returns only the directory; the key,
	 * chain, server certificate and CRL paths are all built under it.
	 */
	private static String getConfigPath() {
		String path = null;
		String fileSep = System.getProperty("file.separator");
		if (fileSep.equals("/")) {
			path = BJCA_CERTS_PATH_UNIX;
		} else {
			String sUserDir = System.getProperty("user.home");
			String sDir = sUserDir.substring(0, 2);

			StringBuffer spath = new StringBuffer();
			path = spath.append(sDir).append(File.separator).append(SafeEngineDeal.BJCA_CERTS_PATH_WIN).toString();

		}
		return path;
	}

	/**
	 * Loads the CRL file at getConfigPath, then crlFile, then crlName, parses certificatePem as an
	 * X.509 certificate and returns whether the CRL lists it as revoked.
	 */
	public boolean findCertInCRL(byte[] certificatePem) throws SafeEngineException {
		String strCRLPath = null;
		{
			StringBuffer sCRLPath = new StringBuffer();
			strCRLPath = sCRLPath.append(SafeEngineDeal.getConfigPath()).append(File.separator).append(SafeEngineDeal.getProperties("CRL", "crlFile"))
					.append(File.separator).append(SafeEngineDeal.getProperties("CRL", "crlName")).toString();
		}
		X509CRL crl = null;
		CertificateFactory cf = null;
		// Created before the try block, so a null certificatePem fails here with a
		// NullPointerException rather than a SafeEngineException.
		ByteArrayInputStream inCert = new ByteArrayInputStream(certificatePem);
		CertificateFactory cf1 = null;
		X509Certificate cert = null;

		try (InputStream inCRL = new FileInputStream(strCRLPath)) {
			cf = CertificateFactory.getInstance("X.509");
			crl = (X509CRL) cf.generateCRL(inCRL);
			cf1 = CertificateFactory.getInstance("X.509");
			// The X.509 CertificateFactory accepts both DER bytes and Base64 text with BEGIN and
			// END lines, so the name certificatePem does not restrict the format.
			cert = (X509Certificate) cf1.generateCertificate(inCert);
			inCert.close();
		} catch (FileNotFoundException ex) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(findCertInCRL) The X509CRL file NotFound.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(findCertInCRL) The X509CRL file NotFound.");
		} catch (CertificateException ex1) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(findCertInCRL) The GenerateCertificate error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(findCertInCRL) The GenerateCertificate error.");
		} catch (CRLException ex2) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(findCertInCRL) GenerateCRL error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(findCertInCRL) GenerateCRL error.");
		} catch (IOException ex3) {
			SafeEngineDeal.errorInfo = "CLASS(SafeEngineDeal):METHOD(findCertInCRL) X509CRL error.";
			throw new SafeEngineException("CLASS(SafeEngineDeal):METHOD(findCertInCRL) X509CRL error.");
		}

		// isRevoked matches the certificate's serial number and issuer against the CRL entries.
		if (crl.isRevoked(cert)) {
			return true;

		} else {
			return false;
		}
	}

}
