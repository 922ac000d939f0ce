/* Stand-in for the core SDK's iDEAL transaction (the real SDK can't be had here). */
package myorder.paymentprovider.ideal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import myorder.MyOrder;
import myorder.exception.MyOrderAPIException;
import myorder.paymentprovider.MOTransaction;

/**
 * Pays at the chosen bank's page. A top-up is confirmed once the bank has the money; an order is
 * confirmed first and its status read from the bank afterwards.
 */
public class MOIdealTransaction extends MOTransaction {

    public class MOIdealTransactionIssuer implements Serializable {

        private final String id;
        private final String name;
        private final String imageUrl;

        public MOIdealTransactionIssuer(String id, String name, String imageUrl) {
            this.id = id;
            this.name = name;
            this.imageUrl = imageUrl;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    private String issuerId;
    private List<MOIdealTransactionIssuer> issuers = new ArrayList<MOIdealTransactionIssuer>();

    public MOIdealTransaction() {
        super("iDEAL");
    }

    public void loadIssuers() throws MyOrderAPIException {
        List<MOIdealTransactionIssuer> loaded = new ArrayList<MOIdealTransactionIssuer>();
        for (String[] bank : server().issuers()) {
            loaded.add(new MOIdealTransactionIssuer(bank[0], bank[1], bank[2]));
        }
        issuers = loaded;
    }

    public List<MOIdealTransactionIssuer> getIssuers() {
        return issuers;
    }

    public void setIssuerId(String issuerId) {
        this.issuerId = issuerId;
    }

    public String getReturnUrl() {
        return MyOrder.getInstance().getIdealReturnUrl();
    }

    @Override
    protected void start() throws MyOrderAPIException {
        if (issuerId == null) {
            throw new MyOrderAPIException(null, "Select your bank.");
        }
        super.start();
        openBankPage("ideal/" + issuerId);
    }

    @Override
    public void confirm() throws MyOrderAPIException {
        if (order != null) {
            status = MOTransactionStatus.Confirmed;
            return;
        }
        String outcome = bankOutcome();
        if (!"PAID".equals(outcome)) {
            throw new MyOrderAPIException(null, "The bank has not received the payment (" + outcome + ").");
        }
    }

    public Map<String, Object> getIdealStatus() throws MyOrderAPIException {
        return bankStatus("Success");
    }
}
