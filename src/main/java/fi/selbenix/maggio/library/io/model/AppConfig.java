/*
 * Holds the app configuration as nullable public fields, one per feature section, plus a few flags
 * and URLs. On top of the raw fields it answers three derived questions: whether the editions SDK
 * is on, whether any tab carries main product tags while that SDK is on, and whether books are
 * configured. containsIssues builds on isEditionsSdkEnabled, so both depend on enableEditions and
 * editionsIssueMetadataUrl together.
 */
package fi.selbenix.maggio.library.io.model;

import androidx.annotation.Nullable;

import java.util.Map;

import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.maggio.library.model.SettingsDevelopmentScreenConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.TopBarConfig;

public class AppConfig {
    @Nullable public TabGroupConfig[] tabGroups;
    @Nullable public TabConfiguration[] tabConfigurations;
    @Nullable public NewsConfig newsConfig;
    @Nullable public BottomTabBarConfiguration bottomTabBarConfiguration;
    @Nullable public ColorConfiguration colorsConfiguration;
    @Nullable public TopBarConfig topBarConfig;
    @Nullable public InAppUpdateConfig inAppUpdateConfig;
    @Nullable public ShowOnLaunchConfiguration[] showOnLaunchConfigurations;
    @Nullable public PaywallConfiguration paywallConfiguration;
    @Nullable public PrivacyPolicyConfiguration privacyPolicyConfiguration;
    @Nullable public ExternalCmpConfig externalCmpConfig;
    @Nullable public ReviewPromptConfig reviewPromptConfig;
    @Nullable public BookshelfListConfig bookshelfListConfig;
    @Nullable public BooksConfig booksConfig;
    @Nullable public OAuth2Config oauth2Config;
    @Nullable public SettingsDevelopmentScreenConfig settingsDevelopmentScreenConfig;
    @Nullable public AssetPackConfig assetPack;
    @Nullable public AppConfigAlert alert;
    @Nullable public HttpAnalyticsConfiguration httpAnalyticsConfiguration;
    @Nullable public Map<String, String> editionsErrorAssetMapping;
    @Nullable public String entitlementsUrl;
    @Nullable public String entitlementsMethod;
    public boolean disableEntitlementsRefreshInBackground;
    @Nullable public String forceForegroundRestartIdentifier;
    @Nullable public String editionsIssueMetadataUrl;
    public boolean enableEditions;
    public boolean enableBooks;

    @Nullable
    public String getEditionsIssueMetadataUrl() {
        return editionsIssueMetadataUrl;
    }

    /**
     * Both parts are required: enableEditions set to true with a null metadata URL still gives
     * false.
     */
    public boolean isEditionsSdkEnabled() {
        return enableEditions && editionsIssueMetadataUrl != null;
    }

    /**
     * Returns true as soon as one tab has non-null main product tags. An empty tag list still
     * counts, because only null is checked. A disabled SDK or a null tab array gives false without
     * looking at any tab.
     */
    public boolean containsIssues() {
        if (!isEditionsSdkEnabled() || tabConfigurations == null) {
            return false;
        }
        for (TabConfiguration tab : tabConfigurations) {
            if (tab.getMainProductTags() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Either part is enough. A config with enableBooks false but a booksConfig section present
     * still reports true.
     */
    public boolean getHasBooksConfig() {
        return enableBooks || booksConfig != null;
    }
}
