/*
 * Maps an <img> element to an image item placed in a region for a set duration.
 */
package io.valnevo.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

@Root(name = "img", strict = false)
class Image : RegionContentElement
{
    @field:Attribute(name = "id", required = false)
    override var id:String? = null

    @field:Attribute(name = "src", required = false)
    override var src:String? = null

    @field:Attribute(name = "region", required = false)
    override var region:String? = null

    // Required, so deserialization fails when dur is absent.
    @field:Attribute(name = "dur", required = true)
    var dur = "0"

    @field:Attribute(name = "syncId", required = false)
    override var syncId:String? = ""

    // Strips every "s" and writes the result back to dur, so "10s" gives 10; "1.5" throws
    // NumberFormatException.
    fun durationSec(): Int
    {
        if(dur.contains("s")) dur = dur.replace("s","")
        return Integer.parseInt(dur)
    }

    override fun toString(): String
    {
        return "Image id=$id region=$region dur=$dur src=$src"
    }
}
