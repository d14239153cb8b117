/*
 * Holds the owned purchases that FunyoursIabHelper.queryInventoryAsync verified and appended to
 * m_Purchases directly; with none owned, toString returns an empty string.
 */
package IAB;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	List<Purchase> m_Purchases = new ArrayList<Purchase>();

	/** Every owned purchase as "originalJson;signature", one a line. */
	public String toString() {
		StringBuilder owned = new StringBuilder();
		for (Purchase purchase : m_Purchases) {
			if (owned.length() > 0) {
				owned.append('\n');
			}
			owned.append(purchase.getOriginalJson()).append(';').append(purchase.getSignature());
		}
		return owned.toString();
	}
}
