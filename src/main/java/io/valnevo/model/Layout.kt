/*
 * Maps a <layout> element holding an optional root layout and the region entries listed directly
 * beneath it, since inline = true drops any wrapper list element.
 */
package io.valnevo.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "layout", strict = false)
class Layout
{
    @field:Element(name = "root-layout", required = false)
    lateinit var rootLayout: RootLayout

    @field:ElementList(entry = "region", inline = true, required = false)
    lateinit var regions: List<Region>

    override fun toString(): String
    {
        return "Rootlayout " +
                " rootlayout=" + rootLayout +
                " regions.size=" + regions.size
    }
}
