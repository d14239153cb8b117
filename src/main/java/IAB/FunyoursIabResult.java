/*
 * Carries one billing outcome, a response code and a message; only code 0 counts as success, and
 * isFailure is simply its negation.
 */
package IAB;

public class FunyoursIabResult {
	int m_Response;
	String m_Message;

	public FunyoursIabResult(int response, String message) {
		m_Response = response;
		m_Message = message;
	}

	public boolean isSuccess() {
		return m_Response == FunyoursIabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + m_Message + " (response: " + m_Response + ")";
	}
}
