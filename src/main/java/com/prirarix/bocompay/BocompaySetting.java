/*
 * Loads a merchant XML configuration file into process-wide static fields that other payment code
 * reads. parseXML checks the path and parses the file with external entities disabled where the
 * parser allows it. It then finds the PRIRARIX root element and walks its direct child elements,
 * storing or checking each known setting, and stops with -1 and a message in lastErr at the first
 * problem. After the walk it requires Setting and Certs, lets the Setting value pick URLs, DNs and
 * directories from BocompayConstant, then creates the settlement and log directories and returns
 * 0.
 */
package com.prirarix.bocompay;

import com.ibm.xml.parsers.DOMParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Configuration lives in static fields, so every instance and caller shares the values from the
 * most recent parseXML; only the presence flags and lastErr belong to an instance.
 */
public class BocompaySetting {
	// 交易接口地址，Setting为P时是生产环境地址，Setting为T时是测试环境地址
	public static String ApiURL;

	// 请求方式， TRUE-使用SSL，FALSE-HTTP
	public static boolean UseSSL = false;

	// 开启调试模式，设置为：TRUE/FALSE
	public static boolean DebugMode = false;

	// 日志配置设置为：TRUE/FALSE
	public static boolean EnableLog = false;

	// 日志路径
	public static String LogPath;

	// 商户ID
	public static String MerchantID;

	public static String MerchantCertFilePath;
	// 商户证书密钥文件名
	public static String MerchantCertFileName;

	// 商户证书密钥文件密码
	public static String MerchantCertPassword;

	// 商户证书密钥DN
	public static String MerchantCertDN;

	// 银行证书DN
	public static String BankDN;

	// 根证书文件路径
	public static String RootCertFile;

	// 订单接口地址
	public static String OrderURL;

	// 配置文件中是否存在BOCOM根节点
	public static boolean BOCOMB2C_node_exsist = false;

	public static boolean isAPIInitialize = false;

	// 商户证书文件与证书密码的对应表
	public static Hashtable CertInf = new Hashtable();

	// 快捷支付接口地址
	public static String ShortPayURL;

	// 银行支付接口地址
	public static String BankPayURL;

	// 交易明细对账文件本地存放路径
	public static String SettlementFilePath;

	// 运行环境：P、MP为生产环境，T、MT为测试环境
	public static String Setting;

	// 配置文件所在目录的上一级目录
	public static String Path;

	// 支付页面地址
	public static String BpayOrderPayURL;

	// 日志输出流
	public static OutputStreamWriter logWriter = null;
	
	// 网银一键支付URL
	public static String OnekeyURL;
	
	// 网银同意协议签约URL
	public static String AgreeURL;

	public static Hashtable dnmap = new Hashtable();

	/**
	 * These flags are set when the matching element is seen; of them, only Setting_node_exsist and
	 * CertInf_node_exsist are read, to require those elements.
	 */
	private boolean RootCertFile_node_exsist = false;

	
	private boolean BpayOrderPayURL_node_exsist = false;
	
	private boolean LogPath_node_exsist = false;

	private boolean ApiURL_node_exsist = false;

	private boolean EnableLog_node_exsist = false;

	private boolean OrderURL_node_exsist = false;

	private boolean MerchantCertFile_node_exsist = false;

	private boolean MerchantCertPassword_node_exsist = false;

	private boolean SettlementFilePath_node_exsist = false;

	private boolean Setting_node_exsist = false;

	private boolean Path_node_exsist = false;

	private boolean CertInf_node_exsist = false;

	/**
	 * Holds the message from the most recent failed parseXML call; a successful call does not
	 * clear it.
	 */
	private String lastErr;

