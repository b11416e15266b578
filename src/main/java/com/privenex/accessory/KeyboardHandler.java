/*
 * Tracks the modifier keys and turns a lone Alt press into a click or a long press. Every key
 * event must be fed to dispatchKeyEvent, which passes it to controlCommandKey to update the static
 * Ctrl, Alt and Shift flags. An Alt down with neither Ctrl nor Shift held marks Alt as pressed
 * alone and posts a message due in 500 ms. Releasing Alt first runs onAltClick, the message
 * arriving first runs onAltLongPress, and any other key in between cancels both.
 */
package com.privenex.accessory;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

public class KeyboardHandler extends AccessoryHandler {

	/**
	 * Static, so it holds the code of the last ACTION_DOWN seen by any instance.
	 */
	public static int m_nLastDownKey = 0;
	public static final int CTRL_KEY = 0x01;
	public static final int ALT_KEY = 0x02;
	public static final int SHIFT_KEY = 0x04;
	public boolean m_bShortcut = false;
		
	private ArrayList<Integer> m_arrGroupId;
	private boolean m_bIncludeActionBar;
	/**
	 * Static, so every instance and the static getters below share one modifier state.
	 */
	private static boolean m_bAltPressed = false;
	private static boolean m_bShiftPressed = false;
	private static boolean m_bCtrlPressed = false;
	
	private final int MSG_ALT_LONG_PRESSED = 100;
	/**
	 * True from an Alt down with neither Ctrl nor Shift held until Alt is released, another key
	 * arrives or the long press fires.
	 */
	private boolean m_bAltPressedOnly = false;
	/**
	 * Set by the first Alt down so that auto-repeated Alt downs schedule no further message; it is
	 * cleared only on Alt up.
	 */
	private boolean m_bAltLongPressed = false;
	
	public interface OnCtrlTabFocusListener {
		void onCtrlTabFocus(int nKeyFlag, View view);		
	}
	
	public interface OnShiftClickListener {
		void onShiftClick(boolean bPressed);
	}	
	
	public interface OnAltLongPressListener {
		void onAltLongPress();		
	}
	
	public interface OnAltClickListener {
		void onAltClick();		
	}
	
	public KeyboardHandler(Activity activity) {
		super(activity);
		m_arrGroupId = new ArrayList<Integer>();
		m_bIncludeActionBar = true;
	}

	private OnAltLongPressListener m_oAltLongPressListener = null;
	private OnAltClickListener m_oAltClickListener = null;
	
