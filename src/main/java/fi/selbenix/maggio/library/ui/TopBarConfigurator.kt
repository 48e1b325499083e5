/*
 * Sets up a shared top bar view from an optional TopBarConfig: which tool buttons show, their
 * images, tints, widths and spacing, the title area (logo, text, back label or nothing), the click
 * actions, and the miniplayer embedded in the bar. setupTopBarInView is the usual entry point. It
 * finds the bar group, styles it through configureTopBar and configureTitle, then wires clicks
 * through configureTopBarButtonsActions. The string ids "Search", "Notifications", "Settings",
 * "Share", "Bookmark" and "Downloads" are the shared keys between the shown-button list, the
 * toggle states, the tint choice, the callbacks map and topBarButtonForId. The miniplayer binding
 * is inflated once per container and reused both to hide it and to feed it playback state.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton

import fi.selbenix.booklibraryui.MiniplayerController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.extensions.setTintColorFromInt
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarButtonAlignment
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.TabBarButtonImagesProvider
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.maggio.library.util.UIUtils
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable

/**
 * Routes taps on the left logo, the title and the back button to onBackClick, so these taps do
 * nothing when it is null. It then builds default actions for Settings, Notifications and Search
 * and hands the merged map to the View extension of the same name. Share, Bookmark and Downloads
 * have no default, so they only react if the caller supplies them in callbacks.
 */
internal fun configureTopBarButtonsActions(
    bar: View,
    config: TopBarConfig?,
    callbacks: Map<String, () -> Unit>,
    onBackClick: (() -> Unit)? = null
) {
    bar.findViewById<ImageView>(R.id.m_app_logo).setOnClickListener { onBackClick?.invoke() }
    bar.findViewById<TextView>(R.id.m_appbar_title).setOnClickListener { onBackClick?.invoke() }
    bar.findViewById<AppCompatImageButton>(R.id.m_appbar_back_button).setOnClickListener { onBackClick?.invoke() }

    val allActions = mutableMapOf<String, () -> Unit>(
        "Settings" to {
            // The fragment is built inside the lambda, so a new instance is created on each tap,
            // using the config captured when the actions were set up.
            val fragment = SettingsPageFragment.newInstance(
                true,
                config?.backgroundColor ?: ColorGroup.defaultBackground,
                config?.settingsConfig?.colorGroup ?: ColorGroup.defaultForeground
            )
            Provider.fragmentPresenter.last {
                it?.presentFragment(
                    fragment,
                    "Settings"
                )
            }
        },
        "Notifications" to { Provider.navigationCoordinator.value?.showPushNotificationSettingsUI() },
        "Search" to {
            val searchConfig = config?.searchConfig
            // A null searchConfig or a null template gives an empty base URL rather than skipping
            // the search screen.
            val fragment = SearchNewsFragment.create(
                searchConfig?.searchBaseUrlTemplate ?: "",
                "Search",
                true,
                config?.backgroundColor ?: ColorGroup.defaultForeground
            )
            Provider.fragmentPresenter.last {
                it?.presentFragment(
                    fragment,
                    "Search"
                )
            }
        }
    )

    // Done after the defaults so that a caller callback with the same key, for example "Search",
    // replaces the built-in action.
    allActions.putAll(callbacks)
    bar.configureTopBarButtonsActions(allActions)
}

/**
 * Returns the m_tabbar_content group after styling it and wiring its clicks. The back button is
 * shown only when onBackClick is given, and showButtons is always true here, so visibility depends
 * only on the buttons list.
 */
internal fun setupTopBarInView(
    view: View,
    config: TopBarConfig?,
    buttons: List<String>,
    titleMode: TopBarTitleMode,
    toggleState: Map<String, Boolean> = emptyMap(),
    callbacks: Map<String, () -> Unit> = emptyMap(),
    onBackClick: (() -> Unit)? = null
): ViewGroup =
    view.findViewById<ViewGroup>(R.id.m_tabbar_content).also {
        it.configureTopBar(
            config,
            showBack = onBackClick != null,
            showButtons = true,
            buttons,
            toggleState,
            titleMode
        )
        configureTopBarButtonsActions(
            it,
            config,
            callbacks,
            onBackClick
        )
    }

