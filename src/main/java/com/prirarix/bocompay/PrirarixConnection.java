/*
 * Opens a POST connection to one of four gateway addresses chosen by a transaction type. It writes
 * the form-encoded request as UTF-8 and reads the whole answer back as UTF-8 text. Addresses come
 * from BocompaySetting on every call, so a changed setting applies to the next request.
 */
package com.prirarix.bocompay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * 与银行网关的HTTP/HTTPS通讯，地址在每次连接时按交易类型从BocompaySetting读取
 */
public class PrirarixConnection {

	/**
	 * Null unless useSSL is set. It is then a TLS context with the default key managers, trust
	 * managers and random source, applied only to https addresses.
	 */
	private SSLContext sslContext = null;

	public PrirarixConnection(boolean useSSL) throws NoSuchAlgorithmException, KeyManagementException {
		if (useSSL) {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, null);
		}
	}

	/**
	 * @param tranType PAY-支付页面地址，ONEKEY-一键支付地址，AGREE-协议签约地址，其他-交易接口地址
	 */
	public HttpURLConnection getHttpURLConnection(String tranType) throws IOException {
		// Any type not matched below, null included, uses BankPayURL; calling equals on the
		// literal keeps null from throwing.
		String address = BocompaySetting.BankPayURL;
		if ("PAY".equals(tranType)) {
			address = BocompaySetting.BpayOrderPayURL;
		} else if ("ONEKEY".equals(tranType)) {
			address = BocompaySetting.OnekeyURL;
		} else if ("AGREE".equals(tranType)) {
			address = BocompaySetting.AgreeURL;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		if (sslContext != null && conn instanceof HttpsURLConnection) {
			((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
		}
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		return conn;
	}

	/**
	 * 发送请求数据，返回应答报文(UTF-8)
	 */
	public String sendAndReceive(String requestData, String tranType) throws IOException {
		HttpURLConnection conn = getHttpURLConnection(tranType);
		OutputStream out = conn.getOutputStream();
		out.write(requestData.getBytes("UTF-8"));
		out.close();
		// For HTTP error statuses getInputStream throws IOException, so such answers reach the
		// caller as exceptions, not text.
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		// The whole answer is collected before decoding, so a multi-byte character split across
		// two reads still decodes correctly.
		byte[] buffer = new byte[5 * 1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			bao.write(buffer, 0, len);
		}
		in.close();
		return bao.toString("UTF-8");
	}
}
