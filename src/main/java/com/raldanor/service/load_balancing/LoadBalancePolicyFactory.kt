/*
 * Builds a new policy on every call from its id; null or unrecognised ids yield SimplePolicy.
 */
package com.raldanor.service.load_balancing

object LoadBalancePolicyFactory {

    fun getPolicy(policyId: String?): LoadBalancePolicy {
        return when (policyId) {
            "random" -> RandomPolicy()
            "round" -> RoundRobinPolicy()
            else -> SimplePolicy()
        }
    }
}
