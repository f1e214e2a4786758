/*
 * An agent backed by several location agents, choosing among them through a load-balancing policy.
 * The secondary constructor builds one SingleLocationAgent per RaldaNor location element and takes
 * the policy from the element's policy attribute. Both next() and url() hand the list to the
 * policy and return the chosen agent's URL.
 */
package com.raldanor.service

import com.raldanor.model.service.AgentInfo
import com.raldanor.service.load_balancing.LoadBalancePolicy
import com.raldanor.service.load_balancing.LoadBalancePolicyFactory
import com.raldanor.xml.XMLUtils
import org.w3c.dom.Element

class MultiLocationAgent(override val name: String,
                         override val authority: String,
                         override val isLocal: Boolean,
                         private val agentList: List<AgentInfo>?,
                         private val loadBalancePolicy: LoadBalancePolicy) : AgentInfo {


    /**
     * Reads location elements in the RaldaNor namespace; with none, the agent counts as local
     * and holds an empty list.
     */
    constructor(name: String, authority: String, locationList: Element) : this(name,
            authority,
            XMLUtils.elements(locationList, "http://www.raldanor.com/2000/RaldaNor", "location").isEmpty(),
            XMLUtils.elements(locationList, "http://www.raldanor.com/2000/RaldaNor", "location").map { SingleLocationAgent(name, authority, it) },
            LoadBalancePolicyFactory.getPolicy(locationList.getAttribute("policy")))

    /**
     * Returns null when the list is null or the policy picks no agent. It uses the policy's next,
     * whereas url() uses chooseResource.
     */
    operator fun next(): String? {

        val agent = agentList?.let { loadBalancePolicy.next(it) }

        return agent?.url()

    }


    override fun url(): String? {

        val agent = agentList?.let { loadBalancePolicy.chooseResource(it) }

        return agent?.url()
    }
}
