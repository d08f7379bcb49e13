/*
 * Sorts push event types into new-order or general, each with its own channel id and raw sound
 * resource.
 */
package ir.calritra.android_driver

object NotificationSoundPolicy {
    const val NEW_ORDER_CHANNEL_ID = "tak30_driver_new_order_v2"
    const val GENERAL_CHANNEL_ID = "tak30_driver_general_v1"

    private val newOrderTypes =
        setOf(
            "driver.new_order",
            "driver.order_suggest.created",
        )

    /**
     * Null becomes an empty string, which is not in the set, so null counts as general.
     */
    fun isNewOrder(type: String?): Boolean = type.orEmpty() in newOrderTypes

    fun channelIdFor(type: String?): String =
        if (isNewOrder(type)) NEW_ORDER_CHANNEL_ID else GENERAL_CHANNEL_ID

    fun rawSoundFor(type: String?): Int =
        if (isNewOrder(type)) R.raw.tak30_new_order else R.raw.tak30_signature
}
