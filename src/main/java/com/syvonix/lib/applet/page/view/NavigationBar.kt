/*
 * Extends the support Toolbar for an applet page, adding a right-aligned capsule with "more" and
 * "close" buttons, a small loading spinner and a separate centred title view. Every constructor
 * runs initViews. It inflates the capsule layout, wires the button clicks to the public listener
 * fields and adds the spinner and title, then applyUiConfig sizes and colours the capsule from the
 * global FinAppDataSource UI config. Capsule drawables are built lazily once per instance and then
 * reused, so colour filters put on them stay until cleared. navigationStyle controls how titles,
 * subtitles, background colour and the back icon behave. The child views are nullable fields
 * dereferenced with !!, so every public method relies on initViews having already run.
 */
package com.syvonix.lib.applet.page.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.support.annotation.ColorInt
import android.support.annotation.Keep
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.ext.screen.dipToPixel
import com.syvonix.lib.applet.ext.screen.getNavigationLogo
import com.syvonix.lib.applet.ext.screen.setNavigationButton
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.uniplugins_mopsdk.R

class NavigationBar : Toolbar {

    private var progressBar: ProgressBar? = null
    /**
     * The capsule container found in the inflated layout. Other classes can read it, but only
     * initViews assigns it.
     */
    var buttonContainer: RelativeLayout? = null
        private set
    private var buttonDivider: View? = null
    private var moreButton: ImageButton? = null
    private var closeButton: ImageButton? = null
    private var titleView: TextView? = null

    /**
     * Falls back to a default CapsuleConfig when the global config has no UI config or no capsule
     * config. It is resolved on first access and stays fixed for this instance, so later config
     * changes are not seen.
     */
    private val capsuleConfigLazy: Lazy<FinAppConfig.UIConfig.CapsuleConfig> = lazy {
        FinAppDataSource.finAppConfig.uiConfig?.capsuleConfig
            ?: FinAppConfig.UIConfig.CapsuleConfig()
    }

    val capsuleConfig: FinAppConfig.UIConfig.CapsuleConfig
        get() = capsuleConfigLazy.value

    /**
     * Light capsule background, with corner radius and border width converted from dip to pixels.
     * Being lazy, the same instance is reused by every setButtonStyle("light") call.
     */
    private val capsuleLightBackgroundLazy: Lazy<GradientDrawable> = lazy {
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(capsuleConfig.capsuleBgLightColor)
            cornerRadius = dipToPixel(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat()
            setStroke(
                dipToPixel(this@NavigationBar, capsuleConfig.capsuleBorderWidth),
                capsuleConfig.capsuleBorderLightColor
            )
        }
    }

    private val capsuleLightBackground: GradientDrawable
        get() = capsuleLightBackgroundLazy.value

    /**
     * Dark counterpart of the light capsule background, built the same way from the dark fill and
     * border colours.
     */
    private val capsuleDarkBackgroundLazy: Lazy<GradientDrawable> = lazy {
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(capsuleConfig.capsuleBgDarkColor)
            cornerRadius = dipToPixel(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat()
            setStroke(
                dipToPixel(this@NavigationBar, capsuleConfig.capsuleBorderWidth),
                capsuleConfig.capsuleBorderDarkColor
            )
        }
    }

    private val capsuleDarkBackground: GradientDrawable
        get() = capsuleDarkBackgroundLazy.value

    /**
     * Background for the "more" half. cornerRadii holds x,y pairs for top-left, top-right,
     * bottom-right and bottom-left, so only the two left corners are rounded. The pressed state
     * gets a fixed fill, and both states keep the border width with a transparent stroke.
     */
    private val leftBtnBgLazy: Lazy<StateListDrawable> = lazy {
        StateListDrawable().apply {
            val pressedDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#d9d9d9"))
                setStroke(
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT
                )
                cornerRadii = floatArrayOf(
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                    0f,
                    0f,
                    0f,
                    0f,
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat()
                )
            }
            // The pressed entry is added first because StateListDrawable uses the first entry
            // whose state set matches.
            addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)

