// Stands in for net.cachapa.expandablelayout.ExpandableLayout (not served here): a container whose
// content is shown when expanded and hidden when collapsed, with the members the app calls.
package net.cachapa.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    private boolean expanded = false;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Like the library, it starts collapsed.
        setExpanded(false, false);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        expand(true);
    }

    public void expand(boolean animate) {
        setExpanded(true, animate);
    }

    public void collapse() {
        collapse(true);
    }

    public void collapse(boolean animate) {
        setExpanded(false, animate);
    }

    // No animation in this stand-in: the content appears or goes at once either way.
    private void setExpanded(boolean expand, boolean animate) {
        expanded = expand;
        setVisibility(expand ? View.VISIBLE : View.GONE);
    }
}
