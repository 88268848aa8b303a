/*
 * Implements an expandable floating menu made of a toggle FloatingActionButton inside a
 * RelativeLayout wrapper (baseLayout) and text option buttons added through addButton. Depending
 * on the expand direction, the options stack above the toggle or below it. onMeasure sizes the
 * group from the summed child heights. onLayout places each child, snaps it to its expanded or
 * collapsed translation and alpha, and wires the child's LayoutParams animators into two shared
 * AnimatorSets. expand and collapse play those sets and swap the toggle icon, so they animate only
 * children that have been laid out at least once, while attachToGrid ties the toggle's slide out
 * and back in to list scrolling through toggleVisibility.
 */
package com.ralrevio.virtualkeypad.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.AbsListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.nineoldandroids.view.ViewPropertyAnimator

import org.jetbrains.anko.wrapContent

class FloatingActionMenu : ViewGroup {
    /**
     * Whether toggleVisibility has baseLayout slid into view; it is separate from the View
     * visibility property and starts true.
     */
    protected var isVisible = true
    private val MAX_TEXT_WIDTH = 100
    /**
     * Pixel width given to each option made by addButton, converted from MAX_TEXT_WIDTH dp when
     * the instance is created.
     */
    private val MAX_TEXT_WIDTH_DP = ViewHelper.convertDiptoPix(context, MAX_TEXT_WIDTH.toFloat())

    protected var maxButtonWidth: Int = 0
    protected var maxButtonHeight: Int = 0

    /**
     * Written by expand and collapse; onLayout reads it to put children straight into the matching
     * end state. Assigning it directly changes only the flag, with no animation or icon swap.
     */
    var isExpanded: Boolean = false

    protected var buttonSpacing: Int = 0
    protected var menuSpacing: Int = 0
    /**
     * Compared only against EXPANDSTYLE_BOTTOMUP, so any other value from the fab_expandDirection
     * attribute lays out top-down.
     */
    protected var expandStyle: Int = 0

    protected var buttonSize: Int = 0
        get() = field
        set(value) { field = value }
    /**
     * Toggle button centred inside baseLayout; it shows buttonNormal while collapsed and
     * buttonPressed while expanded.
     */
    lateinit var button: FloatingActionButton

    lateinit protected var buttonNormal: Drawable
    lateinit protected var buttonPressed: Drawable
    lateinit protected var touchDelegateGroup: TouchDelegateGroup

