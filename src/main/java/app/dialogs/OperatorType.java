/*
 * Each constant pairs a label string resource with a drawable resource. label() resolves the text
 * through the application context, so it follows the current locale and needs SamApplication to be
 * created first. Lookups go both ways: ofCode matches the constant name exactly and fromLabel
 * matches the localized label, and both return null when nothing matches. isPrepaid tests
 * membership in a fixed set of six constants.
 */
package app.dialogs;

import java.util.EnumSet;

import sam.technology.dtuserapp.SamApplication;

import static sam.technology.mytcomuserapp.R.drawable.*;
import static sam.technology.mytcomuserapp.R.string.*;

/**
 * Kinds of request and statement entries: c-i prepaid operators, j-n their postpaid lines, o-q mobile banking,
 * r-t their agent lines, u-x bills, A-C the groups of these, z all, G-R statement entries; the rest carry no own name.
 */
public enum OperatorType {
    a(type_other, no_operator_black),
    b(type_other, no_operator_black),
    c(type_gp, operator_gp),
    d(type_skitto, operator_skitto),
    e(type_other, no_operator_black),
    f(type_banglalink, operator_bl),
    g(type_robi, operator_robi),
    h(type_airtel, operator_airtel),
    i(type_teletalk, operator_teletalk),
    j(type_gp_postpaid, operator_gp),
    k(type_banglalink_postpaid, operator_bl),
    l(type_robi_postpaid, operator_robi),
    m(type_airtel_postpaid, operator_airtel),
    n(type_teletalk_postpaid, operator_teletalk),
    o(type_bkash, service_bkash),
    p(type_nagad, service_nagad),
    q(type_rocket, service_rocket),
    r(type_bkash_agent, service_bkash),
    s(type_nagad_agent, service_nagad),
    t(type_rocket_agent, service_rocket),
    u(type_bpdb, payment_bpdb),
    v(type_palli, payment_palli),
    w(type_akash, payment_akash),
    x(type_desco, bill_desco),
    y(type_other, no_operator_black),
    z(type_all, ic_financial_statement),
    A(type_mobile_banking, ic_mobile_bank_transfer),
    B(type_recharge, ic_mobile_recharge),
    C(type_bill_pay, ic_electricity_bill_paid),
    D(type_other, no_operator_black),
    E(type_other, no_operator_black),
    F(type_other, no_operator_black),
    G(type_statement_g, ic_mobile_money_transfer),
    H(type_statement_h, ic_mobile_money_transfer),
    I(type_statement_i, ic_mobile_money_transfer),
    J(type_statement_j, ic_mobile_money_transfer),
    K(type_statement_k, ic_mobile_money_transfer),
    L(type_statement_l, ic_mobile_money_transfer),
    M(type_statement_m, ic_mobile_money_transfer),
    N(type_statement_n, ic_mobile_money_transfer),
    O(type_other, no_operator_black),
    P(type_other, no_operator_black),
    Q(type_statement_q, ic_mobile_money_transfer),
    R(type_statement_r, ic_mobile_money_transfer);

    private final int label;
    /**
     * Package-private so that OperatorUtils can pick the drawable directly.
     */
    final int icon;

    OperatorType(int label, int icon) {
        this.label = label;
        this.icon = icon;
    }

    public String label() {
        return SamApplication.getAppContext().getString(label);
    }

    /**
     * Linear scan in declaration order; several constants share type_other, so that label always
     * maps to a, the first of them.
     */
    public static OperatorType fromLabel(String label) {
        for (OperatorType type : values())
            if (type.label().equals(label))
                return type;
        return null;
    }

    /**
     * Unlike valueOf, it returns null instead of throwing on an unknown or null code, and the
     * match is case-sensitive, so "C" gives C, not c.
     */
    public static OperatorType ofCode(String code) {
        for (OperatorType type : values())
            if (type.name().equals(code))
                return type;
        return null;
    }

    /**
     * The postpaid constants j to n share icons with c and f to i but are not in the set; a null
     * type gives false.
     */
    public static boolean isPrepaid(OperatorType type) {
        return EnumSet.of(c, d, f, g, h, i).contains(type);
    }
}
