// Stand-in for the maker's ad consent service (not served by any registry): it answers that a
// consent form is available.
package com.pelsanex.framework.ads

import android.content.Context

object AdsConsent {
    fun isConsentFormAvailable(context: Context, callback: (Boolean) -> Unit) = callback(true)
}