/**
 * Builds the map from whatever buttons the view actually contains, because topBarButtonForId can
 * yield null for an id. A layout holding only the search and settings buttons gives a two-entry
 * map, and every later step only loops over these entries.
 */
fun toolButtonsFromView(view: View): Map<String, ImageButton> {
    val buttons = mutableMapOf<String, ImageButton>()

    topBarButtonForId(view, "Search")?.let { buttons["Search"] = it }
    topBarButtonForId(view, "Notifications")?.let { buttons["Notifications"] = it }
    topBarButtonForId(view, "Settings")?.let { buttons["Settings"] = it }
    topBarButtonForId(view, "Share")?.let { buttons["Share"] = it }
    topBarButtonForId(view, "Bookmark")?.let { buttons["Bookmark"] = it }
    topBarButtonForId(view, "Downloads")?.let { buttons["Downloads"] = it }

    return buttons
}

/**
 * Each listener looks up its action by id at tap time, so a button with no entry in actions does
 * nothing. Setting the listener replaces any earlier one on that button.
 */
private fun View.configureTopBarButtonsActions(
    actions: Map<String, () -> Unit>
) {
    toolButtonsFromView(this).forEach { (buttonId, button) ->
        button.setOnClickListener {
            actions[buttonId]?.invoke()
        }
    }
}

/**
 * Applies only visual state; click handling is set separately. A null config leaves tints, widths,
 * margins and background as the layout defines them, while visibility and images are still set.
 */