	/**
	 * Returns 0 on success or -1 on failure, with lastErr explaining why; static fields assigned
	 * before the failing step keep their new values.
	 */
	public int parseXML(String XmlFile) {
		Node node = null;
		NodeList nodeList = null;
		DOMParser parser = null;

		try {
			// A null or empty path is rejected before any file access.
			if (XmlFile == null || XmlFile.length() == 0) {
				lastErr = "传送配置文件路径参数不能为空";
				return -1;
			}

			// 判断该文件是否存在
			File fl = new File(XmlFile);

			// isFile is false for a directory as well as for a missing path, so both are rejected
			// here.
			if (!fl.isFile()) {
				lastErr = XmlFile + "该配置文件不存在，请检查路径和文件名称是否正确";
				return -1;
			}

			parser = new DOMParser();
			try {
				// Turning off external general and parameter entities keeps the parser from
				// loading outside files that the document refers to; a parser that rejects these
				// feature names keeps its defaults.
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception featureErr) {
				// 解析器不支持这些特性时沿用默认设置
			}
			Document doc = null;
			try {
				parser.parse(XmlFile);
				doc = parser.getDocument();
			} catch (Exception xcp) {
				lastErr = "配置文件" + XmlFile + "解析错误，请检查配置文件";
				return -1;
			}
			// Path is the grandparent directory of the config file: for /app/ini/B2CMerchant.xml,
			// tempPath is /app/ini and Path is /app; certificate, log and settlement locations are
			// built from it.
			String tempPath = new File(XmlFile).getAbsoluteFile().getParent();

			Path = new File(tempPath).getParent();

			if (doc == null) {
				lastErr = "配置文件" + XmlFile + "解析错误";
				return -1;
			}

			// Only the first top-level element named PRIRARIX is used, and node is left pointing at
			// it.
			nodeList = doc.getChildNodes();
			// Reset first so that a file without the root element is reported even after an
			// earlier successful call.
			BOCOMB2C_node_exsist = false;

			for (int k = 0; k < nodeList.getLength(); k++) {
				node = nodeList.item(k);
				if (node.getNodeType() == Node.ELEMENT_NODE
						&& "PRIRARIX".equals(node.getNodeName()))
				{
					BOCOMB2C_node_exsist = true;
					break;
				}
			}

			if (!BOCOMB2C_node_exsist) {
				lastErr = "配置文件格式错，找不到节点BOCOM";
				return -1;
			}
			// Only direct children of the root are examined, and elements with unknown names are
			// ignored.
			nodeList = node.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				node = nodeList.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				if (node.getNodeName().equals("OrderURL")) {
					Node cnode;
					OrderURL_node_exsist = true;

					// For an empty element getFirstChild is null, so getNodeValue throws; the
					// catch turns that into null, which the next check rejects.
					cnode = node.getFirstChild();

					try {
						OrderURL = cnode.getNodeValue().trim();
					} catch (Exception e) {
						OrderURL = null;
					}
					if (OrderURL == null || OrderURL.trim().length() == 0) {
						lastErr = "配置文件中&lt;OrderURL&gt;&lt;/OrderURL&gt;设置错误，设置参数不能为空";
						return -1;
					}
					try {
						// The connection object is discarded, and the URL value is not passed to
						// it; any exception from the constructor rejects the file.
						new PrirarixConnection(true);
					} catch (Exception xcp) {
						lastErr = "配置文件中" + "&lt;OrderURL&gt;&lt;/OrderURL&gt;"
								+ "设置错误，无效的地址或地址无法访问;" + "exception：" + xcp.toString();
						return -1;
					}
				} else if (node.getNodeName().equals("ShortPayURL")) {
					Node cnode;

					cnode = node.getFirstChild();

					try {
						ShortPayURL = cnode.getNodeValue().trim();
					} catch (Exception e) {
						ShortPayURL = null;
					}
					if (ShortPayURL == null || ShortPayURL.trim().length() == 0) {
						lastErr = "配置文件中" + "&lt;ShortPayURL&gt;&lt;/OrderURL&gt;"
								+ "设置错误，设置参数不能为空";
						return -1;
					}
					try {
						new PrirarixConnection(true);
					} catch (Exception xcp) {
						lastErr = "配置文件中" + "&lt;ShortPayURL&gt;&lt;/ShortPayURL&gt;"
								+ "设置错误，无效的地址或地址无法访问;" + "exception：" + xcp.toString();
						return -1;
					}
				} else if (node.getNodeName().equals("ApiURL")) {
					Node cnode;

					cnode = node.getFirstChild();

					// This element fills BankPayURL, not ApiURL; ApiURL is set only in the Setting
					// branch below.
					try {
						BankPayURL = cnode.getNodeValue().trim();
					} catch (Exception e) {
						BankPayURL = null;
					}
					if (BankPayURL == null || BankPayURL.trim().length() == 0) {
						lastErr = "配置文件中" + "&lt;ApiURL&gt;&lt;/ApiURL&gt;"
								+ "设置错误，设置参数不能为空";
						return -1;
					}

					if (BankPayURL.toLowerCase().indexOf("https") != -1) {
						UseSSL = true;
					}
					try {
						new PrirarixConnection(UseSSL);
						// new URL checks only the syntax and that the protocol is known; it opens
						// no connection.
						new URL(BankPayURL);
					} catch (Exception xcp) {
						lastErr = "配置文件中"
								+ "&lt;BankPayURL&gt;&lt;/BankPayURL&gt;"
								+ "设置错误，无效的地址或地址无法访问。Exception:" + xcp.toString();
						return -1;
					}
				}else if (node.getNodeName().equals("BpayOrderPayURL")) {
					Node cnode;

					cnode = node.getFirstChild();

					try {
						BpayOrderPayURL = cnode.getNodeValue().trim();
					} catch (Exception e) {
						BpayOrderPayURL = null;
					}
					if (BpayOrderPayURL == null || BpayOrderPayURL.trim().length() == 0) {
						lastErr = "配置文件中" + "&lt;BpayOrderPayURL&gt;&lt;/BpayOrderPayURL&gt;"
								+ "设置错误，设置参数不能为空";
						return -1;
					}

					if (BpayOrderPayURL.toLowerCase().indexOf("https") != -1) {
						UseSSL = true;
					}
					try {
						new PrirarixConnection(UseSSL);
						new URL(BpayOrderPayURL);
					} catch (Exception xcp) {
						lastErr = "配置文件中"
								+ "&lt;BpayOrderPayURL&gt;&lt;/BpayOrderPayURL&gt;"
								+ "设置错误，无效的地址或地址无法访问。Exception:" + xcp.toString();
						return -1;
					}
				}else if (node.getNodeName().equals("EnableLog")) {
					Node cnode;
					EnableLog_node_exsist = true;

					cnode = node.getFirstChild();
					String value = "";
					try {
						value = cnode.getNodeValue().trim();
					} catch (Exception e) {
						value = null;
					}
					// The value is already trimmed; anything other than true or false in any
					// letter case, including an empty element, fails.
					if (value != null
							&& "true".equals(value.toLowerCase().trim()))
						EnableLog = true;
					else if (value != null
							&& "false".equals(value.toLowerCase().trim()))
						EnableLog = false;
					else {
						lastErr = "配置文件中"
								+ "&lt;ConnectMethod&gt;&lt;/ConnectMethod&gt;"
								+ "设置错误，设置参数为true/false";
						return -1;
					}
				} else if (node.getNodeName().equals("DebugMode")) {
					Node cnode;

					cnode = node.getFirstChild();
					String value = "";
					try {
						value = cnode.getNodeValue().trim();
					} catch (Exception e) {
						value = null;
					}
					if (value != null
							&& "true".equals(value.toLowerCase().trim()))
						DebugMode = true;
					else if (value != null
							&& "false".equals(value.toLowerCase().trim()))
						DebugMode = false;
					else {
						lastErr = "配置文件中"
								+ "&lt;DebugMode&gt;&lt;/DebugMode&gt;"
								+ "设置错误，设置参数为true/false";
						return -1;
					}
				} else if (node.getNodeName().equals("LogPath")) {
					Node cnode;
					LogPath_node_exsist = true;

					cnode = node.getFirstChild();
					try {
						// An empty LogPath is accepted here; it is checked later, only when
						// logging is enabled.
						LogPath = cnode.getNodeValue().trim();
					} catch (Exception e) {
						LogPath = null;
					}

				} else if (node.getNodeName().equals("SettlementFilePath")) {
					Node cnode;

					cnode = node.getFirstChild();
					try {
						// Unlike the other elements this value is not trimmed, so surrounding
						// whitespace stays in the directory name given to mkdirs.
						SettlementFilePath = cnode.getNodeValue();
					} catch (Exception e) {
						SettlementFilePath = null;
					}

					// A missing or blank value is accepted, and no directory is created.
					if (SettlementFilePath == null
							|| SettlementFilePath.trim().length() == 0)
					{
						
					}
					else{
					// mkdirs returns false instead of throwing when it cannot create the
					// directory, so only an exception such as a SecurityException leads to the
					// error; the path is then made absolute against the working directory.
					try {
						(new File(SettlementFilePath)).mkdirs();
						SettlementFilePath = new File(SettlementFilePath)
								.getAbsolutePath();
					} catch (Exception xcp) {
						lastErr = "配置文件中"
								+ "&lt;SettlementFilePath&gt;&lt;/SettlementFilePath&gt;"
								+ "设置错误，请确定路径是否配置正确";
						return -1;
					}
					}
				} else if (node.getNodeName().equals("RootCertFile")) {
					Node cnode;
					RootCertFile_node_exsist = true;

					cnode = node.getFirstChild();
					try {
						RootCertFile = cnode.getNodeValue();
					} catch (Exception e) {
						RootCertFile = null;
					}

					if (RootCertFile == null
							|| RootCertFile.trim().length() == 0) {
						lastErr = "配置文件中" + "&lt;RootCertFile&gt;&lt;/RootCertFile&gt;"
								+ "设置错误，设置参数不能为空";
						return -1;
					}
					// 检查根证书文件是否存在
					File cand = new File(RootCertFile);
					// The check uses the value from the file, resolved against the working
					// directory; the Setting branch later replaces RootCertFile with a path under
					// Path.
					if (!cand.isFile()) {
						lastErr = "配置文件中" + "&lt;RootCertFile&gt;&lt;/RootCertFile&gt;"
								+ "设置错误，请确定路径及文件名是否配置正确";
						return -1;
					}

				} else if (node.getNodeName().equals("Setting")) {
					Node cnode;
					Setting_node_exsist = true;

					cnode = node.getFirstChild();
					try {
						Setting = cnode.getNodeValue().trim();
					} catch (Exception e) {
						Setting = null;
					}
					if (Setting == null || Setting.trim().length() == 0) {
						lastErr = "配置文件中" + "&lt;Setting&gt;&lt;/Setting&gt;"
								+ "设置错误，设置参数不能为空";
						return -1;
					}
				} else if ("Certs".equals(node.getNodeName())) {
					// Marked present as soon as the element appears, even when it has no CertInf
					// children.
					CertInf_node_exsist = true;

					NodeList list = node.getChildNodes();
					for (int j = 0; j < list.getLength(); j++) {
						// Each CertInf child yields one table entry; other children, including
						// whitespace text nodes, are skipped by name.
						if ("CertInf".equals(list.item(j).getNodeName())) {
							NodeList list2 = list.item(j).getChildNodes();
							String MerchantCertFile = null;
							String MerchantCertPassword = null;
							for (int k = 0; k < list2.getLength(); k++) {
								if ("MerchantCertFile".equals(list2.item(k)
										.getNodeName())) {
									// getFirstChild is not guarded here, so an empty element
									// raises a NullPointerException that reaches the outer catch
									// and gives the generic parse error.
									MerchantCertFile = list2.item(k)
											.getFirstChild().getNodeValue();
									if (MerchantCertFile == null
											|| MerchantCertFile.trim()
													.length() == 0) {
										lastErr = "配置文件中"
												+ "&lt;MerchantCertFile&gt;&lt;/MerchantCertFile&gt;"
												+ "设置错误，设置参数不能为空";
										return -1;
									}

									// The configured name is relative to the cert directory: with
									// Path /app and name m.pfx this gives /app/cert/m.pfx.
									MerchantCertFile = Path + "/cert/"
											+ MerchantCertFile;
									// 检查密钥文件是否存在
									File cand = new File(MerchantCertFile);
									if (!cand.isFile()) {
										lastErr = "配置文件中"
												+ "&lt;MerchantCertFile&gt;&lt;/MerchantCertFile&gt;"
												+ "设置错误，请确定路径及文件名是否配置正确";
										return -1;
									}
								}
								if ("MerchantCertPassword".equals(list2.item(k)
										.getNodeName())) {
									MerchantCertPassword = list2.item(k)
											.getFirstChild().getNodeValue();
									if (MerchantCertPassword == null
											|| MerchantCertPassword.trim()
													.length() == 0) {
										lastErr = "配置文件中"
												+ "&lt;MerchantCertPassword&gt;&lt;/MerchantCertPassword&gt;"
												+ "设置错误，设置参数不能为空";
										return -1;
									}
								}
							}

							// Hashtable refuses null keys and values, so a CertInf that lacks
							// either child throws a NullPointerException into the outer catch.
							CertInf.put(MerchantCertFile, MerchantCertPassword);

						}
					}
				}
			}

			// Both are checked only after the walk, so their position in the file does not matter.
			if (!Setting_node_exsist || !CertInf_node_exsist) {
				lastErr = "配置文件中缺少必需节点，请检查配置文件或者重新下载配置文件";
				return -1;
			}

			// The match is exact and case-sensitive, so "p" reaches the error branch. Each of the
			// four branches overwrites the URLs, LogPath, RootCertFile and SettlementFilePath read
			// from the file and forces EnableLog and DebugMode to true.
			if (Setting.equals("P")) {
				// 生产环境
				ApiURL = BocompayConstant.PRO_INTERFACE_URL;
				BankPayURL = BocompayConstant.PRO_INTERFACE_URL;
				BpayOrderPayURL = BocompayConstant.PRO_PAY_URL;
				OnekeyURL = BocompayConstant.PRO_ONEKEY_URL;
				AgreeURL = BocompayConstant.PRO_AGREE_URL;
				EnableLog = true;
				DebugMode = true;
				LogPath = Path + BocompayConstant.PRO_LogPathPostfix;
				RootCertFile = Path + BocompayConstant.PRO_RootCertFilePostfix;
				SettlementFilePath = Path
						+ BocompayConstant.PRO_DOWNLOAD_FILE_PATHPostfix;
				BankDN = BocompayConstant.PRO_BANKDN;
			} else if (Setting.equals("MP")) {
				// 生产环境
				ApiURL = BocompayConstant.PRO_INTERFACE_URL_INN;
				BankPayURL = BocompayConstant.PRO_INTERFACE_URL_INN;
				BpayOrderPayURL = BocompayConstant.PRO_PAY_URL_INN;
				OnekeyURL = BocompayConstant.PRO_ONEKEY_URL_INN;
				AgreeURL = BocompayConstant.PRO_AGREE_URL_INN;
				EnableLog = true;
				DebugMode = true;
				LogPath = Path + BocompayConstant.PRO_LogPathPostfix;
				RootCertFile = Path + BocompayConstant.PRO_RootCertFilePostfix;
				SettlementFilePath = Path
						+ BocompayConstant.PRO_DOWNLOAD_FILE_PATHPostfix;
				BankDN = BocompayConstant.PRO_BANKDN_INN;
			} else if (Setting.equals("T")) {
				// 测试环境
				ApiURL = BocompayConstant.UAT_INTERFACE_URL;
				BankPayURL = BocompayConstant.UAT_INTERFACE_URL;
				BpayOrderPayURL = BocompayConstant.UAT_PAY_URL;
				OnekeyURL = BocompayConstant.UAT_ONEKEY_URL;
				AgreeURL = BocompayConstant.UAT_AGREE_URL;
				EnableLog = true;
				DebugMode = true;
				LogPath = Path + BocompayConstant.UAT_LogPathPostfix;
				RootCertFile = Path + BocompayConstant.UAT_RootCertFilePostfix;
				SettlementFilePath = Path
						+ BocompayConstant.UAT_DOWNLOAD_FILE_PATHPostfix;
				BankDN = BocompayConstant.UAT_BANKDN;
			} else if (Setting.equals("MT")) {
				// 测试环境
				ApiURL = BocompayConstant.MY_INTERFACE_URL;
				BankPayURL = BocompayConstant.MY_INTERFACE_URL;
				BpayOrderPayURL = BocompayConstant.MY_PAY_URL;
				OnekeyURL = BocompayConstant.MY_ONEKEY_URL;
				AgreeURL = BocompayConstant.MY_AGREE_URL;
				EnableLog = true;
				DebugMode = true;
				LogPath = Path + BocompayConstant.MY_LogPathPostfix;
				RootCertFile = Path + BocompayConstant.MY_RootCertFilePostfix;
				SettlementFilePath = Path
						+ BocompayConstant.MY_DOWNLOAD_FILE_PATHPostfix;
				BankDN = BocompayConstant.MY_BANKDN;
			} else {
				lastErr = "Setting参数错误，T为测试环境、P为生产环境，请重新填写。";
				return -1;
			}

			// Repeated because the Setting branch has just replaced SettlementFilePath with a path
			// under Path.
			if (SettlementFilePath == null
					|| SettlementFilePath.trim().length() == 0) {
			
			}
			else{
			try {
				(new File(SettlementFilePath)).mkdirs();
				SettlementFilePath = new File(SettlementFilePath)
						.getAbsolutePath();
			} catch (Exception xcp) {
				lastErr = "配置文件中"
						+ "&lt;SettlementFilePath&gt;&lt;/SettlementFilePath&gt;"
						+ "设置错误，请确定路径是否配置正确";
				return -1;
			}
			}

			// Every branch that reaches this point has set EnableLog to true, so the log directory
			// is always checked and created.
			if (EnableLog) {
				if (LogPath == null || LogPath.trim().length() == 0) {
					lastErr = ("日志开关设置为true,") + "配置文件中" + "&lt;LogPath&gt;&lt;/LogPath&gt;"
							+ "设置参数不能为空";
					return -1;
				}
				try {
					(new File(LogPath)).mkdirs();
					LogPath = new File(LogPath).getAbsolutePath();
				} catch (Exception xcp) {
					lastErr = "配置文件中" + "&lt;LogPath&gt;&lt;/LogPath&gt;" + "设置错误，请确定路径是否配置正确";
					return -1;
				}
			}

		} catch (Exception e) {
			// Catches anything the steps above do not handle, such as a NullPointerException from
			// an empty certificate element; the exception text goes to standard output.
			parser = null;
			System.out.println(e.toString());
			lastErr = "配置文件解析错误";
			return -1;
		}
		parser = null;
		return 0;
	}

	/**
	 * Returns null if no call on this instance has failed yet.
	 */
	public String GetLastErr() {
		return lastErr;
	}

	public static void main(String args[]) {

		InputStream in = null;
		try {
			in = new FileInputStream(
					"C://bocommjava//ini//B2CMerchant.xml");
		} catch (FileNotFoundException ee) {
		}
	}

}