            val normalDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setStroke(
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT
                )
                cornerRadii = floatArrayOf(
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                    0f,
                    0f,
                    0f,
                    0f,
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat()
                )
            }
            // The negated attribute matches any state in which pressed is absent.
            addState(intArrayOf(-android.R.attr.state_pressed), normalDrawable)
        }
    }

    private val leftBtnBg: StateListDrawable
        get() = leftBtnBgLazy.value

    /**
     * Mirror of leftBtnBg for the "close" half: only the top-right and bottom-right corners are
     * rounded.
     */
    private val rightBtnBgLazy: Lazy<StateListDrawable> = lazy {
        StateListDrawable().apply {
            val pressedDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#d9d9d9"))
                setStroke(
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT
                )
                cornerRadii = floatArrayOf(
                    0f,
                    0f,
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                    0f,
                    0f
                )
            }
            addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)

            val normalDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setStroke(
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT
                )
                cornerRadii = floatArrayOf(
                    0f,
                    0f,
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                    dipToPixel(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                    0f,
                    0f
                )
            }
            addState(intArrayOf(-android.R.attr.state_pressed), normalDrawable)
        }
    }

    private val rightBtnBg: StateListDrawable
        get() = rightBtnBgLazy.value

    /**
     * All three constructors end in initViews, so a new constructor must call it too or every !!
     * access will throw.
     */
    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initViews(context)
    }

    /**
     * A null navigationStyle counts as non-default. Until it is set to "default", the title,
     * subtitle and background overrides below blank or clear their input.
     */
    private fun isDefaultStyle(): Boolean = "default" == navigationStyle

    /**
     * The order matters: views must be found and added before applyUiConfig, which dereferences
     * them.
     */
    private fun initViews(context: Context) {
        // The back icon starts black; setTitleTextColor or showBackButton recolours it later.
        setBackIcon(context, ContextCompat.getColor(context, android.R.color.black))
        val navButtons = LayoutInflater.from(context)
            .inflate(R.layout.fin_applet_toolbar_button, null)
        val layoutParams =
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // END combined with CENTER_VERTICAL pins the capsule to the trailing edge of the toolbar.
        layoutParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        addView(navButtons, layoutParams)
        buttonContainer = navButtons.findViewById(R.id.rl_button_container)
        buttonDivider = navButtons.findViewById(R.id.fl_button_divider)
        moreButton = navButtons.findViewById(R.id.btn_more)
        closeButton = navButtons.findViewById(R.id.btn_close)

        // 事件传递
        closeButton!!.setOnClickListener {
            // The listener fields are read at click time, so callers may assign them after
            // construction.
            onCloseClickListener?.onClick(it)
        }
        moreButton!!.setOnClickListener {
            onMoreClickListener?.onClick(it)
        }

        // The spinner is 20dp square and sits at the end with a 20dp right margin, which keeps it
        // off the trailing edge.
        progressBar = ProgressBar(context)
        progressBar!!.indeterminateDrawable =
            ContextCompat.getDrawable(context, R.drawable.fin_applet_anim_navigation_loading)
        val widthAndHeight = dipToPixel(context, 20)
        val progressBarLayoutParams = LayoutParams(widthAndHeight, widthAndHeight)
        progressBarLayoutParams.gravity = Gravity.END
        progressBarLayoutParams.rightMargin = widthAndHeight
        addView(progressBar, progressBarLayoutParams)
        // The spinner stays hidden until showProgressBar is called.
        hideProgressBar()

        // The centred title is single line, at most 160dp wide and ellipsized at the end.
        // applyUiConfig decides whether it is visible.
        titleView = TextView(context)
        titleView!!.gravity = (Gravity.CENTER)
        titleView!!.maxLines = 1
        titleView!!.maxWidth = dipToPixel(context, 160)
        titleView!!.ellipsize = TextUtils.TruncateAt.END
        // The single-argument setTextAppearance exists only from API 23, so older devices use the
        // deprecated overload that takes a context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            titleView!!.setTextAppearance(R.style.TextAppearance_AppCompat_Widget_ActionBar_Title)
        } else {
            @Suppress("DEPRECATION")
            titleView!!.setTextAppearance(this.context, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title)
        }
        val title = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        title.gravity = Gravity.CENTER
        addView(titleView, title)

        applyUiConfig()
    }

    fun clearNavigationIcon() {
        setNavigationIcon(null)
        setNavigationOnClickListener(null)
    }

    /**
     * mutate() gives this icon its own state, so the colour filter does not tint other users of
     * the same drawable resource. The click handler goes back through goBack.
     */
    private fun setBackIcon(context: Context, @ColorInt color: Int) {
        var backIcon: Drawable? =
            ContextCompat.getDrawable(context, R.drawable.fin_applet_ic_arrow_back)
        if (backIcon != null) {
            backIcon = backIcon.mutate()
            backIcon.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
        setNavigationIcon(backIcon)
        setNavigationOnClickListener {
            goBack(it.context)
        }
    }

    @JvmField
    var onMoreClickListener: View.OnClickListener? = null

    @JvmField
    var onCloseClickListener: View.OnClickListener? = null

    /**
     * Layout params are cast to MarginLayoutParams for the container and to
     * FrameLayout.LayoutParams for the buttons, so the inflated layout must keep each button
     * directly inside a FrameLayout. Button heights reuse the width values, which makes each
     * button square.
     */
    private fun updateCapsuleLayout() {
        val navButtonsLayoutParams =
            buttonContainer!!.layoutParams as MarginLayoutParams
        navButtonsLayoutParams.width = dipToPixel(this, capsuleConfig.capsuleWidth)
        navButtonsLayoutParams.height = dipToPixel(this, capsuleConfig.capsuleHeight)
        navButtonsLayoutParams.marginEnd = dipToPixel(this, capsuleConfig.capsuleRightMargin)
        buttonContainer!!.requestLayout()

        val moreButtonLayoutParams =
            moreButton!!.layoutParams as android.widget.FrameLayout.LayoutParams
        moreButtonLayoutParams.width = dipToPixel(this, capsuleConfig.moreBtnWidth)
        moreButtonLayoutParams.height = dipToPixel(this, capsuleConfig.moreBtnWidth)
        moreButtonLayoutParams.marginStart = dipToPixel(this, capsuleConfig.moreBtnLeftMargin)
        moreButton!!.requestLayout()
        findViewById<android.widget.FrameLayout>(R.id.fl_more).background = leftBtnBg

        val closeButtonLayoutParams =
            closeButton!!.layoutParams as android.widget.FrameLayout.LayoutParams
        closeButtonLayoutParams.width = dipToPixel(this, capsuleConfig.closeBtnWidth)
        closeButtonLayoutParams.height = dipToPixel(this, capsuleConfig.closeBtnWidth)
        closeButtonLayoutParams.marginStart = dipToPixel(this, capsuleConfig.closeBtnLeftMargin)
        closeButton!!.requestLayout()
        findViewById<android.widget.FrameLayout>(R.id.fl_close).background = rightBtnBg
    }

    /**
     * When the global config has no UI config, nothing here runs. The capsule then keeps its XML
     * sizes and gets no background or icons from setButtonStyle.
     */
    private fun applyUiConfig() {
        FinAppDataSource.finAppConfig.uiConfig?.let { uiConfig ->
            setNavButtonBackground(uiConfig)
            if (isTitleCentered(uiConfig)) {
                titleView!!.visibility = View.VISIBLE
            } else {
                titleView!!.visibility = View.GONE
            }
            setTitleTextAppearance(uiConfig)
            updateCapsuleLayout()
            // The capsule always starts in the dark style.
            setButtonStyle("dark")
        }
    }

    private fun setNavButtonBackground(uiConfig: FinAppConfig.UIConfig) {
        // The navigation button background is cleared only when the flag is true; otherwise it is
        // left untouched.
        if (uiConfig.isClearNavigationBarNavButtonBackground) {
            this.setNavigationButton(null)
        }
    }

    private fun setTitleTextAppearance(uiConfig: FinAppConfig.UIConfig) {
        val navTextStyle = uiConfig.navigationBarTitleTextAppearance
        // Zero or negative values are treated as unset. A set style goes to both the centred title
        // view and the Toolbar's own title.
        if (navTextStyle > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                titleView!!.setTextAppearance(navTextStyle)
            } else {
                @Suppress("DEPRECATION")
                titleView!!.setTextAppearance(context, navTextStyle)
            }
            setTitleTextAppearance(context, navTextStyle)
        }
    }

    private fun isTitleCenteredInConfig(): Boolean {
        FinAppDataSource.finAppConfig.uiConfig?.let {
            return isTitleCentered(it)
        }
        return false
    }

    /**
     * Only exact equality counts as centred. For example, CENTER_HORIZONTAL|TOP does not match
     * either value, so the Toolbar's own title is used.
     */
    private fun isTitleCentered(config: FinAppConfig.UIConfig): Boolean {
        val gravity = config.navigationBarTitleTextLayoutGravity
        return gravity == Gravity.CENTER || gravity == Gravity.CENTER_HORIZONTAL
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is reached and calls its onBackPressed. A
     * null context, or one that is neither type, ends the recursion with nothing done.
     */
    fun goBack(context: Context?) {
        when (context) {
            is Activity -> {
                context.onBackPressed()
            }
            is ContextWrapper -> {
                goBack(context.baseContext)
            }
        }
    }

    var navigationStyle: String? = null
        set(value) {
            field = value
            if (!isDefaultStyle()) {
                updateBackButton(true)
            }
        }

    /**
     * Records the style last passed to setButtonStyle.
     */
    var mButtonStyle = "dark"
        set(value) {
            field = value
        }

    fun setButtonStyle(type: String) {
        mButtonStyle = type
        // Any value other than "light" selects the dark set of background, divider colour and
        // icons.
        if ("light" == type) {
            buttonContainer!!.background = capsuleLightBackground
            buttonDivider!!.setBackgroundColor(capsuleConfig.capsuleDividerLightColor)
            moreButton!!.setImageResource(capsuleConfig.moreLightImage)
            closeButton!!.setImageResource(capsuleConfig.closeLightImage)
        } else {
            buttonContainer!!.background = capsuleDarkBackground
            buttonDivider!!.setBackgroundColor(capsuleConfig.capsuleDividerDarkColor)
            moreButton!!.setImageResource(capsuleConfig.moreDarkImage)
            closeButton!!.setImageResource(capsuleConfig.closeDarkImage)
        }
    }

    @Keep
    fun setButtonColorFilter(@ColorInt color: Int) {
        // Only the two icons are tinted here; the capsule background is tinted through
        // setButtonContainerColor.
        moreButton!!.setColorFilter(color)
        closeButton!!.setColorFilter(color)
    }

    fun clearButtonColorFilter() {
        moreButton!!.clearColorFilter()
        closeButton!!.clearColorFilter()
        // The capsule backgrounds are shared drawables, so the container's filter goes too.
        buttonContainer!!.background?.clearColorFilter()
    }

    @Keep
    fun setButtonContainerColor(@ColorInt color: Int) {
        // SRC mode paints both fill and border in the given colour. The filter sits on the lazily
        // built drawable now installed, so it is still there after switching styles away and back.
        buttonContainer!!.background?.setColorFilter(color, PorterDuff.Mode.SRC)
    }

    @Keep
    fun setButtonDividerColor(@ColorInt color: Int) {
        buttonDivider!!.setBackgroundColor(color)
    }

    fun updateBackButton(show: Boolean) {
        // The navigation icon is cleared in every case but one. When show is false and
        // isAlwaysShowBackInDefaultNavigationBar is set, the method returns early and keeps the
        // icon.
        if (show) {
            clearNavigationIcon()
        } else {
            val uiConfig = FinAppDataSource.finAppConfig.uiConfig
            if (uiConfig != null && uiConfig.isAlwaysShowBackInDefaultNavigationBar) {
                return
            }
        }
        clearNavigationIcon()
    }

    fun clearHomeButton() {
        // Removes the logo image and its click handler set by setHomeButtonStyle. Nothing happens
        // if there is no logo view.
        this.getNavigationLogo()?.let { navLogo ->
            navLogo.setImageDrawable(null)
            navLogo.setOnClickListener(null)
        }
    }

    override fun setTitle(resId: Int) {
        // In the default style, text goes to the centred view when the config centres titles, and
        // to the Toolbar title otherwise. Other styles blank only the Toolbar title, so the
        // centred view keeps its old text.
        if (isDefaultStyle()) {
            if (isTitleCenteredInConfig()) {
                titleView!!.setText(resId)
            } else {
                super.setTitle(resId)
            }
        } else {
            super.setTitle("")
        }
    }

    override fun setTitle(title: CharSequence) {
        if (isDefaultStyle()) {
            if (isTitleCenteredInConfig()) {
                titleView!!.text = title
            } else {
                super.setTitle(title)
            }
        } else {
            super.setTitle("")
        }
    }

    override fun setSubtitle(resId: Int) {
        // Non-default styles replace any subtitle with an empty one.
        if (isDefaultStyle()) {
            super.setSubtitle(resId)
        } else {
            super.setSubtitle("")
        }
    }

    override fun setSubtitle(subtitle: CharSequence) {
        if (isDefaultStyle()) {
            super.setSubtitle(subtitle)
        } else {
            super.setSubtitle("")
        }
    }

    override fun setBackgroundColor(@ColorInt color: Int) {
        // Non-default styles ignore the requested colour and always use transparent.
        if (isDefaultStyle()) {
            super.setBackgroundColor(color)
        } else {
            super.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
        }
    }

    override fun setTitleTextColor(@ColorInt color: Int) {
        // Recolours the Toolbar title, the centred title and the current navigation icon. An icon
        // set later by setBackIcon uses its own colour instead.
        super.setTitleTextColor(color)
        titleView!!.setTextColor(color)
        navigationIcon?.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))
    }

    fun showProgressBar() {
        progressBar!!.visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        progressBar!!.visibility = View.GONE
    }

    companion object

    /**
     * Shows the back icon; unless [force] is set, only in the default navigation style.
     */
    fun showBackButton(context: Context, @ColorInt color: Int, force: Boolean) {
        // Each call loads and mutates a fresh icon, which replaces any tint applied earlier by
        // setTitleTextColor.
        if (force) {
            setBackIcon(context, color)
        } else {
            if (!isDefaultStyle()) {
                return
            }
            setBackIcon(context, color)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public fun setHomeButtonStyle(context: Context, @ColorInt color: Int) {
        // Builds the logo as a rounded rectangle with an arrow centred on it. A dark toolbar
        // colour picks the light image and light colours, and a light one picks the dark set. A
        // missing nav home config falls back to defaults.
        val uiConfig = FinAppDataSource.finAppConfig.uiConfig
        val navHomeConfig = uiConfig?.navHomeConfig ?: FinAppConfig.UIConfig.NavHomeConfig()
        val root = GradientDrawable()
        root.shape = GradientDrawable.RECTANGLE

        val arrowIcon: Drawable
        val bgColor: Int
        if (ColorUtil.isDarkColor(color)) {
            arrowIcon = ContextCompat.getDrawable(context, navHomeConfig.lightImage)
            bgColor = navHomeConfig.bgLightColor
            root.setStroke(dipToPixel(this, navHomeConfig.borderWidth), navHomeConfig.borderLightColor)
        } else {
            arrowIcon = ContextCompat.getDrawable(context, navHomeConfig.darkImage)
            bgColor = navHomeConfig.bgDarkColor
            root.setStroke(dipToPixel(this, navHomeConfig.borderWidth), navHomeConfig.borderDarkColor)
        }
        root.setColor(bgColor)
        root.cornerRadius = dipToPixel(this, navHomeConfig.cornerRadius).toFloat()
        root.setSize(
            dipToPixel(this, navHomeConfig.width), dipToPixel(this, navHomeConfig.height)
        )

        // Centring inset: with a width of 30dp at density 2 (60px) and a 24px icon, left is
        // (60-24)/2 = 18. An icon wider than the box gives a negative value, which is clamped to
        // 0.
        var left: Int = (dipToPixel(this, navHomeConfig.width) - arrowIcon.intrinsicWidth) / 2
        if (left < 0) {
            left = 0
        }
        var top: Int = (dipToPixel(this, navHomeConfig.height) - arrowIcon.intrinsicHeight) / 2
        if (top < 0) {
            top = 0
        }

        val layerDrawable = LayerDrawable(arrayOf(root, arrowIcon))
        layerDrawable.setLayerInset(0, 0, 0, 0, 0)
        // Layer 0 fills the bounds. Layer 1 is inset equally on opposite sides, so the arrow stays
        // centred.
        layerDrawable.setLayerInset(1, left, top, left, top)

        setLogo(layerDrawable)
        this.getNavigationLogo()?.let { navLogo ->
            setContentInsetsAbsolute(0, 0)
            (navLogo.layoutParams as? Toolbar.LayoutParams)?.marginEnd =
                dipToPixel(navLogo, 8)
            (navLogo.layoutParams as? Toolbar.LayoutParams)?.marginStart =
                dipToPixel(navLogo, navHomeConfig.leftMargin)
            // The captured root drawable is recoloured on press and restored on up or cancel.
            // Returning false lets the click listener still receive the tap.
            navLogo.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    root.setColor(Color.parseColor("#D9D9D9"))
                } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    root.setColor(bgColor)
                }
                false
            }
        }
        this.getNavigationLogo()?.setOnClickListener {
            // Inside FinAppHomeActivity the logo closes the applet; in any other context it goes
            // back.
            if (context is FinAppHomeActivity) {
                context.closeApplet()
            } else {
                goBack(context)
            }
        }
    }

    fun updateButtonVisibility(showMore: Boolean, showClose: Boolean) {
        // One visible button halves the width. The halving is integer division in dip before
        // conversion, so 87 becomes 43dp. Hiding both buttons sets the width to 0. The marginEnd
        // from updateCapsuleLayout is left unchanged.
        val navButtonLayoutParams = buttonContainer!!.layoutParams
        if (showMore && showClose) {
            moreButton!!.visibility = View.VISIBLE
            closeButton!!.visibility = View.VISIBLE
            buttonDivider!!.visibility = View.VISIBLE
            navButtonLayoutParams.width = dipToPixel(this, capsuleConfig.capsuleWidth)
        } else if (showMore) {
            moreButton!!.visibility = View.VISIBLE
            closeButton!!.visibility = View.GONE
            buttonDivider!!.visibility = View.GONE
            navButtonLayoutParams.width = dipToPixel(this, capsuleConfig.capsuleWidth / 2)
        } else if (showClose) {
            moreButton!!.visibility = View.GONE
            closeButton!!.visibility = View.VISIBLE
            buttonDivider!!.visibility = View.GONE
            navButtonLayoutParams.width = dipToPixel(this, capsuleConfig.capsuleWidth / 2)
        } else {
            moreButton!!.visibility = View.GONE
            closeButton!!.visibility = View.GONE
            buttonDivider!!.visibility = View.GONE
            buttonContainer!!.layoutParams.width = 0
        }
        buttonContainer!!.requestLayout()
    }
}
