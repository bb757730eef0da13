/*
 * Points the four test gateway addresses at the host given as the first argument. It then
 * initializes a client from the merchant configuration and sends one payment request carrying a
 * goods entry, and prints fields of the response. Last, it sends a statement request with a second
 * client.
 */
import com.prirarix.bocompay.BocompayConstant;
import com.prirarix.bocompay.OpList;
import com.prirarix.bocompay.PrirarixClient;
import com.prirarix.bocompay.PrirarixDataMap;

/**
 * Sends one payment request to the gateway at the given address, prints what came back, then
 * downloads a statement. Run from the repository root after mvn -B package:
 *   java -cp "target/classes:target/lib/*" examples/PaymentExample.java http://127.0.0.1:9099
 */
public class PaymentExample {
	public static void main(String[] args) {
		BocompayConstant.UAT_INTERFACE_URL = args[0] + "/mapi/interface.htm";
		BocompayConstant.UAT_PAY_URL = args[0] + "/mapi/pay.htm";
		BocompayConstant.UAT_ONEKEY_URL = args[0] + "/mapi/onekey.htm";
		BocompayConstant.UAT_AGREE_URL = args[0] + "/mapi/agree.htm";

		PrirarixClient client = new PrirarixClient();
		// Any result other than 0 ends the run, and getLastErr gives the reason.
		if (client.initialize("merchant/ini/B2CMerchant.xml") != 0) {
			System.out.println("initialize failed: " + client.getLastErr());
			return;
		}
		client.setHead("TranCode", "BPAYPY4101");
		client.setData("MerOrderNo", "20261216001");
		client.setData("TranAmt", "100.00");
		PrirarixDataMap goods = new PrirarixDataMap();
		goods.setData("GoodsName", "book");
		goods.setData("GoodsAmt", "100.00");
		// A dotted key nests the map, so this becomes a GoodsInfo element inside GoodsList in the
		// request Body.
		client.setData("GoodsList.GoodsInfo", goods);
		String rspCode = client.execute("testmerchant", "BPAYPY4101");
		// A null code means the request failed.
		if (rspCode == null) {
			System.out.println("execute failed: " + client.getLastErr());
			return;
		}
		// Repeated entries in the response come back as an OpList keyed by the list element's
		// name; index 0 is the first entry.
		OpList list = (OpList) client.getOpListMap().get("GoodsList");
		System.out.println("RspCode: " + rspCode + " (" + client.getHead("RspMsg") + ")");
		System.out.println("MerOrderNo: " + client.getData("MerOrderNo") + ", TranAmt: " + client.getData("TranAmt")
				+ ", GoodsName: " + list.getInfoValueByName(0, "GoodsName"));

		// This client is not initialized itself and runs on the static settings that the first
		// client's initialize filled in.
		PrirarixClient download = new PrirarixClient();
		download.setHead("TranCode", "BPAYPY4281");
		download.setData("SettDate", "20261215");
		download.execute("testmerchant", "BPAYPY4281");
		// For a statement request, RspMsg carries the path of the saved file rather than a
		// message.
		System.out.println("statement " + download.getHead("RspCode") + ", saved to: " + download.getHead("RspMsg"));
	}
}
