/*
 * Builds the office-viewer configuration for one opened secure file and registers it with
 * OfficeAPI. configure attaches the shared secure-file instance and the file info, then works out
 * one edit permission from the caller's read-only flag and the file's PDF and macro flags, and
 * uses it to set the save, export and mode options. It then installs three callbacks: a
 * folder-picker intent for save-type actions, an optional tiled text watermark drawn by
 * getBitmapFromText, and a hyperlink handler that forwards URLs to the file's callback.
 */
package com.selnenia.ddgmobilesdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;

import com.privenex.polarisoffice6.api.OfficeAPI;
import com.privenex.sdk.IUserConfig;
import com.privenex.sdk.IUserCustomActivity;
import com.privenex.sdk.IUserHyperLink;
import com.privenex.sdk.IUserWaterMark;
import com.privenex.sdk.SdkInterface;

import java.io.File;

class SdkInterfaceHelper {

    /**
     * Each call builds a fresh SdkInterface from info and programmableReadonly alone, then
     * registers it as the last step, so every setting and callback must be in place before that
     * call.
     */
    static void configure(final SecureFileImpl.OpenedFileInfo info, boolean programmableReadonly, boolean readOnly) {
        SdkInterface si = new SdkInterface();

        // Set Secure File IISecureFile
        si.mISecureFile = PolarisManager.getInstance().getSecureFileInstance();
        // Set file information
        ((SecureFileImpl)si.mISecureFile).setOpenedFileInfo(info);
        si.mIUserConfig.bUseInfo = false;

        // Editing needs all three conditions: not programmatically read-only, not a PDF, not a
        // macro file. For example, a writable PDF gives allowEdit false, so bReadOnly is true and
        // save, save-as and PDF export are all off.
        boolean allowEdit = !programmableReadonly;
        allowEdit &= (!info.baseFile.isPdf);
        allowEdit &= (!info.baseFile.isMacro);

        // Disable edit goes to readonly mode
        si.mIUserConfig.bReadOnly = !allowEdit;
        // Edit mode after the open file
        si.mIUserConfig.bOpenEditMode = allowEdit;
        si.mIUserConfig.bSave = allowEdit;
        si.mIUserConfig.bSaveAs = allowEdit;
        si.mIUserConfig.bShare = false;
        // PDF export and customer id depend on whether editing is allowed
        if (allowEdit) {
            // Even in edit mode, PDF export also needs the copy-paste policy to be enabled.
            si.mIUserConfig.bExportToPdf = !info.baseFile.isPdf && DdgMobilePolicy.getCopyPasteEnabled();
            si.mIUserConfig.strCID = "YOUR_POLARIS_EDIT_CID";
        } else {
            si.mIUserConfig.bExportToPdf = false;
            si.mIUserConfig.strCID = "YOUR_POLARIS_READONLY_CID";
        }
        // Disable the Web Search
        si.mIUserConfig.bWebSearch = false;

        //Call back custom activity like save as, document path selection
        si.mIUserCustomActivity = new IUserCustomActivity() {
            @Override
            public Intent getCustomActivity(CUSTOM_TYPE type) {
                // Save, save-as and PDF export open a folder picker that gets the file's current
                // name and the action's ordinal. For example, a filePath ending in report.docx
                // sends "report.docx". Any other type returns null.
                if (type == CUSTOM_TYPE.SAVEAS || type == CUSTOM_TYPE.SAVE || type == CUSTOM_TYPE.PDFEXPORT) {
                        Intent intent = new Intent("com.selnenia.ddgmobilesdk.polaris.action.PICK_FOLDER_PARENT");
                        Bundle b = new Bundle();
                        b.putString("key_new_file_name", new File(info.baseFile.filePath).getName());
                        b.putSerializable("key_polaris_action", type.ordinal());
                        intent.putExtras(b);
                        return intent;
                }
                return null;
            }
        };

        // Use DRM Watermark
        si.mIUserConfig.bUseWaterMarkTab = !info.fileDescriptor.getWatermarkString().isEmpty();
        if(si.mIUserConfig.bUseWaterMarkTab) {
            si.mIUserWaterMark = new IUserWaterMark() {
                @Override
                public Drawable getWaterMarkDrawable(int scaleX, int scaleY) {

                    // scaleX and scaleY are not used. Two spaces on each side keep repeated tiles
                    // from touching, and alpha 80 of 255 keeps the light-gray text faint over the
                    // page.
                    Bitmap backgroundImage = getBitmapFromText("  " + info.fileDescriptor.getWatermarkString() + "  ", 15, Color.LTGRAY);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(SdkSession.getAppContext().getResources(), backgroundImage);
                    bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    bitmapDrawable.setAlpha(80);
                    return (Drawable) bitmapDrawable;
                }
            };
        }

        // Callback If a user click hyperlink inside the document
        si.mIUserHyperLink = new IUserHyperLink() {
            @Override
            public void setHyperlinkInfo(String url) {
                // URLs are dropped when the opened file has no callback.
                if(info.callback != null)
                    info.callback.handleUrl(url);
            }
        };

        // Set information to execute Polaris Office lib
        OfficeAPI.registerSdkInterface(si);
    }

    /**
     * Renders one line of text onto a bitmap cut to its exact size. The size is given in sp, so it
     * scales with the display; for example, 15sp at a scaled density of 2 becomes 30px.
     */
    private static Bitmap getBitmapFromText(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        final float scaledTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textSize, SdkSession.getAppContext().getResources().getDisplayMetrics());

        paint.setTextSize(scaledTextSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        // Drawing at y = -ascent puts the tallest glyph tops at row 0. Height is ascent plus
        // descent, and both sizes are rounded half up; for example, a measured width of 99.6 gives
        // 100 pixels.
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.5f); // round
        int height = (int) (baseline + paint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

}
