/*
 * Shows a SelectComponentAdapter list in a dialog and passes the user's choices back to the
 * caller. newInstance stores the setup in the arguments bundle and the listeners in fields;
 * onCreate reads the bundle back, and onCreateView then builds the list, toolbar and confirm
 * button from those fields. The fragment listens to its own adapter and forwards each event to the
 * stored listener, or after recreation to the SelectComponent with the saved view id. A single
 * pick dismisses the dialog, while multi-select changes are reported click by click until the
 * confirm button or navigation icon closes it.
 */
package com.zalsavel.ui.components.selectcomponent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat

import com.zalsavel.android.sdk.core.R
import com.zalsavel.ui.AutoSizeDialogFragment
import com.zalsavel.ui.components.selectcomponent.SelectComponent.Type

/**
 * Argument bundle keys; each value written in newInstance is read back in onCreate, except the
 * component id, which recreatedListener reads.
 */
private const val EXTRAS_OPTIONS = "EXTRAS_OPTIONS"
private const val EXTRAS_TITLE = "EXTRAS_TITLE"
private const val EXTRAS_MULTI_CTA_TITLE = "EXTRAS_MULTI_CTA_TITLE"
private const val EXTRAS_TYPE = "EXTRAS_TYPE"
private const val EXTRAS_NAV_ICON_CONTENT_DESCRIPTION = "EXTRAS_NAV_ICON_CONTENT_DESCRIPTION"
private const val EXTRAS_CTA_CONTENT_DESCRIPTION = "EXTRAS_CTA_CONTENT_DESCRIPTION"
private const val EXTRAS_COMPONENT_ID = "EXTRAS_COMPONENT_ID"

internal class SelectComponentDialogFragment : AutoSizeDialogFragment(), SelectComponentAdapter.OnSingleItemClicked, SelectComponentAdapter.OnMultipleItemsSelected {

    /**
     * Filled from the arguments in onCreate; onCreateView throws while it is still null.
     */
    private var options: SelectOptionList? = null
    private var type: Type = Type.SINGLE
    private var titleResId: Int? = null
    private var multiSelectCtaTitleResId: Int? = null
    private var navIconContentDescription: String? = null
    private var ctaContentDescription: String? = null
    private var dialogSingleItemClickedListener: OnDialogSingleItemClicked? = null
    private var dialogMultipleItemsClickedListener: OnDialogMultipleItemsSelected? = null

    companion object {

        fun newInstance(options: SelectOptionList?,
                        @StringRes title: Int?,
                        @StringRes multiSelectCtaTitle: Int?,
                        type: Type,
                        navIconContentDescription: String?,
                        ctaContentDescription: String?,
                        onDialogSingleItemClicked: OnDialogSingleItemClicked?,
                        onDialogMultipleItemsSelected: OnDialogMultipleItemsSelected?): SelectComponentDialogFragment {
            val selectComponentDialogFragment = SelectComponentDialogFragment()
            // Listeners are kept only in fields, not in the arguments. A fragment the system
            // recreates has them null, and reports to the select component found by the view id
            // kept in the arguments instead.
            selectComponentDialogFragment.dialogMultipleItemsClickedListener = onDialogMultipleItemsSelected
            selectComponentDialogFragment.dialogSingleItemClickedListener = onDialogSingleItemClicked
            // The component id is saved only when the single-item listener is itself a View;
            // otherwise recreatedListener looks up View.NO_ID.
            val arguments = Bundle()
            (onDialogSingleItemClicked as? View)?.let { arguments.putInt(EXTRAS_COMPONENT_ID, it.id) }
            arguments.putParcelable(EXTRAS_OPTIONS, options)
            title?.let { arguments.putInt(EXTRAS_TITLE, it) }
            multiSelectCtaTitle?.let { arguments.putInt(EXTRAS_MULTI_CTA_TITLE, it) }
            // Stored by ordinal and read back through Type.values(), so reordering Type's
            // constants changes which type a restored dialog gets.
            arguments.putInt(EXTRAS_TYPE, type.ordinal)
            navIconContentDescription?.let { arguments.putString(EXTRAS_NAV_ICON_CONTENT_DESCRIPTION, it) }
            ctaContentDescription?.let { arguments.putString(EXTRAS_CTA_CONTENT_DESCRIPTION, it) }
            selectComponentDialogFragment.arguments = arguments
            return selectComponentDialogFragment
        }
    }

    override fun getMergeLayoutRes(): Int {
        return R.layout.select_list_dialog
    }

