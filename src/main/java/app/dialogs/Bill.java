/*
 * Holds one bill record built from a key-value map and turns its fields into search matches,
 * amounts and HTML snippets for display. fromMap must run before the getters, since most fields
 * stay null or at -1 until it fills them. The grouped flag it sets decides whether the bill
 * carries a list of items or single-bill details such as description and payment method, and
 * isOnlinePayment and isPending both check it first. Amounts come from the stored total when one
 * was supplied, otherwise from ImageLoader.parseAmount over provider and description.
 */
package app.dialogs;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;

import sam.technology.mytcomuserapp.R;

import androidx.core.content.ContextCompat;

public class Bill implements Serializable {

    /**
     * Map key under which fromMap expects the bill's identifier; public so other code can read the
     * same entry.
     */
    public static final String KEY = StringDecoder.decode("");

    private String billKey;

    private String reference;

    /**
     * Stays -1 until fromMap reads a Double or Long timestamp; a value of any other type leaves it
     * at -1.
     */
    private long timestamp = -1;

    private String name;
    private String provider;
    private String description;
    private String note;
    private ArrayList<String> items;
    private String operator;
    private String paymentMethod;
    /**
     * Default label kept for grouped bills, because fromMap only overwrites currency in the
     * non-grouped branch.
     */
    private String currency = Constants.DEFAULT.label();
    /**
     * -1 marks that no total was supplied, which makes getTotal fall back to parsing provider and
     * description.
     */
    private double total = -1;
    private String subtitle;
    private boolean grouped;
    private boolean flagged;

    private String surcharge;
    private String lateFee;
    private String vat;
    private String serviceCharge;

    private String status;

    private long dueDate = -1;

    private String period;

    /**
     * The query is lowercased once and checked as a substring of name and each non-null text
     * field. name is dereferenced without a null check, so it must be set first, which fromMap
     * does. items is matched by whole-element equality with the lowercased query rather than by
     * substring.
     */
    public boolean matchesQuery(String query) {
        query = query.toLowerCase();
        return name.toLowerCase().contains(query) ||
                provider != null && provider.toLowerCase().contains(query) ||
                description != null && description.toLowerCase().contains(query) ||
                paymentMethod != null && paymentMethod.toLowerCase().contains(query) ||
                subtitle != null && subtitle.toLowerCase().contains(query) ||
                items != null && items.contains(query);
    }

    /**
     * Fills this bill from a decoded map and returns this for chaining. Entries read through
     * Objects.requireNonNull are required, and a missing one throws NullPointerException; entries
     * guarded by containsKey are optional and leave the field at its default.
     */
    Bill fromMap(HashMap<String, ?> object) {
        // grouped is read first because it chooses which of the two branches below supplies the
        // remaining fields.
        grouped = object.containsKey(StringDecoder.decode("")) && (Boolean)
                Objects.requireNonNull(object.get(StringDecoder.decode("")));
        billKey = Objects.requireNonNull(object.get(KEY)).toString();
        // The timestamp may arrive as a Double or a Long depending on how the map was decoded;
        // both become a long, e.g. 1.7E12 becomes 1700000000000.
        if (Objects.requireNonNull(object.get(StringDecoder.decode(""))) instanceof Double)
            timestamp = ((Double) Objects.requireNonNull(object.get(StringDecoder.decode(""))))
                    .longValue();
        else if (Objects.requireNonNull(object.get(StringDecoder.decode(""))) instanceof Long)
            timestamp = (long) Objects.requireNonNull(object.get(StringDecoder.decode("")));
        name = Objects.requireNonNull(object.get(StringDecoder.decode(""))).toString();
        provider = Objects.requireNonNull(object.get(StringDecoder.decode(""))).toString();
        operator = Objects.requireNonNull(object.get(StringDecoder.decode(""))).toString();
        subtitle = Objects.requireNonNull(object.get(StringDecoder.decode(""))).toString();
        // Grouped bills carry only an item list, so description, payment method, currency and the
        // flag stay unset for them.
        if (grouped) {
            items = new ArrayList<>(2);
            // The entry must be a collection; its elements are not checked here, so anything that
            // is not a string would only fail later when read as one.
            items.addAll((Collection<? extends String>) Objects.requireNonNull(object.get(StringDecoder.decode(""))));
        } else {
            description = Objects.requireNonNull(object.get(StringDecoder.decode(""))).toString();
            // String.valueOf turns a missing entry into the text "null" instead of throwing, so
            // these two fields are never null for non-grouped bills.
            paymentMethod = String.valueOf(object.get(StringDecoder.decode("")));
            currency = String.valueOf(object.get(StringDecoder.decode("")));
            if (object.containsKey(StringDecoder.decode("")))
                flagged = Boolean.parseBoolean(String.valueOf(object.get(StringDecoder.decode(""))));
        }
        if (object.containsKey(StringDecoder.decode("")))
            surcharge = String.valueOf(object.get(StringDecoder.decode("")));
        if (object.containsKey(StringDecoder.decode("")))
            lateFee = String.valueOf(object.get(StringDecoder.decode("")));
        if (object.containsKey(StringDecoder.decode("")))
            period = String.valueOf(object.get(StringDecoder.decode("")));
        if (object.containsKey(StringDecoder.decode("")))
            vat = String.valueOf(object.get(StringDecoder.decode("")));
        if (object.containsKey(StringDecoder.decode("")))
            serviceCharge = String.valueOf(object.get(StringDecoder.decode("")));
        if (object.containsKey(StringDecoder.decode("")))
            status = String.valueOf(object.get(StringDecoder.decode("")));
        if (object.containsKey(StringDecoder.decode("")))
            reference = String.valueOf(object.get(StringDecoder.decode("")));
        // The total is parsed from its text form, so both a numeric 12.5 and a string "12.5" yield
        // 12.5; non-numeric text throws NumberFormatException.
        if (object.containsKey(StringDecoder.decode("")))
            total = Double.parseDouble(Objects.requireNonNull(object.get(StringDecoder.decode(""))).toString());
        if (object.containsKey(StringDecoder.decode("")))
            note = Objects.requireNonNull(object.get(StringDecoder.decode(""))).toString();
        return this;
    }

