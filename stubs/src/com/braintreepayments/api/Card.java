// Stand-in for Braintree's Card (the real library needs Braintree's service and is not served by
// the registries here).
package com.braintreepayments.api;

import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.Calendar;
import java.util.UUID;

/**
 * Tokenizes a card without a payment service: the card is checked (number of 12-19 digits passing
 * the Luhn check, expiry month 1-12 and not past, CVV of 3 or 4 digits) and the fragment's
 * listeners then get, on the main thread, either a nonce
 * "fake-nonce-TYPE-LAST4-UUID" (TYPE one of visa, mastercard, americanexpress, discover,
 * dinersclub, jcb, maestro, unknown) or an ErrorWithResponse saying what is wrong.
 */
public class Card {
    // Card types by number prefix, tried in this order.
    private static final String[][] TYPES = {
        { "visa", "^4\\d*" },
        { "mastercard", "^(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720)\\d*" },
        { "discover", "^(6011|65|64[4-9]|622)\\d*" },
        { "americanexpress", "^3[47]\\d*" },
        { "dinersclub", "^(36|38|30[0-5])\\d*" },
        { "jcb", "^35\\d*" },
        { "maestro", "^(5018|5020|5038|5043|5[6-9]|6020|6304|6703|6759|676[1-3])\\d*" },
    };

    public static void tokenize(BraintreeFragment fragment, CardBuilder cardBuilder) {
        String error = check(cardBuilder);
        if (error != null) {
            fragment.postError(new ErrorWithResponse(error));
            return;
        }
        String number = cardBuilder.getCardNumber();
        String nonce = "fake-nonce-" + typeOf(number) + "-" + number.substring(number.length() - 4)
                + "-" + UUID.randomUUID().toString();
        fragment.postNonce(new PaymentMethodNonce(nonce));
    }

    private static String check(CardBuilder card) {
        String number = card.getCardNumber();
        if (number == null || !number.matches("\\d{12,19}") || !passesLuhn(number))
            return "Credit card number is invalid";

        String[] date = (card.getExpirationDate() == null) ? new String[0] : card.getExpirationDate().split("/");
        if (date.length != 2 || !date[0].trim().matches("\\d{1,2}"))
            return "Expiration month is invalid";
        int month = Integer.parseInt(date[0].trim());
        if (month < 1 || month > 12)
            return "Expiration month is invalid";
        if (!date[1].trim().matches("\\d{2}|\\d{4}"))
            return "Expiration year is invalid";
        int year = Integer.parseInt(date[1].trim());
        if (year < 100)
            year += 2000;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        if (year < thisYear || (year == thisYear && month < now.get(Calendar.MONTH) + 1))
            return "Expiration date is in the past";

        if (card.getCvv() == null || !card.getCvv().matches("\\d{3,4}"))
            return "CVV must be 3 or 4 digits";
        return null;
    }

    private static boolean passesLuhn(String number) {
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9)
                    digit -= 9;
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    private static String typeOf(String number) {
        for (String[] type : TYPES) {
            if (number.matches(type[1]))
                return type[0];
        }
        return "unknown";
    }
}
