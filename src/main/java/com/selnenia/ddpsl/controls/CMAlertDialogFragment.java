package com.selnenia.ddpsl.controls;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selnenia.ddpsl.R;

/**
 * Shows a titled message, a text field with an optional extension label, or a list, with up to two
 * buttons. Each click goes to a CMDialogListener together with the tag given at creation.
 */
public class CMAlertDialogFragment extends DialogFragment {

	/**
	 * Title and message go in the arguments bundle, while listener, tag and button flags live only
	 * in fields. showOK keeps its default of true, so OK is always shown here.
	 */
	public static CMAlertDialogFragment newInstance(
			CMDialogListener listener, int title, String message, String tag,
			boolean showCancel) {
		CMAlertDialogFragment frag = new CMAlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putString("message", message);
		frag.listener = listener;
		frag.showCancel = showCancel;
		frag.setArguments(args);
		frag.theTag = tag;
		frag.mFragment = frag;
		return frag;
	}

	/**
	 * A label id above zero both shows that button and becomes its text. Zero or below hides the
	 * button.
	 */
	public static CMAlertDialogFragment newInstance(
			CMDialogListener listener, int title, String message, String tag, int yesBtnLabel, int noBtnLabel) {
		CMAlertDialogFragment frag = new CMAlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putString("message", message);
		frag.listener = listener;
		frag.showOK = yesBtnLabel > 0;
		frag.showCancel = noBtnLabel > 0;
		frag.setArguments(args);
		frag.theTag = tag;
		frag.mFragment = frag;
		frag.mPositiveBtnResId = yesBtnLabel;
		frag.mNegativeBtnResId = noBtnLabel;
		return frag;
	}

	/**
	 * Uses the same button rule as above. Hint, file name and extension go in the arguments and
	 * are read when the view is built.
	 */
	public static CMAlertDialogFragment newInstance(
			CMDialogListener listener, int title, String message, boolean showEditText, String fileName, String ext, String hint, String tag, int yesBtnLabel, int noBtnLabel) {
		CMAlertDialogFragment frag = new CMAlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putString("message", message);
		args.putString("text_hint", hint);
		args.putString("file_name", fileName);
		args.putString("file_ext", ext);
		frag.listener = listener;
		frag.showOK = yesBtnLabel > 0;
		frag.showCancel = noBtnLabel > 0;
		frag.showEditText = showEditText;
		frag.setArguments(args);
		frag.theTag = tag;
		frag.mFragment = frag;
		frag.mPositiveBtnResId = yesBtnLabel;
		frag.mNegativeBtnResId = noBtnLabel;
		return frag;
	}


	/**
	 * If both showContinue and showShare are true, the share label wins because onCreateView sets
	 * it later.
	 */
	public static CMAlertDialogFragment newInstance(
			CMDialogListener listener, int title, String message, String tag,
			boolean showCancel, boolean showContinue, boolean showShare) {
		CMAlertDialogFragment frag = new CMAlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putString("message", message);
		frag.listener = listener;
		frag.showCancel = showCancel;
		frag.showContinue = showContinue;
		frag.showShare = showShare;
		frag.setArguments(args);
		frag.theTag = tag;
		frag.mFragment = frag;
		return frag;
	}

	/**
	 * Only this form supplies an adapter, which switches the content to the list layout. The
	 * message is null and the dialog can be cancelled.
	 */
	public static CMAlertDialogFragment newInstance(
			CMDialogListener listener, int title, ListAdapter adapter,
			AdapterView.OnItemClickListener adapterListener, String tag, boolean showCancel,
			boolean showOK) {
		CMAlertDialogFragment frag = new CMAlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putString("message", null);
		frag.adapter = adapter;
		frag.adapterListener = adapterListener;
		frag.listener = listener;
		frag.showCancel = showCancel;
		frag.showOK = showOK;
		frag.setArguments(args);
		frag.theTag = tag;
		frag.cancelable = true;
		frag.mFragment = frag;
		return frag;
	}

	public CMAlertDialogFragment() {}

	private boolean showCancel = false;
	private boolean showOK = true;
	private  boolean showContinue = false;
	private boolean showShare = false;
	private boolean cancelable = false;
	private boolean showEditText = false;

	private View contentView = null;
	private CMDialogListener listener;
	private ListAdapter adapter = null;
	private AdapterView.OnItemClickListener adapterListener = null;
	private String theTag;
	int mNum;
	private CMAlertDialogFragment mFragment;
	private EditText mEditText;
	/**
	 * -1 means no custom label, since only values above zero replace the default button text.
	 */
	private int mPositiveBtnResId = -1;
	private int mNegativeBtnResId = -1;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog1 = new Dialog(getActivity(),R.style.CMTheme_Dialog_Alert);
		super.setCancelable(cancelable);
		// A retained instance keeps its fields across configuration changes. Listener, adapter,
		// tag and flags are held only in fields, so this is how they survive.
		setRetainInstance(true);
		return dialog1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The adapter picks the layout: null gives the plain or edit-text layout, anything else
		// gives the list layout.
		if (adapter == null) {
			if(showEditText == true){
				contentView = inflater.inflate(R.layout.cm_alert_dialog_with_edittext, container, false);
				mEditText = (EditText)contentView.findViewById(R.id.sl_alert_edit_text);
				TextView mTextViewFileExt = (TextView)contentView.findViewById(R.id.file_ext);
				String mHintValue = getArguments().getString("text_hint", "");
				// A missing hint arrives as "" and leaves the layout's own hint in place.
				if (!mHintValue.equalsIgnoreCase(""))
				{
					mEditText.setHint(mHintValue);
				}


				String mFileName = getArguments().getString("file_name", "").trim();
				if(mFileName != null || !mFileName.equals("")){
					mEditText.setText(mFileName);
					mEditText.setSelection(mEditText.getText().length());
				}

				String mFileExt = getArguments().getString("file_ext", "").trim();
				if(mFileExt != null && !mFileExt.equals("")){
					mTextViewFileExt.setText(mFileExt);  
				}
				else{
					mTextViewFileExt.setVisibility(View.GONE);
					mEditText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
				}
			}
			else{
				contentView = inflater.inflate(R.layout.cm_alert_dialog, container,
						false);
			}
			String alertMessage = getArguments().getString("message");
			TextView messageText = (TextView) contentView
					.findViewById(R.id.sl_alert_message);
			// A layout without a message view is skipped here rather than failing.
			if (messageText != null) {
				messageText.setText(alertMessage);
			}

		} else {
			contentView = inflater.inflate(R.layout.cm_alert_dialog_list,
					container, false);
			ListView listView = (ListView) contentView
					.findViewById(android.R.id.list);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(adapterListener);
		}

