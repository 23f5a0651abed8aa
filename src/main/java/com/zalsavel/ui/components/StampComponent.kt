/*
 * A custom view that inflates a stamp layout, fills its texts and accessibility descriptions from
 * XML attributes, and plays a staged reveal. Calling show() runs a delay animation on the image;
 * when it ends, the animated vector drawable starts. The drawable's end callback either reports
 * completion at once, if the title is empty, or eases the title in. After the title animation, the
 * message is shown only if it has text, and then completion is reported.
 * componentAnimationListeners hears the end of whichever path runs.
 */
package com.zalsavel.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.zalsavel.android.sdk.core.R
import com.zalsavel.ui.components.callbacks.ComponentAnimationListeners
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import kotlinx.android.synthetic.main.component_stamp.view.*

class StampComponent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    // Told when the last stage of the sequence that actually runs has finished; while null,
    // completion goes unreported.
    var componentAnimationListeners: ComponentAnimationListeners? = null

    private val delayAnimation: Animation
    private val textViewAnimation: Animation
    // create can return null, and every use goes through a safe call, so the image and its
    // animation are then skipped.
    private val stampAnimatedVectorDrawable: AnimatedVectorDrawableCompat?

    private var titleText: String? = null
    private var messageText: String? = null
    private var groupContentDescription: String? = null
    private var imageContentDescription: String? = null
    private var titleContentDescription: String? = null
    private var messageContentDescription: String? = null

    // The animations and drawable are loaded and attributes are read before inflation; initUI must
    // come last because it touches the inflated child views.
    init {
        stampAnimatedVectorDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.anim_stamp)
        delayAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_delay)
        textViewAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_text_ease_up)
        initAttributes(attrs)
        inflateView(context)
        initUI()
    }

    private fun inflateView(context: Context) {
        inflate(context, R.layout.component_stamp, this)
    }

    private fun initAttributes(attrs: AttributeSet?) {
        // The typed array is recycled in finally even if a read throws; attributes missing from
        // the XML give null strings.
        with(getContext().obtainStyledAttributes(attrs, R.styleable.StampComponent)) {
            try {
                titleText = getString(R.styleable.StampComponent_sc_titleText)
                messageText = getString(R.styleable.StampComponent_sc_messageText)
                groupContentDescription = getString(R.styleable.StampComponent_sc_groupContentDescription)
                imageContentDescription = getString(R.styleable.StampComponent_sc_imageViewContentDescription)
                titleContentDescription = getString(R.styleable.StampComponent_sc_titleTextContentDescription)
                messageContentDescription = getString(R.styleable.StampComponent_sc_messageTextContentDescription)
            } finally {
                recycle()
            }
        }
    }

    private fun initStampAnimatedVectorDrawable() {
        stamp_imageView.setImageDrawable(stampAnimatedVectorDrawable)
        // Registered once at construction, so every finished run of the drawable continues the
        // sequence.
        stampAnimatedVectorDrawable?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                callWhenAnimatedVectorDrawableAnimationEnded()
            }
        })
    }

    private fun initUI() {
        initStampAnimatedVectorDrawable()
        setTitleText(titleText)
        setMessageText(messageText)
        setGroupContentDescription(groupContentDescription)
        setImageContentDescription(imageContentDescription)
        setTitleContentDescription(titleContentDescription)
        setMessageContentDescription(messageContentDescription)
    }

    // The listener is replaced on each call, and the title is made visible right after its
    // animation starts, so it never flashes in before easing up.
    private fun showTitleAnim() {

        textViewAnimation.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {

                // Visibility is decided from the message text at the moment the title animation
                // ends, so a message set before then is honoured; for example, an empty string
                // hides the message view.
                stamp_message_textView.setVisibilityVisibleOrGone(!stamp_message_textView.text.isNullOrEmpty())

                componentAnimationListeners?.onAnimationEnd()
            }
        })
        stamp_title_textView.startAnimation(textViewAnimation)
        stamp_title_textView.setVisibilityVisibleOrGone(true)

    }

    // The branch is chosen from the title text as it is when the drawable ends, not as it was when
    // show() was called.
    fun callWhenAnimatedVectorDrawableAnimationEnded() {

        if (stamp_title_textView.text.isNullOrEmpty()) {

            componentAnimationListeners?.onAnimationEnd()

        } else {

            showTitleAnim()

        }
    }

    // Exposes the inner text views so callers can style them directly.
    fun getMessageTextView(): AppCompatTextView = stamp_message_textView

    fun getTitleTextView(): AppCompatTextView = stamp_title_textView

    fun setGroupContentDescription(contentDescription: String?) {

        stamp_groupView.run {
            this.contentDescription = contentDescription
        }
    }

    fun setImageContentDescription(contentDescription: String?) {

        stamp_imageView.run {
            this.contentDescription = contentDescription
        }
    }

    fun setMessageContentDescription(contentDescription: String?) {

        stamp_message_textView.run {
            this.contentDescription = contentDescription
        }
    }

    // Setting this to null or an empty string hides the message once the reveal reaches it.
    fun setMessageText(text: String?) {

        stamp_message_textView.run {
            this.text = text
        }
    }

    fun setTitleContentDescription(contentDescription: String?) {

        stamp_title_textView.run {
            this.contentDescription = contentDescription
        }
    }

    // An empty or null title makes the sequence stop after the stamp, skipping both text
    // animations.
    fun setTitleText(text: String?) {

        stamp_title_textView.run {
            this.text = text
        }
    }

    // The delay animation on the image view acts only as a timer, and the drawable starts once it
    // ends; the listener is set again on every call.
    fun show() {

        delayAnimation.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                stampAnimatedVectorDrawable?.start()
            }
        })

        stamp_imageView.run {
            startAnimation(delayAnimation)
        }
    }
}
