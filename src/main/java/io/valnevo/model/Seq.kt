/*
 * Maps a <seq> container with the same child union as Par, gathering par, seq, prefetch, video,
 * img and ref children into one elements list in document order, so sequences and parallel blocks
 * nest inside each other. Beyond Par's attributes it adds a dur, and all timing values stay
 * unparsed strings.
 */
package io.valnevo.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.ElementListUnion
import org.simpleframework.xml.Root

@Root(name = "seq", strict = false)
class Seq : IElement
{
    @field:Attribute(name = "repeatCount", required = false)
    var repeatCount: String? = null

    @field:ElementListUnion(
        ElementList(entry = "par", inline = true, required = false, type = Par::class),
        ElementList(entry = "seq", inline = true, required = false, type = Seq::class),
        ElementList(entry = "prefetch", inline = true, required = false, type = Prefetch::class),
        ElementList(entry = "video", inline = true, required = false, type = Video::class),
        ElementList(entry = "img", inline = true, required = false, type = Image::class),
        ElementList(entry = "ref", inline = true, required = false, type = Web::class)
    )
    // Null when no listed child tag is present; callers must check before iterating.
    var elements: List<IElement>? = null

    @field:Attribute(name = "id", required = false)
    override var id: String? = null

    @field:Attribute(name = "begin", required = false)
    var begin: String? = null

    @field:Attribute(name = "end", required = false)
    var end: String? = null

    // Kept as raw text, unlike Image, which offers durationSec to parse its own dur.
    @field:Attribute(name = "dur", required = false)
    var dur: String? = null

    override fun toString(): String
    {
        return "Seq" +
                " id=" + id +
                " repeatCount=" + repeatCount +
                " begin=" + begin +
                " end=" + end +
                " dur=" + dur +
                " elements.size=" + elements?.size
    }
}
