/*
 * Shows a bottom-sheet dialog, on Android M and later, with the app icon, title, status and
 * description texts and a cancel button. Pressing the button dismisses the sheet and then reports
 * onAuthenticationCancelled to the callback, if one was given. Callers fill the texts through the
 * setters after construction.
 */
package com.selnenia.ddpsl.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.selnenia.ddpsl.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

@RequiresApi(api = Build.VERSION_CODES.M)
public class FingerprintDialogMarshMallow extends BottomSheetDialog implements View.OnClickListener {

    private TextView itemTitle;
    private TextView itemStatus;
    private ImageView imgLogo;
    private TextView itemDescription;
    private Button btnCancel;
    private Context context;
    private FingerprintCallback fingerprintCallback;

    public FingerprintDialogMarshMallow(Context context) {
        super(context, R.style.BottomSheetDialogTheme);
        // Keeps the application context instead of the caller's; it is used only to look up the
        // package name for the icon.
        this.context = context.getApplicationContext();
        setDialogView();
    }

    public FingerprintDialogMarshMallow(Context context, FingerprintCallback fingerprintCallback) {
        super(context, R.style.BottomSheetDialogTheme);
        this.context = context.getApplicationContext();
        this.fingerprintCallback = fingerprintCallback;
        setDialogView();
    }

    /**
     * This constructor and the next do not call setDialogView, so the views and context stay null.
     * The text setters need the views, which only the first two constructors build.
     */
    public FingerprintDialogMarshMallow(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected FingerprintDialogMarshMallow(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private void setDialogView() {
        // Inflated without a parent, then handed to setContentView, which places it in the sheet.
        setContentView(getLayoutInflater().inflate(R.layout.fingerprint_bottom, null));
        btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);
        imgLogo = findViewById(R.id.img_logo);
        itemTitle = findViewById(R.id.item_title);
        itemStatus = findViewById(R.id.item_status);
        itemDescription = findViewById(R.id.item_description);
        updateLogo();
    }

    public void setTitle(String title) {
        itemTitle.setText(title);
    }

    public void updateStatus(String status) {
        itemStatus.setText(status);
    }

    public void setDescription(String description) {
        itemDescription.setText(description);
    }

    public void setButtonText(String buttonText) {
        btnCancel.setText(buttonText);
    }

    private void updateLogo() {
        try {
            // If the icon lookup fails, the error is printed and the image is left empty.
            Drawable appIcon = this.getContext().getPackageManager().getApplicationIcon(context.getPackageName());
            imgLogo.setImageDrawable(appIcon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // The sheet closes before the callback runs, so the callback sees it already dismissed.
        this.dismiss();
        if (fingerprintCallback != null) {
            fingerprintCallback.onAuthenticationCancelled();
        }
    }
}
