package IAB;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String m_Sku;
	String m_Token;
	String m_OriginalJson;
	String m_Signature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		m_Sku = json.optString("productId");
		m_Token = json.optString("purchaseToken");
		m_OriginalJson = jsonPurchaseInfo;
		m_Signature = signature;
	}

	public String getOriginalJson() {
		return m_OriginalJson;
	}

	public String getSignature() {
		return m_Signature;
	}

	public String toString() {
		return "PurchaseInfo: " + m_OriginalJson;
	}
}
