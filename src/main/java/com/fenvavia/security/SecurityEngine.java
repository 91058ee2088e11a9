/*
 * Wraps a native cryptographic engine (apiengine) behind string and byte-array methods for
 * certificate lookup and validation, RSA signing, verification and encryption, symmetric
 * encryption, hashing, Base64 and PKCS7 encoding. It works on one certificate container chosen
 * from an XML configuration under a platform-dependent root directory. The call order is:
 * construct the object, which sets the static root path; call BJ_Initial or BJ_SetContainer to
 * open the config, copy one container's fields and initialize the native engine; call BJ_Login for
 * device models; use the operations; then call BJ_Finalize. The config and apiengine fields
 * together mark the initialized state, and most operations refuse to run while either is null. In
 * the software model, keys and certificates come from pfx and der files on disk; in the other
 * models the container name is passed to the native engine.
 */
package com.fenvavia.security;

import bjcasafeapi.BjcaApiEngine;

import com.fenvavia.certconfig.manager.CertConfig;
import com.fenvavia.certconfig.valuebean.CertContainerObject;
import com.fenvavia.certconfig.valuebean.DeviceObject;
import com.fenvavia.certconfig.valuebean.TrustObject;
import com.fenvavia.security.exception.SecurityEngineException;
import com.fenvavia.security.exception.VerifyException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Holds the state of one opened configuration and one selected container. BJCAROOT_Path is static,
 * so the most recently constructed instance sets the root directory for every instance. Nearly
 * every method turns a non-zero native status into SecurityEngineException, prints it, and returns
 * null, false, 0 or an unknown status. The verification methods rethrow instead.
 */
public class SecurityEngine
{
	/**
	 * Set by initial and cleared by BJ_Finalize. Most public methods check this field and
	 * apiengine first, and throw a generic exception when either is null.
	 */
	private CertConfig config = null;
	/**
	 * Created fresh on each successful path through initial. It is nulled whenever initialization
	 * fails, so the guard in the public methods also rejects a half-initialized object whose
	 * config opened but whose device did not.
	 */
	private BjcaApiEngine apiengine = null;

	/* 初始化相关参数 */
	private int logon_mode = 1;									// 登录方式
	/**
	 * Set by getSCSModel during initialization. Until then it defaults to the software model. The
	 * software model decides whether methods read pfx and der files from disk and whether the
	 * native login and finalize calls are skipped. The field is public, so outside code can also
	 * change it.
	 */
	public int m_Iinitmodel = BCA_PROVIDER_SOFT;				// 设备类型
	/**
	 * In the software model this id is both the directory name and the file stem under Cert. In
	 * the other models its default-charset bytes are passed to every native key operation.
	 */
	private String m_container = null;							// 容器名
	private String m_uniqID = null;								// 唯一标识
	private String m_uniqIdOid = null;							// 唯一标识扩展域
	private String m_subjectname = null;						// 使用者名称
	private String m_dept = null;								// 单位名称
	private String m_issueName = null;							// 颁发者名称
	private String m_avail = null;								// 是否可用 1:可用 0:不可用
	private String m_tradeType = null;							// 交易类型
	private String m_devType = null;							// 证书设备类型
	private String m_caType = null;								// 证书颁发机构类型
	/**
	 * Taken from the container's config entry and used as the pin for pfx-based operations and for
	 * the native login. BJ_ChangePin replaces it in memory only after the pin change has
	 * succeeded.
	 */
	private String m_password = null;							// 对应容器口令
	/**
	 * Parsed with Integer.parseInt wherever it is used. Most methods treat 1 as the exchange key
	 * and any other number as the signing key; BJ_ChangePin instead checks for 2. A null or
	 * non-numeric value throws NumberFormatException, which those methods report as a generic
	 * failure.
	 */
	private String m_keyType = null;							// 密钥类型 1-加密 2-签名
	private String m_serialNumSign = null;						// 签名证书密钥序列号
	private String m_serialNumExch = null;						// 加密证书密钥序列号
	/**
	 * After initialization this and m_privateDll hold an empty string rather than null, because
	 * both are passed straight to the native initialize call.
	 */
	private String m_provider = null;							// CSP类型容器的提供者名称
	private String m_privateDll = null;							// PKCS11容器的私有接口文件名称

	/*
	 * BJC_CONFIG_PATH-根路径
	 * UNIX:/usr/BJCAROOT
	 * WINDOWS:?:/BJCAROOT
	 */
	private static String BJCAROOT_PATH_UNIX = "/usr/BJCAROOT";
	private static String BJCAROOT_PATH_WIN = "BJCAROOT";
	/**
	 * getConfigDirectory joins this name to the root, so the config file must sit directly in the
	 * root directory.
	 */
	private static String BJCA_CONFIG_NAME = "BJCA_SvrConfig.xml";

	/*
	 * BJCA_File_Path-文件根路径（/usr/BJCAROOT或?：/BJCAROOT）
	 */
	private static String BJCAROOT_Path = null;

	/**
	 * Device models returned by getSCSModel. Inside this class only SOFT changes behavior: it
	 * switches key access to pfx files on disk and skips the native login and finalize calls.
	 */
	public static final int BCA_PROVIDER_CSP = 1;
	public static final int BCA_PROVIDER_PKCS11 = 2;
	public static final int BCA_PROVIDER_SOFT = 3;
    
	public static final int BCA_UI_UNSILENTFLAG = 0;
	public static final int BCA_UI_SILENTFLAG = 1;

	/**
	 * Digest algorithm ids passed through to the native hash, sign and verify calls. SHA1_160 is
	 * the fixed choice of every sign and verify overload without a hashAlgorithmType parameter,
	 * and of the PKCS7 signing methods.
	 */
	public static final long BCA_ALGO_MD2 = 1L;
	public static final long BCA_ALGO_MD5 = 2L;
	public static final long BCA_ALGO_SHA1_160 = 3L;   
	
	/**
	 * Symmetric algorithm ids for BJS_SymmEncrypt and the PKCS7 encrypted-data methods. The
	 * envelope methods always use BCA_ALGO_3DES_3KEY.
	 */
	public static final long BCA_ALGO_DES = 100L;
	public static final long BCA_ALGO_3DES_2KEY = 101L;
	public static final long BCA_ALGO_3DES_3KEY = 102L;
	public static final long BCA_ALGO_SSF33 = 103L;
	public static final long BCA_ALGO_RC2 = 104L;
	public static final long BCA_ALGO_RC4 = 105L;
	
	public static final long BCA_ALGO_RSA = 200L;

	/**
	 * Selects which key pair of a container the native engine uses. The same values are compared
	 * with the parsed m_keyType to choose between the exchange and signing files or usages.
	 */
	public static final long BCA_KEYUSAGE_KEYEXCHANGE = 1L;
	public static final long BCA_KEYUSAGE_SIGN = 2L;

	/**
	 * Passed as cryptoMode to BCA_CreateSymmKeyObj by the symmetric methods.
	 */
	public static final long BCA_MODE_ECB = 1L;
	public static final long BCA_MODE_CBC = 2L;
	public static final long BCA_MODE_CFB = 3L;
	public static final long BCA_MODE_OFB = 4L;
	
	public static final long BCA_KEYINFO_DEV_GENERATE = 1L;
	public static final long BCA_KEYINFO_KEY = 2L;
	public static final long BCA_KEYINFO_IV = 3L;
	public static final long BCA_KEYINFO_PASSWORD_DERIVE_KEY = 4L;

	/**
	 * Ids meant for the infoType argument of BJC_GetBasicCertInfo. Other methods here pass the
	 * numeric ids 11, 12 and 20 to the same native info call directly.
	 */
	public static final long BCA_GET_CERT_VERSION = 1L;
	public static final long BCA_GET_CERT_SERIAL = 2L;
	public static final long BCA_GET_CERT_ISSUER = 5L;
	public static final long BCA_GET_CERT_VALID_TIME = 6L;
	public static final long BCA_GET_CERT_SUBJECT = 7L;
	public static final long BCA_GET_CERT_DER_PUBLIC_KEY = 8L;

	public static final long BCA_NAMETYPE_UTF8_STRING = 1L;
	public static final long BCA_NAMETYPE_NUMERIC_STRING = 2L;
	public static final long BCA_NAMETYPE_PRINTABLE_STRING = 3L;
	public static final long BCA_NAMETYPE_T61_STRING = 4L;
	public static final long BCA_NAMETYPE_VIDEOTEX_STRING = 6L;
	public static final long BCA_NAMETYPE_IA5_STRING = 7L;
	public static final long BCA_NAMETYPE_GRAPHIC_STRING = 8L;
	public static final long BCA_NAMETYPE_VISIBLE_STRING = 9L;
	public static final long BCA_NAMETYPE_GENERAL_STRING = 10L;
	public static final long BCA_NAMETYPE_UNIVERSAL_STRING = 11L;
	public static final long BCA_NAMETYPE_BMP_STRING = 12L;

	/**
	 * Values BJC_OCSP_VerifyUsrCertificate can return. UNKNOWN is also what it returns for every
	 * kind of failure.
	 */
	public static final long OCSP_CERTSTATUS_GOOD = 1L;
	public static final long OCSP_CERTSTATUS_REVOKED = 2L;
	public static final long OCSP_CERTSTATUS_UNKNOWN = 3L;

	/******************************************************************************************
	 * 
	 * 
	 * 										公开函数
	 * 
	 * 
	 ******************************************************************************************/

	public boolean BJ_Initial()										// 初始化安全服务组件（按默认证书初始化）
	{
		// Picks the first available container from a freshly opened config. Returns false, leaving
		// apiengine null, if the config, the container, the device or the native initialize fails.
		return initial();
	}

	public boolean BJ_Initial(String container)						// 初始化安全服务组件（按指定证书初始化）
	{
		// Unlike the default form, this reuses an already opened config and only looks up the
		// named container.
		return initial(container);
	}

	public boolean BJ_SetContainer(String container)				// 更换证书 
	{
		// Finalizing first closes the native session and nulls config, so initial then reopens the
		// configuration. If finalize fails, both fields keep their values; initial reuses that
		// config and replaces apiengine. The finalize result is not returned.
		this.BJ_Finalize();
		return initial(container);
	}

