package archi.linked.backstage.pull

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WriteIndexCommandTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `write-index lists every source sorted by id and leaves an existing index alone`() {
        val sources = manifest(
            dir,
            """
            sources:
              - id: zeta
                repo: https://git.example.org/team/zeta
              - id: alpha
                repo: https://git.example.org/team/alpha
                group: security
            """,
            name = "Service Catalog.yaml"
        )
        val index = File(dir, "index.yaml")

        val first = runApp("write-index", "--sources", sources.path, "-o", index.path, "--title", "Services")
        assertEquals(0, first.code, first.err)
        val text = index.readText()
        assertTrue("  id: service-catalog\n  title: \"Services\"\n" in text)
        assertTrue(text.indexOf("- id: alpha\n    file: security/alpha.yaml") < text.indexOf("- id: zeta\n    file: zeta.yaml"))

        val second = runApp("write-index", "--sources", sources.path, "-o", index.path, "--model-id", "other")
        assertEquals(0, second.code)
        assertTrue("already exists and was left alone" in second.out)
        assertEquals(text, index.readText())
    }

    @Test
    fun `a refused input ends with its message on stderr and no stack trace`() {
        val sources = manifest(dir, "sources:\n  - id: a\n    repo: x\n")
        val index = File(dir, "index.yaml")

        val badId = runApp("write-index", "--sources", sources.path, "-o", index.path, "--model-id", "Bad")
        assertEquals(1, badId.code)
        assertTrue(badId.err.startsWith("'Bad' cannot be a model id"))
        assertFalse("\tat " in badId.err)
        assertFalse(index.exists())

        val missing = runApp("write-index", "--sources", File(dir, "none.yaml").path, "-o", index.path)
        assertEquals(1, missing.code)
        assertTrue(missing.err.startsWith("Sources manifest not found"))

        val usage = runApp("write-index", "-o", index.path)
        assertEquals(2, usage.code)
        assertTrue("Missing required option: '--sources=<sourcesFile>'" in usage.err)
        assertTrue("Usage:" in usage.err)
    }
}
