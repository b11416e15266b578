package com.selnenia.ddpsl.dghelper.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

/**
 * This is the base class for adding objects that are bounding to the view.
 */
abstract public class BaseViewModel extends AndroidViewModel {

    /**
     * Subclasses get the Application through this, so they can reach resources without holding an
     * Activity.
     */
    public BaseViewModel(Application application) {
        super(application);
    }
}
