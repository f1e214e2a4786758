/*
 * Holds compile-time constants for CI, library versions, the Voodoo version and Maven coordinates,
 * with the version strings built from the numbered parts below.
 */
package voodoo.multimc

object MultimcConstants {
//Jenkins/CI Constants
const val JENKINS_URL: String = "https://jenkins.builds.example"
const val JENKINS_JOB: String = "ExampleUser/ExampleOrg/Voodoo/master"
const val JENKINS_BUILD_NUMBER: Int = 216

//Library Versions
const val GRADLE_VERSION: String = "6.3"
const val KOTLIN_VERSION: String = "1.3.70"
const val BUILD_NUMBER: Int = 35
/**
 * BUILD_NUMBER as text.
 */
const val BUILD: String = "$BUILD_NUMBER"

//Voodoo version
const val MAJOR_VERSION: String = "0"
const val MINOR_VERSION: String = "5"
const val PATCH_VERSION: String = "0"
/**
 * Joins the three parts with dots, giving "0.5.0" here.
 */
const val VERSION: String = "$MAJOR_VERSION.$MINOR_VERSION.$PATCH_VERSION"
/**
 * Appends BUILD, so this is "0.5.0-35"; changing BUILD_NUMBER changes it.
 */
const val FULL_VERSION: String = "$VERSION-$BUILD"

// Maven info
const val MAVEN_URL: String = "http://maven.builds.example"
const val MAVEN_GROUP: String = "com.example.voodoo"
const val MAVEN_ARTIFACT: String = "multimc"
const val MAVEN_SHADOW_CLASSIFIER: String = "all"

}