	/**
	 * Built with no Looper, so it uses the creating thread's looper, and the instance must be
	 * created on a thread that has one.
	 */
	private Handler m_oHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_ALT_LONG_PRESSED) {
				// Clearing the flag before the callback keeps the later Alt up from also reporting
				// a click.
				if(m_bAltPressedOnly) {
					m_bAltPressedOnly = false;
					if(m_oAltLongPressListener != null)
						m_oAltLongPressListener.onAltLongPress();
				}
			}
		}
	};
	
	public boolean dispatchKeyEvent(KeyEvent event) {
		int iAction = event.getAction();
		int nKeyCode = event.getKeyCode();

		if(controlCommandKey(event))
			return true;
		
		if(iAction == KeyEvent.ACTION_DOWN) {
			m_nLastDownKey = nKeyCode;
		}
		
		return false;
	}
	
	private boolean controlCommandKey(KeyEvent event) {
		int action = event.getAction();
		int nKeyCode = event.getKeyCode();

		if(nKeyCode == KeyEvent.KEYCODE_ALT_LEFT || nKeyCode == KeyEvent.KEYCODE_ALT_RIGHT) {
			if(action == KeyEvent.ACTION_DOWN) {
				// Alt counts as pressed alone only when neither Ctrl nor Shift is held
				if(!m_bCtrlPressed && !m_bShiftPressed) 
					m_bAltPressedOnly = true;
				m_bAltPressed = true;
				postAltLongPress();
			} else if(action == KeyEvent.ACTION_UP) {
				// Reports a click only while Alt is still held alone, meaning no other key came in
				// and the long press has not fired.
				if(m_bAltPressedOnly) {
					m_bAltPressedOnly = false;
					if(m_oAltClickListener != null)
						m_oAltClickListener.onAltClick();
				}
				m_bAltPressed = false;
				cancelAltLongPress();
				m_bAltLongPressed = false;
			}
		} else {
			// Any non-Alt event, Ctrl and Shift included, cancels the pending long press and the
			// lone-Alt state, so Alt followed by a letter is neither a click nor a long press.
			cancelAltLongPress();
			if(m_bAltPressedOnly) {
				m_bAltPressedOnly = false;
			}
		}
		
		if(nKeyCode == KeyEvent.KEYCODE_CTRL_LEFT || nKeyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
			if(action == KeyEvent.ACTION_DOWN) {
				m_bCtrlPressed = true;
			} else if(action == KeyEvent.ACTION_UP) {
				m_bCtrlPressed = false;
			}
		} else if(nKeyCode == KeyEvent.KEYCODE_SHIFT_LEFT || nKeyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
			if(action == KeyEvent.ACTION_DOWN) {
				m_bShiftPressed = true;
			} else if(action == KeyEvent.ACTION_UP) {
				m_bShiftPressed = false;
			}			
		} else if(nKeyCode != KeyEvent.KEYCODE_ALT_LEFT && nKeyCode != KeyEvent.KEYCODE_ALT_RIGHT 	
					&& (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP)) {

			boolean bDebugging = false;
			if(m_bAltPressed) {
				bDebugging = true;
			}
			
			if(m_bCtrlPressed) {
				bDebugging = true;
			}
			
			if(m_bShiftPressed) {
				bDebugging = true;
			}
 			if(bDebugging) {
				bDebugging = bDebugging;
			}
		}

		return false;
	}
	
	private void moveFocusFirstMenu() {
		View menu = findNearFocusableViewInActionBar(View.FOCUS_RIGHT, null);
		if(menu != null)
			menu.requestFocus();
	}
		
	public static boolean isCtrlPressed() { return m_bCtrlPressed; }
	
	public static boolean isAltPressed() { return m_bAltPressed; }
	
	public static boolean isShiftPressed() { return m_bShiftPressed; }
	
	private void cancelAltLongPress() {
		if(m_oHandler.hasMessages(MSG_ALT_LONG_PRESSED)) {
			m_oHandler.removeMessages(MSG_ALT_LONG_PRESSED);
		}
	}
	
	/**
	 * E.g. an Alt down at 0 ms posts the message for 500 ms and repeated downs return early. A
	 * release at 300 ms removes the message and gives a click, while holding until 500 ms gives a
	 * long press.
	 */
	private void postAltLongPress() {
		if(m_bAltLongPressed)
			return;
        m_bAltLongPressed = true;
		if(m_oHandler.hasMessages(MSG_ALT_LONG_PRESSED)){
			return;	
		} else {
			m_oHandler.sendEmptyMessageDelayed(MSG_ALT_LONG_PRESSED, 500);
		}
	}
	
	public void setGroupId(int[] anId) {
		m_arrGroupId.clear();
		for(int i=0; i<anId.length; i++) {
			m_arrGroupId.add(anId[i]);
		}
		
	}
	
	/**
	 * Removing first moves an existing id to the end, so the list holds no duplicates; the Integer
	 * cast selects remove(Object) rather than remove by index.
	 */
	public void addGroupId(int nId) {
		if(m_arrGroupId.contains(nId))
			m_arrGroupId.remove((Integer)nId);
		m_arrGroupId.add(nId);
	}
	
	public void removeGroupId(int nId) {
		if(m_arrGroupId.contains(nId))
			m_arrGroupId.remove((Integer)nId);
	}
	
	
	public void setOnAltLongPressListener(OnAltLongPressListener listener) {
		m_oAltLongPressListener = listener;
	}
	
	public void setOnAltClickListener(OnAltClickListener listener) {
		m_oAltClickListener = listener;
	}
	
	/**
	 * Key codes map by fixed offsets to uppercase letters and digits, e.g. KEYCODE_A 29 + 36 = 65
	 * 'A' and KEYCODE_0 7 + 41 = 48 '0'. Any other code gives the char 0.
	 */
	public static char KeycodeToChar(int keyCode) {
		
		if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) { // 29 - 54
			return (char)(keyCode + 36);
		}
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) { // 7 - 16
			return (char)(keyCode + 41);
		}
		return 0x00;
	}
}