		int alertTitle = getArguments().getInt("title");

		super.setCancelable(cancelable);

		TextView titleText = (TextView) contentView
				.findViewById(R.id.sl_alertTitle);
		// The title is a string resource id. Zero or less hides the title panel and its divider,
		// and any exception from setText is swallowed.
		if (alertTitle > 0) {
			try {
				titleText.setText(alertTitle);
			} catch (Exception ex) {
			}
		} else {
			LinearLayout tl = (LinearLayout) contentView
					.findViewById(R.id.topPanel);
			if (tl != null) {
				tl.setVisibility(View.GONE);
			}
			View td = contentView.findViewById(R.id.titleDivider);
			if (td != null) {
				td.setVisibility(View.GONE);
			}
		}
		Button mOKBtn = (Button) contentView.findViewById(R.id.okButton);
		if (mOKBtn != null) {
			if (showOK) {
				mOKBtn.setTag(theTag);
				mOKBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							// The tag is read back from the button, where theTag was set. A tag
							// that is not a String leaves it null.
							String theTag = null;
							try {
								theTag = (String) v.getTag();
							} catch (Exception e) {
							}
							// The third argument is the typed file name when the edit text is
							// shown, otherwise null.
							listener.onOkDialog(mFragment, theTag,
									(showEditText && mEditText != null) ? mEditText.getText().toString() : null);
						}
					}
				});
				// Later calls overwrite earlier ones, so the label precedence is custom id, then
				// share, then continue, then OK.
				if (showContinue) {
					mOKBtn.setText(R.string.cm_continuelabel);
				} else {
					mOKBtn.setText(R.string.cm_ok);
				}

				if (showShare) {
					mOKBtn.setText(R.string.cm_sharelabel);
				}

				if (mPositiveBtnResId > 0)
					mOKBtn.setText(mPositiveBtnResId);
				mOKBtn.setVisibility(View.VISIBLE);
			} else {
				mOKBtn.setVisibility(View.GONE);
			}
		}

		Button mCancelBtn = (Button) contentView
				.findViewById(R.id.cancelButton);
		if (showCancel) {
			if (mCancelBtn != null) {
				mCancelBtn.setTag(theTag);
				mCancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							String theTag = null;
							try {
								theTag = (String) v.getTag();
							} catch (Exception e) {
							}
							listener.onCancelDialog(mFragment, theTag, null);
						}
					}
				});
				mCancelBtn.setVisibility(View.VISIBLE);
				if (mNegativeBtnResId > 0) {
					mCancelBtn.setText(mNegativeBtnResId);
				} else {
					mCancelBtn.setText(R.string.cm_cancel);
				}
			}
			ImageView mButtonDivider = (ImageView) contentView
					.findViewById(R.id.cancelButtonDivider);
			if (mButtonDivider != null)
				mButtonDivider.setVisibility(View.VISIBLE);
		} else {
			if (mCancelBtn != null) {
				mCancelBtn.setVisibility(View.GONE);
			}
		}
		// When neither button is shown, the whole button panel is hidden.
		if (!showOK && !showCancel) {
			View mButtonPanel = contentView.findViewById(R.id.buttonPanel);
			mButtonPanel.setVisibility(View.GONE);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		contentView.setLayoutParams(params);
		// Sizes the window to its content instead of the size the theme gives it.
		getDialog().getWindow().setLayout(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		return contentView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity implementing the listener replaces a listener that is null or is itself an
		// activity, so a recreated activity receives the clicks. A listener that is not an
		// activity is kept.
		if (activity instanceof CMDialogListener) {

			if (listener == null || listener instanceof Activity) {
				listener = (CMDialogListener) activity;
			}

		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping an activity listener here stops the retained fragment from holding the detached
		// activity.
		if (listener != null && listener instanceof Activity) {
			listener = null;
		}
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message means destroying the view during a configuration change
		// does not also dismiss this retained fragment.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	/**
	 * Both callbacks receive the fragment and the tag. The cancel callback always gets null as the
	 * third argument; OK gets the typed file name when the edit text is shown, otherwise null.
	 */
	public interface CMDialogListener {
		public void onOkDialog(CMAlertDialogFragment f, String theTag, String fileName);

		public void onCancelDialog(CMAlertDialogFragment f, String theTag,
				String json);
	}
}
