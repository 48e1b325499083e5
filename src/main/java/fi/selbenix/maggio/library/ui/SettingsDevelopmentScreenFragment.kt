/*
 * Shows a development-tools screen whose list comes from the app config in the user profile, and
 * runs that list's scripts in a JavaScript engine owned by the fragment. onCreate installs extras
 * into the engine before any view exists, so every script run later from the list can use them.
 * onCreateView inflates a layout, finds its ComposeView and renders ViewContent into it. Button
 * items evaluate their script when tapped. textFromScript evaluates a script and then reads back
 * the engine's global scriptOutput as its text.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.utils.CompatUtils
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.SettingsDevelopmentScreenConfig
import fi.selbenix.maggio.library.news.JavaScriptExtras
import fi.selbenix.maggio.library.standalone.R

public class SettingsDevelopmentScreenFragment : Fragment() {

    private val localeContext = Provider.static.localeContext

    /**
     * Being a getter, this is re-read on each access, so composition sees the current app config,
     * or null when there is none.
     */
    private val config: SettingsDevelopmentScreenConfig?
        get() = Provider.static.userProfile.appConfig?.settingsDevelopmentScreenConfig

    /**
     * When Provider.async is null this is null, and onCreate then skips installing the
     * shared-state extras.
     */
    private val sharedStateStorage: SharedStateStorage?
        get() = Provider.async?.sharedStateStorage

    /**
     * One engine per fragment instance, so globals set by one script stay visible to later
     * evaluations.
     */
    private val jsEngine = JavaScriptEngine()

    /**
     * Returns null when evaluation throws (the error is logged) or when scriptOutput is not a
     * String. Because the engine is shared, scriptOutput may still hold a value left by an earlier
     * script.
     */
    internal fun textFromScript(script: String): String? {
        return try {
            jsEngine.evaluate(script)
            // scripts report their result through the scriptOutput variable
            val output = jsEngine.evaluate("scriptOutput")

            // For a number or an unset value, the as? cast gives null instead of throwing.
            output as? String
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    /**
     * With Empty, the default view-model factory receives no creation extras, such as the fragment
     * arguments.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val storage = sharedStateStorage
        if (storage != null) {
            JavaScriptExtras.installExtras(jsEngine, "SettingsDevelopmentScreenFragment", storage)
        }

        // requireActivity does not throw here, since onCreate runs only after the fragment is
        // attached.
        if (Dependencies.hasBlueConicAnalytics) {
            JavaScriptExtras.installBlueConic(jsEngine, requireActivity())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_settings_development_screen, container, false)

        val composeView = view.findViewById<ComposeView>(R.id.compose_view)
        // The composition is disposed when the fragment's view lifecycle ends, not the fragment's
        // own, and each onCreateView sets new content.
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        composeView.setContent {
            ViewContent()
        }

        return view
    }

    @Composable
    private fun ViewContent() {

        MaterialTheme() {
            Box(modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)) {

                Column(modifier = Modifier.padding(top = 16.dp)) {

                    Text(text = localeContext.getString(R.string.ui_development_tools),
                            style = MaterialTheme.typography.headlineLarge)

                    Spacer(modifier = Modifier.height(16.dp))

                    LazyColumn() {
                        // A missing config gives an empty list rather than an error.
                        val items = config?.items ?: listOf()

                        items(items.size) {
                            ConfigListItem(items[it])
                        }
                    }
                }

                // Declared after the Column inside the Box, so it is drawn on top and pinned to
                // the top end corner.
                Text(text = localeContext.getString(R.string.ui_close_button),
                        color = Color.Blue,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .clickable {
                                // If no fragment manager is returned, the tap does nothing.
                                CompatUtils.getCompatFragmentManager(this@SettingsDevelopmentScreenFragment)?.popBackStack()
                            })
            }
        }
    }

    @Composable
    internal fun ConfigListItem(item: SettingsDevelopmentScreenConfig.Item) {

        // Only Button items are clickable, and other item kinds render as plain rows.
        val modifier = if(item is SettingsDevelopmentScreenConfig.Item.Button) {
            Modifier.clickable {
                try {
                    // The result is discarded, and any Throwable is caught and logged as a
                    // warning, so a failing script does not crash the UI.
                    jsEngine.evaluate(item.script)
                } catch (e: Throwable) {
                    Log.warn(e)
                }
            }
        } else {
            Modifier
        }
        ListItem(modifier= modifier, headlineContent = { ConfigListItemHeadline(item, this@SettingsDevelopmentScreenFragment) })
    }
}
