/*
 * Groups the endpoint addresses, certificate and log path suffixes, and certificate subject names
 * for three deployments: the PRO set (each URL has an _INN twin on a plain-HTTP internal host,
 * port 9080), the UAT set and the MY set. Every field is public static but not final, so any code
 * can reassign one at runtime and every later reader sees the new value. Within each set the four
 * URLs differ only in the last path segment: interface, pay, onekey and agree.
 */
package com.prirarix.bocompay;

import java.io.File;

/*
 * 生产环境请换成https://mapi.95559.com.cn/mapi/interface.htm
 */
public class BocompayConstant {
	public static String PRO_INTERFACE_URL = "https://mapi.95559.com.cn/mapi/interface.htm";
	public static String PRO_INTERFACE_URL_INN = "http://203.0.113.34:9080/mapi/interface.htm";

	/* 
	 * 生产环境请换成https://mapi.95559.com.cn/mapi/pay.htm
	 */
	public static String PRO_PAY_URL = "https://mapi.95559.com.cn/mapi/pay.htm";
	public static String PRO_PAY_URL_INN = "http://203.0.113.34:9080/mapi/pay.htm";

	// 生产环境请换成https://mapi.95559.com.cn/mapi/onekey.htm
	public static String PRO_ONEKEY_URL = "https://mapi.95559.com.cn/mapi/onekey.htm";
	public static String PRO_ONEKEY_URL_INN = "http://203.0.113.34:9080/mapi/onekey.htm";

	//生产环境请换成https://mapi.95559.com.cn/mapi/agree.htm   
	public static String PRO_AGREE_URL = "https://mapi.95559.com.cn/mapi/agree.htm";
	public static String PRO_AGREE_URL_INN = "http://203.0.113.34:9080/mapi/agree.htm";

	/**
	 * These are suffixes, not full paths: each starts with a separator and holds no base
	 * directory.
	 */
	public static String PRO_LogPathPostfix = "/log";
	public static String PRO_RootCertFilePostfix = "/cert/root.cer";
	/**
	 * Built with File.separator, so it becomes a backslash path on Windows, unlike the log and
	 * certificate suffixes, which always use a forward slash.
	 */
	public static String PRO_DOWNLOAD_FILE_PATHPostfix = File.separator+"settlement";
	/**
	 * The PRO and PRO_INN subject names are the same string, so only the URLs differ between those
	 * two variants.
	 */
	public static String PRO_BANKDN = "C=CN,O=BANKCOMM CA,OU=BANKCOMM,OU=Merchants,CN=PrirarixNetPay";
	public static String PRO_BANKDN_INN = "C=CN,O=BANKCOMM CA,OU=BANKCOMM,OU=Merchants,CN=PrirarixNetPay";
	
	
	//以下是测试环境的接口
	public static String UAT_INTERFACE_URL = "http://pbanktest.95559.com.cn/netpay/mapiTRL/interface.jsp";
	public static String UAT_PAY_URL = "http://pbanktest.95559.com.cn/netpay/mapiTRL/pay.jsp";
	public static String UAT_ONEKEY_URL = "http://pbanktest.95559.com.cn/netpay/mapiTRL/onekey.jsp";
	public static String UAT_AGREE_URL = "http://pbanktest.95559.com.cn/netpay/mapiTRL/agree.jsp";
	public static String UAT_LogPathPostfix = "/log";
	/**
	 * UAT and MY both use test_root.cer, while PRO uses root.cer.
	 */
	public static String UAT_RootCertFilePostfix = "/cert/test_root.cer";
	public static String UAT_DOWNLOAD_FILE_PATHPostfix = File.separator+"settlement";
	/**
	 * UAT and MY share this subject name, which differs from the PRO one only in its O= part.
	 */
	public static String UAT_BANKDN = "C=CN,O=BOCTest,OU=BANKCOMM,OU=Merchants,CN=PrirarixNetPay";
	
	
	//以下是测试环境的接口
	public static String MY_INTERFACE_URL = "http://203.0.113.37:9099/mapiTRL/interface.htm";
	public static String MY_PAY_URL = "http://203.0.113.37:9099/mapiTRL/pay.htm";
	public static String MY_ONEKEY_URL = "http://203.0.113.37:9099/mapiTRL/onekey.htm";
	public static String MY_AGREE_URL = "http://203.0.113.37:9099/mapiTRL/agree.htm";
	public static String MY_BANKDN = "C=CN,O=BOCTest,OU=BANKCOMM,OU=Merchants,CN=PrirarixNetPay";
	public static String MY_LogPathPostfix = "/log";
	public static String MY_RootCertFilePostfix = "/cert/test_root.cer";
	public static String MY_DOWNLOAD_FILE_PATHPostfix = File.separator+"settlement";
		
}
