/* Stand-in for the document engine (the engine is not in this project): a fragment's layout inflater. */
package com.privenex.office.util;

import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentInflatorFactory {
    public static class Inflator {
        private final LayoutInflater mInflater;

        Inflator(LayoutInflater inflater) {
            mInflater = inflater;
        }

        public View inflate(int layout, ViewGroup root, boolean attach) {
            return mInflater.inflate(layout, root, attach);
        }
    }

    public static Inflator inflatorFor(LayoutInflater inflater, Fragment fragment) {
        return new Inflator(inflater);
    }
}
