/*
 * Resolves UI strings in the language stored in UserModel, falling back to the device's default
 * language when the stored value is empty.
 */
package com.fenroren.tsugunai;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocalizeModel {
    private final Context context;
    private final UserModel userModel;

    public LocalizeModel(Context context, UserModel userModel) {
        this.context = context;
        this.userModel = userModel;
    }

    public String getLanguage() {
        String lang = userModel.getLanguage();
        return lang.isEmpty() ? Locale.getDefault().getLanguage() : lang;
    }

    public String getString(int resId) {
        // Works on a copy so the activity's own configuration keeps its locale; a new context is
        // built on every call, e.g. language "ja" reads from the Japanese resources.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(getLanguage()));
        return context.createConfigurationContext(configuration).getString(resId);
    }
}
