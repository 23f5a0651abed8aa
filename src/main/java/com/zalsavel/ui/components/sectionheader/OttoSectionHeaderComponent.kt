package com.zalsavel.ui.components.sectionheader

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat

import com.zalsavel.android.sdk.core.R

/**
 * Otto Section Header controller.
 * Initializes component UI and handles component state changes.
 *
 * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
 * @param attrs The attributes of the XML tag that is inflating the view.
 * @param defStyleAttr An attribute in the current theme that contains a reference to a style resource that supplies
 *        default values for the view. Can be 0 to not look for defaults.
 */
internal class OttoSectionHeaderComponent
    /**
     * This generates the (Context) and (Context, AttributeSet) constructors that XML inflation and
     * code callers need.
     */
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
    ) : AppCompatTextView(context, attrs, defStyleAttr) {
        // This is assigned in initAttributes, which must run before initUI reads it.
        private lateinit var componentAttributes: OttoSectionHeaderComponentAttributes

        private fun initAttributes(attrs: AttributeSet?) {
            val typedArrayAttribute =
                context.obtainStyledAttributes(
                    attrs,
                    R.styleable.OttoSectionHeaderComponent,
                )

            componentAttributes = OttoSectionHeaderComponentAttributes(typedArrayAttribute)
        }

        private fun initUI() {
            // Only the setter applies the height and text appearance, so this assignment is needed
            // even when the type is DEFAULT.
            sectionHeaderType = componentAttributes.sectionHeaderType

            // This runs after the type is applied, so textDefault replaces any color set by the
            // text appearance.
            setDefaultAttributes()
        }

        private fun setDefaultAttributes() {
            // Padding
            resources.getDimensionPixelSize(R.dimen.grid_2x).let {
                // Only horizontal padding is set; the vertical size comes from minimumHeight.
                setPadding(it, 0, it, 0)
            }

            // Style
            setTextColor(ResourcesCompat.getColor(resources, R.color.textDefault, context.theme))

            // Other styles
            isSingleLine = true
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER_VERTICAL
        }

        /**
         * Set section header type style.
         */
        var sectionHeaderType: SectionHeaderTypes = SectionHeaderTypes.DEFAULT
            set(value) {
                // Setting the type later re-applies the text appearance, which can override the
                // textDefault color.
                when (value) {
                    // Header basic
                    SectionHeaderTypes.DEFAULT -> {
                        minimumHeight = resources.getDimensionPixelSize(R.dimen.grid_7x)
                        TextViewCompat.setTextAppearance(this, R.style.TextAppearance_Otto_Title2)
                    }

                    // Header large
                    SectionHeaderTypes.LARGE -> {
                        minimumHeight = resources.getDimensionPixelSize(R.dimen.grid_6x)
                        TextViewCompat.setTextAppearance(this, R.style.TextAppearance_Otto_LargeBold)
                    }
                }

                field = value
            }

        // This block must stay below the sectionHeaderType declaration. Otherwise that initializer
        // would run afterwards and reset the field to DEFAULT without restyling.
        init {
            initAttributes(attrs)
            initUI()
        }
    }
