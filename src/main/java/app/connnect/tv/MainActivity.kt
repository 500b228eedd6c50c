package app.connnect.tv

import android.app.Activity

/** The app's launch activity, which BootReceiver opens after boot. */
class MainActivity : Activity()
