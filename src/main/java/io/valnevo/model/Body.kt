/*
 * Maps the SMIL body element: every par, seq, prefetch, video, img and ref child is read into one
 * list of IElement, and other child tags are skipped because the root is not strict.
 */
package io.valnevo.model

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.ElementListUnion
import org.simpleframework.xml.Root

@Root(name = "body", strict = false)
class Body
{
    // The same children as Par and Seq.
    @field:ElementListUnion(
        ElementList(entry = "par", inline = true, required = false, type = Par::class),
        ElementList(entry = "seq", inline = true, required = false, type = Seq::class),
        ElementList(entry = "prefetch", inline = true, required = false, type = Prefetch::class),
        ElementList(entry = "video", inline = true, required = false, type = Video::class),
        ElementList(entry = "img", inline = true, required = false, type = Image::class),
        ElementList(entry = "ref", inline = true, required = false, type = Web::class)
    )
    // Stays an empty list when the body has no children.
    var elements: List<IElement> = ArrayList()
}
