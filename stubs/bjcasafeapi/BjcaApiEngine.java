/*
 * Stand-in for bjcasafeapi.BjcaApiEngine, BJCA's native certificate security engine API,
 * which can't be had here. Written from SecurityEngine's calls; the work is done for real
 * through the JDK and BouncyCastle. Every member returns 0 on success or one of the BCA_ERR_*
 * codes below; output buffers follow the engine's rule: with out == null the needed length is
 * set and 0 returned, with a buffer too small BCA_ERR_BUFFER_TOO_SMALL.
 * Models: 3 is software certificates (PKCS#12 files). Models 1 (CSP) and 2 (PKCS#11) stand in for
 * a certificate device by a folder (the device's provider or privateDll): container X keeps
 * X-Encipherment.pfx/.der (usage 1) and X-Signature.pfx/.der (usage 2), the PIN is the .pfx password.
 */
package bjcasafeapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.DigestedData;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EncryptedData;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;

public class BjcaApiEngine
{
	public static final long BCA_VERSION = 100L;

	public static final int BCA_OK = 0;
	public static final int BCA_ERR_BAD_DATA = 0x0A000001;
	public static final int BCA_ERR_WRONG_PASSWORD = 0x0A000002;
	public static final int BCA_ERR_UNSUPPORTED = 0x0A000003;
	public static final int BCA_ERR_UNTRUSTED = 0x0A000004;
	public static final int BCA_ERR_EXPIRED = 0x0A000005;
	public static final int BCA_ERR_REVOKED = 0x0A000006;
	public static final int BCA_ERR_BAD_SIGNATURE = 0x0A000007;
	public static final int BCA_ERR_BUFFER_TOO_SMALL = 0x0A000008;
	public static final int BCA_ERR_NO_DEVICE = 0x0A000009;
	public static final int BCA_ERR_NOT_LOGGED_IN = 0x0A00000A;
	public static final int BCA_ERR_NOT_FOUND = 0x0A00000B;
	public static final int BCA_ERR_INVALID_HANDLE = 0x0A00000C;
	public static final int BCA_ERR_NETWORK = 0x0A00000D;

	private static final String[] HASHES = {null, "MD2", "MD5", "SHA1"};
	private static final String[] MODES = {null, "ECB", "CBC", "CFB", "OFB"};
	private static final SecureRandom RANDOM = new SecureRandom();

	private File device = null;
	private byte[] loggedPin = null;
	private final List<X509Certificate> trusted = new ArrayList<>();
	private final List<X509CRL> crls = new ArrayList<>();
	private final Map<Long, SymmKey> symmKeys = new HashMap<>();
	private long nextKeyObj = 1;

	private record SymmKey(long alg, long mode, byte[] key, byte[] iv) {}

	private static class Fail extends Exception {
		final int code;
		Fail(int code) {
			super("BJCA engine code " + code);
			this.code = code;
		}
	}

	private interface Job {
		byte[] run() throws Exception;
	}

	/* ---------------------------------- session and device ---------------------------------- */

	public int BCA_Initialize(int model, String provider, int logonMode, String privateDll) {
		device = null;
		loggedPin = null;
		if (model == 3)
			return BCA_OK;
		String folder = model == 2 ? privateDll : provider;
		if ((model != 1 && model != 2) || folder == null || !new File(folder).isDirectory())
			return BCA_ERR_NO_DEVICE;
		device = new File(folder);
		return BCA_OK;
	}

	public int BCA_Finalize() {
		device = null;
		loggedPin = null;
		return BCA_OK;
	}

	public int BCA_GetVersion(long[] ver) {
		ver[0] = BCA_VERSION;
		return BCA_OK;
	}

	public int BCA_Login(byte[] pin, int pinLen) {
		try {
			for (File f : devicePfxFiles())
				loadKey(Files.readAllBytes(f.toPath()), pin);
			loggedPin = pin.clone();
			return BCA_OK;
		} catch (Exception e) {
			return code(e);
		}
	}