    /**
     * Returns the supplied total when fromMap set one, otherwise derives it from provider,
     * description and the grouped flag through ImageLoader.parseAmount.
     */
    public double getTotal() {
        if (total != -1)
            return total;
        return ImageLoader.parseAmount(provider, description, grouped);
    }

    public Spanned buildDetailsHtml(Context context) {
        return Html.fromHtml(ImageLoader.highlightText(context, provider, description, grouped));
    }

    /**
     * Online payments show the computed total followed by the operator label; every other bill
     * shows only the label.
     */
    public Spanned getAmountHtml() {
        boolean isSpecial = this.isOnlinePayment();
        String opLabel = ImageLoader.operatorLabel(this.getOperator());
        StringBuilder value = new StringBuilder();
        if(isSpecial) {
            double amount = getTotal();
            value.append(StringDecoder.decode(""))
                    .append(amount).append(StringDecoder.decode("")).append(opLabel);
        }
        else value.append(opLabel);
        return Html.fromHtml(value.toString());
    }

    /**
     * Returns null when no surcharge was supplied so the caller can skip it; otherwise wraps the
     * formatted amount in a color-tagged HTML string, which requires the stored text to parse as a
     * double.
     */
    public Spanned getSurchargeHtml(Context context) {
        if(surcharge == null) return null;
        // Masking with 0xffffff drops the alpha byte so only the RGB part is formatted, e.g.
        // 0xFF3F51B5 becomes 0x3F51B5.
        int color = ContextCompat.getColor(context, R.color.colorAccent) & 0xffffff;
        String colorTag = String.format(StringDecoder.decode(""), color);
        // concat binds tighter than +, so the formatted number and closing text are joined first
        // and then appended after the color tag.
        String value = StringDecoder.decode("") + colorTag + StringDecoder.decode("")
                .concat(ImageLoader.formatNumber(Double.valueOf(Double.parseDouble(surcharge))))
                .concat(StringDecoder.decode(""));
        return Html.fromHtml(value);
    }
    public String getReference() {
        return reference;
    }

    /**
     * Same color-tagged layout as getSurchargeHtml, applied to the VAT amount, returning null when
     * no VAT was supplied.
     */
    public Spanned getVatHtml(Context context) {
        if(vat == null) return null;
        int color = ContextCompat.getColor(context, R.color.colorAccent) & 0xffffff;
        String colorTag = String.format(StringDecoder.decode(""), color);
        String value = StringDecoder.decode("") + colorTag + StringDecoder.decode("")
                .concat(ImageLoader.formatNumber(Double.valueOf(Double.parseDouble(vat))))
                .concat(StringDecoder.decode(""));
        return Html.fromHtml(value);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getOperator() {
        return operator;
    }

    /**
     * Same color-tagged layout as getSurchargeHtml, applied to the late fee, returning null when
     * none was supplied.
     */
    public Spanned getLateFeeHtml(Context context) {
        if(lateFee == null) return null;
        int color = ContextCompat.getColor(context, R.color.colorAccent) & 0xffffff;
        String colorTag = String.format(StringDecoder.decode(""), color);
        String value = StringDecoder.decode("") + colorTag + StringDecoder.decode("")
                .concat(ImageLoader.formatNumber(Double.valueOf(Double.parseDouble(lateFee))))
                .concat(StringDecoder.decode(""));
        return Html.fromHtml(value);
    }
    /**
     * Same color-tagged layout as getSurchargeHtml, applied to the service charge, returning null
     * when none was supplied.
     */
    public Spanned getServiceChargeHtml(Context context) {
        if(serviceCharge == null) return null;
        int color = ContextCompat.getColor(context, R.color.colorAccent) & 0xffffff;
        String colorTag = String.format(StringDecoder.decode(""), color);
        String value = StringDecoder.decode("") + colorTag + StringDecoder.decode("")
                .concat(ImageLoader.formatNumber(Double.valueOf(Double.parseDouble(serviceCharge))))
                .concat(StringDecoder.decode(""));
        return Html.fromHtml(value);
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Online payments go through getTotal and so prefer the stored total; other bills always
     * reparse provider and description, ignoring any stored total.
     */
    public double getPayableAmount() {
        return this.isOnlinePayment() ? this.getTotal()
                : ImageLoader.parseAmount(provider, description, grouped);
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * A bill counts as an online payment only when it is not grouped, has a payment method, and is
     * either flagged or has a method containing the marker text, compared in lower case.
     */
    public boolean isOnlinePayment() {
        return !this.isGrouped() && paymentMethod != null && (flagged || paymentMethod
                .toLowerCase().contains(StringDecoder.decode("")));
    }

    /**
     * The order of checks matters: grouped bills have no description, so the grouped test must
     * short-circuit before description is dereferenced, while non-grouped bills filled by fromMap
     * always have one.
     */
    public boolean isPending() {
        return !this.isGrouped() && !this.isOnlinePayment() && description
                .toLowerCase()
                .startsWith(StringDecoder.decode(""));
    }

    public boolean isGrouped() {
        return grouped;
    }

}
