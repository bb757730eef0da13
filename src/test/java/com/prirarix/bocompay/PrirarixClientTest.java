/*
 * Tests of PrirarixClient that need no gateway: loading configurations, signing a request and
 * checking it with BocompayNetSignServer, and building, parsing and reshaping Document XML. Bad
 * configurations are written to a TemporaryFolder for each test. CONFIG and LOG are shared with
 * GatewayTest, and logSince reads what a call appended to the log.
 */
package com.prirarix.bocompay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrirarixClientTest {

	/**
	 * The path is relative to the working directory, so the tests must run from the repository
	 * root.
	 */
	static final String CONFIG = "merchant/ini/B2CMerchant.xml";

	/**
	 * The log file that initialize and execute append to; tests read only the bytes added after a
	 * recorded length.
	 */
	static final File LOG = new File("merchant/log/PRIRARIXLog.log");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File writeConfig(String xml) throws Exception {
		// Placed in an ini folder under the temporary root, like CONFIG. The key-file test copies
		// certificates into the sibling cert folder, where the CertInf key removed in its finally
		// block points.
		File ini = new File(tmp.getRoot(), "ini");
		ini.mkdirs();
		File config = new File(ini, "B2CMerchant.xml");
		Files.write(config.toPath(), xml.getBytes("UTF-8"));
		return config;
	}

	static String logSince(long before) throws Exception {
		RandomAccessFile in = new RandomAccessFile(LOG, "r");
		// This assumes the log only grew. With 1000 bytes before and 1240 now, it reads 240 bytes
		// starting at offset 1000.
		byte[] added = new byte[(int) (in.length() - before)];
		in.seek(before);
		in.readFully(added);
		in.close();
		return new String(added, "UTF-8");
	}

	@Test
	public void initializeLoadsConfigAndLogs() throws Exception {
		long before = LOG.length();
		assertEquals(0, new PrirarixClient().initialize(CONFIG, true));
		assertTrue(logSince(before).contains("API Initialize\t[解析配置文件]\t初始化成功"));
	}

	@Test
	public void configWithoutRootElementFails() throws Exception {
		// The root element is not PRIRARIX, so initialize returns -1.
		File config = writeConfig("<BOCOM><Setting>T</Setting></BOCOM>");
		PrirarixClient client = new PrirarixClient();
		assertEquals(-1, client.initialize(config.getPath(), true));
		assertEquals("配置文件格式错，找不到节点BOCOM", client.getLastErr());
	}

	@Test
	public void unknownSettingOrWrongKeyPasswordFails() throws Exception {
		File cert = tmp.newFolder("cert");
		// Copies the test key and root certificate so that the temporary configuration's file
		// names resolve under its cert folder.
		for (String name : new String[] { "testmerchant.pfx", "test_root.cer" }) {
			Files.copy(new File("merchant/cert", name).toPath(), new File(cert, name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		PrirarixClient client = new PrirarixClient();
		try {
			// Setting must be T or P; X gives -1.
			File config = writeConfig("<PRIRARIX><Setting>X</Setting><Certs><CertInf>"
					+ "<MerchantCertFile>testmerchant.pfx</MerchantCertFile>"
					+ "<MerchantCertPassword>12345678</MerchantCertPassword></CertInf></Certs></PRIRARIX>");
			assertEquals(-1, client.initialize(config.getPath(), true));
			assertEquals("Setting参数错误，T为测试环境、P为生产环境，请重新填写。", client.getLastErr());

			// A wrong password makes the PKCS#12 load throw inside BocompayNetSignServer.load, and
			// initialize returns -1.
			config = writeConfig("<PRIRARIX><Setting>T</Setting><Certs><CertInf>"
					+ "<MerchantCertFile>testmerchant.pfx</MerchantCertFile>"
					+ "<MerchantCertPassword>wrong</MerchantCertPassword></CertInf></Certs></PRIRARIX>");
			assertEquals(-1, client.initialize(config.getPath(), true));
			assertEquals("签名控件初始化失败", client.getLastErr());
		} finally {
			// initialize leaves the key file in the static CertInf table under its full path.
			// Removing it keeps later loads from retrying a key with the wrong password.
			BocompaySetting.CertInf.remove(tmp.getRoot() + "/cert/testmerchant.pfx");
		}
	}

	@Test
	public void signedRequestVerifiesToTheRequest() throws Exception {
		PrirarixClient client = new PrirarixClient();
		assertEquals(0, client.initialize(CONFIG, true));
		client.setHead("TranCode", "BPAYPY4101");
		client.setData("OrderNo", "20261216001");
		// The result is the Base64 CMS text of the request XML, signed with the key whose file
		// name is testmerchant.
		String signed = client.toSignString("testmerchant");

		BocompayNetSignServer server = new BocompayNetSignServer();
		// A fresh server recovers the exact bytes of toString and the signer DN in BouncyCastle's
		// text form.
		server.NSAttachedVerify(signed.getBytes(), false);
		assertEquals(0, server.getLastErrnum());
		assertEquals(client.toString(), new String(server.NSGetPlainText(), "UTF-8"));
		assertEquals("C=CN,O=TestMerchant,OU=Merchants,CN=testmerchant", server.NSGetSignerCertInfo(1));

		// The two-argument form signs the given XML instead of the client's own. An unknown name
		// has no DN, so signing fails.
		assertNull(client.toSignString("nosuchmerchant", "<Document/>"));
		assertEquals("商户端签名失败", client.getLastErr());
	}

	@Test
	public void listDataSerializesNested() {
		PrirarixClient client = new PrirarixClient();
		client.setHead("TranCode", "BPAYPY4101");
		// Two maps set under the same dotted key append two OrderInfo entries in order, rather
		// than the second replacing the first.
		for (String amount : new String[] { "1.00", "2.00" }) {
			PrirarixDataMap map = new PrirarixDataMap();
			map.setData("Amount", amount);
			client.setData("OrderList.OrderInfo", map);
		}
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Document><Head><TranCode>BPAYPY4101</TranCode></Head>"
				+ "<Body><OrderList><OrderInfo><Amount>1.00</Amount></OrderInfo>"
				+ "<OrderInfo><Amount>2.00</Amount></OrderInfo></OrderList></Body></Document>", client.toString());
	}

	@Test
	public void parseXmlFillsFieldsInfosAndLists() {
		PrirarixClient client = new PrirarixClient();
		// parseXML returns 0 here. OrderNo becomes a field, PayInfo an OpInfo, and OrderList an
		// OpList with two entries.
		assertEquals(0, client.parseXML("<Document><Head><RspCode>MAPIPY0000</RspCode></Head><Body>"
				+ "<OrderNo>001</OrderNo><PayInfo><Amount>3.00</Amount></PayInfo>"
				+ "<OrderList><Order><Amount>1.00</Amount></Order><Order><Amount>2.00</Amount></Order></OrderList>"
				+ "</Body></Document>"));
		assertEquals("MAPIPY0000", client.getHead("RspCode"));
		assertEquals("001", client.getData("OrderNo"));
		assertEquals("3.00", ((OpInfo) client.getOpInfoMap().get("PayInfo")).getValueByName("Amount"));
		OpList list = (OpList) client.getOpListMap().get("OrderList");
		assertEquals(2, list.getOpInfoNum());
		assertEquals("2.00", list.getInfoValueByName(1, "Amount"));
	}

	@Test
	public void rebuildXmlRenamesRepeatedChildren() {
		// For BPAYPY4026 the repeated MerPtcInfo entries are flattened into a RebuildSize count,
		// then each child prefixed with Rebuild and its index; the second SubMerPtcId becomes
		// Rebuild1SubMerPtcId.
		String xml = "<Document><Head></Head><Body><MerPtcInfoList>"
				+ "<MerPtcInfo><SubMerPtcId>A</SubMerPtcId></MerPtcInfo>"
				+ "<MerPtcInfo><SubMerPtcId>B</SubMerPtcId></MerPtcInfo>"
				+ "</MerPtcInfoList></Body></Document>";
		assertEquals("<Document><Head></Head><Body><RebuildSize>2</RebuildSize>"
				+ "<Rebuild0SubMerPtcId>A</Rebuild0SubMerPtcId><Rebuild1SubMerPtcId>B</Rebuild1SubMerPtcId>"
				+ "</Body></Document>", new PrirarixClient().rebuildXML(xml, "BPAYPY4026"));
	}

	@Test
	public void xmlFromFileJoinsTrimmedLines() throws Exception {
		File file = tmp.newFile("BPAYPY4031.txt");
		// Each line is trimmed and the lines are joined with no separator, so indentation and line
		// breaks vanish.
		Files.write(file.toPath(), "<Document>\n  <Head/>\n</Document>\n".getBytes("UTF-8"));
		assertEquals("<Document><Head/></Document>", new PrirarixClient().getXmlFromFile(file.getPath()));
	}
}