    private val mInterpolator = AccelerateDecelerateInterpolator()
    /**
     * Shared 300 ms sets that hold every laid-out child's expand and collapse animators; they stay
     * empty until the first onLayout registers children through LayoutParams.setAnimationsTarget.
     */
    private val mExpandAnimation = AnimatorSet().setDuration(ANIMATION_DURATION.toLong())
    private val mCollapseAnimation = AnimatorSet().setDuration(ANIMATION_DURATION.toLong())
    /**
     * Wrapper around the toggle; onLayout places it apart from the option children, and
     * toggleVisibility moves it vertically.
     */
    lateinit var baseLayout: RelativeLayout

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null): super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet,
                defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    /**
     * Reads the styled attributes, renders both toggle icons from glyph text in the icon font, and
     * builds baseLayout with the toggle; every constructor runs it before any measure or layout.
     */
    protected fun init(context: Context, attrs: AttributeSet?) {

        val attr = context.theme.obtainStyledAttributes(
                attrs, R.styleable.FloatingActionsMenu, 0, 0)
        val iconFont = ResourcesCompat.getFont(context, R.font.dmpicons)
        // Spacing between the actions excludes the shadow drawn around each button
        buttonSpacing = (resources.getDimension(R.dimen.fab_actions_spacing)
                - resources.getDimension(R.dimen.fab_shadow_radius)
                - resources.getDimension(R.dimen.fab_shadow_offset)).toInt()
        menuSpacing = resources.getDimension(R.dimen.fab_menu_spacing).toInt()
        var addButtonColorNormal: Int = 0
        var addButtonPlusColor: Int = 0
        val icon: String?
        try {
            addButtonPlusColor = attr.getColor(R.styleable.FloatingActionsMenu_fab_addButtonTint, Colors.get(R.color.accent_text))
            addButtonColorNormal = attr.getColor(R.styleable.FloatingActionsMenu_fab_addButtonColorNormal, Colors.get(R.color.accent_color))
            // The icon attribute is text drawn as a bitmap at 50sp in the tint colour, not a
            // drawable resource.
            icon= attr.getText(R.styleable.FloatingActionsMenu_fab_addButtonIcon) as String?
            val normal = ViewHelper.drawText(context, icon, fontSizeSP = 50,
                        color = addButtonPlusColor, bold = false, isRTL = false,
                        typeface = iconFont  )
            buttonNormal = BitmapDrawable(context.resources, normal)
            val pressedIcon = attr.getText(R.styleable.FloatingActionsMenu_fab_addButtonIconPressed) as String?
            val pressed = ViewHelper.drawText(context, pressedIcon, fontSizeSP = 50,
                        color = addButtonPlusColor, bold = false, isRTL = false,
                        typeface = iconFont)
            buttonPressed = BitmapDrawable(context.resources, pressed)
            buttonSize = attr.getInt(R.styleable.FloatingActionsMenu_fab_addButtonSize, SIZE_NORMAL)
            expandStyle = attr.getInt(R.styleable.FloatingActionsMenu_fab_expandDirection, EXPANDSTYLE_BOTTOMUP)
        } finally {
            // Recycled in finally, so the TypedArray is released even if reading or drawing
            // throws.
            attr.recycle()
        }

        // Must exist before the first layout, because onLayout clears it when bounds change and
        // expand and collapse switch it on and off.
        touchDelegateGroup = TouchDelegateGroup(this)

        baseLayout = RelativeLayout(context)
        // Calls the ViewGroup version rather than this class's override, so baseLayout gets plain
        // params without animators; onLayout skips it before its LayoutParams cast.
        val baseLayoutParams = super.generateDefaultLayoutParams()
        baseLayoutParams.height = wrapContent
        baseLayoutParams.width = wrapContent
        baseLayout.layoutParams = baseLayoutParams

        button = FloatingActionButton(context)
        button.setBackgroundTintList(ColorStateList.valueOf(addButtonColorNormal))
        button.setImageDrawable(buttonNormal)
        button.id = R.id.fab_expand_menu_button
        val relativeParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        baseLayout.addView(button, relativeParams)

        // baseLayout is the only child here; addButton inserts options at index 0, so baseLayout
        // ends up after them.
        addView(baseLayout)
    }

    /**
     * Lays out the toggle first, then stacks each visible option outward from it, and resets each
     * option's translation, alpha and animator ranges to match isExpanded.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (changed) {
            touchDelegateGroup.clearTouchDelegates()
        }

        // y starts as the toggle's bottom edge. Bottom-up, it sits menuSpacing above the group's
        // bottom, so height 600 and menuSpacing 16 give 584; top-down, it lies the toggle's height
        // below a buttonSpacing top margin.
        var y: Int = if (expandStyle == EXPANDSTYLE_BOTTOMUP) b - t - menuSpacing
                     else buttonSpacing + (baseLayout.measuredHeight)

        // Toggle top: bottom-up, 584 minus a 56 px baseLayout gives 528; top-down, it is
        // buttonSpacing.
        val toggleY: Int = if (expandStyle == EXPANDSTYLE_BOTTOMUP) (y-baseLayout.measuredHeight)
                           else buttonSpacing
        val labelsOffset = menuSpacing + baseLayout.getPaddingStart()
        // Children are placed in this view's own coordinates, which start at 0 whatever l and t are.
        val toggleRight = labelsOffset + baseLayout.getMeasuredWidth()
        val toggleLeft = labelsOffset
        baseLayout.layout(toggleLeft, toggleY, toggleRight, y)
        val containerLeft: Int = toggleLeft
        val childCount = childCount
        // Index order sets stacking order, so index 0, the option added last by addButton, lands
        // nearest the toggle.
        for (i in 0..childCount-1) {
            val child = getChildAt(i)

            if (child == baseLayout ) {
                continue
            }

            if (child.visibility == View.GONE) {
                continue
            }

            // Stack each child next to the previous one in the expand direction
            val nextY: Int
            // Bottom-up, y becomes the child's bottom: with child height 40 and buttonSpacing 8,
            // 584 becomes 536 and the top is 496; a next child of the same height ends 8 px above
            // 496.
            if (expandStyle == EXPANDSTYLE_BOTTOMUP) {
                y = y - child.measuredHeight - buttonSpacing
                nextY = y - child.measuredHeight
            } else {
                // Top-down, each child starts buttonSpacing below the previous bottom, and y moves
                // to its own bottom.
                nextY = y + buttonSpacing
                y = nextY + child.measuredHeight
            }

            val childLeft = containerLeft
            val childRight = containerLeft + child.measuredWidth

            child.layout(childLeft, nextY, childRight, y)

            // Bottom-up, the laid-out spot is the collapsed position; top-down, the collapsed spot
            // is shifted by buttonSpacing minus height, for example 8 - 40 = -32.
            val collapsedTranslation = if (expandStyle == EXPANDSTYLE_BOTTOMUP) 0f
                                       else (buttonSpacing - child.measuredHeight).toFloat()
            // Bottom-up, the expanded spot is shifted down by height minus buttonSpacing, 40 - 8 =
            // 32; top-down, it is the laid-out spot.
            val expandedTranslation = if (expandStyle == EXPANDSTYLE_BOTTOMUP) (child.measuredHeight - buttonSpacing).toFloat()
                                      else 0f

            // A child whose params are not this class's LayoutParams fails the cast and is left
            // without translation, alpha or animators.
            try {
                val lp = child.layoutParams as LayoutParams

                // Applying the end state here keeps children consistent after a relayout, or when
                // isExpanded changed before the first layout.
                child.translationY = if (isExpanded) expandedTranslation else collapsedTranslation

                child.alpha = if (isExpanded) 1f else 0f

                if (expandStyle == EXPANDSTYLE_BOTTOMUP) {
                    // Ranges are refreshed on every layout because child heights can change; both
                    // branches give the expand animator collapsed-to-expanded and the collapse
                    // animator the reverse.
                    lp.mExpandDir.setFloatValues(collapsedTranslation, expandedTranslation)
                    lp.mCollapseDir.setFloatValues(expandedTranslation, collapsedTranslation)
                } else {
                    lp.mCollapseDir.setFloatValues(expandedTranslation, collapsedTranslation)
                    lp.mExpandDir.setFloatValues(collapsedTranslation, expandedTranslation)
                }

                // Retargets the animators and, on the first call for each child, adds them to the
                // shared sets.
                lp.setAnimationsTarget(child)
            } catch (exception: Exception)  {}
        }
    }

    /**
     * Height is the sum of non-GONE child heights plus buttonSpacing between children, enlarged
     * for overshoot, plus menuSpacing. Width is the widest child offset by baseLayout's current
     * left, plus menuSpacing.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        maxButtonWidth = 0
        maxButtonHeight = 0

        var height = 0
        val childCount = childCount
        for (i in 0..childCount-1) {
            val child = getChildAt(i)

            if (child.visibility == View.GONE) {
                continue
            }

            // baseLayout.left comes from the previous layout pass, so it is 0 on the first
            // measure.
            maxButtonWidth = Math.max(maxButtonWidth, baseLayout.left + child.measuredWidth)
            height += child.measuredHeight
        }

        // getChildCount counts GONE children too. Heights 56, 40 and 40 with buttonSpacing 8 give
        // 136 + 16 = 152, which becomes 182 after overshoot and 198 with menuSpacing 16.
        val computedHeight = height + buttonSpacing*(getChildCount()-1)
        setMeasuredDimension( maxButtonWidth + menuSpacing,
                              adjustForOvershoot(computedHeight) + menuSpacing)
    }

    /**
     * Wrapping the base params gives each child added without explicit params its own set of
     * animators.
     */
    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        val params: ViewGroup.LayoutParams = super.generateDefaultLayoutParams()
        return LayoutParams(params)
    }

    override fun generateLayoutParams(attrs: AttributeSet): ViewGroup.LayoutParams {
        val params = super.generateLayoutParams(attrs)
        return LayoutParams(params)
    }

    /**
     * Only width and height carry over into the new LayoutParams.
     */
    override fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        val params = super.generateLayoutParams(p)
        return LayoutParams(params)
    }

    /**
     * The base check accepts any non-null params, so children keep whatever params they arrive
     * with; the catch in onLayout handles params of another type.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return super.checkLayoutParams(p)
    }

    /**
     * Adds 20% headroom for the overshooting expand animators, truncated by integer division: 152
     * * 12 / 10 = 182.
     */
    protected fun adjustForOvershoot(dimension: Int): Int {
        return dimension * 12 / 10
    }

    /**
     * Replaces the collapsed icon and reapplies whichever icon fits the current state.
     */
    fun setButtonNormal(bm: BitmapDrawable) { buttonNormal = bm; if (isExpanded) showPressed() else showNormal() }

    fun toggle() {
        if (isExpanded) { collapse() } else { expand() }
    }

    /**
     * Repeated calls do nothing. The expand set is cancelled first, so both sets never drive the
     * same properties at once.
     */
    fun collapse() {
        if (!isExpanded) { return; }
        isExpanded = false
        touchDelegateGroup.setEnabled(false)
        mExpandAnimation.cancel()
        mCollapseAnimation.start()
        showNormal()
    }

    /**
     * Mirror of collapse. Before the first layout the sets are empty, so only the flag and icon
     * change, and onLayout then snaps children to the expanded state.
     */
    fun expand() {
        if (isExpanded) { return; }
        isExpanded = true
        touchDelegateGroup.setEnabled(true)
        mCollapseAnimation.cancel()
        mExpandAnimation.start()
        showPressed()
    }

    /**
     * Creates a themed TextView option with a fixed width and a click listener. Inserting at index
     * 0 places each new option nearest the toggle, and its animators join the shared sets on the
     * next layout.
     */
    fun addButton(name: String, listener: View.OnClickListener) {
        val themedContext = ContextThemeWrapper(getContext(), R.style.MenuOptionField)
        val button: TextView = TextView(themedContext)
        val params = LayoutParams(ViewGroup.LayoutParams(MAX_TEXT_WIDTH_DP, ViewGroup.LayoutParams.WRAP_CONTENT))
        button.setLayoutParams(params)
        button.text = name
        button.setOnClickListener(listener)
        this.addView(button, 0)
    }

    fun showNormal() { button.setImageDrawable(buttonNormal) }
    fun showPressed() { button.setImageDrawable(buttonPressed) }
    /**
     * Disables the toggle while isBusy is true and enables it otherwise, passing the button to
     * SpinnerManager in both cases.
     */
    fun showBusy(isBusy: Boolean) {
        if (isBusy) {
            button.setEnabled(false)
            SpinnerManager.hideSpin(button)
        } else {
            button.setEnabled(true)
            SpinnerManager.hideUnspin(button)
        }
    }

    /**
     * Installs a scroll listener, replacing any the list already had. hide collapses the menu and
     * then slides the toggle out, while show slides it back.
     */
    fun attachToGrid(absList: AbsListView) {
        absList.setOnScrollListener(AbsListViewScrollDetectorImpl(absList, object : AbsListViewScrollDetectorImpl.VisibilityManager {
            override fun hide() {
                collapse()
                toggleVisibility(false, true, false)
            }
            override fun show() {
                toggleVisibility(true, true, false)
            }
        }))
    }

    /**
     * Slides baseLayout below its place or back to 0. Without force, only a change of state does
     * anything; force also skips the height check, which the deferred retry needs because
     * isVisible was already updated before deferring.
     */
    protected fun toggleVisibility(visible: Boolean, animate: Boolean, force: Boolean) {
        if (isVisible != visible || force) {
            isVisible = visible
            val height = baseLayout.height
            if (height == 0 && !force) {
                // Not laid out yet: retry once the layout knows its height
                val vto = baseLayout.viewTreeObserver
                // If the observer is not alive, execution continues with height 0, so the slide
                // moves only by menuSpacing.
                if (vto.isAlive) {
                    vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            val currentVto = baseLayout.viewTreeObserver
                            if (currentVto.isAlive) {
                                // The listener removes itself before retrying, so the retry runs
                                // once.
                                currentVto.removeOnPreDrawListener(this)
                            }
                            toggleVisibility(visible, animate, true)
                            return true
                        }
                    })
                    return
                }
            }
            // The hidden offset is the wrapper's height plus menuSpacing, for example 56 + 16 = 72
            // px down.
            val translationY = if (visible) 0 else height + menuSpacing
            if (animate) {
                ViewPropertyAnimator.animate(baseLayout).setInterpolator(mInterpolator).setDuration(TRANSLATE_DURATION_MILLIS.toLong()).translationY(translationY.toFloat())
            } else {
                // Fully qualified because the app's own ViewHelper is imported under the same
                // simple name.
                com.nineoldandroids.view.ViewHelper.setTranslationY(baseLayout, translationY.toFloat())
            }
        }
    }

    companion object {
         private var ANIMATION_DURATION = 300;

         val SIZE_NORMAL = 0

         var SIZE_MINI = 1
             private set

         /**
          * Values of the fab_expandDirection attribute.
          */
         private val EXPANDSTYLE_BOTTOMUP = 0
         private val EXPANDSTYLE_TOPDOWN = 1

         /**
          * Duration in ms of the hide and show slide.
          */
         private var TRANSLATE_DURATION_MILLIS = 200

        /**
         * These interpolators are shared by every child's animators in every menu.
         */
        private val sExpandInterpolator = OvershootInterpolator()
        private val sCollapseInterpolator = DecelerateInterpolator(3f)
        private val sAlphaExpandInterpolator = DecelerateInterpolator()
    }

    /**
     * Inner, so setAnimationsTarget can add its animators to the owning menu's sets. Each child
     * gets translation and alpha animators for both directions; onLayout fills in the translation
     * ranges, and alpha runs 0 to 1 on expand and 1 to 0 on collapse.
     */
    inner class LayoutParams(source: ViewGroup.LayoutParams) : ViewGroup.LayoutParams(source) {
        internal val mExpandDir = ObjectAnimator()
        internal val mExpandAlpha = ObjectAnimator()
        internal val mCollapseDir = ObjectAnimator()
        internal val mCollapseAlpha = ObjectAnimator()
        internal var animationsSetToPlay: Boolean = false

        init {
            mExpandDir.interpolator = sExpandInterpolator
            mExpandAlpha.interpolator = sAlphaExpandInterpolator
            mCollapseDir.interpolator = sCollapseInterpolator
            mCollapseAlpha.interpolator = sCollapseInterpolator
            mCollapseAlpha.setProperty(View.ALPHA)
            mCollapseAlpha.setFloatValues(1f, 0f)
            mExpandAlpha.setProperty(View.ALPHA)
            mExpandAlpha.setFloatValues(0f, 1f)

            mCollapseDir.setProperty(View.TRANSLATION_Y)
            mExpandDir.setProperty(View.TRANSLATION_Y)
        }

        /**
         * Runs on every layout. Targets are reset each time, but listeners and set entries are
         * added only on the first call, so repeated layouts do not stack them.
         */
        fun setAnimationsTarget(view: View) {
            mCollapseAlpha.target = view
            mCollapseDir.target = view
            mExpandAlpha.target = view
            mExpandDir.target = view

            //Now that the animations have targets, set them to be played
            if (!animationsSetToPlay) {
                addLayerTypeListener(mExpandDir, view)
                addLayerTypeListener(mCollapseDir, view)

                mCollapseAnimation.play(mCollapseAlpha)
                mCollapseAnimation.play(mCollapseDir)
                mExpandAnimation.play(mExpandAlpha)
                mExpandAnimation.play(mExpandDir)
                animationsSetToPlay = true
            }
        }

        /**
         * Gives the view a hardware layer while a translation animation runs and removes it when
         * the animation ends.
         */
        private fun addLayerTypeListener(animator: Animator, view: View) {
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                }

                override fun onAnimationEnd(animation: Animator) {
                    view.setLayerType(View.LAYER_TYPE_NONE, null)
                }
            })
        }
    }
}
