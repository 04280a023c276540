// Stand-in for Braintree's CardBuilder (the real library needs Braintree's service and is not
// served by the registries here).
package com.braintreepayments.api.models;

/** The card to tokenize, as entered; Card.tokenize checks it. */
public class CardBuilder {
    private String _cardNumber;
    private String _expirationDate;
    private String _cvv;

    /** The name and postal code are not checked here, so they are not kept. */
    public CardBuilder cardholderName(String cardholderName) {
        return this;
    }

    public CardBuilder cardNumber(String cardNumber) {
        _cardNumber = cardNumber;
        return this;
    }

    /** "MM/YY" or "MM/YYYY". */
    public CardBuilder expirationDate(String expirationDate) {
        _expirationDate = expirationDate;
        return this;
    }

    public CardBuilder cvv(String cvv) {
        _cvv = cvv;
        return this;
    }

    public CardBuilder postalCode(String postalCode) {
        return this;
    }

    public String getCardNumber() { return _cardNumber; }
    public String getExpirationDate() { return _expirationDate; }
    public String getCvv() { return _cvv; }
}
