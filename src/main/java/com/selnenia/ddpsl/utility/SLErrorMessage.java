package com.selnenia.ddpsl.utility;

import android.os.Bundle;
import android.os.Message;

import com.selnenia.ddpsl.R;

import java.util.HashMap;

/**
 * Utility class to help with error messages.
 *
 */
public class SLErrorMessage {

    private static SLErrorMessage instance;

    private Message lastMessage;

    private final String messageKey = "slErrMsgMessage";
    private final String errorMessagesKey = "slErrMsgErrors";
    private HashMap<String, String> errorMessages;

    protected SLErrorMessage() {
        errorMessages = new HashMap<String, String>();
    }

    public static SLErrorMessage getInstance() {
        if (instance == null) {
            instance = new SLErrorMessage();
        }

        return instance;
    }

    /**
     * Add an error message to the collection.
     * @param title
     * @param message
     */
    public void logErrorMessage(String title, String message) {
        // Null or empty titles and messages are ignored. A repeated title replaces the earlier
        // message.
        if (title != null && title.length() > 0 && message != null && message.length() > 0) {
            errorMessages.put(title, message);
        }
    }

    /**
     * Stores the message in the Message data bundle.
     * @param errorCode arg2 and what, Set the error code, -1 if not used
     * @param title arg1, Set the String title from strings.xml
     * @param message stored in the data bundle
     */
    public Message obtainMessage(int errorCode, int title, String message, boolean includeErrorMessages) {
		// The error code goes into both arg2 and what, and the title resource id goes into arg1.
		// The text is stored in the data bundle under messageKey, and also in obj with the
		// collected error messages when includeErrorMessages is true.
		Message msg = Message.obtain();
		msg.arg1 = title;
		msg.arg2 = errorCode;
		msg.what = errorCode;

		Bundle bundle = new Bundle();
		bundle.putString(messageKey, message);
		msg.setData(bundle);
		if (includeErrorMessages) {
			HashMap<String, Object> obj = new HashMap<String, Object>();
			obj.put(messageKey, message);
			obj.put(errorMessagesKey, new HashMap<String, String>(errorMessages));
			msg.obj = obj;
		}
		return msg;
    }

    public int getMessageErrorCode(Message message) {
        if (message != null) {
            // -1 means there is no message.
            return message.arg2;
        }
        return -1;
    }

    public int getMessageTitle(Message message) {
        if (message != null) {
            return message.arg1;
        }

        // When message is null, the generic error title resource is returned.
        return R.string.cm_error;
    }

    public String getMessageMessage(Message message) {
        try
        {
            // Returns null when the message or its data is null.
            return message.getData().getString(messageKey);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public String getCombinedMessage(Message message) {
        try
        {
            // These getters read message.obj, not the data bundle. obj must be a HashMap holding
            // messageKey and errorMessagesKey. Any other obj, including null, makes them return
            // null. The result is the message text, a space, then the error map's toString().
            return ((HashMap<String, Object>) message.obj).get(messageKey) + " " + getErrorMessagesString(message);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public HashMap<String, String> getErrorMessages(Message message) {
        try {
            return (HashMap<String, String>) ((HashMap<String, Object>) message.obj).get(errorMessagesKey);
        } catch (Exception e) {
            return null;
        }
    }

    public String getErrorMessagesString(Message message) {
        try {
            return ((HashMap<String, Object>) message.obj).get(errorMessagesKey).toString();
        } catch (Exception e) {
            return null;
        }
    }

}
