/*
 * Picks a random resource, or null when the list is empty.
 */
package com.raldanor.service.load_balancing

class RandomPolicy : LoadBalancePolicy {

    override var cursor: Int = 0

    override fun <T> chooseResource(resources: List<T>): T? {
        return resources.randomOrNull().also {
            // Cursor lands just past the pick (first match if duplicates); an empty list gives
            // indexOf -1, so cursor becomes 0.
            cursor = resources.indexOf(it) + 1
        }
    }


}
