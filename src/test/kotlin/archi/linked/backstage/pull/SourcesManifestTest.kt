package archi.linked.backstage.pull

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class SourcesManifestTest {

    @TempDir
    lateinit var dir: File

    private fun load(text: String) = SourcesManifest.load(manifest(dir, text))

    @Test
    fun `entries fall back to the defaults block, then to HEAD and catalog-info yaml`() {
        val plain = load("sources:\n  - id: ' app '\n    repo: https://h/g/app\n").sources.single()
        assertEquals(listOf("app", "HEAD", "catalog-info.yaml", "app.yaml"), listOf(plain.id, plain.ref, plain.path, plain.outputPath))

        val sources = load(
            """
            defaults:
              ref: v1
              path: docs/c.yaml
            sources:
              - id: a
                repo: https://h/g/a
                ref: ''
              - id: b
                repo: https://h/g/b
                ref: main
                path: b.yaml
                group: security
            """
        ).sources
        assertEquals(listOf("v1", "docs/c.yaml", "a.yaml"), sources[0].let { listOf(it.ref, it.path, it.outputPath) })
        assertEquals(listOf("main", "b.yaml", "security/b.yaml"), sources[1].let { listOf(it.ref, it.path, it.outputPath) })
    }

    @Test
    fun `a faulty manifest is refused with a message naming the fault`() {
        val cases = mapOf(
            "" to "is empty",
            "defaults: {}" to "has no 'sources:' list",
            "sources: []" to "lists no sources",
            "sources:\n  - repo: https://h/g/a" to "has no 'id:'",
            "sources:\n  - id: a" to "Source 'a' in",
            "sources:\n  - id: App\n    repo: https://h/g/a" to "'App' in",
            "sources:\n  - id: a\n    repo: https://h/g/a\n    group: a/b" to "Group 'a/b' on source 'a'",
            "sources:\n  - id: a\n    repo: https://h/g/a\n  - id: a\n    repo: https://h/g/b" to "Duplicate id(s)",
            "sources:\n  - id: a\n    repo: https://h/g/a\n  - id: b\n    repo: https://h/g/a\n    group: x" to
                "Two sources in",
        )
        for ((text, expected) in cases) {
            val e = assertFailsWith<IllegalArgumentException>(text) { load(text) }
            assertTrue(expected in e.message!!, "$text -> ${e.message}")
        }
    }
}
