/*
 * Holds the downloaded app config and answers config-derived questions from it, giving null or
 * defaults while no config is set. It also reads and writes user values in the legacy shared
 * preferences. Each config reader copies the volatile field to a local once, so a config replaced
 * mid-call cannot mix fields from two configs.
 */
package fi.selbenix.maggio.library;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import fi.selbenix.common.StorageOption;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.TopBarConfig;

public class UserProfile {
    private static final String KEY_AUTH = "fi.selbenix.maggio.library.UserProfile.AUTH";
    private static final String KEY_USER_NAME = "fi.selbenix.maggio.library.UserProfile.USER_NAME";
    private static final String KEY_EXTERNAL_USER_ID = "fi.selbenix.maggio.library.UserProfile.EXTERNAL_USER_ID";
    private static final String KEY_PURCHASE_TOKENS = "fi.selbenix.maggio.library.UserProfile.PURCHASE_TOKENS";

    /**
     * The constructor is package-private, so code outside this package gets an instance only
     * through getUIConfiguration.
     */
    public static class UIConfiguration {
        @NonNull private final ColorConfiguration colorsConfiguration;
        @Nullable private final TopBarConfig topBarConfig;

        UIConfiguration(@NonNull ColorConfiguration colorsConfiguration, @Nullable TopBarConfig topBarConfig) {
            this.colorsConfiguration = colorsConfiguration;
            this.topBarConfig = topBarConfig;
        }

        @NonNull
        public ColorConfiguration getColorsConfiguration() {
            return colorsConfiguration;
        }

        @Nullable
        public TopBarConfig getTopBarConfig() {
            return topBarConfig;
        }
    }

    @NonNull private final SharedPreferences preferences;
    /**
     * volatile makes a config set on one thread visible to readers on other threads without
     * locking.
     */
    @Nullable private volatile AppConfig appConfig;

    public UserProfile(@NonNull Context context) {
        this.preferences = AndroidVersionUtils.legacyPreferences(context);
    }

    @Nullable
    public AppConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(@Nullable AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    @Nullable
    public TabConfiguration[] getTabConfigurations() {
        AppConfig config = appConfig;
        return config != null ? config.tabConfigurations : null;
    }

    @Nullable
    public TabConfiguration[] getTabConfigurationsFilteredWithTabGroups() {
        AppConfig config = appConfig;
        if (config == null || config.tabConfigurations == null) {
            return null;
        }
        if (config.tabGroups == null) {
            return config.tabConfigurations;
        }
        Set<String> groupNames = new HashSet<>();
        for (TabGroupConfig group : config.tabGroups) {
            groupNames.add(group.getName());
        }
        List<TabConfiguration> filtered = new ArrayList<>();
        for (TabConfiguration tab : config.tabConfigurations) {
            if (tab.getTabGroupName() == null || groupNames.contains(tab.getTabGroupName())) {
                filtered.add(tab);
            }
        }
        return filtered.toArray(new TabConfiguration[0]);
    }

    @NonNull
    public UIConfiguration getUIConfiguration() {
        AppConfig config = appConfig;
        // A missing config or colours section gives a default ColorConfiguration, so the result is
        // never null. topBarConfig is null when the config itself is null or has none.
        ColorConfiguration colors = config != null && config.colorsConfiguration != null
                ? config.colorsConfiguration
                : new ColorConfiguration();
        return new UIConfiguration(colors, config != null ? config.topBarConfig : null);
    }

    @NonNull
    public StorageOption getStorageLocation() {
        // Fixed to internal storage, for which DataStorage uses filesDir.
        return StorageOption.INTERNAL;
    }

    @Nullable
    public HttpAnalyticsConfiguration getHttpAnalyticsConfiguration() {
        AppConfig config = appConfig;
        return config != null ? config.httpAnalyticsConfiguration : null;
    }

    @Nullable
    public String getAuthToken() {
        return preferences.getString(KEY_AUTH, null);
    }

    public void setAuthToken(@Nullable String token) {
        // A null token removes the key; apply() updates memory at once and writes to disk in the
        // background.
        preferences.edit().putString(KEY_AUTH, token).apply();
    }

    @Nullable
    public String getUserName() {
        return preferences.getString(KEY_USER_NAME, null);
    }

    @Nullable
    public String getExternalUserId() {
        return preferences.getString(KEY_EXTERNAL_USER_ID, null);
    }

    @NonNull
    public Set<String> getPurchaseTokens() {
        // The set returned by getStringSet must not be modified, so it is copied. Callers get
        // their own mutable set, or an empty one when nothing is stored.
        return new HashSet<>(preferences.getStringSet(KEY_PURCHASE_TOKENS, new HashSet<>()));
    }

    public void setPurchaseTokens(@NonNull Set<String> tokens) {
        // Stores a copy so that later changes to the caller's set do not reach the saved value.
        preferences.edit().putStringSet(KEY_PURCHASE_TOKENS, new HashSet<>(tokens)).apply();
    }
}
