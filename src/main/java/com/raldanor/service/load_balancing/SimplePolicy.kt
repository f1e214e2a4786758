/*
 * Returns the first resource, or null for an empty list.
 */
package com.raldanor.service.load_balancing

class SimplePolicy : LoadBalancePolicy {
    override var cursor: Int = 0

    override fun <T> chooseResource(resources: List<T>): T? {
        // Sets cursor to 1, as next would after index 0, even when the list is empty.
        return resources.firstOrNull().also { cursor = 1 }
    }
}