	public boolean BJ_Finalize() 									// 释放安全服务组件
	{
		boolean succ = true;
		try {
			// Returns true when nothing was initialized, so calling BJ_Finalize twice, or before
			// BJ_Initial, is harmless.
			if (config == null || apiengine == null)
				return true;

			// The software model made no native login, so the native finalize is skipped for it.
			if (m_Iinitmodel != BCA_PROVIDER_SOFT) {
				int execflag = apiengine.BCA_Finalize();
				if (execflag != 0){
					throw new SecurityEngineException(execflag);
				}
			}
			// Reached only when finalize succeeded or was skipped. After a native error both
			// fields stay set, so the object still passes the initialization guard.
			config = null;
			apiengine = null;
		} catch (SecurityEngineException see) {
			succ = false;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			succ = false;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return succ;
	}

	public boolean BJ_Login() 										// 验证口令（Pin码）
	{
		boolean succ = true;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");

			// Only the device models need a native login. In the software model BJ_Login returns
			// true without calling the engine, because pfx operations take the pin on every call.
			if (m_Iinitmodel != BCA_PROVIDER_SOFT){
				succ = this.loginServerDevice();
			}

		} catch (SecurityEngineException see) {
			succ = false;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			succ = false;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return succ;
	}

	public boolean BJ_ChangePin(String oldPin, String newPin) 		// 修改用户口令（Pin码）
	{
		boolean succ = true;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");

			// Both pins are encoded with the platform default charset, the same encoding the other
			// methods use for m_password.
			byte[] boldPin = oldPin.getBytes();
			byte[] bnewPin = newPin.getBytes();

			// In the software model the pin protects the pfx files, so changing it means
			// re-encrypting the exchange pfx and, for signing containers, also the signing pfx,
			// then writing them back to disk.
			if (m_Iinitmodel == BCA_PROVIDER_SOFT){
				int keyUsage = Integer.parseInt(m_keyType);
				String pfxpath = null;
				String signpfxpath = null;
				pfxpath = getDiskExchPfx(m_container);
				byte bpfx[] = this.readFile(pfxpath);
				byte[] exchpfx = null;
				// The exchange pfx uses a single call with a fixed 4096-byte output buffer instead
				// of the size-query pair used elsewhere; infoLen[0] reports how many bytes were
				// filled.
				byte[] binfo = new byte[4096];
				long[] infoLen = new long[1];
				int execflag = apiengine.BCA_Pfx_ChangePass(bpfx,bpfx.length,boldPin,bnewPin,binfo,infoLen);
				if( execflag != 0){
					throw new SecurityEngineException(execflag);
				}else{
					// Trims the 4096-byte buffer to the reported length, so only the new pfx bytes
					// are written later.
					byte[] sdata = new byte[(int)infoLen[0]];
					System.arraycopy(binfo, 0, sdata, 0, (int)infoLen[0]);
					exchpfx = sdata;
				}
				// Only a key type of exactly 2 also rewrites the signing pfx. That file is written
				// here, before the exchange pfx, and bpfx keeps its original bytes for the restore
				// below.
				if(keyUsage == BCA_KEYUSAGE_SIGN){
					signpfxpath = getDiskSignPfx(m_container);
					bpfx = this.readFile(signpfxpath);
					binfo = null;
					infoLen = new long[1];
					// The first call gets a null buffer so that only infoLen is filled. The buffer
					// is then allocated at that size for the second call.
					execflag = apiengine.BCA_Pfx_ChangePass(bpfx,bpfx.length,boldPin,bnewPin,binfo,infoLen);
					if(execflag == 0)
					{
						binfo = new byte[(int)infoLen[0]];
						execflag = apiengine.BCA_Pfx_ChangePass(bpfx,bpfx.length,boldPin,bnewPin,binfo,infoLen);
					}
					if(execflag != 0){
						throw new SecurityEngineException(execflag);
					}else{
						byte[] sdata = new byte[(int)infoLen[0]];
						System.arraycopy(binfo, 0, sdata, 0, (int)infoLen[0]);
						this.writeFile(sdata, signpfxpath);
					}
				}
				// The exchange pfx is written last. If that write throws, the signing pfx, which
				// was already rewritten, gets its original bytes back from bpfx, so both files
				// keep the old pin. The exception is then rethrown and the method returns false.
				try {
					this.writeFile(exchpfx, pfxpath);
				} catch (Exception e) {
					if (signpfxpath != null)
						this.writeFile(bpfx, signpfxpath);
					throw e;
				}
			}else{
				int execflag = apiengine.BCA_ChangePin(boldPin,boldPin.length,bnewPin,bnewPin.length);
				if (execflag != 0){
					throw new SecurityEngineException(execflag);
				}
			}

			// Updated only after the device or the files accepted the new pin, so a failed change
			// leaves the old pin in use.
			m_password = newPin;

			// Persists the new pin so later initializations use it. If the container is no longer
			// in the config, only the in-memory pin changes and nothing is saved.
			CertContainerObject certcon = config.getCertContainerById(m_container);
			if (certcon != null) {
				certcon.setPassword(newPin);
				config.appendCertContainer(certcon);
				config.save();
			}

		} catch (SecurityEngineException see) {
			succ = false;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			succ = false;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return succ;
	}

	public String BJ_GetVersion() 									// 获取版本号
	{
		String version = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			long[] ver = new long[1];
			// The number is turned into a string and printed to standard output before the status
			// is checked. A non-zero status still ends in a null return.
			int execflag = apiengine.BCA_GetVersion(ver);
			System.out.println("Ver:");
			System.out.println(ver[0]);
			version = String.valueOf(ver[0]);
			if( execflag != 0){
				throw new SecurityEngineException(execflag);
			}

		} catch (SecurityEngineException see) {
			version = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			version = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Soft mode reads the exchange der file from disk; the other models ask the native engine. A
	 * missing or empty file makes readFile return null, and the later length access then fails
	 * into the generic handler, giving null.
	 */
	public String BJC_GetExchCertificate() 							// 获取当前容器的加密证书，使用Base64编码
	{
		String strcert = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			byte[] certificate = null;
			long[] certificateLen = new long[1];
			if (m_Iinitmodel == BCA_PROVIDER_SOFT){
				String derpath = getDiskExchCert(m_container);
				certificate = this.readFile(derpath);
			}else{
				// Size-query pattern used throughout the class: the first call passes the
				// still-null buffer so that only certificateLen[0] is filled, then a buffer of
				// that size is allocated and the same call repeated. A failing first call skips
				// the second, and its status is reported.
				int execflag = apiengine.BCA_GetUsrCertificate(m_container.getBytes(),m_container.getBytes().length,BCA_KEYUSAGE_KEYEXCHANGE,certificate,certificateLen);
				if (execflag == 0) {
					certificate = new byte[(int) certificateLen[0]];
					execflag = apiengine.BCA_GetUsrCertificate(m_container.getBytes(),m_container.getBytes().length,BCA_KEYUSAGE_KEYEXCHANGE,certificate,certificateLen);
				}
				if (execflag != 0)
					throw new SecurityEngineException(execflag);
			}
			// Encodes the whole array. A failed encode returns null, which this method then
			// returns as is.
			strcert = this.BJS_EncodeBase64(certificate, certificate.length);
		} catch (SecurityEngineException see) {
			strcert = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			strcert = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return strcert;
	}

	/**
	 * Same lookup as BJC_GetExchCertificate, but it returns the raw DER bytes instead of Base64.
	 */
	public byte[] BJC_GetExchCertificateBytes() 					// 获取当前容器的加密证书
	{
		byte[] certificate = null;
		long[] certificateLen = new long[1];
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			if (m_Iinitmodel == BCA_PROVIDER_SOFT){
				String derpath = getDiskExchCert(m_container);
				certificate = this.readFile(derpath);
			}else{
				int execflag = apiengine.BCA_GetUsrCertificate(m_container.getBytes(),m_container.getBytes().length,BCA_KEYUSAGE_KEYEXCHANGE,certificate,certificateLen);
				if (execflag == 0) {
					certificate = new byte[(int) certificateLen[0]];
					execflag = apiengine.BCA_GetUsrCertificate(m_container.getBytes(),m_container.getBytes().length,BCA_KEYUSAGE_KEYEXCHANGE,certificate,certificateLen);
				}
				if (execflag != 0)
					throw new SecurityEngineException(execflag);
			}
		} catch (SecurityEngineException see) {
			certificate = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			certificate = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return certificate;
	}

	public String BJC_GetSignCertificate() 							// 获取当前容器的签名证书，使用Base64编码
	{
		String strcert = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			// Only a key type of 1 maps to the exchange usage. For example, "2" and "3" both map
			// to the signing usage, and a container with key type 1 returns its exchange
			// certificate instead.
			long keyUsage = Integer.parseInt(m_keyType) == BCA_KEYUSAGE_KEYEXCHANGE ? BCA_KEYUSAGE_KEYEXCHANGE : BCA_KEYUSAGE_SIGN;
			if(keyUsage == BCA_KEYUSAGE_KEYEXCHANGE)
			{
				strcert = this.BJC_GetExchCertificate();
				return strcert;
			}
			byte[] certificate = null;
			long[] certificateLen = new long[1];
			if (m_Iinitmodel == BCA_PROVIDER_SOFT){
				String derpath = getDiskSignCert(m_container);
				certificate = this.readFile(derpath);
			}else{
				int execflag = apiengine.BCA_GetUsrCertificate(m_container.getBytes(),m_container.getBytes().length,BCA_KEYUSAGE_SIGN,certificate,certificateLen);
				if (execflag == 0) {
					certificate = new byte[(int) certificateLen[0]];
					execflag = apiengine.BCA_GetUsrCertificate(m_container.getBytes(),m_container.getBytes().length,BCA_KEYUSAGE_SIGN,certificate,certificateLen);
				}
				if (execflag != 0)
					throw new SecurityEngineException(execflag);
			}
			strcert = this.BJS_EncodeBase64(certificate, certificate.length);
		} catch (SecurityEngineException see) {
			strcert = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			strcert = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return strcert;
	}

	/**
	 * Byte-array form of BJC_GetSignCertificate with the same key-type fallback. BJE_Pkcs7Sign and
	 * BJE_Pkcs7EncodeSignAndEnvelope use it for their certificate in the device models.
	 */
	public byte[] BJC_GetSignCertificateBytes() 					// 获取当前容器的签名证书
	{
		byte[] certificate = null;
		long[] certificateLen = new long[1];
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			long keyUsage = Integer.parseInt(m_keyType) == BCA_KEYUSAGE_KEYEXCHANGE ? BCA_KEYUSAGE_KEYEXCHANGE : BCA_KEYUSAGE_SIGN;
			if(keyUsage == BCA_KEYUSAGE_KEYEXCHANGE)
			{
				certificate = this.BJC_GetExchCertificateBytes();
				return certificate;
			}
			if (m_Iinitmodel == BCA_PROVIDER_SOFT){
				String derpath = getDiskSignCert(m_container);
				certificate = this.readFile(derpath);
			}else{
				int execflag = apiengine.BCA_GetUsrCertificate(m_container.getBytes(),m_container.getBytes().length,BCA_KEYUSAGE_SIGN,certificate,certificateLen);
				if (execflag == 0) {
					certificate = new byte[(int) certificateLen[0]];
					execflag = apiengine.BCA_GetUsrCertificate(m_container.getBytes(),m_container.getBytes().length,BCA_KEYUSAGE_SIGN,certificate,certificateLen);
				}
				if (execflag != 0)
					throw new SecurityEngineException(execflag);
			}
		} catch (SecurityEngineException see) {
			certificate = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			certificate = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return certificate;
	}

	/*
	 * 验证用户证书
	 * 成功：返回true    证书有效  失败：证书无效        
	 * SecurityEngineException 组件内部错误，详见SecurityEngineException 
	 * VerifyException 组件外部错误，详见VerifyException 
	 * usrCert-BASE64编码的DER编码证书
	 */
	public boolean BJC_VerifyUsrCertificate(String usrCert) throws SecurityEngineException, VerifyException 
	{
		// If decoding fails, the null array reaches the byte[] overload. Its length access then
		// throws, and the failure surfaces as VerifyException.
		byte busrcert[] = this.BJS_DecodeBase64(usrCert);
		return this.BJC_VerifyUsrCertificate(busrcert);
	}

	public int BJC_CheckCertValidaty(String usrCert,String sDate)
	{
		// A return of 0 can mean either an error or an end date on the comparison day.
		byte busrcert[] = this.BJS_DecodeBase64(usrCert);
		return this.BJC_CheckCertValidaty(busrcert,sDate);
	}

	/*
	 * 验证用户证书
	 * 成功：返回true    证书有效  失败：证书无效        
	 * SecurityEngineException 组件内部错误，详见SecurityEngineException 
	 * VerifyException 组件外部错误，详见VerifyException 
	 * usrCert-DER编码的用户证书
	 */
	public boolean BJC_VerifyUsrCertificate(byte[] usrCert) throws SecurityEngineException, VerifyException {
		// The result is true whenever this returns at all: every failure, including an empty trust
		// list, leaves by a thrown exception.
		boolean retValue = true;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");

			/* 逐个信任CA验证 */
			int execflag = 0;
			// Tries each configured trusted CA in list order. For each one it first gives the
			// engine that CA's p7b chain and CRL from the Trust directory, keyed by the trust
			// object's id, then attempts verification.
			List trustlist = config.getAllTrust();
			// With no trusted CA configured, verification cannot succeed, so this is reported as a
			// VerifyException with that message.
			if (trustlist.isEmpty())
				throw new Exception("没有配置信任CA！");
			for (int i = 0; i < trustlist.size(); i++) {
				/* 获取p7b及crl */
				TrustObject otrust = (TrustObject) trustlist.get(i);
				String caType = otrust.getId();
				String p7bpath = getTrustP7b(caType);
				String crlpath = getTrustCrl(caType);
				File p7bfile = new File(p7bpath);
				File crlfile = new File(crlpath);
				// Missing p7b or CRL files are skipped; verification is still attempted for that
				// CA.
				if(p7bfile.exists())
				{
					byte bp7b[] = readFile(p7bpath);
					apiengine.BCA_AddCertPathP7b(bp7b,bp7b.length);
				}
				if(crlfile.exists())
				{
					byte bcrl[] = readFile(crlpath);
					apiengine.BCA_AddCrl(bcrl,bcrl.length);
				}

				/* 验证证书 */
				execflag = apiengine.BCA_VerifyUsrCertificate(usrCert,usrCert.length);
				// Stops at the first CA that accepts the certificate, so later CAs' files are not
				// loaded.
				if (execflag == 0) {
					break;
				}
			}
			// When every CA rejects the certificate, the status from the last CA in list order is
			// the one reported.
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
		} catch (SecurityEngineException see) {
			retValue = false;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
			// Rethrown so that callers see an invalid certificate as an exception carrying the
			// native code, not as a false return.
			throw see;
		} catch (Exception e) {
			retValue = false;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
			// Wraps non-native failures, such as the missing-initialization guard, the empty trust
			// list or a null array, in VerifyException with the original message.
			throw new VerifyException(e.getMessage());
		}

		return retValue;
	}

	/**
	 * Returns the signed number of whole days from the comparison date to the certificate's end
	 * date, or 0 on any failure. It reads two date strings with native info ids 11 and 12 and
	 * parses the first eight characters of each as year, month and day.
	 */
	public int BJC_CheckCertValidaty(byte[] usrCert,String sDate)
	{
		int iDate = 0;
		try{
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");

			byte[] binfo = null;
			long[] infoLen = new long[1];
			String strdatefrom = null;
			String strdateto = null;
			// The string returned for id 11 must start with eight digits in year, month, day
			// order, or the substring and parse calls below throw.
			int execflag = apiengine.BCA_GetCertificateInfo(usrCert,usrCert.length,11,binfo,infoLen);
			if(execflag == 0)
			{
				binfo = new byte[(int)infoLen[0]];
				execflag = apiengine.BCA_GetCertificateInfo(usrCert,usrCert.length,11,binfo,infoLen);
				strdatefrom = new String(binfo);
			}
			// sDate must use the same yyyy/MM/dd pattern. A null or empty sDate means the current
			// time, including the time of day.
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd");
			Date compDate = null;
			if(sDate == null || sDate.equals(""))
			{
				compDate = new Date();
			}
			else
			{
				compDate = dateformat.parse(sDate);
			}
			Date datefrom = dateformat.parse(strdatefrom.substring(0,4) + "/" + strdatefrom.substring(4,6) + "/" + strdatefrom.substring(6,8));
			execflag = apiengine.BCA_GetCertificateInfo(usrCert,usrCert.length,12,binfo,infoLen);
			if(execflag == 0)
			{
				binfo = new byte[(int)infoLen[0]];
				execflag = apiengine.BCA_GetCertificateInfo(usrCert,usrCert.length,12,binfo,infoLen);
				strdateto = new String(binfo);
			}
			// The end date is built from the id 12 string in the same way and lands at midnight at
			// the start of that day.
			Date dateto = dateformat.parse(strdateto.substring(0,4) + "/" + strdateto.substring(4,6) + "/" + strdateto.substring(6,8));
			// Milliseconds divided by 86,400,000 per day, truncated toward zero. For example, with
			// the current time at noon and an end date ten days later at midnight, 9.5 days become
			// 9. After expiry the result is negative.
			long ldate = (dateto.getTime() - compDate.getTime())/ 86400000;
			iDate = (int)ldate;
			// The status is checked only after the arithmetic. A native failure still resets the
			// result to 0 in the handler.
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
		}catch(SecurityEngineException see) {
			iDate = 0;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			iDate = 0;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return iDate;
	}
	
	/*
	 * OCSP验证证书
	 * 成功返回
	 * long OCSP_CERTSTATUS_GOOD=1L; //证书有效
	 * long OCSP_CERTSTATUS_REVOKED=2L; //证书已注销
	 * long OCSP_CERTSTATUS_UNKNOWN=3L; //证书未知
     *
	 * 失败：返回OCSP_CERTSTATUS_UNKNOWN        
	 * ocspServerIpAddress-OCSP服务器地址
	 * ocspServerPort-OCSP服务器端口
	 * derRequestCert-请求方证书（DER编码）
	 * needVerifedCert-待验证证书（DER编码）
	 */
	public long BJC_OCSP_VerifyUsrCertificate(String ocspServerIpAddress,long ocspServerPort,byte[] derRequestCert,byte[] needVerifedCert) {
		// UNKNOWN is both the default and the value set on every failure, so callers cannot tell
		// an engine or network error from a certificate the responder does not know.
		long lcertstatus = OCSP_CERTSTATUS_UNKNOWN;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			long[] certStatus = new long[1];
			// The server address is sent as default-charset bytes. Both certificates must be DER,
			// and their lengths come from the arrays themselves.
			int execflag = apiengine.BCA_Ocsp_VerifyCertificate(ocspServerIpAddress.getBytes(),ocspServerPort,derRequestCert,derRequestCert.length,needVerifedCert,needVerifedCert.length,certStatus);
			// Copied before the status check. A non-zero status overwrites it with UNKNOWN in the
			// handler.
			lcertstatus = certStatus[0];
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
		} catch (SecurityEngineException see) {
			lcertstatus = OCSP_CERTSTATUS_UNKNOWN;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			lcertstatus = OCSP_CERTSTATUS_UNKNOWN;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return lcertstatus;
	}
	
	/*
	 * 获取当前信任证书支持的证书CA标识及CA唯一标识对应的扩展oid信息
	 * 成功返回CA唯一标识对应的扩展OID
	 * 失败返回null
	 * caId-CA标识
	 */
	public String BJC_GetUniqIdOidByCAId(String caId) {
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			// Linear scan over the trusted CAs. The first one whose id equals caId, a
			// case-sensitive match, supplies the result; no match returns null.
			List trustlist = config.getAllTrust();
			for (int i = 0; i < trustlist.size(); i++) {
				TrustObject otrust = (TrustObject) trustlist.get(i);
				String caType = otrust.getId();
				if(caType != null && caType.equals(caId))
				{
					sdata = otrust.getUniqIdOid();
					return sdata;
				}
			}
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}
	
	
	/*
	 * 获取用户证书的基本信息项
	 * 返回具体数据
	 * Version-1        版本
	 * Serial-2         序列
	 * Issuer-5         颁发者
	 * Validity-6       有效期
	 * Subject-7        使用者
	 * 
	 * usrCert-DER编码的用户证书
	 * infoType-需要获取的证书域
	 */
	public String BJC_GetBasicCertInfo(byte[] usrCert, long infoType) {
		// infoType is passed straight to the engine, so any id the engine accepts works, not only
		// the documented ones. The bytes become a string in the default charset, trimmed to the
		// reported length.
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			byte[] binfo = null;
			long[] infoLen = new long[1];

			int execflag = apiengine.BCA_GetCertificateInfo(usrCert,
					usrCert.length, infoType, binfo, infoLen);
			if (execflag == 0) {
				binfo = new byte[(int) infoLen[0]];
				execflag = apiengine.BCA_GetCertificateInfo(usrCert,
						usrCert.length, infoType, binfo, infoLen);
				sdata = new String(binfo,0,(int)infoLen[0]);
			}
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * 获取用户证书的基本信息项
	 * 返回具体数据
	 * Version-1        版本
	 * Serial-2         序列
	 * Issuer-5         颁发者
	 * Validity-6       有效期
	 * Subject-7        使用者
	 * 
	 * usrCert-BASE64编码的用户证书
	 * infoType-需要获取的证书域
	 */
	public String BJC_GetBasicCertInfo(String usrCert, long infoType) {
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			// A failed decode gives null, and the length access then fails into the generic
			// handler, so the method returns null.
			byte[] busrCert = this.BJS_DecodeBase64(usrCert);
			byte[] binfo = null;
			long[] infoLen = new long[1];

			int execflag = apiengine.BCA_GetCertificateInfo(busrCert,busrCert.length, infoType, binfo, infoLen);
			if (execflag == 0) {
				binfo = new byte[(int) infoLen[0]];
				execflag = apiengine.BCA_GetCertificateInfo(busrCert,busrCert.length, infoType, binfo, infoLen);
				sdata = new String(binfo,0,(int)infoLen[0]);
			}
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * 获取证书中各扩展项的信息
	 * 返回具体数据
	 * 
	 * usrCert-DER编码的用户证书
	 * infoID-需要获取的扩展项OID
	 */
	public String BJC_GetExtCertInfo(byte[] usrCert, String infoID) 
	{
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			byte[] binfo = null;
			long[] infoLen = new long[1];

			// The OID is sent as the bytes of its string form. The extension value comes back as
			// bytes and is turned into a default-charset string.
			int execflag = apiengine.BCA_GetCertSelfExtByOid(usrCert,usrCert.length,infoID.getBytes(),binfo,infoLen);
			if (execflag == 0) {
				binfo = new byte[(int) infoLen[0]];
				execflag = apiengine.BCA_GetCertSelfExtByOid(usrCert,usrCert.length,infoID.getBytes(),binfo,infoLen);
				sdata = new String(binfo,0,(int)infoLen[0]);
			}
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * 获取证书中各扩展项的信息
	 * 返回具体数据
	 * 
	 * usrCert-BASE64编码的用户证书
	 * infoID-需要获取的扩展项OID
	 */
	public String BJC_GetExtCertInfo(String usrCert, String infoID) 
	{
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			// Same as the DER overload after Base64 decoding; an undecodable certificate yields
			// null.
			byte[] busrCert = this.BJS_DecodeBase64(usrCert);
			byte[] binfo = null;
			long[] infoLen = new long[1];

			int execflag = apiengine.BCA_GetCertSelfExtByOid(busrCert,busrCert.length,infoID.getBytes(),binfo,infoLen);
			if (execflag == 0) {
				binfo = new byte[(int) infoLen[0]];
				execflag = apiengine.BCA_GetCertSelfExtByOid(busrCert,busrCert.length,infoID.getBytes(),binfo,infoLen);
				sdata = new String(binfo,0,(int)infoLen[0]);
			}
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * 生成随机数
	 * 成功：返回BASE64编码的随机数      
	 * len-随机数长度
	 */
	public String BJK_GenRandom(int len) 
	{
		String srandom = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			// The buffer has exactly len bytes. A negative len throws NegativeArraySizeException,
			// which the generic handler turns into null.
			byte[] random = new byte[len];

			int execflag = apiengine.BCA_GenRandom(len, random);
			if (execflag != 0) 
			{
				throw new SecurityEngineException(execflag);
			}
			srandom = this.BJS_EncodeBase64(random, random.length);
		} catch (SecurityEngineException see) {
			srandom = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			srandom = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return srandom;
	}

	/*
	 * 使用非对称密钥加密，使用BASE64编码结果
	 * 成功返回BASE64编码数据      
	 * toBeEncryptedBlob-待加密数据
	 * cert-DER编码证书
	 */
	public String BJK_RsaEncrypt(String toBeEncryptedBlob, byte[] cert) 
	{
		// Takes native info id 20 from the recipient certificate and passes those bytes, with
		// their length, as the first arguments of the PKCS1 public-key encryption. It then
		// encrypts the default-charset bytes of the text and Base64-encodes the reported output
		// length.
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			byte[] binfo = null;
			long[] infoLen = new long[1];

			// Size query for info id 20. Both calls must succeed before encryption is attempted.
			int execflag = apiengine.BCA_GetCertificateInfo(cert, cert.length,
					20L, binfo, infoLen);
			if (execflag == 0) {
				binfo = new byte[(int) infoLen[0]];
				execflag = apiengine.BCA_GetCertificateInfo(cert, cert.length,
						20L, binfo, infoLen);
			}

			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}

			byte[] outData = null;
			long[] outDataLen = new long[1];
			// Same two-pass pattern: the null outData asks only for the needed size, and the
			// second call fills the allocated buffer.
			execflag = apiengine.BCA_Pkcs1RsaPublicKeyEnc(binfo, infoLen[0],
					toBeEncryptedBlob.getBytes(), toBeEncryptedBlob.getBytes().length,
					outData, outDataLen);
			if (execflag == 0) {
				outData = new byte[(int) outDataLen[0]];
				execflag = apiengine.BCA_Pkcs1RsaPublicKeyEnc(binfo,
						infoLen[0], toBeEncryptedBlob.getBytes(),
						toBeEncryptedBlob.getBytes().length, outData, outDataLen);
			}

			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
			// Only the reported length is encoded, in case the engine fills less than the
			// allocated size.
			sdata = this.BJS_EncodeBase64(outData, (int) outDataLen[0]);
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * 使用非对称密钥加密，使用BASE64编码结果
	 * 成功返回BASE64编码数据      
	 * toBeEncryptedBlob-待加密数据
	 * cert-BASE64编码的DER编码证书
	 */
	public String BJK_RsaEncrypt(String toBeEncryptedBlob, String cert) {
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			// Same as the DER overload after decoding the certificate from Base64.
			byte[] bcert = this.BJS_DecodeBase64(cert);
			byte[] binfo = null;
			long[] infoLen = new long[1];

			int execflag = apiengine.BCA_GetCertificateInfo(bcert,bcert.length,
					20L, binfo, infoLen);
			if (execflag == 0) {
				binfo = new byte[(int) infoLen[0]];
				execflag = apiengine.BCA_GetCertificateInfo(bcert, bcert.length,
						20L, binfo, infoLen);
			}

			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}

			byte[] outData = null;
			long[] outDataLen = new long[1];
			execflag = apiengine.BCA_Pkcs1RsaPublicKeyEnc(binfo, infoLen[0],
					toBeEncryptedBlob.getBytes(), toBeEncryptedBlob.getBytes().length,
					outData, outDataLen);
			if (execflag == 0) {
				outData = new byte[(int) outDataLen[0]];
				execflag = apiengine.BCA_Pkcs1RsaPublicKeyEnc(binfo, infoLen[0],
						toBeEncryptedBlob.getBytes(), toBeEncryptedBlob.getBytes().length,
						outData, outDataLen);
			}

			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
			sdata = this.BJS_EncodeBase64(outData, (int) outDataLen[0]);
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;

	}

	/*
	 * 使用非对称密钥加密，返回加密结果字节数组
	 * 成功返回加密后数据      
	 * toBeEncryptedBlob-待加密数据
	 * cert-DER编码证书
	 */
	public byte[] BJK_RsaEncryptBytes(String toBeEncryptedBlob, byte[] cert) 
	{
		// Same steps as BJK_RsaEncrypt, but it returns the ciphertext bytes, copied into an array
		// of exactly the reported length, instead of Base64.
		byte[] sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			byte[] binfo = null;
			long[] infoLen = new long[1];

			int execflag = apiengine.BCA_GetCertificateInfo(cert, cert.length, 20L, binfo, infoLen);
			if (execflag == 0) {
				binfo = new byte[(int) infoLen[0]];
				execflag = apiengine.BCA_GetCertificateInfo(cert, cert.length, 20L, binfo, infoLen);
			}

			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}

			byte[] outData = null;
			long[] outDataLen = new long[1];
			execflag = apiengine.BCA_Pkcs1RsaPublicKeyEnc(binfo, infoLen[0],
					toBeEncryptedBlob.getBytes(), toBeEncryptedBlob.getBytes().length,
					outData, outDataLen);
			if (execflag == 0) {
				outData = new byte[(int) outDataLen[0]];
				execflag = apiengine.BCA_Pkcs1RsaPublicKeyEnc(binfo,
						infoLen[0], toBeEncryptedBlob.getBytes(),
						toBeEncryptedBlob.getBytes().length, outData, outDataLen);
			}

			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
			sdata = new byte[(int)outDataLen[0]];
			System.arraycopy(outData,0,sdata,0,(int)outDataLen[0]);
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
			
	}

	/*
	 * 使用非对称密钥解密
	 * 成功返回解密后数据      
	 * encryptedBlob-BASE64编码待解密数据
	 */
	public String BJK_RsaDecrypt(String encryptedBlob) {
		// Always decrypts with the exchange key. In soft mode that key is the exchange pfx opened
		// with m_password; in the device models it is the container's key-exchange pair. The
		// plaintext is returned as a default-charset string.
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");

			byte[] bdecodeBlob = this.BJS_DecodeBase64(encryptedBlob);
			byte[] outData = null;
			long[] outDataLen = new long[1];
			int execflag = 0;

			// Soft mode re-reads the pfx on every call, so replacing the file on disk takes effect
			// without reinitializing.
			if (m_Iinitmodel == BCA_PROVIDER_SOFT) {
				String pfxpath = getDiskExchPfx(m_container);
				byte[] bpfx = this.readFile(pfxpath);
				execflag = apiengine.BCA_Pkcs1RsaPrivateKeyDecByPkcs12(
						m_password.getBytes(), m_password.getBytes().length, bpfx,
						bpfx.length, bdecodeBlob, bdecodeBlob.length, outData,
						outDataLen);
				if (execflag == 0) {
					outData = new byte[(int) outDataLen[0]];
					execflag = apiengine.BCA_Pkcs1RsaPrivateKeyDecByPkcs12(
							m_password.getBytes(), m_password.getBytes().length, bpfx,
							bpfx.length, bdecodeBlob, bdecodeBlob.length,
							outData, outDataLen);
				}

				if (execflag != 0) {
					throw new SecurityEngineException(execflag);
				}
				// Converting with the default charset means plaintext bytes that are not valid in
				// that charset are replaced, so binary plaintext does not round-trip through this
				// method.
				sdata = new String(outData, 0, (int) outDataLen[0]);
			} else {
				execflag = apiengine.BCA_Pkcs1RsaPrivateKeyDec(
						m_container.getBytes(), m_container.getBytes().length, BCA_KEYUSAGE_KEYEXCHANGE,
						m_password.getBytes(), m_password.getBytes().length,
						bdecodeBlob, bdecodeBlob.length, outData, outDataLen);
				if (execflag == 0) {
					outData = new byte[(int) outDataLen[0]];
					execflag = apiengine.BCA_Pkcs1RsaPrivateKeyDec(
							m_container.getBytes(), m_container.getBytes().length, BCA_KEYUSAGE_KEYEXCHANGE,
							m_password.getBytes(), m_password.getBytes().length,
							bdecodeBlob, bdecodeBlob.length, outData,
							outDataLen);
				}

				if (execflag != 0){
					throw new SecurityEngineException(execflag);
				}
				sdata = new String(outData, 0, (int) outDataLen[0]);
			}

		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * 使用非对称密钥解密
	 * 成功返回解密后数据      
	 * encryptedBlob-字节数组形式的待解密数据
	 */
	public String BJK_RsaDecryptBytes(byte[] encryptedBlob) 
	{
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");

			// Same as BJK_RsaDecrypt but the ciphertext bytes are used as given, with no Base64
			// step.
			byte[] bdecodeBlob = encryptedBlob;
			byte[] outData = null;
			long[] outDataLen = new long[1];
			int execflag = 0;

			if (m_Iinitmodel == BCA_PROVIDER_SOFT) {
				String pfxpath = getDiskExchPfx(m_container);
				byte[] bpfx = this.readFile(pfxpath);
				execflag = apiengine.BCA_Pkcs1RsaPrivateKeyDecByPkcs12(
						m_password.getBytes(), m_password.getBytes().length, bpfx,
						bpfx.length, bdecodeBlob, bdecodeBlob.length, outData,
						outDataLen);
				if (execflag == 0) {
					outData = new byte[(int) outDataLen[0]];
					execflag = apiengine.BCA_Pkcs1RsaPrivateKeyDecByPkcs12(
							m_password.getBytes(), m_password.getBytes().length, bpfx,
							bpfx.length, bdecodeBlob, bdecodeBlob.length,
							outData, outDataLen);
				}

				if (execflag != 0) {
					throw new SecurityEngineException(execflag);
				}
				sdata = new String(outData, 0, (int) outDataLen[0]);
			} else {
				execflag = apiengine.BCA_Pkcs1RsaPrivateKeyDec(
						m_container.getBytes(), m_container.getBytes().length, BCA_KEYUSAGE_KEYEXCHANGE,
						m_password.getBytes(), m_password.getBytes().length,
						bdecodeBlob, bdecodeBlob.length, outData, outDataLen);
				if (execflag == 0) {
					outData = new byte[(int) outDataLen[0]];
					execflag = apiengine.BCA_Pkcs1RsaPrivateKeyDec(
							m_container.getBytes(), m_container.getBytes().length, BCA_KEYUSAGE_KEYEXCHANGE,
							m_password.getBytes(), m_password.getBytes().length,
							bdecodeBlob, bdecodeBlob.length, outData,
							outDataLen);
				}

				if (execflag != 0){
					throw new SecurityEngineException(execflag);
				}
				sdata = new String(outData, 0, (int) outDataLen[0]);
			}

		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * 使用非对称密钥签名，使用BASE64编码签名值
	 * 成功返回签名后数据      
	 * toBeSignedBlob-原始数据
	 */
	public String BJK_RsaSign(String toBeSignedBlob) {
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			byte[] outData = null;
			long[] outDataLen = new long[1];

			// The data is hashed here with SHA1, and the native sign call receives the digest plus
			// the algorithm id, not the original text. If hashing fails, hashData is null and the
			// method returns null through the generic handler.
			byte[] hashData = this.BJS_HashBytes(BCA_ALGO_SHA1_160,toBeSignedBlob.getBytes(),toBeSignedBlob.getBytes().length);
			int execflag = 0;

			if (m_Iinitmodel == BCA_PROVIDER_SOFT) {
				// Soft mode picks the exchange pfx for key type 1 and the signing pfx for any
				// other number; the same m_password opens either one.
				int keyUsage = Integer.parseInt(m_keyType);
				String pfxpath = null;
				if (keyUsage == BCA_KEYUSAGE_KEYEXCHANGE)
					pfxpath = getDiskExchPfx(m_container);
				else
					pfxpath = getDiskSignPfx(m_container);
				byte[] bpfx = this.readFile(pfxpath);
				execflag = apiengine.BCA_RsaSignByPkcs12(m_password.getBytes(),
						m_password.getBytes().length, bpfx, bpfx.length, BCA_ALGO_SHA1_160,hashData,
						hashData.length, outData, outDataLen);
				if (execflag == 0) {
					outData = new byte[(int) outDataLen[0]];
					execflag = apiengine.BCA_RsaSignByPkcs12(m_password
							.getBytes(), m_password.getBytes().length, bpfx, bpfx.length, BCA_ALGO_SHA1_160,
							hashData, hashData.length,outData, outDataLen);
				}
				if (execflag != 0){
					throw new SecurityEngineException(execflag);
				}
			} else {
				// Device models use the same mapping: 1 selects the exchange usage and anything
				// else the signing usage.
				long keyUsage = Integer.parseInt(m_keyType) == BCA_KEYUSAGE_KEYEXCHANGE ? BCA_KEYUSAGE_KEYEXCHANGE : BCA_KEYUSAGE_SIGN;
				execflag = apiengine.BCA_RsaSign(m_container.getBytes(), m_container.getBytes().length, keyUsage, m_password.getBytes(),
						m_password.getBytes().length, BCA_ALGO_SHA1_160,hashData, hashData.length, outData,outDataLen);

				if (execflag == 0) {
					outData = new byte[(int) outDataLen[0]];
					execflag = apiengine.BCA_RsaSign(m_container.getBytes(),
							m_container.getBytes().length, keyUsage, m_password.getBytes(),
							m_password.getBytes().length, BCA_ALGO_SHA1_160, hashData, hashData.length, outData,outDataLen);
				}

				if (execflag != 0){
					throw new SecurityEngineException(execflag);
				}
			}
			// The signature bytes up to the reported length are returned Base64-encoded, in the
			// form that BJK_RsaVerify expects as beSignedBlob.
			sdata = this.BJS_EncodeBase64(outData, (int) outDataLen[0]);
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * 使用非对称密钥签名，使用BASE64编码签名值
	 * 成功返回签名后数据      
	 * toBeSignedBlob-原始数据
	 * hashAlgorithmType -摘要算法
	 */
	public String BJK_RsaSign(String toBeSignedBlob, long hashAlgorithmType) {
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			byte[] outData = null;
			long[] outDataLen = new long[1];

			// hashAlgorithmType is used both to hash the text and as the algorithm id of the sign
			// call, so it must be a digest id such as BCA_ALGO_MD5, not a symmetric or RSA id.
			byte[] hashData = this.BJS_HashBytes(hashAlgorithmType,toBeSignedBlob.getBytes(), toBeSignedBlob.getBytes().length);
			int execflag = 0;

			if (m_Iinitmodel == BCA_PROVIDER_SOFT) {
				int keyUsage = Integer.parseInt(m_keyType);
				String pfxpath = null;
				if (keyUsage == BCA_KEYUSAGE_KEYEXCHANGE)
					pfxpath = getDiskExchPfx(m_container);
				else
					pfxpath = getDiskSignPfx(m_container);
				byte[] bpfx = this.readFile(pfxpath);

				execflag = apiengine.BCA_RsaSignByPkcs12(m_password.getBytes(),
						m_password.getBytes().length, bpfx, bpfx.length, hashAlgorithmType,
						hashData, hashData.length, outData, outDataLen);
				if (execflag == 0) {
					outData = new byte[(int) outDataLen[0]];
					execflag = apiengine.BCA_RsaSignByPkcs12(m_password
							.getBytes(), m_password.getBytes().length, bpfx, bpfx.length, hashAlgorithmType,
							hashData, hashData.length, outData, outDataLen);
				}
				if (execflag != 0){
					throw new SecurityEngineException(execflag);
				}
			} else {
				long keyUsage = Integer.parseInt(m_keyType) == BCA_KEYUSAGE_KEYEXCHANGE ? BCA_KEYUSAGE_KEYEXCHANGE : BCA_KEYUSAGE_SIGN;
				execflag = apiengine.BCA_RsaSign(m_container.getBytes(), m_container.getBytes().length, keyUsage, m_password.getBytes(),
						m_password.getBytes().length, hashAlgorithmType, hashData, hashData.length, outData, outDataLen);

				if (execflag == 0) {
					outData = new byte[(int) outDataLen[0]];
					execflag = apiengine.BCA_RsaSign(m_container.getBytes(),
							m_container.getBytes().length, keyUsage, m_password.getBytes(),
							m_password.getBytes().length, hashAlgorithmType, hashData, hashData.length, outData,outDataLen);
				}

				if (execflag != 0){
					throw new SecurityEngineException(execflag);
				}
			}
			sdata = this.BJS_EncodeBase64(outData, (int) outDataLen[0]);
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * 使用非对称密钥验证签名
	 * 成功：返回true        失败：无效签名
	 * toBeSignedBlob-原始数据
	 * beSignedBlob-BASE64编码的签名值
	 * cert-BASE64编码的DER编码证书
	 */
	public boolean BJK_RsaVerify(String toBeSignedBlob, String beSignedBlob,String cert) throws SecurityEngineException, VerifyException {
		// Decodes the signature, hashes the text with SHA1, reads native info id 20 from the
		// certificate and passes its bytes to BCA_RsaVerifySign. It returns true only on success;
		// a rejected signature or engine error is rethrown as SecurityEngineException, and other
		// failures become VerifyException.
		boolean succ = true;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			byte[] bdecodeBlob = this.BJS_DecodeBase64(beSignedBlob);
			byte[] hashData = this.BJS_HashBytes(BCA_ALGO_SHA1_160,toBeSignedBlob.getBytes(), toBeSignedBlob.getBytes().length);

			byte[] bcert = this.BJS_DecodeBase64(cert);
			byte[] binfo = null;
			long[] infoLen = new long[1];

			int execflag = apiengine.BCA_GetCertificateInfo(bcert, bcert.length,20L, binfo, infoLen);
			if (execflag == 0) {
				binfo = new byte[(int) infoLen[0]];
				execflag = apiengine.BCA_GetCertificateInfo(bcert, bcert.length,20L, binfo, infoLen);
			}
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}

			// The signature is checked against the digest, not the text, so the signer must have
			// hashed with the same algorithm. The one-argument BJK_RsaSign does this.
			execflag = apiengine.BCA_RsaVerifySign(BCA_ALGO_SHA1_160, hashData, hashData.length, binfo, infoLen[0], bdecodeBlob, bdecodeBlob.length);
            if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
		} catch (SecurityEngineException see) {
			succ = false;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
			// Rethrown so callers can tell an invalid signature apart from a false return, which
			// never happens.
			throw see;
		} catch (Exception e) {
			succ = false;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
			throw new VerifyException(e.getMessage());
		}

		return succ;
	}

	/*
	 * 使用非对称密钥验证签名
	 * 成功：返回true        失败：无效签名
	 * toBeSignedBlob-原始数据
	 * beSignedBlob-BASE64编码的签名值
	 * cert-DER编码证书
	 */
	public boolean BJK_RsaVerify(String toBeSignedBlob, String beSignedBlob,byte[] cert) throws SecurityEngineException, VerifyException 
	{
		// Same verification as the Base64-certificate overload, with the DER certificate used
		// directly.
		boolean succ = true;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			byte[] bdecodeBlob = this.BJS_DecodeBase64(beSignedBlob);
			byte[] hashData = this.BJS_HashBytes(BCA_ALGO_SHA1_160,toBeSignedBlob.getBytes(), toBeSignedBlob.getBytes().length);

			byte[] binfo = null;
			long[] infoLen = new long[1];

			int execflag = apiengine.BCA_GetCertificateInfo(cert,cert.length,20L, binfo, infoLen);
			if (execflag == 0) {
				binfo = new byte[(int) infoLen[0]];
				execflag = apiengine.BCA_GetCertificateInfo(cert,cert.length,20L, binfo, infoLen);
			}
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}

			execflag = apiengine.BCA_RsaVerifySign(BCA_ALGO_SHA1_160, hashData,hashData.length, binfo, infoLen[0],bdecodeBlob, bdecodeBlob.length);
            if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
		} catch (SecurityEngineException see) {
			succ = false;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
			throw see;

		} catch (Exception e) {
			succ = false;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
			throw new VerifyException(e.getMessage());

		}

		return succ;
	}

	/*
	 * 使用非对称密钥验证签名
	 * 成功：返回true        失败：无效签名
	 * toBeSignedBlob-原始数据
	 * beSignedBlob-BASE64编码的签名值
	 * cert-BASE64编码的DER编码证书
	 * hashAlgorithmType -摘要算法
	 */
	public boolean BJK_RsaVerify(String toBeSignedBlob, String beSignedBlob,String cert, long hashAlgorithmType)throws SecurityEngineException, VerifyException 
	{
		// Same as the Base64-certificate overload, except that hashAlgorithmType replaces SHA1 for
		// both the digest and the verify call; it must match what the signer used.
		boolean succ = true;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			byte[] bdecodeBlob = this.BJS_DecodeBase64(beSignedBlob);
			byte[] hashData = this.BJS_HashBytes(hashAlgorithmType,toBeSignedBlob.getBytes(), toBeSignedBlob.getBytes().length);

			byte[] bcert = this.BJS_DecodeBase64(cert);
			byte[] binfo = null;
			long[] infoLen = new long[1];

			int execflag = apiengine.BCA_GetCertificateInfo(bcert, bcert.length,20L, binfo, infoLen);
			if (execflag == 0) {
				binfo = new byte[(int) infoLen[0]];
				execflag = apiengine.BCA_GetCertificateInfo(bcert, bcert.length,20L, binfo, infoLen);
			}
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}

			execflag = apiengine.BCA_RsaVerifySign(hashAlgorithmType, hashData, hashData.length, binfo, infoLen[0], bdecodeBlob, bdecodeBlob.length);
            if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
		} catch (SecurityEngineException see) {
			succ = false;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
			throw see;

		} catch (Exception e) {
			succ = false;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
			throw new VerifyException(e.getMessage());

		}

		return succ;
	}

	/*
	 * 使用非对称密钥验证签名
	 * 成功：返回true        失败：无效签名
	 * toBeSignedBlob-原始数据
	 * beSignedBlob-BASE64编码的签名值
	 * cert-DER编码证书
	 * hashAlgorithmType -摘要算法
	 */
	public boolean BJK_RsaVerify(String toBeSignedBlob, String beSignedBlob,byte[] cert, long hashAlgorithmType)throws SecurityEngineException, VerifyException 
	{
		// DER-certificate form of the overload with a chosen hash algorithm.
		boolean succ = true;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			byte[] bdecodeBlob = this.BJS_DecodeBase64(beSignedBlob);
			byte[] hashData = this.BJS_HashBytes(hashAlgorithmType,toBeSignedBlob.getBytes(), toBeSignedBlob.getBytes().length);

			byte[] binfo = null;
			long[] infoLen = new long[1];

			int execflag = apiengine.BCA_GetCertificateInfo(cert, cert.length,20L, binfo, infoLen);
			if (execflag == 0) {
				binfo = new byte[(int) infoLen[0]];
				execflag = apiengine.BCA_GetCertificateInfo(cert, cert.length,20L, binfo, infoLen);
			}
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}

			execflag = apiengine.BCA_RsaVerifySign(hashAlgorithmType, hashData, hashData.length, binfo, infoLen[0], bdecodeBlob, bdecodeBlob.length);
            if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
		} catch (SecurityEngineException see) {
			succ = false;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
			throw see;

		} catch (Exception e) {
			succ = false;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
			throw new VerifyException(e.getMessage());

		}

		return succ;
	}

