package androidx.databinding;

/**
 * Stand-in for androidx.databinding.DataBindingComponent, which the data-binding compiler (not run
 * here) generates: it would carry instance binding adapters, and this project has none.
 */
public interface DataBindingComponent {
}
