/*
 * Holds one user entry as typed fields that are read from a string-keyed map. fromMap fills this
 * instance and returns it, so it can be chained after the constructor. Until then both balances
 * stay at -1 and manageable stays false. Required fields must be present: a missing one makes
 * requireNonNull throw, an unknown enum name makes valueOf throw, and non-numeric text makes
 * parseDouble throw. When that happens, fields assigned earlier keep their new values.
 */
package app.dialogs;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;

public class UserRecord implements Serializable {
    private String name;
    private String number;
    private double balance = -1, stockBalance = -1;
    private OperatorType level;
    private OfferType custClass;
    private boolean manageable  = false;
    UserRecord fromMap(HashMap<String, Object> map) {
        name = Objects.requireNonNull(map.get(StringDecoder.decode(""))).toString();
        number = Objects.requireNonNull(map.get(StringDecoder.decode(""))).toString();
        level = OperatorType.valueOf(Objects.requireNonNull(map.get(StringDecoder.decode(""))).toString());
        custClass = OfferType.valueOf(Objects.requireNonNull(map.get(StringDecoder.decode(""))).toString());
        // This flag is optional; when the key is absent, manageable keeps its false default, and
        // any text other than "true" (ignoring case) parses as false.
        if (map.containsKey(StringDecoder.decode("")))
            manageable = Boolean.parseBoolean(Objects.requireNonNull(map.get(StringDecoder.decode(""))).toString());
        balance = Double.parseDouble(Objects.requireNonNull(map.get(StringDecoder.decode(""))).toString());
        // records of class "a" carry no separate stock balance and reuse the main balance
        stockBalance = custClass == OfferType.a ? balance :
                Double.parseDouble(Objects.requireNonNull(map.get(StringDecoder.decode(""))).toString());
        return this;
    }

    public double getBalance() {
        return balance;
    }

    public String getName() {
        return name;
    }

    public double getStockBalance() {
        return stockBalance;
    }

    public String getNumber() {
        return number;
    }

    public OfferType getCustClass() {
        return custClass;
    }

    public OperatorType getLevel() {
        return level;
    }

    public boolean isManageable() {
        return manageable;
    }
}
