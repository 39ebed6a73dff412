/*
 * Maps the SMIL head: layout is required, so parsing fails without it, while missing meta elements
 * leave metas empty.
 */
package io.valnevo.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "head", strict = false)
class Head
{
    @field:Element(name = "layout")
    lateinit var layout: Layout

    @field:ElementList(entry = "meta", inline = true, required = false)
    var metas: List<Meta> = ArrayList()
}
