package com.selnenia.ddpsl.fragments;

import android.app.Fragment;
import android.os.Parcelable;

/**
 * <p>
 * Callback interface that allows {@link Fragment} to communicate with the
 * Activity that is containing the Fragment.
 * </p>
 * <p>
 * This is similar to Android's Fragment.setTargetFragment(), but adds additional functionality.
 * Android's targetFragment is missing 3 critical features:
 * <ol>
 * <li>
 * {@link Fragment}s created from nav flyovers will utilize the wrong
 * targetFragment and instead call the previous {@link Fragment}.</li>
 * <li>
 * targetFragment requires the caller to perform casting which can lead to
 * ClassCastExceptions.</li>
 * <li>There is no way for a child fragment to distinguish between multiple
 * objects it has brought up. This workaround by fetching a reference to a
 * Child's parent Activity that extends SecureLifecycleActivity.</li>
 * </ol>
 * </p>
 */
public interface SecureLifecycleFragmentCallback{
   /**
    * Report the result of an operation by the fragment.
    * 
    * @param fragment
    *           Fragment
    * @param result
    *           Parcelable result
    * @param resultType
    *           Type of the result. Implementing class of
    *           {@link SecureLifecycleFragmentCallback} can use this field to handle
    *           calls from multiple children {@link Fragment}.
    */
   void onFragmentResult(Fragment fragment, Parcelable result,
         Class resultType);

   /**
    * Report that the {@link Fragment} is completed and its result was returned
    * via {@link SecureLifecycleFragmentCallback#onFragmentResult(Fragment, Parcelable, Class)}.
    * Once this method is called, a container SecureLifecycleActivity is free to remove
    * the {@link Fragment} from its FragmentManager stack.
    * 
    * @param fragment
    *           Fragment to remove from stack.
    */
   void onFragmentFinish(Fragment fragment);
}