    /**
     * Picks the window animation from isLargeScreen: fade when it is true, slide from the right
     * otherwise.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val layoutParams = dialog?.window?.attributes
        if (isLargeScreen()) {
            layoutParams?.windowAnimations = R.style.DialogComponent_Otto_Fade_Animation
        } else {
            layoutParams?.windowAnimations = R.style.DialogComponent_Otto_Slide_Right_Animation
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments ?: throw IllegalArgumentException("Arguments must be set")
        options = bundle.getParcelable(EXTRAS_OPTIONS)
        // getInt returns 0 for a missing key, so 0 stands for no title here, in initToolbar and in
        // initMultiCtaButton.
        titleResId = bundle.getInt(EXTRAS_TITLE)
        multiSelectCtaTitleResId = bundle.getInt(EXTRAS_MULTI_CTA_TITLE)
        type = Type.values().get(bundle.getInt(EXTRAS_TYPE))
        navIconContentDescription = bundle.getString(EXTRAS_NAV_ICON_CONTENT_DESCRIPTION)
        ctaContentDescription = bundle.getString(EXTRAS_CTA_CONTENT_DESCRIPTION)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val linearLayout = LinearLayout(activity)
        // attachToRoot is true, so the merge layout's children land in linearLayout, rootView is
        // that same layout, and it is what gets returned.
        val rootView = inflater.inflate(mergeLayoutRes, linearLayout, true)
        val listView = rootView.findViewById<ListView>(R.id.select_list_dialog_listview)
        val ctaButton = rootView.findViewById<Button>(R.id.select_list_dialog_cta)
        val options = this.options ?: throw IllegalArgumentException("SelectOptions must be set to populate dialog")

        // The fragment serves as both listeners; a null selectOptions gives an empty list.
        listView.adapter = SelectComponentAdapter(requireContext(), options.selectOptions.orEmpty(), this, type, this)
        initToolbar(rootView)
        initMultiCtaButton(ctaButton)
        return linearLayout
    }

    override fun onMultipleItemsSelected(selectedOptions: List<SelectOption>) {
        (dialogMultipleItemsClickedListener ?: recreatedListener())?.dialogMultipleItemsSelected(selectedOptions)
    }

    /**
     * Dismissal comes before the report, so the dialog closes even when no listener is found.
     */
    override fun onSingleItemClicked(option: SelectOption, position: Int) {
        dismiss()
        (dialogSingleItemClickedListener ?: recreatedListener())?.dialogSingleItemClicked(option, position)
    }

    /**
     * Finds the view with the saved id in the activity; the safe cast gives null when it is not a
     * SelectComponent, and the callers then report nothing.
     */
    private fun recreatedListener() =
        activity?.findViewById<View>(requireArguments().getInt(EXTRAS_COMPONENT_ID, View.NO_ID)) as? SelectComponent

    private fun initMultiCtaButton(ctaButton: Button) {
        // After onCreate the id is never null, so the button shows only for MULTI with a nonzero
        // title id; for example, MULTI with no title passed reads 0 and the button stays hidden.
        if (type == Type.MULTI && (multiSelectCtaTitleResId == null || multiSelectCtaTitleResId != 0)) {
            ctaButton.visibility = View.VISIBLE
            multiSelectCtaTitleResId?.let {
                ctaButton.text = getString(it)
                ctaButton.contentDescription = ctaContentDescription
            }
            // Confirming only closes the dialog, because each selection change was already
            // reported on click.
            ctaButton.setOnClickListener { dismiss() }
        } else {
            ctaButton.visibility = View.GONE
        }
    }

    private fun initToolbar(rootView: View) {
        // A title id of 0 means none was passed: then there is no title, navigation description or
        // font change, but the navigation click still dismisses.
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        (titleResId?.takeIf { it != 0 })?.let {
            toolbar.setTitle(it)
            toolbar.setNavigationContentDescription(navIconContentDescription)
            changeToolbarFont(toolbar)
        }
        toolbar.setNavigationOnClickListener { dismiss() }
    }

    private fun changeToolbarFont(toolbar: Toolbar) {
        // The toolbar title is a child TextView whose text matches the title
        for (index in 0 until toolbar.childCount) {
            val child = toolbar.getChildAt(index)
            if (child is TextView) {
                // Stops at the first match; when no child matches, the font stays unchanged.
                if (child.getText().equals(toolbar.title)) {
                    child.typeface = ResourcesCompat.getFont(toolbar.context, R.font.zen_semibold)
                    return
                }
            }
        }
    }

    /**
     * Extends the adapter callback, so an implementer must also provide onSingleItemClicked.
     */
    interface OnDialogSingleItemClicked : SelectComponentAdapter.OnSingleItemClicked {
        fun dialogSingleItemClicked(option: SelectOption, position: Int)
    }

    interface OnDialogMultipleItemsSelected : SelectComponentAdapter.OnMultipleItemsSelected {
        fun dialogMultipleItemsSelected(selectedOptions: List<SelectOption>)
    }
}
