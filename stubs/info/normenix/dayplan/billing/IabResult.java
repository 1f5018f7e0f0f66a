package info.normenix.dayplan.billing;

/**
 * Stand-in for a billing result (see IabHelper): a response code, 0 for success, and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    /**
     * Keeps the message as given, whereas the library's result appends the response's description.
     */
    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
