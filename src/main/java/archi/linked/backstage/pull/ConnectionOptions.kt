/*
 * Holds the GitLab connection options that PullCommand mixes in, and turns them into the token to
 * send, where null means a request without a token.
 */
package archi.linked.backstage.pull

import picocli.CommandLine

/**
 * How the tool talks to GitLab.
 */
class ConnectionOptions {

    @CommandLine.Option(
        names = ["--gitlab-url"],
        description = [
            "Base URL of the GitLab instance, e.g. https://git.example.org. Defaults to the host " +
                "of the first repository in the manifest, which is right whenever every source is " +
                "on one instance."
        ]
    )
    /**
     * A null or blank value is left to PullCommand, which then uses the instance of the first
     * manifest source.
     */
    var gitlabUrl: String? = null

    @CommandLine.Option(
        names = ["--token"],
        description = [
            "Access token with read_repository on the source projects. Prefer the " +
                "$TOKEN_ENV environment variable: a token on the command line is recorded in " +
                "shell history and in CI job logs. In a pipeline, $CI_TOKEN_ENV is read as a " +
                "fallback."
        ]
    )
    var token: String? = null

    @CommandLine.Option(
        names = ["--anonymous"],
        description = [
            "Send no token. Works only for public repositories, and is stated rather than " +
                "inferred from an absent token: a pull that silently went anonymous would report " +
                "every private repository as missing."
        ]
    )
    var anonymous: Boolean = false

    /**
     * Takes the first non-blank value of --token, BACKSTAGE_PULL_TOKEN and CI_JOB_TOKEN, each one
     * trimmed. For example, an environment variable holding only spaces is skipped and the CI
     * token is used instead. It returns null only with --anonymous and throws when all three are
     * empty, so a missing token cannot turn into an anonymous pull. The env parameter lets a
     * caller pass a map in place of the process environment.
     */
    fun resolveToken(env: Map<String, String> = System.getenv()): String? {
        // Checked first, so --anonymous wins even when a token is set.
        if (anonymous) return null

        val explicit = token?.trim()?.takeIf { it.isNotEmpty() }
        val fromEnv = env[TOKEN_ENV]?.trim()?.takeIf { it.isNotEmpty() }
        val fromCi = env[CI_TOKEN_ENV]?.trim()?.takeIf { it.isNotEmpty() }

        return explicit ?: fromEnv ?: fromCi
            ?: throw IllegalArgumentException(
                "No access token. Set $TOKEN_ENV, or pass --token, or pass --anonymous if every " +
                    "source repository is public."
            )
    }

    companion object {
        const val TOKEN_ENV = "BACKSTAGE_PULL_TOKEN"
        const val CI_TOKEN_ENV = "CI_JOB_TOKEN"
    }
}
