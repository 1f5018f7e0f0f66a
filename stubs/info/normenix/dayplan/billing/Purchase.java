package info.normenix.dayplan.billing;

/**
 * Stand-in for a purchase of the billing service (see IabHelper). Nothing is bought here, so no
 * purchase is ever made.
 */
public class Purchase {
    public String getDeveloperPayload() {
        // Always null, whereas the library's purchase returns the payload sent with the order.
        return null;
    }
}
