package archi.linked.backstage.pull

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PullCommandTest {

    @TempDir
    lateinit var dir: File

    private val requests = mutableListOf<String>()
    private val descriptor = "apiVersion: backstage.io/v1alpha1\nkind: Component\nmetadata:\n  name: café\n"

    /** Serves docs/c.yaml of group/app at v2, and nothing else, to the token "t". */
    private val server = loopbackServer { path, token ->
        requests.add(path)
        when {
            token != "t" -> 401 to """{"message":"401 Unauthorized"}"""
            path == "/api/v4/projects/group%2Fapp/repository/files/docs%2Fc.yaml" ->
                200 to fileJson(descriptor, "0123456789abcdef", "docs/c.yaml")
            path == "/api/v4/projects/group%2Fapp/repository/commits/0123456789abcdef" ->
                200 to COMMIT_JSON
            else -> 404 to """{"message":"404 Not Found"}"""
        }
    }

    @AfterEach
    fun stop() = server.stop(0)

    private fun sources(vararg extra: String) = manifest(
        dir,
        """
        |sources:
        |  - id: app
        |    repo: ${server.url}/group/app
        |    ref: v2
        |    path: docs/c.yaml
        |    group: team
        |""".trimMargin() + extra.joinToString(""),
        name = "services.yaml"
    )

    @Test
    fun `pull writes each descriptor, its source-map entry and a new index`() {
        val out = File(dir, "out")
        val run = runApp("pull", "--sources", sources().path, "-o", out.path, "--write-index", "--token", "t")

        assertEquals(0, run.code, run.err)
        assertEquals(descriptor, File(out, "team/app.yaml").readText())
        assertTrue(
            """
            |  - file: "team/app.yaml"
            |    repo: "${server.url}/group/app"
            |    ref: "v2"
            |    commit: "0123456789abcdef"
            |    path: "docs/c.yaml"
            |    blobUrl: "${server.url}/group/app/-/blob/0123456789abcdef/docs/c.yaml"
            |    contentSha256: "sha-of-docs/c.yaml"
            |    committedAt: "2026-01-02T03:04:05Z"
            |    authorName: "Ann"
            |    authorEmail: "ann@example.org"
            |""".trimMargin() in File(out, "catalog-sources.yaml").readText()
        )
        assertTrue("  id: services\nviews:\n  - id: app\n    file: team/app.yaml\n" in File(out, "catalog-index.yaml").readText())
    }

    @Test
    fun `a missing descriptor fails the run after the outputs are written, unless --allow-missing`() {
        val manifest = sources("  - id: gone\n    repo: ${server.url}/group/gone\n")
        val out = File(dir, "out")

        val failed = runApp("pull", "--sources", manifest.path, "-o", out.path, "--write-index", "--token", "t")
        assertEquals(1, failed.code)
        assertTrue("1 of 2 source(s) have no descriptor" in failed.err && "gone (" in failed.err, failed.err)
        assertTrue(File(out, "team/app.yaml").exists())
        assertFalse("gone" in File(out, "catalog-index.yaml").readText())
        assertFalse("gone" in File(out, "catalog-sources.yaml").readText())

        assertEquals(0, runApp("pull", "--sources", manifest.path, "-o", out.path, "--token", "t", "--allow-missing").code)
    }

    @Test
    fun `a refused token or a second instance stops the run with its message`() {
        val out = File(dir, "out")
        val refused = runApp("pull", "--sources", sources().path, "-o", out.path, "--token", "wrong")
        assertEquals(1, refused.code)
        assertTrue("\nGitLab rejected the request for docs/c.yaml" in refused.err, refused.err)

        requests.clear()
        val twoInstances = sources("  - id: other\n    repo: https://git.example.org/group/other\n")
        val foreign = runApp("pull", "--sources", twoInstances.path, "-o", out.path, "--token", "t")
        assertEquals(1, foreign.code)
        assertTrue("1 source(s) are not on ${server.url}: other" in foreign.err, foreign.err)
        assertEquals(emptyList(), requests)
    }
}
