package com.raldanor.service

/**
 * Resolves a file that a service definition includes; throws when it can't.
 */
fun interface DependencyResolver {
    @Throws(Exception::class)
    fun resolve(path: String)
}
