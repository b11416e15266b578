/*
 * Shows a provisioning error message taken from the fragment arguments, with an OK button that
 * reports back to the host activity through OnFragmentInteractionListener. The message is read
 * once in onCreate, the view and button wiring are built in onCreateView, and the listener
 * reference is dropped in onDetach.
 */
package com.selnenia.ddpsl.fileexplore.provisioning.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.fragments.SecureLifecycleFragment;

public class ProvisioningErrorFragment extends SecureLifecycleFragment {

    private String mErrorString;

    private OnFragmentInteractionListener mListener;

    public ProvisioningErrorFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be set before creation or this call throws; a missing "ERR_MSG" key
        // gives an empty message.
        mErrorString = getArguments().getString("ERR_MSG", "");
        // With a retained instance onCreate is not rerun on configuration changes, so mErrorString
        // carries over.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.csp_provision_error, container, false);

        ((TextView) view.findViewById(R.id.error_message_view)).setText(mErrorString);

        Button errorFinishButton = (Button) view.findViewById(R.id.provisionErrorOkButton);

        try {
            // If the host activity does not implement the interface, the catch hides the button so
            // nothing can call the listener.
            mListener = (OnFragmentInteractionListener) getActivity();
            errorFinishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onErrorFinishButtonTapped(ProvisioningErrorFragment.this);
                }
            });
        } catch (ClassCastException e) {
            Log.e(TAG, getActivity() + " not implementing the click interface. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            errorFinishButton.setVisibility(View.GONE); // Just hide the Button.
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onCreateView sets the listener again on reattachment.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onErrorFinishButtonTapped(ProvisioningErrorFragment fragment);
    }

}