	/*
	 * 使用对称密钥加密，使用BASE64编码结果
	 * 成功返回加密后数据
	 * ALGID-密钥算法标识
	 * cryptoMode-分组加密模式
	 * key-密钥材料数据
	 * keyLen-密钥材料长度
	 * iv-初始向量
	 * toBeEncryptedBlob-待加密数据
	 */
	public String BJS_SymmEncrypt(long ALGID, long cryptoMode, byte[] key,long keyLen, byte[] iv,String toBeEncryptedBlob) 
	{
		// Builds a native key object from the given key and IV, encrypts the text's
		// default-charset bytes with it, Base64-encodes the reported length, and destroys the key
		// object. The third argument of BCA_CreateSymmKeyObj is fixed at 1.
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			long[] SymmKeyObj = new long[1];

			// If creation fails, no key object exists, so the method throws without a destroy
			// call.
			int execflag = apiengine.BCA_CreateSymmKeyObj(SymmKeyObj, ALGID,1L, cryptoMode, key, keyLen, iv);
			if (execflag != 0)
			{
				throw new SecurityEngineException(execflag);
			}
			byte[] outData = null;
			long[] outDataLen = new long[1];

			execflag = apiengine.BCA_SymmEncrypt(SymmKeyObj[0], toBeEncryptedBlob.getBytes(),toBeEncryptedBlob.getBytes().length, outData, outDataLen);
			if (execflag == 0) {
				outData = new byte[(int) outDataLen[0]];
				execflag = apiengine.BCA_SymmEncrypt(SymmKeyObj[0], toBeEncryptedBlob.getBytes(),toBeEncryptedBlob.getBytes().length, outData, outDataLen);
			}

			if (execflag != 0){
				// Destroys the key object before throwing so that a failed encryption does not
				// leave it allocated in the engine.
				apiengine.BCA_DestroySymmKeyObj(SymmKeyObj[0]);
				throw new SecurityEngineException(execflag);
			}
			sdata = this.BJS_EncodeBase64(outData, (int) outDataLen[0]);
			// Destroyed only after encoding, since outData is already copied out by then.
			apiengine.BCA_DestroySymmKeyObj(SymmKeyObj[0]);

		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * 使用对称密钥解密
	 * 成功返回解密后数据
	 * ALGID-密钥算法标识
	 * cryptoMode-分组加密模式
	 * key-密钥材料数据
	 * keyLen-密钥材料长度
	 * iv-初始向量
	 * beEncryptedBlob-base64编码的待解密数据
	 */
	public String BJS_SymmDecrypt(long ALGID, long cryptoMode, byte[] key,long keyLen, byte[] iv, String beEncryptedBlob) 
	{
		// Mirror of BJS_SymmEncrypt: it decodes the Base64 input, decrypts with a key object built
		// the same way, and returns the plaintext as a default-charset string. Key, IV, algorithm
		// and mode must match those used for encryption.
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			byte[] bdecodeBlob = this.BJS_DecodeBase64(beEncryptedBlob);
			long[] SymmKeyObj = new long[1];

			int execflag = apiengine.BCA_CreateSymmKeyObj(SymmKeyObj, ALGID,1L, cryptoMode, key, keyLen, iv);
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}

			byte[] outData = null;
			long[] outDataLen = new long[1];

			execflag = apiengine.BCA_SymmDecrypt(SymmKeyObj[0], bdecodeBlob,bdecodeBlob.length, outData, outDataLen);
			if (execflag == 0) {
				outData = new byte[(int) outDataLen[0]];
				execflag = apiengine.BCA_SymmDecrypt(SymmKeyObj[0],bdecodeBlob, bdecodeBlob.length, outData, outDataLen);
			}
			if (execflag != 0){
				// Destroyed on failure here, and after the result string is built on success.
				apiengine.BCA_DestroySymmKeyObj(SymmKeyObj[0]);
				throw new SecurityEngineException(execflag);
			}
			sdata = new String(outData, 0, (int) outDataLen[0]);
			
			apiengine.BCA_DestroySymmKeyObj(SymmKeyObj[0]);
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * 生成消息摘要，返回BASE64编码的消息摘要值   
	 * 成功返回消息摘要值
	 * ALGID-摘要算法标识
	 * data-待摘要数据
	 * dataLen-待摘要数据长度
	 * 
	 */
	public String BJS_Hash(long ALGID, byte[] data, int dataLen) 
	{
		// Unlike most methods, this one has no initialization guard. With apiengine null the call
		// throws NullPointerException and the method returns null. dataLen lets a caller hash only
		// a prefix of data; for example, a length of 4 hashes the first four bytes.
		String strdata = null;
		try {
			byte[] dhash = null;
			long[] outLen = new long[1];
			int execflag;

			execflag = apiengine.BCA_Hash(ALGID, data, dataLen, dhash, outLen);
			if (execflag == 0) {
				dhash = new byte[(int) outLen[0]];
				execflag = apiengine.BCA_Hash(ALGID, data, dataLen, dhash,outLen);
				// Encoded inside the success branch. If the second call fails, strdata may already
				// be set, but the status check below then makes the handler null it.
				strdata = this.BJS_EncodeBase64(dhash, (int) outLen[0]);
			}
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}

		} catch (SecurityEngineException see) {
			strdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			strdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return strdata;
	}

	/*
	 *生成消息摘要，返回消息摘要字节数组
	 * 成功返回消息摘要值
	 * ALGID-摘要算法标识
	 * data-待摘要数据
	 * dataLen-待摘要数据长度
	 */
	public byte[] BJS_HashBytes(long ALGID, byte[] data, int dataLen) 
	{
		// Byte-array form of BJS_Hash, used internally by the RSA sign and verify methods. The
		// digest is copied into an array of exactly the reported length.
		byte[] bdata = null;
		try {
			byte[] dhash = null;
			long[] outLen = new long[1];
			int execflag;

			execflag = apiengine.BCA_Hash(ALGID, data, dataLen, dhash, outLen);
			if (execflag == 0) {
				dhash = new byte[(int) outLen[0]];
				execflag = apiengine.BCA_Hash(ALGID, data, dataLen, dhash,outLen);
				bdata = new byte[(int)outLen[0]];
				System.arraycopy(dhash,0,bdata,0,(int)outLen[0]);
			}
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}

		} catch (SecurityEngineException see) {
			bdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			bdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return bdata;
	}

	/*
	 * 对数据进行Base64编码，返回编码值
	 * 成功返回BASE64编码值
	 * data-待编码数据
	 * dataLen-待编码数据长度
	 */
	public String BJS_EncodeBase64(byte[] data, int dataLen) 
	{
		// Used by most methods to produce their string results, so a null here turns into a null
		// result for the caller. dataLen lets callers encode only the filled part of a larger
		// buffer. Like the other codec helpers, it has no initialization guard.
		String strdata = null;
		try {
			byte[] dbase64 = null;
			long[] outLen = new long[1];
			int execflag;

			execflag = apiengine.BCA_Base64_Encode(data, dataLen, dbase64,outLen);
			if (execflag == 0) {
				dbase64 = new byte[(int) outLen[0]];
				execflag = apiengine.BCA_Base64_Encode(data, dataLen, dbase64,outLen);
				strdata = new String(dbase64,0,(int) outLen[0]);
			}
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
		} catch (SecurityEngineException see) {
			strdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			strdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return strdata;
	}

	/*
	 * 对Base64编码的数据进行解码，返回解码后字节数组
	 * 成功返回解码后数据
	 * data-BASE64编码的待解码数据
	 */
	public byte[] BJS_DecodeBase64(String data) 
	{
		// A null input string throws before the native call and yields null. Callers usually take
		// .length of the result next, so a bad Base64 argument ends as their own generic failure.
		byte[] dbase64 = null;
		byte[] btemp = null;
		long[] outLen = new long[1];
		try {
			int execflag;

			execflag = apiengine.BCA_Base64_Decode(data.getBytes(), data.getBytes().length, btemp, outLen);
			if (execflag == 0) {
				btemp = new byte[(int) outLen[0]];
				execflag = apiengine.BCA_Base64_Decode(data.getBytes(),data.getBytes().length, btemp, outLen);
			}
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
			// Copied into an array of exactly the final reported length, so callers can rely on
			// .length.
			dbase64 = new byte[(int)outLen[0]];
			System.arraycopy(btemp,0,dbase64,0,(int)outLen[0]);
		} catch (SecurityEngineException see) {
			dbase64 = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			dbase64 = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return dbase64;
	}

	/*
	 * 对明文进行PKCS7编码，返回编码后字节数组
	 * 成功返回DER编码数据
	 * toBeEncodedBlob-待编码明文数据
	 */
	public byte[] BJE_Pkcs7Encode(String toBeEncodedBlob) 
	{
		// Wraps the text's default-charset bytes in a PKCS7 data structure. The signing, envelope,
		// encryption and digest methods all call this first, so they operate on the encoded
		// wrapper rather than on the raw text, and their decode methods unwrap it with
		// BJE_Pkcs7Decode.
		byte[] dPkcs7 = null;
		try {
			byte[] btemp = null;
			long[] ltemp = new long[1];

			byte braw[] = toBeEncodedBlob.getBytes();
			int execflag = apiengine.BCA_Pkcs7_EncodeData(braw ,braw.length, btemp, ltemp);
			if (execflag == 0) {
				btemp = new byte[(int) ltemp[0]];
				execflag = apiengine.BCA_Pkcs7_EncodeData(braw ,braw.length, btemp, ltemp);
			}
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
			dPkcs7 = new byte[(int)ltemp[0]];
			System.arraycopy(btemp,0,dPkcs7,0,(int)ltemp[0]);
		} catch (SecurityEngineException see) {
			dPkcs7 = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			dPkcs7 = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return dPkcs7;
	}

	/*
	 * PKCS7解码，返回原文
	 * 成功返回原文数据
	 * BeEncodedBlob-待解码DER编码数据
	 * BeEncodedBlobLen-待解码DER编码数据长度
	 */
	public String BJE_Pkcs7Decode(byte[] BeEncodedBlob,long BeEncodedBlobLen) 
	{
		String sdata = null;
		try {
			// A null input, which upstream native decoding can produce, returns null without
			// calling the engine.
			if (BeEncodedBlob == null) {
				return null;
			}
			byte[] btemp = null;
			long[] ltemp = new long[1];

			int execflag = apiengine.BCA_Pkcs7_DecodeData(BeEncodedBlob , BeEncodedBlobLen, btemp, ltemp);
			if (execflag == 0) {
				btemp = new byte[(int) ltemp[0]];
				execflag = apiengine.BCA_Pkcs7_DecodeData(BeEncodedBlob ,BeEncodedBlobLen, btemp, ltemp);
			}
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}

			// The unwrapped content becomes a default-charset string, which reverses the encoding
			// done in BJE_Pkcs7Encode.
			sdata = new String(btemp,0,(int) ltemp[0]);
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * 生成PKCS7签名
	 * 成功返回BASE64编码的PKCS7签名数据
	 * toBeSignedBlob-待签名明文数据
	 */
	public String BJE_Pkcs7Sign(String toBeSignedBlob) 
	{
		// Produces a PKCS7 signed-data structure over the wrapped text, using SHA1 and the
		// container's signing material, and returns it Base64-encoded. Soft mode passes the pfx,
		// pin and matching der certificate; the device models pass the container name, a usage and
		// the certificate bytes.
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");
			byte[] outData = null;
			long[] outDataLen = new long[1];
			// If wrapping fails, bp7data is null and its length access below makes the method
			// return null.
			byte[] bp7data = this.BJE_Pkcs7Encode(toBeSignedBlob);
			if (m_Iinitmodel == BCA_PROVIDER_SOFT) {
				byte[] pin = m_password.getBytes();
				int keyUsage = Integer.parseInt(m_keyType);
				String pfxpath = null;
				String derpath = null;
				// Key type 1 signs with the exchange pfx and certificate, and any other number
				// with the signing pair, so the certificate placed in the signature matches the
				// key used.
				if (keyUsage == BCA_KEYUSAGE_KEYEXCHANGE) {
					pfxpath = getDiskExchPfx(m_container);
					derpath = getDiskExchCert(m_container);
				} else {
					pfxpath = getDiskSignPfx(m_container);
					derpath = getDiskSignCert(m_container);
				}
				byte[] bpfx = this.readFile(pfxpath);
				byte[] bder = this.readFile(derpath);

				int execflag = apiengine.BCA_Pkcs7_EncodeSignedDataByP12(bpfx,bpfx.length, pin, pin.length, BCA_ALGO_SHA1_160,bder, bder.length, bp7data, bp7data.length, outData,outDataLen);
				if (execflag == 0) {
					outData = new byte[(int) outDataLen[0]];
					execflag = apiengine.BCA_Pkcs7_EncodeSignedDataByP12(
							bpfx, bpfx.length, pin, pin.length, BCA_ALGO_SHA1_160,bder, bder.length, bp7data, bp7data.length, outData,outDataLen);
				}

				if (execflag != 0){
					throw new SecurityEngineException(execflag);
				}
			} else {
				// The certificate comes from BJC_GetSignCertificateBytes, which already falls back
				// to the exchange certificate for key type 1, keeping it consistent with keyUsage
				// below.
				byte[] bder = this.BJC_GetSignCertificateBytes();
				long keyUsage = Integer.parseInt(m_keyType) == BCA_KEYUSAGE_KEYEXCHANGE ? BCA_KEYUSAGE_KEYEXCHANGE : BCA_KEYUSAGE_SIGN;
				int execflag = apiengine.BCA_Pkcs7_EncodeSignedData(m_container.getBytes(), m_container.getBytes().length, keyUsage,bder, bder.length, BCA_ALGO_SHA1_160,bp7data, bp7data.length, outData,outDataLen);
				if (execflag == 0) {
					outData = new byte[(int) outDataLen[0]];
					execflag = apiengine.BCA_Pkcs7_EncodeSignedData(m_container.getBytes(),m_container.getBytes().length, keyUsage,bder, bder.length, BCA_ALGO_SHA1_160,bp7data, bp7data.length, outData,outDataLen);
				}
				if (execflag != 0){
					throw new SecurityEngineException(execflag);
				}
			}
			sdata = this.BJS_EncodeBase64(outData, (int) outDataLen[0]);
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * 验证PKCS7签名，并获取PKCS7签名用户证书
	 * 成功返回BASE64编码的签名证书
	 * toBeSignedBlob-待验签明文数据
	 * beSignedBlob-BASE64编码待验签PKCS7数据
	 */
	public String BJE_Pkcs7Verify(String toBeSignedBlob, String beSignedBlob)throws SecurityEngineException, VerifyException {
		// Decodes signed data into signer certificate, content and signature, checks that the
		// content matches the wrapped form of toBeSignedBlob, verifies the signer certificate
		// against the trusted CAs, and returns that certificate in Base64. Every failure is thrown
		// rather than returned.
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");

			byte[] bdecodeBlob = this.BJS_DecodeBase64(beSignedBlob);

			byte[] signerCertificate = null;
			long[] signerCertificateLen = new long[1];
			byte[] p7data = null;
			long[] p7dataLen = new long[1];
			byte[] sign = null;
			long[] signLen = new long[1];
			long[] digestAlgorithms = new long[1];

			// One size query fills all three lengths, and the three buffers are allocated before
			// the second call fills them.
			int execflag = apiengine.BCA_Pkcs7_DecodeSignedData(bdecodeBlob, bdecodeBlob.length, signerCertificate, signerCertificateLen, digestAlgorithms, p7data,p7dataLen, sign, signLen);
			if (execflag == 0) {
				signerCertificate = new byte[(int) signerCertificateLen[0]];
				p7data = new byte[(int) p7dataLen[0]];
				sign = new byte[(int) signLen[0]];
				execflag = apiengine.BCA_Pkcs7_DecodeSignedData(bdecodeBlob, bdecodeBlob.length, signerCertificate, signerCertificateLen, digestAlgorithms, p7data,p7dataLen, sign, signLen);
			}

			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}

			/* 验证签名 */
			byte[] bp7data = this.BJE_Pkcs7Encode(toBeSignedBlob);
			// Both sides are compared as Base64 SHA1 digests of the wrapped data: the caller's
			// text is re-wrapped first. For example, text differing by a single character produces
			// different digests and a VerifyException. If either hash fails, compareTo throws and
			// that also becomes VerifyException.
			String strp7data = this.BJS_Hash(BCA_ALGO_SHA1_160, bp7data,bp7data.length);
			String strsigndata = this.BJS_Hash(BCA_ALGO_SHA1_160, p7data,(int) p7dataLen[0]);
			if (strsigndata.compareTo(strp7data) != 0) {
				throw new Exception("签名数据有误！");
			}

			/* 验证签名证书 */
			this.BJC_VerifyUsrCertificate(signerCertificate);

			/* 取签名证书 */
			sdata = this.BJS_EncodeBase64(signerCertificate, (int)signerCertificateLen[0]);

			// Reached only when the certificate check above did not throw.
			return sdata;

		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
			throw see;
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
			throw new VerifyException(e.getMessage());
		}
	}

	/*
	 * 生成PKCS7数字信封
	 * 成功返回BASE64编码的PKCS7数字信封数据
	 * toBeEncryptedBlob-待加密明文数据
	 * cert-DER编码的加密证书
	 */
	public String BJE_Pkcs7EncodeEnvelope(String toBeEncryptedBlob, byte[] cert) 
	{
		// Wraps the text in PKCS7 data, envelopes it for the recipient DER certificate with
		// BCA_ALGO_3DES_3KEY, and returns the result in Base64. No key of this container is used,
		// so any initialized engine can encrypt for any recipient.
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");

			byte[] outData = null;
			long[] outDataLen = new long[1];
			byte[] bp7data = this.BJE_Pkcs7Encode(toBeEncryptedBlob);

			int execflag = apiengine.BCA_Pkcs7_EncodeEnvelopedData(bp7data,bp7data.length, cert, cert.length,BCA_ALGO_3DES_3KEY, outData, outDataLen);
			if (execflag == 0) {
				outData = new byte[(int) outDataLen[0]];
				execflag = apiengine.BCA_Pkcs7_EncodeEnvelopedData(bp7data,bp7data.length, cert, cert.length,BCA_ALGO_3DES_3KEY, outData, outDataLen);
			}

			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}

			sdata = this.BJS_EncodeBase64(outData, (int) outDataLen[0]);
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * 生成PKCS7数字信封
	 * 成功返回BASE64编码的PKCS7数字信封数据
	 * toBeEncryptedBlob-待加密明文数据
	 * cert-BASE64编码的加密证书
	 */
	public String BJE_Pkcs7EncodeEnvelope(String toBeEncryptedBlob, String cert) {
		// An undecodable certificate gives null, which the DER overload reports as a null result.
		byte[] bcert = this.BJS_DecodeBase64(cert);
		return this.BJE_Pkcs7EncodeEnvelope(toBeEncryptedBlob, bcert);
	}

	/*
	 * PKCS7数字信封解密
	 * 成功返回解密结果
	 * beEncryptedBlob-BASE64编码待解密PKCS7数据
	 */
	public String BJE_Pkcs7DecodeEnvelope(String beEncryptedBlob) 
	{
		// Opens an envelope with this container's exchange key, from the exchange pfx in soft mode
		// and the key-exchange pair otherwise. It then unwraps the PKCS7 data inside to return the
		// original text.
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");

			byte[] outData = null;
			long[] outDataLen = new long[1];

			byte[] bdecodeBlob = this.BJS_DecodeBase64(beEncryptedBlob);
			if (m_Iinitmodel == BCA_PROVIDER_SOFT) {
				byte[] pin = m_password.getBytes();
				String pfxpath = getDiskExchPfx(m_container);
				byte[] bpfx = this.readFile(pfxpath);

				int execflag = apiengine.BCA_Pkcs7_DecodeEnvelopedDataByP12(bpfx, bpfx.length, pin, pin.length,bdecodeBlob,bdecodeBlob.length, outData, outDataLen);
				if (execflag == 0) {
					outData = new byte[(int) outDataLen[0]];
					execflag = apiengine.BCA_Pkcs7_DecodeEnvelopedDataByP12(bpfx, bpfx.length, pin, pin.length,bdecodeBlob,bdecodeBlob.length, outData,outDataLen);
				}

				if (execflag != 0){
					throw new SecurityEngineException(execflag);
				}
			} else {
				int execflag = apiengine.BCA_Pkcs7_DecodeEnvelopedData(m_container.getBytes(), m_container.getBytes().length, BCA_KEYUSAGE_KEYEXCHANGE,bdecodeBlob,bdecodeBlob.length, outData, outDataLen);
				if (execflag == 0) {
					outData = new byte[(int) outDataLen[0]];
					execflag = apiengine.BCA_Pkcs7_DecodeEnvelopedData(m_container.getBytes(), m_container.getBytes().length, BCA_KEYUSAGE_KEYEXCHANGE,bdecodeBlob,bdecodeBlob.length, outData, outDataLen);
				}
				if (execflag != 0){
					throw new SecurityEngineException(execflag);
				}
			}

			// The envelope holds the PKCS7 data wrapper made by BJE_Pkcs7EncodeEnvelope, so it is
			// unwrapped here rather than returned as raw bytes.
			sdata = this.BJE_Pkcs7Decode(outData, outDataLen[0]);
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * 生成PKCS7签名数字信封
	 * 成功返回BASE64编码的PKCS7数字信封数据
	 * toBeEncodedBlob-待加密明文数据
	 * cert-DER编码的加密证书
	 */
	public String BJE_Pkcs7EncodeSignAndEnvelope(String toBeEncodedBlob,byte[] cert)
	{
		// Signs with this container, choosing the key and certificate as BJE_Pkcs7Sign does and
		// using SHA1, then envelopes for the recipient certificate with BCA_ALGO_3DES_3KEY in one
		// native call. The result is Base64-encoded.
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");

			byte[] outData = null;
			long[] outDataLen = new long[1];
			byte[] bp7data = this.BJE_Pkcs7Encode(toBeEncodedBlob);

			if (m_Iinitmodel == BCA_PROVIDER_SOFT) {
				byte[] pin = m_password.getBytes();
				int keyUsage = Integer.parseInt(m_keyType);
				String pfxpath = null;
				String derpath = null;
				if (keyUsage == BCA_KEYUSAGE_KEYEXCHANGE) {
					pfxpath = getDiskExchPfx(m_container);
					derpath = getDiskExchCert(m_container);
				} else {
					pfxpath = getDiskSignPfx(m_container);
					derpath = getDiskSignCert(m_container);
				}
				byte[] bpfx = this.readFile(pfxpath);
				byte[] bder = this.readFile(derpath);

				int execflag = apiengine.BCA_Pkcs7_EncodeSignAndEnvelopedDataByP12(bpfx, bpfx.length, pin, pin.length,BCA_ALGO_SHA1_160, bder, bder.length, BCA_ALGO_3DES_3KEY,cert, cert.length, bp7data, bp7data.length,outData, outDataLen);
				if (execflag == 0) {
					outData = new byte[(int) outDataLen[0]];
					execflag = apiengine.BCA_Pkcs7_EncodeSignAndEnvelopedDataByP12(bpfx, bpfx.length, pin, pin.length,BCA_ALGO_SHA1_160, bder, bder.length, BCA_ALGO_3DES_3KEY,cert, cert.length, bp7data, bp7data.length,outData, outDataLen);
				}
				if (execflag != 0){
					throw new SecurityEngineException(execflag);
				}
			} else {
				byte[] bder = this.BJC_GetSignCertificateBytes();
				long keyUsage = Integer.parseInt(m_keyType) == BCA_KEYUSAGE_KEYEXCHANGE ? BCA_KEYUSAGE_KEYEXCHANGE : BCA_KEYUSAGE_SIGN;
				int execflag = apiengine.BCA_Pkcs7_EncodeSignAndEnvelopedData(m_container.getBytes(),m_container.getBytes().length, keyUsage,bder, bder.length, BCA_ALGO_SHA1_160, BCA_ALGO_3DES_3KEY,cert, cert.length, bp7data, bp7data.length,outData, outDataLen);

				if (execflag == 0) {
					outData = new byte[(int) outDataLen[0]];
					execflag = apiengine.BCA_Pkcs7_EncodeSignAndEnvelopedData(m_container.getBytes(),m_container.getBytes().length, keyUsage,bder, bder.length, BCA_ALGO_SHA1_160, BCA_ALGO_3DES_3KEY,cert, cert.length, bp7data, bp7data.length,outData, outDataLen);
				}
				if (execflag != 0){
					throw new SecurityEngineException(execflag);
				}
			}

			sdata = this.BJS_EncodeBase64(outData, (int) outDataLen[0]);
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * PKCS7签名数字信封解密
	 * 成功返回解密结果
	 * beEncodedBlob-BASE64编码待解密PKCS7数据
	 */
	public String BJE_Pkcs7DecodeSignAndEnvelope(String beEncodedBlob) 
	{
		// Opens a signed envelope with this container's exchange key, verifies the embedded signer
		// certificate against the trusted CAs, then unwraps and returns the content. Unlike
		// BJE_Pkcs7Verify, any verification failure is caught here and becomes a null result.
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");

			byte[] signerCertificate = null;
			long[] signerCertificateLen = new long[1];
			byte[] p7data = null;
			long[] p7dataLen = new long[1];
			byte[] sign = null;
			long[] signLen = new long[1];
			long[] digestAlgorithms = new long[1];

			byte[] bdecodeBlob = this.BJS_DecodeBase64(beEncodedBlob);
			if (m_Iinitmodel == BCA_PROVIDER_SOFT) {
				byte[] pin = m_password.getBytes();
				String pfxpath = getDiskExchPfx(m_container);
				byte[] bpfx = this.readFile(pfxpath);

				int execflag = apiengine.BCA_Pkcs7_DecodeSignAndEnvelopedDataByP12(bdecodeBlob, bdecodeBlob.length, bpfx,bpfx.length, pin, pin.length, signerCertificate, signerCertificateLen,digestAlgorithms, sign, signLen, p7data, p7dataLen);
				if (execflag == 0) {
					signerCertificate = new byte[(int) signerCertificateLen[0]];
					p7data = new byte[(int) p7dataLen[0]];
					sign = new byte[(int) signLen[0]];

					execflag = apiengine.BCA_Pkcs7_DecodeSignAndEnvelopedDataByP12(bdecodeBlob, bdecodeBlob.length, bpfx,bpfx.length, pin, pin.length, signerCertificate, signerCertificateLen,digestAlgorithms, sign, signLen, p7data, p7dataLen);
				}
				if (execflag != 0){
					throw new SecurityEngineException(execflag);
				}
			} else {
				int execflag = apiengine.BCA_Pkcs7_DecodeSignAndEnvelopedData(bdecodeBlob, bdecodeBlob.length,m_container.getBytes(), m_container.getBytes().length, BCA_KEYUSAGE_KEYEXCHANGE, signerCertificate,signerCertificateLen, digestAlgorithms, sign, signLen, p7data, p7dataLen);
				if (execflag == 0) {
					signerCertificate = new byte[(int) signerCertificateLen[0]];
					p7data = new byte[(int) p7dataLen[0]];
					sign = new byte[(int) signLen[0]];
					execflag = apiengine.BCA_Pkcs7_DecodeSignAndEnvelopedData(bdecodeBlob, bdecodeBlob.length,m_container.getBytes(), m_container.getBytes().length, BCA_KEYUSAGE_KEYEXCHANGE, signerCertificate,signerCertificateLen, digestAlgorithms, sign, signLen, p7data, p7dataLen);
				}
				if (execflag != 0){
					throw new SecurityEngineException(execflag);
				}
			}
			// The certificate is checked before the content is unwrapped, so an untrusted signer
			// never gets a text result.
			this.BJC_VerifyUsrCertificate(signerCertificate);
			sdata = this.BJE_Pkcs7Decode(p7data, p7dataLen[0]);
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * 生成PKCS7加密数据
	 * 成功返回BASE64编码的PKCS7加密数据
	 * toBeEncryptedBlob-待加密明文数据
	 * ALGID-密钥算法标识
	 * key-密钥材料数据
	 * keyLen-密钥材料长度
	 * iv-初始向量
	 */
	public String BJE_Pkcs7EncodeEncrypt(String toBeEncryptedBlob,long ALGID,byte[] key,long keyLen,byte[] iv)
	{
		// The caller supplies the algorithm, key and IV. iv.length is read directly, so a null IV
		// throws and the method returns null.
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");

			byte[] outData = null;
			long[] outDataLen = new long[1];
			byte[] bp7data = this.BJE_Pkcs7Encode(toBeEncryptedBlob);

			int execflag = apiengine.BCA_Pkcs7_EncodeEncryptedData(bp7data,bp7data.length,ALGID,key,keyLen,iv,iv.length,outData, outDataLen);

			if (execflag == 0) {
				outData = new byte[(int) outDataLen[0]];
				execflag = apiengine.BCA_Pkcs7_EncodeEncryptedData(bp7data,bp7data.length,ALGID,key,keyLen,iv,iv.length,outData,outDataLen);
			}
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
			sdata = this.BJS_EncodeBase64(outData, (int) outDataLen[0]);
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * PKCS7解密加密数据
	 * 成功返回解密结果
	 * beEncryptedBlob-待解密PKCS7数据
	 * ALGID-密钥算法标识
	 * key-密钥材料数据
	 * keyLen-密钥材料长度
	 * iv-初始向量
	 */
	public String BJE_Pkcs7DecodeEncrypt(String beEncryptedBlob,long ALGID,byte[] key,long keyLen,byte[] iv) 
	{
		// Decodes the Base64 input, decrypts with the caller's algorithm, key and IV, then unwraps
		// the PKCS7 data to the original text.
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");

			byte[] outData = null;
			long[] outDataLen = new long[1];

			byte[] bdecodeBlob = this.BJS_DecodeBase64(beEncryptedBlob);

			int execflag = apiengine.BCA_Pkcs7_DecodeEncryptedData(bdecodeBlob,bdecodeBlob.length,ALGID,key,keyLen,iv,iv.length,outData, outDataLen);
			if (execflag == 0) {
				outData = new byte[(int) outDataLen[0]];
				execflag = apiengine.BCA_Pkcs7_DecodeEncryptedData(bdecodeBlob,bdecodeBlob.length,ALGID,key,keyLen,iv,iv.length,outData, outDataLen);
			}
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
			sdata = this.BJE_Pkcs7Decode(outData, outDataLen[0]);

		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * 生成PKCS7摘要数据
	 * 成功返回BASE64编码的PKCS7摘要数据
	 * toBeEncryptedBlob-待摘要明文数据
	 * hashAlgorithmType-摘要算法
	 */
	public String BJE_Pkcs7EncodeDigest(String toBeEncryptedBlob,long hashAlgorithmType) 
	{
		// Wraps the text in PKCS7 data and builds a digested-data structure with the chosen hash
		// algorithm. Nothing is encrypted, so the text can be recovered with
		// BJE_Pkcs7DecodeDigest.
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");

			byte[] outData = null;
			long[] outDataLen = new long[1];

			byte[] bp7data = this.BJE_Pkcs7Encode(toBeEncryptedBlob);

			int execflag = apiengine.BCA_Pkcs7_EncodeDigestedData(hashAlgorithmType,bp7data,bp7data.length,outData,outDataLen);
			if (execflag == 0) {
				outData = new byte[(int) outDataLen[0]];
				execflag = apiengine.BCA_Pkcs7_EncodeDigestedData(hashAlgorithmType,bp7data,bp7data.length,outData,outDataLen);
			}
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
			sdata = this.BJS_EncodeBase64(outData, (int) outDataLen[0]);
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}

	/*
	 * PKCS7解码摘要数据
	 * 成功返回原文数据
	 * beEncryptedBlob-待解码PKCS7数据
	 */
	public String BJE_Pkcs7DecodeDigest(String beEncryptedBlob) 
	{
		String sdata = null;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");

			byte[] outData = null;
			long[] outDataLen = new long[1];
			long[] digestAlgorithms =new long[1];

			byte[] bdecodeBlob = this.BJS_DecodeBase64(beEncryptedBlob);

			// The native call also reports the digest algorithm; the method returns only the
			// unwrapped content.
			int execflag = apiengine.BCA_Pkcs7_DecodeDigestedData(bdecodeBlob,bdecodeBlob.length,digestAlgorithms,outData,outDataLen);
			if (execflag == 0) {
				outData = new byte[(int) outDataLen[0]];
				execflag = apiengine.BCA_Pkcs7_DecodeDigestedData(bdecodeBlob,bdecodeBlob.length,digestAlgorithms,outData,outDataLen);
			}
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
			sdata = this.BJE_Pkcs7Decode(outData, outDataLen[0]);
		} catch (SecurityEngineException see) {
			sdata = null;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}


	/******************************************************************************************
	 * 
	 * 
	 * 										内部函数
	 * 
	 * 
	 ******************************************************************************************/
	/*
	 * 获取平台差异下的根目录名
	 * Windows:
	 * 盘符:\BJCAROOT（取用户主目录所在盘符）
	 * UNIX:
	 * /usr/BJCAROOT
	 */
	private static String getConfigPath() 
	{
		String path = null;
		String fileSep = System.getProperty("file.separator");

		// A "/" separator is taken to mean a Unix-like system with the fixed root. Any other
		// separator takes the first two characters of user.home as a drive prefix.
		if (fileSep.equals("/")) {
			path = BJCAROOT_PATH_UNIX;
		} else {
			String sUserDir = System.getProperty("user.home");
			String sDir = sUserDir.substring(0, 2);
			StringBuffer spath = new StringBuffer();
			path = spath.append(sDir).append(File.separator).append(BJCAROOT_PATH_WIN).toString();
		}
		return path;
	}

	/*
	 * 获取配置文件路径
	 * [PATH]/BJCA_SvrConfig.xml
	 */
	private static String getConfigDirectory() 
	{
		// For example, a Unix root gives /usr/BJCAROOT/BJCA_SvrConfig.xml.
		return new StringBuffer().append(BJCAROOT_Path).append(File.separator).append(
				BJCA_CONFIG_NAME).toString();
	}

	/*
	 * 获取加密证书
	 * [PATH]/Cert/[Container]/[Container]-Encipherment.der
	 */
	private static String getDiskExchCert(String Container) 
	{
		// These path helpers read the static BJCAROOT_Path. If no constructor has run yet,
		// StringBuffer appends the text "null" in its place. For a container id c1 on Unix this
		// gives /usr/BJCAROOT/Cert/c1/c1-Encipherment.der.
		return new StringBuffer().append(BJCAROOT_Path).append(File.separator).append(
				"Cert").append(File.separator).append(Container).append(
				File.separator).append(Container).append("-Encipherment.der")
				.toString();
	}

	/*
	 * 获取签名证书
	 * [PATH]/Cert/[Container]/[Container]-Signature.der
	 */
	private static String getDiskSignCert(String Container) 
	{
		return new StringBuffer().append(BJCAROOT_Path).append(File.separator).append(
				"Cert").append(File.separator).append(Container).append(
				File.separator).append(Container).append("-Signature.der")
				.toString();
	}

	/*
	 * 获取加密证书私钥文件
	 * [PATH]/Cert/[Container]/[Container]-Encipherment.pfx
	 */
	private static String getDiskExchPfx(String Container) 
	{
		// The pfx files sit beside the der files with the same stem. In soft mode both are read on
		// each operation, and BJ_ChangePin overwrites them.
		return new StringBuffer().append(BJCAROOT_Path).append(File.separator).append(
				"Cert").append(File.separator).append(Container).append(
				File.separator).append(Container).append("-Encipherment.pfx")
				.toString();
	}

	/*
	 * 获取签名证书私钥文件
	 * [PATH]/Cert/[Container]/[Container]-Signature.pfx
	 */
	private static String getDiskSignPfx(String Container) 
	{
		return new StringBuffer().append(BJCAROOT_Path).append(File.separator).append(
				"Cert").append(File.separator).append(Container).append(
				File.separator).append(Container).append("-Signature.pfx")
				.toString();
	}

	/*
	 * 获取信任证书p7b
	 * [PATH]/Trust/p7b/[Id].p7b
	 */
	private static String getTrustP7b(String caType) 
	{
		// The trust object's id forms the file name, so a CA with id x is looked up as
		// Trust/p7b/x.p7b and Trust/crl/x.crl.
		return new StringBuffer().append(BJCAROOT_Path).append(File.separator).append(
				"Trust").append(File.separator).append("p7b").append(
				File.separator).append(caType).append(".p7b").toString();
	}

	/*
	 * 获取信任证书crl
	 * [PATH]/Trust/crl/[Id].crl
	 */
	private static String getTrustCrl(String caType) 
	{
		return new StringBuffer().append(BJCAROOT_Path).append(File.separator).append(
				"Trust").append(File.separator).append("crl").append(
				File.separator).append(caType).append(".crl").toString();
	}

	/*
	 * 初始化环境
	 */
	public SecurityEngine() {
		// Sets the static root for all instances. Creating a second engine therefore affects the
		// paths of the first, though both compute the same value on one machine.
		BJCAROOT_Path = SecurityEngine.getConfigPath();
	}

	/*
	 * 初始化函数(默认)
	 */
	private boolean initial() 
	{
		// 打开安全服务配置
		boolean succ = true;
		try {
			// Always opens a new config, replacing any earlier one, unlike initial(String), which
			// reuses it.
			config = new CertConfig();
			config.open(getConfigDirectory());
		} catch (Exception e) {
			succ = false;
			config = null;
			e.printStackTrace();
		}

		// 初始化加密服务
		if (succ) {
			try {
				/* 获取证书容器对象 */
				List avalist = config.getAllAvailableCertContainer();
				// A null or empty list ends initialization with apiengine null. Otherwise the
				// first available container in list order is used.
				if (avalist == null || avalist.isEmpty()) {
					throw new Exception("获取有效证书容器对象失败！");
				}
				CertContainerObject certcon = (CertContainerObject) avalist.get(0);
				m_devType = certcon.getDevType();
				// The container's device type selects the device entry that supplies the provider
				// name and library name for the native initialize.
				DeviceObject devobj = config.getDeviceById(m_devType);
				if(devobj == null)
					throw new Exception("获取证书设备对象失败！");

				/* 获取信息项 */
				m_provider = devobj.getProviderName();
				if(m_provider == null)
					m_provider = "";

				m_privateDll = devobj.getDllName();
				if(m_privateDll == null)
					m_privateDll = "";

				m_container = certcon.getId();
				m_uniqID = certcon.getUniqId();
				m_uniqIdOid = certcon.getUniqIdOid();
				m_subjectname = certcon.getSubjectName();
				m_dept = certcon.getDeptName();
				m_issueName = certcon.getIssueName();
				
				m_avail = certcon.isAvailable() ? "1" : "0";
				m_tradeType = certcon.getTradeType();
				m_devType = certcon.getDevType();
				m_caType = certcon.getCaType();
				m_password = certcon.getPassword();
				m_keyType = certcon.getKeyType();
				m_serialNumSign = certcon.getSignKeySn();
				m_serialNumExch = certcon.getExchKeySn();

				// The model is fixed before the engine is created because the native initialize
				// receives it, and every later method branches on it.
				m_Iinitmodel = getSCSModel(m_devType);

				apiengine = new BjcaApiEngine();
				// A non-zero status leaves config set but apiengine null, so later calls still
				// fail the initialization guard until initialization succeeds again.
				long execflag = apiengine.BCA_Initialize(m_Iinitmodel,m_provider,logon_mode,m_privateDll);
				if (execflag != 0L)
				{
					throw new SecurityEngineException(execflag);
				}
			} catch (SecurityEngineException see) {
				succ = false;
				apiengine = null;
				System.err.println("底层库出现错误：" + see.getExcptionDetail());
				see.printStackTrace();
			} catch (Exception e) {
				succ = false;
				apiengine = null;
				System.err.println("初始化证书设备时出错！");
				System.err.println("原因可能是：");
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
		}
		return succ;
	}

	/*
	 * 初始化函数(指定)
	 */
	private boolean initial(String container) 
	{
		// 打开安全服务配置
		boolean succ = true;
		try {
			// Reuses an already opened config. BJ_SetContainer nulls config through BJ_Finalize,
			// so it gets a fresh one unless finalize failed.
			if (config == null) {
				config = new CertConfig();
				config.open(getConfigDirectory());
			}
		} catch (Exception e) {
			succ = false;
			config = null;
			e.printStackTrace();
		}

		// 初始化加密服务
		if (succ) {
			try {
				/* 获取证书容器对象 */
				CertContainerObject certcon = null;
				// Looked up by id; unlike the default path, the container's availability flag is
				// copied but not used to reject it.
				certcon = config.getCertContainerById(container);
				if (certcon == null) {
					throw new Exception("获取指定证书容器对象失败！");
				}
				m_devType = certcon.getDevType();
				DeviceObject devobj = config.getDeviceById(m_devType);
				if(devobj == null)
					throw new Exception("获取证书设备对象失败！");

				/* 获取信息项 */
				m_provider = devobj.getProviderName();
				if(m_provider == null)
					m_provider = "";

				m_privateDll = devobj.getDllName();
				if(m_privateDll == null)
					m_privateDll = "";

				m_container = certcon.getId();
				m_uniqID = certcon.getUniqId();
				m_uniqIdOid = certcon.getUniqIdOid();
				m_subjectname = certcon.getSubjectName();
				m_dept = certcon.getDeptName();
				m_issueName = certcon.getIssueName();
				
				m_avail = certcon.isAvailable() ? "1" : "0";
				m_tradeType = certcon.getTradeType();
				m_devType = certcon.getDevType();
				m_caType = certcon.getCaType();
				m_password = certcon.getPassword();
				m_keyType = certcon.getKeyType();
				m_serialNumSign = certcon.getSignKeySn();
				m_serialNumExch = certcon.getExchKeySn();

				m_Iinitmodel = getSCSModel(m_devType);

				apiengine = new BjcaApiEngine();
				// Same device initialization as the default path. On failure apiengine is null
				// while config stays open for reuse by the next initial(String).
				long execflag = apiengine.BCA_Initialize(m_Iinitmodel,m_provider,logon_mode,m_privateDll);
				if (execflag != 0L)
				{
					throw new SecurityEngineException(execflag);
				}
			} catch (SecurityEngineException see) {
				succ = false;
				apiengine = null;
				System.err.println("底层库出现错误：" + see.getExcptionDetail());
				see.printStackTrace();
			} catch (Exception e) {
				succ = false;
				apiengine = null;
				System.err.println("初始化证书设备时出错！");
				System.err.println("原因可能是：");
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
		}
		return succ;
	}

	/*
	 * 验证服务设备，用来处理需要登录型设备的登录工作
	 */
	private boolean loginServerDevice() 
	{
		boolean succ = true;
		try {
			if (config == null || apiengine == null)
				throw new Exception("初始化工作未完成！");

			byte[] bp = m_password.getBytes();
			// The pin is sent as default-charset bytes. BJ_Login calls this only for non-soft
			// models.
			int execflag = apiengine.BCA_Login(bp, bp.length);//只针对硬件有效
			if (execflag != 0){
				throw new SecurityEngineException(execflag);
			}
            
		} catch (SecurityEngineException see) {
			succ = false;
			System.err.println("底层库出现错误：" + see.getExcptionDetail());
			see.printStackTrace();
		} catch (Exception e) {
			succ = false;
			System.err.println("错误原因是：" + e.getMessage());
			e.printStackTrace();
		}
		return succ;
	}

	/*
	 * 读取磁盘文件
	 */
	private byte[] readFile(String file_path)
	{
		// Sizes the buffer from available() and reads it in a single call. A missing or unreadable
		// file returns null, and so does an empty file, because the buffer is never created when
		// available() is 0. Callers then fail on the null array's length.
		byte bfile[] = null;
		try (BufferedInputStream bins = new BufferedInputStream(
					new FileInputStream(file_path), 1024)) {
			if (bins.available() > 0) {
				bfile = new byte[bins.available()];
				bins.read(bfile);
			}
		} catch (Exception e) {
			bfile = null;
			e.printStackTrace();
		}
		return bfile;
	}

	/*
	 * 写磁盘文件
	 */
	private void writeFile(byte[] bContent, String filePath) throws Exception
    {
		// FileOutputStream truncates an existing file, so the old content is gone once the write
		// starts. The exception is rethrown so that BJ_ChangePin can restore the signing pfx and
		// report failure.
		try (BufferedOutputStream bouts = new BufferedOutputStream(new FileOutputStream(filePath), 1024)) {
			bouts.write(bContent);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/*
	 * 获取设备类型
	 */
	private int getSCSModel(String devtype) 
	{
		// Maps a device type to a model and also stores it in m_Iinitmodel. Exactly "BJSOFT" gives
		// 3, any type starting with "BJP11" gives 2, and everything else gives 1.
		int model = 0;
		// The prefix is taken before any comparison, so a device type shorter than five
		// characters, such as "SOFT", throws StringIndexOutOfBoundsException. A null one throws
		// NullPointerException. Either way initial fails.
		String typeprefix = devtype.substring(0, 5);

		if (devtype.equals("BJSOFT")) {
			model = BCA_PROVIDER_SOFT;
		} else if (typeprefix.equals("BJP11")) {
			model = BCA_PROVIDER_PKCS11;
		} else {
			model = BCA_PROVIDER_CSP;
		}
		m_Iinitmodel = model;
		return model;
	}

}
