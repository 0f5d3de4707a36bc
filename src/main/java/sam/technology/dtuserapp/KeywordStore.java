package sam.technology.dtuserapp;

import app.dialogs.StringDecoder;

import java.util.Arrays;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Bill-pay request keywords; their joined list also marks the bill messages in the inbox. */
public enum KeywordStore {
    BPDB_PREPAID, BPDB_POSTPAID, PALLI, AKASH, DESCO;

    public static final Supplier<String> keywords = () -> Arrays.stream(values())
            .map(KeywordStore::keyword).collect(Collectors.joining(StringDecoder.decode("")));

    public String keyword() {
        return name();
    }
}
