/*
 * Shows an empty-state screen of an image, a title, a subtitle and a call-to-action button,
 * inflated from R.layout.component_empty_state into this ConstraintLayout. Values come from XML
 * attributes read into private fields at construction. initUI then pushes them into the inflated
 * child views. The public setters later write straight to those children and leave the fields
 * untouched. Children are looked up by id on every access rather than cached. CTA clicks go to
 * whatever EmptyStateComponentCallbacks is registered at click time, and an Animatable image is
 * remembered so showImageAnim can start it.
 */
package com.zalsavel.ui.components.emptystate

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ImageViewCompat

import com.zalsavel.android.sdk.core.R
import com.zalsavel.ui.extentions.setAccessibleTouchTarget
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone

class OttoEmptyStateComponent @JvmOverloads constructor(context: Context, attrs: AttributeSet?=null,
                                                        defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * This field and the ones below, up to ctaText, hold values read from XML for the single
     * initUI pass; no setter writes back to them.
     */
    private var imageContentDescription: String?=null
    private var titleContentDescription: String?=null
    private var subTitleContentDescription: String?=null
    private var ctaContentDescription: String?=null
    private var esGroupContentDescription: String?=null
    /**
     * 0 means no resource: setImageDrawable(Int?) skips it, so the image keeps the visibility the
     * layout gives it.
     */
    private var imageDrawableResId: Int=0
    /**
     * 0 is read as no tint, and setImageDrawableTint ignores it.
     */
    private var imageTintColor: Int= 0
    private var imageSize: EmptyStateImageSizes = EmptyStateImageSizes.SIZE_DEFAULT
    private var titleText: String?=null
    private var subTitleText: String?=null
    private var ctaText: String?=null
    /**
     * Read at click time, so it may be registered before or after setCTAText.
     */
    private var emptyStateComponentCallbacks: EmptyStateComponentCallbacks? = null
    /**
     * Set only by the Drawable overload of setImageDrawable.
     */
    private var imageAnimatedVectorDrawable: Animatable?=null


    /**
     * Each access runs a fresh findViewById, and the child exists only after inflateView, so these
     * getters return nothing useful during initAttributes.
     */
    val ctaView: Button
    get() = findViewById(R.id.empty_state_cta)

    val imageView: ImageView
    get() = findViewById<AppCompatImageView>(R.id.empty_state_imageView)

    val subTitleView: TextView
    get() = findViewById<AppCompatTextView>(R.id.empty_state_subtitle_textView)

    val titleView: TextView
    get() = findViewById<AppCompatTextView>(R.id.empty_state_title_textView)

    /**
     * Attributes are read first and the layout is inflated before initUI, because initUI feeds the
     * stored values into the children that inflateView creates; its lookups would fail before
     * inflation.
     */
    init {
        initAttributes(attrs)
        inflateView(context)
        initUI()
    }
    private fun inflateView(context: Context) {
        inflate(context, R.layout.component_empty_state, this)
    }


    private fun initAttributes(attrs: AttributeSet?) {
        // Only attrs is passed, with no default style attribute, so defStyleAttr does not
        // influence these values.
        val typedArray: TypedArray= context.obtainStyledAttributes(attrs, R.styleable.OttoEmptyStateComponent)
        typedArray.run {
            try {
                imageDrawableResId = getResourceId(R.styleable.OttoEmptyStateComponent_srcCompat, 0)
                // An absent attribute falls back to SIZE_DEFAULT's value before findByValue maps
                // it.
                imageSize = EmptyStateImageSizes.findByValue(getInt(R.styleable.OttoEmptyStateComponent_es_imgSize,
                        EmptyStateImageSizes.SIZE_DEFAULT.value))
                imageTintColor= getColor(R.styleable.OttoEmptyStateComponent_es_imgTint, 0)
                titleText = getString(R.styleable.OttoEmptyStateComponent_es_titleText)
                subTitleText = getString(R.styleable.OttoEmptyStateComponent_es_subtitleText)
                ctaText = getString(R.styleable.OttoEmptyStateComponent_es_ctaText)
                imageContentDescription = getString(R.styleable.OttoEmptyStateComponent_es_imageContentDescription)
                titleContentDescription = getString(R.styleable.OttoEmptyStateComponent_es_titleContentDescription)
                subTitleContentDescription = getString(R.styleable.OttoEmptyStateComponent_es_subtitleContentDescription)
                ctaContentDescription = getString(R.styleable.OttoEmptyStateComponent_es_ctaContentDescription)
                esGroupContentDescription = getString(R.styleable.OttoEmptyStateComponent_es_groupContentDescription)
            } finally {
                // Recycled in finally so the TypedArray is released even if one of the reads
                // throws.
                recycle()
            }
        }

    }

    private fun initUI() {
        setImageDrawable(imageDrawableResId)
        setImageDrawableTint(imageTintColor)
        setImageDrawableSize(imageSize)
        setTitleText(titleText)
        setSubTitleText(subTitleText)
        setCTAText(ctaText)
        setVerticalOffset()
        setImageContentDescription(imageContentDescription)
        setTitleContentDescription(titleContentDescription)
        setSubTitleContentDescription(subTitleContentDescription)
        setCTAContentDescription(ctaContentDescription)
        setCTATouchTarget()
        setGroupContentDescription(esGroupContentDescription)
    }

    //Make the CTA's touch target accessible
    private fun setCTATouchTarget() {
        ctaView.setAccessibleTouchTarget()
    }

    //Bottom padding of half of 3% of the grandparent's height, set once after the first layout
    private fun setVerticalOffset() {
        // At first layout the grandparent must exist and be a View, or the parent access or cast
        // throws. Example: a 2000 px grandparent gives 2000 * 0.03 / 2 = 30.0, so 30 px of bottom
        // padding; 1999 px gives 29.985, truncated to 29. Start, top and end padding are reset to
        // 0.
        val self = this
        this.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed first so the padding change, which causes another layout pass, does not
                // run this listener again.
                self.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val offset = (self.parent.parent as View).height * 0.03 / 2
                self.setPaddingRelative(0, 0, 0, offset.toInt())
            }
        })
    }

    fun setCTAContentDescription(ctaContentDescription: String?) {
        findViewById<Button>(R.id.empty_state_cta).contentDescription = ctaContentDescription
    }

    fun setCTAText(cta: String?) {
        findViewById<Button>(R.id.empty_state_cta).text = cta
        // Null or empty text hides the button with GONE.
        findViewById<Button>(R.id.empty_state_cta).setVisibilityVisibleOrGone(!cta.isNullOrEmpty())

        // Each call replaces the previous listener; a click does nothing while no callbacks are
        // registered.
        findViewById<Button>(R.id.empty_state_cta).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                emptyStateComponentCallbacks?.onCTAClicked(v)
            }
        })
    }

    fun setEmptyStateComponentCallbacks(emptyStateComponentCallbacks: EmptyStateComponentCallbacks?) {
        this.emptyStateComponentCallbacks = emptyStateComponentCallbacks
    }

    fun setGroupContentDescription(groupContentDescription: String?) {
        // Set on this ConstraintLayout itself, not on any child.
        setContentDescription(groupContentDescription)
    }

    fun setImageContentDescription(imageContentDescription: String?) {
        findViewById<AppCompatImageView>(R.id.empty_state_imageView).contentDescription = imageContentDescription
    }

    fun setImageDrawable(imageDrawableResId: Int?) {
        // Null and 0 are skipped, leaving the current image. Any other id is loaded and handed to
        // the Drawable overload, which hides the image if the loader returns null.
        imageDrawableResId?.takeIf { it!=0 }?.let { resId ->
            setImageDrawable(AppCompatResources.getDrawable(context,
                        resId))
        }
    }

    fun setImageDrawableSize(imageDrawableSize: EmptyStateImageSizes) {
        // The image is square: one value goes to both width and height. SIZE_DEFAULT uses
        // WRAP_CONTENT so the drawable's own size decides.
        val size = when (imageDrawableSize) {
            EmptyStateImageSizes.SIZE_SMALL -> resources.getDimensionPixelSize(R.dimen.empty_state_image_size_small)
            EmptyStateImageSizes.SIZE_MEDIUM -> resources.getDimensionPixelSize(R.dimen.empty_state_image_size_medium)
            EmptyStateImageSizes.SIZE_LARGE -> resources.getDimensionPixelSize(R.dimen.empty_state_image_size_large)
            EmptyStateImageSizes.SIZE_DEFAULT -> ViewGroup.LayoutParams.WRAP_CONTENT
        }
        findViewById<AppCompatImageView>(R.id.empty_state_imageView).layoutParams.width = size
        findViewById<AppCompatImageView>(R.id.empty_state_imageView).layoutParams.height = size
        // Needed because editing the layoutParams fields in place does not by itself schedule a
        // new layout.
        findViewById<AppCompatImageView>(R.id.empty_state_imageView).requestLayout()

    }

    fun setImageDrawableTint(tintColor: Int) {
        // A tint of 0 is skipped, so any tint applied earlier stays in place.
        tintColor.takeIf { it != 0 }?.let { color ->
            ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.empty_state_imageView),
                    ColorStateList.valueOf(color))
        }
    }

    fun setSubTitleContentDescription(subTitleContentDescription: String?) {
        findViewById<AppCompatTextView>(R.id.empty_state_subtitle_textView).contentDescription = subTitleContentDescription
    }

    fun setSubTitleText(subTitle: String?) {
        findViewById<AppCompatTextView>(R.id.empty_state_subtitle_textView).text = subTitle
        // Null or empty hides the subtitle with GONE; setTitleText applies the same rule to the
        // title.
        findViewById<AppCompatTextView>(R.id.empty_state_subtitle_textView).setVisibilityVisibleOrGone(!subTitle.isNullOrEmpty())
    }

    fun setTitleContentDescription(titleContentDescription: String?) {
        findViewById<AppCompatTextView>(R.id.empty_state_title_textView).contentDescription = titleContentDescription
    }

    fun setTitleText(title: String?) {
        findViewById<AppCompatTextView>(R.id.empty_state_title_textView).text = title
        findViewById<AppCompatTextView>(R.id.empty_state_title_textView).setVisibilityVisibleOrGone(!title.isNullOrEmpty())
    }

    fun showImageAnim() {
        // Does nothing unless the drawable last set through setImageDrawable is Animatable.
        if(null!=imageAnimatedVectorDrawable) {
            imageAnimatedVectorDrawable?.start()
        }
    }

    fun setImageDrawable(drawable: Drawable?) {
        // A static drawable or null drops the Animatable kept from before.
        imageAnimatedVectorDrawable = null
        // A non-null drawable is shown and made visible; null hides the image view with GONE.
        drawable?.let {
            if(it is Animatable) {
                //Kept so that showImageAnim() can start it
                imageAnimatedVectorDrawable = it
            }
            findViewById<AppCompatImageView>(R.id.empty_state_imageView).setImageDrawable(drawable)
            findViewById<AppCompatImageView>(R.id.empty_state_imageView).setVisibilityVisibleOrGone(true)
        } ?: findViewById<AppCompatImageView>(R.id.empty_state_imageView).setVisibilityVisibleOrGone(false)
    }

}
