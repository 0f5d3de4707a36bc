package sam.technology.dtuserapp;

/** Request keywords of the mobile-banking services. */
public enum OperatorCodes {
    BKASH, NAGAD, ROCKET;

    public String getCode() {
        return name();
    }
}
