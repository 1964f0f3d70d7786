/*
 * Holds the user's saved state (purchases, preferences and sponsor credit lists) as JSON objects.
 * They are loaded from KeyValueDB when the object is built and written back as strings on each
 * change. Mutators save first and call the matching listener only when the save succeeded. A
 * nickname change rewrites the credit list for the user's tier and notifies listeners. For news,
 * one pending key is kept until the popup is shown.
 */
package com.fenroren.tsugunai;

import android.util.Log;

import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.Mobile;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserModel {
    public interface OnPurchaseUpdate {
        void invoke();
    }
    public interface OnCreditsUpdate {
        void invoke();
    }
    public interface OnCreditInfoUpdate {
        void invoke();
    }

    private static final String TAG = "UserModel";

    private JSONObject purchases;
    private JSONObject userPref;
    private JSONObject sponsorCredits;

    private String creditNickname = "";
    private boolean creditNicknameLoaded;
    private String notifiedNewsKey;

    private OnPurchaseUpdate onPurchaseUpdate;
    private OnCreditsUpdate onCreditsUpdate;
    private OnCreditInfoUpdate onCreditInfoUpdate;

    /**
     * Each store is loaded on its own; a failed parse is logged and leaves that field null.
     * userPref gets defaults for "news" (an empty array) and "newsLastCheckedAt" (the current time
     * in seconds) and is saved at once so the defaults persist.
     */
    UserModel(ActivityManager activityManager) {
        try {
            String s = KeyValueDB.get("purchases", "{}");
            purchases = new JSONObject(s);
        } catch (Exception e) {
            Log.e(TAG, "Error getting purchases: " + e.toString());
        }

        try {
            String s = KeyValueDB.get("userPref", "{}");
            userPref = new JSONObject(s);
            if (!userPref.has("news")) {
                userPref.put("news", new JSONArray());
            }
            if (!userPref.has("newsLastCheckedAt")) {
                userPref.put("newsLastCheckedAt", getCurrentTime());
            }
            saveUserPref();
        } catch (Exception e) {
            Log.e(TAG, "Error getting userPref: " + e.toString());
        }

        try {
            String s = KeyValueDB.get("credits", "{}");
            sponsorCredits = new JSONObject(s);
        } catch (Exception e) {
            Log.e(TAG, "Error getting sponsorCredits: " + e.toString());
        }
    }

    /**
     * Unix time in seconds, from milliseconds divided by 1000 with the remainder dropped.
     */
    private long getCurrentTime() {
        return (new Date()).getTime() / 1000;
    }

    public void setOnPurchaseUpdate(OnPurchaseUpdate onPurchaseUpdate) {
        this.onPurchaseUpdate = onPurchaseUpdate;
    }

    public void setOnCreditsUpdate(OnCreditsUpdate onCreditsUpdate) {
        this.onCreditsUpdate = onCreditsUpdate;
    }

    public void setOnCreditInfoUpdate(OnCreditInfoUpdate onCreditInfoUpdate) {
        this.onCreditInfoUpdate = onCreditInfoUpdate;
    }

    public String getLanguage() {
        return userPref.optString("lang");
    }
    public void setLanguage(String lang) {
        try {
            userPref.put("lang", lang);
        } catch (Exception e) {
            Log.e(TAG, "setLanguage:" + e.toString());
        }
        saveUserPref();
    }

    public JSONObject getSponsorCredits() {
        return sponsorCredits;
    }

    /**
     * The given object is kept by reference and saved, and onCreditsUpdate runs only if the save
     * succeeded.
     */
    public void setSponsorCredits(JSONObject credit) {
        sponsorCredits = credit;
        if (saveSponsorCredits() && onCreditsUpdate != null) {
            onCreditsUpdate.invoke();
        }
    }

    public boolean saveSponsorCredits() {
        try {
            KeyValueDB.set("credits", sponsorCredits.toString());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "saveSponsorCredits error: " + e.toString());
            return false;
        }
    }

    public boolean isCreditNameLoaded() {
        return creditNicknameLoaded;
    }
    public String getCreditNickname() {
        return creditNickname;
    }
    /**
     * Marks the name as loaded even when it is null or unchanged. An empty nickname clears the
     * stored name but leaves the credit lists as they are. For a positive tier, Const.Tiers[tier -
     * 1] picks the list to rewrite, so tier must lie within 1 to Const.Tiers.length.
     * onCreditsUpdate runs after the rewrite, and onCreditInfoUpdate runs only when there was no
     * previous name.
     */
    public void setCreditNickname(String nickname, int tier) {
        creditNicknameLoaded = true;
        if (nickname == null || nickname.equals(creditNickname)) {
            // No need to update the name.
            return;
        }
        String prev = creditNickname;
        creditNickname = nickname;
        if (nickname.isEmpty()) {
            // Do not overwrite with empty name
            return;
        }

        if (!nickname.isEmpty() && tier > 0) {
            String tierStr = Const.Tiers[tier - 1];
            // Set the new nickname to all the places where the corresponding users appear.
            Iterator<String> iterator = sponsorCredits.keys();
            while (iterator.hasNext()) {
                String tierName = iterator.next();
                JSONArray credits = sponsorCredits.optJSONArray(tierName);
                // Replace name only in the same tier.
                if (tierStr.equals(tierName)) {
                    credits = updateSponsorCreditName(credits, nickname, prev);
                }
                try {
                    sponsorCredits.put(tierName, credits);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to put credit name: " + e.toString());
                }
            }

            if (onCreditsUpdate != null) {
                onCreditsUpdate.invoke();
            }
            if (prev.isEmpty() && onCreditInfoUpdate != null) {
                onCreditInfoUpdate.invoke();
            }
        }
    }
    /**
     * Returns a new array in which the first exact match of prev is replaced by nickname. With no
     * match and a non-empty prev, nickname is inserted before the entry 50 from the end, with the
     * index clamped to 0. With no prev, it goes at the top. For example, 60 entries and no match
     * give index 10, so nickname sits at index 10 of 61 entries; an empty list yields just the
     * nickname.
     */
    private JSONArray updateSponsorCreditName(JSONArray credits, String nickname, String prev) {
        JSONArray newCredits = new JSONArray();
        int index = -1;
        boolean matched = false;
        // Find the first exact match of the previous nickname.
        for (int i = 0; i < credits.length(); i++) {
            if (credits.opt(i).equals(prev)) {
                index = i;
                matched = true;
                break;
            }
        }
        // Otherwise insert at the 50th-to-last position, or at the top when there was no previous name.
        if (index < 0) {
            if (!prev.isEmpty()) {
                index = credits.length() - 50;
                // Don't allow negative index.
                if (index < 0) index = 0;
            } else {
                index = 0;
            }
        }

        try {
            for (int i = 0; i < credits.length(); i++) {
                if (i == index) {
                    newCredits.put(nickname);
                    // On a match, the old name at this index is skipped, so the list keeps its
                    // length.
                    if (matched) continue;
                }
                newCredits.put(credits.getString(i));
            }
            // An empty list has no entry to insert before.
            if (credits.length() == 0) newCredits.put(nickname);
        } catch (Exception e) {
            Log.e(TAG, String.format("Failed to replace nickname at %d : %s", index, e.toString()));
        }
        return newCredits;
    }

    /**
     * Replaces the held purchases by reference and saves them. onPurchaseUpdate runs only after a
     * successful save, and the method returns the save result.
     */
    public boolean updatePurchases(JSONObject purchases) {
        this.purchases = purchases;
        boolean result = savePurchases();
        if (result && onPurchaseUpdate != null) {
            onPurchaseUpdate.invoke();
        }
        return result;
    }

    public JSONObject getPurchases() {
        return purchases;
    }

    /**
     * Returns null for an unknown product id, but an empty object when no purchases were loaded.
     */
    public JSONObject getPurchase(String productId) {
        if (purchases == null) return new JSONObject();
        return purchases.optJSONObject(productId);
    }

    private boolean savePurchases() {
        try {
            KeyValueDB.set("purchases", purchases.toString());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "savePurchases error: " + e.toString());
            return false;
        }

    }

    /**
     * Only the latest key is kept. showNewsPopupIfNeeded passes it to Mobile and then resets it to
     * an empty string, so each key is handed over once.
     */
    public void notifyNews(String latestNotifiedNewsKey) {
        this.notifiedNewsKey = latestNotifiedNewsKey;
    }

    public void showNewsPopupIfNeeded(boolean ignored) {
        Mobile.showNewsPopupIfNeeded(notifiedNewsKey, ignored);
        notifiedNewsKey = "";
    }

    private boolean saveUserPref() {
        try {
            KeyValueDB.set("userPref", userPref.toString());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "saveUserPref error: " + e.toString());
            return false;
        }
    }

    /**
     * Collects the productId field of each stored value in key iteration order; a value without
     * productId adds an empty string.
     */
    public static JSONArray extractProductIDs(JSONObject purchases) {
        JSONArray productIDs = new JSONArray();
        Iterator<String> iterator = purchases.keys();
        while (iterator.hasNext()) {
            JSONObject purchase = purchases.optJSONObject(iterator.next());
            productIDs.put(purchase.optString("productId"));
        }
        return productIDs;
    }
}
