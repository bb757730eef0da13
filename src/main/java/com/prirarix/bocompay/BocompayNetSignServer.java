/*
 * Signs bytes with a merchant key into Base64 CMS data that embeds the text, and verifies such
 * data against a root certificate. Keys and certificates sit in static tables keyed by subject DN.
 * load fills them from BocompaySetting.CertInf (key file path to password) and RootCertFile. A
 * constructor call reloads them only when those settings differ from the last load. Per instance,
 * call NSSetPlainText before NSAttachedSign, and NSAttachedVerify before NSGetPlainText or
 * NSGetSignerCertInfo. getLastErrnum reports the last sign or verify call.
 */
package com.prirarix.bocompay;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * 签名控件：PKCS#7(CMS)带原文签名(SHA256withRSA，Base64文本)及验签。
 * 根证书和CertInf中的商户密钥文件在配置变化后的第一次构造时加载，商户证书DN按密钥文件名(去掉扩展名)
 * 放入BocompaySetting.dnmap。错误号：0-成功，-1-找不到DN对应的密钥，-2-签名失败，-3-验签失败。
 */
public class BocompayNetSignServer {

	/**
	 * True only after the last reload read the root and every key file without an exception; a
	 * failure leaves it false and the tables possibly part filled.
	 */
	public static boolean isAPIPropertySetted = false;

	private static X509Certificate rootCert;

	// 证书DN与私钥、证书的对应表
	private static Hashtable keys = new Hashtable();

	private static Hashtable certs = new Hashtable();

	private static String loadedRootCertFile;

	/**
	 * A copy, so later changes to BocompaySetting.CertInf show up as a difference on the next
	 * construction.
	 */
	private static Hashtable loadedCertInf;

	/**
	 * Input to NSAttachedSign; after NSAttachedVerify it holds the verified text, or null.
	 */
	private byte[] plainText;

	private String signerDN;

	private int lastErrnum = 0;

	public BocompayNetSignServer() {
		load();
	}

	private static synchronized void load() {
		String rootCertFile = String.valueOf(BocompaySetting.RootCertFile);
		// On the first call loadedCertInf is null, so the comparison fails and loading runs.
		if (BocompaySetting.CertInf.equals(loadedCertInf) && rootCertFile.equals(loadedRootCertFile)) {
			return;
		}
		// The snapshot is taken before loading. If loading then throws, later constructions with
		// the same settings return early, and isAPIPropertySetted stays false until a setting
		// changes.
		loadedCertInf = new Hashtable(BocompaySetting.CertInf);
		loadedRootCertFile = rootCertFile;
		isAPIPropertySetted = false;
		// Old keys are dropped, but dnmap entries from earlier loads are not removed here.
		keys.clear();
		certs.clear();
		try {
			rootCert = readCert(rootCertFile);
			for (Enumeration e = loadedCertInf.keys(); e.hasMoreElements();) {
				String file = (String) e.nextElement();
				char[] password = ((String) loadedCertInf.get(file)).toCharArray();
				KeyStore ks = readKeyStore(file, password);
				// Only the first alias of each PKCS#12 file is used, and the file's password also
				// unlocks its key.
				String alias = (String) ks.aliases().nextElement();
				X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
				// Built through BouncyCastle's X500Name so that the text matches the signer
				// subject that verify returns, such as
				// C=CN,O=TestMerchant,OU=Merchants,CN=testmerchant.
				String dn = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).toString();
				keys.put(dn, ks.getKey(alias, password));
				certs.put(dn, cert);
				String name = new File(file).getName();
				// The key is the file name without its last extension:
				// merchant/cert/testmerchant.pfx gives testmerchant, and a name with no dot is
				// kept whole.
				BocompaySetting.dnmap.put(name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.')), dn);
			}
			isAPIPropertySetted = true;
		} catch (Exception xcp) {
			// Errors are only printed; callers learn of them through isAPIPropertySetted.
			xcp.printStackTrace();
		}
	}

	// X.509证书文件，PEM或DER
	static X509Certificate readCert(String file) throws Exception {
		InputStream in = new FileInputStream(file);
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			in.close();
		}
	}

	// PKCS#12密钥文件
	static KeyStore readKeyStore(String file, char[] password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(file);
		try {
			ks.load(in, password);
		} finally {
			in.close();
		}
		return ks;
	}

	/**
	 * The content is embedded (the true flag to generate) and the signer certificate is included,
	 * so a verifier needs only the root. The basic encoder writes the Base64 without line breaks.
	 */
	static byte[] sign(byte[] plain, PrivateKey key, X509Certificate cert) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), cert));
		gen.addCertificate(new JcaX509CertificateHolder(cert));
		return Base64.getEncoder().encode(gen.generate(new CMSProcessableByteArray(plain), true).getEncoded());
	}

	/**
	 * 验证签名，并验证签名证书由根证书签发
	 * 
	 * @return 签名者证书
	 */
	static X509CertificateHolder verify(CMSSignedData signed, X509Certificate root) throws Exception {
		// Only the first signer and the first certificate matching its identifier are checked;
		// empty sets make next() throw NoSuchElementException.
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID())
				.iterator().next();
		// The signer certificate must carry a valid signature by the root key, and the CMS
		// signature must verify with that certificate.
		if (!cert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(root))
				|| !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
			throw new SignatureException("签名验证失败");
		}
		return cert;
	}

	public void NSSetPlainText(byte[] text) {
		plainText = text;
	}

	/**
	 * @param dn 签名证书DN
	 * @return Base64编码的签名报文，失败时为null
	 */
	public byte[] NSAttachedSign(String dn) {
		// Each call resets the error state.
		lastErrnum = 0;
		// dn must match the text built in load exactly, as stored in BocompaySetting.dnmap.
		if (dn == null || !keys.containsKey(dn)) {
			lastErrnum = -1;
			return null;
		}
		try {
			return sign(plainText, (PrivateKey) keys.get(dn), (X509Certificate) certs.get(dn));
		} catch (Exception xcp) {
			lastErrnum = -2;
			return null;
		}
	}

	/**
	 * 验证Base64编码的签名报文(允许换行和空格)，成功后可取原文和签名者证书信息
	 */
	public void NSAttachedVerify(byte[] signed, boolean flag) {
		lastErrnum = 0;
		// Results are cleared first, so after a failure both getters give null.
		plainText = null;
		signerDN = null;
		try {
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
			// which is why wrapped input is accepted.
			CMSSignedData data = new CMSSignedData(Base64.getMimeDecoder().decode(signed));
			signerDN = verify(data, rootCert).getSubject().toString();
			plainText = (byte[]) data.getSignedContent().getContent();
		} catch (Exception xcp) {
			lastErrnum = -3;
		}
	}

	public byte[] NSGetPlainText() {
		return plainText;
	}

	public int getLastErrnum() {
		return lastErrnum;
	}

	/**
	 * @param type 1-签名者证书主题DN
	 */
	public String NSGetSignerCertInfo(int type) {
		// Only type 1 is supported; any other value gives null.
		return type == 1 ? signerDN : null;
	}
}
