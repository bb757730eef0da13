/*
 * Builds, signs and sends XML requests to a bank gateway, then verifies and parses the signed
 * replies into maps that callers read back. A caller runs initialize once, which sets static
 * configuration, logging and signing state in BocompaySetting and BocompayNetSignServer for every
 * instance. Per request, setHead and setData fill the request maps, toString turns them into a
 * Document/Head/Body XML string, and execute signs it with the DN mapped to the merchant
 * certificate ID and posts it as the form field signData. The signed reply is verified, decoded,
 * optionally restructured by rebuildXML and parsed by parseXML into the response maps. Two
 * transaction codes go instead through fileDownload, which either saves a file or hands a signed
 * reply to executeReply.
 */
package com.prirarix.bocompay;

import cn.com.infosec.util.Base64;

import com.ibm.xml.parsers.DOMParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PrirarixClient {

    /**
     * Created lazily on the first execute or fileDownload call and then reused by every later call
     * on this instance.
     */
    private PrirarixConnection connection ;
    /**
     * Filled by setHead and written between the Head tags by toString; its TranCode entry is also
     * used as the label in log entries.
     */
    private PrirarixDataMap reqXMLHeadMap = new PrirarixDataMap();        // 请求报文 Head域

    private PrirarixDataMap reqXMLBodyMap = new PrirarixDataMap();        // 请求报文 Body域

    /**
     * Filled by parseXML. Unlike opInfoMap and opListMap it is not reset before each parse, so a
     * field missing from a later reply keeps the value from an earlier one.
     */
    private PrirarixDataMap resXMLHeadMap = new PrirarixDataMap();        // 应答报文 Head域

    private PrirarixDataMap resXMLBodyMap = new PrirarixDataMap();        // 应答报文 Body域

    /**
     * Returned by getOpInfo; parseXML stores parsed Info elements in opInfoMap rather than here.
     */
    private OpInfo opInfo = new OpInfo();                           // Body域中单项

    /**
     * Stays null until the first parseXML call, which replaces it with a new map keyed by the
     * element name.
     */
    private Map opInfoMap = null;                                   // Body域中多个单项

    private Map opListMap = null;                                   // Body域中列表

    private OpList opList = new OpList();                           // Body域列表

    /**
     * Holds the signed reply after CR and LF are turned into spaces and the ends trimmed, set just
     * before signature verification.
     */
    private String responseData = null;                             // HTTP返回的原始签名报文

    /**
     * The response text from "<Head>" through "</Head>", cut from the verified plaintext.
     */
    private String resXMLHead = null;                               // 应答报文节点中的Head域

    private String resXML = null;                                   // 解析后的明文报文(XML格式)

    /**
     * Set by most failing paths and read through getLastErr; successful calls do not clear it.
     */
    private String lastErr;

    /**
     * 组建初始化一般是在联网前
     * 这样建议一般单独做一个类文件包含此函数且次类为单例类(只有一个实例)
     * 此类的调用一般在tomcat或者weblogic启动服务时调用
     * 
     * @param xmlConfigFile
     * @return 0：成功
     *         -1：失败
     */
    public int initialize(String xmlConfigFile) {
        // With flag false, any call after a successful initialization returns 0 at once without
        // reading the file.
        return initialize(xmlConfigFile, false);
    }

    /**
     * @param xmlConfigFile
     *            初始化配置文件信息
     * @param flag
     *            为true时即使已初始化也重新解析配置文件
     */
    public int initialize(String xmlConfigFile, boolean flag) {
        // 不主动设置重新解析属性文件, 并且之前已经解析过, 则返回
        if (!(flag || !BocompaySetting.isAPIInitialize)) {
            // The flag is static, so one successful initialization covers every client in the JVM.
            return 0;
        }

        BocompaySetting setting = new BocompaySetting();
        // A non-zero result from the settings parser is returned as is, and its error text is
        // copied into lastErr.
        int ret = setting.parseXML(xmlConfigFile);
        if (ret != 0) {
            this.lastErr = setting.GetLastErr();
            return ret;
        }
        // 初始化日志
        if (BocompaySetting.EnableLog) {
        		// Log entries go to PRIRARIXLog.log under LogPath and are appended to whatever the
        		// file already holds.
        		String logFileName = BocompaySetting.LogPath+"//PRIRARIXLog.log";
	            try {
	                // On re-initialization the earlier writer is closed first, so the old file
	                // handle is not left open.
	                if (BocompaySetting.logWriter != null) {
	                    BocompaySetting.logWriter.close();
	                }
	                BocompaySetting.logWriter = new FileWriter(logFileName, true);
	            } catch (Exception e) {
	            	e.printStackTrace();
	                BocompaySetting.logWriter = null;
	                // Failing to open the log aborts initialization with -1, and isAPIInitialize
	                // stays false.
	                return -1;
                }
            }
        log("API Initialize", "解析配置文件", "初始化成功");

        try {
            // Constructing the sign server loads the signing setup; its exceptions are only
            // printed, and success is judged through the static isAPIPropertySetted flag below.
            new BocompayNetSignServer();
        } catch (Exception xcp) {
        	xcp.printStackTrace();
        }

        if (!BocompayNetSignServer.isAPIPropertySetted) {
            this.lastErr = "签名控件初始化失败";
            return -1;
        }

        // Set only after the settings, the log and the signer have all succeeded, so a failed run
        // leaves execute, executeReply and plainText refusing to work.
        BocompaySetting.isAPIInitialize = true;

        return 0;
    }

    /**
     * @param dataName
     *            XML的Head域的名称
     * @param dataValue
     *            dataName对应的值
     */
    public void setHead(String dataName, String dataValue) {
        reqXMLHeadMap.setData(dataName, dataValue);
    }

    /**
     * @param dataName
     *            XML的Body域的名称
     * @param dataValue
     *            dataName对应的值
     */
    public void setData(String dataName, String dataValue) {
        reqXMLBodyMap.setData(dataName, dataValue);
    }

    /**
     * 设置Body域中的列表数据, dataName格式为"列表名.单项名"
     * 
     * @param dataName
     * @param dataMap
     */
    public void setData(String dataName, PrirarixDataMap dataMap) {
        // dataName must contain a dot: "OrderList.OrderInfo" gives listName "OrderList" and
        // infoName "OrderInfo"; without a dot substring(0, -1) throws
        // StringIndexOutOfBoundsException. A name already used by the String overload makes the
        // cast fail with ClassCastException.
        PrirarixDataList list = null;
        if (reqXMLBodyMap.contains(dataName)) {
            list = (PrirarixDataList) reqXMLBodyMap.getData(dataName);
        } else {
            list = new PrirarixDataList();
        }
        String listName = dataName.substring(0, dataName.indexOf("."));
        String infoName = dataName.substring(dataName.indexOf(".") + 1);
        list.setListName(listName);
        list.setInfoName(infoName);
        list.setData(dataMap);
        // Calls with the same dataName reuse the stored list, so each passes its map to the same
        // list object, which is stored under the full dotted name.
        reqXMLBodyMap.setData(dataName, list);
    }

    /**
     * 组装请求报文
     */
    public String toString() {

        StringBuffer sBuffer = new StringBuffer();

        // The declared UTF-8 encoding matches the getBytes("UTF-8") used when this text is signed.
        sBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sBuffer.append("<Document>");
        sBuffer.append("<Head>");
        // 加入请求报文Head部分
        sBuffer.append(reqXMLHeadMap.toString());

        sBuffer.append("</Head>");
        sBuffer.append("<Body>");
        // 加入请求报文Body部分
        sBuffer.append(reqXMLBodyMap.toString());

        sBuffer.append("</Body>");
        sBuffer.append("</Document>");
        return sBuffer.toString();
    }

    /**
     * 获取签名后的请求报文
     * 
     * @return
     */
    public String toSignString(String MerCertID) {

        // Signs the assembled request; MerCertID selects the signer DN through the static dnmap
        // filled during initialization.
        BocompayNetSignServer signServer = new BocompayNetSignServer();
        String signDataMsg ="";
        
        try {
			signServer.NSSetPlainText(this.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        String DN = (String) BocompaySetting.dnmap.get(MerCertID);

        byte[] signData = signServer.NSAttachedSign(DN);

        // A negative error number from the signer means signing failed, and null is returned with
        // lastErr set.
        if (signServer.getLastErrnum() < 0) {
            this.lastErr = "商户端签名失败";
            return null;
        }
        try {
			signDataMsg = new String(signData,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return signDataMsg;
    }
    
    /**
     * 对指定数据签名
     * 
     * @return
     */
    public String toSignString(String MerCertID, String sendData) {

        // Same signing steps as the one-argument version but over caller-given text; fileDownload
        // uses it with toString().
        BocompayNetSignServer signServer = new BocompayNetSignServer();
        String signDataMsg ="";
        
        try {
			signServer.NSSetPlainText(sendData.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        String DN = (String) BocompaySetting.dnmap.get(MerCertID);

        byte[] signData = signServer.NSAttachedSign(DN);

        if (signServer.getLastErrnum() < 0) {
            this.lastErr = "商户端签名失败";
            return null;
        }
        try {
			signDataMsg = new String(signData,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return signDataMsg;
    }

    /**
     * 执行操作, 发送请求获取应答
     * 
     * @param MerCertID
     *            商户证书标识
     * @param TranCode
     *            交易码
     * @return 应答码
     */
    public String execute(String MerCertID, String TranCode) {
        return execute(MerCertID, TranCode, null);
    }

    /**
     * 执行操作, 发送请求获取应答
     * 
     * @param MerCertID
     *            商户证书标识
     * @param TranCode
     *            交易码
     * @param TranType
     *            交易类型
     * @return 应答码
     */
    public String execute(String MerCertID, String TranCode, String TranType) {

        String repContent = null;
        String srcData = null;
        // These two codes skip the normal flow and run before the initialization check, and their
        // result is whatever fileDownload returns: a synthesized XML string or executeReply's
        // code, not always an RspCode.
        if ("BPAYPY4281".equals(TranCode) || "BPAYPY4282".equals(TranCode)) {
            return fileDownload(MerCertID, TranCode);
        }

        try {
            if (!BocompaySetting.isAPIInitialize) {
                this.lastErr = "Bocomm API组件未初始化或初始化失败，请重新初始化";
                return null;
            }

            // The assembled request is printed to standard output whether or not DebugMode is on.
            srcData = this.toString();
            System.out.println("srcData=" + srcData);

            // The log label comes from the TranCode in the request Head map, not from the TranCode
            // parameter.
            log("交易码" + reqXMLHeadMap.getData("TranCode"), "交易请求报文", srcData);
            
            if(connection == null){
            	connection = new PrirarixConnection(true);
            }
            
            BocompayNetSignServer signServer = new BocompayNetSignServer();
            signServer.NSSetPlainText(srcData.getBytes("UTF-8"));
            
            String DN = (String) BocompaySetting.dnmap.get(MerCertID);

            if (BocompaySetting.DebugMode) {
                System.out.println("商户证书的DN为" + DN + "...\n");
            }

            byte[] signData = signServer.NSAttachedSign(DN);

            if (signServer.getLastErrnum() < 0) {
                this.lastErr = "商户端签名失败";
                return null;
            }

            // The signed bytes are read back as UTF-8 text and URL-encoded into one form field,
            // giving a body such as "signData=<encoded signature>".
            String requestData = "signData="+URLEncoder.encode(new String(signData,"UTF-8"), "UTF-8");

            // 调试模式下附带Base64编码的明文
            if (BocompaySetting.DebugMode) {
            	// Only in DebugMode does the Base64 form of the plain request ride along as a
            	// second field, srcData.
            	requestData += "&srcData="+URLEncoder.encode(new String(Base64.encode(srcData)), "UTF-8");
                System.out.println("fullURL = " + requestData + "...\n");
            }

            // release resource
            signServer = null;
            if (BocompaySetting.DebugMode) {
                System.out.println("*************ApiURL**************:   " + BocompaySetting.BankPayURL);
                System.out.println("*************BpayOrderPayURL*****:   " + BocompaySetting.BpayOrderPayURL);
                System.out.println("*************OnekeyURL*****:   " + BocompaySetting.OnekeyURL);
                System.out.println("*************AgreeURL*****:   " + BocompaySetting.AgreeURL);
                System.out.println("*************MerchantCertDN******:   " + DN);
                System.out.println("*************MerchantID**********:   " + MerCertID);

            }

            // 向银行发送请求,获取签名应答报文
            repContent = connection.sendAndReceive(requestData, TranType);

            if (BocompaySetting.DebugMode && repContent != null) {
                System.out.println("返回的原始报文：" + new String(repContent.getBytes("UTF-8")));
            }

            // A null reply from the connection is reported as a communication error.
            if (repContent == null) {
                this.lastErr = "通讯异常!";
                return null;
            }

            // CR and LF become spaces and the ends are trimmed before verification, and
            // responseData keeps this normalized form rather than the bytes as received.
            repContent = repContent.replace('\r', ' ');
            repContent = repContent.replace('\n', ' ');
            repContent = repContent.trim();

            this.responseData = repContent;

            // 对银行响应报文进行验签
            signServer = new BocompayNetSignServer();

            // The reply is converted with the platform default charset here, while the plaintext
            // taken out below is decoded as UTF-8.
            signServer.NSAttachedVerify(repContent.getBytes(), false);

            if (signServer.getLastErrnum() < 0) {
                // The reply is put into the error text with < and > turned into &lt; and &gt; by
                // replace; log() turns them back when writing.
                this.lastErr = "验证银行签名失败；" + signServer.getLastErrnum() + "；" + "response xml:"
                        + replace(replace(repContent, "<", "&lt;"), ">",
                                "&gt;");
                return null;
            }

            repContent = new String(signServer.NSGetPlainText(),"UTF-8");
            
            if (BocompaySetting.DebugMode) {
                System.out.println("返回的报文：" + repContent);
            }

            log("交易码" + reqXMLHeadMap.getData("TranCode"), "交易返回报文", repContent);
            // 重组返回报文
            repContent = rebuildXML(repContent, TranCode);

            // 解析报文
            parseXML(repContent);

            // The offset 7 is the length of "</Head>", so the slice includes the closing tag; if
            // either tag is missing, indexOf gives -1, substring throws and the catch below
            // returns null.
            this.resXMLHead = repContent.substring(repContent.indexOf("<Head>"), repContent.indexOf("</Head>") + 7);
            this.resXML = repContent;

            // May be null when the reply has no RspCode, or a value left from an earlier parse,
            // since the Head map is not cleared.
            return (String) resXMLHeadMap.getData("RspCode");

        } catch (Exception e) {

            e.printStackTrace();
            if (repContent != null) {
                System.out.println("repXML:" + repContent);
            }
            // Any exception from signing, sending, verifying or parsing ends here: it is printed,
            // recorded in lastErr, and null is returned.
            this.lastErr = "method executeOperation exception" + e.toString();
            return null;
        }
    }

    
    /**
     * 执行操作, 发送请求获取应答
     * @param MerCertID 商户证书相关信息
     * @param strXML 银行返回XML
     * @return 应答码
     */
    public String executeReply(String MerCertID, String strXML) {

        // Handles an already received signed message, such as the reply read by fileDownload: it
        // checks that the bank signed it, then parses it without calling rebuildXML.
        String repContent = null;

        try {
            if (!BocompaySetting.isAPIInitialize) {
                this.lastErr = "Bocomm API组件未初始化或初始化失败，请重新初始化";
                return null;
            }

           // 验证消息源
            BocompayNetSignServer signServer = new BocompayNetSignServer();
            
            // The merchant DN is looked up only for the debug output below; nothing is signed
            // here.
            String DN = (String) BocompaySetting.dnmap.get(MerCertID);

            if (BocompaySetting.DebugMode) {
                System.out.println("商户证书的DN为" + DN + "...\n");
            }

            if (BocompaySetting.DebugMode) {
                System.out.println("*************ApiURL**************:   " + BocompaySetting.BankPayURL);
                System.out.println("*************BpayOrderPayURL*****:   " + BocompaySetting.BpayOrderPayURL);
                System.out.println("*************OnekeyURL*****:   " + BocompaySetting.OnekeyURL);
                System.out.println("*************AgreeURL*****:   " + BocompaySetting.AgreeURL);
                System.out.println("*************MerchantCertDN******:   " + DN);
                System.out.println("*************MerchantID**********:   " + MerCertID);

            }

            repContent = strXML;

            if (BocompaySetting.DebugMode) {
                System.out.println("返回的原始报文：" + repContent);
            }

            if (repContent == null) {
                this.lastErr = "通讯异常!";
                return null;
            }

            repContent = repContent.replace('\r', ' ');
            repContent = repContent.replace('\n', ' ');
            repContent = repContent.trim();

            this.responseData = repContent;

            // 对银行响应报文进行验签
            signServer = new BocompayNetSignServer();

            signServer.NSAttachedVerify(repContent.getBytes(), false);
            
            // 判断验证消息来源是否为银行
            String bankDN = signServer.NSGetSignerCertInfo(1);
            if (!BocompaySetting.BankDN.equals(bankDN)) {
              
                this.lastErr = "验证银行签名失败：数据源异常！";
                return null;
            }
            
            if (signServer.getLastErrnum() < 0) {
                this.lastErr = "验证银行签名失败；" + signServer.getLastErrnum() + "；" + "response xml:"
                        + replace(replace(repContent, "<", "&lt;"), ">",
                                "&gt;");
                return null;
            }

            repContent = new String(signServer.NSGetPlainText(),"UTF-8");
            // The verified plaintext is printed to standard output whether or not DebugMode is on.
            System.out.println("明文: " + repContent); 
            if (BocompaySetting.DebugMode) {
                System.out.println("返回的报文：" + repContent);
            }

            // The log label uses the TranCode of this client's request Head map, which may be
            // unset when only a received message is handled.
            log("交易码" + reqXMLHeadMap.getData("TranCode"), "交易返回报文", repContent);
            

            // 解析报文
            parseXML(repContent);

            this.resXMLHead = repContent.substring(repContent.indexOf("<Head>"), repContent.indexOf("</Head>") + 7);
            this.resXML = repContent;
            
            String flagCodeString = (String) resXMLHeadMap.getData("RspCode");

            // changeNull turns both null and the literal text "null" into "", so a missing RspCode
            // falls through to the TranCode below.
            flagCodeString = changeNull(flagCodeString).trim();

            // 无应答码时返回交易码
            if ("".equals(flagCodeString)) {
                // With no RspCode the reply's own TranCode is returned, which lets callers tell
                // which message arrived.
                flagCodeString = (String) resXMLHeadMap.getData("TranCode");
            }

            return flagCodeString;

        } catch (Exception e) {

            e.printStackTrace();
            if (repContent != null) {
                System.out.println("repXML:" + repContent);
            }
            this.lastErr = "method executeOperation exception" + e.toString();
            return null;
        }
    }


    /**
     * 获取应答报文中的输出参数(Head域)
     * 
     * @param dataName
     *            XML的Head域的名称
     * @return value, 参数名称对应的字段值(String)
     */
    public String getHead(String dataName) {

        // Reads the parsed response Head; returns null for an absent name.
        return (String) resXMLHeadMap.getData(dataName);

    }

    /**
     * 获取应答报文的Head部分
     * 
     * @return value, Head部分
     */
    public String getData() {
        // Returns the raw Head XML slice set by execute or executeReply, not a single field.
        return this.resXMLHead;
    }

    /**
     * 获取应答报文Body域中的字段值
     * 
     * @param dataName
     * @return value, 参数名称对应的字段值
     */
    public String getData(String dataName) {
        // Holds only the Body elements whose first child is text; Info and List elements are in
        // getOpInfoMap and getOpListMap.
        return (String) resXMLBodyMap.getData(dataName);
    }

    
    /**
     * 取解析后的明文报文(XML格式)
     * @return 明文报文
     */
    public String getXML() {
        return this.resXML;
    }

    /**
     * 取原交易返回报文
     * 
     * @return 原交易返回报文
     */
    public String getResponseData() {
        return this.responseData;
    }

    /**
     * 得到原文
     * 
     * @param signData
     * @param MerCertID
     * @return plainText
     */
    public String plainText(String signData, String MerCertID) {
        // Returns the UTF-8 plaintext of a bank-signed string, or null when the API is
        // uninitialized, the signer is not BankDN, verification fails or any exception occurs.
        String srcData = null;
        byte[] plainByte = null;

        try {
            if (!BocompaySetting.isAPIInitialize) {
                this.lastErr = "Bocomm API组件未初始化或初始化失败，请重新初始化";
                return null;
            }
            // Only CR and LF are replaced; unlike execute, the ends are not trimmed before
            // verification.
            signData = signData.replace('\r', ' ');
            signData = signData.replace('\n', ' ');

            BocompayNetSignServer signServer = new BocompayNetSignServer();

            // 验证消息源
            signServer.NSAttachedVerify(signData.getBytes(), false);

            // 判断验证消息来源是否为银行
            String bankDN = signServer.NSGetSignerCertInfo(1);
            if (!BocompaySetting.BankDN.equals(bankDN)) {
                this.lastErr = "验证银行签名失败：数据源异常！";
                return srcData;
            }
            if (signServer.getLastErrnum() < 0) {
                this.lastErr = "验证银行签名失败；" + signServer.getLastErrnum() + "；" + "response xml:"
                        + replace(replace(signData, "<", "&lt;"), ">",
                                "&gt;");
                return srcData;
            }
            // The merchant DN only feeds the debug output; MerCertID does not affect the result.
            String DN = (String) BocompaySetting.dnmap.get(MerCertID);

            if (BocompaySetting.DebugMode) {
                System.out.println("商户证书的DN为" + DN + "...\n");

            }
            plainByte = signServer.NSGetPlainText();
            srcData = new String(plainByte,"UTF-8");
        } catch (Exception e) {

            e.printStackTrace();
        }

        return srcData;
    }

    private void log(String dealName, String action, String msg) {
        try {
            // Logging is a no-op when initialization did not open a writer.
            if (BocompaySetting.logWriter == null) {
                return;
            }
            long timeStamp = System.currentTimeMillis();
            Date curDate = new Date(timeStamp);
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timeStampStr = fmt.format(curDate);
            // Each entry is "yyyy-MM-dd HH:mm:ss", a tab, dealName, a tab, the action in square
            // brackets and a tab, then the message and CRLF; a blank message writes only the
            // prefix.
            String logMsg = timeStampStr + "\t" + dealName + "\t[" + action + "]\t";
            BocompaySetting.logWriter.write(logMsg);
            if (msg != null && msg.trim().length() != 0) {
                // &lt; and &gt; are turned back into angle brackets, so the escaped XML in error
                // texts is written to the log as readable XML.
                BocompaySetting.logWriter.write(replace(replace(msg, "&lt;", "<"), "&gt;", ">"));
            }
            BocompaySetting.logWriter.write("\r\n");
            // Flushing each entry keeps the log complete even if the process stops without closing
            // the writer.
            BocompaySetting.logWriter.flush();
        } catch (IOException e) {
            // Write errors are kept in lastErr rather than thrown, so logging never stops a
            // transaction.
            this.lastErr = "记录日志文件错误:" + e.toString();
        }
    }

    /**
     * Literal (not regex) left-to-right replacement of every non-overlapping match;
     * replace("a<b<c", "<", "&lt;") gives "a&lt;b&lt;c". strFrom must not be empty, because
     * indexOf("") always returns 0 and the loop would never end.
     */
    public static String replace(String strSource, String strFrom, String strTo) {
        String strDest = "";
        int intFromLen = strFrom.length();
        int intPos;
        while ((intPos = strSource.indexOf(strFrom)) != -1) {
            strDest += strSource.substring(0, intPos);
            strDest += strTo;
            strSource = strSource.substring(intPos + intFromLen);
        }
        strDest += strSource;
        return strDest;
    }

    /**
     * 解析XML报文文件
     * 
     * @param xmlContent
     *            XML报文内容
     * @return 0--成功 ，-1--失败
     */
    public int parseXML(String xmlContent) {

        DOMParser parser = new DOMParser();// 建立解析工具
        // 每次解析前都清空上次解析的Map
        this.opInfoMap = new HashMap();
        this.opListMap = new HashMap();

        try {

            try {
                // The text is encoded as UTF-8 and the input source is told UTF-8, so bytes and
                // declared encoding agree whatever the XML prolog says.
                ByteArrayInputStream is = new ByteArrayInputStream(xmlContent.getBytes("UTF-8"));
                InputSource inputSource = new InputSource();
                inputSource.setByteStream(is);
                inputSource.setEncoding("UTF-8");
                parser.parse(inputSource);
            } catch (SAXException se) {
                se.printStackTrace();
                // output exception information
                System.out.println("Not properly parsed: " + se.toString());
                this.lastErr = "Not properly parsed: " + se.toString();
                return -1;
            } catch (IOException ioe) {
                // output exception information
                System.out.println("Not properly parsed: " + ioe.toString());
                this.lastErr = ioe.toString();
                return -1;
            }

            Document doc = parser.getDocument();

            if (doc == null) {
                this.lastErr = "解析器错误";
                return -1;
            }

            // 获取Head域
            NodeList nodeList = doc.getElementsByTagName("Head");
            if (nodeList == null)
                this.lastErr = "XML包格式错：找不到节点Head";

            // When there is no Head element the list is empty, item(0) is null, and the exception
            // that follows is reported by the general catch as 未知错误.
            Node node = nodeList.item(0);
            String name = node.getNodeName();
            if (!name.equals("Head"))
                this.lastErr = "XML包格式错：找不到节点Head";

            // 解析Head域的子节点下的字节

            nodeList = node.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node aNode = nodeList.item(i);
                if (aNode.getNodeType() == Node.ELEMENT_NODE) {
                    String dataName = aNode.getNodeName();
                    // A Head element's value is the value of its first child; an empty element
                    // such as <RspMsg/> has none, and an element's own node value is null, so null
                    // is stored.
                    Node cnode = aNode.getFirstChild();
                    if (cnode != null) {
                        String dataValue = cnode.getNodeValue();
                        resXMLHeadMap.setData(dataName, dataValue);
                    } else {
                        String dataValue = aNode.getNodeValue();
                        resXMLHeadMap.setData(dataName, dataValue);
                    }
                }

            }

            // 获取Body域
            nodeList = doc.getElementsByTagName("Body");
            if (nodeList == null) {
                this.lastErr = "XML包格式错：找不到节点Body";
                return -1;
            }

            // getElementsByTagName returns an empty list rather than null, so this is the check
            // that catches a missing Body.
            if (nodeList.getLength() == 0) {
                this.lastErr = "XML没有Body节点";
                return -1;
            }

            node = nodeList.item(0);
            name = node.getNodeName();
            if (!name.equals("Body")) {
                this.lastErr = "XML包格式错：找不到节点Body";
                return -1;
            }

            // 解析Body域的子节点下的字节
            nodeList = node.getChildNodes();

            for (int i = 0; i < nodeList.getLength(); i++) {
                Node aNode = nodeList.item(i);

                if (aNode.getNodeType() == Node.ELEMENT_NODE) {

                    String dataName = aNode.getNodeName();// dataName为Body下一级节点的name

                    Node cnode = aNode.getFirstChild();
                    // 若为一般节点，保存数据
                    if (cnode != null && cnode.getNodeType() == Node.TEXT_NODE) {
                        String dataValue = cnode.getNodeValue();
                        resXMLBodyMap.setData(dataName, dataValue);

                    }
                    // 若为单项信息节点，调用retriveOpInfo()解析
                    else if (aNode.getNodeName().endsWith("Info")) {

                        // Keyed by element name, so if two same-named Info elements appear only
                        // the last is kept; rebuildXML renames repeated elements for that reason.
                        opInfoMap.put(dataName, retriveOpInfo(aNode));
                    }
                    // 若为列表信息节点，调用retriveOpList()解析
                    else if (aNode.getNodeName().endsWith("List")) {
                        // Body children that are neither text-valued nor named ...Info or ...List
                        // are skipped without error.
                        opListMap.put(dataName, retriveOpList(aNode));
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.toString());
            this.lastErr = "未知错误";
            return -1;
        } finally {
            parser = null;
        }
    }

    /**
     * 获取最后的错误信息
     * 
     * @return 错误信息
     */
    public String getLastErr() {
        return this.lastErr;
    }

    /**
     * 获取单项信息
     * 
     * @return OpInfo
     */
    public OpInfo getOpInfo() {
        return opInfo;
    }

    /**
     * 获取列表信息
     * 
     * @return OpList
     */
    public OpList getOpList() {
        return opList;
    }

    /**
     * 单项信息的解析类
     * 
     * @param node
     *            节点
     * @return OpInfo
     */
    public OpInfo retriveOpInfo(Node node) {
        // Each element child becomes one name/value pair in document order, with "" for an empty
        // element; for <PayInfo><A>1</A><B/></PayInfo> the result is A="1", B="".
        OpInfo tmpResult = new OpInfo();
        NodeList nodeList = node.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node aNode = nodeList.item(i);
            if (aNode.getNodeType() == Node.ELEMENT_NODE) {
                String name = aNode.getNodeName();
                Node cnode = aNode.getFirstChild();
                String value = "";
                if (cnode != null) {
                    value = cnode.getNodeValue();
                }
                NamedValue nv = new NamedValue(name, value);
                tmpResult.addNamedValue(nv);
            }
        }
        return tmpResult;
    }

    /**
     * 列表信息的解析类
     * 
     * @param node
     *            节点
     * @return OpList
     */
    public OpList retriveOpList(Node node) {
        // Each element child of the list node is parsed as one OpInfo, so list order follows the
        // document and non-element nodes such as whitespace are skipped.
        OpList tmpResultSet = new OpList();
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node aNode = nodeList.item(i);
            if (aNode.getNodeType() == Node.ELEMENT_NODE) {
                OpInfo tmpResult = retriveOpInfo(aNode);
                tmpResultSet.addOpInfo(tmpResult);
            }
        }
        return tmpResultSet;
    }

    public String changeNull(String value) {
        // Treats the literal text "null" the same as a null reference, returning "" for both.
        return (value != null && !value.equals("null")) ? value : "";
    }

    private void releaseOpInfo() {
        this.opInfo.releaseAll();
    }

    private void releaseOpList() {
        this.opList.releaseAll();

    }
    /**
     * Reads a text file through getXmlFromFile and prints the joined text.
     */
    public static void main(String[] args){
    	PrirarixClient client = new PrirarixClient();
    	System.out.println(client.getXmlFromFile("F:\\workspace\\BPAYMer\\TestMerFile\\BPAYPY4031.txt"));
    }

	public Map getOpInfoMap() {
		return opInfoMap;
	}

	public Map getOpListMap() {
		return opListMap;
	}

	/**
     * 从文本文件中取得XML
     * 
     * @param fulFileName
     *            文本文件
     * @return xml
     */
    public String getXmlFromFile(String fulFileName) {
        FileReader fr = null;
        BufferedReader br = null;
        String line = null;
        StringBuffer sb = null;
        try {
            fr = new FileReader(new File(fulFileName));
            br = new BufferedReader(fr);
            sb = new StringBuffer();
            // Each line is trimmed and the lines are joined with no separator, so "  <A>" and "
            // 1</A>" become "<A>1</A>"; spaces inside a value at a line break are lost too.
            while ((line = br.readLine()) != null) {
                sb.append(line.trim());
            }
            return sb.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Read failures return "" rather than null, so callers cannot tell a missing file from
            // an empty one.
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (br != null)
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    public String fileDownload(String MerCertID, String tranCode) {
        System.out.println("srcData=" + this.toString());
        // The request is signed as in execute, but then posted directly over the connection's
        // "DOWN" HttpURLConnection instead of through sendAndReceive.
        String sendStr = this.toSignString(MerCertID, this.toString());
        String downloadResult = null;
        if (sendStr == null) {
            return null;
        }

        // use encode to except chinese and space
        try {
			// After URL encoding the body is plain ASCII, so the later getBytes() with the default
			// charset sends the same bytes on any platform.
			sendStr = URLEncoder.encode(sendStr, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
        sendStr = "signData=" + sendStr;
        System.out.println("sendStrSign  = " + sendStr);

        HttpURLConnection ucon = null;
        OutputStream output = null;
        InputStream in = null;
        FileOutputStream fe = null;
        String fullFileName = null;

        try {
            if(connection == null){
            	connection = new PrirarixConnection(true);
            }
               ucon = connection.getHttpURLConnection("DOWN");
               
              int len = 0;
              byte[] buffer = new byte[5 * 1024];
               output = ucon.getOutputStream();
               output.write(sendStr.getBytes());
               output.flush();
               in = ucon.getInputStream();

               // 根据Content-Type判断返回的是文件还是应答报文
               String contentTypeVale = ucon.getContentType();
               contentTypeVale = contentTypeVale == null ? "" : contentTypeVale;

               // A Content-Type containing "x-download" means the reply body is the file itself;
               // any other type is taken as a signed reply message.
               if (contentTypeVale.indexOf("x-download") != -1) {
                   System.out.println("ucon.getContentType() = " + ucon.getContentType());

                   String responseFileName = ucon.getHeaderField("Content-Disposition");
                   // The saved name is the Content-Disposition value from "BankPayStatement"
                   // onward; if the header is missing or lacks that text, the NullPointerException
                   // or StringIndexOutOfBoundsException is not among the caught types and passes
                   // up to the caller.
                   responseFileName = responseFileName.substring(responseFileName.indexOf("BankPayStatement"));

                   // A separator is added only when SettlementFilePath does not already end with
                   // one, so "/data/stmt" and "/data/stmt/" both give
                   // "/data/stmt/BankPayStatement...".
                   if (File.separator.equals(BocompaySetting.SettlementFilePath.substring( BocompaySetting.SettlementFilePath.length() - 1)))
                       fullFileName = BocompaySetting.SettlementFilePath + responseFileName;
                   else
                       fullFileName = BocompaySetting.SettlementFilePath + File.separator + responseFileName;

                   // Canonical forms resolve ".." segments and links, so the check below compares
                   // real locations: "/data/stmt/../x" becomes "/data/x", which is not under
                   // "/data/stmt" and is rejected.
                   File settlementDir = new File(BocompaySetting.SettlementFilePath).getCanonicalFile();
                   File targetFile = new File(fullFileName).getCanonicalFile();
                   if (!isInsideDirectory(settlementDir, targetFile)) {
                       throw new IOException("Invalid download file name: " + responseFileName);
                   }

                   fe = new FileOutputStream(targetFile);
                    // The body is copied to disk in 5 KB chunks until the stream ends.
                    while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                        fe.write(buffer, 0, len);
                        fe.flush();
                    }

                    // A successful save produces a synthesized reply whose RspMsg is the saved
                    // path; parsing it fills the Head map, and this XML string, not a code, is
                    // what the method returns.
                    downloadResult = fixFileDownloadSucceedXML(fullFileName);

                    parseXML(downloadResult);

               }
               else
               {
            	   // 读取银行返回的签名报文
                   ByteArrayOutputStream bao = new ByteArrayOutputStream();

                 while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                      bao.write(buffer, 0, len);
                    bao.flush();
                 }

                 // The bytes are turned into text with the platform default charset before being
                 // verified as a signed bank message.
                 String repContent = bao.toString();
                     
                 downloadResult = this.executeReply(MerCertID, repContent);
               }

        } catch (UnknownHostException e) {
            e.printStackTrace();
            this.lastErr = "文件下载失败:" + e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            this.lastErr = "文件下载失败:" + e.toString();
        } catch (KeyManagementException e) {
            e.printStackTrace();
            this.lastErr = "文件下载失败:" + e.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            this.lastErr = "文件下载失败:" + e.toString();
        } finally {
            // Streams are closed file first, then input, then output, and the connection is
            // released even after a failure.
            if (fe != null)
                try {
                    fe.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (in != null)
                try {   
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (output != null)
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (ucon != null)
                ucon.disconnect();
        }

        return downloadResult;
    }

    /**
     * Walks up from the target's parent and is true only when some ancestor equals baseDir, so a
     * target equal to baseDir itself gives false; both arguments are expected in canonical form.
     */
    private static boolean isInsideDirectory(File baseDir, File target) {
        File parent = target.getParentFile();
        while (parent != null) {
            if (parent.equals(baseDir)) {
                return true;
            }
            parent = parent.getParentFile();
        }
        return false;
    }

    private String fixFileDownloadSucceedXML(String fullFileName) {
        System.out.println("succeed! file save path is: " + fullFileName);
        // Timestamp
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar cal = Calendar.getInstance();
        // The 14-digit yyyyMMddHHmmss timestamp is split into its first eight digits for RspDate
        // and its last six for RspTime.
        String dateAndTime = sdf.format(cal.getTime());
        // RspType
        String RspType = "N";
        // RspCode
        String RspCode = "MAPIPY0000";
        // RspMsg
        String RspMsg = fullFileName;
        // RspDate
        String RspDate = dateAndTime.substring(0, 8);
        // RspTime
        String RspTime = dateAndTime.substring(8);

        // The Head holds the fixed RspType "N", the fixed RspCode and the save path, and the
        // document has no Body, so parseXML returns -1 for it after already filling the Head map.
        StringBuffer sb = new StringBuffer("<?xml version='1.0' encoding='UTF-8'?><Document><Head>");
        sb.append("<RspType>").append(RspType).append("</RspType>").append("<RspCode>").append(RspCode).append(
                "</RspCode>").append("<RspMsg>").append(RspMsg).append("</RspMsg>").append("<RspDate>").append(RspDate)
                .append("</RspDate>").append("<RspTime>").append(RspTime).append("</RspTime>").append("</Head></Document>");

        return sb.toString();
    }

    
    /**
     * 如果返回报文出现重复节点，在解析前(对集合出现同名元素节点重命名)
     * 
     * @param srcXML
     * @param TranCode
     * @return
     */
    public String rebuildXML(String srcXML, String TranCode) {
        String rebuildXML = srcXML;
        StringBuffer sbTemp = new StringBuffer("");
        // Only BPAYPY4026 replies are rewritten, and the code is matched without regard to case.
        if ("BPAYPY4026".equalsIgnoreCase(TranCode)) {
            // 当返回报文不存在MerPtcInfoList时，无需处理
            if (srcXML.indexOf("<MerPtcInfoList>") == -1) {
                // The check runs on the unmodified text; a self-closing <MerPtcInfoList/> does not
                // match "<MerPtcInfoList>", so such a reply is returned unchanged.
                return rebuildXML;
            }
            // 去除空元素是为了避免后续对解析出现错误
            srcXML = srcXML.replaceAll("<MerPtcInfoList/>", "");
            srcXML = srcXML.replaceAll("<MerPtcInfo/>", "");
            srcXML = srcXML.replaceAll("<FeeList/>", "");
            srcXML = srcXML.replaceAll("<MerAccList/>", "");
            int flagInt = 0;
            int rebuildSize = 0;
            // Each pass takes the contents of the next <MerPtcInfo> block, and flagInt moves past
            // its opening tag so the search advances block by block.
            for (int i = 0; srcXML.indexOf("<MerPtcInfo>", flagInt) != -1; i++) {
                flagInt = srcXML.indexOf("<MerPtcInfo>", flagInt) + "<MerPtcInfo>".length();
                String strTemp = srcXML.substring(flagInt, srcXML.indexOf("</MerPtcInfo>", flagInt));
                // Child tags of block i get the prefix "Rebuild"+i: <SubMerPtcId> in the second
                // block becomes <Rebuild1SubMerPtcId>. This makes every name unique, so parseXML's
                // maps do not overwrite one block's fields with another's.
                strTemp = strTemp.replaceAll("<SubMerPtcId>", "<Rebuild" + i + "SubMerPtcId>");
                strTemp = strTemp.replaceAll("</SubMerPtcId>", "</Rebuild" + i + "SubMerPtcId>");
                strTemp = strTemp.replaceAll("<FeePeriod>", "<Rebuild" + i + "FeePeriod>");
                strTemp = strTemp.replaceAll("</FeePeriod>", "</Rebuild" + i + "FeePeriod>");
                strTemp = strTemp.replaceAll("<ReturnFeeFlg>", "<Rebuild" + i + "ReturnFeeFlg>");
                strTemp = strTemp.replaceAll("</ReturnFeeFlg>", "</Rebuild" + i + "ReturnFeeFlg>");
                strTemp = strTemp.replaceAll("<FeeGroupId>", "<Rebuild" + i + "FeeGroupId>");
                strTemp = strTemp.replaceAll("</FeeGroupId>", "</Rebuild" + i + "FeeGroupId>");
                strTemp = strTemp.replaceAll("<PtcStatus>", "<Rebuild" + i + "PtcStatus>");
                strTemp = strTemp.replaceAll("</PtcStatus>", "</Rebuild" + i + "PtcStatus>");
                strTemp = strTemp.replaceAll("<PtcMemo>", "<Rebuild" + i + "PtcMemo>");
                strTemp = strTemp.replaceAll("</PtcMemo>", "</Rebuild" + i + "PtcMemo>");

                // Renamed FeeList and MerAccList tags still end in "List", so parseXML stores them
                // in opListMap as Rebuild0FeeList, Rebuild1FeeList and so on.
                strTemp = strTemp.replaceAll("<FeeList>", "<Rebuild" + i + "FeeList>");
                strTemp = strTemp.replaceAll("</FeeList>", "</Rebuild" + i + "FeeList>");
                strTemp = strTemp.replaceAll("<MerAccList>", "<Rebuild" + i + "MerAccList>");
                strTemp = strTemp.replaceAll("</MerAccList>", "</Rebuild" + i + "MerAccList>");
                rebuildSize = i + 1;
                sbTemp.append(strTemp);
            }

            // The whole MerPtcInfoList element is replaced by <RebuildSize>n</RebuildSize> and the
            // joined block contents without their MerPtcInfo wrappers; with two blocks,
            // RebuildSize is "2" and the fields appear flat in Body under prefixes Rebuild0 and
            // Rebuild1.
            rebuildXML = srcXML.substring(0, srcXML.indexOf("<MerPtcInfoList>")) + "<RebuildSize>" + rebuildSize + "</RebuildSize>"
                    + sbTemp.toString()
                    + srcXML.substring(srcXML.indexOf("</MerPtcInfoList>") + "</MerPtcInfoList>".length());
            System.out.println(rebuildXML);
        }
        return rebuildXML;
    }
}
