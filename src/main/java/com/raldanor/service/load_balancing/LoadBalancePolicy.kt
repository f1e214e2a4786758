package com.raldanor.service.load_balancing

interface LoadBalancePolicy {
    var cursor: Int

    fun <T> chooseResource(resources: List<T>): T?

    // Wraps the cursor into the list's range, returns the element there and advances the cursor.
    fun <T> next(resources: List<T>): T? {
        // Cursor 5 with three resources wraps to 2; an empty list resets it to 0.
        cursor = if (resources.isNotEmpty()) {
            cursor % resources.size
        } else {
            0
        }

        return resources.getOrNull(cursor).also {
            cursor++
        }
    }
}
