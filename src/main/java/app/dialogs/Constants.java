package app.dialogs;

import sam.technology.dtuserapp.SamApplication;
import sam.technology.mytcomuserapp.R;

/** Request states as the server writes them; ALL comes first, so the status filter starts unset. */
public enum Constants {
    ALL(R.string.status_all),
    DEFAULT(R.string.status_default),
    SUCCESS(R.string.status_success),
    FAILED(R.string.status_failed),
    CANCELLED(R.string.status_cancelled),
    PENDING(R.string.status_pending),
    PROCESSING(R.string.status_processing);

    private final int label;

    Constants(int label) {
        this.label = label;
    }

    public String label() {
        return SamApplication.getAppContext().getString(label);
    }
}
