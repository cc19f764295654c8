package archi.linked.backstage.pull

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.time.Duration
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GitLabFileClientTest {

    private val servers = mutableListOf<HttpServer>()

    @AfterEach
    fun stop() = servers.forEach { it.stop(0) }

    /** A client on a server that answers file reads with [files] in turn and commit reads with [commit]. */
    private fun client(
        vararg files: Pair<Int, String>,
        commit: Pair<Int, String> = 200 to COMMIT_JSON,
        token: String? = "t",
        notices: MutableList<String> = mutableListOf(),
        requests: MutableList<String> = mutableListOf(),
    ): GitLabFileClient {
        val answers = ArrayDeque(files.toList())
        val server = loopbackServer { path, _ ->
            requests.add(path)
            if ("/repository/commits/" in path) commit else answers.removeFirst()
        }
        servers.add(server)
        return GitLabFileClient(server.url, token, initialBackoff = Duration.ofMillis(1), onRetry = { notices.add(it) })
    }

    private val ok = 200 to fileJson("kind: Component\n", "abc123")

    @Test
    fun `the project path and the instance come out of https, port, git suffix and scp-like links`() {
        assertEquals("g/p", GitLabFileClient.projectPath("https://h/g/p/"))
        assertEquals("g/s/p", GitLabFileClient.projectPath("https://h:8443/g/s/p.git"))
        assertEquals("g/p", GitLabFileClient.projectPath("git@h:g/p.git"))
        assertFailsWith<IllegalArgumentException> { GitLabFileClient.projectPath("https://h") }
        assertEquals("http://h:8080", GitLabFileClient.instanceUrl("http://h:8080/g/p"))
        assertEquals("https://h", GitLabFileClient.instanceUrl("git@h:g/p.git"))
    }

    @Test
    fun `404 is a missing file, 401 and 403 stop with the token message, another 4xx fails at once`() {
        assertNull(client(404 to """{"message":"404 File Not Found"}""").fetch("https://h/g/p", "c.yaml", "HEAD"))
        for (status in listOf(401, 403)) {
            val e = assertFailsWith<IllegalArgumentException> {
                client(status to "{}", token = null).fetch("https://h/g/p", "c.yaml", "HEAD")
            }
            assertTrue("with HTTP $status" in e.message!! && "sent no token" in e.message!!, e.message)
        }
        val requests = mutableListOf<String>()
        assertFailsWith<IllegalArgumentException> {
            client(400 to "bad", ok, requests = requests).fetch("https://h/g/p", "c.yaml", "HEAD")
        }
        assertEquals(1, requests.size)
    }

    @Test
    fun `429 and 5xx are retried, then succeed or give up`() {
        val notices = mutableListOf<String>()
        val fetched = client(429 to "slow", 502 to "down", ok, notices = notices).fetch("https://h/g/p", "c.yaml", "v1")!!
        assertEquals(listOf("kind: Component\n", "abc123", "Ann"), listOf(fetched.content, fetched.commit, fetched.authorName))
        assertEquals(2, notices.size)

        val e = assertFailsWith<IllegalArgumentException> {
            client(500 to "a", 500 to "b", 500 to "c", 500 to "d", ok).fetch("https://h/g/p", "c.yaml", "HEAD")
        }
        assertTrue("still failing after 4 attempts. Last failure — HTTP 500: d" in e.message!!, e.message)
    }

    @Test
    fun `a commit-detail failure keeps the descriptor, and is asked once per commit`() {
        val notices = mutableListOf<String>()
        val requests = mutableListOf<String>()
        val client = client(ok, ok, commit = 404 to "{}", notices = notices, requests = requests)
        repeat(2) {
            val fetched = client.fetch("https://h/g/p", "c.yaml", "HEAD")!!
            assertEquals("abc123", fetched.commit)
            assertNull(fetched.committedAt)
        }
        assertEquals(1, requests.count { "/repository/commits/abc123" in it })
        assertTrue("could not enrich" in notices.single())
    }
}