private fun ViewGroup.configureTopBar(
    config: TopBarConfig?,
    showBack: Boolean = false,
    showButtons: Boolean = true,
    buttonsToShow: List<String>,
    toggleStates: Map<String, Boolean>,
    titleMode: TopBarTitleMode
) {
    val context = this.context

    // Configure back button color and visibility
    val backButton = findViewById<AppCompatImageButton>(R.id.m_appbar_back_button)
    backButton.visibility = if (showBack) View.VISIBLE else View.GONE
    config?.backButtonColor?.let { color ->
        backButton.setTintColorFromInt(color.colorForCurrentTheme(context))
    }

    configureTitle(titleMode, config)

    val buttonImagesProvider = TabBarButtonImagesProvider(config)
    // Fallback gap, in pixels, used when the config gives no buttonSpacing.
    val defaultButtonSpacing = context.resources.getDimensionPixelSize(R.dimen.m_top_bar_buttons_spacing)

    // Buttons not listed are both hidden and disabled, so they take no space and get no clicks
    // even if an action exists for them.
    toolButtonsFromView(this).forEach { (buttonId, button) ->
        if (showButtons && buttonId in buttonsToShow) {
            button.visibility = View.VISIBLE
            button.isEnabled = true

            // Set drawable
            if (TopBarButtonIds.isToggleButton(buttonId)) {
                // A toggle id with no entry in toggleStates is drawn as inactive.
                val isActive = toggleStates[buttonId] ?: false
                buttonImagesProvider.drawableForToggleButtonId(buttonId, isActive, context.resources)
                    ?.let { button.setImageDrawable(it) }
            } else {
                buttonImagesProvider.drawableForButtonId(buttonId)
                    ?.let { button.setImageDrawable(it) }
            }

            // Apply button specific tint colors
            config?.let {
                // Bookmark is the only id whose tint depends on its toggle state: true picks the
                // selected colour group, anything else picks the unselected one.
                val color: Int? = when (buttonId) {
                    "Notifications" -> it.notificationsConfig?.colorGroup?.colorForCurrentTheme(context)
                    "Search" -> it.searchConfig?.searchColorGroup?.colorForCurrentTheme(context)
                    "Settings" -> it.settingsConfig?.colorGroup?.colorForCurrentTheme(context)
                    "Share" -> it.shareArticleConfig?.colorGroup?.colorForCurrentTheme(context)
                    "Bookmark" -> if (toggleStates[buttonId] == true) {
                        it.bookmarkConfig?.selected?.colorGroup?.colorForCurrentTheme(context)
                    } else {
                        it.bookmarkConfig?.unselected?.colorGroup?.colorForCurrentTheme(context)
                    }
                    "Downloads" -> it.downloadsConfig?.colorGroup?.colorForCurrentTheme(context)
                    else -> null
                }

                button.setTintColorFromInt(color)

                // Custom button width
                val width = it.buttonWidth
                // buttonWidth is read as dp and truncated to whole dp, so 40.7 becomes 40 dp
                // before conversion to pixels.
                if (width != null) {
                    button.layoutParams.width =
                        UIUtils.convertDpToPixels(context, width.toInt())
                }

                // Custom spacing between button
                (button.layoutParams as LinearLayout.LayoutParams).leftMargin =
                    it.buttonSpacing?.let { spacing -> UIUtils.convertDpToPixels(context, spacing.toInt()) }
                        ?: defaultButtonSpacing
            }
        } else {
            button.visibility = View.GONE
            button.isEnabled = false
        }
    }

    // Set bar background color
    config?.backgroundColor?.let {
        // Always uses the light variant, unlike the buttons and title, which resolve colours
        // through colorForCurrentTheme.
        setBackgroundColor(it.light)
    }

    // Hide the miniplayer in the top bar
    miniplayerView(this).subscribeBy(
        onError = { },
        onSuccess = { it.root.visibility = View.GONE }
    )

    // Layout background and buttons
    val labelContainer = this.findViewById<View>(R.id.top_bar_content_container)
    // The button container must be a child of a FrameLayout for the gravity set below to apply.
    val buttonContainer = this.findViewById<View>(R.id.top_bar_button_container)
    val buttonParams = buttonContainer.layoutParams as FrameLayout.LayoutParams

    // Only Logo mode can take a custom bar height; the other modes reset the label container to
    // wrap its content, undoing a height set by an earlier Logo setup of the same view.
    if (titleMode is TopBarTitleMode.Logo) {
        // Layout
        config?.logoBarHeight?.let {
            // logoBarHeight is in dp; for example 60 becomes 60 dp in pixels.
            labelContainer.layoutParams.height = UIUtils.convertDpToPixels(context, it)
        }
        // Button
        buttonParams.gravity = when (config?.logoBarButtonAlignment) {
            TopBarButtonAlignment.TOP -> Gravity.TOP
            TopBarButtonAlignment.CENTER -> Gravity.CENTER_VERTICAL
            TopBarButtonAlignment.BOTTOM -> Gravity.BOTTOM
            // With no alignment configured, buttons are centred in both directions, not only
            // vertically.
            null -> Gravity.CENTER
        }
    } else {
        labelContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        buttonParams.gravity = Gravity.CENTER
    }
}

/**
 * Each mode sets the visibility of all three title views, so reconfiguring a reused bar never
 * leaves a view from the previous mode showing.
 */
