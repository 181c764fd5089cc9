// Stand-in for androidx.viewbinding (androidx.databinding:viewbinding), which no registry serves here: the members Balloon's generated bindings use.
package androidx.viewbinding;

/** Stand-in for androidx.databinding:viewbinding (not served here); Balloon's generated bindings implement it. */
public interface ViewBinding {
    android.view.View getRoot();
}
