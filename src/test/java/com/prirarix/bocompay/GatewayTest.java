/*
 * Integration tests that start a local gateway with BankGatewayStandIn.start on a port the system
 * picks. They point the UAT address constants at it and drive PrirarixClient.execute end to end.
 * Each test gets a fresh client and calls initialize(CONFIG, true) first. Static BocompaySetting
 * fields that a test changes are not restored by the test itself.
 */
package com.prirarix.bocompay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the calls that talk to the bank against the stand-in gateway, started here on a free port.
 */
public class GatewayTest {

	private static HttpServer gateway;

	private PrirarixClient client = new PrirarixClient();

	@BeforeClass
	public static void startGateway() throws Exception {
		// Port 0 lets the system choose a free port, which is read back from the server address.
		gateway = BankGatewayStandIn.start(0);
		String address = "http://127.0.0.1:" + gateway.getAddress().getPort();
		// @BeforeClass runs before every @Before, so these are set before any initialize.
		BocompayConstant.UAT_INTERFACE_URL = address + "/mapi/interface.htm";
		BocompayConstant.UAT_PAY_URL = address + "/mapi/pay.htm";
		BocompayConstant.UAT_ONEKEY_URL = address + "/mapi/onekey.htm";
		BocompayConstant.UAT_AGREE_URL = address + "/mapi/agree.htm";
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop(0);
	}

	@Before
	public void initialize() {
		assertEquals(0, client.initialize(PrirarixClientTest.CONFIG, true));
	}

	private void composeOrder() {
		client.setHead("TranCode", "BPAYPY4101");
		client.setData("MerOrderNo", "20261216001");
		PrirarixDataMap goods = new PrirarixDataMap();
		goods.setData("GoodsName", "book");
		client.setData("GoodsList.GoodsInfo", goods);
	}

	@Test
	public void executeAnswersAndLogs() throws Exception {
		// The log length before the call, so logSince returns only what this execute appended.
		long before = PrirarixClientTest.LOG.length();
		composeOrder();
		assertEquals("MAPIPY0000", client.execute("testmerchant", "BPAYPY4101"));
		assertEquals("20261216001", client.getData("MerOrderNo"));
		assertEquals("book", ((OpList) client.getOpListMap().get("GoodsList")).getInfoValueByName(0, "GoodsName"));
		// The logged request is exactly the unsigned XML that toString produces.
		assertTrue(PrirarixClientTest.logSince(before).contains("[交易请求报文]\t" + client.toString()));

		// the bank's answer verifies again, and gives its plain Document
		String plain = client.getXML();
		// getResponseData holds the bank's signed answer from the execute above.
		assertEquals("MAPIPY0000", client.executeReply("testmerchant", client.getResponseData()));
		assertEquals(plain, client.plainText(client.getResponseData(), "testmerchant"));
	}

	@Test
	public void markupInValuesGoesThrough() {
		client.setHead("TranCode", "BPAYPY4101");
		// The gateway echoes the request Body back, so the value returns equal only if escaping
		// when the XML is built and unescaping on parse match.
		client.setData("GoodsName", "Tom & Jerry <DVD>");
		assertEquals("MAPIPY0000", client.execute("testmerchant", "BPAYPY4101"));
		assertEquals("Tom & Jerry <DVD>", client.getData("GoodsName"));
	}

	@Test
	public void executeBeforeInitializeFails() {
		// Clearing the static flag after the @Before initialize makes execute return null with the
		// message below.
		BocompaySetting.isAPIInitialize = false;
		composeOrder();
		assertNull(client.execute("testmerchant", "BPAYPY4101"));
		assertEquals("Bocomm API组件未初始化或初始化失败，请重新初始化", client.getLastErr());
	}

	@Test
	public void tranTypePicksTheAddress() throws Exception {
		// Binding and then closing a socket yields a port with nothing listening, so connecting to
		// it is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		BocompaySetting.BpayOrderPayURL = "http://127.0.0.1:" + closed.getLocalPort() + "/mapi/pay.htm";
		composeOrder();
		// The PAY type selects BpayOrderPayURL, which now fails; without a type the call goes to
		// BankPayURL and succeeds.
		assertNull(client.execute("testmerchant", "BPAYPY4101", "PAY"));
		assertEquals("MAPIPY0000", client.execute("testmerchant", "BPAYPY4101"));
	}

	@Test
	public void statementIsSavedUnderSettlement() throws Exception {
		client.setHead("TranCode", "BPAYPY4281");
		client.setData("SettDate", "20261215");
		client.execute("testmerchant", "BPAYPY4281");
		assertEquals("MAPIPY0000", client.getHead("RspCode"));
		File saved = new File(client.getHead("RspMsg"));
		// The statement is saved in merchant/settlement, and RspMsg holds its path.
		assertEquals(new File("merchant/settlement").getCanonicalFile(), saved.getParentFile().getCanonicalFile());
		// The gateway writes one Name|value line for each Body field, so the saved file carries
		// SettDate|20261215.
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("SettDate|20261215"));
	}

	@Test
	public void statementWithoutTranCodeTakesTheErrorAnswer() {
		client.setData("SettDate", "20261215");
		// Without a TranCode in Head, the gateway answers with a signed error Document even for a
		// statement code, so it is parsed like any other response instead of being saved.
		assertEquals("MAPIPY9999", client.execute("testmerchant", "BPAYPY4282"));
		assertEquals("E", client.getHead("RspType"));
	}

	@Test
	public void statementForUnknownMerchantIsNotSent() {
		client.setHead("TranCode", "BPAYPY4281");
		// No DN is known for nosuchmerchant, so signing fails and execute returns null.
		assertNull(client.execute("nosuchmerchant", "BPAYPY4281"));
		assertEquals("商户端签名失败", client.getLastErr());
	}

	@Test
	public void replyNotSignedByTheBankIsRefused() {
		composeOrder();
		// The input is data signed with the merchant key rather than the bank's, handed in as if
		// it were the reply.
		assertNull(client.executeReply("testmerchant", client.toSignString("testmerchant")));
		assertEquals("验证银行签名失败：数据源异常！", client.getLastErr());
	}
}
