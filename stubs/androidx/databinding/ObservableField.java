package androidx.databinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the data binding runtime's ObservableField (the runtime is not served): a value
 * whose callbacks hear of each change.
 */
public class ObservableField<T> implements Observable {
    private T mValue;
    private final List<OnPropertyChangedCallback> mCallbacks = new ArrayList<>();

    public T get() {
        return mValue;
    }

    public void set(T value) {
        if (value != mValue) {
            mValue = value;
            for (OnPropertyChangedCallback callback : new ArrayList<>(mCallbacks)) {
                callback.onPropertyChanged(this, 0);
            }
        }
    }

    @Override
    public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        mCallbacks.add(callback);
    }

    @Override
    public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        mCallbacks.remove(callback);
    }
}
