/*
 * Maps a <par> timing container whose children are other par or seq containers, prefetch entries,
 * videos, images and web refs. The union collects them into one elements list in document order,
 * so containers nest to any depth.
 */
package io.valnevo.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.ElementListUnion
import org.simpleframework.xml.Root

@Root(name = "par", strict = false)
class Par : IElement
{
    @field:Attribute(name = "repeatCount", required = false)
    var repeatCount: String? = null

    // Each entry tag picks the class built for that child; tags not listed are skipped because
    // strict = false.
    @field:ElementListUnion(
        ElementList(entry = "par", inline = true, required = false, type = Par::class),
        ElementList(entry = "seq", inline = true, required = false, type = Seq::class),
        ElementList(entry = "prefetch", inline = true, required = false, type = Prefetch::class),
        ElementList(entry = "video", inline = true, required = false, type = Video::class),
        ElementList(entry = "img", inline = true, required = false, type = Image::class),
        ElementList(entry = "ref", inline = true, required = false, type = Web::class)
    )
    // Stays null when the element has no recognized children, which toString shows as size null.
    var elements: List<IElement>? = null

    @field:Attribute(name = "id", required = false)
    override var id: String? = null

    @field:Attribute(name = "begin", required = false)
    var begin: String? = null

    @field:Attribute(name = "end", required = false)
    var end: String? = null

    override fun toString(): String
    {
        return "Par" +
                " id=" + id +
                " repeatCount=" + repeatCount +
                " begin=" + begin +
                " end=" + end +
                "  elements.size=" + elements?.size
    }
}