private fun ViewGroup.configureTitle(
    titleMode: TopBarTitleMode,
    config: TopBarConfig?
) {
    val leftAppLogo = this.findViewById<ImageView>(R.id.m_app_logo)
    val centeredAppLogo = this.findViewById<ImageView>(R.id.m_centered_app_logo)
    val centeredTitle = this.findViewById<TextView>(R.id.m_appbar_title)
    val context = this.context

    when (titleMode) {
        is TopBarTitleMode.Logo -> {
            val targetView = when (titleMode.logoPosition) {
                AppLogoPosition.LEFT -> {
                    leftAppLogo.visibility = View.VISIBLE
                    centeredAppLogo.visibility = View.GONE
                    leftAppLogo
                }
                AppLogoPosition.CENTER -> {
                    leftAppLogo.visibility = View.GONE
                    centeredAppLogo.visibility = View.VISIBLE

                    // The centred logo uses logoWidth in dp when given, otherwise it wraps its
                    // drawable.
                    val params = centeredAppLogo.layoutParams as FrameLayout.LayoutParams
                    config?.logoWidth?.let {
                        params.width = UIUtils.convertDpToPixels(centeredAppLogo.context, it.toInt())
                    } ?: run {
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    }

                    // A configured bar height sizes the label container in configureTopBar, so the
                    // logo fills that height; without it the logo is limited to a fixed maximum
                    // height.
                    params.height = if (config?.logoBarHeight != null) {
                        ViewGroup.LayoutParams.MATCH_PARENT
                    } else {
                        context.resources.getDimensionPixelSize(R.dimen.m_applogo_centered_max_height)
                    }

                    centeredAppLogo.layoutParams = params
                    centeredAppLogo
                }
            }

            // The drawable goes on whichever logo view was chosen above; the other one stays
            // hidden.
            targetView.setImageDrawable(AppLogoProvider(config).appLogoDrawableForTopBarWithButtons)
            centeredTitle.visibility = View.GONE
        }

        is TopBarTitleMode.Title -> {
            leftAppLogo.visibility = View.GONE
            centeredAppLogo.visibility = View.GONE
            centeredTitle.visibility = View.VISIBLE
            centeredTitle.text = titleMode.title
            configureTitleView(config, centeredTitle, context)
        }

        TopBarTitleMode.Back -> {
            leftAppLogo.visibility = View.GONE
            centeredAppLogo.visibility = View.GONE
            centeredTitle.visibility = View.VISIBLE
            // Back mode shows a localized back label in the title slot instead of a
            // caller-provided text.
            centeredTitle.text = Provider.static.localeContext.getString(R.string.ui_back_button)
            configureTitleView(config, centeredTitle, context)
        }

        TopBarTitleMode.Hidden -> {
            leftAppLogo.visibility = View.GONE
            centeredAppLogo.visibility = View.GONE
            centeredTitle.visibility = View.GONE
        }
    }
}

/**
 * With a titleConfig the font, size in sp and colour all come from it. Without one only the colour
 * is set, from the back button colour or the default foreground, and the font and size stay as
 * they were.
 */
private fun configureTitleView(
    config: TopBarConfig?,
    centeredTitle: TextView,
    context: Context
) {
    config?.titleConfig?.let {
        centeredTitle.typeface = it.font.typeface()
        centeredTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.size)
        centeredTitle.setTextColor(it.colorGroup.colorForCurrentTheme(context))
    } ?: run {
        centeredTitle.setTextColor(
            config?.backButtonColor?.colorForCurrentTheme(context)
                ?: ColorGroup.defaultForeground.colorForCurrentTheme(context)
        )
    }
}

/**
 * A null appLogoView makes every branch a no-op. In WITH_BUTTONS mode only the scale type and left
 * margin change, in place, with no drawable, visibility or click set. Otherwise a logo drawable
 * makes the view visible with a position-based margin, and a missing drawable hides it.
 */
