/*
 * A dialog fragment whose view is a FrameLayout holding the subclass's merge layout. On each start
 * it sizes the window by the screen_size_large flag: wrapped to its content on large screens,
 * filling the window otherwise, over a transparent background.
 */
package com.zalsavel.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zalsavel.android.sdk.core.R;

/**
 * A dialog fragment that fills the screen on small screens and wraps its content on large ones.
 * Subclasses name the layout merged into its view.
 */
public abstract class AutoSizeDialogFragment extends DialogFragment {

    @LayoutRes
    public abstract int getMergeLayoutRes();

    public boolean isLargeScreen() {
        return getResources().getBoolean(R.bool.screen_size_large);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        // Inflated with attachToRoot set, as a layout with a merge root can only be inflated into
        // a parent.
        inflater.inflate(getMergeLayoutRes(), root, true);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is shown without a dialog, and then the window is
        // left as it is.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            int size = isLargeScreen() ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
            window.setLayout(size, size);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }
}
