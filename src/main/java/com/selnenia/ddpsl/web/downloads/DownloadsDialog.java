/*
 * Shows a non-cancelable confirmation dialog before a download starts. newInstance stores the
 * activity, URL, content disposition, user agent and MIME type in static fields, and
 * onCreateDialog reads them back when the dialog is built. Pressing OK passes those values to a
 * DownloadReceiver, starts the download and shows a toast, while Cancel only dismisses.
 * newInstance must therefore run before the dialog is shown.
 */
package com.selnenia.ddpsl.web.downloads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.ddpsl.R;

public class DownloadsDialog extends DialogFragment
{
	View mDownloadView;
	/**
	 * These fields are static, so every instance shares them and each newInstance call overwrites
	 * the values used by any dialog still open.
	 */
	static Activity mActivity;
	WebView mWebView = null;
	static String mUrl;
	static String mcontentDisposition;
    static String muserAgent;
    static String mmimetype;
    
	public static DownloadsDialog newInstance(Activity activity, String url, String pcontentDisposition,String userAgent,String pmimetype)
	{
		mActivity  = activity;
		mcontentDisposition = pcontentDisposition;
        mUrl = url;
        muserAgent = userAgent;
        mmimetype=pmimetype;
		DownloadsDialog dialog = new DownloadsDialog();
		Bundle args = new Bundle();
		// The arguments bundle stays empty; the download details travel through the static fields
		// instead.
		dialog.setArguments(args);
		
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		mDownloadView = inflater.inflate(R.layout.confirm_download, null);
		TextView tv1=(TextView) mDownloadView.findViewById(R.id.download_textView);
		Log.i("Browser", "Title:::::"+tv1.getText());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(mDownloadView);
		// Not cancelable, so the back key or a touch outside cannot dismiss it; only the two
		// buttons close it.
		builder.setCancelable(false)
		.setTitle(getString(R.string.download_dialog_title))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
        {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				DownloadReceiver downloadReceiver = new DownloadReceiver(getActivity());

				// setUrlForDownload has to be called before DownloadFile so the receiver knows
				// what to fetch.
				downloadReceiver.setUrlForDownload(mUrl,
						mcontentDisposition,muserAgent,mmimetype);
				downloadReceiver.DownloadFile();
				Toast.makeText(
						getActivity(),
						R.string.start_download,Toast.LENGTH_SHORT).show();
			}
        })
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			// No action is needed here; AlertDialog dismisses itself after a button click.
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				
			}
		});
		return builder.create();
	}
}
