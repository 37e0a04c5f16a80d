// Stand-in for androidx.appcompat's AppCompatActivity, which the registries here don't serve:
// a plain Activity, enough for the ad cache to show an ad on.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
