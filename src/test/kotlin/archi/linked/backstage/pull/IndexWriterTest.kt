package archi.linked.backstage.pull

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class IndexWriterTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `an existing index is never overwritten, but a bad model id is refused even then`() {
        val index = File(dir, "index.yaml").apply { writeText("mine") }
        val sources = listOf(SourcesManifest.Source("a", "https://h/g/a", "HEAD", "catalog-info.yaml", null))

        assertFalse(IndexWriter.writeIfAbsent(index, sources, "model"))
        assertEquals("mine", index.readText())
        assertFailsWith<IllegalArgumentException> { IndexWriter.writeIfAbsent(index, sources, "Model") }
    }

    @Test
    fun `the model id is a slug of the manifest name, and a name with no usable characters is refused`() {
        assertEquals("service-catalog", IndexWriter.modelIdFor(" Service Catalog "))
        assertFailsWith<IllegalArgumentException> { IndexWriter.modelIdFor("!!") }
    }
}
