/*
 * Maps root-layout; its required width and height are the pixel space that RegionGeometry divides
 * region bounds by.
 */
package io.valnevo.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

@Root(name = "root-layout", strict = false)
class RootLayout
{
    @field:Attribute(name = "width")
    var width: Int = 0

    @field:Attribute(name = "height")
    var height: Int = 0

    override fun toString(): String
    {
        return "RootLayout width=$width height=$height"
    }
}
