/*
 * Holds compile-time build, version and publishing constants, where the version strings are built
 * from the separate parts by templates, so changing one part changes every string derived from it.
 */
package voodoo.voodoo

@Suppress("MemberVisibilityCanBePrivate")
object VoodooConstants {
    const val JENKINS_URL: String = "https://jenkins.packdev.example"
    const val JENKINS_JOB: String = "ExampleUser/ExampleOrg/Voodoo/master"
    const val JENKINS_BUILD_NUMBER: Int = 216
    const val GRADLE_VERSION: String = "6.3"
    const val KOTLIN_VERSION: String = "1.3.70"
    const val BUILD_NUMBER: Int = 35
    /**
     * The build number as text, so it can join the version templates; here "35".
     */
    const val BUILD: String = "$BUILD_NUMBER"
    const val MAJOR_VERSION: String = "0"
    const val MINOR_VERSION: String = "5"
    const val PATCH_VERSION: String = "0"
    const val VERSION: String = "$MAJOR_VERSION.$MINOR_VERSION.$PATCH_VERSION"
    /**
     * Joins VERSION "0.5.0" and BUILD "35" into "0.5.0-35".
     */
    const val FULL_VERSION: String = "$VERSION-$BUILD"
    const val MAVEN_URL: String = "http://maven.packdev.example"
    const val MAVEN_GROUP: String = "example.packdev.voodoo"
    const val MAVEN_ARTIFACT: String = "voodoo"
    const val MAVEN_SHADOW_CLASSIFIER: String = "all"
}
