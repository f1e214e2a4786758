/*
 * Gathers build metadata as compile-time constants: build-server coordinates, toolchain versions,
 * version strings and Maven publishing coordinates.
 */
package voodoo.pack.tester

object PackTesterConstants {
    const val JENKINS_URL: String = "https://jenkins.build-host.example"
    const val JENKINS_JOB: String = "PackAuthor/PackOrg/Voodoo/master"
    const val JENKINS_BUILD_NUMBER: Int = 216
    const val GRADLE_VERSION: String = "6.3"
    const val KOTLIN_VERSION: String = "1.3.70"
    const val BUILD_NUMBER: Int = 35
    /**
     * The build number as text, so the version string templates below can use it.
     */
    const val BUILD: String = "$BUILD_NUMBER"
    const val MAJOR_VERSION: String = "0"
    const val MINOR_VERSION: String = "5"
    const val PATCH_VERSION: String = "0"
    const val VERSION: String = "${MAJOR_VERSION}.${MINOR_VERSION}.${PATCH_VERSION}"
    /**
     * Appends the build number to the dotted version, so with the values above it reads 0.5.0-35.
     */
    const val FULL_VERSION: String = "$VERSION-$BUILD"
    const val MAVEN_URL: String = "http://maven.build-host.example"
    const val MAVEN_GROUP: String = "example.packauthor.voodoo"
    const val MAVEN_ARTIFACT: String = "pack-tester"
    const val MAVEN_SHADOW_CLASSIFIER: String = "all"
}
