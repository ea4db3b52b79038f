// Stand-in for androidx.databinding:viewbinding (no registry here serves it): the interface PowerMenu's classes use.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
