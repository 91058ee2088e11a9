import com.fenvavia.security.SecurityEngine;

/**
 * Signs, verifies, envelopes and opens a text with the sample container of example/BJCAROOT
 * (copied to /usr/BJCAROOT). Run with the built library on the classpath, see README.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		String text = args.length > 0 ? String.join(" ", args) : "北京数字认证示例文本";
		SecurityEngine engine = new SecurityEngine();
		System.out.println("BJ_Initial: " + engine.BJ_Initial());
		System.out.println("Version: " + engine.BJ_GetVersion());
		String signCert = engine.BJC_GetSignCertificate();
		System.out.println("Subject: " + engine.BJC_GetBasicCertInfo(signCert, SecurityEngine.BCA_GET_CERT_SUBJECT));
		String signature = engine.BJK_RsaSign(text);
		System.out.println("Signature of \"" + text + "\": " + signature);
		System.out.println("Verified: " + engine.BJK_RsaVerify(text, signature, signCert));
		String envelope = engine.BJE_Pkcs7EncodeEnvelope(text, engine.BJC_GetExchCertificateBytes());
		System.out.println("Envelope: " + envelope);
		System.out.println("Opened: " + engine.BJE_Pkcs7DecodeEnvelope(envelope));
		System.out.println("BJ_Finalize: " + engine.BJ_Finalize());
	}
}
