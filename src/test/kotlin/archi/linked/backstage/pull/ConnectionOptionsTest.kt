package archi.linked.backstage.pull

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ConnectionOptionsTest {

    private fun resolve(token: String? = null, anonymous: Boolean = false, env: Map<String, String> = emptyMap()) =
        ConnectionOptions().apply { this.token = token; this.anonymous = anonymous }.resolveToken(env)

    @Test
    fun `the token comes from --anonymous, --token, then the two variables, skipping blanks`() {
        val env = mapOf(ConnectionOptions.TOKEN_ENV to " env ", ConnectionOptions.CI_TOKEN_ENV to "ci")
        assertNull(resolve(token = "t", anonymous = true, env = env))
        assertEquals("t", resolve(token = " t ", env = env))
        assertEquals("env", resolve(token = " ", env = env))
        assertEquals("ci", resolve(env = env + (ConnectionOptions.TOKEN_ENV to "  ")))
        val e = assertFailsWith<IllegalArgumentException> { resolve(token = "", env = mapOf(ConnectionOptions.CI_TOKEN_ENV to "")) }
        assertTrue(e.message!!.startsWith("No access token."))
    }
}