	public int BCA_ChangePin(byte[] oldPin, int oldPinLen, byte[] newPin, int newPinLen) {
		try {
			List<File> files = devicePfxFiles();
			List<byte[]> changed = new ArrayList<>();
			for (File f : files)
				changed.add(changePass(Files.readAllBytes(f.toPath()), oldPin, newPin));
			for (int i = 0; i < files.size(); i++)
				Files.write(files.get(i).toPath(), changed.get(i));
			if (loggedPin != null)
				loggedPin = newPin.clone();
			return BCA_OK;
		} catch (Exception e) {
			return code(e);
		}
	}

	public int BCA_Pfx_ChangePass(byte[] pfx, int pfxLen, byte[] oldPin, byte[] newPin, byte[] out, long[] outLen) {
		return out(() -> changePass(copy(pfx, pfxLen), oldPin, newPin), out, outLen);
	}

	public int BCA_GetUsrCertificate(byte[] container, int containerLen, long usage, byte[] out, long[] outLen) {
		return out(() -> deviceFile(container, containerLen, usage, ".der"), out, outLen);
	}

	/* ---------------------------------- certificates ---------------------------------- */

	public int BCA_AddCertPathP7b(byte[] p7b, int p7bLen) {
		try {
			for (Object c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(p7b, 0, p7bLen)))
				trusted.add((X509Certificate) c);
			return BCA_OK;
		} catch (Exception e) {
			return code(e);
		}
	}

	public int BCA_AddCrl(byte[] crl, int crlLen) {
		try {
			crls.add((X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crl, 0, crlLen)));
			return BCA_OK;
		} catch (Exception e) {
			return code(e);
		}
	}

	public int BCA_VerifyUsrCertificate(byte[] cert, int certLen) {
		try {
			X509Certificate c = cert(cert, certLen);
			X509Certificate ca = null;
			for (X509Certificate t : trusted) {
				if (ca == null && t.getSubjectX500Principal().equals(c.getIssuerX500Principal()) && signedBy(c, t))
					ca = t;
			}
			if (ca == null)
				return BCA_ERR_UNTRUSTED;
			try {
				c.checkValidity();
			} catch (CertificateException e) {
				return BCA_ERR_EXPIRED;
			}
			for (X509CRL crl : crls) {
				if (crl.getIssuerX500Principal().equals(ca.getSubjectX500Principal()) && signedBy(crl, ca) && crl.isRevoked(c))
					return BCA_ERR_REVOKED;
			}
			return BCA_OK;
		} catch (Exception e) {
			return code(e);
		}
	}

	public int BCA_GetCertificateInfo(byte[] cert, int certLen, long infoType, byte[] out, long[] outLen) {
		return out(() -> {
			X509Certificate c = cert(cert, certLen);
			switch ((int) infoType) {
			case 1: return ("V" + c.getVersion()).getBytes();
			case 2: return c.getSerialNumber().toString(16).toUpperCase().getBytes();
			case 5: return c.getIssuerX500Principal().getName().getBytes();
			case 6: return (time(c.getNotBefore()) + "-" + time(c.getNotAfter())).getBytes();
			case 7: return c.getSubjectX500Principal().getName().getBytes();
			case 8:
			case 20: return c.getPublicKey().getEncoded();
			case 11: return time(c.getNotBefore()).getBytes();
			case 12: return time(c.getNotAfter()).getBytes();
			default: throw new Fail(BCA_ERR_UNSUPPORTED);
			}
		}, out, outLen);
	}

	public int BCA_GetCertSelfExtByOid(byte[] cert, int certLen, byte[] oid, byte[] out, long[] outLen) {
		return out(() -> {
			byte[] ext = cert(cert, certLen).getExtensionValue(new String(oid).trim());
			if (ext == null)
				throw new Fail(BCA_ERR_NOT_FOUND);
			ASN1Primitive value = ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(ext).getOctets());
			return (value instanceof ASN1String ? ((ASN1String) value).getString() : Hex.toHexString(value.getEncoded())).getBytes();
		}, out, outLen);
	}

	public int BCA_Ocsp_VerifyCertificate(byte[] address, long port, byte[] requestCert, int requestCertLen, byte[] cert, int certLen, long[] certStatus) {
		try {
			X509Certificate c = cert(cert, certLen);
			byte[] aki = AuthorityKeyIdentifier.getInstance(ASN1OctetString.getInstance(
					c.getExtensionValue(Extension.authorityKeyIdentifier.getId())).getOctets()).getKeyIdentifier();
			CertID id = new CertID(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE),
					new DEROctetString(MessageDigest.getInstance("SHA1").digest(c.getIssuerX500Principal().getEncoded())),
					new DEROctetString(aki), new ASN1Integer(c.getSerialNumber()));
			byte[] request = new OCSPReqBuilder().addRequest(new CertificateID(id)).build().getEncoded();
			byte[] response;
			try {
				HttpURLConnection con = (HttpURLConnection) new URL("http", new String(address).trim(), (int) port, "/").openConnection();
				con.setConnectTimeout(5000);
				con.setReadTimeout(10000);
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/ocsp-request");
				try (OutputStream os = con.getOutputStream()) {
					os.write(request);
				}
				response = con.getInputStream().readAllBytes();
			} catch (IOException e) {
				return BCA_ERR_NETWORK;
			}
			OCSPResp resp = new OCSPResp(response);
			if (resp.getStatus() != OCSPResp.SUCCESSFUL)
				return BCA_ERR_NETWORK;
			for (SingleResp s : ((BasicOCSPResp) resp.getResponseObject()).getResponses()) {
				if (s.getCertID().getSerialNumber().equals(c.getSerialNumber())) {
					Object status = s.getCertStatus();
					certStatus[0] = status == null ? 1 : status instanceof RevokedStatus ? 2 : 3;
					return BCA_OK;
				}
			}
			return BCA_ERR_NOT_FOUND;
		} catch (Exception e) {
			return code(e);
		}
	}

	/* ---------------------------------- random, hash, base64 ---------------------------------- */

	public int BCA_GenRandom(int len, byte[] out) {
		if (out == null || out.length < len)
			return BCA_ERR_BUFFER_TOO_SMALL;
		byte[] random = new byte[len];
		RANDOM.nextBytes(random);
		System.arraycopy(random, 0, out, 0, len);
		return BCA_OK;
	}

	public int BCA_Hash(long algId, byte[] data, int dataLen, byte[] out, long[] outLen) {
		return out(() -> hash(algId, copy(data, dataLen)), out, outLen);
	}

	public int BCA_Base64_Encode(byte[] data, int dataLen, byte[] out, long[] outLen) {
		return out(() -> Base64.getEncoder().encode(copy(data, dataLen)), out, outLen);
	}

	public int BCA_Base64_Decode(byte[] data, int dataLen, byte[] out, long[] outLen) {
		return out(() -> Base64.getDecoder().decode(new String(data, 0, dataLen, "US-ASCII").replaceAll("\\s", "")), out, outLen);
	}

	/* ---------------------------------- RSA ---------------------------------- */

	public int BCA_Pkcs1RsaPublicKeyEnc(byte[] publicKey, long publicKeyLen, byte[] data, int dataLen, byte[] out, long[] outLen) {
		return out(() -> rsa(Cipher.ENCRYPT_MODE, publicKey(publicKey, publicKeyLen), data, dataLen), out, outLen);
	}

	public int BCA_Pkcs1RsaPrivateKeyDecByPkcs12(byte[] pin, int pinLen, byte[] pfx, int pfxLen, byte[] data, int dataLen, byte[] out, long[] outLen) {
		return out(() -> rsa(Cipher.DECRYPT_MODE, loadKey(copy(pfx, pfxLen), pin), data, dataLen), out, outLen);
	}

	public int BCA_Pkcs1RsaPrivateKeyDec(byte[] container, int containerLen, long usage, byte[] pin, int pinLen, byte[] data, int dataLen, byte[] out, long[] outLen) {
		return out(() -> rsa(Cipher.DECRYPT_MODE, deviceKey(container, containerLen, usage, pin), data, dataLen), out, outLen);
	}

	public int BCA_RsaSignByPkcs12(byte[] pin, int pinLen, byte[] pfx, int pfxLen, long hashAlg, byte[] hash, int hashLen, byte[] out, long[] outLen) {
		return out(() -> sign(loadKey(copy(pfx, pfxLen), pin), hashAlg, hash, hashLen), out, outLen);
	}

	public int BCA_RsaSign(byte[] container, int containerLen, long usage, byte[] pin, int pinLen, long hashAlg, byte[] hash, int hashLen, byte[] out, long[] outLen) {
		return out(() -> sign(deviceKey(container, containerLen, usage, pin), hashAlg, hash, hashLen), out, outLen);
	}

	public int BCA_RsaVerifySign(long hashAlg, byte[] hash, int hashLen, byte[] publicKey, long publicKeyLen, byte[] sign, int signLen) {
		try {
			Signature s = Signature.getInstance("NONEwithRSA");
			s.initVerify(publicKey(publicKey, publicKeyLen));
			s.update(digestInfo(hashAlg, hash, hashLen));
			return s.verify(sign, 0, signLen) ? BCA_OK : BCA_ERR_BAD_SIGNATURE;
		} catch (Exception e) {
			return code(e);
		}
	}

	/* ---------------------------------- symmetric ---------------------------------- */

	public int BCA_CreateSymmKeyObj(long[] keyObj, long algId, long keyInfoType, long cryptoMode, byte[] key, long keyLen, byte[] iv) {
		try {
			SymmKey k = new SymmKey(algId, cryptoMode, copy(key, keyLen), iv == null ? null : iv.clone());
			cipher(k, Cipher.ENCRYPT_MODE);
			keyObj[0] = nextKeyObj++;
			symmKeys.put(keyObj[0], k);
			return BCA_OK;
		} catch (Exception e) {
			return code(e);
		}
	}

	public int BCA_SymmEncrypt(long keyObj, byte[] data, int dataLen, byte[] out, long[] outLen) {
		return out(() -> cipher(symmKey(keyObj), Cipher.ENCRYPT_MODE).doFinal(data, 0, dataLen), out, outLen);
	}

	public int BCA_SymmDecrypt(long keyObj, byte[] data, int dataLen, byte[] out, long[] outLen) {
		return out(() -> cipher(symmKey(keyObj), Cipher.DECRYPT_MODE).doFinal(data, 0, dataLen), out, outLen);
	}

	public int BCA_DestroySymmKeyObj(long keyObj) {
		return symmKeys.remove(keyObj) == null ? BCA_ERR_INVALID_HANDLE : BCA_OK;
	}

	/* ---------------------------------- PKCS#7 ---------------------------------- */

	public int BCA_Pkcs7_EncodeData(byte[] data, int dataLen, byte[] out, long[] outLen) {
		return out(() -> der(new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(copy(data, dataLen)))), out, outLen);
	}

	public int BCA_Pkcs7_DecodeData(byte[] p7, long p7Len, byte[] out, long[] outLen) {
		return out(() -> ASN1OctetString.getInstance(content(copy(p7, p7Len), CMSObjectIdentifiers.data)).getOctets(), out, outLen);
	}

	public int BCA_Pkcs7_EncodeSignedDataByP12(byte[] pfx, int pfxLen, byte[] pin, int pinLen, long hashAlg, byte[] cert, int certLen, byte[] data, int dataLen, byte[] out, long[] outLen) {
		return out(() -> signedData(loadKey(copy(pfx, pfxLen), pin), hashAlg, cert(cert, certLen), copy(data, dataLen)), out, outLen);
	}

	public int BCA_Pkcs7_EncodeSignedData(byte[] container, int containerLen, long usage, byte[] cert, int certLen, long hashAlg, byte[] data, int dataLen, byte[] out, long[] outLen) {
		return out(() -> signedData(deviceKey(container, containerLen, usage, sessionPin()), hashAlg, cert(cert, certLen), copy(data, dataLen)), out, outLen);
	}

	public int BCA_Pkcs7_DecodeSignedData(byte[] p7, int p7Len, byte[] signerCert, long[] signerCertLen, long[] digestAlg, byte[] content, long[] contentLen, byte[] sign, long[] signLen) {
		try {
			return put(openSigned(copy(p7, p7Len), digestAlg), signerCert, signerCertLen, content, contentLen, sign, signLen);
		} catch (Exception e) {
			return code(e);
		}
	}

	public int BCA_Pkcs7_EncodeEnvelopedData(byte[] data, int dataLen, byte[] cert, int certLen, long symmAlg, byte[] out, long[] outLen) {
		return out(() -> envelope(copy(data, dataLen), cert(cert, certLen), symmAlg), out, outLen);
	}

	public int BCA_Pkcs7_DecodeEnvelopedDataByP12(byte[] pfx, int pfxLen, byte[] pin, int pinLen, byte[] p7, int p7Len, byte[] out, long[] outLen) {
		return out(() -> openEnvelope(copy(p7, p7Len), loadKey(copy(pfx, pfxLen), pin)), out, outLen);
	}

	public int BCA_Pkcs7_DecodeEnvelopedData(byte[] container, int containerLen, long usage, byte[] p7, int p7Len, byte[] out, long[] outLen) {
		return out(() -> openEnvelope(copy(p7, p7Len), deviceKey(container, containerLen, usage, sessionPin())), out, outLen);
	}

	public int BCA_Pkcs7_EncodeSignAndEnvelopedDataByP12(byte[] pfx, int pfxLen, byte[] pin, int pinLen, long hashAlg, byte[] signerCert, int signerCertLen, long symmAlg, byte[] cert, int certLen, byte[] data, int dataLen, byte[] out, long[] outLen) {
		return out(() -> envelope(signedData(loadKey(copy(pfx, pfxLen), pin), hashAlg, cert(signerCert, signerCertLen), copy(data, dataLen)), cert(cert, certLen), symmAlg), out, outLen);
	}

	public int BCA_Pkcs7_EncodeSignAndEnvelopedData(byte[] container, int containerLen, long usage, byte[] signerCert, int signerCertLen, long hashAlg, long symmAlg, byte[] cert, int certLen, byte[] data, int dataLen, byte[] out, long[] outLen) {
		return out(() -> envelope(signedData(deviceKey(container, containerLen, usage, sessionPin()), hashAlg, cert(signerCert, signerCertLen), copy(data, dataLen)), cert(cert, certLen), symmAlg), out, outLen);
	}

	public int BCA_Pkcs7_DecodeSignAndEnvelopedDataByP12(byte[] p7, int p7Len, byte[] pfx, int pfxLen, byte[] pin, int pinLen, byte[] signerCert, long[] signerCertLen, long[] digestAlg, byte[] sign, long[] signLen, byte[] content, long[] contentLen) {
		try {
			byte[] signed = openEnvelope(copy(p7, p7Len), loadKey(copy(pfx, pfxLen), pin));
			return put(openSigned(signed, digestAlg), signerCert, signerCertLen, content, contentLen, sign, signLen);
		} catch (Exception e) {
			return code(e);
		}
	}

	public int BCA_Pkcs7_DecodeSignAndEnvelopedData(byte[] p7, int p7Len, byte[] container, int containerLen, long usage, byte[] signerCert, long[] signerCertLen, long[] digestAlg, byte[] sign, long[] signLen, byte[] content, long[] contentLen) {
		try {
			byte[] signed = openEnvelope(copy(p7, p7Len), deviceKey(container, containerLen, usage, sessionPin()));
			return put(openSigned(signed, digestAlg), signerCert, signerCertLen, content, contentLen, sign, signLen);
		} catch (Exception e) {
			return code(e);
		}
	}

	public int BCA_Pkcs7_EncodeEncryptedData(byte[] data, int dataLen, long algId, byte[] key, long keyLen, byte[] iv, int ivLen, byte[] out, long[] outLen) {
		return out(() -> {
			byte[] enc = cipher(new SymmKey(algId, 2, copy(key, keyLen), iv), Cipher.ENCRYPT_MODE).doFinal(data, 0, dataLen);
			AlgorithmIdentifier alg = new AlgorithmIdentifier(symmOid(algId), new DEROctetString(copy(iv, ivLen)));
			return der(new ContentInfo(CMSObjectIdentifiers.encryptedData,
					new EncryptedData(new EncryptedContentInfo(CMSObjectIdentifiers.data, alg, new DEROctetString(enc)))));
		}, out, outLen);
	}

	public int BCA_Pkcs7_DecodeEncryptedData(byte[] p7, int p7Len, long algId, byte[] key, long keyLen, byte[] iv, int ivLen, byte[] out, long[] outLen) {
		return out(() -> {
			byte[] enc = EncryptedData.getInstance(content(copy(p7, p7Len), CMSObjectIdentifiers.encryptedData))
					.getEncryptedContentInfo().getEncryptedContent().getOctets();
			return cipher(new SymmKey(algId, 2, copy(key, keyLen), iv), Cipher.DECRYPT_MODE).doFinal(enc);
		}, out, outLen);
	}

	public int BCA_Pkcs7_EncodeDigestedData(long hashAlg, byte[] data, int dataLen, byte[] out, long[] outLen) {
		return out(() -> {
			byte[] d = copy(data, dataLen);
			return der(new ContentInfo(CMSObjectIdentifiers.digestedData, new DigestedData(
					new AlgorithmIdentifier(hashOid(hashAlg), DERNull.INSTANCE),
					new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(d)), hash(hashAlg, d))));
		}, out, outLen);
	}

	public int BCA_Pkcs7_DecodeDigestedData(byte[] p7, int p7Len, long[] digestAlg, byte[] out, long[] outLen) {
		return out(() -> {
			DigestedData dd = DigestedData.getInstance(content(copy(p7, p7Len), CMSObjectIdentifiers.digestedData));
			long alg = hashId(dd.getDigestAlgorithm().getAlgorithm().getId());
			byte[] d = ASN1OctetString.getInstance(dd.getEncapContentInfo().getContent()).getOctets();
			if (!MessageDigest.isEqual(hash(alg, d), dd.getDigest()))
				throw new Fail(BCA_ERR_BAD_SIGNATURE);
			digestAlg[0] = alg;
			return d;
		}, out, outLen);
	}

	/* ---------------------------------- helpers ---------------------------------- */

	private static int out(Job job, byte[] out, long[] outLen) {
		try {
			return put(job.run(), out, outLen);
		} catch (Exception e) {
			return code(e);
		}
	}

	private static int put(byte[] data, byte[] out, long[] outLen) {
		outLen[0] = data.length;
		if (out == null)
			return BCA_OK;
		if (out.length < data.length)
			return BCA_ERR_BUFFER_TOO_SMALL;
		System.arraycopy(data, 0, out, 0, data.length);
		return BCA_OK;
	}

	/* data[i] goes to the pair outs[2i] (buffer), outs[2i+1] (length) */
	private static int put(byte[][] data, Object... outs) {
		int rc = BCA_OK;
		for (int i = 0; i < data.length; i++) {
			int r = put(data[i], (byte[]) outs[2 * i], (long[]) outs[2 * i + 1]);
			if (rc == BCA_OK)
				rc = r;
		}
		return rc;
	}

	private static int code(Exception e) {
		if (e instanceof Fail)
			return ((Fail) e).code;
		return e instanceof NoSuchAlgorithmException ? BCA_ERR_UNSUPPORTED : BCA_ERR_BAD_DATA;
	}

	private static byte[] copy(byte[] data, long len) {
		return Arrays.copyOf(data, (int) len);
	}

	private static byte[] der(ContentInfo ci) throws IOException {
		return ci.getEncoded(ASN1Encoding.DER);
	}

	private static Object content(byte[] p7, ASN1ObjectIdentifier type) throws Fail {
		ContentInfo ci = ContentInfo.getInstance(p7);
		if (!ci.getContentType().equals(type))
			throw new Fail(BCA_ERR_BAD_DATA);
		return ci.getContent();
	}

	private static String time(Date date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}

	private static X509Certificate cert(byte[] der, int len) throws CertificateException {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der, 0, len));
	}

	private static boolean signedBy(Object certOrCrl, X509Certificate ca) {
		try {
			if (certOrCrl instanceof X509CRL)
				((X509CRL) certOrCrl).verify(ca.getPublicKey());
			else
				((X509Certificate) certOrCrl).verify(ca.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	private static PublicKey publicKey(byte[] der, long len) throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(copy(der, len)));
	}

	private static String hashName(long alg) throws Fail {
		if (alg < 1 || alg >= HASHES.length)
			throw new Fail(BCA_ERR_UNSUPPORTED);
		return HASHES[(int) alg];
	}

	private static ASN1ObjectIdentifier hashOid(long alg) throws Fail {
		hashName(alg);
		return alg == 1 ? PKCSObjectIdentifiers.md2 : alg == 2 ? PKCSObjectIdentifiers.md5 : OIWObjectIdentifiers.idSHA1;
	}

	private static long hashId(String oid) throws Fail {
		for (long alg = 1; alg < HASHES.length; alg++) {
			if (hashOid(alg).getId().equals(oid))
				return alg;
		}
		throw new Fail(BCA_ERR_UNSUPPORTED);
	}

	private static byte[] hash(long alg, byte[] data) throws Exception {
		return MessageDigest.getInstance(hashName(alg)).digest(data);
	}

	private static byte[] digestInfo(long hashAlg, byte[] hash, int hashLen) throws Exception {
		return new DigestInfo(new AlgorithmIdentifier(hashOid(hashAlg), DERNull.INSTANCE), copy(hash, hashLen)).getEncoded(ASN1Encoding.DER);
	}

	private static byte[] rsa(int mode, java.security.Key key, byte[] data, int dataLen) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(mode, key);
		return c.doFinal(data, 0, dataLen);
	}

	private static byte[] sign(PrivateKey key, long hashAlg, byte[] hash, int hashLen) throws Exception {
		Signature s = Signature.getInstance("NONEwithRSA");
		s.initSign(key);
		s.update(digestInfo(hashAlg, hash, hashLen));
		return s.sign();
	}

	private static KeyStore loadStore(byte[] pfx, byte[] pin) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try {
			ks.load(new ByteArrayInputStream(pfx), new String(pin).toCharArray());
		} catch (IOException e) {
			throw new Fail(e.getCause() instanceof UnrecoverableKeyException ? BCA_ERR_WRONG_PASSWORD : BCA_ERR_BAD_DATA);
		}
		return ks;
	}

	private static PrivateKey loadKey(byte[] pfx, byte[] pin) throws Exception {
		KeyStore ks = loadStore(pfx, pin);
		for (String alias : Collections.list(ks.aliases())) {
			if (ks.isKeyEntry(alias))
				return (PrivateKey) ks.getKey(alias, new String(pin).toCharArray());
		}
		throw new Fail(BCA_ERR_BAD_DATA);
	}

	private static byte[] changePass(byte[] pfx, byte[] oldPin, byte[] newPin) throws Exception {
		KeyStore ks = loadStore(pfx, oldPin);
		KeyStore changed = KeyStore.getInstance("PKCS12");
		changed.load(null, null);
		char[] pwd = new String(newPin).toCharArray();
		for (String alias : Collections.list(ks.aliases())) {
			if (ks.isKeyEntry(alias))
				changed.setKeyEntry(alias, ks.getKey(alias, new String(oldPin).toCharArray()), pwd, ks.getCertificateChain(alias));
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		changed.store(bout, pwd);
		return bout.toByteArray();
	}

	private List<File> devicePfxFiles() throws Fail {
		File[] files = device == null ? null : device.listFiles((dir, name) -> name.endsWith(".pfx"));
		if (files == null || files.length == 0)
			throw new Fail(BCA_ERR_NO_DEVICE);
		return Arrays.asList(files);
	}

	private byte[] deviceFile(byte[] container, long containerLen, long usage, String ext) throws Exception {
		if (device == null)
			throw new Fail(BCA_ERR_NO_DEVICE);
		String name = new String(container, 0, (int) containerLen) + (usage == 1 ? "-Encipherment" : "-Signature") + ext;
		File f = new File(device, name);
		if (!f.isFile())
			throw new Fail(BCA_ERR_NOT_FOUND);
		return Files.readAllBytes(f.toPath());
	}

	private PrivateKey deviceKey(byte[] container, long containerLen, long usage, byte[] pin) throws Exception {
		return loadKey(deviceFile(container, containerLen, usage, ".pfx"), pin);
	}

	private byte[] sessionPin() throws Fail {
		if (loggedPin == null)
			throw new Fail(BCA_ERR_NOT_LOGGED_IN);
		return loggedPin;
	}

	private SymmKey symmKey(long keyObj) throws Fail {
		SymmKey k = symmKeys.get(keyObj);
		if (k == null)
			throw new Fail(BCA_ERR_INVALID_HANDLE);
		return k;
	}

	/* 100 DES, 101 3DES with 2 keys, 102 3DES with 3 keys, 104 RC2, 105 RC4; 103 SSF33 is a closed algorithm */
	private static ASN1ObjectIdentifier symmOid(long alg) throws Fail {
		if (alg == 100)
			return OIWObjectIdentifiers.desCBC;
		if (alg == 101 || alg == 102)
			return PKCSObjectIdentifiers.des_EDE3_CBC;
		if (alg == 104)
			return PKCSObjectIdentifiers.RC2_CBC;
		if (alg == 105)
			return PKCSObjectIdentifiers.rc4;
		throw new Fail(BCA_ERR_UNSUPPORTED);
	}

	private static Cipher cipher(SymmKey k, int opmode) throws Exception {
		symmOid(k.alg());
		if (k.mode() < 1 || k.mode() >= MODES.length)
			throw new Fail(BCA_ERR_UNSUPPORTED);
		String name = k.alg() == 100 ? "DES" : k.alg() == 104 ? "RC2" : k.alg() == 105 ? "ARCFOUR" : "DESede";
		byte[] key = k.key();
		if (k.alg() == 101) {
			key = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, key, 16, 8);
		}
		Cipher c = Cipher.getInstance(k.alg() == 105 ? name : name + "/" + MODES[(int) k.mode()] + (k.mode() <= 2 ? "/PKCS5Padding" : "/NoPadding"));
		if (k.alg() == 105 || k.mode() == 1)
			c.init(opmode, new SecretKeySpec(key, name));
		else
			c.init(opmode, new SecretKeySpec(key, name), new IvParameterSpec(k.iv(), 0, 8));
		return c;
	}

	private static byte[] signedData(PrivateKey key, long hashAlg, X509Certificate cert, byte[] data) throws Exception {
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder(hashName(hashAlg) + "withRSA").build(key), cert));
		g.addCertificate(new JcaX509CertificateHolder(cert));
		return g.generate(new CMSProcessableByteArray(data), true).getEncoded(ASN1Encoding.DER);
	}

	/* gives {signer certificate, content, signature} after checking the signature */
	private static byte[][] openSigned(byte[] p7, long[] digestAlg) throws Exception {
		CMSSignedData sd = new CMSSignedData(p7);
		SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder holder = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
		boolean valid;
		try {
			valid = si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder));
		} catch (CMSException e) {
			valid = false;
		}
		if (!valid)
			throw new Fail(BCA_ERR_BAD_SIGNATURE);
		digestAlg[0] = hashId(si.getDigestAlgOID());
		return new byte[][] {holder.getEncoded(), (byte[]) sd.getSignedContent().getContent(), si.getSignature()};
	}

	private static byte[] envelope(byte[] data, X509Certificate cert, long symmAlg) throws Exception {
		CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
		g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
		CMSEnvelopedData ed = g.generate(new CMSProcessableByteArray(data), new JceCMSContentEncryptorBuilder(symmOid(symmAlg)).build());
		return der(ed.toASN1Structure());
	}

	private static byte[] openEnvelope(byte[] p7, PrivateKey key) throws Exception {
		return new CMSEnvelopedData(p7).getRecipientInfos().getRecipients().iterator().next()
				.getContent(new JceKeyTransEnvelopedRecipient(key));
	}
}