fun adjustAppLogo(
    context: Context,
    appLogoView: ImageView?,
    appLogoProvider: AppLogoProvider,
    navigationMode: NavigationMode?,
    appLogoPosition: AppLogoPosition,
    libraryPageScroller: LibraryPageScroller? = null
) {
    if (navigationMode == NavigationMode.WITH_BUTTONS && appLogoView != null) {
        val params = appLogoView.layoutParams as LinearLayout.LayoutParams
        appLogoView.scaleType = ImageView.ScaleType.FIT_START
        params.leftMargin =
            context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_left_with_buttons).toInt()
    } else if (appLogoProvider.appLogoDrawable != null && appLogoView != null) {
        appLogoView.setImageDrawable(appLogoProvider.appLogoDrawable)
        appLogoView.visibility = View.VISIBLE
        // Tapping the logo scrolls the current page to the top, and does nothing when no scroller
        // was passed.
        appLogoView.setOnClickListener {
            libraryPageScroller?.scrollCurrentPageToTop()
        }
        val params = appLogoView.layoutParams as LinearLayout.LayoutParams
        if (appLogoPosition == AppLogoPosition.LEFT) {
            appLogoView.scaleType = ImageView.ScaleType.FIT_START
            params.leftMargin =
                context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_left).toInt()
        } else {
            appLogoView.scaleType = ImageView.ScaleType.FIT_CENTER
            params.leftMargin =
                context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_center).toInt()
        }
        // Reassigned so the new margin takes effect in the layout.
        appLogoView.layoutParams = params
    } else if (appLogoView != null) {
        appLogoView.visibility = View.GONE
    }
}

/**
 * Unknown ids give null, and a known id whose view is absent also gives null, since findViewById
 * returns null when nothing matches.
 */
fun topBarButtonForId(topBarView: View, buttonId: String): ImageButton? = when (buttonId) {
    "Notifications" -> topBarView.findViewById<ImageButton>(R.id.m_appbar_notifications_button)
    "Search" -> topBarView.findViewById<ImageButton>(R.id.m_appbar_search_button)
    "Settings" -> topBarView.findViewById<ImageButton>(R.id.m_appbar_settings_button)
    "Share" -> topBarView.findViewById<ImageButton>(R.id.m_appbar_share_button)
    "Bookmark" -> topBarView.findViewById<ImageButton>(R.id.m_appbar_bookmark_button)
    "Downloads" -> topBarView.findViewById<ImageButton>(R.id.m_appbar_downloads_button)
    else -> null
}

fun defaultMiniplayerConfig() = MiniplayerController.Config(MiniplayerController.Config.ProgressBarPosition.TOP)

/**
 * Runs one chain: get or inflate the miniplayer binding, wrap it in a controller set up once with
 * the default config, then take the first component of the book library controller value and
 * follow its audio player state stream, passing each state to that controller. Errors are ignored,
 * so with books not configured nothing happens. The caller must dispose the returned Disposable to
 * stop the updates.
 */
fun manageMiniplayer(topBarView: ViewGroup): Disposable =
    miniplayerView(topBarView)
        .map {
            MiniplayerController(it).also { controller ->
                controller.applyConfiguration(defaultMiniplayerConfig())
            }
        }
        .toObservable()
        .flatMap { controller ->
            Provider.bookLibraryController.single.toObservable().flatMap { (bookLibraryController) ->
                bookLibraryController?.audioPlayerGateway?.state?.map {
                    Pair(controller, it)
                }
            }
        }
        .subscribeBy(
            onError = { },
            onNext = { (controller, state) ->
                controller.onPlaybackStateChanged(state)
            }
        )

/**
 * Fails when books are not configured or the bar has no miniplayer container. Otherwise the
 * binding is cached per container, so it is inflated and attached only on the first call, and
 * later calls get the same binding without adding a second copy of the view.
 */
fun miniplayerView(topBarView: ViewGroup): Single<BooklibraryuiMiniplayerBinding> =
    BooksGateway.hasBookLibraryControllerSingle().map { booksConfigured ->
        if (!booksConfigured) throw Exception("Books is not configured")
        val container = topBarView.findViewById<ViewGroup?>(R.id.m_top_bar_miniplayer_container)
            ?: throw Exception("Miniplayer container not found")
        BindingCache.miniplayer.getOrPut(container) {
            BooklibraryuiMiniplayerBinding.inflate(LayoutInflater.from(container.context), container, true)
        }
    }
