/*
 * Describes one conversion item and turns it into a string-keyed map, in which quantity and
 * pay_amount always appear and each null optional field is left out.
 */
package com.navercorp.ntracker.ntrackersdk

data class NTrackerConversionItem(
    val quantity: Int,
    var payAmount: Number,
    val id: String? = null,
    val name: String? = null,
    val category: String? = null,
    val option: String? = null,
    val ext1: String? = null,
    val ext2: String? = null
) {

    init {
        // A NaN or infinite payAmount, such as Double.NaN, is stored as the Int 0.
        this.payAmount = if (payAmount.toDouble().isNaN() || payAmount.toDouble().isInfinite()) 0 else payAmount
    }

    fun toMap(): Map<String, Any> {
        return listOfNotNull(
            "quantity" to quantity,
            "pay_amount" to payAmount,
            id?.let { "id" to it },
            name?.let { "name" to it },
            category?.let { "category" to it },
            option?.let { "option" to it },
            ext1?.let { "ext1" to it },
            ext2?.let { "ext2" to it }
        ).toMap()
    }
}
