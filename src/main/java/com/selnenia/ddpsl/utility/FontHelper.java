/*
 * Maps an integer font code to a Typeface built from a fixed asset file. Each Typeface is created
 * on its first request and kept in a static field, so later calls with the same code return the
 * same instance. Each code has its own branch and field, and codes outside 0 to 12 give null.
 */
package com.selnenia.ddpsl.utility;

import android.content.Context;
import android.graphics.Typeface;

public class FontHelper {
	/**
	 * Codes run from 0 to 12 with no repeats and are compared by value in getTypeFace, so a new
	 * font needs an unused code plus a matching branch and field.
	 */
	public static final int MUSEO_300 = 0, MUSEO_700 = 1, MUSEO_SANS_100_ITALIC = 2, MUSEO_SANS_100_WEBFONT = 3,MUSEO_SANS_100 = 4;
	/**
	 * MUSEO_SANS_700 is 7 and MUSEO_SANS_700_ITALIC is 8, which is the reverse of their order
	 * here; compare by constant name, not by position.
	 */
	public static final int MUSEO_SANS_300 = 5, MUSEO_SANS_300_ITALIC = 6, MUSEO_SANS_700_ITALIC = 8, MUSEO_SANS_700 = 7;
	public static final int ROBOTO_LIGHT = 9, ROBOTO_MEDIUM = 10, ROBOTO_REGULAR = 11, ROBOTO_BOLD = 12;

	/**
	 * Each field stays null until its code is first requested, then holds the Typeface for the
	 * life of the process, since nothing here clears it.
	 */
	private static Typeface Museo300, Museo700, MuseoSans100_Italic, MuseoSans100WebFont, MuseoSans100;
	private static Typeface MuseoSans300, MuseoSans300Italic, MuseoSans700Italic, MuseoSans700;
	private static Typeface RobotoLight,RobotoMedium,RobotoRegular,RobotoBold;
	/**
	 * The context is used only to reach the assets on the first request for a code.
	 * Typeface.createFromAsset throws a RuntimeException for a missing file, which propagates out
	 * of here and leaves the field null, so the next call tries again.
	 */
	public static Typeface getTypeFace(Context context, int whichTypeface) {
		if (whichTypeface == MUSEO_300) {
			if (Museo300 == null) {
				Museo300 = Typeface.createFromAsset(context.getAssets(), "MuseoForDell_300.otf");
			}
			return Museo300;
		} else if (whichTypeface == MUSEO_700) {
			if (Museo700 == null) {
				Museo700 = Typeface.createFromAsset(context.getAssets(), "MuseoForDell_700.otf");
			}
			return Museo700;
		} else if (whichTypeface == MUSEO_SANS_100_ITALIC) {
			if (MuseoSans100_Italic == null) {
				MuseoSans100_Italic = Typeface.createFromAsset(context.getAssets(), "MuseoSansForDell_100_Italic.otf");
			}
			return MuseoSans100_Italic;
		} else if (whichTypeface == MUSEO_SANS_100_WEBFONT) {
			if (MuseoSans100WebFont == null) {
				MuseoSans100WebFont = Typeface.createFromAsset(context.getAssets(), "museosansfordell_100_webfont.ttf");
			}
			return MuseoSans100WebFont;
		} else if (whichTypeface == MUSEO_SANS_100) {
			if (MuseoSans100 == null) {
				MuseoSans100 = Typeface.createFromAsset(context.getAssets(), "MuseoSansForDell_100.otf");
			}
			return MuseoSans100;
		} else if (whichTypeface == MUSEO_SANS_300) {
			if (MuseoSans300 == null) {
				MuseoSans300 = Typeface.createFromAsset(context.getAssets(), "MuseoSansForDell_300.otf");
			}
			return MuseoSans300;
		} else if (whichTypeface == MUSEO_SANS_300_ITALIC) {
			if (MuseoSans300Italic == null) {
				MuseoSans300Italic = Typeface.createFromAsset(context.getAssets(), "MuseoSansForDell_300_Italic.otf");
			}
			return MuseoSans300Italic;
		} else if (whichTypeface == MUSEO_SANS_700_ITALIC) {
			if (MuseoSans700Italic == null) {
				MuseoSans700Italic = Typeface.createFromAsset(context.getAssets(), "MuseoSansForDell_700_Italic.otf");
			}
			return MuseoSans700Italic;
		} else if (whichTypeface == MUSEO_SANS_700) {
			if (MuseoSans700 == null) {
				MuseoSans700 = Typeface.createFromAsset(context.getAssets(), "MuseoSansForDell_700.otf");
			}
			return MuseoSans700;
		}
		   else if (whichTypeface == ROBOTO_LIGHT) {
            if (RobotoLight == null) {
                RobotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
            }
            return RobotoLight;
        } else if (whichTypeface == ROBOTO_MEDIUM) {
            if (RobotoMedium == null) {
                RobotoMedium = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
            }
            return RobotoMedium;
        } else if (whichTypeface == ROBOTO_REGULAR) {
            if (RobotoRegular == null) {
                RobotoRegular = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
            }
            return RobotoRegular;
        } else if (whichTypeface == ROBOTO_BOLD) {
            if (RobotoBold == null) {
                RobotoBold = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
            }
            return RobotoBold;
        }
		// Reached only for a code outside the thirteen constants, for example 13 or -1.
		return null;
	}
}
