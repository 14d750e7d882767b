/*
 * Bundles an IntentSender with an optional fill-in Intent and two int flag values so they can
 * travel through a Parcel. writeToParcel and CREATOR must handle the same four values in the same
 * order, or every field after a mismatch is read wrong.
 */
package app.intent

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

public class IntentSenderRequest(
    public val intentSender: IntentSender,
    public val intent: Intent?,
    public val primaryFlags: Int,
    public val secondaryFlags: Int
) : Parcelable {

    public override fun describeContents(): Int = 0

    public override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(intentSender, flags)
        // The intent may be null. writeParcelable records the null, and readParcelable then
        // returns null for this slot.
        out.writeParcelable(intent, flags)
        out.writeInt(primaryFlags)
        out.writeInt(secondaryFlags)
    }

    public companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IntentSenderRequest> = object : Parcelable.Creator<IntentSenderRequest> {
            // Reads the fields back in the order writeToParcel wrote them.
            override fun createFromParcel(inParcel: Parcel): IntentSenderRequest = IntentSenderRequest(
                inParcel.readParcelable(IntentSender::class.java.classLoader)!!,
                inParcel.readParcelable(Intent::class.java.classLoader),
                inParcel.readInt(),
                inParcel.readInt()
            )

            // The framework uses this to build typed arrays. Every slot starts as null.
            override fun newArray(size: Int): Array<IntentSenderRequest?> = arrayOfNulls(size)
        }
    }
}
