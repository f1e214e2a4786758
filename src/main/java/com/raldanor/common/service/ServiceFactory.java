package com.raldanor.common.service;

import com.raldanor.common.User;

import javax.servlet.http.HttpServletRequest;

/**
 * Makes the run of a service for a request.
 */
public interface ServiceFactory {

    /**
     * @return a service with the declared action, run by the user, whose properties are the
     *         request's parameters and attributes
     */
    Service create(ServiceInfo serviceInfo, HttpServletRequest request, User user);
}
