/*
 * Reads one file from a GitLab project over the REST API, returns its text together with the
 * commit it came from, and adds that commit's time and author when they can be read. fetch builds
 * the files-API URL from projectPath and encode, sends it through request for up to maxAttempts
 * tries, and turns a 200 body into Fetched with decode. It then asks commitMetadata, which has its
 * own retry loop and caches each result, including null, in metadataByCommit under project@commit.
 * Retry notices and lost metadata both go through the logger and the onRetry callback.
 */
package archi.linked.backstage.pull

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.util.Base64
import org.slf4j.LoggerFactory

/**
 * Reads one file from a GitLab repository, at the commit it lives in.
 *
 * `GET /projects/:id/repository/files/:path?ref=<branch>` returns the file's
 * content together with `last_commit_id` and `content_sha256`.
 *
 * That one call returns the file and its commit; the commit's time and author
 * come from the commit's own detail resource (`repository/commits/:sha`).
 *
 * The file path, the project path and the ref are URL-encoded, because a
 * project's path may carry its group.
 *
 * **Credentials never travel in the URL.** The token is sent as the
 * `PRIVATE-TOKEN` header.
 *
 * **One run, one token.** Nothing here takes a token per call.
 *
 * HTTP 401/403 stop the run at once; they describe the repository, not the
 * moment. 429 and 5xx are retried with a doubling backoff.
 */
