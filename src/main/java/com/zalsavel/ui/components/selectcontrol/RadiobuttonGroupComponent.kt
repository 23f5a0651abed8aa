package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * This class is used to create a multiple-exclusion scope for a set of radio buttons.
 * This class simulates the behavior of Android [android.widget.RadioGroup] class.
 */
class RadiobuttonGroupComponent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Interface definition for a callback to be invoked when the checked
     * radio button changed in this group.
     */
    interface OnCheckedChangeListener {
        /**
         * Called when the checked radio button has changed.
         *
         * @param group     the group in which the checked radio button has changed
         * @param checkedId the unique identifier of the newly checked radio button
         */
        fun onCheckedChanged(group: RadiobuttonGroupComponent, checkedId: Int)
    }

    var onCheckedChangeListener: OnCheckedChangeListener? = null
    private var protectFromCheckedChange = false
    /**
     * View.NO_ID means no button in the group is checked.
     */
    private var checkedId = View.NO_ID
    private var childOnCheckedChangeListener: SelectControlComponent.OnCheckedChangeListener? = CheckedStateTracker()
    private var passThroughListener: PassThroughHierarchyChangeListener? = PassThroughHierarchyChangeListener()

    init {
        // Calls super directly because the override below only forwards to the pass-through
        // listener. Declaration order guarantees passThroughListener is already set.
        super.setOnHierarchyChangeListener(passThroughListener)
    }

    /**
     * Stores the identifier of the currently checked radio button.
     *
     * @param id the unique id of the checked radio button.
     */
    private fun setCheckedId(id: Int) {
        checkedId = id
    }

    private fun setCheckedStateForView(viewId: Int, checked: Boolean) {
        val checkedView = findViewById<View>(viewId)
        if (checkedView != null && checkedView is RadiobuttonComponent) {
            checkedView.isChecked = checked
        }
    }

    /**
     * This runs before super.addView, and ids for id-less children are only generated in
     * onChildViewAdded during that call, so child.id is still whatever was set beforehand.
     */
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams?) {
        if (child is RadiobuttonComponent) {
            if (child.isChecked) {
                // The guard stops the tracker from treating this unchecking as a user selection.
                protectFromCheckedChange = true
                if (checkedId != View.NO_ID) {
                    setCheckedStateForView(checkedId, false)
                }
                protectFromCheckedChange = false
                setCheckedId(child.id)
            }
        }

        super.addView(child, index, params)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // checks the appropriate radio button as requested in the XML file
        if (checkedId != View.NO_ID) {
            protectFromCheckedChange = true
            setCheckedStateForView(checkedId, true)
            protectFromCheckedChange = false
            setCheckedId(checkedId)
        }
    }

    override fun setOnHierarchyChangeListener(listener: OnHierarchyChangeListener?) {
        // the user listener is delegated to our pass-through listener
        passThroughListener?.onHierarchyChangeListener = listener
    }

    internal inner class CheckedStateTracker : SelectControlComponent.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: View, isChecked: Boolean) {
            // prevents from infinite recursion
            if (protectFromCheckedChange) {
                return
            }

            protectFromCheckedChange = true
            if ((checkedId != View.NO_ID) && (buttonView is RadiobuttonComponent)) {
                // When button B becomes checked while A is recorded, A is set to !true, so it is
                // unchecked.
                setCheckedStateForView(checkedId, !buttonView.isChecked)
            }
            protectFromCheckedChange = false

            val id = buttonView.id
            setCheckedId(id)

            onCheckedChangeListener?.onCheckedChanged(this@RadiobuttonGroupComponent, id)
        }
    }

    /**
     * <p>A pass-through listener acts upon the events and dispatches them
     * to another listener. This allows the radio group to set its own internal
     * hierarchy change listener without preventing the user to setup his.</p>
     */
    inner class PassThroughHierarchyChangeListener : ViewGroup.OnHierarchyChangeListener {
        var onHierarchyChangeListener: OnHierarchyChangeListener? = null

        override fun onChildViewAdded(parent: View?, child: View?) {
            // Only direct RadiobuttonComponent children join the exclusion scope; nested ones are
            // ignored.
            if (parent == this@RadiobuttonGroupComponent && child is RadiobuttonComponent) {
                // generates an id if it's missing
                if (child.id == View.NO_ID) {
                    // The group looks buttons up by id, so each needs one.
                    child.id = View.generateViewId()
                }
                childOnCheckedChangeListener?.let { child.addOnCheckChangeListener(it) }
            }

            // The user listener receives every child event, including children that are not radio
            // buttons.
            onHierarchyChangeListener?.onChildViewAdded(parent, child)
        }

        override fun onChildViewRemoved(parent: View?, child: View?) {
            if (parent == this@RadiobuttonGroupComponent && child is RadiobuttonComponent) {
                childOnCheckedChangeListener?.let { child.removeOnCheckChangeListener(it) }
            }

            onHierarchyChangeListener?.onChildViewRemoved(parent, child)
        }
    }

}
