package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the data binding runtime's ViewDataBinding (the runtime is not served): holds the
 * root view; a changed variable asks for a rebind, which runs as the main thread's next message,
 * or at once through executePendingBindings.
 */
public abstract class ViewDataBinding {
    private final View mRoot;
    private boolean mPendingRebind;
    private final Runnable mRebindRunnable = this::executePendingBindings;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root) {
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }

    /** Writes the variables into the views. */
    protected abstract void executeBindings();

    protected void requestRebind() {
        if (!mPendingRebind) {
            mPendingRebind = true;
            mHandler.post(mRebindRunnable);
        }
    }

    public void executePendingBindings() {
        if (mPendingRebind) {
            mPendingRebind = false;
            executeBindings();
        }
    }
}
