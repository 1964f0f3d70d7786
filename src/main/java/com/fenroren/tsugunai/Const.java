/*
 * Shared constants; CreditService indexes the tier names.
 */
package com.fenroren.tsugunai;

public class Const {
    // The sponsor tier names, lowest first, one per product of the config's sponsor_tiers.
    public static final String[] Tiers = {"bronze", "silver", "gold"};
}
