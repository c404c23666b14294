// Stand-in for Expo's AppContext (Expo can't run here): what the host gives a module to run in.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity?)
