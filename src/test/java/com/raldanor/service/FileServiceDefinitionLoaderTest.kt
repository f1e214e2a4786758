/*
 * Loads SDF files written into a JUnit temporary folder and checks the agent and the URI-keyed
 * service map that FileServiceDefinitionLoader builds from them. Each test writes its files
 * through sdf, which wraps a body in an ef:agent root with id demo, so every service URI starts
 * with //demo/. The shared loader reads both EF_ROOT and EF_DATA_ROOT as that folder, which is
 * what include paths and the default spooler path resolve against.
 */
package com.raldanor.service

import com.raldanor.model.service.ServiceInfo
import com.raldanor.service.ServiceDefinitionLoader.DuplicateServiceException
import com.raldanor.util.RaldaNorProperties
import java.io.File
import java.util.Properties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.xml.sax.SAXException

class FileServiceDefinitionLoaderTest {
    @TempDir
    lateinit var root: File

    /**
     * Lazy because JUnit sets root only after the instance is built; reading it eagerly here would
     * throw on the uninitialized lateinit.
     */
    private val loader by lazy {
        FileServiceDefinitionLoader(RaldaNorProperties(Properties().apply {
            setProperty("EF_ROOT", root.path)
            setProperty("EF_DATA_ROOT", root.path)
            // Expanding ${SPOOLS}/group with this value gives the /spools/group server path
            // checked for service a.
            setProperty("SPOOLS", "/spools")
        }))
    }

    private fun sdf(name: String, body: String) = File(root, name).apply {
        writeText("""<ef:agent xmlns:ef="http://www.raldanor.com/2000/RaldaNor" id="demo" authority="auth">$body</ef:agent>""")
    }

    private fun spooler(service: ServiceInfo?) = (service as AgentServiceInfo).spooler

    @Test
    fun `a local agent's services are keyed by URI, each with the spooler beside or above it, else the default`() {
        // The included file has an empty agent body, so the include resolves and adds no services.
        sdf("other.xml", "")
        val definition = loader.load(sdf("demo.xml", """
            <ef:include xml="other.xml"/>
            <ef:group>
                <ef:spooler server="${'$'}{SPOOLS}/group" ttl="2h"/>
                <ef:service id="a"/>
                <ef:set><ef:service id="b"/></ef:set>
            </ef:group>
            <ef:service id="c"><ef:spooler server="/own" hidden="true"/></ef:service>
            <ef:service id="d"/>"""))
        val services = definition.services

        // With no location element, the agent has no URL.
        assertNull(definition.agent.url())
        assertEquals(listOf("//demo/a", "//demo/b", "//demo/c", "//demo/d"), services.keys.sorted())
        // A ttl of 2h becomes 2 × 3600 × 1000 = 7,200,000 ms, and both the expanded and the raw
        // server path are kept.
        assertEquals(AgentSpoolerInfo("demo", "/spools/group", "\${SPOOLS}/group", 7_200_000, "data", false), spooler(services["//demo/a"]))
        // Service b sits inside an ef:set within the group and gets the very same spooler object
        // as a.
        assertSame(spooler(services["//demo/a"]), spooler(services["//demo/b"]))
        // A spooler without a ttl gets 86,400,000 ms, which is 24 hours.
        assertEquals(AgentSpoolerInfo("demo", "/own", "/own", 86_400_000, "data", true), spooler(services["//demo/c"]))
        // Service d has no spooler at any level, so it falls back to root/tmp as an absolute path.
        assertEquals(File(root, "tmp").absolutePath, spooler(services["//demo/d"]).serverPath)
    }

    @Test
    fun `locations make the agent remote, and a location list picks one by its policy`() {
        fun agent(body: String) = loader.load(sdf("remote.xml", body)).agent
        fun urls(policy: String) = agent("""<ef:location-list policy="$policy">
                <ef:location host="h1" port="1"/><ef:location host="h2" port="2"/></ef:location-list>""")
                .also { assertFalse(it.isLocal) }
                .let { agent -> List(40) { agent.url() } }

        val single = agent("""<ef:location host="h"/>""")
        assertFalse(single.isLocal)
        assertEquals("//h:-1", single.url())
        // The round policy cycles through the list, starting from the first location.
        assertEquals(listOf("//h1:1", "//h2:2", "//h1:1"), urls("round").take(3))
        // Over 40 calls, random returns both hosts unless every pick lands on the same one, a
        // chance of 2 in 2^40.
        assertEquals(setOf("//h1:1", "//h2:2"), urls("random").toSet())
        assertEquals(setOf("//h1:1"), urls("round-robin").toSet())
    }

    @Test
    fun `unresolved includes are reported in one error, a duplicate URI and a root other than ef-agent are refused`() {
        val includes = assertThrows<SAXException> {
            loader.load(sdf("includes.xml", """<ef:include xml="missing.xml"/><ef:include xml="${'$'}{EF_ROOT}/gone.xml"/>"""))
        }
        // Both failures come in one message, joined by a newline, with ${EF_ROOT} expanded to the
        // folder's path.
        assertEquals("Could not parse included SDF: missing.xml\nCould not parse included SDF: $root/gone.xml", includes.message)

        val duplicate = assertThrows<DuplicateServiceException> {
            loader.load(sdf("duplicate.xml", """<ef:service id="a"/><ef:service id="a"/>"""))
        }
        assertEquals("//demo/a", duplicate.message)

        // A root element named agent outside the ef namespace is refused.
        assertThrows<SAXException> { loader.load(File(root, "plain.xml").apply { writeText("<agent/>") }) }
    }
}
