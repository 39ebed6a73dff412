/*
 * Maps the smil root; head and body are both required, so a document missing either fails to
 * parse.
 */
package io.valnevo.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "smil", strict = false)
class Smil
{
    @field:Element(name = "head")
    lateinit var header: Head

    @field:Element(name = "body")
    lateinit var body: Body
}
