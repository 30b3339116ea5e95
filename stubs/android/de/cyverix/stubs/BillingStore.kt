/*
 * Stand-in for the app store's billing service (in-app purchases). It answers "unpaid" for every
 * product and refuses every purchase; only a test's own call to grant marks a product paid.
 */
package de.cyverix.stubs

object BillingStore {

    private val paid: MutableSet<String> = mutableSetOf()

    /** Whether [sku] has been paid for */
    fun isPurchased(sku: String): Boolean = sku in paid

    /** Asks the store to sell [sku]; the stand-in refuses, so false */
    fun purchase(sku: String): Boolean = isPurchased(sku)

    /** For tests only: marks [sku] paid, or unpaid again with [paid] false */
    fun grant(sku: String, paid: Boolean = true) {
        if (paid) this.paid.add(sku) else this.paid.remove(sku)
    }
}
