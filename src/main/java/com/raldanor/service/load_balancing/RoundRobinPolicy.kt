/*
 * Cycles through resources in order through next's shared cursor, wrapping past the end.
 */
package com.raldanor.service.load_balancing

class RoundRobinPolicy : LoadBalancePolicy {
    override var cursor: Int = 0

    override fun <T> chooseResource(resources: List<T>): T? {
        return next(resources)
    }

}
