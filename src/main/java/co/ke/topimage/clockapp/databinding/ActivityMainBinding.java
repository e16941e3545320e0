/*
 * Binds the views of the activity_main layout to typed fields so an activity can reach them
 * without repeated lookups. Both inflate overloads inflate that layout, may add it to a parent,
 * and hand the root to bind. bind looks up seven views by id and builds the binding only when all
 * of them are found. Otherwise it throws a NullPointerException naming the first id it could not
 * find.
 */
package co.ke.topimage.clockapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.ke.topimage.clockapp.R;

/**
 * Every field is final and set once by the private constructor, so a binding's views never change
 * after bind returns.
 */
public final class ActivityMainBinding implements ViewBinding {
    public final SwipeRefreshLayout swipeRefresh;
    public final WebView webView;
    public final LinearLayout errorView;
    public final TextView errorMessage;
    public final TextView errorTitle;
    public final Button retryButton;
    public final ImageButton reminderSettingsButton;
    /**
     * The root stays private and is exposed only through getRoot, which returns it as a
     * FrameLayout.
     */
    private final FrameLayout rootView;

    /**
     * Only bind calls this constructor, and only after all seven lookups succeed, so no field of a
     * returned binding is null.
     */
    private ActivityMainBinding(FrameLayout rootView,
                                SwipeRefreshLayout swipeRefresh,
                                WebView webView,
                                LinearLayout errorView,
                                TextView errorMessage,
                                TextView errorTitle,
                                Button retryButton,
                                ImageButton reminderSettingsButton) {
        this.rootView = rootView;
        this.swipeRefresh = swipeRefresh;
        this.webView = webView;
        this.errorView = errorView;
        this.errorMessage = errorMessage;
        this.errorTitle = errorTitle;
        this.retryButton = retryButton;
        this.reminderSettingsButton = reminderSettingsButton;
    }

    @Override
    public FrameLayout getRoot() { return rootView; }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToParent false, the root is inflated standalone and is not
        // added to any view group.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater,
                                              ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches by itself; attaching is done by the next line, which requires a
        // non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Lookups run in a fixed order: errorMessage, errorTitle, errorView, reminderSettingsButton,
     * retryButton, swipeRefresh, webView. For example, if only webView is absent, id ends as
     * R.id.webView and the message names it.
     */
    public static ActivityMainBinding bind(View rootView) {
        // Each lookup updates id, so the thrown message names the first missing view
        int id = R.id.errorMessage;
        TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
        if (errorMessage != null) {
            id = R.id.errorTitle;
            TextView errorTitle = ViewBindings.findChildViewById(rootView, id);
            if (errorTitle != null) {
                id = R.id.errorView;
                LinearLayout errorView = ViewBindings.findChildViewById(rootView, id);
                if (errorView != null) {
                    id = R.id.reminderSettingsButton;
                    ImageButton reminderSettingsButton = ViewBindings.findChildViewById(rootView, id);
                    if (reminderSettingsButton != null) {
                        id = R.id.retryButton;
                        Button retryButton = ViewBindings.findChildViewById(rootView, id);
                        if (retryButton != null) {
                            id = R.id.swipeRefresh;
                            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
                            if (swipeRefresh != null) {
                                id = R.id.webView;
                                WebView webView = ViewBindings.findChildViewById(rootView, id);
                                if (webView != null) {
                                    // This cast throws ClassCastException if the layout root is
                                    // not a FrameLayout.
                                    return new ActivityMainBinding(
                                            (FrameLayout) rootView,
                                            swipeRefresh, webView, errorView, errorMessage,
                                            errorTitle, retryButton,
                                            reminderSettingsButton
                                    );
                                }
                            }
                        }
                    }
                }
            }
        }
        // This line is reached only when a lookup returned null; getResourceName turns that id
        // into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