class GitLabFileClient(
    /** The instance's origin. */
    private val baseUrl: String,
    /** The run's one credential, or null for a run given `--anonymous`. */
    private val token: String?,
    private val client: HttpClient = defaultClient(),
    private val maxAttempts: Int = 4,
    private val initialBackoff: Duration = Duration.ofSeconds(2),
    private val onRetry: (String) -> Unit = {},
) {
    private val log = LoggerFactory.getLogger(GitLabFileClient::class.java)
    // One Gson instance serves both decode and decodeCommit.
    private val gson = Gson()

    /**
     * `project@commit` -> detail metadata. Several descriptors can reference the
     * same commit and the detail resource is an extra request, so resolve
     * each commit once. `null` is also cached so one absent or transiently
     * unreadable commit-detail resource does not rerun after each file read.
     */
    private val metadataByCommit = mutableMapOf<String, CommitMetadata?>()

    /**
     * @property content        the descriptor's text
     * @property commit         `last_commit_id` (or `commit_id`) as GitLab returns it
     * @property contentSha256  GitLab's own hash of the raw bytes, when returned
     * @property filePath       the file path GitLab echoes back, or the requested one
     * @property ref            the ref GitLab reports, or `HEAD`
     */
    data class Fetched(
        val content: String,
        val commit: String,
        val contentSha256: String?,
        val filePath: String,
        val ref: String,
        val committedAt: String? = null,
        val authorName: String? = null,
        val authorEmail: String? = null,
    )

    /** Time and author of one commit, from its detail resource; each field may be absent. */
    private data class CommitMetadata(
        val committedAt: String?,
        val authorName: String?,
        val authorEmail: String?,
    )

    /**
     * Read `path` at `ref` from the project `repoUrl` names.
     *
     * `null` is HTTP 404. Auth failure and other non-retryable responses are a
     * refusal; 429 and 5xx are retried and refuse once the attempts run out.
     * Commit-detail metadata is optional enrichment.
     */
    fun fetch(repoUrl: String, path: String, ref: String): Fetched? {
        // A link such as group/sub/app.git becomes group/sub/app, and encode turns it into
        // group%2Fsub%2Fapp, so the whole project path fills the single :id segment.
        val project = projectPath(repoUrl)
        val url = "${baseUrl.trimEnd('/')}/api/v4/projects/${encode(project)}" +
            "/repository/files/${encode(path)}?ref=${encode(ref)}"

        // The wait doubles after each retry: with the defaults the waits are 2s, 4s and 8s. That
        // makes three sleeps for four attempts, because the last attempt never sleeps.
        var backoff = initialBackoff
        var lastFailure = ""
        // Every branch below returns or throws except a retryable status, so the loop runs out
        // only when every attempt got 429 or 5xx. Exceptions from client.send are not caught here
        // and leave fetch on the first attempt.
        repeat(maxAttempts) { attempt ->
            val response = client.send(request(url), HttpResponse.BodyHandlers.ofString())
            when (val status = response.statusCode()) {
                200 -> {
                    // decode throws on a non-JSON body or on missing content or commit fields.
                    // Those errors are not retried and reach the caller.
                    val fetched = decode(response.body(), repoUrl, path, url)
                    // Metadata is looked up only after a successful read. A null result leaves
                    // committedAt and both author fields null.
                    val metadata = commitMetadata(project, fetched.commit, repoUrl, path)
                    return fetched.copy(
                        committedAt = metadata?.committedAt,
                        authorName = metadata?.authorName,
                        authorEmail = metadata?.authorEmail,
                    )
                }
                404 -> return null  // the file is not in the repository at that ref
                // When token is null, the message also points out that no token was sent.
                401, 403 -> throw IllegalArgumentException(
                    "GitLab rejected the request for $path in $repoUrl with HTTP $status. " +
                        "The token was refused or lacks read_repository on that project" +
                        (if (token == null) " — this run sent no token (--anonymous)." else "."),
                )
                else -> {
                    // Only the first 500 characters of the body are kept, and both exception
                    // messages reuse this text.
                    lastFailure = "HTTP $status: ${response.body().take(500)}"
                    // Rate limits and 5xx exhaust the budget; other 4xx are
                    // answers about the request and would not change.
                    if (status == 429 || status >= 500) {
                        // On the final attempt there is no sleep. The loop ends and the throw
                        // after it reports the exhaustion.
                        if (attempt < maxAttempts - 1) {
                            announceRetry(status, path, repoUrl, attempt, backoff)
                            Thread.sleep(backoff.toMillis())
                            backoff = backoff.multipliedBy(2)
                        }
                    } else {
                        // A status such as 400 or 422 fails on its first occurrence with that
                        // single response in the message.
                        throw IllegalArgumentException(
                            "Reading $path from $repoUrl failed with $lastFailure",
                        )
                    }
                }
            }
        }
        // Reached only after maxAttempts responses that were all 429 or 5xx.
        throw IllegalArgumentException(
            "Reading $path from $repoUrl still failing after $maxAttempts attempts. " +
                "Last failure — $lastFailure",
        )
    }

    /**
     * Read one commit's author/time from GitLab's commit-detail resource. All
     * failures except interruption, including any transient or invalid
     * commit-detail response, degrade to `null`.
     * The retry policy is close to the File API's, but with an independent retry
     * budget and no 404-as-missing-content special case.
     */
    private fun commitMetadata(project: String, commit: String, repoUrl: String, path: String): CommitMetadata? {
        // The key includes the project, so the same SHA read through two projects is resolved
        // separately.
        val key = "$project@$commit"
        // The containsKey test is what lets a cached null count as answered; metadataByCommit[key]
        // alone cannot tell a stored null from a missing entry.
        if (key in metadataByCommit) return metadataByCommit[key]

        val url = "${baseUrl.trimEnd('/')}/api/v4/projects/${encode(project)}" +
            "/repository/commits/${encode(commit)}"
        var backoff = initialBackoff
        var lastFailure = ""
        // The try covers both send failures and decodeCommit failures, so either one ends up as
        // cached absent metadata rather than an error from fetch.
        try {
            repeat(maxAttempts) { attempt ->
                val response = client.send(request(url), HttpResponse.BodyHandlers.ofString())
                val status = response.statusCode()
                // Only a decoded 200 is cached as real metadata. If decodeCommit throws, the catch
                // below caches null instead.
                if (status == 200) return decodeCommit(response.body(), url).also { metadataByCommit[key] = it }
                lastFailure = "HTTP $status: ${response.body().take(500)}"
                if (status == 429 || status >= 500) {
                    if (attempt < maxAttempts - 1) {
                        announceRetry(status, "commit $commit for $path", repoUrl, attempt, backoff)
                        Thread.sleep(backoff.toMillis())
                        backoff = backoff.multipliedBy(2)
                    }
                    // Moves on to the next attempt. After the last one the loop ends and the call
                    // below reports the final status.
                    return@repeat
                }
                // Any other status, 404 included, gives up at once without retrying.
                return metadataUnavailable(key, commit, repoUrl, path, lastFailure)
            }
            return metadataUnavailable(key, commit, repoUrl, path, lastFailure)
        } catch (e: InterruptedException) {
            // Never convert a requested run-cancellation into ordinary metadata
            // absence.
            Thread.currentThread().interrupt()
            // The interrupt flag is restored before rethrowing, so code further up still sees the
            // cancellation and the whole fetch fails instead of returning without metadata.
            throw IllegalStateException("Interrupted while reading commit $commit from $repoUrl", e)
        } catch (e: Exception) {
            // Falls back to the exception's class name when it has no message.
            return metadataUnavailable(
                key, commit, repoUrl, path,
                e.message ?: e::class.simpleName.orEmpty(),
            )
        }
    }

    // The three fields are trimmed, and empty or JSON-null values become null through
    // commitString.
    private fun decodeCommit(body: String, url: String): CommitMetadata {
        val json = gson.fromJson(body, JsonObject::class.java)
            ?: throw IllegalArgumentException("GitLab returned a body that is not JSON for $url")
        return CommitMetadata(
            committedAt = json.commitString("committed_date"),
            authorName = json.commitString("author_name"),
            authorEmail = json.commitString("author_email"),
        )
    }

    private fun metadataUnavailable(
        key: String,
        commit: String,
        repoUrl: String,
        path: String,
        failure: String,
    ): CommitMetadata? {
        // This notice also goes to onRetry, so that callback receives metadata losses as well as
        // retry announcements.
        val message = "Read $path from $repoUrl at $commit, but could not enrich that " +
            "commit's author/time metadata ($failure). The descriptor and required " +
            "source identity are kept."
        log.warn(message)
        onRetry(message)
        // Storing null here keeps later files on the same commit from repeating the failing
        // lookups.
        metadataByCommit[key] = null
        return null
    }

    // A fresh request is built for each attempt. The 60-second limit applies to each response,
    // apart from the 10-second connect timeout in defaultClient. PRIVATE-TOKEN is added only when
    // a token exists.
    private fun request(url: String): HttpRequest = HttpRequest.newBuilder(URI(url))
        .header("Accept", "application/json")
        .timeout(Duration.ofSeconds(60))
        .GET()
        .apply { token?.let { header("PRIVATE-TOKEN", it) } }
        .build()

    private fun announceRetry(
        status: Int,
        subject: String,
        repoUrl: String,
        attempt: Int,
        backoff: Duration,
    ) {
        // attempt is the zero-based index of the attempt that just failed, so the next one is
        // number attempt + 2 counting from one. After the first failure (attempt 0) the message
        // reads "attempt 2 of 4".
        val message = "GitLab returned HTTP $status for $subject in $repoUrl; " +
            "retrying in ${backoff.toSeconds()}s (attempt ${attempt + 2} of $maxAttempts)."
        log.warn(message)
        onRetry(message)
    }

    private fun decode(body: String, repoUrl: String, path: String, url: String): Fetched {
        val json = gson.fromJson(body, JsonObject::class.java)
            ?: throw IllegalArgumentException("GitLab returned a body that is not JSON for $url")
        // str treats a blank string as absent, so an empty content field throws here as well.
        val encoded = json.str("content")
            ?: throw IllegalArgumentException("GitLab returned no content for $path in $repoUrl")
        // A response without an encoding field is read as base64.
        val encoding = json.str("encoding") ?: "base64"
        require(encoding == "base64") {
            "GitLab returned $path in $repoUrl with encoding '$encoding'; this reads base64, " +
                "which is what the repository files API documents."
        }
        // Which commit this file's bytes are from: `last_commit_id`, else `commit_id`.
        val commit = json.str("last_commit_id") ?: json.str("commit_id")
            ?: throw IllegalArgumentException(
                "GitLab returned neither last_commit_id nor commit_id for $path in $repoUrl, " +
                    "so this pull cannot say which commit the content is from — which is the " +
                    "fact it exists to record.",
            )
        // The MIME decoder tolerates line breaks in the encoded content.
        val bytes = Base64.getMimeDecoder().decode(encoded)
        // The bytes are decoded as UTF-8, and contentSha256 is passed through unchecked against
        // them.
        return Fetched(
            content = String(bytes, StandardCharsets.UTF_8),
            commit = commit,
            contentSha256 = json.str("content_sha256"),
            filePath = json.str("file_path") ?: path,
            ref = json.str("ref") ?: "HEAD",
        )
    }

    // Unlike str, this trims before the emptiness test. A value that is a JSON object makes
    // asString throw, and commitMetadata's catch turns that into absent metadata.
    private fun JsonObject.commitString(field: String): String? =
        get(field)?.takeUnless { it.isJsonNull }?.asString?.trim()?.takeIf { it.isNotEmpty() }

    // Values are returned untrimmed; only blank ones and JSON null become null.
    private fun JsonObject.str(field: String): String? =
        get(field)?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }

    companion object {

        /**
         * The project path out of a repository link, either `https://host/group/project`
         * or the scp-like `git@host:group/project.git`.
         */
        fun projectPath(repoUrl: String): String {
            val trimmed = repoUrl.trim()
            val hasScheme = trimmed.startsWith("https://") || trimmed.startsWith("http://")
            val authority = trimmed
                .removePrefix("https://").removePrefix("http://").removePrefix("git@")
            // With a scheme the host ends at the first '/'; otherwise at the first ':' or '/'.
            val hostEnd = if (hasScheme) {
                // With a scheme, a port such as host:8443 stays in the dropped host part, because
                // only the slash counts here.
                authority.indexOf('/').takeIf { it >= 0 } ?: authority.length
            } else {
                listOf(authority.indexOf(':'), authority.indexOf('/'))
                    .filter { it >= 0 }
                    .minOrNull() ?: authority.length
            }
            // If no separator exists, hostEnd is the full length and nothing is left, so the
            // require below rejects the link.
            val path = authority.drop(hostEnd + 1)
                .trim('/')
                .removeSuffix(".git")
            require(path.isNotEmpty()) {
                "'$repoUrl' names no project path. Write the repository as " +
                    "https://git.example.org/group/project."
            }
            return path
        }

        /** The instance's origin (scheme and host) out of a repository link. */
        fun instanceUrl(repoUrl: String): String {
            val trimmed = repoUrl.trim()
            val hasScheme = trimmed.startsWith("https://") || trimmed.startsWith("http://")
            // Links without a scheme, such as the scp-like form, are given https.
            val scheme = if (trimmed.startsWith("http://")) "http://" else "https://"
            val authority = trimmed
                .removePrefix("https://").removePrefix("http://").removePrefix("git@")
                .substringBefore('/')
            // For git@host:group/p.git the authority is host:group, and cutting at the colon
            // leaves host. With a scheme, any port stays in the returned origin.
            val host = if (hasScheme) authority else authority.substringBefore(':')
            require(host.isNotEmpty()) { "'$repoUrl' names no host." }
            return scheme + host
        }

        /** A client with a connect timeout that follows normal redirects. */
        fun defaultClient(): HttpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()

        /**
         * URL-encode one path/ref value. `+` becomes `%20`: a form-encoded `+`
         * is a space to a path segment, not a literal.
         */
        private fun encode(value: String): String =
            URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")
    }
}
