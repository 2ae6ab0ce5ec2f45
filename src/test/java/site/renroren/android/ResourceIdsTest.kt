/*
 * Reads the aapt symbol table named by the aapt.symbols property, or target/aapt/R.txt by default.
 * Then it reflects over the static fields of every class nested in R and reports each name whose
 * value is missing from the table or differs from it.
 */
package site.renroren.android

import java.io.File
import java.lang.reflect.Modifier
import org.junit.Assert.assertEquals
import org.junit.Test

/** The hand-written R must name exactly the ids aapt gave the linked resources (public.xml pins them). */
class ResourceIdsTest {
    @Test
    fun handWrittenIdsMatchAaptSymbols() {
        val symbols = File(System.getProperty("aapt.symbols", "target/aapt/R.txt")).readLines()
            .map { it.split(' ') }
            .filter { it[0] == "int" }
            .associate { "${it[1]}.${it[2]}" to it[3].removePrefix("0x").toLong(16).toInt() }
        val handWritten = R::class.java.declaredClasses.flatMap { type ->
            type.declaredFields.filter { Modifier.isStatic(it.modifiers) }
                .map { "${type.simpleName}.${it.name}" to it.getInt(null) }
        }
        val drift = handWritten.filter { (name, id) -> symbols[name] != id }
            .map { (name, id) -> "$name: R.java 0x${id.toString(16)}, aapt ${symbols[name]?.toString(16)}" }
        assertEquals("R.java entries", 250, handWritten.size)
        assertEquals("ids drifted from aapt", emptyList<String>(), drift)
    }
}
