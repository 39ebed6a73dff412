/*
 * Maps a ref element placed in a region for a duration; dur is required, and durationSec turns it
 * into whole seconds.
 */
package io.valnevo.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

/**
 * A web page or a .wgt widget, tag ref.
 */
@Root(name = "ref", strict = false)
class Web : RegionContentElement
{
    @field:Attribute(name = "id", required = false)
    override var id:String? = null

    @field:Attribute(name = "src", required = false)
    override var src:String? = null

    @field:Attribute(name = "region", required = false)
    override var region:String? = null

    @field:Attribute(name = "dur", required = true)
    var dur = "0"

    @field:Attribute(name = "syncId", required = false)
    override var syncId:String? = ""

    // Read as Image.durationSec: "10s" gives 10.
    fun durationSec(): Int
    {
        // Removes every s and writes the result back into dur, so "12s" becomes "12" and toString
        // then shows 12.
        if(dur.contains("s")) dur = dur.replace("s","")
        // Any other text, such as "1.5", throws NumberFormatException.
        return Integer.parseInt(dur)
    }

    override fun toString(): String
    {
        return "Web id=$id region=$region dur=$dur src=$src"
    }
}
