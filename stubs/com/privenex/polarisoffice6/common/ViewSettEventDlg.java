/*
 * Stand-in for the document engine (the engine is not in this project): the view settings dialog, one check box per option key. OK sends
 * the event id to the handler with each option's Boolean under its key.
 */
package com.privenex.polarisoffice6.common;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedHashMap;
import java.util.Map;

public class ViewSettEventDlg {
    private final Context mContext;
    private final int mEventId;
    private final Map<String, Boolean> mChecked = new LinkedHashMap<String, Boolean>();
    private final Map<String, Boolean> mEnabled = new LinkedHashMap<String, Boolean>();
    private Handler mHandler;

    ViewSettEventDlg(Context context, int eventId) {
        mContext = context;
        mEventId = eventId;
    }

    public void setDefaultEnable(String key, boolean enable) {
        mEnabled.put(key, enable);
        if (!mChecked.containsKey(key))
            mChecked.put(key, false);
    }

    public void setDefaultChecked(String key, boolean checked) {
        mChecked.put(key, checked);
    }

    public void setEventHandler(Handler handler) {
        mHandler = handler;
    }

    public void show() {
        final String[] keys = mChecked.keySet().toArray(new String[0]);
        boolean[] checked = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++)
            checked[i] = mChecked.get(keys[i]);
        new AlertDialog.Builder(mContext)
                .setMultiChoiceItems(keys, checked, (dialog, which, isChecked) -> {
                    if (Boolean.FALSE.equals(mEnabled.get(keys[which])))
                        ((AlertDialog) dialog).getListView().setItemChecked(which, !isChecked);
                    else
                        mChecked.put(keys[which], isChecked);
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Message msg = mHandler.obtainMessage(mEventId);
                    Bundle data = new Bundle();
                    for (Map.Entry<String, Boolean> e : mChecked.entrySet())
                        data.putBoolean(e.getKey(), e.getValue());
                    msg.setData(data);
                    msg.sendToTarget();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
