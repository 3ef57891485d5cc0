package androidx.databinding;

/**
 * Stand-in for androidx.databinding:databinding-runtime's ObservableInt, which is not served here:
 * an int whose change is told to the bindings that observe it.
 */
public class ObservableInt extends BaseObservable {
    private int mValue;

    public ObservableInt(int value) {
        mValue = value;
    }

    public ObservableInt() {
    }

    public int get() {
        return mValue;
    }

    public void set(int value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
