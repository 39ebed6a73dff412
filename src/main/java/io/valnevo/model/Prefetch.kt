/*
 * Maps a prefetch element as a ContentElement whose id and src stay null when absent; toString
 * prints both on one line.
 */
package io.valnevo.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

@Root(name = "prefetch", strict = false)
class Prefetch : ContentElement
{
    @field:Attribute(name = "id", required = false)
    override var id:String? = null

    @field:Attribute(name = "src", required = false)
    override var src:String? = null

    override fun toString(): String
    {
        return "Prefetch id=$id src=$src"
    }
}
