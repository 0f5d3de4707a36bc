package sam.technology.dtuserapp;

/** Recharge request keywords of the operators; POSTPAID is appended for postpaid numbers. */
public enum OperatorKeys {
    POSTPAID, GP, BL, ROBI, AIRTEL, TELETALK, SKITTO;

    public String value() {
        return name();
    }
}
