/*
 * Stand-in for the bank's payment gateway, for the tests and the example: an HTTP server on
 * 127.0.0.1. For a POST of signData=... on any path it verifies the merchant's signature against
 * the test root and answers from the request's Document: a statement file for BPAYPY4281 and
 * BPAYPY4282, else a Document signed with the bank's test key (stubs/bank.pfx) carrying the
 * request's TranCode and Body. A bad signature or a request without TranCode gets a signed error
 * Document. Start it from the repository root with the port to listen on:
 *   java -cp "target/classes:target/lib/*" com.prirarix.bocompay.BankGatewayStandIn 9099
 */
package com.prirarix.bocompay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cms.CMSSignedData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * start loads the bank key pair and the test root once, then serves every path through handle on
 * one shared instance. handle reads the form body, Base64-decodes the CMS signature, verifies it,
 * parses the signed content and builds the reply with document. reply sends that reply with status
 * 200 and its exact byte length. Any failure before replying, including a Document without Head,
 * becomes the error Document, while a failure to sign the answer surfaces as an IOException.
 * Response dates come from local time, split into yyyyMMdd and HHmmss.
 */
public class BankGatewayStandIn implements HttpHandler {

	private PrivateKey bankKey;

	private X509Certificate bankCert;

	private X509Certificate rootCert;

	public static HttpServer start(int port) throws Exception {
		BankGatewayStandIn gateway = new BankGatewayStandIn();
		KeyStore ks = BocompayNetSignServer.readKeyStore("stubs/bank.pfx", "bankpass".toCharArray());
		gateway.bankKey = (PrivateKey) ks.getKey("bank", "bankpass".toCharArray());
		gateway.bankCert = (X509Certificate) ks.getCertificate("bank");
		gateway.rootCert = BocompayNetSignServer.readCert("merchant/cert/test_root.cer");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", gateway);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("stand-in bank gateway listening on http://127.0.0.1:" + server.getAddress().getPort());
	}

	public void handle(HttpExchange exchange) throws IOException {
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String answer;
		try {
			CMSSignedData signed = new CMSSignedData(Base64.getMimeDecoder().decode(signData(exchange)));
			BocompayNetSignServer.verify(signed, rootCert);
			String request = new String((byte[]) signed.getSignedContent().getContent(), "UTF-8");
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(request)));
			NodeList codes = ((Element) doc.getElementsByTagName("Head").item(0)).getElementsByTagName("TranCode");
			String tranCode = codes.getLength() == 0 ? "" : codes.item(0).getTextContent().trim();
			if (tranCode.length() == 0) {
				answer = document("", "E", "MAPIPY9999", "报文Head域中缺少TranCode", now, "<Body></Body>");
			} else if ("BPAYPY4281".equals(tranCode) || "BPAYPY4282".equals(tranCode)) {
				// 对账文件：Body的每个字段一行，名称|值
				StringBuffer lines = new StringBuffer();
				NodeList fields = doc.getElementsByTagName("Body").item(0).getChildNodes();
				for (int i = 0; i < fields.getLength(); i++) {
					if (fields.item(i).getNodeType() == Node.ELEMENT_NODE) {
						lines.append(fields.item(i).getNodeName()).append('|')
								.append(fields.item(i).getTextContent()).append("\r\n");
					}
				}
				exchange.getResponseHeaders().set("Content-Type", "application/x-download");
				exchange.getResponseHeaders().set("Content-Disposition",
						"attachment; filename=BankPayStatement" + now.substring(0, 8) + ".txt");
				reply(exchange, lines.toString());
				return;
			} else {
				String body = request.indexOf("<Body>") == -1 ? "<Body></Body>"
						: request.substring(request.indexOf("<Body>"), request.indexOf("</Body>") + 7);
				answer = document("<TranCode>" + tranCode + "</TranCode>", "N", "MAPIPY0000", "交易成功", now, body);
			}
		} catch (Exception xcp) {
			answer = document("", "E", "MAPIPY9999", "验证商户签名失败或报文格式错", now, "<Body></Body>");
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		try {
			reply(exchange, new String(BocompayNetSignServer.sign(answer.getBytes("UTF-8"), bankKey, bankCert), "UTF-8"));
		} catch (Exception xcp) {
			throw new IOException(xcp);
		}
	}

	private static String signData(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[5 * 1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			bao.write(buffer, 0, len);
		}
		String[] pairs = bao.toString("UTF-8").split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].startsWith("signData=")) {
				return URLDecoder.decode(pairs[i].substring("signData=".length()), "UTF-8");
			}
		}
		return "";
	}

	private static String document(String tranCode, String rspType, String rspCode, String rspMsg, String now,
			String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Document><Head>" + tranCode + "<RspType>" + rspType
				+ "</RspType><RspCode>" + rspCode + "</RspCode><RspMsg>" + rspMsg + "</RspMsg><RspDate>"
				+ now.substring(0, 8) + "</RspDate><RspTime>" + now.substring(8) + "</RspTime></Head>" + body
				+ "</Document>";
	}

	private static void reply(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
