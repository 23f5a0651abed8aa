/*
 * Hosts a dialog fragment's content inside a shared modal layout that has a toolbar, a content
 * container and a footer with two buttons. A lockable BottomSheetBehavior drives the modal's
 * container. onViewCreated sets the behavior up hidden and locked. When the dialog shows, it rises
 * to half-expanded and is unlocked for small-screen bottom sheets, or to expanded for large
 * screens and dialog types. Dismissal paths that animate first hide the sheet, and the shared
 * callback finishes the real dismissal once the state reaches hidden, using
 * waitingForDismissAllowingStateLoss to choose the plain or state-loss variant.
 */
package com.zalsavel.ui.components.modal

import android.animation.AnimatorInflater
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.annotation.DimenRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zalsavel.android.sdk.core.R
import com.zalsavel.ui.AutoSizeDialogFragment
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone

/**
 * Base class to implement tablet responsiveness and BottomSheetBehaviors.
 * Handles layout using component_modal.
 */
abstract class OttoModalComponent : AutoSizeDialogFragment() {
    
    /**
     * Set by initBottomSheetBehavior during onViewCreated; because it is lateinit, any method that
     * touches it earlier throws.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>
    /**
     * Read by the root view's click listener. Only setFooterSecondaryActionBtn changes it, making
     * it true when the secondary button has no text and the modal is a bottom sheet.
     */
    private var canceledOnTouchOutside: Boolean = false
    /**
     * Records which dismissal was requested, so dismissAfterAnimation can call the matching
     * superclass method once the hide animation ends. Paths that reach dismissWithAnimation
     * through dismissDialog leave it unchanged.
     */
    private var waitingForDismissAllowingStateLoss: Boolean = false
    /**
     * The callback registered on the behavior: it forwards every slide and state change to the
     * listeners in bottomSheetBehaviorCallBacks, then completes the dismissal when the sheet
     * reports hidden.
     */
    private var bottomSheetBehaviorCallback: BottomSheetBehavior.BottomSheetCallback = object :
        BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            bottomSheetBehaviorCallBacks.forEach {
                it.onSlide(bottomSheet, slideOffset)
            }
        }
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            bottomSheetBehaviorCallBacks.forEach {
                it.onStateChanged(bottomSheet, newState)
            }
            // The isAdded check skips the dismissal when the fragment is no longer attached, so a
            // hidden state reached after removal does not dismiss again.
            if (newState == BottomSheetBehavior.STATE_HIDDEN && this@OttoModalComponent.isAdded) {
                dismissAfterAnimation()
            }
        }
    }
    /**
     * Listeners from addBottomSheetBehaviorCallback are not registered on the behavior themselves;
     * they receive events only through the forwarding callback above.
     */
    private var bottomSheetBehaviorCallBacks: MutableList<BottomSheetBehavior.BottomSheetCallback> = mutableListOf()

    override fun getMergeLayoutRes() = R.layout.component_modal
    abstract fun getModalType(): ModalTypes
    fun getContentContainerLayoutId() = R.id.mc_content_container

    /**
     * These accessors look their views up on each call through requireView, so they throw before a
     * view exists or after it is destroyed.
     */
    fun getToolbarLayout(): AppBarLayout = requireView().findViewById<AppBarLayout>(R.id.mc_toolbar_container)
    fun getToolbar(): Toolbar = requireView().findViewById<Toolbar>(R.id.mc_toolbar)
    fun getFooterContainer(): View = requireView().findViewById<ConstraintLayout>(R.id.mc_footer_container)
    fun getFooterPrimaryActionBtn(): Button = requireView().findViewById<AppCompatButton>(R.id.mc_footer_primary_btn)
    fun getFooterSecondaryActionBtn(): Button = requireView().findViewById<AppCompatButton>(R.id.mc_footer_secondary_btn)
    fun getContentContainerLayout(): View = requireView().findViewById<FrameLayout>(getContentContainerLayoutId())
    fun getBottomSheetBehaviorIndicator(): View = requireView().findViewById<View>(R.id.mc_bottom_sheet_behavior_indicator)
    fun getBottomSheetBehaviorCallback() = bottomSheetBehaviorCallback

    /**
     * Resource overloads resolve each id with getString and pass null through unchanged, which
     * hides the button as described below.
     */
    fun setFooterPrimaryActionBtn(@StringRes primaryTextIdRes: Int? = null, onClickListener: View.OnClickListener? = null) =
        setFooterPrimaryActionBtn(
            primaryText = primaryTextIdRes?.let { getString(it) },
            onClickListener = onClickListener
        )

    fun setFooterSecondaryActionBtn(@StringRes secondaryTextIdRes: Int? = null, onClickListener: View.OnClickListener? =null) =
        setFooterSecondaryActionBtn(
            secondaryText = secondaryTextIdRes?.let { getString(it) },
            onClickListener = onClickListener
        )

    fun setFooterPrimaryActionBtn(@StringRes primaryTextIdRes: Int? = null, @StringRes contentDescriptionIdRes: Int? = null, onClickListener: View.OnClickListener? = null) =
        setFooterPrimaryActionBtn(
            primaryText = primaryTextIdRes?.let { getString(it) },
            contentDescription =  contentDescriptionIdRes?.let { getString(it) },
            onClickListener = onClickListener
        )

    fun setFooterSecondaryActionBtn(@StringRes secondaryTextIdRes: Int? = null, @StringRes contentDescriptionIdRes: Int? =null, onClickListener: View.OnClickListener? = null) =
        setFooterSecondaryActionBtn(
            secondaryText = secondaryTextIdRes?.let { getString(it) },
            contentDescription =  contentDescriptionIdRes?.let { getString(it) },
            onClickListener = onClickListener
        )

    /**
     * Passes no content description, so any earlier one is cleared.
     */
    fun setFooterPrimaryActionBtn(primaryText: String? = null, onClickListener: View.OnClickListener? = null) =
        setFooterPrimaryActionBtn(primaryText, null, onClickListener)

    fun setFooterSecondaryActionBtn(secondaryText: String? = null, onClickListener: View.OnClickListener? = null) =
        setFooterSecondaryActionBtn(secondaryText, null, onClickListener)

    /**
     * The button shows only for non-empty text, so null or an empty string hides it. A null
     * listener keeps the current listener rather than clearing it.
     */
    fun setFooterPrimaryActionBtn(primaryText:String? = null, contentDescription: String? = null, onClickListener: View.OnClickListener? = null) {
        getFooterPrimaryActionBtn().text = primaryText
        getFooterPrimaryActionBtn().contentDescription = contentDescription
        getFooterPrimaryActionBtn().setVisibilityVisibleOrGone(!primaryText.isNullOrEmpty())
        onClickListener?.let { listener ->
            requireView().findViewById<AppCompatButton>(R.id.mc_footer_primary_btn).setOnClickListener(listener)
        }
    }

    fun setFooterSecondaryActionBtn(secondaryText: String? = null, contentDescription: String? = null, onClickListener: View.OnClickListener? = null) {
        getFooterSecondaryActionBtn().text = secondaryText
        val hasSecondaryText = !secondaryText.isNullOrEmpty()
        getFooterSecondaryActionBtn().contentDescription = contentDescription
        getFooterSecondaryActionBtn().setVisibilityVisibleOrGone(hasSecondaryText)
        // Tapping outside dismisses only a bottom sheet with no secondary button: text "Cancel" on
        // a bottom sheet gives false, null on a bottom sheet gives true, and a dialog type always
        // gives false.
        canceledOnTouchOutside = !hasSecondaryText && getModalType() == ModalTypes.MODAL_BOTTOM_SHEET
        // A null listener leaves the default dismissDialog listener from onViewCreated in place.
        onClickListener?.let { listener ->
            requireView().findViewById<AppCompatButton>(R.id.mc_footer_secondary_btn).setOnClickListener(listener)
        }
    }

    /**
     * Sizes the half-expanded state to the toolbar plus the content once they are measured; large
     * screens keep their fixed size. The listener is never removed, so it repeats the calculation
     * on each later layout pass of parentContainer.
     */
    fun adjustModalHeight(parentContainer: View, contentView: View) {
        if (!isLargeScreen()) {
            parentContainer.viewTreeObserver.apply {
                // Adding a listener to an observer that is no longer alive throws, so the check
                // skips registration instead.
                if (isAlive) {
                    addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            with(getToolbarLayout()){
                                val totalHeight = measuredHeight + contentView.measuredHeight
                                // For example, a 100 px toolbar plus 500 px of content in a 1000
                                // px parent gives 0.6, so the sheet half-expands to 60%. 800 px of
                                // content gives 0.9 and the sheet expands fully. A parent
                                // measuring 0 gives an infinite or NaN ratio, and a toolbar and
                                // content measuring 0 give 0, which the behavior rejects: these
                                // fall to STATE_EXPANDED.
                                val ratio = totalHeight.toFloat() / parentContainer.measuredHeight
                                // The ratio is set before the state switch, since
                                // STATE_HALF_EXPANDED places the sheet by the current
                                // halfExpandedRatio.
                                if(ratio > 0 && ratio <= MAX_HALF_EXPANDED_RATIO.toFloat()){
                                    setModalHalfExpandedRatio(ratio)
                                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                                }else{
                                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                                }
                            }
                        }
                    })
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On large screens the modal gets a fixed size from dimens, which setModalWidth and
        // setModalHeight can later override.
        if (isLargeScreen()) {
            requireView().findViewById<CoordinatorLayout>(R.id.contentViewGroup).layoutParams.width = resources.getDimensionPixelSize(R.dimen.modal_auto_size_width)
            requireView().findViewById<CoordinatorLayout>(R.id.contentViewGroup).layoutParams.height = resources.getDimensionPixelSize(R.dimen.modal_auto_size_height)
        }

        // Navigation and the back key share clearBackStackBeforeDismiss, so both step back through
        // child fragments before closing.
        requireView().findViewById<Toolbar>(R.id.mc_toolbar).setNavigationOnClickListener {
            clearBackStackBeforeDismiss()
        }

        // Default secondary action; a non-null listener passed to setFooterSecondaryActionBtn
        // replaces it.
        requireView().findViewById<AppCompatButton>(R.id.mc_footer_secondary_btn).setOnClickListener {
            dismissDialog()
        }

        // Clicks on the root view act as outside touches. The flag is read at click time, so later
        // footer changes take effect.
        view.setOnClickListener {
            if (canceledOnTouchOutside) {
                dismissDialog()
            }
        }

        // Must run after the view exists because it looks up mc_container; after it runs,
        // bottomSheetBehavior is usable by the other methods.
        initBottomSheetBehavior()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Bottom sheets use a fade for the window, leaving the sheet's movement to the behavior's
        // state changes.
        if (getModalType() == ModalTypes.MODAL_BOTTOM_SHEET) {
            dialog?.window?.attributes?.windowAnimations = R.style.DialogComponent_Otto_Fade_Animation
        }
        // From API 21 the window draws its own system bar backgrounds, with a transparent status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            dialog?.window?.statusBarColor = ResourcesCompat.getColor(resources, android.R.color.transparent, null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = super.onCreateView(inflater, container, savedInstanceState)

        // When dialog is null, no show listener is set and initModal never runs.
        dialog?.setOnShowListener {
            initModal()
        }


        dialog?.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialogInterface: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
                // Only the release of back is consumed, and only when cancelable; other keys and
                // the press itself return false.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP && isCancelable) {
                        clearBackStackBeforeDismiss()
                        return true
                    }
                }
                return false
            }
        })

        return contentView
    }

    private fun initBottomSheetBehavior() {
        // BottomSheetBehavior.from throws unless mc_container's layout params carry a
        // BottomSheetBehavior inside a CoordinatorLayout, and lockBottomSheet further needs it to
        // be a LockableBottomSheetBehavior.
        bottomSheetBehavior = BottomSheetBehavior.from(requireView().findViewById<RelativeLayout>(R.id.mc_container)!!)
        // Starts locked; initModal unlocks it only for small-screen bottom sheets.
        lockBottomSheet(true)
        bottomSheetBehavior.run {
            skipCollapsed = true
            isFitToContents = true
            halfExpandedRatio = DEFAULT_HALF_EXPANDED_RATIO
            isHideable = true
            // Starting hidden lets initModal raise the sheet when the dialog shows. With
            // skipCollapsed, a downward swipe from half-expanded goes to hidden, which the
            // callback turns into a dismissal.
            state = BottomSheetBehavior.STATE_HIDDEN
            addBottomSheetCallback(bottomSheetBehaviorCallback)
        }
    }

    /**
     * Runs from the dialog's show listener. Large screens and dialog types stay locked at
     * expanded.
     */
    private fun initModal() {
        if (isLargeScreen() || getModalType() == ModalTypes.MODAL_DIALOG) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
            enableBottomSheetBehavior(true)
        }
    }

    /**
     * Pops one child entry per call: with two entries, back pops twice and the third press
     * dismisses.
     */
    private fun clearBackStackBeforeDismiss() {
        if(childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
        } else {
            dismissDialog()
        }
    }

    private fun dismissDialog() {
        // Small-screen bottom sheets animate out through the behavior; large screens and dialog
        // types dismiss at once.
        if (!isLargeScreen() && getModalType() == ModalTypes.MODAL_BOTTOM_SHEET) {
            dismissWithAnimation(bottomSheetBehavior)
        } else {
            dismiss()
        }
    }

    /**
     * Returns true when the animated path was taken, so the caller must not also call its
     * superclass method. Unlike dismissDialog it checks only screen size, so small-screen dialog
     * types animate here too.
     */
    private fun tryDismissWithAnimation(isAllowingStateLoss: Boolean): Boolean {
        waitingForDismissAllowingStateLoss = isAllowingStateLoss
        return when (!isLargeScreen()) {
            true -> {
                dismissWithAnimation(bottomSheetBehavior)
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * On small screens the real dismissal is deferred to dismissAfterAnimation, which calls
     * super.dismissAllowingStateLoss because the flag is now true.
     */
    override fun dismissAllowingStateLoss() {
        if (!tryDismissWithAnimation(true)) {
            super.dismissAllowingStateLoss()
        }
    }

    /**
     * Same deferral as above, with the flag false so the later call is super.dismiss.
     */
    override fun onDismiss(dialog: DialogInterface) {
        if (!tryDismissWithAnimation(false)) {
            super.onDismiss(dialog)
        }
    }

    private fun dismissWithAnimation(bottomSheetBehavior: BottomSheetBehavior<*>) {
        // An already hidden sheet produces no further state change, so the dismissal finishes
        // directly. Otherwise, setting hidden starts the animation and the callback finishes the
        // dismissal.
        when (bottomSheetBehavior.state) {
            BottomSheetBehavior.STATE_HIDDEN -> {
                dismissAfterAnimation()
            }
            else -> {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            }
        }
    }

    private fun dismissAfterAnimation() {
        bottomSheetBehaviorCallBacks.forEach { bottomSheetBehavior.removeBottomSheetCallback(it) }
        // Chooses the superclass dismissal that matches the last request recorded by
        // tryDismissWithAnimation.
        if (waitingForDismissAllowingStateLoss) {
            super.dismissAllowingStateLoss()
        } else {
            super.dismiss()
        }
    }

    /**
     * The cast throws ClassCastException if the behavior found by initBottomSheetBehavior is a
     * plain BottomSheetBehavior.
     */
    private fun lockBottomSheet(isLocked: Boolean) {
        (bottomSheetBehavior as LockableBottomSheetBehavior<View>).setLocked(isLocked)
    }

    fun enableBottomSheetBehavior(enableBottomSheetBehavior: Boolean) {
        // Large screens always count as disabled: passing true on a tablet still hides the
        // indicator and keeps the sheet locked.
        val enableBehaviour = enableBottomSheetBehavior && !isLargeScreen()
        getBottomSheetBehaviorIndicator().setVisibilityVisibleOrGone(enableBehaviour)
        // With the toolbar hidden, the app bar's shadow is removed. API 21 drops its outline
        // provider, later versions load an unelevated state list animator, and earlier versions
        // are left as they are.
        if (getToolbar().visibility != View.VISIBLE) {
            when {
                Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP ->
                    getToolbarLayout().outlineProvider = null

                Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ->
                    getToolbarLayout().stateListAnimator = AnimatorInflater.loadStateListAnimator(
                        requireContext(),
                        R.animator.appbar_state_unelevated_animator
                    )
            }
        }

        lockBottomSheet(!enableBehaviour)
    }

    /**
     * This function will change the bottomSheetCallback for changing its states and overriding the default
     * slide and state change functionality.
     */
    fun setBottomSheetBehaviorCallback(bottomSheetBehaviorCallback: BottomSheetBehavior.BottomSheetCallback) {
        // Replacing the forwarding callback also drops its forwarding to added listeners and its
        // dismiss-on-hidden step, unless the new callback does these itself. bottomSheetBehavior
        // must already be set.
        bottomSheetBehavior.removeBottomSheetCallback(this.bottomSheetBehaviorCallback)
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetBehaviorCallback)
        this.bottomSheetBehaviorCallback = bottomSheetBehaviorCallback
    }

    /**
     * Duplicates are ignored, so each listener receives each event once.
     */
    fun addBottomSheetBehaviorCallback(bottomSheetBehaviorCallback: BottomSheetBehavior.BottomSheetCallback) {
        if (bottomSheetBehaviorCallBacks.contains(bottomSheetBehaviorCallback)) {
            return
        } else {
            bottomSheetBehaviorCallBacks.add(bottomSheetBehaviorCallback)
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    fun removeBottomSheetBehaviorCallback(bottomSheetBehaviorCallback: BottomSheetBehavior.BottomSheetCallback) {
        if (bottomSheetBehaviorCallBacks.contains(bottomSheetBehaviorCallback)) {
            bottomSheetBehaviorCallBacks.remove(bottomSheetBehaviorCallback)
        } else {
            return
        }
    }

    /**
     * Sets the modal height on large screens.
     * @param modalHeightDimenRes : a @dimen resource
     */
    fun setModalHeight(@DimenRes modalHeightDimenRes: Int){
        // Ignored on small screens. getDimensionPixelOffset truncates, whereas
        // getDimensionPixelSize in onViewCreated rounds.
        if(isLargeScreen()) {
            requireView().findViewById<CoordinatorLayout>(R.id.contentViewGroup).layoutParams.height = resources.getDimensionPixelOffset(modalHeightDimenRes)
        }
    }

    /**
     * Sets the modal width on large screens.
     * @param modalWidthDimenRes : a @dimen resource
     */
    fun setModalWidth(@DimenRes modalWidthDimenRes: Int){
        if(isLargeScreen()) {
            requireView().findViewById<CoordinatorLayout>(R.id.contentViewGroup).layoutParams.width = resources.getDimensionPixelOffset(modalWidthDimenRes)
        }
    }

    /**
     * Caps the ratio at MAX_HALF_EXPANDED_RATIO, so 0.9 becomes 0.7 and 0.4 passes unchanged.
     * There is no lower cap, and the behavior rejects values of 0 or below.
     */
    fun setModalHalfExpandedRatio(ratio: Float) {
        var modalExpandedRatio = ratio

        if (ratio >= MAX_HALF_EXPANDED_RATIO) {
            modalExpandedRatio = MAX_HALF_EXPANDED_RATIO.toFloat()
        }
        bottomSheetBehavior.halfExpandedRatio = modalExpandedRatio
    }

    /**
     * Inflates into the content container with attachToRoot true, so a layout whose root is a
     * merge tag can be used.
     */
    fun setMergeContentLayout(@LayoutRes layoutRes: Int) {
        requireActivity().layoutInflater.inflate(layoutRes,
            view?.findViewById<FrameLayout>(R.id.mc_content_container), true)
    }

    /**
     * Adds a view built elsewhere as a child of the content container; requireView throws if this
     * runs before the view exists.
     */
    fun setMergeContentLayout(mergeContentView: View){
        requireView().findViewById<FrameLayout>(R.id.mc_content_container).addView(mergeContentView)
    }

    companion object {
        /**
         * Is 0.5 by default.
         */
        private const val DEFAULT_HALF_EXPANDED_RATIO = 0.5f
        private const val MIN_HALF_EXPANDED_RATIO = 0.0
        /**
         * Upper bound for the half-expanded ratio. Larger content ratios expand fully in
         * adjustModalHeight and are capped by setModalHalfExpandedRatio.
         */
        private const val MAX_HALF_EXPANDED_RATIO = 0.70

    }
}
