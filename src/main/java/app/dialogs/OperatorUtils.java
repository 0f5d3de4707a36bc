package app.dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;

import sam.technology.mytcomuserapp.R;

public class OperatorUtils {
    /** The icon of a request kind given by its code; a grouped request shows the statement icon. */
    public static Drawable operatorIcon(Context context, String code, boolean grouped) {
        OperatorType type = OperatorType.ofCode(code);
        return context.getDrawable(grouped ? R.drawable.ic_financial_statement
                : type == null ? R.drawable.no_operator_black : type.icon);
    }
}
