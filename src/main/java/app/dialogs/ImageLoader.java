/*
 * Turns a request's text into an amount, into HTML with its numbers coloured, into an operator
 * label, or into a grouped decimal string. In both text helpers the grouped flag picks the
 * provider text over the description.
 */
package app.dialogs;

import android.content.Context;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sam.technology.mytcomuserapp.R;

/** Text helpers of the request entries; a request text ends with its amount. */
public class ImageLoader {
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

    public static double parseAmount(String provider, String description, boolean grouped) {
        Matcher matcher = NUMBER.matcher(grouped ? provider : description);
        double amount = 0;
        // Each match overwrites the last, so the final number wins: "Send 500 to 017 12.5" gives
        // 12.5, and text without digits gives 0.
        while (matcher.find())
            amount = Double.parseDouble(matcher.group());
        return amount;
    }

    /** The request text as HTML, its numbers in the accent colour. */
    public static String highlightText(Context context, String provider, String description, boolean grouped) {
        // Dropping the alpha byte leaves exactly six hex digits for the font colour.
        int color = context.getColor(R.color.colorAccent) & 0xffffff;
        // Escaping comes first so that markup already in the text cannot mix with the inserted
        // font tags; $0 is the whole matched number.
        return NUMBER.matcher(TextUtils.htmlEncode(grouped ? provider : description))
                .replaceAll(String.format("<font color=\"#%06X\">$0</font>", color));
    }

    public static String operatorLabel(String code) {
        OperatorType type = OperatorType.ofCode(code);
        return type == null ? code : type.label();
    }

    public static String formatNumber(Double number) {
        // 1234.567 formats as 1,234.57, and 5.0 as 5.
        return new DecimalFormat("#,##0.##").format(number);
    }
}
