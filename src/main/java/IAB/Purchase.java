/*
 * Keeps a purchase's JSON text and its Base64 signature exactly as the store returned them, so
 * both can be passed on together.
 */
package IAB;

public class Purchase {
	String m_OriginalJson;
	String m_Signature;

	public Purchase(String jsonPurchaseInfo, String signature) {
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
