/* Stand-in for the document engine (the engine is not in this project): the engine's base activity, a plain Activity. */
package com.privenex.porting;

import android.app.Activity;

public class PLActivity extends Activity {
}
