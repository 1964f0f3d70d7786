/*
 * Eager process-wide singleton that lets code without an activity reference reach the
 * AdExtensionFragment; it holds null until MainActivity registers one in onCreate.
 */
package com.fenroren.tsugunai;

public class GameExtManager {
    private static final GameExtManager instance = new GameExtManager();
    private AdExtensionFragment adExtensionFragment;

    public static GameExtManager getInstance() {
        return instance;
    }

    public AdExtensionFragment getAdExtensionFragment() {
        return adExtensionFragment;
    }

    public void setAdExtensionFragment(AdExtensionFragment adExtensionFragment) {
        this.adExtensionFragment = adExtensionFragment;
    }
}
