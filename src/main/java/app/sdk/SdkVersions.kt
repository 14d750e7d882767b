package app.sdk

import android.os.Build
import android.os.ext.SdkExtensions
import java.util.Locale

/**
 * Build version checks.
 */
internal object SdkVersions {
    /**
     * Runs once on first use of SdkVersions, before the first isAtLeastTiramisu result.
     */
    init {
        // The results are not kept; the calls only run once when this object loads.
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= 30) {
            SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R)
        }
        if (sdk >= 30) {
            SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S)
        }
        if (sdk >= 30) {
            SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU)
        }
        if (sdk >= 30) {
            SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES)
        }
    }

    /** True on API 33+, or on an API 32+ preview whose codename sorts at or after "Tiramisu". */
    @JvmStatic
    fun isAtLeastTiramisu(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
            (Build.VERSION.SDK_INT >= 32 &&
                Build.VERSION.CODENAME != "REL" &&
                Build.VERSION.CODENAME.uppercase(Locale.ROOT)
                    >= "Tiramisu".uppercase(Locale.ROOT))
}
